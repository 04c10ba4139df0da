// Stand-in for the Minecraft server class net.minecraft.world.level.block.entity.TileEntity (written for this project's calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.state.IBlockData;

public abstract class TileEntity {
    public final BlockPosition position;
    public final IBlockData state;

    protected TileEntity(BlockPosition position, IBlockData state) {
        this.position = position;
        this.state = state;
    }
}

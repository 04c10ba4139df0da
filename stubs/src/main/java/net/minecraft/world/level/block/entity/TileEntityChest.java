// Stand-in for the Minecraft server class net.minecraft.world.level.block.entity.TileEntityChest (written for this project's calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.state.IBlockData;

public class TileEntityChest extends TileEntity {
    public TileEntityChest(BlockPosition position, IBlockData state) {
        super(position, state);
    }
}

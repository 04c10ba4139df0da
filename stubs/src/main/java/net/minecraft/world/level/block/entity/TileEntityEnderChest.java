// Stand-in for the Minecraft server class net.minecraft.world.level.block.entity.TileEntityEnderChest (written for this project's calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.state.IBlockData;

public class TileEntityEnderChest extends TileEntity {
    public TileEntityEnderChest(BlockPosition position, IBlockData state) {
        super(position, state);
    }
}

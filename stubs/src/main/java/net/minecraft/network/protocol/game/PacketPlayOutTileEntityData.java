// Stand-in for the Minecraft server packet net.minecraft.network.protocol.game.PacketPlayOutTileEntityData (written for this project's calls).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.state.IBlockData;

public record PacketPlayOutTileEntityData(BlockPosition a, IBlockData b) {
}

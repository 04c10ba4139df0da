// Stand-in for the Minecraft server packet net.minecraft.network.protocol.game.PacketPlayOutBlockChange (written for this project's calls).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.state.IBlockData;

public record PacketPlayOutBlockChange(BlockPosition a, IBlockData b) {
}

// Stand-in for the Minecraft server packet net.minecraft.network.protocol.game.PacketPlayOutBlockAction (written for this project's calls).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.Block;

public record PacketPlayOutBlockAction(BlockPosition a, Block b, int c, int d) {
}

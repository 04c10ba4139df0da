// Stand-in for the Minecraft server class net.minecraft.world.level.block.state.IBlockData (written for this project's calls).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public record IBlockData(Block a) {
}

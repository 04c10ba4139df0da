// Stand-in for the Minecraft server class net.minecraft.world.item.Item (written for this project's calls).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** A block's item: the block it places. */
public record Item(Block a) {
}

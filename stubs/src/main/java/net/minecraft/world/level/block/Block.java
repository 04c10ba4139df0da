// Stand-in for the Minecraft server class net.minecraft.world.level.block.Block (written for this project's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.IBlockData;

public class Block {
    public final String key;

    public Block(String key) {
        this.key = key;
    }

    /** The block's default state. */
    public IBlockData n() {
        return new IBlockData(this);
    }

    /** The block's item. */
    public Item h() {
        return new Item(this);
    }

    /** The block an item places. */
    public static Block a(Item item) {
        return item.a();
    }

    @Override
    public String toString() {
        return key;
    }
}

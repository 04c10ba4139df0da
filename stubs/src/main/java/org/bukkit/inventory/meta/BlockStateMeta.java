// Stand-in for the Bukkit API interface org.bukkit.inventory.meta.BlockStateMeta (written for this project's calls).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    BlockState getBlockState();

    void setBlockState(BlockState blockState);
}

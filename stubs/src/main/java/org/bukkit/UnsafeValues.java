// Stand-in for the Bukkit API interface org.bukkit.UnsafeValues (written for this project's calls).
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface UnsafeValues {
    /** Applies the NBT/component text to the stack and returns it. */
    ItemStack modifyItemStack(ItemStack stack, String arguments);
}

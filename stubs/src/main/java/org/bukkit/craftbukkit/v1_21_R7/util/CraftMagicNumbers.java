// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_21_R7.util.CraftMagicNumbers (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.util;

import de.tr7zw.advancedcrates.nbtapi.NBT;
import de.tr7zw.advancedcrates.nbtapi.NBTItem;
import org.bukkit.UnsafeValues;
import org.bukkit.inventory.ItemStack;

public final class CraftMagicNumbers implements UnsafeValues {
    public static final UnsafeValues INSTANCE = new CraftMagicNumbers();

    private CraftMagicNumbers() {
    }

    /** Merges the SNBT compound into the stack's tag. */
    @Override
    public ItemStack modifyItemStack(ItemStack stack, String arguments) {
        NBTItem item = new NBTItem(stack);
        item.mergeCompound(NBT.parseNBT(arguments));
        return item.getItem();
    }
}

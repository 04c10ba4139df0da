// Stand-in for the CraftBukkit class org.bukkit.craftbukkit.v1_21_R7.inventory.CraftItemStack (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import org.bukkit.inventory.ItemStack;

public final class CraftItemStack extends ItemStack {
    private CraftItemStack(ItemStack stack) {
        super(stack);
    }

    /** A server stack holding a copy of the Bukkit stack. */
    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack original) {
        return new net.minecraft.world.item.ItemStack(original == null ? null : original.clone());
    }

    /** A Bukkit copy of the server stack. */
    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack original) {
        return original.bukkit == null ? null : original.bukkit.clone();
    }
}

// Stand-in for the Minecraft server class net.minecraft.world.item.ItemStack (written for this project's calls).
package net.minecraft.world.item;

/** Holds its own copy of the Bukkit stack it was made from. */
public class ItemStack {
    public final org.bukkit.inventory.ItemStack bukkit;

    public ItemStack(org.bukkit.inventory.ItemStack bukkit) {
        this.bukkit = bukkit;
    }

    @Override
    public String toString() {
        return bukkit == null ? "AIR" : bukkit.getType() + (bukkit.getAmount() > 1 ? " x" + bukkit.getAmount() : "");
    }
}

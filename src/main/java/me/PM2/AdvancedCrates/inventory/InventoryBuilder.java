package me.PM2.AdvancedCrates.inventory;

import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.utils.Common;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A chest inventory built for one player. The size is rounded up to whole rows of 9 and kept
 * between 9 and 54 slots.
 */
public class InventoryBuilder {
    private final Player player;
    private final Inventory inv;

    public InventoryBuilder(Player player, int size, String title) {
        this(player, size, title, 0);
    }

    /**
     * minSize is the fewest slots the inventory gets, e.g. 18 so a page arrow in slot 9 always
     * fits.
     */
    public InventoryBuilder(Player player, int size, String title, int minSize) {
        this.player = player;
        // Chests need a multiple of 9, e.g. size 10 gives 18, 0 gives 9 and 60 gives 54. minSize
        // 18 with size 5 gives 18.
        int slots = Math.min(54, Math.max(9, (Math.max(size, minSize) + 8) / 9 * 9));
        // The null holder ties the inventory to no block or entity, so listeners match it by the
        // Inventory object.
        this.inv = Bukkit.createInventory(null, slots, Common.colorize(title));
    }

    public InventoryBuilder setItem(int slot, ItemStack item) {
        inv.setItem(slot, item);
        return this;
    }

    public InventoryBuilder setItem(int slot, ItemBuilder item) {
        return setItem(slot, item.toItemStack());
    }

    public Inventory getInv() {
        return inv;
    }

    public void open() {
        player.openInventory(inv);
    }
}

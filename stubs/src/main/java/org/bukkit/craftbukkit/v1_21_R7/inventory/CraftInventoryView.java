// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventoryView: an open menu (top) above the player's inventory (bottom).
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class CraftInventoryView implements InventoryView {
    public static final int OUTSIDE = -999;
    private final HumanEntity player;
    private final Inventory top;
    private ItemStack cursor;

    public CraftInventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    /**
     * A stack set outside (-999) is ignored here; Bukkit drops it at the player.
     */
    @Override
    public void setItem(int slot, ItemStack item) {
        if (slot != OUTSIDE) {
            getInventory(slot).setItem(convertSlot(slot), item);
        }
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == OUTSIDE ? null : getInventory(slot).getItem(convertSlot(slot));
    }

    /** The slot in the clicked inventory: the bottom rows show storage 9-35, then the hotbar 0-8. */
    public int convertSlot(int rawSlot) {
        // Every view uses this layout, also the player's own crafting view, which in CraftBukkit
        // also maps armor and off-hand slots.
        int size = top.getSize();
        if (rawSlot < size) {
            return rawSlot;
        }
        int slot = rawSlot - size;
        return slot < 27 ? slot + 9 : slot - 27;
    }

    @Override
    public void setCursor(ItemStack item) {
        cursor = item;
    }

    @Override
    public ItemStack getCursor() {
        return cursor;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int countSlots() {
        return top.getSize() + 36;
    }

    @Override
    public void close() {
        player.closeInventory();
    }

    @Override
    public String getTitle() {
        return top instanceof CraftInventory ? ((CraftInventory) top).getTitle() : top.getType().getDefaultTitle();
    }
}

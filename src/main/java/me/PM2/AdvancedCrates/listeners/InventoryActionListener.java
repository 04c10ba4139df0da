package me.PM2.AdvancedCrates.listeners;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.gui.DragAndDrop;
import me.PM2.AdvancedCrates.gui.Menu;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/**
 * Routes clicks in the plug-in's menus to the player's open Menu and keeps their items in place.
 * Only DragAndDrop lets items be put into its free slots. Reward previews cannot be looted.
 */
public class InventoryActionListener implements Listener {
    MonthlyCrate instance;

    public InventoryActionListener(MonthlyCrate instance) {
        this.instance = instance;
    }

    private PlayerData data(HumanEntity player) {
        return instance.getPlayerDataManager().getPlayerData(player.getUniqueId().toString());
    }

    // The player's open menu when inv is its inventory, otherwise null.
    private Menu menuOf(PlayerData pData, Inventory inv) {
        Menu menu = pData.getOpenMenu();
        // Compared with the menu's own Inventory, so any other inventory open in front of the
        // player is not treated as the menu.
        return menu != null && menu.getIb() != null && menu.getIb().getInv().equals(inv) ? menu : null;
    }

    // DragAndDrop's last two slots are its buttons.
    private boolean locked(Menu menu, int rawSlot, int size) {
        // For example, in a 54-slot DragAndDrop, slots 52 and 53 are locked. Raw slots from size
        // up are the player's inventory and are never locked.
        return rawSlot < size && (!(menu instanceof DragAndDrop) || rawSlot >= size - 2);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        PlayerData pData = data(event.getWhoClicked());
        Menu menu = menuOf(pData, event.getInventory());
        if (menu == null) {
            // Reward previews have no Menu, so this flag alone stops looting.
            if (pData.isInRewardMenu())
                event.setCancelled(true);
            return;
        }
        int size = event.getInventory().getSize();
        // Clicks below the menu are cancelled too, so shift-clicks cannot move items into it.
        if (!(menu instanceof DragAndDrop) || locked(menu, event.getRawSlot(), size))
            event.setCancelled(true);
        // Clicks outside the window (raw slot -999) and in the player's inventory are not passed
        // to the menu.
        if (event.getRawSlot() >= 0 && event.getRawSlot() < size)
            menu.manageClick(event.getRawSlot());
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        PlayerData pData = data(event.getWhoClicked());
        Menu menu = menuOf(pData, event.getInventory());
        int size = event.getInventory().getSize();
        // A drag is cancelled if any slot in it is locked, so only drags that stay in free or
        // player slots go through.
        if (menu == null ? pData.isInRewardMenu() : event.getRawSlots().stream().anyMatch(slot -> locked(menu, slot, size)))
            event.setCancelled(true);
    }

    /**
     * Closing a menu forgets it, unless it waits for chat input. The menus clear the claim flag
     * before they close themselves, so a claim menu closed with the flag still set was closed by
     * the player: the won rewards are collected as with the collect button.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        PlayerData pData = data(event.getPlayer());
        // Cleared on every close, including inventories that are not plugin menus.
        pData.setInRewardMenu(false);
        Menu menu = menuOf(pData, event.getInventory());
        // An input menu stays open in the player data so ChatListener can still find it.
        if (menu == null || menu.isInInputMenu())
            return;
        if (pData.isInCratesClaimMenu()) {
            Menu claim = pData.isInCratesClaimMenuRewardList() ? menu.getLastMenu() : menu;
            // Deferred a tick, since Bukkit does not support changing inventories from a close
            // event. Slot 2 is handled as the collect button; from the reward list, the claim menu
            // behind it gets the click.
            Bukkit.getScheduler().runTask(instance, () -> claim.manageClick(2));
        }
        pData.setOpenMenu(null);
    }
}

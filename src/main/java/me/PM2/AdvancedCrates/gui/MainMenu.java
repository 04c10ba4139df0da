/*
 * Lays out four buttons in a 27-slot inventory and turns clicks on their slots into actions;
 * clicks on any other slot do nothing.
 */
package me.PM2.AdvancedCrates.gui;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;
import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.utils.Common;

import org.bukkit.entity.Player;

/**
 * First screen of the in-game editor: the crates list, save all settings, reload and close.
 */
public class MainMenu extends Menu {

    public MainMenu(MonthlyCrate aMC, Player p, Menu lastMenu, String name) {
        // An empty name gives the default title.
        super(aMC, p, lastMenu, name.isEmpty() ? "&7&l> &6&lMain Menu" : name);
    }

    @Override
    public void openMenu() {
        InventoryBuilder ibc = createDefault(27);
        ibc.setItem(11, new ItemBuilder(XMaterial.CHEST).setName("&aCrates").setLore("&7Create and edit crates."));
        ibc.setItem(13, new ItemBuilder(XMaterial.BOOK).setName("&fSave all settings").setLore("&7Write all configs and crates to file."));
        ibc.setItem(15, new ItemBuilder(XMaterial.EMERALD).setName("&aReload").setLore("&7Reload the plugin to see changes in game."));
        ibc.setItem(26, new ItemBuilder(XMaterial.BARRIER).setName("&cClose"));
        ibc.open();
        putInMenu();
    }

    @Override
    public void handleClick(int rawSlot) {
        if (rawSlot == 11) {
            // This menu is handed on as the previous one for the crates list.
            new CratesMenu(getAMC(), getP(), this).open();
        } else if (rawSlot == 13) {
            saveAllConfigs();
            Common.tell(getP(), "&aSaved all settings.");
        } else if (rawSlot == 15) {
            reload();
            // A missing or empty Reload_Message falls back to a built-in text.
            String msg = getAMC().getMessages().get("Reload_Message");
            Common.tell(getP(), msg != null && !msg.isEmpty() ? msg : "&f[AC] Plugin has been reloaded successfully");
        } else if (rawSlot == 26) {
            // Close only shuts the inventory; nothing is saved.
            getP().closeInventory();
        }
    }

    @Override
    public boolean handleInput(String type, String s) {
        // No button here asks for chat input, so any input is reported as not handled.
        return false;
    }
}

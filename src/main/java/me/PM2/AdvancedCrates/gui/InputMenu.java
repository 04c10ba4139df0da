package me.PM2.AdvancedCrates.gui;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.utils.Common;

import org.bukkit.entity.Player;

/**
 * Asks the player to type a value in chat for a menu. While it waits, the menu reports
 * isInInputMenu and ChatListener hands the next chat line to accept. "cancel" gives up.
 */
public class InputMenu {
    MonthlyCrate amc;
    Player pl;
    String type;
    Class<?> valueType;
    Menu menu;
    boolean reopen;

    public InputMenu(MonthlyCrate amc, Player pl, String type, String current, String description, Class<?> valueType, Menu menu, boolean reopen) {
        this.amc = amc;
        this.pl = pl;
        this.type = type;
        this.valueType = valueType;
        this.menu = menu;
        this.reopen = reopen;
        // Set before closing, so the close listener keeps the menu for the answer.
        menu.setInputMenu(this);
        pl.closeInventory();
        Common.tell(pl, "&aType the " + type + " in chat, or &ccancel&a to go back.");
        Common.tell(pl, menu.getcVal() + current);
        Common.tell(pl, "&7" + description);
    }

    /**
     * Takes one chat line. A number is required when the value type is Integer; a wrong one asks
     * again. The menu reopens afterwards when reopen is set and its input handler opened no other
     * menu.
     */
    public void accept(String s) {
        // A replaced or already answered InputMenu ignores the line.
        if (menu.getInputMenu() != this)
            return;
        // "cancel" skips the number check.
        if (valueType == Integer.class && !s.equalsIgnoreCase("cancel")) {
            try {
                // Trimmed, so " 5 " is taken as 5.
                Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                Common.tell(pl, "&cPlease type a whole number, or cancel.");
                return;
            }
        }
        // Cleared before handleInput, so the handler may start a new InputMenu.
        menu.setInputMenu(null);
        if (!s.equalsIgnoreCase("cancel"))
            menu.handleInput(type, s.trim());
        if (reopen && amc.getPlayerDataManager().getPlayerData(pl.getUniqueId().toString()).getOpenMenu() == menu)
            menu.open();
    }
}

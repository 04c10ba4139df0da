/*
 * Shows a crate's rewards as a menu and pages through them. openMenu builds from the displayer
 * page whose key is the current page number (starting at 1) and falls back to the displayer's
 * single inventory when that key is absent. handleClick moves the page only when the clicked slot
 * is the page's next or previous slot and the neighbouring page exists.
 */
package me.PM2.AdvancedCrates.previeweditor;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.Menu;
import me.PM2.AdvancedCrates.gui.displaymenu.custom.DisplayPage;

import org.bukkit.entity.Player;

/**
 * The reward preview of a crate as a menu: shows the crate displayer's inventory and, for paged
 * displayers, turns the page when the next or previous page item is clicked.
 */
public class RewardPreview extends Menu {

    Crate crate;
    int page = 1;

    public RewardPreview(Player player, Menu lastMenu, String title, Crate crate) {
        super(MonthlyCrate.getInstance(), player, lastMenu, title);
        this.crate = crate;
    }

    @Override
    public void openMenu() {
        // A missing key gives null, e.g. a displayer without pages, which selects the unpaged
        // inventory.
        DisplayPage dp = crate.getDisplayer().getPages().get(page);
        setIb(dp != null ? dp.buildInventoryBuilder(getP()) : crate.getDisplayer().createInventory(getP()));
        // Without an inventory nothing opens and the reward-menu flag is not set.
        if (getIb() == null)
            return;
        getIb().open();
        putInMenu();
        getAMC().getPlayerDataManager().getPlayerData(getP().getUniqueId().toString()).setInRewardMenu(true);
    }

    @Override
    public void handleClick(int slot) {
        DisplayPage dp = crate.getDisplayer().getPages().get(page);
        // Unpaged displayer: clicks change nothing.
        if (dp == null)
            return;
        // The target page must exist: on page 2 of pages {1, 2}, the next slot does nothing.
        if (slot == dp.getNextSlot() && crate.getDisplayer().getPages().containsKey(page + 1)) {
            page++;
            open();
        } else if (slot == dp.getPrevSlot() && crate.getDisplayer().getPages().containsKey(page - 1)) {
            page--;
            open();
        }
    }

    @Override
    public boolean handleInput(String type, String s) {
        return false;
    }
}

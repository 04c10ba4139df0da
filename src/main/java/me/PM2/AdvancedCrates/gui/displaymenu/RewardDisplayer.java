package me.PM2.AdvancedCrates.gui.displaymenu;

import java.util.HashMap;
import java.util.Map;

import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.displaymenu.custom.DisplayPage;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;
import me.PM2.AdvancedCrates.rewards.SaveableItemBuilder;

import org.bukkit.entity.Player;

/**
 * Base of the reward preview menus of a crate. Multi-page displayers override the page and item
 * getters below.
 */
public abstract class RewardDisplayer {
    private final Crate crate;
    private String invName;

    public RewardDisplayer(Crate crate) {
        this.crate = crate;
    }

    public abstract void open(Player p);

    public abstract InventoryBuilder createInventory(Player player);

    public abstract void load();

    /**
     * The title is the crate's RewardsPreviewGUITitle, or the crate name when none is set.
     */
    public void loadDefaults() {
        // The &8 prefix is a colour code; InventoryBuilder colorizes the title. invName stays null
        // until loadDefaults runs.
        invName = crate.getPreviewTitle() == null || crate.getPreviewTitle().isEmpty() ? "&8" + crate.getName() : crate.getPreviewTitle();
    }

    /**
     * Opens the preview as a menu, so page arrows work and the items cannot be taken.
     */
    public void openFor(Player p) {
        crate.getRewardPreview(p);
    }

    public Crate getCrate() {
        return crate;
    }

    public String getInvName() {
        return invName;
    }

    /**
     * Single-page displayers have no pages. Each call returns a new empty map, so anything put
     * into it is lost.
     */
    public Map<Integer, DisplayPage> getPages() {
        return new HashMap<>();
    }

    public Map<String, SaveableItemBuilder> getItems() {
        return new HashMap<>();
    }

    /**
     * Null means no page arrow. DisplayPage.load compares symbols with equals, so no symbol ever
     * matches a null arrow.
     */
    public String getNextPageItem() {
        return null;
    }

    public String getPrevPageItem() {
        return null;
    }
}

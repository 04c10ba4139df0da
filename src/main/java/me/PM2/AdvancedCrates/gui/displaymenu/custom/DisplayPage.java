/*
 * Holds one preview page as parallel 6x9 grids of rewards, the item builders drawn in each cell
 * and the config symbols, plus the cells of the page arrows. load fills the grids from the crate
 * config and resolves each symbol to a displayer item or a reward. buildInventoryBuilder draws the
 * builders into an inventory with slots rows. buildUnformattedInv rebuilds the symbols from the
 * rewards and the two arrow symbols, and save writes those symbols back. The symbols are built
 * first if save is called before either of those methods ran.
 */
package me.PM2.AdvancedCrates.gui.displaymenu.custom;

import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.gui.displaymenu.RewardDisplayer;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.rewards.SaveableItemBuilder;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * One page of a custom preview: up to 6 rows of 9 cells, each a reward, an item of the displayer
 * or empty. In the config a page is PreviewMenu.CustomDisplay.Pages.&lt;page&gt; with Rows and
 * Slots.&lt;slot&gt;: &lt;item symbol or reward path&gt;.
 */
public class DisplayPage {
    private final RewardDisplayer displayer;
    private final int page;
    /**
     * Counts rows, not cells. load clamps it to between 1 and 6.
     */
    private int slots = 6;
    private Reward[][] rewards = new Reward[6][9];
    private SaveableItemBuilder[][] builders = new SaveableItemBuilder[6][9];
    /**
     * Null until load or buildUnformattedInv runs.
     */
    private String[][] symbols;
    /**
     * -1 means the page has no next arrow, and the same holds for prevSlot.
     */
    private int nextSlot = -1;
    private int prevSlot = -1;

    public DisplayPage(RewardDisplayer displayer, int page) {
        this.displayer = displayer;
        this.page = page;
    }

    private String path() {
        return "PreviewMenu.CustomDisplay.Pages." + page;
    }

    /**
     * Lays out the symbols of this page: reward paths, plus the next and previous page symbols
     * (a null symbol is left out).
     */
    public void buildUnformattedInv(String next, int nextRow, int nextCol, String prev, int prevRow, int prevCol) {
        symbols = new String[6][9];
        for (int r = 0; r < 6; r++)
            for (int c = 0; c < 9; c++)
                if (rewards[r][c] != null)
                    symbols[r][c] = rewards[r][c].getPath();
        if (next != null) {
            symbols[nextRow][nextCol] = next;
            // Cells are numbered row by row, so row 5, column 8 is slot 5 * 9 + 8 = 53.
            nextSlot = nextRow * 9 + nextCol;
        }
        if (prev != null) {
            symbols[prevRow][prevCol] = prev;
            prevSlot = prevRow * 9 + prevCol;
        }
    }

    public InventoryBuilder buildInventoryBuilder(Player player) {
        // The inventory is slots * 9 cells, e.g. 3 rows give 27. Builders in rows at or past slots
        // are not drawn.
        InventoryBuilder ib = new InventoryBuilder(player, slots * 9, displayer.getInvName());
        for (int r = 0; r < slots; r++)
            for (int c = 0; c < 9; c++)
                if (builders[r][c] != null)
                    ib.setItem(r * 9 + c, builders[r][c]);
        return ib;
    }

    public void save() {
        if (symbols == null)
            buildUnformattedInv(null, 0, 0, null, 0, 0);
        SimpleConfig cfg = displayer.getCrate().getConfig();
        cfg.set(path(), null);
        cfg.set(path() + ".Rows", slots);
        // Only rows below slots are written, so symbols in lower rows are not saved.
        for (int r = 0; r < slots; r++)
            for (int c = 0; c < 9; c++)
                if (symbols[r][c] != null)
                    cfg.set(path() + ".Slots." + (r * 9 + c), symbols[r][c]);
    }

    /**
     * Returns false when the page has no Slots section. Symbols naming neither an item nor a
     * reward of the crate stay empty.
     */
    public boolean load() {
        SimpleConfig cfg = displayer.getCrate().getConfig();
        ConfigurationSection section = cfg.getConfigurationSection(path() + ".Slots");
        if (section == null)
            return false;
        // A Rows value of 8 becomes 6, a value of 0 becomes 1, and a missing value gives 6.
        slots = Math.max(1, Math.min(6, cfg.getInt(path() + ".Rows", 6)));
        symbols = new String[6][9];
        for (String key : section.getKeys(false)) {
            // Keys that are not integers become -1 and are skipped along with out-of-range slots.
            // With Rows 2, for example, key "20" is skipped because it is not below 18.
            int slot = Utils.isInt(key) ? Integer.parseInt(key) : -1;
            if (slot < 0 || slot >= slots * 9)
                continue;
            String symbol = section.getString(key);
            int r = slot / 9, c = slot % 9;
            symbols[r][c] = symbol;
            // When a symbol names both a displayer item and a reward, the displayer item wins.
            if (displayer.getItems().containsKey(symbol)) {
                builders[r][c] = displayer.getItems().get(symbol);
            } else {
                Reward reward = displayer.getCrate().getRewardByName(symbol);
                if (reward != null) {
                    rewards[r][c] = reward;
                    builders[r][c] = reward.getSaveableItemBuilder();
                }
            }
            // The arrow checks run after the item lookup, so an arrow symbol is both drawn from
            // the displayer's items and recorded as this page's arrow cell.
            if (symbol.equals(displayer.getNextPageItem()))
                nextSlot = slot;
            if (symbol.equals(displayer.getPrevPageItem()))
                prevSlot = slot;
        }
        return true;
    }

    public void setSlots(int slots) {
        this.slots = slots;
    }

    public void setRewards(Reward[][] rewards) {
        this.rewards = rewards;
    }

    public void setBuilders(SaveableItemBuilder[][] builders) {
        this.builders = builders;
    }

    public int getNextSlot() {
        return nextSlot;
    }

    public int getPrevSlot() {
        return prevSlot;
    }
}

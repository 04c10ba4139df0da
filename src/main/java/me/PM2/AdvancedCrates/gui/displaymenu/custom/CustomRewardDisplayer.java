/*
 * Shows a crate's reward preview from pages that are defined entirely in config, instead of
 * generating them from the reward list. load reads the items under the Items section, the key
 * names of the next, previous and exit items, and every numbered page under Pages. createInventory
 * and open show page 1, and saveAllPages writes the pages and items back.
 */
package me.PM2.AdvancedCrates.gui.displaymenu.custom;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.displaymenu.RewardDisplayer;
import me.PM2.AdvancedCrates.inventory.InventoryBuilder;
import me.PM2.AdvancedCrates.rewards.SaveableItemBuilder;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class CustomRewardDisplayer extends RewardDisplayer {
    public static final String PREFIX = "PreviewMenu.CustomDisplay.Items";
    private final HashMap<Integer, DisplayPage> pages = new HashMap<>();
    /**
     * Items keyed by their config key; the three string fields hold keys into this map.
     */
    private final HashMap<String, SaveableItemBuilder> items = new HashMap<>();
    private String nextPageItem;
    private String prevPageItem;
    private String exitPreviewItem;

    public CustomRewardDisplayer(Crate crate) {
        super(crate);
    }

    @Override
    public void open(Player p) {
        InventoryBuilder builder = createInventory(p);
        // Without a loaded page 1, nothing opens and the player is not flagged.
        if(builder == null)
            return;
        p.openInventory(builder.getInv());
        getCrate().getInstance().getPlayerDataManager().getPlayerData(p.getUniqueId()
                .toString()).setInRewardMenu(true);
    }

    @Override
    public InventoryBuilder createInventory(Player player) {
        if(pages.containsKey(1))
            return pages.get(1).buildInventoryBuilder(player);
        return null;
    }

    @Override
    public void load() {
        loadDefaults();
        SimpleConfig cfg = getCrate().getConfig();
        if(cfg.isConfigurationSection(PREFIX)) {
            // Each direct child key of the Items section becomes an entry only if an item loads
            // from it; STONE is just the material before loading.
            for(String string : cfg.getConfigurationSection(PREFIX).getKeys(false)) {
                SaveableItemBuilder item = new SaveableItemBuilder(XMaterial.STONE);
                if(item.loadItem(getCrate().getConfig(), PREFIX +"."+string)) {
                    items.put(string, item);
                }
            }
        }
        // Only key names are stored here; the item each one names is looked up in the items map.
        if(cfg.isConfigurationSection("PreviewMenu.CustomDisplay")) {
            ConfigurationSection section = cfg.getConfigurationSection("PreviewMenu.CustomDisplay");
            if(section.contains("NextPageItem")) {
                nextPageItem = section.getString("NextPageItem");
            }
            if(section.contains("LastPageItem")) {
                prevPageItem = section.getString("LastPageItem");
            }
            if(section.contains("ExitPreviewItem")) {
                exitPreviewItem = section.getString("ExitPreviewItem");
            }
        }
        if(cfg.isConfigurationSection("PreviewMenu.CustomDisplay.Pages")) {
            ConfigurationSection section = cfg.getConfigurationSection("PreviewMenu.CustomDisplay.Pages");
            for(String string : section.getKeys(false)) {
                // Non-numeric page keys are skipped, and a page is kept only when its own load
                // returns true. Numbers may have gaps, but page 1 is the one that opens.
                if(Utils.isInt(string)) {
                    int page = Integer.parseInt(string);
                    DisplayPage dPage = new DisplayPage(this, page);
                    if(dPage.load()) {
                        pages.put(page, dPage);
                    }
                }
            }
        }
    }

    /**
     * Pages save themselves first. The Items section is then wiped and rewritten from the map, so
     * only keys still in the map remain.
     */
    public void saveAllPages() {
        for(DisplayPage page : getPages().values()) {
            page.save();
        }
        SimpleConfig cfg = getCrate().getConfig();
        cfg.set(PREFIX, null);
        for(String key : getItems().keySet()) {
            getItems().get(key).saveItem(cfg, PREFIX +"."+key, true);
        }
    }

    /**
     * Returns the first key from e0 to e999 that is not in the items map, or -1 when all are
     * taken.
     */
    public String getNextSymbol() {
        for(int i = 0; i < 1000; i++) {
            if(!getItems().containsKey("e"+i+""))
                return "e"+i+"";
        }
        return "-1";
    }

    /**
     * One line per item with its display name, in HashMap iteration order.
     */
    public List<String> getDescriptors() {
        List<String> list = new ArrayList<>();
        for(SaveableItemBuilder it : getItems().values()) {
            list.add("&fItem Name: " + it.getDisplayName());
        }
        return list;
    }

    public Map<String, SaveableItemBuilder> getItems() {
        return items;
    }

    public String getNextPageItem() {
        return nextPageItem;
    }

    public void setNextPageItem(String nextPageItem) {
        this.nextPageItem = nextPageItem;
    }

    public String getPrevPageItem() {
        return prevPageItem;
    }

    public void setPrevPageItem(String prevPageItem) {
        this.prevPageItem = prevPageItem;
    }

    public String getExitPreviewItem() {
        return exitPreviewItem;
    }

    public void setExitPreviewItem(String exitPreviewItem) {
        this.exitPreviewItem = exitPreviewItem;
    }

    public Map<Integer, DisplayPage> getPages() {
        return pages;
    }
}

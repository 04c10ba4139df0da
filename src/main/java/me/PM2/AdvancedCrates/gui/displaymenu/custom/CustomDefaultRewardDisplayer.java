/*
 * Builds a multi-page preview of a crate's rewards in reward order, 45 per page, with next and
 * previous arrow items read from config or created when absent. load fills a map from page number
 * to DisplayPage and a map from symbol keys to navigation items. Each page gets a reward grid and
 * a matching item grid. createInventory and open show page 1 only once load has built it, and
 * saveAllPages writes every page and then rewrites the item section from the items map.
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
import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.rewards.SaveableItemBuilder;

import org.bukkit.entity.Player;

public class CustomDefaultRewardDisplayer extends RewardDisplayer {
    public static final String PREFIX = "PreviewMenu.CustomDisplay.Items";
    /**
     * Keyed by page number starting at 1; createInventory reads only page 1.
     */
    private final HashMap<Integer, DisplayPage> pages = new HashMap<>();
    /**
     * Navigation items keyed by short symbols such as e0 and e1; the three string fields below
     * hold these keys, not the items.
     */
    private final HashMap<String, SaveableItemBuilder> items = new HashMap<>();
    private String nextPageItem;
    private String prevPageItem;
    private String exitPreviewItem;

    public CustomDefaultRewardDisplayer(Crate crate) {
        super(crate);
    }

    @Override
    public void open(Player p) {
        InventoryBuilder builder = createInventory(p);
        // Page 1 exists only after load has run, so before that the call does nothing and the
        // player is not flagged.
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
        final Reward[] rewards = getCrate().getAllRewards().toArray(new Reward[0]);

        SimpleConfig cfg = getCrate().getConfig();
        // Reads as (Type is IN_ORDER_MULTIPAGE) or (a CustomDisplay section exists), because &&
        // binds tighter than ||.
        if(cfg.contains("PreviewMenu.Type") &&
                cfg.getString("PreviewMenu.Type").equalsIgnoreCase("IN_ORDER_MULTIPAGE") ||
                cfg.isConfigurationSection(PREFIX.replace(".Items", ""))) {
            var section = cfg.getConfigurationSection(PREFIX.replace(".Items", ""));
            // With no CustomDisplay section, fresh keys come from getNextSymbol (e0, then e1, on
            // an empty map). Both the key names and the arrow items are written into the config.
            if(section == null) {
                setNextPageItem(getNextSymbol());
                items.put(nextPageItem, new SaveableItemBuilder(new ItemBuilder(XMaterial.ARROW).setName("&b&lNext &bPage").getItemStack()));
                cfg.set(PREFIX.replace(".Items", "") + ".NextPageItem", nextPageItem);
                items.get(nextPageItem).saveItem(cfg, PREFIX + "." +getNextPageItem(), true);

                setPrevPageItem(getNextSymbol());
                items.put(getPrevPageItem(), new SaveableItemBuilder(new ItemBuilder(XMaterial.ARROW).setName("&b&lPrevious &bPage").getItemStack()));
                cfg.set(PREFIX.replace(".Items", "") + ".LastPageItem", getPrevPageItem());
                items.get(prevPageItem).saveItem(cfg, PREFIX + "." + getPrevPageItem(), true);
            } else {
                SaveableItemBuilder defaultItem = new SaveableItemBuilder(XMaterial.ARROW);
                // An existing key name is kept, and the items map gets a default arrow under that
                // key.
                if(section.contains("NextPageItem")) {
                    nextPageItem = section.getString("NextPageItem");
                    defaultItem.loadItem(cfg, PREFIX.replace(".Items", "") + ".NextPageItem." + nextPageItem);
                    items.put(nextPageItem, new SaveableItemBuilder(new ItemBuilder(XMaterial.ARROW).setName("&b&lNext &bPage").getItemStack()));
                } else {
                    // A missing key name gets the next free symbol, which is also stored back into
                    // the section.
                    String symbol = getNextSymbol();
                    items.put(symbol, new SaveableItemBuilder(new ItemBuilder(XMaterial.ARROW).setName("&b&lNext &bPage").getItemStack()));
                    section.set("NextPageItem", symbol);
                    nextPageItem = symbol;
                }
                if(section.contains("LastPageItem")) {
                    prevPageItem = section.getString("LastPageItem");
                    defaultItem.loadItem(cfg, PREFIX.replace(".Items", "") + ".LastPageItem." + prevPageItem);
                    items.put(prevPageItem, new SaveableItemBuilder(new ItemBuilder(XMaterial.ARROW).setName("&b&lPrevious &bPage").getItemStack()));
                } else {
                    String symbol = getNextSymbol();
                    items.put(symbol, new SaveableItemBuilder(new ItemBuilder(XMaterial.ARROW).setName("&b&lPrevious &bPage").getItemStack()));
                    section.set("LastPageItem", symbol);
                    prevPageItem = symbol;
                }
                if(section.contains("ExitPreviewItem")) {
                    exitPreviewItem = section.getString("ExitPreviewItem");
                }
            }

        }
        // 45 rewards per page; the row after the rewards holds the navigation items
        for(int i = 1; i < rewards.length/45+2; i++) {
            // The loop runs rewards.length/45+1 times: 100 rewards give pages 1 to 3, and 0
            // rewards still give one page with no rewards.
            final int pageNum = i;
            DisplayPage page = new DisplayPage(this, pageNum);

            final Reward[][] prettyRewards = new Reward[6][9];
            SaveableItemBuilder[][] builder = new SaveableItemBuilder[6][9];
            // Rows of rewards left for this page, rounded up and capped at 5: page 3 of 100
            // rewards has 10 left, which is 1 full row plus 1 partial, so 2.
            int slots = (rewards.length-(pageNum-1)*45)/9;
            if((rewards.length-(pageNum-1)*45)%9 > 0)
                ++slots;
            if(slots > 5)
                slots = 5;
            // One extra row for navigation, which sits at row index slots; the 6-row arrays keep
            // that index in range because slots is at most 5.
            page.setSlots(slots+1);
            for(int j = 0; j < slots; j++) {
                // The reward index is (pageNum-1)*45 + j*9 + k, so page 2, row 1, column 3 reads
                // reward 57; the bound stops the last row part-way.
                for(int k = 0; k < 9 && rewards.length > (pageNum-1)*45+k+j*9; k++) {
                    prettyRewards[j][k] = rewards[(pageNum-1)*45+k+j*9];
                    SaveableItemBuilder item = rewards[(pageNum-1)*45+k+j*9].getSaveableItemBuilder();
                    List<String> lores = item.getLores();
                    // The lore is cleared and rebuilt with %percentage% and %chance% filled in for
                    // this reward.
                    item.clearLore();
                    final Reward reward = prettyRewards[j][k];
                    lores.forEach(x -> item.addLore(x.replace("%percentage%",
                                    Double.toString(getCrate().getRewardPercentage(reward))).
                            replace("%chance%", Double.toString(reward.getChance()))));
                    builder[j][k] = item;
                }
            }
            page.setRewards(prettyRewards);
            page.setBuilders(builder);
            // A page gets a next arrow in column 8 while more than pageNum*45 rewards exist, and a
            // previous arrow in column 0 after page 1. With 100 rewards, page 1 has only next,
            // page 2 has both and page 3 has only previous. A single page gets neither, and its
            // unformatted inventory is not built.
            if((rewards.length+0.0)/45.0 > pageNum && pageNum > 1) {
                builder[slots][8] = items.get(nextPageItem);
                builder[slots][0] = items.get(prevPageItem);

                page.buildUnformattedInv(nextPageItem, slots, 8, prevPageItem, slots, 0);
            } else if ((rewards.length+0.0)/45.0 > pageNum) {
                builder[slots][8] = items.get(nextPageItem);
                page.buildUnformattedInv(nextPageItem, slots, 8, null, slots, 0);
            } else if(pageNum > 1) {
                builder[slots][0] = items.get(prevPageItem);
                page.buildUnformattedInv(null, slots, 8, prevPageItem, slots, 0);
            }

            pages.put(pageNum, page);
        }
    }

    /**
     * Pages save themselves first. The item section is then cleared and every entry of the items
     * map is written back under its key, so keys no longer in the map drop out of the config.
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
     * Returns the first of e0 to e999 not used as an item key, or -1 once all are taken.
     */
    public String getNextSymbol() {
        for(int i = 0; i < 1000; i++) {
            if(!getItems().containsKey("e"+i+""))
                return "e"+i+"";
        }
        return "-1";
    }

    /**
     * One colour-coded line per navigation item, in the map's iteration order.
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

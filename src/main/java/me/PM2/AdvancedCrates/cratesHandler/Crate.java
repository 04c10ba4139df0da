/*
 * Holds one crate's settings, rewards and run-time state, and builds most of them in the
 * three-argument constructor from the crate's own config plus global values in
 * MonthlyCrate.defaultConfig. The constructor reads the key and crate items, then the Prizes,
 * BestPrizes and GuaranteedPrizes sections into Reward objects. It links rewards through the
 * static allRewards map, fills per-path lookup maps, and sets up particles and the preview
 * displayer last, once everything they read is loaded. Weighted draws walk cumulative chance sums
 * over the low or high rewards. Other code fills and reads the placement, hologram and
 * opening-state maps at run time, and writeToFile and SaveAllToFile write settings back into the
 * same config.
 */
package me.PM2.AdvancedCrates.cratesHandler;

import de.tr7zw.advancedcrates.nbtapi.NBT;
import de.tr7zw.advancedcrates.nbtapi.NBTItem;
import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationType;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.displayType.Citizens2NPCPlaceHolder;
import me.PM2.AdvancedCrates.displayType.DynamicCratePlaceholder;
import me.PM2.AdvancedCrates.displayType.MobPlaceholder;
import me.PM2.AdvancedCrates.files.FileHandler;
import me.PM2.AdvancedCrates.gui.Menu;
import me.PM2.AdvancedCrates.gui.displaymenu.RewardDisplayType;
import me.PM2.AdvancedCrates.gui.displaymenu.RewardDisplayer;
import me.PM2.AdvancedCrates.gui.displaymenu.SimpleRewardDisplayer;
import me.PM2.AdvancedCrates.gui.displaymenu.SortedRewardDisplayer;
import me.PM2.AdvancedCrates.gui.displaymenu.custom.CustomDefaultRewardDisplayer;
import me.PM2.AdvancedCrates.gui.displaymenu.custom.CustomRewardDisplayer;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.particles.CParticle;
import me.PM2.AdvancedCrates.previeweditor.RewardPreview;
import me.PM2.AdvancedCrates.previeweditor.RewardPreviewDroppedItem;
import me.PM2.AdvancedCrates.rewards.CompressedEnchantment;
import me.PM2.AdvancedCrates.rewards.CompressedRerollPermission;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.rewards.SaveableItemBuilder;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.ItemsAdderEntity;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Crate {

    /**
     * Raw animation name from the config; the constructor compares it case-insensitively with
     * names such as Display, Knight, Pyramid, Round2, Cosmic and Contraband to decide which extra
     * settings to read.
     */
    private String animation = "";

    /**
     * Derived from animation through AnimationType.getAnimationType; setAnimation updates both
     * fields together so they stay in step.
     */
    private AnimationType animationType;
    private final String name;
    private List<ItemStack> prizes;
    private List<String> CommandsOnCratePlace = new ArrayList<>();
    /**
     * Holds the Size setting forced to 8 or 20, while size below keeps the raw Size value; a Size
     * of 12 gives round2Size 20 but size 12.
     */
    private int round2Size = 0;
    private int size = 0;
    /**
     * -99 marks "not read"; the constructor turns it into the global Round_How_High minus 3, or
     * into 0 when that global could not be read.
     */
    private double roundHowHigh = -99;
    private boolean hasBestPrizes = false;
    private boolean showMysteryItems = true;
    private boolean showRound2MysteryItems = true;
    private List<ItemStack> MysteryItems = new ArrayList<>();
    private List<String> MysteryNames = new ArrayList<>();
    /**
     * Maps a BlacklistedPerms list to the low rewards that declared it; List keys compare by
     * content and order, so rewards with identical lists share one entry.
     */
    private final HashMap<List<String>, List<Reward>> blacklistedPermissions = new HashMap<>();
    /**
     * Same grouping as blacklistedPermissions, built from the BestPrizes rewards.
     */
    private final HashMap<List<String>, List<Reward>> blacklistedPermissionsHigh = new HashMap<>();
    private List<String> publicHologramText = new ArrayList<>();
    private String itemChangeParticleRound = "";
    private boolean round2Lightning = true;
    private double round2AnimationSpeed = 1;
    private double round2AnimationLenght = 6;
    private int prizeSize = 0;
    /**
     * Per GuaranteedPrizes entry name, five lists in fixed order: commands, colorized messages,
     * colorized broadcasts, the random-number bounds as strings with max before min, and a
     * one-element list holding the Permission value.
     */
    private final HashMap<String, List<List<String>>> guaranteedPrizes = new HashMap<>();
    private List<String> finalMessages = new ArrayList<>();
    private List<String> finalMessagesToOpener = new ArrayList<>();
    /**
     * This map and the three below are keyed by a reward's config path such as "Prizes.<entry>"
     * and filled for both low and best rewards.
     */
    private final HashMap<String, List<String>> pathCommands = new HashMap<>();
    private final HashMap<String, String> pathRewardPermissions = new HashMap<>();
    private final HashMap<String, List<String>> pathMessagesToPlayer = new HashMap<>();
    private final HashMap<String, List<String>> pathBroadcastMessagesToPlayers = new HashMap<>();
    /**
     * Two values per reward, RandomNumberMax first and RandomNumberMin second.
     */
    private final HashMap<Reward, List<Double>> rewardsRandomNumberBounds = new HashMap<>();
    private boolean rewardsDontRepeat = false;
    private double roundAnimationSpeed = 3;
    private double roundAnimationLenght = 3;
    private boolean onlySeeableByOpener = false;
    private final HashMap<String, Reward> itemByPath = new HashMap<>();
    private final SimpleConfig config;
    /**
     * lowPrizes and lowRewards are filled in the same order from the Prizes section, so index i in
     * one matches index i in the other.
     */
    private final List<ItemStack> lowPrizes = new ArrayList<>();
    /**
     * Filled from BestPrizes, then replaced near the end of the constructor by the list
     * MonthlyCrate.HighPrizes holds for this crate name.
     */
    private List<ItemStack> highPrizes = new ArrayList<>();
    private final List<Reward> lowRewards = new ArrayList<>();
    private final List<Reward> highRewards = new ArrayList<>();
    private List<ItemStack> guaranteedCrateRewardsItems = new ArrayList<>(); //Guaranteed rewards put in a crate to always show for example the best prize in a crate
    private final MonthlyCrate amc;
    private boolean onlyPlaceable = true;
    private List<String> crateMessagesToPlayer = new ArrayList<>();
    private ItemBuilder crate = null; //Item used for placed crate
    private Material displayStand = Material.BEACON;
    private String displayStandBase64Texture;
    private int pyramidRadius = 4;
    /**
     * Keyed by the bare entry name inside Prizes; bestPrizesRewards below does the same for
     * BestPrizes.
     */
    private final Map<String, Reward> prizesRewards = new HashMap<>();
    private final Map<String, Reward> bestPrizesRewards = new HashMap<>();
    private String MiddleAnimationItem = "ENDER_CHEST";
    private int MiddleAnimationItemCustomModelData = 0;
    private int proximityPackets = 8;
    /**
     * Locations where this crate is placed; deleteAllPlaced removes entries from it while clearing
     * each placement.
     */
    private final List<Location> placedLocations = new ArrayList<>();
    private boolean keyCrate = false;
    private SaveableItemBuilder key = null;
    /**
     * Per viewing player UUID, then per crate location, the packet holograms sent to that player.
     */
    private final HashMap<UUID, HashMap<Location, List<PacketHologram>>> hologramData = new HashMap<>();
    private INMSHandler handler = NameTagAPI.getNMSHandler();
    private Location closedCrateTextLocation = null;
    private List<String> ClosedCrateText = new ArrayList<>();

    /**
     * This map and the two below store per-location block bookkeeping for placed crates;
     * deleteAllPlaced clears all three for a removed location.
     */
    private final HashMap<Location, Material> chestMaterial = new HashMap<>();
    private final HashMap<Location, Byte> oldData = new HashMap<>();
    private final HashMap<Location, BlockData> blockData = new HashMap<>();
    private List<Object> hiddenHolograms = new ArrayList<>();
    private final HashMap<UUID, Set<Location>> hiddenHologramsLocations = new HashMap<>();
    private final HashMap<UUID, Set<Location>> unhideHologramLocations = new HashMap<>();
    private boolean rewardPreviewEnabled = true;
    private String previewTitle = "";
    private final List<CompressedRerollPermission> rerollPermissions = new ArrayList<>();
    private boolean rerollEnabled = false;
    private CParticle crateParticles;
    private boolean rewardsPreviewItemSpinning = false;
    private RewardPreviewDroppedItem rewardPreviewItem;
    private final List<Reward> guaranteedRewards = new ArrayList<>();
    private boolean roundLightning = true;
    /**
     * Default visibility; the constructor may replace it from the config or force "ALL" for NPC
     * and MOB displays.
     */
    private String visibilityOption = "Proximity";
    private boolean contrabandRewardsFollowing = true;
    private float contrabandWidth = 0;
    private int previewSize = 0;
    private boolean requireKey = true;
    /**
     * OnlyPlaceableAt2 and OnlyPlaceableAtLocations2 hold the raw "x,y,z" strings; the constructor
     * parses them into OnlyPlaceableAt and OnlyPlaceableAtLocations.
     */
    private String OnlyPlaceableAt2 = "";
    private Location OnlyPlaceableAt = null;
    private List<String> OnlyPlaceableAtLocations2 = new ArrayList<>();
    private final Set<Location> OnlyPlaceableAtLocations = new HashSet<>();
    private int howManyKeysRequires = 1;
    private int minPrizeSize = 1;
    private int maxPrizeSize = 1;
    /**
     * Per player UUID, the crate locations that player is opening; a location appears once per
     * addPlayerOpeningCrate call.
     */
    private Set<UUID> playersOpeningCrate = new HashSet<>();
    private HashMap<UUID, List<Location>> playersOpeningCrateAtLocs = new HashMap<>();
    private boolean shiftInstaOpen = false;
    private boolean shiftInstaOpenAll = false;

    private String displayType = "Block";
    private String displayName = "";
    private DynamicCratePlaceholder dynamicCratePlaceholder;

    private List<String> permsToOpenCrate = new ArrayList<>();
    /**
     * Static, so it is shared by every crate; an entry name loaded later, from any crate or
     * section, replaces an earlier reward with the same name.
     */
    private static final Map<String, Reward> allRewards = new HashMap<>(); //All rewards of all crates in a single map

    private RewardDisplayType rewardDisplayType;
    private RewardDisplayer displayer;
    private List<String> blacklistedPermissionsForCrate = new ArrayList<>();
    private boolean hideKnightSwords = false;
    private boolean keyNeedsNameMatch = true;
    private boolean keyNeedsLoreMatch = true;
    private boolean keyNeedsEnchantsMatch = false;
    private boolean keyNeedsNBTMatch = false;

    private Map<String, ItemsAdderEntity> itemsAdderEntityMap = new HashMap<>();
    private Map<String, GiveOutRewards> rewardsGiveQueue = new HashMap<>();

    private Map<Player, List<Object>> deletePacketForPlayer = new HashMap<>();
    private Map<Player, List<Object>> sendPackets = new HashMap<>();

    private double cosmicAnimationSpeed = 1;

    /**
     * With key set to true, builds a crate without reading the config: prizes start empty, the key
     * is a tripwire hook named "&e&l<name> Key", and the preview title gets its default form.
     */
    public Crate(String name, SimpleConfig config, MonthlyCrate amc, boolean key) {
        this.config = config;
        this.name = name;
        this.amc = amc;

        if (!key) {
            new Crate(name, config, amc);
            return;
        }

        prizes = new ArrayList<>();

        if (this.key == null) {
            setKeyBuilder(new SaveableItemBuilder(new ItemStack(Material.TRIPWIRE_HOOK)));
        }
        this.key.setName("&e&l" + name + " Key");

        previewTitle = "&4&l" + name + " &c&lRewards";
    }

    /**
     * Loads a crate from its config, in an order later steps depend on: rewards from all three
     * sections must exist before linking, and the displayer is set up last. Most settings sit in
     * their own try/catch, so a missing or mistyped value keeps the field default and loading goes
     * on.
     */
    public Crate(String name, SimpleConfig config, MonthlyCrate amc) { //Constructor to set up crate from configs
        this.config = config;
        this.name = name;
        this.amc = amc;
        prizes = new ArrayList<>();


        previewTitle = "&4&l" + name + " &c&lRewards";

        // A default key builder is stored first, so key is not null below; the first branch
        // therefore runs exactly when KeyCrate is absent.
        setKeyBuilder(new SaveableItemBuilder(new ItemStack(Material.TRIPWIRE_HOOK)));

        key = getKeyBuilder();

        if (key != null && !config.isSet("KeyCrate")) {
            key.setName("&e&l" + name + " Key");
            setKeyBuilder(key);
        } else {
            // With a KeyCrate section, the key item is loaded from it, then name and glow are
            // overridden; a missing Name falls back to "&e&l<name> Key" and a missing Enchanted
            // means no glow.
            if (config.isSet("KeyCrate")) {
                key.loadItem(config, "KeyCrate");
                if (key == null) {
                    setKeyBuilder(new SaveableItemBuilder(new ItemStack(Material.TRIPWIRE_HOOK)));
                    this.key.setName("&e&l" + name + " Key");
                }
                this.key.setName(config.isSet("KeyCrate.Name") ? config.getString("KeyCrate.Name") : "&e&l" + name + " Key");

                this.key.setGlow(config.isSet("KeyCrate.Enchanted") ? config.getBoolean("KeyCrate.Enchanted") : false);
                // Up to 1.20 R3 the key is tagged through an NBTItem wrapper whose item is copied
                // back into the builder; newer versions change the item in place with NBT.modify.
                // In both paths the AC.Crate tag is written only when the check reports it absent.
                if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
                    NBTItem nbtKey = new NBTItem(key.getItem());
                    if (!nbtKey.hasKey("AC.Crate")) {
                        nbtKey.setString("AC.Crate", name); //Crate name
                    }
                    this.key.setItem(nbtKey.getItem());
                } else {
                    if (!NBT.hasTrueTag(key.getItem(), "AC.Crate")) {
                        NBT.modify(key.getItem(), (item) -> {
                            item.setString("AC.Crate", name);
                        });
                    }
                }
                setKeyBuilder(key);
                // The four match flags keep their defaults (name and lore on, enchants and NBT
                // off) unless set; one failing read skips the flags after it.
                try {
                    if (config.isSet("KeyCrate.MatchName")) {
                        setKeyNeedsNameMatch(config.getBoolean("KeyCrate.MatchName"));
                    }
                    if (config.isSet("KeyCrate.MatchLore")) {
                        setKeyNeedsLoreMatch(config.getBoolean("KeyCrate.MatchLore"));
                    }
                    if (config.isSet("KeyCrate.MatchEnchants")) {
                        setKeyNeedsEnchantsMatch(config.getBoolean("KeyCrate.MatchEnchants"));
                    }
                    if (config.isSet("KeyCrate.MatchNBT")) {
                        setKeyNeedsNBTMatch(config.getBoolean("KeyCrate.MatchNBT"));
                    }
                }catch(Exception ignore){}
            }
            // Reached only when KeyCrate is set, so without that section requireKey stays true and
            // one key is required.
            setRequireKey(config.isSet("KeyCrate.Require") ? config.getBoolean("KeyCrate.Require") : true);
            if (config.contains("KeyCrate.KeysRequired")) {
                setHowManyKeysRequires(config.getInt("KeyCrate.KeysRequired"));
            }
        }

        SaveableItemBuilder crate = new SaveableItemBuilder(new ItemStack(Material.STONE));
        // Path "" loads the crate item from the config's top-level keys.
        crate.loadItem(config, "", false); //Load crate properties from the config file

        // Tags the crate item with its crate name under AMC.MonthlyCrate; the older-version path
        // overwrites any tag present, the newer path writes it only when the check reports it
        // absent.
        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            try {
                NBTItem nbtCrate = new NBTItem(crate.getItemBuilder().getItem());
                nbtCrate.setString("AMC.MonthlyCrate", name); //Crate name
                crate.setItem(nbtCrate.getItem());
            }catch(Exception ignore){}
        } else {
            if (!NBT.hasTrueTag(crate.getItemBuilder().getItem(), "AMC.MonthlyCrate")) {
                NBT.modify(crate.getItemBuilder().getItem(), (item) -> {
                    item.setString("AMC.MonthlyCrate", name);
                });
            }
        }
        this.crate = crate.getItemBuilder();

        //Can be crate placable or not?
        try {
            // The OnlyPlacable spelling is checked first and wins when both spellings are set.
            if (config.isSet("OnlyPlacable")) {
                onlyPlaceable = config.getBoolean("OnlyPlacable");
            } else if (config.isSet("OnlyPlaceable")) {
                onlyPlaceable = config.getBoolean("OnlyPlaceable");
            }
        } catch (Exception e) {
        }

        // MonthlyCrate.RightClickMode is static and shared by all crates, so any place-only crate
        // turns it off for every crate, and nothing here turns it back on.
        if (onlyPlaceable) {
            MonthlyCrate.RightClickMode = false;
        }

        try {
            if (config.isSet("ContrabandWidth"))
                contrabandWidth = (float) config.getDouble("ContrabandWidth");
        } catch (Exception ignored) {
        }

        //Messages to player
        try {
            crateMessagesToPlayer = config.getStringList("MessagesToPlayer");
        } catch (Exception ignore) {
        }

        //Seeable Option
        try {
            if (config.isSet("AnimationSeeabilityOption")) {
                visibilityOption = config.getString("AnimationSeeabilityOption");
            }
        } catch (Exception ignore) {
        }
        try {
            // Read after AnimationSeeabilityOption, so this key wins when both are set.
            if (config.isSet("AnimationVisibilityOption")) {
                visibilityOption = config.getString("AnimationVisibilityOption");
            }
        } catch (Exception ignore) {
        }
        //Load all Prizes from config section Prizes
        try {
            // Each child of Prizes becomes one low Reward built from path "Prizes.<entry>"; a
            // failure anywhere abandons the rest of the section and keeps the rewards already
            // added.
            for (String entry : config.getConfigurationSection("Prizes").getKeys(false)) {

                // A key ending in a period ends the whole loop, not just that entry.
                if (("" + entry.charAt(entry.length() - 1)).equals(".")) {
                    break;
                }

                //Crate Reward
                Reward crateReward = new Reward(this.amc, this.config, "Prizes." + entry);

                try{
                    crateReward.setRewardPreviewName(config.getString("Prizes." + entry + ".PreviewName"));
                }catch(Exception e){
                    e.printStackTrace();
                }
                try{
                    crateReward.setRewardPreviewLores(config.getStringList("Prizes." + entry + ".PreviewLores"));
                }catch(Exception e){
                    e.printStackTrace();
                }
                crateReward.loadDisplayBuilderData();

                if(config.contains("Prizes." + entry + ".GiveConfiguratedItem")){
                    crateReward.setGiveConfiguratedItem(config.getBoolean("Prizes." + entry + ".GiveConfiguratedItem"));
                }

                // Without a Chance key the Reward keeps whatever chance it loaded itself.
                if (config.isSet("Prizes." + entry + ".Chance")) {
                    crateReward.setChance(config.getDouble("Prizes." + entry + ".Chance"));
                }

                crateReward.setCommands(new ArrayList<>(config.getStringList("Prizes." + entry + ".Commands")));

                // A guaranteed reward is still added to the low lists below, so it also takes part
                // in the weighted draw.
                crateReward.setGuaranteedReward(config.isSet("Prizes." + entry + ".GuaranteedReward") ? config.getBoolean("Prizes." + entry + ".GuaranteedReward") : false);
                if (crateReward.isGuaranteedReward()) {
                    guaranteedRewards.add(crateReward);
                }

                // Each low reward is registered in the ordered lists, in prizesRewards and the
                // static allRewards by entry name, and in the static lowPrizesWithChances map
                // under this crate name as item to chance.
                lowPrizes.add(crateReward.getReward());
                lowRewards.add(crateReward);
                prizesRewards.put(entry, crateReward);
                allRewards.put(entry, crateReward);
                if (!MonthlyCrate.lowPrizesWithChances.containsKey(name))
                    MonthlyCrate.lowPrizesWithChances.put(name, new HashMap<>());
                MonthlyCrate.lowPrizesWithChances.get(name).put(crateReward.getReward(), crateReward.getChance());
            }
        } catch (Exception e) {
            System.out.println("Your Prizes section is missing or broken, check out " + name + " crate.");
        }

        //Load all BestPrizes form config section BestPrizes
        try {
            // BestPrizes is optional; hasBestPrizes becomes true only once at least one entry has
            // been loaded.
            if (config.contains("BestPrizes") && config.getConfigurationSection("BestPrizes") != null) {
                for (String entry : config.getConfigurationSection("BestPrizes").getKeys(false)) {

                    if (("" + entry.charAt(entry.length() - 1)).equals(".")) {
                        break;
                    }

                    //Crate Reward
                    Reward crateReward = new Reward(this.amc, this.config, "BestPrizes." + entry);

                    try{
                        crateReward.setRewardPreviewName(config.getString("BestPrizes." + entry + ".PreviewName"));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    try{
                        crateReward.setRewardPreviewLores(config.getStringList("BestPrizes." + entry + ".PreviewLores"));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    crateReward.loadDisplayBuilderData();
                    if(config.contains("BestPrizes." + entry + ".GiveConfiguratedItem")){
                        crateReward.setGiveConfiguratedItem(config.getBoolean("BestPrizes." + entry + ".GiveConfiguratedItem"));
                    }

                    if (config.isSet("BestPrizes." + entry + ".Chance")) {
                        // Chance here is read with getInt, while Prizes uses getDouble.
                        crateReward.setChance(config.getInt("BestPrizes." + entry + ".Chance"));
                    }

                    crateReward.setCommands(new ArrayList<>(config.getStringList("BestPrizes." + entry + ".Commands")));

                    highPrizes.add(crateReward.getReward());
                    highRewards.add(crateReward);
                    bestPrizesRewards.put(entry, crateReward);
                    allRewards.put(entry, crateReward);

                    if (!MonthlyCrate.highPrizesWithChances.containsKey(name))
                        MonthlyCrate.highPrizesWithChances.put(name, new HashMap<>());
                    MonthlyCrate.highPrizesWithChances.get(name).put(crateReward.getReward(), crateReward.getChance());
                    hasBestPrizes = true;
                }
            }
        }catch(Exception e){
            System.out.println("Your BestPrizes section is missing (Error below is due to it), check out " + name + " crate.");
            e.printStackTrace();
            System.out.println("Your BestPrizes section is missing (Error above is due to it), check out " + name + " crate.");
        }

        //Load all guaranteed prizes from config GuaranteedPrizes
        if (config.contains("GuaranteedPrizes")) {
            for (String entry : config.getConfigurationSection("GuaranteedPrizes").getKeys(false)) {

                if (("" + entry.charAt(entry.length() - 1)).equals(".")) {
                    break;
                }
                // Records the entry name in the static MonthlyCrate.GuaranteedCrateRewards list
                // for this crate; the guaranteedPrizes map is built from that list further down.
                if (MonthlyCrate.GuaranteedCrateRewards.containsKey(name)) {
                    List<String> paths = MonthlyCrate.GuaranteedCrateRewards.get(name);
                    paths.add(entry);
                    MonthlyCrate.GuaranteedCrateRewards.put(name, paths);
                } else {
                    List<String> paths = new ArrayList<>();
                    paths.add(entry);
                    MonthlyCrate.GuaranteedCrateRewards.put(name, paths);
                }

                // Built from "GuaranteedPrizes." + entry, like the other sections.
                Reward rewardGuaranteed = new Reward(this.amc, this.config, "GuaranteedPrizes." + entry);

                try{
                    // The preview keys here are PreviewRewardName and PreviewRewardLores, not
                    // PreviewName and PreviewLores as in the other sections.
                    rewardGuaranteed.setRewardPreviewName(config.getString("GuaranteedPrizes." + entry + ".PreviewRewardName"));
                }catch(Exception e){
                    e.printStackTrace();
                }
                try{
                    rewardGuaranteed.setRewardPreviewLores(config.getStringList("GuaranteedPrizes." + entry + ".PreviewRewardLores"));
                }catch(Exception e){
                    e.printStackTrace();
                }
                rewardGuaranteed.loadDisplayBuilderData();
                if(config.contains("GuaranteedPrizes." + entry + ".GiveConfiguratedItem")){
                    rewardGuaranteed.setGiveConfiguratedItem(config.getBoolean("GuaranteedPrizes." + entry + ".GiveConfiguratedItem"));
                }

                if (config.isSet("GuaranteedPrizes." + entry + ".Chance")) {
                    rewardGuaranteed.setChance(config.getInt("GuaranteedPrizes." + entry + ".Chance"));
                }

                rewardGuaranteed.setCommands(new ArrayList<>(config.getStringList("GuaranteedPrizes." + entry + ".Commands")));
                // These rewards go into allRewards for linking but not into lowRewards or
                // highRewards, so the weighted draws never pick them.
                allRewards.put(entry, rewardGuaranteed);
                // Guaranteed_Rewards_Shown is read from this crate's config; only the display item
                // is kept in guaranteedCrateRewardsItems.
                if (getConfig().getBoolean(("Guaranteed_Rewards_Shown"))) {
                    guaranteedCrateRewardsItems.add(rewardGuaranteed.getReward());
                }

            }
        }

        // Linking runs only after all three sections are loaded, because a linked path may name an
        // entry from any section; each path is looked up by bare entry name in the static
        // allRewards, and a missing name yields null.
        List<Reward> rewards = new ArrayList<>();
        rewards.addAll(lowRewards);
        rewards.addAll(highRewards);
        rewards.addAll(guaranteedRewards);
        for (Reward reward : rewards) {
            for (String linkedPath : reward.getLinkedRewardsPaths()) {
                reward.addLinkedReward(allRewards.get(linkedPath));
            }
        }

        animation = config.getString("Animation");
        if (animation.equalsIgnoreCase("Display")) {
            // StandBlock.Material is read after DisplayStand, so it wins when both are set; both
            // apply only to the Display animation.
            if (config.isSet("DisplayStand")) { //Set the itemType as material for the stands
                displayStand = Utils.getItem(config.getString("DisplayStand")).getType();
            }
            if (config.isSet("StandBlock")) {
                if(config.isSet("StandBlock.Material")) {
                    displayStand = Utils.getItem(config.getString("StandBlock.Material")).getType();
                }
                if(config.isSet("StandBlock.Base64Texture")){
                    setDisplayStandBase64Texture(config.getString("StandBlock.Base64Texture"));

                }
            }
        }

        this.animationType = AnimationType.getAnimationType(animation);

        try {
            CommandsOnCratePlace = config.getStringList("CommandOnCratePlace");
        } catch (Exception e) {
        }

        try {
            if (config.isSet("Proximity_Distance")) {
                proximityPackets = config.getInt("Proximity_Distance");
            }
        } catch (Exception e) {
        }

        try {
            if (config.isSet("ContrabandRewardsFollowing")) {
                contrabandRewardsFollowing = config.getBoolean("ContrabandRewardsFollowing");
            }
        } catch (Exception e) {
        }

        try {
            if (config.isSet("RewardPreviewEnabled")) {
                setRewardPreviewEnabled(config.getBoolean("RewardPreviewEnabled"));
            }
        } catch (Exception e) {
        }

        if (animation.equalsIgnoreCase("Knight")) {
            try {
                if (config.isSet("HideKnightSwords")) {
                    setHideKnightSwords(config.getBoolean("HideKnightSwords"));
                }
            } catch (Exception e) {
            }
        }
        //Finds round 2 size, if invalid it defaults to large (20)
        try {
            round2Size = config.getInt("Size");
        } catch (Exception e) {
        }
        // Only 8 and 20 are accepted; 0 from a missing Size, or any other number, becomes 20.
        if (round2Size != 8 && round2Size != 20) {
            round2Size = 20;
        }

        try {
            // Unlike round2Size, size keeps the raw value with no check.
            size = config.getInt("Size");
        } catch (Exception e) {
        }

        try {
            // Min and max prize sizes are taken as given, with no range check and no check that
            // min stays at or below max.
            if(config.isSet("MinPrizeSize")) {
                setMinPrizeSize(config.getInt("MinPrizeSize"));
            }
        } catch (Exception ignore) {
        }
        try {
            if(config.isSet("MaxPrizeSize")) {
                setMaxPrizeSize(config.getInt("MaxPrizeSize"));
            }
        } catch (Exception ignore) {
        }
        try {
            OnlyPlaceableAt2 = config.getString("OnlyPlaceableAt");
        } catch (Exception ignored) {}
        try {
            OnlyPlaceableAtLocations2 = config.getStringList("OnlyPlaceableAtLocations");
        } catch (Exception ignored) {}
        if (config.isSet("BlacklistedPermissions")) {
            blacklistedPermissionsForCrate.addAll(config.getStringList("BlacklistedPermissions"));
        }
        try {
            permsToOpenCrate = config.getStringList("PermsToOpenCrate");
        } catch (Exception ignored) {
        }

        // Parses "x,y,z" into a Location in the first loaded world, e.g. "10.5,64,-3" gives (10.5,
        // 64, -3); parts after the third are ignored, missing parts stay 0, and a non-number
        // throws NumberFormatException outside any try.
        if(OnlyPlaceableAt2 != null && !OnlyPlaceableAt2.isEmpty()) {
            double[] vals = new double[]{0.0D, 0.0D, 0.0D};
            int d = 0;

            for (String part : OnlyPlaceableAt2.split(",")) {
                switch (d) {
                    case 0:
                        vals[0] = Double.parseDouble(part);
                        ++d;
                        break;
                    case 1:
                        vals[1] = Double.parseDouble(part);
                        ++d;
                        break;
                    case 2:
                        vals[2] = Double.parseDouble(part);
                        ++d;
                }
            }
            OnlyPlaceableAt = new Location(Bukkit.getWorlds().get(0), vals[0], vals[1], vals[2]);
        }

        // Each list entry is parsed in the same "x,y,z" way into the first world, and the results
        // go into a set, so repeated coordinates are kept once.
        if(OnlyPlaceableAtLocations2 != null && !OnlyPlaceableAtLocations2.isEmpty()) {
            //this will loop through our String list, and parse our strings to get the necessary values
            for (String loc : OnlyPlaceableAtLocations2) {
                double[] vals = new double[]{0.0D, 0.0D, 0.0D};
                int d = 0;

                for (String part : loc.split(",")) {
                    switch (d) {
                        case 0:
                            vals[0] = Double.parseDouble(part);
                            ++d;
                            break;
                        case 1:
                            vals[1] = Double.parseDouble(part);
                            ++d;
                            break;
                        case 2:
                            vals[2] = Double.parseDouble(part);
                            ++d;
                    }
                }
                OnlyPlaceableAtLocations.add(new Location(Bukkit.getWorlds().get(0), vals[0], vals[1], vals[2]));
            }
        }

        //Grabbing the Round How High setting
        try {
            // The cast to double needs a Double in the map; an Integer or a missing key throws,
            // which is swallowed, leaving the -99 sentinel.
            roundHowHigh = (double) MonthlyCrate.defaultConfig.get("Round_How_High");
        } catch(Exception ignore){}
        //Checking to see if the crate has the Rewards Preview Item Spinning setting
        try{
            if(config.isSet("RewardsPreviewItemSpinning")){
                setRewardsPreviewItemSpinning(config.getBoolean("RewardsPreviewItemSpinning"));
            }
        }catch(Exception ignore){}
        //Checking to see if the crate has the ShiftInstantlyOpen setting
        try{
            if(config.isSet("ShiftInstantlyOpen")){
                setShiftInstaOpen(config.getBoolean("ShiftInstantlyOpen"));
            }
        }catch(Exception ignore){}
        try{
            if(config.isSet("ShiftInstantlyOpenAll")){
                setShiftInstaOpenAll(config.getBoolean("ShiftInstantlyOpenAll"));
            }
        }catch(Exception ignore){}
        try{
            previewTitle = Common.colorize(config.getString("RewardsPreviewGUITitle"));
        }catch(Exception ignore){
        }

        // A global of 5 gives 2; when the sentinel is still -99 the value becomes 0.
        if(roundHowHigh != -99){
            roundHowHigh -= 3;
        } else {
            roundHowHigh = 0;
        }
        // Replaces the list built from BestPrizes with the one MonthlyCrate.HighPrizes holds for
        // this name, which is null if that map has no entry; highRewards is unaffected.
        this.highPrizes = MonthlyCrate.HighPrizes.get(name);

        //Checking if there are MysteryItems
        try {
            if (config.isSet("MysteryItems")) {
                showMysteryItems = config.getBoolean("MysteryItems");
            }
        } catch (Exception ignore) {
        }

        //If there is a radius for the crate
        try {
            if (animation.equalsIgnoreCase("Pyramid")) {
                if (config.isSet("Radius")) {
                    setPyramidRadius(config.getInt("Radius"));
                }
            }
        } catch (Exception ignore) {
        }

        //Find out if any mystery items should show up during round 2
        try {
            showRound2MysteryItems = (boolean) MonthlyCrate.defaultConfig.get("Show_Round2_Mystery_Items");
        } catch (Exception ignore) {
        }


        // Rewards without a BlacklistedPerms key are skipped; the rest are grouped by their
        // permission list, appending to an existing group or starting a new one.
        if (lowPrizes != null && !lowPrizes.isEmpty()) {
            for (Reward reward : new HashSet<>(lowRewards)) {
                try {
                    if (!config.isSet(reward.getPath() + ".BlacklistedPerms")) {
                        continue;
                    }
                    if(blacklistedPermissions.containsKey(config.getStringList(reward.getPath() + ".BlacklistedPerms"))){
                        blacklistedPermissions.get(config.getStringList(reward.getPath() + ".BlacklistedPerms")).add(reward);
                    }else{
                        blacklistedPermissions.put(config.getStringList(reward.getPath() + ".BlacklistedPerms"), new ArrayList<>(Arrays.asList(reward)));
                    }
                } catch (Exception ignore) {}
            }
        }

        // Same grouping for best rewards, stored in blacklistedPermissionsHigh.
        if(highRewards != null && !highRewards.isEmpty()) {
            for (Reward reward : new HashSet<>(highRewards)) {
                try {
                    if (!config.isSet(reward.getPath() + ".BlacklistedPerms")) {
                        continue;
                    }
                    if(blacklistedPermissionsHigh.containsKey(config.getStringList(reward.getPath() + ".BlacklistedPerms"))){
                        blacklistedPermissionsHigh.get(config.getStringList(reward.getPath() + ".BlacklistedPerms")).add(reward);
                    }else{
                        blacklistedPermissionsHigh.put(config.getStringList(reward.getPath() + ".BlacklistedPerms"), new ArrayList<>(Arrays.asList(reward)));
                    }
                } catch (Exception ignore) {}
            }
        }

        //Text for when crate is closed/inactive
        try {
            if (config.isSet("ClosedCrateText")) {
                ClosedCrateText = config.getStringList("ClosedCrateText");
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        // RewardHologram is read without an isSet check, so the field takes whatever list the
        // config returns for a missing key.
        try {
            publicHologramText = config.getStringList("RewardHologram");
        } catch (Exception ignored) {
        }

        try {
            if (config.isSet("UserSeeableOnly")) {
                onlySeeableByOpener = config.getBoolean("UserSeeableOnly");
            }
        } catch (Exception ignore) {
        }

        try {
            // These globals come from MonthlyCrate.defaultConfig and need exact boxed types; a
            // value of another type throws inside the try and leaves the field default.
            itemChangeParticleRound = (String) MonthlyCrate.defaultConfig.get("Item_Change_Particle_Round");
        } catch (Exception ignore) {
        }

        try {
            round2Lightning = (boolean) MonthlyCrate.defaultConfig.get("Round2_Animation_Lightning");
        } catch (Exception ignore) {
        }

        try {
            if(MonthlyCrate.defaultConfig.containsKey("Spinning_Lightning")) {
                roundLightning = (boolean) MonthlyCrate.defaultConfig.get("Spinning_Lightning");
            }
            // Round_Lightning is read after Spinning_Lightning, so it wins when both keys exist.
            if(MonthlyCrate.defaultConfig.containsKey("Round_Lightning")) {
                roundLightning = (boolean) MonthlyCrate.defaultConfig.get("Round_Lightning");
            }
        } catch (Exception ignore) {}

        //Checks if config has Preview size setting
        try {
            // Only multiples of 9 from 9 to 54 are kept, anything else becomes 54; without the key
            // previewSize stays 0.
            if (config.isSet("PreviewSize")) {
                previewSize = config.getInt("PreviewSize");

                if (previewSize != 9 && previewSize != 18 && previewSize != 27 && previewSize != 36 && previewSize != 45 && previewSize != 54) {
                    previewSize = 54;
                }
            }
        } catch (Exception ignore) {

        }

        // As with the other animation globals, the cast needs a Double, so a whole number stored
        // as an Integer leaves the default.
        try {
            round2AnimationSpeed = (double) MonthlyCrate.defaultConfig.get("Round2_Animation_Speed");
        } catch (Exception ignore) {
        }

        try {
            cosmicAnimationSpeed = (double) MonthlyCrate.defaultConfig.get("Cosmic_Animation_Speed");
        } catch (Exception ignore) {
        }

        try {
            roundAnimationSpeed = (double) MonthlyCrate.defaultConfig.get("Round_Animation_Speed");
        } catch (Exception ignore) {
        }

        try {
            round2AnimationLenght = (double) MonthlyCrate.defaultConfig.get("Round2_Animation_Lenght");
        } catch (Exception ignore) {
        }

        try {
            roundAnimationLenght = (double) MonthlyCrate.defaultConfig.get("Round_Animation_Lenght");
        } catch (Exception ignore) {
        }

        try {
            // A Round2 crate without PrizeSize is logged in MonthlyCrate.Errors and
            // ErrorsOnCrates, but loading goes on.
            if (animation.equalsIgnoreCase("Round2") && !config.contains("PrizeSize")) {
                MonthlyCrate.Errors.add("&7Missing a PrizeSize configuration for the crate at path: " + "PrizeSize");
                MonthlyCrate.ErrorsOnCrates.add(name);
            }
            prizeSize = config.getInt("PrizeSize"); //Number of prizes in a round 2 crate
            // For Round2 with round2Size 8, PrizeSize 12 becomes 8; a negative value becomes
            // round2Size for Round2 and 0 for any other animation.
            if ((animation.equalsIgnoreCase("Round2") && prizeSize > round2Size) || prizeSize < 0) {
                prizeSize = animation.equalsIgnoreCase("Round2") ? round2Size : 0;
            }
        } catch (Exception ignore) {
        }

        //Checks in the config to see if the Rewards don't repeat or not
        try {
            if (config.isSet("RewardsDontRepeat")) {
                rewardsDontRepeat = config.getBoolean("RewardsDontRepeat");
            }
        } catch (Exception ignore) {
        }

        //Checking if there are any custom Middle items for the crate
        try {
            // Cosmic and Contraband read the middle item and its custom model data; other
            // animations keep ENDER_CHEST and 0.
            if (animation.equalsIgnoreCase("Cosmic") || animation.equalsIgnoreCase("Contraband")) {
                MiddleAnimationItem = config.getString("MiddleAnimationItem");
            }
        } catch (Exception ignore) {
        }

        //Checking if there are any custom Middle item custom model data for the crate
        try {
            if (animation.equalsIgnoreCase("Cosmic") || animation.equalsIgnoreCase("Contraband")) {
                MiddleAnimationItemCustomModelData = config.getInt("MiddleAnimationItemCustomModelData");
            }
        } catch (Exception ignore) {
        }

        //Applying the global rewards don't repeat default setting
        try {
            // Runs after the crate's own RewardsDontRepeat, so a boolean
            // Spinning_Items_Dont_Repeat global overrides the per-crate setting.
            rewardsDontRepeat = (boolean) MonthlyCrate.defaultConfig.get("Spinning_Items_Dont_Repeat");
        } catch (Exception ignore) {
        }

        // Parses "x;y;z" into a Location with no world. For "1;2;3" the first part sees three
        // pieces and sets x, then locLeft shrinks to "2;3" so the second sets y, then to "3" so
        // the third sets z.
        String locString = config.getString("ClosedCrateTextLocation");
        if(locString != null && !locString.isEmpty() && !locString.equals("")){
            String x = null;
            String y = null;
            String z = null;
            String locLeft = locString;
            for(String em : locLeft.split(";")){
                switch(locLeft.split(";").length){
                    case 1:
                        z = em;
                        continue;
                    case 2:
                        y = em;
                        locLeft = locLeft.replaceFirst(y+";","");
                        continue;
                    case 3:
                        x = em;
                        locLeft = locLeft.replaceFirst(x+";","");
                        continue;
                }
            }
            closedCrateTextLocation = new Location(null, Double.parseDouble(x),Double.parseDouble(y),Double.parseDouble(z));
        }

        // Mystery items and names come from MonthlyCrate, not from this crate's config.
        MysteryItems = MonthlyCrate.Round2MysteryItems();
        MysteryNames = MonthlyCrate.Round2MysteryNames();
        // Builds the five-list record described at the guaranteedPrizes field for each entry name
        // recorded while reading GuaranteedPrizes.
        List<String> paths = MonthlyCrate.GuaranteedCrateRewards.get(name);
        if (paths != null && !paths.isEmpty()) {
            for (String sBuilder : paths) {
                List<List<String>> builder = new ArrayList<>();

                List<String> rewardCommands = config.getStringList("GuaranteedPrizes." + sBuilder + ".Commands");
                List<String> rewardMessages = Common.colorizeList(config.getStringList("GuaranteedPrizes." + sBuilder + ".MessagesToPlayer"));
                List<String> rewardBroadcasts = Common.colorizeList(config.getStringList("GuaranteedPrizes." + sBuilder + ".BroadcastMessagesToPlayers"));
                List<String> rewardRandomNumsBounds = new ArrayList<>();

                List<String> rewardPerms = new ArrayList<>();

                long rewardRandomNumsMin = 0;
                long rewardRandomNumsMax = 0;

                rewardRandomNumsMax = config.getLong("GuaranteedPrizes." + sBuilder + ".RandomNumberMax");
                rewardRandomNumsMin = config.getLong("GuaranteedPrizes." + sBuilder + ".RandomNumberMin");

                // Max is added before min; code reading these bounds must use index 0 as max and
                // index 1 as min.
                rewardRandomNumsBounds.add(Long.toString(rewardRandomNumsMax));
                rewardRandomNumsBounds.add(Long.toString(rewardRandomNumsMin));

                rewardPerms.add(config.getString("GuaranteedPrizes." + sBuilder + ".Permission"));

                builder.add(rewardCommands);
                builder.add(rewardMessages);
                builder.add(rewardBroadcasts);
                builder.add(rewardRandomNumsBounds);
                builder.add(rewardPerms);

                guaranteedPrizes.put(sBuilder, builder);
            }
        }

        try {
            finalMessages = config.getStringList("Final_Message");
        } catch (Exception ignored) {
        }

        try {
            finalMessagesToOpener = config.getStringList("FinalMessageToOpener");
        } catch (Exception ignored) {
        }

        // Iterates a HashSet copy, so the order in which paths are filled is not the config order;
        // each reward's maps are keyed by its full config path.
        if (lowRewards != null && !lowRewards.isEmpty()) {
            for (Reward reward : new HashSet<>(lowRewards)) {
                String rewardPath;
                try {
                    rewardPath = reward.getPath();

                    pathCommands.put(rewardPath, (List<String>) config.getStringList(rewardPath + ".Commands"));
                    pathRewardPermissions.put(rewardPath, config.getString((rewardPath + ".Permission")));
                    pathMessagesToPlayer.put(rewardPath, (List<String>) config.getStringList(rewardPath + ".MessagesToPlayer"));
                    pathBroadcastMessagesToPlayers.put(rewardPath, (List<String>) config.getStringList(rewardPath + ".BroadcastMessagesToPlayers"));

                    // Bounds are stored as doubles, max first and min second.
                    rewardsRandomNumberBounds.put(reward, Arrays.asList(config.getDouble(rewardPath + ".RandomNumberMax"), config.getDouble(rewardPath + ".RandomNumberMin")));

                    itemByPath.put(rewardPath, reward);
                } catch (Exception ignored) {
                }
            }
        }

        if(highRewards != null && !highRewards.isEmpty()) {
            for (Reward reward : new HashSet<>(highRewards)) {
                String rewardPath;
                try {
                    rewardPath = reward.getPath();
                    pathCommands.put(rewardPath, (List<String>) config.getStringList(rewardPath + ".Commands"));
                    pathRewardPermissions.put(rewardPath, config.getString((rewardPath + ".Permission")));
                    pathMessagesToPlayer.put(rewardPath, (List<String>) config.getStringList(rewardPath + ".MessagesToPlayer"));
                    pathBroadcastMessagesToPlayers.put(rewardPath, (List<String>) config.getStringList(rewardPath + ".BroadcastMessagesToPlayers"));

                    rewardsRandomNumberBounds.put(reward, Arrays.asList(config.getDouble(rewardPath + ".RandomNumberMax"), config.getDouble(rewardPath + ".RandomNumberMin")));

                    itemByPath.put(rewardPath, reward);

                } catch (Exception ignore) {
                }
            }
        }

        // Reroll entries need both Permission and Amount to be added; NoPermLore defaults to an
        // empty string.
        if (config.contains("RerollSettings")) {
            try{
                if(config.isSet("RerollSettings.RerollEnabled")) {
                    setRerollEnabled(config.getBoolean("RerollSettings.RerollEnabled"));
                }
            }catch(Exception ignored){}
            String path = "RerollSettings.Rerolls.";
            for (String entry : config.getConfigurationSection(path).getKeys(false)) {

                // As in the prize sections, a key ending in a period ends the loop.
                if (("" + entry.charAt(entry.length() - 1)).equals(".")) {
                    break;
                }
                String pat = path + entry;
                if (config.isSet(pat + ".Permission") && config.isSet(pat + ".Amount")) {
                    addRerollPermission(new CompressedRerollPermission(config.getString(pat + ".Permission"), config.getInt(pat + ".Amount"), config.isSet(pat + ".NoPermLore") ? config.getString(pat + ".NoPermLore") : ""));
                }

            }
        }

        try{
            if(config.contains("Display") && config.contains("Display.Type")) {
                displayType = config.getString("Display.Type");
            }
        }catch(Exception ignore){}
        try{
            // NPC and MOB displays get a placeholder typed by Display.Name; apart from Round,
            // Round2 and Instant animations, they also force the visibility option to "ALL".
            if(displayType.equalsIgnoreCase("NPC") || displayType.equalsIgnoreCase("MOB")){
                displayName = config.getString("Display.Name");
                if(displayType.equalsIgnoreCase("NPC")){
                    dynamicCratePlaceholder = new Citizens2NPCPlaceHolder(amc);
                }else{
                    dynamicCratePlaceholder = new MobPlaceholder(amc);
                }
                dynamicCratePlaceholder.setType(displayName);

                if(!getAnimation().equalsIgnoreCase("Round") && !getAnimation().equalsIgnoreCase("Round2") && !getAnimation().equalsIgnoreCase("Instant")){
                    visibilityOption = "ALL";
                }
            }
        }catch(Exception ignore){}


        // Particles and the preview displayer are created last so they see the fully loaded crate.
        crateParticles = new CParticle(this);
        crateParticles.loadFor(this);
        setupDisplayer();
    }
    /**
     * Must be called separately; until then getRewardPreviewItem returns null, which
     * deleteAllPlaced checks for.
     */
    public void initializedRewardPreviewItem(){
        rewardPreviewItem = new RewardPreviewDroppedItem(this);
    }
    public String getName() {
        return name;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }


    /**
     * Chooses the preview displayer from PreviewMenu.Type, upper-cased to match the enum, so
     * "sorted_low_to_high" works; an unknown name throws and falls back to IN_ORDER with a
     * SimpleRewardDisplayer. load runs after the choice on every path.
     */
    public void setupDisplayer() {
        if (config.contains("PreviewMenu.Type")) {
            RewardDisplayType type;
            try {
                type = RewardDisplayType.valueOf(config.getString("PreviewMenu.Type").toUpperCase());
                setRewardDisplayType(type);
                switch (type) {
                    case CUSTOM:
                        setDisplayer(new CustomRewardDisplayer(this));
                        break;
                    case IN_ORDER:
                        setDisplayer(new SimpleRewardDisplayer(this));
                        break;
                    case SORTED_HIGH_TO_LOW:
                        setDisplayer(new SortedRewardDisplayer(this, false));
                        break;
                    case SORTED_LOW_TO_HIGH:
                        setDisplayer(new SortedRewardDisplayer(this, true));
                        break;
                    case IN_ORDER_MULTIPAGE:
                        setDisplayer(new CustomDefaultRewardDisplayer(this));
                        break;
                    default:
                        break;
                }
            } catch (Exception ignore) {
                setRewardDisplayType(RewardDisplayType.IN_ORDER);
                setDisplayer(new SimpleRewardDisplayer(this));
            }
            getDisplayer().load();
        } else {
            setRewardDisplayType(RewardDisplayType.IN_ORDER);
            setDisplayer(new SimpleRewardDisplayer(this));
            getDisplayer().load();
        }
    }

    public List<ItemStack> getPrizes() {
        return prizes;
    }

    public void setPrizes(List<ItemStack> prizes) {
        this.prizes = prizes;
    }

    public String getAnimation() {
        return animation;
    }

    public List<String> getCommandsOnCratePlace(){
        return CommandsOnCratePlace;
    }

    /**
     * Always 8 or 20 for a crate loaded from config.
     */
    public int getRound2CrateSize() {
        return round2Size;
    }

    public List<String> getPermsToOpenCrate(){
        return permsToOpenCrate;
    }

    public double getRoundHowHigh(){
        return roundHowHigh;
    }

    public void setAnimation(String animation) {
        this.animation = animation;

        this.animationType = AnimationType.getAnimationType(animation);
    }

    public void setCommandsOnCratePlace(List<String> commandsOnCratePlace) {
        CommandsOnCratePlace = commandsOnCratePlace;
    }

    public void setShowMysteryItems(boolean showMysteryItems) {
        this.showMysteryItems = showMysteryItems;
    }

    public void setShowRound2MysteryItems(boolean showRound2MysteryItems) {
        this.showRound2MysteryItems = showRound2MysteryItems;
    }
    public RewardDisplayer getDisplayer() {
        return displayer;
    }

    public void setDisplayer(RewardDisplayer displayer) {
        this.displayer = displayer;
    }

    public ItemBuilder getCrateItem() {
        return crate;
    } //Item used for placed crate

    public void setCrateItem(ItemBuilder crate) {
        this.crate = crate;
    }

    public void setPrizeSize(int prizeSize) {
        this.prizeSize = prizeSize;
    }

    /**
     * Returns the list taken from MonthlyCrate.HighPrizes in the constructor, not the items
     * collected from BestPrizes.
     */
    public List<ItemStack> getHighPrizes() {
        return highPrizes;
    }

    public boolean hasBestPrizes(){
        return hasBestPrizes;
    }

    public boolean showMysteryItems() {
        return showMysteryItems;
    }

    public boolean showRound2MysteryItems() {
        return showRound2MysteryItems;
    }

    public List<ItemStack> getMysteryItems() {
        return MysteryItems;
    }

    public List<String> getMysteryNames() {
        return MysteryNames;
    }

    public List<ItemStack> getRandomItemListLowRewards() { //Get only low rewards
        return lowPrizes;
    }

    public HashMap<List<String>, List<Reward>> getBlacklistedPermissions() { //Get only low rewards
        return blacklistedPermissions;
    }
    public HashMap<List<String>, List<Reward>> getBlacklistedPermissionsHigh() {
        return blacklistedPermissionsHigh;
    }
    public Reward getItemByPath(String path) {
        return itemByPath.get(path);
    }

    public List<String> getPublicHologramText() {
        return publicHologramText;
    }

    public String getItemChangeParticleRound() {
        return itemChangeParticleRound;
    }

    public boolean isRound2Lightning() {
        return round2Lightning;
    }

    public double getRound2AnimationSpeed() {
        return round2AnimationSpeed;
    }

    public double getCosmicAnimationSpeed(){
        return cosmicAnimationSpeed;
    }

    public double getRound2AnimationLenght() {
        return round2AnimationLenght;
    }

    public int getPrizeSize() {
        return prizeSize;
    }

    public HashMap<String, List<List<String>>> getGuaranteedPrizes() {
        return guaranteedPrizes;
    }

    public List<String> getFinalMessages() {
        return finalMessages;
    }

    public List<String> getFinalMessagesToOpener() {
        return finalMessagesToOpener;
    }

    public HashMap<String, List<String>> getPathCommands() {
        return pathCommands;
    }

    public HashMap<String, String> getPathPermissions() {
        return pathRewardPermissions;
    }

    public HashMap<String, List<String>> getPathMessagesToPlayer() {
        return pathMessagesToPlayer;
    }

    public HashMap<String, List<String>> getPathBroadcastMessagesToPlayers() {
        return pathBroadcastMessagesToPlayers;
    }

    public HashMap<Reward, List<Double>> getRewardsRandomNumberBounds() {
        return rewardsRandomNumberBounds;
    }

    public boolean getRewardsDontRepeat(){
        return rewardsDontRepeat;
    }

    public void setRewardsDontRepeat(boolean dontRepeat){
        this.rewardsDontRepeat = dontRepeat;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize(){
        return size;
    }

    public double getRoundAnimationSpeed(){
        return roundAnimationSpeed;
    }

    public double getRoundAnimationLenght(){
        return roundAnimationLenght;
    }

    public boolean getOnlySeeableByOpener() {
        return onlySeeableByOpener;
    }


    public SimpleConfig getConfig() {
        return config;
    }

    public List<ItemStack> getGuaranteedCrateRewardsItems() {
        return guaranteedCrateRewardsItems;
    }

    public void setGuaranteedCrateRewardsItems(List<ItemStack> guaranteedCrateRewardsItems) { this.guaranteedCrateRewardsItems = guaranteedCrateRewardsItems; }

    public List<Reward> getLowRewards() {
        return lowRewards;
    }

    /**
     * Builds a new list on each call, low rewards first then high; GuaranteedPrizes rewards are
     * not included.
     */
    public List<Reward> getAllRewards() {
        return Stream.concat(lowRewards.stream(), highRewards.stream()).collect(Collectors.toList());
    }

    /**
     * Matches either form of the item name, the full path, or the path without crate, checking low
     * rewards before high; returns the first match or null.
     */
    public Reward getRewardByName(String name)
    {
        for(Reward reward : getAllRewards())
        {
            if(reward.getItemBuilder().getName(false).equals(name) || reward.getItemBuilder().getName(true).equals(name)
                    || reward.getPath().equals(name) || reward.getPathWithoutCrate().equals(name))
                return reward;
        }

        return null;
    }

    public boolean getOnlyPlaceable() {
        return onlyPlaceable;
    }

    public void setOnlyPlaceable(boolean onlyPlaceable) {
        this.onlyPlaceable = onlyPlaceable;
    }

    public List<String> getMessagesToPlayer() {
        return crateMessagesToPlayer;
    }

    public void setMessagesToPlayer(List<String> messagesToPlayer) {
        crateMessagesToPlayer = messagesToPlayer;
    }

    /**
     * Keeps only the text before the first period, refuses a name whose .yml is already
     * registered, copies the config into the new file, and only then deletes this crate; a failed
     * copy returns false and leaves this crate untouched.
     */
    public boolean rename(String newName) {
        if (newName.contains(".")) {
            newName = newName.split("\\.")[0];
        }

        if (FileHandler.getMap().containsKey(newName + ".yml")) {
            return false;
        }

        FileHandler fileHandler = new FileHandler(amc, newName + ".yml", "/Crates", true, true, true);

        fileHandler.reload();

        try {
            config.copy(fileHandler);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        deleteCrate();

        return true;

    }

    /**
     * For each placed location, removes its stored "locations" entry, whichever of the four
     * facings it has, clears block bookkeeping, sends hologram and preview-item destroy packets to
     * players in that world, and drops the location from this crate and the location handler.
     */
    public void deleteAllPlaced(){
        List<String> str = MonthlyCrate.LocationConfig.getStringList("locations");
        Iterator<Location> iterator = getPlacedLocations().iterator();
        while(iterator.hasNext()){
            Location loc = iterator.next();
            boolean worked = false;
            String crateName = "";

            String generalLoc = "";
            crateName = getName();

            // Stored entries look like "world=<w>,x=<x>,y=<y>,z=<z>,crate=<name>" followed by
            // ",direction=<FACING>".
            generalLoc = "world=" + loc.getWorld().getName() + ",x=" + loc.getX() + ",y=" + loc.getY() + ",z=" + loc.getZ() + ",crate=" + crateName;
            if(str.contains(generalLoc + ",direction=SOUTH")){
                worked = true;
                str.remove(generalLoc + ",direction=SOUTH");
            }else if(str.contains(generalLoc + ",direction=NORTH")){
                worked = true;
                str.remove(generalLoc + ",direction=NORTH");
            }else if(str.contains(generalLoc + ",direction=EAST")){
                worked = true;
                str.remove(generalLoc + ",direction=EAST");
            }else if(str.contains(generalLoc + ",direction=WEST")){
                worked = true;
                str.remove(generalLoc + ",direction=WEST");
            }
            // A location with no stored entry is skipped entirely and stays in placedLocations.
            if(!worked) continue;
            // The list is written and saved after each removal, so entries removed before a later
            // failure stay removed on disk.
            MonthlyCrate.LocationConfig.set("locations", str);
            MonthlyCrate.LocationConfig.save();
            // The crate is looked up by this crate's name through the handler, and its maps and
            // placed list are changed.
            Crate crate = MonthlyCrate.getCratesHandler().getCrate(crateName);
            crate.getBlockData().remove(loc);
            crate.getOldData().remove(loc);
            crate.getChestMaterial().remove(loc);
            List<Location> locations = crate.getPlacedLocations();
            if(locations != null && !locations.isEmpty()) {
                if(locations.contains(loc)){
                    for(Player player : Bukkit.getOnlinePlayers()){
                        // Only players in the crate's world get destroy packets; their hologram
                        // records for the location are dropped after sending.
                        if(loc.getWorld() != player.getWorld()) continue;
                        crate.getHolograms(player.getUniqueId(), loc).forEach((sav) -> {
                            crate.getHandler().sendPacket(player, sav.getDestroyPacket());
                        });
                        crate.removeHologramLoc(player.getUniqueId(), loc);
                        if(crate.getRewardPreviewItem() != null){
                            crate.getRewardPreviewItem().getDroppedItemsDestroyPackets().get(loc).forEach(pac -> {
                                handler.sendPacket(player, pac);
                            });
                        }
                    }
                    // Removes the location through this method's iterator, which is safe while the
                    // loop walks getPlacedLocations.
                    iterator.remove();
                }
                MonthlyCrate.getLocationHandler().removeLocation(MonthlyCrate.getLocationHandler().getLocationInfo("world=" + loc.getWorld().getName() + ",x=" + loc.getX() + ",y=" + loc.getY() + ",z=" + loc.getZ()));
            }
        }
    }

    /**
     * Returns the deleted file's path on success or an error message when deletion fails, so
     * callers tell the two apart by content. A plugin reload is scheduled 20 ticks later.
     */
    public String deleteCrate() {
        deleteAllPlaced();
        Path p = config.file.toPath();
        try {
            Files.deleteIfExists(p);
        } catch (Exception e) {
            return "An I/O error occurred, please try reloading or contacting the plugin author.";
        }
        MonthlyCrate.CrateNames.remove(getName());
        Bukkit.getScheduler().scheduleSyncDelayedTask(getInstance(), getInstance()::reload, 20);
        return p.toString();
    }

    public RewardDisplayType getRewardDisplayType() {
        return rewardDisplayType;
    }

    public void setRewardDisplayType(RewardDisplayType rewardDisplayType) {
        this.rewardDisplayType = rewardDisplayType;
    }

    /**
     * Writes the core crate and key settings to the config and saves it; rewards are not written
     * here.
     */
    public void writeToFile(){
        this.config.set("Animation", this.animation);
        this.config.set("Material",this.crate.getMaterial());
        this.config.set("OnlyPlaceable",this.onlyPlaceable);
        this.config.set("RewardsDontRepeat",this.rewardsDontRepeat);
        this.config.set("Enchanted",!this.crate.getEnchantments().isEmpty());
        this.config.set("Name",this.crate.getName(false));
        this.config.set("CommandOnCratePlace",this.CommandsOnCratePlace);
        this.config.set("MessagesToPlayer",this.crateMessagesToPlayer);
        this.config.set("RewardHologram",this.publicHologramText);
        this.config.set("Final_Message",this.finalMessages);
        this.config.set("FinalMessageToOpener",this.finalMessagesToOpener);
        this.config.set("Size",this.size);
        this.config.set("PrizeSize",this.prizeSize);
        this.config.set("Lores",this.crate.getLoresToSave());
        if(this.getKeyBuilder() != null) {
            this.config.set("KeyCrate.Material", this.getKeyBuilder().getMaterial().toString());
            this.config.set("KeyCrate.Name", this.getKeyBuilder().getName(false));
            this.config.set("KeyCrate.Enchanted", this.getKeyBuilder().isGlowing());
            this.config.set("KeyCrate.Lores", this.getKeyBuilder().getLoresToSave());
            if (!this.getKeyBuilder().getEnchantments().isEmpty()) {
                ArrayList<String> rewardEnchantments = new ArrayList<>();
                Iterator<CompressedEnchantment> enchantmentIterator = this.getKeyBuilder().getEnchantments().iterator();

                while (enchantmentIterator.hasNext()) {
                    CompressedEnchantment enchantment = enchantmentIterator.next();
                    rewardEnchantments.add(enchantment.toString());
                }

                // The condition is constant false, so the enchantments always go to
                // KeyCrate.Enchantments; an empty enchantment set clears that key.
                this.config.set("KeyCrate".equals("") ? "Enchantments" : "KeyCrate.Enchantments", rewardEnchantments);
            } else {
                this.config.set("KeyCrate".equals("") ? "Enchantments" : "KeyCrate.Enchantments", null);
            }
        }

        this.config.set("ClosedCrateText",this.getClosedCrateText());
        this.config.saveConfig();
    }
    /**
     * Fuller save than writeToFile: it writes the whole crate item through SaveableItemBuilder,
     * the key through saveItem, each low reward, and only then saves the config once.
     */
    public void SaveAllToFile(){
        this.config.set("Animation", this.animation);
        new SaveableItemBuilder(this.crate.getItemStack()).saveItem(this.config, "", false);
        // Clears the legacy OnlyPlacable key so it cannot win over OnlyPlaceable on the next load.
        this.config.set("OnlyPlacable",null);
        this.config.set("OnlyPlaceable",this.onlyPlaceable);
        this.config.set("RewardsDontRepeat",this.rewardsDontRepeat);
        this.config.set("Enchanted",!this.crate.getEnchantments().isEmpty());
        this.config.set("Name",this.crate.getName(false));
        this.config.set("Base64Texture",this.crate.getBase64texture());
        this.config.set("NBTtags",this.crate.getNBTTags());
        this.config.set("CommandOnCratePlace",this.CommandsOnCratePlace);
        this.config.set("MessagesToPlayer",this.crateMessagesToPlayer);
        this.config.set("RewardHologram",this.publicHologramText);
        this.config.set("Final_Message",this.finalMessages);
        this.config.set("FinalMessageToOpener",this.finalMessagesToOpener);
        this.config.set("Size",this.size);
        this.config.set("PrizeSize",this.prizeSize);
        this.config.set("Lores",this.crate.getLoresToSave());
        if(this.getKeyBuilder() != null) {
            this.getKeyBuilder().saveItem(this.config, "KeyCrate", false);
            this.config.set("KeyCrate.Material", this.getKeyBuilder().getMaterial().toString());
            this.config.set("KeyCrate.Name", this.getKeyBuilder().getName(false));
            this.config.set("KeyCrate.Enchanted", this.getKeyBuilder().isGlowing());
            this.config.set("KeyCrate.Lores", this.getKeyBuilder().getLoresToSave());
            if (!this.getKeyBuilder().getEnchantments().isEmpty()) {
                ArrayList<String> rewardEnchantments = new ArrayList<>();
                Iterator<CompressedEnchantment> enchantmentIterator = this.getKeyBuilder().getEnchantments().iterator();
                while (enchantmentIterator.hasNext()) {
                    CompressedEnchantment enchantment = enchantmentIterator.next();
                    rewardEnchantments.add(enchantment.toString());
                }

                this.config.set("KeyCrate".equals("") ? "Enchantments" : "KeyCrate.Enchantments", rewardEnchantments);
            } else {
                this.config.set("KeyCrate".equals("") ? "Enchantments" : "KeyCrate.Enchantments", null);
            }
        }

        this.config.set("ClosedCrateText",this.getClosedCrateText());

        // Only low rewards are written back; best and guaranteed rewards are left as they are in
        // the file.
        this.getLowRewards().forEach(rew -> {
            rew.writeToFile();
        });

        this.config.saveConfig();
    }

    public ItemBuilder getCrate(){
        return this.crate;
    }

    public Material getDisplayStand() { //What the stands are coded as
        return displayStand;
    }

    public void setDisplayStand(Material displayStand) {
        this.displayStand = displayStand;
    }

    public int getPyramidRadius() {
        return pyramidRadius;
    }

    public void setPyramidRadius(int pyramidRadius) {
        this.pyramidRadius = pyramidRadius;
    }

    public List<Reward> getHighRewards() {
        return highRewards;
    }

    /**
     * Checks low rewards only, comparing the path without crate case-insensitively.
     */
    public boolean rewardNameExists(String name){
        for (Reward reward : getLowRewards()) {
            if (reward.getPathWithoutCrate().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public Map<String, Reward> getPrizesRewards() {
        return prizesRewards;
    }

    public Map<String, Reward> getBestPrizesRewards() {
        return bestPrizesRewards;
    }

    public Reward getRandomRewardLow() {
        return getRandomRewardLow(new ArrayList<>());
    }

    /**
     * Rounds to two places with HALF_EVEN; a chance of 5 out of a total of 30 gives 16.666… and
     * returns 16.67.
     */
    public double getRewardPercentage(Reward reward) {
        double total = getTotalOddsLow();
        double percent = reward.getChance();
        double output = percent / total * 100.0D;
        return (new BigDecimal(Double.toString(output))).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * Draws a number up to the total chance of the remaining rewards and returns the first reward
     * whose running sum reaches it. With chances 5, 15 and 80, a draw of 19 passes 5 and stops at
     * 20, giving the second reward.
     */
    public Reward getRandomRewardLow(List<Reward> excluded) {
        // The lower clamp uses the smallest positive chance over all low rewards, ignoring
        // excluded, so a draw of 3 with smallest 5 becomes 5 and picks the first non-zero reward.
        double chance = getRandomNumber(getTotalOddsLow(excluded), getSmallestOddsLow());
        double currentFrequency = 0.0D;

        List<Reward> test = new ArrayList<>(lowRewards);
        if (excluded != null && !excluded.isEmpty()) {
            test.removeAll(excluded);
        }

        Iterator<Reward> iterator = test.iterator();

        while (iterator.hasNext()) {
            Reward reward = iterator.next();
            double percent = reward.getChance();
            // Zero-chance rewards are skipped, so they can never be drawn.
            if (percent == 0.0D) {
                continue;
            }
            currentFrequency += percent;
            if (chance <= currentFrequency) {
                return reward;
            }
        }

        // Reached when no running sum reaches the draw, for example an empty list or only zero
        // chances.
        return null;
    }

    public Double getSmallestOddsLow() {
        return getSmallestOddsLow(new ArrayList<>());
    }

    /**
     * Starts from the first remaining reward's chance and keeps any smaller positive one; chances
     * 10, 5 and 0 give 5.
     */
    public Double getSmallestOddsLow(List<Reward> excluded) {
        double temp = 0.0D;
        List<Reward> test = new ArrayList<>(lowRewards);
        if (excluded != null && !excluded.isEmpty()) {
            test.removeAll(excluded);
        }

        // With no low rewards at all the result is 0.
        if (lowRewards.size() == 0 && test.size() == 0) {
            return 0.0D;
        } else {
            // If every reward was excluded, the full list is used instead.
            if (test.size() == 0) {
                test.addAll(lowRewards);
            }

            temp = test.get(0).getChance();
            Iterator<Reward> iterator = test.iterator();

            while (iterator.hasNext()) {
                Reward reward = iterator.next();
                double percent = reward.getChance();
                if (percent > 0.0D && percent < temp) {
                    temp = percent;
                }
            }

            return temp;
        }
    }

    public Double getTotalOddsLow() {
        return getTotalOddsLow(new ArrayList<>());
    }

    /**
     * The excluded list is changed in place: when it has as many entries as lowRewards it is
     * cleared, so once every reward has been excluded they all count again.
     */
    public Double getTotalOddsLow(List<Reward> excluded) {
        double i = 0.0D;
        List<Reward> test = new ArrayList<>(lowRewards);
        if (lowRewards.size() == excluded.size()) {
            excluded.clear();
        }

        if (excluded != null && !excluded.isEmpty()) {
            test.removeAll(excluded);
        }

        Iterator<Reward> iterator = test.iterator();

        while (iterator.hasNext()) {
            Reward reward = iterator.next();
            double percent = reward.getChance();
            // Negative chances count as 0 in the total.
            if (percent < 0.0D) {
                percent = 0.0D;
            }

            i += percent;
        }

        return i;
    }

    public Reward getRandomRewardHigh() {
        return getRandomRewardHigh(new ArrayList<>());
    }

    /**
     * Same cumulative walk as the low draw, but zero-chance rewards are not skipped; a zero entry
     * only adds nothing to the running sum.
     */
    public Reward getRandomRewardHigh(List<Reward> excluded) {
        double chance = getRandomNumber(getTotalOddsHigh(excluded), getSmallestOddsHigh());
        double currentFrequency = 0.0D;

        List<Reward> test = new ArrayList<>(highRewards);
        if (excluded != null && !excluded.isEmpty()) {
            test.removeAll(excluded);
        }

        Iterator<Reward> iterator = test.iterator();

        while (iterator.hasNext()) {
            Reward reward = iterator.next();
            currentFrequency += reward.getChance();
            if (chance <= currentFrequency) {
                return reward;
            }
        }

        return null;
    }

    public Double getTotalOddsHigh() {
        return getTotalOddsHigh(new ArrayList<>());
    }

    public Double getTotalOddsHigh(List<Reward> excluded) {
        double i = 0.0D;
        List<Reward> test = new ArrayList<>(highRewards);
        if (excluded != null && !excluded.isEmpty()) {
            test.removeAll(excluded);
        }

        double percent;
        // The update clause adds percent after the body has clamped it to 0 when negative.
        for (Iterator<Reward> iterator = test.iterator(); iterator.hasNext(); i += percent) {
            Reward reward = iterator.next();
            percent = reward.getChance();
            if (percent < 0.0D) {
                percent = 0.0D;
            }
        }

        return i;
    }

    public Double getSmallestOddsHigh() {
        return getSmallestOddsHigh(new ArrayList<>());
    }

    /**
     * Requires at least one high reward after exclusions; an empty list throws
     * IndexOutOfBoundsException at get(0). Otherwise it returns the smallest positive chance,
     * starting from the first entry.
     */
    public Double getSmallestOddsHigh(List<Reward> excluded) {
        double temp = 0.0D;
        List<Reward> test = new ArrayList<>(highRewards);
        if (excluded != null && !excluded.isEmpty()) {
            test.removeAll(excluded);
        }

        temp = test.get(0).getChance();
        Iterator<Reward> iterator = test.iterator();

        while (iterator.hasNext()) {
            Reward reward = iterator.next();
            double percent = reward.getChance();
            if (percent > 0.0D && temp > percent) {
                temp = percent;
            }
        }

        return temp;
    }

    /**
     * Draws uniformly from [0, max + 0.0001), then clamps to max and to min; with max 100 and min
     * 5, 100.00005 returns 100 and 2.1 returns 5.
     */
    public Double getRandomNumber(double max, double min) {
        double test = ThreadLocalRandom.current().nextDouble(0.0, max + 1.0E-4D);
        if (test > max) {
            return max;
        } else {
            return test < min ? min : test;
        }
    }

    public String getMiddleAnimationItem(){
        return MiddleAnimationItem;
    }

    public void setMiddleAnimationItem(String item){
        MiddleAnimationItem = item;
    }

    public int getMiddleAnimationItemCustomModelData(){
        return MiddleAnimationItemCustomModelData;
    }

    public void setMiddleAnimationItemCustomModelData(int data){
        MiddleAnimationItemCustomModelData = data;
    }

    public int getProximity() {
        return proximityPackets;
    }

    public void setProximity(int proximity) {
        this.proximityPackets = proximity;
    }

    public List<Location> getPlacedLocations(){
        return placedLocations;
    }

    public SaveableItemBuilder getKeyBuilder() {
        return key;
    }

    public void setKeyBuilder(SaveableItemBuilder key) {
        this.key = key;
    }

    public boolean isKeyCrate() {
        return keyCrate;
    }

    public void setIsKeyCrate(boolean isKey) {
        this.keyCrate = isKey;
    }

    /**
     * A missing player or location yields a new empty list that is not stored, so adding to it
     * changes nothing here.
     */
    public List<PacketHologram> getHolograms(UUID uuid, Location loc) {
        if(!hologramData.containsKey(uuid)) return new ArrayList<>();
        if(!hologramData.get(uuid).containsKey(loc)) return new ArrayList<>();
        return hologramData.get(uuid).get(loc);
    }

    public void removeHologramLoc(UUID uuid, Location loc) {
        if(hologramData.containsKey(uuid)) {
            hologramData.get(uuid).remove(loc);
        }
    }

    public void removeUUIDforHolograms(UUID uuid) {
        if(hologramData.containsKey(uuid)) {
            hologramData.remove(uuid);
        }
    }

    /**
     * Reuses the player's existing location map when present and replaces only the list for this
     * location.
     */
    public void setHolograms(UUID uuid, List<PacketHologram> packetHolograms, Location loc) {
        HashMap<Location, List<PacketHologram>> hol = new HashMap<>();
        if(hologramData.containsKey(uuid)) {
            hol = hologramData.get(uuid);
        }
        hol.put(loc, packetHolograms);
        hologramData.put(uuid, hol);
    }

    /**
     * Returns the live key set of hologramData, so removals through it also remove the player's
     * data.
     */
    public Set<UUID> getHologramUUIDs() {
        return hologramData.keySet();
    }

    public INMSHandler getHandler() {
        return handler;
    }

    public void setHandler(INMSHandler handler) {
        this.handler = handler;
    }

    public Location getClosedCrateTextLocation(){
        return closedCrateTextLocation;
    }

    public List<String> getClosedCrateText(){
        return ClosedCrateText;
    }

    public void setClosedCrateText(List<String> ClosedCrateText){
        this.ClosedCrateText = ClosedCrateText;
    }

    public HashMap<Location, Material> getChestMaterial() {
        return chestMaterial;
    }

    public HashMap<Location, Byte> getOldData() {
        return oldData;
    }

    public HashMap<Location, BlockData> getBlockData() {
        return blockData;
    }

    public List<Object> getHiddenHolograms() {
        return hiddenHolograms;
    }

    public void setHiddenHolograms(List<Object> hiddenHolograms) {
        this.hiddenHolograms = hiddenHolograms;
    }

    public void addHiddenHologram(Object hiddenHolograms) {
        this.hiddenHolograms.add(hiddenHolograms);
    }

    public boolean isRewardPreviewEnabled() {
        return rewardPreviewEnabled;
    }

    public void setRewardPreviewEnabled(boolean rewardPreviewEnabled) {
        this.rewardPreviewEnabled = rewardPreviewEnabled;
    }

    /**
     * Opens a new preview menu with no parent menu, titled with previewTitle.
     */
    public void getRewardPreview(Player player) {
        RewardPreview preview = new RewardPreview(player, (Menu) null, getPreviewTitle(), this);
        preview.open();
    }

    public String getPreviewTitle() {
        return previewTitle;
    }

    public HashMap<UUID, Set<Location>> getHiddenHologramsLocations() {
        return hiddenHologramsLocations;
    }

    public HashMap<UUID, Set<Location>> getUnhideHologramLocations() {
        return unhideHologramLocations;
    }

    public List<CompressedRerollPermission> getRerollPermissions() {
        return rerollPermissions;
    }

    public void addRerollPermission(CompressedRerollPermission perm) {
        this.rerollPermissions.add(perm);
    }

    public boolean isRerollEnabled() {
        return rerollEnabled;
    }

    public void setRerollEnabled(boolean rerollEnabled) {
        this.rerollEnabled = rerollEnabled;
    }

    public MonthlyCrate getInstance() {
        return amc;
    }


    public CParticle getCrateParticles() {
        return crateParticles;
    }

    public void setCrateParticles(CParticle crateParticles) {
        this.crateParticles = crateParticles;
    }

    public boolean isRewardsPreviewItemSpinning() { return rewardsPreviewItemSpinning; }

    public void setRewardsPreviewItemSpinning(boolean rewardsPreviewItemSpinning) { this.rewardsPreviewItemSpinning = rewardsPreviewItemSpinning; }

    public RewardPreviewDroppedItem getRewardPreviewItem() {
        return rewardPreviewItem;
    }

    public List<Reward> getGuaranteedRewards() {
        return guaranteedRewards;
    }

    public boolean isRoundLightning() {
        return roundLightning;
    }

    public String getVisibilityOption() {
        return visibilityOption;
    }

    public void setVisibilityOption(String visibilityOption) {
        this.visibilityOption = visibilityOption;
    }

    public boolean isContrabandRewardsFollowing() {
        return contrabandRewardsFollowing;
    }

    public void setContrabandRewardsFollowing(boolean contrabandRewardsFollowing) {
        this.contrabandRewardsFollowing = contrabandRewardsFollowing;
    }

    public float getContrabandWidth() {
        return contrabandWidth;
    }

    public void setContrabandWidth(float contrabandWidth) {
        this.contrabandWidth = contrabandWidth;
    }

    public int getPreviewSize() {
        return previewSize;
    }

    public void setPreviewSize(int previewSize) {
        this.previewSize = previewSize;
    }
    public boolean isRequireKey() { return requireKey; }

    public void setRequireKey(boolean requireKey) { this.requireKey = requireKey; }

    public Location getOnlyPlaceableAt(){
        return OnlyPlaceableAt;
    }

    public Set<Location> getOnlyPlaceableAtLocations() { return OnlyPlaceableAtLocations; }

    /**
     * Compares only x, y and z, ignoring the world, against the single location and every location
     * in the set; a match in either is enough.
     */
    public boolean containsOnlyPlaceableAtLocation(final Location other){
        boolean onlyPlaceableSingle = false;
        boolean onlyPlaceableMultiple = false;
        if(OnlyPlaceableAt != null && (other.getX() == OnlyPlaceableAt.getX() && other.getY() == OnlyPlaceableAt.getY() && other.getZ() == OnlyPlaceableAt.getZ())){
            onlyPlaceableSingle = true;
        }
        if(!OnlyPlaceableAtLocations.isEmpty()){
            for(Location loc : OnlyPlaceableAtLocations){
                if(other.getX() == loc.getX() && other.getY() == loc.getY() && other.getZ() == loc.getZ()){
                    onlyPlaceableMultiple = true;
                }
            }
        }
        return onlyPlaceableSingle || onlyPlaceableMultiple;
    }
    public int getHowManyKeysRequires() {
        return howManyKeysRequires;
    }

    public void setHowManyKeysRequires(int howManyKeysRequires) {
        this.howManyKeysRequires = howManyKeysRequires;
    }

    public int getMinPrizeSize() {
        return minPrizeSize;
    }

    public void setMinPrizeSize(int minPrizeSize) {
        this.minPrizeSize = minPrizeSize;
    }

    public int getMaxPrizeSize() {
        return maxPrizeSize;
    }

    public void setMaxPrizeSize(int maxPrizeSize) {
        this.maxPrizeSize = maxPrizeSize;
    }

    public Set<UUID> getPlayersOpeningCrate() {
        return playersOpeningCrate;
    }

    public void setPlayersOpeningCrate(Set<UUID> playersOpeningCrate) {
        this.playersOpeningCrate = playersOpeningCrate;
    }

    /**
     * The first call for a player starts a new list; later calls append, so the same location can
     * be recorded more than once.
     */
    public void addPlayerOpeningCrate(Player player, Location loc) { //If the player is openning the crate
        //Add location to playersOpeningCrateAtLocs list
        if(playersOpeningCrateAtLocs == null || playersOpeningCrateAtLocs.isEmpty() || !playersOpeningCrateAtLocs.containsKey(player.getUniqueId())){
            playersOpeningCrateAtLocs.put(player.getUniqueId(), new ArrayList<>(Arrays.asList(loc)));
        }else{
            playersOpeningCrateAtLocs.get(player.getUniqueId()).add(loc);
        }
    }

    /**
     * Removes one occurrence of the location and drops the player's entry once the list is empty,
     * so isCrateBeingOpened turns false after the last removal.
     */
    public void removePlayerOpeningCrate(Player player, Location loc) {
        //Remove location from playersOpeningCrateAtLocs list
        if(playersOpeningCrateAtLocs.containsKey(player.getUniqueId())){
            if(playersOpeningCrateAtLocs.get(player.getUniqueId()) != null && playersOpeningCrateAtLocs.get(player.getUniqueId()).contains(loc)) {
                playersOpeningCrateAtLocs.get(player.getUniqueId()).remove(loc);
            }
            if(playersOpeningCrateAtLocs.get(player.getUniqueId()) == null || playersOpeningCrateAtLocs.get(player.getUniqueId()).isEmpty()) {
                playersOpeningCrateAtLocs.remove(player.getUniqueId());
            }
        }
    }

    /**
     * Based only on playersOpeningCrateAtLocs; the playersOpeningCrate set is not consulted.
     */
    public boolean isCrateBeingOpened() {
        return !playersOpeningCrateAtLocs.isEmpty();
    }

    /**
     * Flattens every player's location list and checks whether the location appears in any of
     * them.
     */
    public boolean isCrateBeingOpenedAtLocation(Location loc) {
        return playersOpeningCrateAtLocs
                .values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList())
                .contains(loc);
    }

    public Collection<List<Location>> getCrateBeingOpenedAtLocations() {
        return playersOpeningCrateAtLocs.values();
    }

    public boolean isShiftInstaOpen() {
        return shiftInstaOpen;
    }

    public void setShiftInstaOpen(boolean shiftInstaOpen) {
        this.shiftInstaOpen = shiftInstaOpen;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public DynamicCratePlaceholder getDynamicCratePlaceholder() {
        return dynamicCratePlaceholder;
    }

    public void setDynamicCratePlaceholder(DynamicCratePlaceholder dynamicCratePlaceholder) {
        this.dynamicCratePlaceholder = dynamicCratePlaceholder;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getBlacklistedPermissionsForCrate() {
        return blacklistedPermissionsForCrate;
    }

    public void setBlacklistedPermissionsForCrate(List<String> blacklistedPermissionsForCrate) {
        this.blacklistedPermissionsForCrate = blacklistedPermissionsForCrate;
    }

    public boolean isShiftInstaOpenAll() {
        return shiftInstaOpenAll;
    }

    /**
     * Enabling open-all also turns on shift instant opening.
     */
    public void setShiftInstaOpenAll(boolean shiftInstaOpenAll) {
        // Turning open-all off leaves shiftInstaOpen as it was.
        if (shiftInstaOpenAll) this.shiftInstaOpen = true;
        this.shiftInstaOpenAll = shiftInstaOpenAll;
    }

    public boolean isHideKnightSwords() {
        return hideKnightSwords;
    }

    public void setHideKnightSwords(boolean hideKnightSwords) {
        this.hideKnightSwords = hideKnightSwords;
    }

    public String getDisplayStandBase64Texture() {
        return displayStandBase64Texture;
    }

    public void setDisplayStandBase64Texture(String displayStandBase64Texture) {
        this.displayStandBase64Texture = displayStandBase64Texture;
    }

    public boolean isKeyNeedsNameMatch() {
        return keyNeedsNameMatch;
    }

    public void setKeyNeedsNameMatch(boolean keyNeedsNameMatch) {
        this.keyNeedsNameMatch = keyNeedsNameMatch;
    }

    public boolean isKeyNeedsLoreMatch() {
        return keyNeedsLoreMatch;
    }

    public void setKeyNeedsLoreMatch(boolean keyNeedsLoreMatch) {
        this.keyNeedsLoreMatch = keyNeedsLoreMatch;
    }

    public boolean isKeyNeedsEnchantsMatch() {
        return keyNeedsEnchantsMatch;
    }

    public void setKeyNeedsEnchantsMatch(boolean keyNeedsEnchantsMatch) {
        this.keyNeedsEnchantsMatch = keyNeedsEnchantsMatch;
    }

    public boolean isKeyNeedsNBTMatch() {
        return keyNeedsNBTMatch;
    }

    public void setKeyNeedsNBTMatch(boolean keyNeedsNBTMatch) {
        this.keyNeedsNBTMatch = keyNeedsNBTMatch;
    }

    public Map<String, ItemsAdderEntity> getItemsAdderEntityMap() {
        return itemsAdderEntityMap;
    }

    public Map<String, GiveOutRewards> getRewardsGiveQueue() {
        return rewardsGiveQueue;
    }

    public Map<Player, List<Object>> getDeletePacketForPlayer() {
        return deletePacketForPlayer;
    }

    public Map<Player, List<Object>> getSendPackets() {
        return sendPackets;
    }

    public void setSendPackets(Map<Player, List<Object>> sendPackets) {
        this.sendPackets = sendPackets;
    }
}

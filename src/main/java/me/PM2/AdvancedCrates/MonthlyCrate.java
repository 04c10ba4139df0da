/*
 * Drives the crate plugin from start to shutdown. onEnable runs a remote access check, prepares
 * the YAML data files, copies config values into defaultConfig, loads crates, pouches and placed
 * locations from disk, registers the listeners and a main command built through reflection, and
 * then starts the repeating tasks. Those tasks redraw per-player key holograms, crate particles
 * and spinning reward previews, refresh crate blocks, hand out queued rewards and flush pending
 * destroy packets. Several of them run off the main thread, and all of them read the crate and
 * pouch handlers held in static fields. openCrate is called when a crate is placed or opened: it
 * updates the shared opening counters, runs the crate's place commands and starts the animation
 * object named in the crate's config. The static helpers build hologram line stacks, test item NBT
 * markers, give crate and pouch items with player placeholders filled in, and measure placement
 * distances.
 */
package me.PM2.AdvancedCrates;
import de.tr7zw.advancedcrates.nbtapi.NBT;
import de.tr7zw.advancedcrates.nbtapi.NBTItem;
import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import dev.lone.itemsadder.api.ItemsAdder;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nonnull;
import me.PM2.AdvancedCrates.animations.airStrike.AirStrikeAnimationV2;
import me.PM2.AdvancedCrates.animations.breakout.BreakoutAnimationV2;
import me.PM2.AdvancedCrates.animations.contraband.ContrabandAnimationV2;
import me.PM2.AdvancedCrates.animations.cosmic.PreCosmicAnimationV2;
import me.PM2.AdvancedCrates.animations.display.DisplayAnimationV2;
import me.PM2.AdvancedCrates.animations.dragon.DragonAnimationV2;
import me.PM2.AdvancedCrates.animations.galaxy.GalaxyAnimationV2;
import me.PM2.AdvancedCrates.animations.heist.HeistAnimationV2;
import me.PM2.AdvancedCrates.animations.knight.KnightCrateV2;
import me.PM2.AdvancedCrates.animations.meteorShower.MeteorShowerAnimation;
import me.PM2.AdvancedCrates.animations.minion.MinionAnimation;
import me.PM2.AdvancedCrates.animations.noAnimation.NoAnimation;
import me.PM2.AdvancedCrates.animations.phoenix.PhoenixAnimationV2;
import me.PM2.AdvancedCrates.animations.portal.PortalAnimationV2;
import me.PM2.AdvancedCrates.animations.pyramid.PyramidAnimation;
import me.PM2.AdvancedCrates.animations.quick.QuickCrate;
import me.PM2.AdvancedCrates.animations.reveal.RevealAnimation;
import me.PM2.AdvancedCrates.animations.round.Round2Animation;
import me.PM2.AdvancedCrates.animations.round.RoundAnimation;
import me.PM2.AdvancedCrates.animations.split.SplitAnimation;
import me.PM2.AdvancedCrates.animations.storm.StormAnimationV2;
import me.PM2.AdvancedCrates.animations.tornado.TornadoAnimationV2;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.yinyang.YinYangAnimation;
import me.PM2.AdvancedCrates.commands.ConstructTabComplete;
import me.PM2.AdvancedCrates.commands.MCrateCommand;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.cratesHandler.CrateHandler;
import me.PM2.AdvancedCrates.cratesHandler.Pouch;
import me.PM2.AdvancedCrates.cratesHandler.PouchHandler;
import me.PM2.AdvancedCrates.files.FileHandler;
import me.PM2.AdvancedCrates.hologramHandler.Hologram;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.listeners.ChatListener;
import me.PM2.AdvancedCrates.listeners.CrateHitListener;
import me.PM2.AdvancedCrates.listeners.CrateOpenEventListener;
import me.PM2.AdvancedCrates.listeners.CrateOpenListener;
import me.PM2.AdvancedCrates.listeners.InventoryActionListener;
import me.PM2.AdvancedCrates.listeners.MonthlyCrateHitListener;
import me.PM2.AdvancedCrates.listeners.MonthlyCrateListener;
import me.PM2.AdvancedCrates.listeners.NPCEventListener;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.locationHandler.LocationHandler;
import me.PM2.AdvancedCrates.nbt.ReflectionUtilities;
import me.PM2.AdvancedCrates.particles.ParticleData;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.playerHandler.PlayerDataManager;
import me.PM2.AdvancedCrates.previeweditor.RewardPreviewDroppedItem;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.ArmorStandBuilder;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.DynamicMaterial;
import me.PM2.AdvancedCrates.utils.Metrics;
import me.PM2.AdvancedCrates.utils.NPCUtils;
import me.PM2.AdvancedCrates.utils.PlaceHolderAPIHandler;
import me.PM2.AdvancedCrates.utils.PreRepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Team;

/**
 * Plugin entry point. Most state sits in public static fields that listeners and commands share,
 * so it is only valid between onEnable and onDisable.
 * <p>
 * Almost all state is static and shared with the rest of the plugin; reload()
 * empties it and rebuilds it from the files on disk. The static lists and maps are shared
 * registries, filled at load time and read elsewhere by name. Crates, pouches, placed stands and
 * pyramid mystery items live in static
 * fields, so the static helpers below can reach them without an instance. The periodic update
 * methods read and change that state.
 * <p>
 * It also holds the lazily filled message maps, moves crates from a sibling
 * AdvancedMonthlyCrates config.yml into one file per crate under Crates/ (and pouches from its
 * pouches.yml into Pouches/), and routes each
 * crate opening to the animation named in the crate's config.
 */
public class MonthlyCrate extends JavaPlugin {
    /**
     * Assigned in onEnable after the access check, the NameTag setup and the metrics start, and
     * set back to null at the very end of onDisable. Static helpers such as registerCrateInfo,
     * StrikeLightning and openCrate reach the plugin through it, so they only work while the
     * plugin is enabled. setPouchFile and the legacy converters also call getInstance(), which is
     * why instance is assigned before setPouchFile runs.
     */
    private static MonthlyCrate instance;

    //STORAGE SEGMENT -STARTS HERE-
    public static List<String> CrateNames = new ArrayList<>(); //CRATE NAMES
    /**
     * Pouch names, taken from the file names in the Pouches folder with ".yml" removed.
     * returnPouch hands out this same list object, and it feeds the fourth tab-completion argument
     * of the pouch give and sgive subcommands.
     */
    public static List<String> PoucheNames = new ArrayList<>(); //POUCH NAMES

    /**
     * Maps each pouch name to the item built by its Pouch object in registerCrateInfo. givePouch
     * and givePouchIgnoreCase clone the stored stack before they fill lore placeholders, so the
     * registered item is never changed.
     */
    public static HashMap<String, ItemStack> Pouches = new HashMap<>(); //ALL POUCH (ITEMS)
    /**
     * Maps each crate name to the item of the crate registered in registerCrateInfo.
     * containsCrate, containsCrateIgnoreCase and giveCrateIgnoreCase look names up here, while
     * giveCrate asks the crate handler instead. Both sources must be filled for the two lookups to
     * agree.
     */
    public static HashMap<String, ItemStack> Crates = new HashMap<>(); //ALL CRATE (ITEMS)
    /**
     * Armor stands tracked through addStand, containsStand and returnStands. onDisable removes
     * each stand from the world before it clears the list; reload only empties the list.
     */
    static List<ArmorStand> Stands = new ArrayList<>();
    /**
     * Living entities that onDisable removes from the world; reload empties the list without
     * removing them.
     */
    public static List<LivingEntity> entities = new ArrayList<>();
    /**
     * Prize lists keyed by crate name. Within this class, this map and the two below are only
     * cleared, by reload.
     */
    public static HashMap<String, List<ItemStack>> LowPrizes = new HashMap<>();
    public static HashMap<String, List<ItemStack>> HighPrizes = new HashMap<>();
    public static HashMap<String,List<ItemStack>> individualPrizes = new HashMap<>();
    public static List<String> ips = new ArrayList<>();
    /**
     * Count of placed crates per player UUID. releaseCrateOpening unboxes the stored count, so the
     * player must have an entry. Once the count reaches zero or less, the player also leaves
     * PlayersOpeningCrate.
     */
    public static HashMap<UUID, Integer> PlayersPlacedCrates = new HashMap<>(); //PLAYERS PLACED CRATES TIMES LIMITS
    /**
     * Number of crate openings in progress. openCrate raises it for animated openings and for
     * every opening that has no player data. The Round size check and releaseCrateOpening lower
     * it. reload resets it to 0, together with the pouch counter below.
     */
    public static int GlobalCratesOpening = 0; //GLOBAL CRATES OPENING -> INT
    public static int GlobalPouchesOpening = 0; //GLOBAL POUCHES OPENING -> INT
    /**
     * Locations of crates placed for an opening. GetRadius tests new placements against them using
     * Crate_Radius. releaseCrateOpening removes an entry by exact equality after shifting the
     * crate location by (-0.2, 0, 0.7), so an entry is only found when it was stored with that
     * same shift.
     */
    public static List<Location> CratesLocations = new ArrayList<>(); // LOCATIONS WHERE CRATES HAVE BEEN PLACED
    public static List<Location> CratesLocationsWithoutPackets = new ArrayList<>();
    /**
     * Pouch locations that GetPouchRadius compares against Pouch_Radius; cleared on reload.
     */
    public static List<Location> PouchLocations = new ArrayList<>(); // LOCATIONS WHERE POUCHES HAVE BEEN PLACED
    /**
     * Configuration problems gathered while loading and opening, in readable form: crate files
     * without an Animation key, Round crates whose Size lies outside 0 to 10, and Pyramid crates
     * with no Radius. reload empties the list before the files are read again.
     */
    public static List<String> Errors = new ArrayList<>(); // ERRORS LIST

    /**
     * Names of crates that failed the Round size check in openCrate; cleared on reload.
     */
    public static List<String> ErrorsOnCrates = new ArrayList<>();


    /**
     * Minor server version, parsed in onEnable and again in reload from the second dot-separated
     * part of the Bukkit version. 1.20.4-R0.1-SNAPSHOT gives "20", so 20. 1.8-R0.1-SNAPSHOT gives
     * "8-R0", cut at the dash to 8. reload sets it to 0 until it is recomputed, and it falls back
     * to 8 when the version string cannot be split.
     */
    public static int BukkitVersion = 0; // BUKKIT VERSION
    /**
     * Players whose animated opening is in progress. openCrate adds a player at most once and
     * skips crates with no animation and instant shift openings. The Round size errors and
     * releaseCrateOpening take the player out again.
     */
    public static List<Player> PlayersOpeningCrate = new ArrayList<>(); //PLAYERS OPENING CRATE
    public static List<Player> PlayersForCommandBlock = new ArrayList<>();

    /**
     * Guaranteed reward names and their items per crate. In this class both maps are only cleared,
     * by reload.
     */
    public static HashMap<String, List<String>> GuaranteedCrateRewards = new HashMap<>(); //CRATES and their guaranteed rewards

    public static HashMap<String, List<ItemStack>> GuaranteedCrateRewardsItems = new HashMap<>(); //CRATES and their guaranteed reward item

    public static boolean RightClickMode = false;

    /**
     * Keyed by Player objects rather than UUIDs; reload empties it.
     */
    public static HashMap<Player,Boolean> CheckCordinatesMode = new HashMap<>();

    /**
     * Task helpers of the Minion, Reveal, Split, MeteorShower, YinYang, Quick and Round2
     * animations started by openCrate. onDisable cancels every helper in this list and in
     * asyncTasks2, then clears both lists. reload clears them without cancelling.
     */
    public static List<RepeatingTaskHelper> asyncTasks = new ArrayList<>();

    public static List<PreRepeatingTaskHelper> asyncTasks2 = new ArrayList<>();

    /**
     * Prize items and their chances per crate name, one map for the low tier and one for the high
     * tier. The ItemStack keys depend on ItemStack equality and hash codes. reload clears both
     * maps.
     */
    public static HashMap<String, HashMap<ItemStack,Double>> lowPrizesWithChances = new HashMap<>();

    public static HashMap<String, HashMap<ItemStack,Double>> highPrizesWithChances = new HashMap<>();

    // holograms list
    public static List<Hologram> holograms = new ArrayList<>();

    /**
     * Scoreboard team whose members do not collide, looked up by the delayed task scheduled in
     * onEnable and in reload. It is null until five ticks after enable or reload, because the team
     * is created through console commands run by that task.
     */
    public static Team team;

    /**
     * Copy of Debug_Mode. When true, openCrate prints exceptions thrown while dispatching place
     * commands and broadcasts its numbered progress markers. When false, those exceptions are
     * dropped silently.
     */
    public static boolean debug = false;

    /**
     * Copy of Lightning_silent. StrikeLightning reads it through isLightningSilent and passes it
     * as the silent flag of the lightning effect.
     */
    public static boolean lightningSilent = false;

    /**
     * Raw Pyramid_Mystery_Item_Names from mysteryItems.yml. reload calls clear() on it before
     * rereading, so it must already hold a list, which onEnable assigns. PyramidMysteryNames
     * returns a copy without colour translation.
     */
    public static List<String> PyramidMysteryItemNames;
    /**
     * Built by generatePyramidMysteryItems as a new list each time. An entry can be null when no
     * lookup resolves its material. getPyramidMysteryItems returns a copy.
     */
    public static List<ItemStack> PyramidMysteryItems;

    /**
     * The initial value of 50 is overwritten from "How_Far_Shown_Animation" in onEnable.
     * Default of 50, restored on reload and then overwritten from How_Far_Shown_Animation.
     * Used as the half-extent of the box in which players receive packets.
     */
    public static int howFarShownPackets = 50;

    /**
     * Dropped items that onDisable removes from the world.
     */
    public static List<Item> protectedItems = new ArrayList<>();

    /**
     * NMS packet handler from NameTagAPI, read in onEnable and read again after the timers have
     * started. sendAllPackets, the reward preview methods and updateKeyHolograms send their
     * packets through it.
     */
    private INMSHandler handler;
    /**
     * Contraband protection tasks, exposed through getContrabandBlockProtection; nothing in this
     * class adds to the list.
     */
    private final List<RepeatingTaskHelper> contrabandBlockProtection = new ArrayList<>();


    /**
     * Task helpers whose shown-to-players sets are emptied on disable and on reload; reload then
     * drops every helper from the list.
     */
    public static List<RepeatingTaskHelper> allRepeatingTaskHelpers = new ArrayList<>();

    /**
     * Crate locations whose block state must be reapplied once no opening runs there.
     * updateCrateBlocks drains the set every second, and a location stays queued only while some
     * crate reports an opening at it.
     */
    public static Set<Location> updateCrateBlocks = new HashSet<>();

    /**
     * Key hologram timer. onEnable schedules it off the main thread every 20 ticks. reload cancels
     * it and schedules a replacement on the main thread with the same period, so after a reload
     * updateKeyHolograms runs synchronously.
     */
    public BukkitTask bukkitTask;

    /**
     * Runs updateCrateParticles every tick, off the main thread.
     */
    public BukkitTask particleTick;

    /**
     * Main-thread timer, every 20 ticks, that moves and shows the spinning reward preview items.
     */
    public BukkitTask droppedItemPreview;

    /**
     * Timer that flushes pending destroy packets from crates and pouches every tick, off the main
     * thread.
     */
    public BukkitTask sendPackets;

    /**
     * Main-thread timer, every 20 ticks, for updateCrateBlocks.
     */
    public BukkitTask updateCrateBlock;

    /**
     * Main-thread timer, every 10 ticks, that drains the reward queue.
     */
    public BukkitTask giveOutRewards;



    // bStats plugin id
    private final int pluginId = 0;
    /**
     * Metrics client created by setupBStats during onEnable.
     */
    private Metrics metrics;

    // STORAGE SEGMENT -ENDS HERE-
    private HashMap<String, String> messages = new HashMap<>();
    /**
     * Multi-line messages, which are the two help texts. setMessages fills this map together with
     * messages, and getMessagesList rebuilds it lazily when it is empty.
     */
    private HashMap<String, List<String>> messagesList = new HashMap<>();

    /**
     * Values are read with unchecked casts such as (Boolean) and (String), so each key must hold
     * the matching type.
     * Values are read with casts, so each key must hold the type its reader expects.
     * Keyed by config path. Values are Integer, Boolean, Double or String depending on the key, so
     * a reader must cast to the type its key was stored with.
     * openCrate reads "main_command" and "Round_How_High" from here.
     */
    public static HashMap<String, Object> defaultConfig = new HashMap<>();

    /**
     * Lists of sound names keyed by config path, for example Round_Animation_Sounds.On_Crate_Place
     * or Pouch_Sounds.On_Pouch_Place. setSounds fills it and reload clears it.
     */
    public static HashMap<String, List<String>> sounds = new HashMap<>();
    /**
     * Integer sound settings: each sound path with a _Volume or _Pitch suffix, plus
     * Sound_Hearing_Distance when sounds.yml sets it.
     */
    public static HashMap<String, Integer> soundsVolumes = new HashMap<>();

    /**
     * Crate, pouch and location registries. reload replaces all three with new instances, so other
     * code should fetch them through the getters each time instead of keeping a reference.
     */
    private static CrateHandler crateHandler;
    private static PouchHandler pouchHandler;
    private static LocationHandler locationHandler;

    /**
     * Becomes non-null once the PlaceholderAPI expansion is registered. isUsingPlaceholderAPI
     * tests it, so onEnable and reload register the expansion only once.
     */
    private PlaceHolderAPIHandler placeHolderAPIHandler = null;

    // items adder
    private static ItemsAdder itemsAdder = null;

    // data
    public static FileHandler Messages;
    /**
     * YAML file handles for the plugin's data files. reload sets each one to null and creates a
     * new one. setMessages recreates Messages by itself if it finds it null.
     */
    public static FileHandler MysteryItems = null;
    public static FileHandler SoundConfig;
    public static FileHandler LocationConfig;
    public static FileHandler VirtualKeysConfig;
    /**
     * Assigned only when setPouchFile finds a pouches.yml in a sibling AdvancedMonthlyCrates
     * folder. convertPouchesToUpdatedFile returns at once while it is null.
     */
    public static FileHandler PouchConfig = null;

    /**
     * Set to true when onEnable registers the PlaceholderAPI expansion; reload leaves it
     * unchanged.
     */
    public static boolean isUsingPAPI = false;

    public static String serverUUID;

    public static boolean Bukkit_2 = false;

    public static boolean lastTime = false;

    /**
     * Per-player data, including virtual key counts keyed by crate name and the crate a player is
     * opening. openCrate reaches it through instance, and the key save methods copy its values
     * before writing them out.
     */
    private PlayerDataManager playerDataManager = new PlayerDataManager();


    /**
     * Setup order matters. The file handles and config are loaded before setDefaultConfig runs,
     * and setDefaultConfig runs before the casts that read it. The crate folders are written
     * before registerCrateInfo lists them, and registerCrateInfo runs before setIds, which walks
     * CrateNames. The repeating tasks start last, once every handler they read exists.
     */
    public void onEnable() {

        // Runs before anything else. A reply of "false" from the remote check throws a
        // RuntimeException out of onEnable and setup stops there. An unreachable service only
        // causes an IOException, which loadConfig0 swallows.
        loadConfig0();
        // NameTagAPI's own listeners are registered under this plugin, then its modules and
        // pipeline monitoring start. The NMS handler is read only after that setup.
        NameTagAPI.listeners.forEach(listener -> getServer().getPluginManager().registerEvents(listener,this));
        NameTagAPI.initModules(this);
        NameTagAPI.setupPipelineMonitoring();
        this.handler = NameTagAPI.getNMSHandler();
        setupBStats();
        // Assigned before setPouchFile and the first-load methods, because they reach the plugin
        // through getInstance().
        instance = this;
        // Each handle is created and has saveDefaults called on it before any config value is read
        // from it.
        MysteryItems = new FileHandler(this,"mysteryItems.yml", true, true);
        Messages = new FileHandler(this,"messages.yml", true, true);
        SoundConfig = new FileHandler(this,"sounds.yml", true, true);
        LocationConfig = new FileHandler(this,"locations.yml", true, true);
        VirtualKeysConfig = new FileHandler(this, "virtualKeys.yml", true, true);
        // Must run before firstLoadPouches, whose converter only works once PouchConfig has been
        // set here.
        setPouchFile();

        MysteryItems.saveDefaults();
        Messages.saveDefaults();
        SoundConfig.saveDefaults();
        LocationConfig.saveDefaults();
        VirtualKeysConfig.saveDefaults();

        // reloadConfig reads config.yml from disk. saveDefaultConfig writes the bundled config.yml
        // only when no file exists yet, so an edited file is left as it is.
        reloadConfig();

        saveDefaultConfig();

        // The expansion is registered only when PlaceholderAPI is loaded and no handler exists
        // yet.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null && !isUsingPlaceholderAPI()) {
            isUsingPAPI = true;
            placeHolderAPIHandler = new PlaceHolderAPIHandler(this);
            placeHolderAPIHandler.register();
        }

        // Any exception while building the ItemsAdder API is ignored, and getItemsAdder() then
        // returns null, so its callers must handle null.
        if (Bukkit.getPluginManager().getPlugin("ItemsAdder") != null && itemsAdder == null) {
            try {
                itemsAdder = new ItemsAdder();
            }catch (Exception ignored){

            }
        }

        // The new registries must exist before registerCrateInfo adds crates and pouches to them.
        crateHandler  = new CrateHandler();
        pouchHandler = new PouchHandler();
        locationHandler = new LocationHandler();

        setMessages();


        // Fills defaultConfig. Every unboxing cast below, for Debug_Mode, Lightning_silent,
        // main_command and VirtualKeys_Enabled, depends on it storing a value of the right type
        // for each of those keys.
        setDefaultConfig();

        setSounds();

        debug = (Boolean) defaultConfig.get("Debug_Mode");

        lightningSilent = (boolean) defaultConfig.get("Lightning_silent");

        PyramidMysteryItemNames = MysteryItems.getStringList("Pyramid_Mystery_Item_Names");

        // Read straight from config.yml instead of defaultConfig; getInt yields 0 when neither the
        // file nor the bundled defaults have the key.
        howFarShownPackets = getConfig().getInt("How_Far_Shown_Animation");

        // Needs MysteryItems loaded, since it reads Pyramid_Mystery_Items from that file.
        generatePyramidMysteryItems();

        getServer().getPluginManager().registerEvents(new MonthlyCrateListener(this), this);
        getServer().getPluginManager().registerEvents(new MonthlyCrateHitListener(this), this);
        getServer().getPluginManager().registerEvents(new InventoryActionListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new CrateHitListener(this), this);
        getServer().getPluginManager().registerEvents(new CrateOpenListener(this), this);
        getServer().getPluginManager().registerEvents(new CrateOpenEventListener(), this);
        // The NPC listener is registered only when Citizens is installed.
        if (NPCUtils.isCitizensInstalled()) {
            getServer().getPluginManager().registerEvents(new NPCEventListener(this), this);
        }

        // The two first-load methods write the bundled crate and pouch files, and convert the
        // legacy files, only when the Crates or Pouches folder does not exist yet. They must run
        // before registerCrateInfo, which lists those folders.
        firstLoadCrates();
        firstLoadPouches();
        registerCrateInfo();

        // Builds the command through reflection under the configured name, ac by default.
        // createPluginCommand returns null when reflection fails.
        PluginCommand command = createPluginCommand((String) MonthlyCrate.defaultConfig.get("main_command"));

        if (command != null) {

            command.setUsage("/<command>").setDescription(MonthlyCrate.defaultConfig.get("main_command") + " help");

            // The server's command map is only reachable through reflection
            CommandMap map = null;
            try {
                // The server keeps its command map in a private commandMap field. If that lookup
                // throws, the exception is printed and the command is not registered. register
                // uses the main command name as its fallback prefix.
                final Field f = Bukkit.getServer().getClass().getDeclaredField("commandMap");
                f.setAccessible(true);
                map = (CommandMap) f.get(Bukkit.getServer());
            } catch (Exception e) {
                System.out.println(e);
            }
            if (map != null) {
                map.register((String) MonthlyCrate.defaultConfig.get("main_command"), command);
            }
        }
        // Completions for this command come from ConstructTabComplete.
        command.setExecutor(new MCrateCommand(this,handler));
        command.setTabCompleter(new ConstructTabComplete());
        String ver = null;

        try {
            // The second dot-separated part of the Bukkit version, for example "20" from
            // 1.20.4-R0.1-SNAPSHOT or "8-R0" from 1.8-R0.1-SNAPSHOT.
            ver = Bukkit.getBukkitVersion().split("\\.")[1];
        }catch (Exception ignored){

        }

        // Minor version number: the digits before the first '-'
        if (ver != null) {
            // Keeps the characters before the first '-', so "8-R0" becomes "8" while "20" has no
            // dash and stays whole. Integer.valueOf then parses the result and throws a
            // NumberFormatException if those characters are not digits.
            String integer = "";
            for (int i = 0; i < ver.length(); i++) {
                String character = "" + ver.charAt(i);
                if (character.equalsIgnoreCase("-")) {
                    break;
                }
                integer = integer + character;
            }
            BukkitVersion = Integer.valueOf(integer);
        }else{
            BukkitVersion = 8;
        }

        new ReflectionUtilities();

        // Scoreboard team with collisions turned off
        new BukkitRunnable(){
            @Override
            public void run() {
                // Runs five ticks after enable. The team is created only when no team with that
                // name exists, comparing names without case.
                if (!Bukkit.getScoreboardManager().getMainScoreboard().getTeams().stream().anyMatch(team -> team.getName().equalsIgnoreCase("ACdontTouch"))) {
                    // Servers on 1.13 or later use the team command syntax, and older ones use the
                    // scoreboard teams syntax. Both set the collision rule to never.
                    if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "team add ACdontTouch");
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "team modify ACdontTouch collisionRule never");
                    } else {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "scoreboard teams add ACdontTouch");
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "scoreboard teams option ACdontTouch collisionRule never");
                    }
                }

                // Assigned on every run, including when the team already existed, so
                // MonthlyCrate.team always refers to the main scoreboard's team.
                MonthlyCrate.team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam("ACdontTouch");
            }
        }.runTaskLater(this, 5);

        // Loads stored virtual key counts into player data. It walks CrateNames, so it must follow
        // registerCrateInfo.
        if ((boolean) MonthlyCrate.defaultConfig.get("VirtualKeys_Enabled")) {
            setIds();
        }

        // Periods are given in ticks, where 20 ticks is one second. Key holograms update every
        // second, off the main thread.
        bukkitTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this,() -> updateKeyHolograms(),20L,20L);

        // Particles update every tick, off the main thread; updateCrateParticles locks each crate
        // while it draws.
        particleTick = Bukkit.getScheduler().runTaskTimerAsynchronously(this,() -> updateCrateParticles(),1L,1L);

        // The preview items and the crate block refreshes run every second on the main thread.
        droppedItemPreview = Bukkit.getScheduler().runTaskTimer(this,() -> updateCrateDroppedItemPreview(),20L,20L);

        updateCrateBlock = Bukkit.getScheduler().runTaskTimer(this,() -> updateCrateBlocks(),20L,20L);

        // The reward queue is drained every 10 ticks, half a second, on the main thread.
        giveOutRewards = Bukkit.getScheduler().runTaskTimer(this,() -> giveOutRewards(),10L,10L);

        handler = NameTagAPI.getNMSHandler();

        // Virtual key counts are written to disk every 1200 ticks, one minute, and only when
        // virtual keys are enabled.
        if (MonthlyCrate.defaultConfig.containsKey("VirtualKeys_Enabled") && (boolean) MonthlyCrate.defaultConfig.get("VirtualKeys_Enabled")) {

           Bukkit.getScheduler().runTaskTimer(this,() -> updateKeyConfigInfo(),1200L,1200L);

        }

        // Queued destroy packets are flushed every tick, off the main thread.
        sendPackets = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> sendAllPackets(), 1L, 1L);

        // Loads the CraftLegacy classes ahead of use
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3)) {
            // On MC1_19_R3 and later, forces CraftLegacy to load, first from the versioned
            // CraftBukkit package and then from the unversioned one. Both lookups sit in one try,
            // so if the first throws the second is never attempted, and every exception is
            // ignored.
            try {
                String version = Bukkit.getServer().getClass().getPackage().getName();
                Class.forName(version + ".legacy.CraftLegacy");
                Class.forName("org.bukkit.craftbukkit.legacy.CraftLegacy");
            } catch (Exception exception) {

            }
        }

    }

    /**
     * Teardown order: hologram and preview packets are sent while the crate handler still holds
     * the crates, then crates and pouches are saved, entities are removed, tasks are cancelled,
     * and instance is cleared last.
     */
    public void onDisable() {

        // Removes the dropped items spawned for animations from the world.
        protectedItems.forEach(item -> item.remove());

        allRepeatingTaskHelpers.forEach(repeatingTaskHelper -> repeatingTaskHelper.getShownToPlayers().clear());

        // For each online player, destroy packets are sent for that player's key holograms at
        // every placed crate location. Then each ItemsAdder entity of the crate is sent to the
        // player with its show packet.
        for (Crate crate : getCratesHandler().getCratesSet()){
            if (!Bukkit.getOnlinePlayers().isEmpty()) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    for (Location location : crate.getPlacedLocations()) {
                        crate.getHolograms(player.getUniqueId(), location).forEach(hologram -> crate.getHandler().sendPacket(player, hologram.getDestroyPacket()));
                    }

                    crate.getItemsAdderEntityMap().values().forEach(entity -> entity.sendShowPacket(player));
                }
            }
        }

        // Sends hide and destroy packets for the spinning reward previews to every online player.
        clearCrateDroppedItemPreview();

        // A crate is written to its file when its own item is marked as changed, or when any of
        // its low or high rewards' item builders is.
        for (Crate crate : crateHandler.getCratesSet()) {
            if (crate.getCrate().isNeedsToBeSaved()) {
                crate.SaveAllToFile();
            }else{
                if (crate.getLowRewards().stream().anyMatch(reward -> reward.getItemBuilder().isNeedsToBeSaved()) || crate.getHighRewards().stream().anyMatch(reward -> reward.getItemBuilder().isNeedsToBeSaved())){
                    crate.SaveAllToFile();
                }
            }
            // For crates with a spinning preview, a preview item that does not exist yet is
            // created here.
            if (crate.isRewardsPreviewItemSpinning()){
                if (crate.getRewardPreviewItem() == null){
                    crate.initializedRewardPreviewItem();
                }
                crate.getRewardPreviewItem();
            }

        }

        // Only pouches whose item is marked as changed save their NBT tags.
        pouchHandler.getPouchSet().stream().filter(pouch -> pouch.getPouch().isNeedsToBeSaved()).forEach(pouch -> {
            pouch.saveNBTTags();
        });

        for (ArmorStand stand : Stands) {
            stand.remove();
        }

        Stands.clear();

        for (LivingEntity entity : entities) {
            entity.remove();
        }

        // Cancels the helpers stored in the two task lists; only helpers that were added to these
        // lists are cancelled here.
        for (RepeatingTaskHelper repeatingTaskHelper : asyncTasks) {
            repeatingTaskHelper.cancel();
        }

        for (PreRepeatingTaskHelper preRepeatingTaskHelper : asyncTasks2) {
            preRepeatingTaskHelper.cancel();
        }

        asyncTasks.clear();

        asyncTasks2.clear();

        // Hides every registered hologram from all viewers.
        for (Hologram hologram : holograms) {
            hologram.hideFromAll();
        }

        // Stops NameTagAPI's packet pipeline monitoring for each online player.
        Bukkit.getOnlinePlayers().forEach(player -> NameTagAPI.getNMSHandler().abortPipelineMonitoring(player));

        // Uses the shutdown variant of the key save, which also removes the whole section of a
        // player who has nothing left to save.
        if ((boolean) MonthlyCrate.defaultConfig.get("VirtualKeys_Enabled")) {
            updateKeyConfigInfoForShutdown();
        }

        // Cleared last; getInstance() returns null from here on.
        instance = null;

    }

    /**
     * If the command's name equals main_command, the method returns null straight away. Otherwise
     * completions are filtered by a case-insensitive prefix of the argument being typed and sorted
     * alphabetically. One argument offers the subcommands. Two offer player names after give and
     * sgive, crate names after giveall, and list, give or sgive after pouch. Three offer crate
     * names after give and sgive, and player names after pouch give or pouch sgive. Four offer
     * pouch names after pouch give or pouch sgive. Any other shape returns null.
     */
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String label, final String[] args) {
        if (command.getName().equalsIgnoreCase((String) MonthlyCrate.defaultConfig.get("main_command"))) {
        } else if (args.length == 1) {
            // Example: "gi" matches give and giveall, and sorting returns [give, giveall]. An
            // empty argument returns all eight subcommands, sorted.
            List<String> possible = new ArrayList<>();

            List<String> final_ = new ArrayList<>();

            possible.add("help");
            possible.add("list");
            possible.add("give");
            possible.add("sgive");
            possible.add("giveall");
            possible.add("reload");
            possible.add("errors");
            possible.add("pouch");

            if(!args[0].equals("")) {
                for (int i = 0; i < possible.size(); i++) {
                    if (possible.get(i).toLowerCase().startsWith(args[0].toLowerCase())) {
                        final_.add(possible.get(i));
                    }
                }
            }else{
                for (int i = 0; i < possible.size(); i++) {
                        final_.add(possible.get(i));
                }
            }

            Collections.sort(final_);

            return final_;

        }else if (args.length == 2){

            // Player names come from online players only, matched without case.
            if (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("sgive")) {
                List<String> possible = new ArrayList<>();

                if(!args[1].equals("")) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                            possible.add(player.getName());
                        }
                    }
                }else{
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        possible.add(player.getName());
                    }
                }

                Collections.sort(possible);

                return possible;

            }else if (args[0].equalsIgnoreCase("giveall")) {
                List<String> possible = new ArrayList<>();

                List<String> final_ = new ArrayList<>();


                // Crate names come from CrateNames, the names registered from the Crates folder.
                possible.addAll(MonthlyCrate.CrateNames);

                if(!args[1].equals("")) {
                    for (int i = 0; i < possible.size(); i++) {
                        if (possible.get(i).toLowerCase().startsWith(args[1].toLowerCase())) {
                            final_.add(possible.get(i));
                        }
                    }
                }else{
                    for (int i = 0; i < possible.size(); i++) {
                        final_.add(possible.get(i));
                    }
                }

                Collections.sort(final_);

                return final_;

            }else if (args[0].equalsIgnoreCase("pouch")) {
                List<String> possible = new ArrayList<>();

                List<String> final_ = new ArrayList<>();


                possible.add("list");
                possible.add("give");
                possible.add("sgive");


                if(!args[1].equals("")) {
                    for (int i = 0; i < possible.size(); i++) {
                        if (possible.get(i).toLowerCase().startsWith(args[1].toLowerCase())) {
                            final_.add(possible.get(i));
                        }
                    }
                }else{
                    for (int i = 0; i < possible.size(); i++) {
                        final_.add(possible.get(i));
                    }
                }

                Collections.sort(final_);

                return final_;
            }

        }else if (args.length == 3){
            if (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("sgive")) {
                List<String> possible = new ArrayList<>();

                List<String> final_ = new ArrayList<>();

                // The third argument of give and sgive completes crate names, filtered like the
                // other lists.
                possible.addAll(MonthlyCrate.CrateNames);

                if(!args[2].equals("")) {
                    for (int i = 0; i < possible.size(); i++) {
                        if (possible.get(i).toLowerCase().startsWith(args[2].toLowerCase())) {
                            final_.add(possible.get(i));
                        }
                    }
                }else{

                    for (int i = 0; i < possible.size(); i++) {
                        final_.add(possible.get(i));
                    }

                }

                Collections.sort(final_);

                return final_;

            }else if ((args[0].equalsIgnoreCase("pouch") && args[1].equalsIgnoreCase("give")) || (args[0].equalsIgnoreCase("pouch") && args[1].equalsIgnoreCase("sgive"))) {
                // After pouch give or pouch sgive, the third argument completes online player
                // names.
                List<String> possible = new ArrayList<>();

                if(!args[2].equals("")) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.getName().toLowerCase().startsWith(args[2].toLowerCase())) {
                            possible.add(player.getName());
                        }
                    }
                }else{
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        possible.add(player.getName());
                    }
                }

                Collections.sort(possible);

                return possible;

            }

        }else if (args.length == 4){

            if ((args[0].equalsIgnoreCase("pouch") && args[1].equalsIgnoreCase("give")) || (args[0].equalsIgnoreCase("pouch") && args[1].equalsIgnoreCase("sgive"))) {
                List<String> possible = new ArrayList<>();

                List<String> final_ = new ArrayList<>();

                // addAll copies the live PoucheNames list, so sorting here never reorders the
                // registry.
                possible.addAll(MonthlyCrate.returnPouch());

                if(!args[3].equals("")) {
                    for (int i = 0; i < possible.size(); i++) {
                        if (possible.get(i).toLowerCase().startsWith(args[3].toLowerCase())) {
                            final_.add(possible.get(i));
                        }
                    }
                }else{

                    for (int i = 0; i < possible.size(); i++) {
                        final_.add(possible.get(i));
                    }

                }

                Collections.sort(final_);

                return final_;

            }

        }

        return null;
    }



    /**
     * Null before onEnable assigns it and after onDisable clears it.
     */
    public static MonthlyCrate getInstance() {
        return instance;
    }

    /**
     * Returns the current registry; reload swaps in a new one.
     */
    public static CrateHandler getCratesHandler(){ return crateHandler; }

    public static PouchHandler getPouchHandler(){ return pouchHandler; }

    public void loadVirtualKeys() {
    }



	public void setupBStats() {
		// Starts the metrics client with the plugin's fixed metrics id. Only onEnable calls this,
		// so a reload keeps the existing client.
		this.metrics = new Metrics(this, 20808);
	}

	/**
	 * Rebuilds the plugin in place. It destroys clients' key holograms and saves virtual keys
	 * while the old state still exists, then clears every static registry and counter. It then
	 * recreates the file handles and registries, reloads config, crates, pouches, locations and
	 * keys, registers the command again and restarts the key hologram timer.
	 */
	public void reload() {

		// Forgets which players each helper was shown to.
		allRepeatingTaskHelpers.forEach((v)->{
			v.getShownToPlayers().clear();
		});

		// The old crate objects are dropped when the handler is replaced further down, so this is
		// the last point where their per-player key holograms can be destroyed on clients.
		for (Crate crate : getCratesHandler().getCratesSet()) {
			for (Player p : Bukkit.getOnlinePlayers()) {
				for (Location loc : crate.getPlacedLocations()) {
					crate.getHolograms(p.getUniqueId(), loc).forEach((v) -> {
						crate.getHandler().sendPacket(p, v.getDestroyPacket());
					});
				}
			}
		}

		// save virtual key info
		if ((Boolean)defaultConfig.get("VirtualKeys_Enabled")){
			// Saved before defaultConfig and VirtualKeysConfig are cleared below, since writing
			// the counts needs both of them.
			updateKeyConfigInfo();
		}

		// Only the key hologram timer is cancelled and later rescheduled. The particle, preview,
		// block, reward and packet timers keep running and read whichever handler the static
		// fields hold at that moment.
		allRepeatingTaskHelpers.clear();
		this.bukkitTask.cancel();
		CrateNames.clear(); //CRATE NAMES
		PoucheNames.clear(); //POUCH NAMES
		MonthlyCrate.Pouches.clear();
		MonthlyCrate.Crates.clear();
		Stands.clear(); // Entities
		MonthlyCrate.entities.clear(); // Entities
		LowPrizes.clear();
		HighPrizes.clear();
		individualPrizes.clear();
		ips.clear();
		PlayersPlacedCrates.clear(); //PLAYERS PLACED CRATES TIMES
		GlobalCratesOpening = 0; //GLOBAL CRATES OPENING -> INT
		GlobalPouchesOpening = 0; //GLOBAL POUCHES OPENING -> INT
		CratesLocations.clear();
		PouchLocations.clear();
		Errors.clear(); // ERRORS LIST
		ErrorsOnCrates.clear();
		BukkitVersion = 0; // BUKKIT VERSION
		PlayersOpeningCrate.clear();
		PlayersForCommandBlock.clear();
		GuaranteedCrateRewards.clear();
		GuaranteedCrateRewardsItems.clear();
		RightClickMode = false;
		CheckCordinatesMode.clear();
		asyncTasks.clear();
		asyncTasks2.clear();
		lowPrizesWithChances.clear();
		highPrizesWithChances.clear();
		holograms.clear();
		team = null;
		debug = false;
		lightningSilent = false;
		// Calls clear() on the current list; the field gets a new list from the file a few lines
		// further down.
		PyramidMysteryItemNames.clear();
		PyramidMysteryItems.clear();
		// Back to its default until How_Far_Shown_Animation is read again below.
		howFarShownPackets = 50;
		this.messages.clear();
		this.messagesList.clear();
		defaultConfig.clear();
		sounds.clear();
		soundsVolumes.clear();

		// The handles are dropped and rebuilt. Three of them are built with a different last
		// constructor flag than in onEnable.
		Messages = null;
		MysteryItems = null;
		SoundConfig = null;
		LocationConfig = null;
		VirtualKeysConfig = null;

		if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null && this.isUsingPlaceholderAPI() == false) {
			this.placeHolderAPIHandler = new PlaceHolderAPIHandler(this);
			this.placeHolderAPIHandler.register();
		}

		MysteryItems = new FileHandler(this, "mysteryItems.yml", true, true);
		Messages = new FileHandler(this, "messages.yml", true, true);
		SoundConfig = new FileHandler(this, "sounds.yml", true, false);
		LocationConfig = new FileHandler(this, "locations.yml", true, false);
		VirtualKeysConfig = new FileHandler(this, "virtualKeys.yml", true, false);

		MysteryItems.saveDefaults();
		Messages.saveDefaults();
		SoundConfig.saveDefaults();
		LocationConfig.saveDefaults();
		VirtualKeysConfig.saveDefaults();
		// Runs while crateHandler still holds the old crates, so their preview holograms and
		// dropped items are hidden from every online player before the registry is replaced.
		this.clearCrateDroppedItemPreview();


		// Rereads config.yml so edited values reach setDefaultConfig.
		reloadConfig();
		saveDefaultConfig();

		// New registries replace the old ones, and registerCrateInfo below registers crates and
		// pouches again from their files.
		crateHandler = new CrateHandler();
		pouchHandler = new PouchHandler();
		locationHandler = new LocationHandler();
		this.setMessages();
		this.setDefaultConfig();
		this.setSounds();

		// Same unboxing as in onEnable; setDefaultConfig has just stored these keys.
		debug = (Boolean) defaultConfig.get("Debug_Mode");
		lightningSilent = (Boolean) defaultConfig.get("Lightning_silent");
		PyramidMysteryItemNames = MysteryItems.getStringList("Pyramid_Mystery_Item_Names");
		howFarShownPackets = this.getConfig().getInt("How_Far_Shown_Animation");

		// CRATES SEGMENT -STARTS-
		this.generatePyramidMysteryItems();
		// Mystery items, bundled files and the crate registry load in the same order as in
		// onEnable.
		this.firstLoadCrates();
		this.firstLoadPouches();
		this.registerCrateInfo();
		// CRATES SEGMENT -ENDS-

		// KEYS SEGMENT ---STARTS---
		if ((Boolean)defaultConfig.get("VirtualKeys_Enabled")){
			// Loads virtual keys back from disk after CrateNames has been refilled.
			this.setIds();
		}
		// A new command object is built and registered. Here the registration uses the label of a
		// newly built MCrateCommand as its fallback prefix instead of main_command.
		PluginCommand mcrateCmd = createPluginCommand((String) defaultConfig.get("main_command"));

		if (mcrateCmd != null) {
			mcrateCmd.setUsage("/<command>").setDescription((String) defaultConfig.get("main_command") + " help");

			// registers the main command in the server's command map
			CommandMap commandMap = null;

			try {
				final Field bukkitCommandMap = Bukkit.getServer().getClass().getDeclaredField("commandMap");
				bukkitCommandMap.setAccessible(true);

				commandMap = (CommandMap) bukkitCommandMap.get(Bukkit.getServer());
			} catch (final Exception e) {
				System.out.println(e);

			}

			if (commandMap != null) {
				commandMap.register((new MCrateCommand(this, this.handler)).getLabel(), mcrateCmd);
			}
		}
		mcrateCmd.setExecutor(new MCrateCommand(this, handler));
		mcrateCmd.setTabCompleter(new ConstructTabComplete());

		// CALCULATES BUKKIT VERSION
		String Bukkitversion = null;
		// Becomes false only when splitting the version string throws, and BukkitVersion then
		// falls back to 8.
		boolean isSpigot = true;

		try {
			Bukkitversion = Bukkit.getBukkitVersion().split("\\.")[1];
		} catch (final Exception e) {
			isSpigot = false;
		}

		if (isSpigot) {

			String Version = "";
			// Same parse as in onEnable: the characters up to the first '-' of the second
			// dot-separated part, so "8-R0" gives 8.
			for (int o = 0; o < Bukkitversion.length(); o++) {
				if ((Bukkitversion.charAt(o) + "").equalsIgnoreCase("-")) {
					break;
				} else {
					Version += Bukkitversion.charAt(o); // stops at the build suffix
				}
			}
			BukkitVersion = Integer.valueOf(Version);

		} else {
			BukkitVersion = 8;
		}


		//init craftbukkit reflection
		new ReflectionUtilities();

		//force disable team collision
		new BukkitRunnable() {
			@Override
			public void run() {
				// check if the team already exists
				if (!Bukkit.getScoreboardManager().getMainScoreboard().getTeams().stream()
						.anyMatch(team -> team.getName().equalsIgnoreCase("ACdontTouch")))  {

					// Only the 1.13-style team command is issued here, while onEnable picks the
					// older scoreboard syntax on earlier versions.
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "team add ACdontTouch"); // add team

					Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
							"team modify ACdontTouch collisionRule never"); // disable collisions for the team
				}

				// entities in this team don't collide
				team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam("ACdontTouch"); // gets the given team
				// from the command
			}
		}.runTaskLater(this, 5L);

		// Rescheduled with runTaskTimer, so from now on key holograms update on the main thread
		// every second.
		this.bukkitTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
			MonthlyCrate.this.updateKeyHolograms();
		}, 20L, 20L);
	}

	/**
	 * PluginCommand's constructor is not public, so it is opened through reflection and given this
	 * plugin as owner. Any reflection failure is printed and returns null.
	 */
	private PluginCommand createPluginCommand(@Nonnull String name) {
		try {
			Constructor<PluginCommand> constructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
			constructor.setAccessible(true);
			return constructor.newInstance(name, this);
		} catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Periodic save of virtual keys, run every minute and by reload. It loops over a copy of the
	 * player data values taken at the start. For each player with keys to save, each crate's count
	 * is written to virtualKeys.<id>.<crate>, and a count of 0 or less removes that path. Example:
	 * counts Galaxy 3 and Display 0 store Galaxy: 3 and delete the Display entry. The file is
	 * written once, at the end.
	 */
	public void updateKeyConfigInfo() {
		if (defaultConfig.containsKey("VirtualKeys_Enabled")) {
			if ((Boolean) defaultConfig.get("VirtualKeys_Enabled")) {
				Collection<PlayerData> values = playerDataManager.getPlayerDataSet().values();
				List<PlayerData> cloned = new ArrayList<>(values);
				for (PlayerData playerData : cloned) {
					if (playerData.hasKeysToSave()) {
						for (String crateId : playerData.getKeyData().keySet()) {
							int amount = playerData.getKeyAmount(crateId);
							if (amount > 0) {
								VirtualKeysConfig.set("virtualKeys." + playerData.getId() + "." + crateId, amount);
							} else {
								VirtualKeysConfig.set("virtualKeys." + playerData.getId() + "." + crateId, null);
							}
						}
					}
				}
				VirtualKeysConfig.save();
			}
		}
	}

	/**
	 * Shutdown save. Unlike updateKeyConfigInfo, a player with nothing to save has their whole
	 * virtualKeys.<id> section deleted instead of being skipped.
	 */
	public void updateKeyConfigInfoForShutdown() {
		if (defaultConfig.containsKey("VirtualKeys_Enabled")) {
			if ((Boolean) defaultConfig.get("VirtualKeys_Enabled")) {
				Collection<PlayerData> values = playerDataManager.getPlayerDataSet().values();
				List<PlayerData> cloned = new ArrayList<>(values);
				for (PlayerData playerData : cloned) {
					if (!playerData.hasKeysToSave()) {
						VirtualKeysConfig.set("virtualKeys." + playerData.getId().toString(), null);
					} else {
						for (String crateId : playerData.getKeyData().keySet()) {
							if (playerData.getKeyAmount(crateId) > 0) {
								VirtualKeysConfig.set("virtualKeys." + playerData.getId().toString() + "." + crateId, playerData.getKeyAmount(crateId));
							} else {
								VirtualKeysConfig.set("virtualKeys." + playerData.getId().toString() + "." + crateId, null);
							}
						}
					}
				}
				VirtualKeysConfig.save();
			}
		}
	}

	// MESSAGES SEGMENT -STARTS-
	public void setMessages() {
		// Recreates the messages file handle when this method is reached while it is unset.
		if (MonthlyCrate.Messages == null) {
			MonthlyCrate.Messages = new FileHandler(this, "messages.yml", true, true);
		}

		// Blacklisted_Permissions is the only key stored conditionally. All the others are stored
		// even when absent and are then turned into empty strings by the loop at the end.
		if (MonthlyCrate.Messages.isSet("Blacklisted_Permissions")
				|| MonthlyCrate.Messages.contains("Blacklisted_Permissions")) {
			this.messages.put("Blacklisted_Permissions",
					MonthlyCrate.Messages.get().getString("Blacklisted_Permissions"));
		}

		this.messages.put("Player_Gets_MCrate_Message",
				MonthlyCrate.Messages.get().getString("Player_Gets_MCrate_Message"));
		this.messages.put("Player_Executes_Crate_Command_Message",
				MonthlyCrate.Messages.get().getString("Player_Executes_Crate_Command_Message"));
		this.messages.put("Player_Gets_Pouch_Message",
				MonthlyCrate.Messages.get().getString("Player_Gets_Pouch_Message"));
		this.messages.put("alt_message", MonthlyCrate.Messages.getString("alt_message"));
		this.messages.put("MonthlyCrate_Global_Limit_Message",
				MonthlyCrate.Messages.getString("MonthlyCrate_Global_Limit_Message"));
		this.messages.put("MonthlyCrate_Global_Pouch_Limit_Message",
				MonthlyCrate.Messages.getString("MonthlyCrate_Global_Pouch_Limit_Message"));
		this.messages.put("MonthlyCrate_Player_Limit_Message",
				MonthlyCrate.Messages.getString("MonthlyCrate_Player_Limit_Message"));
		this.messages.put("Crate_Radius_Message", MonthlyCrate.Messages.getString("Crate_Radius_Message"));
		this.messages.put("Crate_Placed_At_Wrong_Location",
				MonthlyCrate.Messages.getString("Crate_Placed_At_Wrong_Location"));
		this.messages.put("Pouch_Placed_At_Wrong_Location",
				MonthlyCrate.Messages.getString("Pouch_Placed_At_Wrong_Location"));
		this.messages.put("BlockedCommandMessage", MonthlyCrate.Messages.getString("BlockedCommandMessage"));
		this.messages.put("Pouch_Radius_Message", MonthlyCrate.Messages.getString("Pouch_Radius_Message"));
		this.messages.put("Reload_Message", MonthlyCrate.Messages.getString("Reload_Message"));
		this.messages.put("No_Permission", MonthlyCrate.Messages.getString("No_Permission"));
		this.messages.put("No_Key_To_Open_Crate", MonthlyCrate.Messages.getString("No_Key_To_Open_Crate"));
		this.messages.put("Already_Opening_A_Crate", MonthlyCrate.Messages.getString("Already_Opening_A_Crate"));
		this.messages.put("Player_Gets_Key_Message", MonthlyCrate.Messages.getString("Player_Gets_Key_Message"));
		this.messages.put("Player_RightClick_Air",
				MonthlyCrate.Messages.getString("Player_RightClick_Air"));
		// The two help texts are lists, so they go to messagesList instead.
		this.messagesList.put("Help_Command", MonthlyCrate.Messages.getStringList("Help_Command"));
		this.messagesList.put("Help_Command2", MonthlyCrate.Messages.getStringList("Help_Command2"));

		this.messages.put("Max_Inventory_Reached_Message",
				MonthlyCrate.Messages.getString("Max_Inventory_Reached_Message"));

		this.messages.put("Player_Gets_Virtualkey_Message",
				MonthlyCrate.Messages.getString("Player_Gets_Virtualkey_Message"));

		this.messages.put("Gifted_Keys", MonthlyCrate.Messages.getString("Gifted_Keys"));
		this.messages.put("Gifted_Keys_Received", MonthlyCrate.Messages.getString("Gifted_Keys_Received"));
		this.messages.put("Gift_Keys_Only_Players", MonthlyCrate.Messages.getString("Gift_Keys_Only_Players"));
		this.messages.put("Virtualkey_Withdraw", MonthlyCrate.Messages.getString("Virtualkey_Withdraw"));
		this.messages.put("Not_Enough_Keys", MonthlyCrate.Messages.getString("Not_Enough_Keys"));
		this.messages.put("Took_Too_Long_To_Reroll", MonthlyCrate.Messages.getString("Took_Too_Long_To_Reroll"));
		this.messages.put("Crate_Is_Already_Being_Opened",
				MonthlyCrate.Messages.getString("Crate_Is_Already_Being_Opened"));

		this.messages.put("No_Perm_Open_Crate", MonthlyCrate.Messages.getString("No_Perm_Open_Crate"));
		this.messages.put("Virtual_Key_Balance", MonthlyCrate.Messages.getString("Virtual_Key_Balance"));

		this.messages.put("Toggle_Messages_Message", MonthlyCrate.Messages.getString("Toggle_Messages_Message"));
		this.messages.put("Incorrect_Arguments", MonthlyCrate.Messages.getString("Incorrect_Arguments"));

		this.messages.put("Virtualkey_Gift_Failed", MonthlyCrate.Messages.getString("Virtualkey_Gift_Failed"));

		this.messages.put("Not_Enough_Keys_Gift", MonthlyCrate.Messages.getString("Not_Enough_Keys_Gift"));

		this.messages.put("Given_Virtualkeys", MonthlyCrate.Messages.getString("Given_Virtualkeys"));
		this.messages.put("Given_Keys", MonthlyCrate.Messages.getString("Given_Keys"));
		this.messages.put("Virtualkeys_Set", MonthlyCrate.Messages.getString("Virtualkeys_Set"));
		this.messages.put("No_VKeys_Found", MonthlyCrate.Messages.getString("No_VKeys_Found"));
		this.messages.put("Look_Away_Wall", MonthlyCrate.Messages.getString("Look_Away_Wall"));

		// Any key whose lookup returned null gets an empty string, so callers of getMessages()
		// never receive null for these keys. Replacing the value of an existing key is not a
		// structural change to a HashMap, so this does not break the iteration over the keys.
		for (final String message : this.messages.keySet()) {
			if (this.messages.get(message) == null) {
				this.messages.put(message, "");
			}
		}
	}

    /**
     * Each entry takes the config.yml value when the key is present and otherwise the default
     * shown. The getter used fixes the stored type, so readers must cast to that same type.
     * Crate_Radius, for instance, is always a Double: a file value of 5 comes back from getDouble
     * as 5.0.
     */
    public void setDefaultConfig() {
        defaultConfig.put("Max_Players_Per_Animation", getConfig().contains("Max_Players_Per_Animation") ? getConfig().getInt("Max_Players_Per_Animation") : 50);
        defaultConfig.put("Round_Lightning", getConfig().contains("Round_Lightning") ? getConfig().getBoolean("Round_Lightning") : true);
        defaultConfig.put("Spinning_Lightning", getConfig().contains("Spinning_Lightning") ? getConfig().getBoolean("Spinning_Lightning") : true);
        defaultConfig.put("Lightning_silent", getConfig().contains("Lightning_silent") ? getConfig().getBoolean("Lightning_silent") : false);
        // Also names the registered command and appears in the errors hint that players receive.
        defaultConfig.put("main_command", getConfig().contains("main_command") ? getConfig().getString("main_command") : "ac");
        defaultConfig.put("alts_get_giveall", getConfig().contains("alts_get_giveall") ? getConfig().getBoolean("alts_get_giveall") : true);
        defaultConfig.put("MonthlyCrates_Player_Limit", getConfig().contains("MonthlyCrates_Player_Limit") ? getConfig().getInt("MonthlyCrates_Player_Limit") : 1);
        defaultConfig.put("MonthlyCrates_Global_Limit", getConfig().contains("MonthlyCrates_Global_Limit") ? getConfig().getInt("MonthlyCrates_Global_Limit") : 50);
        defaultConfig.put("MonthlyCrates_Global_Pouch_Limit", getConfig().contains("MonthlyCrates_Global_Pouch_Limit") ? getConfig().getInt("MonthlyCrates_Global_Pouch_Limit") : 50);
        // GetRadius and GetPouchRadius unbox these two with (double) casts, which works because
        // getDouble or the literal default stored a Double.
        defaultConfig.put("Crate_Radius", getConfig().contains("Crate_Radius") ? getConfig().getDouble("Crate_Radius") : 10.0);
        defaultConfig.put("Pouch_Radius", getConfig().contains("Pouch_Radius") ? getConfig().getDouble("Pouch_Radius") : 2.0);
        defaultConfig.put("Display_Animation_Lenght", getConfig().contains("Display_Animation_Lenght") ? getConfig().getDouble("Display_Animation_Lenght") : 14.0);
        defaultConfig.put("Display_Animation_Item_Change", getConfig().contains("Display_Animation_Item_Change") ? getConfig().getDouble("Display_Animation_Item_Change") : 3.0);
        defaultConfig.put("Display_Animation_Water_Drops", getConfig().contains("Display_Animation_Water_Drops") ? getConfig().getBoolean("Display_Animation_Water_Drops") : true);
        defaultConfig.put("Display_Animation_Lava_Drops", getConfig().contains("Display_Animation_Lava_Drops") ? getConfig().getBoolean("Display_Animation_Lava_Drops") : false);
        defaultConfig.put("Display_Animation_Villager_Particle", getConfig().contains("Display_Animation_Villager_Particle") ? getConfig().getBoolean("Display_Animation_Villager_Particle") : true);
        defaultConfig.put("PouchEnding", getConfig().contains("PouchEnding") ? getConfig().getString("PouchEnding") : "Lightning");
        defaultConfig.put("Item_Change_Particle_Round", getConfig().contains("Item_Change_Particle_Round") ? getConfig().getString("Item_Change_Particle_Round") : "Instant_Spell");
        // openCrate casts this to Double and uses it as the Round height. The animation origin is
        // raised by this value minus 3, so the default 3.0 keeps the origin at the crate's height.
        defaultConfig.put("Round_How_High", getConfig().contains("Round_How_High") ? getConfig().getDouble("Round_How_High") : 3.0);
        defaultConfig.put("Round2_Animation_Lenght", getConfig().contains("Round2_Animation_Lenght") ? getConfig().getDouble("Round2_Animation_Lenght") : 12.0);
        defaultConfig.put("Round2_Animation_Lightning", getConfig().contains("Round2_Animation_Lightning") ? getConfig().getBoolean("Round2_Animation_Lightning") : true);
        defaultConfig.put("Round2_Animation_Speed", getConfig().contains("Round2_Animation_Speed") ? getConfig().getDouble("Round2_Animation_Speed") : 3.0);
        defaultConfig.put("Round_Animation_Speed", getConfig().contains("Round_Animation_Speed") ? getConfig().getDouble("Round_Animation_Speed") : 3.0);
        defaultConfig.put("Round_Animation_Lenght", getConfig().contains("Round_Animation_Lenght") ? getConfig().getDouble("Round_Animation_Lenght") : 8.0);
        defaultConfig.put("Cosmic_Animation_Speed", getConfig().contains("Cosmic_Animation_Speed") ? getConfig().getDouble("Cosmic_Animation_Speed") : 1.0);
        defaultConfig.put("Pouch_Spiral_Effect", getConfig().contains("Pouch_Spiral_Effect") ? getConfig().getBoolean("Pouch_Spiral_Effect") : true);
        defaultConfig.put("Give_Command_Case_Sensitive", getConfig().contains("Give_Command_Case_Sensitive") ? getConfig().getBoolean("Give_Command_Case_Sensitive") : true);
        defaultConfig.put("Guaranteed_Rewards_Shown", getConfig().contains("Guaranteed_Rewards_Shown") ? getConfig().getBoolean("Guaranteed_Rewards_Shown") : false);
        defaultConfig.put("Adventure_Mode", getConfig().contains("Adventure_Mode") ? getConfig().getBoolean("Adventure_Mode") : false);
        defaultConfig.put("Cant_Open_Creative", getConfig().contains("Cant_Open_Creative") ? getConfig().getBoolean("Cant_Open_Creative") : false);
        defaultConfig.put("Debug_Mode", getConfig().contains("Debug_Mode") ? getConfig().getBoolean("Debug_Mode") : false);
        defaultConfig.put("Contraband_Floating_Item_Animation_Speed", getConfig().contains("Contraband_Floating_Item_Animation_Speed") ? getConfig().getDouble("Contraband_Floating_Item_Animation_Speed") : 1.5);
        defaultConfig.put("Contraband_Floating_Items_Time", getConfig().contains("Contraband_Floating_Items_Time") ? getConfig().getDouble("Contraband_Floating_Items_Time") : 2.0);
        defaultConfig.put("Contraband_Floating_Item_Spawn_Interval", getConfig().contains("Contraband_Floating_Item_Spawn_Interval") ? getConfig().getDouble("Contraband_Floating_Item_Spawn_Interval") : 0.65);
        defaultConfig.put("Contraband_Floating_Item_Disappear_Interval", getConfig().contains("Contraband_Floating_Item_Disappear_Interval") ? getConfig().getDouble("Contraband_Floating_Item_Disappear_Interval") : 0.65);
        defaultConfig.put("Contraband_Final_Items_Floating_Time", getConfig().contains("Contraband_Final_Items_Floating_Time") ? getConfig().getDouble("Contraband_Final_Items_Floating_Time") : 1.3);
        defaultConfig.put("Contraband_Won_Items_Displayed_Time", getConfig().contains("Contraband_Won_Items_Displayed_Time") ? getConfig().getDouble("Contraband_Won_Items_Displayed_Time") : 10.0);
        defaultConfig.put("Contraband_Height", getConfig().contains("Contraband_Height") ? getConfig().getDouble("Contraband_Height") : 2.0);
        defaultConfig.put("Max_Inventory_Reached", getConfig().contains("Max_Inventory_Reached") ? getConfig().getBoolean("Max_Inventory_Reached") : false);
        defaultConfig.put("Cant_Open_Seeability_Is_All", getConfig().contains("Cant_Open_Seeability_Is_All") ? getConfig().getBoolean("Cant_Open_Seeability_Is_All") : true);
        defaultConfig.put("Must_Hold_Key_In_Hand", getConfig().contains("Must_Hold_Key_In_Hand") ? getConfig().getBoolean("Must_Hold_Key_In_Hand") : false);
        defaultConfig.put("Cant_Drop_Key", getConfig().contains("Cant_Drop_Key") ? getConfig().getBoolean("Cant_Drop_Key") : false);
        // Read by MonthlyCrateHitListener.onDispatch; nothing stored it before, so no command was ever blocked.
        defaultConfig.put("BlockedCommands", getConfig().getStringList("BlockedCommands"));
        defaultConfig.put("Give_As_Virtualkey_If_Inventory_Full", getConfig().contains("Give_As_Virtualkey_If_Inventory_Full") ? getConfig().getBoolean("Give_As_Virtualkey_If_Inventory_Full") : true);
        // Controls setIds, the one-minute key save task, and the key saves in reload and
        // onDisable.
        defaultConfig.put("VirtualKeys_Enabled", getConfig().contains("VirtualKeys_Enabled") ? getConfig().getBoolean("VirtualKeys_Enabled") : true);
        defaultConfig.put("PhysicalKeys_Enabled", getConfig().contains("PhysicalKeys_Enabled") ? getConfig().getBoolean("PhysicalKeys_Enabled") : true);
        defaultConfig.put("Console_Who_Opened_Crate", getConfig().contains("Console_Who_Opened_Crate") ? getConfig().getBoolean("Console_Who_Opened_Crate") : false);
        defaultConfig.put("Console_Opened_Crate_Rewards", getConfig().contains("Console_Opened_Crate_Rewards") ? getConfig().getBoolean("Console_Opened_Crate_Rewards") : false);
    }




    /**
     * Fills sounds and soundsVolumes from sounds.yml. The animation entries go through addSound,
     * which derives the list, volume and pitch paths from the animation type. The pouch entries
     * are written out one by one because their prefix is Pouch_Sounds rather than
     * <type>_Animation_Sounds.
     */
    public void setSounds() {

        // Sound_Hearing_Distance is stored only when sounds.yml sets it.
        if (SoundConfig.isSet("Sound_Hearing_Distance")) {
            soundsVolumes.put("Sound_Hearing_Distance", SoundConfig.getInt("Sound_Hearing_Distance"));
        }


        addMultipleSounds("Round", "On_Crate_Place", "While_Spinning", "On_Lightning_Strike", "On_Item_Change", "On_Spinning_Stop", "On_Crate_Disappear");
        addMultipleSounds("Display", "On_Crate_Place","On_Item_Change", "On_Spinning_Stop", "On_Crate_Disappear");
        addMultipleSounds("Pyramid", "On_Crate_Place", "On_Lightning_Strike", "On_Flying_Stop", "On_Crate_Disappear");
        addMultipleSounds("Round2", "On_Crate_Place", "While_Spinning", "On_Lightning_Strike", "On_Spinning_Stop", "On_Crate_Disappear");
        addMultipleSounds("Cosmic", "While_Breaking", "Giant_Chest_Appears", "While_Giant_Chest_Spinning", "While_Individual_Rewards_Fly", "On_Crate_Disappear");
        // The "No" type gives the path No_Animation_Sounds.On_Crate_Open.
        addSound("No", "On_Crate_Open");
        addMultipleSounds("Contraband", "On_Crate_Place", "On_Item_Reveal", "On_Item_Disappear", "On_Final_Items_Reveal", "While_Final_Items_Spinning", "On_Crate_Disappear");
        addMultipleSounds("Breakout", "While_Breaking", "On_Crate_Disappear");
        addMultipleSounds("AirStrike", "On_Crate_Place", "On_Axe_Impact", "While_Crate_Spinning", "On_Crate_Disappear");
        addMultipleSounds("Knight", "On_Crate_Place", "On_Item_Reveal", "On_Crate_Disappear");



        sounds.put("Pouch_Sounds.On_Pouch_Place", SoundConfig.getStringList("Pouch_Sounds.On_Pouch_Place"));
        soundsVolumes.put("Pouch_Sounds.On_Pouch_Place_Volume", SoundConfig.getInt("Pouch_Sounds.On_Pouch_Place_Volume"));
        soundsVolumes.put("Pouch_Sounds.On_Pouch_Place_Pitch", SoundConfig.getInt("Pouch_Sounds.On_Pouch_Place_Pitch"));

        sounds.put("Pouch_Sounds.On_Lightning_Strike", SoundConfig.getStringList("Pouch_Sounds.On_Lightning_Strike"));
        soundsVolumes.put("Pouch_Sounds.On_Lightning_Strike_Volume", SoundConfig.getInt("Pouch_Sounds.On_Lightning_Strike_Volume"));
        soundsVolumes.put("Pouch_Sounds.On_Lightning_Strike_Pitch", SoundConfig.getInt("Pouch_Sounds.On_Lightning_Strike_Pitch"));

        sounds.put("Pouch_Sounds.On_Pouch_Disappear", SoundConfig.getStringList("Pouch_Sounds.On_Pouch_Disappear"));
        soundsVolumes.put("Pouch_Sounds.On_Pouch_Disappear_Volume", SoundConfig.getInt("Pouch_Sounds.On_Pouch_Disappear_Volume"));
        soundsVolumes.put("Pouch_Sounds.On_Pouch_Disappear_Pitch", SoundConfig.getInt("Pouch_Sounds.On_Pouch_Disappear_Pitch"));

    }

    /**
     * Example: type Round and sound On_Item_Change read Round_Animation_Sounds.On_Item_Change as a
     * list, plus Round_Animation_Sounds.On_Item_Change_Volume and
     * Round_Animation_Sounds.On_Item_Change_Pitch as integers.
     */
    public void addSound(String type, String soundName) {
        String soundPath = type + "_Animation_Sounds." + soundName;
        sounds.put(soundPath, SoundConfig.getStringList(soundPath));
        soundsVolumes.put(soundPath + "_Volume", SoundConfig.getInt(soundPath + "_Volume"));
        soundsVolumes.put(soundPath + "_Pitch", SoundConfig.getInt(soundPath + "_Pitch"));
    }

    /**
     * Calls addSound once for each given sound name of one animation type.
     */
    public void addMultipleSounds(String type, String... soundNames) {
        for (String soundName : soundNames) {
            addSound(type, soundName);
        }
    }


    public boolean isUsingPlaceholderAPI() {
        return placeHolderAPIHandler != null;
    }


    /**
     * Writes the defaults of every bundled crate and pouch file into the Crates and Pouches
     * subfolders, then runs both legacy converters. Unlike firstLoadCrates and firstLoadPouches,
     * it does not check first whether the folders exist.
     */
    public void firstLoadFiles() {
        String[] crates = new String[]{"DisplayCrate", "PyramidCrate", "RoundCrate", "Round2Crate", "CosmicCrate", "ContrabandCrate", "InstantCrate", "RoundCrateParticles", "AirStrike", "Breakout", "Knight", "MeteorShower", "Minion", "Quick", "Reveal", "Split", "YinYang"};
        String[] pouches = new String[]{"MoneyPouch", "DiamondPouch", "ExpPouch"};
        for (String crateName : crates)
            new FileHandler(this, crateName + ".yml", "Crates/", true, true, false).saveDefaults();
        for (String pouchName : pouches)
            new FileHandler(this, pouchName + ".yml", "Pouches/", true, true, false).saveDefaults();
        convertConfigToUpdatedFile();
        convertPouchesToUpdatedFile();
    }

    /**
     * Only acts on a first run: any entry in the data folder named Crates, in any case, makes it
     * return before writing or converting anything. Otherwise every bundled crate file is copied
     * out, and saveResource with false does not overwrite existing files.
     */
    public void firstLoadCrates() {
        File[] files = getDataFolder().listFiles();
        for (File file : files)
            if (file.getName().equalsIgnoreCase("Crates"))
                return;
        saveResource("Crates/DisplayCrate.yml", false);
        saveResource("Crates/PyramidCrate.yml", false);
        saveResource("Crates/RoundCrate.yml", false);
        saveResource("Crates/Round2Crate.yml", false);
        saveResource("Crates/CosmicCrate.yml", false);
        saveResource("Crates/ContrabandCrate.yml", false);
        saveResource("Crates/InstantCrate.yml", false);
        saveResource("Crates/RoundCrateParticles.yml", false);
        saveResource("Crates/AirStrike.yml", false);
        saveResource("Crates/Breakout.yml", false);
        saveResource("Crates/Knight.yml", false);
        saveResource("Crates/MeteorShower.yml", false);
        saveResource("Crates/Minion.yml", false);
        saveResource("Crates/Quick.yml", false);
        saveResource("Crates/Reveal.yml", false);
        saveResource("Crates/Split.yml", false);
        saveResource("Crates/YinYang.yml", false);
        // Legacy crates are converted only on this first-run path, after the bundled files exist.
        convertConfigToUpdatedFile();
    }

    /**
     * Same first-run rule for the Pouches folder. The legacy pouch conversion needs PouchConfig,
     * which setPouchFile set earlier in onEnable.
     */
    public void firstLoadPouches() {
        File[] files = getDataFolder().listFiles();
        for (File file : files)
            if (file.getName().equalsIgnoreCase("Pouches"))
                return;
        saveResource("Pouches/MoneyPouch.yml", false);
        saveResource("Pouches/DiamondPouch.yml", false);
        saveResource("Pouches/ExpPouch.yml", false);
        convertPouchesToUpdatedFile();
    }

    /**
     * Reads the Crates and Pouches folders and locations.yml into the registries. A crate is
     * registered only if its file has an Animation key, while pouches have no such check. Each
     * file name without .yml becomes the registry name, so Galaxy.yml registers Galaxy. Placed
     * locations are then attached to their crates. Both folders must exist, because listFiles
     * returns null for a directory that is not there.
     */
    public static void registerCrateInfo() {

        /**
         * Add Crates
         */


        for (File file : new File(getInstance().getDataFolder() + "/Crates").listFiles()) {

            SimpleConfig cf = new SimpleConfig("Crates/" + file.getName(), false, false);
            if (cf.contains("Animation")) {

                // The name goes into CrateNames, the crate handler and the Crates item map, so all
                // three lookups see the same names.
                CrateNames.add(file.getName().replace(".yml", ""));

                Crate cr = new Crate(file.getName().replace(".yml", ""), cf, instance);
                MonthlyCrate.getCratesHandler().addCrate(cr);
                Crates.put(file.getName().replace(".yml", ""), cr.getCrateItem().getItem());
            } else {
                // A crate file without Animation is only reported in Errors; it is not registered.
                Errors.add("The file'" + file.getName() + "' in the Crates folder doesn't contain the Animation value and thus has been ");
            }
        }

        /**
         * Add Pouches
         */
        for (File file : new File(getInstance().getDataFolder() + "/Pouches").listFiles()) {
            PoucheNames.add(file.getName().replace(".yml", ""));
            Pouch p = new Pouch(file.getName().replace(".yml", ""), new SimpleConfig("Pouches/" + file.getName(), false, false), instance);
            MonthlyCrate.getPouchHandler().addPouch(p);
            Pouches.put(file.getName().replace(".yml", ""), p.getPouch().getItem());
        }


        // Each entry is a comma-separated list of key=value pairs, such as
        // x=10.5,y=64.0,z=-3.0,world=world,crate=Galaxy. Unknown keys are ignored and a coordinate
        // that is not given stays 0. A known key with no '=' value throws
        // ArrayIndexOutOfBoundsException, which nothing here catches.
        List<String> locations = new ArrayList<>(LocationConfig.getStringList("locations"));
        // Entries naming an unregistered crate are collected here and removed from the file at the
        // end.
        List<String> unfoundLocations = new ArrayList<>();
        for (String crateloc : locations) {

            double x = 0;
            double y = 0;
            double z = 0;
            String world = null;
            String crateName = null;

            for (String wholeLocationInfo : crateloc.split(",")) {
                String[] splitWholeInfo = wholeLocationInfo.split("=");
                switch (splitWholeInfo[0]) {
                    case "x":
                        x = Double.parseDouble(splitWholeInfo[1]);
                        break;
                    case "y":
                        y = Double.parseDouble(splitWholeInfo[1]);
                        break;
                    case "z":
                        z = Double.parseDouble(splitWholeInfo[1]);
                        break;
                    case "crate":
                        crateName = splitWholeInfo[1];
                        break;
                    case "world":
                        world = splitWholeInfo[1];
                        break;
                }

            }

            Crate crate = getCratesHandler().getCrate(crateName);
            if(crate == null) {
                unfoundLocations.add(crateloc);
                continue;
            }
            // A world that is not loaded is loaded or created by name through WorldCreator. If it
            // still cannot be found, a warning is logged and the entry is skipped, but it stays in
            // the file.
            boolean hasWorldLoaded = false;
            for (World w : Bukkit.getWorlds()) {
                if (w.getName().equals(world)) {
                    hasWorldLoaded = true;
                }
            }
            if (hasWorldLoaded == false) {
                try {
                    getInstance().getServer().createWorld(new WorldCreator(world));
                    for (World w : Bukkit.getWorlds()) {
                        if (w.getName().equals(world)) {
                            hasWorldLoaded = true;
                        }
                    }
                } catch (Exception e) {
                }
                if (hasWorldLoaded == false) {
                    getInstance().getLogger().warning("Crate World was not found (" + world + ")");
                    continue;
                }

            }

            // The location uses the loaded world and the parsed coordinates. It joins the crate's
            // placed locations, and the location handler keeps the raw entry string.
            Location loc = new Location(Bukkit.getWorld(world), x, y, z);
            crate.getPlacedLocations().add(loc);
            getLocationHandler().addLocation(new LocationConfigInfo(crateloc));


        }

        locations.removeAll(unfoundLocations);

        // Writes the list back without the unregistered-crate entries and saves the file.
        LocationConfig.set("locations", locations);
        LocationConfig.save();
    }

    /**
     * Loads stored virtual keys into player data. Player ids are the direct children of
     * virtualKeys, and collecting stops at the first id that contains a dot. Only crates in
     * CrateNames are read, so this must follow registerCrateInfo. A stored count of 0 is deleted
     * from the file instead of being loaded, and counts for crates that are no longer registered
     * are left untouched. The file is saved once, at the end.
     */
    public void setIds() {
        List<String> names = new ArrayList<>();
        if (VirtualKeysConfig.isSet("virtualKeys") || VirtualKeysConfig.contains("virtualKeys")) {
            for (String name : VirtualKeysConfig.getConfigurationSection("virtualKeys").getKeys(false)) {
                if (name.contains(".")) break;
                names.add(name);
            }
        } else return;
        for (String playerName : names) {
            PlayerData playerData = playerDataManager.getPlayerData(playerName);
            for (String crateName : CrateNames) {
                if (VirtualKeysConfig.getConfigurationSection("virtualKeys." + playerName).getKeys(false).contains(crateName)) {
                    int amount = VirtualKeysConfig.getInt("virtualKeys." + playerName + "." + crateName);
                    if (amount == 0) {
                        VirtualKeysConfig.set("virtualKeys." + playerName + "." + crateName, null);
                        continue;
                    }
                    playerData.setKeyAmount(crateName,amount);
                }
            }
        }

        VirtualKeysConfig.save();
    }


    /**
     * Looks in the parent of the data folder, which in the standard layout is the plugins
     * directory, for a folder named AdvancedMonthlyCrates in any case. Inside the first such
     * folder it looks for pouches.yml. PouchConfig gets a handle only when that file is found and
     * otherwise keeps its current value.
     */
    public void setPouchFile() {
        File file = null;
        for (File folder : MonthlyCrate.getInstance().getDataFolder().getParentFile().listFiles()) {
            if (folder.getName().equalsIgnoreCase("AdvancedMonthlyCrates")) {
                for (File f : folder.listFiles()) {
                    if (f.getName().equalsIgnoreCase("pouches.yml")) {
                        file = f;
                        break;
                    }
                }
                break;
            }
        }
        if (file == null) return;
        PouchConfig = new FileHandler(this, file, true, true);
    }

    /**
     * Converts crates from a sibling AdvancedMonthlyCrates/config.yml into one file per crate
     * under Crates/. Keys are copied only when set, with these renames: Item becomes Material, and
     * a prize's Enchanted becomes Glow. Crates named like a bundled crate are skipped, so a legacy
     * RoundCrate never overwrites the bundled file.
     */
    public void convertConfigToUpdatedFile() {
        File file = null;
        for (File folder : MonthlyCrate.getInstance().getDataFolder().getParentFile().listFiles()) {
            if (folder.getName().equalsIgnoreCase("AdvancedMonthlyCrates")) {
                for (File f : folder.listFiles()) {
                    if (f.getName().equalsIgnoreCase("config.yml")) {
                        file = f;
                        break;
                    }
                }
                break;
            }
        }
        if (file == null) return;
        SimpleConfig config = new SimpleConfig(file);
        List<String> crateNames = new ArrayList<>();
        // Crate names are the direct children of Crates; the scan stops at the first name that
        // contains a dot.
        if (config.contains("Crates") && config.getConfigurationSection("Crates") != null && config.getConfigurationSection("Crates").getKeys(false) != null) {
            for (String crate : config.getConfigurationSection("Crates").getKeys(false)) {
                if (crate.contains(".")) break;
                crateNames.add(crate);
            }
        }
        for (String crateName : crateNames) {
            // Names are compared exactly, including case.
            List<String> oldCratesList = new LinkedList<>(Arrays.asList("ContrabandCrate", "CosmicCrate", "DisplayCrate", "InstantCrate", "PyramidCrate", "Round2Crate", "RoundCrate", "AirStrike", "Breakout", "Knight", "MeteorShower", "Minion", "Quick", "Reveal", "Split", "YinYang"));
            System.out.println("Converting crate " + crateName + " from AdvancedMonthlyCrates folder to AdvancedCrates/Crates folder");
            if (oldCratesList.contains(crateName)) {
                System.out.println("Conversion of crate " + crateName + " cancelled as a crate with that name already exists.");
                continue;
            }
            List<String> prizeSlots = new ArrayList<>();
            // Every legacy crate needs a Prizes section, because the result of
            // getConfigurationSection is used here without a null check. BestPrizes and
            // GuaranteedPrizes are optional.
            for (String prize : config.getConfigurationSection("Crates." + crateName + ".Prizes").getKeys(false)) {
                if (prize.contains(".")) break;
                prizeSlots.add(prize);
            }
            List<String> bestPrizeSlots = new ArrayList<>();
            if (config.isSet("Crates." + crateName + ".BestPrizes")) {
                for (String prize : config.getConfigurationSection("Crates." + crateName + ".BestPrizes").getKeys(false)) {
                    if (prize.contains(".")) break;
                    bestPrizeSlots.add(prize);
                }
            }
            List<String> guarPrizeSlots = new ArrayList<>();
            if (config.isSet("Crates." + crateName + ".GuaranteedPrizes")) {
                for (String prize : config.getConfigurationSection("Crates." + crateName + ".GuaranteedPrizes").getKeys(false)) {
                    if (prize.contains(".")) break;
                    guarPrizeSlots.add(prize);
                }
            }
            SimpleConfig crateFile = new SimpleConfig("Crates/" + crateName + ".yml", false, false);
            if (config.isSet("Crates." + crateName + ".Animation")) crateFile.set("Animation", config.getString("Crates." + crateName + ".Animation"));
            if (config.isSet("Crates." + crateName + ".Item")) crateFile.set("Material", config.getString("Crates." + crateName + ".Item"));
            if (config.isSet("Crates." + crateName + ".DisplayStand")) crateFile.set("DisplayStand", config.getString("Crates." + crateName + ".DisplayStand"));
            // OnlyPlacable takes precedence over OnlyPlaceable: its value is stored under
            // OnlyPlaceable and any OnlyPlacable key in the target is removed. OnlyPlaceable is
            // copied only when OnlyPlacable is absent.
            if (config.isSet("Crates." + crateName + ".OnlyPlacable")) {
                crateFile.set("OnlyPlacable", null);
                crateFile.set("OnlyPlaceable", config.getBoolean("Crates." + crateName + ".OnlyPlacable"));
            }
            else if (config.isSet("Crates." + crateName + ".OnlyPlaceable")) crateFile.set("OnlyPlaceable", config.getBoolean("Crates." + crateName + ".OnlyPlaceable"));
            if (config.isSet("Crates." + crateName + ".RewardsDontRepeat")) crateFile.set("RewardsDontRepeat", config.getBoolean("Crates." + crateName + ".RewardsDontRepeat"));
            if (config.isSet("Crates." + crateName + ".Enchanted")) crateFile.set("Enchanted", config.getBoolean("Crates." + crateName + ".Enchanted"));
            if (config.isSet("Crates." + crateName + ".MysteryItems")) crateFile.set("MysteryItems", config.getBoolean("Crates." + crateName + ".MysteryItems"));
            if (config.isSet("Crates." + crateName + ".Name")) crateFile.set("Name", config.getString("Crates." + crateName + ".Name"));
            if (config.isSet("Crates." + crateName + ".CommandOnCratePlace")) crateFile.set("CommandOnCratePlace", config.getStringList("Crates." + crateName + ".CommandOnCratePlace"));
            if (config.isSet("Crates." + crateName + ".MessagesToPlayer")) crateFile.set("MessagesToPlayer", config.getStringList("Crates." + crateName + ".MessagesToPlayer"));
            if (config.isSet("Crates." + crateName + ".RewardHologram")) crateFile.set("RewardHologram", config.getStringList("Crates." + crateName + ".RewardHologram"));
            if (config.isSet("Crates." + crateName + ".Final_Message")) crateFile.set("Final_Message", config.getStringList("Crates." + crateName + ".Final_Message"));
            if (config.isSet("Crates." + crateName + ".Size")) crateFile.set("Size", config.getInt("Crates." + crateName + ".Size"));
            if (config.isSet("Crates." + crateName + ".Radius")) crateFile.set("Radius", config.getInt("Crates." + crateName + ".Radius"));
            if (config.isSet("Crates." + crateName + ".PrizeSize")) crateFile.set("PrizeSize", config.getInt("Crates." + crateName + ".PrizeSize"));
            if (config.isSet("Crates." + crateName + ".Lores")) crateFile.set("Lores", config.getStringList("Crates." + crateName + ".Lores"));
            for (String rang : prizeSlots) {
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Item")) crateFile.set("Prizes." + rang + ".Material", config.getString("Crates." + crateName + ".Prizes." + rang + ".Item"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Base64Texture")) crateFile.set("Prizes." + rang + ".Base64Texture", config.getString("Crates." + crateName + ".Prizes." + rang + ".Base64Texture"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".CustomModelData")) crateFile.set("Prizes." + rang + ".CustomModelData", config.getInt("Crates." + crateName + ".Prizes." + rang + ".CustomModelData"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Enchanted")) crateFile.set("Prizes." + rang + ".Glow", config.getBoolean("Crates." + crateName + ".Prizes." + rang + ".Enchanted"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Name")) crateFile.set("Prizes." + rang + ".Name", config.getString("Crates." + crateName + ".Prizes." + rang + ".Name"));
                // Every converted prize gets empty Enchantments, Lores and NBTtags lists and
                // GiveConfiguratedItem set to false, and Commands falls back to an empty list, so
                // the new file always contains these keys.
                crateFile.set("Prizes." + rang + ".Enchantments", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".Lores", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".NBTtags", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".GiveConfiguratedItem", false);
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Permission")) crateFile.set("Prizes." + rang + ".Permission", config.getString("Crates." + crateName + ".Prizes." + rang + ".Permission"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Damage")) crateFile.set("Prizes." + rang + ".Damage", config.getInt("Crates." + crateName + ".Prizes." + rang + ".Damage"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Amount")) crateFile.set("Prizes." + rang + ".Amount", config.getInt("Crates." + crateName + ".Prizes." + rang + ".Amount"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".RandomNumberMin")) crateFile.set("Prizes." + rang + ".RandomNumberMin", config.getLong("Crates." + crateName + ".Prizes." + rang + ".RandomNumberMin"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".RandomNumberMax")) crateFile.set("Prizes." + rang + ".RandomNumberMax", config.getLong("Crates." + crateName + ".Prizes." + rang + ".RandomNumberMax"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Commands")) crateFile.set("Prizes." + rang + ".Commands", config.getStringList("Crates." + crateName + ".Prizes." + rang + ".Commands"));
                else crateFile.set("Prizes." + rang + ".Commands", new ArrayList<>());
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".BlacklistedPerms")) crateFile.set("Prizes." + rang + ".BlacklistedPerms", config.getStringList("Crates." + crateName + ".Prizes." + rang + ".BlacklistedPerms"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".MessagesToPlayer")) crateFile.set("Prizes." + rang + ".MessagesToPlayer", config.getStringList("Crates." + crateName + ".Prizes." + rang + ".MessagesToPlayer"));
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".BroadcastMessagesToPlayers")) crateFile.set("Prizes." + rang + ".BroadcastMessagesToPlayers", config.getStringList("Crates." + crateName + ".Prizes." + rang + ".BroadcastMessagesToPlayers"));
                // Chance is copied as an int.
                if (config.isSet("Crates." + crateName + ".Prizes." + rang + ".Chance")) crateFile.set("Prizes." + rang + ".Chance", config.getInt("Crates." + crateName + ".Prizes." + rang + ".Chance"));
            }
            // Best prizes go to BestPrizes.<slot> with the same field mapping as regular prizes.
            for (String rang : bestPrizeSlots) {
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Item")) crateFile.set("BestPrizes." + rang + ".Material", config.getString("Crates." + crateName + ".BestPrizes." + rang + ".Item"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Base64Texture")) crateFile.set("BestPrizes." + rang + ".Base64Texture", config.getString("Crates." + crateName + ".BestPrizes." + rang + ".Base64Texture"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".CustomModelData")) crateFile.set("BestPrizes." + rang + ".CustomModelData", config.getInt("Crates." + crateName + ".BestPrizes." + rang + ".CustomModelData"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Enchanted")) crateFile.set("BestPrizes." + rang + ".Glow", config.getBoolean("Crates." + crateName + ".BestPrizes." + rang + ".Enchanted"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Name")) crateFile.set("BestPrizes." + rang + ".Name", config.getString("Crates." + crateName + ".BestPrizes." + rang + ".Name"));
                crateFile.set("BestPrizes." + rang + ".Enchantments", new ArrayList<>());
                crateFile.set("BestPrizes." + rang + ".Lores", new ArrayList<>());
                crateFile.set("BestPrizes." + rang + ".NBTtags", new ArrayList<>());
                crateFile.set("BestPrizes." + rang + ".GiveConfiguratedItem", false);
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Permission")) crateFile.set("BestPrizes." + rang + ".Permission", config.getString("Crates." + crateName + ".BestPrizes." + rang + ".Permission"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Damage")) crateFile.set("BestPrizes." + rang + ".Damage", config.getInt("Crates." + crateName + ".BestPrizes." + rang + ".Damage"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Amount")) crateFile.set("BestPrizes." + rang + ".Amount", config.getInt("Crates." + crateName + ".BestPrizes." + rang + ".Amount"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".RandomNumberMin")) crateFile.set("BestPrizes." + rang + ".RandomNumberMin", config.getLong("Crates." + crateName + ".BestPrizes." + rang + ".RandomNumberMin"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".RandomNumberMax")) crateFile.set("BestPrizes." + rang + ".RandomNumberMax", config.getLong("Crates." + crateName + ".BestPrizes." + rang + ".RandomNumberMax"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Commands")) crateFile.set("BestPrizes." + rang + ".Commands", config.getStringList("Crates." + crateName + ".BestPrizes." + rang + ".Commands"));
                else crateFile.set("BestPrizes." + rang + ".Commands", new ArrayList<>());
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".BlacklistedPerms")) crateFile.set("BestPrizes." + rang + ".BlacklistedPerms", config.getStringList("Crates." + crateName + ".BestPrizes." + rang + ".BlacklistedPerms"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".MessagesToPlayer")) crateFile.set("BestPrizes." + rang + ".MessagesToPlayer", config.getStringList("Crates." + crateName + ".BestPrizes." + rang + ".MessagesToPlayer"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".BroadcastMessagesToPlayers")) crateFile.set("BestPrizes." + rang + ".BroadcastMessagesToPlayers", config.getStringList("Crates." + crateName + ".BestPrizes." + rang + ".BroadcastMessagesToPlayers"));
                if (config.isSet("Crates." + crateName + ".BestPrizes." + rang + ".Chance")) crateFile.set("BestPrizes." + rang + ".Chance", config.getInt("Crates." + crateName + ".BestPrizes." + rang + ".Chance"));
            }
            // Guaranteed prizes are written into the regular prize list with zero chance
            for (String rang : guarPrizeSlots) {
                // Guaranteed prizes share the Prizes.<slot> path with regular prizes, so a
                // guaranteed slot named like a regular one writes into the same entry. An Item
                // that is not set falls back to Stone, and a Name that is not set falls back to a
                // coloured default name.
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Item")) crateFile.set("Prizes." + rang + ".Material", config.getString("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Item"));
                else crateFile.set("Prizes." + rang + ".Material", "Stone");
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Base64Texture")) crateFile.set("Prizes." + rang + ".Base64Texture", config.getString("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Base64Texture"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".CustomModelData")) crateFile.set("Prizes." + rang + ".CustomModelData", config.getInt("Crates." + crateName + ".GuaranteedPrizes." + rang + ".CustomModelData"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Enchanted")) crateFile.set("Prizes." + rang + ".Glow", config.getBoolean("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Enchanted"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Name")) crateFile.set("Prizes." + rang + ".Name", config.getString("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Name"));
                else crateFile.set("Prizes." + rang + ".Name", "&b&lGuaranteed Reward");
                crateFile.set("Prizes." + rang + ".Enchantments", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".Lores", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".NBTtags", new ArrayList<>());
                crateFile.set("Prizes." + rang + ".GiveConfiguratedItem", false);
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Permission")) crateFile.set("Prizes." + rang + ".Permission", config.getString("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Permission"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Damage")) crateFile.set("Prizes." + rang + ".Damage", config.getInt("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Damage"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Amount")) crateFile.set("Prizes." + rang + ".Amount", config.getInt("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Amount"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".RandomNumberMin")) crateFile.set("Prizes." + rang + ".RandomNumberMin", config.getLong("Crates." + crateName + ".GuaranteedPrizes." + rang + ".RandomNumberMin"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".RandomNumberMax")) crateFile.set("Prizes." + rang + ".RandomNumberMax", config.getLong("Crates." + crateName + ".GuaranteedPrizes." + rang + ".RandomNumberMax"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Commands")) crateFile.set("Prizes." + rang + ".Commands", config.getStringList("Crates." + crateName + ".GuaranteedPrizes." + rang + ".Commands"));
                else crateFile.set("Prizes." + rang + ".Commands", new ArrayList<>());
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".BlacklistedPerms")) crateFile.set("Prizes." + rang + ".BlacklistedPerms", config.getStringList("Crates." + crateName + ".GuaranteedPrizes." + rang + ".BlacklistedPerms"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".MessagesToPlayer")) crateFile.set("Prizes." + rang + ".MessagesToPlayer", config.getStringList("Crates." + crateName + ".GuaranteedPrizes." + rang + ".MessagesToPlayer"));
                if (config.isSet("Crates." + crateName + ".GuaranteedPrizes." + rang + ".BroadcastMessagesToPlayers")) crateFile.set("Prizes." + rang + ".BroadcastMessagesToPlayers", config.getStringList("Crates." + crateName + ".GuaranteedPrizes." + rang + ".BroadcastMessagesToPlayers"));
                crateFile.set("Prizes." + rang + ".Chance", 0);
                crateFile.set("Prizes." + rang + ".GuaranteedReward", true);
            }
            // Each converted crate file is saved on its own.
            crateFile.saveConfig();
        }
    }

    /**
     * Rebuilds both message maps through setMessages when this map is null or empty, then returns
     * the live map.
     */
    public HashMap<String, String> getMessages() {
        if (messages == null || messages.isEmpty()) {
            messages = new HashMap<>();
            setMessages();
        }
        return messages;
    }

    /**
     * Same lazy rule for the list messages. setMessages fills both maps, so calling either getter
     * refills both.
     */
    public HashMap<String, List<String>> getMessagesList() {
        if (messagesList == null || messagesList.isEmpty()) {
            messagesList = new HashMap<>();
            setMessages();
        }
        return messagesList;
    }


    // copies every pouch from the old pouch config into its own file in the Pouches folder
    public void convertPouchesToUpdatedFile() {
        // Nothing to convert when setPouchFile found no legacy pouches.yml.
        if (PouchConfig == null) {
            return;
        }

        List<String> PouchKeys = new ArrayList<>();
        // Pouch names are the direct children of Pouches; collecting stops at the first name that
        // contains a dot.
        if (PouchConfig.contains("Pouches") && PouchConfig.getConfigurationSection("Pouches") != null && PouchConfig.getConfigurationSection("Pouches").getKeys(false) != null) {
            for (String Key : (Set<String>) (Set) PouchConfig.getConfigurationSection("Pouches").getKeys(false)) {
                if (Key.contains(".")) {
                    break;
                }
                PouchKeys.add(Key);
            }
        }

        for (String Key : PouchKeys) {
            // The three bundled pouch names are skipped, compared including case, so their bundled
            // files are kept.
            List<String> DefaultPouches = new ArrayList<>(Arrays.asList(new String[]{"DiamondPouch", "ExpPouch", "MoneyPouch"}));
            System.out.println("Converting pouch " + Key + " from AdvancedMonthlyCrates folder to AdvancedCrates/Pouches folder");
            if (DefaultPouches.contains(Key)) {
                System.out.println("Conversion of pouch " + Key + " cancelled as a pouch with that name already exists.");
                continue;
            }

            // Each legacy key that is set is copied to the same top-level key of
            // Pouches/<name>.yml. RandomNumberMin, RandomNumberMax, Height and Speed are copied as
            // doubles.
            String Path = "Pouches." + Key;
            SimpleConfig config = new SimpleConfig("Pouches/" + Key + ".yml", false, false);
            if (PouchConfig.isSet(Path + ".Item")) {
                config.set("Material", PouchConfig.getString(Path + ".Item"));
            }
            if (PouchConfig.isSet(Path + ".Enchanted")) {
                config.set("Enchanted", PouchConfig.getBoolean(Path + ".Enchanted"));
            }
            // OnlyPlacable takes precedence over OnlyPlaceable, as in the crate converter.
            if (PouchConfig.isSet(Path + ".OnlyPlacable")) {
                config.set("OnlyPlacable", null);
                config.set("OnlyPlaceable", PouchConfig.getBoolean(Path + ".OnlyPlacable"));
            } else if (PouchConfig.isSet(Path + ".OnlyPlaceable")) {
                config.set("OnlyPlaceable", PouchConfig.getBoolean(Path + ".OnlyPlaceable"));
            }
            if (PouchConfig.isSet(Path + ".CustomModelData")) {
                config.set("CustomModelData", PouchConfig.getInt(Path + ".CustomModelData"));
            }
            if (PouchConfig.isSet(Path + ".OnlyPlaceableAtLocations")) {
                config.set("OnlyPlaceableAtLocations", PouchConfig.getStringList(Path + ".OnlyPlaceableAtLocations"));
            }
            if (PouchConfig.isSet(Path + ".PouchStand")) {
                config.set("PouchStand", PouchConfig.getString(Path + ".PouchStand"));
            }
            if (PouchConfig.isSet(Path + ".PouchStandEnchanted")) {
                config.set("PouchStandEnchanted", PouchConfig.getBoolean(Path + ".PouchStandEnchanted"));
            }
            if (PouchConfig.isSet(Path + ".PouchStandDamage")) {
                config.set("PouchStandDamage", PouchConfig.getInt(Path + ".PouchStandDamage"));
            }
            if (PouchConfig.isSet(Path + ".PouchBase64Texture")) {
                config.set("PouchBase64Texture", PouchConfig.getString(Path + ".PouchBase64Texture"));
            }
            if (PouchConfig.isSet(Path + ".Name")) {
                config.set("Name", PouchConfig.getString(Path + ".Name"));
            }
            if (PouchConfig.isSet(Path + ".ConvertBigNumbers")) {
                config.set("ConvertBigNumbers", PouchConfig.getBoolean(Path + ".ConvertBigNumbers"));
            }
            if (PouchConfig.isSet(Path + ".BroadcastMessagesToAll")) {
                config.set("BroadcastMessagesToAll", PouchConfig.getStringList(Path + ".BroadcastMessagesToAll"));
            }
            if (PouchConfig.isSet(Path + ".MessagesToOpener")) {
                config.set("MessagesToOpener", PouchConfig.getStringList(Path + ".MessagesToOpener"));
            }
            if (PouchConfig.isSet(Path + ".CommandOnCratePlace")) {
                config.set("CommandOnCratePlace", PouchConfig.getStringList(Path + ".CommandOnCratePlace"));
            }
            if (PouchConfig.isSet(Path + ".EndHologram")) {
                config.set("EndHologram", PouchConfig.getStringList(Path + ".EndHologram"));
            }
            if (PouchConfig.isSet(Path + ".TitleMessage")) {
                config.set("TitleMessage", PouchConfig.getString(Path + ".TitleMessage"));
            }
            if (PouchConfig.isSet(Path + ".Lores")) {
                config.set("Lores", PouchConfig.getStringList(Path + ".Lores"));
            }
            if (PouchConfig.isSet(Path + ".RandomNumberMin")) {
                config.set("RandomNumberMin", PouchConfig.getDouble(Path + ".RandomNumberMin"));
            }
            if (PouchConfig.isSet(Path + ".RandomNumberMax")) {
                config.set("RandomNumberMax", PouchConfig.getDouble(Path + ".RandomNumberMax"));
            }
            if (PouchConfig.isSet(Path + ".Rewards")) {
                config.set("Rewards", PouchConfig.getStringList(Path + ".Rewards"));
            }
            if (PouchConfig.isSet(Path + ".CrouchInstaOpen")) {
                config.set("CrouchInstaOpen", PouchConfig.getBoolean(Path + ".CrouchInstaOpen"));
            }
            if (PouchConfig.isSet(Path + ".ShiftOpenAll")) {
                config.set("ShiftOpenAll", PouchConfig.getBoolean(Path + ".ShiftOpenAll"));
            }
            if (PouchConfig.isSet(Path + ".Height")) {
                config.set("Height", PouchConfig.getDouble(Path + ".Height"));
            }
            if (PouchConfig.isSet(Path + ".Speed")) {
                config.set("Speed", PouchConfig.getDouble(Path + ".Speed"));
            }
            if (PouchConfig.isSet(Path + ".RandomNumberDecimals")) {
                config.set("RandomNumberDecimals", PouchConfig.getBoolean(Path + ".RandomNumberDecimals"));
            }
            config.saveConfig();
        }
    }

    /**
     * Returns the registry list itself, not a copy, so a caller that changes it changes
     * PoucheNames.
     */
    public static List<String> returnPouch() { return PoucheNames; }

    // give crate function
    public static ItemStack giveCrate(String Name, Player Giving) {
        // Name must be a registered crate name in exact case. The crate handler's item is cloned,
        // so the lore edits below never reach the registered item.
        ItemStack GetCrate = getCratesHandler().getCrate(Name).getCrate().getItem().clone();


        // Only items with at least one lore line are rewritten.
        if (GetCrate != null && GetCrate.hasItemMeta() && GetCrate.getItemMeta().hasLore() && GetCrate.getItemMeta().getLore().size() > 0) {
            ItemMeta meta = GetCrate.getItemMeta();
            List<String> Lore = meta.getLore();

            for (int i = 0; i< Lore.size(); i++) {
                // %player%, %player_name% and {player_name} become the receiver's name, and
                // %player_displayname% becomes their display name. A lore line "Owner: %player%"
                // given to Steve becomes "Owner: Steve". replaceAll treats each placeholder as a
                // regular expression, which is why the braces are escaped.
                Lore.set(i, Lore.get(i).replaceAll("%player%", Giving.getName()).replaceAll("%player_name%", Giving.getName()).replaceAll("%player_displayname%", Giving.getDisplayName()).replaceAll("\\{player_name\\}", Giving.getName()));
            }

            meta.setLore(Lore);
            GetCrate.setItemMeta(meta);
        }

        return GetCrate;
    }

    public static ItemStack giveCrateIgnoreCase(String Name, Player Giving) {
        // Finds the registered name that matches Name without case, using the Crates map instead
        // of the crate handler. If several keys match, the last one iterated wins. With no match,
        // Name stays as given, Crates.get returns null and the clone throws, so
        // containsCrateIgnoreCase should be checked first.
        for (String Key : Crates.keySet()) {
            if (Key.equalsIgnoreCase(Name)) {
                Name = Key;
            }
        }

        ItemStack GetCrate = Crates.get(Name).clone();


        if (GetCrate != null && GetCrate.hasItemMeta() && GetCrate.getItemMeta().hasLore() && GetCrate.getItemMeta().getLore().size() > 0) {
            ItemMeta meta = GetCrate.getItemMeta();
            List<String> Lore = meta.getLore();

            for (int i = 0; i< Lore.size(); i++) {
                Lore.set(i, Lore.get(i).replaceAll("%player%", Giving.getName()).replaceAll("%player_name%", Giving.getName()).replaceAll("%player_displayname%", Giving.getDisplayName()).replaceAll("\\{player_name\\}", Giving.getName()));
            }

            meta.setLore(Lore);
            GetCrate.setItemMeta(meta);
        }

        return GetCrate;
    }

    // give pouch function
    public static ItemStack givePouch(String Name, Player Giving) {
        // Name must be an exact pouch name. The registered item is cloned before its lore is
        // edited.
        ItemStack item = Pouches.get(Name).clone();
        ItemMeta meta = item.getItemMeta();

        if (meta.hasLore() && meta.getLore().size() > 0) {
            List<String> Lore = meta.getLore();
            for (int i = 0; i< Lore.size(); i++) {
                Lore.set(i, Lore.get(i).replaceAll("%player%", Giving.getName()).replaceAll("%player_name%", Giving.getName()).replaceAll("%player_displayname%", Giving.getDisplayName()).replaceAll("\\{player_name\\}", Giving.getName()));
            }
            meta.setLore(Lore);
        }

        item.setItemMeta(meta);

        return item;
    }


    public static ItemsAdder getItemsAdder() {
        return itemsAdder;
    }

    public static ItemStack givePouchIgnoreCase(String Name, Player Giving) {
        // Resolves the pouch name without case, the same way giveCrateIgnoreCase does. An unknown
        // name makes Pouches.get return null and the clone throw.
        for (String Key : Pouches.keySet()) {
            if (Key.equalsIgnoreCase(Name)) {
                Name = Key;
            }
        }

        ItemStack item = Pouches.get(Name).clone();
        ItemMeta meta = item.getItemMeta();

        if (meta.hasLore() && meta.getLore().size() > 0) {
            List<String> Lore = meta.getLore();
            for (int i = 0; i< Lore.size(); i++) {
                Lore.set(i, Lore.get(i).replaceAll("%player%", Giving.getName()).replaceAll("%player_name%", Giving.getName()).replaceAll("%player_displayname%", Giving.getDisplayName()).replaceAll("\\{player_name\\}", Giving.getName()));
            }
            meta.setLore(Lore);
        }

        item.setItemMeta(meta);

        return item;
    }

    // contains crate
    public static boolean containsCrate(String Name) {
        // Exact-case lookup in the Crates item map.
        return Crates.containsKey(Name);
    }

    public static boolean containsCrateIgnoreCase(String Name) {
        boolean matchFound = false;
        // Scans every key, even after a match; the result is true when any key equals Name
        // ignoring case.
        for (String Key : Crates.keySet()) {
            if (Key.equalsIgnoreCase(Name)) {
                matchFound = true;
            }
        }

        return matchFound;
    }


    // contains pouch
    public static boolean containsPouch(String Name) {
        // Exact-case lookup in the Pouches item map.
        return Pouches.containsKey(Name);
    }

    public static boolean containsPouchIgnoreCase(String Name) {
        boolean matchFound = false;
        for (String Key : Pouches.keySet()) {
            if (Key.equalsIgnoreCase(Name)) {
                matchFound = true;
            }
        }

        return matchFound;
    }

    // stands handling
    public static List<ArmorStand> returnStands() { return Stands; }

    public static boolean containsStand(ArmorStand Stand) {
        if (Stands.contains(Stand)) {
            return true;
        }

        return false;
    }

    public static void addStand(ArmorStand Stand) {
        Stands.add(Stand);
    }



    /**
     * Maps the player's yaw to the compass direction they face. The yaw is first shifted into the
     * range 0 to 360. From 315 up to 45 is SOUTH, 45 to 135 is WEST, 135 to 225 is NORTH and 225
     * to 315 is EAST. Example: yaw -100 becomes 260 and returns EAST, and yaw 44.9 returns SOUTH.
     */
    public static String getPlayerDirection(Player p) {
        float yaw = p.getLocation().getYaw();
        if (yaw < 0) {
            yaw += 360;
        }
        if (yaw >= 315 || yaw < 45) {
            return "SOUTH";
        } else if (yaw < 135) {
            return "WEST";
        } else if (yaw < 225) {
            return "NORTH";
        } else if (yaw < 315) {
            return "EAST";
        }
        return "NORTH";
    }

    /**
     * Tests only the older marker: the AdvancedMonthlyCrates tag must equal MonthlyCrate. Servers
     * up to MC1_20_R3 read it through an NBTItem wrapper, and newer ones use the static NBT
     * accessors. Null and air are never crates.
     */
    public static boolean isAcrateNBT(ItemStack IS) {
        if (IS == null || IS.getType() == Material.AIR) {
            return false;
        }

        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem nbtItem = new NBTItem(IS);

            if (!nbtItem.hasNBTData()) return false;

            return nbtItem.getString("AdvancedMonthlyCrates").equals("MonthlyCrate");
        } else {
            if (!NBT.hasTrueTag(IS, "AdvancedMonthlyCrates")) return false;

            return NBT.valueMatches(IS, "AdvancedMonthlyCrates", "MonthlyCrate");
        }

    }

    /**
     * Accepts either marker: a non-empty AMC.MonthlyCrate name, or AdvancedMonthlyCrates equal to
     * MonthlyCrate. An item without NBT data returns false.
     */
    public static boolean isAcrate(ItemStack IS) {
        if (IS == null || IS.getType() == Material.AIR) {
            return false;
        }

        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem nbtItem = new NBTItem(IS);

            if (nbtItem.hasNBTData()) {
                if ((nbtItem.hasKey("AMC.MonthlyCrate") && nbtItem.getString("AMC.MonthlyCrate") != null && !nbtItem.getString("AMC.MonthlyCrate").equals("")) || nbtItem.getString("AdvancedMonthlyCrates").equals("MonthlyCrate")) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            if (!NBT.hasTrueTag(IS, "AMC.MonthlyCrate") && !NBT.hasTrueTag(IS, "AdvancedMonthlyCrates")) return false;
            return (NBT.valueMatches(IS, "AdvancedMonthlyCrates", "MonthlyCrate") || !NBT.get(IS, nbt -> nbt.getString("AMC.MonthlyCrate")).isEmpty());
        }

        return false;
    }

    /**
     * Same two-marker test for pouches: a non-empty AMC.Pouch name, or AdvancedMonthlyCrates equal
     * to Pouch.
     */
    public static boolean isApouch(ItemStack IS) {
        if (IS == null || IS.getType() == Material.AIR) {
            return false;
        }

        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem nbtItem = new NBTItem(IS);

            if (nbtItem.hasNBTData()) {
                if ((nbtItem.hasKey("AMC.Pouch") && nbtItem.getString("AMC.Pouch") != null && !nbtItem.getString("AMC.Pouch").equals("")) || nbtItem.getString("AdvancedMonthlyCrates").equals("Pouch")) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            if (!NBT.hasTrueTag(IS, "AMC.Pouch") && !NBT.hasTrueTag(IS, "AdvancedMonthlyCrates")) return false;
            return (!NBT.get(IS, nbt -> nbt.getString("AMC.Pouch")).isEmpty() || NBT.get(IS, nbt -> nbt.getString("AdvancedMonthlyCrates")).equals("Pouch"));

        }


        return false;
    }

    /**
     * Returns the crate name stored on the item, trying AMC.MonthlyCrate first and then
     * AmcCrateName. There are three outcomes: a name, an empty string when neither tag holds a
     * name, or null for air. IS must not be null, since it is cloned before any check.
     */
    public static String whatCrate(ItemStack IS) {

        ItemStack item = IS.clone();
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }

        // Works on the clone, so setting its amount to 1 leaves the caller's stack unchanged.
        item.setAmount(1);

        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem nbtItem = new NBTItem(item);

            if (nbtItem.hasNBTData()) {
                if (nbtItem.hasKey("AMC.MonthlyCrate") && nbtItem.getString("AMC.MonthlyCrate") != null && !nbtItem.getString("AMC.MonthlyCrate").equals("")) {
                    return nbtItem.getString("AMC.MonthlyCrate");
                } else if (!nbtItem.getString("AmcCrateName").isEmpty()) {
                    return nbtItem.getString("AmcCrateName");
                }
            }

        } else {
            if (NBT.hasTrueTag(item, "AMC.MonthlyCrate")) {
                return NBT.get(item, nbt -> nbt.getString("AMC.MonthlyCrate"));
            } else if (NBT.hasTrueTag(item, "AmcCrateName")) {
                return NBT.get(item, nbt -> nbt.getString("AmcCrateName"));
            }
        }

        return "";
    }

    /**
     * Pouch counterpart of whatCrate: AMC.Pouch is tried first, then AmcPouchName. It returns an
     * empty string when neither tag is found and null for air.
     */
    public static String whatPouch(ItemStack IS) {
        ItemStack item = IS.clone();

        if (item == null || item.getType() == Material.AIR) {
            return null;
        }

        item.setAmount(1);

        if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
            NBTItem nbtItem = new NBTItem(item);

            if (nbtItem.hasNBTData()) {
                if (nbtItem.hasKey("AMC.Pouch") && nbtItem.getString("AMC.Pouch") != null && !nbtItem.getString("AMC.Pouch").equals("")) {
                    return nbtItem.getString("AMC.Pouch");
                } else if (!nbtItem.getString("AmcPouchName").isEmpty()){
                    return nbtItem.getString("AmcPouchName");
                }
            }
        } else {
            if (NBT.hasTrueTag(item, "AMC.Pouch")) {
                return NBT.get(item, nbt -> nbt.getString("AMC.Pouch"));
            } else if (NBT.hasTrueTag(item, "AmcPouchName")) {
                return NBT.get(item, nbt -> nbt.getString("AmcPouchName"));
            }
        }

        return "";
    }


    // Pyramid Mystery Items
    public static List<ItemStack> getPyramidMysteryItems() {
        // Returns a copy, so callers can reorder or edit it without touching the stored list.
        return new ArrayList<>(PyramidMysteryItems);
    }

    /**
     * Builds PyramidMysteryItems from the Pyramid_Mystery_Items entries of mysteryItems.yml, one
     * item per entry, in file order. An entry is a material name, optionally followed by a comma
     * and a data value. "WOOL,14" asks DynamicMaterial for that material with data 14, while
     * "DIAMOND" or "DIAMOND,x" is parsed by name alone. When parsing throws or gives null,
     * createItem tries the whole entry and then the material part; if both fail, null is added.
     */
    public void generatePyramidMysteryItems() {
        List<ItemStack> Items = new ArrayList<>();
        List<String> Names = MysteryItems.getStringList("Pyramid_Mystery_Items");

        for (int i = 0; i < Names.size(); i++) {
            String name = null;
            if (Names.get(i).split(",") != null) {
                String[] parts = Names.get(i).split(",");
                if (parts.length > 1) {
                    if (isStringInt(parts[1])) {
                        ItemStack item = null;
                        try {
                            // The data value is narrowed to a byte, so values above 127 wrap
                            // around: 300 becomes 44 and 200 becomes -56.
                            item = DynamicMaterial.requestXMaterial(parts[0], (byte) Integer.parseInt(parts[1])).parseItem();
                        } catch (Exception ex) {
                            if (item == null) {
                                item = createItem(Names.get(i), parts[0]);
                            }
                        }

                        if (item == null) {
                            item = createItem(Names.get(i), parts[0]);
                        }
                        Items.add(item);
                    } else {
                        ItemStack item = null;
                        try {
                            item = DynamicMaterial.fromString(parts[0]).parseItem();
                        } catch (Exception ex) {
                            if (item == null) {
                                item = createItem(Names.get(i), parts[0]);
                            }
                        }

                        if (item == null) {
                            item = createItem(Names.get(i), parts[0]);
                        }

                        Items.add(item);
                    }
                } else {
                    ItemStack item = null;
                    try {
                        item = DynamicMaterial.fromString(parts[0]).parseItem();
                    } catch (Exception ex) {
                        if (item == null) {
                            item = createItem(Names.get(i), parts[0]);
                        }
                    }

                    if (item == null) {
                        item = createItem(Names.get(i), parts[0]);
                    }

                    Items.add(item);
                }
            } else {
                ItemStack item = null;
                try {
                    item = DynamicMaterial.fromString(Names.get(i)).parseItem();
                } catch (Exception ex) {
                    if (item == null) {
                        item = createItem(Names.get(i), Names.get(i));
                    }
                }

                if (item == null) {
                    item = createItem(Names.get(i), Names.get(i));
                }

                Items.add(item);
            }
        }
        // The list is replaced as a whole, so copies taken earlier through getPyramidMysteryItems
        // keep the old items.
        PyramidMysteryItems = Items;
    }

    // tries the full entry first, then the fallback; may return null
    public static ItemStack createItem(String primary, String secondary) {
        if (Utils.getItem(primary) != null) {
            return Utils.getItem(primary);
        }

        return Utils.getItem(secondary);
    }

    /**
     * Returns a copy of the raw names; unlike Round2MysteryNames, they are not colour-translated.
     */
    public static List<String> PyramidMysteryNames() { return new ArrayList<>(PyramidMysteryItemNames); }

    /**
     * Parses entries the same way as generatePyramidMysteryItems, but for Round2_Mystery_Items and
     * without caching: the file is read and the items are built again on every call. Entries that
     * no lookup resolves are added as null.
     */
    public static List<ItemStack> Round2MysteryItems(){
        List<ItemStack> reList = new ArrayList<>();
        List<String> Items = MysteryItems.getStringList("Round2_Mystery_Items");
        for (int x = 0; x < Items.size(); x++){
            ItemStack item = null;
            if(Items.get(x).split(",") != null){
                String[] itemSer = Items.get(x).split(",");
                if(itemSer.length > 1){
                    if(isStringInt(itemSer[1])){
                        try{
                            item = DynamicMaterial.requestXMaterial(itemSer[0], (byte) Integer.parseInt(itemSer[1])).parseItem();
                        }catch (Exception e){
                            if (item == null){
                                item = createItem(Items.get(x), itemSer[0]);
                            }
                        }
                        if(item == null){
                            item = createItem(Items.get(x), itemSer[0]);
                        }
                    }else{
                        try{
                            item = DynamicMaterial.fromString(itemSer[0]).parseItem();
                        }catch (Exception e){
                            if (item == null){
                                item = createItem(Items.get(x), itemSer[0]);
                            }
                        }
                        if(item == null){
                            item = createItem(Items.get(x), itemSer[0]);
                        }
                    }
                }else{
                    try{
                        item = DynamicMaterial.fromString(itemSer[0]).parseItem();
                    }catch (Exception e){
                        if (item == null){
                            item = createItem(Items.get(x), itemSer[0]);
                        }
                    }
                    if(item == null){
                        item = createItem(Items.get(x), itemSer[0]);
                    }
                }
            }else{
                try{
                    item = DynamicMaterial.fromString(Items.get(x)).parseItem();
                }catch (Exception e){
                    if (item == null){
                        item = createItem(Items.get(x), Items.get(x));
                    }
                }
                if(item == null){
                    item = createItem(Items.get(x), Items.get(x));
                }
            }
            reList.add(item);
        }
        return reList;
    }

    /**
     * Reads Round2_Mystery_Item_Names on every call and colour-translates each name.
     */
    public static List<String> Round2MysteryNames(){
        List<String> re = new ArrayList<>();
        List<String> names =  MysteryItems.getStringList("Round2_Mystery_Item_Names");
        for (int x = 0; x < names.size(); x++){
            re.add(Common.colorize(names.get(x)));
        }
        return re;
    }

    // Lines are placed bottom-up: the last line lowest, each earlier one 0.25 higher.
    public static List<Object> publicHologram(Location location, Player player, List<String> Lines, INMSHandler nmsHandler){
        List<String> Copy = Lines;
        List<Object> reList = new ArrayList<>();
            // The start point is the location moved by (-0.20, -1.6, -0.25), and the loop adds
            // 0.25 before placing each line. At y 100 with three lines, the last line sits at
            // 98.65, the middle one at 98.9 and the first at 99.15. An empty line still takes its
            // 0.25 step, which leaves a gap.
            Location skLoc = new Location(location.getWorld(), location.getX() - 0.20,  location.getY() - 1.6, location.getZ() - 0.25);
            for(int x = Copy.size() - 1; x > -1; x--){
                skLoc.add(0, 0.25, 0);
                if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                    // Placeholders are filled for each line before the handler builds a named
                    // armor stand at the current height. The list holds whatever objects the
                    // handler returns, hence List<Object>.
                    reList.add(nmsHandler.getEntityArmorStand(Copy.get(x).replaceAll("%player%",
                            player.getName()).replaceAll("%player_name%",
                            player.getName()).replaceAll("%player_displayname%",
                            player.getDisplayName()).replaceAll("\\{player_name\\}",
                            player.getName()), skLoc, true));
                }
            }
            return reList;
    }
    /**
     * Packet-hologram form of publicHologram without the x and z offsets. Lines stack upward
     * starting 1.35 below the location, with the last line lowest, and the result list runs from
     * the bottom line to the top.
     */
    public static List<PacketHologram> publicHologramPacket(Location location, Player player, List<String> Lines, INMSHandler nmsHandler){
        List<String> Copy = Lines;
        List<PacketHologram> reList = new ArrayList<>();
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() - 1.6, location.getZ());
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(new PacketHologram(Copy.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()), skLoc, nmsHandler, true));
            }
        }
        return reList;
    }

    /**
     * Spawns real armor stands, small, invisible and without gravity, instead of sending packets.
     * They use the same heights as publicHologramPacket and carry colour-translated names.
     */
    public static List<ArmorStands> publicHologramPacketReal(Location location, Player player, List<String> Lines){
        List<String> Copy = Lines;
        List<ArmorStands> reList = new ArrayList<>();
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() - 1.6, location.getZ());
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(new ArmorStands(new ArmorStandBuilder(skLoc).withNoGravity().withSmall().withInvisible().withCustomName(true, Common.colorize(Copy.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()))).spawn())) ;

            }
        }
        return reList;
    }
    public static List<PacketHologram> publicHologramCosmicPacket(Location location, Player player, List<String> Lines, INMSHandler nmsHandler){
        List<String> Copy = Lines;
        List<PacketHologram> reList = new ArrayList<>();
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(new PacketHologram(Copy.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()), skLoc, nmsHandler, true));
            }
        }
        return reList;
    }
    /**
     * Real-entity form of the Cosmic layout; these stands are not made small.
     */
    public static List<ArmorStands> publicHologramCosmicReal(Location location, Player player, List<String> Lines){
        List<String> Copy = Lines;
        List<ArmorStands> reList = new ArrayList<>();
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(new ArmorStands(new ArmorStandBuilder(skLoc).withInvisible().withNoGravity().withCustomName(true,
                        Common.colorize(Copy.get(x).replaceAll("%player%",
                                player.getName()).replaceAll("%player_name%",
                                player.getName()).replaceAll("%player_displayname%",
                                player.getDisplayName()).replaceAll("\\{player_name\\}",
                                player.getName()))).spawn()));
            }
        }
        return reList;
    }

    /**
     * Builds a player's key hologram for a crate and sends it at once. The text is the crate's
     * closed-crate lines, with %virtualkeys_available% replaced by amount. The base is the
     * location moved by (0.5, -1, 0.5), plus the crate's text offset when it has one. Example:
     * updateKeyHolograms passes a crate at y 64 raised by 1.75, so the lowest line sits at 65.0.
     * The list comes back bottom line first and has no entries for empty lines. crateTypeName must
     * name a registered crate.
     */
    public static List<PacketHologram> CustomHolgorams(Location location, Player player, String crateTypeName, int amount, INMSHandler nmsHandler){
        Crate crateType = getCratesHandler().getCrate(crateTypeName);
        Location location1 = location.clone().add(0.5, -1, 0.5);
        if(crateType.getClosedCrateTextLocation() != null){
            location1.add(crateType.getClosedCrateTextLocation().getX(), crateType.getClosedCrateTextLocation().getY(), crateType.getClosedCrateTextLocation().getZ());
        }
        int Size = crateType.getClosedCrateText().size();
        List<PacketHologram> holograms = new ArrayList<>();

        for (int x = Size - 1; x > -1; x--){
            location1.add(0, 0.25, 0);
            if(!crateType.getClosedCrateText().get(x).isEmpty()){
                PacketHologram hologram = new PacketHologram(crateType.getClosedCrateText().get(x).replaceAll("%virtualkeys_available%",
                        Integer.toString(amount)).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("\\{player_name\\}",
                        player.getName()), location1, nmsHandler, true);
                // Packets go out as each line is built, so the player sees the hologram before the
                // caller stores it.
                hologram.sendAllPackets(player, true);
                holograms.add(hologram);
            }
        }
        return holograms;
    }

    /**
     * Refreshes the key-count lines of a player's existing hologram at crateLocation, and does
     * nothing when the player has none there. The stored holograms are in top-down order and exist
     * only for non-empty lines, so Copy2, the non-empty lines in file order, lines up with them by
     * index. Size is capped at the hologram count to keep that index in range. Only lines
     * containing %virtualkeys_available% are renamed and sent again.
     */
    public static void UpdateCustomVirtualKeys(Location crateLocation, Player player, Crate crateType, int alterAmount) {
        if(crateType.getHolograms(player.getUniqueId(), crateLocation).isEmpty()){
            return;
        }
        List<String> Copy = crateType.getClosedCrateText();
        List<String> Copy2 = new ArrayList<>();
        for (String s : Copy){
            if(s.isEmpty()){
                continue;
            }
            Copy2.add(s);
        }
        int Size = Copy.size();
        if(Size > crateType.getHolograms(player.getUniqueId(), crateLocation).size()){
             Size = crateType.getHolograms(player.getUniqueId(), crateLocation).size();
        }
        for (int x = Size - 1; x > -1; x--) {
            if(!Copy2.get(x).isEmpty() && Copy2.get(x).contains("%virtualkeys_available%")){
                crateType.getHolograms(player.getUniqueId(), crateLocation).get(x).setCustomName(Copy2.get(x).replaceAll("%virtualkeys_available%",
                        Integer.toString(alterAmount)).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("\\{player_name\\}",
                        player.getName()));
                // The new name reaches the client only after the metadata packet has been rebuilt
                // and sent.
                crateType.getHolograms(player.getUniqueId(), crateLocation).get(x).createMetadataPacket();
                crateType.getHolograms(player.getUniqueId(), crateLocation).get(x).sendMetaDataPacket(player);
            }
        }
    }

    /**
     * Spawns the pouch's end hologram as real armor stands, stacked like the Cosmic layout.
     * {random_number} becomes amount formatted by the default-locale NumberFormat, with grouping
     * separators and at most three fraction digits: 12345.6789 shows as 12,345.679 in an English
     * locale.
     */
    public static List<ArmorStands> publicPouchHologram(Location location, Player player, Pouch pouchType, double amount) {
        List<String> Lines = new ArrayList<>(pouchType.getEndHologram());
        List<ArmorStands> reList = new ArrayList<>();
            String replace = null;
            Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
            for(int x = Lines.size() - 1; x > -1; x--){
                skLoc.add(0, 0.25, 0);
                if(!Lines.get(x).isEmpty() && !(Lines.get(x).equals(""))) {
                    replace = Lines.get(x).replaceAll("%player%",
                            player.getName()).replaceAll("%player_name%",
                            player.getName()).replaceAll("%player_displayname%",
                            player.getDisplayName()).replaceAll("\\{player_name\\}",
                            player.getName()).replaceAll("\\{random_number\\}", NumberFormat.getInstance().format(amount));

                    reList.add(new ArmorStands(new ArmorStandBuilder(skLoc).withInvisible().withNoGravity().withCustomName(true,
                            Common.colorize(replace)).spawn()));
                }
            }
            return reList;
    }
    /**
     * Packet form of publicPouchHologram. It also fills %pouch_multiplier% with the pouch's
     * multiplier text, in which %amount% becomes multiplyBy: a text of x%amount% with multiplyBy 3
     * gives x3.
     */
    public static List<PacketHologram> publicPouchHologramPacket(Location location, Player player, Pouch pouchType, double amount, INMSHandler nmsHandler, int multiplyBy) {
        List<String> Lines = new ArrayList<>(pouchType.getEndHologram());
        List<PacketHologram> reList = new ArrayList<>();
        String replace = null;
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
        for(int x = Lines.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Lines.get(x).isEmpty() && !(Lines.get(x).equals(""))) {
                replace = Lines.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()).replaceAll("\\{random_number\\}", NumberFormat.getInstance().format(amount)).replaceAll("%pouch_multiplier%", pouchType.getPouchMultiplierPlaceholder().replace("%amount%", ""+multiplyBy));
                reList.add(new PacketHologram(replace, skLoc, skLoc.getY(), nmsHandler));
            }
        }
        return reList;
    }
    /**
     * Takes the amount as text and inserts it as given, with no number formatting.
     */
    public static List<PacketHologram> publicPouchHologram2Packet(Location location, Player player, Pouch pouchType, String amount, INMSHandler nmsHandler, int multiplyBy) {
        List<String> Lines = new ArrayList<>(pouchType.getEndHologram());
        List<PacketHologram> reList = new ArrayList<>();
        String replace = null;
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
        for(int x = Lines.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Lines.get(x).isEmpty() && !(Lines.get(x).equals(""))) {
                replace = Lines.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()).replaceAll("\\{random_number\\}", amount).replaceAll("%pouch_multiplier%", pouchType.getPouchMultiplierPlaceholder().replace("%amount%", ""+multiplyBy));
                reList.add(new PacketHologram(replace, skLoc, skLoc.getY(), nmsHandler));
            }
        }
        return reList;
    }
    /**
     * Real-entity form of the pouch hologram with a text amount; %pouch_multiplier% is not filled
     * here.
     */
    public static List<ArmorStands> publicPouchHologram2(Location location, Player player, Pouch pouchType, String amount) {
        List<String> Lines = new ArrayList<>(pouchType.getEndHologram());
        List<ArmorStands> reList = new ArrayList<>();
        String replace = null;
        Location skLoc = new Location(location.getWorld(), location.getX(),  location.getY() + 0.4, location.getZ());
        for(int x = Lines.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Lines.get(x).isEmpty() && !(Lines.get(x).equals(""))) {
                replace = Lines.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()).replaceAll("\\{random_number\\}", amount);

                reList.add(new ArmorStands(new ArmorStandBuilder(skLoc).withNoGravity().withInvisible().withCustomName(true, Common.colorize(replace)).spawn()));
            }
        }
        return reList;
    }

    // The start offset depends on which side of the pyramid the text faces.
    public static List<Object> publicHologramPyramid(Location location, Player player, List<String> Lines, String piece, INMSHandler nmsHandler){
        List<String> Copy = Lines;
        List<Object> reList = new ArrayList<>();
        Location skLoc = null;
        // Start offsets per side, compared without case: South (-1.35, +0.9, -0.5), East (-1.2,
        // +0.9, 0) and North (-0.9, +0.9, -1.45). Any other value uses (-2.2, +0.9, -0.25). From
        // there the lines stack upward by 0.25, as in the other layouts.
        if(piece.equalsIgnoreCase("South")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.35, location.getY() + 0.9, location.getZ() - 0.5);
        }else if(piece.equalsIgnoreCase("East")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.2, location.getY() + 0.9, location.getZ());
        }else if(piece.equalsIgnoreCase("North")){
            skLoc = new Location(location.getWorld(), location.getX() - 0.9, location.getY() + 0.9, location.getZ() - 1.45);
        }else{
            skLoc = new Location(location.getWorld(), location.getX() - 2.2, location.getY() + 0.9, location.getZ() - 0.25);
        }

        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(nmsHandler.getEntityArmorStand(Copy.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()), skLoc, skLoc.getY()));
            }
        }
        return reList;
    }
    /**
     * Packet form of the pyramid layout with the same side offsets; each hologram also receives
     * its current height.
     */
    public static List<PacketHologram> publicHologramPyramidPacket(Location location, Player player, List<String> Lines, String piece, INMSHandler nmsHandler){
        List<String> Copy = Lines;
        List<PacketHologram> reList = new ArrayList<>();
        Location skLoc = null;
        if(piece.equalsIgnoreCase("South")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.35, location.getY() + 0.9, location.getZ() - 0.5);
        }else if(piece.equalsIgnoreCase("East")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.2, location.getY() + 0.9, location.getZ());
        }else if(piece.equalsIgnoreCase("North")){
            skLoc = new Location(location.getWorld(), location.getX() - 0.9, location.getY() + 0.9, location.getZ() - 1.45);
        }else{
            skLoc = new Location(location.getWorld(), location.getX() - 2.2, location.getY() + 0.9, location.getZ() - 0.25);
        }
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(new PacketHologram(Copy.get(x).replaceAll("%player%",
                        player.getName()).replaceAll("%player_name%",
                        player.getName()).replaceAll("%player_displayname%",
                        player.getDisplayName()).replaceAll("\\{player_name\\}",
                        player.getName()), skLoc, skLoc.getY(), nmsHandler));
            }
        }
        return reList;
    }
    /**
     * Real-entity form of the pyramid layout: invisible stands without gravity that show their
     * names.
     */
    public static List<ArmorStands> publicHologramPyramidPacketReal(Location location, Player player, List<String> Lines, String piece){
        List<String> Copy = Lines;
        List<ArmorStands> reList = new ArrayList<>();
        Location skLoc = null;
        if(piece.equalsIgnoreCase("South")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.35, location.getY() + 0.9, location.getZ() - 0.5);
        }else if(piece.equalsIgnoreCase("East")){
            skLoc = new Location(location.getWorld(), location.getX() - 1.2, location.getY() + 0.9, location.getZ());
        }else if(piece.equalsIgnoreCase("North")){
            skLoc = new Location(location.getWorld(), location.getX() - 0.9, location.getY() + 0.9, location.getZ() - 1.45);
        }else{
            skLoc = new Location(location.getWorld(), location.getX() - 2.2, location.getY() + 0.9, location.getZ() - 0.25);
        }
        for(int x = Copy.size() - 1; x > -1; x--){
            skLoc.add(0, 0.25, 0);
            if(!Copy.get(x).isEmpty() && !(Copy.get(x).equals(""))){
                reList.add(new ArmorStands(new ArmorStandBuilder(skLoc).withCustomName(true,
                        Common.colorize(Copy.get(x).replaceAll("%player%",
                                player.getName()).replaceAll("%player_name%",
                                player.getName()).replaceAll("%player_displayname%",
                                player.getDisplayName()).replaceAll("\\{player_name\\}",
                                player.getName()))).withInvisible().withNoGravity().spawn()));
            }
        }
        return reList;
    }
    /**
     * Schedules the effect for the next tick on the main thread, so callers can be asynchronous
     * animation tasks. Nothing happens when Spinning_Lightning is false. strikeLightningEffect
     * only draws the lightning, and the silent flag comes from Lightning_silent.
     */
    public static void StrikeLightning(Location loc){
        new BukkitRunnable(){
            @Override
            public void run() {
                if((Boolean) defaultConfig.get("Spinning_Lightning")){
                    loc.getWorld().spigot().strikeLightningEffect(loc,isLightningSilent());
                }
            }
        }.runTask(getInstance());
    }
    /**
     * Removes up to remaining matching items, slot by slot from slot 0. Example: with remaining
     * 10, the first match holds 4 and is cleared, leaving 6; the next holds 8 and is cut down to
     * 2, and the loop stops. If the inventory holds fewer items, every matching stack is cleared
     * and the rest is ignored. Zero or negative amounts return at once.
     */
    public static void removeItems(final Inventory inv, final ItemStack item, int remaining) {
        if (remaining <= 0)
            return;
        final int size = inv.getSize();
        for (int slot = 0; slot < size; slot++) {
            final ItemStack is = inv.getItem(slot);
            if (is == null)
                continue;
            // Matches with isSimilar, so the amount is ignored but type and meta must agree.
            if (!item.isSimilar(is))
                continue;
            final int newAmount = is.getAmount() - remaining;
            if (newAmount > 0) {
                is.setAmount(newAmount);
                break;
            } else {
                inv.clear(slot);
                remaining = -newAmount;
                if (remaining == 0)
                    break;
            }
        }
    }
    /**
     * Above version id 1121 it calls matchMaterial with the name only; otherwise it calls the
     * two-argument overload with true. Exceptions are printed and null is returned, and
     * matchMaterial itself returns null for unknown names.
     */
    public static Material getMaterial(String name){
        try {
            if(MinecraftVersion.getVersion().getVersionId() > 1121){
                return Material.matchMaterial(name);
            }else{
                return Material.matchMaterial(name, true);
            }

        }catch (Exception exception){
            exception.printStackTrace();
        }
        return null;
    }
    /**
     * True only when parseInt accepts the whole string: "14" and "-3" pass, while "1.5" and null
     * fail, since parseInt reports null as a NumberFormatException.
     */
    public static boolean isStringInt(String s)
    {
        try
        {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException ex)
        {
            return false;
        }
    }

    /**
     * Gives back what placing an animated crate at crateLoc took before its animation started:
     * the global slot, the registered location, the player's count and, with no crate of theirs
     * left, the opening entry.
     */
    public static void releaseCrateOpening(Player pl, Location crateLoc) {
        GlobalCratesOpening--;
        // The (-0.2, 0, 0.7) shift matches the x and z shift openCrate gives the Round and Round2
        // origins. List.remove drops only a location that is exactly equal, and removes nothing
        // when none is.
        CratesLocations.remove(crateLoc.clone().add(-0.2D, 0.0D, 0.7D));
        // Throws if the player has no stored count, because the looked-up Integer is unboxed.
        PlayersPlacedCrates.put(pl.getUniqueId(), PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
        // Once the player's count reaches zero or below, they are no longer listed as opening a
        // crate.
        if (PlayersPlacedCrates.get(pl.getUniqueId()) <= 0) PlayersOpeningCrate.remove(pl);
    }

    /**
     * True when any tracked crate location in the same world lies strictly closer than
     * Crate_Radius. With the default 10.0, a spot 9.99 blocks away returns true and one exactly 10
     * blocks away returns false. Locations in other worlds are skipped, because distance between
     * worlds throws.
     */
    public static boolean GetRadius(Location deliver) {
        double Radius = (double)defaultConfig.get("Crate_Radius");
        boolean canceled = false;
        for(int x = 0; x < CratesLocations.size(); x++){
            if(deliver.getWorld().equals(CratesLocations.get(x).getWorld())){
                if(deliver.distance(CratesLocations.get(x)) < Radius){
                    return true;
                }
            }
        }
        return canceled;
    }


	public static boolean GetPouchRadius(Location location) {
		// Pouch version of GetRadius using Pouch_Radius, 2.0 by default. Any exception during the
		// scan is swallowed, and the method then returns false unless a match was already found.
		double amount = (double) defaultConfig.get("Pouch_Radius");

		boolean result = false;
		try {

			for (int i = 0; i < PouchLocations.size(); i++) {
				if (location.getWorld().equals(PouchLocations.get(i).getWorld())) {

					if (location.distance(PouchLocations.get(i)) < amount) {
						result = true;
						break;
					}

				}
			}
		} catch (Exception e) {}

		return result;
	}

	/**
	 * Returns steps points from l1 toward l2, evenly spaced, without l2 itself. Example: with l1
	 * at x 0, l2 at x 10 and steps 5, the points are at x 0, 2, 4, 6 and 8. With steps 0 or less
	 * the loop never runs, so the division is never evaluated and the list is empty.
	 */
	public static List<Location> getLocationsToBlock(Location l1, Location l2, int steps) {

	    List<Location> lines = new ArrayList<>();

	    for (int i = 0; i < steps; i++) {

	    	double x = l1.getX() + (((l2.getX() - l1.getX())/steps) * i);
	    	double y = l1.getY() + (((l2.getY() - l1.getY())/steps) * i);
	    	double z = l1.getZ() + (((l2.getZ() - l1.getZ())/steps) * i);

	    	Location location = new Location(l1.getWorld(), x, y, z);

	        lines.add(location);
	    }

	    return lines;
	}

	/**
	 * Searches the crate handler instead of the Crates map; the comparison ignores case and stops
	 * at the first match.
	 */
	public static boolean existsNotCaseSensitive(String crateName) {
		boolean result = false;

		for (Crate crate :crateHandler.getCratesSet()) {
			if (crate.getName().equalsIgnoreCase(crateName)) {
				result = true;
				break;
			}
		}

		return result;
	}

	public static boolean isLightningSilent() {
		return lightningSilent;
	}

	public static LocationHandler getLocationHandler() {
		return locationHandler;
	}

	public static void setLocationHandler(LocationHandler locationHandler) {
		MonthlyCrate.locationHandler = locationHandler;
	}

	/**
	 * Runs every tick, off the main thread. Each crate is locked while its particles are drawn and
	 * each location while it is displayed, so other code that synchronises on the same objects
	 * waits. Each animated particle effect advances once per tick and is then drawn at every
	 * placed location of the crate; particles without an animation are skipped.
	 */
	public void updateCrateParticles() {

		crateHandler.getCratesSet().forEach(crate->{
			synchronized (crate) {
				for (ParticleData particleData : crate.getCrateParticles().getParticles()) {
					if (!particleData.isHasAnimation()) continue;
					particleData.getParticleAnimationEffect().update();
					for (Location location : crate.getPlacedLocations()) {
						synchronized (location) {
							particleData.getParticleAnimationEffect()
									.display(location);
						}
					}
				}
			}
		});

	}


		/**
		 * Every 10 ticks: collects queued rewards from all crates, gives out those not yet handed
		 * out, and drops old entries from the crate queues. Each pass starts with empty sets, so
		 * between passes the only state is in the queues and in each reward's given-out flag.
		 */
		public void giveOutRewards() {

			Set<GiveOutRewards> rewardsToGiveOut = new HashSet<>();
			Set<String> crateIDsGivenOut = new HashSet<>();

			// process crate rewards
			processRewards(crateHandler.getCratesSet(), rewardsToGiveOut, crateIDsGivenOut);

			// process pouch rewards
			processRewards(pouchHandler.getPouchSet(), rewardsToGiveOut, crateIDsGivenOut);

			// distribute rewards
			distributeRewards(rewardsToGiveOut, crateIDsGivenOut);

			// cleanup logic
			cleanUpExpiredRewards(rewardsToGiveOut, crateIDsGivenOut);
		}

		/**
		 * Sorts queue entries into two groups: opening IDs whose reward was already given out, and
		 * rewards still to give. Only Crate elements are read, so the pouch set passed in by
		 * giveOutRewards adds nothing here. The set is locked while it is scanned, and an
		 * exception from one entry only skips that entry.
		 */
		private void processRewards(Set<?> objects, Set<GiveOutRewards> rewardsToGiveOut, Set<String> crateIDsGivenOut) {
			synchronized (objects) {
				for (Object object : objects) {
					List<GiveOutRewards> rewards = new ArrayList<>();

					if (object instanceof Crate) {
						// Copies the queue's values first, so this pass works on a fixed list even
						// if the crate's queue changes.
						rewards.addAll(new ArrayList<>(((Crate) object).getRewardsGiveQueue().values()));

						for (GiveOutRewards rewardObj : rewards) {
							try {
								if (rewardObj.wasGivenOut()) {
									crateIDsGivenOut.add(rewardObj.getCrateOpeningID());
								} else {
									rewardsToGiveOut.add(rewardObj);
								}
							} catch (Exception ignored) {
							}
						}
					}
				}
			}
		}

		/**
		 * Each reward is flagged as given out before its commands or items are handed out, so a
		 * later pass files it as given out even if giving it threw partway. A reward is skipped
		 * when its lowercased opening ID is in the given-out set of this pass. Rewards that carry
		 * a pouch run pouch commands; all others go through giveOutCrateRewards.
		 */
		private void distributeRewards(Set<GiveOutRewards> rewardsToGiveOut, Set<String> crateIDsGivenOut) {
			for (GiveOutRewards rewardObj : rewardsToGiveOut) {
				rewardObj.setWasGivenOut(true);

				if (!crateIDsGivenOut.contains(rewardObj.getCrateOpeningID().toLowerCase())) {
					if (rewardObj.getPouch() != null) {
						executePouchCommands(rewardObj);
					} else {
						giveOutCrateRewards(rewardObj);
					}
				}
			}
		}

		/**
		 * Runs each pouch command from the console. With a non-zero random number, {random_number}
		 * becomes the number itself for pouches with decimal values, or the number cut to a whole
		 * long otherwise: 1234.56 becomes 1234.56 or 1234. When the random number is exactly 0,
		 * {random_number} stays in the command as written.
		 */
		private void executePouchCommands(GiveOutRewards rewardObj) {
			for (String command : rewardObj.getCommands()) {
				String processedCommand;

				if (rewardObj.getRandomNumber() != 0) {
					processedCommand = command.replaceAll("%player%", rewardObj.getPlayer().getName())
							.replaceAll("%player_name%", rewardObj.getPlayer().getName())
							.replaceAll("\\{player_name\\}", rewardObj.getPlayer().getName())
							.replaceAll("\\{random_number\\}", rewardObj.getPouch().isRandomNumberDoubleValue()
									? Double.toString(rewardObj.getRandomNumber())
									: Long.toString((long) rewardObj.getRandomNumber()));

					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
				} else {
					processedCommand = command.replaceAll("%player%", rewardObj.getPlayer().getName())
							.replaceAll("%player_name%", rewardObj.getPlayer().getName())
							.replaceAll("\\{player_name\\}", rewardObj.getPlayer().getName());

					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
				}
			}
		}

		/**
		 * Hands out at most one reward per slot. The slot count is the prize size for Round2
		 * crates and the crate size for all others, plus one when the crate has best prizes.
		 * Example: size 3 with best prizes gives 4 slots, so of 6 queued rewards only the first 4
		 * are given, while with 4 or fewer all are given. Each reward uses its own random number
		 * from getRandomNumberValues when one exists, and the shared one otherwise.
		 */
		public void giveOutCrateRewards(GiveOutRewards rewardObj) {
			int rewardsSize = rewardObj.getCrate().getAnimation().equalsIgnoreCase("Round2")
					? rewardObj.getCrate().getPrizeSize()
					: rewardObj.getCrate().getSize();

			rewardsSize += rewardObj.getCrate().hasBestPrizes() ? 1 : 0;

			if (rewardsSize < rewardObj.getRewards().size()) {
				for (int j = 0; j < rewardsSize; j++) {
					if (rewardObj.getRewards().isEmpty()) {
						rewardObj.getReward().giveReward(rewardObj.getPlayer(), rewardObj.getCrate(), rewardObj.getRandomNumber());
					} else {
						rewardObj.getRewards().get(j).giveReward(
								rewardObj.getPlayer(),
								rewardObj.getCrate(),
								rewardObj.getRandomNumberValues().containsKey(rewardObj.getRewards().get(j))
										? rewardObj.getRandomNumberValues().get(rewardObj.getRewards().get(j))
										: rewardObj.getRandomNumber()
						);
					}
				}
			} else {
				if (rewardObj.getRewards().isEmpty()) {
					rewardObj.getReward().giveReward(rewardObj.getPlayer(), rewardObj.getCrate(), rewardObj.getRandomNumber());
				} else {
					for (Reward reward : rewardObj.getRewards()) {
						reward.giveReward(
								rewardObj.getPlayer(),
								rewardObj.getCrate(),
								rewardObj.getRandomNumberValues().containsKey(reward)
										? rewardObj.getRandomNumberValues().get(reward)
										: rewardObj.getRandomNumber()
						);
					}
				}
			}
		}

		/**
		 * Drops the rewards collected as not yet given in this pass once they are older than two
		 * minutes, counted from getTimeRewardWasSet. The crate's queue is locked while the opening
		 * ID is removed from it and from the given-out set.
		 */
		private void cleanUpExpiredRewards(Set<GiveOutRewards> rewardsToGiveOut, Set<String> crateIDsGivenOut) {
			final long TWO_MINUTES_IN_MILLIS = 120000L;
			long currentTime = System.currentTimeMillis();

			Iterator<GiveOutRewards> iterator = rewardsToGiveOut.iterator();
			while (iterator.hasNext()) {
				GiveOutRewards reward = iterator.next();

				// Example: a reward set at time t and checked at t + 120001 ms is removed, while
				// at exactly t + 120000 ms it stays.
				if (currentTime - reward.getTimeRewardWasSet() > TWO_MINUTES_IN_MILLIS) {
					iterator.remove();

					synchronized (reward.getCrate().getRewardsGiveQueue()) {
						crateIDsGivenOut.remove(reward.getCrateOpeningID());
						reward.getCrate().getRewardsGiveQueue().remove(reward.getCrateOpeningID());
					}
				}
			}
		}

	/**
	 * Reapplies the block state at queued crate locations, looping over a copy so the set can
	 * change inside the loop. A location whose crate is not being opened there is refreshed and
	 * dropped, and one still being opened stays for the next pass. Locations that no crate has
	 * placed are dropped without a refresh.
	 */
	public void updateCrateBlocks(){
			List<Location> locationsToRemove = new ArrayList<>();
			for (Location location : new ArrayList<>(updateCrateBlocks)) {
				boolean isBeingOpened = false;

				for (Crate crate : crateHandler.getCratesSet()) {
					if (crate.getPlacedLocations().contains(location)) {
						if (!crate.isCrateBeingOpenedAtLocation(location)) {
							// update(true, true) forces the stored state onto the block and
							// applies physics.
							location.getBlock().getState().update(true, true);
							updateCrateBlocks.remove(location);
						} else {
							isBeingOpened = true;
						}
					}
				}

				if (!isBeingOpened) {
					locationsToRemove.add(location);
				}
			}

			updateCrateBlocks.removeAll(locationsToRemove);
		}
	/**
	 * Returns the players inside a box that reaches howFarShownPackets blocks from the location
	 * along each axis; with 50, that is a 100-block cube. When Utils.isVersionOld() is true, every
	 * entity is fetched and non-players are removed afterwards; otherwise the predicate overload
	 * filters for players.
	 */
	public Collection<Entity> getNearbyEntities(Location location){
		Collection<Entity> rawNearByEntities = new ArrayList<Entity>();
		if (Utils.isVersionOld()) {
			// keep only players, filtered by hand
			rawNearByEntities.addAll(location.getWorld().getNearbyEntities(location, howFarShownPackets, howFarShownPackets, howFarShownPackets));

			List<Entity> indexes = new ArrayList<Entity>();

			for(Entity entity : rawNearByEntities) {

				if(!(entity instanceof Player)) {
					indexes.add(entity);
				}
			}
			rawNearByEntities.removeAll(indexes);

		} else {
			rawNearByEntities.addAll(location.getWorld().getNearbyEntities(location, howFarShownPackets, howFarShownPackets, howFarShownPackets, entity -> entity.getType() == EntityType.PLAYER));

		}
			return rawNearByEntities;
	}
	/**
	 * Flushes queued destroy packets for crates and then pouches; runs every tick, off the main
	 * thread.
	 */
	public void sendAllPackets(){
		filterOutPacketsForPlayers(crateHandler.getCratesSet());
		filterOutPacketsForPlayers(pouchHandler.getPouchSet());

	}

	/**
	 * Drains each crate's or pouch's pending destroy packets into one list per player, clearing
	 * the source map after copying it, then sends every packet through the NMS handler. Objects of
	 * any other type are ignored. A player queued by several crates gets all of their packets,
	 * appended in the set's iteration order.
	 */
	public void filterOutPacketsForPlayers(Set<?> set){
		HashMap<Player, List<Object>> packets = new HashMap<Player, List<Object>>();

		for (Object object : set){
			if (object instanceof Crate) {
				Map<Player, List<Object>> packetsTemp = new HashMap<Player, List<Object>>();
				packetsTemp.putAll(((Crate) object).getDeletePacketForPlayer());
				((Crate) object).getDeletePacketForPlayer().clear();
				for (Player player: packetsTemp.keySet()){
					if (packets.containsKey(player)){
						packets.get(player).addAll(packetsTemp.get(player));
					}
					else{
						packets.put(player, packetsTemp.get(player));
					}
				}

			}else if (object instanceof Pouch){
				Map<Player, List<Object>> packetsTemp = new HashMap<Player, List<Object>>();
				packetsTemp.putAll(((Pouch) object).getDeletePacketForPlayer());
				((Pouch) object).getDeletePacketForPlayer().clear();
				for (Player player: packetsTemp.keySet()){
					if (packets.containsKey(player)){
						packets.get(player).addAll(packetsTemp.get(player));
					}
					else{
						packets.put(player, packetsTemp.get(player));
					}
				}
			}
		}
		for (Player player : packets.keySet()){
			for (Object packet : packets.get(player)){
				handler.sendPacket(player, packet);
			}
		}
	}

		/**
		 * Runs every second on the main thread, moving each spinning reward preview and deciding
		 * for each nearby player what to send. Players who have not seen it get show packets,
		 * those who have get update packets, and those who left the area or hid the crate's
		 * hologram at that spot get hide packets. Crates without a spinning preview are skipped,
		 * and the preview item is created first if it does not exist.
		 */
		public void updateCrateDroppedItemPreview() {
			for (Crate crate : crateHandler.getCratesSet()) {
				if (!crate.isRewardsPreviewItemSpinning()) continue;

				if (crate.getRewardPreviewItem() == null) crate.initializedRewardPreviewItem();
				RewardPreviewDroppedItem rewardPreviewItem = crate.getRewardPreviewItem();

				// Advances the preview once per pass; all of the crate's placed locations share
				// that step.
				rewardPreviewItem.increment();

				for(Location crateLocation : crate.getPlacedLocations()) {
					rewardPreviewItem.updateItem(crateLocation);

					Collection<Entity> rawNearbyEntities = getNearbyEntities(crateLocation);

					List<Player> showPlayers = new ArrayList<>();
					List<Player> hidePlayers = new ArrayList<>();
					List<Player> updatePlayers = new ArrayList<>();

					List<UUID> blockPlayersFromShowing = new ArrayList<>();

					// Players with this location in their hidden-hologram set must not see the
					// preview here.
					for (UUID playerUUID : crate.getHiddenHologramsLocations().keySet()) {
						if (crate.getHiddenHologramsLocations().get(playerUUID).contains(crateLocation)) {
							blockPlayersFromShowing.add(playerUUID);
						}
					}

					List<Player> allNearbyPlayers = new ArrayList<>();

					for (Entity loopEntity : rawNearbyEntities) {
						// getNearbyEntities returns only players, which is what lets the
						// OfflinePlayer and Player casts succeed; players who are offline are
						// skipped.
						if (loopEntity == null || !((OfflinePlayer) loopEntity).isOnline()) continue;

						Player player = (Player) loopEntity;

						allNearbyPlayers.add(player);

						// Already shown: hide it if the player now blocks it, otherwise update it.
						// Not shown yet: record and show it, unless the player blocks it.
						if (rewardPreviewItem.getShownToPlayers().containsKey(crateLocation) && rewardPreviewItem.getShownToPlayers().get(crateLocation).contains(player)) {
							if (blockPlayersFromShowing.contains(player.getUniqueId())) {
								rewardPreviewItem.hideFromPlayer(player, crateLocation);
								hidePlayers.add(player);
							} else {
								updatePlayers.add(player);
							}
						} else {
							if (blockPlayersFromShowing.contains(player.getUniqueId())) continue;

							showPlayers.add(player);
							rewardPreviewItem.addShownToPlayer(crateLocation, player);
						}

					}

					// Anyone still recorded as shown but no longer nearby is hidden and removed
					// through the iterator, which avoids a ConcurrentModificationException on that
					// set.
					for (Iterator<Player> iterator = rewardPreviewItem.getShownToPlayers().get(crateLocation).iterator(); iterator.hasNext();) {

						Player player = iterator.next();
						if (!allNearbyPlayers.contains(player)) {

							rewardPreviewItem.hideFromPlayer(player, crateLocation);
							iterator.remove();
							hidePlayers.add(player);
							rewardPreviewItem.getDroppedItemsDestroyPackets().get(crateLocation).forEach(packet -> {
								handler.sendPacket(player, packet);
							});

						}
					}

					// New viewers get the hologram built for them, plus the spawn packets of the
					// dropped item.
					for (Player showPlayer : showPlayers) {
						rewardPreviewItem.createHologram(crateLocation, showPlayer);
						rewardPreviewItem.getHologramShowPacket(crateLocation, showPlayer).forEach(packet -> {
							rewardPreviewItem.getHandler().sendPacket(showPlayer, packet);
						});

						rewardPreviewItem.getDroppedItemsSpawnPackets().get(crateLocation).forEach(packet -> {
							handler.sendPacket(showPlayer, packet);
						});
					}

					// Current viewers get the updated hologram and the item's new metadata.
					for (Player updatePlayer : updatePlayers) {
						rewardPreviewItem.updateHologram(crateLocation, updatePlayer);
						rewardPreviewItem.getHandler().sendPacket(updatePlayer, rewardPreviewItem.getHologramUpdatePacket(crateLocation, updatePlayer));
						handler.sendPacket(updatePlayer, rewardPreviewItem.getDroppedItemsNewMetaDataPackets().get(crateLocation));
					}

					// The hologram hide packet is sent only when one exists for that player.
					for (Player hidePlayer : hidePlayers) {
						if (rewardPreviewItem.getHologramHidePacket(crateLocation, hidePlayer) != null) {
							rewardPreviewItem.getHandler().sendPacket(hidePlayer,
								rewardPreviewItem.getHologramHidePacket(crateLocation, hidePlayer)
							);
						}
						rewardPreviewItem.getDroppedItemsDestroyPackets().get(crateLocation).forEach(packet -> {
							handler.sendPacket(hidePlayer, packet);
						});
					}
				}

			}
		}

	/**
	 * Hides every spinning preview from all online players, whatever their distance; onDisable and
	 * reload call it. When no destroy packets are cached for a location but a dropped item exists,
	 * the destroy packet is built and cached first. increment is called here as well, as in the
	 * timed update.
	 */
	public void clearCrateDroppedItemPreview() {
			for (Crate crate : crateHandler.getCratesSet()) {
				if (!crate.isRewardsPreviewItemSpinning()) continue;

				if (crate.getRewardPreviewItem() == null) crate.initializedRewardPreviewItem();
				RewardPreviewDroppedItem rewardPreviewItem = crate.getRewardPreviewItem();

				rewardPreviewItem.increment();

				for(Location crateLocation : crate.getPlacedLocations()) {

					if (rewardPreviewItem.getDroppedItemsDestroyPackets().get(crateLocation) == null && rewardPreviewItem.getDroppedItems().get(crateLocation) != null) {
						List<Object> objs = new ArrayList<>();

						objs.add(handler.getItemDestroyPacket(rewardPreviewItem.getDroppedItems().get(crateLocation)));

						rewardPreviewItem.getDroppedItemsDestroyPackets().put(crateLocation, objs);
					}

					Bukkit.getOnlinePlayers().forEach(onlinePlayer -> {
						if (rewardPreviewItem.getHologramHidePacket(crateLocation, onlinePlayer) != null) {
							rewardPreviewItem.getHandler().sendPacket(onlinePlayer,
									rewardPreviewItem.getHologramHidePacket(crateLocation, onlinePlayer)
							);
						}
                        if (rewardPreviewItem.getDroppedItemsDestroyPackets().get(crateLocation) != null) {
                            rewardPreviewItem.getDroppedItemsDestroyPackets().get(crateLocation).forEach(packet -> {
                                handler.sendPacket(onlinePlayer, packet);
                            });
                        } else if (rewardPreviewItem.getDroppedItems().get(crateLocation) != null) {
                            List<Object> objs = new ArrayList<>();

                            objs.add(handler.getItemDestroyPacket(rewardPreviewItem.getDroppedItems().get(crateLocation)));

                            rewardPreviewItem.getDroppedItemsDestroyPackets().put(crateLocation, objs);

                            handler.sendPacket(onlinePlayer, objs.get(0));
                        }
					});
				}

			}
		}

	/**
	 * Keeps each player's key holograms up to date for every placed crate location. For each
	 * location and online player: in another world the hologram is destroyed and forgotten. A
	 * location in the player's hidden set is destroyed unless it is also waiting to be unhidden.
	 * Within 100 blocks the hologram is created, recreated after an unhide, or has its key count
	 * refreshed, and farther away it is destroyed.
	 */
	public void updateKeyHolograms(){


		for (String crateName : CrateNames) {
			Crate crate = crateHandler.getCrate(crateName);

			// Names without a registered crate are skipped.
			if (crate == null) continue;

			List<Location> locations = crate.getPlacedLocations();
			if (locations != null && !locations.isEmpty()) {
				for (Location l : locations) {

					for (Player player : Bukkit.getOnlinePlayers()) {

						// Handled before any distance check, because measuring distance across
						// worlds throws.
						if (l.getWorld() != player.getWorld()) {
							if (crate.getHolograms(player.getUniqueId(), l) != null && !crate.getHolograms(player.getUniqueId(), l).isEmpty()){
								crate.getHolograms(player.getUniqueId(), l).forEach(hd -> {
									crate.getHandler().sendPacket(player, hd.getDestroyPacket());
								});
								crate.removeHologramLoc(player.getUniqueId(), l);
							}
							continue;
						}
						if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId())) {
							// A pending unhide keeps the hologram alive, so the block below can
							// rebuild it and clear both marks.
							if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
								if (crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(l)
										&&
										!crate.getUnhideHologramLocations().get(player.getUniqueId()).contains(l)) {

									crate.getHolograms(player.getUniqueId(), l).forEach(hd -> {
										crate.getHandler().sendPacket(player, hd.getDestroyPacket());
									});
									crate.removeHologramLoc(player.getUniqueId(), l);
								}
							} else {
								if (crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(l)) {
									crate.getHolograms(player.getUniqueId(), l).forEach(hd -> {
										crate.getHandler().sendPacket(player, hd.getDestroyPacket());
									});
									crate.removeHologramLoc(player.getUniqueId(), l);
								}
							}
						}

						// Strictly under 100 blocks: a player 99.9 blocks away keeps the hologram,
						// and one exactly 100 blocks away loses it.
						if (l.distance(player.getLocation()) < 100) {
							int amount = 0;
							// A player without data is shown 0 keys.
							PlayerData playerData = playerDataManager.getPlayerData(player.getUniqueId().toString());
							if (playerData != null) amount = playerData.getKeyAmount(crateName);

							// This test reads the hidden set whenever the unhide set holds the
							// location, so both maps need an entry for the player in that case.
							if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())
									&&
									crate.getUnhideHologramLocations().get(player.getUniqueId()).contains(l)
									&&
									crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(l)) {
								if (crate.getHolograms(player.getUniqueId(), l) == null || crate.getHolograms(player.getUniqueId(), l).isEmpty()) {
									// Raised 1.75 above the location and reversed into top-down
									// order, which is the order UpdateCustomVirtualKeys expects
									// when it matches lines by index.
									List<PacketHologram> holograms = CustomHolgorams(l.clone().add(0, 1.75, 0), player, crateName, amount, handler);
									Collections.reverse(holograms);

									crate.setHolograms(player.getUniqueId(), holograms, l);
								}
								// Finishing the unhide removes the location from both sets, so the
								// next pass treats it as a normal visible hologram.
								crate.getUnhideHologramLocations().get(player.getUniqueId()).remove(l);
								crate.getHiddenHologramsLocations().get(player.getUniqueId()).remove(l);
							} else {
								if (crate.getHolograms(player.getUniqueId(), l) != null && !crate.getHolograms(player.getUniqueId(), l).isEmpty()) {

									// An existing hologram only has its key count text refreshed.
									UpdateCustomVirtualKeys(l, player, crate, amount);
								} else {
									// No hologram yet: one is built unless the player has hidden
									// it at this location.
									if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId())) {
										if (!crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(l)) {
											List<PacketHologram> holograms = CustomHolgorams(l.clone().add(0, 1.75, 0), player, crateName, amount, handler);
											Collections.reverse(holograms);
											crate.setHolograms(player.getUniqueId(), holograms, l);
										}

									} else {
										List<PacketHologram> holograms = CustomHolgorams(l.clone().add(0, 1.75, 0), player, crateName, amount, handler);
										Collections.reverse(holograms);
										crate.setHolograms(player.getUniqueId(), holograms, l);
									}

								}
							}
						} else {
							if (crate.getHolograms(player.getUniqueId(), l) != null && !crate.getHolograms(player.getUniqueId(), l).isEmpty()) {
								crate.getHolograms(player.getUniqueId(), l).forEach(hd -> {
									crate.getHandler().sendPacket(player, hd.getDestroyPacket());
								});
								crate.removeHologramLoc(player.getUniqueId(), l);
							}
						}
					}

				}


			}


		}
	}


	
	/**
	 * Starts a crate opening for a player, or for no player when pl is null. It records the
	 * opening in the player's data, sends the crate's messages and updates the opening counters.
	 * Then it compares the crate's Animation value, ignoring case, runs the place commands and
	 * starts the matching animation. It returns true after the no-animation path, a rejected Round
	 * size, Cosmic, Contraband and the instant-open fallback. The other animation branches, and
	 * names that match no branch, reach return false.
	 */
	public static boolean openCrate(Location l, Player pl, String crate){
		// Without a location the crate opens one block east of the player, so pl must not be null
		// then: a player at x 10 opens it at x 11.
		if(l == null){
			l = pl.getLocation().add(1,0,0);
		}
		// crate must name a registered crate, since the result is used without a null check.
		Crate crateObject = MonthlyCrate.getCratesHandler().getCrate(crate);
		
		//pl might be null
		PlayerData pd = pl != null ? instance.playerDataManager.getPlayerData(pl.getUniqueId().toString()) : null;
		// The player data records where the crate was opened, and which crate, before any branch
		// runs.
		if(pd != null) {
			pd.setLatestOpenCrateLocation(l);
			pd.openCrate(crateObject);
		}
		
		
		SimpleConfig conf = crateObject.getConfig();
		// Messages go out only when player data exists; the placeholders take the player's name.
		if (pd != null) {
		for(String msg : crateObject.getMessagesToPlayer()){
            Common.tell(pl,(msg+"").replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
        }
		}
		
		
		// Raw set passed to the Round and Round2 animations.
		HashSet types = new HashSet<>();
		if(pd != null) {
			// Counting rule: with player data, an opening counts, and the player is marked as
			// opening, only for animated crates that are not being shift-opened instantly. Without
			// player data every opening counts, including crates with no animation. Example: a
			// sneaking player opening a ShiftInstaOpen crate raises neither.
			if(!crateObject.getAnimation().equalsIgnoreCase("noAnimation")) {
				if(!(pl.isSneaking() && crateObject.isShiftInstaOpen())) {
					if(!PlayersOpeningCrate.contains(pl))
						PlayersOpeningCrate.add(pl);
					
					GlobalCratesOpening++;
				}
			}
		}else {
			GlobalCratesOpening++;
		}
		
		// Both branches below do the same thing: dispatch the place commands from the console and
		// hand the crate to NoAnimation. A single try covers the whole loop, so the first failing
		// command stops the rest. With a null player the first getName call throws, and no command
		// runs.
		if(crateObject.getAnimation().equalsIgnoreCase("NoAnimation")) {
			
			if(pl != null && pl.isSneaking() && crateObject.isShiftInstaOpen()) {
				try{
				    for(String s : crateObject.getCommandsOnCratePlace()){
				    	Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
				    }
				}catch(Exception e){
				    if(debug)  System.out.println(e);
				}
				new NoAnimation(crateObject, pl);
				return true;
			}else {
				try{
				    for(String s : crateObject.getCommandsOnCratePlace()){
				    	Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
				    }
				}catch(Exception e){
				    if(debug)  System.out.println(e);
				}
				new NoAnimation(crateObject, pl);
				return true;
			}
			
			
		}
		//Play the animation unless the player shift-opens a crate that allows instant opening
		if (pl == null || !pl.isSneaking() || !crateObject.isShiftInstaOpen()) {
		
		
	    if(crateObject.getAnimation().equalsIgnoreCase("Round"))
	    {	
	    	// Valid sizes are 0 to 10 inclusive. Outside that range the crate is recorded in both
	    	// error lists, the player is told to run the errors subcommand, the opening is released
	    	// and nothing else runs.
	    	int size = conf.getInt("Size");
	    	if(size < 0){
	    		ErrorsOnCrates.add(crate);
	            Common.tell(pl,"&d&l [AMC] &cThe crate is not configured properly, please do /"+defaultConfig.get("main_command")+" errors.");
	            Errors.add("The size of the crate is set to be lower than allowed, please set it to be within the allowed range (0-10). Path: "+crate+".Size");
	            GlobalCratesOpening--;
	            PlayersOpeningCrate.remove(pl);
	            if(pd != null) pd.setOpeningCrate(false, l);
	            crateObject.removePlayerOpeningCrate(pl, l);
	            return true;
	    	}else if(size > 10){
	    		ErrorsOnCrates.add(crate);
	            Common.tell(pl,"&d&l [AMC] &cThe crate is not configured properly, please do /"+defaultConfig.get("main_command")+" errors.");
	            Errors.add("The size of the crate is set to be higher than allowed, please set it to be within the allowed range (0-10). Path: "+crate+".Size");
	            GlobalCratesOpening--;
	            PlayersOpeningCrate.remove(pl);
	            if(pd != null) pd.setOpeningCrate(false, l);
	            crateObject.removePlayerOpeningCrate(pl, l);
	            return true;
	    	}
	    	 if(debug) Utils.broadcast("7");
	    	 // Place commands are dispatched before the animation starts, and a failure is printed
	    	 // only in debug mode; every branch below repeats this step.
	    	 try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
            // how_high comes from Round_How_High (default 3.0) and raises the origin by how_high -
            // 3, with x and z shifted by -0.2 and 0.7. A value of 5.0 therefore starts the
            // animation two blocks above the crate. The branch without a height shift runs only if
            // the config value is exactly -99.
            RepeatingTaskHelper task = new RepeatingTaskHelper();
            double how_high = -99;		  
            how_high = ((Double) defaultConfig.get("Round_How_High"));
	       
	       // Scheduled off the main thread every tick, from the first tick. Unlike the other
	       // repeating animations, this helper is not added to asyncTasks.
	       if(how_high != -99)
	    	   task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new RoundAnimation(task,l.clone().add(-0.2, how_high-3, 0.7),crateObject,crate,pl,types,l), 0, 1));
	       else
	    	   task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	    			   new RoundAnimation(task, l.clone().add(-0.2, 0, 0.7), crateObject, crate, pl, types,l), 0, 1));
	    }
	    
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Minion"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	// Scheduled off the main thread every 2 ticks. The animation receives the crate block,
	    	// its current material and the player's facing, or East when there is no player.
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new MinionAnimation(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	// Stored so that onDisable can cancel it.
	    	asyncTasks.add(task);
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Reveal"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	// Same scheduling as Minion: off the main thread every 2 ticks, and stored in
	    	// asyncTasks.
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new RevealAnimation(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Split"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new SplitAnimation(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    else if(crateObject.getAnimation().equalsIgnoreCase("Breakout"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	//Declare the task and start the sync task
            RepeatingTaskHelper task = new RepeatingTaskHelper();
            //The rewards are picked before the animation starts
            List<Reward> rewards = new AnimationHandler(crateObject, NameTagAPI.getNMSHandler(), pl,null).getRandomRewards(crateObject.getSize());
            
            // Unlike the other repeating animations, this one is scheduled on the main thread,
            // every 2 ticks; the constructor schedules itself and stores its task id in task.
            new BreakoutAnimationV2(task, pl, l, crateObject, NameTagAPI.getNMSHandler(), rewards);
                         
    	   	 //Give the rewards once the animation is over
    	   	 new BukkitRunnable() {
                @Override
                public void run() {
                	
                	// The rewards picked before the animation are given directly 230 ticks later,
                	// 11.5 seconds at 20 ticks per second, with a random number of 0.0, and the
                	// final messages follow. This path does not use the reward queue.
                	rewards.forEach((r)->{
                		r.giveReward(pl, crateObject, 0.0);
                	});
                	//Send the final message 
                	
                	 Utils.sendFinalMessages(crateObject, rewards, pl);
                }
            }.runTaskLater(instance, 230L);
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("AirStrike"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	
	    	//Create a new animation
	    	AirStrikeAnimationV2 airStrike = new AirStrikeAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl, crateObject, NameTagAPI.getNMSHandler(), (pl != null ? getPlayerDirection(pl) : "East"));
	    }
	    
	    
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("MeteorShower"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new MeteorShowerAnimation(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("YinYang"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new YinYangAnimation(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Quick"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new QuickCrate(task, l.getBlock(), pl ,l.getBlock().getType(),crateObject,NameTagAPI.getNMSHandler(), pl != null ? getPlayerDirection(pl) : "East"), 0, 2));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Knight"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	// Uses the player's facing with no fallback, so a Knight opening needs a player.
	    	new KnightCrateV2(new RepeatingTaskHelper(), l.getBlock(), pl ,crateObject,NameTagAPI.getNMSHandler(), getPlayerDirection(pl));
	    }
	    
	    else if(crateObject.getAnimation().equalsIgnoreCase("Round2"))
	    {    
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	RepeatingTaskHelper task = new RepeatingTaskHelper();
	    	// Round2 raises its origin by the crate's own RoundHowHigh instead of the global
	    	// Round_How_High, with the same x and z shift as Round; scheduled off the main thread
	    	// every 2 ticks.
	    	task.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
	                new Round2Animation(task, l.clone().add(-0.2, crateObject.getRoundHowHigh(), 0.7), crateObject, crate, pl, types, l), 0L, 2L));
	    	
	    	asyncTasks.add(task);
	    
	    }
	    
	    else if(conf.getString("Animation").equalsIgnoreCase("Pyramid")){
	    		//CUSTOM PYRAMID SIZE
                int radiusCount = 0;
				// A Radius of 0 is reported in Errors, and the animation still starts.
				if(crateObject.getPyramidRadius() == 0){
				    Errors.add("Please add a ''Radius: X'' to - "+crate+".Radius");
                    radiusCount = 4;
                }
	    	   // Default facing when there is no player; a player's facing replaces it.
	    	   String dir = "EAST";
	    	    if(pl != null) dir = getPlayerDirection(pl);
	    	    
	    	    if(debug) Utils.broadcast("8");
	    	    //COMMANDS ON CRATE PLACE
				 try{
		            // Pyramid reads CommandOnCratePlace straight from the crate file instead of
		            // using the crate's command list.
		            if(conf.contains("CommandOnCratePlace")){
		                if(conf.isSet("CommandOnCratePlace")){
		                   List<String> cmds = conf.getStringList("CommandOnCratePlace");
		                    for(int i=0;i<cmds.size();i++){
		                        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmds.get(i).replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		                    }
		                }
		            }
		            }catch(Exception e){
					  if(debug)  System.out.println(e);
				    }
		            
		            
		            
		            int crateSize = crateObject.getSize();
		            if(!(crateSize == 3 || crateSize == 5 || crateSize == 1)){
					    crateSize = 5;
		            }
		            
		            // Scheduled off the main thread every 2 ticks; this helper is not added to
		            // asyncTasks.
		            RepeatingTaskHelper helper = new RepeatingTaskHelper();
		            helper.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask( MonthlyCrate.getInstance(),
						 
			 			    new  PyramidAnimation(helper, l.clone(), crate, pl, dir, crateObject), 0, 2));
	               
	     }
            else if(crateObject.getAnimation().equalsIgnoreCase("Display")) {
            	 try{
			            for(String s : crateObject.getCommandsOnCratePlace()){
			                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
			            }
			         }catch(Exception e){
			        	 if(debug)  System.out.println(e);
			         }
            	 
            	 // Display, Cosmic, Contraband and the animations after them are built with a new
            	 // helper, and nothing is scheduled for them here.
            	 new DisplayAnimationV2(new RepeatingTaskHelper(), l, pl, crateObject);
            } else if(crateObject.getAnimation().equalsIgnoreCase("Cosmic")) {
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	
            	RepeatingTaskHelper helper = new RepeatingTaskHelper();
                PreCosmicAnimationV2 animation = new PreCosmicAnimationV2(helper, pl, l, crateObject, crateObject.getHandler());
                
            	// Cosmic and Contraband return true at once, unlike the neighbouring animation
            	// branches.
            	return true;
            }
            
            
            else if(crateObject.getAnimation().equalsIgnoreCase("Contraband")) {
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	
            	RepeatingTaskHelper helper = new RepeatingTaskHelper();
				long tick =  1;
                ContrabandAnimationV2 animation = new ContrabandAnimationV2(helper, crateObject.getHandler(), l.getBlock(), crateObject, pl);
                
            	return true;
            }
            
            else if(crateObject.getAnimation().equalsIgnoreCase("PORTAL")) {
            	System.out.println("AYO BOY");
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	
            	new PortalAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl, crateObject, NameTagAPI.getNMSHandler());
            }
            
            else if(crateObject.getAnimation().equalsIgnoreCase("DRAGON")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new DragonAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }
            
            
            else if(crateObject.getAnimation().equalsIgnoreCase("STORM")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new StormAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }
            else if(crateObject.getAnimation().equalsIgnoreCase("TORNADO")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new TornadoAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }
            
            else if(crateObject.getAnimation().equalsIgnoreCase("GALAXY")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new GalaxyAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }
            else if(crateObject.getAnimation().equalsIgnoreCase("HEIST")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new HeistAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }
            else if(crateObject.getAnimation().equalsIgnoreCase("PHOENIX")) {
            	
            	try{
		            for(String s : crateObject.getCommandsOnCratePlace()){
		                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
		            }
		         }catch(Exception e){
		        	 if(debug)  System.out.println(e);
		         }
            	new PhoenixAnimationV2(new RepeatingTaskHelper(), l.getBlock(), pl,crateObject, NameTagAPI.getNMSHandler());
            }

	    }else {
	    	// Reached when a player shift-opens a crate that allows instant opening: the place
	    	// commands run and the crate opens without animation.
	    	try{
	            for(String s : crateObject.getCommandsOnCratePlace()){
	                Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), s.replaceAll("%player%", pl.getName()).replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
	            }
	         }catch(Exception e){
	        	 if(debug)  System.out.println(e);
	         }
	    	new NoAnimation(crateObject, pl);
			return true;
	    }
		// Reached by every animated branch except Cosmic and Contraband, and by an Animation value
		// that matches no branch.
		return false;
        
	}



    /**
     * Returns total points evenly spaced on a circle of radius 4.5 around center, at center's
     * height, starting on the +x side. Example: total 4 gives (x+4.5, z), (x, z+4.5), (x-4.5, z)
     * and (x, z-4.5). With total 0 the loop never runs and the list is empty.
     */
    public static ArrayList<Location> getSpawnLocations2(Location center, int total) {
        double angle = 2 * Math.PI / total;
        ArrayList<Location> location = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            double a = i * angle;
            double x = center.getX() + 4.5 * Math.cos(a);
            double z = center.getZ() + 4.5 * Math.sin(a);
            location.add(new Location(center.getWorld(), x, center.getY(), z));
        }
        return location;
    }

    /**
     * Same circle with a chosen radius, returned as an array of total entries.
     */
    static Location[] getSpawnLocations2(Location center, double radius, int total) {
        double angle = (Math.PI * 2) / total;
        World world = center.getWorld();
        double x = center.getX();
        double y = center.getY();
        double z = center.getZ();
        Location[] locations = new Location[total];
        for (int i = 0; i < total; i++) {
            double a = i * angle;
            double x2 = x + (radius * Math.cos(a));
            double z2 = z + (radius * Math.sin(a));
            locations[i] = new Location(world, x2, y, z2);
        }
        return locations;
    }

    public List<RepeatingTaskHelper> getContrabandBlockProtection() {
        return contrabandBlockProtection;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    /**
     * Access check run first in onEnable. The first line of the reply decides: exactly "false"
     * throws a RuntimeException that stops the enable, and anything else lets it continue.
     * Connecting and reading each give up after 1000 ms. Any IOException, such as a timeout or an
     * unreachable host, is swallowed, so the plugin still loads.
     */
    private static void loadConfig0() {
        try {
            String resource = "%%__RESOURCE__%%";
            String nonce = "%%__NONCE__%%";
            String user = "%%__USER__%%";

            // Contact ID Verification API
            URL url = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=" + user + "&resource_id=" + resource + "&nonce=" + nonce);
            URLConnection conn = url.openConnection();

            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            ((HttpURLConnection) conn).setInstanceFollowRedirects(true);

            // API Response
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String s = reader.readLine();
            if ("false".equals(s)) {
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
            }
        } catch (IOException e) {
            // the check is skipped when the API cannot be reached
        }
    }
}

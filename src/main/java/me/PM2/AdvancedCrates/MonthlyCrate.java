package me.PM2.AdvancedCrates;
import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import dev.lone.itemsadder.api.ItemsAdder;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import me.PM2.AdvancedCrates.commands.ConstructTabComplete;
import me.PM2.AdvancedCrates.commands.MCrateCommand;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.cratesHandler.CrateHandler;
import me.PM2.AdvancedCrates.cratesHandler.PouchHandler;
import me.PM2.AdvancedCrates.files.FileHandler;
import me.PM2.AdvancedCrates.hologramHandler.Hologram;
import me.PM2.AdvancedCrates.listeners.ChatListener;
import me.PM2.AdvancedCrates.listeners.CrateHitListener;
import me.PM2.AdvancedCrates.listeners.CrateOpenEventListener;
import me.PM2.AdvancedCrates.listeners.CrateOpenListener;
import me.PM2.AdvancedCrates.listeners.InventoryActionListener;
import me.PM2.AdvancedCrates.listeners.MonthlyCrateHitListener;
import me.PM2.AdvancedCrates.listeners.MonthlyCrateListener;
import me.PM2.AdvancedCrates.listeners.NPCEventListener;
import me.PM2.AdvancedCrates.locationHandler.LocationHandler;
import me.PM2.AdvancedCrates.nbt.ReflectionUtilities;
import me.PM2.AdvancedCrates.playerHandler.PlayerDataManager;
import me.PM2.AdvancedCrates.utils.Metrics;
import me.PM2.AdvancedCrates.utils.NPCUtils;
import me.PM2.AdvancedCrates.utils.PlaceHolderAPIHandler;
import me.PM2.AdvancedCrates.utils.PreRepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Team;

/**
 * Plugin entry point. Most state sits in public static fields that listeners and commands share,
 * so it is only valid between onEnable and onDisable.
 */
public class MonthlyCrate extends JavaPlugin {
    private static MonthlyCrate instance;
    public static List<String> CrateNames = new ArrayList<>();
    public static List<String> PoucheNames = new ArrayList<>();

    public static HashMap<String, ItemStack> Pouches = new HashMap<>();
    public static HashMap<String,ItemStack> Crates = new HashMap<>();
    /**
     * Armor stands in this list are removed and the list is cleared in onDisable.
     */
    static List<ArmorStand> Stands = new ArrayList<>();
    public static List<LivingEntity> entities = new ArrayList<>();
    public static HashMap<String, List<ItemStack>> LowPrizes = new HashMap<>();
    public static HashMap<String, List<ItemStack>> HighPrizes = new HashMap<>();
    public static HashMap<String,List<ItemStack>> individualPrizes = new HashMap<>();
    public static List<String> ips = new ArrayList<>();
    public static HashMap<UUID, Integer> PlayersPlacedCrates = new HashMap<>();
    public static int GlobalCratesOpening = 0;
    public static int GlobalPouchesOpening = 0;
    public static List<Location> CratesLocations = new ArrayList<>();
    public static List<Location> CratesLocationsWithoutPackets = new ArrayList<>();
    public static List<Location> PouchLocations = new ArrayList<>();
    public static List<String> Errors = new ArrayList<>();

    public static List<String> ErrorsOnCrates = new ArrayList<>();


    public static int BukkitVersion = 0;
    public static List<Player> PlayersOpeningCrate = new ArrayList<>();
    public static List<Player> PlayersForCommandBlock = new ArrayList<>();

    public static HashMap<String,List<String>> GuaranteedCrateRewards = new HashMap<>();

    public static HashMap<String,List<ItemStack>> GuaranteedCrateRewardsItems = new HashMap<>();

    public static boolean RightClickMode = false;

    public static HashMap<Player,Boolean> CheckCordinatesMode = new HashMap<>();

    public static List<RepeatingTaskHelper> asyncTasks = new ArrayList<>();

    public static List<PreRepeatingTaskHelper> asyncTasks2 = new ArrayList<>();

    public static HashMap<String, HashMap<ItemStack,Double>> lowPrizesWithChances = new HashMap<>();

    public static HashMap<String, HashMap<ItemStack,Double>> highPrizesWithChances = new HashMap<>();

    public static List<Hologram> holograms = new ArrayList<>();

    public static Team team;

    public static boolean debug = false;

    public static boolean lightningSilent = false;

    public static List<String> PyramidMysteryItemNames;
    public static List<ItemStack> PyramidMysteryItems;

    /**
     * The initial value of 50 is overwritten from "How_Far_Shown_Animation" in onEnable.
     */
    public static int howFarShownPackets = 50;

    public static List<Item> protectedItems = new ArrayList<>();

    private INMSHandler handler;
    private final List<RepeatingTaskHelper> contrabandBlockProtection = new ArrayList<>();


    public static List<RepeatingTaskHelper> allRepeatingTaskHelpers = new ArrayList<>();

    public static Set<Location> updateCrateBlocks = new HashSet<>();

    public BukkitTask bukkitTask;

    public BukkitTask particleTick;

    public BukkitTask droppedItemPreview;

    public BukkitTask sendPackets;

    public BukkitTask updateCrateBlock;

    public BukkitTask giveOutRewards;



    // bStats plugin id
    private final int pluginId = 0;
    private Metrics metrics;

    private HashMap<String, String> messages = new HashMap<>();
    private HashMap<String, List<String>> messagesList = new HashMap<>();

    public static HashMap<String, Object> defaultConfig = new HashMap<>();

    public static HashMap<String, List<String>> sounds = new HashMap<>();
    public static HashMap<String, Integer> soundsVolumes = new HashMap<>();

    private static CrateHandler crateHandler;
    private static PouchHandler pouchHandler;
    private static LocationHandler locationHandler;

    private PlaceHolderAPIHandler placeHolderAPIHandler = null;

    private static ItemsAdder itemsAdder = null;

    public static FileHandler Messages;
    public static FileHandler MysteryItems;
    public static FileHandler SoundConfig;
    public static FileHandler LocationConfig;
    public static FileHandler VirtualKeysConfig;
    public static FileHandler PouchConfig;

    public static boolean isUsingPAPI = false;

    public static String serverUUID;

    public static boolean Bukkit_2 = false;

    public static boolean lastTime = false;

    private PlayerDataManager playerDataManager = new PlayerDataManager();


    /**
     * Order matters. defaultConfig must be filled by setDefaultConfig before the Debug_Mode,
     * Lightning_silent and VirtualKeys_Enabled casts read it. The file handlers must exist before
     * their saveDefaults calls. Crates are loaded only after every listener is registered.
     */
    public void onEnable() {

        loadConfig0();
        NameTagAPI.listeners.forEach(listener -> getServer().getPluginManager().registerEvents(listener,this));
        NameTagAPI.initModules(this);
        NameTagAPI.setupPipelineMonitoring();
        this.handler = NameTagAPI.getNMSHandler();
        setupBStats();
        // getInstance returns null until this point, so nothing called earlier in onEnable can
        // rely on it.
        instance = this;
        MysteryItems = new FileHandler(this,"mysteryItems.yml", true, true);
        Messages = new FileHandler(this,"messages.yml", true, true);
        SoundConfig = new FileHandler(this,"sounds.yml", true, true);
        LocationConfig = new FileHandler(this,"locations.yml", true, true);
        VirtualKeysConfig = new FileHandler(this, "virtualKeys.yml", true, true);
        setPouchFile();

        MysteryItems.saveDefaults();
        Messages.saveDefaults();
        SoundConfig.saveDefaults();
        LocationConfig.saveDefaults();
        VirtualKeysConfig.saveDefaults();

        reloadConfig();

        // saveDefaultConfig writes config.yml only when the file does not exist yet.
        saveDefaultConfig();

        // Registers the PlaceholderAPI expansion only when that plugin is present and
        // isUsingPlaceholderAPI() returns false.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null && !isUsingPlaceholderAPI()) {
            isUsingPAPI = true;
            placeHolderAPIHandler = new PlaceHolderAPIHandler(this);
            placeHolderAPIHandler.register();
        }

        // The field is static and is only created while it is still null. If the constructor
        // throws, it stays null and ItemsAdder support is simply absent.
        if (Bukkit.getPluginManager().getPlugin("ItemsAdder") != null && itemsAdder == null) {
            try {
                itemsAdder = new ItemsAdder();
            }catch (Exception ignored){

            }
        }

        crateHandler  = new CrateHandler();
        pouchHandler = new PouchHandler();
        locationHandler = new LocationHandler();

        setMessages();


        setDefaultConfig();

        setSounds();

        // The cast unboxes, so "Debug_Mode" must be present as a Boolean or this throws.
        debug = (Boolean) defaultConfig.get("Debug_Mode");

        lightningSilent = (boolean) defaultConfig.get("Lightning_silent");

        PyramidMysteryItemNames = MysteryItems.getStringList("Pyramid_Mystery_Item_Names");

        // getInt returns 0 when the key is missing, which replaces the initial value of 50.
        howFarShownPackets = getConfig().getInt("How_Far_Shown_Animation");

        // Depends on PyramidMysteryItemNames, which is loaded just above.
        generatePyramidMysteryItems();

        getServer().getPluginManager().registerEvents(new MonthlyCrateListener(this), this);
        getServer().getPluginManager().registerEvents(new MonthlyCrateHitListener(this), this);
        getServer().getPluginManager().registerEvents(new InventoryActionListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new CrateHitListener(this), this);
        getServer().getPluginManager().registerEvents(new CrateOpenListener(this), this);
        getServer().getPluginManager().registerEvents(new CrateOpenEventListener(), this);
        if (NPCUtils.isCitizensInstalled()) {
            getServer().getPluginManager().registerEvents(new NPCEventListener(this), this);
        }

        firstLoadCrates();
        firstLoadPouches();
        registerCrateInfo();

        PluginCommand command = createPluginCommand((String) MonthlyCrate.defaultConfig.get("main_command"));

        if (command != null) {

            command.setUsage("/<command>").setDescription(MonthlyCrate.defaultConfig.get("main_command") + " help");

            // The server's command map is only reachable through reflection
            CommandMap map = null;
            try {
                // The field is read from the concrete server class. If the lookup fails, the
                // exception is only printed and map stays null, so the command is not added to the
                // map.
                final Field f = Bukkit.getServer().getClass().getDeclaredField("commandMap");
                f.setAccessible(true);
                map = (CommandMap) f.get(Bukkit.getServer());
            } catch (Exception e) {
                System.out.println(e);
            }
            if (map != null) {
                // The first argument is the fallback prefix, so the command also resolves as
                // "<main_command>:<main_command>".
                map.register((String) MonthlyCrate.defaultConfig.get("main_command"), command);
            }
        }
        // The command executor keeps the handler fetched at the start of onEnable. Reassigning the
        // field further down does not change the reference the executor already holds.
        command.setExecutor(new MCrateCommand(this,handler));
        command.setTabCompleter(new ConstructTabComplete());
        String ver = null;

        try {
            // Takes the minor version from strings such as "1.20.4-R0.1-SNAPSHOT", where index 1
            // is "20". A string with no '.' throws here, is swallowed, and falls through to the
            // default of 8.
            ver = Bukkit.getBukkitVersion().split("\\.")[1];
        }catch (Exception ignored){

        }

        // Minor version number: the digits before the first '-'
        if (ver != null) {
            // Keeps the characters before the first '-'. For "1.8-R0.1-SNAPSHOT", index 1 is
            // "8-R0", which becomes 8. An empty prefix would make Integer.valueOf throw.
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
            // Used when the version string could not be split at all.
            BukkitVersion = 8;
        }

        new ReflectionUtilities();

        // Scoreboard team with collisions turned off
        new BukkitRunnable(){
            @Override
            public void run() {
                if (!Bukkit.getScoreboardManager().getMainScoreboard().getTeams().stream().anyMatch(team -> team.getName().equalsIgnoreCase("ACdontTouch"))) {
                    // From 1.13 the console syntax is "team ...", and before that "scoreboard
                    // teams ...". Both forms turn collisions off for members.
                    if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "team add ACdontTouch");
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "team modify ACdontTouch collisionRule never");
                    } else {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "scoreboard teams add ACdontTouch");
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "scoreboard teams option ACdontTouch collisionRule never");
                    }
                }

                // Stays null if the team still does not exist, for example when the dispatched
                // commands failed.
                MonthlyCrate.team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam("ACdontTouch");
            }
        }.runTaskLater(this, 5);

        // The cast unboxes, so "VirtualKeys_Enabled" must be present as a boolean in
        // defaultConfig. The later check also tests containsKey, but this one does not.
        if ((boolean) MonthlyCrate.defaultConfig.get("VirtualKeys_Enabled")) {
            setIds();
        }

        // Runs every 20 ticks (one second) off the main thread.
        bukkitTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this,() -> updateKeyHolograms(),20L,20L);

        // Runs every tick, asynchronously.
        particleTick = Bukkit.getScheduler().runTaskTimerAsynchronously(this,() -> updateCrateParticles(),1L,1L);

        // Runs on the main thread, unlike the hologram and particle timers. It starts after 20
        // ticks and repeats every 20 ticks.
        droppedItemPreview = Bukkit.getScheduler().runTaskTimer(this,() -> updateCrateDroppedItemPreview(),20L,20L);

        updateCrateBlock = Bukkit.getScheduler().runTaskTimer(this,() -> updateCrateBlocks(),20L,20L);

        // Runs on the main thread every 10 ticks, which is twice a second.
        giveOutRewards = Bukkit.getScheduler().runTaskTimer(this,() -> giveOutRewards(),10L,10L);

        // This refreshes the field, but the executor already holds the earlier reference.
        handler = NameTagAPI.getNMSHandler();

        if (MonthlyCrate.defaultConfig.containsKey("VirtualKeys_Enabled") && (boolean) MonthlyCrate.defaultConfig.get("VirtualKeys_Enabled")) {

           // 1200 ticks is 60 seconds.
           Bukkit.getScheduler().runTaskTimer(this,() -> updateKeyConfigInfo(),1200L,1200L);

        }

        // Sends packets every tick off the main thread.
        sendPackets = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> sendAllPackets(), 1L, 1L);

        // Loads the CraftLegacy classes ahead of use
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3)) {
            try {
                String version = Bukkit.getServer().getClass().getPackage().getName();
                Class.forName(version + ".legacy.CraftLegacy");
                Class.forName("org.bukkit.craftbukkit.legacy.CraftLegacy");
            } catch (Exception exception) {

            }
        }

    }

    /**
     * Shutdown order. First the hologram destroy packets are sent to online players. Then changed
     * crates and pouches are written to disk, spawned entities are removed and helper tasks are
     * cancelled. instance is cleared last, so getInstance keeps working during shutdown.
     */
    public void onDisable() {

        protectedItems.forEach(item -> item.remove());

        // Empties each helper's shown-to set before the destroy packets below are sent.
        allRepeatingTaskHelpers.forEach(repeatingTaskHelper -> repeatingTaskHelper.getShownToPlayers().clear());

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

        clearCrateDroppedItemPreview();

        // A crate is written to disk when the crate itself is flagged as needing a save, or when
        // any of its low or high rewards is flagged.
        for (Crate crate : crateHandler.getCratesSet()) {
            if (crate.getCrate().isNeedsToBeSaved()) {
                crate.SaveAllToFile();
            }else{
                if (crate.getLowRewards().stream().anyMatch(reward -> reward.getItemBuilder().isNeedsToBeSaved()) || crate.getHighRewards().stream().anyMatch(reward -> reward.getItemBuilder().isNeedsToBeSaved())){
                    crate.SaveAllToFile();
                }
            }
            if (crate.isRewardsPreviewItemSpinning()){
                if (crate.getRewardPreviewItem() == null){
                    crate.initializedRewardPreviewItem();
                }
                crate.getRewardPreviewItem();
            }

        }

        // Only pouches flagged as needing a save are written.
        pouchHandler.getPouchSet().stream().filter(pouch -> pouch.getPouch().isNeedsToBeSaved()).forEach(pouch -> {
            pouch.saveNBTTags();
        });

        for (ArmorStand stand : Stands) {
            stand.remove();
        }

        // Stands is cleared after its entities are removed, so a later enable starts with an empty
        // list.
        Stands.clear();

        for (LivingEntity entity : entities) {
            entity.remove();
        }

        for (RepeatingTaskHelper repeatingTaskHelper : asyncTasks) {
            repeatingTaskHelper.cancel();
        }

        for (PreRepeatingTaskHelper preRepeatingTaskHelper : asyncTasks2) {
            preRepeatingTaskHelper.cancel();
        }

        // The task lists are emptied only after every helper in them has been cancelled.
        asyncTasks.clear();

        asyncTasks2.clear();

        for (Hologram hologram : holograms) {
            hologram.hideFromAll();
        }

        Bukkit.getOnlinePlayers().forEach(player -> NameTagAPI.getNMSHandler().abortPipelineMonitoring(player));

        // The same unboxing cast as in onEnable, so the key must still be present at shutdown.
        if ((boolean) MonthlyCrate.defaultConfig.get("VirtualKeys_Enabled")) {
            updateKeyConfigInfoForShutdown();
        }

        // After this line getInstance returns null.
        instance = null;

    }

    /**
     * Completions depend on the argument position. Matching is a case-insensitive prefix test, an
     * empty argument offers every candidate, and results are sorted. Returning null leaves
     * completion to Bukkit's default.
     */
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String label, final String[] args) {
        if (command.getName().equalsIgnoreCase((String) MonthlyCrate.defaultConfig.get("main_command"))) {
        } else if (args.length == 1) {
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

            // Argument layout is "give|sgive <player> <crate>" and "giveall <crate>".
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


                // Crate names come from the static CrateNames list, so they reflect whatever has
                // been loaded into it.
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
     * Null before onEnable reaches its instance assignment and after onDisable finishes.
     */
    public static MonthlyCrate getInstance() {
        return instance;
    }

    /**
     * Both handlers are static and are assigned in onEnable. They are null before that point.
     */
    public static CrateHandler getCratesHandler(){ return crateHandler; }

    public static PouchHandler getPouchHandler(){ return pouchHandler; }

    public void loadVirtualKeys() {
    }


}

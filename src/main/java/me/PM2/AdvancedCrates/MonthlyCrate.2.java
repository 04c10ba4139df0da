package me.PM2.AdvancedCrates;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import me.PM2.AdvancedCrates.commands.ConstructTabComplete;
import me.PM2.AdvancedCrates.commands.MCrateCommand;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.cratesHandler.CrateHandler;
import me.PM2.AdvancedCrates.cratesHandler.PouchHandler;
import me.PM2.AdvancedCrates.files.FileHandler;
import me.PM2.AdvancedCrates.hologramHandler.Hologram;
import me.PM2.AdvancedCrates.locationHandler.LocationHandler;
import me.PM2.AdvancedCrates.nbt.ReflectionUtilities;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.playerHandler.PlayerDataManager;
import me.PM2.AdvancedCrates.utils.Metrics;
import me.PM2.AdvancedCrates.utils.PlaceHolderAPIHandler;
import me.PM2.AdvancedCrates.utils.PreRepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Team;

/**
 * Main plugin class. Almost all state is static and shared with the rest of the plugin; reload()
 * empties it and rebuilds it from the files on disk.
 */
public class MonthlyCrate extends JavaPlugin {

	//STORAGE SEGMENT -STARTS HERE-
	public static List<String> CrateNames = new ArrayList<>(); //CRATE NAMES
	public static List<String> PoucheNames = new ArrayList<>(); //POUCH NAMES
	public static HashMap<String, ItemStack> Pouches = new HashMap<>(); //ALL POUCH (ITEMS)
	public static HashMap<String, ItemStack> Crates = new HashMap<>(); //ALL CRATE (ITEMS)
	static List<ArmorStand> Stands = new ArrayList<>();
	public static List<LivingEntity> entities = new ArrayList<>();
	public static HashMap<String, List<ItemStack>> LowPrizes = new HashMap<>();
	public static HashMap<String, List<ItemStack>> HighPrizes = new HashMap<>();
	public static HashMap<String, List<ItemStack>> individualPrizes = new HashMap<>();
	public static List<String> ips = new ArrayList<>();
	public static HashMap<UUID, Integer> PlayersPlacedCrates = new HashMap<>(); //PLAYERS PLACED CRATES TIMES LIMITS
	public static int GlobalCratesOpening = 0; //GLOBAL CRATES OPENING -> INT
	public static int GlobalPouchesOpening = 0; //GLOBAL POUCHES OPENING -> INT
	public static List<Location> CratesLocations = new ArrayList<>(); // LOCATIONS WHERE CRATES HAVE BEEN PLACED
	public static List<Location> PouchLocations = new ArrayList<>(); // LOCATIONS WHERE POUCHES HAVE BEEN PLACED
	public static List<String> Errors = new ArrayList<>(); // ERRORS LIST
	public static List<String> ErrorsOnCrates = new ArrayList<>();
	/**
	 * Minor game version, for example 20 for 1.20.x. It is 8 when the version string cannot be
	 * split.
	 */
	public static int BukkitVersion = 0; // BUKKIT VERSION
	public static List<Player> PlayersOpeningCrate = new ArrayList<>(); //PLAYERS OPENING CRATE
	public static List<Player> PlayersForCommandBlock = new ArrayList<>();
	public static HashMap<String, List<String>> GuaranteedCrateRewards = new HashMap<>(); //CRATES and their guaranteed rewards
	public static HashMap<String, List<ItemStack>> GuaranteedCrateRewardsItems = new HashMap<>(); //CRATES and their guaranteed reward item
	public static boolean RightClickMode = false;
	/**
	 * Keyed by Player object, not UUID. reload() empties it.
	 */
	public static HashMap<Player, Boolean> CheckCordinatesMode = new HashMap<>();
	public static List<RepeatingTaskHelper> asyncTasks = new ArrayList<>();
	public static List<PreRepeatingTaskHelper> asyncTasks2 = new ArrayList<>();
	public static HashMap<String, HashMap<ItemStack, Double>> lowPrizesWithChances = new HashMap<>();
	public static HashMap<String, HashMap<ItemStack, Double>> highPrizesWithChances = new HashMap<>();
	// holograms list
	public static List<Hologram> holograms = new ArrayList<>();
	public static Team team;
	public static boolean debug = false;
	public static boolean lightningSilent = false;
	public static List<String> PyramidMysteryItemNames;
	public static List<ItemStack> PyramidMysteryItems;
	/**
	 * Default of 50, restored on reload and then overwritten from How_Far_Shown_Animation.
	 */
	public static int howFarShownPackets = 50;

	private INMSHandler handler;

	public static List<RepeatingTaskHelper> allRepeatingTaskHelpers = new ArrayList<>();

	public BukkitTask bukkitTask;

	private Metrics metrics;

	public void setupBStats() {
		this.metrics = new Metrics(this, 20808);
	}

	// STORAGE SEGMENT -ENDS HERE-
	private HashMap<String, String> messages = new HashMap<>();
	private HashMap<String, List<String>> messagesList = new HashMap<>();
	/**
	 * Values are read with unchecked casts such as (Boolean) and (String), so each key must hold
	 * the matching type.
	 */
	public static HashMap<String, Object> defaultConfig = new HashMap<>();
	public static HashMap<String, List<String>> sounds = new HashMap<>();
	public static HashMap<String, Integer> soundsVolumes = new HashMap<>();

	private static CrateHandler crateHandler;
	private static PouchHandler pouchHandler;
	private static LocationHandler locationHandler;

	private PlaceHolderAPIHandler placeHolderAPIHandler = null;

	public static FileHandler Messages;
	public static FileHandler MysteryItems;
	public static FileHandler SoundConfig;
	public static FileHandler LocationConfig;
	public static FileHandler VirtualKeysConfig;

	/**
	 * Not reset by reload(), so virtual key data held in memory survives a reload.
	 */
	private PlayerDataManager playerDataManager = new PlayerDataManager();

	public void reload() {

		// Before the helpers are dropped, forget which players were shown their holograms. Then
		// send each online player a destroy packet for every crate hologram at every placed
		// location, or the client-side holograms would linger after reload.
		allRepeatingTaskHelpers.forEach((v)->{
			v.getShownToPlayers().clear();
		});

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
			updateKeyConfigInfo();
		}

		allRepeatingTaskHelpers.clear();
		// Stop the key hologram timer so that only the timer started at the end of this method
		// runs after reload.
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
		PyramidMysteryItemNames.clear();
		PyramidMysteryItems.clear();
		howFarShownPackets = 50;
		this.messages.clear();
		this.messagesList.clear();
		defaultConfig.clear();
		sounds.clear();
		soundsVolumes.clear();

		Messages = null;
		MysteryItems = null;
		SoundConfig = null;
		LocationConfig = null;
		VirtualKeysConfig = null;

		// Register the PlaceholderAPI expansion only when that plugin is loaded and
		// isUsingPlaceholderAPI() reports false, so repeated reloads do not register it again.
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
		this.clearCrateDroppedItemPreview();


		// Re-read config.yml from disk. saveDefaultConfig() writes the bundled file only when none
		// exists, so user edits are kept.
		reloadConfig();
		saveDefaultConfig();

		crateHandler = new CrateHandler();
		pouchHandler = new PouchHandler();
		locationHandler = new LocationHandler();
		this.setMessages();
		// Fills defaultConfig, which the lines below and the key segment read, so it must run
		// first.
		this.setDefaultConfig();
		this.setSounds();

		debug = (Boolean) defaultConfig.get("Debug_Mode");
		lightningSilent = (Boolean) defaultConfig.get("Lightning_silent");
		PyramidMysteryItemNames = MysteryItems.getStringList("Pyramid_Mystery_Item_Names");
		// Bukkit's getInt returns 0 when the key is absent, which replaces the default of 50.
		howFarShownPackets = this.getConfig().getInt("How_Far_Shown_Animation");

		// CRATES SEGMENT -STARTS-
		this.generatePyramidMysteryItems();
		this.firstLoadCrates();
		this.firstLoadPouches();
		this.registerCrateInfo();
		// CRATES SEGMENT -ENDS-

		// KEYS SEGMENT ---STARTS---
		if ((Boolean)defaultConfig.get("VirtualKeys_Enabled")){
			this.setIds();
		}
		// PluginCommand's constructor is not public, hence the reflection. The result is null if
		// construction fails.
		PluginCommand mcrateCmd = createPluginCommand((String) defaultConfig.get("main_command"));

		if (mcrateCmd != null) {
			mcrateCmd.setUsage("/<command>").setDescription((String) defaultConfig.get("main_command") + " help");

			// registers the main command in the server's command map
			CommandMap commandMap = null;

			try {
				// The command map is a private field of the server implementation class. If it
				// cannot be read, the exception is only printed and the command is not added to
				// the map.
				final Field bukkitCommandMap = Bukkit.getServer().getClass().getDeclaredField("commandMap");
				bukkitCommandMap.setAccessible(true);

				commandMap = (CommandMap) bukkitCommandMap.get(Bukkit.getServer());
			} catch (final Exception e) {
				System.out.println(e);

			}

			if (commandMap != null) {
				// The first argument is the fallback prefix, taken from a new MCrateCommand's
				// label.
				commandMap.register((new MCrateCommand(this, this.handler)).getLabel(), mcrateCmd);
			}
		}
		mcrateCmd.setExecutor(new MCrateCommand(this, handler));
		mcrateCmd.setTabCompleter(new ConstructTabComplete());

		// CALCULATES BUKKIT VERSION
		String Bukkitversion = null;
		boolean isSpigot = true;

		try {
			// Takes the minor version: "1.20.4-R0.1-SNAPSHOT" gives "20", and "1.8-R0.1-SNAPSHOT"
			// gives "8-R0". A version string with no second part throws here and falls back to 8
			// below.
			Bukkitversion = Bukkit.getBukkitVersion().split("\\.")[1];
		} catch (final Exception e) {
			isSpigot = false;
		}

		if (isSpigot) {

			String Version = "";
			// Copies characters up to the first '-', so "8-R0" becomes "8". Any other non-digit
			// before the '-' makes Integer.valueOf throw NumberFormatException.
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
			// Runs 5 ticks after reload. Until then team stays null, since reload() sets it to
			// null above.
			@Override
			public void run() {
				// check if the team already exists
				if (!Bukkit.getScoreboardManager().getMainScoreboard().getTeams().stream()
						.anyMatch(team -> team.getName().equalsIgnoreCase("ACdontTouch")))  {

					// The team is created only when no team of that name exists, compared
					// case-insensitively. Its collision rule is set to never so that entities
					// placed in it do not push players.
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "team add ACdontTouch"); // add team

					Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
							"team modify ACdontTouch collisionRule never"); // disable collisions for the team
				}

				// entities in this team don't collide
				team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam("ACdontTouch"); // gets the given team
				// from the command
			}
		}.runTaskLater(this, 5L);

		// Refreshes key holograms every 20 ticks (one second) on the main thread, starting after
		// 20 ticks. The task is kept so the next reload can cancel it.
		this.bukkitTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
			MonthlyCrate.this.updateKeyHolograms();
		}, 20L, 20L);
	}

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
	 * The values are copied to a list first, so the loop does not iterate the manager's live
	 * collection. Only players with keys to save are written. A positive amount is stored under
	 * virtualKeys.<id>.<crateId>, and zero or less sets that path to null. Other players' entries
	 * in the file are left unchanged.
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
	 * Differs from updateKeyConfigInfo in one way: a player with no keys to save has the whole
	 * virtualKeys.<id> section set to null instead of being skipped.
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
		if (MonthlyCrate.Messages == null) {
			MonthlyCrate.Messages = new FileHandler(this, "messages.yml", true, true);
		}

		// Blacklisted_Permissions is stored only when the file has it. Every other key is always
		// put, even when its value is null.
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
		this.messagesList.put("Player_RightClick_Air",
				MonthlyCrate.Messages.getStringList("Player_RightClick_Air"));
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

		// Missing messages become "", so callers always get a non-null string for these keys.
		// Putting to an existing key is not a structural change, so this does not break the keySet
		// iteration.
		for (final String message : this.messages.keySet()) {
			if (this.messages.get(message) == null) {
				this.messages.put(message, "");
			}
		}
	}
}

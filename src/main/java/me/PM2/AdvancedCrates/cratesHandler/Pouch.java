/*
 * Loads one pouch's settings from its config when constructed. The constructor builds the pouch
 * item and tags it with NBT, reads rewards, messages, placement limits, visibility and the random
 * number range, and moves some old keys to new names in the config. It also reads global values
 * from MonthlyCrate.defaultConfig and may switch off the static MonthlyCrate.RightClickMode.
 * Placement code then reads the fields through getters and calls the send and broadcast methods.
 * saveNBTTags writes the pouch item's NBT back to the config and saves the file.
 */
package me.PM2.AdvancedCrates.cratesHandler;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.NBT;
import de.tr7zw.advancedcrates.nbtapi.NBTCompound;
import de.tr7zw.advancedcrates.nbtapi.NBTItem;
import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.rewards.SaveableItemBuilder;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.DynamicMaterial;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Nearly all fields are filled once by the constructor. The two packet maps are handed out by
 * reference, so callers fill and clear them directly.
 */
public class Pouch {

	MonthlyCrate amc;

	private final String pouchName;
	/**
	 * Starts empty and is only replaced through setRewardCommands. Entries are keyed by reward
	 * string.
	 */
	private HashMap<String, List<String>> pouchCommands = new HashMap<String, List<String>>();

	private List<String> commandOnTouch = new ArrayList<String>();

	/**
	 * This default stays whenever the global limit key is missing or is not an Integer, because
	 * the cast below throws and the exception is ignored.
	 */
	private int pouchLimit= 500;

	private final SimpleConfig config;

	/**
	 * Holds the raw "x,y,z" text that the constructor parses into onlyPlaceableAtLocation.
	 */
	private String onlyPlaceableAtString = "";
	private Location onlyPlaceableAtLocation = null;

	// list of locations the crate can be only placed at
	private List<String> onlyPlaceableAtLocations = new ArrayList<String>();
	/**
	 * Built from onlyPlaceableAtLocations with one Location per loaded world for each entry, so
	 * duplicate entries collapse in the Set.
	 */
	private final Set<Location> onlyPlaceableAtLocationsList = new HashSet<Location>();

	// broadcast messages
	private List<String> broadcastMessagesToAll = new ArrayList<String>();
	private List<String> messagesToOpener = new ArrayList<String>();

	/* Crate Creation Items */
	private ItemStack armorStandHeadItem = null;
	/**
	 * Replaced at the end of the constructor by the global Pouch_Spiral_Effect value.
	 */
	private boolean pouchSpiralEffect = true;
	private boolean pouchDisableLightning = false;
	private String pouchEnding = "";
	private List<String> pouchRewards = new ArrayList<String>();
	private boolean pouchConvertBigNumbers = false;
	private List<String> pouchEndHologram = new ArrayList<String>();
	private String pouchTitleMessage = "";
	private boolean onlyVisibleByOpener = false;
	/**
	 * Defaults to true. While it is true, the constructor also clears MonthlyCrate.RightClickMode.
	 */
	private boolean onlyPlaceable = true;
	private ItemBuilder pouch;
	// range of the random number
	private double randomNumberMin = 0;
	private double randomNumberMax = 0;
	// whether the random number keeps its decimals
	private boolean randomNumberDecimals = false;

	// who can see the opening animation
	private String visibilityOption = "Proximity";
	// packets per player
	private Map<Player, List<Object>> packetsToDeleteForSpecificPlayers = new HashMap<Player, List<Object>>();
	private Map<Player, List<Object>> packetsToSendToSpecificPlayers = new HashMap<Player, List<Object>>();

	// pouch multiplier
	private boolean pouchMultiplier = false;
	/**
	 * Used unless the pouch config sets PouchMultiplierPlaceholder.
	 */
	private String pouchMultiplierPlaceholder = "x %amount%";

	public Pouch (String pouchName, SimpleConfig config, MonthlyCrate am){
		this.pouchName = pouchName;
		this.amc = am;
		this.config = config;

		// build the pouch item and tag it with the pouch name
		SaveableItemBuilder s = null;
		// A stone stack is the starting item that loadItem is then given together with this
		// pouch's config.
		s = new SaveableItemBuilder(new ItemStack(Material.STONE));
		s.loadItem(config, "", false);
		// Up to 1.20 R3 the tags are written through an NBTItem wrapper and its getItem result is
		// stored. Newer versions change the stack in place with NBT.modify, and that stack is
		// stored.
		if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
		    NBTItem nbt = new NBTItem(s.getItemBuilder().getItem());
            nbt.setString("AMC.MonthlyCrate", "");
            nbt.setString("AMC.Pouch", pouchName);
            s.setItem(nbt.getItem());
		} else {
		    ItemStack item = s.getItemBuilder().getItem();
		    NBT.modify(item, nbt -> {
		        nbt.setString("AMC.MonthlyCrate", "");
		        nbt.setString("AMC.Pouch", pouchName);
            });
		    s.setItem(item);
		}
		this.setPouch(s.getItemBuilder());

		// old and new key for decimal random numbers
		if(config.isSet("RandomNumberDoubleValue")) {
			this.randomNumberDecimals = config.getBoolean("RandomNumberDoubleValue");
		}
		if(config.isSet("RandomNumberDecimals")) {
			this.randomNumberDecimals = config.getBoolean("RandomNumberDecimals");
		}

		try {
			// The (int) cast only succeeds for an Integer. A missing key gives null, and unboxing
			// it throws, so the limit stays 500.
			this.pouchLimit = (int) MonthlyCrate.defaultConfig.get("MonthlyCrates_Global_Pouch_Limit");
		} catch (Exception ignored) {}

		try {
			this.onlyPlaceableAtString = config.getString("OnlyPlaceableAt");
		} catch (Exception ignored) {}

		try {
			if(config.isSet("PouchMultiplierPlaceholder")) {
				this.pouchMultiplierPlaceholder = config.getString("PouchMultiplierPlaceholder");
			}
		} catch (Exception ignored) {}

		try {
			this.commandOnTouch = config.getStringList("CommandOnCratePlace");
		} catch (Exception ignored) {}

		// migrate the misspelled OnlyPlacable key
		try {
			// The old key's value moves to OnlyPlaceable and the old key is removed. The
			// constructor changes the config in memory only, because saveConfig runs only from
			// saveNBTTags.
			if(config.isSet("OnlyPlacable")) {
				this.onlyPlaceable = config.getBoolean("OnlyPlacable");
				config.set("OnlyPlacable", null);
				config.set("OnlyPlaceable", this.onlyPlaceable);
			}else if(config.isSet("OnlyPlaceable")) {
				this.onlyPlaceable = config.getBoolean("OnlyPlaceable");
			}
		} catch (Exception ignored) {}
		// an only-placeable pouch turns off right click mode
		if(this.onlyPlaceable) {
			// Nothing here sets this static flag back to true, so one only-placeable pouch leaves
			// it false for all pouches.
			MonthlyCrate.RightClickMode = false;
		}

		try {
			// Uses the same move from the old key to UserVisibleOnly as the OnlyPlacable key
			// above.
			if(config.isSet("UserSeenableOnly")) {
				this.onlyVisibleByOpener = config.getBoolean("UserSeenableOnly");
				config.set("UserSeenableOnly", null);
				config.set("UserVisibleOnly", this.onlyVisibleByOpener);
			}else if(config.isSet("UserVisibleOnly")) {
				this.onlyVisibleByOpener = config.getBoolean("UserVisibleOnly");
			}
		} catch (Exception ignored) {}

		// Must run after config and pouchName are assigned, because createArmorStandHeadItem reads
		// both.
		createArmorStandHeadItem();

		// Unlike most reads here, this one is outside a try, so an exception stops construction.
		this.pouchRewards = config.getStringList("Rewards");

		// getDouble keeps any fraction in the config, so 2.5 is read as 2.5. An unset key
		// gives 0.
		try {
			this.randomNumberMin = config.getDouble("RandomNumberMin");
		} catch (Exception ignored) {}
		try {
			this.randomNumberMax = config.getDouble("RandomNumberMax");
		} catch (Exception ignored) {}

		try {
			this.pouchConvertBigNumbers = config.getBoolean("ConvertBigNumbers");
		} catch (Exception ignored) {}

		try {
			this.pouchTitleMessage = config.getString("TitleMessage");
		} catch (Exception ignored) {}

		try {
			this.pouchEndHologram = config.getStringList("EndHologram");
		} catch (Exception ignored) {}

		try {
			this.pouchDisableLightning = config.getBoolean("DisableLightning");
		} catch (Exception ignored) {}

		try {
			if(config.isSet("PouchMultiplier")) {
				this.pouchMultiplier = config.getBoolean("PouchMultiplier");
			}
		} catch (Exception ignored) {}

		// old and new key for the animation visibility
		try {
			if(config.isSet("AnimationSeeabilityOption")) {
				this.visibilityOption = config.getString("AnimationSeeabilityOption");
			}
		} catch (Exception ignored) {}
		try {
			// Read after AnimationSeeabilityOption, so this key wins when both are present.
			if(config.isSet("AnimationVisibilityOption")) {
				this.visibilityOption = config.getString("AnimationVisibilityOption");
			}
		} catch (Exception ignored) {}

		// The cast gives null when the global PouchEnding key is missing.
		this.pouchEnding = (String) MonthlyCrate.defaultConfig.get("PouchEnding");

		if(this.onlyPlaceableAtString != null && !this.onlyPlaceableAtString.equals("")) {
			double x = 0;
			double y = 0;
			double z = 0;

			int step = 0;
			// Only the first three comma parts are used, and missing parts stay 0. For example,
			// "10,64,-5" gives (10, 64, -5) and "10,64" gives (10, 64, 0). A non-numeric part
			// throws NumberFormatException, which is not caught here.
			for(String val : this.onlyPlaceableAtString.split(",")){
				switch(step) {
					case 0:
						x = Double.parseDouble(val);
						step++;
						break;
					case 1:
						y = Double.parseDouble(val);
						step++;
						break;
					case 2:
						z = Double.parseDouble(val);
						step++;
						break;
					default:break;
				}
			}

			// Always bound to the first loaded world, although containsOnlyPlaceableAtLocation
			// compares coordinates only.
			onlyPlaceableAtLocation = new Location(Bukkit.getWorlds().get(0), x, y, z);
		}

		// locations where the crate may be placed
		try {
			this.onlyPlaceableAtLocations = config.getStringList("OnlyPlaceableAtLocations");
		} catch (Exception ignored) {}

		if(this.onlyPlaceableAtLocations != null && !this.onlyPlaceableAtLocations.isEmpty()) {
			for(String location : this.onlyPlaceableAtLocations){
				double x = 0;
				double y = 0;
				double z = 0;

				int step = 0;
				// Parses each entry the same way as OnlyPlaceableAt: missing parts stay 0 and
				// parts after the third are ignored.
				for(String val : location.split(",")){
					switch(step) {
						case 0:
							x = Double.parseDouble(val);
							step++;
							break;
						case 1:
							y = Double.parseDouble(val);
							step++;
							break;
						case 2:
							z = Double.parseDouble(val);
							step++;
							break;
						default:break;
					}
				}

				// Players can place crates at these locations in all worlds on server
				for(World world : Bukkit.getWorlds()) {
					onlyPlaceableAtLocationsList.add(new Location(world, x, y, z));
				}
			}
		}

		// broadcast messages and messages to the opener
		try {
			this.broadcastMessagesToAll = config.getStringList("BroadcastMessagesToAll");
		} catch (Exception ignored) {}
		try {
			this.messagesToOpener = config.getStringList("MessagesToOpener");
		} catch (Exception ignored) {}

		// Read last and not guarded, so a missing or non-boolean global value throws and stops
		// construction.
		this.pouchSpiralEffect = (boolean) MonthlyCrate.defaultConfig.get("Pouch_Spiral_Effect");
	}

	public String getName() {
		return pouchName;
	}

	public HashMap<String, List<String>> getRewardCommands() {
		return pouchCommands;
	}

	public void setRewardCommands(HashMap<String, List<String>> pouchCommands) {
		this.pouchCommands = pouchCommands;
	}

	/**
	 * On older versions, NBT is built only when the builder holds no stored NBT string. The
	 * display compound and the skull owner's Name are removed before the compound is stored as a
	 * string. Newer versions always write the whole current item through itemStackToNBT. Both
	 * branches end by saving the config file.
	 */
	public void saveNBTTags() {
		if(MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
			// build NBT tags without the display data if none are loaded
			if(pouch.getNBTTags().isEmpty()) {
				ItemStack newItem = new ItemStack(pouch.getItem().getType());
				NBTItem nbt = new NBTItem(pouch.getItem());
				// The custom NBT held by nbt is copied onto the bare stack of the same material.
				nbt.mergeCustomNBT(newItem);

				try {
					if(nbt.hasKey("display")) {
						nbt.removeKey("display");
					}
					if(nbt.hasKey("SkullOwner")) {
						// The SkullOwner compound is read from a fresh wrapper of the pouch item.
						// Its Name key is removed, and the rest is merged into nbt.
						NBTCompound s = new NBTItem(pouch.getItem()).getCompound("SkullOwner");
						if(s.hasKey("Name")) {
							s.removeKey("Name");
						}
						nbt.mergeCompound(s);
					}
					newItem = nbt.getItem();
				}catch(Exception e) {
					e.printStackTrace();
				}

				if(new NBTItem(newItem).getCompound() != null) {
					pouch.setNBTTags(new NBTItem(newItem).getCompound().toString());
				}
			}

			config.set("NBTtags", pouch.getNBTTags());
		} else {
	        config.set("NBTtags", NBT.itemStackToNBT(pouch.getItem()));
        }
		config.saveConfig();
	}

	/**
	 * Returns null for a reward with no entry, as HashMap.get does.
	 */
	public List<String> getRewardCommands (String reward) {
		return pouchCommands.get(reward);
	}

	public List<String> getCommandsOnCratePlace () {
		return commandOnTouch;
	}

	public int getPouchLimit() {
		return pouchLimit;
	}
	/**
	 * Null unless OnlyPlaceableAt was set to a non-empty value.
	 */
	public Location getOnlyPlaceableAt() {
		return onlyPlaceableAtLocation;
	}

	// locations where the crate may be placed
	public Set<Location> getOnlyPlaceableAtLocations() {
		return onlyPlaceableAtLocationsList;

	}

	// who can see the opening animation
	public String getVisibilityOption() {
		return visibilityOption;
	}

	public void setVisibilityOption(String visibilityOption) {
		this.visibilityOption = visibilityOption;
	}

	// a single configured location takes precedence over the location list
	public boolean containsOnlyPlaceableAtLocation(Location loc) {
		if(onlyPlaceableAtLocation != null) {
			if(loc.getX() == onlyPlaceableAtLocation.getX() && loc.getY() == onlyPlaceableAtLocation.getY() && loc.getZ() == onlyPlaceableAtLocation.getZ()) {
				return true;
			}
		}else {
			for(Location loc2 : onlyPlaceableAtLocationsList) {
				if(loc.getX() == loc2.getX() && loc.getY() == loc2.getY() && loc.getZ() == loc2.getZ()) {
					return true;
				}
			}
		}

		return false;
	}

	// runs the commands as console with the player placeholders replaced
	public void sendCommandsOnCratePlace(Player p) {
		for(String command : commandOnTouch) {
			// The braces are escaped because { starts a regex quantifier in replaceAll. Replacing
			// %player% first leaves %player_name% intact, because "%player" there is followed by
			// "_", not "%".
			Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command.replaceAll("%player%", p.getName()).replaceAll("%player_name%", p.getName()).replaceAll("\\{player_name\\}", p.getName()));
		}
	}

	// broadcast messages
	public List<String> getBroadcastMessage() {
		return broadcastMessagesToAll;
	}

	public void broadcastMessagesOnCratePlace(Player p) {
		// Each online player, including the one who placed the crate, receives every broadcast
		// line in list order.
		for (Player pl : Bukkit.getServer().getOnlinePlayers()) {
			for(String s : broadcastMessagesToAll) {
				Common.tell(pl, s.replaceAll("%player%", p.getName()).replaceAll("%player_name%", p.getName()).replaceAll("\\{player_name\\}", p.getName()));
			}
		}
	}

	public List<String> getMessagesToOpener() {
		return messagesToOpener;
	}

	public void sendMessagesToOpener(Player p) {
		for(String s : messagesToOpener) {
			Common.tell(p, s.replaceAll("%player%", p.getName()).replaceAll("%player_name%", p.getName()).replaceAll("\\{player_name\\}", p.getName()));
		}
	}

	/**
	 * Resolves the stand's head item in several steps. Utils.getItem runs first, then
	 * DynamicMaterial (with the legacy damage when PouchStandDamage exists), then a retry on
	 * SKULL_ITEM. If the item is still null, the Material enum is tried by name and then with a
	 * LEGACY_ prefix. The found item then gets a base64 skin, custom model data, an AmcPouchName
	 * NBT tag and an optional glint.
	 */
	public void createArmorStandHeadItem() {
		String base64Texture = "";
		// Defaults to -1. A configured value is narrowed to a byte, so 300 becomes 44.
		short legacyData = (byte) -1;
		int customModelData = 0;

		try {
			legacyData = ((byte) config.getInt("PouchStandDamage"));
		}catch(Exception ignored) {}

		String name = config.getString("PouchStand");

		// This result stays only if both DynamicMaterial attempts below throw. Any call that
		// completes overwrites it, even with null.
		armorStandHeadItem = Utils.getItem(name);

		try {
			if(config.contains("PouchStandDamage")) {
				// legacy damage value
				armorStandHeadItem = DynamicMaterial.requestXMaterial(name, (byte) legacyData).parseItem();
			}else {
				armorStandHeadItem = DynamicMaterial.fromString(name).parseItem();
			}
		} catch (Exception ignored) {
			try {
				if(name.equalsIgnoreCase("SKULL_ITEM")) {
					// legacy damage value
					armorStandHeadItem = DynamicMaterial.requestXMaterial(name, (byte) legacyData).parseItem();
				}else {
					armorStandHeadItem = DynamicMaterial.fromString(name).parseItem();
				}
			} catch (Exception ignored2) {}
		}

		Material pMat = null;
		// Used only when no earlier step produced an item. pMat stays null if both enum lookups
		// fail, and any exception while building the stack leaves the item null.
		if(armorStandHeadItem == null) {
			try {
				pMat = Enum.valueOf(Material.class, name);
			} catch (IllegalArgumentException ignored) {
				try {
					pMat = Enum.valueOf(Material.class, "LEGACY_" + name);
				}catch (Exception ignored2) {}
			}

			try {
				if(config.contains("PouchStandDamage")) {
						if (config.contains("PouchStandDamage")) {
							armorStandHeadItem = new ItemStack(pMat, 1, legacyData);
						} else {
							armorStandHeadItem = new ItemStack(pMat);
						}
				}else {
					armorStandHeadItem = new ItemStack(pMat);
				}
			} catch (Exception ignored) {}
		}

		try {
			base64Texture = config.getString("PouchBase64Texture");
		} catch (Exception ignored) {}

		if(armorStandHeadItem != null) {
			// If item is custom player head, add skin via base64 string
			if(XMaterial.matchXMaterial(armorStandHeadItem) == XMaterial.PLAYER_HEAD) {
				if(armorStandHeadItem.getItemMeta() instanceof SkullMeta && base64Texture != null && !base64Texture.equals("")) {
					armorStandHeadItem.setItemMeta(SkullUtils.applySkin(armorStandHeadItem.getItemMeta(), base64Texture));
				}
			}
			if (config.isSet("PouchStandCustomModelData")) {
				customModelData = config.getInt("PouchStandCustomModelData");
			}

			// A value of 0 means no model data. From 1.13 it goes into the meta. On 1.11 and 1.12
			// it becomes the durability and the item is made unbreakable. Older versions skip it.
			if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)) {
				if (customModelData != 0) {
					ItemMeta meta = armorStandHeadItem.getItemMeta();
					meta.setCustomModelData(customModelData);
					armorStandHeadItem.setItemMeta(meta);
				}
			} else if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_11_R1)) {
				if (customModelData != 0) {
					armorStandHeadItem.setDurability((short) customModelData);
					ItemMeta meta = armorStandHeadItem.getItemMeta();
					meta.setUnbreakable(true);
					armorStandHeadItem.setItemMeta(meta);
				}
			}

			// Puts the pouch name on the head item with the same version split as the
			// constructor's tagging.
			if(MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
			    NBTItem nbt = new NBTItem(armorStandHeadItem);
	            nbt.setString("AmcPouchName", pouchName);
	            armorStandHeadItem = nbt.getItem();
			} else {
		            NBT.modify(armorStandHeadItem, nbt -> {
		                nbt.setString("AmcPouchName", pouchName);
	            });
			}

			try {
				// optional enchantment glint with the enchantments hidden
				if (config.contains("PouchStandEnchanted") && config.contains("PouchStandEnchanted")) {
					if(config.getBoolean("PouchStandEnchanted")) {
						armorStandHeadItem.addUnsafeEnchantment(Enchantment.THORNS, 1);
						ItemMeta meta = armorStandHeadItem.getItemMeta();
						meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
						armorStandHeadItem.setItemMeta(meta);
					}
				}
			} catch (Exception ignored) {}
		}
	}

	public boolean getOnlyVisibleByOpener() {
		return onlyVisibleByOpener;
	}

	public boolean isOnlyPlaceable() {
		return onlyPlaceable;
	}

	public ItemBuilder getPouch() {
		return pouch;
	}

	public void setPouch(ItemBuilder pouch) {
		this.pouch = pouch;
	}

	public boolean isRandomNumberDoubleValue() {
		return randomNumberDecimals;
	}

	public void setRandomNumberDoubleValue(boolean randomNumberDoubleValue) {
		this.randomNumberDecimals = randomNumberDoubleValue;

	}

	/**
	 * An empty path reads root keys, and any other path is used as a prefix, so "Crate" checks
	 * "Crate.PouchStand". Returns false when that key is missing. Otherwise it only applies the
	 * skin to a current player-head item and returns true, even if the skin step threw and was
	 * printed.
	 */
	public boolean loadItem(String path) {
		if (!config.contains(path.equals("") ? "PouchStand" : path + ".PouchStand")) {
			// no stand item configured
			if (!config.contains(path.equals("") ? "PouchStand" : path + ".PouchStand")) {
				return false;
			}
			armorStandHeadItem = Utils.getItem(config.getString(path.equals("") ? "PouchStand" : path + ".PouchStand"));
		}
		// apply the base64 skin if the item is a player head
		try {
			if (config.contains(path.equals("") ? "PouchBase64Texture" : path + ".PouchBase64Texture") && armorStandHeadItem != null && armorStandHeadItem.getType() != null) {
				if (armorStandHeadItem.getType() == XMaterial.PLAYER_HEAD.parseMaterial()) {
					armorStandHeadItem.setItemMeta(SkullUtils.applySkin(armorStandHeadItem.getItemMeta(), config.getString(path.equals("") ? "PouchBase64Texture" : path + ".PouchBase64Texture")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	// packets per player
	public Map<Player, List<Object>> getDeletePacketForPlayer() {
		return packetsToDeleteForSpecificPlayers;
	}

	/**
	 * Callers change this map directly. setSendPackets replaces it as a whole.
	 */
	public Map<Player, List<Object>> getSendPackets() {
		return packetsToSendToSpecificPlayers;
	}

	public void setSendPackets(Map<Player, List<Object>> packets) {
		this.packetsToSendToSpecificPlayers = packets;
	}

	public boolean isPouchMultiplier() {
		return pouchMultiplier;
	}

	public void setPouchMultiplier(boolean pouchMultiplier) {
		this.pouchMultiplier = pouchMultiplier;
	}

	public String getPouchMultiplierPlaceholder() {
		return pouchMultiplierPlaceholder;
	}

	public void setPouchMultiplierPlaceholder(String pouchMultiplierPlaceholder) {
		this.pouchMultiplierPlaceholder = pouchMultiplierPlaceholder;
	}

	public ItemStack getArmorStandHeadItem() {
		return armorStandHeadItem;
	}

	public boolean isPouchSpiralEffect() {
		return this.pouchSpiralEffect;
	}

	public boolean isDisableLightning() {
		return pouchDisableLightning;
	}

	public String getPouchEnding() {
		return this.pouchEnding;
	}

	public List<String> getRewards() {
		return pouchRewards;
	}

	public boolean isConvertBigNumbers() {
		return pouchConvertBigNumbers;
	}

	public List<String> getEndHologram() {
		return pouchEndHologram;
	}

	public String getTitleMessage() {
		return pouchTitleMessage;
	}

	/**
	 * Defaults to 0 when unset. No check in this class keeps the minimum at or below the maximum.
	 */
	public double getRandomNumberMin() {
		return this.randomNumberMin;
	}

	public double getRandomNumberMax() {
		return this.randomNumberMax;
	}
}

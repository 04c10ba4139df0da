/*
 * Static helpers for a Bukkit crate plugin. They cover chat colouring, filling placeholders in
 * crate result messages, string parsing checks and material lookup with legacy fallbacks. They
 * also add items to inventories and drop the overflow, animate chest lids and play effects through
 * reflection, and place locations on circles or along lines between two points. Most methods stand
 * alone: sendFinalMessages falls back to getDefaultItemName for unnamed rewards, getNameFor cleans
 * names with removeColor, and playChestAction builds class names from getServerVersion, which
 * caches its result in a static field. The version checks pick between the Tools/Items and
 * Tools2/Items2 material tables.
 */
package me.PM2.AdvancedCrates.utils;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.items.Items;
import me.PM2.AdvancedCrates.items.Items2;
import me.PM2.AdvancedCrates.items.Tools;
import me.PM2.AdvancedCrates.items.Tools2;
import me.PM2.AdvancedCrates.localevents.PreCrateDropEvent;
import me.PM2.AdvancedCrates.rewards.Reward;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

public class Utils {

	/**
	 * Converts '&'-prefixed colour codes into Bukkit chat colour codes, like toChatColor but
	 * without its token substitution.
	 */
	public static String color(String msg) {
		return ChatColor.translateAlternateColorCodes('&', msg);
	}

	/**
	 * Replaces any existing lore with the single line "ba-" plus the key, so key "gold" gives lore
	 * ["ba-gold"]. The meta is written back because getItemMeta hands out a copy.
	 */
	public static void setLore(ItemStack is, String key) {
		ItemMeta im = is.getItemMeta();
		List<String> placeHolder = new ArrayList<>();
		placeHolder.add("ba-" + key);
		im.setLore(placeHolder);
		is.setItemMeta(im);
	}

	/**
	 * Returns false for empty text, for text that isn't a plain int and for values out of int
	 * range such as "2147483648"; Integer.parseInt also reports null as NumberFormatException.
	 */
	public static boolean isStringInt(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (final NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Works in two passes. Crate final messages go to every online player, then opener-only
	 * messages go to p alone. In both passes the player placeholders become the opener's name,
	 * {Reward:n} and {ColoredReward:n} (1-based) become reward names, and {Reward:best} becomes
	 * the last reward's name.
	 */
	public static void sendFinalMessages(Crate c, List<Reward> rewards, Player p) {
		final List<String> messages = new ArrayList<>(c.getFinalMessages());
        // Random values are cast to int before formatting, so 12345.7 prints as "12,345".
        DecimalFormat decimalFormat = new DecimalFormat("#,###.##");

        if (messages != null)
			for (int i = 0; i < messages.size(); i++) {
				String msg = messages.get(i).replaceAll("%player%", p.getName()).replaceAll("%player_name%", p.getName())
						.replaceAll("\\{player_name\\}", p.getName());
				// If the crate has best prizes and the list holds one more reward than the crate
				// size, the last entry is the best prize and gets no number. For example, size 3
				// with 4 rewards fills {Reward:1..3} only.
				for (int o = 0; o < ((c.hasBestPrizes() && (c.getSize() == rewards.size() - 1)) ? rewards.size() - 1
						: rewards.size()); o++) {
					// Uses the reward item's display name, or the material-derived name when there
					// is none.
					String replaceName = rewards.get(o).getReward().getItemMeta().hasDisplayName()
							? rewards.get(o).getReward().getItemMeta().getDisplayName()
							: getDefaultItemName(rewards.get(o).getReward());
					// Random-number placeholders inside a reward's name are filled with that
					// reward's own value.
					replaceName = replaceName.replaceAll("\\{random_number\\}", decimalFormat.format((int) (rewards.get(o).getRandomNumberValue()))).replaceAll("%random_number%",decimalFormat.format((int) (rewards.get(o).getRandomNumberValue())));
					// An empty display name falls back to the default item name. String.replace is
					// literal, so '$' or '\' in a name is inserted unchanged.
					msg = msg.replace("{Reward:" + (o + 1) + "}", Common
							.removeColors(replaceName.equals("") ? getDefaultItemName(rewards.get(o).getReward()) : replaceName));
					msg = msg.replace("{ColoredReward:" + (o + 1) + "}", Common
							.colorize(replaceName.equals("") ? getDefaultItemName(rewards.get(o).getReward()) : replaceName));
				}
				// The best prize is always the last reward in the list, and its name is read from
				// its item builder.
				if (c.hasBestPrizes()) {
					msg = msg.replace("{Reward:best}",
							Common.removeColors(
									rewards.get(rewards.size() - 1).getItemBuilder().getItemMeta().getDisplayName()
											.equals("") ? getDefaultItemName(rewards.get(rewards.size() - 1).getReward())
											: rewards.get(rewards.size() - 1).getItemBuilder().getItemMeta()
													.getDisplayName()));
					msg = msg.replace("{ColoredReward:best}", Common
							.colorize(rewards.get(rewards.size() - 1).getItemBuilder().getItemMeta().getDisplayName()
									.equals("") ? getDefaultItemName(rewards.get(rewards.size() - 1).getReward())
									: rewards.get(rewards.size() - 1).getItemBuilder().getItemMeta().getDisplayName()));
				}
				// Each message line is sent separately to every online player, so a crate with
				// three lines produces three chat messages per player.
				for (final Player players : Bukkit.getOnlinePlayers()) {
					Common.tell(players, msg);
				}
			}
		// Opener-only messages get the same placeholders, but here every reward, including a
		// trailing best prize, is numbered.
		final List<String> messagesTOPlayer = new ArrayList<>(c.getFinalMessagesToOpener());
		if (messagesTOPlayer != null)
			for (int i = 0; i < messagesTOPlayer.size(); i++) {
			    // Each line has its own try block, so a failure skips only that line; the
			    // exception is printed only in debug mode.
			    try{
                    String msg = messagesTOPlayer.get(i).replaceAll("%player%", p.getName()).replaceAll("%player_name%", p.getName())
                            .replaceAll("\\{player_name\\}", p.getName());
                    for (int o = 0; o < rewards.size(); o++) {
                        // Names here come from the item builder rather than from the reward item's
                        // meta.
                        String replaceName = !rewards.get(o).getItemBuilder().hasDisplayName()
                                ? getDefaultItemName(rewards.get(o).getReward())
                                : rewards.get(o).getItemBuilder().getDisplayName();
                        replaceName = replaceName.replaceAll("\\{random_number\\}", decimalFormat.format((int) (rewards.get(o).getRandomNumberValue()))).replaceAll("%random_number%",decimalFormat.format((int) (rewards.get(o).getRandomNumberValue())));
                        // quoteReplacement escapes '\' and '$', and the replace then removes every
                        // backslash. A name such as "a$b" would then be read as a group reference
                        // by replaceAll, so names containing '$' take the literal replace instead.
                        if (replaceName.contains("$"))
                            msg = msg.replace("{Reward:" + (o + 1) + "}", Common.removeColors(
                                    Common.colorize(Matcher.quoteReplacement(replaceName).replace("\\", ""))));
                        else
                            msg = msg.replaceAll("\\{Reward:" + (o + 1) + "\\}",
                                    Common.removeColors(
                                            Common.colorize(Matcher.quoteReplacement(replaceName).replace("\\", ""))));
                        if (replaceName.contains("$"))
                            msg = msg.replace("{ColoredReward:" + (o + 1) + "}",
                                    Common.colorize(Matcher.quoteReplacement(replaceName).replace("\\", "")));
                        else
                            msg = msg.replaceAll("\\{ColoredReward:" + (o + 1) + "\\}",
                                    Common.colorize(Matcher.quoteReplacement(replaceName).replace("\\", "")));
                        // This runs inside the reward loop, so the best placeholders are filled on
                        // the first pass and later passes find nothing. With an empty reward list
                        // they stay unreplaced.
                        if (c.hasBestPrizes()) {
                            msg = msg.replace("{Reward:best}",
                                    Common.removeColors(rewards.get(rewards.size() - 1).getItemBuilder().getItemMeta()
                                            .getDisplayName().equals("")
                                            ? getDefaultItemName(rewards.get(rewards.size() - 1).getReward())
                                            : rewards.get(rewards.size() - 1).getItemBuilder().getItemMeta().getDisplayName()));
                            msg = msg.replace("{ColoredReward:best}",
                                    Common.colorize(rewards.get(rewards.size() - 1).getItemBuilder().getItemMeta().getDisplayName()
                                            .equals("") ? getDefaultItemName(rewards.get(rewards.size() - 1).getReward())
                                            : rewards.get(rewards.size() - 1).getItemBuilder().getItemMeta().getDisplayName()));
                        }
                    }
                    Common.tell(p, msg);
                }catch (Exception exx){
                    if(MonthlyCrate.debug)
                    	System.out.println(exx);
                }
			}
	}

	/**
	 * Builds a reward key from the display name, or the lower-case material name. It strips
	 * colours and '&', turns spaces into underscores and drops apostrophes and dots, so "Mr. Bob's
	 * Gem" becomes "Mr_Bobs_Gem". If that key is taken it tries "Mr_Bobs_Gem1", "Mr_Bobs_Gem2" and
	 * so on; the loop ends only when a free key is found.
	 */
	public static String getNameFor(ItemStack i, Crate c) {
		String name = i.hasItemMeta() && i.getItemMeta().hasDisplayName() ? i.getItemMeta().getDisplayName() : i.getType().name().toLowerCase();
		name =removeColor(name).replaceAll(" ", "_").replaceAll("'", "").replaceAll("\\.", "");
		int count = 0;
		while (true) {
			String newName = name+(count == 0 ? "" : count);
			if (!c.rewardNameExists(newName)) return newName;
			count++;
		}
	}

	/**
	 * Tries three lookups in turn: XMaterial matching with ';' turned into ':' (e.g. "WOOL;14"
	 * becomes "WOOL:14"), the exact Bukkit enum name, then the name with "LEGACY_" prefixed. It
	 * returns null when none of them match.
	 */
	public static ItemStack getItem(String material) {
		Optional<XMaterial> mat = null;
		try {
			mat = XMaterial.matchXMaterial(material.replace(";", ":"));
		} catch (Exception e) {
		}
		if (mat != null && mat.isPresent()) {
			if (mat.get().equals(XMaterial.AIR))
				return XMaterial.AIR.parseItem();
			return mat.get().parseItem();
		}
		Material bukkitMaterial = null;
		try {
			// Enum.valueOf is case-sensitive, so only exact constant names match here.
			bukkitMaterial = Enum.valueOf(Material.class, material);
		} catch (IllegalArgumentException e) {
		}
		if (bukkitMaterial == null)
			try {
				// On 1.13 and later, Bukkit keeps pre-flattening material names under the
				// "LEGACY_" prefix, which lets older names still resolve.
				bukkitMaterial = Enum.valueOf(Material.class, "LEGACY_" + material);
			} catch (Exception exx) {
			}
		if (bukkitMaterial == null) {
			return null;
		}

		return new ItemStack(bukkitMaterial);

	}

	/**
	 * Any exception, including from null input, counts as "not an int".
	 */
	public static boolean isInt(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Double.valueOf also accepts forms like "1e3", "NaN", "Infinity", a trailing "d" or "f", and
	 * surrounding whitespace, so all of these return true.
	 */
	public static boolean isDouble(String s) {
		try {
			Double.valueOf(s);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean isFloat(String s) {
		try {
			Float.parseFloat(s);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Accepts the full long range, so "9999999999" is true here but false for isInt.
	 */
	public static boolean isLong(String s) {
		try {
			Long.valueOf(s);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Title-cases each underscore-separated part of the material name, so DIAMOND_SWORD becomes
	 * "Diamond Sword".
	 */
	public static String getDefaultItemName(ItemStack i) {
		String name = i.getType().toString();
		String rewardName = "";
		String[] str = name.split("_");
		for (String s : str) {
			char[] x = s.toLowerCase().toCharArray();
			char u = Character.toString(s.toLowerCase().charAt(0)).toUpperCase().charAt(0);
			x[0] = u;
			if (rewardName.isEmpty())
				rewardName = String.valueOf(x);
			else
				rewardName = rewardName + " " + String.valueOf(x);
		}

		return rewardName;
	}

	/**
	 * Drains the iterator; it has no elements left afterwards.
	 */
	public static <T> List<T> iteratorToList(Iterator<T> iterator) {
		List<T> set = new ArrayList<>();

		while (iterator.hasNext())
			set.add(iterator.next());

		return set;
	}

	/**
	 * Case-insensitive, so "TRUE" counts; null throws inside the try and returns false.
	 */
	public static boolean isBoolean(String s) {
		try {
			return (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"));
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * True only when the plugin is registered and also enabled.
	 */
	public static boolean isPLInstalled(String name) {
		if (Bukkit.getPluginManager().getPlugin(name) != null)
			return Bukkit.getPluginManager().isPluginEnabled(name);
		return false;
	}

	public static boolean isPlayerInRange(Player p, Location l) {
		// The world check comes first because Bukkit's distanceSquared rejects locations in
		// different worlds.
		if (l.getWorld() != p.getWorld() && (l.getWorld() == null || !l.getWorld().equals(p.getWorld()))) {
			return false;
		}
		double sq = l.distanceSquared(p.getLocation());
		if (sq > Double.MAX_VALUE)
			return false;
		// Range is a straight distance under 5 blocks, compared squared.
		return sq < 25.0;
	}

	public static int getEmptySlots(Inventory i) {
		int slots = 0;
		// copyOf pads with nulls when contents are shorter than 36, and the padding counts as
		// empty.
		for (ItemStack item : Arrays.copyOf(i.getContents(), 36))
			if (item != null)
				slots += 1;
		// Counts occupied slots among the 36 storage slots only, so armour and offhand items,
		// which follow them in a player's contents, are left out.
		return 36 - slots;
	}

	/**
	 * BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 rounds HALF_UP to 2.68
	 * at two places. Negative places throw IllegalArgumentException.
	 */
	public static double round(double value, int places) {
		if (places < 0) {
			throw new IllegalArgumentException();
		}

		BigDecimal bd = BigDecimal.valueOf(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}
	
	/**
	 * First tries Spigot's ten-argument playEffect through reflection, passing the caller's data
	 * as the ninth argument, 32 as the last and zero for every other number. If that lookup or
	 * call fails, it falls back to Player.playEffect with the enum constant. The effect name must
	 * match an Effect constant exactly for either path.
	 */
	public static void playEffect(Player p, String effectName, int data, Location location) {
		try {

			Class<?> effect = Class.forName("org.bukkit.Effect");
			Object effectType = Enum.valueOf((Class<Enum>) effect, effectName);
			// The lookup uses location.getClass() as the parameter type, so it matches only a
			// method declared with that exact class.
			Method m = p.spigot().getClass().getMethod("playEffect", location.getClass(), effect, int.class,
					int.class, float.class, float.class, float.class, float.class, int.class, int.class);
			if (!m.isAccessible())
				m.setAccessible(true);

			m.invoke(p.spigot(), location, effectType, 0, 0, 0, 0, 0, 0.0F, data, 32);
		} catch (Exception e) {
			try {
				p.playEffect(location, Effect.valueOf(effectName), data);
			} catch (Exception ex) {
				System.out.println(ex);
				MonthlyCrate.getInstance().getLogger().info("\ufffdcFailed to show '" + effectName + "' particle");
			}
		}
	}
	
	/**
	 * Caches the version package name after the first lookup. It is shared by every caller and
	 * never reset.
	 */
	static String serverVersion = null;
	
	public static String getServerVersion() {
		if(serverVersion == null)
			serverVersion = Bukkit.getServer().getClass().getPackage().getName().substring(23);
		return serverVersion;
	}
	
	public static String toChatColor(String s) {
		// Swaps the token for the same character that fromColor maps back to '&', then translates
		// '&' colour codes.
		return ChatColor.translateAlternateColorCodes('&', s.replace("<!!special_chat_encoding!!>", "\ufffd"));
	}
	
	/**
	 * Animates a chest lid through version-specific server internals. It builds a block position
	 * from the chest's coordinates, resolves the world handle, finds the block object and calls
	 * playBlockAction. With tileentity set, the block comes from the chest tile entity's method
	 * named w; otherwise it comes from the block data at that position. Any failure, such as a
	 * class missing on this server version, is printed and swallowed.
	 */
	public static void playChestAction(BlockState chest, boolean open, boolean tileentity, boolean enderchest) {
        Location Location = chest.getLocation();
		try {
			final String nmsPackageName = "net.minecraft.server." + getServerVersion();
	        final String obcPackageName = "org.bukkit.craftbukkit." + getServerVersion();
			Class obc = Class.forName(obcPackageName + ".CraftWorld");
			Class world = Class.forName(nmsPackageName + ".World");

			Object cm = null;

			Class TileEntity = null;

			// The cast below throws if the tile entity at the position isn't of the chosen kind,
			// and the catch at the end handles it.
			if(enderchest)
				TileEntity = Class.forName(nmsPackageName + ".TileEntityEnderChest");
			else
				TileEntity = Class.forName(nmsPackageName + ".TileEntityChest");

			Class blockPositionClass = Class.forName(nmsPackageName + ".BlockPosition");
			Class Block = Class.forName(nmsPackageName + ".Block");

			Object obcobject = obc.cast(chest.getWorld());

			// The position is built with the double-argument constructor from the chest's exact
			// coordinates.
			Object blockPosition = blockPositionClass.getConstructor(new Class[] { double.class, double.class, double.class })
					.newInstance(new Object[] { Location.getX(), Location.getY(), Location.getZ() });
			Method getHandle = obc.getMethod("getHandle");


			if (tileentity) {
				Object nmsobject = world.cast(getHandle.invoke(Location.getWorld()));

				Object tileEntity = TileEntity.cast(nmsobject.getClass().getMethod("getTileEntity", new Class[] { blockPosition.getClass() }).invoke(nmsobject, new Object[] { blockPosition }));

				Method getBlock = tileEntity.getClass().getMethod("w", new Class[0]);

				Method playblock = nmsobject.getClass().getMethod("playBlockAction", new Class[] { blockPosition.getClass(), Block, int.class, int.class });

				Object block = getBlock.invoke(tileEntity, new Object[0]);

				// Block action 1 carries the viewer count for chests, so sending 1 opens the lid
				// and 0 closes it.
				playblock.invoke(nmsobject, new Object[] { blockPosition, block, Integer.valueOf(1), Integer.valueOf(open ? 1 : 0) });

			} else {
				Object nmsobject = world.cast(obcobject.getClass().getMethod("getHandle", new Class[0])
						.invoke(Location.getWorld(), new Object[0]));

				Object blockData = nmsobject.getClass().getMethod("getType", new Class[] { blockPosition.getClass() }).invoke(nmsobject,
						new Object[] { blockPosition });
				Method getBlockMethod = blockData.getClass().getMethod("getBlock", new Class[0]);
				// setAccessible lets the reflective call go through even when the runtime class
				// isn't public.
				getBlockMethod.setAccessible(true);
				Object block = getBlockMethod.invoke(blockData, new Object[0]);

				Method playblock = nmsobject.getClass().getMethod("playBlockAction", new Class[] { blockPosition.getClass(), Block, int.class, int.class });

				playblock.invoke(nmsobject, new Object[] { blockPosition, block, Integer.valueOf(1), Integer.valueOf(open ? 1 : 0) });
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Strips section-sign colour codes, then removes every '&' but keeps the code letter, so
	 * "&aGold" becomes "aGold". A null or empty result gives "".
	 */
	public static String removeColor(String name) {
		String parse = ChatColor.stripColor(name);
		if(parse == null || parse.isEmpty()) return "";
		StringBuilder n = new StringBuilder();
		for(int i = 0; i < parse.length(); i++){
		    if(parse.charAt(i) != '&')
		    	n.append(parse.charAt(i));
		}
		return n.toString();
	}
	
	
	/**
	 * An instance method, so it needs a Utils object. Unlike removeColor it leaves '&' characters
	 * in place.
	 */
	public String removeColors(String name) {
		return ChatColor.stripColor(name);
	}

	/**
	 * Accepts an optional leading '-' followed by digits valid in the radix. "", "-" and "+5" are
	 * false. There is no length limit, so "99999999999" passes even though it overflows int.
	 */
	public static boolean isInteger(String s, int radix) {
		if(s.isEmpty()) return false;
		for(int i = 0; i < s.length(); i++) {
			if(i == 0 && s.charAt(i) == '-') {
				if(s.length() == 1) return false;
				else continue;
			}
			if(Character.digit(s.charAt(i),radix) < 0) return false;
		}
		return true;
	}

	/**
	 * Removes whole runs of either quote kind from both ends, matched or not, so "'\"a\"" becomes
	 * "a" and "'''" becomes "".
	 */
	public static String stripQuotes(String s) {
		while(s.startsWith("'") || s.startsWith("\"")) {
			s = s.substring(1);
		}
		while(s.endsWith("'") || s.endsWith("\"")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	public static int getRowsFor(int reserved, int list) {
		return getRowsFor(reserved, list, 1);
	}
	
	/**
	 * Returns an inventory size in slots for one page, with reserved columns per row left unused.
	 * For reserved 2, list 50, page 2: newSize 7, earlier pages hold 42, 8 remain, so two rows
	 * give 18. Pages are assumed to be six rows, but the result isn't capped, and reserved 9
	 * divides by zero.
	 */
	public static int getRowsFor(int reserved, int list, int page) {
		int returning;
		int newSize = 9 - reserved;
		int op2 = (list - newSize * 6 * (page - 1)) % newSize;
		if(op2 == 0) {
			returning = 0;
		} else {
			returning = 1;
		}
		
		return 9 * (((list - newSize * 6 * (page - 1)) / newSize) + returning);
	}

	public static void addItemAndDropRestPreCrateDropEvent(Player player, ItemStack item) {
		// Defaults to dropping leftovers with crateDrop off, so every leftover stack fires the
		// event and can drop.
		addItemAndDropRestPreCrateDropEvent(player, item, true, false);
	}

	public static int addItemAndDropRestPreCrateDropEvent(Player player, ItemStack item, boolean drop,
			boolean crateDrop) {
		// addItem returns the stacks that didn't fit, keyed by their index in the argument list.
		HashMap<Integer, ItemStack> other = player.getInventory().addItem(item);
		int returning = 0;
		// With the virtual key option on, key leftovers (crateDrop) are counted for the virtual
		// top-up and not dropped; crates and pouches are still dropped.
		boolean giveAsVirtualKey = (boolean)MonthlyCrate.defaultConfig.get("Give_As_Virtualkey_If_Inventory_Full");
		// Every leftover fires PreCrateDropEvent and drops at the player's feet unless the event
		// is cancelled. The returned total counts all leftovers, whether or not they dropped.
		for (ItemStack i : other.values()) {
			if (drop) {
				PreCrateDropEvent event = new PreCrateDropEvent(player, i, crateDrop);
				Bukkit.getPluginManager().callEvent(event);
				if (!event.isCancelled() && !(giveAsVirtualKey && crateDrop))
					player.getWorld().dropItemNaturally(player.getLocation(), i);
			}
			returning += i.getAmount();
		}
		return returning;
	}

	public static String toLowerCaseExceptFirst(String name) {
		// "DIAMOND_SWORD" becomes "Diamond Sword"; the trailing space added by the loop is cut
		// off, and an empty name gives "".
		String s = name.toLowerCase().replaceAll("_", " ");

		String real = "";
		for (String ss : s.split(" "))
			real += StringUtils.capitalize(ss) + " ";
		if((real.charAt(real.length() - 1) + "").equals(" "))
			return real.substring(0, real.length() - 1);

		return real;
	}
	
	public static void addItemAndDropRest(Player player, ItemStack item) {
		addItemAndDropRest(player, item, true);
	}
	
	/**
	 * Like the event-firing variant but fires no events and reads no config. drop false only
	 * counts what didn't fit.
	 */
	public static int addItemAndDropRest(Player player, ItemStack item, boolean drop) {
		HashMap<Integer, ItemStack> other = player.getInventory().addItem(item);
		int returning = 0;
		for(ItemStack i : other.values()) {
			if(drop)
				player.getWorld().dropItemNaturally(player.getLocation(), i);
			
			returning += i.getAmount();
		}
		return returning;
	}
	
	public static Location getLocationAroundCircle(Location center, double radius, double angleInRadian, int size, int offset) {
		double x, y, z;
		// angle picks the offset-th of size evenly spaced points. For size 4, offset 1 and radius
		// 2 around the origin with angleInRadian 0, it gives x≈0, z=2. The point keeps the
		// centre's height and faces the centre.
		double angle = offset * (((360 * (Math.PI / 180)) / size));
		x = center.getX() + radius * Math.cos(angleInRadian + angle);
		z = center.getZ() + radius * Math.sin(angleInRadian + angle);
		y = center.getY();

		Location loc = new Location(center.getWorld(), x, y, z);
		Vector dir = center.toVector().clone().subtract(loc.toVector());
		loc.setDirection(dir);
		return loc;
	}
	
	/**
	 * A single point at the given angle on the circle, facing the centre at the centre's height.
	 */
	public static Location getLocationAroundCircle(Location center, double radius, double angleInRadian) {
		double x, y, z;
		x = center.getX() + radius * Math.cos(angleInRadian);
		z = center.getZ() + radius * Math.sin(angleInRadian);
		y = center.getY();

		Location loc = new Location(center.getWorld(), x, y, z);
		Vector dir = center.toVector().clone().subtract(loc.toVector());
		loc.setDirection(dir);
		return loc;
	}

	/**
	 * Builds offset groups whose starting angles are spread evenly (an apart), each stepping by
	 * angleInRadian from its start. Each group holds ceil(360/an) points: offset 4 gives
	 * an≈1.5708, so o runs 0 to 229, giving 230 points per group. Every point faces the centre.
	 */
	public static HashMap<Integer, List<Location>> getLocationsAroundCircle(Location center, double radius, double angleInRadian, int offset){
		double an = (2 * Math.PI) / offset;
		HashMap<Integer, List<Location>> returning = new HashMap<>();

		for(int i = 0; i < offset; i++) {
			returning.put(i, new ArrayList<>());
			for(int o = 0; o < 360 / an; o++) {
				double x, y, z, f = o * angleInRadian, k = i * an;
				x = center.getX() + radius * Math.cos(f + k);
				z = center.getZ() + radius * Math.sin(f + k);
				y = center.getY();

				Location loc = new Location(center.getWorld(), x, y, z);
				Vector dir = center.toVector().clone().subtract(loc.toVector());
				loc.setDirection(dir);
				returning.get(i).add(loc);
			}
		}
		return returning;
	}
	
	public static List<Location> getAllLocationsAroundCircle(Location center, double radius){
		List<Location> returning = new ArrayList<>();

		double angleInRadian = (2 * Math.PI) / Math.abs(360);

		// Steps one degree in radians from 0 while angle stays within 2π, so about 360 points,
		// each facing the centre. Floating accumulation decides whether a final point near 2π is
		// included.
		for(double angle = 0; angle <= 2 * Math.PI; angle += angleInRadian) {
			double x = radius * Math.cos(angle);
			double z = radius * Math.sin(angle);

			Location loc = new Location(center.getWorld(), center.getX() + x, center.getY(), center.getZ() + z);
			Vector dir = center.toVector().clone().subtract(loc.toVector());
			loc.setDirection(dir);

			returning.add(loc);
		}
		return returning;
	}
	
	public static Location getLeftLoc(Location original) {
		float yaw = (float)Math.toRadians(original.getYaw());
		// The variable y holds the Z coordinate; only X and Z move, Y is copied.
		float x = (float)original.getX(), y = (float)original.getZ(), distance = 1f;
		// Left of the facing is (cos yaw, sin yaw): yaw 0 faces south, so its left is east.
		Location returning = new Location(original.getWorld(), x + Math.cos(yaw) * distance, original.getY(), y + Math.sin(yaw) * distance);
		returning.setPitch(original.getPitch());
		returning.setYaw(original.getYaw());
		
		return returning;
	}
	
	public static String getLocationDirection(Location location) {

		// Normalize yaw
		float yaw = location.getYaw();
		// Adding 360 maps yaw -100 to 260, which falls in the EAST range.
		if (yaw < 0)
			yaw += 360;

		if (yaw >= 315 || yaw < 45)
			return "SOUTH";
		else if (yaw < 135)
			return "WEST";
		else if (yaw < 225)
			return "NORTH";
		else if (yaw < 315)
			return "EAST";

		// Reached only for NaN yaw, since every comparison above is false for it.
		return "NORTH";
	}
	
	/**
	 * Create circle of locations
	 * @param center where to create the circle
	 * @param radius the radius of the circle
	 * @param ammount amount of locations 
	 * @return ArrayList<Location>
	 */
	public static ArrayList<Location> getCircle(Location center, double radius, int ammount){
	    World world = center.getWorld();
	    // Points start at angle 0 on the +X side and are evenly spaced. amount 0 gives an empty
	    // list. Unlike the other circle helpers, no facing direction is set.
	    double increment = (2 * Math.PI) / ammount;
	    ArrayList<Location> locations = new ArrayList<Location>();
	    for(int i = 0;i < ammount; i++){
	        double angle = i * increment;
	        double x = center.getX() + (radius * Math.cos(angle));
	        double z = center.getZ() + (radius * Math.sin(angle));
	        locations.add(new Location(world, x, center.getY(), z));
	    }
	    return locations;
	}
	
	public static List<String> fromColor(List<String> list) {
		ArrayList<String> returning = new ArrayList<>();
		for(String s : list) {
			// Each entry goes through Common.colorize, then the character that toChatColor
			// substitutes is turned back into '&'.
			returning.add(Common.colorize(s).toString().replace("\ufffd", "&"));
		}
		
		return returning;
	}

	public static boolean isInteger(String s) {
		return isInteger(s,10);
	}
	
	public static void log(String[] s) {
		// The dashed frame goes through the Bukkit logger, while the lines go to the console
		// sender with colour translation.
		Bukkit.getLogger().info("-----------------------------------");
		for (String a : s)
			Bukkit.getServer().getConsoleSender().sendMessage(toChatColor(a));
		Bukkit.getLogger().info("-----------------------------------");

	}

	public static void log(String s) {
		// Every line is prefixed with '&7' (grey) before colour translation.
		Bukkit.getServer().getConsoleSender().sendMessage(toChatColor("&7" + s));
	}

	public static String stripFromWhitespace(String msg) {
		// Removes all whitespace, including inner spaces and tabs, so "a b\tc" becomes "abc".
		return msg.replaceAll("\\s+", "");
	}

	public static boolean isVersionOld() { //checks if version is low
		// True below 1.13; isVersionHigh and isVersionAbove12 return exactly the opposite.
		return !MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1);
	}

	public static boolean isVersion1Dot8() {
		// Matches only the 1.8 R3 build, not other 1.8 revisions.
		return MinecraftVersion.getVersion() == MinecraftVersion.MC1_8_R3;
	}

	public static boolean isVersionHigh() { //checks if version is high
		return MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1);
	}
	
	public static boolean isVersionAbove12() {
		return MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1);
	}

	public static boolean checkIfContainsTools(Material m) {
		// Material names changed at 1.13, so each era uses its own lookup table.
		if (isVersionOld())
			return Tools.checkIfContains(m);
		else
			return Tools2.checkIfContains(m);
	}

	public static boolean checkIfContainsItems(Material m) {
		if (isVersionOld())
			return Items.checkIfContains(m);
		else
			return Items2.checkIfContains(m);
	}

	public static void broadcast(String msg) {
		try {
			// The "ebroadcast" fallback runs only when this dispatch throws; a false return
			// doesn't trigger it.
			Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), "broadcast " + msg);
		} catch (Exception exx) {
			try {
				Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), "ebroadcast " + msg);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Moves 1/divider of the way toward location2, ignoring amount. From (0,0,0) to (10,4,0) with
	 * divider 5, it gives (2,0.8,0). Repeated calls close the gap geometrically, and the world
	 * comes from location1.
	 */
	public static Location stepToward(Location location1,Location location2,double divider,double amount){ 

        double fromX = location1.getX();
        double fromZ = location1.getZ();
        double toY = location2.getY();
        double toX = location2.getX();
        double toZ = location2.getZ();
        double fromY = location1.getY();
        fromX = fromX + (toX - fromX) / divider;
        fromZ = fromZ + (toZ - fromZ) / divider;
        fromY = fromY + (toY - fromY) / divider;

        return new Location(location1.getWorld(), fromX, fromY, fromZ);

    }

    /**
     * Moves amount/divider of the way from location1 to location2: divider 10 and amount 3 from x
     * 0 to x 20 gives x 6. amount 0 returns location1's coordinates, and amount equal to divider
     * returns location2's.
     */
    public static Location QuickCrateLoc(Location location1,Location location2,double divider,double amount){
        double a1X = location1.getX();
        double a1Z = location1.getZ();
        double a2Y = location2.getY();
        double a2X = location2.getX();
        double a2Z = location2.getZ();
        double a1Y = location1.getY();

        a1X = a1X + (a2X - a1X) / divider * amount;
        a1Z = a1Z + (a2Z - a1Z) / divider * amount;
        a1Y = a1Y + (a2Y - a1Y) / divider * amount;

        return new Location(location1.getWorld(), a1X, a1Y, a1Z);

    }

    /**
     * The same calculation as QuickCrateLoc, giving identical results for identical arguments.
     */
    public static Location QuickCrateLoc2(Location location1, Location location2, double divider, double amount) {
        double a1X = location1.getX();
        double a1Z = location1.getZ();
        double a2Y = location2.getY();
        double a2X = location2.getX();
        double a2Z = location2.getZ();
        double a1Y = location1.getY();

        a1X = a1X + (a2X - a1X) / divider * amount;
        a1Z = a1Z + (a2Z - a1Z) / divider * amount;
        a1Y = a1Y + (a2Y - a1Y) / divider * amount;

        return new Location(location1.getWorld(), a1X, a1Y, a1Z);
    }
}

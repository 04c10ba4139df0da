/*
 * Handles Bukkit events for crate and pouch items. It shields registered armor stands from player
 * hits, opens reward previews on left-click, and blocks listed commands during an opening. With
 * key protection on, it keeps tagged items out of other inventories, and it always keeps crates
 * and pouches out of anvils and enchanting tables. The two right-click handlers pass a crate or
 * pouch item through permission, location, limit and spacing checks, take one item from the hand,
 * record the opening in MonthlyCrate's static sets and counters, and start the configured
 * animation. Refusals after the item is taken restore the stack size, and those after registration
 * also release the opening.
 */
package me.PM2.AdvancedCrates.listeners;

import de.tr7zw.advancedcrates.nbtapi.NBT;
import de.tr7zw.advancedcrates.nbtapi.NBTItem;
import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.airStrike.AirStrikeAnimationV2;
import me.PM2.AdvancedCrates.animations.breakout.BreakoutAnimationV2;
import me.PM2.AdvancedCrates.animations.contraband.ContrabandAnimationV2;
import me.PM2.AdvancedCrates.animations.cosmic.PreCosmicAnimationV2;
import me.PM2.AdvancedCrates.animations.display.DisplayAnimationV2;
import me.PM2.AdvancedCrates.animations.knight.KnightCrateV2;
import me.PM2.AdvancedCrates.animations.meteorShower.MeteorShowerAnimation;
import me.PM2.AdvancedCrates.animations.minion.MinionAnimation;
import me.PM2.AdvancedCrates.animations.noAnimation.NoAnimation;
import me.PM2.AdvancedCrates.animations.pouches.PouchAnimation;
import me.PM2.AdvancedCrates.animations.pyramid.PyramidAnimation;
import me.PM2.AdvancedCrates.animations.quick.QuickCrate;
import me.PM2.AdvancedCrates.animations.reveal.RevealAnimation;
import me.PM2.AdvancedCrates.animations.round.Round2Animation;
import me.PM2.AdvancedCrates.animations.round.RoundAnimation;
import me.PM2.AdvancedCrates.animations.split.SplitAnimation;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.yinyang.YinYangAnimation;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.cratesHandler.Pouch;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Registered as a Bukkit listener. Messages come from the MonthlyCrate passed in, while crate
 * lists, limits, counters and registered locations are static fields of MonthlyCrate, so every
 * listener instance sees the same state.
 */
public class MonthlyCrateHitListener implements Listener {

	/**
	 * Plugin instance used for getMessages() lookups and as the owner of the delayed Breakout
	 * reward task.
	 */
	MonthlyCrate instance;
	/**
	 * Read once in the constructor from the Cant_Drop_Key setting; later changes to defaultConfig
	 * are not seen by cantDropKey and cantDragDropKey.
	 */
	boolean protectKeys;

	public MonthlyCrateHitListener(MonthlyCrate instance) {
		this.instance = instance;
		// A missing key gives false, so key protection stays off unless the config sets
		// Cant_Drop_Key to true; a present value is cast straight to boolean.
		protectKeys = MonthlyCrate.defaultConfig.containsKey("Cant_Drop_Key") ? (boolean) MonthlyCrate.defaultConfig.get("Cant_Drop_Key") : false;
	}

	/**
	 * Cancels damage that a player deals to an armor stand MonthlyCrate has registered, so crate
	 * display stands cannot be knocked over. Hits from other entities, and hits on other entity
	 * types, pass through unchanged.
	 */
	@EventHandler
	public static void onStandHit(EntityDamageByEntityEvent event) {
		if (!event.getDamager().getType().equals(EntityType.PLAYER)) {
			return;
		}
		if (!event.getEntityType().equals(EntityType.ARMOR_STAND)) {
			return;
		}

		// The cast cannot fail because the entity type was checked to be ARMOR_STAND just above.
		if (MonthlyCrate.containsStand((ArmorStand) event.getEntity())) {
			event.setCancelled(true);
		}

	}


	/**
	 * On a left click with a tagged crate item in the main hand, opens that crate's reward
	 * preview. The crate name comes from the item's AMC.MonthlyCrate NBT string. Nothing happens
	 * if the hand is empty, the tag is missing, the name is unknown or the crate has its preview
	 * turned off.
	 */
	@EventHandler
	public void rewardPreview(PlayerInteractEvent event) {
		if (!event.getAction().equals(Action.LEFT_CLICK_AIR) && !event.getAction().equals(Action.LEFT_CLICK_BLOCK)) {
			return;
		}
		// Older servers only offer getItemInHand and newer ones getItemInMainHand; the same split
		// picks the item again just below.
		if (Utils.isVersionOld()) {
			if (event.getPlayer().getInventory().getItemInHand().getType()
					.equals(Material.AIR)) {
				return;
			}
		} else {
			if (event.getPlayer().getInventory().getItemInMainHand().getType()
					.equals(Material.AIR)) {
				return;
			}
		}
		ItemStack item2;
		if (Utils.isVersionOld()) {
			item2 = event.getPlayer().getInventory().getItemInHand();
		} else {
			item2 = event.getPlayer().getInventory().getItemInMainHand();
		}
		String crateName;

		// Up to the MC1_20_R3 version constant the item is wrapped in NBTItem. After it, the
		// static NBT API reads the tag, with hasTrueTag as the gate.
		if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
			NBTItem item = new NBTItem(item2);

			// Items without any NBT, or without the AMC.MonthlyCrate key, end the handler quietly
			// and leave the click untouched.
			if (!item.hasNBTData()) {
				return;
			}
			if (!item.hasKey("AMC.MonthlyCrate")) {
				return;
			}
			crateName = item.getString("AMC.MonthlyCrate");
		} else {
			if (!NBT.hasTrueTag(item2, "AMC.MonthlyCrate")) {
				return;
			}
			crateName = NBT.get(item2, readableItemNBT -> (readableItemNBT.getString("AMC.MonthlyCrate")));
		}
		// Both lookups must agree: the name has to be listed in CrateNames, and the handler must
		// still return a Crate for it.
		if (MonthlyCrate.CrateNames.contains(crateName)) {
			Crate crate = MonthlyCrate.getCratesHandler().getCrate(crateName);
			if (crate == null) {
				return;
			}
			if (!crate.isRewardPreviewEnabled()) {
				return;
			}
			// The displayer opens the preview for the clicking player only; the event itself is
			// left uncancelled.
			crate.getDisplayer().openFor(event.getPlayer());
		}
	}


	/**
	 * While a player is in PlayersOpeningCrate, cancels any command whose text contains an entry
	 * of the BlockedCommands list. Ops and holders of AMC.CommandBypass are never blocked, and a
	 * missing or empty list disables the check.
	 */
	@EventHandler
	public void onDispatch(final PlayerCommandPreprocessEvent event) {

		final Player player = event.getPlayer();

		if (player.isOp() || player.hasPermission("AMC.CommandBypass"))
			return;

		//Disable using commands while opening crate.
		List<String> blockedCommands = (List<String>) MonthlyCrate.defaultConfig.get("BlockedCommands");

		// BlockedCommands is read from defaultConfig on every command, so updates to that map
		// apply without re-registering the listener.
		if (blockedCommands == null)
			return;

		if (blockedCommands.size() == 0)
			return;

		// PlayersOpeningCrate is filled by the right-click handlers when an animated crate is
		// registered, so this check only applies during an opening.
		if (!MonthlyCrate.PlayersOpeningCrate.contains(player))
			return;

		// Matching is a case-insensitive substring test on the whole message, slash and arguments
		// included. For example, the entry "spawn" blocks "/spawn", "/SetSpawn home" and "/tpa
		// spawnbuddy". Each matching entry cancels again and sends the message again, so two
		// matching entries send it twice.
		for (int i = 0; i < blockedCommands.size(); i++) {
			final String blockedCommand = blockedCommands.get(i);
			if (event.getMessage().toLowerCase().contains(blockedCommand.toLowerCase())) {

				// The notice is only sent when BlockedCommandMessage exists and is non-empty; the
				// command is cancelled either way.
				if (instance.getMessages().get("BlockedCommandMessage") != null
						&& !instance.getMessages().get("BlockedCommandMessage").equals(""))
					Common.tell(player, instance.getMessages().get("BlockedCommandMessage"));

				event.setCancelled(true);
			}
		}
	}

	/**
	 * Cancels a drag that spreads tagged crate, key or pouch items into a non-player inventory
	 * while key protection is on.
	 */
	@EventHandler
	public void cantDragDropKey(InventoryDragEvent event) {
		if (!protectKeys) return;// config nincs benne, vagy false

		// getInventory returns the top inventory of the open view, such as a chest, so a player
		// type here means no container is open.
		Inventory inv = event.getInventory();
		if (inv == null) return;
		// Drags that stay inside a player inventory or the creative menu are not restricted.
		if (inv.getType() == InventoryType.PLAYER) return;
		if (inv.getType() == InventoryType.CREATIVE) return;

		// Candidates are the cursor stack, when it is not air, followed by the stacks the drag
		// would place into slots.
		List<ItemStack> items = new ArrayList<>();

		if (event.getCursor() != null && event.getCursor().getType() != Material.AIR) {
			items.add(event.getCursor());
		}

		items.addAll(event.getNewItems().values()); // Csak az érintett slotok

		for (ItemStack item : items) {
			// An item counts as protected if it carries any of the keys AMC, AMC.MonthlyCrate,
			// AmcCrateName or AMC.Pouch, or an AMC.FullReward string equal to KeyCrate ignoring
			// case. The older-version branch reads these through NBTItem, and the newer one
			// through the static NBT API.
			if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
				NBTItem nbt = new NBTItem(item);
				if (!nbt.hasNBTData()) return;
				if (!nbt.hasKey("AMC") &&
						!nbt.hasKey("AMC.MonthlyCrate") &&
						!nbt.hasKey("AmcCrateName") &&
						!nbt.hasKey("AMC.Pouch") &&
						!(nbt.hasKey("AMC.FullReward") && nbt.getString("AMC.FullReward").equalsIgnoreCase("KeyCrate"))) {
					return;
				}
			} else {
				if (!NBT.hasTrueTag(item, "AMC") &&
						!NBT.hasTrueTag(item, "AMC.MonthlyCrate") &&
						!NBT.hasTrueTag(item, "AmcCrateName") &&
						!NBT.hasTrueTag(item, "AMC.Pouch") &&
						!(NBT.hasTrueTag(item, "AMC.FullReward") && NBT.get(item, readableItemNBT -> (readableItemNBT.getString("AMC.FullReward"))).equalsIgnoreCase("KeyCrate"))) {
					return;
				}
			}
			// One protected item is enough to cancel the whole drag, so the loop stops here.
			event.setCancelled(true);
			break;
		}
	}


	/**
	 * Cancels clicks that would move a tagged crate, key or pouch item into another inventory
	 * while key protection is on. Every pickup action is allowed, so items can still be taken onto
	 * the cursor.
	 */
	@EventHandler
	public void cantDropKey(InventoryClickEvent event) {
		if (!protectKeys) return; // config nincs benne, vagy false
		// Unlike the drag handler, this uses the clicked inventory. A plain click in the player's
		// own inventory passes, while a shift-click there is checked because it sends the item
		// into the open container.
		Inventory inv = event.getClickedInventory();
		if (inv == null) return; // Biztos ami biztos
		if (inv.getType() == InventoryType.PLAYER && !event.isShiftClick()) return; // Ez a normál quick move miatt
		if (inv.getType() == InventoryType.CREATIVE) return;

		// Felvétel ne legyen tiltva semmilyen módon
		if (event.getAction() == InventoryAction.PICKUP_ALL ||
				event.getAction() == InventoryAction.PICKUP_HALF ||
				event.getAction() == InventoryAction.PICKUP_ONE ||
				event.getAction() == InventoryAction.PICKUP_SOME) {
			return;
		}

		// Vizsgáljuk CURRENT item + CURSOR item
		List<ItemStack> items = new ArrayList<>();

		// Both the stack in the clicked slot and the stack on the cursor are checked. For example,
		// placing a held key into a chest slot is a place action with the key on the cursor, so
		// the click is cancelled.
		if (event.getCurrentItem() != null && event.getCurrentItem().getType() != Material.AIR) {
			items.add(event.getCurrentItem());
		}

		if (event.getCursor() != null && event.getCursor().getType() != Material.AIR) {
			items.add(event.getCursor());
		}

		for (ItemStack item : items) {
			if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
				NBTItem nbt = new NBTItem(item);
				// An item without NBT data, or without any of the protected tags, is skipped, and
				// the next candidate is checked.
				if (!nbt.hasNBTData()) continue;
				if (!nbt.hasKey("AMC") &&
						!nbt.hasKey("AMC.MonthlyCrate") &&
						!nbt.hasKey("AmcCrateName") &&
						!nbt.hasKey("AMC.Pouch") &&
						!(nbt.hasKey("AMC.FullReward") && nbt.getString("AMC.FullReward").equalsIgnoreCase("KeyCrate"))) {
					continue;
				}
			} else {
				if (!NBT.hasTrueTag(item, "AMC") &&
						!NBT.hasTrueTag(item, "AMC.MonthlyCrate") &&
						!NBT.hasTrueTag(item, "AmcCrateName") &&
						!NBT.hasTrueTag(item, "AMC.Pouch") &&
						!(NBT.hasTrueTag(item, "AMC.FullReward") && NBT.get(item, readableItemNBT -> (readableItemNBT.getString("AMC.FullReward"))).equalsIgnoreCase("KeyCrate"))) {
					continue;
				}
			}
			// The first protected candidate cancels the click; the rest are not checked.
			event.setCancelled(true);
			break;
		}
	}

	/**
	 * Cancels any click in an anvil view where the slot item or the cursor item is a crate or
	 * pouch, so they cannot be renamed or combined. Because getInventory is the top inventory,
	 * clicks in the player's own inventory below the anvil are also checked. This handler ignores
	 * the key protection setting.
	 */
	@EventHandler
	public void anvilChecker(InventoryClickEvent e) {
		if (e.getInventory().getType() != InventoryType.ANVIL) {
			return;
		}
		ItemStack currentItem = e.getCurrentItem();
		if (currentItem != null) {
			// The slot item is tested before the cursor; either a crate or a pouch cancels the
			// click and ends further checks.
			if (MonthlyCrate.isAcrate(currentItem)) {
				e.setCancelled(true);
				return;
			}
			if (MonthlyCrate.isApouch(currentItem)) {
				e.setCancelled(true);
				return;
			}
		}
		ItemStack cursorItem = e.getCursor();
		// A null cursor means there is nothing more to test; an air cursor is passed on to
		// isAcrate and isApouch.
		if (cursorItem == null) {
			return;
		}
		if (MonthlyCrate.isAcrate(cursorItem)) {
			e.setCancelled(true);
			return;
		}
		if (MonthlyCrate.isApouch(cursorItem)) {
			e.setCancelled(true);
			return;
		}
	}

	/**
	 * Applies the same crate and pouch block as anvilChecker to enchanting table views, again
	 * regardless of key protection.
	 */
	@EventHandler
	public void enchantTableChecker(InventoryClickEvent e) {
		if (e.getInventory().getType() != InventoryType.ENCHANTING) {
			return;
		}
		ItemStack currentItem = e.getCurrentItem();
		if (currentItem != null) {
			if (MonthlyCrate.isAcrate(currentItem)) {
				e.setCancelled(true);
				return;
			}
			if (MonthlyCrate.isApouch(currentItem)) {
				e.setCancelled(true);
				return;
			}
		}
		ItemStack cursorItem = e.getCursor();
		if (cursorItem == null) {
			return;
		}
		if (MonthlyCrate.isAcrate(cursorItem)) {
			e.setCancelled(true);
			return;
		}
		if (MonthlyCrate.isApouch(cursorItem)) {
			e.setCancelled(true);
			return;
		}
	}


	/**
	 * Main opening path, at HIGH priority, for right clicks in the air or on a block. It resolves
	 * the held item and the block the player looks at, then checks in order: permissions, wall,
	 * creative mode, per-crate permissions, free inventory space, configured placement and, for
	 * animated crates, the global and per-player limits and crate spacing. A crate that passes is
	 * registered, one item is taken, and the branch for its configured animation starts it.
	 * Pouches take a separate path further down.
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onAirClick(PlayerInteractEvent e) {

		// Runs only when Adventure_Mode is missing from the config or set to true; an explicit
		// false turns this handler off entirely.
		if (MonthlyCrate.defaultConfig.containsKey("Adventure_Mode")) {
			if (!(boolean) MonthlyCrate.defaultConfig.get("Adventure_Mode")) {
				return;
			}
		}

		// Only right clicks continue; left clicks are left to rewardPreview.
		if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) {
			return;
		}
		
		// From MC1_9_R2 on, the event fires once per hand, and the off-hand call is dropped so one
		// click opens at most one item.
		if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R2)) {
			if (e.getHand() == EquipmentSlot.OFF_HAND) {
				return;
			}
		}

		final Player pl = e.getPlayer();
		ItemStack item = null;
		if (Utils.isVersionOld()) {

			item = pl.getItemInHand();
		} else {
			item = pl.getInventory().getItemInMainHand();
		}

		boolean pouch = false;

		// The stack size is read before anything changes. Later refusals reset the item to this
		// value, which undoes the one-item removal.
		final int amount = item.getAmount();

		// Crate checks take precedence, so an item that is a crate is never treated as a pouch.
		// Anything else ends the handler without cancelling.
		if (!MonthlyCrate.isAcrate(item)) {
			if (!MonthlyCrate.isApouch(item)) {
				return;
			} else {
				pouch = true;
			}
		}

		// AMC.CantOpen and AC.CantOpen deny opening, except for ops and holders of the matching
		// Give permission. For example, a player with both AMC.CantOpen and AMC.Give may still
		// open.
		if (e.getPlayer().hasPermission("AMC.CantOpen") && !e.getPlayer().isOp()
				&& !e.getPlayer().hasPermission("AMC.Give")) {
			e.setCancelled(true);
			return;
		}
		if (e.getPlayer().hasPermission("AC.CantOpen") && !e.getPlayer().isOp()
				&& !e.getPlayer().hasPermission("AC.Give")) {
			e.setCancelled(true);
			return;
		}

		// The crate's position is the block the player looks at. On old servers this is the last
		// block along the line of sight within 5 blocks, which can be air.
		Location tmp1 = null;
		if (Utils.isVersionOld()) {
			tmp1 = pl.getTargetBlock((Set<Material>) null, 5).getLocation();
		} else {
			// getTargetBlockExact(50) returns null when no block is hit within 50 blocks, and the
			// resulting exception falls back to getTargetBlock, which returns the block up to 5
			// blocks away even if it is air. Clicking into open sky therefore places the crate at
			// the air block 5 blocks out.
			try {
				tmp1 = pl.getTargetBlockExact(50).getLocation();
			} catch (Exception E) {
				try {
					tmp1 = pl.getTargetBlock((Set<Material>) null, 5).getLocation();
				} catch (Exception EE) {
					// Both exceptions go to standard output and the click is cancelled, so a
					// failed lookup never consumes the item.
					System.out.println(E);
					System.out.println(EE);
					e.setCancelled(true);
					return;
				}
			}
		}

		// crateLoc is a block location, so its coordinates are whole numbers with zero yaw and
		// pitch; the placement checks below compare other locations against it as text.
		final Location crateLoc = tmp1;




		// A solid target means the player is looking at a wall or floor. Only NoAnimation crates
		// may open there; pouches and animated crates are refused with Look_Away_Wall.
		if (!crateLoc.getBlock().getType().equals(Material.AIR)) {
			boolean userError = false;
			if (!pouch) {
				final String crateName = MonthlyCrate.whatCrate(item);
				final Crate crate = MonthlyCrate.getCratesHandler().getCrate(crateName);
				if (crate.getAnimation().equalsIgnoreCase("NoAnimation")) {
					userError = true;
				}
			}

			// %container% becomes "pouch" or "crate", and %player% becomes the player's name.
			// Without a configured message, a built-in red text is sent instead.
			if (!userError) {
				if (instance.getMessages().get("Look_Away_Wall") != null
						&& !instance.getMessages().get("Look_Away_Wall").equals(""))
					Common
							.tell(pl,
									instance.getMessages()
											.get("Look_Away_Wall")
											.replaceAll("%container%", pouch ? "pouch" : "crate").replace("%player%",
													pl.getName()));
				else
					Common.tell(pl,
							"&cPlease look away from the wall to open the %container%."
									.replaceAll("%container%", pouch ? "pouch" : "crate").replace("%player%",
											pl.getName()));
				e.setCancelled(true);
				return;

			}
		}

		if (e.getPlayer().hasPermission("AMC.CantOpen") && !e.getPlayer().isOp()
				&& !e.getPlayer().hasPermission("AMC.Give")) {
			e.setCancelled(true);
			return;
		}
		// With debug on, numbered markers such as "3" are broadcast so a run shows how far the
		// handler got.
		if (MonthlyCrate.debug) {
			Utils.broadcast("3");
		}
		// Cant_Open_Creative is cast to Boolean and must be present; when it is true, players in
		// creative mode cannot open anything.
		if ((Boolean) MonthlyCrate.defaultConfig.get("Cant_Open_Creative")
				&& pl.getGameMode() == GameMode.CREATIVE) {
			if (MonthlyCrate.debug) {
				Utils.broadcast("3.1");
			}
			e.setCancelled(true);
			return;
		}



		// Crate path: crateName and crate come from the held item and the crates handler, and stay
		// fixed for the rest of the handler.
		if (!pouch) {
			final String crateName = MonthlyCrate.whatCrate(item);
			final Crate crate = MonthlyCrate.getCratesHandler().getCrate(crateName);
			// does player have perm to open this crate ?
			if (!crate.getPermsToOpenCrate().isEmpty()) {
				// A non-empty permission list requires any one of its entries, and ops and AC.Give
				// holders skip the check. For example, with [crate.vip, crate.mvp], a player
				// holding only crate.mvp passes.
				if (!(pl.isOp() || pl.hasPermission("AC.Give"))
						&& crate.getPermsToOpenCrate().stream().noneMatch(perm -> pl.hasPermission(perm))) {
					Common.tell(pl, instance.getMessages().get("No_Perm_Open_Crate").replaceAll("%crate%", crate.getCrate().getDisplayName()));
					e.setCancelled(true);
					return;
				}
			}
			//doesn't Player Have Enough Space
			if ((Boolean) MonthlyCrate.defaultConfig.get("Max_Inventory_Reached")
					&& Utils.getEmptySlots(pl.getInventory()) < ("Round2".equalsIgnoreCase(crate.getAnimation())
					? crate.getPrizeSize() : crate.getSize())) {
				// With Max_Inventory_Reached on, the player needs at least as many empty slots as
				// the crate can give out: getPrizeSize for Round2 crates and getSize otherwise.
				// For example, a Round2 crate with a prize size of 3 is refused for a player with
				// two free slots.
				Common.tell(pl, instance.getMessages().get("Max_Inventory_Reached_Message"));
				return;
			}


			// The crate's own config holds the placement rules read below.
			final SimpleConfig config = crate.getConfig();


			// Crate only placeable at certain loc
			if (config.getString("OnlyPlaceableAt") != null) {
				// OnlyPlaceableAt is "x,y,z" in the player's current world. Parts after the third
				// are ignored, and missing parts stay 0.
				double x = 0, y = 0, z = 0;
				int index = 0;
				// For example, "10,64,-3" gives x=10.0, y=64.0 and z=-3.0.
				for (String coord : config.getString("OnlyPlaceableAt").split(",")) {
					switch (index) {
					case 0:
						x = Double.parseDouble(coord);
						++index;
						break;
					case 1:
						y = Double.parseDouble(coord);
						++index;
						break;
					case 2:
						z = Double.parseDouble(coord);
						++index;
						break;
					}
				}
				final Location configuredLoc = new Location(crateLoc.getWorld(), x, y, z);
				// Location text includes the world and the coordinates, so a match means the exact
				// block. With the example above, only the block at 10,64,-3 is accepted and
				// 10,65,-3 is refused.
				if (!crateLoc.clone().toString().equals(configuredLoc.toString())) {
					e.setCancelled(true);
					// The item has not been taken yet, so resetting the amount leaves the stack as
					// it is.
					item.setAmount(amount);
					if (instance.getMessages().get("Crate_Placed_At_Wrong_Location") != null
							&& !instance.getMessages().get("Crate_Placed_At_Wrong_Location").equals(""))
						Common.tell(e.getPlayer(), instance.getMessages().get("Crate_Placed_At_Wrong_Location"));
					return;
				}
			}
			// Crate only placeable at certain world
			if (config.getString("OnlyPlaceableAtWorld") != null) {
				// OnlyPlaceableAtWorld is "world,x,y,z". For example, "world_nether,0,70,0" only
				// accepts that block in world_nether.
				double x = 0, y = 0, z = 0;
				String world = "";
				int index = 0;
				for (String coord : config.getString("OnlyPlaceableAtWorld").split(",")) {
					switch (index) {
					case 0:
						world = coord;
						++index;
						break;
					case 1:
						x = Double.parseDouble(coord);
						++index;
						break;
					case 2:
						y = Double.parseDouble(coord);
						++index;
						break;
					case 3:
						z = Double.parseDouble(coord);
						++index;
						break;
					}
				}
				// Bukkit.getWorld returns null for a name with no loaded world, and a location
				// built that way never equals the crate's location.
				final Location configuredLoc = new Location(Bukkit.getWorld(world), x, y, z);
				if (!crateLoc.clone().toString().equals(configuredLoc.toString())) {
					e.setCancelled(true);
					item.setAmount(amount);
					if (instance.getMessages().get("Crate_Placed_At_Wrong_Location") != null
							&& !instance.getMessages().get("Crate_Placed_At_Wrong_Location").equals(""))
						Common.tell(e.getPlayer(), instance.getMessages().get("Crate_Placed_At_Wrong_Location"));
					return;
				}
			}
			// Crate placeableatlocations
			if (config.getStringList("OnlyPlaceableAtLocations") != null
					&& !config.getStringList("OnlyPlaceableAtLocations").isEmpty()) {
				// OnlyPlaceableAtLocations holds several "world,x,y,z" entries, and matching any
				// one of them is enough.
				boolean breakThrough = false;
				for (final String str : config.getStringList("OnlyPlaceableAtLocations")) {
					double x = 0, y = 0, z = 0;
					// Each entry starts from the world name "world" with coordinates of 0, so a
					// short entry only overrides what it lists.
					String world = "world";
					int index = 0;
					for (String coord : str.split(",")) {
						switch (index) {
						case 0:
							try {
								world = coord;
								++index;
							} catch (Exception E) {
								int index2 = 0;
								for (String coord2 : str.split(",")) {
									switch (index2) {
									case 0:
										final double aaa = Double.parseDouble(coord2);
										++index2;
										break;
									case 1:
										y = Double.parseDouble(coord2);
										++index2;
										break;
									case 2:
										z = Double.parseDouble(coord2);
										++index2;
										break;
									}
								}
								world = crateLoc.getWorld().getName();
								index = 10;
							}
							break;
						case 1:
							x = Double.parseDouble(coord);
							++index;
							break;
						case 2:
							y = Double.parseDouble(coord);
							++index;
							break;
						case 3:
							z = Double.parseDouble(coord);
							++index;
							break;
						}
					}
					// breakThrough stays set once an entry matches; the remaining entries are
					// still parsed but cannot undo it.
					final Location configuredLoc = new Location(Bukkit.getWorld(world), x, y, z);
					if (crateLoc.clone().toString().equals(configuredLoc.toString()))
						breakThrough = true;
				}
				// No entry matched this block, so the open is refused.
				if (!breakThrough) {
					e.setCancelled(true);
					item.setAmount(amount);
					if (instance.getMessages().get("Crate_Placed_At_Wrong_Location") != null
							&& !instance.getMessages().get("Crate_Placed_At_Wrong_Location").equals(""))
						Common.tell(e.getPlayer(), instance.getMessages().get("Crate_Placed_At_Wrong_Location"));
					return;
				}
			}

			// NoAnimation crates, and shift-clicks on crates with shift insta-open, open at once
			// through MonthlyCrate.openCrate. They skip the limits, the spacing check and the
			// registration that animated crates go through below.
			if (crate.getAnimation().equalsIgnoreCase("NoAnimation")
					|| (pl.isSneaking() && crate.isShiftInstaOpen())) {
				e.setCancelled(true);
				// Old servers: a stack of more than one is shrunk by one, and a single item is
				// removed from the inventory.
				if (Utils.isVersionOld()) {
					if (amount != 1) {
						pl.getItemInHand().setAmount(amount - 1);
					} else {
						ItemStack itemInHand = pl.getItemInHand();
						pl.getInventory().removeItem(new ItemStack[] { itemInHand });
					}
				} else {
					// New servers: if the main hand still holds the captured stack, its size is
					// set to one below the original; otherwise the captured item itself is shrunk.
					if (pl.getInventory().getItemInMainHand().equals(item)) {
						pl.getInventory().getItemInMainHand().setAmount(amount - 1);
					} else {
						item.setAmount(item.getAmount() - 1);
					}

				}
				// On this direct open, the first argument is passed as null.
				MonthlyCrate.openCrate(null, pl, crateName);
				return;
			} else {
				if (crate.getAnimation().equalsIgnoreCase("noAnimation")) {
				} else {
					// Refused when GlobalCratesOpening is at least MonthlyCrates_Global_Limit. For
					// example, with a limit of 3 and 3 openings running, 3 > 2 holds, so a fourth
					// is refused.
					if (MonthlyCrate.GlobalCratesOpening >
							((Integer) MonthlyCrate.defaultConfig.get("MonthlyCrates_Global_Limit")).intValue() - 1) {
						if (instance.getMessages().get("MonthlyCrate_Global_Limit_Message") != null &&
								!instance.getMessages().get("MonthlyCrate_Global_Limit_Message").equals("")) {
							Common.tell(pl, instance.getMessages().get("MonthlyCrate_Global_Limit_Message")
									.replaceAll("\\{crate_name\\}", crateName)
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
						e.setCancelled(true);
						item.setAmount(amount);
						return;
					}
					if (MonthlyCrate.debug) {
						Utils.broadcast("4");
					}
					// The per-player counter is created lazily at 0 on a player's first animated
					// open.
					if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) == null) {
						MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), Integer.valueOf(0));
					}
					// The same rule applies per player. With MonthlyCrates_Player_Limit set to 1
					// and one crate already placed, 1 > 0 refuses, and {opening_crates_now} in the
					// message shows 1.
					if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()).intValue() >
							((Integer) MonthlyCrate.defaultConfig.get("MonthlyCrates_Player_Limit")).intValue() - 1) {
						if (instance.getMessages().get("MonthlyCrate_Player_Limit_Message") != null &&
								!instance.getMessages().get("MonthlyCrate_Player_Limit_Message").equals("")) {
							Common.tell(pl, instance.getMessages().get("MonthlyCrate_Player_Limit_Message")
									.replaceAll("\\{opening_crates_now\\}",
											MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()).toString()));
						}
						e.setCancelled(true);
						item.setAmount(amount);
						return;
					}
					if (MonthlyCrate.debug) {
						Utils.broadcast("5");
					}
					// The radius check and the registration shift a copy by (-0.2, 0, 0.7), so
					// crateLoc itself stays at the target block.
					if (MonthlyCrate.GetRadius(crateLoc.clone().add(-0.2D, 0.0D, 0.7D))) {
						// A true result from GetRadius refuses the open with Crate_Radius_Message,
						// after {crate_name}, %player%, %player_name% and {player_name} are filled
						// in.
						if (instance.getMessages().get("Crate_Radius_Message") != null &&
								!instance.getMessages().get("Crate_Radius_Message").equals("")) {
							Common.tell(pl, instance.getMessages().get("Crate_Radius_Message")
									.replaceAll("\\{crate_name\\}", crateName)
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
						e.setCancelled(true);
						item.setAmount(amount);
						return;
					}

					if (MonthlyCrate.debug) {
						Utils.broadcast("6");
					}
					// The location is registered and the counters are raised before the
					// nearby-crate check below. If that check fails, these entries are released again.
					MonthlyCrate.CratesLocations.add(crateLoc.clone().add(-0.2D, 0.0D, 0.7D));
					// The per-player count goes up by one; releaseCrateOpening is called on the
					// refusal paths that follow this point.
					MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(),
							MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()).intValue() + 1);
					// onDispatch checks this membership to block commands during the opening; the
					// contains test keeps a player from being listed twice.
					if (!MonthlyCrate.PlayersOpeningCrate.contains(e.getPlayer())) {
						MonthlyCrate.PlayersOpeningCrate.add(e.getPlayer());
					}
				}
				// MessagesToPlayer lines are sent one by one, with the player placeholders filled
				// in.
				if (config.contains("MessagesToPlayer")
						&& config.isSet("MessagesToPlayer")) {
					final List<String> messages = config.getStringList("MessagesToPlayer");
					if (messages != null) {
						for (int i = 0; i < messages.size(); i++) {
							Common.tell(pl, messages.get(i).replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}
				// A fresh set is made for each opening, and only the Round and Round2 animations
				// receive it.
				final Set<Listener> chunksLoad = new HashSet<>();

				if (!crate.getAnimation().equalsIgnoreCase("noAnimation")) {
					// The global counter goes up once per animated open. Lowering it is left to
					// the animation that finishes, or to a refusal below.
					MonthlyCrate.GlobalCratesOpening++;
				}
				// The event is cancelled before the item is taken, so the held item is not also
				// used or placed as a normal block.
				e.setCancelled(true);
				if (Utils.isVersionOld()) {
					if (amount != 1) {
						pl.getItemInHand().setAmount(amount - 1);
					} else {
						ItemStack itemInHand2 = pl.getItemInHand();
						pl.getInventory().removeItem(new ItemStack[] { itemInHand2 });
					}
				} else {
					if (pl.getInventory().getItemInMainHand().equals(item)) {
						pl.getInventory().getItemInMainHand().setAmount(amount - 1);
					} else {
						item.setAmount(item.getAmount() - 1);
					}

				}
				// The nearby check runs after the item is taken and the spot registered, so a
				// refusal here must both restore the stack size and release the registration.
				if (!isNoPacketCrateNearby(crateLoc)) {
					item.setAmount(amount);
					MonthlyCrate.releaseCrateOpening(pl, crateLoc);
					if (instance.getMessages().get("Crate_Is_Already_Being_Opened") != null && !instance.getMessages()
							.get("Crate_Is_Already_Being_Opened").equals(""))
						Common.tell(e.getPlayer(), instance.getMessages().get("Crate_Is_Already_Being_Opened"));
					e.setCancelled(true);
					return;
				}
				// The player's data records this block as their latest crate-opening location.
				MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString())
						.setLatestOpenCrateLocation(crateLoc);

				// Round is selected from the raw config value rather than crate.getAnimation, and
				// its Size must lie in 0 to 10.
				if (config.getString("Animation").equalsIgnoreCase("Round")) {

					// For example, Size 11 is refused here. The crate name joins ErrorsOnCrates, a
					// text naming the config path goes to Errors, and the player is told to run
					// the errors subcommand of main_command.
					final int size = config.getInt("Size");
					if (size < 0) {
						MonthlyCrate.ErrorsOnCrates.add(crateName);
						Common
								.tell(pl,
										"&d&l [AMC] &cThe crate is not configured properly, please do /"
												+ (String) MonthlyCrate.defaultConfig.get("main_command") + " errors.");
						MonthlyCrate.Errors
								.add("The size of the crate is set to be lower than allowed, please set it to be within the allowed range (0-10). Path: "
										+ crateName + ".Size");
						// Restoring the stack and releasing the opening undo the item removal and
						// the registration done above.
						item.setAmount(amount);
						MonthlyCrate.releaseCrateOpening(pl, crateLoc);
						return;
					}
					if (size > 10) {
						MonthlyCrate.ErrorsOnCrates.add(crateName);
						Common
								.tell(pl,
										"&d&l [AMC] &cThe crate is not configured properly, please do /"
												+ (String) MonthlyCrate.defaultConfig.get("main_command") + " errors.");
						MonthlyCrate.Errors
								.add("The size of the crate is set to be higher than allowed, please set it to be within the allowed range (0-10). Path: "
										+ crateName + ".Size");
						item.setAmount(amount);
						MonthlyCrate.releaseCrateOpening(pl, crateLoc);
						return;
					}
					if (MonthlyCrate.debug) {
						Utils.broadcast("7");
					}

					try {
						// Console commands come from CommandOnCratePlace in the crate config, with
						// player placeholders filled in. Any exception is printed only in debug
						// mode and does not stop the opening.
						if (config.contains("CommandOnCratePlace")
								&& config.isSet("CommandOnCratePlace")) {
							List<String> Commands = config.getStringList("CommandOnCratePlace");
							for (int i4 = 0; i4 < Commands.size(); i4++) {
								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
										Commands.get(i4).replaceAll("%player%", pl.getName())
												.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
							}
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}

					// -99.0 marks Round_How_High as unset. For example, a value of 5.0 starts the
					// animation 2 blocks (5 - 3) above the block; unset keeps the block's own
					// height. Both cases shift by -0.2 on x and 0.7 on z.
					double under = -99.0D;

					if ((Double) MonthlyCrate.defaultConfig.get("Round_How_High") != -99.0D) {
						under = (Double) MonthlyCrate.defaultConfig.get("Round_How_High");
					}
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					if (under != -99.0D) {
						// Round repeats every tick asynchronously, starting at once. The helper is
						// passed in before its task id is stored, so the animation holds the same
						// object that later carries its id.
						taskHandler.setTaskID(
								Bukkit.getServer()
										.getScheduler()
										.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
												new RoundAnimation(taskHandler, crateLoc.clone().add(-0.2D, under - 3.0D, 0.7D),
														crate, crateName, e.getPlayer(), chunksLoad, crateLoc),
														0L, 1L));
					} else {
						taskHandler
						.setTaskID(
								Bukkit.getServer()
								.getScheduler()
								.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
										new RoundAnimation(taskHandler, crateLoc.clone().add(-0.2D, 0.0D, 0.7D),
												crate, crateName, e.getPlayer(), chunksLoad, crateLoc),
										0L, 1L));
					}
				} else if (crate.getAnimation().equalsIgnoreCase("Minion")) {
					// This branch and most that follow take their commands from
					// crate.getCommandsOnCratePlace instead of reading the config directly.
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
									cmd.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// Minion repeats every 2 ticks asynchronously, and its helper is added to
					// MonthlyCrate.asyncTasks.
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(Bukkit.getServer()
							.getScheduler().scheduleAsyncRepeatingTask(
									MonthlyCrate.getInstance(), new MinionAnimation(taskHandler,
											crateLoc.getBlock(), pl, crateLoc.getBlock().getType(),
											crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl))
											, 0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Reveal")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// Reveal, like Minion, Split, MeteorShower, YinYang and Quick, receives the
					// target block, its current material, the crate, the name-tag handler and the
					// player's facing, and repeats every 2 ticks.
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(
							Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new RevealAnimation(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					// Tracked in asyncTasks like the other repeating animations in this chain.
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Split")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(
							Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new SplitAnimation(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Breakout")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					// Breakout draws getSize random rewards here, up front, and hands the same
					// list to the animation and to the delayed task below.
					List<Reward> rewards = new AnimationHandler(crate, NameTagAPI.getNMSHandler(), pl, null).getRandomRewards(crate.getSize());
					new BreakoutAnimationV2(taskHandler,
							pl, crateLoc, crate, NameTagAPI.getNMSHandler(), rewards);
					// After 230 ticks, about 11.5 seconds at 20 ticks per second, each reward is
					// given with 0.0 as its third argument and the final messages are sent, on the
					// main thread.
					new BukkitRunnable() {
						@Override
						public void run() {
							rewards.forEach(reward -> {
								reward.giveReward(pl, crate, 0.0D);
							});
							Utils.sendFinalMessages(crate, rewards, pl);
						}
					}.runTaskLater(instance, 230L);


				} else if (crate.getAnimation().equalsIgnoreCase("AirStrike")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// AirStrike is only constructed here, with no task scheduled in this handler.
					// The "East" facing applies only when the player is null.
					new AirStrikeAnimationV2(new RepeatingTaskHelper(), crateLoc.getBlock(), pl, crate, NameTagAPI.getNMSHandler(), (pl != null) ? MonthlyCrate.getPlayerDirection(pl) : "East");
				}

				else if (crate.getAnimation().equalsIgnoreCase("MeteorShower")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// MeteorShower follows the same pattern: run the commands, then start a 2-tick
					// async task tracked in asyncTasks.
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(
							Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new MeteorShowerAnimation(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("YinYang")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// YinYang uses the same constructor arguments and the same 2-tick period.
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(
							Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new YinYangAnimation(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Quick")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// Quick uses the same constructor shape and 2-tick period as the branches
					// above.
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new QuickCrate(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(),
											crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Knight")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// Knight receives a fresh helper and the player's facing; any scheduling is
					// left to its constructor.
					new KnightCrateV2(new RepeatingTaskHelper(), crateLoc.getBlock(), pl, crate,
							NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl));
				} else if (crate.getAnimation().equalsIgnoreCase("Split")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(
							Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new SplitAnimation(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Round2")) {
					// Unlike the other branches, command errors here are not caught, so they leave
					// this handler.
					for (String cmd : crate.getCommandsOnCratePlace()) {
						Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
								.replaceAll("%player%", pl.getName())
								.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
					}
					// A one-off async task schedules the repeating Round2 task every 2 ticks, at
					// the block shifted by (-0.2, getRoundHowHigh, 0.7).
					new BukkitRunnable() {
						@Override
						public void run() {
							final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
							taskHandler
							.setTaskID(Bukkit
									.getServer()
									.getScheduler()
									.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
											new Round2Animation(taskHandler, crateLoc.clone().add(-0.2,
													crate.getRoundHowHigh(), 0.7), crate, crateName,
													e.getPlayer(), chunksLoad, crateLoc),
													0L, 2L));
							MonthlyCrate.asyncTasks.add(taskHandler);
						}
					}.runTaskAsynchronously(MonthlyCrate.getInstance());
				} else if (config.getString("Animation").equalsIgnoreCase("Pyramid")) {

					// A pyramid radius of 0 counts as unset: an error asking for a Radius entry is
					// recorded and 4 is used in its place.
					int radius = 0;
					if (crate.getPyramidRadius() != radius) {
						radius = crate.getPyramidRadius();
					} else {
						MonthlyCrate.Errors.add("Please add a ''Radius: X'' to - " + crateName + ".Radius");
						radius = 4;
					}
					String playerDirection = MonthlyCrate.getPlayerDirection(pl);
					if (MonthlyCrate.debug) {
						Utils.broadcast("8");
					}
					try {
						if (config.contains("CommandOnCratePlace")
								&& config.isSet("CommandOnCratePlace")) {
							List<String> Commands = config.getStringList("CommandOnCratePlace");
							for (int i4 = 0; i4 < Commands.size(); i4++) {
								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
										Commands.get(i4).replaceAll("%player%", pl.getName())
												.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
							}
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					int RowSize = crate.getSize();
					// Row sizes of 1, 3 and 5 are kept; any other size, such as 4, becomes 5.
					RowSize = (RowSize == 3 || RowSize == 5 || RowSize == 1) ? RowSize : 5;

					// Pyramid receives the unshifted block location and the player's facing, and
					// repeats every 2 ticks.
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(Bukkit
							.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new PyramidAnimation(taskHandler, crateLoc, crateName, e.getPlayer(),
											playerDirection, crate),
											0L, 2L));
				} else if (crate.getAnimation().equalsIgnoreCase("Display")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// Display receives a copy of the block location, so nothing it does to that
					// copy can move crateLoc.
					new DisplayAnimationV2(new RepeatingTaskHelper(), crateLoc.clone(), pl,  crate);
				} else if (config.getString("Animation").equalsIgnoreCase("Cosmic")) {
					try {
						if (config.contains("CommandOnCratePlace")
								&& config.isSet("CommandOnCratePlace")) {
							List<String> Commands = config.getStringList("CommandOnCratePlace");
							for (int i4 = 0; i4 < Commands.size(); i4++) {
								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
										Commands.get(i4).replaceAll("%player%", pl.getName())
												.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
							}
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// Cosmic and Contraband cancel the event once more and are built with the
					// crate's own handler.
					e.setCancelled(true);
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					new PreCosmicAnimationV2(taskHandler, pl, crateLoc.clone(), crate, crate.getHandler());

				} else if (config.getString("Animation").equalsIgnoreCase("Contraband")) {
					try {
						if (config.contains("CommandOnCratePlace")
								&& config.isSet("CommandOnCratePlace")) {
							List<String> Commands = config.getStringList("CommandOnCratePlace");
							for (int i4 = 0; i4 < Commands.size(); i4++) {
								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
										Commands.get(i4).replaceAll("%player%", pl.getName())
												.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
							}
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					e.setCancelled(true);
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					// Contraband receives the target block and the event's player.
					new ContrabandAnimationV2(taskHandler, crate.getHandler(), crateLoc.getBlock(), crate, e.getPlayer());

				} else if (crate.getAnimation().equalsIgnoreCase("NoAnimation")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					e.setCancelled(true);
					new NoAnimation(crate, pl);
				}

			}

		}

		// if pouch
		if (pouch) {

			// Pouch path: the click is cancelled first, so every refusal below leaves the pouch in
			// hand without using it.
			e.setCancelled(true);

			final String pouchName = MonthlyCrate.whatPouch(item);

			// The pouch name stored on the item selects the Pouch definition.
			final Pouch pouch1 = MonthlyCrate.getPouchHandler().getPouch(pouchName);
			try {

				// Refused when GlobalPouchesOpening is at least the pouch's limit; with a limit of
				// 2 and 2 pouches running, 2 > 1 refuses. An exception from this check is ignored
				// and the opening goes on.
				if (MonthlyCrate.GlobalPouchesOpening > pouch1.getPouchLimit() - 1) {
					if (instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message") != null
							&& !instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message").equals(""))
						Common.tell(pl,
								instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message")
										.replaceAll("\\{crate_name\\}", pouchName).replaceAll("%player%", pl.getName())
										.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
					item.setAmount(amount);
					return;
				}
			} catch (Exception t) {
			}

			// GetPouchRadius is given the spot offset by (-0.5, 0.3, 0.5), the same point later
			// added to PouchLocations; a true result refuses with Pouch_Radius_Message.
			if (MonthlyCrate.GetPouchRadius(crateLoc.clone().add(-0.5D, 0.3D, 0.5D))) {
				if (instance.getMessages().get("Pouch_Radius_Message") != null
						&& !instance.getMessages().get("Pouch_Radius_Message").equals(""))
					Common.tell(pl, instance.getMessages().get("Pouch_Radius_Message")
							.replaceAll("\\{crate_name\\}", pouchName).replaceAll("%player%", pl.getName())
							.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
				item.setAmount(amount);
				return;
			}

			if ((((Pouch) pouch1).getOnlyPlaceableAt() != null)
					|| !((Pouch) pouch1).getOnlyPlaceableAtLocations().isEmpty()) {
				// Location rules apply only when the pouch sets OnlyPlaceableAt or a non-empty
				// OnlyPlaceableAtLocations; containsOnlyPlaceableAtLocation then decides for this
				// block.
				if (!((Pouch) pouch1).containsOnlyPlaceableAtLocation(crateLoc.clone())) {
					item.setAmount(amount);
					if (instance.getMessages().get("Pouch_Placed_At_Wrong_Location") != null
							&& !instance.getMessages().get("Pouch_Placed_At_Wrong_Location").equals(""))
						Common.tell(e.getPlayer(), instance.getMessages().get("Pouch_Placed_At_Wrong_Location"));
					return;
				}
			}

			// Multiplier pouches opened while sneaking remove the whole held stack; otherwise one
			// item is taken, as for crates.
			if (((Pouch) pouch1).isPouchMultiplier() && pl.isSneaking()) {
				if (Utils.isVersionOld()) {
					pl.getInventory().removeItem(new ItemStack[] { pl.getItemInHand() });
				} else {
					pl.getInventory().removeItem(new ItemStack[] { pl.getInventory().getItemInMainHand() });
				}
			} else {
				if (Utils.isVersionOld()) {
					if (amount != 1) {
						pl.getItemInHand().setAmount(amount - 1);
					} else {
						ItemStack itemInHand2 = pl.getItemInHand();
						pl.getInventory().removeItem(new ItemStack[] { itemInHand2 });
					}
				} else {
					if (pl.getInventory().getItemInMainHand().equals(item)) {
						pl.getInventory().getItemInMainHand().setAmount(amount - 1);
					} else {
						item.setAmount(item.getAmount() - 1);
					}
				}
			}

			// The pouch is registered at (-0.5, 0.3, 0.5) from the target so GetPouchRadius can
			// keep other pouches away from it. pouchAnimationLoc sits half a block over and 1.3 blocks below.
			final Location pouchAnimationLoc = crateLoc.clone().add(0.5, -1.3, 0.5);

			MonthlyCrate.PouchLocations.add(crateLoc.clone().add(-0.5D, 0.3D, 0.5D));

			// The pouch animation repeats every tick asynchronously. It receives the registered
			// point, the animation point, the player's facing and the stack size read before
			// removal.
			final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
			taskHandler
			.setTaskID(Bukkit.getServer().getScheduler()
					.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
							new PouchAnimation(taskHandler, crateLoc.getWorld(),
									new Location(crateLoc.getWorld(), crateLoc.getX() - 0.5D,
											crateLoc.getY() + 0.3D, crateLoc.getZ() + 0.5D),
									pouchName, e.getPlayer(), pouch1, pouchAnimationLoc, MonthlyCrate.getPlayerDirection(pl),
									amount),
									0L, 1L));

		}

	}

	/**
	 * Second opening path, for right clicks in the air only, with no Adventure_Mode switch and no
	 * off-hand filter. It mirrors onAirClick with these differences: RightClickMode refuses every
	 * crate and pouch with Player_RightClick_Air, and the target must be air within 5 blocks.
	 * Crates marked only placeable are refused, as are pouches not marked only placeable. The
	 * nearby-crate check also runs before registration.
	 */
	@EventHandler
	public void onRightClick(PlayerInteractEvent e) {
		if (e.getAction() != Action.RIGHT_CLICK_AIR) {
			return;
		}
		final Player pl = e.getPlayer();
		ItemStack item = null;
		if (Utils.isVersionOld()) {

			item = pl.getItemInHand();
		} else {
			item = pl.getInventory().getItemInMainHand();
		}

		boolean pouch = false;

		final int amount = item.getAmount();

		// As in onAirClick, crates win over pouches, and debug markers 2 and 2.5 show an item that
		// is neither.
		if (!MonthlyCrate.isAcrate(item)) {
			if (MonthlyCrate.debug) {
				Utils.broadcast("2");
			}
			if (!MonthlyCrate.isApouch(item)) {
				if (MonthlyCrate.debug) {
					Utils.broadcast("2.5");
				}
				return;
			} else {
				pouch = true;
			}
		}

		// In right-click mode, this path only sends the Player_RightClick_Air notice and leaves
		// the event uncancelled.
		if (MonthlyCrate.RightClickMode) {
			System.out.println("123");
			if (instance.getMessages().get("Player_RightClick_Air") != null
					&& !instance.getMessages().get("Player_RightClick_Air").equals(""))
				Common.tell(e.getPlayer(), instance.getMessages().get("Player_RightClick_Air"));
			return;
		}

		Location tmp1 = null;
		if (Utils.isVersionOld()) {
			tmp1 = pl.getTargetBlock((Set<Material>) null, 5).getLocation();
		} else {

			// If no block lies within 5 blocks, getTargetBlockExact returns null, and the fallback
			// returns the block 5 blocks away, which is usually air.
			try {
				tmp1 = pl.getTargetBlockExact(5).getLocation();
			} catch (Exception E) {
				tmp1 = pl.getTargetBlock((Set<Material>) null, 5).getLocation();
			}
		}

		final Location crateLoc = tmp1;
		// A solid target ends the handler silently; on this path crates are only opened into air.
		if (crateLoc.getBlock().getType() != Material.AIR) {
			return;
		}

		// Only AMC.CantOpen is checked on this path.
		if (e.getPlayer().hasPermission("AMC.CantOpen") && !e.getPlayer().isOp()
				&& !e.getPlayer().hasPermission("AMC.Give")) {
			e.setCancelled(true);
			return;
		}
		if (MonthlyCrate.debug) {
			Utils.broadcast("3");
		}
		// The creative-mode rule matches onAirClick, and Cant_Open_Creative must be present in the
		// config.
		if ((Boolean) MonthlyCrate.defaultConfig.get("Cant_Open_Creative")
				&& pl.getGameMode() == GameMode.CREATIVE) {
			if (MonthlyCrate.debug) {
				Utils.broadcast("3.1");
			}
			e.setCancelled(true);
			return;
		}

		if (!pouch) {
			final String crateName = MonthlyCrate.whatCrate(item);
			final Crate crate = MonthlyCrate.getCratesHandler().getCrate(crateName);
			// does player have perm to open this crate ?
			if (!crate.getPermsToOpenCrate().isEmpty()) {
				if (!(pl.isOp() || pl.hasPermission("AC.Give"))
						&& crate.getPermsToOpenCrate().stream().noneMatch(perm -> pl.hasPermission(perm))) {
					// No_Perm_Open_Crate is sent without an empty check, with the crate item's
					// display name in place of %crate%.
					Common.tell(pl, instance.getMessages().get("No_Perm_Open_Crate").replaceAll("%crate%", crate.getCrate().getDisplayName()));
					e.setCancelled(true);
					return;
				}
			}
			//doesn't Player Have Enough Space
			if ((Boolean) MonthlyCrate.defaultConfig.get("Max_Inventory_Reached")
					&& Utils.getEmptySlots(pl.getInventory()) < ("Round2".equalsIgnoreCase(crate.getAnimation())
					? crate.getPrizeSize() : crate.getSize())) {
				// Inventory space uses getPrizeSize for Round2 and getSize otherwise, as in
				// onAirClick.
				Common.tell(pl, instance.getMessages().get("Max_Inventory_Reached_Message"));
				return;
			}

			// Crates flagged only placeable cannot be opened from the air and get the
			// Player_RightClick_Air notice instead.
			if (crate.getOnlyPlaceable()) {

				if (instance.getMessages().get("Player_RightClick_Air") != null
						&& !instance.getMessages().get("Player_RightClick_Air").equals(""))
					Common.tell(e.getPlayer(), instance.getMessages().get("Player_RightClick_Air"));

				return;
			}

			final SimpleConfig config = crate.getConfig();

			// Crate only placeable at certain loc
			if (config.getString("OnlyPlaceableAt") != null) {
				// Placement rules read the same formats as onAirClick, "x,y,z", "world,x,y,z" and
				// a list of "world,x,y,z", each compared as text against the air block.
				double x = 0, y = 0, z = 0;
				int index = 0;
				for (String coord : config.getString("OnlyPlaceableAt").split(",")) {
					switch (index) {
					case 0:
						x = Double.parseDouble(coord);
						++index;
						break;
					case 1:
						y = Double.parseDouble(coord);
						++index;
						break;
					case 2:
						z = Double.parseDouble(coord);
						++index;
						break;
					}
				}
				final Location configuredLoc = new Location(crateLoc.getWorld(), x, y, z);
				if (!crateLoc.clone().toString().equals(configuredLoc.toString())) {
					e.setCancelled(true);
					item.setAmount(amount);
					if (instance.getMessages().get("Crate_Placed_At_Wrong_Location") != null
							&& !instance.getMessages().get("Crate_Placed_At_Wrong_Location").equals(""))
						Common.tell(e.getPlayer(), instance.getMessages().get("Crate_Placed_At_Wrong_Location"));
					return;
				}
			}
			// Crate only placeable at certain world
			if (config.getString("OnlyPlaceableAtWorld") != null) {
				double x = 0, y = 0, z = 0;
				String world = "";
				int index = 0;
				for (String coord : config.getString("OnlyPlaceableAtWorld").split(",")) {
					switch (index) {
					case 0:
						world = coord;
						++index;
						break;
					case 1:
						x = Double.parseDouble(coord);
						++index;
						break;
					case 2:
						y = Double.parseDouble(coord);
						++index;
						break;
					case 3:
						z = Double.parseDouble(coord);
						++index;
						break;
					}
				}
				final Location configuredLoc = new Location(Bukkit.getWorld(world), x, y, z);
				if (!crateLoc.clone().toString().equals(configuredLoc.toString())) {
					e.setCancelled(true);
					item.setAmount(amount);
					if (instance.getMessages().get("Crate_Placed_At_Wrong_Location") != null
							&& !instance.getMessages().get("Crate_Placed_At_Wrong_Location").equals(""))
						Common.tell(e.getPlayer(), instance.getMessages().get("Crate_Placed_At_Wrong_Location"));
					return;
				}
			}
			// Crate placeableatlocations
			if (config.getStringList("OnlyPlaceableAtLocations") != null
					&& !config.getStringList("OnlyPlaceableAtLocations").isEmpty()) {
				// Any matching entry allows the open.
				boolean breakThrough = false;
				for (final String str : config.getStringList("OnlyPlaceableAtLocations")) {
					double x = 0, y = 0, z = 0;
					String world = "world";
					int index = 0;
					for (String coord : str.split(",")) {
						switch (index) {
						case 0:
							try {
								world = coord;
								++index;
							} catch (Exception E) {
								int index2 = 0;
								for (String coord2 : str.split(",")) {
									switch (index2) {
									case 0:
										final double aaa = Double.parseDouble(coord2);
										++index2;
										break;
									case 1:
										y = Double.parseDouble(coord2);
										++index2;
										break;
									case 2:
										z = Double.parseDouble(coord2);
										++index2;
										break;
									}
								}
								world = crateLoc.getWorld().getName();
								index = 10;
							}
							break;
						case 1:
							x = Double.parseDouble(coord);
							++index;
							break;
						case 2:
							y = Double.parseDouble(coord);
							++index;
							break;
						case 3:
							z = Double.parseDouble(coord);
							++index;
							break;
						}
					}
					final Location configuredLoc = new Location(Bukkit.getWorld(world), x, y, z);
					if (crateLoc.clone().toString().equals(configuredLoc.toString()))
						breakThrough = true;
				}
				if (!breakThrough) {
					e.setCancelled(true);
					item.setAmount(amount);
					if (instance.getMessages().get("Crate_Placed_At_Wrong_Location") != null
							&& !instance.getMessages().get("Crate_Placed_At_Wrong_Location").equals(""))
						Common.tell(e.getPlayer(), instance.getMessages().get("Crate_Placed_At_Wrong_Location"));
					return;
				}
			}

			// Instant opens take one item and call openCrate directly, as in onAirClick.
			if (crate.getAnimation().equalsIgnoreCase("NoAnimation")
					|| (pl.isSneaking() && crate.isShiftInstaOpen())) {
				e.setCancelled(true);
				if (Utils.isVersionOld()) {
					if (amount != 1) {
						pl.getItemInHand().setAmount(amount - 1);
					} else {
						ItemStack itemInHand = pl.getItemInHand();
						pl.getInventory().removeItem(new ItemStack[] { itemInHand });
					}
				} else {
					if (pl.getInventory().getItemInMainHand().equals(item)) {
						pl.getInventory().getItemInMainHand().setAmount(amount - 1);
					} else {
						item.setAmount(item.getAmount() - 1);
					}

				}
				MonthlyCrate.openCrate(null, pl, crateName);
				return;
			} else {

				// Here the nearby-crate check comes before any registration or item removal, so a
				// refusal needs no releaseCrateOpening, and the amount reset leaves the stack as
				// it was.
				if (!isNoPacketCrateNearby(crateLoc)) {
					item.setAmount(amount);
					if (instance.getMessages().get("Crate_Is_Already_Being_Opened") != null && !instance.getMessages()
							.get("Crate_Is_Already_Being_Opened").equals(""))
						Common.tell(e.getPlayer(), instance.getMessages().get("Crate_Is_Already_Being_Opened"));

					e.setCancelled(true);
					return;
				}

				if (crate.getAnimation().equalsIgnoreCase("noAnimation")) {
				}

				else {
					// The global and per-player limits use the same "at least the limit" rule as
					// onAirClick.
					if (MonthlyCrate.GlobalCratesOpening >
							((Integer) MonthlyCrate.defaultConfig.get("MonthlyCrates_Global_Limit")).intValue() - 1) {
						if (instance.getMessages().get("MonthlyCrate_Global_Limit_Message") != null &&
								!instance.getMessages().get("MonthlyCrate_Global_Limit_Message").equals("")) {
							Common.tell(pl, instance.getMessages().get("MonthlyCrate_Global_Limit_Message")
									.replaceAll("\\{crate_name\\}", crateName)
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
						e.setCancelled(true);
						item.setAmount(amount);
						return;
					}
					if (MonthlyCrate.debug) {
						Utils.broadcast("4");
					}
					// The counter is created lazily at 0, as in onAirClick.
					if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) == null) {
						MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), Integer.valueOf(0));
					}
					if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()).intValue() >
							((Integer) MonthlyCrate.defaultConfig.get("MonthlyCrates_Player_Limit")).intValue() - 1) {
						if (instance.getMessages().get("MonthlyCrate_Player_Limit_Message") != null &&
								!instance.getMessages().get("MonthlyCrate_Player_Limit_Message").equals("")) {
							Common.tell(pl, instance.getMessages().get("MonthlyCrate_Player_Limit_Message")
									.replaceAll("\\{opening_crates_now\\}",
											MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()).toString()));
						}
						e.setCancelled(true);
						item.setAmount(amount);
						return;
					}
					if (MonthlyCrate.debug) {
						Utils.broadcast("5");
					}
					// Like onAirClick, this uses clone, so crateLoc is not shifted by the radius
					// check or the registration.
					if (MonthlyCrate.GetRadius(crateLoc.clone().add(-0.2D, 0.0D, 0.7D))) {
						if (instance.getMessages().get("Crate_Radius_Message") != null &&
								!instance.getMessages().get("Crate_Radius_Message").equals("")) {
							Common.tell(pl, instance.getMessages().get("Crate_Radius_Message")
									.replaceAll("\\{crate_name\\}", crateName)
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
						e.setCancelled(true);
						item.setAmount(amount);
						return;
					}

					if (MonthlyCrate.debug) {
						Utils.broadcast("6");
					}
					// Registration adds the shifted spot, raises the per-player count and lists
					// the player for onDispatch.
					MonthlyCrate.CratesLocations.add(crateLoc.clone().add(-0.2D, 0.0D, 0.7D));
					MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(),
							MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()).intValue() + 1);
					if (!MonthlyCrate.PlayersOpeningCrate.contains(e.getPlayer())) {
						MonthlyCrate.PlayersOpeningCrate.add(e.getPlayer());
					}
				}

				if (config.contains("MessagesToPlayer")
						&& config.isSet("MessagesToPlayer")) {
					final List<String> messages = config.getStringList("MessagesToPlayer");
					if (messages != null) {
						for (int i = 0; i < messages.size(); i++) {
							Common.tell(pl,
									messages.get(i)
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName())
									.replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}

				// A fresh set for this opening, handed only to Round or Round2.
				final Set<Listener> chunksLoad = new HashSet<>();

				if (!crate.getAnimation().equalsIgnoreCase("noAnimation")) {
					MonthlyCrate.GlobalCratesOpening++;
				}
				// The event is cancelled and one item taken, in the same way as onAirClick.
				e.setCancelled(true);
				if (Utils.isVersionOld()) {
					if (amount != 1) {
						pl.getItemInHand().setAmount(amount - 1);
					} else {
						ItemStack itemInHand2 = pl.getItemInHand();
						pl.getInventory().removeItem(new ItemStack[] { itemInHand2 });
					}
				} else {
					if (pl.getInventory().getItemInMainHand().equals(item)) {
						pl.getInventory().getItemInMainHand().setAmount(amount - 1);
					} else {
						item.setAmount(item.getAmount() - 1);
					}

				}
				// The latest crate location is stored once every refusal before the size check has
				// passed.
				MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString())
				.setLatestOpenCrateLocation(crateLoc);

				// Round size errors here also restore the stack and release the registration made
				// above.
				if (config.getString("Animation").equalsIgnoreCase("Round")) {

					final int size = config.getInt("Size");
					if (size < 0) {
						MonthlyCrate.ErrorsOnCrates.add(crateName);
						Common
						.tell(pl,
								"&d&l [AMC] &cThe crate is not configured properly, please do /"
										+ (String) MonthlyCrate.defaultConfig.get("main_command") + " errors.");
						MonthlyCrate.Errors
						.add("The size of the crate is set to be lower than allowed, please set it to be within the allowed range (0-10). Path: "
								+ crateName + ".Size");
						item.setAmount(amount);
						MonthlyCrate.releaseCrateOpening(pl, crateLoc);
						return;
					}
					if (size > 10) {
						MonthlyCrate.ErrorsOnCrates.add(crateName);
						Common
						.tell(pl,
								"&d&l [AMC] &cThe crate is not configured properly, please do /"
										+ (String) MonthlyCrate.defaultConfig.get("main_command") + " errors.");
						MonthlyCrate.Errors
						.add("The size of the crate is set to be higher than allowed, please set it to be within the allowed range (0-10). Path: "
								+ crateName + ".Size");
						item.setAmount(amount);
						MonthlyCrate.releaseCrateOpening(pl, crateLoc);
						return;
					}
					if (MonthlyCrate.debug) {
						Utils.broadcast("7");
					}

					try {
						if (config.contains("CommandOnCratePlace")
								&& config.isSet("CommandOnCratePlace")) {
							List<String> Commands = config.getStringList("CommandOnCratePlace");
							for (int i4 = 0; i4 < Commands.size(); i4++) {
								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
										Commands.get(i4).replaceAll("%player%", pl.getName())
										.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
							}
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}

					// The -99.0 sentinel, and the y offset of Round_How_High minus 3, work as in
					// onAirClick.
					double under = -99.0D;

					if ((Double) MonthlyCrate.defaultConfig.get("Round_How_High") != -99.0D) {
						under = (Double) MonthlyCrate.defaultConfig.get("Round_How_High");
					}
					// Round repeats every tick, and the helper's task id is set once the scheduler
					// returns it.
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					if (under != -99.0D) {
						taskHandler.setTaskID(
								Bukkit.getServer()
								.getScheduler()
								.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
										new RoundAnimation(taskHandler, crateLoc.clone().add(-0.2D, under - 3.0D, 0.7D),
												crate, crateName, e.getPlayer(), chunksLoad, crateLoc),
												0L, 1L));
					} else {
						taskHandler
						.setTaskID(
								Bukkit.getServer()
								.getScheduler()
								.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
										new RoundAnimation(taskHandler, crateLoc.clone().add(-0.2D, 0.0D, 0.7D),
												crate, crateName, e.getPlayer(), chunksLoad, crateLoc),
												0L, 1L));
					}
				} else if (crate.getAnimation().equalsIgnoreCase("Minion")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
									cmd.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// Minion, Reveal, Split, MeteorShower, YinYang and Quick each start a 2-tick
					// async task and join asyncTasks.
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(Bukkit.getServer()
							.getScheduler().scheduleAsyncRepeatingTask(
									MonthlyCrate.getInstance(), new MinionAnimation(taskHandler,
											crateLoc.getBlock(), pl, crateLoc.getBlock().getType(),
											crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl))
											, 0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Reveal")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(
							Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new RevealAnimation(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Split")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(
							Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new SplitAnimation(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Breakout")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					// Rewards are drawn now and given 230 ticks later, matching the Breakout
					// branch of onAirClick.
					List<Reward> rewards = new AnimationHandler(crate, NameTagAPI.getNMSHandler(), pl, null).getRandomRewards(crate.getSize());
					new BreakoutAnimationV2(taskHandler,
							pl, crateLoc, crate, NameTagAPI.getNMSHandler(), rewards);
					new BukkitRunnable() {
						@Override
						public void run() {
							rewards.forEach(reward -> {
								reward.giveReward(pl, crate, 0.0D);
							});
							Utils.sendFinalMessages(crate, rewards, pl);
						}
					}.runTaskLater(instance, 230L);
				} else if (crate.getAnimation().equalsIgnoreCase("AirStrike")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// AirStrike is only constructed here, with "East" as its facing when the
					// player is null.
					new AirStrikeAnimationV2(new RepeatingTaskHelper(), crateLoc.getBlock(), pl, crate, NameTagAPI.getNMSHandler(), (pl != null) ? MonthlyCrate.getPlayerDirection(pl) : "East");
				} else if (crate.getAnimation().equalsIgnoreCase("MeteorShower")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(
							Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new MeteorShowerAnimation(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("YinYang")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(
							Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new YinYangAnimation(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Quick")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new QuickCrate(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(),
											crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Knight")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					// Knight, Display, Cosmic and Contraband are constructed without any
					// scheduling in this handler.
					new KnightCrateV2(new RepeatingTaskHelper(), crateLoc.getBlock(), pl, crate,
							NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl));
				} else if (crate.getAnimation().equalsIgnoreCase("Split")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(
							Bukkit.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new SplitAnimation(taskHandler, crateLoc.getBlock(), pl,
											crateLoc.getBlock().getType(), crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
											0L, 2L));
					MonthlyCrate.asyncTasks.add(taskHandler);
				} else if (crate.getAnimation().equalsIgnoreCase("Round2")) {
					for (String cmd : crate.getCommandsOnCratePlace()) {
						Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
								.replaceAll("%player%", pl.getName())
								.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
					}
					// Round2 again schedules its repeating task from inside a one-off async task.
					new BukkitRunnable() {
						@Override
						public void run() {
							final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
							taskHandler
							.setTaskID(Bukkit
									.getServer()
									.getScheduler()
									.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
											new Round2Animation(taskHandler, crateLoc.clone().add(-0.2,
													crate.getRoundHowHigh(), 0.7), crate, crateName,
													e.getPlayer(), chunksLoad, crateLoc),
													0L, 2L));
							MonthlyCrate.asyncTasks.add(taskHandler);
						}
					}.runTaskAsynchronously(MonthlyCrate.getInstance());
				} else if (config.getString("Animation").equalsIgnoreCase("Pyramid")) {

					int radius = 0;
					// A radius of 0 falls back to 4 and records an error.
					if (crate.getPyramidRadius() != radius) {
						radius = crate.getPyramidRadius();
					} else {
						MonthlyCrate.Errors.add("Please add a ''Radius: X'' to - " + crateName + ".Radius");
						radius = 4;
					}
					String playerDirection = MonthlyCrate.getPlayerDirection(pl);
					if (MonthlyCrate.debug) {
						Utils.broadcast("8");
					}
					try {
						if (config.contains("CommandOnCratePlace")
								&& config.isSet("CommandOnCratePlace")) {
							List<String> Commands = config.getStringList("CommandOnCratePlace");
							for (int i4 = 0; i4 < Commands.size(); i4++) {
								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
										Commands.get(i4).replaceAll("%player%", pl.getName())
												.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
							}
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					int RowSize = crate.getSize();
					// Row sizes other than 1, 3 or 5 become 5.
					RowSize = (RowSize == 3 || RowSize == 5 || RowSize == 1) ? RowSize : 5;

					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					taskHandler
					.setTaskID(Bukkit
							.getServer()
							.getScheduler()
							.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
									new PyramidAnimation(taskHandler, crateLoc, crateName, e.getPlayer(),
											playerDirection, crate),
											0L, 2L));
				} else if (crate.getAnimation().equalsIgnoreCase("Display")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					new DisplayAnimationV2(new RepeatingTaskHelper(), crateLoc.clone(), pl, crate);
				} else if (config.getString("Animation").equalsIgnoreCase("Cosmic")) {
					try {
						if (config.contains("CommandOnCratePlace")
								&& config.isSet("CommandOnCratePlace")) {
							List<String> Commands = config.getStringList("CommandOnCratePlace");
							for (int i4 = 0; i4 < Commands.size(); i4++) {
								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
										Commands.get(i4).replaceAll("%player%", pl.getName())
												.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
							}
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					e.setCancelled(true);
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					new PreCosmicAnimationV2(taskHandler, pl, crateLoc.clone(), crate, crate.getHandler());

				} else if (config.getString("Animation").equalsIgnoreCase("Contraband")) {
					try {
						if (config.contains("CommandOnCratePlace")
								&& config.isSet("CommandOnCratePlace")) {
							List<String> Commands = config.getStringList("CommandOnCratePlace");
							for (int i4 = 0; i4 < Commands.size(); i4++) {
								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(),
										Commands.get(i4).replaceAll("%player%", pl.getName())
												.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
							}
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					e.setCancelled(true);
					final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
					new ContrabandAnimationV2(taskHandler, crate.getHandler(), crateLoc.getBlock(), crate, e.getPlayer());

				} else if (crate.getAnimation().equalsIgnoreCase("NoAnimation")) {
					try {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd
									.replaceAll("%player%", pl.getName())
									.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					} catch (Exception etest) {
						if (MonthlyCrate.debug)
							System.out.println(etest);
					}
					e.setCancelled(true);
					new NoAnimation(crate, pl);
				}
			}

		}

		// if pouch
		if (pouch) {

			// Pouch path; the click is cancelled first, so refusals keep the pouch in hand.
			e.setCancelled(true);

			final String pouchName = MonthlyCrate.whatPouch(item);

			final Pouch pouch1 = MonthlyCrate.getPouchHandler().getPouch(pouchName);

			// Only pouches flagged only placeable may open from the air; others get the
			// Player_RightClick_Air notice.
			if (!pouch1.isOnlyPlaceable()) {
				if (instance.getMessages().get("Player_RightClick_Air") != null
						&& !instance.getMessages().get("Player_RightClick_Air").equals(""))
					Common.tell(e.getPlayer(), instance.getMessages().get("Player_RightClick_Air"));
				return;
			}

			try {

				// Same pouch limit rule as onAirClick, and exceptions from it are ignored.
				if (MonthlyCrate.GlobalPouchesOpening > pouch1.getPouchLimit() - 1) {
					if (instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message") != null
							&& !instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message").equals(""))
						Common.tell(pl,
								instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message")
										.replaceAll("\\{crate_name\\}", pouchName).replaceAll("%player%", pl.getName())
										.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
					// Resetting the amount leaves the stack unchanged, since nothing has been
					// taken yet.
					item.setAmount(amount);
					return;
				}
			} catch (Exception t) {
			}

			// GetPouchRadius is checked at the (-0.5, 0.3, 0.5) offset; a true result refuses with
			// Pouch_Radius_Message.
			if (MonthlyCrate.GetPouchRadius(crateLoc.clone().add(-0.5D, 0.3D, 0.5D))) {
				if (instance.getMessages().get("Pouch_Radius_Message") != null
						&& !instance.getMessages().get("Pouch_Radius_Message").equals(""))
					Common.tell(pl, instance.getMessages().get("Pouch_Radius_Message")
							.replaceAll("\\{crate_name\\}", pouchName).replaceAll("%player%", pl.getName())
							.replaceAll("%player_name%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
				item.setAmount(amount);
				return;
			}

			if ((((Pouch) pouch1).getOnlyPlaceableAt() != null)
					|| !((Pouch) pouch1).getOnlyPlaceableAtLocations().isEmpty()) {
				// Pouch placement rules apply only when the pouch sets a location or a location
				// list.
				if (!((Pouch) pouch1).containsOnlyPlaceableAtLocation(crateLoc.clone())) {
					item.setAmount(amount);
					if (instance.getMessages().get("Pouch_Placed_At_Wrong_Location") != null
							&& !instance.getMessages().get("Pouch_Placed_At_Wrong_Location").equals(""))
						Common.tell(e.getPlayer(), instance.getMessages().get("Pouch_Placed_At_Wrong_Location"));
					return;
				}
			}

			// Sneaking with a multiplier pouch removes the whole stack, and the original amount is
			// passed to the animation.
			if (((Pouch) pouch1).isPouchMultiplier() && pl.isSneaking()) {
				if (Utils.isVersionOld()) {
					pl.getInventory().removeItem(new ItemStack[] { pl.getItemInHand() });
				} else {
					pl.getInventory().removeItem(new ItemStack[] { pl.getInventory().getItemInMainHand() });
				}
			} else {
				if (Utils.isVersionOld()) {
					if (amount != 1) {
						pl.getItemInHand().setAmount(amount - 1);
					} else {
						ItemStack itemInHand2 = pl.getItemInHand();
						pl.getInventory().removeItem(new ItemStack[] { itemInHand2 });
					}
				} else {
					if (pl.getInventory().getItemInMainHand().equals(item)) {
						pl.getInventory().getItemInMainHand().setAmount(amount - 1);
					} else {
						item.setAmount(item.getAmount() - 1);
					}
				}
			}

			// The animation point sits half a block over on x and z and 1.3 below the target, as
			// in onAirClick.
			final Location pouchAnimationLoc = crateLoc.clone().add(0.5, -1.3, 0.5);

			// Registered at the same offset that GetPouchRadius is given, so later pouch opens are
			// tested against a point of the same kind.
			MonthlyCrate.PouchLocations.add(crateLoc.clone().add(-0.5D, 0.3D, 0.5D));

			// Starts the pouch animation asynchronously, repeating every tick.
			final RepeatingTaskHelper taskHandler = new RepeatingTaskHelper();
			taskHandler
			.setTaskID(Bukkit.getServer().getScheduler()
					.scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
							new PouchAnimation(taskHandler, crateLoc.getWorld(),
									new Location(crateLoc.getWorld(), crateLoc.getX() - 0.5D,
											crateLoc.getY() + 0.3D, crateLoc.getZ() + 0.5D),
									pouchName, e.getPlayer(), pouch1, pouchAnimationLoc, MonthlyCrate.getPlayerDirection(pl),
									amount),
									0L, 1L));

		}

	}

	/**
	 * Returns numPoints locations evenly spaced on a circle of radius 3.5 around center, at
	 * center's height, starting on the +x side and turning toward +z. Only indices 0 to 12 are
	 * assigned, so with more than 13 points the later entries are null. A numPoints of 0 returns
	 * an empty array.
	 */
	public static Location[] getSpawnLocations(Location center, int numPoints) {
		// For example, numPoints 4 gives an increment of pi/2, so the points lie near (x+3.5, z),
		// (x, z+3.5), (x-3.5, z) and (x, z-3.5).
		final double increment = (2 * Math.PI) / numPoints;
		final World world = center.getWorld();
		final double x = center.getX();
		final double y = center.getY();
		final double z = center.getZ();
		final Location[] locations = new Location[numPoints];
		for (int i = 0; i < numPoints; i++) {
			final double angle = i * increment;
			final double x2 = x + 3.5 * Math.cos(angle);
			final double z2 = z + 3.5 * Math.sin(angle);
			// Every branch assigns the same computed point, and each index matches at most one
			// branch.
			if (i == 0) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 1) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 2) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 3) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 4) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 5) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 6) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 7) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 8) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 9) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 10) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 11) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 12) {
				locations[i] = new Location(world, x2, y, z2);
			}
		}
		return locations;
	}

	/**
	 * Same as getSpawnLocations, with radius 4.5 and the same 13-entry cap. For example, numPoints
	 * 2 gives points at x+4.5 and x-4.5 on center's z.
	 */
	public static Location[] getSpawnLocations2(Location center, int numPoints) {
		final double increment = (2 * Math.PI) / numPoints;
		final World world = center.getWorld();
		final double x = center.getX();
		final double y = center.getY();
		final double z = center.getZ();
		final Location[] locations = new Location[numPoints];
		for (int i = 0; i < numPoints; i++) {
			final double angle = i * increment;
			final double x2 = x + 4.5 * Math.cos(angle);
			final double z2 = z + 4.5 * Math.sin(angle);
			if (i == 0) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 1) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 2) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 3) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 4) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 5) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 6) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 7) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 8) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 9) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 10) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 11) {
				locations[i] = new Location(world, x2, y, z2);
			}
			if (i == 12) {
				locations[i] = new Location(world, x2, y, z2);
			}
		}
		return locations;
	}

	/**
	 * General form that takes the radius as a parameter and fills every index. For example, radius
	 * 2 with 8 points gives 45-degree steps, with the second point near (x+1.414, z+1.414).
	 */
	static Location[] getSpawnLocations2(Location center, double radius, int numPoints) {
		final double increment = (2 * Math.PI) / numPoints;
		final World world = center.getWorld();
		final double x = center.getX();
		final double y = center.getY();
		final double z = center.getZ();
		final Location[] locations = new Location[numPoints];
		for (int i = 0; i < numPoints; i++) {
			final double angle = i * increment;
			final double x2 = x + radius * Math.cos(angle);
			final double z2 = z + radius * Math.sin(angle);
			// Each angle i * increment maps to exactly one point, and no index is skipped.
			locations[i] = new Location(world, x2, y, z2);
		}
		return locations;
	}

	/**
	 * Turns '&' codes into Minecraft color codes, so "&cHi" becomes "Hi" in red.
	 */
	public static String colorize(String message) {
		return ChatColor.translateAlternateColorCodes('&', message);
	}

	/**
	 * Returns the online players in loc's world whose squared distance to loc is at most range. A
	 * range of 25 therefore selects players within 5 blocks. With fly set, an empty set is
	 * returned without looking at any player.
	 */
	public Set<Player> getNearbyEntities(double range, boolean fly, Location loc) {
		if (fly) {
			return new HashSet<>();
		}
		final Set<Player> toReturn = new HashSet<>();
		for (final Player e : Bukkit.getOnlinePlayers()) {
			// Players in other worlds are skipped before the distance test, because
			// Location.distanceSquared throws for locations in different worlds.
			if (e.getLocation().getWorld() != loc.getWorld()) {
				continue;
			}
			// range is compared with distanceSquared, so it is a squared distance, not a number of
			// blocks.
			if (!(loc.distanceSquared(e.getLocation()) <= range)) {
				continue;
			}
			toReturn.add(e);
		}
		return toReturn;
	}

	/**
	 * Both right-click handlers call this with the target block, and a false result refuses the
	 * open with Crate_Is_Already_Being_Opened.
	 */
	public boolean isNoPacketCrateNearby(final Location loc) {
		// Returns true when no packet-less crate is within 6 blocks. Locations in another world
		// are skipped.
		return MonthlyCrate.CratesLocationsWithoutPackets.stream().noneMatch(cratetarget -> cratetarget.getWorld() == loc.getWorld() && cratetarget.distanceSquared(loc) <= 36);
	}
}

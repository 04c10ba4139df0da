/*
 * Handles a player placing a crate or pouch item. Instead of keeping the block, it runs
 * permission, config-limit and placement checks, takes one item (or the whole stack) from the held
 * stack, and starts the crate's configured animation or the pouch animation. onBlockPlace tells
 * crates and pouches apart by the held item, using MonthlyCrate.isAcrate and isApouch. It reads
 * and updates static state shared through MonthlyCrate: GlobalCratesOpening, PlayersPlacedCrates,
 * CratesLocations, PlayersOpeningCrate, PouchLocations and asyncTasks. The limit and radius checks
 * read that state, so they run before this listener registers the new opening. Static helpers
 * compute evenly spaced points on a circle, and two instance helpers collect or count players near
 * a point.
 */
package me.PM2.AdvancedCrates.listeners;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.SpiralAnimation;
import me.PM2.AdvancedCrates.animations.airStrike.AirStrikeAnimationV2;
import me.PM2.AdvancedCrates.animations.blackhole.BlackHoleAnimationV2;
import me.PM2.AdvancedCrates.animations.breakout.BreakoutAnimationV2;
import me.PM2.AdvancedCrates.animations.casino.CasinoRouletteAnimationV2;
import me.PM2.AdvancedCrates.animations.chess.ChessBattleAnimationV2;
import me.PM2.AdvancedCrates.animations.contraband.ContrabandAnimationV2;
import me.PM2.AdvancedCrates.animations.cosmic.PreCosmicAnimationV2;
import me.PM2.AdvancedCrates.animations.display.DisplayAnimationV2;
import me.PM2.AdvancedCrates.animations.dnahelix.DNAHelixAnimationV2;
import me.PM2.AdvancedCrates.animations.dragon.DragonSummoningAnimationV2;
import me.PM2.AdvancedCrates.animations.galaxy.GalaxyFormationAnimationV2;
import me.PM2.AdvancedCrates.animations.garden.GardenParadiseAnimationV2;
import me.PM2.AdvancedCrates.animations.knight.KnightCrateV2;
import me.PM2.AdvancedCrates.animations.matrix.MatrixRainAnimationV2;
import me.PM2.AdvancedCrates.animations.meteorShower.MeteorShowerAnimation;
import me.PM2.AdvancedCrates.animations.minion.MinionAnimation;
import me.PM2.AdvancedCrates.animations.noAnimation.NoAnimation;
import me.PM2.AdvancedCrates.animations.portal.StargatePortalAnimationV2;
import me.PM2.AdvancedCrates.animations.pouches.PouchAnimation;
import me.PM2.AdvancedCrates.animations.pyramid.PyramidAnimation;
import me.PM2.AdvancedCrates.animations.quick.QuickCrate;
import me.PM2.AdvancedCrates.animations.reveal.RevealAnimation;
import me.PM2.AdvancedCrates.animations.round.Round2Animation;
import me.PM2.AdvancedCrates.animations.round.RoundAnimation;
import me.PM2.AdvancedCrates.animations.split.SplitAnimation;
import me.PM2.AdvancedCrates.animations.tsunami.OceanTsunamiAnimationV2;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.volcanic.VolcanicEruptionAnimationV2;
import me.PM2.AdvancedCrates.animations.vortex.VortexAnimationV2;
import me.PM2.AdvancedCrates.animations.yinyang.YinYangAnimation;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.cratesHandler.Pouch;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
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
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class MonthlyCrateListener implements Listener
{
	
	/**
	 * Plugin instance passed in at construction. It supplies the message map through getMessages()
	 * and is the owner of the delayed reward task in the Breakout branch.
	 */
	MonthlyCrate instance;
	public MonthlyCrateListener(MonthlyCrate instance)
	{
		this.instance = instance;
	}
	
	/**
	 * Runs at MONITOR priority, so it is called after handlers of every other priority. It still
	 * cancels the event on most paths, which leaves the crate or pouch block unplaced.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onBlockPlace(BlockPlaceEvent event)
	{
		Location location = event.getBlockPlaced().getLocation();
		Player pl = event.getPlayer();
		// Holds the item that is treated as the crate or pouch. Every later check, removal and
		// restore acts on this stack.
		ItemStack Inhand = null;
		if(MonthlyCrate.debug)
			Utils.broadcast("1");
		
		// Old versions have one hand, read with getItemInHand. Newer versions start with the main
		// hand and fall back to the off hand when the main hand is empty or AIR.
		if(Utils.isVersionOld())
		{
			Inhand = pl.getItemInHand();
		}else
		{
			Inhand = pl.getInventory().getItemInMainHand();
			if (Inhand == null || Inhand.getType() == Material.AIR)
				Inhand = pl.getInventory().getItemInOffHand();
			
			// If the main-hand item is neither a crate nor a pouch, the off-hand item is tried
			// instead. This way a crate held in the off hand still counts while the main hand
			// holds an ordinary block.
			if (!MonthlyCrate.isAcrate(Inhand)) {
				if(MonthlyCrate.debug)
					Utils.broadcast("2");
				if (!MonthlyCrate.isApouch(Inhand)) {
					if(MonthlyCrate.debug)
						Utils.broadcast("2.5");
					Inhand = pl.getInventory().getItemInOffHand();
				}
			}
		}
		
		// Stack size taken before anything changes. Refusal paths call Inhand.setAmount(amt) to
		// put it back, and the removal steps write amt - 1.
		int amt = Inhand.getAmount();

		boolean isPouch = false;
		
		// Decides the path from the final held item. If it is neither a crate nor a pouch, the
		// method returns without cancelling and the placement goes ahead normally.
		if (!MonthlyCrate.isAcrate(Inhand)) {
			if(MonthlyCrate.debug)
				Utils.broadcast("2");
			if (!MonthlyCrate.isApouch(Inhand)) {
				if(MonthlyCrate.debug)
					Utils.broadcast("2.5");
				return;
			}
			isPouch = true;
		}
		if(MonthlyCrate.debug)
			Utils.broadcast("2.6");
		
		// CantOpen blocks opening under either the AMC or AC prefix, unless the player is op or
		// has the Give permission with the same prefix. Example: a non-op with AC.CantOpen and
		// AMC.Give is still refused, because the AC clause alone is true.
		if((event.getPlayer().hasPermission("AMC.CantOpen") && !event.getPlayer().isOp() && !event.getPlayer().hasPermission("AMC.Give")) ||
				(event.getPlayer().hasPermission("AC.CantOpen") && !event.getPlayer().isOp() && !event.getPlayer().hasPermission("AC.Give")))
		{
			event.setCancelled(true);
			return;
		}
		
		// Opening Crate beginning
		if (MonthlyCrate.debug) Utils.broadcast("3");
		// The config value is cast straight to boolean. When it is true, any player in creative
		// mode has the placement cancelled, for both crates and pouches.
		if((boolean) MonthlyCrate.defaultConfig.get("Cant_Open_Creative"))
		{
			if(pl.getGameMode() == GameMode.CREATIVE){ if(MonthlyCrate.debug) Utils.broadcast("3.1"); event.setCancelled(true); return; }
		}
		
		if (isPouch == false) {

			// Crate name read from the item and used to look up the Crate. If no crate matches,
			// the method returns without cancelling, so the block is placed like any other.
			String Type = MonthlyCrate.whatCrate(Inhand);
			
			Crate crate = MonthlyCrate.getCratesHandler().getCrate(Type);
			
			if(crate == null)
				return;

			// The open-permission list only applies when it is not empty and the player is neither
			// op nor holds AC.Give. Holding any one listed permission is enough.
			if (!crate.getPermsToOpenCrate().isEmpty() && !pl.isOp() && !pl.hasPermission("AC.Give")) {

				if(!crate.getPermsToOpenCrate().stream().anyMatch(s -> pl.hasPermission(s)))
				{
					Common.tell(pl, instance.getMessages().get("No_Perm_Open_Crate").replaceAll("%crate%", crate.getCrate().getDisplayName()));
					event.setCancelled(true);
					return;
				}
			}
				
			// Holding any blacklisted permission refuses the crate. This check makes no op or Give
			// exception. The message is sent only when the key exists.
			if(crate.getBlacklistedPermissionsForCrate().stream().anyMatch(s -> pl.hasPermission(s)))
			{
				if(instance.getMessages().containsKey("Blacklisted_Permissions"))
					Common.tell(pl ,instance.getMessages().get("Blacklisted_Permissions").replaceAll("%crate%", crate.getCrate().getDisplayName()));
				event.setCancelled(true);
				return;
				
			}
			
			// Config cast to boolean. When it is enabled, the player needs as many empty slots as
			// the crate will hand out: the prize size for Round2, the crate size otherwise.
			// Example: size 5 with 3 empty slots is refused.
			boolean isMaxInventory = (boolean) MonthlyCrate.defaultConfig.get("Max_Inventory_Reached");
			
			if(isMaxInventory)
			{
				int size = crate.getAnimation().equalsIgnoreCase("Round2") ? crate.getPrizeSize() : crate.getSize();
				
				if(Utils.getEmptySlots(pl.getInventory()) < size)
				{
					Common.tell(pl, instance.getMessages().get("Max_Inventory_Reached_Message"));
					event.setCancelled(true);
					return;
				}
			}
			
			SimpleConfig config = crate.getConfig();
			
			// Instant open skips every limit, radius and location check below. It also never
			// registers a location or raises the counters. Each open goes through
			// MonthlyCrate.openCrate with a null location.
			if (crate.getAnimation().equalsIgnoreCase("NoAnimation") || (pl.isSneaking() && crate.isShiftInstaOpen())) {
				
				event.setCancelled(true);

				// Sneaking with open-all consumes the whole held stack and opens once per item. For
				// example, a stack of 5 gives five openCrate calls.
				if(pl.isSneaking() && crate.isShiftInstaOpenAll())
				{
					ItemStack crateItem = Inhand;
					
					int amount = crateItem.getAmount();
						
					// Old versions remove the matching stack from the inventory. Newer versions
					// set the held stack's amount to 0, emptying it.
					if (Utils.isVersionOld())
						pl.getInventory().removeItem(crateItem);
					else
						crateItem.setAmount(0);
					for (int i = 0; i < amount; i++)
						MonthlyCrate.openCrate(null, pl, Type);
						
					return;
				}
				
				// Takes one item. On old versions the hand stack is decreased, or removed when amt
				// is 1.
				if (Utils.isVersionOld())
				{
					if (amt != 1) {
						pl.getItemInHand().setAmount(amt -1);
					} else {
						ItemStack is = pl.getItemInHand();
						pl.getInventory().removeItem(is);
					}
				}else
				{
					// On newer versions, if the main-hand item equals Inhand, the main-hand stack
					// is set to amt - 1. Otherwise the off-hand stack held in Inhand is decreased.
					// Example: amt 3 leaves 2.
					if (pl.getInventory().getItemInMainHand().equals(Inhand))
					{
						pl.getInventory().getItemInMainHand().setAmount(amt -1);
					}else {
						Inhand.setAmount(Inhand.getAmount() - 1);
					}
				}
				
				MonthlyCrate.openCrate(null, pl, Type);
				return;
			}
			// Refuses when the global count is at or above the configured limit, since "greater
			// than limit - 1" equals "at least limit". Example: with a limit of 5, a count of 5 is
			// refused and 4 is allowed.
			if (MonthlyCrate.GlobalCratesOpening > (int) MonthlyCrate.defaultConfig.get("MonthlyCrates_Global_Limit") - 1
					&& !crate.getAnimation().equalsIgnoreCase("noAnimation")) {
				if(instance.getMessages().get("MonthlyCrate_Global_Limit_Message") != null && !instance.getMessages().get("MonthlyCrate_Global_Limit_Message").equals(""))
					Common.tell(pl, instance.getMessages().get("MonthlyCrate_Global_Limit_Message").replaceAll("\\{crate_name\\}", Type).replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
				event.setCancelled(true);
				Inhand.setAmount(amt);
				return;
			}else {
				if (MonthlyCrate.debug) Utils.broadcast("4");
				// Starts the player's count at 0 on first use, so the comparison and the increment
				// below never unbox null.
				if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) == null)
					MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), 0);
					
				// Per-player limit, using the same "at least limit" rule as the global check. The
				// message fills {opening_crates_now} with the player's current count.
				if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) > (int) MonthlyCrate.defaultConfig.get("MonthlyCrates_Player_Limit") - 1
						&& !crate.getAnimation().equalsIgnoreCase("noAnimation")) {
					if(instance.getMessages().get("MonthlyCrate_Player_Limit_Message") != null && !instance.getMessages().get("MonthlyCrate_Player_Limit_Message").equals(""))
						Common.tell(pl,
							instance.getMessages().get("MonthlyCrate_Player_Limit_Message")
							.replaceAll("\\{opening_crates_now\\}", MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()).toString()));
					event.setCancelled(true);
					Inhand.setAmount(amt);
					return;
				}
				if (MonthlyCrate.debug) Utils.broadcast("5");
				// Radius test on the crate anchor, which is the block location shifted by (-0.2,
				// 0, 0.7). The same shifted point is added to CratesLocations further down, so new
				// and existing crates are compared at the same offset.
				if (MonthlyCrate.GetRadius(event.getBlock().getLocation().add(-0.2, 0, 0.7))
						&& !crate.getAnimation().equalsIgnoreCase("noAnimation")) {
					if(instance.getMessages().get("Crate_Radius_Message") != null && !instance.getMessages().get("Crate_Radius_Message").equals(""))
						Common.tell(pl, instance.getMessages().get("Crate_Radius_Message").replaceAll("\\{crate_name\\}", Type).replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
					event.setCancelled(true);
					Inhand.setAmount(amt);
					return;
				}
				
				// Only applies when the crate has a single placeable location or a non-empty list
				// of them. The lookup gets a clone, not the event's own Location.
				if((crate.getOnlyPlaceableAt() != null || !crate.getOnlyPlaceableAtLocations().isEmpty()) && !crate.containsOnlyPlaceableAtLocation(location.clone()))
				{
					Inhand.setAmount(amt);
					if(instance.getMessages().get("Crate_Placed_At_Wrong_Location") != null && !instance.getMessages().get("Crate_Placed_At_Wrong_Location").equals(""))
						Common.tell(event.getPlayer(), instance.getMessages().get("Crate_Placed_At_Wrong_Location"));
					event.setCancelled(true);
					return;
				}
				
				// Any packet-less crate within 6 blocks refuses this one; the check runs before
				// registration below.
				if (!isNoPacketCrateNearby(event.getBlockPlaced().getLocation())) {
					Inhand.setAmount(amt);
					if(instance.getMessages().get("Crate_Is_Already_Being_Opened") != null && !instance.getMessages().get("Crate_Is_Already_Being_Opened").equals(""))
						Common.tell(event.getPlayer(), instance.getMessages().get("Crate_Is_Already_Being_Opened"));
					event.setCancelled(true);
					return;
				}
				
				if (MonthlyCrate.debug) Utils.broadcast("6");
				// Registration point: every check above has passed. The anchor is recorded, the
				// player's count goes up by one, and the player is added to PlayersOpeningCrate
				// once. The Round size-error path below calls releaseCrateOpening after this
				// registration.
				MonthlyCrate.CratesLocations.add(event.getBlock().getLocation().add(-0.2, 0, 0.7));
				
				MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) + 1);
				
				if (!MonthlyCrate.PlayersOpeningCrate.contains(event.getPlayer())) {
					MonthlyCrate.PlayersOpeningCrate.add(event.getPlayer());
				}
			}
			
			// Sends each configured crate message with %player%, %player_name% and {player_name}
			// replaced by the player's name. Appending "" turns a null entry into the text "null"
			// instead of throwing.
			for(String messages : crate.getMessagesToPlayer())
			{
				Common.tell(pl, (messages+"").replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
			}
			
			// Empty set handed to the Round and Round2 animations. Both share the same instance.
			Set<Listener> Opening = new HashSet<Listener>();
			if(!crate.getAnimation().equalsIgnoreCase("noAnimation")) {
				// Counts this opening toward the global limit checked above.
				MonthlyCrate.GlobalCratesOpening = MonthlyCrate.GlobalCratesOpening + 1;
			}
			
			/*
			 * EVERYTHING ABOVE ME IS CHECKING IF IT IS ALLOWED TO OPEN THE CRATE, AFTER THIS, I SPAWN THE CRATE.
			 */
			
			event.setCancelled(true);

			// Same single-item removal as the instant-open path. It runs after the event is
			// cancelled and before any animation starts.
			if (Utils.isVersionOld())
			{
				if (amt != 1) {
					pl.getItemInHand().setAmount(amt -1);
				} else {
					ItemStack is = pl.getItemInHand();
					pl.getInventory().removeItem(is);
				}
			}else
			{
				if (pl.getInventory().getItemInMainHand().equals(Inhand))
				{
					pl.getInventory().getItemInMainHand().setAmount(amt -1);
				}else {
					Inhand.setAmount(Inhand.getAmount() - 1);
				}
			}
			
			
			// The player's data records the placed location and the opened crate before the
			// animation branch is chosen.
			PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
			
			playerData.setLatestOpenCrateLocation(location);
			
			playerData.openCrate(crate);
			
			// Round needs Size from 0 to 10. A value outside that range adds the crate name to
			// ErrorsOnCrates and a path hint to Errors, tells the player, releases the registered
			// opening and restores the stack. Example: Size 12 takes the second branch.
			if (crate.getAnimation().equalsIgnoreCase("Round")) {

				int size = config.getInt("Size");
					
				if (size < 0) {
					MonthlyCrate.ErrorsOnCrates.add(Type);
					Common.tell(pl, "&d&l [AMC] &cThe crate is not configured properly, please do /" + (String)MonthlyCrate.defaultConfig.get("main_command") + " errors.");
					MonthlyCrate.Errors.add("The size of the crate is set to be lower than allowed, please set it to be within the allowed range (0-10). Path: " + Type + ".Size");
					MonthlyCrate.releaseCrateOpening(pl, event.getBlock().getLocation());
					Inhand.setAmount(amt);
					return;
				}
					
				if (size > 10) {
					MonthlyCrate.ErrorsOnCrates.add(Type);
					Common.tell(pl, "&d&l [AMC] &cThe crate is not configured properly, please do /" + (String)MonthlyCrate.defaultConfig.get("main_command") + " errors.");
					MonthlyCrate.Errors.add("The size of the crate is set to be higher than allowed, please set it to be within the allowed range (0-10). Path: " + Type + ".Size");
					MonthlyCrate.releaseCrateOpening(pl, event.getBlock().getLocation());
					Inhand.setAmount(amt);
					return;
				}

				if (MonthlyCrate.debug) Utils.broadcast("7");

				// Place commands run from the console with the player-name placeholders replaced.
				// Any exception stops the remaining commands and is printed only in debug mode.
				// Most animation branches below repeat this block.
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				// The config value is cast to double, so -99 only matters if the config itself
				// holds -99. Otherwise the animation is anchored HowHigh - 3 above the anchor.
				// Example: Round_How_High 5 raises it by 2.
				double HowHigh = -99d;
				HowHigh = (double) MonthlyCrate.defaultConfig.get("Round_How_High");
					
				// The helper is given both to the animation and the scheduled task id, linking the
				// runnable to its own task. Round runs asynchronously every tick, starting at
				// once.
				RepeatingTaskHelper roundTask = new RepeatingTaskHelper();
				
				if(HowHigh != -99d)
				{
					roundTask.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
							new RoundAnimation(roundTask,event.getBlock().getLocation().add(-0.2, HowHigh - 3d, 0.7), crate, Type,
									event.getPlayer(), Opening, event.getBlock().getLocation()),
							0L, 1L));
				}else {
					roundTask.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
					new RoundAnimation(roundTask,event.getBlock().getLocation().add(-0.2, 0, 0.7), crate, Type,
									event.getPlayer(), Opening, event.getBlock().getLocation()),
							0L, 1L));
				}

			}else if(crate.getAnimation().equalsIgnoreCase("Minion"))
			{
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				
				// Minion runs asynchronously every 2 ticks. Its helper is also recorded in
				// MonthlyCrate.asyncTasks, which the Round branch does not do.
				RepeatingTaskHelper minionTask = new RepeatingTaskHelper();
				minionTask.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
						new MinionAnimation(minionTask, location.getBlock(), pl, location.getBlock().getType(), crate,
								NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
						0L, 2L));
				
				MonthlyCrate.asyncTasks.add(minionTask);
			}else if (crate.getAnimation().equalsIgnoreCase("Breakout")) {
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				// Breakout draws its rewards here, as many as the crate size, and gives the same
				// list to the animation. A synchronous task 230 ticks later (about 11.5 seconds at
				// 20 ticks per second) gives each reward and sends the final messages.
				final List<Reward> rewards = new AnimationHandler(crate, NameTagAPI.getNMSHandler(), pl, null).getRandomRewards(crate.getSize());
				new BreakoutAnimationV2(new RepeatingTaskHelper(), pl, location, crate, NameTagAPI.getNMSHandler(), rewards);	
				new BukkitRunnable() {
					
					@Override
					public void run() {
						rewards.forEach(reward -> reward.giveReward(pl, crate, 0d));
						Utils.sendFinalMessages(crate, rewards, pl);
					}
				}.runTaskLater(instance, 230);
			} else if (crate.getAnimation().equalsIgnoreCase("AirStrike")) {

				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				
				// AirStrike receives the player's facing direction, or "East" when pl is null.
				new AirStrikeAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl,
						crate, NameTagAPI.getNMSHandler(), pl != null ? MonthlyCrate.getPlayerDirection(pl) : "East");
				
			} else if (crate.getAnimation().equalsIgnoreCase("MeteorShower")) {
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				// MeteorShower, YinYang, Quick, Reveal and Split follow the Minion pattern: an
				// async repeat every 2 ticks on the placed block, recorded in asyncTasks.
				RepeatingTaskHelper meteorTask = new RepeatingTaskHelper();
				meteorTask.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
						new MeteorShowerAnimation(meteorTask, location.getBlock(), pl, location.getBlock().getType(), crate,
								NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
						0L, 2L));
				
				MonthlyCrate.asyncTasks.add(meteorTask);

			} else if (crate.getAnimation().equalsIgnoreCase("YinYang")) {
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				RepeatingTaskHelper yingYangTask = new RepeatingTaskHelper();
				yingYangTask.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
						new YinYangAnimation(yingYangTask, location.getBlock(), pl, location.getBlock().getType(), crate,
								NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
						0L, 2L));

				MonthlyCrate.asyncTasks.add(yingYangTask);
			} else if (crate.getAnimation().equalsIgnoreCase("Quick")) {
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				RepeatingTaskHelper quickTask = new RepeatingTaskHelper();
				quickTask.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
						new QuickCrate(quickTask, location.getBlock(), pl, location.getBlock().getType(), crate,
								NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
						0L, 2L));
				
				MonthlyCrate.asyncTasks.add(quickTask);
			}else if(crate.getAnimation().equalsIgnoreCase("Knight"))
			{
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				// Knight is only constructed with a fresh helper. This listener neither schedules
				// it nor adds it to asyncTasks.
				new KnightCrateV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl));
			} else if (crate.getAnimation().equalsIgnoreCase("Reveal")) {
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				RepeatingTaskHelper revealTask = new RepeatingTaskHelper();
				revealTask.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
						new RevealAnimation(revealTask, location.getBlock(), pl, location.getBlock().getType(), crate,
								NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
						0L, 2L));
				
				MonthlyCrate.asyncTasks.add(revealTask);
			} else if (crate.getAnimation().equalsIgnoreCase("Split")) {
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				RepeatingTaskHelper splitTask = new RepeatingTaskHelper();
				splitTask.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
						new SplitAnimation(splitTask, location.getBlock(), pl, location.getBlock().getType(), crate,
								NameTagAPI.getNMSHandler(), MonthlyCrate.getPlayerDirection(pl)),
						0L, 2L));
				
				MonthlyCrate.asyncTasks.add(splitTask);
			} else if (crate.getAnimation().equalsIgnoreCase("Round2")) {
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				
				RepeatingTaskHelper round2 = new RepeatingTaskHelper();
				
				// Round2 is anchored crate.getRoundHowHigh() above the block, at the same x/z
				// offset as the registered anchor. It runs every 2 ticks and is tracked in
				// asyncTasks.
				round2.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
						new Round2Animation(round2,
								event.getBlock().getLocation().add(-0.2, crate.getRoundHowHigh(), 0.7), crate, Type,
								event.getPlayer(), Opening, event.getBlock().getLocation()),
						0L, 2L));
				
				MonthlyCrate.asyncTasks.add(round2);
				
			} else if (config.getString("Animation").equalsIgnoreCase("Pyramid")) {
				int radius = 0;
				// A radius of 0 adds a config error to Errors asking for a Radius entry.
				if (crate.getPyramidRadius() == 0) {
				MonthlyCrate.Errors.add("Please add a ''Radius: X'' to - " + Type + ".Radius");
				radius = 4; }
				
				String direction = MonthlyCrate.getPlayerDirection(pl);
				
				if (MonthlyCrate.debug) Utils.broadcast("8");
				// Pyramid reads its place commands straight from the CommandOnCratePlace config
				// list instead of from the crate object. Any exception is printed only in debug
				// mode.
				try {if(config.contains("CommandOnCratePlace") && config.isSet("CommandOnCratePlace"))
				{
					List<String> list = config.getStringList("CommandOnCratePlace");
					for(int i = 0; i < list.size(); i++)
					{
						Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), list.get(i).replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
					}
				}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				
				RepeatingTaskHelper pyramidTask = new RepeatingTaskHelper();
				
				// The pyramid gets the raw block location, with no anchor offset, plus the
				// player's direction. It is not added to asyncTasks.
				pyramidTask.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
						new PyramidAnimation(pyramidTask,event.getBlock().getLocation(), Type, event.getPlayer(), direction, crate),
						0L, 2L));

			} else if(crate.getAnimation().equalsIgnoreCase("Display"))
			{
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				
				// Display is constructed with the placed location and is not scheduled here.
				new DisplayAnimationV2(new RepeatingTaskHelper(),
						location, pl, crate);
			} else if (crate.getAnimation().equalsIgnoreCase("Cosmic")) {
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				event.setCancelled(true);

				RepeatingTaskHelper cosmic = new RepeatingTaskHelper();
				// Cosmic uses the crate's own handler instead of the NMS handler used by the other
				// branches.
				new PreCosmicAnimationV2(cosmic,pl, location, crate,crate.getHandler());

			}else if (crate.getAnimation().equalsIgnoreCase("Contraband")) {
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				event.setCancelled(true);

				RepeatingTaskHelper conTask = new RepeatingTaskHelper();
				long time = 1L;
				
				// Contraband receives the placed block itself, along with the crate's handler.
				new ContrabandAnimationV2(conTask, crate.getHandler(), event.getBlockPlaced(), crate, event.getPlayer());

			} else if (crate.getAnimation().equalsIgnoreCase("NoAnimation")) {
				try {
					if (!crate.getCommandsOnCratePlace().isEmpty()) {
						for (String cmd : crate.getCommandsOnCratePlace()) {
							Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd.replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
						}
					}
				}catch(Exception e) {
					if(MonthlyCrate.debug)
						System.out.println(e);
				}
				event.setCancelled(true);
				new NoAnimation(crate, pl);
				
			} else if(crate.getAnimation().equalsIgnoreCase("VORTEX"))
			{
				// The remaining animations are matched case-insensitively. Each is constructed
				// with a fresh helper, the placed block, the player, the crate and the NMS
				// handler, and none of them runs place commands.
				new VortexAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			} else if(crate.getAnimation().equalsIgnoreCase("DNAHELIX")) {
				new DNAHelixAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			} else if(crate.getAnimation().equalsIgnoreCase("Blackhole"))
			{
				new BlackHoleAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			} else if(crate.getAnimation().equalsIgnoreCase("Matrix"))
			{
				new MatrixRainAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			} else if(crate.getAnimation().equalsIgnoreCase("GalaxyFormation"))
			{
				new GalaxyFormationAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			} else if(crate.getAnimation().equalsIgnoreCase("DRAGON"))
			{
				new DragonSummoningAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			}else if(crate.getAnimation().equalsIgnoreCase("OCEAN"))
			{
				new OceanTsunamiAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			}else if(crate.getAnimation().equalsIgnoreCase("VOLCANIC"))
			{
				new VolcanicEruptionAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			}else if(crate.getAnimation().equalsIgnoreCase("CHESS"))
			{
				new ChessBattleAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			}else if(crate.getAnimation().equalsIgnoreCase("PORTAL"))
			{
				new StargatePortalAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			} else if(crate.getAnimation().equalsIgnoreCase("GARDEN"))
			{
				new GardenParadiseAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			}
			else if(crate.getAnimation().equalsIgnoreCase("CASINO"))
			{
				new CasinoRouletteAnimationV2(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			}else if(crate.getAnimation().equalsIgnoreCase("spiral"))
			{
				new SpiralAnimation(new RepeatingTaskHelper(), location.getBlock(), pl, crate, NameTagAPI.getNMSHandler());
			}
		}
		
		
		// Opening Pouch beginning
		
		if (isPouch == true) {
			// Pouches always cancel the placement first. Their checks then only decide whether the
			// item is kept.
			event.setCancelled(true);
			String Type = MonthlyCrate.whatPouch(Inhand);
			Pouch pouch = MonthlyCrate.getPouchHandler().getPouch(Type);
			
			try
			{
				// Refuses when the number of pouches opening worldwide is at or above this pouch's
				// limit. If the check itself throws, a fixed refusal message is sent and the
				// method carries on.
				if (MonthlyCrate.GlobalPouchesOpening > pouch.getPouchLimit() - 1)
				{
					if(instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message") != null && !instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message").equals(""))
						Common.tell(pl, instance.getMessages().get("MonthlyCrate_Global_Pouch_Limit_Message").replaceAll("\\{crate_name\\}", Type).replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
					Inhand.setAmount(amt);
					return;
				}
			}catch(Exception ex)
			{
				Common.tell(pl,"&cSorry, there is already a maximum amount of pouches being opened at the same time on the server, please try again in a bit!");
			}
			// Pouch anchor is the block location shifted by (-0.5, 0.3, 0.5). The same point is
			// added to PouchLocations and passed to PouchAnimation, so radius checks line up.
			if (MonthlyCrate.GetPouchRadius(event.getBlock().getLocation().add(-0.5, 0.3, 0.5))) {
				try
				{
				if(instance.getMessages().get("Pouch_Radius_Message") != null && !instance.getMessages().get("Pouch_Radius_Message").equals(""))
					Common.tell(pl, instance.getMessages().get("Pouch_Radius_Message").replaceAll("\\{crate_name\\}", Type).replaceAll("%player%", pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}", pl.getName()));
				}catch(Exception e)
				{
					Common.tell(pl,"&cYou are too close to another pouch that is being opened, please move away to open Yours.");
				}
				Inhand.setAmount(amt);
				return;
			}
			
			// Same placement restriction as crates, checked against a clone of the location. The
			// stack is restored before the message is sent.
			if((pouch.getOnlyPlaceableAt() != null || !pouch.getOnlyPlaceableAtLocations().isEmpty()) && !pouch.containsOnlyPlaceableAtLocation(location.clone()))
			{
				Inhand.setAmount(amt);
				if(instance.getMessages() != null)
				{
					try
					{
					if(instance.getMessages().get("Pouch_Placed_At_Wrong_Location") != null && !instance.getMessages().get("Pouch_Placed_At_Wrong_Location").equals(""))
					Common.tell(event.getPlayer(), instance.getMessages().get("Pouch_Placed_At_Wrong_Location"));
					}catch(Exception e)
					{
						Common.tell(pl,"&cYou can not place this Pouch here.");
					}
				}
				return;
			}
			
			// With a multiplier pouch, sneaking takes the whole stack. Otherwise one item is
			// taken. In both cases amt, the original stack size, is passed to PouchAnimation.
			if(pouch.isPouchMultiplier() && pl.isSneaking())
			{
				if(Utils.isVersionOld())
					pl.getInventory().removeItem(pl.getItemInHand());
				else
					Inhand.setAmount(0);
			}else {
				if (Utils.isVersionOld()) {
					if (amt != 1) {
						pl.getItemInHand().setAmount(amt - 1);
					} else {
						ItemStack is = pl.getItemInHand();
						pl.getInventory().removeItem(is);
					}
				} else {
					if (pl.getInventory().getItemInMainHand().equals(Inhand)) {
						pl.getInventory().getItemInMainHand().setAmount(amt - 1);
					} else {
						Inhand.setAmount(Inhand.getAmount() - 1);
					}
				}
			}
			
			// Second location handed to the animation: the block corner shifted by (0.5, -1.3,
			// 0.5).
			Location loc = location.clone().add(0.5, -1.3, 0.5);
			
			MonthlyCrate.PouchLocations.add(location.clone().add(-0.5, 0.3, 0.5));

			RepeatingTaskHelper pouchTask = new RepeatingTaskHelper();
			
			// The pouch animation runs asynchronously every tick. It receives the world, the
			// anchor, the pouch name, the player, the pouch, the lower location, the direction and
			// the original stack size.
			pouchTask.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(),
				new PouchAnimation(pouchTask,event.getBlock().getWorld(), new Location(event.getBlock().getWorld(), event.getBlockPlaced().getX() - 0.5, event.getBlockPlaced().getY() + 0.3, event.getBlockPlaced().getZ() + 0.5), Type, event.getPlayer(), pouch, loc, MonthlyCrate.getPlayerDirection(pl), amt),
				0L, 1L));
		
		}

	}

	/**
	 * Returns numParticles points evenly spaced on a circle of radius 3.5 around center, at
	 * center's height. Example: 4 points sit at angles 0, π/2, π and 3π/2, that is (x+3.5, z), (x,
	 * z+3.5), (x-3.5, z) and (x, z-3.5). A count of zero or less gives an empty list.
	 */
	public static ArrayList<Location> getSpawnLocations(Location center, int numParticles) {
		final double distance = 3.5;
		final double increment = (2 * Math.PI) / numParticles;
		final ArrayList<Location> locations = new ArrayList<>();
		for (int i = 0; i < numParticles; i++) {
			final double angle = i * increment;
			final double x = center.getX() + (distance * Math.cos(angle));
			final double z = center.getZ() + (distance * Math.sin(angle));
			locations.add(new Location(center.getWorld(), x, center.getY(), z));
		}
		return locations;
	}

	/**
	 * Same ring as getSpawnLocations but with radius 4.5, so a count of 4 puts points 4.5 blocks
	 * out along ±x and ±z.
	 */
	public static ArrayList<Location> getSpawnLocations2(Location center, int numParticles) {
		final double distance = 4.5;
		final double increment = (2 * Math.PI) / numParticles;
		final ArrayList<Location> locations = new ArrayList<>();
		for (int i = 0; i < numParticles; i++) {
			final double angle = i * increment;
			final double x = center.getX() + (distance * Math.cos(angle));
			final double z = center.getZ() + (distance * Math.sin(angle));
			locations.add(new Location(center.getWorld(), x, center.getY(), z));
		}
		return locations;
	}
	
	/**
	 * Array form with any radius. amount 0 gives an empty array, while a negative amount makes the
	 * array allocation throw NegativeArraySizeException.
	 */
	static Location[] getSpawnLocations2(Location center, double radius, int amount) {
		final double increment = (2 * Math.PI) / amount;
		World world = center.getWorld();
		double x = center.getX();
		double y = center.getY();
		double z = center.getZ();
		Location[] locations = new Location[amount];
	
		for(int i = 0; i < amount; i++)
		{
			double angle = i * increment;
			
			double x2 = x + (radius * Math.cos(angle));
			double z2 = z + (radius * Math.sin(angle));
			locations[i] = new Location(world,x2,y,z2);
		
		}
		return locations;
	}
	
	/**
	 * Turns '&' color codes into Minecraft formatting codes through Bukkit's ChatColor.
	 */
	public static String colorize(String s) {
		return ChatColor.translateAlternateColorCodes('&', s);
	}

	/**
	 * Counts online players in the same world (compared by reference) whose squared distance is at
	 * most radius squared, which avoids a square root. Example: radius 10 accepts squared
	 * distances up to 100.
	 */
	public Integer getNearbyEntitiesAmount(double radius, Location loc) {
		int a = 0;
		for(Player player : Bukkit.getOnlinePlayers())
		{
			if(player.getLocation().getWorld() != loc.getWorld())
				continue;
			if(loc.distanceSquared(player.getLocation()) <= radius * radius)
			{
				a++;
			}
		}
		return a;
	}
	
	/**
	 * With setOffAll true, returns an empty set at once. Otherwise the radius is compared directly
	 * with the squared distance, so radius 25 takes in players within 5 blocks.
	 */
	public Set<Player> getNearbyEntities(double radius, boolean setOffAll, Location loc){
		if(setOffAll) { return new HashSet<>(); }
		final Set<Player> players = new HashSet<>();
		for(Player player : Bukkit.getOnlinePlayers())
		{
			if(player.getLocation().getWorld() != loc.getWorld())
				continue;
			if(loc.distanceSquared(player.getLocation()) <= radius) {
				players.add(player);
			}
		}
		return players;
	}
	
	/**
	 * True when no location in CratesLocationsWithoutPackets lies in the same world within 6
	 * blocks, which is 36 in squared distance. An empty collection gives true.
	 */
	public boolean isNoPacketCrateNearby(Location loc)
	{
		return MonthlyCrate.CratesLocationsWithoutPackets.stream().noneMatch(location -> location.getWorld() == loc.getWorld() && location.distanceSquared(loc) <= 6d * 6d);
	}
}

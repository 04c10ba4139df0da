/*
 * Runs a crate-opening animation as a repeating one-tick task. The constructor builds packet
 * holograms over the crate block, draws the first reward and starts the timer. These holograms are
 * a helmet stand, three orbiting item stands and optional public text stands. Each run() tick
 * advances a counter: while it is below the length in ticks, the shown reward is swapped at set
 * intervals and the stands orbit the target with the item and its name. After that, a timed chain
 * of effects hands out the reward or opens a reroll menu, and then calls clear(). Packets built
 * during a tick go into the shared packet list, which is sent and emptied at the end of that tick;
 * clear() restores the real block and shared crate state, destroys the holograms and cancels the
 * task.
 */
package me.PM2.AdvancedCrates.animations.display;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.reroll.RerollReward;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class DisplayAnimationV2  extends AnimationHandler {
	
	/**
	 * Tick of the next reward swap. It starts at 35, grows by the item-change interval in ticks
	 * after each swap, and is compared to the counter for equality.
	 */
	double changeofamount = 35;
	/**
	 * Clone of the reward item currently shown. Its meta is rewritten with the resolved name, so
	 * the Reward's own item stack keeps its name.
	 */
	ItemStack nowItem = null;
	/**
	 * Set once a random number has been drawn for the current reward and reset on each swap, so
	 * later ticks reuse the name already written into nowItem.
	 */
	private boolean randomNumberDrawn = false;
	/**
	 * Sixteen drip-particle points: the four corners two blocks out on X and Z from the target,
	 * each at heights 0, 1, 2 and 3.
	 */
	List<Location> particleLocs = new ArrayList<>();
	/**
	 * Four points one block out diagonally from the target, used for the angry-villager burst on
	 * each swap.
	 */
	List<Location> particleLocsVillager = new ArrayList<>();

	public DisplayAnimationV2(RepeatingTaskHelper taskHelper, Location block,  Player player, Crate crate) {
		super(crate, NameTagAPI.getNMSHandler(), player, taskHelper);

		setBlock(block.getBlock());
		
		// The target is the block's horizontal centre, 0.3 above its base; the item stands orbit
		// this point.
		setTargetLocation(new Location(getBlock().getWorld(), block.getX() + 0.5, block.getY() + 0.3, block.getZ() + 0.5));
		
		setRadPerSec(3.7f);
		
		setRemoveLoc(block.clone().add(-0.2, 0.0, 0.7));

		// The length is in seconds; run() multiplies it by 20 to get ticks.
		setAnimationLength((double)MonthlyCrate.defaultConfig.get("Display_Animation_Lenght"));

		// The helmet falls back to a beacon when the crate sets no display stand item. A player
		// head also gets the crate's Base64 skin.
		ItemStack helmetItem = getCrate().getDisplayStand() == null ? new ItemStack(Material.BEACON) : new ItemStack(getCrate().getDisplayStand());
		if(helmetItem.getType() == XMaterial.PLAYER_HEAD.parseMaterial() && getCrate().getDisplayStandBase64Texture() != null) {
			helmetItem.setItemMeta(SkullUtils.applySkin(helmetItem.getItemMeta(), crate.getDisplayStandBase64Texture()));
		}
		
		// The main stand is centred on the block, 1.3 below its base, and wears the helmet item.
		setMainStand(new PacketHologram("", getBlock().getLocation().clone().add(0.5, -1.3, 0.5), getBlock().getLocation().getY() - 1.3, getHandler()));
		getMainStand().createEquipmentPacketHelmet(helmetItem);
		
		// Start point on a circle of radius 0.4355 round the target. The angle is radPerSec / 17
		// times the counter, e.g. 3.7 / 17 * 34 ≈ 7.4 rad at tick 34.
		Location cloneOfTarget = Utils.getLocationAroundCircle(getTargetLocation(), 0.4355f, getRadPerSec() / 17.0f * getCounter(), 1, 1);
		
		// The three stands share the orbit point but use their own height offsets (-1.10, -0.85,
		// -0.11) and arm poses. run() puts tools on stand 0, other listed items on stand 1 and
		// everything else on stand 2.
		for (int i = 0; i < 3; i++) {
			
			double yRemove;
			
			if(i == 0) {
				yRemove = -1.10D;
			}else if(i == 1) {
				yRemove = -0.85D;
			}else {
				yRemove = -0.11D;
			}
			
			PacketHologram holo = new PacketHologram("", cloneOfTarget, cloneOfTarget.getY() + yRemove, getHandler());
			getPackets().addAll(holo.getAllPackets(true));
			if(i == 0) {
				holo.setRightArmPose(260f, 315f, 0f);
			}else if(i == 1) {
				holo.setRightArmPose(275f, 320f, 0f);
			}else {
				holo.setRightArmPose(350f, 325f, 345f);
			}
			
			holo.createMetadataPacket();
			getPackets().add(holo.getMetadataPacket());
			
			getAnimationHolograms().add(holo);
		}
		
		// The stand index is first chosen from AIR; the real item is equipped once the stands
		// start moving at tick 37.
		ItemStack toEquip = new ItemStack(Material.AIR);
		
		if(Utils.checkIfContainsTools(toEquip.getType())) {
			setWhichStandHasItem(0);
		}else if(Utils.checkIfContainsItems(toEquip.getType())) {
			setWhichStandHasItem(1);
		}else {
			setWhichStandHasItem(2);
		}
		
		// Public hologram lines become extra stands 4.5 above the block centre, and their spawn
		// packets join the packet list.
		List<String> publicHologram = getCrate().getPublicHologramText();
		if(publicHologram != null && !publicHologram.isEmpty()) {
			getRewardStands().addAll(MonthlyCrate.publicHologramPacket(getBlock().getLocation().clone().add(0.5, 4.5, 0.5), getPlayer(), publicHologram, getHandler()));
			getRewardStands().forEach(holo -> getPackets().addAll(holo.getAllPackets(true)));
		}
		
		getAnimationHolograms().get(getWhichStandHasItem()).createEquipmentPacket(toEquip);
		
		AnimationSound.DISPLAY_PLACE_CRATE.playSounds(getNearbyEntitiesSounds(), player, getTargetLocation()); 
		
		particleLocs.add(getTargetLocation().clone().add( 2,  0,  2));
		particleLocs.add(getTargetLocation().clone().add( 2,  1,  2));
		particleLocs.add(getTargetLocation().clone().add( 2,  2,  2));
		particleLocs.add(getTargetLocation().clone().add( 2,  3,  2));
		particleLocs.add(getTargetLocation().clone().add(-2,  0,  2));
		particleLocs.add(getTargetLocation().clone().add(-2,  1,  2));
		particleLocs.add(getTargetLocation().clone().add(-2,  2,  2));
		particleLocs.add(getTargetLocation().clone().add(-2,  3,  2));
		particleLocs.add(getTargetLocation().clone().add( 2,  0, -2));
		particleLocs.add(getTargetLocation().clone().add( 2,  1, -2));
		particleLocs.add(getTargetLocation().clone().add( 2,  2, -2));
		particleLocs.add(getTargetLocation().clone().add( 2,  3, -2));
		particleLocs.add(getTargetLocation().clone().add(-2,  0, -2));
		particleLocs.add(getTargetLocation().clone().add(-2,  1, -2));
		particleLocs.add(getTargetLocation().clone().add(-2,  2, -2));
		particleLocs.add(getTargetLocation().clone().add(-2,  3, -2));
		
		particleLocsVillager.add(getTargetLocation().clone().add( 1,  0, -1));
		particleLocsVillager.add(getTargetLocation().clone().add(-1,  0, -1));
		particleLocsVillager.add(getTargetLocation().clone().add( 1,  0,  1));
		particleLocsVillager.add(getTargetLocation().clone().add(-1,  0,  1));
		
		// The first reward is drawn here so nowItem is set before run() first reads it.
		getRewards().add(getRandomReward());
		
		nowItem =  getRewards().get(0).getReward().clone();
		
		// Starts with no delay and repeats every tick off the main thread; the task ID is handed
		// to the helper.
		super.runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 1);

		getTaskHelper().setTaskID(super.getTaskId());
	}

	@Override
	public void run() {
		// Drip particles run from the start until 24 ticks after the spin ends.
		if(getCounter() < getAnimationLength() * 20 + 24) {
			playParticles();
		}

		// Timeline after the spin, with L = length in ticks: L stop sound and explosion, L+42 lava
		// at the block, L+48 reward step, L+78 flames, L+86 clear(). Each is an equality check, so
		// it fires on one tick; e.g. a 5 s length gives ticks 100, 142, 148, 178 and 186.
		if(getCounter() == getAnimationLength() * 20) {
			AnimationSound.DISPLAY_SPIN_STOP.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
			// Old server versions take the effect name and newer ones the particle name, so one of
			// the two arguments is null.
			sendParticlesAndEffects(getTargetLocation(), Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
		}else if(getCounter() == getAnimationLength() * 20 + 48) {
			if(getCrate().isRerollEnabled()) {
				// Run Task Synchronously since inventories cannot be opened asynchronously
				new BukkitRunnable() {
					@Override
					public void run() {
						// The won item's name is fixed to its display name, or a default name,
						// before the item goes to the reroll menu.
						String name = nowItem.getItemMeta().hasDisplayName() ? nowItem.getItemMeta().getDisplayName() : Utils.getDefaultItemName(nowItem);
						ItemMeta meta = nowItem.getItemMeta();
						meta.setDisplayName(name);
						nowItem.setItemMeta(meta);

						List<ItemStack> itemAdd = new ArrayList<>();
						itemAdd.add(nowItem);

						new RerollReward(getPlayer(), null, "&eWon Rewards Reroll", getCrate(), Arrays.asList(getRewards().get(0)), itemAdd).openMenu();
					}
				}.runTask(MonthlyCrate.getInstance());
			}else {
				// Without reroll, the reward and its drawn random number are queued for handing
				// out, keyed by the task ID.
				getCrate().getRewardsGiveQueue().put(super.getTaskId() + "", new GiveOutRewards(super.getTaskId() + "", getPlayer(), getRewards().get(0), getRandomNumber(), System.currentTimeMillis(), getCrate()));
			}

			sendParticlesAndEffects(getTargetLocation(), Utils.isVersionOld() ? "LAVA_POP" : null, Utils.isVersionOld() ? null : "LAVA", 10);
		}else if(getCounter() == getAnimationLength() * 20 + 42) {
			sendParticlesAndEffects(getBlock().getLocation().clone().add(0.5, 0.0, 0.5), Utils.isVersionOld() ? "LAVA_POP" : null, Utils.isVersionOld() ? null : "LAVA", 10);
		}else if(getCounter() == getAnimationLength() * 20 + 78) {
			sendParticlesAndEffects(getBlock().getLocation().clone().add(0.5, 0.0, 0.5), "MOBSPAWNER_FLAMES", null, 10);
		}else if(getCounter() == getAnimationLength() * 20 + 86) {
			clear();
		}else if(getCounter() < getAnimationLength() * 20){
			// Swap tick: a new random reward replaces the shown one, the draw flag is reset, and
			// the random number falls back to 1 until a new draw. E.g. with a 1 s item change,
			// swaps fall on ticks 35, 55, 75 and so on while they stay below L.
			if(getCounter() == changeofamount) {
				if(isShowVillagerParticle()) {
					for(Location loc : particleLocsVillager) {
						sendParticlesAndEffects(loc, Utils.isVersionOld() ? "VILLAGER_THUNDERCLOUD" : null, Utils.isVersionOld() ? null : "VILLAGER_ANGRY", 1);
					}
				}

				AnimationSound.DISPLAY_ITEM_CHANGE.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

				getRewards().set(0, getRandomReward());

				nowItem =  getRewards().get(0).getReward().clone();
				randomNumberDrawn = false;
				setRandomNumber(1);

				changeofamount += getItemChange() * 20;
			}

			// The orbit angle grows by radPerSec / 17 per tick, about 0.218 rad for 3.7.
			Location cloneOfTarget = Utils.getLocationAroundCircle(getTargetLocation(), 0.4355f, getRadPerSec() / 17.0f * getCounter(), 1, 1);

			// Stands move and show the item only from tick 37, so the reward drawn in the
			// constructor is already replaced at tick 35 when L is above 35.
			if(getCounter() > 36) {
				// When the item's category changes, the stand holding it is first cleared with
				// AIR, so only one stand holds the item.
				if(Utils.checkIfContainsTools(nowItem.getType())) {
					if(getWhichStandHasItem() != 0) {
						getAnimationHolograms().get(getWhichStandHasItem()).createEquipmentPacket(new ItemStack(Material.AIR));
						getPackets().addAll(getAnimationHolograms().get(getWhichStandHasItem()).getEquipmentPacket());
						setWhichStandHasItem(0);
					}
				}else if(Utils.checkIfContainsItems(nowItem.getType())) {
					if(getWhichStandHasItem() != 1) {
						getAnimationHolograms().get(getWhichStandHasItem()).createEquipmentPacket(new ItemStack(Material.AIR));
						getPackets().addAll(getAnimationHolograms().get(getWhichStandHasItem()).getEquipmentPacket());
						setWhichStandHasItem(1);
					}
				}else {
					if(getWhichStandHasItem() != 2) {
						getAnimationHolograms().get(getWhichStandHasItem()).createEquipmentPacket(new ItemStack(Material.AIR));
						getPackets().addAll(getAnimationHolograms().get(getWhichStandHasItem()).getEquipmentPacket());
						setWhichStandHasItem(2);
					}
				}
				
				for (int i = 0; i < 3; i++) {
					double yRemove;
					
					if(i == 0) {
						yRemove = -1.10D;
					}else if(i == 1) {
						yRemove = -0.85D;
					}else {
						yRemove = -0.11D;
					}

					// All three stands move to the same orbit point, each at its own height
					// offset.
					PacketHologram hologram = getAnimationHolograms().get(i);
					hologram.teleport(cloneOfTarget.clone().add(0.0D, yRemove, 0.0D));
					hologram.createTeleportPacket();
					getPackets().add(hologram.getTeleportPacket());
				}
				// The item is re-equipped every tick, so a swap shows on the next tick.
				getAnimationHolograms().get(getWhichStandHasItem()).createEquipmentPacket(nowItem);
				getPackets().addAll(getAnimationHolograms().get(getWhichStandHasItem()).getEquipmentPacket());

                // An empty display name uses the default item name, a set one is kept, and an item
                // with no display name shows its material enum name, e.g. DIAMOND_SWORD.
                String name = nowItem.getItemMeta().hasDisplayName() ?  nowItem.getItemMeta().getDisplayName().equals("") ? Utils.getDefaultItemName(nowItem) :  nowItem.getItemMeta().getDisplayName() : nowItem.getType().name();
                
                Reward reward = getRewards().get(0);
				ItemMeta meta = nowItem.getItemMeta();
				String path = reward.getPath();
				double randomNumberLong = 0;
				double randomNumberFinal = 0;
				// number starts at the minimum, so it stays there when the draw below is skipped
				// or fails.
				double number, numberMax = reward.getRandomNumberMax(), numberMin = reward.getRandomNumberMin();
				number = numberMin;
				// This check runs on every display tick, so the error is added on each tick the
				// reward is shown.
				if(numberMax < numberMin) {
					MonthlyCrate.Errors.add("RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin." + " (" + path + ")");
				}

				// A max of 0 or less, or min equal to max, skips randomizing. The name keeps its
				// {random_number} placeholder and the random number is not set. The number is
				// drawn once per shown reward, so the name and the given amount match.
				if(numberMax > 0 && numberMax != numberMin && !randomNumberDrawn) {
					randomNumberDrawn = true;
					try {
						if(reward.isRandomNumberDoubleValue()) {
							// nextDouble's upper bound is exclusive, and the +0.01 lets the draw
							// reach max; e.g. min 1, max 2 gives values in [1, 2.01).
							number = ThreadLocalRandom.current().nextDouble(numberMin, numberMax + 0.01);
						}else {
							// Upper bound +1 makes max reachable: min 1, max 5 gives 1 to 5
							// inclusive.
							number = ThreadLocalRandom.current().nextLong((long) numberMin, ((long)numberMax) + 1);
						}
					} catch (Exception e) {
						// A rejected bound, such as min above max, throws here and leaves number
						// at min.
						if(MonthlyCrate.debug) {
							System.out.println(e);
						}
					}

					// Doubles print with their decimals, e.g. 2.5, and longs without a decimal
					// point.
					name = name.replaceAll("\\{random_number\\}", reward.isRandomNumberDoubleValue() ? Double.toString(number) : Long.toString((long)number));

					// The number goes onto the shared Reward, into nowItem's name and into the
					// animation. That way later ticks read the replaced name, and the handed-out
					// reward carries the same value.
					reward.setRandomNumberValue(number);

					meta.setDisplayName(name);
					nowItem.setItemMeta(meta);

					setRandomNumber(number);
				}
				
				// The name stand is created on the first display tick, 1.8 above the block. Later
				// ticks only rename it and send fresh metadata.
				if(getAnimationSmallStands().isEmpty()) {
					getAnimationSmallStands().add(new PacketHologram(" ", getBlock().getLocation().clone().add(0.5, 0, 0.5), getBlock().getLocation().getY() + 1.8, getHandler()));
					
					getAnimationSmallStands().get(0).setCustomName(name);
					getPackets().addAll(getAnimationSmallStands().get(0).getAllPackets(true));
				}else {
					getAnimationSmallStands().get(0).setCustomName(name);
					getAnimationSmallStands().get(0).createMetadataPacket();
					getPackets().addAll(getAnimationSmallStands().get(0).getAllPackets(false));
				}
			}
		}
			
		// Packets queued this tick are sent, and the list is then emptied so each packet goes out
		// once, before the counter moves on.
		sendPackets();
		clearPackets();	
		counterIncrement();
	}

	/**
	 * When enabled, water and lava drips fall at all sixteen corner points; run() calls this on
	 * each tick until L+24.
	 */
	public void playParticles() {
		if(isShowWaterDrops()) {
			for(Location loc : particleLocs) {
				sendParticlesAndEffects(loc, Utils.isVersionOld() ? "WATERDRIP" : null, Utils.isVersionOld() ? null : "DRIP_WATER", 1);
			}
		}

		if(isShowLavaDrops()) {
			for(Location loc : particleLocs) {
				sendParticlesAndEffects(loc, Utils.isVersionOld() ? "LAVADRIP" : null, Utils.isVersionOld() ? null : "DRIP_LAVA", 1);
			}
		}
	}

	/**
	 * Reached from run() at L+86. It ends the opening in this order: messages, hologram
	 * visibility, real block, shared counters and lists, hologram destruction, task cancel.
	 */
	public void clear() {
		if(!getCrate().isRerollEnabled()) {
			// Final messages are sent only when reroll is off.
			List<String> finalThings = new ArrayList<>(getCrate().getFinalMessages());
			String name = nowItem.getItemMeta().hasDisplayName() ? nowItem.getItemMeta().getDisplayName() : Utils.getDefaultItemName(nowItem);
			if(finalThings != null) {
				for (int i = 0; i < finalThings.size(); i++) {
					try {
						String msg = finalThings.get(i);


						// Names containing $ use String.replace, which inserts the replacement
						// literally; replaceAll would read $ as a group reference. In both
						// branches, quoteReplacement followed by removing every backslash yields
						// the name without its backslashes.
						if(name.contains("$")) {
							msg = msg.replace("{ColoredReward:" + 1 + "}", Common.colorize(Matcher.quoteReplacement(name).replace("\\", ""))).replace("{Reward:" + 1 + "}", Common.removeColors(Common.colorize(Matcher.quoteReplacement(name).replace("\\", "")))).replaceAll("%player%", getPlayer().getName()).replaceAll("%player_name%", getPlayer().getName()).replaceAll("\\{player_name\\}", getPlayer().getName());
						}else {
							// {ColoredReward:1} gets the coloured name and {Reward:1} the name
							// with colours stripped. The three player placeholders take the
							// opener's name.
							msg = msg.replaceAll("\\{ColoredReward:" + 1 + "\\}", Common.colorize(Matcher.quoteReplacement(name).replace("\\", ""))).replaceAll("\\{Reward:" + 1 + "\\}", Common.removeColors(Common.colorize(Matcher.quoteReplacement(name).replace("\\", "")))).replaceAll("%player%", getPlayer().getName()).replaceAll("%player_name%", getPlayer().getName()).replaceAll("\\{player_name\\}", getPlayer().getName());
						}

						// Each broadcast line goes to every online player.
						for(Player players : Bukkit.getOnlinePlayers()) {
							Common.tell(players, msg);
						}
					}catch (Exception e) {
						if(MonthlyCrate.debug) System.out.println(e);
					}
				}
			}

			// The opener-only messages use the same placeholder rules and go to the opener alone.
			List<String> finalThings2 = new ArrayList<>(getCrate().getFinalMessagesToOpener());
			if(finalThings2 != null) {
				for (int i = 0; i < finalThings2.size(); i++) {
					try {
						String msg = finalThings2.get(i);

						if(name.contains("$")) {
							msg = msg.replace("{ColoredReward:" + 1 + "}", Common.colorize(Matcher.quoteReplacement(name).replace("\\", ""))).replace("{Reward:" + 1 + "}", Common.removeColors(Common.colorize(Matcher.quoteReplacement(name).replace("\\", "")))).replaceAll("%player%", getPlayer().getName()).replaceAll("%player_name%", getPlayer().getName()).replaceAll("\\{player_name\\}", getPlayer().getName());
						}else {
							msg = msg.replaceAll("\\{ColoredReward:" + 1 + "\\}", Common.colorize(Matcher.quoteReplacement(name).replace("\\", ""))).replaceAll("\\{Reward:" + 1 + "\\}", Common.removeColors(Common.colorize(Matcher.quoteReplacement(name).replace("\\", "")))).replaceAll("%player%", getPlayer().getName()).replaceAll("%player_name%", getPlayer().getName()).replaceAll("\\{player_name\\}", getPlayer().getName());
						}

						Common.tell(getPlayer(), msg);
					}catch (Exception e) {
						if(MonthlyCrate.debug) System.out.println(e);
					}
				}
			}
		}

		// If the opener had hidden this crate's hologram, the location is queued to be shown
		// again; the set is created on first use.
		if(getCrate().getHiddenHologramsLocations().containsKey(getPlayer().getUniqueId()) && getCrate().getHiddenHologramsLocations().get(getPlayer().getUniqueId()).contains(getBlock().getLocation())) {
			if(getCrate().getUnhideHologramLocations().containsKey(getPlayer().getUniqueId())) {
				getCrate().getUnhideHologramLocations().get(getPlayer().getUniqueId()).add(getBlock().getLocation());
			}else {
				getCrate().getUnhideHologramLocations().put(getPlayer().getUniqueId(), new HashSet<>(Arrays.asList(getBlock().getLocation())));
			}
		}
		getShownToPlayers().forEach(pls -> unhidePublicHolograms(pls));

		// Show the real block at the crate location to the opener again
		if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? getBlock().getLocation().getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial() : getBlock().getLocation().getBlock().getType() == Material.valueOf("SKULL")) {
			// Heads need their texture resent. ItemsAdder-backed crates, keyed by the block
			// location string, are shown through their entity; other blocks get a block change
			// with the real type and data.
			getHandler().sendPlayerHeadTexturePacket(getPlayer(), getBlock().getLocation());
		}
		else if(!getCrate().getItemsAdderEntityMap().containsKey(getBlock().getLocation().getBlock().getLocation().toString())) getPlayer().sendBlockChange(getBlock().getLocation(), getBlock().getLocation().getBlock().getType(), (byte) getBlock().getLocation().getBlock().getData());
		else getCrate().getItemsAdderEntityMap().get(getBlock().getLocation().getBlock().getLocation().toString()).sendShowPacket(getPlayer());
		MonthlyCrate.GlobalCratesOpening--;

		// NPC and MOB display types get their dynamic placeholder placed back at the block.
		if(!getCrate().getDisplayType().isEmpty() && (getCrate().getDisplayType().equalsIgnoreCase("NPC") || getCrate().getDisplayType().equalsIgnoreCase("MOB"))) {
			getCrate().getDynamicCratePlaceholder().place(getBlock().getLocation());
		}

		// The opener's placed-crate count drops by one only when an entry exists and is not zero.
		if(MonthlyCrate.PlayersPlacedCrates.containsKey(getPlayer().getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) != 0) MonthlyCrate.PlayersPlacedCrates.put(getPlayer().getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) - 1);
		PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(getPlayer().getUniqueId().toString());
		playerData.setOpeningCrate(false, getBlock().getLocation());
		getCrate().removePlayerOpeningCrate(getPlayer(), getBlock().getLocation());

		if(!getCrate().isRerollEnabled()) {
			playerData.closeCrate();
		}

		AnimationSound.DISPLAY_CRATE_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

		// Destroy packets are only built here; they go to every online player near the end.
		getMainStand().createDestroyPacket();
		getRewardStands().forEach(hologram -> hologram.createDestroyPacket());
		getAnimationHolograms().forEach(hologram -> hologram.createDestroyPacket());
		// The name stand is created on the first spin tick after 36, so a shorter animation
		// has none.
		if(!getAnimationSmallStands().isEmpty()) {
			getAnimationSmallStands().get(0).createDestroyPacket();
		}

		// The size before removal shows whether the exact Location match removed anything.
		int Before = MonthlyCrate.CratesLocations.size();

		MonthlyCrate.CratesLocations.remove(getRemoveLoc());

		// Exact removal failed, fall back to matching by world and distance
		if(Before == MonthlyCrate.CratesLocations.size()) {
			// The fallback matches the same world name within 0.01 blocks, removes the first match
			// and stops, so at most one entry goes.
			for(int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
				if(MonthlyCrate.CratesLocations.get(i).getWorld().getName().equals(getRemoveLoc().getWorld().getName()) && MonthlyCrate.CratesLocations.get(i).distance(getRemoveLoc()) < 0.01) {
					MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
					break;
				}
			}
		}

		if(MonthlyCrate.PlayersOpeningCrate.contains(getPlayer())) {
			MonthlyCrate.PlayersOpeningCrate.remove(getPlayer());
		}

		MonthlyCrate.CratesLocationsWithoutPackets.remove(getBlock().getLocation());
		// Destroy packets reach every online player, and only then are the hologram entities
		// removed.
		Bukkit.getOnlinePlayers().forEach(p -> getDestroyPackets().forEach(packet -> getHandler().sendPacket(p, packet)));
		getAllHolograms().forEach(PacketHologram::removeEntity);

		// Cancelling the task stops further run() calls.
		super.cancel();
	}
}

/*
 * Plays a crate-opening animation for one player using packet-only holograms. A textured head
 * spins and rises above the crate block, and an axe flies in from a side chosen by facing
 * direction. The axe swings, then triggers explosions, after which rewards are rolled and shown as
 * packet-spawned item entities. Each run() call reads taskHelper's counter to pick the phase,
 * increments it, then calls sendPackets. sendPackets sends spawn, update and destroy packets to
 * the opener and to the players getNearbyEntities selects, tracking viewers in shownToPlayers.
 * Delayed tasks set up in the constructor end the opening through clearRunnable, which queues the
 * rewards, restores how the crate looks, updates the shared crate bookkeeping and cancels the
 * repeating task.
 */
package me.PM2.AdvancedCrates.animations.airStrike;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class AirStrikeAnimation extends BukkitRunnable {

	/**
	 * Shared with the scheduler side: its counter selects the animation phase in run(), and its
	 * task ID is what gets cancelled when the opening ends.
	 */
	RepeatingTaskHelper taskHelper;
	private final Player pl;
	private final Location MainLoc;
	final String direction;
	private Crate crate;
	/**
	 * Players that currently have the hologram spawn packets; sendPackets adds each new viewer and
	 * drops those who leave range, so a returning player gets a full spawn again.
	 */
	Set<Player> shownToPlayers = new HashSet<Player>();
	/**
	 * Both distances are overwritten with squared values in the constructor, so they compare
	 * directly against distanceSquared.
	 */
	int proximityDistance = 5;
	int howFarShown = 5;
	private final INMSHandler handler;
	boolean individual = false;
	boolean all = false;
	boolean timeToClose = false;
	Block block;
	HashMap<List<String>, List<Reward>> blacklistedPermissions;
	/**
	 * Rewards the opener may not win, collected from every blacklist group in which the opener
	 * holds at least one permission.
	 */
	final Set<Reward> removeItems = new HashSet<>();
	boolean rewardsDontRepeat = false;
	List<Reward> guaranteedRewards = new ArrayList<>();
	List<Reward> excludeRewards = new ArrayList<>();
	PacketHologram flyingAxe = null;
	boolean timeToSpawn = false;
	ItemStack headLock = XMaterial.PLAYER_HEAD.parseItem();
	float yaw;
	List<Item> droppedItems = new ArrayList<>();
	ItemStack playerHead;
	/**
	 * Packets built once per reward at counter 32 and replayed per viewer by sendPackets.
	 */
	List<Object> entityItems = new ArrayList<>(), droppedItemsSpawnPackets = new ArrayList<>(),
			droppedItemsDestroyPackets = new ArrayList<>();
	/**
	 * One-shot flags read by sendPackets: spawnItems is cleared after one send, while despawnItems
	 * stays set from close onward.
	 */
	boolean spawnItems = false, despawnItems = false;
	/**
	 * Encodes the resolved facing (2 South, 3 North, 4 East, 5 anything else) and picks the axe
	 * path in run().
	 */
	int directionInteger;
	PacketHologram chestHologram;
	/**
	 * Eleven interpolated points, consumed one per tick for counters 20 to 30.
	 */
	List<Location> flyingAxeLocations = new ArrayList<>();
	/**
	 * Running spin angle of the head hologram, advanced by teleportStand; yaw keeps the starting
	 * value.
	 */
	float Yaw = 0;
	/**
	 * chestHoloLoc is moved in place by each teleportStand call. addLoc is the axe's horizontal
	 * start offset from MainLoc.
	 */
	Location chestHoloLoc, addLoc;
	/**
	 * Warm-up counter: it counts from 0 to 4 while holograms spawn, reaches 5 once the crate block
	 * is hidden, and stays there.
	 */
	int temp = 0;
	List<Reward> rewards = new ArrayList<>();

	/**
	 * In blocks, with a default of 8; getNearbyEntitiesSounds squares it before comparing.
	 */
	int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);

	int temp2 = 0;
	final PlayerData playerData;
	Object itemsAdderDestroy = null, itemsAdderCreate = null, itemsAdderMetadata = null;
	/**
	 * Key under which this opening's rewards are queued in the crate's give queue.
	 */
	private String uniqueOpeningID;
	/**
	 * Every player ever shown the holograms, never pruned, so clearRunnable can queue destroy
	 * packets for all of them.
	 */
	private Set<Player> shownToPlayersAll = new HashSet<>();

	public AirStrikeAnimation(RepeatingTaskHelper taskHelper, Block b, Player pl, Material material, Crate crate,
			INMSHandler packetsUtils, String direction) {
		this.taskHelper = taskHelper;
		this.MainLoc = b.getLocation();
		this.uniqueOpeningID = this.taskHelper.getUniqueOpeningID();
		this.direction = direction;
		this.pl = pl;
		this.handler = packetsUtils;
		this.block = b;
		setCrate(crate);
		playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
		addLoc = new Location(pl.getWorld(), 0, 0, 0);

		// A saved direction for this exact block location wins over the direction the opener is
		// facing.
		LocationConfigInfo locationInfo = MonthlyCrate.getLocationHandler()
				.getLocationInfo("world=" + b.getWorld().getName() + ",x=" + b.getLocation().getX() + ",y="
						+ b.getLocation().getY() + ",z=" + b.getLocation().getZ());
		String playerDirection;
		if (locationInfo == null) {
			playerDirection = MonthlyCrate.getPlayerDirection(pl);

		} else {
			playerDirection = locationInfo.getDirection();

		}
		// For South, addLoc becomes (-3,0,0), so the axe starts at MainLoc + (-3, 2, 0). run()
		// later flies it to MainLoc + (0.75, 2, 0), because -(-3)/4 = 0.75.
		if (playerDirection.equalsIgnoreCase("South")) {

			directionInteger = 2;
			yaw = 180;
			MainLoc.clone().add(-.15, 0, -.3).setYaw(yaw);
			addLoc.add(-3, 0, 0);

		} else if (playerDirection.equalsIgnoreCase("East")) {
			directionInteger = 4;
			yaw = 90;
			MainLoc.clone().add(-.25, 0, 1.15).setYaw(yaw);
			addLoc.add(1, 0, 3);
		} else if (playerDirection.equalsIgnoreCase("North")) {

			directionInteger = 3;
			yaw = 0;
			MainLoc.clone().add(1.15, 0, 1.3).setYaw(yaw);
			addLoc.add(3, 0, 1);
		} else {
			directionInteger = 5;
			yaw = -90;
			MainLoc.clone().add(1.2, 0, -.05);
			addLoc.add(1, 0, -3);
		}
		Yaw = yaw;
		String setting = crate.getVisibilityOption();
		individual = setting.equalsIgnoreCase("Individual") || setting.equalsIgnoreCase("Opener");
		all = setting.equalsIgnoreCase("All");
		// Squared once here so per-tick checks avoid square roots. For example, a proximity of 3
		// becomes 9.
		howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
		proximityDistance = crate.getProximity() * crate.getProximity();
		rewardsDontRepeat = crate.getRewardsDontRepeat();
		blacklistedPermissions = crate.getBlacklistedPermissions();
		guaranteedRewards.addAll(crate.getGuaranteedRewards());

		// The head hologram sits 0.4 lower when the crate block itself is a player head.
		chestHoloLoc = MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
				? MainLoc.clone().add(.5, -1.4, .5)
				: MainLoc.clone().add(.5, -1, .5);

		chestHologram = new PacketHologram("", chestHoloLoc, chestHoloLoc.getY(), packetsUtils);

		String headMaterialName = "PLAYER_HEAD";
		String texture = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOWM5NmJlNzg4NmViN2RmNzU1MjVhMzYzZTVmNTQ5NjI2YzIxMzg4ZjBmZGE5ODhhNmU4YmY0ODdhNTMifX19";
		playerHead = Utils.getItem(headMaterialName);

		// applySkin sets the skull texture from the encoded value on the item's meta, which is
		// then written back.
		if (!texture.isEmpty())
			playerHead.setItemMeta(SkullUtils.applySkin(playerHead.getItemMeta(), texture));

		chestHoloLoc.setYaw(yaw);
		playerHead.setItemMeta(SkullUtils.applySkin(playerHead.getItemMeta(), texture));
		headLock.setItemMeta(SkullUtils.applySkin(headLock.getItemMeta(),
				"eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOGFkOTQzZDA2MzM0N2Y5NWFiOWU5ZmE3NTc5MmRhODRlYzY2NWViZDIyYjA1MGJkYmE1MTlmZjdkYTYxZGIifX19"));

		// Once one permission in a group matches, that group's rewards are added and the break
		// skips the group's remaining keys.
		for (List<String> perms : blacklistedPermissions.keySet()) {

			for (String key : perms) {
				if (pl.hasPermission(key)) {
					removeItems.addAll(blacklistedPermissions.get(perms));

					break;
				}
			}
		}
		// excludeRewards starts as the permission exclusions and, while rewardsDontRepeat holds,
		// also gathers rewards already rolled.
		excludeRewards.clear();
		excludeRewards.addAll(removeItems);
		// The axe hologram starts 2 blocks up at the direction offset; the third argument passes
		// that same height.
		flyingAxe = new PacketHologram("", MainLoc.clone().add(addLoc.getX(),  2, addLoc.getZ()),
						MainLoc.clone().getY() + 2, handler);
		// After 14 ticks, two tasks are each scheduled 160 ticks later, so closing happens 174
		// ticks after construction. One removes dropped items and marks both holograms for
		// destruction. The other sets despawnItems and runs clearRunnable; both then push packets.
		new BukkitRunnable() {

			@Override
			public void run() {
				new BukkitRunnable() {

					@Override
					public void run() {
								timeToClose = true;
								droppedItems.forEach(item -> item.remove());
								chestHologram.setTimeToDestroy(true);
								flyingAxe.setTimeToDestroy(true);
								sendPackets();
							

					}
				}.runTaskLater(MonthlyCrate.getInstance(), 8 * 20);
				new BukkitRunnable() {

					@Override
					public void run() {
							timeToClose = true;

								despawnItems = true;

								clearRunnable();
								sendPackets();

							

					}
				}.runTaskLater(MonthlyCrate.getInstance(), 8 * 20);

			}
		}.runTaskLater(MonthlyCrate.getInstance(), 14);

		// Config sound names are matched to XSound and played at the crate to nearby listeners and
		// the opener; the volume and pitch come from the matching config keys.
		List<String> sounds = MonthlyCrate.sounds.containsKey("AirStrike_Animation_Sounds.On_Crate_Place") ? MonthlyCrate.sounds.get("AirStrike_Animation_Sounds.On_Crate_Place") : new ArrayList<String>();
		for (String name : sounds) {
			if (name != null && !name.isEmpty()) {

				SoundData sd = new SoundData(XSound.matchXSound(name).get(),
						MonthlyCrate.soundsVolumes.get("AirStrike_Animation_Sounds.On_Crate_Place_Volume"),
						MonthlyCrate.soundsVolumes.get("AirStrike_Animation_Sounds.On_Crate_Place_Pitch"));
				Set<Player> plss = new HashSet<>(getNearbyEntitiesSounds());
				if(pl != null && pl.isOnline())
					plss.add(pl);
				plss.forEach(player -> {
					sd.playTo(player, b.getLocation());
				});

			}
		}
		// Cancels the repeating task 4200 ticks (210 seconds at 20 ticks per second) after
		// construction, whether or not clearRunnable already did.
		new BukkitRunnable() {
			 public void run() {
				 if(AirStrikeAnimation.this.taskHelper != null)
				 Bukkit.getScheduler().cancelTask(AirStrikeAnimation.this.taskHelper.getTaskID());
	    	    }
		}.runTaskLater(MonthlyCrate.getInstance(), 4200);
	}

	/**
	 * Called once per tick by the repeating task; the first four calls only send packets so the
	 * holograms exist before anything moves.
	 */
	@Override
	public void run() {
		if (temp == 0) {
			teleportStand();
		}
		if (temp < 4) { // give the holograms a few ticks to spawn
			temp++;
			sendPackets();
			return;
		} else if (temp == 4) {
			if(!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString()))
				pl.sendBlockChange(block.getLocation(), Material.AIR, (byte) 0); // hide the crate block from the opener
			else 
				crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendHidePacket(pl);
			
			chestHologram.createEquipmentPacketHelmet(playerHead);

			temp++;
		}

		// The axe is equipped one tick before its flight starts.
		if (taskHelper.getCounter() == 19) {
			flyingAxe.setItemInHand(new ItemStack(Material.DIAMOND_AXE));
			flyingAxe.createEquipmentPacket(new ItemStack(Material.DIAMOND_AXE));

		}
		// Counters 20 to 30 map to path indices 0 to 10, so the 11-point path is walked exactly
		// once.
		if (taskHelper.getCounter() >= 20 && taskHelper.getCounter() <= 30) {
			if (taskHelper.getCounter() == 20) {
				// Paths are computed on the first flight tick from the axe's current location. For
				// East, addLoc is (1,0,3), so the path runs from MainLoc + (1,2,3) to MainLoc +
				// (1,2,-0.75).
				switch (directionInteger) {
				case 2:
					flyingAxeLocations = MonthlyCrate.getLocationsToBlock(flyingAxe.getLocation(),
							MainLoc.clone().add((-addLoc.getX()/4),  2, addLoc.getZ()), 11);
					flyingAxeLocations.forEach(loc -> loc.setYaw(-90));

					break;
				case 3:
					flyingAxeLocations = MonthlyCrate.getLocationsToBlock(flyingAxe.getLocation(),
							MainLoc.clone().add((0.75),  2, addLoc.getZ()), 11);
					flyingAxeLocations.forEach(loc -> loc.setYaw(+90));

					break;
				case 4:case 5:
					flyingAxeLocations = MonthlyCrate.getLocationsToBlock(flyingAxe.getLocation(),
					MainLoc.clone().add(addLoc.getX(),  2, (-addLoc.getZ()/4)), 11);
			
					break;
				}
			}
			flyingAxe.teleport(flyingAxeLocations.get((taskHelper.getCounter()) - 20));
			flyingAxe.createTeleportPacket();
			if(taskHelper.getCounter() == 20) {
				// A separate 1-tick timer rotates the axe's right arm over 20 ticks. getNextPose3
				// with pose 0 gives 18 degrees per index, reaching 342 at index 19 before it
				// cancels.
				new BukkitRunnable() {
					int index = 0;
					@Override
					public void run() {

						flyingAxe.setRightArmPose(getNextPose3(360, 0, 0, index, 20, false), 0, 0);
						flyingAxe.createMetadataPacket();
				
				sendPackets();
						index = index +1;
						if(index == 20) {
							cancel();
						}
					}
				}	.runTaskTimer(MonthlyCrate.getInstance(), 0, 1);
				
				
			}



		}
		// Exactly one of effect and particle is non-null: older server versions use the Effect
		// name, newer ones the Particle name. One explosion goes above the crate and one at the
		// axe's final point.
		if (taskHelper.getCounter() == 31) {
			sendParticlesAndEffects(MainLoc.clone().add(0, 2, 0),
					Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
					Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
			// Marked holograms are sent destroy packets by the sendPackets call at the end of this
			// tick.
			flyingAxe.setTimeToDestroy(true);
			chestHologram.setTimeToDestroy(true);
			sendParticlesAndEffects(flyingAxeLocations.get(flyingAxeLocations.size() - 1),
					Utils.isVersionOld() ? "EXPLOSION_LARGE" : null,
					Utils.isVersionOld() ? null : "EXPLOSION_LARGE", 1);

			List<String> sounds = MonthlyCrate.sounds.containsKey("AirStrike_Animation_Sounds.On_Axe_Impact") ? MonthlyCrate.sounds.get("AirStrike_Animation_Sounds.On_Axe_Impact") : new ArrayList<String>();
			for (String name : sounds) {
				if (name != null && !name.isEmpty()) {

					SoundData sd = new SoundData(XSound.matchXSound(name).get(),
							MonthlyCrate.soundsVolumes.get("AirStrike_Animation_Sounds.On_Axe_Impact_Volume"),
							MonthlyCrate.soundsVolumes.get("AirStrike_Animation_Sounds.On_Axe_Impact_Pitch"));
					Set<Player> plss = new HashSet<>(getNearbyEntitiesSounds());
					if(pl != null && pl.isOnline())
						plss.add(pl);
					plss.forEach(player -> {
						sd.playTo(player, block.getLocation());
					});

				}
			}

		}
		// The head keeps spinning and rising only until the explosion tick.
		if (taskHelper.getCounter() < 31) {
			teleportStand();
		}
		// Rewards are rolled in a task run on the next tick; spawnItems then makes the following
		// sendPackets deliver the item packets once.
		if (taskHelper.getCounter() == 32) {
			new BukkitRunnable() {

				@Override
				public void run() {

					// Once rewardsDontRepeat is on and the low pool is no larger than the crate
					// size, repetition is turned back on when i reaches the pool size. That
					// keeps getRandomRewardLow from being handed an exclusion list that covers
					// every reward.
					for (int i = 0; i < crate.getSize(); i++) {
						if (rewardsDontRepeat && crate.getLowRewards().size() <= crate.getSize()
								&& i >= crate.getLowRewards().size()) {
							rewardsDontRepeat = false;
						}

						// Guaranteed rewards are used first, picked at random and removed so each
						// appears once; after that, low-tier rewards are drawn randomly with the
						// exclusion list.
						Reward reward;
						if (guaranteedRewards.isEmpty()) {
							reward = crate.getRandomRewardLow(
									rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
						} else {
							int ran = ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size());
							reward = guaranteedRewards.get(ran);
							guaranteedRewards.remove(reward);
						}
						rewards.add(reward);
						if (rewardsDontRepeat) {
							excludeRewards.add(reward);
						}
					}

					// Each reward gets its own packet item entity 2.5 blocks above the crate
					// block; spawn, metadata and velocity packets are stored in that order, with
					// one destroy packet per item.
					for (Reward reward : rewards) {
						Object entityItem = handler.getEntityItem(MainLoc.clone().add(0.5, 2.5, 0.5),
								reward.getReward(), false, true);
						entityItems.add(entityItem);
						droppedItemsSpawnPackets.add(handler.getItemSpawnPacket(entityItem));
						droppedItemsSpawnPackets.add(handler.getItemMetaDataPacket(entityItem));
						droppedItemsSpawnPackets.add(handler.getItemVelocityPacket(entityItem));
						droppedItemsDestroyPackets.add(handler.getItemDestroyPacket(entityItem));
					}
					spawnItems = true;
				}
			}.runTask(MonthlyCrate.getInstance());

		}
		taskHelper.increment();
		sendPackets();
	}

	public Location getMainLoc() {
		return MainLoc;
	}

	public Crate getCrate() {
		return crate;
	}

	// Interpolates a pose angle towards stopAt over the ticks from start to end.
	float getNextPose3(float stopAt, float pose, int start, int current, int end, boolean reversed) {
		// Returns pose unchanged before start. With stopAt 360, pose 0, start 0, end 20 and
		// current 5, the result is 360/20*5 = 90.
		if (start > current)
			return pose;

		int length = end - start;
		int change = current - start;
		if (pose == 0)
			return (stopAt / length) * change;

		if (reversed)
			return pose - (((pose - stopAt) / length) * change);

		return pose + (((stopAt - pose) / length) * change);
	}

	public void setCrate(Crate crate) {
		this.crate = crate;
	}

	/**
	 * holoLoc is the same object as chestHoloLoc, so every call lifts the hologram a further 0.08
	 * blocks.
	 */
	public void teleportStand() {
		final Location holoLoc = chestHoloLoc;
		holoLoc.add(0, .08, 0);
		holoLoc.setYaw(Yaw);

		chestHologram.teleport(holoLoc);
		chestHologram.createTeleportPacket();

		// The spin advances 13 degrees per call. Once it passes 360 the next call wraps it instead
		// of adding: 349 becomes 362, then 2. Exactly 360 resets to 0.
		if (Yaw == 360)
			Yaw = 0;
		else if (Yaw > 360)
			Yaw = Yaw - 360;
		else
			Yaw += 13;
		
		List<String> sounds = MonthlyCrate.sounds.containsKey("AirStrike_Animation_Sounds.While_Crate_Spinning") ? MonthlyCrate.sounds.get("AirStrike_Animation_Sounds.While_Crate_Spinning") : new ArrayList<String>();
		for (String name : sounds) {
			if (name != null && !name.isEmpty()) {

				SoundData sd = new SoundData(XSound.matchXSound(name).get(),
						MonthlyCrate.soundsVolumes.get("AirStrike_Animation_Sounds.While_Crate_Spinning_Volume"),
						MonthlyCrate.soundsVolumes.get("AirStrike_Animation_Sounds.While_Crate_Spinning_Pitch"));
				Set<Player> plss = new HashSet<>(getNearbyEntitiesSounds());
				if(pl != null && pl.isOnline())
					plss.add(pl);
				plss.forEach(player -> {
					sd.playTo(player, block.getLocation());
				});

			}
		}
	}

	/**
	 * Ends the opening: queues hologram destroy packets for the opener, appending to any existing
	 * list, and hands the rewards over on the next tick.
	 */
	public void clearRunnable() {

		if (crate.getDeletePacketForPlayer().containsKey(pl)) {
			crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
		} else {
			crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
		}
		new BukkitRunnable() {

			@Override
			public void run() {

				crate.getRewardsGiveQueue().put(uniqueOpeningID,
						new GiveOutRewards(uniqueOpeningID, pl, rewards, System.currentTimeMillis(), crate));


				Utils.sendFinalMessages(crate, rewards, pl);

			}

		}.runTask(MonthlyCrate.getInstance());
		// Frees the opener and the crate location from the in-progress sets so new openings can
		// start there.
		if (MonthlyCrate.PlayersOpeningCrate.contains(pl)) {
			MonthlyCrate.PlayersOpeningCrate.remove(pl);
		}

		MonthlyCrate.CratesLocationsWithoutPackets.remove(MainLoc);

		List<String> sounds = MonthlyCrate.sounds.containsKey("AirStrike_Animation_Sounds.On_Crate_Disappear") ? MonthlyCrate.sounds.get("AirStrike_Animation_Sounds.On_Crate_Disappear") : new ArrayList<String>();
		for (String name : sounds) {
			if (name != null && !name.isEmpty()) {

				SoundData sd = new SoundData(XSound.matchXSound(name).get(),
						MonthlyCrate.soundsVolumes.get("AirStrike_Animation_Sounds.On_Crate_Disappear_Volume"),
						MonthlyCrate.soundsVolumes.get("AirStrike_Animation_Sounds.On_Crate_Disappear_Pitch"));
				Set<Player> plss = new HashSet<>(getNearbyEntitiesSounds());
				if(pl != null && pl.isOnline())
					plss.add(pl);
				plss.forEach(player -> {
					sd.playTo(player, MainLoc);
				});

			}
		}


		
		// If the opener had this crate's public holograms hidden, MainLoc is queued for them to be
		// shown again, creating the set when absent.
		if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId())
				&& crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(MainLoc)) {
			if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {

				crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(MainLoc);
			} else {
				crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
			}
		}

		shownToPlayers.forEach(player -> unhidePublicHolograms(player));
		// Restores the crate's look for the opener: head blocks get a texture packet, ItemsAdder
		// crates get a show packet, and other blocks get their real type resent.
		if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)
				? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
						: MainLoc.getBlock().getType() == Material.valueOf("SKULL"))
			handler.sendPlayerHeadTexturePacket(pl, MainLoc);
		else if(!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
			pl.sendBlockChange(MainLoc, MainLoc.getBlock().getType(), MainLoc.getBlock().getData());
		}
		else
			crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(pl);

		// Decrements the global count of crates currently opening.
		MonthlyCrate.GlobalCratesOpening--;
		
	if (!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC")
				|| crate.getDisplayType().equalsIgnoreCase("MOB"))) {
			crate.getDynamicCratePlaceholder().place(MainLoc);
		}
		// Lowers the opener's placed-crate count only when it is present and non-zero, so it never
		// goes negative.
		if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId())
				&& MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) != 0)
			MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
		// Crate locations are stored with a (-0.2, 0, 0.7) offset. If equals finds no exact match,
		// the first entry in the same world within 0.01 blocks is removed instead.
		final Location loc = MainLoc.clone().add(-.2, 0, .7);
		if (!MonthlyCrate.CratesLocations.remove(loc)) { // no exact match, so look for a nearly equal location
			for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) { // go through each
				final Location loc2 = MonthlyCrate.CratesLocations.get(i); // get its location
				if (loc2.getWorld().getName().equalsIgnoreCase(loc.getWorld().getName())) { // check its world
					if (loc2.distance(loc) < .01) { // check its diff
						MonthlyCrate.CratesLocations.remove(loc2); // remove the first close match
						break;
					}
				}
			}
		}

		playerData.setOpeningCrate(false, MainLoc);
		// With reroll enabled the crate session stays open so the player can reroll.
		if(!crate.isRerollEnabled()) {
		playerData.closeCrate();
		}
		despawnItems = true;

		
		// put replaces any existing destroy list for each past viewer rather than appending to it.
		for (Player pls : shownToPlayersAll) {
			getCrate().getDeletePacketForPlayer().put(pls, getDestroyPackets());

		}
		if(taskHelper != null)
		Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());	
	}

	/**
	 * After the hologram bookkeeping for the given player, the block-appearance packets below go
	 * to the opener pl.
	 */
	public void unhidePublicHolograms(Player player) {
		if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId())
				&& crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(MainLoc)) {
			// When the entry is missing, the player gets a new set containing only MainLoc.
			if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {

				crate.getUnhideHologramLocations().get(player.getUniqueId()).add(MainLoc);
			} else {
				crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
			}
		}

		if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)
				? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
						: MainLoc.getBlock().getType() == Material.valueOf("SKULL"))
			handler.sendPlayerHeadTexturePacket(pl, MainLoc);
		else if(!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString()))
			pl.sendBlockChange(MainLoc, MainLoc.getBlock().getType(), MainLoc.getBlock().getData());
		else
			crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(pl);
	}

	/**
	 * In individual mode nobody but the opener hears sounds, because callers add the opener
	 * separately.
	 */
	public Set<Player> getNearbyEntitiesSounds() {
		if (individual)
			return new HashSet<>();
		final Set<Player> nearbyEntities = new HashSet<>();

		for (final Player o : Bukkit.getOnlinePlayers()) {
			// Worlds are compared by reference, and players in another world are skipped before
			// distanceSquared is called.
			if (o.getLocation().getWorld() != MainLoc.getWorld())
				continue;
			final double distance = MainLoc.distanceSquared(o.getLocation());
			// soundHearingDistance is squared to match the squared distance.
			if (distance < (double) soundHearingDistance * soundHearingDistance) {
				nearbyEntities.add(o);
			}

		}
		return nearbyEntities;
	}

	/**
	 * Returns a fresh set each call, so adding the opener here does not touch any stored state.
	 */
	public void sendPackets() {
		Set<Player> nearbyEntities = getNearbyEntities();
		if(pl != null && pl.isOnline())
			nearbyEntities.add(pl);

		nearbyEntities.forEach(player -> {
			if (player != null && player.isOnline()) {
			// Players already shown get update packets, plus item spawn packets on the one tick
			// spawnItems is set. First-time viewers get a full spawn and are recorded.
			if (shownToPlayers.contains(player)) {
				if (spawnItems) {
					droppedItemsSpawnPackets.forEach(o -> handler.sendPacket(player, o));

				}

				getAllHolograms().forEach(holo -> {
					if (holo.isTimeToDestroy()) {
						handler.sendPacket(player, holo.getDestroyPacket());
					} else if (timeToSpawn)
						holo.sendAllPackets(player, true);
					else
						holo.sendAllPackets(player);
				});

			} else {

				getAllHolograms().forEach(holo -> {
					if (holo.isTimeToDestroy()) {
						handler.sendPacket(player, holo.getDestroyPacket());
					} else
						holo.sendAllPackets(player, true);
				});
				shownToPlayers.add(player);
			}

			if (despawnItems) {
				droppedItemsDestroyPackets.forEach(o -> handler.sendPacket(player, o));
			}
		}
		});
		// Clearing the flag here means item spawn packets go out on a single call only.
		if (spawnItems) {
			spawnItems = false;
		}

		// Viewers who left range get the real crate block back, if it is currently air or barrier,
		// along with hologram and item destroy packets. They are removed after the loop so the set
		// is not modified while it is being iterated.
		final List<Object> array = getDestroyPackets();
		final List<Player> toRemove = new ArrayList<>();
		shownToPlayers.forEach(player -> {
			if (player != null && player.isOnline()) {
			Player pli = player;
			if (!nearbyEntities.contains(pli)) {
				if (block.getType() == Material.AIR || block.getType() == XMaterial.BARRIER.parseMaterial()) {
					if(!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString()))
						pli.sendBlockChange(MainLoc, MainLoc.getBlock().getType(), MainLoc.getBlock().getData());
					else
						crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(pli);
				}
				array.forEach(o -> handler.sendPacket(pli, o));
				droppedItemsDestroyPackets.forEach(o -> handler.sendPacket(pli, o));

				toRemove.add(player);
				
			}
			}
		});

		shownToPlayersAll.addAll(shownToPlayers);
		shownToPlayers.removeAll(toRemove);

	}

	public List<PacketHologram> getAllHolograms() {
		final List<PacketHologram> l = new ArrayList<>();
		
		if (flyingAxe != null) {
			l.add(flyingAxe);
		}
		if (chestHologram != null) {
			l.add(chestHologram);
		}
		return l;
	}
	public Set<Player> getNearbyEntities() {
		if (individual)
			return new HashSet<>();
		final Set<Player> nearbyEntities = new HashSet<>();

		for (final Player o : Bukkit.getOnlinePlayers()) {
			if (o.getLocation().getWorld() != MainLoc.getWorld())
				continue;
			final double distance = MainLoc.distanceSquared(o.getLocation());
			// Shown when closer than howFarShown and farther than the proximity ring, unless
			// visibility is All. With radius 32 (1024) and proximity 5 (25), a player 10 blocks
			// away (100) is included, while one 4 blocks away (16) is excluded.
			if (distance < howFarShown && (distance > proximityDistance || all)) {
				nearbyEntities.add(o);
			}

		}
		return nearbyEntities;
	}

	/**
	 * A non-null effect is played as an Effect; otherwise particle names a Particle, with times as
	 * the data value or count.
	 */
	public void sendParticlesAndEffects(Location loc, String effect, String particle, int times) {
		Set<Player> nearbyEntities = getNearbyEntities();
		if(pl != null && pl.isOnline())
			nearbyEntities.add(pl);

		nearbyEntities.forEach(player -> {
			if (player != null && player.isOnline()) {
			if (effect != null)
				player.playEffect(loc, Effect.valueOf(effect), times);
			else {
				player.spawnParticle(Particle.valueOf(particle), loc, times);
			}
			}
		});
	}

	/**
	 * Holds one destroy packet per existing hologram, built fresh on each call.
	 */
	public List<Object> getDestroyPackets() {
		final List<Object> array = new ArrayList<>();
		
		getAllHolograms().forEach(hologram -> array.add(hologram.getDestroyPacket()));
		return array;
	}

	float getNextPose(float stopAt, int start, int current, int end, float pose, boolean reversed) {
		int length = end - start;
		int change = current == start ? 1 : current - start;
		float total = stopAt - pose;

		float speed = total / length * change;

		if (reversed)
			return pose - speed;
		else
			return pose + speed;
	}
}

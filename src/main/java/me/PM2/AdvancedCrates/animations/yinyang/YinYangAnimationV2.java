/*
 * Plays a crate-opening animation one frame per run call. The constructor places a packet-only
 * armor stand that wears the crate item below the target block. Over the frames run jitters the
 * stand's head pose within widening random ranges and adds lightning. At frame 62 it removes the
 * stand and queues one dropped-item entity per reward. At frame 115 clearRunnable releases the
 * shared plugin state, restores the crate's look for the opener, queues hidden holograms to be
 * shown again and cancels the task. loadInformation computes direction-dependent positions for
 * four reward stands and schedules delayed closers, while the counter, packet queues and flags
 * come from AnimationHandler and are sent and cleared at the end of every frame.
 */
package me.PM2.AdvancedCrates.animations.yinyang;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Beyond the base handler, the only state kept here is the reward list passed in and two
 * side-offset vectors; the counter, stands, packet queues and flags are all inherited.
 */
public class YinYangAnimationV2 extends AnimationHandler {

	/**
	 * Rewards handed in by the caller; they are appended to the inherited reward list only at
	 * frame 62, which is when they become dropped items.
	 */
	private List<Reward> rewards;
	/**
	 * Side offsets of 0.8 on one horizontal axis, stored as Locations used as vectors; for example
	 * South gives addRight (0.8,0,0) and addLeft (-0.8,0,0). They are assigned only in
	 * loadInformation.
	 */
	private Location addRight, addLeft;

	/**
	 * Builds the single animation stand right away so its spawn packets are already queued when
	 * the first frame is sent; keyReward is stored unchanged for frame 62.
	 */
	public YinYangAnimationV2(RepeatingTaskHelper taskHelper, Player player, Location loc, Crate crate,
			INMSHandler handler, List<Reward> keyReward) {

		super(crate, handler, player, taskHelper);

		this.setTargetLocation(loc);

		// The lookup key uses Java's double formatting of the raw coordinates, so block (10,64,-3)
		// in world w gives "world=w,x=10.0,y=64.0,z=-3.0".
		LocationConfigInfo locationInfo = MonthlyCrate.getLocationHandler()
				.getLocationInfo("world=" + getTargetLocation().getWorld().getName() + ",x=" + getTargetLocation().getX() + ",y=" + getTargetLocation().getY() + ",z=" + getTargetLocation().getZ());

		// With no stored info for this block, the facing comes from the player's current
		// direction; otherwise the configured direction is used.
		if (locationInfo == null) {
			setDirection(MonthlyCrate.getPlayerDirection(player));
		} else
			setDirection(locationInfo.getDirection());

		// Adding 0.5 in x and z centres the stand on the block, and -1.35 lowers it so the helmet
		// sits at block height; this is the only spawn location, index 0.
		getSpawnLocations().add(getTargetLocation().clone().add(0.5, -1.35, 0.5));

		// The player's yaw minus 180 turns the stand back toward the player; for example, player
		// yaw 30 gives stand yaw -150.
		getSpawnLocations().get(0).setYaw(getPlayer().getLocation().getYaw() - 180);

		// The stand is created with empty text, and the spawn y is passed separately as its
		// height.
		this.setMainStand(new PacketHologram("", getSpawnLocations().get(0), getSpawnLocations().get(0).getY(), handler));
		// The crate item goes in the head slot, so the shaking object the player sees is the crate
		// itself.
		getMainStand().createEquipmentPacketHelmet(getCrate().getCrateItem().getItem());
		// Queues the stand's packets so they go out with the first sendPackets call in run.
		getPackets().addAll(getMainStand().getAllPackets(true));

		this.rewards = keyReward;
	}

	/**
	 * Handles one frame keyed on the inherited counter, then queues stand metadata, increments the
	 * counter, and sends and clears the queue, so pose changes and lightning made in a frame go
	 * out in that same frame.
	 */
	@SuppressWarnings("deprecation")
	public void run() {

		// The breaking sound plays on every frame up to counter 120; clearRunnable at 115 cancels
		// the task before that limit is reached.
		if (getCounter() <= 120) {
			AnimationSound.BREAKOUT_WHILE_BREAKING.playSounds(getNearbyEntitiesSounds(), getPlayer(),
					getTargetLocation());
		}

		// Phase one, frames 1 to 19: the head pose gets random x and z in [-1,1) with y at 0.
		// Frames 2, 5, 8, 11, 14 and 18 are skipped, so the motion stutters instead of running
		// smoothly.
		if (getCounter() == 1) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 3) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 4) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 6) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 7) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 9) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 10) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 12) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 13) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 15) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 16) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 17) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
		} else if (getCounter() == 19) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
			// A lightning packet at the stand's position closes phase one; it is queued and sent
			// with this frame.
			getLightningPackets().add(getHandler().getLightningPacket(getMainStand().getLocation()));
		} else if (getCounter() == 21) {
			// Phase two, frames 21 to 39: the same skip pattern, with x and z widened to [-3,3).
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 22) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 24) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 25) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 27) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 28) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 30) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 31) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 33) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 34) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 36) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 37) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 39) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), 0,
					(float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
		} else if (getCounter() == 40) {
			// Frame 40 adds a second strike and starts phase three, where x and z span [-7,7) and
			// y spans [-1.5,1.5), so the stand now twists as well as tilts.
			getLightningPackets().add(getHandler().getLightningPacket(getMainStand().getLocation()));

			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 42) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 43) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 45) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 46) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 48) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 49) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 51) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 52) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 54) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 55) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 57) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 58) {
			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 60) {
			// Frame 60 adds the third strike and sets the last pose before the stand is removed
			// two frames later.
			getLightningPackets().add(getHandler().getLightningPacket(getMainStand().getLocation()));

			getHandler().setHeadPose(getMainStand().getHologram(),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0),
					(float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5),
					(float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
		} else if (getCounter() == 62) {
			// Frame 62 ends the shake: the stand is destroyed and the reward items take its place.
			getMainStand().createDestroyPacket();

			// Smoke rises one block above the stand. The particle name goes in one of two slots
			// depending on Utils.isVersionOld, with the other slot null; an old server gets
			// "SMOKE" in the first slot.
			sendParticlesAndEffects(getMainStand().getLocation().add(0, 1, 0), Utils.isVersionOld() ? "SMOKE" : null,
					Utils.isVersionOld() ? null : "SMOKE_NORMAL", 20);

			getMainStand().createDestroyPacket();

			// The destroy packet goes to every online player rather than only to viewers, so any
			// client that received the stand loses it.
			Bukkit.getOnlinePlayers().forEach(m -> getHandler().sendPacket(m, getMainStand().getDestroyPacket()));
			getMainStand().removeEntity();

			// Rewards enter the inherited list only here, so the loop below creates entities for
			// them together with anything already in that list.
			getRewards().addAll(rewards);

			for (Reward reward : getRewards()) {

				// Each reward entity is created centred on the block and one block above it.
				Object entityItem = getHandler().getEntityItem(getTargetLocation().clone().add(0.5, 1, 0.5),
						reward.getReward(), false, true);
				getEntityItems().add(entityItem);

				// Three spawn-side packets are queued per item in order (spawn, metadata,
				// velocity), so the client knows the entity before it receives its data and
				// motion.
				getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(entityItem));
				getDroppedItemsSpawnPackets().add(getHandler().getItemMetaDataPacket(entityItem));
				getDroppedItemsSpawnPackets().add(getHandler().getItemVelocityPacket(entityItem));

				// The matching destroy packet is kept so the items can be despawned later.
				getDroppedItemsDestroyPackets().add(getHandler().getItemDestroyPacket(entityItem));

			}

			// Marks the queued item packets for spawning; clearRunnable later sets the matching
			// despawn flag.
			setSpawnItems(true);

		} else if (getCounter() == 115) {
			// Frame 115 ends the animation, 53 frames after the items appear.
			clearRunnable();
		}

		// Queues the stand's current metadata each frame so any head pose set above reaches
		// clients in this frame's send.
		getMainStand().createMetadataPacket();

		// The counter is incremented before sending, so the next call sees the next frame number.
		counterIncrement();

		// Sending and then clearing stops a frame's packets from being sent again on the next
		// frame.
		sendPackets();
		clearPackets();

	}

	/**
	 * Releases everything this opening claimed in shared plugin state and restores the crate's
	 * appearance. It is called at frame 115 and from the first delayed closer in loadInformation.
	 * The task is cancelled last, after the despawn flag and destroy packets have been recorded.
	 */
	public void clearRunnable() {

		// Taking the player out of the opening set lets them open a crate again.
		if (MonthlyCrate.PlayersOpeningCrate.contains(getPlayer()))
			MonthlyCrate.PlayersOpeningCrate.remove(getPlayer());

		// Returns the location to normal packet handling.
		MonthlyCrate.CratesLocationsWithoutPackets.remove(getTargetLocation());

		AnimationSound.BREAKOUT_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

		// if location is hidden and is under opening player only, then add it to
		// unhideLocation map
		if (getCrate().getHiddenHologramsLocations().containsKey(getPlayer().getUniqueId())
				&& getCrate().getHiddenHologramsLocations().get(getPlayer().getUniqueId()).contains(getTargetLocation()))
			if (getCrate().getUnhideHologramLocations().containsKey(getPlayer().getUniqueId()))
				getCrate().getUnhideHologramLocations().get(getPlayer().getUniqueId()).add(getTargetLocation());
			else
				getCrate().getUnhideHologramLocations().put(getPlayer().getUniqueId(),
						new HashSet<>(Arrays.asList(getTargetLocation())));

		// Each player the animation was shown to gets the public holograms shown again through the
		// inherited helper.
		getShownToPlayers().forEach(this::unhidePublicHolograms);
		
		// Before 1.13 the head block material is "SKULL", resolved by name, because that
		// constant does not exist in newer Material enums.
		if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)
				? getTargetLocation().getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
				: getTargetLocation().getBlock().getType() == Material.valueOf("SKULL")) {

			// For a head block, the head texture packet is resent to the opener only, restoring
			// its look on that client.
			getHandler().sendPlayerHeadTexturePacket(getPlayer(), getTargetLocation());

		} else {

			// ItemsAdder crates are shown again through their entity instead of a block
			// change
			if (!getCrate().getItemsAdderEntityMap().containsKey(getTargetLocation().getBlock().getLocation().toString()))
				getPlayer().sendBlockChange(getTargetLocation(), getTargetLocation().getBlock().getType(),
						getTargetLocation().getBlock().getData());
			else
				getCrate().getItemsAdderEntityMap().get(getTargetLocation().getBlock().getLocation().toString()).sendShowPacket(getPlayer());
		}

		// The global count of running openings drops by one on each clearRunnable call.
		MonthlyCrate.GlobalCratesOpening--;

		// For NPC or MOB display types the dynamic placeholder is placed back at the location; an
		// empty display type skips both comparisons.
		if (!getCrate().getDisplayType().isEmpty())
			if (getCrate().getDisplayType().equalsIgnoreCase("NPC")
					|| getCrate().getDisplayType().equalsIgnoreCase("MOB"))
				getCrate().getDynamicCratePlaceholder().place(getTargetLocation());

		// The player's placed-crate count drops by one but never below zero: a missing entry or a
		// value of 0 leaves the map unchanged.
		if (MonthlyCrate.PlayersPlacedCrates.containsKey(getPlayer().getUniqueId())
				&& MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) != 0)
			MonthlyCrate.PlayersPlacedCrates.put(getPlayer().getUniqueId(),
					MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) - 1);

		// Crate list entries sit at a point offset by (-0.2, 0, 0.7) from the target; for example,
		// target (10,64,5) gives (9.8,64,5.7).
		Location name = getTargetLocation().clone().add(-0.2, 0, 0.7);

		// Exact equality is tried first; if it finds nothing, the first entry in the same world
		// within 0.01 blocks is removed. The world check comes first because Location.distance
		// throws for locations in different worlds.
		if (!MonthlyCrate.CratesLocations.remove(name))
			for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++)
				if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(name.getWorld().getName())
						&& MonthlyCrate.CratesLocations.get(i).distance(name) < 0.01) {
					MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
					break;
				}

		// Player data is looked up by UUID string. The opening flag is cleared for this location
		// and, unless reroll is enabled, the crate is closed for the player.
		PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager()
				.getPlayerData(getPlayer().getUniqueId().toString());

		playerData.setOpeningCrate(false, getTargetLocation());

		if (!getCrate().isRerollEnabled())
			playerData.closeCrate();

		// Destroy packets are appended to the player's pending list, or the list returned by
		// getDestroyPackets is stored as the entry when none exists yet.
		if (getCrate().getDeletePacketForPlayer().containsKey(getPlayer()))
			getCrate().getDeletePacketForPlayer().get(getPlayer()).addAll(getDestroyPackets());
		else
			getCrate().getDeletePacketForPlayer().put(getPlayer(), getDestroyPackets());

		// The despawn flag is set before cancelling, so the dropped reward items are marked for
		// removal.
		setDespawnItems(true);

		// Cancels the repeating task by ID; the rest of the current run call still finishes.
		Bukkit.getScheduler().cancelTask(getTaskHelper().getTaskID());
	}

	/**
	 * Computes the reward-stand layout and visibility settings, then schedules closing. After 14
	 * ticks it queues two runnables that fire 400 ticks later, 414 ticks after this call: one
	 * destroys the stands and calls clearRunnable, the other releases opening state. A separate
	 * runnable cancels the task at 4200 ticks.
	 */
	private void loadInformation() {

		Location rightLeftPacket;
		Location rightRightPacket;
		Location rewardPacket;
		Location leftLeftPacket;
		Location leftRightPacket;

		// Yaw stays 0 only in the default branch, which covers any direction other than South,
		// East or North.
		float yaw = 0f;

		// In each branch the reward stand and the opposite stand sit on opposite sides of the
		// block, 1.85 and 1.75 blocks from its centre along one axis, with the reward stand turned
		// 180 degrees from the other.
		if (getDirection().equalsIgnoreCase("South")) {
			yaw = -90;
			rewardPacket = getTargetLocation().clone().add(2.35, 0, 0.5);
			rightLeftPacket = getTargetLocation().clone().add(-1.25, 0, 0.5);
			rewardPacket.setYaw(yaw + 180);
			rightLeftPacket.setYaw(yaw);
			// leftLeftPacket is the same in every branch: the block centre, 1.5 blocks lower.
			leftLeftPacket = getTargetLocation().clone().add(0.5, -1.5, 0.5);
			// The right and left outer stands are shifted one block along the side axis; for South
			// with target x=10, z=5, the reward stand is at (12.35, y, 5.5) and rightRightPacket
			// at (12.35, y, 4.5).
			rightRightPacket = rewardPacket.clone().add(0, 0, -1);
			leftRightPacket = rightLeftPacket.clone().add(0, 0, -1);
			addRight = new Location(rightLeftPacket.getWorld(), 0.8, 0, 0);
			addLeft = new Location(rightLeftPacket.getWorld(), -0.8, 0, 0);
		} else if (getDirection().equalsIgnoreCase("East")) {
			yaw = 180;
			rewardPacket = getTargetLocation().clone().add(0.5, 0, -1.35);
			rightLeftPacket = getTargetLocation().clone().add(0.5, 0, 2.25);
			rewardPacket.setYaw(yaw + 180);
			rightLeftPacket.setYaw(yaw);
			leftLeftPacket = getTargetLocation().clone().add(0.5, -1.5, 0.5);
			rightRightPacket = rewardPacket.clone().add(-1, 0, 0);
			leftRightPacket = rightLeftPacket.clone().add(-1, 0, 0);
			addRight = new Location(rightLeftPacket.getWorld(), 0, 0, -0.8);
			addLeft = new Location(rightLeftPacket.getWorld(), 0, 0, 0.8);
		} else if (getDirection().equalsIgnoreCase("North")) {
			yaw = 90;
			rewardPacket = getTargetLocation().clone().add(-1.35, 0, 0.5);
			rightLeftPacket = getTargetLocation().clone().add(2.25, 0, 0.5);
			rewardPacket.setYaw(yaw + 180);
			rightLeftPacket.setYaw(yaw);
			leftLeftPacket = getTargetLocation().clone().add(0.5, -1.5, 0.5);
			rightRightPacket = rewardPacket.clone().add(0, 0, -1);
			leftRightPacket = rightLeftPacket.clone().add(0, 0, -1);
			addRight = new Location(rightLeftPacket.getWorld(), -0.8, 0, 0);
			addLeft = new Location(rightLeftPacket.getWorld(), 0.8, 0, 0);
		} else {
			// In the default branch only rewardPacket is given a yaw (180); rightLeftPacket keeps
			// the yaw cloned from the target.
			rewardPacket = getTargetLocation().clone().add(0.5, 0, 2.35);
			rewardPacket.setYaw(180);
			rightLeftPacket = getTargetLocation().clone().add(0.5, 0, -1.25);
			leftLeftPacket = getTargetLocation().clone().add(0.5, -1.5, 0.5);
			rightRightPacket = rewardPacket.clone().add(-1, 0, 0);
			leftRightPacket = rightLeftPacket.clone().add(-1, 0, 0);
			addRight = new Location(rightLeftPacket.getWorld(), 0, 0, 0.8);
			addLeft = new Location(rightLeftPacket.getWorld(), 0, 0, -0.8);
		}

		// Individual and Opener both enable individual visibility; All is checked separately, so
		// any other option leaves both flags false.
		setIndividual(getCrate().getVisibilityOption().equalsIgnoreCase("Individual")
                || getCrate().getVisibilityOption().equalsIgnoreCase("Opener"));

		setAll(getCrate().getVisibilityOption().equalsIgnoreCase("All"));

		// Both distances are stored squared, so 16 becomes 256, and whatever reads them must
		// compare them against squared distances.
		setHowFarShown(MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets);

		setProximityDistance(getCrate().getProximity() * getCrate().getProximity());

		setRewardsDontRepeat(getCrate().getRewardsDontRepeat());

		// The crate's blacklisted permissions are copied into the inherited map so the loop below
		// can check them against the player.
		getBlacklistedPermissions().putAll(getCrate().getBlacklistedPermissions());

		if (getBlock().getType() == Material.CHEST || getBlock().getType() == Material.AIR) {

			// get chest open and close packets which are useful if certain animations
			// need to send packets to open and close the chest
			setChestOpenPacket(getHandler().getOpenChestPacket(getBlock().getLocation(), true));
			setChestClosePacket(getHandler().getOpenChestPacket(getBlock().getLocation(), false));

		} else if (getBlock().getType() == Material.ENDER_CHEST) {

			// get chest open and close packets which are useful if certain animations
			// need to send packets to open and close the chest
			setChestOpenPacket(getHandler().getOpenEnderChestPacket(getBlock().getLocation(), true));
			setChestClosePacket(getHandler().getOpenEnderChestPacket(getBlock().getLocation(), false));
		}

		// Stand 0 is the reward stand and stand 1 the opposite one. The indexed adds need the list
		// to start empty, because add(1, ...) throws when the list has fewer than one element.
		getRewardStands().add(0, new PacketHologram("", rewardPacket, rewardPacket.getY(), getHandler(), false));
		// The helmet is a player head with a fixed encoded skin applied through the skull utility.
		setHelmet(XMaterial.PLAYER_HEAD.parseItem());
		getHelmet().setItemMeta(SkullUtils.applySkin(getHelmet().getItemMeta(),
				"eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjQ3ZTNlZGQyOWMxYjk2YmNkMjk4YWNmY2YyOTVhYzVmNjFjNjhmNWM2Yzk3ZGMzMmUxMzg4OTZkOGFiNmEyMSJ9fX0="));

		getRewardStands()
				.add(1, new PacketHologram("", rightLeftPacket, rightLeftPacket.getY(), getHandler(), false));

		// The first permission in a key list that the player holds adds that entry's items and
		// stops checking that list; the other lists are still checked.
		for (List<String> list : getBlacklistedPermissions().keySet())
			for (String s : list)
				if (getPlayer().hasPermission(s)) {
					getRemoveItems().addAll(getBlacklistedPermissions().get(list));
					break;
				}

		// The exclusion list is reset and then refilled from the removed items, so earlier
		// exclusion entries are replaced rather than added to.
		getExcludeRewards().clear();
		getExcludeRewards().addAll(getRemoveItems());

		leftLeftPacket.setYaw(yaw - 90);

		// Stands 2 and 3 are built 0.5 below their locations' y, using the four-argument
		// constructor.
		getRewardStands().add(2, new PacketHologram("", rightRightPacket, rightRightPacket.getY() - 0.5, getHandler()));
		getRewardStands().add(3, new PacketHologram("", leftRightPacket, leftRightPacket.getY() - 0.5, getHandler()));

		// Stands 0 and 1 are moved to their computed spots and teleport packets are queued, which
		// carry the yaw set above.
		getRewardStands().get(0).teleport(rewardPacket);
		getRewardStands().get(0).createTeleportPacket();

		getRewardStands().get(1).teleport(rightLeftPacket);
		getRewardStands().get(1).createTeleportPacket();

		// The outer runnable waits 14 ticks and then schedules both 400-tick closers, so the two
		// fire together.
		new BukkitRunnable() {
			public void run() {

				new BukkitRunnable() {
					public void run() {
						// First closer: marks closing, removes the real dropped items, flags all
						// four stands for destruction, sends the queue, then releases state
						// through clearRunnable; get(3) requires all four stands to be present.
						setTimeToClose(true);

						getDroppedItems().forEach(Item::remove);

						getRewardStands().get(0).setTimeToDestroy(true);
						getRewardStands().get(1).setTimeToDestroy(true);
						getRewardStands().get(2).setTimeToDestroy(true);
						getRewardStands().get(3).setTimeToDestroy(true);

						sendPackets();
						clearRunnable();
					}
				}.runTaskLater(MonthlyCrate.getInstance(), 400L);

				// release the opening state of the crate and the player after 400 ticks
				new BukkitRunnable() {
					// Second closer releases the opening state without cancelling the task, and
					// queues the location for unhiding for every viewer, not only the opener.
					public void run() {
						setTimeToClose(true);
						setDespawnItems(true);

						// if location is hidden and is under opening player only, then add it to
						// unhideLocation map
						if (getCrate().getHiddenHologramsLocations().containsKey(getPlayer().getUniqueId())
								&& getCrate().getHiddenHologramsLocations().get(getPlayer().getUniqueId()).contains(getTargetLocation()))
							if (getCrate().getUnhideHologramLocations().containsKey(getPlayer().getUniqueId()))
								getCrate().getUnhideHologramLocations().get(getPlayer().getUniqueId())
										.add(getTargetLocation());
							else
								getCrate().getUnhideHologramLocations().put(getPlayer().getUniqueId(),
										new HashSet<>(Arrays.asList(getTargetLocation())));

						// This repeats the player-data release done in clearRunnable: the opening
						// flag is cleared and the crate is closed unless reroll is enabled.
						PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager()
								.getPlayerData(getPlayer().getUniqueId().toString());

						playerData.setOpeningCrate(false, getTargetLocation());

						if (!getCrate().isRerollEnabled())
							playerData.closeCrate();

						// queue the target location to be unhidden for every viewer that has it
						// hidden
						getShownToPlayers().forEach(p -> {
							// Only viewers who have this exact location in their hidden set get it
							// queued; a new set is created for a viewer with no entry yet.
							if (getCrate().getHiddenHologramsLocations().containsKey(p.getUniqueId())
									&& getCrate().getHiddenHologramsLocations().get(p.getUniqueId())
											.contains(getTargetLocation())) {
								if (getCrate().getUnhideHologramLocations().containsKey(p.getUniqueId()))
									getCrate().getUnhideHologramLocations().get(p.getUniqueId())
											.add(getTargetLocation());
								else
									getCrate().getUnhideHologramLocations().put(p.getUniqueId(),
											new HashSet<>(Arrays.asList(getTargetLocation())));
							}
						});

						// Sends whatever the flags and queues now hold, including the despawn
						// state set above.
						sendPackets();
					}
				}.runTaskLater(MonthlyCrate.getInstance(), 400L);
			}
		}.runTaskLater(MonthlyCrate.getInstance(), 14);

		// Cancels the task 4200 ticks after loadInformation (210 seconds at 20 ticks per second)
		// whatever state the animation is in; a null task helper is skipped.
		new BukkitRunnable() {
			public void run() {
				if (getTaskHelper() != null)
					Bukkit.getScheduler().cancelTask(getTaskHelper().getTaskID());
			}
		}.runTaskLater(MonthlyCrate.getInstance(), 4200L);
	}
}

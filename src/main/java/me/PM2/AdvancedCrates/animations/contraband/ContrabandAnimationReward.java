/*
 * Moves one packet hologram that shows a contraband crate's reward: it rises from the crate's
 * middle to the highest given location while circling, then hops to the next location every tick.
 * The constructor registers itself, the hologram and the reward on the shared RepeatingTaskHelper,
 * whose counter paces the motion and is advanced by run. Packets go to the opener and, unless
 * visibility is individual, to nearby players in asynchronous batches, and players who leave range
 * get destroy packets. After clear is called, the next run tears everything down, plays the
 * disappear sounds and cancels the helper's task.
 */
package me.PM2.AdvancedCrates.animations.contraband;

import com.cryptomorin.xseries.advancedcrates.XSound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ContrabandAnimationReward extends BukkitRunnable {

	RepeatingTaskHelper taskhelper;
	Player player;
	Crate crate;
	PacketHologram holo;
	List<Location> locs;
	Location middle;
	double change;
	Reward prize;
	int currentLoc;
	final INMSHandler handler;
	int howFarShown;
	int proximityDistance;
	/**
	 * The set is concurrent because asynchronous tasks started by sendPackets add and remove
	 * players. It is seeded from the helper, so players who have already been shown the crate are
	 * not treated as new.
	 */
	Set<Player> shownToPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
	double floatingItemsSpeed = (double) MonthlyCrate.defaultConfig.get("Contraband_Floating_Item_Animation_Speed");
	boolean reached = false;
	boolean temp = false;
	Location highestLoc;
	boolean individual;
	boolean all;
	boolean clear = false;
	int soundHearingDistance;

	public ContrabandAnimationReward(RepeatingTaskHelper taskhelper, Crate crate, Player player, PacketHologram holo, List<Location> locs, Location middle, Reward reward,
			INMSHandler handler, int soundHearingDistance) {
		this.taskhelper = taskhelper;
		this.player = player;
		this.crate = crate;
		this.soundHearingDistance = soundHearingDistance;
		this.shownToPlayers.addAll(this.taskhelper.getShownToPlayers());
		this.holo = holo;
		this.locs = locs;
		this.middle = middle;
		// Both ranges are stored squared so they compare directly with distanceSquared.
		howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
		proximityDistance = crate.getProximity() * crate.getProximity();
		// Individual and Opener both limit the packets to the opener, while All drops the inner
		// proximity exclusion.
		individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
		all = crate.getVisibilityOption().equalsIgnoreCase("All");
		this.taskhelper.setMysteryAnimationRewardInstance(this);
		prize = reward;
		this.taskhelper.setHolo(holo);
		this.handler = handler;
		taskhelper.setReward(reward);
		// Rewards whose type is neither an item nor a tool are raised by 0.6; Location.add changes
		// the caller's location in place.
		if (!(Utils.checkIfContainsItems(reward.getReward().getType()) || Utils.checkIfContainsTools(reward.getReward().getType())))
			middle.add(0, 0.6, 0);

		// Keeps the location with the greatest Y; on a tie the earlier one in the list wins.
		highestLoc = locs.get(0);

		for (Location l : locs) {
			if (highestLoc.getY() < l.getY()) {
				highestLoc = l;
			}
		}

		// A speed above 3 becomes 3 and a negative one becomes 0.1, while exactly 0 is kept.
		if (floatingItemsSpeed > 3.0) {
			floatingItemsSpeed = 3.0;
		} else if (floatingItemsSpeed < 0.0) {
			floatingItemsSpeed = 0.1;
		}

		// Worked example: with speed 1 and the highest location 3.8 above middle, the step is 3 /
		// 18.5 × 2 ≈ 0.32 per tick. middle ends at its own height (see below), so the 3.8-block
		// climb takes 12 rising ticks.
		change = (highestLoc.getY() - middle.clone().add(0.5, 0.8, 0.5).getY()) / (23.5 - 5 * floatingItemsSpeed);

		change *= 2;

		// Subtracting 0.8 here and adding it back below leaves middle shifted only by 0.5 on X and
		// Z.
		middle.add(0, -0.8, 0);

		currentLoc = locs.indexOf(highestLoc);

		holo.teleport(Utils.getLocationAroundCircle(middle.add(0.5, 0.8, 0.5), 0.43549999594688416, 0.2176 * this.taskhelper.getCounter(), 1, 0));
		holo.createTeleportPacket();
		sendPackets();

		Set<Player> onHearingRange;

		// Each non-empty reveal sound plays at middle. intValue drops any fraction of the
		// configured volume and pitch, and a name XSound cannot match makes get throw, which
		// aborts the constructor.
		for (String soundString : MonthlyCrate.sounds.get("Contraband_Animation_Sounds.On_Item_Reveal")) {
			if (soundString != null && !soundString.isEmpty()) {
				SoundData soundData = new SoundData(XSound.matchXSound(soundString).get(),
						MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.On_Item_Reveal_Volume").intValue(),
						MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.On_Item_Reveal_Pitch").intValue());

				// Because this is a set, the opener hears the sound once even when also within
				// range.
				onHearingRange = new HashSet<>(getNearbyEntitiesSounds());
				if (player != null && player.isOnline()) {
					onHearingRange.add(player);
				}
				onHearingRange.forEach(listener -> soundData.playTo(listener, middle));
			}
		}

		// Safety net: stop the repeating task if it is still running after the timeout
		new BukkitRunnable() {

			@Override
			public void run() {
				// 4200 ticks is 210 seconds at 20 ticks per second; this only cancels by task id
				// and sends no destroy packets.
				if (ContrabandAnimationReward.this.taskhelper != null) {
					Bukkit.getScheduler().cancelTask(ContrabandAnimationReward.this.taskhelper.getTaskID());
				}
			}
		}.runTaskLater(MonthlyCrate.getInstance(), 4200L);
	}

	@Override
	public void run() {
		// Returning here skips the counter increment, so the animation does not advance.
		if (holo == null)
			return;

		// The reward item is put on the hologram at counter 5, and nothing moves on that tick.
		if (taskhelper.getCounter() == 5) {
			if (holo != null)
				holo.createEquipmentPacket(prize.getReward());
		} else {
			if (!reached) {
				middle.add(0, change, 0);
				// The angle grows by 0.4352 per counter step, twice the constructor's rate.
				Location l = Utils.getLocationAroundCircle(middle, 0.43549999594688416, 0.2176 * taskhelper.getCounter() * 2, 1, 0);
				if (holo != null) {
					holo.teleport(l);
					holo.createTeleportPacket();
				}
				// The rise stops on the first tick that middle reaches the highest Y, so it can
				// overshoot by up to one step.
				if (middle.getY() >= highestLoc.getY()) {
					reached = true;
				}
			} else {
				// The first tick after the rise places the hologram at the highest location; each
				// later tick advances the index before placing it.
				if (!temp) {
					Location middle = Utils.getLocationAroundCircle(locs.get(currentLoc), 0.43549999594688416, 0.2176 * taskhelper.getCounter() * 2, 1, 0);
					if (holo != null) {
						holo.teleport(middle);
						holo.createTeleportPacket();
					}

					temp = true;
				} else {
					// Wraps after the last location: with four locations and the highest at index
					// 2, the order is 2, 3, 0, 1, 2.
					if (currentLoc + 1 == locs.size()) {
						currentLoc = 0;
					} else {
						currentLoc += 1;
					}

					Location test = Utils.getLocationAroundCircle(locs.get(currentLoc), 0.43549999594688416,
							0.2176 * taskhelper.getCounter() * 2, 1, 0);

					if (holo != null) {
						holo.teleport(test);
						holo.createTeleportPacket();
					}
				}
			}
		}

		taskhelper.increment();
		if (holo != null)
			sendPackets();
		// Teardown runs only after this tick's packets have been sent.
		if (clear)
			clearRunnable();
	}

	/**
	 * Stops only the helper's task; unlike clearRunnable, it sends no destroy packets and plays no
	 * sound.
	 */
	public void testing() {
		if (taskhelper != null)
			Bukkit.getScheduler().cancelTask(taskhelper.getTaskID());
	}

	public void clear() {
		clear = true;
	}

	public void clearRunnable() {
		if (holo != null) {
			holo.setTimeToDestroy(true);
			holo.createDestroyPacket();
			sendPackets();
			holo.removeEntity();
		}

		// Destroy packets go to every online player, not only those nearby.
		getDestroyPackets().forEach(obj -> Bukkit.getOnlinePlayers().forEach(player -> handler.sendPacket(player, obj)));

		Set<Player> onHearingRange;

		for (String soundString : MonthlyCrate.sounds.get("Contraband_Animation_Sounds.On_Item_Disappear")) {
			if (soundString != null && !soundString.isEmpty()) {
				SoundData soundData = new SoundData(XSound.matchXSound(soundString).get(),
						MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.On_Item_Disappear_Volume").intValue(),
						MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.On_Item_Disappear_Pitch").intValue());

				onHearingRange = new HashSet<>(getNearbyEntitiesSounds());
				if (player != null && player.isOnline()) {
					onHearingRange.add(player);
				}
				onHearingRange.forEach(player -> soundData.playTo(player, middle));
			}
		}

		// The helper is nulled only after both its task id and the helper itself have been
		// cancelled.
		if (taskhelper != null) {
			Bukkit.getScheduler().cancelTask(taskhelper.getTaskID());
			taskhelper.cancel();
			taskhelper = null;
		}
	}

	public void sendPackets() {
		if (holo == null)
			return;
		// A copy-on-write list, because asynchronous batch tasks iterate it after this method
		// moves on.
		List<Player> near = new CopyOnWriteArrayList<>(getNearbyEntities());

		if (player != null && player.isOnline()) {
			near.add(player);
		}

		// Each batch of 10 gets its own asynchronous task, so 25 players make three tasks of 10,
		// 10 and 5.
		processPlayersInBatches(near, 10, this::processPlayer);

		List<Object> packetsToDestroy = getDestroyPackets();

		Set<OfflinePlayer> playersOffline = new HashSet<>();

		// This runs asynchronously, so playersOffline is usually still empty when removeAll runs
		// on the next line. The async task therefore also removes players from shownToPlayers.
		removeOfflinePlayers(new CopyOnWriteArrayList<>(shownToPlayers), near, packetsToDestroy, playersOffline);

		shownToPlayers.removeAll(playersOffline);
	}

	private void processPlayersInBatches(List<Player> players, int batchSize, Consumer<Player> playerProcessor) {
		for (int i = 0; i < players.size(); i += batchSize) {
			List<Player> batch = new ArrayList<>(players.subList(i, Math.min(i + batchSize, players.size())));

			new BukkitRunnable() {
				@Override
				public void run() {
					batch.forEach(playerProcessor);
				}
			}.runTaskAsynchronously(MonthlyCrate.getInstance());
		}
	}

	private void processPlayer(Player player) {
		if (player == null || !player.isOnline())
			return;

		// A player already recorded gets sendAllPackets without the flag; a new player gets it
		// with true and is then recorded. In both cases a hologram marked for destruction sends
		// its destroy packet instead.
		if (shownToPlayers.contains(player)) {
			getAllHolograms().forEach(holo -> {
				if (holo.isTimeToDestroy()) {
					handler.sendPacket(player, holo.getDestroyPacket());
				} else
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
	}

	private void removeOfflinePlayers(CopyOnWriteArrayList<Player> shownToPlayers, List<Player> near,
			List<Object> packetsToDestroy, Set<OfflinePlayer> playersToRemove) {
		new BukkitRunnable() {

			@Override
			public void run() {
				// Picks players from the snapshot who are still online but no longer in near. They
				// get destroy packets and are dropped from the live set, so a player who returns
				// is handled as new again.
				shownToPlayers.stream().filter(player -> !near.contains(player) && player != null && player.isOnline()).forEach(player -> {
					packetsToDestroy.forEach(packet -> handler.sendPacket(player, packet));
					playersToRemove.add(player);
					ContrabandAnimationReward.this.shownToPlayers.remove(player);
				});
			}
		}.runTaskAsynchronously(MonthlyCrate.getInstance());
	}

	public List<Object> getDestroyPackets() {
		List<Object> packets = new ArrayList<>();
		if (holo != null)
			packets.add(holo.getDestroyPacket());
		return packets;
	}

	public List<PacketHologram> getAllHolograms() {
		return Collections.singletonList(holo);
	}

	/**
	 * Returns no one in individual mode, because sendPackets adds the opener on its own. Otherwise
	 * it keeps players in the same world whose squared distance is below howFarShown and, unless
	 * visibility is All, above the squared proximity. With a shown range of 50 and a proximity of
	 * 5, a player 10 blocks away (100) is kept and one 3 blocks away (9) is not.
	 */
	public Set<Player> getNearbyEntities() {
		if (individual)
			return new HashSet<>();

		Set<Player> entities = new HashSet<>();

		for (Player p : Bukkit.getOnlinePlayers()) {
			if (p.getLocation().getWorld() != middle.getWorld()) {
				continue;
			}

			double distance = middle.distanceSquared(p.getLocation());
			if (distance < howFarShown && (distance > proximityDistance || all)) {
				entities.add(p);
			}
		}

		return entities;
	}

	/**
	 * Uses the same world and individual rules as getNearbyEntities but has no proximity
	 * exclusion.
	 */
	public Set<Player> getNearbyEntitiesSounds() {
		if (individual)
			return new HashSet<>();

		Set<Player> entities = new HashSet<>();

		for (Player p : Bukkit.getOnlinePlayers()) {
			if (p.getLocation().getWorld() != middle.getWorld()) {
				continue;
			}

			double distance = middle.distanceSquared(p.getLocation());
			// soundHearingDistance is squared to match the squared distance, so it works as a
			// radius in blocks.
			if (distance < (double) soundHearingDistance * soundHearingDistance) {
				entities.add(p);
			}
		}

		return entities;
	}
}

/*
 * Shrinks away the names of the cosmic animation's reward holograms and then removes them, running
 * as a repeating Bukkit task. Every third run, each name loses a visible character from each end
 * while its leading color codes are kept, and a hologram with too little text left is marked for
 * destruction. In packet mode the names live on PacketHologram objects and updates reach players
 * through sendPackets, which works in async batches; otherwise real armor stands are renamed and
 * removed on the main thread. The shared RepeatingTaskHelper supplies the tick counter, the task
 * id and the set of players already sent the holograms, and the task cancels itself once both
 * lists are empty.
 */
package me.PM2.AdvancedCrates.animations.cosmic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import me.PM2.AdvancedCrates.ArmorStands;
import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class CosmicAnimationHologramRemove extends BukkitRunnable {

	RepeatingTaskHelper taskhelper;
	List<PacketHologram> stands; //Packet holograms
	List<ArmorStands> standsReal; //Real armor stands

	String text; //Hologram Name
	String coloring = "";

	INMSHandler handler;
	Location targetLoc; //Center location
	/**
	 * Squared radius, compared against distanceSquared, so 30 blocks is stored as 900.
	 */
	int howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets; //Packets shown in this distance
	/**
	 * Also squared; the constructor replaces this with the crate's proximity squared.
	 */
	int proximityDistance = 7; //Not show within this
	Player pl;
	/**
	 * This set is shared with the task helper, so whoever was already sent the holograms is seen
	 * across runs.
	 */
	Set<Player> shownToPlayers;
	/**
	 * "Individual" and "Opener" show the holograms only to the opener; "All" also includes players
	 * inside the proximity radius.
	 */
	boolean individual = false, all = false;

	/**
	 * timeToSkip flips on each sendPackets call, so packets actually go out every second call.
	 */
	boolean timeToSkip = false, playPackets = true;

	public CosmicAnimationHologramRemove(RepeatingTaskHelper taskhelper, List<PacketHologram> stands, INMSHandler handler, Location targetLoc, Player pl, Crate crate, boolean playPackets, List<ArmorStands> standsReal) {
		this.taskhelper = taskhelper;
		// The list is copied into a CopyOnWriteArrayList so async batches can iterate it while
		// stands.removeAll runs; a null list becomes empty.
		this.stands = stands == null ? new CopyOnWriteArrayList<>() : new CopyOnWriteArrayList<>(stands);
		this.playPackets = playPackets;
		this.handler = handler;
		this.targetLoc = targetLoc;
		this.standsReal = standsReal;
		shownToPlayers = taskhelper.getShownToPlayers();
		this.pl = pl;

		individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
		all = crate.getVisibilityOption().equalsIgnoreCase("All");
		if(playPackets)
			sendPackets();

		howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
		proximityDistance = crate.getProximity() * crate.getProximity();
	}

	@Override
	public void run() {
		// Shrinking happens when the helper's counter is divisible by 3, while packets are sent on
		// every run below.
		if (taskhelper.getCounter() % 3 == 0) {
			//The remove effect happens every third run

			if(playPackets) {
				//Removes a character if possible or marks the hologram to be removed later, while
				//handling color codes.
				for(PacketHologram currentPacket : stands) {
					if(currentPacket.getName() == null || currentPacket.getName().length() == 0) {
						currentPacket.setTimeToDestroy(true);
						currentPacket.createDestroyPacket();
						continue;
					}
					text = currentPacket.getName();
					// Any U+FFFD replacement characters become '&', so the color-code checks below
					// see a single marker character.
					text = text.replaceAll("\ufffd", "&");

					if (text.length() <= 1) {
						currentPacket.setTimeToDestroy(true);
						currentPacket.createDestroyPacket();

					} else if (text.length() == 2) {

						// A two-character name that ends in '&' holds only a dangling code marker,
						// so the hologram is destroyed.
						if ((text.charAt(text.length() - 1) + "").equals("&")) {
							currentPacket.setTimeToDestroy(true);
							currentPacket.createDestroyPacket();

						} else {
							currentPacket.setCustomName(Common.colorize(text.substring(0, text.length() - 1)));
							currentPacket.createMetadataPacket();
						}

					} else {
						// Collects up to four leading two-character color codes, for example
						// "&l&aGift" gives the prefix "&l&a".
						coloring = "";
						if ((text.charAt(0) + "").equals("&")) {
							coloring = text.charAt(0) + "" + text.charAt(1);
							if(text.length() >= 4 && (text.charAt(2) + "").equals("&")) {
								coloring = text.substring(0, 4);
								if(text.length() >= 6 && (text.charAt(4) + "").equals("&")) {
									coloring = text.substring(0, 6);
									if(text.length() >= 8 && (text.charAt(6) + "").equals("&")) {
										coloring = text.substring(0, 8);
									}
								}
							}

						}

						// When at most one visible character follows the prefix, nothing is left
						// to shrink, so the hologram is destroyed.
						if(text.length() - coloring.length() <= 1) {
							currentPacket.setTimeToDestroy(true);
							currentPacket.createDestroyPacket();

						} else if(text.length() - coloring.length() == 2) {
							currentPacket.setCustomName(Common.colorize(coloring + text.substring(0, text.length() - 1)));
							currentPacket.createMetadataPacket();

						} else {
							// Example "&aHello": the prefix is "&a", removing it leaves "Hello",
							// dropping the first char gives "ello", dropping the last gives "ell",
							// and the new name is "&aell". The name shrinks from both ends.
							text = text.substring(coloring.length(), text.length());
							text = text.substring(1);
							if (text.length() >= 3) {
								// A color code sitting just before the last character is removed
								// whole rather than split.
								if ((text.charAt(text.length() - 2) + "").equals("&")) {
									text = text.substring(0, text.length() - 2);
								}
							}
							if (text.length() >= 2)
								text = text.substring(0, text.length() - 1);
							// A trailing '&' would start a code with nothing after it, so it is
							// dropped.
							if ((text.charAt(text.length() - 1) + "").equals("&")) {
								text = text.substring(0, text.length() - 1);
							}
							currentPacket.setCustomName(Common.colorize(coloring + text));
							currentPacket.createMetadataPacket();
							coloring = "";
						}
					}
				}
			} else {
				//Works the same as above for real armor stands, without any packets.

				for(ArmorStands currentPacket : standsReal) {
					// Entries whose stand is gone are skipped.
					if(currentPacket == null || currentPacket.getStand() == null) continue;
					if(currentPacket.getStand().getCustomName() == null || currentPacket.getStand().getCustomName().length() == 0) {
						// Entity removal goes through runTask, so it happens on the server's main
						// thread.
						new BukkitRunnable() {
							@Override
							public void run() {
								currentPacket.getStand().remove();
								currentPacket.clear();
							}
						}.runTask(MonthlyCrate.getInstance());
						continue;
					}
					text = currentPacket.getStand().getCustomName();
					text = text.replaceAll("\ufffd", "&");

					if (text.length() <= 1) {
						new BukkitRunnable() {
							@Override
							public void run() {
								currentPacket.getStand().remove();
								currentPacket.clear();
							}
						}.runTask(MonthlyCrate.getInstance());

					} else if (text.length() == 2) {

						if ((text.charAt(text.length() - 1) + "").equals("&")) {
							new BukkitRunnable() {
								@Override
								public void run() {
									currentPacket.getStand().remove();
									currentPacket.clear();
								}
							}.runTask(MonthlyCrate.getInstance());

						} else {
							currentPacket.getStand().setCustomName(Common.colorize(text.substring(0, text.length() - 1)));
						}

					} else {
						coloring = "";
						if ((text.charAt(0) + "").equals("&")) {
							coloring = text.charAt(0) + "" + text.charAt(1);
							if(text.length() >= 4 && (text.charAt(2) + "").equals("&")) {
								coloring = text.substring(0, 4);
								if(text.length() >= 6 && (text.charAt(4) + "").equals("&")) {
									coloring = text.substring(0, 6);
									if(text.length() >= 8 && (text.charAt(6) + "").equals("&")) {
										coloring = text.substring(0, 8);
									}
								}
							}

						}

						if(text.length() - coloring.length() <= 1) {
							new BukkitRunnable() {
								@Override
								public void run() {
									currentPacket.getStand().remove();
									currentPacket.clear();
								}
							}.runTask(MonthlyCrate.getInstance());

						} else if(text.length() - coloring.length() == 2) {
							currentPacket.getStand().setCustomName(Common.colorize(coloring + text.substring(0, text.length() - 1)));

						} else {
							text = text.substring(coloring.length(), text.length());
							text = text.substring(1);
							if (text.length() >= 3) {
								if ((text.charAt(text.length() - 2) + "").equals("&")) {
									text = text.substring(0, text.length() - 2);
								}
							}
							if (text.length() >= 2)
								text = text.substring(0, text.length() - 1);
							if ((text.charAt(text.length() - 1) + "").equals("&")) {
								text = text.substring(0, text.length() - 1);
							}
							currentPacket.getStand().setCustomName(Common.colorize(coloring + text));
							coloring = "";
						}

					}
				}
			}
		}

		if(playPackets)
			sendPackets();

		// Cancels only when neither list holds anything; destroyed packet holograms leave stands
		// only through removeAll in sendPackets.
		if(((stands == null || stands.isEmpty()) && (standsReal == null || standsReal.isEmpty()))) {
			if (taskhelper != null)
				Bukkit.getScheduler().cancelTask(taskhelper.getTaskID());
		}

		assert taskhelper != null;
		taskhelper.increment();
	}

	//Sends the hologram updates or destroy packets per player
	public void sendPackets() {

		// Every other call returns at once, halving the packet rate.
		if (timeToSkip) {
			timeToSkip = false;
			return;
		}

		timeToSkip = true;

		// Recipients are the nearby players plus the opener, if online.
		List<Player> pls = new CopyOnWriteArrayList<>(getNearbyEntities());
		if(pl != null && pl.isOnline()) pls.add(pl);
		Set<PacketHologram> tasksRan = ConcurrentHashMap.newKeySet();
		// Counts down once per processed player; the last one removes from stands every hologram
		// whose destroy packet went out.
		AtomicInteger remaining = new AtomicInteger(pls.size());

		// Players are handled in async batches of 10; stands.removeAll runs once the last
		// player has been processed.
		processPlayersInBatches(pls, 10, player -> {
			processPlayer(player, tasksRan);
			if (remaining.decrementAndGet() == 0)
				stands.removeAll(tasksRan);
		});

		// Destroy packets are built now from the current stands, before the async batches remove
		// anything.
		List<Object> preDestroy = getDestroyPackets();
		Set<OfflinePlayer> toRemove = new HashSet<>();
		// Players who were shown the holograms but are online and no longer among the recipients
		// get the destroy packets, and they are collected into toRemove.
		removeOfflinePlayers(shownToPlayers, pls, preDestroy, toRemove);
		shownToPlayers.removeAll(toRemove);
	}

	private void processPlayersInBatches(List<Player> pls, int batchSize, Consumer<Player> playerProcess) {
		for (int i = 0; i < pls.size(); i += batchSize) {
			// Each batch is copied, so its async task does not depend on pls staying unchanged.
			List<Player> batch = new ArrayList<>(pls.subList(i, Math.min(i + batchSize, pls.size())));
			new BukkitRunnable() {
				@Override
				public void run() {
					batch.forEach(playerProcess);
				}
			}.runTaskAsynchronously(MonthlyCrate.getInstance());
		}
	}

	private void processPlayer(Player player, Set<PacketHologram> tasksRan) {
		if(player == null || !player.isOnline()) return;
		// Players already in shownToPlayers get the one-argument send; new viewers get the
		// two-argument form and are then recorded.
		if(shownToPlayers.contains(player)) {
			stands.forEach(currentPacket -> {
				if(currentPacket.isTimeToDestroy()) {
					handler.sendPacket(player, currentPacket.getDestroyPacket());
					tasksRan.add(currentPacket);
				} else {
					currentPacket.sendAllPackets(player);
				}
			});
		} else {
			stands.forEach(currentPacket -> {
				if(currentPacket.isTimeToDestroy()) {
					handler.sendPacket(player, currentPacket.getDestroyPacket());
					tasksRan.add(currentPacket);
				} else {
					currentPacket.sendAllPackets(player, true);
				}
			});
			shownToPlayers.add(player);
		}
	}

	private void removeOfflinePlayers(Set<Player> shownToPlayers, List<Player> pls, List<Object> preDestroy, Set<OfflinePlayer> toRemove) {
		new BukkitRunnable() {
			@Override
			public void run() {
				shownToPlayers.stream()
						.filter(shown -> !pls.contains(shown) && shown != null && shown.isOnline())
						.forEach(shown -> {
							preDestroy.forEach(o -> handler.sendPacket(shown, o));
							toRemove.add(shown);
						});
			}
		}.runTaskAsynchronously(MonthlyCrate.getInstance());
	}

	public List<Object> getDestroyPackets() {
		List<Object> objects = new ArrayList<>();
		stands.forEach(stand -> objects.add(stand.getDestroyPacket()));
		return objects;
	}

    public Set<Player> getNearbyEntities() {
		// In individual mode nobody nearby is added; only the opener, added in sendPackets,
		// receives packets.
		if(individual) return new HashSet<>();

		Set<Player> result = new HashSet<>();
		for(Player pl : Bukkit.getOnlinePlayers()) {
			if(pl.getLocation().getWorld() != targetLoc.getWorld()) continue;
			double distance = targetLoc.distanceSquared(pl.getLocation());
			// A player in the same world is included only within the show radius and outside the
			// proximity radius, unless the mode is "All". For example, with a proximity of 3 (9
			// squared), a player at distance 2 (4 squared) is left out.
			if(distance < howFarShown) {
				if(distance > proximityDistance || all)
				    result.add(pl);
			}
		}
		return result;
    }

}

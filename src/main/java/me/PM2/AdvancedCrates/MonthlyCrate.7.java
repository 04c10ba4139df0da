package me.PM2.AdvancedCrates;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.cratesHandler.CrateHandler;
import me.PM2.AdvancedCrates.cratesHandler.Pouch;
import me.PM2.AdvancedCrates.cratesHandler.PouchHandler;
import me.PM2.AdvancedCrates.locationHandler.LocationHandler;
import me.PM2.AdvancedCrates.particles.ParticleData;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.playerHandler.PlayerDataManager;
import me.PM2.AdvancedCrates.previeweditor.RewardPreviewDroppedItem;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plugin entry class. Static fields hold shared state that the periodic update methods read and
 * change.
 */
public class MonthlyCrate extends JavaPlugin{
	public static List<String> CrateNames = new ArrayList<String>();
	public static List<Location> PouchLocations = new ArrayList<Location>();
	public static boolean lightningSilent = false;
	/**
	 * Used as the half-extent of the box in which players receive packets.
	 */
	public static int howFarShownPackets = 50;
	private INMSHandler handler;

	/**
	 * Locations whose block state is refreshed once no opening is in progress there.
	 */
	public static Set<Location> updateCrateBlocks = new HashSet<Location>();
	public BukkitTask giveOutRewards;
	public static HashMap<String, Object> defaultConfig = new HashMap<String, Object>();

	private static CrateHandler crateHandler;
	private static PouchHandler pouchHandler;
	private static LocationHandler locationHandler;

	private PlayerDataManager playerDataManager = new PlayerDataManager();

	/**
	 * Returns true when the location lies within Pouch_Radius of any pouch location in the same
	 * world. It returns false for an empty list or when an exception occurs inside the loop.
	 */
	public static boolean GetPouchRadius(Location location) {
		double amount = (double) defaultConfig.get("Pouch_Radius");

		boolean result = false;
		try {

			for (int i = 0; i < PouchLocations.size(); i++) {
				if (location.getWorld().equals(PouchLocations.get(i).getWorld())) {

					// Location.distance throws for locations in different worlds, so the world
					// check must come first. The bound is strict: at exactly Pouch_Radius the
					// location is outside.
					if (location.distance(PouchLocations.get(i)) < amount) {
						result = true;
						break;
					}

				}
			}
		} catch (Exception e) {}

		return result;
	}

	/**
	 * This returns `steps` points from l1 toward l2. The list includes l1 but not l2. For example,
	 * x from 0 to 10 in 5 steps gives 0, 2, 4, 6, 8. A steps value of 0 or less gives an empty
	 * list.
	 */
	public static List<Location> getLocationsToBlock(Location l1, Location l2, int steps) {

	    List<Location> lines = new ArrayList<>();

	    for (int i = 0; i < steps; i++) {

	    	// The increment is computed in doubles, so fractional positions are kept.
	    	double x = l1.getX() + (((l2.getX() - l1.getX())/steps) * i);
	    	double y = l1.getY() + (((l2.getY() - l1.getY())/steps) * i);
	    	double z = l1.getZ() + (((l2.getZ() - l1.getZ())/steps) * i);

	    	Location location = new Location(l1.getWorld(), x, y, z);

	        lines.add(location);
	    }

	    return lines;
	}

	public static boolean existsNotCaseSensitive(String crateName) {
		boolean result = false;

		for (Crate crate :crateHandler.getCratesSet()) {
			// The name match ignores case.
			if (crate.getName().equalsIgnoreCase(crateName)) {
				result = true;
				break;
			}
		}

		return result;
	}

	public static boolean isLightningSilent() {
		return lightningSilent;
	}

	public static LocationHandler getLocationHandler() {
		return locationHandler;
	}

	public static void setLocationHandler(LocationHandler locationHandler) {
		MonthlyCrate.locationHandler = locationHandler;
	}

	public void updateCrateParticles() {

		// The animation advances once per particle, so every placed location shows the same frame.
		crateHandler.getCratesSet().forEach(crate->{
			synchronized (crate) {
				for (ParticleData particleData : crate.getCrateParticles().getParticles()) {
					if (!particleData.isHasAnimation()) continue;
					particleData.getParticleAnimationEffect().update();
					for (Location location : crate.getPlacedLocations()) {
						synchronized (location) {
							particleData.getParticleAnimationEffect()
									.display(location);
						}
					}
				}
			}
		});

	}


		public void giveOutRewards() {

			Set<GiveOutRewards> rewardsToGiveOut = new HashSet<>();
			Set<String> crateIDsGivenOut = new HashSet<>();

			// process crate rewards
			processRewards(crateHandler.getCratesSet(), rewardsToGiveOut, crateIDsGivenOut);

			// process pouch rewards
			processRewards(pouchHandler.getPouchSet(), rewardsToGiveOut, crateIDsGivenOut);

			// distribute rewards
			distributeRewards(rewardsToGiveOut, crateIDsGivenOut);

			// cleanup logic
			cleanUpExpiredRewards(rewardsToGiveOut, crateIDsGivenOut);
		}

		private void processRewards(Set<?> objects, Set<GiveOutRewards> rewardsToGiveOut, Set<String> crateIDsGivenOut) {
			synchronized (objects) {
				// Only Crate elements are read. Elements of any other type contribute nothing.
				for (Object object : objects) {
					List<GiveOutRewards> rewards = new ArrayList<>();

					if (object instanceof Crate) {
						rewards.addAll(new ArrayList<>(((Crate) object).getRewardsGiveQueue().values()));

						for (GiveOutRewards rewardObj : rewards) {
							try {
								// A reward that throws here is skipped for this pass only.
								if (rewardObj.wasGivenOut()) {
									crateIDsGivenOut.add(rewardObj.getCrateOpeningID());
								} else {
									rewardsToGiveOut.add(rewardObj);
								}
							} catch (Exception ignored) {
							}
						}
					}
				}
			}
		}

		private void distributeRewards(Set<GiveOutRewards> rewardsToGiveOut, Set<String> crateIDsGivenOut) {
			for (GiveOutRewards rewardObj : rewardsToGiveOut) {
				rewardObj.setWasGivenOut(true);

				// The reward is marked as given before any handout, so it is never handed out
				// again by a later pass. Opening IDs already recorded as given out are skipped
				// here.
				if (!crateIDsGivenOut.contains(rewardObj.getCrateOpeningID().toLowerCase())) {
					if (rewardObj.getPouch() != null) {
						executePouchCommands(rewardObj);
					} else {
						giveOutCrateRewards(rewardObj);
					}
				}
			}
		}

		private void executePouchCommands(GiveOutRewards rewardObj) {
			for (String command : rewardObj.getCommands()) {
				String processedCommand;

				// A random number of 0 means no {random_number} substitution, so that placeholder
				// stays in the command text. When the value is not a double, it is truncated
				// toward zero, so 12.7 becomes "12".
				if (rewardObj.getRandomNumber() != 0) {
					processedCommand = command.replaceAll("%player%", rewardObj.getPlayer().getName())
							.replaceAll("%player_name%", rewardObj.getPlayer().getName())
							.replaceAll("\\{player_name\\}", rewardObj.getPlayer().getName())
							.replaceAll("\\{random_number\\}", rewardObj.getPouch().isRandomNumberDoubleValue()
									? Double.toString(rewardObj.getRandomNumber())
									: Long.toString((long) rewardObj.getRandomNumber()));

					// Commands run as the console sender, not as the player.
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
				} else {
					processedCommand = command.replaceAll("%player%", rewardObj.getPlayer().getName())
							.replaceAll("%player_name%", rewardObj.getPlayer().getName())
							.replaceAll("\\{player_name\\}", rewardObj.getPlayer().getName());

					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
				}
			}
		}

		public void giveOutCrateRewards(GiveOutRewards rewardObj) {
			// The number of rewards handed out is the prize size for the "Round2" animation and
			// the crate size otherwise, plus one when the crate has best prizes. For example, size
			// 3 with best prizes gives 4, so a list of 6 rewards hands out only the first 4.
			int rewardsSize = rewardObj.getCrate().getAnimation().equalsIgnoreCase("Round2")
					? rewardObj.getCrate().getPrizeSize()
					: rewardObj.getCrate().getSize();

			rewardsSize += rewardObj.getCrate().hasBestPrizes() ? 1 : 0;

			if (rewardsSize < rewardObj.getRewards().size()) {
				for (int j = 0; j < rewardsSize; j++) {
					if (rewardObj.getRewards().isEmpty()) {
						rewardObj.getReward().giveReward(rewardObj.getPlayer(), rewardObj.getCrate(), rewardObj.getRandomNumber());
					} else {
						rewardObj.getRewards().get(j).giveReward(
								rewardObj.getPlayer(),
								rewardObj.getCrate(),
								rewardObj.getRandomNumberValues().containsKey(rewardObj.getRewards().get(j))
										? rewardObj.getRandomNumberValues().get(rewardObj.getRewards().get(j))
										: 0
						);
					}
				}
			} else {
				// An empty reward list means a single reward was rolled, and it uses the object's
				// own random number.
				if (rewardObj.getRewards().isEmpty()) {
					rewardObj.getReward().giveReward(rewardObj.getPlayer(), rewardObj.getCrate(), rewardObj.getRandomNumber());
				} else {
					for (Reward reward : rewardObj.getRewards()) {
						reward.giveReward(
								rewardObj.getPlayer(),
								rewardObj.getCrate(),
								rewardObj.getRandomNumberValues().containsKey(reward)
										? rewardObj.getRandomNumberValues().get(reward)
										: 0
						);
					}
				}
			}
		}

		private void cleanUpExpiredRewards(Set<GiveOutRewards> rewardsToGiveOut, Set<String> crateIDsGivenOut) {
			final long TWO_MINUTES_IN_MILLIS = 120000L;
			long currentTime = System.currentTimeMillis();

			Iterator<GiveOutRewards> iterator = rewardsToGiveOut.iterator();
			while (iterator.hasNext()) {
				GiveOutRewards reward = iterator.next();

				// Only rewards still pending in this pass are checked. The comparison is strict:
				// an age of exactly 120000 ms is kept, and 120001 ms is dropped from the crate's
				// queue by opening ID.
				if (currentTime - reward.getTimeRewardWasSet() > TWO_MINUTES_IN_MILLIS) {
					iterator.remove();

					synchronized (reward.getCrate().getRewardsGiveQueue()) {
						crateIDsGivenOut.remove(reward.getCrateOpeningID());
						reward.getCrate().getRewardsGiveQueue().remove(reward.getCrateOpeningID());
					}
				}
			}
		}

	public void updateCrateBlocks(){
			List<Location> locationsToRemove = new ArrayList<>();
			// This iterates over a copy because matching locations are removed from the static set
			// inside the loop.
			for (Location location : new ArrayList<>(updateCrateBlocks)) {
				boolean isBeingOpened = false;

				for (Crate crate : crateHandler.getCratesSet()) {
					if (crate.getPlacedLocations().contains(location)) {
						if (!crate.isCrateBeingOpenedAtLocation(location)) {
							// The block state is refreshed only when no opening is in progress at
							// that location.
							location.getBlock().getState().update(true, true);
							updateCrateBlocks.remove(location);
						} else {
							isBeingOpened = true;
						}
					}
				}

				// Locations that belong to no crate are dropped too. Only locations still being
				// opened stay for the next pass.
				if (!isBeingOpened) {
					locationsToRemove.add(location);
				}
			}

			updateCrateBlocks.removeAll(locationsToRemove);
		}
	public Collection<Entity> getNearbyEntities(Location location){
		Collection<Entity> rawNearByEntities = new ArrayList<Entity>();
		// Older server versions have no predicate overload of getNearbyEntities, so non-players
		// are removed by hand.
		if (Utils.isVersionOld()) {
			// keep only players, filtered by hand
			rawNearByEntities.addAll(location.getWorld().getNearbyEntities(location, howFarShownPackets, howFarShownPackets, howFarShownPackets));

			List<Entity> indexes = new ArrayList<Entity>();

			for(Entity entity : rawNearByEntities) {

				if(!(entity instanceof Player)) {
					indexes.add(entity);
				}
			}
			rawNearByEntities.removeAll(indexes);

		} else {
			rawNearByEntities.addAll(location.getWorld().getNearbyEntities(location, howFarShownPackets, howFarShownPackets, howFarShownPackets, entity -> entity.getType() == EntityType.PLAYER));

		}
			return rawNearByEntities;
	}
	public void sendAllPackets(){
		filterOutPacketsForPlayers(crateHandler.getCratesSet());
		filterOutPacketsForPlayers(pouchHandler.getPouchSet());

	}

	public void filterOutPacketsForPlayers(Set<?> set){
		HashMap<Player, List<Object>> packets = new HashMap<Player, List<Object>>();

		for (Object object : set){
			if (object instanceof Crate) {
				Map<Player, List<Object>> packetsTemp = new HashMap<Player, List<Object>>();
				// The pending packets are copied and the crate's map is cleared, so packets queued
				// after this point wait for the next call.
				packetsTemp.putAll(((Crate) object).getDeletePacketForPlayer());
				((Crate) object).getDeletePacketForPlayer().clear();
				// Packets from every crate and pouch are merged per player before any are sent.
				for (Player player: packetsTemp.keySet()){
					if (packets.containsKey(player)){
						packets.get(player).addAll(packetsTemp.get(player));
					}
					else{
						packets.put(player, packetsTemp.get(player));
					}
				}

			}else if (object instanceof Pouch){
				Map<Player, List<Object>> packetsTemp = new HashMap<Player, List<Object>>();
				packetsTemp.putAll(((Pouch) object).getDeletePacketForPlayer());
				((Pouch) object).getDeletePacketForPlayer().clear();
				for (Player player: packetsTemp.keySet()){
					if (packets.containsKey(player)){
						packets.get(player).addAll(packetsTemp.get(player));
					}
					else{
						packets.put(player, packetsTemp.get(player));
					}
				}
			}
		}
		for (Player player : packets.keySet()){
			for (Object packet : packets.get(player)){
				handler.sendPacket(player, packet);
			}
		}
	}

		public void updateCrateDroppedItemPreview() {
			for (Crate crate : crateHandler.getCratesSet()) {
				if (!crate.isRewardsPreviewItemSpinning()) continue;

				if (crate.getRewardPreviewItem() == null) crate.initializedRewardPreviewItem();
				RewardPreviewDroppedItem rewardPreviewItem = crate.getRewardPreviewItem();

				rewardPreviewItem.increment();

				for(Location crateLocation : crate.getPlacedLocations()) {
					rewardPreviewItem.updateItem(crateLocation);

					Collection<Entity> rawNearbyEntities = getNearbyEntities(crateLocation);

					List<Player> showPlayers = new ArrayList<>();
					List<Player> hidePlayers = new ArrayList<>();
					List<Player> updatePlayers = new ArrayList<>();

					List<UUID> blockPlayersFromShowing = new ArrayList<>();

					// Players who hid the hologram at this location are never shown the preview
					// here, and those who already see it get it hidden.
					for (UUID playerUUID : crate.getHiddenHologramsLocations().keySet()) {
						if (crate.getHiddenHologramsLocations().get(playerUUID).contains(crateLocation)) {
							blockPlayersFromShowing.add(playerUUID);
						}
					}

					List<Player> allNearbyPlayers = new ArrayList<>();

					for (Entity loopEntity : rawNearbyEntities) {
						// The cast relies on getNearbyEntities returning only players.
						if (loopEntity == null || !((OfflinePlayer) loopEntity).isOnline()) continue;

						Player player = (Player) loopEntity;

						allNearbyPlayers.add(player);

						if (rewardPreviewItem.getShownToPlayers().containsKey(crateLocation) && rewardPreviewItem.getShownToPlayers().get(crateLocation).contains(player)) {
							if (blockPlayersFromShowing.contains(player.getUniqueId())) {
								rewardPreviewItem.hideFromPlayer(player, crateLocation);
								hidePlayers.add(player);
							} else {
								updatePlayers.add(player);
							}
						} else {
							if (blockPlayersFromShowing.contains(player.getUniqueId())) continue;

							showPlayers.add(player);
							rewardPreviewItem.addShownToPlayer(crateLocation, player);
						}

					}

					// Players who saw the preview but are no longer nearby get it hidden and are
					// removed from the shown set.
					for (Iterator<Player> iterator = rewardPreviewItem.getShownToPlayers().get(crateLocation).iterator(); iterator.hasNext();) {

						Player player = iterator.next();
						if (!allNearbyPlayers.contains(player)) {

							rewardPreviewItem.hideFromPlayer(player, crateLocation);
							iterator.remove();
							hidePlayers.add(player);
							rewardPreviewItem.getDroppedItemsDestroyPackets().get(crateLocation).forEach(packet -> {
								handler.sendPacket(player, packet);
							});

						}
					}

					// The hologram packets are sent before the dropped-item spawn packets.
					for (Player showPlayer : showPlayers) {
						rewardPreviewItem.createHologram(crateLocation, showPlayer);
						rewardPreviewItem.getHologramShowPacket(crateLocation, showPlayer).forEach(packet -> {
							rewardPreviewItem.getHandler().sendPacket(showPlayer, packet);
						});

						rewardPreviewItem.getDroppedItemsSpawnPackets().get(crateLocation).forEach(packet -> {
							handler.sendPacket(showPlayer, packet);
						});
					}

					for (Player updatePlayer : updatePlayers) {
						rewardPreviewItem.updateHologram(crateLocation, updatePlayer);
						rewardPreviewItem.getHandler().sendPacket(updatePlayer, rewardPreviewItem.getHologramUpdatePacket(crateLocation, updatePlayer));
						handler.sendPacket(updatePlayer, rewardPreviewItem.getDroppedItemsNewMetaDataPackets().get(crateLocation));
					}

					for (Player hidePlayer : hidePlayers) {
						if (rewardPreviewItem.getHologramHidePacket(crateLocation, hidePlayer) != null) {
							rewardPreviewItem.getHandler().sendPacket(hidePlayer,
								rewardPreviewItem.getHologramHidePacket(crateLocation, hidePlayer)
							);
						}
						rewardPreviewItem.getDroppedItemsDestroyPackets().get(crateLocation).forEach(packet -> {
							handler.sendPacket(hidePlayer, packet);
						});
					}
				}

			}
		}

	public void clearCrateDroppedItemPreview() {
			for (Crate crate : crateHandler.getCratesSet()) {
				if (!crate.isRewardsPreviewItemSpinning()) continue;

				if (crate.getRewardPreviewItem() == null) crate.initializedRewardPreviewItem();
				RewardPreviewDroppedItem rewardPreviewItem = crate.getRewardPreviewItem();

				rewardPreviewItem.increment();

				for(Location crateLocation : crate.getPlacedLocations()) {

					// The destroy packet is built once, on demand, when an item exists but none is
					// cached.
					if (rewardPreviewItem.getDroppedItemsDestroyPackets().get(crateLocation) == null && rewardPreviewItem.getDroppedItems().get(crateLocation) != null) {
						List<Object> objs = new ArrayList<>();

						objs.add(handler.getItemDestroyPacket(rewardPreviewItem.getDroppedItems().get(crateLocation)));

						rewardPreviewItem.getDroppedItemsDestroyPackets().put(crateLocation, objs);
					}

					// Hide and destroy packets go to every online player, whatever their distance.
					Bukkit.getOnlinePlayers().forEach(onlinePlayer -> {
						if (rewardPreviewItem.getHologramHidePacket(crateLocation, onlinePlayer) != null) {
							rewardPreviewItem.getHandler().sendPacket(onlinePlayer,
									rewardPreviewItem.getHologramHidePacket(crateLocation, onlinePlayer)
							);
						}
                        if (rewardPreviewItem.getDroppedItemsDestroyPackets().get(crateLocation) != null) {
                            rewardPreviewItem.getDroppedItemsDestroyPackets().get(crateLocation).forEach(packet -> {
                                handler.sendPacket(onlinePlayer, packet);
                            });
                        } else if (rewardPreviewItem.getDroppedItems().get(crateLocation) != null) {
                            List<Object> objs = new ArrayList<>();

                            objs.add(handler.getItemDestroyPacket(rewardPreviewItem.getDroppedItems().get(crateLocation)));

                            rewardPreviewItem.getDroppedItemsDestroyPackets().put(crateLocation, objs);

                            handler.sendPacket(onlinePlayer, objs.get(0));
                        }
					});
				}

			}
		}

	public void updateKeyHolograms(){


		for (String crateName : CrateNames) {
			Crate crate = crateHandler.getCrate(crateName);

			if (crate == null) continue;

			List<Location> locations = crate.getPlacedLocations();
			if (locations != null && !locations.isEmpty()) {
				for (Location l : locations) {

					for (Player player : Bukkit.getOnlinePlayers()) {

						// A player in another world loses any holograms for this location.
						if (l.getWorld() != player.getWorld()) {
							if (crate.getHolograms(player.getUniqueId(), l) != null && !crate.getHolograms(player.getUniqueId(), l).isEmpty()){
								crate.getHolograms(player.getUniqueId(), l).forEach(hd -> {
									crate.getHandler().sendPacket(player, hd.getDestroyPacket());
								});
								crate.removeHologramLoc(player.getUniqueId(), l);
							}
							continue;
						}
						// A location hidden for this player has its holograms destroyed, unless it
						// is also marked to be unhidden.
						if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId())) {
							if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
								if (crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(l)
										&&
										!crate.getUnhideHologramLocations().get(player.getUniqueId()).contains(l)) {

									crate.getHolograms(player.getUniqueId(), l).forEach(hd -> {
										crate.getHandler().sendPacket(player, hd.getDestroyPacket());
									});
									crate.removeHologramLoc(player.getUniqueId(), l);
								}
							} else {
								if (crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(l)) {
									crate.getHolograms(player.getUniqueId(), l).forEach(hd -> {
										crate.getHandler().sendPacket(player, hd.getDestroyPacket());
									});
									crate.removeHologramLoc(player.getUniqueId(), l);
								}
							}
						}

						// This runs only after the world check above, so distance never compares
						// two worlds. Within 100 blocks, holograms are created or updated; beyond
						// it, they are destroyed.
						if (l.distance(player.getLocation()) < 100) {
							int amount = 0;
							PlayerData playerData = playerDataManager.getPlayerData(player.getUniqueId().toString());
							// A player with no stored data is treated as holding 0 keys.
							if (playerData != null) amount = playerData.getKeyAmount(crateName);

							// A location marked both hidden and to be unhidden gets its holograms
							// rebuilt if none exist, and then both marks are cleared.
							if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())
									&&
									crate.getUnhideHologramLocations().get(player.getUniqueId()).contains(l)
									&&
									crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(l)) {
								if (crate.getHolograms(player.getUniqueId(), l) == null || crate.getHolograms(player.getUniqueId(), l).isEmpty()) {
									List<PacketHologram> holograms = CustomHolgorams(l.clone().add(0, 1.75, 0), player, crateName, amount, handler);
									Collections.reverse(holograms);

									crate.setHolograms(player.getUniqueId(), holograms, l);
								}
								crate.getUnhideHologramLocations().get(player.getUniqueId()).remove(l);
								crate.getHiddenHologramsLocations().get(player.getUniqueId()).remove(l);
							} else {
								if (crate.getHolograms(player.getUniqueId(), l) != null && !crate.getHolograms(player.getUniqueId(), l).isEmpty()) {

									UpdateCustomVirtualKeys(l, player, crate, amount);
								} else {
									// No holograms exist yet, so they are created unless this
									// player has the location hidden.
									if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId())) {
										if (!crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(l)) {
											List<PacketHologram> holograms = CustomHolgorams(l.clone().add(0, 1.75, 0), player, crateName, amount, handler);
											Collections.reverse(holograms);
											crate.setHolograms(player.getUniqueId(), holograms, l);
										}

									} else {
										List<PacketHologram> holograms = CustomHolgorams(l.clone().add(0, 1.75, 0), player, crateName, amount, handler);
										Collections.reverse(holograms);
										crate.setHolograms(player.getUniqueId(), holograms, l);
									}

								}
							}
						} else {
							if (crate.getHolograms(player.getUniqueId(), l) != null && !crate.getHolograms(player.getUniqueId(), l).isEmpty()) {
								crate.getHolograms(player.getUniqueId(), l).forEach(hd -> {
									crate.getHandler().sendPacket(player, hd.getDestroyPacket());
								});
								crate.removeHologramLoc(player.getUniqueId(), l);
							}
						}
					}

				}


			}


		}
	}


}

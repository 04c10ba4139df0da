/*
 * Moves the winning stand of a round-style crate opening along a precomputed path, one point per
 * tick, then queues the reward and removes the stands. run reads and advances the counter kept in
 * the shared RepeatingTaskHelper, and after each step sendPackets sends hologram packets to nearby
 * players in asynchronous batches of ten. shownToPlayers is shared state that records who already
 * has spawn packets, so later calls send those players only updates or destroy packets. Visibility
 * follows the crate's option: Individual or Opener shows only the opener, and All ignores the
 * proximity radius.
 */
package me.PM2.AdvancedCrates.animations.round;

import com.cryptomorin.xseries.advancedcrates.XSound;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class Round2Ending extends BukkitRunnable {

	RepeatingTaskHelper taskhelper;
	Location toWhere;
	String crateName;
	List<PacketHologram> stands = null;
	PacketHologram stand = null;
	PacketHologram smallStand = null;
	List<Location> locations = new ArrayList<>();
	Player pl;
	Location standLoc;
	Crate crate;
	final ItemStack item;
	INMSHandler handler;
	double addY = 0;

	Float yaw = 0F;
			
	int whichStandHas;
	double smallStandY = 0.8;

	Location blockLoc;
	
	/**
	 * Replaced in the constructor by the squared packet range and compared with squared distances
	 * in getNearbyEntities.
	 */
	int howFarShown = 64;
	/**
	 * Squared crate proximity; players closer than this are skipped unless visibility is All.
	 */
	int proximityDistance;
	Set<Player> shownToPlayers;
	
	boolean individual = false;
	boolean all = false;
	int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);

	Reward reward;
	private String uniqueOpeningID;
	private double randomNumber = 1;

	public Round2Ending(RepeatingTaskHelper taskhelper, String crateName, Location toWhere, List<PacketHologram> stands, PacketHologram smallStand, Player pl, Reward reward, Crate crate, Location standLoc, INMSHandler handler, int whichStandHas, Location blockLoc, int howFarShowntoLeave, Set<Player> shownToPlayers, double randomNumber) {
		this.taskhelper = taskhelper;
		this.uniqueOpeningID = this.taskhelper.getUniqueOpeningID();
		this.toWhere = toWhere;
		this.randomNumber = randomNumber;
		this.crateName = crateName;
		this.stands = stands;
		this.smallStand = smallStand;
		this.reward = reward;
		this.pl = pl;
		this.item = reward.getReward();
		this.crate = crate;
		this.individual = (crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener")); 
		this.all = crate.getVisibilityOption().equalsIgnoreCase("All");
		// Both ranges are squared so they compare directly with distanceSquared: a packet range of
		// 64 gives 4096, and a proximity of 5 gives 25.
		this.howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
		this.proximityDistance = crate.getProximity() * crate.getProximity();
		this.standLoc = standLoc;
		this.handler = handler;
		this.whichStandHas = whichStandHas;
		// The moving stand is whichever stand holds a non-air item; if none does, Optional.get
		// throws NoSuchElementException and construction fails.
		this.stand = this.stands.stream().filter(holo -> holo.getItemInHand() != null && holo.getItemInHand().getType() != Material.AIR).findAny().get();
		this.blockLoc = blockLoc;
		this.shownToPlayers = shownToPlayers;

		// addY depends on the stand index: 0 gives -1.45, 1 gives -1.2 and any other value -0.46.
		// Half of it lowers the path's end point, and its negation lifts the small stand.
		if(whichStandHas == 0) {
			addY = -1.45;
		}else if(whichStandHas == 1) {
			addY = -1.2;
		}else {
			addY = -0.46;
		}
		
		yaw = stand.getLocation().getYaw();
		// Location.add changes toWhere in place, so the passed Location is lowered by addY/2 too;
		// the path is asked for with 21 points, and each gets the stand's yaw so the stand keeps
		// facing the same way.
		locations = MonthlyCrate.getLocationsToBlock(stand.getLocation(), toWhere.add(0, addY/2, 0), 21);
		for(Location location : locations) {
			location.setYaw(yaw);
		}
	}
	
	public Round2Ending(RepeatingTaskHelper taskhelper, String crateName, Location toWhere, List<PacketHologram> stands, PacketHologram smallStand, Player pl, Reward reward, Crate crate, Location standLoc, INMSHandler handler, int whichStandHas, double smallStandY, Location blockLoc, int howFarShowntoLeave, Set<Player> shownToPlayers, double randomNumber) {
		this(taskhelper, crateName, toWhere, stands, smallStand, pl, reward, crate, standLoc, handler, whichStandHas, blockLoc, howFarShowntoLeave, shownToPlayers, randomNumber);
		this.smallStandY = smallStandY;

		// Safety net: stop the task if it is still running after the delay
		new BukkitRunnable() {
			@Override
			public void run() {
				// After 4200 ticks, 210 seconds at 20 ticks per second, the helper's task is
				// cancelled unless clear has already set taskhelper to null.
				if(Round2Ending.this.taskhelper != null) {
					Bukkit.getScheduler().cancelTask(Round2Ending.this.taskhelper.getTaskID());
				}
			}
		}.runTaskLater(MonthlyCrate.getInstance(), 42 * 100);
		
	}
	
	@Override
	public void run() {
		// After 21 steps, with counter 0–20 indexing the path, the move ends: stop sounds play off
		// the main thread, the reward is queued under this opening's ID, every hologram gets a
		// destroy packet, and clear removes the entities and cancels the task.
		if(taskhelper.getCounter() >= 21) {
			
			new BukkitRunnable() {
				@Override
				public void run() {
					for(String str : MonthlyCrate.sounds.get("Round2_Animation_Sounds.On_Spinning_Stop")) {
						// Null or blank names in the configured sound list are skipped; each other
						// sound plays at standLoc for each player within hearing range.
						if(str == null || str.isEmpty()) continue;
						SoundData sound = new SoundData(XSound.matchXSound(str).get(), MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.On_Spinning_Stop_Volume"), MonthlyCrate.soundsVolumes.get("Round2_Animation_Sounds.On_Spinning_Stop_Pitch"));
						getNearbyEntitiesSounds().forEach(p -> sound.playTo(p, standLoc));
					}
				}
			}.runTaskAsynchronously(MonthlyCrate.getInstance());
			
			crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, pl, reward, randomNumber, System.currentTimeMillis(), crate));
			stands.forEach(hologram -> {
				hologram.createDestroyPacket();
				hologram.setTimeToDestroy(true);
			});
			
			smallStand.createDestroyPacket();
			smallStand.setTimeToDestroy(true);
			
			sendPackets();	
			clear();
			return;
		}
		
		// The stand and the small stand move to the same path point, the small one raised by -addY
		// + smallStandY; with stand 0 and the default 0.8 that is 2.25 blocks.
		stands.get(whichStandHas).teleport(locations.get(taskhelper.getCounter()));
		stands.get(whichStandHas).createTeleportPacket();
		smallStand.teleport(locations.get(taskhelper.getCounter()).clone().add(0, addY * -1 + smallStandY, 0));
		smallStand.createTeleportPacket();

		// The counter moves forward before packets go out, so the next tick reads the next path
		// point.
		taskhelper.increment();
		sendPackets();	
	}
	
	public void sendPackets() {
		// Receivers are the in-range players plus the opener, who is added while online whatever
		// the distance or visibility.
		List<Player> copy = new CopyOnWriteArrayList<>(getNearbyEntities());
		if(pl != null && pl.isOnline())copy.add(pl);

		// Each group of at most ten players gets its own asynchronous task; 25 players, for
		// example, give groups of 10, 10 and 5.
		List<List<Player>> list = partitionPlayers(new ArrayList<>(copy), 10);
		list.forEach(this::processPlayerSublist);

		Set<Player> shownToPly = new HashSet<>();
		
		// Online players who had seen the holograms but are no longer receivers leave
		// shownToPlayers, so they get full spawn packets again if they come back.
		shownToPlayers.stream()
		.filter(p -> p != null && p.isOnline())
		.filter(p -> !copy.contains(p))
		.forEach(shownToPly::add);
		
		shownToPlayers.removeAll(shownToPly);
	}


	private List<List<Player>> partitionPlayers(List<Player> playersList, int partitionSize) {
		// Ten or fewer players are returned whole as a single group.
		if(playersList.size() <= partitionSize) return Arrays.asList( playersList );
		return Lists.partition(playersList, partitionSize);
	}
	
	private void processPlayerSublist(List<Player> sublist) {
		new BukkitRunnable() {
			@Override
			public void run() {
				sublist.forEach(p -> {
					if(p != null && p.isOnline()) processPlayer(p);
				});
			}
		}.runTaskAsynchronously(MonthlyCrate.getInstance());
	}
	
	private void processPlayer(Player ply) {
		// A returning viewer gets destroy packets for flagged holograms and normal packets for the
		// rest; a new viewer gets only live holograms through sendAllPackets(ply, true) and is
		// then recorded.
		if(shownToPlayers.contains(ply)) {
			getAllHolograms().forEach(holo -> {
				if(holo.isTimeToDestroy()) {
					handler.sendPacket(ply, holo.getDestroyPacket());
				}else holo.sendAllPackets(ply);
			});
			
		}else {
			getAllHolograms().forEach(holo -> {
				if(!holo.isTimeToDestroy())holo.sendAllPackets( ply, true );
			});
			shownToPlayers.add(ply);
		}
	}
	
	public List<PacketHologram> getAllHolograms(){
		// A fresh list on each call: every stand, followed by the small stand.
		List<PacketHologram> toR = new ArrayList<>();
		toR.addAll(stands);
		toR.add(smallStand);
		return toR;
	}
	
	public Set<Player> getNearbyEntitiesSounds() {
		Set<Player> players = new HashSet<>();
		// Individual visibility returns no listeners, so nobody hears the stop sounds.
		if(individual) return players;
		
		Iterator<Player> entities =  (Iterator<Player>) Bukkit.getOnlinePlayers().iterator();
		while (entities.hasNext()) {
			Player entity = entities.next();
			// Worlds are compared first because Bukkit's distanceSquared throws for locations in
			// different worlds.
			if(entity.getLocation().getWorld() != blockLoc.getWorld()) continue;
			// Squared to compare against a squared distance, so the configured value is a
			// radius in blocks.
			if(!(blockLoc.distanceSquared( entity.getLocation() ) < (double) soundHearingDistance * soundHearingDistance)) continue;
			players.add(entity);
		}
		return players;
	}
	
	public void clear() {
		// Removes each hologram's living entity, then cancels the task once and sets taskhelper to
		// null, so a second call and the delayed safety net both skip the cancel.
		getAllHolograms().forEach(holo -> holo.getLivingEntity().remove());			
		if(taskhelper != null) {
			Bukkit.getScheduler().cancelTask(taskhelper.getTaskID());
			taskhelper = null;
		}
	}
	
	public Set<Player> getNearbyEntities() {
		Set<Player> players = new HashSet<>();
		
		if(individual) return players;
		
		Iterator<Player> entities = (Iterator<Player>) Bukkit.getOnlinePlayers().iterator();
		while (entities.hasNext()) {
			Player entity = entities.next();
			if(entity.getLocation().getWorld() != blockLoc.getWorld()) continue;
				
			double distance = blockLoc.distanceSquared( entity.getLocation() );
			// A player is kept if within packet range and either outside the proximity radius or
			// under All; with 4096 and 25, a player 3 blocks away (9) is kept only under All.
			if(distance < howFarShown && (distance > proximityDistance|| all)) players.add(entity);
		}
		return players;
	}
	
}

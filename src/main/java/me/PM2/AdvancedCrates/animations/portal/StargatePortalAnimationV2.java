/*
 * Plays a crate-opening animation in which a ring of packet holograms dials like a stargate, opens
 * an event horizon and then sends the crate's rewards down beams onto a circle of landing pads.
 * The constructor builds the ring, the chevrons, the dial symbols and a status hologram around a
 * point three blocks above the crate block. It then draws the rewards and starts run on an
 * asynchronous one-tick timer. Each run call acts on the shared tick counter, queues packets in
 * the inherited packet list, then sends and clears that list; cleanup ends the task from tick 250
 * on.
 */
package me.PM2.AdvancedCrates.animations.portal;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.List;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class StargatePortalAnimationV2 extends AnimationHandler {
	
	/**
	 * Each part of the gate has its own list so each stage can move or destroy just that part;
	 * every hologram is also added to the inherited animation hologram list, which cleanup walks.
	 */
	private List<PacketHologram> stargateRing = new ArrayList<>();
	private List<PacketHologram> chevrons = new ArrayList<>();
	private List<PacketHologram> dialSymbols = new ArrayList<>();
	private List<PacketHologram> eventHorizon = new ArrayList<>();
	private PacketHologram dialHome;
	/**
	 * Index of the next chevron to light, from 0 to 7; reaching 7 marks the dial as locked.
	 */
	private int activeChevron = 0;
	private boolean gateActive = false;
	/**
	 * Current dial angle in radians, subtracted from each symbol's base angle; it is snapped on
	 * each chevron tick and advanced by 0.1 on the other dial ticks.
	 */
	private double ringRotation = 0;
	private List<Location> symbolPositions = new ArrayList<>();
	
	public StargatePortalAnimationV2(RepeatingTaskHelper helper, Block block, Player owner, Crate crate, INMSHandler handler) {
		super(crate, handler, owner, helper);
		
		setBlock(block);
		// Centre of the gate, in the middle of the block and three blocks up; every gate, horizon
		// and reward position is an offset from it.
		setTargetLocation(block.getLocation().clone().add(0.5, 3, 0.5));
		
		// Create main stargate ring
		for(int i = 0; i < 24; i++) {
			// 24 iron blocks 15 degrees apart on a radius-3 circle in the X–Y plane, so the ring
			// stands upright with Z fixed.
			double angle = (i * Math.PI * 2 / 24);
			Location loc = getTargetLocation().clone().add(Math.cos(angle) * 3, Math.sin(angle) * 3, 0);
			PacketHologram holo = new PacketHologram("", loc, loc.getY(), handler);
			holo.createEquipmentPacketHelmet(new ItemStack(Material.IRON_BLOCK));
			stargateRing.add(holo);
			getAnimationHolograms().add(holo);
			// The first packets of each new hologram are gathered here and sent once at the end of
			// the constructor.
			getPackets().addAll(holo.getAllPackets(true));
		}
		
		// Create chevrons (7 glowing chevrons)
		for(int i = 0; i < 7; i++) {
			// Subtracting π/2 puts chevron 0 at the bottom of the circle (sin of -π/2 is -1), with
			// the other six 360/7 degrees apart at radius 3.5, just outside the ring.
			double angle = (i * Math.PI * 2 / 7) - Math.PI/2;
			Location loc = getTargetLocation().clone().add(Math.cos(angle) * 3.5, Math.sin(angle) * 3.5, 0);
			PacketHologram holo = new PacketHologram("§7▼", loc, loc.getY(), handler);
			holo.createEquipmentPacketHelmet(new ItemStack(Material.REDSTONE_BLOCK));
			chevrons.add(holo);
			getAnimationHolograms().add(holo);
			getPackets().addAll(holo.getAllPackets(true));
		}

		// Create dial symbols (12 symbols)
		String[] symbols = {"⊕", "◈", "◎", "⬢", "◇", "⬡", "◐", "◑", "◒", "◓", "⊗", "⊙"};
		for(int i = 0; i < 12; i++) {
			// Symbols sit at radius 2.5, inside the ring, at 30-degree steps; run recomputes these
			// same base angles when it turns them.
			double angle = (i * Math.PI * 2 / 12);
			Location loc = getTargetLocation().clone().add(Math.cos(angle) * 2.5, Math.sin(angle) * 2.5, 0);
			symbolPositions.add(loc.clone());
			PacketHologram holo = new PacketHologram("§b" + symbols[i], loc, loc.getY(), handler);
			dialSymbols.add(holo);
			getAnimationHolograms().add(holo);
			getPackets().addAll(holo.getAllPackets(true));
		}

		// The status hologram sits three blocks below the centre and three blocks forward along Z,
		// in front of the gate rather than in its plane.
		dialHome = new PacketHologram("§6§lDIALING...", getTargetLocation().clone().add(0, -3, 3), getTargetLocation().getY() - 3, handler);
		dialHome.createEquipmentPacketHelmet(new ItemStack(Material.BEACON));
		getAnimationHolograms().add(dialHome);
		getPackets().addAll(dialHome.getAllPackets(true));
		
		// Rewards are drawn once here, as many as crate.getSize(), and reused for the reveal at
		// tick 150.
		getRewards().addAll(getRandomRewards(crate.getSize()));

		// Starts with no delay and repeats every tick off the main thread; the task's ID is
		// recorded in the task helper.
		runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0L, 1L);
		getTaskHelper().setTaskID(super.getTaskId());
		// Sends the packets gathered above and empties the list, so run's first tick starts with
		// no leftovers.
		sendPackets();
		clearPackets();
	}
	
	/**
	 * Each tick runs one stage chosen by the counter: below 105 dialing, 105 gate opening, 106–149
	 * shimmer, 150 reveal, 151–249 no stage work, 250 and later cleanup. Every tick then
	 * increments the counter and flushes packets.
	 */
	@Override
	public void run() {
		// Main sequence: dial animation (0-105)
		if(getCounter() < 105) {
			// Light up chevrons one by one
			if(getCounter() % 15 == 0 && activeChevron < 7) {
				// Rotate the dial to align with the chevron that's lighting up
				ringRotation = (activeChevron + 3) * (Math.PI * 2 / 12);
				
				// Update positions of all symbols to show rotation
				for(int j = 0; j < dialSymbols.size(); j++) {
					// On chevron tick k the snap angle is (k+3)·30°; for example the first
					// chevron, at counter 0, sets 90°, so every symbol moves a quarter turn back
					// from its base angle.
					double baseAngle = (j * Math.PI * 2 / 12);
					double rotatedAngle = baseAngle - ringRotation;
					Location loc = getTargetLocation().clone().add(Math.cos(rotatedAngle) * 2.5, Math.sin(rotatedAngle) * 2.5, 0);
					dialSymbols.get(j).teleport(loc);
					dialSymbols.get(j).createTeleportPacket();
				}
				
				// Counters 0, 15, …, 90 give exactly seven chevron ticks, one per chevron, so
				// activeChevron is at most 6 when it indexes the list; the name and helmet changes
				// go out as metadata and equipment packets.
				PacketHologram chevron = chevrons.get(activeChevron);
				chevron.setCustomName("§a▼");
				chevron.createMetadataPacket();
				
				// Change block to glowing version
				chevron.createEquipmentPacketHelmet(new ItemStack(Material.EMERALD_BLOCK));
				
				// Particle effect
				sendParticlesAndEffects(chevron.getLocation(), Utils.isVersionOld() ?
						(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT") : null,
						Utils.isVersionOld() ? null :
						(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT"), 20);
				
				activeChevron++;
				
				// The seventh chevron lights at counter 90 and switches the status text to locked;
				// ticks 91–104 only keep the symbols turning.
				if(activeChevron == 7) {
					dialHome.setCustomName("§a§lCHEVRON 7 LOCKED!");
					dialHome.createMetadataPacket();
				}
			}
			
			// Gentle constant rotation for all dial symbols (not just chevrons)
			if(getCounter() % 15 != 0) {
				// Runs on the 14 ticks between chevron snaps, adding 1.4 radians before the next
				// snap overwrites the angle.
				ringRotation += 0.1; // Slow steady rotation
				
				// Update positions of all symbols to create rotation effect
				for(int j = 0; j < dialSymbols.size(); j++) {
					double baseAngle = (j * Math.PI * 2 / 12);
					double rotatedAngle = baseAngle - ringRotation;
					Location loc = getTargetLocation().clone().add(Math.cos(rotatedAngle) * 2.5, Math.sin(rotatedAngle) * 2.5, 0);
					dialSymbols.get(j).teleport(loc);
					dialSymbols.get(j).createTeleportPacket();
				}
			}
		}
		
		// Gate activation (before portal opens)
		else if(getCounter() == 105) {
			gateActive = true;
			dialHome.setCustomName("§b§lGATE ACTIVE!");
			dialHome.createMetadataPacket();
			
			// Create event horizon (shimmering water surface)
			for(int i = -2; i <= 2; i++) {
				for(int j = -2; j <= 2; j++) {
					// The 5×5 grid at half-block spacing keeps cells within radius 2.5 grid units
					// and drops only the four corners (√8 ≈ 2.83), giving 21 glass panes reaching
					// one block from the centre each way.
					if(Math.sqrt(i*i + j*j) <= 2.5) {
						Location loc = getTargetLocation().clone().add(i * 0.5, j * 0.5, 0);
						PacketHologram holo = new PacketHologram("", loc, loc.getY(), getHandler());
						holo.createEquipmentPacketHelmet(new ItemStack(Material.LIGHT_BLUE_STAINED_GLASS_PANE));
						eventHorizon.add(holo);
						getAnimationHolograms().add(holo);
						getPackets().addAll(holo.getAllPackets(true));
					}
				}
			}
			
			// Flash effect
			sendParticlesAndEffects(getTargetLocation(), Utils.isVersionOld() ? "WATER_SPLASH" : null,
					Utils.isVersionOld() ? null : "WATER_SPLASH", 200);
			// A lightning packet at the gate centre is queued with the splash particles as the
			// opening flash.
			getLightningPackets().add(getHandler().getLightningPacket(getTargetLocation()));
		}
		
		// Movement stage: swirling event horizon
		else if(getCounter() < 150) {
			// Create shimmering effect
			eventHorizon.forEach(holo -> {
				Location loc = holo.getLocation();
				// Each pane's Z becomes the centre's Z plus up to ±0.1, phased by its distance
				// from the centre, so the surface ripples outward over ticks 106–149.
				double offset = Math.sin(getCounter() * 0.2 + loc.distance(getTargetLocation())) * 0.1;
				loc.setZ(getTargetLocation().getZ() + offset);
				holo.teleport(loc);
				holo.createTeleportPacket();
			});
		}
		
		// Remove the gate and reveal the rewards
		else if(getCounter() == 150) {
			// The whole gate and the status hologram are flagged and given destroy packets before
			// the reward holograms are added.
			stargateRing.forEach(holo -> {
				holo.setTimeToDestroy(true);
				holo.createDestroyPacket();
			});
			chevrons.forEach(holo -> {
				holo.setTimeToDestroy(true);
				holo.createDestroyPacket();
			});
			dialSymbols.forEach(holo -> {
				holo.setTimeToDestroy(true);
				holo.createDestroyPacket();
			});
			eventHorizon.forEach(holo -> {
				holo.setTimeToDestroy(true);
				holo.createDestroyPacket();
			});
			dialHome.setTimeToDestroy(true);
			dialHome.createDestroyPacket();
			
			// Create transportation beams from portal to rewards
			for(int i = 0; i < getRewards().size(); i++) {
				Reward reward = getRewards().get(i);
				Location portalLoc = getTargetLocation();
				
				// Spread rewards evenly on a circle below the portal
				double angle = (Math.PI * 2 / getRewards().size()) * i;
				// Rewards get equal angles on a radius-3 horizontal circle two blocks below the
				// centre; with four rewards the offsets are (3,-2,0), (0,-2,3), (-3,-2,0) and
				// (0,-2,-3).
				Location rewardLoc = getTargetLocation().clone().add(Math.cos(angle) * 3, -2, Math.sin(angle) * 3);
				
				// Create transportation beam
				for(int j = 0; j < 10; j++) {
					// Ten beam segments sit at fractions 0 to 0.9 of the way from the centre to
					// the reward, so the first is at the gate centre and the last stops short of
					// the reward.
					Location beamLoc = portalLoc.clone().add(rewardLoc.clone().subtract(portalLoc).multiply(j / 10.0));
					PacketHologram beam = new PacketHologram("§b║", beamLoc, beamLoc.getY(), getHandler());
					getAnimationHolograms().add(beam);
					getPackets().addAll(beam.getAllPackets(true));
				}
				
				// Landing pad
				PacketHologram pad = new PacketHologram("", rewardLoc.clone().subtract(0, 0.3, 0), rewardLoc.getY() - 0.3, getHandler());
				pad.createEquipmentPacketHelmet(new ItemStack(Material.BEACON));
				getAnimationHolograms().add(pad);
				getPackets().addAll(pad.getAllPackets(true));
				
				// Teleport message
				PacketHologram msg = new PacketHologram("§b§lTRANSMISSION COMPLETE", rewardLoc.clone().add(0,1, 0), rewardLoc.getY() + 1, getHandler());
				getAnimationHolograms().add(msg);
				getPackets().addAll(msg.getAllPackets(true));
				
				// Reward name
				PacketHologram name = new PacketHologram("§3" + reward.getItemBuilder().getDisplayName(), rewardLoc, rewardLoc.getY(), getHandler());
				// The reward item is worn as equipment by the name hologram at the reward
				// position.
				name.createEquipmentPacket(reward.getReward());
				getAnimationHolograms().add(name);
				getPackets().addAll(name.getAllPackets(true));
			}
			// Final messages go out and the rewards are queued at the reveal, long before the
			// holograms are removed at tick 250.
			Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
			queueRewards();
		}
		
		// End
		else if(getCounter() >= 250) {
			// cleanup cancels the task, but the counter increment and packet flush below still run
			// for this tick.
			cleanup();
		}
		
		counterIncrement();
		// Update packets for the holograms returned by getAllHolograms are queued after this
		// tick's stage packets, then sent, and the list is cleared.
		getAllHolograms().forEach(holo -> getPackets().addAll(holo.getAllPackets(false)));
		sendPackets();
		clearPackets();
	}
	
	private void cleanup() {
		// Each animation hologram is flagged, given a destroy packet and has its entity removed;
		// the inherited destroy packets then go to every online player before the opening is
		// released and the task cancelled.
		getAnimationHolograms().forEach(holo -> {
			holo.setTimeToDestroy(true);
			holo.createDestroyPacket();
			holo.removeEntity();
		});
		
		getDestroyPackets().forEach(packet -> Bukkit.getOnlinePlayers().forEach(player -> getHandler().sendPacket(player, packet)));
		releaseOpening();
		cancel();
	}
}

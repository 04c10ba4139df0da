/*
 * Plays a packet-only crate opening in which helmet-wearing holograms form a rotating galaxy above
 * the crate, collapse into its core and burst into reward displays. The constructor builds every
 * body, draws the rewards and schedules run every tick off the main thread. run picks its phase
 * from the inherited counter: orbit while it is below 150, collapse from 150 to 199, the burst at
 * exactly 200, idle refreshes until 320, then teardown. Each body is kept in its own list and also
 * registered with the inherited hologram and packet buffers, which run fills, sends and clears on
 * every tick.
 */
package me.PM2.AdvancedCrates.animations.galaxy;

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

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Enhanced galaxy formation animation with nebula effects
 */
public class GalaxyFormationAnimationV2 extends AnimationHandler {
    
    /**
     * Nether-star hologram at the centre; it never moves and is destroyed at the burst.
     */
    private PacketHologram galacticCore;
    /**
     * Holds only the fifty scattered background stars. Spiral-arm stars live in their SpiralArm
     * lists, so the twinkling and the collapse pull below never touch them.
     */
    private List<PacketHologram> stars = new ArrayList<>();
    /**
     * Eight planets, orbited during the first phase and pulled inward during the collapse.
     */
    private List<PacketHologram> planets = new ArrayList<>();
    private List<SpiralArm> spiralArms = new ArrayList<>();
    /**
     * Shared angle in radians that drives both arms and planets; it grows 0.02 per orbit tick,
     * reaching about 3.0 by tick 150, then faster during the collapse.
     */
    private double galaxyRotation = 0;
    private boolean collapsing = false;
    
    /**
     * One arm of fifteen glowstone-dust stars. They are created on the centre and reach their
     * spiral positions at the first update, so the target location must be set before an arm is
     * built.
     */
    private class SpiralArm {
        List<PacketHologram> stars = new ArrayList<>();
        double armAngle;
        /**
         * Extra angle per block of distance; the collapse adds 0.05 per tick, so it climbs from
         * 0.2 to 2.7 over the 50 collapse ticks.
         */
        double armCurvature = 0.2;
        
        SpiralArm(double angle) {
            this.armAngle = angle;
            // Create stars along spiral arm
            for (int i = 0; i < 15; i++) {
                Location loc = getTargetLocation();
                PacketHologram star = new PacketHologram("", loc, loc.getY(), getHandler());
                star.createEquipmentPacketHelmet(new ItemStack(Material.GLOWSTONE_DUST));
                stars.add(star);
                getAnimationHolograms().add(star);
                // Spawn packets wait in the shared buffer until the next send.
                getPackets().addAll(star.getAllPackets(true));
            }
        }
        
        /**
         * Puts star i at radius (i+1)*0.3, from 0.3 to 4.5 blocks, and adds dist*curvature to its
         * angle so outer stars trail; e.g. star 14 at curvature 0.2 sits 0.9 rad past the arm's
         * base angle plus rotation. Height bobs within ±0.2 with a per-star phase.
         */
        void update(double rotation) {
            for (int i = 0; i < stars.size(); i++) {
                double dist = (i + 1) * 0.3;
                double angle = armAngle + rotation + dist * armCurvature;
                double x = Math.cos(angle) * dist;
                double z = Math.sin(angle) * dist;
                double y = Math.sin(rotation * 2 + i) * 0.2;
                
                Location loc = getTargetLocation().clone().add(x, y, z);
                stars.get(i).teleport(loc);
                stars.get(i).createTeleportPacket();
            }
        }
    }
    
    public GalaxyFormationAnimationV2(RepeatingTaskHelper taskType, Block block, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, taskType);
        
        setBlock(block);
        // Centre is three blocks above the block, in the middle of it horizontally; this must
        // precede the arm construction, which reads it.
        setTargetLocation(block.getLocation().clone().add(0.5, 3.0, 0.5));
        
        // Create galactic core
        galacticCore = new PacketHologram("", getTargetLocation(), getTargetLocation().getY(), handler);
        galacticCore.createEquipmentPacketHelmet(new ItemStack(Material.NETHER_STAR));
        getAnimationHolograms().add(galacticCore);
        getPackets().addAll(galacticCore.getAllPackets(true));
        
        // Create spiral arms
        for (int i = 0; i < 4; i++) {
            // Four arms at quarter turns: 0, π/2, π and 3π/2.
            spiralArms.add(new SpiralArm(Math.PI / 2 * i));
        }
        
        // Create scattered stars
        for (int i = 0; i < 50; i++) {
            // Offsets span ±5 blocks horizontally and ±1 vertically around the centre.
            Location loc = getTargetLocation().clone().add(
                (Math.random() - 0.5) * 10,
                (Math.random() - 0.5) * 2,
                (Math.random() - 0.5) * 10
            );
            PacketHologram star = new PacketHologram("", loc, loc.getY(), handler);
            star.createEquipmentPacketHelmet(new ItemStack(Material.END_ROD));
            stars.add(star);
            getAnimationHolograms().add(star);
            getPackets().addAll(star.getAllPackets(true));
        }
        
        // Create orbiting planets
        Material[] planetMaterials = {Material.MAGMA_BLOCK, Material.PACKED_ICE, Material.GRASS_BLOCK, 
                                     Material.SAND, Material.MYCELIUM};
        // Eight planets: the index modulo 5 cycles materials, so planets 5, 6 and 7 repeat magma,
        // packed ice and grass.
        for (int i = 0; i < planetMaterials.length + 3; i++) {
            Location loc = getTargetLocation();
            PacketHologram planet = new PacketHologram("", loc, loc.getY(), handler);
            planet.createEquipmentPacketHelmet(new ItemStack(planetMaterials[i % planetMaterials.length]));
            planets.add(planet);
            getAnimationHolograms().add(planet);
            getPackets().addAll(planet.getAllPackets(true));
        }
        
        // Reward count follows the crate size; they are drawn before the timer starts so the burst
        // can read them.
        getRewards().addAll(getRandomRewards(crate.getSize()));
        // Delay 0 and period 1, on a scheduler thread rather than the main thread.
        this.runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 1);
        // getTaskId is only valid once the runnable is scheduled, so this must follow the
        // scheduling call.
        getTaskHelper().setTaskID(super.getTaskId());
    }
    
    @Override
    public void run() {
        if (getCounter() < 150) {
            // Galaxy rotation
            galaxyRotation += 0.02;
            
            // Update spiral arms
            spiralArms.forEach(arm -> arm.update(galaxyRotation));
            
            // Orbit planets
            for (int i = 0; i < planets.size(); i++) {
                // Radii step by half a block, from 2 for planet 0 to 5.5 for planet 7.
                double orbitRadius = 2 + i * 0.5;
                // Angular speed is rotation*0.5/(i+1), so inner planets move faster: planet 0
                // turns 0.5 rad per radian of rotation, planet 7 only 0.0625. The second term
                // spreads the eight start angles π/4 apart.
                double orbitAngle = galaxyRotation * (0.05 / (i + 1)) * 10 + (2 * Math.PI / planets.size()) * i;
                double y = Math.sin(orbitAngle * 3) * 0.3;
                
                Location orbitLoc = getTargetLocation().clone().add(
                    Math.cos(orbitAngle) * orbitRadius,
                    y,
                    Math.sin(orbitAngle) * orbitRadius
                );
                
                planets.get(i).teleport(orbitLoc);
                planets.get(i).createTeleportPacket();
            }
            
            // Twinkling stars
            stars.forEach(star -> {
                // Each background star has a 2% chance per tick, about one of the fifty per tick,
                // to flash as a nether star; a separate delayed task resets it to an end rod two
                // ticks later.
                if (Math.random() < 0.02) {
                    star.createEquipmentPacketHelmet(new ItemStack(Material.NETHER_STAR));
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            star.createEquipmentPacketHelmet(new ItemStack(Material.END_ROD));
                        }
                    }.runTaskLater(MonthlyCrate.getInstance(), 2);
                }
            });
            
            // Cosmic dust particles
            if (getCounter() % 10 == 0) {
                Location dustLoc = getTargetLocation().clone().add(
                    (Math.random() - 0.5) * 5,
                    (Math.random() - 0.5) * 2,
                    (Math.random() - 0.5) * 5
                );
                sendParticlesAndEffects(dustLoc, 
                    Utils.isVersionOld() ? "SPELL_WITCH" : null, 
                    Utils.isVersionOld() ? null : "SPELL_WITCH", 5);
            }
            
            // Nebula effect at core
            if (getCounter() % 20 == 0) {
                sendParticlesAndEffects(getTargetLocation(),
                    Utils.isVersionOld() ? "PORTAL" : null,
                    Utils.isVersionOld() ? null : "PORTAL", 20);
            }
            
        } else if (getCounter() < 200) {
            // Collapse phase
            collapsing = true;
            // Runs from 0.0 at tick 150 to 0.98 at tick 199.
            double collapseProgress = (getCounter() - 150) / 50.0;
            
            // Pull everything toward center
            stars.forEach(star -> {
                Location current = star.getLocation();
                Location toCore = getTargetLocation().clone().subtract(current);
                toCore.multiply(collapseProgress * 0.1);
                star.teleport(current.add(toCore));
                star.createTeleportPacket();
            });
            
            planets.forEach(planet -> {
                Location current = planet.getLocation();
                Location toCore = getTargetLocation().clone().subtract(current);
                // Planets close at 1.5 times the stars' rate.
                toCore.multiply(collapseProgress * 0.15);
                planet.teleport(current.add(toCore));
                planet.createTeleportPacket();
            });
            
            // Spiral arms wrap tighter
            spiralArms.forEach(arm -> {
                // Arm stars are tightened and repositioned rather than pulled, since they are not
                // in the stars list.
                arm.armCurvature += 0.05;
                arm.update(galaxyRotation);
            });
            
            // Accelerating rotation
            galaxyRotation += 0.1 * collapseProgress;
            
        } else if (getCounter() == 200) {
            // Supernova explosion!
            sendParticlesAndEffects(getTargetLocation(),
                Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
                Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
            
            // Multiple lightning strikes
            for (int i = 0; i < 5; i++) {
                // Five lightning packets within ±2 blocks of the centre, at its height, queued in
                // the lightning buffer.
                Location strikeLoc = getTargetLocation().clone().add(
                    (Math.random() - 0.5) * 4,
                    0,
                    (Math.random() - 0.5) * 4
                );
                getLightningPackets().add(getHandler().getLightningPacket(strikeLoc));
            }
            
            // Destroy everything
            galacticCore.setTimeToDestroy(true);
            galacticCore.createDestroyPacket();
            stars.forEach(star -> {
                star.setTimeToDestroy(true);
                star.createDestroyPacket();
            });
            planets.forEach(planet -> {
                planet.setTimeToDestroy(true);
                planet.createDestroyPacket();
            });
            spiralArms.forEach(arm -> {
                arm.stars.forEach(star -> {
                    star.setTimeToDestroy(true);
                    star.createDestroyPacket();
                });
            });
            
            // Create reward stars
            for (int i = 0; i < getRewards().size(); i++) {
                Reward reward = (Reward) getRewards().get(i);
                // Rewards are spaced evenly round a 3-block circle; with 4 rewards the angles are
                // 0, π/2, π and 3π/2. Height uses sin of the index itself, so reward 1 sits about
                // 1.26 blocks up and reward 2 about 1.36.
                double angle = (2 * Math.PI / getRewards().size()) * i;
                
                // Trail from explosion to position
                Location startLoc = getTargetLocation();
                Location endLoc = getTargetLocation().clone().add(
                    Math.cos(angle) * 3,
                    Math.sin(i) * 1.5,
                    Math.sin(angle) * 3
                );
                
                // Create shooting star trail
                for (int j = 0; j < 10; j++) {
                    // Trail point j lies j/10 of the way out, so ten pearls run from the centre
                    // (j=0) to 90% of the path.
                    Location trailLoc = startLoc.clone().add(
                        endLoc.clone().subtract(startLoc).multiply(j / 10.0)
                    );
                    
                    PacketHologram trail = new PacketHologram("", trailLoc, trailLoc.getY(), getHandler());
                    trail.createEquipmentPacketHelmet(new ItemStack(Material.ENDER_PEARL));
                    getAnimationHolograms().add(trail);
                    getPackets().addAll(trail.getAllPackets(true));
                    
                    // Remove trail particle
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            trail.setTimeToDestroy(true);
                            trail.createDestroyPacket();
                        }
                    }.runTaskLater(MonthlyCrate.getInstance(), 20);
                }
                
                // Final reward position
                PacketHologram rewardStar = new PacketHologram(reward.getItemBuilder().getDisplayName(), 
                    endLoc, endLoc.getY(), getHandler());
                // Equipment here is the reward item itself, under a hologram named after it.
                rewardStar.createEquipmentPacket(reward.getReward());
                getPackets().addAll(rewardStar.getAllPackets(true));
                getAnimationHolograms().add(rewardStar);
                
                // Cosmic effect around reward
                PacketHologram cosmicEffect = new PacketHologram("", endLoc.clone().subtract(0, 0.5, 0), endLoc.getY() - 0.5, getHandler());
                cosmicEffect.createEquipmentPacketHelmet(new ItemStack(Material.PURPLE_STAINED_GLASS));
                getPackets().addAll(cosmicEffect.getAllPackets(true));
                getAnimationHolograms().add(cosmicEffect);
            }
            
            // Messages and reward queuing happen once, since this branch matches only tick 200.
            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            queueRewards();
            
        } else if (getCounter() >= 320) {
            // Ticks 201 to 319 match no branch and only resend hologram packets; from 320 the
            // animation tears down.
            cleanup();
        }
        
        counterIncrement();
        // Every hologram adds its per-tick packets (flag false, unlike the true used at creation);
        // the buffer is then sent and emptied so nothing is resent next tick.
        getAllHolograms().forEach(hologram -> getPackets().addAll(hologram.getAllPackets(false)));
        sendPackets();
        clearPackets();
    }
    
    /**
     * Destroys and removes each animation hologram, frees the crate for another opening, and stops
     * the timer.
     */
    private void cleanup() {
        getAnimationHolograms().forEach(hologram -> {
            hologram.setTimeToDestroy(true);
            hologram.createDestroyPacket();
            hologram.removeEntity();
        });
        releaseOpening();
        cancel();
    }
}

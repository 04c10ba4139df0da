package me.PM2.AdvancedCrates.animations.tsunami;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Tsunami animation - underwater themed version.
 * 
 * Features:
 * - 5-row wall of water rolling towards the crate
 * - Seafoam on the wave crest
 * - Rewards riding the wave and getting stuck in cobweb nets
 * - 3 dolphins jumping in front of the wave with splash effects
 * 
 * Timeline:
 * - t=0-120: Wave approaching, rewards stick to the cobwebs once the wave is close
 * - t=120: Wave cleared and final messages sent
 * - t=121-278: Rewards wiggle in their webs
 * - t=280: Cleanup
 */
public class OceanTsunamiAnimationV2 extends AnimationHandler {
    
    // Wave made of rows of stained glass holograms
    private List<List<PacketHologram>> waveRows = new ArrayList<>(); // 5 rows of 21 panels

    /**
     * Foam markers along the wave crest, repositioned every tick during the approach.
     */
    private List<PacketHologram> seafoam = new ArrayList<>();

    private List<PacketHologram> dolphins = new ArrayList<>();       // 3 dolphins
    
    // Cobweb nets and rewards
    private List<PacketHologram> cobwebNets = new ArrayList<>();
    private List<PacketHologram> floatingRewards = new ArrayList<>(); // Main rewards
    private Map<PacketHologram, Reward> rewardMap = new HashMap<>();
    /**
     * Each reward maps to the centre cobweb of its own nine-web group; a reward with no entry
     * keeps its last wave position when the rewards stick.
     */
    private Map<PacketHologram, PacketHologram> rewardToWebMap = new HashMap<>(); // Track which web each reward sticks to
    
    // Animation properties
    private double waveHeight = 1;
    /**
     * Also the live distance from the target along Z; run() recomputes it every tick, so it must
     * start at 12 for the panels to be built where the approach begins.
     */
    private double waveDistance = 12;         // Start 12 blocks away
    
    /**
     * Set once, on the first tick the wave is close enough, so the rewards snap to their webs only
     * once and then stop riding the wave.
     */
    private boolean rewardsStuck = false;
    
    public OceanTsunamiAnimationV2(RepeatingTaskHelper task, Block block, Player player, 
                                     Crate crate, INMSHandler handler) {
        super(crate, handler, player, task);
        setBlock(block);
        // All parts of the animation are placed relative to this point: half a block into the
        // crate's X, half a block down and two blocks towards negative Z.
        setTargetLocation(block.getLocation().clone().add(0.5, -0.5, -2));
        
        // Get rewards
        getRewards().addAll(getRandomRewards(crate.getSize()));
        
        // Initialize all components --------------------------------------------
        createWave();           // Build the wall of water
        // Must run before createFloatingRewards, which finds each reward's web by index in
        // cobwebNets.
        createCobwebNets();     // Create cobweb containers for rewards
        // Rewards must already be in getRewards() here, because both this step and the cobweb step
        // size themselves by that list.
        createFloatingRewards(); // Spawn main rewards on the wave
        createDolphins();       // Create 3 dolphins
        
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 1);
        // The helper keeps the task id of this timer, so it can refer to the running task later.
        getTaskHelper().setTaskID(super.getTaskId());
        // Sends the spawn packets collected during setup, then clears the queue so run() starts
        // from an empty one.
        sendPackets();
        clearPackets();
    }
    
    // Build a wall of water using simple stained glass blocks (5 rows)
    private void createWave() {
        // Create wall of water panels - full wall height and width
        for (int row = 0; row < 5; row++) {     // 5 rows high
            List<PacketHologram> currentRow = new ArrayList<>();
            
            // Create 21 columns - full wall width
            for (int col = -10; col <= 10; col++) {
                // Column -10 to 10 in half-block steps gives a wall 10 blocks wide, centred on the
                // target. Row 0 sits 1.7 below the target and each row is half a block higher.
                Location pos = getTargetLocation().clone()
                    .add(col * 0.5, -1.7 + (row * 0.5), waveDistance);
                
                PacketHologram water = new PacketHologram("", pos, pos.getY(), getHandler());
                
                // BOTTOM ROW: has more lighter color for visibility, rest are normal blue
                Material material = (row == 0) ? Material.LIGHT_BLUE_STAINED_GLASS : Material.BLUE_STAINED_GLASS;
                water.createEquipmentPacketHelmet(new ItemStack(material));
                
                currentRow.add(water);
                getAnimationHolograms().add(water);
                getPackets().addAll(water.getAllPackets(true));
            }
            waveRows.add(currentRow);
        }
        
        // Add foam/seafoam details on the crest TOP
        for (int i = 0; i < 30; i++) {
            Location pos = getTargetLocation().clone()
                .add((Math.random() - 0.5) * 10, 1.5, waveDistance);
            PacketHologram foam = new PacketHologram("§f○", pos, pos.getY(), getHandler());
            seafoam.add(foam);
            getAnimationHolograms().add(foam);
            getPackets().addAll(foam.getAllPackets(true));
        }
    }
    
    // Create cobweb nets for the rewards
    private void createCobwebNets() {
        
        // How many rewards --- Spread them out evenly across the width
        int rewardCount = getRewards().size();

        // Spreads the rewards over 10 blocks, leaving equal gaps at both ends. For example, 3
        // rewards give a spacing of 10 / 4 = 2.5 and X positions -2.5, 0 and 2.5.
        double spacing = 10.0 / (rewardCount + 1);

        for (int r = 0; r < rewardCount; r++) {
            // Each reward gets nine webs: three layers of three webs across, 0.4 apart. They are
            // added layer by layer, left to right, so a group's index is r * 9 + layer * 3 + (side
            // + 1).
            double xPos = -5 + spacing * (r + 1);
            // Create cobweb cages - 3x3 grid pattern for mesh effect
            for (int layer = 0; layer < 3; layer++) {
                for (int side = -1; side <= 1; side++) {
                    Location webPos = getTargetLocation().clone()
                        .add(xPos + (side * 0.4), -1.2 + (layer * 0.5), 3);
                    
                    PacketHologram web = new PacketHologram("", webPos, webPos.getY(), getHandler());
                    web.createEquipmentPacketHelmet(new ItemStack(Material.COBWEB));
                    
                    cobwebNets.add(web);
                    getAnimationHolograms().add(web);
                    getPackets().addAll(web.getAllPackets(true));
                }
            }
        }
    }
    
    // Spawn main rewards on the wave and assign each one a cobweb
    private void createFloatingRewards() {
        for (int i = 0; i < getRewards().size(); i++) {
            Reward reward = getRewards().get(i);
            
            // Rewards start spread over 8 blocks from X = -4. For example, 4 rewards start at -4,
            // -2, 0 and 2. This grid differs from the web grid, so a reward slides sideways when
            // it sticks.
            double xPos = -4 + (8.0 / getRewards().size() * i); // evenly, middle 8 blocks

            
            Location rewardPos = getTargetLocation().clone()
                .add(xPos, -1.5, waveDistance);
            
            PacketHologram rewardHolo = new PacketHologram("§b§l" + reward.getItemBuilder().getDisplayName(), rewardPos, rewardPos.getY(), getHandler());
            rewardHolo.createEquipmentPacket(reward.getReward());
            floatingRewards.add(rewardHolo);
            getAnimationHolograms().add(rewardHolo);
            getPackets().addAll(rewardHolo.getAllPackets(true));
            rewardMap.put(rewardHolo, reward);
            
            // Map this reward to its corresponding cobweb (9 cobwebs per reward)
            if (i < cobwebNets.size() / 9) {
                // Index 4 of a group is layer 1, side 0: the middle web of the 3x3 net.
                int cobwebIndex = (i * 9) + 4; // Center cobweb of each group
                if (cobwebIndex < cobwebNets.size()) {
                    rewardToWebMap.put(rewardHolo, cobwebNets.get(cobwebIndex));
                }
            }
        }
    }
    
    // Create 3 dolphins
    private void createDolphins() {
        for (int i = 0; i < 3; i++) {
            // Position dolphins so they can jump back and forth above water line
            Location pos = getTargetLocation().clone()
                .add((i - 1) * 3, -1.7 + 2, waveDistance - 1); // Higher above water and in front
            
            PacketHologram dolphin = new PacketHologram(
                "§b\uD83D\uDC2C", pos, pos.getY(), getHandler());
            dolphin.createEquipmentPacketHelmet(new ItemStack(Material.TROPICAL_FISH));
            dolphins.add(dolphin);
            getAnimationHolograms().add(dolphin);
            getPackets().addAll(dolphin.getAllPackets(true));
        }
    }
    
    @Override
    public void run() {
        if (getCounter() < 120) {
            // ACT 1: UNDERWATER WAVE ANIMATION 0-120 TICKS ****************************************************************************
            
            // Advance wave toward the crate: 0.1 blocks per tick, 12 blocks in 120 ticks
            waveDistance = Math.max(0, 12 - (getCounter() * 0.1));   // 12 blocks away to 0 blocks away
            
            // Wave gets bigger as it gets closer
            if (getCounter() < 82) {
                // Height grows linearly as the wave closes in. For example, at tick 60 the
                // distance is 6 and the height is 1 + 0.5 * 4 = 3.
                waveHeight = 1 + ((1 - (waveDistance / 12.0)) * 4);   // 1 to 5 blocks
            } else {
                // Waves calm down after crash
                double decay = Math.max(0, 1 - ((getCounter() - 82) / 38.0));

                // The decay falls from 1 at tick 82 to 0 at tick 120. For example, at tick 101 it
                // is 1 - 19 / 38 = 0.5, which halves the height.
                waveHeight = (1 + ((1 - (waveDistance / 12.0)) * 4)) * decay;
            }

            // Animate ripple effect across all 5 rows
            for (int row = 0; row < waveRows.size(); row++) {
                List<PacketHologram> currentRow = waveRows.get(row);
                double rowHeight = waveHeight - (row * 0.5); // Each row slightly lower
                
                for (int i = 0; i < currentRow.size(); i++) {
                    PacketHologram panel = currentRow.get(i);
                    
                    // The phase shifts by 0.2 per column, so the ripple travels across the wall
                    // instead of the whole wall bobbing together.
                    double ripple = Math.sin((getCounter() * 0.1) + (i * 0.2)) * 0.2;
                    // The 2.6 offset lowers the panels so the top row of the wave lines up with
                    // the crest height used for the foam and the rewards.
                    panel.teleport(getTargetLocation().clone().add((i - 10) * 0.5, rowHeight + ripple - 2.6, waveDistance));
                    panel.createTeleportPacket();
                }
            }
            
            // Update seafoam/wave crests
            seafoam.forEach(foam -> {
                Location foamLoc = foam.getLocation();
                foamLoc.setZ(getTargetLocation().getZ() + waveDistance);
                foamLoc.setY((-1.7 + getTargetLocation().getY()) + waveHeight + (Math.random() * 0.3));
                foam.teleport(foamLoc);
                foam.createTeleportPacket();
            });
            
            // Rewards ride the wave until they get stuck
            if (!rewardsStuck) {
                floatingRewards.forEach(rewardHolo -> {
                    Location loc = rewardHolo.getLocation();
                    loc.setZ(getTargetLocation().getZ() + waveDistance);
                    loc.setY((-1.7 + getTargetLocation().getY()) + waveHeight - 0.5 + (Math.sin(getCounter() * 0.1) * 0.2));
                    rewardHolo.teleport(loc);
                    rewardHolo.createTeleportPacket();
                    // Spin the reward
                    rewardHolo.setHeadPose((float) getCounter() * 3, (float) getCounter() * 2, 
                                            (float) (Math.sin(getCounter() * 0.1) * 10));
                });
            }
            
            // Make dolphins jump out and dive back in
            for (int i = 0; i < dolphins.size(); i++) {
                PacketHologram dolphin = dolphins.get(i);
                // Dolphins are two radians apart in phase, so they jump one after another rather
                // than together.
                double jumpPhase = (getCounter() * 0.1) + (i * 2); // Each dolphin at different phase
                double jumpHeight = Math.sin(jumpPhase) * 2;
                
                Location basePos = getTargetLocation().clone()
                    .add((i - 1) * 3, -1.7 + waveHeight, waveDistance);
                
                // Dolphins never dive deeper than 0.5 below the base position
                Location dolphinPos = basePos.clone().add(Math.sin(getCounter() * 0.05), Math.max(jumpHeight, -0.5), 0);
                
                dolphin.teleport(dolphinPos);
                dolphin.createTeleportPacket();
                
                // Splash when the dolphin dives back into the water
                if (jumpHeight < 0 && Math.sin(jumpPhase - 0.1) >= 0) {
                    sendParticlesAndEffects(dolphinPos, 
                        Utils.isVersionOld() ? "WATER_SPLASH" : null,
                        Utils.isVersionOld() ? null : "WATER_SPLASH",
                        10);
                }
            }
            
            // Rewards stick to cobwebs when close
            if (waveDistance <= 3.6 && !rewardsStuck) {
                stickRewardsToWebs();
            }
            
            if (getCounter() == 110) {
                finalReveal();
            }
            
            
        } else if (getCounter() == 110) {
            finalReveal();
            
        } else if (getCounter() == 120) {
            // Remove the wave and announce rewards
            clearWave();
            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            queueRewards();
            
        } else if (getCounter() <= 278) {
            // ACT 2: SHOW REWARDS
            animateStuckRewards();
            
        } else if (getCounter() >= 280) {
            // CLEANUP
            // Stops the timer here and runs cleanup once on the main thread, where the shared
            // opening state lives.
            super.cancel();
            new BukkitRunnable() {
                @Override
                public void run() {
                    cleanup();
                }
            }.runTask(MonthlyCrate.getInstance());
            return;
        }
        
        // The counter goes up after the branch choice, so each tick's branch sees the value that
        // tick started with.
        counterIncrement();
        
        // Send packets
        getAllHolograms().forEach(hologram -> 
            getPackets().addAll(hologram.getAllPackets(false))
        );
        sendPackets();
        clearPackets();
    }
    
    // Rewards get trapped in cobwebs with a splash effect
    private void stickRewardsToWebs() {
        rewardsStuck = true;
        
        // Rewards find their cobwebs and stick to them
        floatingRewards.forEach(rewardHolo -> {
            PacketHologram matchingWeb = rewardToWebMap.get(rewardHolo);
            if (matchingWeb != null) {
                // Place reward exactly at the cobweb position
                Location webPos = matchingWeb.getLocation();
                // The reward is placed at a copy of the web's location, so the later wiggle moves
                // only the reward and not the web.
                rewardHolo.teleport(webPos.clone().add(0, 0, 0));
                rewardHolo.createTeleportPacket();
                rewardHolo.setHeadPose(0f, 0f, 0f);
            }
        });
        
        sendParticlesAndEffects(
            getTargetLocation().clone().add(0, 2, 3),
            Utils.isVersionOld() ? "WATER_SPLASH" : null,
            Utils.isVersionOld() ? null : "WATER_SPLASH", 
            200
        );
    }
    private void clearWave() {
        // Destroy all wave rows (each row is a list of holograms)
        waveRows.forEach(row -> row.forEach(panel -> {
            panel.setTimeToDestroy(true);
            panel.createDestroyPacket();
        }));
        seafoam.forEach(foam -> {
            foam.setTimeToDestroy(true);
            foam.createDestroyPacket();
        });
        
        dolphins.forEach(dolphin -> {
            dolphin.setTimeToDestroy(true);
            dolphin.createDestroyPacket();
        });
        
        // The webs are only flagged here; their destroy packets come from finalReveal or from
        // cleanup.
        cobwebNets.forEach(web -> {web.setTimeToDestroy(true);});
    }
    
    // Show rewards in their webs with a small wiggle
    private void animateStuckRewards() {
        floatingRewards.forEach(rewardHolo -> {
            Location rewardPos = rewardHolo.getLocation();
            // Just add a tiny bit of movement to show they are alive
            double wiggle = Math.sin(getCounter() * 0.3) * 0.05;
            // The offset is added to the current location each tick, so the wiggle builds up over
            // time. Because it follows a sine, the movement mostly cancels out over each cycle.
            rewardPos.add(wiggle, 0, wiggle);
            rewardHolo.teleport(rewardPos);
            rewardHolo.createTeleportPacket();
        });
    }
    
    // Final reveal of all rewards   
    private void finalReveal() {
        
        // Destroy cobweb nets
        cobwebNets.forEach(web -> {web.setTimeToDestroy(true); web.createDestroyPacket();});
        
        // Firework sparks at each reward
        floatingRewards.forEach(rewardHolo -> {
            Reward reward = rewardMap.get(rewardHolo);
            if (reward != null) {
                sendParticlesAndEffects(rewardHolo.getLocation(), 
                    Utils.isVersionOld() ? "FIREWORKS_SPARK" : null,
                    Utils.isVersionOld() ? null : "FIREWORKS_SPARK",
                    50);
            }
        });
    }
    
    // cleanup
    private void cleanup() {
        // Remove ALL holograms
        getAnimationHolograms().forEach(hologram -> {
            hologram.setTimeToDestroy(true);
            hologram.createDestroyPacket();
            // Destroy packets go to every online player, not only the opener, because the spawn
            // packets were not limited to the opener either.
            hologram.removeEntity();
        });
        
        // Send all destroy packets
        getDestroyPackets().forEach(destroyPacket -> 
            Bukkit.getOnlinePlayers().forEach(p -> getHandler().sendPacket(p, destroyPacket))
        );
        
        releaseOpening();
        // Stops the repeating timer, so run() is not called again after cleanup.
        cancel();
    }
}

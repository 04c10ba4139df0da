/*
 * Plays a timed volcano-eruption crate-opening animation built entirely from packet holograms, one
 * run per server tick on an asynchronous task. The constructor spawns a ringed mountain, a magma
 * core, lava bubbles and ash, then draws the rewards and starts the task. Each run picks a phase
 * from the counter: pressure builds before tick 80, the eruption happens at tick 80, and rocks and
 * lava fly until 120. The rewards are revealed at 120, smoke rises until 200, and cleanup follows.
 * Every tick ends by collecting each hologram's packets and sending them.
 */
package me.PM2.AdvancedCrates.animations.volcanic;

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

/**
 * Keeps its hologram groups in separate lists so each phase can move or destroy one group, while
 * every hologram is also registered in the shared animation list for end-of-tick packet collection
 * and cleanup.
 */
public class VolcanicEruptionAnimationV2 extends AnimationHandler {
    /**
     * Magma block held at target height plus 2; it bobs during pressure build-up and is destroyed
     * at the eruption tick.
     */
    private PacketHologram volcanoCore;
    private List<PacketHologram> volcanoBase = new ArrayList<>();
    /**
     * Holds the middle layer, top layer and crater rim together, so shaking and the eruption's
     * height filter apply to all three.
     */
    private List<PacketHologram> volcanoSlopes = new ArrayList<>();
    private List<PacketHologram> lavaBubbles = new ArrayList<>();
    private List<PacketHologram> volcanicRocks = new ArrayList<>();
    private List<PacketHologram> lavaFlow = new ArrayList<>();
    private List<PacketHologram> ash = new ArrayList<>();
    /**
     * Grows by 0.02 each tick before tick 80, reaching 1.6, and scales the shaking, bubble speed
     * and ash speed.
     */
    private double pressure = 0;
    private boolean erupting = false;
    
    /**
     * Building the mountain first puts its spawn packets ahead of the bubbles and ash in the
     * packet list, and the task is scheduled before the first send.
     */
    public VolcanicEruptionAnimationV2(RepeatingTaskHelper taskHelper, Block clickedBlock, Player player, Crate openedCrate, INMSHandler nmsHandler) {
        super(openedCrate, nmsHandler, player, taskHelper);
        setBlock(clickedBlock);
        // Centres the animation on the clicked block's top-face middle, so every offset below is
        // measured from the block centre.
        setTargetLocation(clickedBlock.getLocation().clone().add(0.5, 0, 0.5));
        
        buildVolcanoMountain();
        
        // Create lava bubbles
        for(int i = 0; i < 5; i++) {
            // Five bubbles start inside the crater, within 0.15 horizontally of the centre and 2
            // to 2.3 above it.
            Location loc = getTargetLocation().clone().add(
                (Math.random() - 0.5) * 0.3,
                2 + Math.random() * 0.3,
                (Math.random() - 0.5) * 0.3
            );
            PacketHologram bubble = new PacketHologram("", loc, loc.getY(), nmsHandler);
            bubble.createEquipmentPacketHelmet(new ItemStack(Material.ORANGE_STAINED_GLASS));
            lavaBubbles.add(bubble);
            getAnimationHolograms().add(bubble);
            getPackets().addAll(bubble.getAllPackets(true));
        }
        
        // Create ash particles
        for(int i = 0; i < 8; i++) {
            // Eight ash labels start within 0.25 horizontally of the centre and 2.5 to 3.5 above
            // it.
            Location loc = getTargetLocation().clone().add(
                (Math.random() - 0.5) * 0.5,
                2.5 + Math.random(),
                (Math.random() - 0.5) * 0.5
            );
            PacketHologram ashParticle = new PacketHologram("§8○", loc, loc.getY(), nmsHandler);
            ash.add(ashParticle);
            getAnimationHolograms().add(ashParticle);
            getPackets().addAll(ashParticle.getAllPackets(true));
        }
        
        // Draws as many rewards as the crate's size; they are only displayed and queued at tick
        // 120.
        getRewards().addAll(getRandomRewards(openedCrate.getSize()));
        
        // Zero delay and a period of 1 tick; the task id is stored right after so the helper can
        // refer to this running task.
        this.runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 1);
        getTaskHelper().setTaskID(super.getTaskId());
        
        // Sends the spawn packets gathered so far and empties the list, so run starts with no
        // leftover packets.
        sendPackets();
        clearPackets();
    }
    
    /**
     * Stacks three square rings that shrink as they rise, then an eight-part crater rim and the
     * magma core, with each part shown as a helmet item on a packet hologram.
     */
    private void buildVolcanoMountain() {
        // Base layer
        for(int x = -3; x <= 3; x++) {
            for(int z = -3; z <= 3; z++) {
                // Keeps only the border of the 7 by 7 grid, which gives 24 parts; spacing is 0.5,
                // so the ring spans 1.5 blocks on each side of the centre.
                if(Math.abs(x) == 3 || Math.abs(z) == 3) {
                    Location loc = getTargetLocation().clone().add(x * 0.5, 0, z * 0.5);
                    PacketHologram basePart = new PacketHologram("", loc, loc.getY(), getHandler());
                    basePart.createEquipmentPacketHelmet(new ItemStack(Material.BLACKSTONE));
                    volcanoBase.add(basePart);
                    getAnimationHolograms().add(basePart);
                    getPackets().addAll(basePart.getAllPackets(true));
                }
            }
        }
        
        // Middle layer
        for(int x = -2; x <= 2; x++) {
            for(int z = -2; z <= 2; z++) {
                // Border of the 5 by 5 grid gives 16 parts at half a block up, reaching 1 block
                // out.
                if(Math.abs(x) == 2 || Math.abs(z) == 2) {
                    Location loc = getTargetLocation().clone().add(x * 0.5, 0.5, z * 0.5);
                    PacketHologram slopePart = new PacketHologram("", loc, loc.getY(), getHandler());
                    slopePart.createEquipmentPacketHelmet(new ItemStack(Material.BASALT));
                    volcanoSlopes.add(slopePart);
                    getAnimationHolograms().add(slopePart);
                    getPackets().addAll(slopePart.getAllPackets(true));
                }
            }
        }
        
        // Top layer
        for(int x = -1; x <= 1; x++) {
            for(int z = -1; z <= 1; z++) {
                // Border of the 3 by 3 grid gives 8 parts at one block up, reaching half a block
                // out.
                if(Math.abs(x) == 1 || Math.abs(z) == 1) {
                    Location loc = getTargetLocation().clone().add(x * 0.5, 1, z * 0.5);
                    PacketHologram topPart = new PacketHologram("", loc, loc.getY(), getHandler());
                    topPart.createEquipmentPacketHelmet(new ItemStack(Material.BASALT));
                    volcanoSlopes.add(topPart);
                    getAnimationHolograms().add(topPart);
                    getPackets().addAll(topPart.getAllPackets(true));
                }
            }
        }
        
        // Crater rim
        for(int i = 0; i < 360; i += 45) {
            // Steps of 45 degrees place 8 rim parts on a circle of radius 0.7 at height 1.5, the
            // only slope parts above 1.3.
            double rad = Math.toRadians(i);
            Location rim = getTargetLocation().clone().add(
                Math.cos(rad) * 0.7,
                1.5,
                Math.sin(rad) * 0.7
            );
            PacketHologram rimPart = new PacketHologram("", rim, rim.getY(), getHandler());
            rimPart.createEquipmentPacketHelmet(new ItemStack(Material.BLACKSTONE));
            volcanoSlopes.add(rimPart);
            getAnimationHolograms().add(rimPart);
            getPackets().addAll(rimPart.getAllPackets(true));
        }
        
        // Magma core
        volcanoCore = new PacketHologram("", 
            getTargetLocation().clone().add(0, 2, 0), 
            getTargetLocation().getY() + 2, getHandler());
        volcanoCore.createEquipmentPacketHelmet(new ItemStack(Material.MAGMA_BLOCK));
        getAnimationHolograms().add(volcanoCore);
        getPackets().addAll(volcanoCore.getAllPackets(true));
    }
    
    @Override
    public void run() {
        // Phases are chosen by the counter value: below 80, exactly 80, 81 to 119, exactly 120,
        // 121 to 199, then 200 and above.
        if(getCounter() < 80) {
            // Pressure building phase
            pressure += 0.02;
            
            // Volcano shaking
            if(getCounter() > 20) {
                // Each tick adds the offset to the part's current position rather than to a fixed
                // home point, so offsets pile up tick after tick; before tick 21 the parts stay
                // still.
                volcanoSlopes.forEach(slope -> {
                    Location loc = slope.getLocation();
                    double shake = Math.sin(getCounter() * 0.3) * 0.05 * pressure;
                    slope.teleport(loc.clone().add(shake, 0, shake));
                    slope.createTeleportPacket();
                });
            }
            
            // Magma core moving up and down
            double coreY = Math.sin(getCounter() * 0.2) * 0.1;
            // Placed from the fixed target each tick, so the core swings within 0.1 of height 2
            // without drift.
            volcanoCore.teleport(getTargetLocation().clone().add(0, 2 + coreY, 0));
            volcanoCore.createTeleportPacket();
            
            // Lava bubbles floating
            lavaBubbles.forEach(bubble -> {
                Location loc = bubble.getLocation();
                // Rise per tick grows with pressure, from 0.02 at the start to 0.02 + 1.6 × 0.05 =
                // 0.1 near tick 79.
                loc.add(0, 0.02 + pressure * 0.05, 0);
                bubble.teleport(loc);
                bubble.createTeleportPacket();
                
                // A bubble rising past 2.5 releases lava particles and is sent back to height 2 at
                // a new random spot inside the crater.
                if(loc.getY() > getTargetLocation().getY() + 2.5) {
                    // The particle name goes in the first name slot when the server counts as old
                    // and in the second slot otherwise; the same pattern repeats for every effect
                    // below.
                    sendParticlesAndEffects(loc, 
                        Utils.isVersionOld() ? "LAVA" : null,
                        Utils.isVersionOld() ? null : "LAVA",
                        3);
                    loc.setY(getTargetLocation().getY() + 2);
                    loc.setX(getTargetLocation().getX() + (Math.random() - 0.5) * 0.3);
                    loc.setZ(getTargetLocation().getZ() + (Math.random() - 0.5) * 0.3);
                    bubble.teleport(loc);
                }
            });
            
            // Ash particles
            ash.forEach(ash -> {
                Location loc = ash.getLocation();
                // Ash drifts up to 0.05 sideways each tick and rises 0.1 plus a pressure share;
                // anything above 6 restarts at 2.5.
                loc.add((Math.random() - 0.5) * 0.1, 0.1 + pressure * 0.02, (Math.random() - 0.5) * 0.1);
                ash.teleport(loc);
                ash.createTeleportPacket();
                
                if(loc.getY() > getTargetLocation().getY() + 6) {
                    loc.setY(getTargetLocation().getY() + 2.5);
                    loc.setX(getTargetLocation().getX() + (Math.random() - 0.5) * 0.5);
                    loc.setZ(getTargetLocation().getZ() + (Math.random() - 0.5) * 0.5);
                    ash.teleport(loc);
                }
            });
            
            // Smoke effects
            if(getCounter() % 5 == 0) {
                // Every fifth tick, each of the 24 base parts gets a 30 percent chance to emit
                // smoke.
                volcanoBase.forEach(base -> {
                    if(Math.random() < 0.3) {
                        sendParticlesAndEffects(base.getLocation(), 
                            Utils.isVersionOld() ? "SMOKE_NORMAL" : null,
                            Utils.isVersionOld() ? null : "SMOKE_NORMAL", 2);
                    }
                });
            }
            
            // Increase intensity
            if(getCounter() > 60 && getCounter() % 10 == 0) {
                // Inside this branch the condition only holds at tick 70, since 80 falls in the
                // next branch.
                sendParticlesAndEffects(volcanoCore.getLocation(), 
                    Utils.isVersionOld() ? "FLAME" : null,
                    Utils.isVersionOld() ? null : "FLAME", 10);
            }
            
        } else if(getCounter() == 80) {
            // ERUPTION!
            erupting = true;
            
            // Massive explosion
            sendParticlesAndEffects(volcanoCore.getLocation(), 
                Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
                Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
            
            // Lightning
            getLightningPackets().add(getHandler().getLightningPacket(volcanoCore.getLocation()));
            
            // Destroy volcano top
            volcanoSlopes.stream()
                .filter(slope -> slope.getLocation().getY() > getTargetLocation().getY() + 1.3)
                .forEach(slope -> {
                    // The height filter keeps only the crater rim at 1.5 because shaking moves
                    // parts only sideways; the middle and top layers stay until tick 120.
                    slope.setTimeToDestroy(true);
                    slope.createDestroyPacket();
                });
            
            // The core disappears on the explosion tick; rocks and lava now take over from its
            // spot.
            volcanoCore.setTimeToDestroy(true);
            volcanoCore.createDestroyPacket();
            
            // Create volcanic rocks flying
            for(int i = 0; i < 25; i++) {
                // All 25 rocks start together at the crater; their spread comes from their index
                // in the next phase.
                Location loc = getTargetLocation().clone().add(0, 2, 0);
                PacketHologram rock = new PacketHologram("", loc, loc.getY(), getHandler());
                
                Material[] rockMaterials = {
                    Material.BLACKSTONE, Material.BASALT, 
                    Material.OBSIDIAN, Material.MAGMA_BLOCK
                };
                
                // Index modulo 4 cycles the four materials, so rocks 0, 4, …, 24 are blackstone
                // and rock 3 is magma.
                rock.createEquipmentPacketHelmet(new ItemStack(
                    rockMaterials[i % rockMaterials.length]));
                volcanicRocks.add(rock);
                getAnimationHolograms().add(rock);
                getPackets().addAll(rock.getAllPackets(true));
            }
            
            // Lava flow
            for(int i = 0; i < 360; i += 30) {
                // The loop variable only fixes the count, 12 parts; each part's direction comes
                // from its list index in the next phase.
                Location lavaStart = getTargetLocation().clone().add(0, 1.5, 0);
                PacketHologram lava = new PacketHologram("", lavaStart, lavaStart.getY(), getHandler());
                lava.createEquipmentPacketHelmet(new ItemStack(Material.LAVA_BUCKET));
                lavaFlow.add(lava);
                getAnimationHolograms().add(lava);
                getPackets().addAll(lava.getAllPackets(true));
            }
            
        } else if(getCounter() < 120) {
            // Rocks flying and landing
            for(int i = 0; i < volcanicRocks.size(); i++) {
                PacketHologram rock = volcanicRocks.get(i);
                Location loc = rock.getLocation();
                
                // Arc trajectory
                double time = (getCounter() - 80) * 0.1;
                // Rock i heads off at i × 0.25 radians, so the 25 rocks cover 6 radians, just
                // short of a full turn.
                double xOffset = Math.cos(i * 0.25) * 2.5;
                double zOffset = Math.sin(i * 0.25) * 2.5;
                // With time t, height above the target is 8 − 0.8t²; at tick 81 (t = 0.1) it is
                // 7.992, and at tick 111 (t = 3.1) it is 0.312.
                double yOffset = 2 + (6 - time * time * 0.8); // Arc
                
                Location newLoc = getTargetLocation().clone().add(
                    xOffset * time,
                    yOffset,
                    zOffset * time
                );
                
                rock.teleport(newLoc);
                rock.createTeleportPacket();
                
                sendParticlesAndEffects(newLoc, 
                    Utils.isVersionOld() ? "FLAME" : null,
                    Utils.isVersionOld() ? null : "FLAME", 2);
                
                // Landing effect
                if(newLoc.getY() < getTargetLocation().getY()) {
                    // The first tick below the target is 112 (t = 3.2, height −0.192); all rocks
                    // share t, so they land together, and the check is repeated on every later
                    // tick of this phase.
                    rock.setTimeToDestroy(true);
                    rock.createDestroyPacket();
                    sendParticlesAndEffects(newLoc, 
                        Utils.isVersionOld() ? "SMOKE_LARGE" : null,
                        Utils.isVersionOld() ? null : "SMOKE_LARGE", 5);
                }
            }
            
            // Lava flowing down
            for(int i = 0; i < lavaFlow.size(); i++) {
                PacketHologram lava = lavaFlow.get(i);
                // With 12 parts this gives 30 degree steps, so the lava spreads evenly around the
                // crater.
                double angle = (360.0 / lavaFlow.size()) * i;
                // Distance grows by 0.08 per tick; at tick 119 it is 3.12 and the height is 1.5 −
                // 0.936 = 0.564, so the clamp at zero is not reached here.
                double distance = (getCounter() - 80) * 0.08;
                
                Location flowLoc = getTargetLocation().clone().add(
                    Math.cos(Math.toRadians(angle)) * distance,
                    Math.max(0, 1.5 - distance * 0.3),
                    Math.sin(Math.toRadians(angle)) * distance
                );
                
                lava.teleport(flowLoc);
                lava.createTeleportPacket();
                
                // Each lava part emits particles only on ticks divisible by 3 to limit the
                // particle count.
                if(getCounter() % 3 == 0) {
                    sendParticlesAndEffects(flowLoc, 
                        Utils.isVersionOld() ? "LAVA" : null,
                        Utils.isVersionOld() ? null : "LAVA", 1);
                }
            }
            
            // Ash cloud
            if(getCounter() % 2 == 0) {
                // On even ticks a new ash label is added to the ash list, 19 of them from 82 to
                // 118; they stay still until the smoke phase moves them.
                Location ashLoc = getTargetLocation().clone().add(
                    (Math.random() - 0.5) * 3,
                    2 + Math.random() * 3,
                    (Math.random() - 0.5) * 3
                );
                PacketHologram ashCloud = new PacketHologram("§8●", ashLoc, ashLoc.getY(), getHandler());
                ash.add(ashCloud);
                getAnimationHolograms().add(ashCloud);
                getPackets().addAll(ashCloud.getAllPackets(true));
            }
            
        } else if(getCounter() == 120) {
            // Eruption ending - reveal rewards
            volcanoBase.forEach(part -> {
                // Everything but the ash is removed on the reveal tick; the ash is left so it can
                // drift upward afterwards.
                part.setTimeToDestroy(true);
                part.createDestroyPacket();
            });
            volcanoSlopes.forEach(part -> {
                part.setTimeToDestroy(true);
                part.createDestroyPacket();
            });
            lavaBubbles.forEach(bubble -> {
                bubble.setTimeToDestroy(true);
                bubble.createDestroyPacket();
            });
            volcanicRocks.forEach(rock -> {
                // Rocks that already landed are skipped; the rest get their destroy packet here.
                if(!rock.isTimeToDestroy()) {
                    rock.setTimeToDestroy(true);
                    rock.createDestroyPacket();
                }
            });
            lavaFlow.forEach(lava -> {
                lava.setTimeToDestroy(true);
                lava.createDestroyPacket();
            });
            
            // Cooled lava forming obsidian
            for(int i = 0; i < getRewards().size(); i++) {
                Reward reward = getRewards().get(i);
                // Rewards sit evenly on a circle of radius 2.5 at height 0.5; with 4 rewards the
                // angles are 0, 90, 180 and 270 degrees, and with none the loop does not run.
                double angle = (2 * Math.PI / getRewards().size()) * i;
                Location rewardLoc = getTargetLocation().clone().add(
                    Math.cos(angle) * 2.5,
                    0.5,
                    Math.sin(angle) * 2.5
                );
                
                // Obsidian foundation
                Location foundationLoc = rewardLoc.clone().subtract(0, 0.3, 0);
                // Obsidian base placed 0.3 below each reward.
                PacketHologram foundation = new PacketHologram("", foundationLoc, 
                    rewardLoc.getY() - 0.3, getHandler());
                foundation.createEquipmentPacketHelmet(new ItemStack(Material.OBSIDIAN));
                getAnimationHolograms().add(foundation);
                getPackets().addAll(foundation.getAllPackets(true));
                
                // Smoke around the reward
                for(int h = 0; h < 5; h++) {
                    // These five smoke labels are not put in the ash list, so they stay where they
                    // spawn until cleanup.
                    Location holeLoc = rewardLoc.clone().add(
                        (Math.random() - 0.5) * 0.5,
                        Math.random() * 1.5,
                        (Math.random() - 0.5) * 0.5
                    );
                    PacketHologram smoke = new PacketHologram("§7○", holeLoc, 
                        holeLoc.getY(), getHandler());
                    getAnimationHolograms().add(smoke);
                    getPackets().addAll(smoke.getAllPackets(true));
                }
                
                // Amethyst decoration next to the reward
                PacketHologram item = new PacketHologram("", rewardLoc.clone().add(0.3, 0, 0), 
                    rewardLoc.getY(), getHandler());
                item.createEquipmentPacketHelmet(new ItemStack(Material.AMETHYST_CLUSTER));
                getAnimationHolograms().add(item);
                getPackets().addAll(item.getAllPackets(true));
                
                // Title
                PacketHologram name = new PacketHologram("§c§lFORGED IN FIRE", 
                    rewardLoc.clone().add(0, 1.2, 0), rewardLoc.getY() + 1.2, 
                    getHandler());
                getAnimationHolograms().add(name);
                getPackets().addAll(name.getAllPackets(true));
                
                // This hologram carries the reward's display name and shows the reward item itself
                // as equipment.
                PacketHologram itemName = new PacketHologram("§6" + 
                    reward.getItemBuilder().getDisplayName(), 
                    rewardLoc, rewardLoc.getY(), getHandler());
                itemName.createEquipmentPacket(reward.getReward());
                getAnimationHolograms().add(itemName);
                getPackets().addAll(itemName.getAllPackets(true));
            }
            
            // Messages are sent and the rewards are queued only once, on tick 120, after the
            // reward holograms are built.
            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            queueRewards();
            
        } else if(getCounter() < 200) {
            // Smoke rising after reveal
            ash.forEach(smoke -> {
                // Every ash label, including the clouds added during the eruption, rises 0.03 a
                // tick; over 79 ticks that is 2.37, so only those starting above about 4.63 pass
                // 7.
                Location loc = smoke.getLocation();
                loc.add((Math.random() - 0.5) * 0.05, 0.03, (Math.random() - 0.5) * 0.05);
                smoke.teleport(loc);
                smoke.createTeleportPacket();
                
                // Ash above height 7 gets a destroy packet; the rest is removed by cleanup.
                if(loc.getY() > getTargetLocation().getY() + 7) {
                    smoke.setTimeToDestroy(true);
                    smoke.createDestroyPacket();
                }
            });
            
        } else if(getCounter() >= 200) {
            // After cleanup this run still increments the counter and sends the tick's packets,
            // because cancelling only stops later runs.
            cleanup();
        }
        
        // Every tick, whatever the phase, gathers the current packets of all holograms, sends them
        // and clears the list.
        counterIncrement();
        getAllHolograms().forEach(hologram -> getPackets().addAll(hologram.getAllPackets(false)));
        sendPackets();
        clearPackets();
    }
    
    /**
     * Marks and destroys every registered hologram and removes its entity, then broadcasts the
     * destroy packets, frees the crate for the next opening and stops the task.
     */
    private void cleanup() {
        getAnimationHolograms().forEach(hologram -> {
            hologram.setTimeToDestroy(true);
            hologram.createDestroyPacket();
            hologram.removeEntity();
        });
        // The destroy packets go to every online player, not only the opener, so no viewer is left
        // with stray holograms.
        getDestroyPackets().forEach(pck -> 
            Bukkit.getOnlinePlayers().forEach(p -> getHandler().sendPacket(p, pck)));
        // Releasing the opening before cancelling lets the crate be opened again as soon as the
        // animation ends.
        releaseOpening();
        cancel();
    }
}

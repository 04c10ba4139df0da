/*
 * Runs a crate-opening animation that builds a spinning double helix of block-headed holograms
 * above a crate, unwinds it, and then shows the rewards as floating labelled holograms. The
 * constructor creates every hologram at the crate's top centre, picks the rewards and starts an
 * asynchronous task that calls run once per tick. Each tick, run moves holograms by phase
 * according to the shared counter, collects their packets into the shared packet list, sends them
 * and clears the list. Ticks 0–99 form the helix, 100–149 unwind it, tick 150 reveals the rewards,
 * and from tick 200 cleanup destroys everything, releases the opening and cancels the task.
 */
package me.PM2.AdvancedCrates.animations.dnahelix;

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

public class DNAHelixAnimationV2 extends AnimationHandler {
    
    /**
     * Index i in strand1 and index i in strand2 share one height, so each pair forms one rung of
     * the helix.
     */
    private List<PacketHologram> strand1 = new ArrayList<>();
    private List<PacketHologram> strand2 = new ArrayList<>();
    private List<PacketHologram> connectors = new ArrayList<>();
    /**
     * Height in blocks above the target up to which strand pairs are placed. It grows by 0.04 per
     * tick while the helix forms.
     */
    private double helixHeight = 0;
    private boolean unwinding = false;
    
    public DNAHelixAnimationV2(RepeatingTaskHelper taskHelper, Block block, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, taskHelper);
        this.setBlock(block);
        // The block's top face centre is the axis of the helix and the base height of every
        // hologram.
        this.setTargetLocation(block.getLocation().clone().add(0.5, 1, 0.5));
        
        // Create DNA strands
        for (int i = 0; i < 20; i++) {
            // First strand
            PacketHologram strand1Holo = new PacketHologram("", getTargetLocation(), 
                getTargetLocation().getY(), handler);
            strand1Holo.createEquipmentPacketHelmet(new ItemStack(Material.REDSTONE_BLOCK));
            strand1.add(strand1Holo);
            getAnimationHolograms().add(strand1Holo);
            // Spawn packets are only queued here and go out with the first tick's sendPackets.
            getPackets().addAll(strand1Holo.getAllPackets(true));
            
            // Second strand
            PacketHologram strand2Holo = new PacketHologram("", getTargetLocation(), 
                getTargetLocation().getY(), handler);
            strand2Holo.createEquipmentPacketHelmet(new ItemStack(Material.LAPIS_BLOCK));
            strand2.add(strand2Holo);
            getAnimationHolograms().add(strand2Holo);
            getPackets().addAll(strand2Holo.getAllPackets(true));
            
            // Connectors between strands
            if (i % 3 == 0) {
                // Created for i = 0, 3, …, 18, giving seven connectors; connector k belongs to
                // strand index 3k.
                PacketHologram connector = new PacketHologram("", getTargetLocation(), 
                    getTargetLocation().getY(), handler);
                connector.createEquipmentPacketHelmet(new ItemStack(Material.QUARTZ_BLOCK));
                connectors.add(connector);
                getAnimationHolograms().add(connector);
                getPackets().addAll(connector.getAllPackets(true));
            }
        }
        
        // Rewards are drawn once, at construction, so the count shown at tick 150 follows the
        // crate size.
        getRewards().addAll(getRandomRewards(crate.getSize()));
        // No delay and a one-tick period, so run is first called on the next scheduler tick. The
        // task ID is then handed to the helper.
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0L, 1L);
        getTaskHelper().setTaskID(super.getTaskId());
    }

    @Override
    public void run() {
        if (getCounter() < 100) {
            // Helix forming
            helixHeight = getCounter() * 0.04;
            
            for (int i = 0; i < strand1.size(); i++) {
                // Strand pairs are spaced 0.2 blocks apart vertically, so 20 pairs span 0 to 3.8
                // blocks.
                double yPos = i * 0.2;
                double angle1 = i * 0.5 + getCounter() * 0.05;
                // Adding pi puts strand 2 diametrically opposite strand 1 on the radius-1.5
                // circle, and both turn 0.05 radians per tick.
                double angle2 = angle1 + Math.PI;
                
                double radius = 1.5;
                double x1 = Math.cos(angle1) * radius;
                double z1 = Math.sin(angle1) * radius;
                double x2 = Math.cos(angle2) * radius;
                double z2 = Math.sin(angle2) * radius;
                
                // A pair is placed only once the rising height reaches it. At counter 50 the
                // height is 2.0, so pairs 0–10 move and the rest stay at the spawn point.
                if (yPos <= helixHeight) {
                    strand1.get(i).teleport(getTargetLocation().clone().add(x1, yPos, z1));
                    strand1.get(i).createTeleportPacket();
                    
                    strand2.get(i).teleport(getTargetLocation().clone().add(x2, yPos, z2));
                    strand2.get(i).createTeleportPacket();
                }
            }
            
            // Update connectors
            for (int i = 0; i < connectors.size(); i++) {
                // Maps connector k back to strand index 3k, which is always below 20 for the seven
                // connectors.
                int index = i * 3;
                if (index < strand1.size()) {
                    Location loc1 = strand1.get(index).getLocation();
                    Location loc2 = strand2.get(index).getLocation();
                    // Because the two strand points are opposite each other, their average lies on
                    // the helix axis at that rung's height.
                    Location midPoint = loc1.clone().add(loc2).multiply(0.5);
                    
                    connectors.get(i).teleport(midPoint);
                    connectors.get(i).createTeleportPacket();
                }
            }
            
        } else if (getCounter() < 150) {
            // Unwinding
            unwinding = true;
            // Progress runs from 0 at tick 100 to 0.98 at tick 149.
            double progress = (getCounter() - 100) * 0.02;
            
            for (int i = 0; i < strand1.size(); i++) {
                double yPos = i * 0.2;
                double angle1 = i * 0.5 + getCounter() * 0.05 - progress;
                // The extra 2×progress turns strand 2 away from its opposite position, so the
                // strands no longer mirror each other.
                double angle2 = angle1 + Math.PI + progress * 2;
                
                // The circle widens as progress grows, for example to radius 2.5 at tick 125.
                // Every pair is placed now, whatever its height.
                double radius = 1.5 + progress * 2;
                double x1 = Math.cos(angle1) * radius;
                double z1 = Math.sin(angle1) * radius;
                double x2 = Math.cos(angle2) * radius;
                double z2 = Math.sin(angle2) * radius;
                
                strand1.get(i).teleport(getTargetLocation().clone().add(x1, yPos, z1));
                strand1.get(i).createTeleportPacket();
                
                strand2.get(i).teleport(getTargetLocation().clone().add(x2, yPos, z2));
                strand2.get(i).createTeleportPacket();
            }
            
            // Remove connectors
            connectors.forEach(c -> {
                c.setTimeToDestroy(true);
                c.createDestroyPacket();
            });
            
        } else if (getCounter() == 150) {
            // Remove strands and show rewards
            strand1.forEach(h -> { h.setTimeToDestroy(true); h.createDestroyPacket(); });
            strand2.forEach(h -> { h.setTimeToDestroy(true); h.createDestroyPacket(); });
            
            // Create reward holograms
            for (int i = 0; i < getRewards().size(); i++) {
                Reward reward = getRewards().get(i);
                // Rewards stack upward in 0.5-block steps from one block above the target, so
                // reward 2 sits 2.0 blocks above it.
                Location loc = getTargetLocation().clone().add(0, 1 + (i * 0.5), 0);
                PacketHologram itemHolo = new PacketHologram(reward.getItemBuilder().getDisplayName(), 
                    loc, loc.getY(), getHandler());
                itemHolo.createEquipmentPacket(reward.getReward());
                getAnimationHolograms().add(itemHolo);
                getPackets().addAll(itemHolo.getAllPackets(true));
            }
            
            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            // Messages go out before the rewards are queued for delivery, both on this
            // asynchronous task.
            queueRewards();
            
        } else if (getCounter() >= 200) {
            // Ticks 151–199 only advance the counter and resend hologram packets, which holds the
            // reward display in view.
            cleanup();
        }
        
        counterIncrement();
        // Runs after every phase branch, so all holograms' current packets are sent each tick.
        getAllHolograms().forEach(obj -> getPackets().addAll(obj.getAllPackets(false)));
        sendPackets();
        clearPackets();
    }
    
    /**
     * Destroys every animation hologram, including the reward holograms, then releases the opening
     * and stops the timer.
     */
    private void cleanup() {
        getAnimationHolograms().forEach(h -> { h.setTimeToDestroy(true); h.createDestroyPacket(); h.removeEntity(); });
        releaseOpening();
        cancel();
    }
}

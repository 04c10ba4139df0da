/*
 * Plays a three-stage crate-opening animation built from packet holograms around a point three
 * blocks above the crate block. For the first 100 ticks it grows a black hole with a rotating ring
 * and a wobbling disk. Until tick 150 it pulls randomly spawned item icons toward the centre. At
 * tick 150 it destroys the hole, sends the rewards flying outward and queues them, and from tick
 * 240 it removes every hologram and releases the crate. The constructor builds every starting
 * hologram and then schedules run() every tick, and run() advances a shared counter and flushes
 * the shared packet list each tick.
 */
package me.PM2.AdvancedCrates.animations.blackhole;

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

public class BlackHoleAnimationV2 extends AnimationHandler {
    private PacketHologram blackHoleCore;
    private List<PacketHologram> eventHorizon = new ArrayList<>();
    private List<PacketHologram> accretionDisk = new ArrayList<>();
    private List<PacketHologram> suckedItems = new ArrayList<>();
    /**
     * Radius of the event horizon ring; it grows by 0.02 per tick from 0.1 and is capped at 2.0,
     * so it stops growing after 95 ticks (0.1 + 95 × 0.02 = 2.0).
     */
    private double blackHoleSize = 0.1;
    private boolean collapsing = false;

    public BlackHoleAnimationV2(RepeatingTaskHelper taskHelper, Block crateLocation, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, taskHelper);
        setBlock(crateLocation);
        // Centres the effect on the block (+0.5 on x and z) and three blocks above it; every
        // position in run() is an offset from this point.
        setTargetLocation(crateLocation.getLocation().clone().add(0.5, 3, 0.5));

        // Create black hole core
        blackHoleCore = new PacketHologram("", getTargetLocation(), getTargetLocation().getY(), handler);
        blackHoleCore.createEquipmentPacketHelmet(new ItemStack(Material.COAL_BLOCK));
        // The spawn packets of each new hologram are queued here and are sent by the first run()
        // tick.
        getPackets().addAll(blackHoleCore.getAllPackets(true));
        getAnimationHolograms().add(blackHoleCore);

        // Event horizon particles
        for (int i = 0; i < 30; i++) {
            PacketHologram particle = new PacketHologram("", getTargetLocation(), getTargetLocation().getY(), handler);
            particle.createEquipmentPacketHelmet(new ItemStack(Material.OBSIDIAN));
            getPackets().addAll(particle.getAllPackets(true));
            eventHorizon.add(particle);
            getAnimationHolograms().add(particle);
        }

        // Accretion disk
        for (int i = 0; i < 40; i++) {
            PacketHologram disk = new PacketHologram("", getTargetLocation(), getTargetLocation().getY(), handler);
            disk.createEquipmentPacketHelmet(new ItemStack(Material.GLOWSTONE));
            getPackets().addAll(disk.getAllPackets(true));
            accretionDisk.add(disk);
            getAnimationHolograms().add(disk);
        }

        getRewards().addAll(getRandomRewards(crate.getSize()));
        // Starts with no delay and repeats every tick, so the counter equals the number of ticks
        // since the crate was opened.
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 1);
        // Stores this task's id in the helper so that code outside this class can find the running
        // animation.
        getTaskHelper().setTaskID(super.getTaskId());
    }

    @Override
    public void run() {
        if (getCounter() < 100) {
            // Grow black hole
            blackHoleSize = Math.min(blackHoleSize + 0.02, 2.0);

            // Animate event horizon
            for (int i = 0; i < eventHorizon.size(); i++) {
                // Spreads the 30 particles evenly at 12° steps; adding counter × 0.05 in the next
                // lines turns the whole ring by 0.05 radians per tick.
                double angle = 2 * Math.PI / eventHorizon.size() * i;
                // The sine term makes each particle's radius pulse by ±0.1, and the + i offset
                // puts neighbouring particles out of phase.
                double radius = blackHoleSize + Math.sin(getCounter() * 0.1 + i) * 0.1;
                double x = Math.cos(angle + getCounter() * 0.05) * radius;
                double z = Math.sin(angle + getCounter() * 0.05) * radius;

                Location pos = getTargetLocation().clone().add(x, 0, z);
                eventHorizon.get(i).teleport(pos);
                eventHorizon.get(i).createTeleportPacket();
            }

            // Animate accretion disk
            for (int i = 0; i < accretionDisk.size(); i++) {
                // The disk turns twice as fast as the event horizon, at 0.1 radians per tick.
                double angle = 2 * Math.PI / accretionDisk.size() * i + getCounter() * 0.1;
                // Once the size reaches its 2.0 cap, the disk radius jitters between 3.0 and 3.5
                // on every tick, so the disk looks ragged.
                double radius = blackHoleSize * 1.5 + Math.random() * 0.5;
                // sin(3·angle) gives three bumps around the circle, each up to 0.3 blocks above or
                // below the plane.
                double height = Math.sin(angle * 3) * 0.3;

                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;

                Location pos = getTargetLocation().clone().add(x, height, z);
                accretionDisk.get(i).teleport(pos);
                accretionDisk.get(i).createTeleportPacket();
            }

            // Suction particles
            if (getCounter() % 5 == 0) {
                // The particle name goes in the second or third argument depending on
                // Utils.isVersionOld(), and the other argument is null.
                sendParticlesAndEffects(getTargetLocation(),
                        Utils.isVersionOld() ? "SPELL_WITCH" : null,
                        Utils.isVersionOld() ? null : "SPELL_WITCH",
                        10);
            }

        } else if (getCounter() < 150) {
            // Start sucking in items from nearby
            if (getCounter() % 10 == 0) {
                // Spawn an item at a random location around the black hole
                Location startPos = getTargetLocation().clone().add(
                        (Math.random() - 0.5) * 10,
                        (Math.random() - 0.5) * 5,
                        (Math.random() - 0.5) * 10
                );

                PacketHologram item = new PacketHologram("", startPos, startPos.getY(), getHandler());
                Material[] icons = {Material.DIAMOND, Material.GOLD_BLOCK, Material.EMERALD_BLOCK, Material.IRON_BLOCK};
                item.createEquipmentPacketHelmet(new ItemStack(icons[(int)(Math.random() * icons.length)]));
                suckedItems.add(item);
                getPackets().addAll(item.getAllPackets(true));
                getAnimationHolograms().add(item);
            }

            // Move items towards black hole
            for (PacketHologram item : suckedItems) {
                Location current = item.getLocation();
                // Each tick moves the icon a tenth of its remaining distance to the centre, so it
                // slows down as it closes in.
                Location direction = getTargetLocation().clone().subtract(current);
                direction.multiply(0.1);
                item.teleport(current.add(direction));
                item.createTeleportPacket();

                // Remove if reached center
                if (current.distance(getTargetLocation()) < 0.5) {
                    item.setTimeToDestroy(true);
                    item.createDestroyPacket();
                }
            }

        } else if (getCounter() == 150) {
            // Final collapse
            collapsing = true;
            // Runs on exactly one tick; the counter then counts up to 240 with no new effects, so
            // the last hologram positions stay on screen meanwhile.
            sendParticlesAndEffects(getTargetLocation(),
                    Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
                    Utils.isVersionOld() ? null : "EXPLOSION_HUGE",
                    1);

            // Hide black hole components
            blackHoleCore.setTimeToDestroy(true);
            blackHoleCore.createDestroyPacket();
            eventHorizon.forEach(h -> { h.setTimeToDestroy(true); h.createDestroyPacket(); });
            accretionDisk.forEach(h -> { h.setTimeToDestroy(true); h.createDestroyPacket(); });

            // Show rewards escaping
            for (int i = 0; i < getRewards().size(); i++) {
                Reward reward = (Reward) getRewards().get(i);
                // Places the rewards evenly on a circle of radius 3; for example, four rewards end
                // up 90° apart at ±3 blocks on x or z.
                double angle = 2 * Math.PI / getRewards().size() * i;
                Location start = getTargetLocation().clone();
                Location end = getTargetLocation().clone().add(
                        Math.cos(angle) * 3,
                        0,
                        Math.sin(angle) * 3
                );

                PacketHologram rewardHologram = new PacketHologram(reward.getItemBuilder().getDisplayName(), start, start.getY(), getHandler());
                rewardHologram.createEquipmentPacket(reward.getReward());
                getPackets().addAll(rewardHologram.getAllPackets(true));
                getAnimationHolograms().add(rewardHologram);

                // Animate escape
                new BukkitRunnable() {
                    int ticks = 0;

                    @Override
                    public void run() {
                        if (ticks >= 20) {
                            cancel();
                            return;
                        }

                        Location pos = start.clone().add(end.clone().subtract(start).multiply(ticks / 20.0));
                        rewardHologram.teleport(pos);
                        rewardHologram.createTeleportPacket();
                        ticks++;
                    }
                }.runTaskTimer(MonthlyCrate.getInstance(), 0, 1);
            }

            // Messages and reward queueing happen at collapse time, before the escape animation
            // has finished.
            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            queueRewards();
        } else if (getCounter() >= 240) {
            cleanup();
        }

        counterIncrement();
        // Each tick queues every hologram's packets with the false flag, while holograms are
        // created with true; clearPackets afterwards stops them from being sent again on the next
        // tick.
        getAllHolograms().forEach(h -> getPackets().addAll(h.getAllPackets(false)));
        sendPackets();
        clearPackets();
    }

    /**
     * Destroys and removes every hologram this animation created, makes the crate available to
     * open again, and stops this repeating task.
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

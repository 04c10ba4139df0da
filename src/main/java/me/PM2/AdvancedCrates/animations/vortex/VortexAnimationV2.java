package me.PM2.AdvancedCrates.animations.vortex;

import java.util.ArrayList;
import java.util.List;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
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

/**
 * Packet-driven opening: a funnel of three spinning rings of blocks stands over the crate, and the
 * drawn rewards spiral inward and upward through it until tick 100. Then the funnel collapses,
 * the rewards hover at the top with their names while they are given out, and cleanup runs at
 * tick 160.
 */
public class VortexAnimationV2 extends AnimationHandler {

    private final List<PacketHologram> vortex = new ArrayList<>();
    private final List<PacketHologram> rewardStands = new ArrayList<>();
    private final Location vortexCenter;

    public VortexAnimationV2(RepeatingTaskHelper task, Block block, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, task);

        setTargetLocation(block.getLocation());
        setBlock(block);

        setPlayerData(MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(player.getUniqueId().toString()));

        // The block corner plus half a block on x and z, so the rings turn around the middle of
        // the crate.
        vortexCenter = getTargetLocation().clone().add(0.5, 0, 0.5);

        // Three rings of eight, alternating obsidian and glowstone heads; run() places them.
        for (int i = 0; i < 24; i++) {
            // Every piece starts at the centre; the first run tick moves it to its ring.
            PacketHologram piece = new PacketHologram("", vortexCenter, vortexCenter.getY(), handler);
            piece.createEquipmentPacketHelmet(new ItemStack(i % 2 == 0 ? Material.OBSIDIAN : Material.GLOWSTONE));
            vortex.add(piece);
            getAnimationHolograms().add(piece);
            // Queued before the timer starts, so these go out with the first tick's sendPackets.
            getPackets().addAll(piece.getAllPackets(true));
        }

        // One reward stand for each drawn reward; the crate size sets how many are drawn.
        getRewards().addAll(getRandomRewards(crate.getSize()));

        for (Reward reward : getRewards()) {
            // The arm pose depends on the item category, so the held reward shows upright.
            float[] pose = Utils.checkIfContainsTools(reward.getReward().getType()) ? new float[]{260F, 315F, 0F}
                    : Utils.checkIfContainsItems(reward.getReward().getType()) ? new float[]{275F, 320F, 0F}
                    : new float[]{350F, 325F, 345F};
            PacketHologram rewardStand = new PacketHologram("", vortexCenter, vortexCenter.getY(), handler, pose[0], pose[1], pose[2]);
            rewardStand.createEquipmentPacket(reward.getReward());
            rewardStands.add(rewardStand);
            getAnimationHolograms().add(rewardStand);
            getPackets().addAll(rewardStand.getAllPackets(true));
            getPackets().addAll(rewardStand.getEquipmentPacket());
        }

        AnimationSound.COSMIC_BREAKING.playSounds(getNearbyEntitiesSounds(), player, getTargetLocation());

        // Runs every tick off the main thread, starting at once.
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 1);
        getTaskHelper().setTaskID(super.getTaskId());
    }

    @Override
    public void run() {
        if (getCounter() < 100) {
            // From 0.0 at tick 0 up to 0.99 at tick 99.
            double progress = getCounter() / 100.0;

            // Ring r sits r blocks up and widens upward; higher rings spin faster.
            for (int i = 0; i < vortex.size(); i++) {
                // Pieces 0 to 7 form ring 0, 8 to 15 ring 1, 16 to 23 ring 2.
                int ring = i / 8;
                // Pieces of a ring are 45 degrees apart. Ring 0 has radius 1.0 and turns 6 degrees
                // a tick; ring 2 has radius 2.6, sits 2 up and turns 12 degrees a tick.
                moveTo(vortex.get(i), 1.0 + ring * 0.8, (i % 8) * 45 + getCounter() * (6 + ring * 3), ring);
            }

            // Rewards, evenly spaced, turn 8 degrees a tick while the spiral tightens from radius
            // 3 to 0.5 and lifts them 3 blocks.
            for (int i = 0; i < rewardStands.size(); i++) {
                // At tick 50 with 4 rewards, reward 1 is at radius 1.75, height 1.5 and angle 400
                // + 90 = 490 degrees.
                moveTo(rewardStands.get(i), 3.0 - progress * 2.5, getCounter() * 8 + i * 360.0 / rewardStands.size(), progress * 3);
            }

            if (getCounter() % 5 == 0) {
                sendParticlesAndEffects(vortexCenter.clone().add(0, progress * 3, 0), null, "PORTAL", 10);
            }
            if (getCounter() % 20 == 0) {
                AnimationSound.COSMIC_GIANT_CHEST_SPINNING.playSounds(getNearbyEntitiesSounds(), getPlayer(), vortexCenter);
            }

        } else if (getCounter() == 100) {
            // The explosion name goes in the first slot on old versions and in the second on newer
            // ones.
            sendParticlesAndEffects(vortexCenter.clone().add(0, 3, 0), Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);

            vortex.forEach(piece -> {
                // Marked destroyed so clearRunnable does not send a second destroy packet for
                // these pieces.
                piece.setTimeToDestroy(true);
                piece.createDestroyPacket();
                getPackets().add(piece.getDestroyPacket());
            });

            // The rewards settle on a ring of radius 1.2 at the top, each showing its name.
            for (int i = 0; i < rewardStands.size(); i++) {
                PacketHologram rewardStand = rewardStands.get(i);
                // rewardStands and getRewards share indexes, since both were filled in the same
                // constructor loop.
                rewardStand.setCustomName(getRewards().get(i).getItemBuilder().getDisplayName());
                rewardStand.setCustomNameVisible(true);
                moveTo(rewardStand, 1.2, i * 360.0 / rewardStands.size(), 3);
            }

            AnimationSound.GIANT_CRATE_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            queueRewards();

        } else if (getCounter() >= 160) {
            // Ticks 101 to 159 match no branch and only resend the current positions.
            clearRunnableOnMainThread();
            // Nothing is sent after the timer is cancelled.
            return;
        }

        // Incremented before sending, so the tick 100 branch runs exactly once.
        counterIncrement();

        // Every hologram's update packets are resent each tick, including the ticks where nothing
        // moves.
        getAllHolograms().forEach(h -> getPackets().addAll(h.getAllPackets(false)));
        sendPackets();
        // The next tick starts with an empty batch.
        clearPackets();
    }

    /** Moves a hologram onto the circle of the given radius around the vortex centre, at the angle in degrees and height. */
    private void moveTo(PacketHologram hologram, double radius, double angle, double height) {
        // 0 degrees points along +x and 90 degrees along +z.
        double rad = Math.toRadians(angle);
        hologram.teleport(vortexCenter.clone().add(radius * Math.cos(rad), height, radius * Math.sin(rad)));
        hologram.createTeleportPacket();
        hologram.createMetadataPacket();
    }

    /**
     * Destroys what is left, hands the destroy packets to the crate for this player, frees the
     * player and the crate's spot, and cancels the task. Runs once: it decrements the opening counts.
     */
    public void clearRunnable() {
        // Only holograms not already destroyed at tick 100 get a destroy packet here.
        getAllHolograms().forEach(hologram -> {
            if (hologram != null && !hologram.isTimeToDestroy()) {
                hologram.setTimeToDestroy(true);
                hologram.createDestroyPacket();
                getPackets().add(hologram.getDestroyPacket());
            }
        });

        // Destroy packets are kept on the crate per player; a player who already has some gets
        // these appended.
        if (getCrate().getDeletePacketForPlayer().containsKey(getPlayer())) {
            getCrate().getDeletePacketForPlayer().get(getPlayer()).addAll(getDestroyPackets());
        } else {
            getCrate().getDeletePacketForPlayer().put(getPlayer(), getDestroyPackets());
        }

        releaseOpening();
        getPlayerData().setOpeningCrate(false, getTargetLocation());

        // With reroll enabled the player's crate stays open.
        if (!getCrate().isRerollEnabled()) {
            getPlayerData().closeCrate();
        }

        sendPackets();

        // Cancelled last, after the destroy packets have been sent.
        super.cancel();
    }
}

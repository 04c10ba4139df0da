/*
 * Plays a crate-opening effect at a block for one player with packet-only holograms, driven by a
 * main-thread task that fires every tick. Frames 0-59 spin three eye rings outward around the
 * block; at frame 60 rewards are rolled and shown as held-item holograms in a small circle, then
 * lifted one every ten frames onto a wider floating ring. At frame 160 they become dropped item
 * packets and all holograms are destroyed, and at 200 clearRunnable tears everything down.
 * portalPhase makes each of the two transitions run once, and each frame re-queues every
 * hologram's packets before sending and clearing the list.
 */
package me.PM2.AdvancedCrates.animations.portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Portal Animation - Portal/Dimension/Rift theme
 * - Portal opening above chest
 * - Rings rotating around center
 * - Portal expands with particles
 * - Rewards pop out individually
 * - Portal closes and rewards spawn
 */
public class PortalAnimationV2 extends AnimationHandler {

    /**
     * Ring i sits 0.7 * i blocks higher and is offset i * 120 degrees around the circle.
     */
    private final List<PacketHologram> portalRings = new ArrayList<>();
    /**
     * One hologram per reward, in reward order; the pop-out step indexes it by reward index.
     */
    private final List<PacketHologram> rewardHolograms = new ArrayList<>();
    /**
     * Grows 0.05 per frame from 0.1 and hits the 2.5 cap after about 48 frames (0.1 + 48 * 0.05 =
     * 2.5).
     */
    private double portalRadius = 0.1;
    /**
     * 0 before rewards appear, 1 after, 2 after closing; each value gates a one-time block.
     */
    private int portalPhase = 0;
    /**
     * Start positions keyed 0 to n-1, where n is the crate size or 1 if that is smaller.
     */
    private final Map<Integer, Location> rewardLocations = new HashMap<>();

    public PortalAnimationV2(RepeatingTaskHelper taskHelper, Block block, Player player, Crate crate, INMSHandler hologramHandler) {
        super(crate, hologramHandler, player, taskHelper);

        setTargetLocation(block.getLocation());
        setBlock(block);

        // Create multiple portal rings
        for (int i = 0; i < 3; i++) {
            // Heights 0.5, 1.2 and 1.9 above the block, centred by the 0.5 x/z offset.
            Location ringLoc = getTargetLocation().clone().add(0.5, 0.5 + (i * 0.7), 0.5);
            PacketHologram ring = new PacketHologram("", ringLoc, ringLoc.getY(), hologramHandler);
            ring.createEquipmentPacketHelmet(new ItemStack(Material.ENDER_EYE));
            portalRings.add(ring);
            getAnimationHolograms().add(ring);
            getPackets().addAll(ring.getAllPackets(true));
        }

        // Prepare reward locations in circle
        prepareRewardLocations();

        AnimationSound.COSMIC_BREAKING.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

        // Zero delay and a one-tick period on the main thread.
        runTaskTimer(MonthlyCrate.getInstance(), 0L, 1L);
        taskHelper.setTaskID(super.getTaskId());
    }

    @Override
    public void run() {
        if (getCounter() < 60) {
            // Phase 1: Portal opening (frames 0-60)

            // Expand portal
            portalRadius = Math.min(2.5, portalRadius + 0.05);

            // Rotate rings, each offset by 120 degrees
            for (int i = 0; i < portalRings.size(); i++) {
                PacketHologram ring = portalRings.get(i);
                // 6 degrees per frame, a full turn every 60 frames, with the rings held 120
                // degrees apart; at frame 10, ring 2 sits at 60 + 240 = 300 degrees.
                double angle = Math.toRadians(getCounter() * 6 + i * 120);
                double x = Math.cos(angle) * portalRadius;
                double z = Math.sin(angle) * portalRadius;

                ring.teleport(getTargetLocation().clone().add(x + 0.5, 0.5 + (i * 0.7), z + 0.5));
                ring.createTeleportPacket();
            }

            // Portal particles
            if (getCounter() % 2 == 0) {
                // Portal swirl
                for (int i = 0; i < 8; i++) {
                    // Even frames only: eight points 45 degrees apart on the current radius, 1.5
                    // blocks up.
                    double angle = Math.toRadians(i * 45);
                    Location portalPoint = getTargetLocation().clone().add(
                        Math.cos(angle) * portalRadius + 0.5,
                        1.5,
                        Math.sin(angle) * portalRadius + 0.5
                    );
                    sendParticlesAndEffects(portalPoint, null, "PORTAL", 5);
                }
            }

            // Energy build-up sounds
            if (getCounter() % 20 == 0) {
                // Plays on frames 0, 20 and 40.
                AnimationSound.COSMIC_BREAKING.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
            }

        } else if (getCounter() >= 60 && getCounter() < 160) {
            // Phase 2: Rewards pop out (frames 60-160, 10 frames per reward)

            if (portalPhase == 0) {
                // Set first so the setup below runs on frame 60 only.
                portalPhase = 1;
                // Roll rewards if none were chosen yet
                if (getRewards().isEmpty()) {
                    getRewards().addAll(getRandomRewards(getCrate().getSize()));
                }

                // Create holograms
                for (int i = 0; i < getRewards().size(); i++) {
                    Reward reward = getRewards().get(i);
                    // Each reward index needs a prepared start location; locations exist only for
                    // indices below the crate size (or index 0).
                    Location targetPos = rewardLocations.get(i);

                    PacketHologram rewardHologram = new PacketHologram("", targetPos, targetPos.getY(), getHandler());

                    // Adjust item pose
                    if (Utils.checkIfContainsTools(reward.getReward().getType())) {
                        // Three arm poses by item category: tools, other listed items, and
                        // everything else.
                        rewardHologram.setRightArmPose(260, 315, 0);
                    } else if (Utils.checkIfContainsItems(reward.getReward().getType())) {
                        rewardHologram.setRightArmPose(275, 320, 0);
                    } else {
                        rewardHologram.setRightArmPose(350, 325, 345);
                    }

                    rewardHologram.createEquipmentPacket(reward.getReward());
                    rewardHolograms.add(rewardHologram);
                    getAnimationHolograms().add(rewardHologram);
                    getPackets().addAll(rewardHologram.getAllPackets(true));
                    // The equipment packet is queued alongside the spawn packets so the reward
                    // shows in hand.
                    getPackets().addAll(rewardHologram.getEquipmentPacket());
                }

                // On old server versions the particle name goes in the second argument, otherwise
                // in the third.
                sendParticlesAndEffects(
                    getTargetLocation().clone().add(0.5, 2, 0.5),
                    Utils.isVersionOld() ? "EXPLOSION_LARGE" : null,
                    Utils.isVersionOld() ? null : "EXPLOSION_LARGE",
                    3
                );
                AnimationSound.COSMIC_GIANT_APPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
            }

            // Pop out rewards one by one
            int rewardIndex = (getCounter() - 60) / 10;
            // Acts only on frames 60, 70, 80 and so on; frame 90 gives index 3. At ten frames
            // each, at most ten rewards pop before frame 160.
            if (rewardIndex < rewardHolograms.size() && (getCounter() - 60) % 10 == 0) {
                PacketHologram rewardHologram = rewardHolograms.get(rewardIndex);

                // Move to floating position above portal
                Location floatLoc = getTargetLocation().clone().add(
                    Math.cos((rewardIndex * 2 * Math.PI) / Math.max(1, getRewards().size())) * 1.5 + 0.5,
                    2.5,
                    Math.sin((rewardIndex * 2 * Math.PI) / Math.max(1, getRewards().size())) * 1.5 + 0.5
                );

                // Burst effect
                sendParticlesAndEffects(rewardHologram.getLocation(), null, "SPELL_WITCH", 10);

                // Float ring: radius 1.5, 2.5 blocks up, reward k of n at k * 360 / n degrees,
                // with Math.max avoiding division by zero. The burst above used the start position
                // because it was read before this teleport.
                rewardHologram.teleport(floatLoc);
                rewardHologram.createTeleportPacket();

                AnimationSound.GIANT_REWARDS_FLY.playSounds(getNearbyEntitiesSounds(), getPlayer(), floatLoc);
            }

            // Continue portal rotation
            for (PacketHologram ring : portalRings) {
                // Only the yaw turns, 5 degrees per frame; ring positions stay where phase 1 left
                // them.
                Location rotLoc = ring.getLocation();
                rotLoc.setYaw(rotLoc.getYaw() + 5);
                ring.teleport(rotLoc);
                ring.createTeleportPacket();
            }

        } else if (getCounter() >= 160) {
            // Phase 3: Close portal and finish (frame 160)
            if (portalPhase == 1) {
                // Runs once on frame 160; frames 161-199 only tick.
                portalPhase = 2;

                // Portal closing burst
                getLightningPackets().add(getHandler().getLightningPacket(getTargetLocation().clone().add(0.5, 1, 0.5)));
                sendParticlesAndEffects(
                    getTargetLocation().clone().add(0.5, 1.5, 0.5),
                    Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
                    Utils.isVersionOld() ? null : "EXPLOSION_HUGE",
                    1
                );

                // Drop all items
                for (Reward reward : getRewards()) {
                    // All items spawn at one point 2 blocks above the block centre.
                    Object entityItem = getHandler().getEntityItem(
                        getTargetLocation().clone().add(0.5, 2, 0.5),
                        reward.getReward(),
                        false,
                        true
                    );
                    getEntityItems().add(entityItem);
                    getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(entityItem));
                    getDroppedItemsSpawnPackets().add(getHandler().getItemMetaDataPacket(entityItem));
                    getDroppedItemsSpawnPackets().add(getHandler().getItemVelocityPacket(entityItem));
                    getDroppedItemsDestroyPackets().add(getHandler().getItemDestroyPacket(entityItem));
                }
                // Flags that the queued item spawn packets are ready.
                setSpawnItems(true);

                // Destroy holograms
                portalRings.forEach(r -> {
                    r.setTimeToDestroy(true);
                    r.createDestroyPacket();
                    getPackets().add(r.getDestroyPacket());
                });
                rewardHolograms.forEach(h -> {
                    h.setTimeToDestroy(true);
                    h.createDestroyPacket();
                    getPackets().add(h.getDestroyPacket());
                });

                AnimationSound.GIANT_CRATE_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
                Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            }

            // Checked after the closing block, so frame 200 tears down without incrementing or
            // flushing.
            if (getCounter() >= 200) {
                clearRunnable();
                return;
            }
        }

        counterIncrement();

        // Create packets for moving holograms
        getAllHolograms().forEach(hologram -> getPackets().addAll(hologram.getAllPackets(false)));
        sendPackets();
        clearPackets();
    }

    private void prepareRewardLocations() {
        // At least one location, which also keeps the division below from being by zero. With 4:
        // angles 0, 90, 180 and 270 degrees give x/z offsets (0.8, 0.5), (0.5, 0.8), (0.2, 0.5)
        // and (0.5, 0.2) from the block corner, at y + 0.5.
        int rewardCount = Math.max(1, getCrate().getSize());
        for (int i = 0; i < rewardCount; i++) {
            double angle = (i * 2 * Math.PI) / rewardCount;
            Location loc = getTargetLocation().clone().add(
                Math.cos(angle) * 0.3 + 0.5,
                0.5,
                Math.sin(angle) * 0.3 + 0.5
            );
            rewardLocations.put(i, loc);
        }
    }

    public void clearRunnable() {
        // Queues a destroy packet for every non-null hologram, whether or not it was already
        // marked at frame 160.
        getAllHolograms().forEach(hologram -> {
            if (hologram != null) {
                hologram.setTimeToDestroy(true);
                hologram.createDestroyPacket();
                getPackets().add(hologram.getDestroyPacket());
            }
        });

        // Stores this animation's destroy packets on the crate per player, appending to an
        // existing list rather than replacing it.
        if (getCrate().getDeletePacketForPlayer().containsKey(getPlayer())) {
            getCrate().getDeletePacketForPlayer().get(getPlayer()).addAll(getDestroyPackets());
        } else {
            getCrate().getDeletePacketForPlayer().put(getPlayer(), getDestroyPackets());
        }

        if (MonthlyCrate.PlayersOpeningCrate.contains(getPlayer())) {
            MonthlyCrate.PlayersOpeningCrate.remove(getPlayer());
        }

        MonthlyCrate.CratesLocationsWithoutPackets.remove(getTargetLocation());
        // The crate's own hologram entry is keyed at this fixed offset from the block in the
        // shared location list.
        Location hologramLocation = getTargetLocation().clone().add(-0.2, 0, 0.7);

        // If exact equality fails, the first entry in the same world (name compared
        // case-insensitively) within 0.01 blocks is removed instead, so tiny floating-point
        // differences still match.
        if (!MonthlyCrate.CratesLocations.remove(hologramLocation)) {
            for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(hologramLocation.getWorld().getName()) &&
                    MonthlyCrate.CratesLocations.get(i).distance(hologramLocation) < 0.01) {
                    MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                    break;
                }
            }
        }

        // Releases this opening from the global count of running crate openings.
        MonthlyCrate.GlobalCratesOpening--;

        // Without this the rewards never arrived and the player stayed marked as opening.
        endLocationOpening();
        // Flags the dropped item entities for despawn before the final send and cancel.
        setDespawnItems(true);
        sendPackets();
        super.cancel();
    }
}

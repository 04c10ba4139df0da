/*
 * Plays a crate-opening effect at a block for one player by streaming packet-only armor-stand
 * holograms and particles from a repeating task that fires every tick. Each run call reads the
 * shared frame counter to pick a phase: smoke and flame gathering, then a reveal and a spiral
 * flight along a precomputed path with flapping wings and a trailing flame line, then an explosion
 * that rolls rewards and queues item spawn packets in a ring. Every frame queues packets into the
 * shared list, increments the counter, sends the list and clears it. The constructor builds the
 * flight path before starting the timer, because run indexes into it from frame 30.
 */
package me.PM2.AdvancedCrates.animations.phoenix;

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
 * Phoenix Animation - Fire/Flying/Rebirth theme
 * - Spiral flight path above chest
 * - Flapping wing animation
 * - Fire explosion at the end of the flight
 * - Rewards dropped in a circle
 */
public class PhoenixAnimationV2 extends AnimationHandler {

    /**
     * Three holograms form the bird; all start invisible, are revealed together once at frame 30
     * and are destroyed together at frame 80.
     */
    private PacketHologram phoenixBody;
    private PacketHologram leftWing;
    private PacketHologram rightWing;
    /**
     * Fifty points, one per flight frame 30 to 79, filled once by createFlightPath.
     */
    private List<Location> flightPath = new ArrayList<>();
    /**
     * Sliding window of the latest flight positions, oldest first, redrawn on every flight frame.
     */
    private List<Location> fireTrail = new ArrayList<>();
    /**
     * Guards the one-time reveal so the burst, metadata packets and sound fire only on the first
     * flight frame.
     */
    private boolean phoenixRisen = false;
    /**
     * Counts wing updates and feeds the sine that sets the flap angle.
     */
    private int wingFlapCycle = 0;

    public PhoenixAnimationV2(RepeatingTaskHelper taskHelper, Block block, Player player, Crate crate, INMSHandler hologramHandler) {
        super(crate, hologramHandler, player, taskHelper);

        setTargetLocation(block.getLocation());
        setBlock(block);

        // Block locations are corner-aligned; adding 0.5 on x and z centres the phoenix over the
        // block.
        Location spawnLocation = getTargetLocation().clone().add(0.5, 0, 0.5);

        // Create phoenix body (blaze powder)
        phoenixBody = new PacketHologram("", spawnLocation, spawnLocation.getY(), hologramHandler);
        phoenixBody.createEquipmentPacketHelmet(new ItemStack(Material.BLAZE_POWDER));
        phoenixBody.setHeadPose(0, 0, 0);
        phoenixBody.setInvisible(true);

        // Create wings (using banners)
        leftWing = new PacketHologram("", spawnLocation.clone().add(-0.7, 0, 0), spawnLocation.getY(), hologramHandler);
        // Wings sit 0.7 blocks either side of the body on the world x-axis and hold the banner
        // with mirrored arm poses (45 and -45, 90 and -90).
        leftWing.createEquipmentPacket(new ItemStack(Material.ORANGE_BANNER));
        leftWing.setRightArmPose(0, 45f, 90f);
        leftWing.setInvisible(true);

        rightWing = new PacketHologram("", spawnLocation.clone().add(0.7, 0, 0), spawnLocation.getY(), hologramHandler);
        rightWing.createEquipmentPacket(new ItemStack(Material.ORANGE_BANNER));
        rightWing.setRightArmPose(0, -45f, -90f);
        rightWing.setInvisible(true);

        // Add to holograms list
        getAnimationHolograms().add(phoenixBody);
        getAnimationHolograms().add(leftWing);
        getAnimationHolograms().add(rightWing);

        // Add packets
        getPackets().addAll(phoenixBody.getAllPackets(true));
        getPackets().addAll(leftWing.getAllPackets(true));
        getPackets().addAll(rightWing.getAllPackets(true));

        // Create flight path
        createFlightPath();

        AnimationSound.COSMIC_BREAKING.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

        // Zero delay and a one-tick period, off the main thread; the scheduler's task ID is handed
        // to the helper.
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0L, 1L);
        taskHelper.setTaskID(super.getTaskId());
    }

    @Override
    public void run() {
        // Frames 0-29 gather, 30-79 fly, exactly 80 explodes, 81-119 match no branch but still
        // increment and flush, and 120 onward tears down.
        if (getCounter() < 30) {
            // Phase 1: Fire gathering (frames 0-30)
            Location targetLoc = getTargetLocation().clone().add(0.5, 0.1, 0.5);

            // Spawn smoke and fire particles
            sendParticlesAndEffects(targetLoc, null, "SMOKE_LARGE", 5);
            sendParticlesAndEffects(targetLoc, null, "SMOKE_NORMAL", 10);

            // Add fire particles
            if (getCounter() % 5 == 0) {
                // Runs on counters 0, 5, 10, 15, 20 and 25, scattering within ±0.25 blocks
                // horizontally and up to 0.2 upward.
                Location firePos = targetLoc.clone().add(
                    (Math.random() - 0.5) * 0.5,
                    Math.random() * 0.2,
                    (Math.random() - 0.5) * 0.5
                );
                sendParticlesAndEffects(firePos, null, "FLAME", 1);
                sendParticlesAndEffects(firePos, null, "LAVA", 1);
            }

            // Rising flames around chest
            if (getCounter() > 20) {
                // Only on frames 21-29: six flames 60 degrees apart on a 0.3-block ring.
                for (int i = 0; i < 360; i += 60) {
                    double angle = (i * Math.PI) / 180;
                    double radius = 0.3;
                    Location flame = targetLoc.clone().add(
                        Math.cos(angle) * radius,
                        0,
                        Math.sin(angle) * radius
                    );
                    sendParticlesAndEffects(flame, null, "FLAME", 1);
                }
            }

        } else if (getCounter() >= 30 && getCounter() < 80) {
            // Phase 2: Phoenix rise and flight (frames 30-80)
            if (!phoenixRisen) {
                // Set before the burst so later flight frames skip this block.
                phoenixRisen = true;
                // Burst of fire when phoenix rises
                Location burstLoc = getTargetLocation().clone().add(0.5, 0.5, 0.5);
                // 24 points, 15 degrees apart, on a 1-block ring half a block above the chest.
                for (int i = 0; i < 360; i += 15) {
                    double angle = (i * Math.PI) / 180;
                    Location particle = burstLoc.clone().add(
                        Math.cos(angle) * 1.0,
                        0,
                        Math.sin(angle) * 1.0
                    );
                    sendParticlesAndEffects(particle, null, "FLAME", 10);
                    sendParticlesAndEffects(particle, null, "LAVA", 3);
                }

                // The visibility change is sent as a rebuilt metadata packet for each of the three
                // parts.
                phoenixBody.setInvisible(false);
                leftWing.setInvisible(false);
                rightWing.setInvisible(false);
                phoenixBody.createMetadataPacket();
                leftWing.createMetadataPacket();
                rightWing.createMetadataPacket();

                getPackets().add(phoenixBody.getMetadataPacket());
                getPackets().add(leftWing.getMetadataPacket());
                getPackets().add(rightWing.getMetadataPacket());

                AnimationSound.GIANT_REWARDS_FLY.playSounds(getNearbyEntitiesSounds(), getPlayer(), burstLoc);
            }

            // Fly in spiral pattern
            int flightFrame = getCounter() - 30;
            // flightFrame runs 0-49 over frames 30-79, matching the 50 path points; the size check
            // keeps a shorter path from throwing.
            if (flightFrame < flightPath.size()) {
                Location flightPos = flightPath.get(flightFrame);
                phoenixBody.teleport(flightPos);
                phoenixBody.createTeleportPacket();
                getPackets().add(phoenixBody.getTeleportPacket());

                // Animate wings
                animateWings(flightPos);

                // Leave fire trail
                fireTrail.add(flightPos.clone());
                // Caps the trail at ten points by dropping the oldest.
                if (fireTrail.size() > 10) {
                    fireTrail.remove(0);
                }

                // Draw fire trail
                for (int i = 0; i < fireTrail.size(); i++) {
                    Location trail = fireTrail.get(i);
                    // Integer math fades the tail: with ten points, indices 0 and 1 give 0 flames,
                    // 2 gives 1, up to index 9 giving 4, so the newest point is brightest.
                    int intensity = (i * 5) / fireTrail.size();
                    sendParticlesAndEffects(trail, null, "FLAME", intensity);
                    sendParticlesAndEffects(trail, null, "SMOKE_NORMAL", 2);
                }

                // Circling sound
                if (getCounter() % 20 == 0) {
                    // Within the flight window this matches only frames 40 and 60.
                    AnimationSound.COSMIC_GIANT_CHEST_SPINNING.playSounds(getNearbyEntitiesSounds(), getPlayer(), flightPos);
                }
            }

        } else if (getCounter() == 80) {
            // Phase 3: Explode at the phoenix position (frame 80)
            Location diveTarget = phoenixBody.getLocation();

            // Fire explosion effect
            sendParticlesAndEffects(diveTarget, null, "EXPLOSION_HUGE", 1);
            // The lightning packet goes to its own list, apart from the per-frame packets.
            getLightningPackets().add(getHandler().getLightningPacket(diveTarget));

            // Destroy phoenix
            phoenixBody.setTimeToDestroy(true);
            // Marking the parts destroyed here also makes clearRunnable skip them, so each gets
            // only one destroy packet.
            leftWing.setTimeToDestroy(true);
            rightWing.setTimeToDestroy(true);
            phoenixBody.createDestroyPacket();
            leftWing.createDestroyPacket();
            rightWing.createDestroyPacket();

            getPackets().add(phoenixBody.getDestroyPacket());
            getPackets().add(leftWing.getDestroyPacket());
            getPackets().add(rightWing.getDestroyPacket());

            // Prepare rewards
            getRewards().addAll(getRandomRewards(getCrate().getSize()));

            // Drop rewards in circle with fire effect
            for (int i = 0; i < getRewards().size(); i++) {
                Reward reward = getRewards().get(i);
                // Even spacing: with 4 rewards, i * 90 degrees gives 0, 90, 180 and 270, each 1.5
                // blocks from the explosion point.
                double angle = (i * (360.0 / getRewards().size()) * Math.PI) / 180;
                double radius = 1.5;

                Location rewardLoc = diveTarget.clone().add(
                    Math.cos(angle) * radius,
                    0,
                    Math.sin(angle) * radius
                );

                // Fire burst where rewards spawn
                sendParticlesAndEffects(rewardLoc.clone().add(0, 1, 0), null, "FLAME", 20);

                // The item exists only as packets: spawn, metadata and velocity go to the spawn
                // list now, while its destroy packet is kept in a separate list.
                Object entityItem = getHandler().getEntityItem(rewardLoc, reward.getReward(), false, true);
                getEntityItems().add(entityItem);

                getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(entityItem));
                getDroppedItemsSpawnPackets().add(getHandler().getItemMetaDataPacket(entityItem));
                getDroppedItemsSpawnPackets().add(getHandler().getItemVelocityPacket(entityItem));
                getDroppedItemsDestroyPackets().add(getHandler().getItemDestroyPacket(entityItem));
            }
            // Flags that the queued item spawn packets are ready.
            setSpawnItems(true);

            // Scatter fire around the explosion
            for (int i = 0; i < 50; i++) {
                // 50 flames in a 4 x 3 x 4 box: ±2 blocks on x and z, 0 to 3 upward.
                Location firePos = diveTarget.clone().add(
                    (Math.random() - 0.5) * 4,
                    Math.random() * 3,
                    (Math.random() - 0.5) * 4
                );
                sendParticlesAndEffects(firePos, null, "FLAME", 1);
            }

            AnimationSound.GIANT_CRATE_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), diveTarget);
            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());

        } else if (getCounter() >= 120) {
            // Returns before counterIncrement and the flush, so nothing more is sent from this
            // frame.
            clearRunnableOnMainThread();
            return;
        }

        // The counter advances only after the phase logic, and the list is cleared after sending
        // so the next frame starts empty.
        counterIncrement();
        sendPackets();
        clearPackets();
    }

    private void createFlightPath() {
        Location center = getTargetLocation().clone().add(0.5, 0, 0.5);

        // Create spiral flight path
        for (int i = 0; i < 50; i++) {
            // progress runs 0 to 0.98, so the radius tops out at 1.96 and the height at 4.9. At i
            // = 25: progress 0.5, angle 2π, radius 1.0, giving centre + (1.0, 2.5, 0).
            double progress = i / 50.0;
            double angle = progress * Math.PI * 4; // 2 full rotations
            double radius = progress * 2.0;

            Location pos = center.clone().add(
                Math.cos(angle) * radius,
                progress * 5.0, // Rise up
                Math.sin(angle) * radius
            );

            flightPath.add(pos);
        }
    }

    private void animateWings(Location phoenixPos) {
        wingFlapCycle++;
        // flap swings between -30 and +30 degrees; at cycle 5, sin(1.5) ≈ 0.997 gives about 29.9.
        double flap = Math.sin(wingFlapCycle * 0.3) * 30;

        // Wings keep a fixed ±0.7 x offset, so they stay on the world x-axis whichever way the
        // body flies.
        Location leftPos = phoenixPos.clone().add(-0.7, 0, 0);
        Location rightPos = phoenixPos.clone().add(0.7, 0, 0);

        leftWing.teleport(leftPos);
        rightWing.teleport(rightPos);

        // The left wing adds the flap and the right subtracts it, so the pair moves mirrored.
        leftWing.setRightArmPose(0, 45f + (float)flap, 90f);
        rightWing.setRightArmPose(0, -45f - (float)flap, -90f);

        // Each wing gets a teleport packet for its new position and a metadata packet for its new
        // arm pose.
        leftWing.createTeleportPacket();
        rightWing.createTeleportPacket();
        leftWing.createMetadataPacket();
        rightWing.createMetadataPacket();

        getPackets().add(leftWing.getTeleportPacket());
        getPackets().add(rightWing.getTeleportPacket());
        getPackets().add(leftWing.getMetadataPacket());
        getPackets().add(rightWing.getMetadataPacket());
    }

    public void clearRunnable() {
        // Holograms already marked destroyed, such as the phoenix parts after frame 80, are
        // skipped.
        getAllHolograms().forEach(hologram -> {
            if (hologram != null && !hologram.isTimeToDestroy()) {
                hologram.setTimeToDestroy(true);
                hologram.createDestroyPacket();
                getPackets().add(hologram.getDestroyPacket());
            }
        });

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

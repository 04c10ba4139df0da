/*
 * Plays a crate-opening animation: columns of packet holograms showing green digits fall toward a
 * chest, flicker to gold blocks, and then give way to floating reward displays. The constructor
 * builds every column, picks the rewards and starts itself as an asynchronous task that repeats
 * every tick. run then branches on the tick counter inherited from AnimationHandler. Each tick
 * ends by collecting packets from all holograms, sending them and clearing the queue, so the
 * phases only create packets. Cleanup from tick 160 destroys the holograms, calls releaseOpening
 * and cancels the task.
 */
package me.PM2.AdvancedCrates.animations.matrix;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class MatrixRainAnimationV2 extends AnimationHandler {

    /**
     * One list per column, each holding its ten stacked holograms from bottom to top; run walks
     * these lists to move, recolour and finally destroy the rain.
     */
    private List<List<PacketHologram>> codeColumns = new ArrayList<>();
    /**
     * Minecraft colour-coded digits that the rain draws from at a uniform random index.
     */
    private List<String> matrixChars = Arrays.asList(
            "§a0", "§a1", "§21", "§20", "§a1", "§20", "§a0", "§21"
    );
    private boolean decodingStarted = false;

    public MatrixRainAnimationV2(RepeatingTaskHelper taskHelper, Block chest, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, taskHelper);

        setBlock(chest);
        // Centre of the block's top face (+0.5 on x and z, +1 on y); every column and reward
        // position is offset from this point.
        setTargetLocation(chest.getLocation().clone().add(0.5, 1.0, 0.5));

        // Create matrix rain columns
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Keeps the grid cells within Manhattan distance 4 of the centre, which trims the
                // corners of the 7×7 square into a diamond of 37 columns (7+14+10+6 for |x| = 0,
                // 1, 2, 3).
                if (Math.abs(x) + Math.abs(z) <= 4) {
                    List<PacketHologram> column = new ArrayList<>();

                    for (int y = 0; y < 10; y++) {
                        // Columns sit 0.5 blocks apart, and the ten characters in each stack 0.3
                        // apart starting 5 blocks above the target; for example y = 9 puts the top
                        // one at target + 7.7.
                        Location loc = getTargetLocation().clone().add(x * 0.5, y * 0.3 + 5.0, z * 0.5);
                        String randomChar = matrixChars.get((int)(Math.random() * matrixChars.size()));
                        PacketHologram holo = new PacketHologram(randomChar, loc, loc.getY(), handler);

                        column.add(holo);
                        getAnimationHolograms().add(holo);
                        // Spawn packets are queued here and go out with the first tick's
                        // sendPackets call.
                        getPackets().addAll(holo.getAllPackets(true));
                    }

                    codeColumns.add(column);
                }
            }
        }

        getRewards().addAll(getRandomRewards(crate.getSize()));
        // With zero delay and a one-tick period, run starts at once and fires every tick off the
        // main thread; the task ID is then handed to the helper.
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0L, 1L);
        getTaskHelper().setTaskID(super.getTaskId());
    }

    @Override
    public void run() {
        // Ticks 0–99 are the falling phase: every hologram drops 0.1 per tick, so falling the 5
        // blocks back to the target takes about 50 ticks.
        if (getCounter() < 100) {
            // Matrix rain effect
            for (List<PacketHologram> column : codeColumns) {
                for (int i = 0; i < column.size(); i++) {
                    PacketHologram holo = column.get(i);
                    Location loc = holo.getLocation();

                    // Move down
                    loc.subtract(0, 0.1, 0);

                    // Reset position if below target
                    if (loc.getY() < getTargetLocation().getY()) {
                        // Wraps back to 5 blocks above the target with a fresh character, so each
                        // column loops instead of piling up at the chest.
                        loc.setY(getTargetLocation().getY() + 5.0);

                        // Change character
                        String newChar = matrixChars.get((int)(Math.random() * matrixChars.size()));
                        holo.setCustomName(newChar);
                        holo.createMetadataPacket();
                    }

                    holo.teleport(loc);
                    // The teleport packet is built for every hologram on every tick, because every
                    // hologram moves each tick whether or not it wrapped.
                    holo.createTeleportPacket();

                    // Random character changes
                    if (Math.random() < 0.05) {
                        String newChar = matrixChars.get((int)(Math.random() * matrixChars.size()));
                        holo.setCustomName(newChar);
                        holo.createMetadataPacket();
                    }
                }
            }
        } else if (getCounter() < 120) {
            // Start code decoding effect
            decodingStarted = true;

            // Ticks 100–119 stop the movement, and each tick turns about a tenth of the holograms
            // into gold block glyphs; holograms that are already gold can be picked again.
            for (List<PacketHologram> column : codeColumns) {
                for (PacketHologram holo : column) {
                    if (Math.random() < 0.1) {
                        holo.setCustomName("§6█");
                        holo.createMetadataPacket();
                    }
                }
            }
        } else if (getCounter() == 120) {
            // Form final rewards
            codeColumns.forEach(column ->
                    column.forEach(holo -> {
                        // Tick 120 removes every rain hologram before the rewards appear.
                        holo.setTimeToDestroy(true);
                        holo.createDestroyPacket();
                    })
            );

            // Depending on Utils.isVersionOld, the particle name goes in one of the two arguments
            // and the other argument is null; the name itself depends on whether the server is at
            // least MC1_21_R6.
            sendParticlesAndEffects(getTargetLocation(), Utils.isVersionOld() ? (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT") : null, Utils.isVersionOld() ? null : (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT"), 50);

            for (int i = 0; i < getRewards().size(); i++) {
                Reward reward = getRewards().get(i);

                // Rewards are laid out three per row: i % 3 - 1 gives x offsets of -1.5, 0 and
                // 1.5, and i / 3 raises each row by 0.8. For example, reward 4 lands at x 0 and at
                // target + 1.8 in y.
                Location rewardLoc = getTargetLocation().clone().add(
                        (i % 3 - 1) * 1.5,
                        (i / 3) * 0.8 + 1.0,
                        0
                );

                // Create materialize effect
                for (int j = 0; j < 5; j++) {
                    Location pixelLoc = rewardLoc.clone().add(0, j * 0.2, 0);
                    PacketHologram pixel = new PacketHologram("§a░", pixelLoc, pixelLoc.getY(), getHandler());
                    getAnimationHolograms().add(pixel);
                    getPackets().addAll(pixel.getAllPackets(true));

                    // Scheduled on the main thread, pixel j starts at j*2 ticks, turns solid 3
                    // ticks later and is destroyed 5 ticks after that. Pixel 4 changes at ticks 8
                    // and 11 and is removed at 16, well within the 40 ticks before cleanup.
                    new BukkitRunnable() {
                        public void run() {
                            pixel.setCustomName("§a▓");
                            pixel.createMetadataPacket();

                            new BukkitRunnable() {
                                public void run() {
                                    pixel.setCustomName("§a█");
                                    pixel.createMetadataPacket();

                                    // Remove pixel
                                    new BukkitRunnable() {
                                        public void run() {
                                            pixel.setTimeToDestroy(true);
                                            pixel.createDestroyPacket();
                                        }
                                    }.runTaskLater(MonthlyCrate.getInstance(), 5L);
                                }
                            }.runTaskLater(MonthlyCrate.getInstance(), 3L);
                        }
                    }.runTaskLater(MonthlyCrate.getInstance(), j * 2L);
                }

                // Show reward
                PacketHologram rewardHolo = new PacketHologram(reward.getItemBuilder().getDisplayName(), rewardLoc, rewardLoc.getY(), getHandler());
                // The equipment packet puts the reward item on the hologram, which shows the
                // item's display name.
                rewardHolo.createEquipmentPacket(reward.getReward());
                getPackets().addAll(rewardHolo.getAllPackets(true));
                getAnimationHolograms().add(rewardHolo);
            }

            // Messages go out and rewards are queued in the same tick the displays appear, not at
            // cleanup.
            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            queueRewards();
        } else if (getCounter() >= 160) {
            // Ticks 121–159 match no branch, so the rewards stay on display while packets keep
            // being sent.
            cleanup();
        }

        counterIncrement();
        // Each tick's packets are gathered, sent and cleared in this order, so nothing queued in
        // one tick is sent again in the next.
        getAllHolograms().forEach(hologram -> getPackets().addAll(hologram.getAllPackets(false)));
        sendPackets();
        clearPackets();
    }

    /**
     * Destroys every animation hologram and removes its entity, including the rain and pixel
     * holograms that were already destroyed. It then calls releaseOpening and stops the repeating
     * task.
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

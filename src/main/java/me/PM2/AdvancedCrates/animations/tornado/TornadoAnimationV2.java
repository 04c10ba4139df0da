/*
 * Plays a tornado-themed crate opening on a synchronous one-tick timer, with the counter choosing
 * the phase in run. Ticks 0–59 grow a twisting particle funnel while ten debris holograms spiral
 * inward. Tick 60 swaps the debris for one hologram per drawn reward, and ticks 61–119 spiral
 * those rewards up the funnel. Tick 120 bursts them into dropped items and queues the handout,
 * ticks 121–159 collapse the funnel, and tick 200 calls clearRunnable. tornadoHeight,
 * tornadoRadius and rotationSpeed grow only in the first phase and are then read by later phases.
 * Each tick ends by gathering every hologram's packets, sending them and clearing the buffer.
 */
package me.PM2.AdvancedCrates.animations.tornado;

import java.util.ArrayList;
import java.util.List;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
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

public class TornadoAnimationV2 extends AnimationHandler {

    /**
     * Debris holograms, destroyed at tick 60.
     */
    private final List<PacketHologram> tornadoDebris = new ArrayList<>();
    /**
     * One hologram per reward; they swirl during ticks 61–119 and are destroyed at tick 120.
     */
    private final List<PacketHologram> swirlingRewards = new ArrayList<>();
    /**
     * The ring loops run while h < tornadoHeight, so the final 5.0 gives rings h = 0 to 4, each
     * half a block apart.
     */
    private double tornadoHeight = 0.1;
    private double tornadoRadius = 0.1;
    /**
     * Degrees per tick for the particle rings. It is last set on tick 59 (59 / 6 = 9) and stays 9
     * afterwards.
     */
    private int rotationSpeed = 1;
    private boolean itemsInTornado = false;
    /**
     * The block's horizontal centre at its base; every effect is placed relative to it.
     */
    private final Location tornadoCenter;

    public TornadoAnimationV2(RepeatingTaskHelper task, Block block, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, task);

        setTargetLocation(block.getLocation());
        setBlock(block);

        setPlayerData(MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(player.getUniqueId().toString()));

        tornadoCenter = getTargetLocation().clone().add(0.5, 0, 0.5);

        Material[] debrisMaterials = {Material.DIRT, Material.OAK_LEAVES, Material.STICK, Material.COBBLESTONE, Material.SAND};

        // Ten debris pieces start within ±2 blocks horizontally and up to 0.5 blocks high, and the
        // materials cycle so each of the five is used twice.
        for (int i = 0; i < 10; i++) {
            Location debrisLoc = tornadoCenter.clone().add(
                    (Math.random() - 0.5) * 4,
                    Math.random() * 0.5,
                    (Math.random() - 0.5) * 4);

            PacketHologram debris = new PacketHologram("", debrisLoc, debrisLoc.getY(), handler);
            debris.createEquipmentPacketHelmet(new ItemStack(debrisMaterials[i % debrisMaterials.length]));

            debris.setHeadPose(
                    (float)(Math.random() * 360),
                    (float)(Math.random() * 360),
                    0);

            tornadoDebris.add(debris);
            getAnimationHolograms().add(debris);
            getPackets().addAll(debris.getAllPackets(true));
        }

        AnimationSound.COSMIC_BREAKING.playSounds(getNearbyEntitiesSounds(), player, getTargetLocation());

        // Unlike the storm animation, this timer runs on the main thread.
        runTaskTimer(MonthlyCrate.getInstance(), 0, 1);
        getTaskHelper().setTaskID( super.getTaskId());
    }

    @Override
    public void run() {
        if (getCounter() < 60) {
            // Height rises 0.1 per tick from 0.1 and hits its 5.0 cap around tick 49; the radius
            // rises 0.05 per tick and caps at 2.5 around tick 48.
            tornadoHeight = Math.min(5.0, tornadoHeight + 0.1);
            tornadoRadius = Math.min(2.5, tornadoRadius + 0.05);
            rotationSpeed = Math.min(10, getCounter() / 6);

            // Each ring h is 0.5 higher, with its radius cut by a tenth of the full radius per
            // ring. At full size the radii are 2.5, 2.25, 2.0, 1.75 and 1.5.
            for (int h = 0; h < tornadoHeight; h++) {
                double radius = tornadoRadius * (1.0 - (h / 10.0));

                for (int i = 0; i < 8; i++) {
                    // h * 20 twists each ring against the one below. For example, at counter 30
                    // (speed 5), i = 1 and h = 2 give 45 + 150 + 40 = 235 degrees.
                    double angle = Math.toRadians((i * 45) + (getCounter() * rotationSpeed) + (h * 20));
                    Location particleLoc = tornadoCenter.clone().add(
                            radius * Math.cos(angle),
                            h * 0.5,
                            radius * Math.sin(angle)
                    );

                    sendParticlesAndEffects(particleLoc, null, "CLOUD", 1);

                    if (i % 2 == 0) {
                        sendParticlesAndEffects(particleLoc, null, "SMOKE_NORMAL", 1);
                    }
                }
            }

            for (int i = 0; i < tornadoDebris.size(); i++) {
                PacketHologram debris = tornadoDebris.get(i);
                Location debrisLoc = debris.getLocation();

                // Pull debris towards the center while lifting it
                debrisLoc.add((tornadoCenter.getX() - debrisLoc.getX()) * 0.05, 0.05, (tornadoCenter.getZ() - debrisLoc.getZ()) * 0.05);

                // Random pitch and roll every tick make the debris tumble, while yaw steps 10 per
                // tick, offset 36 per piece.
                debris.setHeadPose(
                        (float)(Math.random() * 360),
                        (float)(getCounter() * 10 + i * 36),
                        (float)(Math.random() * 360)
                );

                // These teleport and metadata packets are built but not queued here; the
                // collection at the end of run gathers each hologram's packets.
                debris.teleport(debrisLoc);
                debris.createTeleportPacket();
                debris.createMetadataPacket();
            }

            // Every fifth tick, twelve spell particles 30 degrees apart form a ring of radius 3 at
            // the base, and the spinning sound plays.
            if (getCounter() % 5 == 0) {
                for (int i = 0; i < 360; i += 30) {
                    double angle = Math.toRadians(i);

                    Location particleLoc = tornadoCenter.clone().add(
                            3.0 * Math.cos(angle),
                            0.1,
                            3.0 * Math.sin(angle)
                    );

                    sendParticlesAndEffects(particleLoc, null, "SPELL", 2);
                }

                AnimationSound.COSMIC_GIANT_CHEST_SPINNING.playSounds(getNearbyEntitiesSounds(), getPlayer(), tornadoCenter);
            }

        } else if (getCounter() == 60) {
            itemsInTornado = true;

            tornadoDebris.forEach(debris -> {
                debris.setTimeToDestroy(true);
                debris.createDestroyPacket();
                getPackets().add(debris.getDestroyPacket());
            });

            // Draws only if nothing has been drawn yet, taking the full crate size in one call.
            if (getRewards().isEmpty()) getRewards().addAll(getRandomRewards(getCrate().getSize()));

            for (int i = 0; i < getRewards().size(); i++) {
                Reward reward = getRewards().get(i);
                // Rewards are spaced evenly on a radius-2 ring; four rewards sit at 0, 90, 180 and
                // 270 degrees.
                double angle = Math.toRadians((360.0 / Math.max(1, getRewards().size())) * i);

                Location rewardLoc = tornadoCenter.clone().add(
                        2.0 * Math.cos(angle),
                        0,
                        2.0 * Math.sin(angle)
                );

                PacketHologram rewardHolo = new PacketHologram("", rewardLoc, rewardLoc.getY(), getHandler());

                // The arm pose depends on whether Utils classes the item type as a tool, as an
                // item, or neither.
                if (Utils.checkIfContainsTools(reward.getReward().getType())) {
                    rewardHolo.setRightArmPose(260.0f, 315.0f, 0.0f);
                } else if (Utils.checkIfContainsItems(reward.getReward().getType())) {
                    rewardHolo.setRightArmPose(275.0f, 320.0f, 0.0f);
                } else {
                    rewardHolo.setRightArmPose(350.0f, 325.0f, 345.0f);
                }

                // Rewards use createEquipmentPacket together with the arm pose, unlike the debris,
                // which use the helmet variant.
                rewardHolo.createEquipmentPacket(reward.getReward());

                swirlingRewards.add(rewardHolo);
                getAnimationHolograms().add(rewardHolo);
                getPackets().addAll(rewardHolo.getAllPackets(true));
                getPackets().addAll(rewardHolo.getEquipmentPacket());
            }

            AnimationSound.GIANT_REWARDS_FLY.playSounds(getNearbyEntitiesSounds(), getPlayer(), tornadoCenter);

        } else if (getCounter() > 60 && getCounter() < 120) {
            // The funnel keeps its grown size but now emits only cloud particles.
            for (int h = 0; h < tornadoHeight; h++) {
                double radius = tornadoRadius * (1.0 - (h / 10.0));

                for (int i = 0; i < 8; i++) {
                    double angle = Math.toRadians((i * 45) + (getCounter() * rotationSpeed) + (h * 20));

                    Location particleLoc = tornadoCenter.clone().add(
                            radius * Math.cos(angle),
                            h * 0.5,
                            radius * Math.sin(angle)
                    );

                    sendParticlesAndEffects(particleLoc, null, "CLOUD", 1);
                }
            }

            for (int i = 0; i < swirlingRewards.size(); i++) {
                PacketHologram reward = swirlingRewards.get(i);
                // Progress runs from 1/60 at tick 61 to 59/60 at tick 119, so rewards climb toward
                // 4 blocks while the spiral narrows from 1.5 toward about 0.76. At tick 90,
                // progress 0.5 gives radius 1.125 and height 2.0.
                double progress = (getCounter() - 60) / 60.0;
                // Rewards orbit at 8 degrees per tick and stay evenly spaced around the circle.
                double angle = Math.toRadians((getCounter() * 8) + (i * (360.0 / Math.max(1, swirlingRewards.size()))));
                double spiralRadius = 1.5 * (1.0 - progress * 0.5);
                Location rewardLoc = tornadoCenter.clone().add(
                        spiralRadius * Math.cos(angle),
                        progress * 4,
                        spiralRadius * Math.sin(angle));

                reward.setRightArmPose(0.0f, (getCounter() * 5) + (i * 60), 60.0f);

                reward.teleport(rewardLoc);
                reward.createTeleportPacket();
                reward.createMetadataPacket();

                sendParticlesAndEffects(rewardLoc, null, "SPELL_MOB", 1);
            }

        } else if (getCounter() == 120) {

            // Utils.isVersionOld decides which of the two name arguments carries EXPLOSION_HUGE;
            // the other gets null.
            sendParticlesAndEffects(tornadoCenter.clone().add(0, 4, 0), Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);

            getLightningPackets().add(getHandler().getLightningPacket(tornadoCenter.clone().add(0, 4, 0)));

            swirlingRewards.forEach(r -> {
                r.setTimeToDestroy(true);
                r.createDestroyPacket();
                getPackets().add(r.getDestroyPacket());
            });

            for (int i = 0; i < getRewards().size(); i++) {
                Reward reward = getRewards().get(i);
                double angle = Math.toRadians((360.0 / Math.max(1, getRewards().size())) * i);
                Location itemLoc = tornadoCenter.clone().add(
                        1.5 * Math.cos(angle),
                        4.0,
                        1.5 * Math.sin(angle));

                // Items appear on a radius-1.5 ring at the funnel top (+4). Their velocity packet
                // is queued with the spawn packets so the drops move once spawned.
                Object item = getHandler().getEntityItem(itemLoc, reward.getReward(), false, true);

                getEntityItems().add(item);

                getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(item));
                getDroppedItemsSpawnPackets().add(getHandler().getItemMetaDataPacket(item));
                getDroppedItemsSpawnPackets().add(getHandler().getItemVelocityPacket(item));
                getDroppedItemsDestroyPackets().add(getHandler().getItemDestroyPacket(item));
            }

            setSpawnItems(true);
            AnimationSound.GIANT_CRATE_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

            // The handout entry and the messages run as a separate main-thread task, outside this
            // tick.
            new BukkitRunnable() {
                @Override
                public void run() {
                    getCrate().getRewardsGiveQueue().put(getTaskHelper().getUniqueOpeningID(), new GiveOutRewards(getTaskHelper().getUniqueOpeningID(), getPlayer(), getRewards(), System.currentTimeMillis(), getCrate()));
                    Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
                }
            }.runTask(MonthlyCrate.getInstance());

        } else if (getCounter() > 120 && getCounter() < 160) {
            // The funnel collapses linearly over 40 ticks. At tick 140, progress 0.5 halves the
            // height to 2.5, giving rings h = 0, 1 and 2 with a base radius of 1.25. Each ring has
            // four particles 90 degrees apart, turning 5 degrees per tick.
            double progress = (getCounter() - 120) / 40.0;
            double currentHeight = tornadoHeight * (1.0 - progress);
            double currentRadius = tornadoRadius * (1.0 - progress);

            for (int h = 0; h < currentHeight; h++) {
                double radius = currentRadius * (1.0 - (h / 10.0));

                for (int i = 0; i < 4; i++) {
                    double angle = Math.toRadians((i * 90) + (getCounter() * 5));
                    Location particleLoc = tornadoCenter.clone().add(
                            radius * Math.cos(angle),
                            h * 0.5,
                            radius * Math.sin(angle));

                    sendParticlesAndEffects(particleLoc, null, "CLOUD", 1);
                }
            }

        } else if (getCounter() >= 200) {
            // Ticks 160–199 match no branch and only advance the counter. At tick 200 cleanup
            // runs, and the return skips the increment and flush.
            clearRunnable();
            return;
        }

        counterIncrement();

        // Re-collects every hologram's packets each tick; this is how the teleport and metadata
        // packets built in the branches above reach the player.
        getAllHolograms().forEach(h -> getPackets().addAll(h.getAllPackets(false)));
        sendPackets();
        clearPackets();
    }

    /**
     * Destroys each hologram not yet marked destroyed, merges the destroy packets into the crate's
     * per-player list, clears the opening bookkeeping and decrements the global count once. It
     * closes the crate unless reroll is enabled, flags items for despawn, flushes, and cancels the
     * timer.
     */
    public void clearRunnable() {
        getAllHolograms().forEach((hologram) -> {
            if (hologram != null && !hologram.isTimeToDestroy()) {
                hologram.setTimeToDestroy(true);
                hologram.createDestroyPacket();
                getPackets().add(hologram.getDestroyPacket());
            }
        });

        if (getCrate().getDeletePacketForPlayer().containsKey(getPlayer())) {
            getCrate().getDeletePacketForPlayer().get(getPlayer()).addAll(getDestroyPackets());
        } else {
            getCrate().getDeletePacketForPlayer().put(getPlayer(), getDestroyPackets());
        }

        if (MonthlyCrate.PlayersOpeningCrate.contains(getPlayer())) {
            MonthlyCrate.PlayersOpeningCrate.remove(getPlayer());
        }

        MonthlyCrate.CratesLocationsWithoutPackets.remove(getTargetLocation());

        MonthlyCrate.GlobalCratesOpening--;
        getPlayerData().setOpeningCrate(false, getTargetLocation());
        getCrate().removePlayerOpeningCrate(getPlayer(), getTargetLocation());

        if (!getCrate().isRerollEnabled()) {
            getPlayerData().closeCrate();
        }

        setDespawnItems(true);
        sendPackets();

        super.cancel();
    }
}

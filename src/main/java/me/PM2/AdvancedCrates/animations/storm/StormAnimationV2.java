/*
 * Plays a storm-themed crate opening around the clicked block, driven by a one-tick asynchronous
 * timer whose counter picks the phase in run. The constructor builds 24 cloud holograms in three
 * rings and one strike point per crate slot. Ticks 0–39 spin and bob the clouds under smoke and
 * rain. Ticks 40–99 place upside-down end rods and strike them every ten ticks, each strike
 * showing a freshly drawn reward as a dropped item. Ticks 100–139 queue the rewards for handout
 * and drift the clouds away. Each tick, packets pile up in the inherited buffers and are flushed
 * and cleared at the end of run, and clearRunnable tears everything down.
 */
package me.PM2.AdvancedCrates.animations.storm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class StormAnimationV2 extends AnimationHandler {

    /**
     * Keyed layer * 8 + ring position, so keys run 0–23; the key also sets each cloud's head yaw
     * in run. cloudLayers holds the same cloud objects in creation order, for loops that need no
     * key.
     */
    private Map<Integer, PacketHologram> stormClouds = new HashMap<>();
    private List<PacketHologram> cloudLayers = new ArrayList<>();
    private int stormIntensity = 0;
    /**
     * One point per crate slot, filled by createStrikePattern; strike k falls on tick 40 + 10k.
     */
    private List<Location> strikePattern = new ArrayList<>();
    /**
     * Guards the one-time rod creation on the first tick of the strike phase.
     */
    private boolean storming = false;
    /**
     * Kept in strikePattern order, so the rod at index k is the one lit by strike k.
     */
    private List<PacketHologram> lightningRods = new ArrayList<>();

    public StormAnimationV2(RepeatingTaskHelper task, Block block, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, task);

        setTargetLocation(block.getLocation());
        setBlock(block);

        setPlayerData(MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(player.getUniqueId().toString()));

        // Three layers of eight clouds, 45 degrees apart around the block centre (the +0.5
        // offsets): layer 0 at radius 2.5 and height +5.0, layer 1 at 2.2 and +5.5, layer 2 at 1.9
        // and +6.0.
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < 8; i++) {
                double angle = (i * 45) * Math.PI / 180;
                double radius = 2.5 - (layer * 0.3);

                Location cloudLoc = getTargetLocation().clone().add(
                        0.5 + radius * Math.cos(angle),
                        5.0 + layer * 0.5,
                        0.5 + radius * Math.sin(angle));

                // The text is empty, so a cloud shows only through its wool helmet.
                PacketHologram cloud = new PacketHologram("", cloudLoc, cloudLoc.getY(), handler);

                Material cloudMaterial = layer == 0 ? Material.GRAY_WOOL : layer == 1 ? Material.LIGHT_GRAY_WOOL : Material.BLACK_WOOL;
                cloud.createEquipmentPacketHelmet(new ItemStack(cloudMaterial));
                cloud.setHeadPose(0, i * 45, 0);

                stormClouds.put(layer * 8 + i, cloud);
                cloudLayers.add(cloud);

                getAnimationHolograms().add(cloud);
                // Spawn packets are only queued here; the first tick's sendPackets delivers them.
                getPackets().addAll(cloud.getAllPackets(true));
            }
        }

        createStrikePattern();

        AnimationSound.COSMIC_BREAKING.playSounds(getNearbyEntitiesSounds(), player, getTargetLocation());

        // The timer runs off the main thread, which is why the reward handoff below is scheduled
        // back onto it with runTask.
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 1);
        getTaskHelper().setTaskID(super.getTaskId());
    }

    @Override
    public void run() {
        if (getCounter() < 40) {
            stormIntensity = Math.min(10, getCounter() / 4);

            int index = 0;
            for (Map.Entry<Integer, PacketHologram> cloudEntry : stormClouds.entrySet()) {
                PacketHologram cloud = cloudEntry.getValue();
                Location cloudLoc = cloud.getLocation();

                // index / 8 groups the iterated clouds eight at a time: 3.0 degrees per tick for
                // the first eight, 2.5 for the next eight and 2.0 for the last.
                float rotSpeed = 3.0f - (index / 8) * 0.5f;
                cloudLoc.setYaw(cloudLoc.getYaw() + rotSpeed);

                // Height is recomputed from the target every tick rather than accumulated, so the
                // bob stays within ±0.2 of the band height (5.0, 5.5 or 6.0).
                cloudLoc.setY(getTargetLocation().getY() + 5.0 + (index / 8) * 0.5 + (Math.sin(getCounter() * 0.1 + index) * 0.2));

                cloud.teleport(cloudLoc);
                cloud.createTeleportPacket();
                getPackets().add(cloud.getTeleportPacket());

                // Head yaw is key * 45 plus 2 per tick; for example key 3 at tick 10 gives 135 +
                // 20 = 155.
                cloud.setHeadPose(0, cloudEntry.getKey() * 45 + getCounter() * 2, 0);
                cloud.createMetadataPacket();
                getPackets().add(cloud.getMetadataPacket());

                // This check sits inside the cloud loop, so every third tick all 24 clouds emit
                // smoke.
                if (getCounter() % 3 == 0) {
                    sendParticlesAndEffects(cloudLoc, null, "SMOKE_LARGE", 3);
                }
                index++;
            }

            if (getCounter() % 15 == 0) {
                AnimationSound.PYRAMID_LIGHTNING.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
            }

            // Every other tick, five drops fall at random points within 2.5 blocks of the block
            // centre, 4 blocks up.
            if (getCounter() % 2 == 0) {
                for (int i = 0; i < 5; i++) {
                    Location rainLoc = getTargetLocation().clone().add(
                            (Math.random() - 0.5) * 5 + 0.5,
                            4.0,
                            (Math.random() - 0.5) * 5 + 0.5);
                    sendParticlesAndEffects(rainLoc, null, "WATER_DROP", 5);
                }
            }

        } else if (getCounter() >= 40 && getCounter() < 100) {
            // True only on tick 40.
            if (!storming) {
                storming = true;

                for (Location loc : strikePattern) {
                    // Each rod sits half a block below its strike point, and the 180 roll turns
                    // the end-rod helmet upside down.
                    PacketHologram rod = new PacketHologram("", loc.clone().add(0, -0.5, 0), loc.getY() - 0.5, getHandler());
                    rod.createEquipmentPacketHelmet(new ItemStack(Material.END_ROD));
                    rod.setHeadPose(0, 0, 180);
                    lightningRods.add(rod);

                    getAnimationHolograms().add(rod);
                    getPackets().addAll(rod.getAllPackets(true));
                }
            }

            for (PacketHologram cloud : cloudLayers) {
                Location cloudLoc = cloud.getLocation();
                cloudLoc.setYaw(cloudLoc.getYaw() + 2.0f);
                cloud.teleport(cloudLoc);
                cloud.createTeleportPacket();
                getPackets().add(cloud.getTeleportPacket());
            }

            // One strike every 10 ticks, in pattern order
            int strikeIndex = (getCounter() - 40) / 10;
            // Ticks 40, 50, …, 90 give indices 0–5, so this phase holds at most six strikes
            // whatever the crate size. A size-4 crate strikes on ticks 40–70, and ticks 80 and 90
            // do nothing here.
            if (strikeIndex < strikePattern.size() && (getCounter() - 40) % 10 == 0) {
                Location strikeLoc = strikePattern.get(strikeIndex);

                if (strikeIndex < lightningRods.size()) {
                    PacketHologram rod = lightningRods.get(strikeIndex);
                    // Re-sends the rod's helmet as glowstone so the struck rod lights up.
                    rod.createEquipmentPacketHelmet(new ItemStack(Material.GLOWSTONE));
                    getPackets().addAll(rod.getEquipmentPacket());
                }

                getLightningPackets().add(getHandler().getLightningPacket(strikeLoc));

                for (int i = 0; i < 3; i++) {
                    sendParticlesAndEffects(strikeLoc.clone().add(0, i, 0), null, "CRIT", 10);
                }
                sendParticlesAndEffects(strikeLoc, null, "SMOKE_LARGE", 20);
                sendParticlesAndEffects(strikeLoc, null, "FLAME", 10);

                // One random reward is drawn per strike; any slots left over are drawn when the
                // rewards are handed off.
                if (strikeIndex < getCrate().getSize()) {
                    List<Reward> rewards = getRandomRewards(1);
                    getRewards().addAll(rewards);
                    Reward reward = rewards.get(0);

                    // The item appears one block above the strike. Its spawn and metadata packets
                    // join the drop spawn list, and its destroy packet is kept for the despawn at
                    // cleanup.
                    Object itemEntity = getHandler().getEntityItem(strikeLoc.clone().add(0, 1, 0), reward.getReward(), false, false);
                    getEntityItems().add(itemEntity);

                    getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(itemEntity));
                    getDroppedItemsSpawnPackets().add(getHandler().getItemMetaDataPacket(itemEntity));
                    getDroppedItemsDestroyPackets().add(getHandler().getItemDestroyPacket(itemEntity));
                    setSpawnItems(true);
                }

                AnimationSound.PYRAMID_LIGHTNING.playSounds(getNearbyEntitiesSounds(), getPlayer(), strikeLoc);
            }

        } else if (getCounter() >= 100 && getCounter() < 140) {
            // Tick 100 only.
            if (getCounter() == 100) {
                lightningRods.forEach(rod -> {
                    rod.setTimeToDestroy(true);
                    rod.createDestroyPacket();
                    getPackets().add(rod.getDestroyPacket());
                });

                // Slots beyond the sixth have no strike, so they are drawn here before the handoff.
                if (getRewards().size() < getCrate().getSize()) {
                    // For example, a size-8 crate drew six rewards during strikes and draws the
                    // remaining two here.
                    getRewards().addAll(getRandomRewards(getCrate().getSize() - getRewards().size()));
                }

                // The queue entry and the chat messages run on the main thread because this timer
                // is asynchronous.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        getCrate().getRewardsGiveQueue().put(getTaskHelper().getUniqueOpeningID(), new GiveOutRewards(getTaskHelper().getUniqueOpeningID(), getPlayer(), getRewards(), System.currentTimeMillis(), getCrate()));
                        Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
                    }
                }.runTask(MonthlyCrate.getInstance());
            }

            for (PacketHologram cloud : cloudLayers) {
                Location cloudLoc = cloud.getLocation();
                // Each cloud drifts 0.1 on x and z and 0.05 up per tick, about 4 blocks sideways
                // over the 40 ticks.
                cloudLoc.add(0.1, 0.05, 0.1);
                cloud.teleport(cloudLoc);
                cloud.createTeleportPacket();
                getPackets().add(cloud.getTeleportPacket());

                // The last tick of the drift phase destroys every cloud.
                if (getCounter() == 139) {
                    cloud.setTimeToDestroy(true);
                    cloud.createDestroyPacket();
                    getPackets().add(cloud.getDestroyPacket());
                }
            }

            // Lighter rain: one drop every fifth tick, within 1.5 blocks of the centre.
            if (getCounter() % 5 == 0) {
                Location rainLoc = getTargetLocation().clone().add(
                        (Math.random() - 0.5) * 3 + 0.5,
                        3.0,
                        (Math.random() - 0.5) * 3 + 0.5);
                sendParticlesAndEffects(rainLoc, null, "WATER_DROP", 2);
            }

        } else if (getCounter() >= 180) {
            // Ticks 140–179 match no branch, so they only advance the counter and flush empty
            // buffers. At tick 180 cleanup runs, and the return skips the increment and flush.
            clearRunnableOnMainThread();
            return;
        }

        // The buffers are cleared after each send so that packets are not sent again on the next
        // tick.
        counterIncrement();
        sendPackets();
        clearPackets();
    }

    /**
     * For crate size n, places points 360/n degrees apart on a spiral whose radius widens 0.2 per
     * slot. For n = 4 that gives 0, 90, 180 and 270 degrees at radii 1.5, 1.7, 1.9 and 2.1. Size 0
     * leaves the list empty, so no rods are made and no strikes happen.
     */
    private void createStrikePattern() {
        for (int i = 0; i < getCrate().getSize(); i++) {
            double angle = i * (360.0 / getCrate().getSize()) * Math.PI / 180;
            double radius = 1.5 + (i * 0.2);

            Location loc = getTargetLocation().clone().add(
                    0.5 + radius * Math.cos(angle),
                    0,
                    0.5 + radius * Math.sin(angle));

            strikePattern.add(loc);
        }
    }

    public void clearRunnable() {
        getAllHolograms().forEach((hologram) -> {
            // Skips holograms already destroyed (the rods at tick 100 and the clouds at tick 139),
            // so none gets a second destroy packet.
            if (hologram != null && !hologram.isTimeToDestroy()) {
                hologram.setTimeToDestroy(true);
                hologram.createDestroyPacket();
                getPackets().add(hologram.getDestroyPacket());
            }
        });

        // Appends to any list already stored for this player; otherwise it stores this animation's
        // own destroy-packet list.
        if (getCrate().getDeletePacketForPlayer().containsKey(getPlayer())) {
            getCrate().getDeletePacketForPlayer().get(getPlayer()).addAll(getDestroyPackets());
        } else {
            getCrate().getDeletePacketForPlayer().put(getPlayer(), getDestroyPackets());
        }

        if (MonthlyCrate.PlayersOpeningCrate.contains(getPlayer())) {
            MonthlyCrate.PlayersOpeningCrate.remove(getPlayer());
        }

        MonthlyCrate.CratesLocationsWithoutPackets.remove(getTargetLocation());

        // Decremented once per call, so clearRunnable must run exactly once per opening.
        MonthlyCrate.GlobalCratesOpening--;
        getPlayerData().setOpeningCrate(false, getTargetLocation());
        getCrate().removePlayerOpeningCrate(getPlayer(), getTargetLocation());

        // With reroll enabled, the player's crate is left open.
        if (!getCrate().isRerollEnabled()) {
            getPlayerData().closeCrate();
        }

        // Items are flagged for despawn before the final flush, so their destroy packets go out
        // before the timer is cancelled.
        setDespawnItems(true);
        sendPackets();

        super.cancel();
    }
}

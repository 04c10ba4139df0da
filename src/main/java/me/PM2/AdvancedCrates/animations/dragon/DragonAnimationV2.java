/*
 * Runs a crate-opening animation in which a dragon, made of a skinned head hologram and two elytra
 * wing holograms, flies down toward a crate, breathes fire on it, bursts it into reward items and
 * flies off. The constructor builds the holograms and an 81-point flight path, plays an opening
 * sound and starts an asynchronous task that calls run every tick. In run, the shared counter
 * picks the phase: flight (0–79), fire (80–119), the burst that picks and spawns the reward items
 * (120), fly-away (121–179), and from 240 the end handed to clearRunnableOnMainThread.
 * clearRunnable hands over the destroy packets, queues rewards on the main thread only if they
 * were spawned, and resets the opening state.
 */
package me.PM2.AdvancedCrates.animations.dragon;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;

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
import org.bukkit.util.Vector;

public class DragonAnimationV2 extends AnimationHandler {
    
    private PacketHologram dragonHead;
    private PacketHologram dragonWingLeft;
    private PacketHologram dragonWingRight;
    /**
     * Filled once by createFlightPath. Run reads one point per flight tick through flightIndex.
     */
    private List<Location> flightPath = new ArrayList<>();
    private int flightIndex = 0;
    /**
     * Makes the head-down pose and fire sound in the breath phase happen only on its first tick.
     */
    private boolean breathingFire = false;
    /**
     * Set at the burst tick and read by clearRunnable, so rewards are handed out only if the item
     * spawn stage was reached.
     */
    private boolean rewardsSpawned = false;
    
    public DragonAnimationV2(RepeatingTaskHelper taskHelper, Block block, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, taskHelper);
        // Unlike the helix animation, the target here is the block's corner, so later offsets of
        // (0.5, …, 0.5) are used to reach its centre.
        this.setTargetLocation(block.getLocation());
        this.setBlock(block);
        this.setPlayerData(MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(player.getUniqueId().toString()));
        
        // Create dragon
        Location dragonSpawn = getTargetLocation().clone().add(8, 10, 0);
        dragonHead = new PacketHologram("", dragonSpawn, dragonSpawn.getY(), handler);
        
        ItemStack dragonHeadSkull = XMaterial.PLAYER_HEAD.parseItem();
        // Applies the given skin string to the skull's meta before it is put on the head hologram.
        dragonHeadSkull.setItemMeta(SkullUtils.applySkin(dragonHeadSkull.getItemMeta(), 
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNzRlY2MwNDA3ODVlNTQ2NjM1N2NhMWFhZTMzZWZhNjJmNjg5YzBlMzMxYmE5MmNkZDNkZTQ4NDVhMDViYjZmMSJ9fX0="));
        
        dragonHead.createEquipmentPacketHelmet(dragonHeadSkull);
        dragonHead.setRightArmPose(0, 0, 0);
        
        // Wings
        dragonWingLeft = new PacketHologram("", dragonSpawn.clone().add(-1.5, -0.3, 0), 
            dragonSpawn.getY() - 0.3, handler);
        dragonWingLeft.createEquipmentPacket(new ItemStack(Material.ELYTRA));
        // The wings hold elytra in hand, and opposite arm poses of ±45 make them mirror each
        // other.
        dragonWingLeft.setRightArmPose(0, 45, 0);
        
        dragonWingRight = new PacketHologram("", dragonSpawn.clone().add(1.5, -0.3, 0), 
            dragonSpawn.getY() - 0.3, handler);
        dragonWingRight.createEquipmentPacket(new ItemStack(Material.ELYTRA));
        dragonWingRight.setRightArmPose(0, -45, 0);
        
        getAnimationHolograms().add(dragonHead);
        getAnimationHolograms().add(dragonWingLeft);
        getAnimationHolograms().add(dragonWingRight);
        
        getPackets().addAll(dragonHead.getAllPackets(true));
        getPackets().addAll(dragonWingLeft.getAllPackets(true));
        getPackets().addAll(dragonWingRight.getAllPackets(true));
        
        createFlightPath();
        
        // Spawn packets for the three holograms are only queued above and go out on the first
        // tick.
        AnimationSound.COSMIC_BREAKING.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
        
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0L, 1L);
        getTaskHelper().setTaskID(super.getTaskId());
    }

    @Override
    public void run() {
        // Flight animation
        if (getCounter() < 80 && flightIndex < flightPath.size()) {
            Location currentLoc = flightPath.get(flightIndex);
            
            // Update dragon position
            dragonHead.teleport(currentLoc);
            dragonHead.createTeleportPacket();
            // A packet is added explicitly here, unlike the helix animation, which collects each
            // hologram's packets every tick.
            getPackets().add(dragonHead.getTeleportPacket());
            
            // Wing flapping
            double wingAngle = Math.sin(getCounter() * 0.3) * 20;
            dragonWingLeft.setRightArmPose(0, 45 + (float)wingAngle, 0);
            dragonWingRight.setRightArmPose(0, -45 - (float)wingAngle, 0);
            
            dragonWingLeft.teleport(currentLoc.clone().add(-1.5, -0.3, 0));
            dragonWingRight.teleport(currentLoc.clone().add(1.5, -0.3, 0));
            
            dragonWingLeft.createTeleportPacket();
            dragonWingRight.createTeleportPacket();
            dragonWingLeft.createMetadataPacket();
            dragonWingRight.createMetadataPacket();
            
            getPackets().add(dragonWingLeft.getTeleportPacket());
            getPackets().add(dragonWingRight.getTeleportPacket());
            getPackets().add(dragonWingLeft.getMetadataPacket());
            getPackets().add(dragonWingRight.getMetadataPacket());
            
            // Dragon particles trail
            if (getCounter() % 5 == 0) {
                // A cloud trail is drawn on every fifth tick, two blocks to each side of the head.
                sendParticlesAndEffects(currentLoc.clone().add(2, 0, 0), null, "CLOUD", 3);
                sendParticlesAndEffects(currentLoc.clone().add(-2, 0, 0), null, "CLOUD", 3);
            }
            
            // Approaching sound
            if (getCounter() % 20 == 0) {
                AnimationSound.COSMIC_GIANT_CHEST_SPINNING.playSounds(getNearbyEntitiesSounds(), 
                    getPlayer(), currentLoc);
            }
            
            flightIndex++;
            
        } else if (getCounter() >= 80 && getCounter() < 120) {
            // Breathing fire sequence
            if (!breathingFire) {
                breathingFire = true;
                Location crateTop = getTargetLocation().clone().add(0.5, 1, 0.5);
                
                // Dragon looks down
                dragonHead.setHeadPose(30, 0, 0);
                dragonHead.createMetadataPacket();
                getPackets().add(dragonHead.getMetadataPacket());
                
                // Fire breath sound
                AnimationSound.GIANT_REWARDS_FLY.playSounds(getNearbyEntitiesSounds(), 
                    getPlayer(), crateTop);
            }
            
            // Fire breathing effect
            Location dragonMouth = dragonHead.getLocation().clone();
            Location crateCenter = getTargetLocation().clone().add(0.5, 0.5, 0.5);
            
            // Create fire stream
            for (double i = 0; i <= 1; i += 0.1) {
                // Linear interpolation from the head to the crate centre, with points a tenth of
                // the way apart, forms the flame stream that is redrawn every tick of this phase.
                Location fireLoc = new Location(crateCenter.getWorld(),
                    dragonMouth.getX() + (crateCenter.getX() - dragonMouth.getX()) * i,
                    dragonMouth.getY() + (crateCenter.getY() - dragonMouth.getY()) * i,
                    dragonMouth.getZ() + (crateCenter.getZ() - dragonMouth.getZ()) * i);
                
                sendParticlesAndEffects(fireLoc, null, "FLAME", 5);
                sendParticlesAndEffects(fireLoc, null, "SMOKE_LARGE", 2);
            }
            
            // Heat effect on crate
            if (getCounter() % 3 == 0) {
                sendParticlesAndEffects(crateCenter, null, "LAVA", 10);
                sendParticlesAndEffects(crateCenter.clone().add(0, 0.5, 0), null, "FLAME", 20);
            }
            
        } else if (getCounter() == 120) {
            // Crate explosion from heat
            getLightningPackets().add(getHandler().getLightningPacket(
                getTargetLocation().clone().add(0.5, 1, 0.5)));
            
            // On old server versions the effect name goes in the second argument, and on newer
            // ones in the third.
            sendParticlesAndEffects(getTargetLocation().clone().add(0.5, 1, 0.5), 
                Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, 
                Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
            
            // Spawn rewards
            getRewards().addAll(getRandomRewards(getCrate().getSize()));
            
            for (Reward reward : getRewards()) {
                // Each reward becomes an item entity two blocks above the crate centre. Its
                // destroy packet is kept now so the items can be despawned at the end.
                Object item = getHandler().getEntityItem(
                    getTargetLocation().clone().add(0.5, 2, 0.5), 
                    reward.getReward(), false, true);
                
                getEntityItems().add(item);
                getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(item));
                getDroppedItemsSpawnPackets().add(getHandler().getItemMetaDataPacket(item));
                getDroppedItemsSpawnPackets().add(getHandler().getItemVelocityPacket(item));
                getDroppedItemsDestroyPackets().add(getHandler().getItemDestroyPacket(item));
            }
            
            setSpawnItems(true);
            rewardsSpawned = true;
            
            AnimationSound.GIANT_CRATE_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), 
                getPlayer(), getTargetLocation());
            
        } else if (getCounter() > 120 && getCounter() < 180) {
            // Dragon flies away
            Location currentDragon = dragonHead.getLocation().clone();
            // add changes the clone in place, so exitPoint is the head's current spot moved by
            // (0.5, 0.3, -0.5). Over 59 ticks this carries the dragon about 29.5 blocks along x
            // and −z and 17.7 blocks up.
            Location exitPoint = currentDragon.add(0.5, 0.3, -0.5);
            
            if (getCounter() == 121) {
                // Resets the downward head tilt on the first fly-away tick.
                dragonHead.setHeadPose(0, 0, 0);
                dragonHead.createMetadataPacket();
                getPackets().add(dragonHead.getMetadataPacket());
            }
            
            dragonHead.teleport(exitPoint);
            dragonHead.createTeleportPacket();
            getPackets().add(dragonHead.getTeleportPacket());
            
            // Fast wing movement
            double wingAngle = Math.sin(getCounter() * 0.4) * 25;
            dragonWingLeft.setRightArmPose(0, 60 + (float)wingAngle, 0);
            dragonWingRight.setRightArmPose(0, -60 - (float)wingAngle, 0);
            
            dragonWingLeft.teleport(exitPoint.clone().add(-1.5, -0.3, 0));
            dragonWingRight.teleport(exitPoint.clone().add(1.5, -0.3, 0));
            
            dragonWingLeft.createTeleportPacket();
            dragonWingRight.createTeleportPacket();
            dragonWingLeft.createMetadataPacket();
            dragonWingRight.createMetadataPacket();
            
            getPackets().add(dragonWingLeft.getTeleportPacket());
            getPackets().add(dragonWingRight.getTeleportPacket());
            getPackets().add(dragonWingLeft.getMetadataPacket());
            getPackets().add(dragonWingRight.getMetadataPacket());
            
            // Remove dragon
            if (getCounter() == 179) {
                dragonHead.setTimeToDestroy(true);
                dragonWingLeft.setTimeToDestroy(true);
                dragonWingRight.setTimeToDestroy(true);
                dragonHead.createDestroyPacket();
                dragonWingLeft.createDestroyPacket();
                dragonWingRight.createDestroyPacket();
                getPackets().add(dragonHead.getDestroyPacket());
                getPackets().add(dragonWingLeft.getDestroyPacket());
                getPackets().add(dragonWingRight.getDestroyPacket());
            }
            
        } else if (getCounter() >= 240) {
            // Returns before the counter moves or packets are sent, so this branch is the last
            // work this tick.
            clearRunnableOnMainThread();
            return;
        }
        
        counterIncrement();
        sendPackets();
        clearPackets();
    }
    
    private void createFlightPath() {
        // The path starts 10 blocks out along x and 15 blocks up, and ends 5 blocks above the
        // crate centre.
        Location start = getTargetLocation().clone().add(10, 15, 0);
        Location end = getTargetLocation().clone().add(0.5, 5, 0.5);
        
        // Create parabolic flight path
        for (int i = 0; i <= 80; i++) {
            double progress = i / 80.0;
            
            double x = start.getX() + (end.getX() - start.getX()) * progress;
            // Height follows the square of progress while x and z are linear, so the dragon drops
            // slowly at first and then steeply. At progress 0.5 the height is 15 − 10 × 0.25 =
            // 12.5 blocks above the target, not 10.
            double y = start.getY() + (end.getY() - start.getY()) * (progress * progress);
            double z = start.getZ() + (end.getZ() - start.getZ()) * progress;
            
            Location point = new Location(getTargetLocation().getWorld(), x, y, z);
            
            // Calculate direction
            Location nextPoint = getTargetLocation().clone().add(0.5, 0, 0.5);
            // A fresh clone is used for each point because subtract changes it. The resulting
            // direction points from the path point toward the crate centre at base height, so the
            // head faces the crate.
            Vector direction = nextPoint.subtract(point).toVector();
            point.setDirection(direction);
            
            flightPath.add(point);
        }
    }
    
    public void clearRunnable() {
        // Destroy packets are appended to any the crate already holds for this player, or become
        // that player's entry if there are none.
        if (getCrate().getDeletePacketForPlayer().containsKey(getPlayer())) {
            getCrate().getDeletePacketForPlayer().get(getPlayer()).addAll(getDestroyPackets());
        } else {
            getCrate().getDeletePacketForPlayer().put(getPlayer(), getDestroyPackets());
        }
        
        // Rewards are queued and messages sent through a separate main-thread task.
        new BukkitRunnable() {
            public void run() {
                if (rewardsSpawned) {
                    // The queue entry is keyed by this opening's unique ID and records the current
                    // time.
                    getCrate().getRewardsGiveQueue().put(getTaskHelper().getUniqueOpeningID(),
                            new GiveOutRewards(getTaskHelper().getUniqueOpeningID(), getPlayer(), getRewards(), 
                            System.currentTimeMillis(), getCrate()));
                    
                    Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
                }
            }
        }.runTask(MonthlyCrate.getInstance());
        
        if (MonthlyCrate.PlayersOpeningCrate.contains(getPlayer())) {
            MonthlyCrate.PlayersOpeningCrate.remove(getPlayer());
        }
        // The global opening count and the per-player and per-location markers are reset here, so
        // they are changed once for each call.
        MonthlyCrate.CratesLocationsWithoutPackets.remove(getTargetLocation());
        MonthlyCrate.GlobalCratesOpening--;
        
        getPlayerData().setOpeningCrate(false, getTargetLocation());
        getCrate().removePlayerOpeningCrate(getPlayer(), getTargetLocation());
        // When reroll is enabled, the player's crate is left open.
        if (!getCrate().isRerollEnabled()) {
            getPlayerData().closeCrate();
        }
        
        // Flags the reward items for despawn, and the final sendPackets then flushes whatever is
        // still queued before the task is cancelled.
        setDespawnItems(true);
        sendPackets();
        super.cancel();
    }
}

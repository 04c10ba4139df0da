/*
 * Plays a crate opening staged as a vault heist, using packet holograms built around the clicked
 * block and a repeating asynchronous task with a one-tick period. The constructor queues the vault
 * door, four cameras, the laser points and a hidden drill, then starts the task. run() picks a
 * phase from the tick counter: camera sweep (0–39), alarm (40–79), drilling (80–139), the vault
 * opening with rewards (exactly 140), and cleanup from 180. Each tick adds to the shared packet
 * list, sends it and clears it. clearRunnable destroys whatever holograms are left, releases the
 * opening and cancels the task.
 */
package me.PM2.AdvancedCrates.animations.heist;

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

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class HeistAnimationV2 extends AnimationHandler {

    private PacketHologram vaultDoor;
    /**
     * Never filled; only the door, cameras, drill and gold blocks are created as holograms.
     */
    private List<PacketHologram> lasers = new ArrayList<>();
    private List<PacketHologram> securityCameras = new ArrayList<>();
    /**
     * Holds the gold blocks made at tick 140 so the cleanup branch can destroy exactly those.
     */
    private List<PacketHologram> goldBars = new ArrayList<>();
    private PacketHologram drill;
    private PacketHologram dynamite;
    
    // Variables pour les animations
    private boolean alarmsTriggered = false;
    /**
     * Used only as a one-shot flag: 0 until the first drilling tick, then 1.
     */
    private int drillProgress = 0;
    private boolean vaultOpen = false;
    /**
     * Filled once in the constructor with the 16 border points of a 5x5 grid and read each tick by
     * animateLaserGrid.
     */
    private List<Location> laserGrid = new ArrayList<>();
    /**
     * Grows by 20 on each of the 60 drilling ticks, reaching 1200 with no wrap, and is passed as
     * the arm pose's second angle.
     */
    private double drillRotation = 0;

    public HeistAnimationV2(RepeatingTaskHelper repeatingTaskHelper, Block clickedBlock, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, repeatingTaskHelper);
        setTargetLocation(clickedBlock.getLocation());
        setBlock(clickedBlock);
        
        // Créer la porte du coffre
        Location doorLocation = getTargetLocation().clone().add(0.5, 1, 0.5);
        vaultDoor = new PacketHologram("", doorLocation, doorLocation.getY(), handler);
        vaultDoor.createEquipmentPacketHelmet(new ItemStack(Material.IRON_BLOCK));
        vaultDoor.setHeadPose(0, 0, 0);
        getAnimationHolograms().add(vaultDoor);
        // These spawn packets are only queued here; the first run() tick sends them.
        getPackets().addAll(vaultDoor.getAllPackets(true));
        
        // Créer les caméras de sécurité
        for (int i = 0; i < 4; i++) {
            // Angles 0, 90, 180 and 270 degrees place the cameras 2 blocks out along +x, +z, -x
            // and -z, 2 blocks above the door.
            double angle = i * 90 * Math.PI / 180;
            Location camLoc = doorLocation.clone().add(Math.cos(angle) * 2, 2, Math.sin(angle) * 2);
            PacketHologram camera = new PacketHologram("", camLoc, camLoc.getY(), handler);
            camera.createEquipmentPacketHelmet(new ItemStack(Material.OBSERVER));
            camera.setSmall(true);
            // The yaw i * 90 matches each camera's placement angle, so run() can keep adding to it
            // and every camera sweeps from its own starting direction.
            camera.setHeadPose(30, i * 90, 0);
            securityCameras.add(camera);
            getAnimationHolograms().add(camera);
            getPackets().addAll(camera.getAllPackets(true));
        }
        
        // Créer le réseau de lasers
        createLaserGrid(doorLocation);
        
        // Créer la machine de forage
        drill = new PacketHologram("", doorLocation.clone().add(1, 0, 0), doorLocation.getY(), handler);
        drill.createEquipmentPacket(new ItemStack(Material.IRON_PICKAXE));
        drill.setRightArmPose(90, 0, 0);
        // The drill is spawned now but stays hidden until the first drilling tick (80) makes it
        // visible.
        drill.setInvisible(true); // Invisible au départ
        getAnimationHolograms().add(drill);
        getPackets().addAll(drill.getAllPackets(true));
        
        // Son d'activation
        AnimationSound.COSMIC_BREAKING.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
        
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0L, 1L);
        // The task id exists only after scheduling, so this has to follow the call above.
        getTaskHelper().setTaskID(super.getTaskId());
    }

    @Override
    public void run() {
        if (getCounter() < 40) {
            // Phase 1: Détection et alarme
            // Faire tourner les caméras
            for (int i = 0; i < securityCameras.size(); i++) {
                PacketHologram camera = securityCameras.get(i);
                // The yaw moves 3 degrees per tick, so camera 0 ends phase 1 at 117 degrees (39 *
                // 3).
                camera.setHeadPose(30, i * 90 + (getCounter() * 3), 0);
                camera.createMetadataPacket();
                getPackets().add(camera.getMetadataPacket());
                
                // Lasers de détection depuis les caméras
                if (getCounter() % 10 == 0) {
                    double angle = (i * 90 + (getCounter() * 3)) * Math.PI / 180;
                    Location laserEnd = camera.getLocation().clone().add(
                        Math.cos(angle) * 2, -1, Math.sin(angle) * 2
                    );
                    createScanBeam(camera.getLocation(), laserEnd, "REDSTONE");
                }
            }
            
            // Animer le réseau de lasers
            animateLaserGrid();
            
            // Particules autour de la porte
            if (getCounter() % 20 == 0) {
                sendParticlesAndEffects(vaultDoor.getLocation(), null, "ENCHANTMENT_TABLE", 10);
            }
            
        } else if (getCounter() >= 40 && getCounter() < 80) {
            // Phase 2: Système d'alarme activé
            if (!alarmsTriggered) {
                // Setting the flag first makes the lightning, sound and ring burst happen only on
                // tick 40.
                alarmsTriggered = true;
                
                // Effets d'alarme
                getLightningPackets().add(getHandler().getLightningPacket(vaultDoor.getLocation()));
                AnimationSound.PYRAMID_LIGHTNING.playSounds(getNearbyEntitiesSounds(), getPlayer(), vaultDoor.getLocation());
                
                // Particules d'alarme
                for (int i = 0; i < 360; i += 45) {
                    double rad = i * Math.PI / 180;
                    Location particleLoc = vaultDoor.getLocation().clone().add(
                        Math.cos(rad) * 3, 2, Math.sin(rad) * 3
                    );
                    sendParticlesAndEffects(particleLoc, null, "REDSTONE", 10);
                }
            }
            
            // Caméras bougent au hasard
            for (PacketHologram camera : securityCameras) {
                // A fresh random pose every tick: first angle between -30 and 30, second 0 to 360,
                // third -15 to 15.
                camera.setHeadPose(
                    (float)(Math.random() * 60 - 30),
                    (float)(Math.random() * 360),
                    (float)(Math.random() * 30 - 15)
                );
                camera.createMetadataPacket();
                getPackets().add(camera.getMetadataPacket());
                
                // Particules autour des caméras
                if (getCounter() % 5 == 0) {
                    sendParticlesAndEffects(camera.getLocation(), null, "CRIT", 5);
                }
            }
            
            // Lasers animés tous les 3 ticks
            if (getCounter() % 3 == 0) {
                // This runs on every third tick, so the on/off parity switch inside
                // animateLaserGrid (every 5 ticks) is only seen on those ticks.
                animateLaserGrid();
            }
            
            // Désactiver toutes les caméras
            if (getCounter() == 79) {
                securityCameras.forEach(camera -> {
                    camera.setTimeToDestroy(true);
                    camera.createDestroyPacket();
                    getPackets().add(camera.getDestroyPacket());
                    sendParticlesAndEffects(camera.getLocation(), null, "SMOKE_LARGE", 10);
                });
            }
            
        } else if (getCounter() >= 80 && getCounter() < 140) {
            // Phase 3: Forage du coffre
            if (drillProgress == 0) {
                // Flipped on the first drilling tick so the drill is revealed and its sound plays
                // only once.
                drillProgress = 1;
                
                // Activer le foret
                drill.setInvisible(false);
                drill.createMetadataPacket();
                getPackets().add(drill.getMetadataPacket());
                
                // Son de forage
                AnimationSound.COSMIC_GIANT_CHEST_SPINNING.playSounds(getNearbyEntitiesSounds(), getPlayer(), drill.getLocation());
            }
            
            // Rotation du foret
            drillRotation += 20;
            drill.setRightArmPose(90, (float)drillRotation, 0);
            drill.createMetadataPacket();
            getPackets().add(drill.getMetadataPacket());
            
            // Mouvement du foret vers la porte
            double progress = (getCounter() - 80) / 60.0;
            Location drillLoc = vaultDoor.getLocation().clone().add(1 - progress, 0, 0);
            drill.teleport(drillLoc);
            drill.createTeleportPacket();
            getPackets().add(drill.getTeleportPacket());
            
            // Particules de fumée et d'étincelles
            sendParticlesAndEffects(drillLoc, null, "SMOKE_NORMAL", 5);
            sendParticlesAndEffects(drillLoc, null, "CRIT", 10);
            
            // Débris sous le foret
            if (getCounter() % 3 == 0) {
                // Every third tick, iron-ingot crack particles appear half a block below the
                // drill.
                sendParticlesAndEffects(drillLoc.clone().subtract(0, 0.5, 0), null, "ITEM_CRACK", 3, new ItemStack(Material.IRON_INGOT));
            }
            
            // Vibrations de la porte
            if (getCounter() > 110) {
                vaultDoor.setHeadPose(
                    (float)(Math.random() * 5),
                    (float)(Math.random() * 5),
                    (float)(Math.random() * 5)
                );
                vaultDoor.createMetadataPacket();
                getPackets().add(vaultDoor.getMetadataPacket());
            }
            
        } else if (getCounter() == 140) {
            // Phase 4: Porte s'ouvre et révèle les trésors
            vaultOpen = true;
            
            // Explosion de victoire
            sendParticlesAndEffects(vaultDoor.getLocation(), Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
                    Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
            
            // Détruire la porte et le foret
            vaultDoor.setTimeToDestroy(true);
            drill.setTimeToDestroy(true);
            vaultDoor.createDestroyPacket();
            drill.createDestroyPacket();
            getPackets().add(vaultDoor.getDestroyPacket());
            getPackets().add(drill.getDestroyPacket());
            
            // Obtenir les récompenses
            getRewards().addAll(getRandomRewards(getCrate().getSize()));
            
            // Créer les lingots d'or
            for (int index = 0; index < getRewards().size(); index++) {
                Reward reward = (Reward) getRewards().get(index);
                
                // Position en grille
                int row = index / 3;
                int col = index % 3;
                Location goldLoc = vaultDoor.getLocation().clone().add(
                    (col - 1) * 0.5,
                    row * 0.3,
                    0
                );
                
                // Créer le lingot d'or
                PacketHologram gold = new PacketHologram("", goldLoc, goldLoc.getY(), getHandler());
                gold.createEquipmentPacketHelmet(new ItemStack(Material.GOLD_BLOCK));
                gold.setSmall(true);
                goldBars.add(gold);
                getAnimationHolograms().add(gold);
                getPackets().addAll(gold.getAllPackets(true));
                
                // Item physique
                Object entityitem = getHandler().getEntityItem(goldLoc.clone().add(0, 0.5, 0), reward.getReward(), false, false);
                getEntityItems().add(entityitem);
                getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(entityitem));
                getDroppedItemsSpawnPackets().add(getHandler().getItemMetaDataPacket(entityitem));
                getDroppedItemsDestroyPackets().add(getHandler().getItemDestroyPacket(entityitem));
            }
            
            setSpawnItems(true);
            
            // Pluie de particules
            for (int i = 0; i < 20; i++) {
                Location particleLoc = vaultDoor.getLocation().clone().add(
                    (Math.random() - 0.5) * 3,
                    3,
                    (Math.random() - 0.5) * 3
                );
                sendParticlesAndEffects(particleLoc, null, "VILLAGER_HAPPY", 5);
            }
            
            // Son de victoire
            AnimationSound.GIANT_CRATE_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), vaultDoor.getLocation());
            
            // Messages
            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
        } else if (getCounter() >= 180) {
            // Cleanup
            goldBars.forEach(gold -> {
                gold.setTimeToDestroy(true);
                gold.createDestroyPacket();
                getPackets().add(gold.getDestroyPacket());
            });
            
            // The return skips the increment and send below, so the destroy packets queued just
            // above stay in the list until the next sendPackets call.
            clearRunnableOnMainThread();
            return;
        }

        // Clearing after sending stops the next tick from sending the same packets again.
        counterIncrement();
        sendPackets();
        clearPackets();
    }
    
    /**
     * Keeps only cells with |x| or |z| equal to 2, giving 16 points half a block apart around a
     * 2-block square, half a block above the given center. They are stored row by row, not in
     * order around the square.
     */
    private void createLaserGrid(Location center) {
        // Points de laser sur le bord d'une grille 5x5
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (Math.abs(x) == 2 || Math.abs(z) == 2) {
                    laserGrid.add(center.clone().add(x * 0.5, 0.5, z * 0.5));
                }
            }
        }
    }
    
    private void animateLaserGrid() {
        // Animation des lasers en alternance
        for (int i = 0; i < laserGrid.size(); i++) {
            // The parity of counter / 5 lights the even indices on ticks 0–4 and the odd ones on
            // ticks 5–9, swapping every 5 ticks.
            if (i % 2 == (getCounter() / 5) % 2) {
                Location laser = laserGrid.get(i);
                sendColoredDust(laser, Color.RED, 0.75f, 3);
                
                // Laser vers le point suivant
                if (i < laserGrid.size() - 1) {
                    createScanBeam(laser, laserGrid.get(i + 1), "LASER");
                }
            }
        }
    }
    
    /**
     * Steps along the straight line from start to end every 0.2 blocks, placing one particle at
     * each fraction d / distance. The start is always drawn, but the end only when the distance
     * lands on a step; a 0.5 gap gives points at 0, 0.2 and 0.4.
     */
    private void createScanBeam(Location start, Location end, String particleType) {
        double distance = start.distance(end);
        for (double d = 0; d <= distance; d += 0.2) {
            double ratio = d / distance;
            Location particleLoc = new Location(
                start.getWorld(),
                start.getX() + (end.getX() - start.getX()) * ratio,
                start.getY() + (end.getY() - start.getY()) * ratio,
                start.getZ() + (end.getZ() - start.getZ()) * ratio
            );
            
            // Only "REDSTONE" is drawn as red dust; any other name is passed through as a particle
            // type.
            if (particleType.equals("REDSTONE")) {
                sendColoredDust(particleLoc, Color.RED, 0.5f, 1);
            } else {
                sendParticlesAndEffects(particleLoc, null, particleType, 1);
            }
        }
    }

    /**
     * Works on every hologram; those without the destroyed flag get a destroy packet here, so the
     * ones already removed by the phases are not sent twice.
     */
    public void clearRunnable() {
        getAllHolograms().forEach(hologram -> {
            if(hologram != null && !hologram.isTimeToDestroy()) {
                hologram.setTimeToDestroy(true);
                hologram.createDestroyPacket();
                getPackets().add(hologram.getDestroyPacket());
            }
        });

        // Frees this opening's place in the global count of crates being opened.
        MonthlyCrate.GlobalCratesOpening--;
        // Without this the rewards never arrived and the player stayed marked as opening.
        endLocationOpening();
        setDespawnItems(true);
        // Sending before cancel ensures the queued destroy packets go out before the task stops.
        sendPackets();
        super.cancel();
    }
}

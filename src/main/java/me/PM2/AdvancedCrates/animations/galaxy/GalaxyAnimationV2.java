/*
 * Plays a timed crate-opening animation made of packet-only armor-stand holograms: a sun, five
 * planets, three moons and fifteen asteroids circle a point three blocks above the crate block,
 * then line up, blow outward, collapse into a black hole and finally drop the rolled rewards as
 * item entities. The constructor builds the opening scene, records each planet, moon and asteroid
 * in a shared map of orbit state, queues their packets and starts a repeating task. Each tick,
 * run() picks a phase from the counter, moves holograms through calculateOrbitPosition, queues
 * teleport, equipment or destroy packets, then sends and clears the queue. Flags keep each phase's
 * one-off setup to a single tick.
 */
package me.PM2.AdvancedCrates.animations.galaxy;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;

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

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The counter drives the phases: 0–79 build-up, 80–159 alignment, 160–199 supernova, 200–249 black
 * hole, 250 reward drop; 251–299 only count on, and 300 ends the task.
 */
public class GalaxyAnimationV2 extends AnimationHandler {
    
    // Elementos del solar system
    private PacketHologram sun;
    /**
     * Planets are stored in creation order, so index i matches the orbit values built from i and
     * the neighbour pairs used for the energy beams.
     */
    private List<PacketHologram> planets = new ArrayList<>();
    /**
     * The moons and asteroids lists are filled in the constructor; their movement comes from their
     * entries in orbits.
     */
    private List<PacketHologram> moons = new ArrayList<>();
    private List<PacketHologram> asteroids = new ArrayList<>();
    private List<PacketHologram> stars = new ArrayList<>();
    /**
     * Holds pairs in the order ship, hanging item, ship, hanging item, so its size is twice the
     * reward count; phase 4 checks it to keep reward holograms out of the orbit shrink.
     */
    private List<PacketHologram> rewardShips = new ArrayList<>();
    
    /**
     * Maps each moving hologram to its mutable orbit state; the sun has no entry and stays at the
     * center. Entries come from the constructor (23 bodies) and from counter 200 (two per reward),
     * and phases change the stored values in place, so the supernova's radius growth carries into
     * the black-hole phase.
     */
    private Map<PacketHologram, OrbitData> orbits = new HashMap<>();
    /**
     * This and blackHoleFormed turn true on the first tick of phases 3 and 4, so the helmet swap,
     * lightning, reward creation and sounds happen once instead of every tick.
     */
    private boolean supernovaStarted = false;
    private boolean blackHoleFormed = false;
    /**
     * Rises from 0 at counter 200 to 0.98 at counter 249, scaling both the orbit shrink per tick
     * and the narrowing of the suction ring.
     */
    private double blackHoleStrength = 0;
    /**
     * Center of every orbit and effect: half a block in on X and Z so it sits over the middle of
     * the block, and three blocks up.
     */
    private Location galaxyCenter;
    /**
     * Fifty fixed random points picked once by createStarField and reused for twinkle particles in
     * phase 1.
     */
    private List<Location> starField = new ArrayList<>();
    /**
     * Stays 0 until the first phase-2 tick, then 1, gating the one-time alignment ring and sound.
     */
    private int cosmicPhase = 0;

    /**
     * Angles are in degrees and distances in blocks; speed is the number of degrees added to
     * currentAngle per tick.
     */
    private class OrbitData {
        double radius;
        double speed;
        double currentAngle;
        double tilt;
        double height;

        OrbitData(double radius, double speed, double tilt, double height) {
            this.radius = radius;
            this.speed = speed;
            this.tilt = tilt;
            this.height = height;
            // A random start in [0, 360) spreads bodies around their rings; for a reward pair the
            // hanging item's angle is overwritten afterwards to match its ship.
            this.currentAngle = Math.random() * 360;
        }
    }

    /**
     * The block supplies both the target location and the anchor for galaxyCenter.
     */
    public GalaxyAnimationV2(RepeatingTaskHelper taskHelper, Block block, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, taskHelper);
        setTargetLocation(block.getLocation());
        setBlock(block);
        
        // Cloning first stops add() from moving the target location itself, since Bukkit's
        // Location.add changes the location it is called on.
        galaxyCenter = getTargetLocation().clone().add(0.5, 3, 0.5);

        // Crear sol central
        sun = new PacketHologram("", galaxyCenter, galaxyCenter.getY(), handler);
        // The sun wears a glowstone helmet and has no orbit entry, so it never leaves galaxyCenter
        // and only spins through its head pose.
        ItemStack sunHelmet = new ItemStack(Material.GLOWSTONE);
        sun.createEquipmentPacketHelmet(sunHelmet);
        sun.setHeadPose(0, 0, 0);
        getAnimationHolograms().add(sun);
        // Queued here; run() sends whatever is queued at the end of each tick.
        getPackets().addAll(sun.getAllPackets(true));

        // Crear planetas con texturas variadas
        Material[] planetColors = {
            Material.BLUE_CONCRETE, Material.RED_CONCRETE, 
            Material.LIME_CONCRETE, Material.PURPLE_CONCRETE, 
            Material.ORANGE_CONCRETE
        };
        
        // Planet i takes texture i and orbit values derived from i, so this bound has to stay
        // within the five textures.
        for (int i = 0; i < 5; i++) {
            Location planetLoc = galaxyCenter.clone();
            PacketHologram planet = new PacketHologram("", planetLoc, planetLoc.getY(), handler);
            ItemStack planetHelmetItem = XMaterial.PLAYER_HEAD.parseItem();
            
            String[] planetTextures = {
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzY5MTk2YjMzMGM2Yjg5NjJmMjNhZDU2MjdmYjZlY2NlNDcyZWFmNWM5ZDQ0Zjc5MWY2NzA5YzdkMGY0ZGVjZSJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmNlZjlhYTE0ZTg4NDc3M2VhYzEzNGE0ZWU4OTcyMDYzZjQ2NmRlNjc4MzYzY2Y3YjFhMjFhODViNyJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjE2YzMxMmM2MzM0YTFiMWVkNTkzZTY4MzBjNmZjYThiMGFhZDQ1MGVmMWJmMjgxY2VmOTI2NDk0ZTI0YjMifX19",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzRlNDkwZTIxNmY5ZjlmZDQ0ZmRmNjYzNmM4YzI4ZTQyNGY3MjEyMjY4OGVmYmY1ZjliYmU2ZTg4YTI2MDU2MCJ9fX0=",
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTVjN2I5ZGRhNmY3MmNkY2FiYjJjNTljNTMxYWEwMjE0NGY1YTdhOWVjODMyM2Y4MmJhNzFjNTNlNWM3NjNmIn19fQ=="
            };
            
            // The skin string for planet i is applied to a player head so the planet shows as a
            // textured head.
            planetHelmetItem.setItemMeta(SkullUtils.applySkin(planetHelmetItem.getItemMeta(), planetTextures[i]));
            planet.createEquipmentPacketHelmet(planetHelmetItem);
            
            planets.add(planet);
            getAnimationHolograms().add(planet);
            getPackets().addAll(planet.getAllPackets(true));
            
            // Configurar órbita del planeta
            double radius = 2.0 + i * 0.8;
            // Radius steps by 0.8 from 2.0 to 5.2 while speed falls as 1.5/(i+1), so planet 0
            // moves 1.5 degrees a tick and planet 4 only 0.3.
            double speed = 1.5 / (i + 1);
            // Tilt grows 15 degrees per planet, 0 to 60, tipping the outer rings more; height is a
            // small fixed lift, about 0.42 for i = 2.
            double tilt = i * 15;
            double height = Math.sin(i * 0.5) * 0.5;
            // Keyed by the hologram object, so the same reference is what the movers later
            // teleport.
            orbits.put(planet, new OrbitData(radius, speed, tilt, height));
            
            // Crear lunas para algunos planetas
            if (i % 2 == 0) {
                // i % 2 == 0 picks planets 0, 2 and 4, giving three moons in all.
                PacketHologram moon = new PacketHologram("", planetLoc, planetLoc.getY(), handler);
                ItemStack moonHelmet = new ItemStack(Material.COBBLESTONE);
                moon.createEquipmentPacketHelmet(moonHelmet);
                moon.setSmall(true);
                
                moons.add(moon);
                getAnimationHolograms().add(moon);
                getPackets().addAll(moon.getAllPackets(true));
                
                // Órbita pequeña y rápida de la luna alrededor del centro
                orbits.put(moon, new OrbitData(0.5, 3.0, 0, 0));
            }
        }
        
        // Crear cinturón de asteroides
        for (int i = 0; i < 15; i++) {
            Location asteroidLoc = galaxyCenter.clone();
            PacketHologram asteroid = new PacketHologram("", asteroidLoc, asteroidLoc.getY(), handler);
            ItemStack asteroidHelmet = new ItemStack(Material.STONE);
            asteroid.createEquipmentPacketHelmet(asteroidHelmet);
            asteroid.setSmall(true);
            
            asteroids.add(asteroid);
            getAnimationHolograms().add(asteroid);
            getPackets().addAll(asteroid.getAllPackets(true));
            
            // Asteroids form a band 4.5 to 5.0 blocks out, between planet 3 (4.4) and planet 4
            // (5.2), moving 0.5 to 0.8 degrees a tick with up to 30 degrees of tilt and 0.3 of
            // lift.
            double radius = 4.5 + Math.random() * 0.5;
            double speed = 0.5 + Math.random() * 0.3;
            orbits.put(asteroid, new OrbitData(radius, speed, Math.random() * 30, Math.random() * 0.3));
        }
        
        // Crear campo de estrellas de fondo
        createStarField();
        
        AnimationSound.COSMIC_BREAKING.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

        // Zero delay and a period of 1 run run() on every server tick off the main thread; the
        // task id is then stored in the helper.
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 1);
        getTaskHelper().setTaskID(super.getTaskId());
    }

    @Override
    public void run() {
        // buildProgress is passed as the intensity that scales every orbit radius, so bodies
        // spiral out from the center; at counter 40 planet 0 sits at 2.0 × 0.5 = 1.0 blocks.
        if (getCounter() < 80) {
            // Fase 1: Construcción del sistema solar
            double buildProgress = Math.min(1.0, getCounter() / 80.0);
            
            // Rotar el sol
            sun.setHeadPose(0, getCounter() * 3, 0);
            // The head pose lives in metadata, so a fresh metadata packet must be built and queued
            // for the spin to show.
            sun.createMetadataPacket();
            getPackets().add(sun.getMetadataPacket());
            
            // Partículas de energía solar
            if (getCounter() % 10 == 0) {
                sendParticlesAndEffects(sun.getLocation(), null, "LAVA", 10);
                sendParticlesAndEffects(sun.getLocation(), null, "FLAME", 20);
            }
            
            // Animar órbitas
            updateOrbits(buildProgress);
            
            // Efectos de estrellas
            if (getCounter() % 3 == 0) {
                // Every third tick each star has a 10% chance to flash, so about five of the 50
                // light up per check.
                for (Location starLoc : starField) {
                    if (Math.random() < 0.1) {
                        sendParticlesAndEffects(starLoc, null, "END_ROD", 1);
                    }
                }
            }
            
            // Partículas de energía del sistema
            for (int i = 0; i < 3; i++) {
                // Three portal specks per tick land in a random box 8 wide, 2 high and 8 deep
                // around the center.
                Location randomLoc = galaxyCenter.clone().add(
                    (Math.random() - 0.5) * 8,
                    (Math.random() - 0.5) * 2,
                    (Math.random() - 0.5) * 8
                );
                sendParticlesAndEffects(randomLoc, null, "PORTAL", 3);
            }
            
        } else if (getCounter() >= 80 && getCounter() < 160) {
            // Fase 2: Alineación cósmica
            if (cosmicPhase == 0) {
                // Setting the flag first keeps the ring and sound to the first phase-2 tick.
                cosmicPhase = 1;
                AnimationSound.COSMIC_GIANT_APPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), galaxyCenter);
                
                // Efecto de alineación
                for (int i = 0; i < 360; i += 30) {
                    // Twelve points, one every 30 degrees, on a 3-block ring.
                    double radians = i * Math.PI / 180;
                    Location alignLoc = galaxyCenter.clone().add(
                        Math.cos(radians) * 3,
                        0,
                        Math.sin(radians) * 3
                    );
                    sendParticlesAndEffects(alignLoc, null, "SPELL_WITCH", 5);
                }
            }
            
            // Sincronizar órbitas
            double syncProgress = (getCounter() - 80) / 80.0;
            // Rises from 0 at counter 80 to 79/80 at counter 159.
            updateOrbitsWithAlignment(syncProgress);
            
            // Pulso de energía
            if (getCounter() % 5 == 0) {
                // Swings between 0.5 and 1.5 with sin(counter × 0.1); every fifth tick eight red
                // dust points mark the ring around the sun.
                double pulseRadius = 1.0 + Math.sin(getCounter() * 0.1) * 0.5;
                for (int i = 0; i < 360; i += 45) {
                    double radians = i * Math.PI / 180;
                    Location pulseLoc = sun.getLocation().clone().add(
                        Math.cos(radians) * pulseRadius,
                        0,
                        Math.sin(radians) * pulseRadius
                    );
                    sendColoredDust(pulseLoc, Color.RED, 1, 5);
                }
            }
            
            // Líneas de energía entre planetas
            if (getCounter() % 20 == 0 && getCounter() > 120) {
                // Within this window only counter 140 is a multiple of 20 above 120, so the four
                // beams linking neighbouring planets are drawn once.
                for (int i = 0; i < planets.size() - 1; i++) {
                    createEnergyBeam(planets.get(i).getLocation(), planets.get(i + 1).getLocation());
                }
            }
            
        } else if (getCounter() >= 160 && getCounter() < 200) {
            // Fase 3: Supernova
            if (!supernovaStarted) {
                supernovaStarted = true;
                // The sun is already spawned, so changing its helmet needs a new equipment packet
                // queued right after.
                sun.createEquipmentPacketHelmet(new ItemStack(Material.MAGMA_BLOCK));
                getPackets().addAll(sun.getEquipmentPacket());
                getLightningPackets().add(getHandler().getLightningPacket(galaxyCenter));
                AnimationSound.GIANT_REWARDS_FLY.playSounds(getNearbyEntitiesSounds(), getPlayer(), galaxyCenter);
            }
            
            // Expansión de la supernova
            double nova = (getCounter() - 160) / 10.0;
            // nova grows 0.1 block a tick up to 3.9; each of the three rings lags 0.3 behind the
            // one below it and sits 0.2 higher, and a ring is skipped until its radius turns
            // positive, e.g. at counter 163 nova is 0.3 and only layer 0 is drawn.
            for (int layer = 0; layer < 3; layer++) {
                double layerRadius = nova - layer * 0.3;
                if (layerRadius > 0) {
                    // Twenty-four points per ring, one every 15 degrees.
                    for (int i = 0; i < 360; i += 15) {
                        double radians = i * Math.PI / 180;
                        Location novaLoc = galaxyCenter.clone().add(
                            Math.cos(radians) * layerRadius,
                            layer * 0.2,
                            Math.sin(radians) * layerRadius
                        );
                        // Partículas de supernova
                        sendParticlesAndEffects(novaLoc, null, "EXPLOSION_NORMAL", 1);
                        sendParticlesAndEffects(novaLoc, null, "FLAME", 3);
                    }
                }
            }
            
            // Los planetas se alejan del sol debido a la explosión
            for (PacketHologram planet : planets) {
                // Only planets move here and their angle is not advanced, so each slides straight
                // outward by 0.05 a tick, 2.0 blocks over the 40 ticks; moons and asteroids get no
                // packets and hold still.
                OrbitData data = orbits.get(planet);
                data.radius += 0.05;
                planet.teleport(calculateOrbitPosition(galaxyCenter, data, 1.0));
                planet.createTeleportPacket();
                getPackets().add(planet.getTeleportPacket());
                
                // Partículas de escape
                sendParticlesAndEffects(planet.getLocation(), null, "FLAME", 5);
            }
            
        } else if (getCounter() >= 200 && getCounter() < 250) {
            // Fase 4: Agujero negro
            if (!blackHoleFormed) {
                blackHoleFormed = true;
                // Same as the supernova swap: the black helmet only shows once its equipment
                // packet is queued.
                sun.createEquipmentPacketHelmet(new ItemStack(Material.BLACK_CONCRETE));
                getPackets().addAll(sun.getEquipmentPacket());
                
                // Explosión final
                sendParticlesAndEffects(galaxyCenter, Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
                        Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
                
                // Crear naves de recompensas emergiendo
                getRewards().addAll(getRandomRewards(getCrate().getSize()));
                
                // One ship and one hanging item per rolled reward; with no rewards the loop body
                // never runs, so the 360 / size division below is never reached.
                for (int i = 0; i < getRewards().size(); i++) {
                    Reward reward = (Reward) getRewards().get(i);
                    
                    // Crear nave espacial para la recompensa
                    Location shipLoc = galaxyCenter.clone().add(0, 5, 0);
                    PacketHologram ship = new PacketHologram("", shipLoc, shipLoc.getY(), getHandler());
                    
                    ItemStack shipHelmet = XMaterial.PLAYER_HEAD.parseItem();
                    shipHelmet.setItemMeta(SkullUtils.applySkin(shipHelmet.getItemMeta(), 
                        "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZGFhNTgzYjE0YjI1OTAyZmI5YzkzZTUxYmJmMTljMjc1ODQ4MTU0NjRhMGZlMzQxOGRkMWY3M2Y5MWY5YzhjNSJ9fX0="));
                    ship.createEquipmentPacketHelmet(shipHelmet);
                    // 360 / size is integer division, e.g. seven rewards give 51-degree steps.
                    ship.setRightArmPose(0, i * (360 / getRewards().size()), 0);
                    
                    // Recompensa colgando
                    PacketHologram rewardItem = new PacketHologram("", 
                        shipLoc.clone().subtract(0, 0.5, 0), 
                        shipLoc.getY() - 0.5, 
                        getHandler());
                    
                    // The arm pose depends on whether the reward's type counts as a tool, an item
                    // or neither, so the held reward is angled to suit.
                    if (Utils.checkIfContainsTools(reward.getReward().getType())) {
                        rewardItem.setRightArmPose(260F, 315F, 0F);
                    } else if (Utils.checkIfContainsItems(reward.getReward().getType())) {
                        rewardItem.setRightArmPose(275F, 320F, 0F);
                    } else {
                        rewardItem.setRightArmPose(350F, 325F, 345F);
                    }
                    rewardItem.createEquipmentPacket(reward.getReward());
                    rewardItem.setSmall(true);
                    
                    rewardShips.add(ship);
                    rewardShips.add(rewardItem);
                    
                    getAnimationHolograms().add(ship);
                    getAnimationHolograms().add(rewardItem);
                    getPackets().addAll(ship.getAllPackets(true));
                    getPackets().addAll(rewardItem.getAllPackets(true));
                    getPackets().addAll(rewardItem.getEquipmentPacket());
                    
                    // Configurar órbita de los barcos alrededor del agujero negro
                    OrbitData shipOrbit = new OrbitData(2.5, 2.0, i * 30, 0);
                    orbits.put(ship, shipOrbit);
                    OrbitData itemOrbit = new OrbitData(2.5, 2.0, i * 30, -0.5);
                    itemOrbit.currentAngle = shipOrbit.currentAngle;
                    orbits.put(rewardItem, itemOrbit);
                }
                
                AnimationSound.GIANT_CRATE_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), galaxyCenter);
            }
            
            // Animar el agujero negro
            blackHoleStrength = Math.min(1.0, (getCounter() - 200) / 50.0);
            
            // Hacer desaparecer los objetos del sistema solar
            for (PacketHologram planet : orbits.keySet()) {
                // The loop walks every orbit key, so moons and asteroids collapse along with the
                // planets; only reward holograms are left out.
                if (!rewardShips.contains(planet)) {
                    OrbitData data = orbits.get(planet);
                    // Over the 50 ticks the radius shrinks by 0.3 * 24.5 = 7.35 blocks in all, so even
                    // the widest orbit, 7.2 after the supernova, ends below 0.5.
                    data.radius = Math.max(0.1, data.radius - blackHoleStrength * 0.3);
                    planet.teleport(calculateOrbitPosition(galaxyCenter, data, 1.0));
                    planet.createTeleportPacket();
                    getPackets().add(planet.getTeleportPacket());
                    
                    // A moon starts at 0.5, is unchanged at counter 200 while strength is 0, and
                    // drops to 0.494 at counter 201, so moons are the first bodies removed.
                    if (data.radius < 0.5) {
                        // Marking the hologram lets clearRunnable skip it later.
                        planet.setTimeToDestroy(true);
                        planet.createDestroyPacket();
                        getPackets().add(planet.getDestroyPacket());
                    }
                }
            }
            
            // Animar los barcos con recompensas
            for (int i = 0; i < rewardShips.size(); i++) {
                PacketHologram item = rewardShips.get(i);
                OrbitData data = orbits.get(item);
                // Reward holograms move 6 degrees a tick (speed 2 × 3), 300 degrees over the
                // phase; ship and item share the speed, so they stay paired.
                data.currentAngle += data.speed * 3;
                
                Location itemPos = calculateOrbitPosition(galaxyCenter, data, 1.0);
                item.teleport(itemPos);
                item.createTeleportPacket();
                getPackets().add(item.getTeleportPacket());
                
                // Efecto de portal alrededor de las recompensas
                sendParticlesAndEffects(itemPos, null, "PORTAL", 5);
            }
            
            // Efecto de succión del agujero negro
            for (int i = 0; i < 360; i += 10) {
                // Thirty-six points 10 degrees apart, with the ring turning 5 degrees per tick;
                // its radius shrinks from 1.5 toward about 1.0 as blackHoleStrength grows.
                double radians = (i + getCounter() * 5) * Math.PI / 180;
                Location suctionLoc = galaxyCenter.clone().add(
                    Math.cos(radians) * (1.5 - blackHoleStrength * 0.5),
                    0,
                    Math.sin(radians) * (1.5 - blackHoleStrength * 0.5)
                );
                sendParticlesAndEffects(suctionLoc, null, "SMOKE_LARGE", 1);
                sendParticlesAndEffects(suctionLoc, null, "SPELL_WITCH", 1);
            }
            
        } else if (getCounter() == 250) {
            // Spawneo de items
            for (int i = 0; i < getRewards().size(); i++) {
                Reward reward = (Reward) getRewards().get(i);
                // Items are spread evenly on a 2-block circle one block above the center, e.g.
                // four rewards land at 0, 90, 180 and 270 degrees; unlike the ship pose, this
                // division is done in doubles.
                double angle = (360.0 / getRewards().size()) * i;
                double radians = angle * Math.PI / 180;
                Location itemSpawnLoc = galaxyCenter.clone().add(
                    Math.cos(radians) * 2.0, 
                    1.0, 
                    Math.sin(radians) * 2.0
                );
                
                // The handler returns an item entity object whose spawn, metadata and velocity
                // packets go to the spawn list and whose destroy packet is kept for the later
                // despawn.
                Object item = getHandler().getEntityItem(itemSpawnLoc, reward.getReward(), false, true);
                getEntityItems().add(item);

                getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(item));
                getDroppedItemsSpawnPackets().add(getHandler().getItemMetaDataPacket(item));
                getDroppedItemsSpawnPackets().add(getHandler().getItemVelocityPacket(item));
                getDroppedItemsDestroyPackets().add(getHandler().getItemDestroyPacket(item));
            }
            
            setSpawnItems(true);
            
            // Limpiar todo
            rewardShips.forEach(ship -> {
                // Every ship and hanging item gets a portal burst and a destroy packet; planets,
                // moons and asteroids have already been removed by phase 4's shrink.
                sendParticlesAndEffects(ship.getLocation(), null, "PORTAL", 20);
                ship.setTimeToDestroy(true);
                ship.createDestroyPacket();
                getPackets().add(ship.getDestroyPacket());
            });
            
            // The sun is the last hologram of the scene, so after this only the dropped items
            // remain.
            sun.setTimeToDestroy(true);
            sun.createDestroyPacket();
            getPackets().add(sun.getDestroyPacket());
            
            sendParticlesAndEffects(galaxyCenter, Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
                    Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
            
            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            
        } else if (getCounter() >= 300) {
            // Ticks 251 to 299 match no branch and only advance the counter, a 50-tick pause; at
            // 300 the ending runs on the main thread, and return skips the send below.
            clearRunnableOnMainThread();
            return;
        }

        // The queue is cleared after sending, so packets built in one tick are not sent again on
        // the next.
        counterIncrement();
        sendPackets();
        clearPackets();
    }
    
    /**
     * Advances every body by its speed in degrees and places it at the given intensity, so an
     * intensity below 1 pulls the whole system in toward the center.
     */
    private void updateOrbits(double intensity) {
        for (Map.Entry<PacketHologram, OrbitData> entry : orbits.entrySet()) {
            PacketHologram hologram = entry.getKey();
            OrbitData data = entry.getValue();
            
            data.currentAngle += data.speed;
            Location newPos = calculateOrbitPosition(galaxyCenter, data, intensity);
            hologram.teleport(newPos);
            hologram.createTeleportPacket();
            getPackets().add(hologram.getTeleportPacket());
        }
    }
    
    /**
     * Each tick closes alignment × 2% of the gap between the angle and 0, then adds the speed
     * scaled by (1 − alignment), so bodies slow to a halt while drifting toward angle 0; e.g. at
     * alignment 0.5 an angle of 200 loses 2 degrees and gains half its speed.
     */
    private void updateOrbitsWithAlignment(double alignment) {
        for (Map.Entry<PacketHologram, OrbitData> entry : orbits.entrySet()) {
            PacketHologram hologram = entry.getKey();
            OrbitData data = entry.getValue();
            
            // Las órbitas se alinean gradualmente
            double targetAngle = 0;
            double currentAngle = data.currentAngle;
            data.currentAngle = currentAngle + (targetAngle - currentAngle) * alignment * 0.02;
            data.currentAngle += data.speed * (1 - alignment);
            
            Location newPos = calculateOrbitPosition(galaxyCenter, data, 1.0);
            hologram.teleport(newPos);
            hologram.createTeleportPacket();
            getPackets().add(hologram.getTeleportPacket());
        }
    }
    
    /**
     * Places the body on a circle of radius × intensity in X and Z and raises Y by height plus a
     * term that lifts one side of the ring by up to 30% of the radius times sin(tilt). Example:
     * planet 2 (radius 3.6, tilt 30, height about 0.42) at angle 90 gives x 0, z 3.6 and y about
     * 0.42 + 0.5 × 3.6 × 0.3 = 0.96.
     */
    private Location calculateOrbitPosition(Location center, OrbitData data, double intensity) {
        double angleRad = data.currentAngle * Math.PI / 180;
        double tiltRad = data.tilt * Math.PI / 180;
        
        double x = Math.cos(angleRad) * data.radius * intensity;
        double z = Math.sin(angleRad) * data.radius * intensity;
        double y = data.height + Math.sin(tiltRad) * Math.sin(angleRad) * data.radius * 0.3 * intensity;
        
        // Cloning returns a new location and leaves center untouched for the next body.
        return center.clone().add(x, y, z);
    }
    
    /**
     * Fifty points in a box 12 wide and 12 deep centred on galaxyCenter, with Y between the center
     * and 6 blocks above it.
     */
    private void createStarField() {
        for (int i = 0; i < 50; i++) {
            Location starLoc = galaxyCenter.clone().add(
                (Math.random() - 0.5) * 12,
                (Math.random() - 0.5) * 6 + 3,
                (Math.random() - 0.5) * 12
            );
            starField.add(starLoc);
        }
    }
    
    /**
     * Samples the straight line every 0.2 blocks by linear interpolation, about five END_ROD
     * particles per block, so a 3-block gap gives roughly 16.
     */
    private void createEnergyBeam(Location from, Location to) {
        double distance = from.distance(to);
        for (double i = 0; i <= distance; i += 0.2) {
            double ratio = i / distance;
            Location particleLoc = new Location(
                from.getWorld(),
                from.getX() + (to.getX() - from.getX()) * ratio,
                from.getY() + (to.getY() - from.getY()) * ratio,
                from.getZ() + (to.getZ() - from.getZ()) * ratio
            );
            sendParticlesAndEffects(particleLoc, null, "END_ROD", 1);
        }
    }

    /**
     * Destroys each hologram not already flagged, so bodies removed during the animation get no
     * second destroy packet, then lowers the global opening count, flags the dropped items for
     * despawn, flushes the queue and cancels the task.
     */
    public void clearRunnable() {
       getAllHolograms().forEach(hologram -> {
           if (hologram != null && !hologram.isTimeToDestroy()) {
               hologram.setTimeToDestroy(true);
               hologram.createDestroyPacket();
               getPackets().add(hologram.getDestroyPacket());
           }
       });

       MonthlyCrate.GlobalCratesOpening--;
       // Without this the rewards never arrived and the player stayed marked as opening.
       endLocationOpening();
       setDespawnItems(true);
       sendPackets();
       super.cancel();
    }
}

/*
 * Plays a crate-opening animation built entirely from packet holograms. A ring of fire contracts
 * around the crate block, then a phoenix made of many block-headed holograms rises and circles a
 * ring of ice prisons. It then hovers over each prison in turn and burns it down to reveal the
 * reward inside. The constructor draws the rewards, builds the fire ring and one prison per
 * reward, and starts an asynchronous task that calls run() every tick. run() picks a phase from
 * the tick counter, moves the part lists through the animate methods, then resends every
 * hologram's packets and clears the shared packet list. The counter waits on its last breath tick
 * until every prison is broken; after that the phoenix hovers, is destroyed, and cleanup() removes
 * all holograms and cancels the task.
 */
package me.PM2.AdvancedCrates.animations.dragon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * State is shared between run(), which the repeating task calls off the main thread, and the
 * scheduler tasks that revealReward() queues, so run() is synchronized and those tasks lock this
 * same instance.
 */
public class DragonSummoningAnimationV2 extends AnimationHandler {

    // Animation state
    private List<PacketHologram> fireCircle = new ArrayList<>();
    
    // Phoenix parts
    private PacketHologram phoenixHead;
    /**
     * Like the head, each single part stays null until createPhoenix() runs at tick 60, and every
     * list below stays empty until then; animatePhoenix() dereferences them, so it only runs from
     * tick 61 onward.
     */
    private PacketHologram phoenixBeak;
    private PacketHologram phoenixCrest;
    private PacketHologram phoenixEye1;
    private PacketHologram phoenixEye2;
    /**
     * Five neck segments ordered from the head downward; before rotation, segment i sits (i+1)*0.2
     * below and (i+1)*0.15 behind the head.
     */
    private List<PacketHologram> phoenixNeck = new ArrayList<>();
    private PacketHologram phoenixChest;
    /**
     * Eight body segments and four belly segments, each trailing further down and back than the
     * one before.
     */
    private List<PacketHologram> phoenixBody = new ArrayList<>();
    private List<PacketHologram> phoenixBelly = new ArrayList<>();
    
    // Wings - bones with feather rows
    private List<PacketHologram> leftWingBones = new ArrayList<>();
    private List<PacketHologram> rightWingBones = new ArrayList<>();
    /**
     * These lists run parallel to the bone lists: entry i holds the three feathers of bone i, so
     * both bone lists and both feather lists share indices.
     */
    private List<List<PacketHologram>> leftWingFeathers = new ArrayList<>();
    private List<List<PacketHologram>> rightWingFeathers = new ArrayList<>();
    
    // Tail - base segments with feather fans
    private List<PacketHologram> phoenixTailBase = new ArrayList<>();
    /**
     * Entry i holds the five fan feathers attached to tail segment i.
     */
    private List<List<PacketHologram>> phoenixTailFeathers = new ArrayList<>();
    
    // Legs and talons
    private List<PacketHologram> leftLeg = new ArrayList<>();
    /**
     * Two leg segments per side, with one talon hologram below each leg.
     */
    private List<PacketHologram> rightLeg = new ArrayList<>();
    private PacketHologram leftTalon;
    private PacketHologram rightTalon;
    
    // Crystal prisons
    private List<PacketHologram> crystalPrisons = new ArrayList<>();
    /**
     * Entry i holds the nine layer holograms (three rings at three heights each) that belong to
     * crystalPrisons entry i.
     */
    private List<List<PacketHologram>> crystalLayers = new ArrayList<>();
    /**
     * Maps a prison index to its reward; the prison at index i is built for getRewards() entry i.
     */
    private Map<Integer, Reward> crystalRewardMap = new HashMap<>();
    /**
     * Maps a prison index to its remaining hit points. Each starts at 100 and loses 3 per breath
     * tick, so a prison breaks on its 34th tick (100 - 34*3 = -2).
     */
    private Map<Integer, Integer> crystalHealth = new HashMap<>();
    
    // Fire breath effects
    private List<PacketHologram> fireBreath = new ArrayList<>();
    /**
     * Blast holograms drift outward and are removed once more than 3 blocks from their prison,
     * while the breath and aura lists are rebuilt from scratch on every tick that uses them.
     */
    private List<PacketHologram> fireBlast = new ArrayList<>();
    private List<PacketHologram> fireAura = new ArrayList<>();
    
    // Animation variables
    private Location phoenixPosition;
    /**
     * Heading in degrees; animatePhoenix() converts it to radians once per call for rotateOffset()
     * and passes the degree value to the head pose.
     */
    private double phoenixRotation = 0;
    /**
     * The flap angle is in degrees and the extension is a wing-length multiplier; animatePhoenix()
     * resets both each call by mode (flying, attacking or idle).
     */
    private double wingFlap = 0;
    private double wingExtension = 0;
    /**
     * Tail fan width factor: a sine between -0.8 and 0.8 while flying, otherwise a fixed 0.3.
     */
    private double tailSpread = 0;
    private double neckCurve = 0;
    private double bodyBreathing = 0;
    /**
     * Set only in the circling-flight phase and cleared when the breath phase starts.
     * animateTail() reads this field, not its flying argument, to choose bold tail tips, so the
     * celebration hover keeps plain tips.
     */
    private boolean phoenixFlying = false;
    /**
     * Set during the breath phase and cleared in the celebration hover; animateHeadAndNeck() uses
     * it to widen the beak gap and bold the eye labels.
     */
    private boolean breathingFire = false;
    /**
     * -1 means no crystal has been chosen yet. The flight phase advances it, and the breath phase
     * resets it to 0 on its first tick.
     */
    private int currentTargetCrystal = -1;
    /**
     * Number of fire pieces in the breath stream. It grows by 2 per breath tick up to 40, so it
     * reaches the cap after 20 ticks, and it drops back to 0 whenever a prison breaks.
     */
    private int fireIntensity = 0;

    public DragonSummoningAnimationV2(RepeatingTaskHelper taskHelper, Block block, 
                                     Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, taskHelper);
        setBlock(block);
        // The target is the horizontal centre of the block's top face (block corner plus 0.5, 1,
        // 0.5); it is the centre of every ring and the phoenix's starting point.
        setTargetLocation(block.getLocation().clone().add(0.5, 1, 0.5));
        // Cloned, so moving the phoenix never moves the target location.
        this.phoenixPosition = getTargetLocation().clone();
        
        // Rewards must be drawn before createCrystalPrisons(), which builds one prison per reward.
        // With no rewards there are no prisons, and the breath phase falls back to hovering.
        getRewards().addAll(getRandomRewards(crate.getSize()));
        
        // Create initial fire circle
        createFireCircle();
        
        // Create crystal prisons
        createCrystalPrisons();
        
        // Map crystals to rewards
        for (int i = 0; i < Math.min(crystalPrisons.size(), getRewards().size()); i++) {
            // Prisons and rewards come from the same list, so both maps get an entry for every
            // prison index.
            crystalRewardMap.put(i, (Reward) getRewards().get(i));
            crystalHealth.put(i, 100); // Each crystal has 100 HP
        }
        
        // Delay 0 and period 1 tick, so run() fires every tick. The counter thresholds in run()
        // assume 20 ticks per second.
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 1L);
        getTaskHelper().setTaskID(super.getTaskId());
        // Sends the spawn packets queued by the two create methods, then empties the list so the
        // first run() starts with only its own packets.
        sendPackets();
        clearPackets();
    }

    /**
     * Spawns 16 text holograms evenly spaced 22.5 degrees apart on a radius-4 ring at the target's
     * height, cycling through the 8 labels so each label appears twice around the ring.
     */
    private void createFireCircle() {
        // Every label starts with a two-character colour code; animateFireCircle() drops those two
        // characters with substring(2) before prefixing a new colour.
        String[] fireEffects = {"§6✦", "§c🔥", "§6✧", "§c🔥", "§6✦", "§c🔥", "§6✧", "§c🔥"};
        
        for (int i = 0; i < 16; i++) {
            double angle = (Math.PI * 2 / 16) * i;
            Location fireLoc = getTargetLocation().clone().add(
                Math.cos(angle) * 4,
                0,
                Math.sin(angle) * 4
            );
            
            PacketHologram fire = new PacketHologram(fireEffects[i % fireEffects.length], fireLoc, fireLoc.getY(), getHandler());
            fireCircle.add(fire);
            getAnimationHolograms().add(fire);
            
            // Creation calls pass true here, while run()'s per-tick resend of all holograms passes
            // false.
            getPackets().addAll(fire.getAllPackets(true));
        }
    }

    /**
     * Builds one prison per reward, evenly spaced on a radius-3.5 ring. With 4 rewards they sit 90
     * degrees apart at (3.5, 0), (0, 3.5), (-3.5, 0) and (0, -3.5) relative to the target. Each
     * prison is a diamond-block helmet hologram plus nine ice-layer holograms and a text label two
     * blocks above. With no rewards the loop never runs, so the angle is never divided by zero.
     */
    private void createCrystalPrisons() {
        for (int i = 0; i < getRewards().size(); i++) {
            double angle = (Math.PI * 2 / getRewards().size()) * i;
            Location prisonLoc = getTargetLocation().clone().add(
                Math.cos(angle) * 3.5,
                0,
                Math.sin(angle) * 3.5
            );
            
            // Main crystal prison
            PacketHologram prison = new PacketHologram("", prisonLoc, prisonLoc.getY(), getHandler());
            prison.createEquipmentPacketHelmet(new ItemStack(Material.DIAMOND_BLOCK));
            crystalPrisons.add(prison);
            getAnimationHolograms().add(prison);
            getPackets().addAll(prison.getAllPackets(true));
            
            // Crystal layers for protection
            List<PacketHologram> layers = new ArrayList<>();
            // Three layers times three heights gives nine parts. The vertical offset is
            // allow*0.3*layer, so layer 1 spans -0.3 to 0.3, layer 2 spans -0.6 to 0.6 and layer 3
            // spans -0.9 to 0.9, with the middle part of each at the prison's own height.
            for (int layer = 1; layer <= 3; layer++) {
                for (int allow = -1; allow <= 1; allow++) {
                    Location layerLoc = prisonLoc.clone().add(0, allow * 0.3 * layer, 0);
                    PacketHologram crystalLayerPart = new PacketHologram("", layerLoc, layerLoc.getY(), getHandler());
                    
                    // Inner layer uses ice, middle uses packed ice and outer uses blue ice.
                    Material crystalType = layer == 1 ? Material.ICE : 
                                        layer == 2 ? Material.PACKED_ICE : Material.BLUE_ICE;
                    crystalLayerPart.createEquipmentPacketHelmet(new ItemStack(crystalType));
                    
                    layers.add(crystalLayerPart);
                    getAnimationHolograms().add(crystalLayerPart);
                    getPackets().addAll(crystalLayerPart.getAllPackets(true));
                }
            }
            crystalLayers.add(layers);
            
            // Name hologram
            PacketHologram nameHolo = new PacketHologram("§b❅ Frozen Treasure ❅", 
                prisonLoc.clone().add(0, 2, 0), prisonLoc.getY() + 2, getHandler());
            // The label is kept in no prison list, so revealReward() leaves it standing; in the
            // shown code only cleanup(), through getAnimationHolograms(), removes it.
            getAnimationHolograms().add(nameHolo);
            getPackets().addAll(nameHolo.getAllPackets(true));
        }
    }

    /**
     * Each tick runs one phase chosen by the counter: 0-59 fire ring, 60 summon, 61-99 ascent,
     * 100-279 circling flight, 280-449 breath attacks, 450-499 hover, 500 phoenix removal, 501-599
     * idle wait, and 600 onward cleanup. After the phase, the counter step and the packet flush
     * run on every tick.
     */
    @Override
    public synchronized void run() {
        if (getCounter() < 60) {
            // Circle of fire ignition (3 seconds at 20 tick rate)
            animateFireCircle();
        } else if (getCounter() == 60) {
            // Summon phoenix
            createPhoenix();
            
            // On older server versions the particle name goes in the first slot, and on newer ones
            // in the second; the other slot is null. Every effect call in this class follows this
            // pattern.
            sendParticlesAndEffects(getTargetLocation(), 
                Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
                Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
            // Queues a lightning packet at the target alongside the explosion.
            getLightningPackets().add(getHandler().getLightningPacket(getTargetLocation()));
            
        } else if (getCounter() < 100) {
            // Phoenix ascending (2 seconds)
            double ascent = (getCounter() - 60) / 40.0;
            // ascent runs from 0.025 at tick 61 to 0.975 at tick 99, and times 6 gives the height;
            // for example, tick 80 gives 0.5 and a rise of 3 blocks. The heading turns 2 degrees
            // per counter tick.
            phoenixPosition = getTargetLocation().clone().add(0, ascent * 6, 0);
            phoenixRotation = getCounter() * 2;
            
            animatePhoenix(false, false);
            
            // Phoenix cry
            if (getCounter() == 90) {
                // Fires once, partway up the ascent, while the phoenix head exists.
                phoenixCry();
            }
            
        } else if (getCounter() < 280) {
            // Phoenix flight around crystals (9 seconds)
            phoenixFlying = true;
            // flightTime advances 0.03 radians per tick, so the 180 flight ticks cover 0 to 5.37
            // radians, a little under one full circle. Over that span sin(0.5t) is never negative,
            // so the radius stays between 5 and 7, while the height swings between 4 and 8.
            double flightTime = (getCounter() - 100) * 0.03;
            
            // Circular flight path with varying height
            double circleRadius = 5 + Math.sin(flightTime * 0.5) * 2;
            double height = 6 + Math.sin(flightTime * 2) * 2;
            
            // 60 degrees of heading per radian of flight; for example, flightTime 1.5 gives 90
            // degrees.
            phoenixRotation = flightTime * 60;
            phoenixPosition = getTargetLocation().clone().add(
                Math.cos(flightTime) * circleRadius,
                height,
                Math.sin(flightTime) * circleRadius
            );
            
            animatePhoenix(true, false);
            
            // Cycle crystal targets (3 seconds each)
            if (getCounter() % 60 == 0 && !crystalPrisons.isEmpty()) {
                // Steps at ticks 120, 180 and 240, so from -1 the index becomes 0, 1, 2, wrapping
                // modulo the prison count (0, 1, 0 with two prisons). The breath phase overwrites
                // it at tick 280 anyway.
                currentTargetCrystal = (currentTargetCrystal + 1) % crystalPrisons.size();
            }
            
        } else if (getCounter() < 450) {
            // Fire breath destruction phase (1.7 seconds per crystal)
            phoenixFlying = false;
            
            // With no prisons the breath phase only hovers, and the counter is never held at 449.
            if (!crystalPrisons.isEmpty()) {
                // Restarts at prison 0 no matter where the flight cycle stopped.
                if (getCounter() == 280) currentTargetCrystal = 0;
                
                // Once the index passes the last prison, nothing here runs and the phoenix keeps
                // its last pose until the counter reaches 450. This happens early whenever fewer
                // than five prisons exist.
                if (currentTargetCrystal < crystalPrisons.size()) {
                    // Position above target crystal
                    PacketHologram target = crystalPrisons.get(currentTargetCrystal);
                    // Four blocks above the prison and one block toward negative z.
                    phoenixPosition = target.getLocation().clone().add(0, 4, -1);
                    
                    // Look at target
                    double dx = target.getLocation().getX() - phoenixPosition.getX();
                    double dz = target.getLocation().getZ() - phoenixPosition.getZ();
                    // With that offset, dx is always 0 and dz always +1, so atan2(1, 0) gives a
                    // constant heading of 90 degrees.
                    phoenixRotation = Math.toDegrees(Math.atan2(dz, dx));
                    
                    animatePhoenix(false, true);
                    
                    // Breathe fire at target
                    breathingFire = true;
                    fireIntensity = Math.min(fireIntensity + 2, 40);
                    // Runs after animatePhoenix(), so the stream starts from where the beak was
                    // placed this tick.
                    breatheFireAtCrystal(currentTargetCrystal);
                    
                    // Check if crystal is destroyed
                    if (crystalHealth.containsKey(currentTargetCrystal) && 
                        crystalHealth.get(currentTargetCrystal) <= 0) {
                        // The prison breaks on the same tick its health reaches 0 or less. Moving
                        // to the next index and zeroing the intensity restarts the stream from
                        // nothing at the next prison.
                        revealReward(currentTargetCrystal);
                        currentTargetCrystal++;
                        fireIntensity = 0;
                    }
                }
            } else {
                // No crystals left, hover in place
                phoenixPosition = getTargetLocation().clone().add(0, 6, 0);
                animatePhoenix(false, false);
            }
            
        } else if (getCounter() < 500) {
            // Final celebration hover (2.5 seconds)
            phoenixPosition = getTargetLocation().clone().add(0, 6, 0);
            // Spins 5 degrees per tick. The flying argument gives the fast wing flap and tail
            // sweep, but phoenixFlying stays false, so the tail tips stay plain.
            phoenixRotation = getCounter() * 5;
            breathingFire = false;
            animatePhoenix(true, false);
            
        } else if (getCounter() == 500) {
            // Phoenix departs
            clearPhoenix();
            
        } else if (getCounter() >= 600) {
            // Cleanup and finish after 5 seconds
            cleanup();
        }
        
        // The counter is incremented after the phase logic, so each branch sees the value for the
        // current tick. It holds on the last breath tick until every prison has broken.
        if (getCounter() != 449 || crystalPrisons.isEmpty() || currentTargetCrystal >= crystalPrisons.size()) {
            counterIncrement();
        }
        // Every tick, each hologram's update packets are appended after whatever the phase queued,
        // and then the whole list is sent and cleared. Packets that scheduler tasks add in between
        // go out with this flush.
        getAllHolograms().forEach(hologram -> getPackets().addAll(hologram.getAllPackets(false)));
        sendPackets();
        clearPackets();
    }

    /**
     * Builds the phoenix at phoenixPosition, which at tick 60 still equals the target location, so
     * it appears on the crate and the ascent phase lifts it from there. Helmet items give each
     * part its look, and the two eyes also carry a text label.
     */
    private void createPhoenix() {
        // Create phoenix head
        phoenixHead = new PacketHologram("", phoenixPosition, phoenixPosition.getY(), getHandler());
        // The head spawns at the phoenix position itself; animateHeadAndNeck() later places it 0.3
        // ahead of that point.
        phoenixHead.createEquipmentPacketHelmet(new ItemStack(Material.GOLD_BLOCK));
        getAnimationHolograms().add(phoenixHead);
        getPackets().addAll(phoenixHead.getAllPackets(true));
        
        // Beak
        phoenixBeak = new PacketHologram("", 
            phoenixPosition.clone().add(0, -0.1, 0.5),
            phoenixPosition.getY() - 0.1, getHandler());
        phoenixBeak.createEquipmentPacketHelmet(new ItemStack(Material.ORANGE_TERRACOTTA));
        getAnimationHolograms().add(phoenixBeak);
        getPackets().addAll(phoenixBeak.getAllPackets(true));
        
        // Crest
        phoenixCrest = new PacketHologram("", 
            phoenixPosition.clone().add(0, 0.3, 0),
            phoenixPosition.getY() + 0.3, getHandler());
        phoenixCrest.createEquipmentPacketHelmet(new ItemStack(Material.FIRE_CORAL));
        getAnimationHolograms().add(phoenixCrest);
        getPackets().addAll(phoenixCrest.getAllPackets(true));
        
        // Glowing eyes
        phoenixEye1 = new PacketHologram("§6◉", 
            phoenixPosition.clone().add(0.2, 0, 0.2),
            phoenixPosition.getY(), getHandler());
        phoenixEye1.createEquipmentPacketHelmet(new ItemStack(Material.GLOWSTONE));
        getAnimationHolograms().add(phoenixEye1);
        getPackets().addAll(phoenixEye1.getAllPackets(true));
        
        phoenixEye2 = new PacketHologram("§6◉", 
            phoenixPosition.clone().add(-0.2, 0, 0.2),
            phoenixPosition.getY(), getHandler());
        phoenixEye2.createEquipmentPacketHelmet(new ItemStack(Material.GLOWSTONE));
        getAnimationHolograms().add(phoenixEye2);
        getPackets().addAll(phoenixEye2.getAllPackets(true));
        
        // Create body, wings, tail and legs
        createPhoenixBody();
    }

    /**
     * Spawns the torso parts below and behind the head, then the wings, tail and legs. The spawn
     * offsets are the same base offsets that the animate methods later rotate and adjust each
     * tick.
     */
    private void createPhoenixBody() {
        // Neck with golden rings (5 segments)
        for (int i = 0; i < 5; i++) {
            // For example, segment 4 starts at (0, -1.0, -0.75) from the head.
            Location neckLoc = phoenixPosition.clone().add(0, -0.2 * (i + 1), -0.15 * (i + 1));
            PacketHologram neck = new PacketHologram("", neckLoc, neckLoc.getY(), getHandler());
            
            // The two segments nearest the head are gold; the other three are orange.
            Material neckMat = i < 2 ? Material.GOLD_BLOCK : Material.ORANGE_WOOL;
            neck.createEquipmentPacketHelmet(new ItemStack(neckMat));
            
            phoenixNeck.add(neck);
            getAnimationHolograms().add(neck);
            getPackets().addAll(neck.getAllPackets(true));
        }
        
        // Chest
        phoenixChest = new PacketHologram("", 
            phoenixPosition.clone().add(0, -1.2, -0.8),
            phoenixPosition.getY() - 1.2, getHandler());
        phoenixChest.createEquipmentPacketHelmet(new ItemStack(Material.RED_WOOL));
        getAnimationHolograms().add(phoenixChest);
        getPackets().addAll(phoenixChest.getAllPackets(true));
        
        // Body segments
        for (int i = 0; i < 8; i++) {
            // Segments trail down and back; segment 7 sits at (0, -2.9, -3.1).
            Location bodyLoc = phoenixPosition.clone().add(0, -1.5 - i * 0.2, -1.0 - i * 0.3);
            PacketHologram body = new PacketHologram("", bodyLoc, bodyLoc.getY(), getHandler());
            
            // Segments 0-2 are red, 3-5 orange and 6-7 yellow.
            Material bodyMat = i < 3 ? Material.RED_WOOL : 
                              i < 6 ? Material.ORANGE_WOOL : Material.YELLOW_WOOL;
            body.createEquipmentPacketHelmet(new ItemStack(bodyMat));
            
            phoenixBody.add(body);
            getAnimationHolograms().add(body);
            getPackets().addAll(body.getAllPackets(true));
        }
        
        // Belly
        for (int i = 0; i < 4; i++) {
            // Belly segment 3 sits at (0, -2.4, -1.8), just under the body line.
            Location bellyLoc = phoenixPosition.clone().add(0, -1.8 - i * 0.2, -1.2 - i * 0.2);
            PacketHologram belly = new PacketHologram("", bellyLoc, bellyLoc.getY(), getHandler());
            belly.createEquipmentPacketHelmet(new ItemStack(Material.YELLOW_WOOL));
            
            phoenixBelly.add(belly);
            getAnimationHolograms().add(belly);
            getPackets().addAll(belly.getAllPackets(true));
        }
        
        // Create wings with feathers
        createDetailedWings();
        
        // Create tail
        createMajesticTail();
        
        // Create legs and talons
        createLegsAndTalons();
    }
    
    /**
     * Five bone pairs mirrored across x. Bone i reaches 0.8 + 0.5i blocks sideways (0.8 to 2.8)
     * and sits 0.1 lower per step. Each bone gets three glass feathers, each stepping 0.3 further
     * out and 0.1 lower, coloured red, orange and yellow from inner to outer.
     */
    private void createDetailedWings() {
        // Wing bones, each with a row of feathers
        for (int i = 0; i < 5; i++) {
            double wingSpan = 0.8 + i * 0.5;
            
            // Left wing structure
            Location leftBoneLoc = phoenixPosition.clone().add(
                -wingSpan,
                -1.0 - i * 0.1,
                -1.0
            );
            PacketHologram leftBone = new PacketHologram("", leftBoneLoc, leftBoneLoc.getY(), getHandler());
            leftBone.createEquipmentPacketHelmet(new ItemStack(Material.BONE_BLOCK));
            leftWingBones.add(leftBone);
            getAnimationHolograms().add(leftBone);
            getPackets().addAll(leftBone.getAllPackets(true));
            
            // Right wing structure
            Location rightBoneLoc = phoenixPosition.clone().add(
                wingSpan,
                -1.0 - i * 0.1,
                -1.0
            );
            PacketHologram rightBone = new PacketHologram("", rightBoneLoc, rightBoneLoc.getY(), getHandler());
            rightBone.createEquipmentPacketHelmet(new ItemStack(Material.BONE_BLOCK));
            rightWingBones.add(rightBone);
            getAnimationHolograms().add(rightBone);
            getPackets().addAll(rightBone.getAllPackets(true));
            
            // Feathers for each bone
            List<PacketHologram> leftFeathers = new ArrayList<>();
            List<PacketHologram> rightFeathers = new ArrayList<>();
            
            for (int j = 0; j < 3; j++) {
                // Left feather
                Location leftFeatherLoc = leftBoneLoc.clone().add(-j * 0.3, -j * 0.1, 0);
                PacketHologram leftFeather = new PacketHologram("", leftFeatherLoc, leftFeatherLoc.getY(), getHandler());
                // Chosen once per j and reused for the mirrored right feather, so both wings
                // match.
                Material featherMat = j == 0 ? Material.RED_STAINED_GLASS : 
                                    j == 1 ? Material.ORANGE_STAINED_GLASS : Material.YELLOW_STAINED_GLASS;
                leftFeather.createEquipmentPacketHelmet(new ItemStack(featherMat));
                leftFeathers.add(leftFeather);
                getAnimationHolograms().add(leftFeather);
                getPackets().addAll(leftFeather.getAllPackets(true));
                
                // Right feather
                Location rightFeatherLoc = rightBoneLoc.clone().add(j * 0.3, -j * 0.1, 0);
                PacketHologram rightFeather = new PacketHologram("", rightFeatherLoc, rightFeatherLoc.getY(), getHandler());
                rightFeather.createEquipmentPacketHelmet(new ItemStack(featherMat));
                rightFeathers.add(rightFeather);
                getAnimationHolograms().add(rightFeather);
                getPackets().addAll(rightFeather.getAllPackets(true));
            }
            
            // Added after the inner loop, so the feather list index matches the bone index.
            leftWingFeathers.add(leftFeathers);
            rightWingFeathers.add(rightFeathers);
        }
    }
    
    /**
     * Five gold tail segments trail back from y -2.5 and z -3.0, each 0.15 lower and 0.3 further
     * back. Each segment carries a fan of five feathers spread across x at -0.6, -0.3, 0, 0.3 and
     * 0.6.
     */
    private void createMajesticTail() {
        // Tail base with fan structure
        for (int i = 0; i < 5; i++) {
            Location tailLoc = phoenixPosition.clone().add(0, -2.5 - i * 0.15, -3.0 - i * 0.3);
            PacketHologram tail = new PacketHologram("", tailLoc, tailLoc.getY(), getHandler());
            tail.createEquipmentPacketHelmet(new ItemStack(Material.GOLD_BLOCK));
            
            phoenixTailBase.add(tail);
            getAnimationHolograms().add(tail);
            getPackets().addAll(tail.getAllPackets(true));
            
            // Create fan feathers
            List<PacketHologram> tailFeathers = new ArrayList<>();
            for (int j = 0; j < 5; j++) {
                // Feathers also drop 0.2 per fan index and sit an extra 0.2 back per segment; for
                // example, j=4 on segment 2 is placed at (0.6, -1.3, -0.9) from its segment.
                Location featherLoc = tailLoc.clone().add((j - 2) * 0.3, -0.5 - j * 0.2, -0.5 - i * 0.2);
                PacketHologram feather = new PacketHologram("§6✦", featherLoc, featherLoc.getY(), getHandler());
                feather.createEquipmentPacketHelmet(new ItemStack(Material.FIRE_CORAL_FAN));
                
                tailFeathers.add(feather);
                getAnimationHolograms().add(feather);
                getPackets().addAll(feather.getAllPackets(true));
            }
            phoenixTailFeathers.add(tailFeathers);
        }
    }
    
    /**
     * Two leg segments per side at x ±0.3, y -2.0 and -2.3, and z -1.5, with an iron talon below
     * each leg at y -2.6.
     */
    private void createLegsAndTalons() {
        // Left leg
        for (int i = 0; i < 2; i++) {
            Location legLoc = phoenixPosition.clone().add(-0.3, -2.0 - i * 0.3, -1.5);
            PacketHologram leg = new PacketHologram("", legLoc, legLoc.getY(), getHandler());
            leg.createEquipmentPacketHelmet(new ItemStack(Material.ORANGE_TERRACOTTA));
            leftLeg.add(leg);
            getAnimationHolograms().add(leg);
            getPackets().addAll(leg.getAllPackets(true));
        }
        
        // Left talon
        leftTalon = new PacketHologram("", 
            phoenixPosition.clone().add(-0.3, -2.6, -1.5),
            phoenixPosition.getY() - 2.6, getHandler());
        leftTalon.createEquipmentPacketHelmet(new ItemStack(Material.IRON_BLOCK));
        getAnimationHolograms().add(leftTalon);
        getPackets().addAll(leftTalon.getAllPackets(true));
        
        // Right leg
        for (int i = 0; i < 2; i++) {
            Location legLoc = phoenixPosition.clone().add(0.3, -2.0 - i * 0.3, -1.5);
            PacketHologram leg = new PacketHologram("", legLoc, legLoc.getY(), getHandler());
            leg.createEquipmentPacketHelmet(new ItemStack(Material.ORANGE_TERRACOTTA));
            rightLeg.add(leg);
            getAnimationHolograms().add(leg);
            getPackets().addAll(leg.getAllPackets(true));
        }
        
        // Right talon
        rightTalon = new PacketHologram("", 
            phoenixPosition.clone().add(0.3, -2.6, -1.5),
            phoenixPosition.getY() - 2.6, getHandler());
        rightTalon.createEquipmentPacketHelmet(new ItemStack(Material.IRON_BLOCK));
        getAnimationHolograms().add(rightTalon);
        getPackets().addAll(rightTalon.getAllPackets(true));
    }

    /**
     * Repositions every phoenix part around phoenixPosition for the current counter, and needs
     * createPhoenix() to have run first. flying and attacking choose the wing mode (flying wins if
     * both are true), the tail spread and the leg drop. Either flag also spawns a fresh fire aura.
     */
    private void animatePhoenix(boolean flying, boolean attacking) {
        double rotationRad = Math.toRadians(phoenixRotation);
        
        // Head, neck and body
        animateHeadAndNeck(rotationRad, attacking);
        
        // Slow body breathing
        bodyBreathing = Math.sin(getCounter() * 0.1) * 0.1;
        
        // Wing flap strength depends on state
        if (flying) {
            // Flap by mode: flying swings ±60 degrees at 0.25 rad per tick; attacking swings ±30
            // at 0.15 with wings 1.2 times as long; idle swings ±15 at 0.1 with wings at 0.8.
            wingFlap = Math.sin(getCounter() * 0.25) * 60;
            wingExtension = 1.0;
        } else if (attacking) {
            wingFlap = Math.sin(getCounter() * 0.15) * 30;
            wingExtension = 1.2;
        } else {
            wingFlap = Math.sin(getCounter() * 0.1) * 15;
            wingExtension = 0.8;
        }
        
        animateWings(rotationRad);
        
        // Dynamic tail animation
        tailSpread = flying ? Math.sin(getCounter() * 0.12) * 0.8 : 0.3;
        // tailSpread must be set before animateTail() reads it.
        animateTail(rotationRad);
        
        // Leg animations during flight/attack
        animateLegs(rotationRad, flying);
        
        // Fire effects around phoenix when active
        if (flying || attacking) {
            createFireAura();
        }
    }
    
    /**
     * Places the head, beak, crest, eyes, neck, chest, body and belly by rotating each fixed
     * offset about the vertical axis through phoenixPosition. The beak gap and eye labels follow
     * the breathingFire field, while the attacking argument only changes the head pose.
     */
    private void animateHeadAndNeck(double rotationRad, boolean attacking) {
        // Head
        Location headOffset = rotateOffset(new Location(phoenixPosition.getWorld(), 0, 0, 0.3), rotationRad);
        Location newHeadPos = phoenixPosition.clone().add(headOffset);
        
        phoenixHead.teleport(newHeadPos);
        phoenixHead.createTeleportPacket();
        // The second argument gets the heading in degrees, whereas the offsets above use
        // rotationRad.
        phoenixHead.setHeadPose(attacking ? 30.0f : 0.0f, (float) phoenixRotation, 0);
        
        // Beak opens wider while breathing fire
        double beakOpen = breathingFire ? 0.4 : 0.1;
        // The beak sits 0.7 ahead. While breathing fire it drops 0.4 instead of 0.1, which also
        // lowers the starting point of the breath stream.
        Location beakOffset = rotateOffset(new Location(phoenixPosition.getWorld(), 0, -beakOpen, 0.7), rotationRad);
        phoenixBeak.teleport(phoenixPosition.clone().add(beakOffset));
        phoenixBeak.createTeleportPacket();
        
        // Crest animation
        Location crestOffset = rotateOffset(new Location(phoenixPosition.getWorld(), 0, 0.3, 0.2), rotationRad);
        phoenixCrest.teleport(phoenixPosition.clone().add(crestOffset));
        phoenixCrest.createTeleportPacket();
        
        // Eyes glow brighter during attack
        String eyeGlow = breathingFire ? "§6§l◉" : "§6◉";
        // The labels are rewritten and a metadata packet is built every tick, even when
        // breathingFire has not changed.
        phoenixEye1.setCustomName(eyeGlow);
        phoenixEye1.createMetadataPacket();
        phoenixEye2.setCustomName(eyeGlow);
        phoenixEye2.createMetadataPacket();
        
        Location eye1Offset = rotateOffset(new Location(phoenixPosition.getWorld(), 0.2, 0, 0.4), rotationRad);
        phoenixEye1.teleport(phoenixPosition.clone().add(eye1Offset));
        phoenixEye1.createTeleportPacket();
        
        Location eye2Offset = rotateOffset(new Location(phoenixPosition.getWorld(), -0.2, 0, 0.4), rotationRad);
        phoenixEye2.teleport(phoenixPosition.clone().add(eye2Offset));
        phoenixEye2.createTeleportPacket();
        
        // Neck with graceful curve
        neckCurve = Math.sin(getCounter() * 0.08) * 0.3;
        for (int i = 0; i < phoenixNeck.size(); i++) {
            // The sideways curve grows with depth; at neckCurve 0.3, segment 0 shifts 0.09 and
            // segment 4 shifts 0.45.
            double neckSegmentCurve = neckCurve * (i + 1) * 0.3;
            Location neckOffset = rotateOffset(new Location(phoenixPosition.getWorld(), 
                neckSegmentCurve, -0.2 * (i + 1), -0.15 * (i + 1)), rotationRad);
            phoenixNeck.get(i).teleport(phoenixPosition.clone().add(neckOffset));
            phoenixNeck.get(i).createTeleportPacket();
        }
        
        // Body breathing animation
        Location chestOffset = rotateOffset(new Location(phoenixPosition.getWorld(), 
            0, -1.2 + bodyBreathing, -0.8), rotationRad);
        phoenixChest.teleport(phoenixPosition.clone().add(chestOffset));
        phoenixChest.createTeleportPacket();
        
        // Body segments with subtle movement
        for (int i = 0; i < phoenixBody.size(); i++) {
            // Each segment's sway phase lags 0.3 rad behind the one before, so the ±0.1 sway
            // travels down the body.
            double bodySway = Math.sin(getCounter() * 0.1 + i * 0.3) * 0.1;
            Location bodyOffset = rotateOffset(new Location(phoenixPosition.getWorld(), 
                bodySway, -1.5 - i * 0.2 + bodyBreathing, -1.0 - i * 0.3), rotationRad);
            phoenixBody.get(i).teleport(phoenixPosition.clone().add(bodyOffset));
            phoenixBody.get(i).createTeleportPacket();
        }
        
        // Belly movement
        for (int i = 0; i < phoenixBelly.size(); i++) {
            // The belly rises and falls twice as far as the chest and body (±0.2 against ±0.1).
            Location bellyOffset = rotateOffset(new Location(phoenixPosition.getWorld(), 
                0, -1.8 - i * 0.2 + bodyBreathing * 2, -1.2 - i * 0.2), rotationRad);
            phoenixBelly.get(i).teleport(phoenixPosition.clone().add(bellyOffset));
            phoenixBelly.get(i).createTeleportPacket();
        }
    }
    
    /**
     * Bone offsets are rotated with the body. Feather offsets are then added in world axes to the
     * bone's new location, so the feathers fan along x whatever the heading.
     */
    private void animateWings(double rotationRad) {
        // Wing bones spread by flap angle and extension
        for (int i = 0; i < leftWingBones.size(); i++) {
            // Left wing
            double flapAngle = Math.toRadians(-wingFlap);
            // For example, attacking with wingFlap 30 on bone 0 gives span 0.96. The left bone
            // lands at x = -0.96·cos30 ≈ -0.83 and y = -1.0 + 0.96·sin(-30°)·0.3 ≈ -1.14. The
            // right bone uses the negated angle, so its y is about -0.86, and the wings move in
            // opposite vertical directions.
            double wingSpan = (0.8 + i * 0.5) * wingExtension;
            
            Location leftWingOffset = rotateOffset(new Location(phoenixPosition.getWorld(),
                -wingSpan * Math.cos(flapAngle),
                -1.0 - i * 0.1 + wingSpan * Math.sin(flapAngle) * 0.3,
                -1.0
            ), rotationRad);
            
            leftWingBones.get(i).teleport(phoenixPosition.clone().add(leftWingOffset));
            leftWingBones.get(i).createTeleportPacket();
            
            // Right wing
            Location rightWingOffset = rotateOffset(new Location(phoenixPosition.getWorld(),
                wingSpan * Math.cos(-flapAngle),
                -1.0 - i * 0.1 + wingSpan * Math.sin(-flapAngle) * 0.3,
                -1.0
            ), rotationRad);
            
            rightWingBones.get(i).teleport(phoenixPosition.clone().add(rightWingOffset));
            rightWingBones.get(i).createTeleportPacket();
            
            // Feathers with flutter effect
            if (i < leftWingFeathers.size()) {
                List<PacketHologram> leftFeathers = leftWingFeathers.get(i);
                List<PacketHologram> rightFeathers = rightWingFeathers.get(i);
                
                for (int j = 0; j < leftFeathers.size(); j++) {
                    // A ±0.1 flutter with each feather one radian out of phase; it shifts left and
                    // right feathers in opposite x directions.
                    double featherFlutter = Math.sin(getCounter() * 0.3 + j) * 0.1;
                    
                    Location leftFeatherLoc = leftWingBones.get(i).getLocation().clone()
                        .add(-j * 0.3 + featherFlutter, -j * 0.1, 0);
                    leftFeathers.get(j).teleport(leftFeatherLoc);
                    leftFeathers.get(j).createTeleportPacket();
                    
                    Location rightFeatherLoc = rightWingBones.get(i).getLocation().clone()
                        .add(j * 0.3 - featherFlutter, -j * 0.1, 0);
                    rightFeathers.get(j).teleport(rightFeatherLoc);
                    rightFeathers.get(j).createTeleportPacket();
                }
            }
        }
    }
    
    /**
     * Each segment shifts sideways by tailSpread times (i+1)*0.4 plus a ±0.3 wave. At the fixed
     * non-flying spread of 0.3, the last segment is pushed 0.6 to one side before rotation. Fan
     * feathers are then placed in world axes from their segment's new location.
     */
    private void animateTail(double rotationRad) {
        // Tail sweep
        for (int i = 0; i < phoenixTailBase.size(); i++) {
            // Tail base sway
            double tailSwayX = tailSpread * (i + 1) * 0.4;
            double tailSwayY = Math.sin(getCounter() * 0.1 + i * 0.5) * 0.3;
            
            Location tailOffset = rotateOffset(new Location(phoenixPosition.getWorld(),
                tailSwayX + tailSwayY, -2.5 - i * 0.15, -3.0 - i * 0.3), rotationRad);
            
            phoenixTailBase.get(i).teleport(phoenixPosition.clone().add(tailOffset));
            phoenixTailBase.get(i).createTeleportPacket();
            
            // Fan feathers with dynamic spread
            if (i < phoenixTailFeathers.size()) {
                List<PacketHologram> feathers = phoenixTailFeathers.get(i);
                for (int j = 0; j < feathers.size(); j++) {
                    // The base fan position (j-2)*0.3 plus a ±0.5 wobble, all scaled by
                    // tailSpread; a spread near zero gathers the fan onto its segment's x.
                    double featherSpread = (j - 2) * 0.3 + Math.sin(getCounter() * 0.15 + j + i) * 0.5;
                    
                    Location featherLoc = phoenixTailBase.get(i).getLocation().clone()
                        .add(featherSpread * tailSpread, -0.5 - j * 0.2 + Math.sin(getCounter() * 0.2) * 0.2, -0.5 - i * 0.2);
                    
                    feathers.get(j).teleport(featherLoc);
                    feathers.get(j).createTeleportPacket();
                    
                    // Fire effect on tail tips
                    if (phoenixFlying) {
                        // Bold tips only while phoenixFlying is set, which happens only in the
                        // circling flight.
                        feathers.get(j).setCustomName("§6§l✦");
                        feathers.get(j).createMetadataPacket();
                    } else {
                        feathers.get(j).setCustomName("§6✦");
                        feathers.get(j).createMetadataPacket();
                    }
                }
            }
        }
    }
    
    /**
     * While flying, legs and talons hang 0.8 lower; the ±0.1 sway moves the left and right sides
     * in opposite x directions.
     */
    private void animateLegs(double rotationRad, boolean flying) {
        // Legs lowered during flight
        double legRetraction = flying ? -0.8 : 0;
        
        // Left leg
        double legSway = Math.sin(getCounter() * 0.1) * 0.1;
        for (int i = 0; i < leftLeg.size(); i++) {
            Location legOffset = rotateOffset(new Location(phoenixPosition.getWorld(),
                -0.3 + legSway, -2.0 - i * 0.3 + legRetraction, -1.5), rotationRad);
            
            leftLeg.get(i).teleport(phoenixPosition.clone().add(legOffset));
            leftLeg.get(i).createTeleportPacket();
        }
        
        // Left talon
        Location talonOffset = rotateOffset(new Location(phoenixPosition.getWorld(),
            -0.3 + legSway, -2.6 + legRetraction, -1.5), rotationRad);
        leftTalon.teleport(phoenixPosition.clone().add(talonOffset));
        leftTalon.createTeleportPacket();
        
        // Right leg
        for (int i = 0; i < rightLeg.size(); i++) {
            Location legOffset = rotateOffset(new Location(phoenixPosition.getWorld(),
                0.3 - legSway, -2.0 - i * 0.3 + legRetraction, -1.5), rotationRad);
            
            rightLeg.get(i).teleport(phoenixPosition.clone().add(legOffset));
            rightLeg.get(i).createTeleportPacket();
        }
        
        // Right talon
        Location talonOffset2 = rotateOffset(new Location(phoenixPosition.getWorld(),
            0.3 - legSway, -2.6 + legRetraction, -1.5), rotationRad);
        rightTalon.teleport(phoenixPosition.clone().add(talonOffset2));
        rightTalon.createTeleportPacket();
    }
    
    /**
     * Replaces the previous 12 aura holograms with 12 new ones, so only the latest aura is kept in
     * fireAura. They lie on a ring whose phase advances 0.1 rad per tick and whose radius swings
     * between 1 and 2. The ring is tilted: y follows sin(angle)*0.5 around a centre 1 block below
     * the phoenix.
     */
    private void createFireAura() {
        // Remove old aura
        fireAura.forEach(h -> {
            // Destroy packets are queued before clear() drops the references.
            h.setTimeToDestroy(true);
            h.createDestroyPacket();
        });
        fireAura.clear();
        
        // Create new fire aura
        for (int i = 0; i < 12; i++) {
            // pi/6 apart, so the 12 points cover the full circle at 30 degree steps.
            double angle = (Math.PI / 6) * i + getCounter() * 0.1;
            double distance = 1.5 + Math.sin(getCounter() * 0.2 + i) * 0.5;
            
            Location fireLoc = phoenixPosition.clone().add(
                Math.cos(angle) * distance,
                Math.sin(angle) * 0.5 - 1,
                Math.sin(angle) * distance
            );
            
            PacketHologram fire = new PacketHologram("§6✦", fireLoc, fireLoc.getY(), getHandler());
            fireAura.add(fire);
            getAnimationHolograms().add(fire);
            getPackets().addAll(fire.getAllPackets(true));
        }
        
        // Add particles
        sendParticlesAndEffects(phoenixPosition, 
            Utils.isVersionOld() ? "FLAME" : null,
            Utils.isVersionOld() ? null : "FLAME", 30);
        
        sendParticlesAndEffects(phoenixPosition.clone().add(0, -1, 0), 
            Utils.isVersionOld() ? "SMOKE_LARGE" : null,
            Utils.isVersionOld() ? null : "SMOKE_LARGE", 10);
    }

    /**
     * Runs once per breath tick. It rebuilds the stream from beak to prison, adds an eight-point
     * blast ring every fifth tick and pushes existing blasts outward. It then subtracts 3 health,
     * swaps the prison's helmet by health band, and emits particles at the prison.
     */
    private void breatheFireAtCrystal(int crystalIndex) {
        if (crystalIndex >= crystalPrisons.size()) return;
        
        PacketHologram targetCrystal = crystalPrisons.get(crystalIndex);
        Location targetLoc = targetCrystal.getLocation();
        // Read after animatePhoenix() has moved the beak this tick.
        Location beakLoc = phoenixBeak.getLocation();
        
        // Create fire breath stream
        fireBreath.forEach(h -> {
            h.setTimeToDestroy(true);
            h.createDestroyPacket();
        });
        fireBreath.clear();
        
        // Fire stream from beak to crystal, spreading with distance
        for (int i = 0; i < fireIntensity; i++) {
            // progress runs from 0 up to (n-1)/n, so the pieces start at the beak and stop short
            // of the prison. The jitter grows 0.05 per piece, reaching ±0.975 on the 40th.
            double progress = (double) i / fireIntensity;
            double spreadFactor = i * 0.05;
            
            Location fireLoc = beakLoc.clone()
                .add(targetLoc.clone().subtract(beakLoc).multiply(progress))
                .add(
                    (Math.random() - 0.5) * spreadFactor,
                    (Math.random() - 0.5) * spreadFactor,
                    (Math.random() - 0.5) * spreadFactor
                );
            
            PacketHologram fire = new PacketHologram("", fireLoc, fireLoc.getY(), getHandler());
            // Materials repeat in a cycle of three along the stream.
            Material fireMat = i % 3 == 0 ? Material.MAGMA_BLOCK : 
                              i % 3 == 1 ? Material.FIRE_CORAL_BLOCK : Material.ORANGE_CONCRETE;
            fire.createEquipmentPacketHelmet(new ItemStack(fireMat));
            
            fireBreath.add(fire);
            getAnimationHolograms().add(fire);
            getPackets().addAll(fire.getAllPackets(true));
        }
        
        // Create explosive fire blast at impact
        if (getCounter() % 5 == 0) {
            // Eight blasts at 45 degree steps on a radius-1 ring level with the prison.
            for (int i = 0; i < 360; i += 45) {
                double angle = Math.toRadians(i);
                Location blastLoc = targetLoc.clone().add(
                    Math.cos(angle) * 1,
                    0,
                    Math.sin(angle) * 1
                );
                
                PacketHologram blast = new PacketHologram("§6🔥", blastLoc, blastLoc.getY(), getHandler());
                fireBlast.add(blast);
                getAnimationHolograms().add(blast);
                getPackets().addAll(blast.getAllPackets(true));
            }
        }
        
        // Animate fire blasts
        fireBlast.removeIf(blast -> {
            // Each tick a blast moves outward by 0.12 of its distance from the prison (1.2 * 0.1).
            // A blast born at distance 1 therefore passes 3 after 10 ticks (1.12^10 ≈ 3.1), when
            // it is destroyed and removed from the list.
            Location blastLoc = blast.getLocation();
            Location direction = blastLoc.clone().subtract(targetLoc).multiply(1.2);
            blastLoc.add(direction.multiply(0.1));
            blast.teleport(blastLoc);
            blast.createTeleportPacket();
            
            if (blastLoc.distance(targetLoc) > 3) {
                blast.setTimeToDestroy(true);
                blast.createDestroyPacket();
                return true;
            }
            return false;
        });
        
        // Damage crystal
        int health = crystalHealth.get(crystalIndex);
        // Falling from 100 in steps of 3, health enters the bands on the 9th tick (73, packed
        // ice), the 17th (49, ice) and the 25th (25, glass). At 0 or below no helmet is sent,
        // since run() breaks the prison on that tick. Within a band the same helmet is re-sent
        // every tick.
        health -= 3;
        crystalHealth.put(crystalIndex, health);
        
        // Update crystal appearance based on health
        if (health <= 75 && health > 50) {
            targetCrystal.createEquipmentPacketHelmet(new ItemStack(Material.PACKED_ICE));
        } else if (health <= 50 && health > 25) {
            targetCrystal.createEquipmentPacketHelmet(new ItemStack(Material.ICE));
        } else if (health <= 25 && health > 0) {
            targetCrystal.createEquipmentPacketHelmet(new ItemStack(Material.GLASS));
        }
        
        // Effects
        sendParticlesAndEffects(targetLoc, 
            Utils.isVersionOld() ? "WATER_SPLASH" : null,
            Utils.isVersionOld() ? null : "WATER_SPLASH", 20);
        
        sendParticlesAndEffects(targetLoc, 
            Utils.isVersionOld() ? "FLAME" : null,
            Utils.isVersionOld() ? null : "FLAME", 50);
        
        sendParticlesAndEffects(targetLoc, 
            Utils.isVersionOld() ? "SMOKE_LARGE" : null,
            Utils.isVersionOld() ? null : "SMOKE_LARGE", 10);
    }

    /**
     * Breaks prison crystalIndex: explosion and lightning at it, destroy packets for the prison
     * and its layers, then a flame column rising over 30 ticks that ends with the reward hologram.
     * If this is the last prison to reach zero health, it also schedules the final messages and
     * reward delivery.
     */
    private void revealReward(int crystalIndex) {
        if (!crystalRewardMap.containsKey(crystalIndex)) return;
        
        PacketHologram crystal = crystalPrisons.get(crystalIndex);
        Reward reward = crystalRewardMap.get(crystalIndex);
        Location crystalLoc = crystal.getLocation();
        
        // Destruction effect
        sendParticlesAndEffects(crystalLoc, 
            Utils.isVersionOld() ? "EXPLOSION_LARGE" : null,
            Utils.isVersionOld() ? null : "EXPLOSION_LARGE", 1);
        // The lightning packet sits in the same queue as the summon strike in run().
        getLightningPackets().add(getHandler().getLightningPacket(crystalLoc));
        
        // Destroy crystal
        crystal.setTimeToDestroy(true);
        crystal.createDestroyPacket();
        
        // Destroy layers
        if (crystalIndex < crystalLayers.size()) {
            crystalLayers.get(crystalIndex).forEach(layer -> {
                layer.setTimeToDestroy(true);
                layer.createDestroyPacket();
            });
        }
        
        // Rising fire column, reward revealed at the top
        for (int i = 0; i <= 15; i++) {
            // Steps 0 to 15 run at delays of 0, 2, ..., 30 ticks, each 0.1 block higher, so the
            // column tops out 1.5 above the prison.
            final int step = i;
            // These scheduler tasks run apart from the repeating task, so each takes this object's
            // lock, the one run() holds, before touching the shared hologram and packet lists.
            Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
              synchronized (DragonSummoningAnimationV2.this) {
                Location effectLoc = crystalLoc.clone().add(0, step * 0.1, 0);
                
                if (step == 15) {
                    // Reveal reward
                    PacketHologram revealedReward = new PacketHologram(
                        "§6§l" + reward.getItemBuilder().getDisplayName(),
                        effectLoc, effectLoc.getY(), getHandler());
                    // The reward's item goes on as equipment, while the label uses the item
                    // builder's display name.
                    revealedReward.createEquipmentPacket(reward.getReward());
                    getAnimationHolograms().add(revealedReward);
                    getPackets().addAll(revealedReward.getAllPackets(true));
                    
                    // Phoenix celebration text
                    PacketHologram celebration = new PacketHologram(
                        "§6§l✦ PHOENIX'S GIFT ✦", 
                        effectLoc.clone().add(0, 1.5, 0), effectLoc.getY() + 1.5, getHandler());
                    getAnimationHolograms().add(celebration);
                    getPackets().addAll(celebration.getAllPackets(true));
                    
                    // Fire ring celebration
                    for (int j = 0; j < 8; j++) {
                        // Eight fire labels 45 degrees apart on a radius-1 ring around the top of
                        // the column.
                        double angle = (Math.PI / 4) * j;
                        Location ringLoc = effectLoc.clone().add(
                            Math.cos(angle) * 1,
                            0,
                            Math.sin(angle) * 1
                        );
                        PacketHologram ring = new PacketHologram("§6🔥", ringLoc, 
                            ringLoc.getY(), getHandler());
                        getAnimationHolograms().add(ring);
                        getPackets().addAll(ring.getAllPackets(true));
                    }
                }
                
                // Continuous fire effects
                sendParticlesAndEffects(effectLoc, 
                    Utils.isVersionOld() ? "FLAME" : null,
                    Utils.isVersionOld() ? null : "FLAME", 10);
              }
            }, i * 2);
        }
        
        // Check if all crystals destroyed
        int destroyedCount = 0;
        // Counts every prison whose health is 0 or less. Each prison is revealed once, right as
        // its health crosses 0, so the count reaches the prison total only on the last reveal.
        // With 3 prisons, the first two calls count 1 and 2, and the third counts 3 and schedules
        // the ending.
        for (Integer health : crystalHealth.values()) {
            if (health <= 0) destroyedCount++;
        }
        
        if (destroyedCount >= crystalPrisons.size()) {
            // All crystals destroyed!
            Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
                // Runs 40 ticks after the last break, ten ticks after that prison's final column
                // step.
                Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
                queueRewards();
            }, 40);
        }
    }

    /**
     * Runs for ticks 0-59. The ring spins 0.1 rad per tick while its radius shrinks from 4 to
     * about 3.02 at tick 59, and each point bobs ±0.5 with a 0.4 rad lag between neighbours.
     */
    private void animateFireCircle() {
        // Fire circle with wave effect
        for (int i = 0; i < fireCircle.size(); i++) {
            PacketHologram fire = fireCircle.get(i);
            double angle = (Math.PI * 2 / fireCircle.size()) * i + getCounter() * 0.1;
            double maxRadius = 4 - (getCounter() / 60.0); // Contract over time
            
            // Vertical wave
            double waveHeight = Math.sin(getCounter() * 0.1 + i * 0.4) * 0.5;
            
            Location newLoc = getTargetLocation().clone().add(
                Math.cos(angle) * maxRadius,
                waveHeight,
                Math.sin(angle) * maxRadius
            );
            
            fire.teleport(newLoc);
            fire.createTeleportPacket();
            
            // Color changing fire
            if (getCounter() % 5 == 0) {
                // Every fifth tick the colour index is (counter/5) % 5; for example, tick 10 gives
                // index 2, the third code. All points get the same colour on that tick.
                String[] colors = {"§6", "§c", "§e", "§6", "§c"};
                // substring(2) strips the old two-character colour code, which depends on every
                // label starting with one.
                String newText = colors[(getCounter() / 5) % colors.length] + fire.getName().substring(2);
                fire.setCustomName(newText);
                fire.createMetadataPacket();
            }
        }
        
        // Central fire pillar effect
        if (getCounter() % 2 == 0) {
            // Forty flames at the centre on every other tick.
            sendParticlesAndEffects(getTargetLocation(), 
                Utils.isVersionOld() ? "FLAME" : null,
                Utils.isVersionOld() ? null : "FLAME", 40);
        }
    }

    /**
     * Runs at tick 90. It sets off a huge explosion at the head, then seven flame rings of radius
     * 1 to 7 at delays of 2 to 14 ticks. Each ring has 18 points 20 degrees apart with 10 flames
     * per point. Each ring reads the head's location when it runs, so later rings follow the
     * rising phoenix.
     */
    private void phoenixCry() {
        // Phoenix cry
        sendParticlesAndEffects(phoenixHead.getLocation(), 
            Utils.isVersionOld() ? "EXPLOSION_HUGE" : null,
            Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
        
        // Expanding flame rings
        for (int i = 1; i <= 7; i++) {
            final int wave = i;
            Bukkit.getScheduler().runTaskLater(MonthlyCrate.getInstance(), () -> {
                for (int j = 0; j < 360; j += 20) {
                    double angle = Math.toRadians(j);
                    Location waveLoc = phoenixHead.getLocation().clone().add(
                        Math.cos(angle) * wave,
                        0,
                        Math.sin(angle) * wave
                    );
                    sendParticlesAndEffects(waveLoc,
                        Utils.isVersionOld() ? "FLAME" : null,
                        Utils.isVersionOld() ? null : "FLAME", 10);
                }
            }, i * 2);
        }
    }
    
    /**
     * Rotates the offset's x and z about the vertical axis by rotation radians, leaving y and the
     * world unchanged. For example, head offset (0, 0, 0.3) at 90 degrees, the breath-phase
     * heading, gives x = -0.3·1 = -0.3 and z ≈ 0, so the head moves to the negative x side.
     */
    private Location rotateOffset(Location offset, double rotation) {
        double x = offset.getX();
        double z = offset.getZ();
        
        double rotatedX = x * Math.cos(rotation) - z * Math.sin(rotation);
        double rotatedZ = x * Math.sin(rotation) + z * Math.cos(rotation);
        
        return new Location(offset.getWorld(), rotatedX, offset.getY(), rotatedZ);
    }
    
    /**
     * Runs at tick 500. It queues destroy packets for every phoenix part and for the fire ring,
     * breath, blast and aura holograms, and skips null entries. Prison labels and revealed rewards
     * are not in this list, so they stay visible until cleanup().
     */
    private void clearPhoenix() {
        // Clean up all phoenix parts
        List<PacketHologram> phoenixParts = new ArrayList<>();
        phoenixParts.add(phoenixHead);
        phoenixParts.add(phoenixBeak);
        phoenixParts.add(phoenixCrest);
        phoenixParts.add(phoenixEye1);
        phoenixParts.add(phoenixEye2);
        phoenixParts.add(phoenixChest);
        phoenixParts.addAll(phoenixNeck);
        phoenixParts.addAll(phoenixBody);
        phoenixParts.addAll(phoenixBelly);
        phoenixParts.addAll(leftWingBones);
        phoenixParts.addAll(rightWingBones);
        leftWingFeathers.forEach(phoenixParts::addAll);
        rightWingFeathers.forEach(phoenixParts::addAll);
        phoenixParts.addAll(phoenixTailBase);
        phoenixTailFeathers.forEach(phoenixParts::addAll);
        phoenixParts.addAll(leftLeg);
        phoenixParts.addAll(rightLeg);
        phoenixParts.add(leftTalon);
        phoenixParts.add(rightTalon);
        phoenixParts.addAll(fireCircle);
        phoenixParts.addAll(fireBreath);
        phoenixParts.addAll(fireBlast);
        phoenixParts.addAll(fireAura);
        
        phoenixParts.forEach(part -> {
            if (part != null) {
                part.setTimeToDestroy(true);
                part.createDestroyPacket();
            }
        });
    }

    /**
     * Runs from tick 600. It marks, destroys and removes every animation hologram, then sends
     * every destroy packet to every online player, not only the opener. Finally it calls
     * releaseOpening() and cancels the repeating task.
     */
    private void cleanup() {
        getAnimationHolograms().forEach(hologram -> {
            hologram.setTimeToDestroy(true);
            hologram.createDestroyPacket();
            hologram.removeEntity();
        });
        
        getDestroyPackets().forEach(packet -> {
            Bukkit.getOnlinePlayers().forEach(player -> getHandler().sendPacket(player, packet));
        });
        
        releaseOpening();
        // Without cancel() the counter branch for 600 and beyond would call cleanup() again on
        // every later tick.
        cancel();
    }
}

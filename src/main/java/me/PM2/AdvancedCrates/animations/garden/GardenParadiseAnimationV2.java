/*
 * Plays a crate opening in which packet holograms grow a tree from a seed at the crate, hang fruit
 * on its branches and turn fruit into reward displays. The constructor places the seed and five
 * butterflies, draws rewards, schedules run every tick on the main thread and flushes the spawn
 * packets at once. run keys on the inherited counter: growth below 80, fruiting at exactly 80,
 * harvest at exactly 110, teardown from 200, with every other tick only refreshing packets.
 */
package me.PM2.AdvancedCrates.animations.garden;

import java.util.ArrayList;
import java.util.List;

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
 * Enhanced garden paradise animation that grows into a magical world
 */
public class GardenParadiseAnimationV2 extends AnimationHandler {
    
    private PacketHologram seed;
    private final List<PacketHologram> roots = new ArrayList<>();
    private final List<PacketHologram> trunk = new ArrayList<>();
    private final List<PacketHologram> branches = new ArrayList<>();
    /**
     * Leaves never move; about 30% are destroyed at harvest and the rest stay until teardown.
     */
    private final List<PacketHologram> leaves = new ArrayList<>();
    private final List<PacketHologram> butterflies = new ArrayList<>();
    /**
     * One fruit per branch; at harvest fruit i is paired with reward i.
     */
    private final List<PacketHologram> fruits = new ArrayList<>();
    /**
     * Share of the growth phase passed, counter/80, from 0 up to 79/80.
     */
    private double growthStage = 0;
    private boolean blooming = false;
    
    public GardenParadiseAnimationV2(RepeatingTaskHelper taskType, Block block, Player player, Crate crate, INMSHandler handler) {
        super(crate, handler, player, taskType);
        
        setBlock(block);
        // Middle of the block horizontally, at the block's own base height.
        setTargetLocation(block.getLocation().clone().add(0.5, 0, 0.5));
        
        // Create magical seed
        seed = new PacketHologram("§a✿ Magic Seed ✿", getTargetLocation(), getTargetLocation().getY(), handler);
        seed.createEquipmentPacketHelmet(new ItemStack(Material.WHEAT_SEEDS));
        getAnimationHolograms().add(seed);
        getPackets().addAll(seed.getAllPackets(true));
        
        // Create butterflies
        for (int i = 0; i < 5; i++) {
            // Butterflies scatter within ±2.5 blocks horizontally and 2 to 5 blocks up; they carry
            // only a text symbol and never move.
            Location butterflyLoc = getTargetLocation().clone().add(
                (Math.random() - 0.5) * 5,
                Math.random() * 3 + 2,
                (Math.random() - 0.5) * 5
            );
            PacketHologram butterfly = new PacketHologram("§e✦", butterflyLoc, butterflyLoc.getY(), handler);
            butterflies.add(butterfly);
            getAnimationHolograms().add(butterfly);
            getPackets().addAll(butterfly.getAllPackets(true));
        }
        
        getRewards().addAll(getRandomRewards(crate.getSize()));
        this.runTaskTimer(MonthlyCrate.getInstance(), 0, 1);
        getTaskHelper().setTaskID(super.getTaskId());
        
        // Send initial packets
        sendPackets();
        clearPackets();
    }
    
    @Override
    public void run() {
        if (getCounter() < 80) {
            // Growth phase
            growthStage = getCounter() / 80.0;
            
            if (getCounter() < 20) {
                // Seed sprouts
                double sprout = Math.sin(getCounter()) * 0.1;
                Location seedLoc = getTargetLocation().clone().add(sprout, 0, sprout);
                seed.teleport(seedLoc);
                seed.createTeleportPacket();
            }
            
            if (getCounter() == 20) {
                // Create roots
                for (int i = 0; i < 8; i++) {
                    double angle = (Math.PI / 4) * i;
                    Location rootLoc = getTargetLocation().clone().add(
                        Math.cos(angle) * 0.5,
                        -0.2,
                        Math.sin(angle) * 0.5
                    );
                    PacketHologram root = new PacketHologram("", rootLoc, rootLoc.getY(), getHandler());
                    root.createEquipmentPacketHelmet(new ItemStack(Material.BROWN_WOOL));
                    roots.add(root);
                    getAnimationHolograms().add(root);
                    getPackets().addAll(root.getAllPackets(true));
                }
                seed.setTimeToDestroy(true);
                seed.createDestroyPacket();
            }
            
            // The strict > 20 skips tick 20, so logs appear at ticks 25, 30 … 75: eleven logs with
            // heights 1 to 11, giving y offsets 0.5 to 5.5.
            if (getCounter() > 20 && getCounter() % 5 == 0) {
                // Grow trunk
                int trunkHeight = (getCounter() - 20) / 5;
                Location trunkLoc = getTargetLocation().clone().add(0, trunkHeight * 0.5, 0);
                PacketHologram trunkPart = new PacketHologram("", trunkLoc, trunkLoc.getY(), getHandler());
                trunkPart.createEquipmentPacketHelmet(new ItemStack(Material.OAK_LOG));
                trunk.add(trunkPart);
                getAnimationHolograms().add(trunkPart);
                getPackets().addAll(trunkPart.getAllPackets(true));
                
                // Particles
                sendParticlesAndEffects(trunkLoc,
                    Utils.isVersionOld() ? "VILLAGER_HAPPY" : null,
                    Utils.isVersionOld() ? null : "VILLAGER_HAPPY", 10);
            }
            
            // Branches come at ticks 50, 60 and 70, four each, twelve in all. The trunk step above
            // runs first in the same tick, so at tick 50 the trunk has 6 logs and branchHeight is
            // 2.5, then 3.5 and 4.5. Each ring turns by counter*0.1 and its radius widens 1.2,
            // 1.4, 1.6.
            if (getCounter() > 40 && getCounter() % 10 == 0) {
                // Create branches
                for (int i = 0; i < 4; i++) {
                    double angle = (Math.PI / 2) * i + getCounter() * 0.1;
                    double branchHeight = Math.max(0, trunk.size() * 0.5 - 0.5);
                    Location branchLoc = getTargetLocation().clone().add(
                        Math.cos(angle) * (1 + (getCounter() - 40) * 0.02),
                        branchHeight,
                        Math.sin(angle) * (1 + (getCounter() - 40) * 0.02)
                    );
                    PacketHologram branch = new PacketHologram("", branchLoc, branchLoc.getY(), getHandler());
                    branch.createEquipmentPacketHelmet(new ItemStack(Material.OAK_WOOD));
                    branches.add(branch);
                    getAnimationHolograms().add(branch);
                    getPackets().addAll(branch.getAllPackets(true));
                }
            }
            
            // Even ticks 52 to 78 add three leaves each, 42 in all, within ±1.5 blocks
            // horizontally and up to two blocks above the current trunk top.
            if (getCounter() > 50 && getCounter() % 2 == 0) {
                // Create leaves
                for (int i = 0; i < 3; i++) {
                    Location leafLoc = getTargetLocation().clone().add(
                        (Math.random() - 0.5) * 3,
                        trunk.size() * 0.5 + Math.random() * 2,
                        (Math.random() - 0.5) * 3
                    );
                    String leafSymbols[] = {"§2🍃", "§a🌿", "§2🌱"};
                    PacketHologram leaf = new PacketHologram(leafSymbols[(int)(Math.random() * leafSymbols.length)], 
                        leafLoc, leafLoc.getY(), getHandler());
                    leaves.add(leaf);
                    getAnimationHolograms().add(leaf);
                    getPackets().addAll(leaf.getAllPackets(true));
                }
            }
            
        } else if (getCounter() == 80) {
            // Blooming and fruiting!
            blooming = true;
            
            // Create fruits
            for (PacketHologram branch : branches) {
                Location fruitLoc = branch.getLocation().clone().add(
                    (Math.random() - 0.5) * 0.5,
                    -0.3,
                    (Math.random() - 0.5) * 0.5
                );
                Material[] fruitTypes = {Material.APPLE, Material.GOLDEN_APPLE, Material.SWEET_BERRIES, 
                                        Material.GLOW_BERRIES, Material.MELON_SLICE};
                PacketHologram fruit = new PacketHologram("", fruitLoc, fruitLoc.getY(), getHandler());
                fruit.createEquipmentPacketHelmet(new ItemStack(fruitTypes[(int)(Math.random() * fruitTypes.length)]));
                fruits.add(fruit);
                getAnimationHolograms().add(fruit);
                getPackets().addAll(fruit.getAllPackets(true));
            }
            
            // Spawn blossoms
            Location treeTop = getTargetLocation().clone().add(0, Math.max(0.5, trunk.size() * 0.5), 0);
            sendParticlesAndEffects(treeTop,
                Utils.isVersionOld() ? "VILLAGER_HAPPY" : null,
                Utils.isVersionOld() ? null : "VILLAGER_HAPPY", 100);
            
        } else if (getCounter() == 110) {
            // Harvest time! Fruits fall
            roots.forEach(root -> {
                root.setTimeToDestroy(true);
                root.createDestroyPacket();
            });
            
            trunk.forEach(t -> {
                t.setTimeToDestroy(true);
                t.createDestroyPacket();
            });
            
            branches.forEach(b -> {
                b.setTimeToDestroy(true);
                b.createDestroyPacket();
            });
            
            // Fruits fall and become rewards
            for (int i = 0; i < Math.min(fruits.size(), getRewards().size()); i++) {
                PacketHologram fruit = fruits.get(i);
                Reward reward = (Reward) getRewards().get(i);
                
                // Each display lands within ±1.5 blocks horizontally, half a block up.
                Location groundLoc = getTargetLocation().clone().add(
                    (Math.random() - 0.5) * 3,
                    0.5,
                    (Math.random() - 0.5) * 3
                );
                
                // Fruit falling animation
                for (int j = 0; j < 3; j++) {
                    // Three leaf-symbol holograms scattered round the fruit; they are never moved
                    // afterwards.
                    Location fallLoc = fruit.getLocation().clone().add(
                        Math.random() - 0.5,
                        Math.random(),
                        Math.random() - 0.5
                    );
                    PacketHologram particle = new PacketHologram("§2🍃", fallLoc, fallLoc.getY(), getHandler());
                    getAnimationHolograms().add(particle);
                    getPackets().addAll(particle.getAllPackets(true));
                }
                
                fruit.setTimeToDestroy(true);
                fruit.createDestroyPacket();
                
                // Create reward basket
                PacketHologram basket = new PacketHologram("", groundLoc.clone().subtract(0, 0.3, 0), 
                    groundLoc.getY() - 0.3, getHandler());
                basket.createEquipmentPacketHelmet(new ItemStack(Material.BARREL));
                getAnimationHolograms().add(basket);
                getPackets().addAll(basket.getAllPackets(true));
                
                PacketHologram garden = new PacketHologram("§6§lHARVEST BOUNTY", 
                    groundLoc.clone().add(0, 1, 0), groundLoc.getY() + 1, getHandler());
                getAnimationHolograms().add(garden);
                getPackets().addAll(garden.getAllPackets(true));
                
                // Reward item
                PacketHologram rewardItem = new PacketHologram("§a" + reward.getItemBuilder().getDisplayName(), 
                    groundLoc, groundLoc.getY(), getHandler());
                rewardItem.createEquipmentPacket(reward.getReward());
                getAnimationHolograms().add(rewardItem);
                getPackets().addAll(rewardItem.getAllPackets(true));
            }
            
            // Remaining leaves fall
            leaves.forEach(leaf -> {
                if (Math.random() < 0.3) {
                    leaf.setTimeToDestroy(true);
                    leaf.createDestroyPacket();
                }
            });
            
            // Runs once, since this branch matches only tick 110.
            Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            queueRewards();
            
        } else if (getCounter() >= 200) {
            // Ticks 81 to 109 and 111 to 199 only refresh packets. From 200 teardown runs and
            // returns, skipping the counter step and flush.
            cleanup();
            return;
        }
        
        counterIncrement();
        // Every hologram adds its per-tick packets; the buffer is then sent and emptied so nothing
        // is resent next tick.
        getAllHolograms().forEach(hologram -> getPackets().addAll(hologram.getAllPackets(false)));
        sendPackets();
        clearPackets();
    }
    
    /**
     * Destroys and removes every animation hologram, sends each stored destroy packet to every
     * online player, not just the opener, then frees the crate and cancels the timer.
     */
    private void cleanup() {
        getAnimationHolograms().forEach(hologram -> {
            hologram.setTimeToDestroy(true);
            hologram.createDestroyPacket();
            hologram.removeEntity();
        });
        // Send any remaining destroy packets
        getDestroyPackets().forEach(packet -> 
            Bukkit.getOnlinePlayers().forEach(player -> 
                getHandler().sendPacket(player, packet)));
        releaseOpening();
        cancel();
    }
}

/*
 * Plays a crate-opening animation built mostly from client-side packets: a posable hologram beside
 * the crate, and a second hologram wearing a custom head, after which the rewards appear as fake
 * dropped items. The constructor places both holograms by the crate's facing and prepares the
 * chest open and close packets and the opener's reward blacklist. It also schedules the close
 * about 174 ticks later and a hard cancel of the repeating task at 4200 ticks. Each run() call
 * reads the shared tick counter in taskHelper, moves the poses through three interpolated phases,
 * opens the chest and draws rewards at set ticks, then increments the counter and calls
 * sendPackets. sendPackets turns the flags set by run() and the scheduled tasks into packets for
 * every viewer, and clearRunnable queues the rewards, restores blocks and holograms, and releases
 * the global opening bookkeeping.
 */
package me.PM2.AdvancedCrates.animations.minion;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class MinionAnimation extends BukkitRunnable {
    /**
     * Supplies the tick counter that drives run() and the task ID cancelled at 4200 ticks and in
     * clearRunnable; run() needs it non-null.
     */
    RepeatingTaskHelper taskHelper;
    private final Player pl;
    private final Location MainLoc;
    /**
     * Stored as given; placement in the constructor reads the saved location direction or the
     * opener's facing instead.
     */
    final String direction;
    private Crate crate;
    /**
     * Players who already received the full hologram spawn; sendPackets adds first-time viewers
     * here and removes those who leave range.
     */
    Set<Player> shownToPlayers = new HashSet<>();
    /**
     * Both hold squared block distances once the constructor runs, so they compare directly with
     * distanceSquared without a square root.
     */
    int proximityDistance = 5, howFarShown = 5;
    List<Object> lightningPackets = new ArrayList<>();
    private final INMSHandler handler;
    /**
     * individual limits viewers to the opener; all also lets players inside proximityDistance see
     * the animation.
     */
    boolean individual = false, all = false;
    /**
     * Built once in the constructor; they stay null when the block is not a chest, an ender chest
     * or air.
     */
    Object chestOpenPacket, chestClosePacket;
    /**
     * Flags set by run() or a scheduled task, honoured by the next sendPackets and then reset
     * there.
     */
    boolean timeToOpen = false, timeToClose = false;
    Block block;
    /**
     * Maps permission groups to rewards; holding any one permission of a group removes that
     * group's rewards from the draws.
     */
    HashMap<List<String>, List<Reward>> blacklistedPermissions;
    final Set<Reward> removeItems = new HashSet<>();
    boolean rewardsDontRepeat = false;
    List<Reward> excludeRewards = new ArrayList<>();
    final PacketHologram minion;
    PacketHologram pickaxeGhost = null;
    /**
     * Target angles in degrees: the first set is reached at tick 19 and the second set at tick 25,
     * and tick 33 brings most parts back to 360.
     */
    float headFinalPose = 347;
    float bodyFinalPose = 347;
    float rightArmFinalPose = 206;
    float leftLegFinalPose = 326;
    float rightLegFinalPose = 16;
    float headFinalPose2 = 358;
    float bodyFinalPose2 = 358;
    float rightArmFinalPose2 = 14;
    float leftLegFinalPose2 = 357;
    boolean timeToSpawn = false;
    /**
     * Skull given a fixed texture in the constructor and worn by pickaxeGhost.
     */
    ItemStack headLock = XMaterial.PLAYER_HEAD.parseItem();
    float yaw;
    List<Item> droppedItems = new ArrayList<>();
    final List<Object> clothingPackets = new ArrayList<>();
    /**
     * Skull carrying the opener's skin, worn by the minion.
     */
    ItemStack playerHead = XMaterial.PLAYER_HEAD.parseItem();
    List<Object> entityItems = new ArrayList<>();
    /**
     * For each reward, three packets (spawn, metadata and velocity) go into the first list and one
     * destroy packet into the second, all built at tick 33.
     */
    List<Object> droppedItemsSpawnPackets = new ArrayList<>(), droppedItemsDestroyPackets = new ArrayList<>();
    boolean spawnItems = false;
    /**
     * Unlike the other flags, sendPackets never resets this one, so once it is set the item
     * destroy packets go out on every later call.
     */
    boolean despawnItems = false;
    /**
     * Legacy block data byte sent with the fake chest: 2, 3, 4 or 5 depending on the facing.
     */
    int directionInteger;
    List<Reward> rewards = new ArrayList<>();
    /**
     * Measured in blocks, not squared; getNearbyEntitiesSounds squares it. The value is 8 when the
     * key is missing.
     */
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);
    /**
     * Keys this opening in the crate's reward queue.
     */
    private String uniqueOpeningID;
    /**
     * Union of everyone ever shown, kept even after they drop out of shownToPlayers.
     */
    private Set<Player> shownToPlayersAll = new HashSet<>();

    public MinionAnimation(RepeatingTaskHelper taskHelper, final Block block, final Player pl, final Material material, Crate crate, INMSHandler handler, String direction) {
        this.taskHelper = taskHelper;
        // The ID is read from the helper so that reward queuing in clearRunnable matches this run.
        uniqueOpeningID = this.taskHelper.getUniqueOpeningID();
        this.MainLoc = block.getLocation();
        this.direction = direction;
        this.pl = pl;
        this.handler = handler;
        this.block = block;
        setCrate(crate);
        // The lookup key is built from the world name and the coordinates as doubles, e.g.
        // "world=world,x=10.0,y=64.0,z=-3.0".
        LocationConfigInfo info = MonthlyCrate.getLocationHandler().getLocationInfo("world=" + block.getWorld().getName() + ",x=" + block.getLocation().getX() + ",y=" + block.getLocation().getY() + ",z=" + block.getLocation().getZ());
        String dir;
        // A crate location with no saved info faces the opener's direction.
        if (info == null) {
            dir = MonthlyCrate.getPlayerDirection(pl);
        } else {
            dir = info.getDirection();
        }
        Location minionLocation;
        Location pickLocation;
        // Each facing sets the chest data, the yaw and the offsets of both holograms. For South
        // the minion sits at the block +(-0.15, 1, -0.3) with yaw -90, and the head hologram sits
        // at +(0.5, 0.6, 0).
        if (dir.equalsIgnoreCase("South")) {
            directionInteger = 2;
            yaw = -90f;
            minionLocation = this.MainLoc.clone().add(-0.15, 1, -0.3);
            minionLocation.setYaw(yaw);
            pickLocation = this.MainLoc.clone().add(0.5, 0.6, 0);
        } else if (dir.equalsIgnoreCase("East")) {
            directionInteger = 4;
            yaw = 180f;
            minionLocation = this.MainLoc.clone().add(-0.25, 1, 1.15);
            minionLocation.setYaw(yaw);
            pickLocation = this.MainLoc.clone().add(0, 0.6, 0.5);
        } else if (dir.equalsIgnoreCase("North")) {
            directionInteger = 3;
            yaw = 90f;
            minionLocation = this.MainLoc.clone().add(1.15, 1, 1.3);
            minionLocation.setYaw(yaw);
            pickLocation = this.MainLoc.clone().add(0.5, 0.6, 1);
        } else {
            directionInteger = 5;
            yaw = 0f;
            minionLocation = this.MainLoc.clone().add(1.2, 1, -0.05);
            pickLocation = this.MainLoc.clone().add(1, 0.6, 0.5);
        }
        // Only versions from MC1_19_R3 up to but not including MC1_21_R4 keep the heights above;
        // all other versions lower both holograms by one block.
        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R3) || MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R4)) {
            minionLocation.add(0, -1, 0);
            pickLocation.add(0, -1, 0);
        }
        // "Opener" is treated the same as "Individual".
        individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        all = crate.getVisibilityOption().equalsIgnoreCase("All");
        // Squared, so a setting of 5 becomes 25 and is compared against distanceSquared in
        // getNearbyEntities.
        howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        proximityDistance = crate.getProximity() * crate.getProximity();
        rewardsDontRepeat = crate.getRewardsDontRepeat();
        blacklistedPermissions = crate.getBlacklistedPermissions();
        // Air counts as a chest because run() shows the opener a fake chest there at tick 3.
        if (block.getType() == Material.CHEST || block.getType() == Material.AIR) {
            chestOpenPacket = handler.getOpenChestPacket(block.getLocation(), true);
            chestClosePacket = handler.getOpenChestPacket(block.getLocation(), false);
        } else if (block.getType() == Material.ENDER_CHEST) {
            chestOpenPacket = handler.getOpenEnderChestPacket(block.getLocation(), true);
            chestClosePacket = handler.getOpenEnderChestPacket(block.getLocation(), false);
        }

        minion = new PacketHologram("", minionLocation, handler, true, true);
        headLock.setItemMeta(SkullUtils.applySkin(headLock.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOGFkOTQzZDA2MzM0N2Y5NWFiOWU5ZmE3NTc5MmRhODRlYzY2NWViZDIyYjA1MGJkYmE1MTlmZjdkYTYxZGIifX19"));
        playerHead.setItemMeta(SkullUtils.applySkin(playerHead.getItemMeta(), pl.getUniqueId()));

        // Each group is checked until one held permission matches; the break leaves only the inner
        // loop, so later groups are still checked.
        for (List<String> perms : blacklistedPermissions.keySet()) {
            for (String perm : perms) {
                if (pl.hasPermission(perm)) {
                    removeItems.addAll(blacklistedPermissions.get(perms));
                    break;
                }
            }
        }

        // excludeRewards starts as the blacklist; when rewards must not repeat, it also collects
        // each reward already drawn.
        excludeRewards.clear();
        excludeRewards.addAll(removeItems);

        // The head hologram is turned a quarter turn from the minion, so South gives it yaw -180.
        pickLocation.setYaw(yaw - 90f);
        pickaxeGhost = new PacketHologram("", pickLocation, handler, true, true);
        // Teleport packets are built now so the first sendPackets places both holograms.
        pickaxeGhost.teleport(pickLocation);
        pickaxeGhost.createTeleportPacket();
        minion.teleport(minionLocation);
        minion.createTeleportPacket();
        // Closing timeline: this task fires 14 ticks after construction and schedules two tasks
        // 160 ticks later, 174 ticks in total. The first removes the dropped items and destroys
        // the minion; the second closes the chest, despawns the item packets and runs
        // clearRunnable.
        new BukkitRunnable() {
            @Override
            public void run() {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        timeToClose = true;
                        droppedItems.forEach(item -> item.remove());
                        minion.setTimeToDestroy(true);
                        sendPackets();
                    }
                }.runTaskLater(MonthlyCrate.getInstance(), 160L);
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        timeToClose = true;
                        despawnItems = true;
                        clearRunnable();
                        sendPackets();
                    }
                }.runTaskLater(MonthlyCrate.getInstance(), 160);
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 14L);
        // Backstop that cancels the repeating task 4200 ticks after construction, even if
        // clearRunnable has not cancelled it.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (taskHelper != null) {
                    Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
                }
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 4200);
    }

    /**
     * Each call is one animation tick; the counter is only incremented at the end, so every check
     * within one call sees the same tick.
     */
    public void run() {
        // At tick 3 both holograms become visible and are dressed; if the block is air, the opener
        // gets a fake chest with directionInteger as its data.
        if (taskHelper.getCounter() == 3) {
            minion.setInvisible(false);
            if (block.getType() == Material.AIR)
                pl.sendBlockChange(block.getLocation(), Material.CHEST, (byte) directionInteger);
            minion.createMetadataPacket();
            clothingPackets.add(minion.createAndGetEquipmentPacketHelmet(playerHead));
            clothingPackets.add(minion.createAndGetEquipmentPacketChest(XMaterial.DIAMOND_CHESTPLATE.parseItem()));
            clothingPackets.add(minion.createAndGetEquipmentPacketLegs(XMaterial.DIAMOND_LEGGINGS.parseItem()));
            clothingPackets.add(minion.createAndGetEquipmentPacketBoots(XMaterial.DIAMOND_BOOTS.parseItem()));
            clothingPackets.add(minion.createAndGetEquipmentPacketHand(XMaterial.WOODEN_PICKAXE.parseItem()));
            minion.setEquipmentPacket(clothingPackets);
            minion.setItemInHand(XMaterial.WOODEN_PICKAXE.parseItem());
            pickaxeGhost.createEquipmentPacketHelmet(headLock);
            pickaxeGhost.createMetadataPacket();
        }

        // Phase one runs up to tick 19 and moves each part from 360 (0 for the right leg) toward
        // the first target set; at tick 10 the left leg is 360 + (326 - 360) / 19 * 10 ≈ 342.1.
        if (taskHelper.getCounter() <= 19) {
            // The arm's second angle swings to about -12.6 by tick 8. From tick 9 it follows a
            // ramp from 18 down to 0, which gives about 16.4 at tick 9.
            minion.setRightArmPose(getNextPose(rightArmFinalPose, 1, taskHelper.getCounter(), 19, 360, false), taskHelper.getCounter() <= 8 ? getNextPose(18, 1, taskHelper.getCounter(), 11, 0, true) : getNextPose(0, 8, taskHelper.getCounter(), 19, 18, false), 0);
            minion.setLeftLegPose(getNextPose(leftLegFinalPose, 0, taskHelper.getCounter(), 19, 360, false), 0, 0);
            minion.setRightLegPose(getNextPose(rightLegFinalPose, 0, taskHelper.getCounter(), 19, 0, false), 0, 0);
            minion.setBodyPose(getNextPose(bodyFinalPose, 0, taskHelper.getCounter(), 19, 360, false), 0, 0);
            minion.setHeadPose(getNextPose(headFinalPose, 0, taskHelper.getCounter(), 19, 360, false), 0, 0);
        } else if (taskHelper.getCounter() <= 25) {
            minion.setRightArmPose(getNextPose(rightArmFinalPose2, 17, taskHelper.getCounter(), 25, rightArmFinalPose, true), 0, 0);
            minion.setLeftLegPose(getNextPose(leftLegFinalPose2, 17, taskHelper.getCounter(), 25, leftLegFinalPose, false), 0, 0);
            minion.setRightLegPose(getNextPose(0, 17, taskHelper.getCounter(), 25, rightLegFinalPose, false), 0, 0);
            minion.setBodyPose(getNextPose(bodyFinalPose2, 17, taskHelper.getCounter(), 25, bodyFinalPose, false), 0, 0);
            minion.setHeadPose(getNextPose(headFinalPose2, 17, taskHelper.getCounter(), 25, headFinalPose, false), 0, 0);
        } else if (taskHelper.getCounter() <= 33) {
            minion.setRightArmPose(getNextPose(360, 23, taskHelper.getCounter(), 33, rightArmFinalPose2, false), 0, 0);
            minion.setLeftLegPose(getNextPose(360, 23, taskHelper.getCounter(), 33, leftLegFinalPose2, false), 0, 0);
            minion.setBodyPose(getNextPose(360, 23, taskHelper.getCounter(), 33, bodyFinalPose2, false), 0, 0);
            minion.setHeadPose(getNextPose(360, 23, taskHelper.getCounter(), 33, headFinalPose2, false), 0, 0);
        }
        // At tick 25 the head hologram is destroyed, the minion's hand item becomes a stick, and
        // the chest opens if the block is a chest, an ender chest or air.
        if (taskHelper.getCounter() == 25) {
            pickaxeGhost.setTimeToDestroy(true);
            minion.createEquipmentPacket(new ItemStack(Material.STICK));
            if (block.getType() == Material.CHEST || block.getType() == Material.ENDER_CHEST || block.getType() == Material.AIR) {
                timeToOpen = true;
            }
        }
        // Metadata is rebuilt every tick so the new poses go out in this call's sendPackets.
        if (minion != null)
            minion.createMetadataPacket();

        // Reward drawing and item packet building run in a separate main-thread task, so their
        // spawn packets go out in a later sendPackets.
        if (taskHelper.getCounter() == 33) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Blacklisted rewards are never drawn; with rewardsDontRepeat each draw is
                    // unique until the draw index reaches the pool size.
                    for (int i = 0; i < crate.getSize(); i++) {
                        // The flag is a field, so once the draw index reaches the size of the low
                        // reward pool, the remaining draws allow repeats; size 5 with 3 low
                        // rewards gives 3 unique draws and then 2 that may repeat.
                        if (i >= crate.getLowRewards().size()) {
                            rewardsDontRepeat = false;
                        }
                        // When repeats are allowed, a fresh copy of removeItems is passed so the
                        // draws exclude only blacklisted rewards.
                        Reward reward = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
                        rewards.add(reward);
                        if (rewardsDontRepeat) {
                            excludeRewards.add(reward);
                        }
                    }
                    for (Reward key : rewards) {
                        // Each item entity sits at the centre of the block's top face.
                        Object entityItem = handler.getEntityItem(MainLoc.clone().add(0.5, 1, 0.5), key.getReward(), false, true);
                        entityItems.add(entityItem);
                        droppedItemsSpawnPackets.add(handler.getItemSpawnPacket(entityItem));
                        droppedItemsSpawnPackets.add(handler.getItemMetaDataPacket(entityItem));
                        droppedItemsSpawnPackets.add(handler.getItemVelocityPacket(entityItem));
                        droppedItemsDestroyPackets.add(handler.getItemDestroyPacket(entityItem));
                    }
                    spawnItems = true;
                }
            }.runTask(MonthlyCrate.getInstance());
        }

        // Incrementing before sendPackets means the next call sees the next tick.
        taskHelper.increment();
        sendPackets();
    }

    public Location getMainLoc() {
        return MainLoc;
    }

    public Crate getCrate() {
        return crate;
    }

    public void setCrate(Crate crate) {
        this.crate = crate;
    }

    public void sendPackets() {
        // Viewers are the nearby players plus the online opener; near is a fresh set, so adding
        // the opener leaves no lasting state.
        Set<Player> near = getNearbyEntities();
        if (pl != null && pl.isOnline()) {
            near.add(pl);
        }
        near.forEach(player -> {
            if (player != null && player.isOnline()) {
                // Players already shown get incremental updates, and only they receive item spawn
                // packets, so a player first seen in the same call that spawnItems is set gets no
                // item spawn.
                if (shownToPlayers.contains(player)) {
                    if (spawnItems) {
                        droppedItemsSpawnPackets.forEach(packet -> {
                            handler.sendPacket(player, packet);
                        });
                    }
                    getAllHolograms().forEach(hologram -> {
                        if (hologram.isTimeToDestroy())
                            handler.sendPacket(player, hologram.getDestroyPacket());
                        else {
                            if (timeToSpawn) hologram.sendAllPackets(player, true);
                            else hologram.sendAllPackets(player);
                        }
                    });
                } else {
                    // First-time viewers get the full hologram spawn, or a destroy packet for
                    // holograms already marked for removal, and are then recorded as shown.
                    getAllHolograms().forEach(hologram -> {
                        if (hologram.isTimeToDestroy())
                            handler.sendPacket(player, hologram.getDestroyPacket());
                        else
                            hologram.sendAllPackets(player, true);
                    });
                    shownToPlayers.add(player);
                }

                if (timeToOpen)
                    handler.sendPacket(player, chestOpenPacket);
                if (timeToClose) {
                    handler.sendPacket(player, chestClosePacket);
                    // A fake chest shown on air is replaced by the real block again when the chest
                    // closes.
                    if (block.getType() == Material.AIR) {
                        player.sendBlockChange(MainLoc, block.getType(), block.getData());
                    }
                }

                this.lightningPackets.forEach(packet -> {
                    handler.sendPacket(player, packet);
                });
                this.lightningPackets.clear();

                if (despawnItems) {
                    droppedItemsDestroyPackets.forEach(packet -> {
                        handler.sendPacket(player, packet);
                    });
                }
            }
        });
        // Resetting these after the loop gives every viewer of this call the open, spawn and close
        // packets exactly once.
        if (timeToOpen) {
            timeToOpen = false;
        }
        if (spawnItems) {
            spawnItems = false;
        }
        if (timeToClose) {
            timeToClose = false;
        }
        // The destroy packets are gathered once and shared by all departing viewers.
        List<Object> destroyHolograms = getDestroyPackets();
        List<Player> toRemove = new ArrayList<>();
        shownToPlayers.forEach(player -> {
            if (player != null && player.isOnline()) {
                Player getPlayer = player;
                // A shown player who is outside this call's viewer set loses the fake chest, the
                // holograms and the item entities, and gets the full spawn again on returning.
                if (!near.contains(getPlayer)) {
                    if (block.getType() == Material.AIR) {
                        getPlayer.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                    }
                    destroyHolograms.forEach(hologram -> {
                        handler.sendPacket(getPlayer, hologram);
                    });
                    droppedItemsDestroyPackets.forEach(packet -> {
                        handler.sendPacket(getPlayer, packet);
                    });
                    toRemove.add(player);
                }
            }
        });
        // The union is taken before removal so that departing viewers stay in shownToPlayersAll.
        shownToPlayersAll.addAll(shownToPlayers);
        shownToPlayers.removeAll(toRemove);
    }

    /**
     * Returns whichever holograms exist, the head hologram first; both are set in the constructor.
     */
    public List<PacketHologram> getAllHolograms() {
        List<PacketHologram> list = new ArrayList<>();
        if (pickaxeGhost != null) {
            list.add(pickaxeGhost);
        }
        if (minion != null) {
            list.add(minion);
        }
        return list;
    }

    /**
     * With individual visibility this returns an empty set, and callers add the opener. Otherwise
     * a same-world player is included when their squared distance is below howFarShown and, unless
     * visibility is All, above proximityDistance; with 25 and 9, a player 4 blocks away (16) is
     * included and one 2 blocks away (4) is not.
     */
    public Set<Player> getNearbyEntities() {
        if (individual) return new HashSet<>();
        Set<Player> players = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() == MainLoc.getWorld()) {
                double distance = MainLoc.distanceSquared(player.getLocation());
                if (distance < howFarShown) {
                    if (distance > proximityDistance || all) {
                        players.add(player);
                    }
                }
            }
        }
        return players;
    }

    /**
     * Reaches the same viewers as sendPackets. A non-null effect name takes priority over the
     * particle; data is the effect data or the particle count, and an unknown name makes valueOf
     * throw IllegalArgumentException.
     */
    public void sendParticlesAndEffects(Location loc, String effect, String particle, int data) {
        Set<Player> near = getNearbyEntities();
        if (pl != null && pl.isOnline()) {
            near.add(pl);
        }
        near.forEach(player -> {
            if (player != null && player.isOnline()) {
                if (effect != null)
                    player.playEffect(loc, Effect.valueOf(effect), data);
                else
                    player.spawnParticle(Particle.valueOf(particle), loc, data);
            }
        });
    }

    /**
     * One destroy packet for each existing hologram, in getAllHolograms order.
     */
    public List<Object> getDestroyPackets() {
        List<Object> list = new ArrayList<>();
        getAllHolograms().forEach(hologram -> {
            list.add(hologram.getDestroyPacket());
        });
        return list;
    }

    /**
     * Ends the opening and is called by the second close task at 174 ticks. It first appends this
     * opening's hologram destroy packets to the crate's list for the opener, or creates that list.
     */
    public void clearRunnable() {
        if (crate.getDeletePacketForPlayer().containsKey(pl)) {
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }

        // Reward hand-out and final messages run in a separate main-thread task, keyed by
        // uniqueOpeningID and stamped with the current time.
        new BukkitRunnable() {
            @Override
            public void run() {
                crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, pl, rewards, System.currentTimeMillis(), crate));
                Utils.sendFinalMessages(crate, rewards, pl);
            }
        }.runTask(MonthlyCrate.getInstance());

        if (MonthlyCrate.PlayersOpeningCrate.contains(pl)) {
            MonthlyCrate.PlayersOpeningCrate.remove(pl);
        }
        MonthlyCrate.CratesLocationsWithoutPackets.remove(MainLoc);

        // A missing sound key yields an empty list, so nothing plays. Each non-empty name plays at
        // the crate to players within hearing distance plus the opener; the Optional's get()
        // throws NoSuchElementException for a name that matches no sound.
        for (String temp : MonthlyCrate.sounds.containsKey("Breakout_Animation_Sounds.On_Crate_Disappear") ? MonthlyCrate.sounds.get("Breakout_Animation_Sounds.On_Crate_Disappear") : new ArrayList<String>()) {
            if (temp != null && !temp.isEmpty()) {
                SoundData data = new SoundData(XSound.matchXSound(temp).get(), MonthlyCrate.soundsVolumes.get("Breakout_Animation_Sounds.On_Crate_Disappear_Volume"), MonthlyCrate.soundsVolumes.get("Breakout_Animation_Sounds.On_Crate_Disappear_Pitch"));
                Set<Player> nearbyPlayers = new HashSet<>(getNearbyEntitiesSounds());
                if (pl != null && pl.isOnline()) {
                    nearbyPlayers.add(pl);
                }
                nearbyPlayers.forEach(player -> {
                    data.playTo(player, MainLoc);
                });
            }
        }

        //unhide the public holograms
        if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId()) && crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(MainLoc)) {
            if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {
                crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(MainLoc);
            } else {
                crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
            }
        }

        // Every player still shown goes through the same hidden-hologram check in
        // unhidePublicHolograms.
        shownToPlayers.forEach(player -> unhidePublicHolograms(player));

        // Before MC1_13_R1 player heads use the legacy SKULL material; a head gets its texture
        // resent, and any other block is re-sent to the opener as the real block.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial() : MainLoc.getBlock().getType() == Material.valueOf("SKULL")) {
            handler.sendPlayerHeadTexturePacket(pl, MainLoc);
        } else {
            pl.sendBlockChange(MainLoc, MainLoc.getBlock().getType(), MainLoc.getBlock().getData());
        }

        // With All visibility the real block state is force-updated, with physics, for everyone.
        if (getCrate().getVisibilityOption().equalsIgnoreCase("All")) {
            MainLoc.getBlock().getState().update(true, true);
        }

        MonthlyCrate.GlobalCratesOpening--;
        if (!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC") || crate.getDisplayType().equalsIgnoreCase("MOB"))) {
            crate.getDynamicCratePlaceholder().place(this.MainLoc);
        }
        // The opener's placed-crate count drops by one, except when the stored value is zero.
        if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) != 0) {
            MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId())) - 1);
        }

        // Crate locations are stored offset by (-0.2, 0, 0.7) from the block. Exact equality is
        // tried first; then the first entry in a same-named world within 0.01 blocks is removed,
        // so a tiny floating-point difference still matches.
        Location locationRemove = MainLoc.clone().add(-0.2, 0, 0.7);
        if (!MonthlyCrate.CratesLocations.remove(locationRemove)) {
            for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(locationRemove.getWorld().getName())) {
                    if (MonthlyCrate.CratesLocations.get(i).distance(locationRemove) < 0.01) {
                        MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                        break;
                    }
                }
            }
        }

        // The player data is used without a null check, so the opener's data must already be
        // loaded.
        PlayerData player = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
        player.setOpeningCrate(false, MainLoc);
        crate.removePlayerOpeningCrate(pl, MainLoc);
        // closeCrate is skipped when reroll is enabled.
        if (!crate.isRerollEnabled()) {
            player.closeCrate();
        }

        // From here on, every later sendPackets call sends the item destroy packets.
        despawnItems = true;

        if (crate.getDeletePacketForPlayer().containsKey(pl)) {
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }

        // Stops the repeating animation task, so run() is not called again.
        if (taskHelper != null) {
            Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
        }

    }

    /**
     * If MainLoc was hidden for this viewer, it is added to the viewer's unhide set, or a new set
     * holding it is created. The crate block, or the head texture, is then re-sent to the opener.
     */
    public void unhidePublicHolograms(Player p) {
        if (crate.getHiddenHologramsLocations().containsKey(p.getUniqueId()) && crate.getHiddenHologramsLocations().get(p.getUniqueId()).contains(MainLoc)) {
            // An existing unhide set gets MainLoc added; otherwise a fresh set is created.
            if (crate.getUnhideHologramLocations().containsKey(p.getUniqueId())) {
                crate.getUnhideHologramLocations().get(p.getUniqueId()).add(MainLoc);
            } else {
                crate.getUnhideHologramLocations().put(p.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
            }
        }
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial() : MainLoc.getBlock().getType() == Material.valueOf("SKULL")) {
            handler.sendPlayerHeadTexturePacket(pl, MainLoc);
        } else {
            pl.sendBlockChange(MainLoc, MainLoc.getBlock().getType(), MainLoc.getBlock().getData());
        }
    }

    /**
     * soundHearingDistance is squared to match the squared distance, so a configured 8 means 8
     * blocks.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        // Individual visibility leaves only the opener, whom callers add. There is no proximity or
        // howFarShown check here; the default 8 admits players whose squared distance is under 64.
        if (individual) return new HashSet<>();
        Set<Player> players = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() == MainLoc.getWorld()) {
                double distance = MainLoc.distanceSquared(player.getLocation());
                if (distance < (double) soundHearingDistance * soundHearingDistance)
                    players.add(player);
            }
        }
        return players;
    }

    /**
     * Linear ramp from currentPose: it adds (finalPose - currentPose) / (endTick - startTick) per
     * elapsed tick, or subtracts it when forwards is true, so it lands on finalPose at endTick
     * only when forwards is false. currentTick equal to startTick counts as one tick, and equal
     * start and end ticks give infinity or NaN. For example, getNextPose(16, 0, 5, 19, 0, false)
     * is 16 / 19 * 5 ≈ 4.2.
     */
    float getNextPose(float finalPose, int startTick, int currentTick, int endTick, float currentPose, boolean forwards) {
        float amt = finalPose;
        amt -= currentPose;
        amt /= (endTick - startTick);
        amt *= currentTick == startTick ? 1 : currentTick - startTick;
        return forwards ? currentPose - amt : currentPose + amt;
    }
}

/*
 * Runs a crate-opening animation as a Bukkit task, one step per tick, driven by the counter in the
 * shared RepeatingTaskHelper. Thirteen chest holograms, sent only as packets, rise out of the
 * crate block and fan out in two opposite arcs around a circle in front of it. Some of them become
 * reward holders: they show enchant particles, fly to a ring around the opener and reveal their
 * items under name labels, while the rest swing back and sink. Each call to run moves holograms,
 * and sendPackets then sends spawn, move or destroy packets to the opener and to players picked by
 * getNearbyEntities. At tick 190, clearRunnable queues the rewards, restores the crate block and
 * the shared bookkeeping, and cancels the task.
 */
package me.PM2.AdvancedCrates.animations.split;

import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;
import com.cryptomorin.xseries.advancedcrates.particles.ParticleDisplay;
import com.cryptomorin.xseries.advancedcrates.particles.Particles;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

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
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * run reads taskHelper's counter many times but advances it only once, at the end, so every branch
 * in one tick sees the same value. The instance is used for a single opening: its lists are filled
 * and never reset.
 */
public class SplitAnimation extends BukkitRunnable {
    final String direction;
    private final Player pl;
    private final Location MainLoc;
    private final INMSHandler handler;
    /**
     * Rewards from each blacklisted permission group the opener matches. They are excluded from
     * every random draw.
     */
    final Set<Reward> removeItems = new HashSet<>();
    /**
     * Viewers who already got the first full set of hologram packets. sendPackets uses it to
     * choose between spawning and updating, and removes anyone who leaves range.
     */
    Set<Player> shownToPlayers = new HashSet<>();
    /**
     * Both distances are stored squared once the constructor runs, so the starting values of 5 are
     * replaced.
     */
    int proximityDistance = 5;
    int howFarShown = 5;
    boolean individual = false;
    boolean all = false;
    Block block;
    /**
     * Maps a group of permission nodes to the rewards barred for a holder of any node in that
     * group.
     */
    HashMap<List<String>, List<Reward>> blacklistedPermissions;
    boolean rewardsDontRepeat = false;
    /**
     * Starts as a copy of removeItems. When rewardsDontRepeat is set, each drawn reward is
     * appended so it is excluded from later draws.
     */
    List<Reward> excludeRewards = new ArrayList<>();
    /**
     * Thirteen holograms. Indices 1 to 6 and 7 to 12 orbit in opposite directions, and index 0
     * stays at the start point while they fan out.
     */
    List<PacketHologram> chestHolograms = new ArrayList<>();
    /**
     * The subset of chestHolograms picked at tick 57. Its order sets each reward's slot on the
     * ring around the player and matches textHolograms index for index.
     */
    List<PacketHologram> rewardHolograms = new ArrayList<>();
    Location middleLoc;
    /**
     * Points on a circle of radius 3 around middleLoc. index marks the point nearest the crate
     * block, where both arcs start and end.
     */
    List<Location> locationsAroundMiddle = new ArrayList<>();
    List<Reward> guaranteedRewards = new ArrayList<>();
    /**
     * Centre of each reward hologram's small spin circle. It is set at tick 90 and recomputed
     * every tick from 117 so it follows the player.
     */
    Map<PacketHologram, Location> locToGoAround = new HashMap<>();
    List<PacketHologram> textHolograms = new ArrayList<>();
    /**
     * Set at tick 103 and cleared by the next sendPackets, so new text labels are sent as spawns
     * exactly once.
     */
    boolean timeToSpawn = false;
    /**
     * Measured in blocks and compared squared in getNearbyEntitiesSounds. With the default of 8,
     * the limit is 64.
     */
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);

    RepeatingTaskHelper taskHelper;
    int index;
    /**
     * Capped at 12 so that at least one of the 13 chest holograms is left without a reward.
     */
    int size = 0;
    private Crate crate;
    private String uniqueOpeningID;
    /**
     * Gathers every viewer ever shown the animation. It is only written to, never read.
     */
    private Set<Player> shownToPlayersAll = new HashSet<>();

    public SplitAnimation(RepeatingTaskHelper taskHelper, Block block, Player pl, Material material, Crate crate, INMSHandler handler, String direction) {
        this.taskHelper = taskHelper;
        // Read here because clearRunnable keys the reward queue with this ID.
        this.uniqueOpeningID = this.taskHelper.getUniqueOpeningID();
        this.MainLoc = block.getLocation();
        this.direction = direction;
        this.pl = pl;
        this.handler = handler;
        this.block = block;
        setCrate(crate);
        size = crate.getSize();
        if (size > 12) size = 12;
        guaranteedRewards.addAll(crate.getGuaranteedRewards());
        // Looks up saved settings under a key built from the world name and the block coordinates.
        // When an entry exists, its direction replaces the parameter for placing the circle only:
        // the direction field has already stored the passed value.
        LocationConfigInfo cratesLocationInfo = MonthlyCrate.getLocationHandler().getLocationInfo("world=" + block.getWorld().getName() + ",x=" +
                block.getLocation().getX() + ",y=" + block.getLocation().getY() + ",z=" + block.getLocation().getZ());
        if (cratesLocationInfo != null) {
            direction = cratesLocationInfo.getDirection();
        }
        // Each offset puts the circle centre 3 blocks from the block centre, the same as the
        // radius, so the circle passes through the block. Example for South: the block centre is
        // at z+0.5 and the circle centre at z-2.5.
        if (direction.equalsIgnoreCase("South")) {
            middleLoc = MainLoc.clone().add(0.5, 0, -2.5);
        } else if (direction.equalsIgnoreCase("East")) {
            middleLoc = MainLoc.clone().add(-2.5, 0, 0.5);
        } else if (direction.equalsIgnoreCase("North")) {
            middleLoc = MainLoc.clone().add(0.5, 0, 3.5);
        } else middleLoc = MainLoc.clone().add(3.5, 0, 0.5);
        locationsAroundMiddle = Utils.getAllLocationsAroundCircle(middleLoc, 3);
        // Starts 1.35 below the block centre, which equals the 16 rises of 0.084375 made in ticks
        // 1 to 16. The chests therefore end up level with the block.
        Location chestLocation = new Location(MainLoc.getWorld(), MainLoc.getX() + 0.5, MainLoc.getY() - 1.35, MainLoc.getZ() + 0.5);
        // Turns the start point to face the circle centre, so the chests look outward along their
        // path.
        chestLocation.setDirection(middleLoc.toVector().clone().subtract(chestLocation.toVector()));
        // All 13 chests share one start location and wear a chest item as a helmet until tick 83.
        for (short i = 0; i < 13; i++) {
            chestHolograms.add(new PacketHologram("", chestLocation, chestLocation.getY(), handler));
            chestHolograms.get(i).createEquipmentPacketHelmet(new ItemStack(Material.CHEST));
            chestHolograms.get(i).teleport(chestLocation);
            chestHolograms.get(i).createTeleportPacket();
        }
        // A linear scan for the circle point with the smallest squared distance to the block
        // centre. On ties the earliest point wins.
        Location closest = locationsAroundMiddle.get(0);
        double closestDistance = closest.distanceSquared(MainLoc.clone().add(0.5, 0, 0.5));
        for (Location loc : locationsAroundMiddle) {
            if (loc.distanceSquared(MainLoc.clone().add(0.5, 0, 0.5)) < closestDistance) {
                closest = loc;
                closestDistance = loc.distanceSquared(MainLoc.clone().add(0.5, 0, 0.5));
            }
        }
        index = locationsAroundMiddle.indexOf(closest);
        // Individual and Opener both make getNearbyEntities return an empty set, so only the
        // opener sees the packets. All ignores the proximity limit.
        individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        all = crate.getVisibilityOption().equalsIgnoreCase("All");
        // The values are squared so they can be compared directly with distanceSquared without a
        // square root.
        howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        proximityDistance = crate.getProximity() * crate.getProximity();
        this.rewardsDontRepeat = crate.getRewardsDontRepeat();
        this.blacklistedPermissions = crate.getBlacklistedPermissions();
        // The break leaves a group once the player holds any of its nodes, so each group's rewards
        // are added at most once. Later groups are still checked.
        for (List<String> s : blacklistedPermissions.keySet()) {
            for (String perm : s) {
                if (pl.hasPermission(perm)) {
                    removeItems.addAll(blacklistedPermissions.get(s));
                    break;
                }
            }
        }
        excludeRewards.clear();
        excludeRewards.addAll(removeItems);
        // Safety stop for the animation task
        new BukkitRunnable() {
            @Override
            public void run() {
                // Fires 4200 ticks after construction (3 × 20 × 70), which is 210 seconds at the
                // server's 20 ticks per second. It cancels the task whatever state it is in.
                if (SplitAnimation.this.taskHelper != null) Bukkit.getScheduler().cancelTask(SplitAnimation.this.taskHelper.getTaskID());
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 3 * 20 * 70);
    }

    @Override
    public void run() {
        // Tick 0 moves nothing, only increments and sends. Ticks 1 to 16 raise all chests
        // together.
        if (taskHelper.getCounter() > 0 && taskHelper.getCounter() < 17) {
            chestHolograms.forEach(hologram -> {
                hologram.teleport(hologram.getLocation().clone().add(0, 0.084375, 0));
                hologram.createTeleportPacket();
            });
        } else if (taskHelper.getCounter() >= 17 && taskHelper.getCounter() < 57) {
            // The start index grows by one about every 6.65 ticks, so lower chests stop one by one
            // and stay where they are. Tick 17 gives 1, tick 23 gives 2, tick 55 gives 6, and at
            // tick 56 the loop is empty.
            for (int k = (int) (1 + ((taskHelper.getCounter() - 16) / 6.65)); k < 7; k++) {
                // Moves forward about 4.6 circle points per tick from index. Tick 17 gives
                // index+5. A single wrap is applied, so an offset must stay within one lap of the
                // point list.
                int o = ((index + (int) Math.ceil(4.6 * (taskHelper.getCounter() - 16))));
                if (o >= locationsAroundMiddle.size()) o -= locationsAroundMiddle.size();
                else if (o < 0) o += locationsAroundMiddle.size();
                chestHolograms.get(k).teleport(locationsAroundMiddle.get(o));
                chestHolograms.get(k).createTeleportPacket();
            }
            // The mirror group walks backward from index. Tick 17 gives index + size − 6, which
            // wraps to index − 6.
            for (int k = (int) (7 + ((taskHelper.getCounter() - 16) / 6.65)); k < 13; k++) {
                int o = ((index + (int) ((locationsAroundMiddle.size() - 1) - (Math.ceil(4.6 * (taskHelper.getCounter() - 16))))));
                if (o >= locationsAroundMiddle.size()) o -= locationsAroundMiddle.size();
                else if (o < 0) o += locationsAroundMiddle.size();
                chestHolograms.get(k).teleport(locationsAroundMiddle.get(o));
                chestHolograms.get(k).createTeleportPacket();
            }
        } else if (taskHelper.getCounter() >= 57 && taskHelper.getCounter() < 77) {
            // Runs once. It draws size rewards and attaches each one to a distinct chest that does
            // not yet carry a reward.
            if (taskHelper.getCounter() == 57) {
                // Remembers where chest 12, the last in the second group, ended up. Positions are
                // compared through the Location string form.
                String chestToRenameString = chestHolograms.get(12).getLocation().toString();
                for (int h = 0; h < size; h++) {
                    Reward reward = null;
                    // Guaranteed rewards are used first, picked at random and removed, so each is
                    // given at most once.
                    if (!guaranteedRewards.isEmpty()) {
                        reward = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                        guaranteedRewards.remove(reward);
                    } else {
                        // Without the no-repeat option, only blacklisted rewards are excluded,
                        // passed as a fresh copy so the draw cannot change removeItems.
                        reward = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
                    }
                    if (rewardsDontRepeat) excludeRewards.add(reward);
                    // Candidates are the chest holograms not yet holding a reward. When only one
                    // is left, it is taken directly.
                    List<PacketHologram> temp = new ArrayList<>(chestHolograms);
                    temp.removeAll(rewardHolograms);
                    PacketHologram hologram = temp.get((temp.size() > 1 ? (ThreadLocalRandom.current().nextInt(0, temp.size() - 1))
                            : 0));
                    // If the chosen chest stands where chest 12 stands, one of the last two chests
                    // is marked for destruction, avoiding the one just chosen. Nulling the string
                    // limits this to the first match.
                    if (chestToRenameString != null && hologram.getLocation().toString().equalsIgnoreCase(chestToRenameString)) {
                        if (chestHolograms.indexOf(hologram) == chestHolograms.size() - 1) {
                            chestHolograms.get(chestHolograms.size() - 2).setTimeToDestroy(true);
                        } else {
                            chestHolograms.get(chestHolograms.size() - 1).setTimeToDestroy(true);
                        }
                        chestToRenameString = null;
                    }
                    rewardHolograms.add(hologram);
                    hologram.setReward(reward);
                }
            }
            //57 - 77
            if (taskHelper.getCounter() >= 70 && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) {
                for (PacketHologram hologram : rewardHolograms) {
                    // The particle ring drops 0.1 per tick above each reward chest: 2.7 at tick 70
                    // and 2.1 at tick 76. The particle name differs between server versions.
                    ParticleDisplay display = ParticleDisplay.simple(hologram.getLocation().clone().add(0, (4 - (taskHelper.getCounter() - 57.0) / 10), 0),
                            MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3) ? Particle.valueOf("ENCHANTMENT_TABLE") : Particle.valueOf("ENCHANT"));
                    Set<Player> nearby = getNearbyEntities();
                    if (!nearby.isEmpty()) {
                        Particles.circle(0.8, 50,
                                display.onlyVisibleTo(new ArrayList<>(nearby)));
                    }
                }
            }
        } else if (taskHelper.getCounter() >= 77 && taskHelper.getCounter() < 117) {
            // Continues the descending rings until tick 89. At tick 83 it swaps the chest helmet
            // for the reward's pose.
            if (taskHelper.getCounter() < 90) {
                for (PacketHologram hologram : rewardHolograms) {
                    if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1))
                        Particles.circle(0.8, 50, ParticleDisplay.simple(hologram.getLocation().clone().add(0, (4 - (taskHelper.getCounter() - 57.0) / 10), 0),
                                MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3) ? Particle.valueOf("ENCHANTMENT_TABLE") : Particle.valueOf("ENCHANT")).onlyVisibleTo(new ArrayList<>(getNearbyEntities())));
                    if (taskHelper.getCounter() == 83) {
                        hologram.createEquipmentPacketHelmet(new ItemStack(Material.AIR));
                        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) sendParticlesAndEffects(hologram.getLocation(), "SMOKE", null, 10);
                        // Tools get a stick on the head and one arm pose, other items another
                        // pose, and anything else a third. Whatever is on the head later lowers
                        // the ring slot by 0.54 and raises the label.
                        if (Utils.checkIfContainsTools(hologram.getReward().getReward().getType())) {
                            hologram.setRightArmPose(260, 315, 0);
                            hologram.setItemOnHead(new ItemStack(Material.STICK));
                        } else if (Utils.checkIfContainsItems(hologram.getReward().getReward().getType())) {
                            hologram.setRightArmPose(275, 320, 0);
                        } else if (hologram.getReward().getReward() != null) {
                            hologram.setRightArmPose(350, 325, 345);
                        }
                    }
                }
            }
            if (taskHelper.getCounter() == 90) {
                for (PacketHologram hologram : rewardHolograms) {
                    // Spreads the reward chests evenly on a 2.3-block ring around the opener's
                    // current position. The slot comes from each chest's index in rewardHolograms.
                    locToGoAround.put(hologram, Utils.getLocationAroundCircle(pl.getLocation().clone().add(0, hologram.getItemOnHead() != null ? -0.54 : 0, 0), 2.3f, 0, rewardHolograms.size(), rewardHolograms.indexOf(hologram)));
                    hologram.createMetadataPacket();
                    hologram.teleport(locToGoAround.get(hologram));
                    hologram.createTeleportPacket();
                }
            }
            // Rings over the new spots, falling from 3.4 at tick 86 to 0.9 at tick 111.
            if (taskHelper.getCounter() >= 86 && taskHelper.getCounter() < 112 && MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) {
                for (Location loc : locToGoAround.values()) Particles.circle(0.8, 50, ParticleDisplay.simple(loc.clone().add(0, (4.3 - (taskHelper.getCounter() - 77.0) / 10), 0),
                        MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3) ? Particle.valueOf("ENCHANTMENT_TABLE") : Particle.valueOf("ENCHANT")).onlyVisibleTo(new ArrayList<>(getNearbyEntities())));
            }
            if (taskHelper.getCounter() >= 103) {
                for (PacketHologram hologram : rewardHolograms) {
                    // From tick 103, each reward chest spins on a 0.4355-block circle around its
                    // ring slot, with the angle growing by 0.4352 per tick.
                    hologram.teleport(Utils.getLocationAroundCircle(locToGoAround.get(hologram), 0.4355f, 0.2176 * taskHelper.getCounter() * 2, 1, 0));
                    hologram.createTeleportPacket();
                }
                // The reward item replaces the empty head. A text label is placed 1.6 above the
                // slot, or 2.14 when a stick is worn.
                if (taskHelper.getCounter() == 103) {
                    for (PacketHologram hologram : rewardHolograms) {
                        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) sendParticlesAndEffects(hologram.getLocation(), "SMOKE", null, 10);
                        hologram.createEquipmentPacket(hologram.getReward().getReward());
                        textHolograms.add(new PacketHologram(hologram.getReward().getItemBuilder().getDisplayName(),
                                locToGoAround.get(hologram),
                                locToGoAround.get(hologram).getY() + (hologram.getItemOnHead() != null ? 2.14 : 1.6), handler));
                    }
                    timeToSpawn = true;
                }
            }
            // The chests that did not get rewards swing back: chest 6 and chest 12 first. From
            // tick 82, one more joins about every 6.65 ticks, and reward chests are skipped.
            for (int k = (int) (6 - (taskHelper.getCounter() <= 81 ? 0 : (taskHelper.getCounter() - 81.5) / 6.65)); k < 7; k++) {
                if (rewardHolograms.contains(chestHolograms.get(k))) continue;
                // The backward offset is clamped at 0, so once the arc has run out each chest
                // parks at index, next to the block.
                int o = ((index + ((int) ((locationsAroundMiddle.size() - 1) - (Math.ceil(4.6 * (taskHelper.getCounter() - 36)))) < 0 ?
                        0 : (int) ((locationsAroundMiddle.size() - 1) - (Math.ceil(4.6 * (taskHelper.getCounter() - 36)))))));
                if (o >= locationsAroundMiddle.size()) o -= locationsAroundMiddle.size();
                else if (o < 0) o += locationsAroundMiddle.size();
                chestHolograms.get(k).teleport(locationsAroundMiddle.get(o));
                chestHolograms.get(k).createTeleportPacket();
            }
            for (int k = (int) (12 - (taskHelper.getCounter() <= 81 ? 0 : (taskHelper.getCounter() - 81.5) / 6.65)); k < 13; k++) {
                if (rewardHolograms.contains(chestHolograms.get(k))) continue;
                // The forward offset is reset to 0 once it passes 360. For example, tick 115 gives
                // ceil(363.4) = 364, so the chest parks at index.
                int o = ((index + ((int) (Math.ceil(4.6 * (taskHelper.getCounter() - 36)) > 360 ? 0 : ((Math.ceil(4.6 * (taskHelper.getCounter() - 36))))))));
                if (o >= locationsAroundMiddle.size()) o -= locationsAroundMiddle.size();
                else if (o < 0) o += locationsAroundMiddle.size();
                chestHolograms.get(k).teleport(locationsAroundMiddle.get(o));
                chestHolograms.get(k).createTeleportPacket();
            }
        } else if (taskHelper.getCounter() >= 117 && taskHelper.getCounter() < 133) {
            // Ticks 117 to 132 sink the non-reward chests 16 × 0.084375 = 1.35, undoing the rise
            // at the start.
            chestHolograms.forEach(hologram -> {
                if (rewardHolograms.contains(hologram)) return;
                hologram.teleport(hologram.getLocation().clone().add(0, -0.084375, 0));
                hologram.createTeleportPacket();
            });
        }
        //117 - 146
        if (taskHelper.getCounter() >= 117 && taskHelper.getCounter() < 146) {
            // This block is not chained to the one above, so it runs in the same ticks as the
            // sinking. The ring centre follows the player and turns by 0.1 per tick.
            for (PacketHologram hologram : rewardHolograms) {
                locToGoAround.put(hologram, Utils.getLocationAroundCircle(pl.getLocation().clone().add(0, hologram.getItemOnHead() != null ? -0.54 : 0, 0), 2.3f, 0.1 * (taskHelper.getCounter() - 117), rewardHolograms.size(), rewardHolograms.indexOf(hologram)));
                hologram.teleport(Utils.getLocationAroundCircle(locToGoAround.get(hologram), 0.4355f, 0.2176 * (taskHelper.getCounter() - 117) * 2, 1, 0));
                hologram.createTeleportPacket();
                // Each label is found by the same index as its reward chest, which relies on both
                // lists being built in the same order.
                textHolograms.get(rewardHolograms.indexOf(hologram)).teleport(locToGoAround.get(hologram).clone().add(0, hologram.getItemOnHead() != null ? 2.14 : 1.6, 0));
                textHolograms.get(rewardHolograms.indexOf(hologram)).createTeleportPacket();
            }
        }
        //146 - 190
        if (taskHelper.getCounter() >= 146 && taskHelper.getCounter() < 190) {
            // Same movement as ticks 117 to 145, continued until the end.
            for (PacketHologram hologram : rewardHolograms) {
                locToGoAround.put(hologram, Utils.getLocationAroundCircle(pl.getLocation().clone().add(0, hologram.getItemOnHead() != null ? -0.54 : 0, 0), 2.3f, 0.1 * (taskHelper.getCounter() - 117), rewardHolograms.size(), rewardHolograms.indexOf(hologram)));
                hologram.teleport(Utils.getLocationAroundCircle(locToGoAround.get(hologram), 0.4355f, 0.2176 * (taskHelper.getCounter() - 117) * 2, 1, 0));
                hologram.createTeleportPacket();
                textHolograms.get(rewardHolograms.indexOf(hologram)).teleport(locToGoAround.get(hologram).clone().add(0, hologram.getItemOnHead() != null ? 2.14 : 1.6, 0));
                textHolograms.get(rewardHolograms.indexOf(hologram)).createTeleportPacket();
            }
        } else if (taskHelper.getCounter() == 190) {
            rewardHolograms.forEach(hologram -> {
                hologram.getReward();
            });
            // Marks every hologram for destruction so the last sendPackets sends destroy packets.
            // The method returns before incrementing, so this branch runs once.
            textHolograms.forEach(hologram -> hologram.setTimeToDestroy(true));
            chestHolograms.forEach(hologram -> hologram.setTimeToDestroy(true));
            sendPackets();
            clearRunnable();
            return;
        }
        // Incrementing before sending means the packets built in this tick are sent while the
        // counter already reads the next value.
        taskHelper.increment();
        sendPackets();
    }

    public Location getMainLoc() {
        return MainLoc;
    }

    public void clearRunnable() {
        // Stores the destroy packets per player in the crate, appending when an entry exists. The
        // same is done again just before the task is cancelled.
        if (crate.getDeletePacketForPlayer().containsKey(pl)) {
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }
        new BukkitRunnable() {
            @Override
            public void run() {
                ArrayList<Reward> rewards = new ArrayList<>();
                rewardHolograms.forEach(hologram -> rewards.add(hologram.getReward()));
                crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, pl, rewards, System.currentTimeMillis(), crate));
                Utils.sendFinalMessages(crate, rewards, pl);
            }
        }.runTask(MonthlyCrate.getInstance());
        if (MonthlyCrate.PlayersOpeningCrate.contains(pl)) MonthlyCrate.PlayersOpeningCrate.remove(pl);
        MonthlyCrate.CratesLocationsWithoutPackets.remove(MainLoc);
        // A missing sound list plays nothing, and empty names are skipped. An unknown name makes
        // the Optional's get() throw.
        List<String> soundNames = MonthlyCrate.sounds.containsKey("Quick_Animation_Sounds.On_Crate_Disappear") ? MonthlyCrate.sounds.get("Quick_Animation_Sounds.On_Crate_Disappear") : new ArrayList<>();
        for (String soundName : soundNames) {
            if (soundName == null || soundName.isEmpty()) continue;
            SoundData soundData = new SoundData(XSound.matchXSound(soundName).get(),
                    MonthlyCrate.soundsVolumes.get("Quick_Animation_Sounds.On_Crate_Disappear_Volume"),
                    MonthlyCrate.soundsVolumes.get("Quick_Animation_Sounds.On_Crate_Disappear_Pitch"));
            Set<Player> nearbyEntities = new HashSet<>(getNearbyEntitiesSounds());
            if (pl != null && pl.isOnline()) nearbyEntities.add(pl);
            nearbyEntities.forEach(pl -> soundData.playTo(pl, MainLoc));
        }
        // If the opener had the crate's hologram hidden at this spot, the spot is queued to be
        // shown again, and the entry is created on first use.
        if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId()) && crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(MainLoc)) {
            if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {
                crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(MainLoc);
            } else {
                crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
            }
        }
        shownToPlayers.forEach(player -> {
            unhidePublicHolograms(player);
        });
        // Restores the opener's view of the crate block: head blocks by a texture packet, a mapped
        // entity by its show packet, and anything else by a block change.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
                : MainLoc.getBlock().getType() == Material.valueOf("SKULL")) {
            handler.sendPlayerHeadTexturePacket(pl, MainLoc);
        } else {
            if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString()))
                pl.sendBlockChange(block.getLocation(), block.getType(), block.getData());
            else crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(pl);
        }
        --MonthlyCrate.GlobalCratesOpening;
        // NPC and MOB display types get their placeholder placed again at the crate.
        if (!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC") || crate.getDisplayType().equalsIgnoreCase("MOB")))
            crate.getDynamicCratePlaceholder().place(MainLoc);
        // Decrements the player's placed-crate count only when it is above zero, so the count
        // never goes negative.
        if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) != 0)
            MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
        // The crate's hologram location is the block corner plus (-0.2, 0, 0.7). When exact
        // equality misses, the first entry in the same world within 0.01 blocks is removed
        // instead.
        Location hologramLocation = (MainLoc.clone()).add(-(0.4 / 2), 0.0, 0.7);
        if (!MonthlyCrate.CratesLocations.remove(hologramLocation)) {
            for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++)
                if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(hologramLocation.getWorld().getName()) && MonthlyCrate.CratesLocations.get(i).distance(hologramLocation) < 0.01) {
                    MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                    break;
                }
        }
        PlayerData data = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
        data.setOpeningCrate(false, MainLoc);
        crate.removePlayerOpeningCrate(pl, MainLoc);
        // The opening is closed only when reroll is disabled.
        if (!crate.isRerollEnabled()) data.closeCrate();
        if (crate.getDeletePacketForPlayer().containsKey(pl)) {
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }
        // Stops the repeating task that drives run. The safety runnable makes the same call later.
        if (taskHelper != null) Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
    }

    /**
     * The block restore inside this method targets the given player.
     */
    public void unhidePublicHolograms(Player player) {
        // Performs the same hologram-unhide and block-restore steps as clearRunnable, but for any
        // given viewer.
        if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId()) && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(MainLoc)) {
            if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                crate.getUnhideHologramLocations().get(player.getUniqueId()).add(MainLoc);
            } else {
                crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
            }
        }
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
                : MainLoc.getBlock().getType() == Material.valueOf("SKULL")) {
            handler.sendPlayerHeadTexturePacket(player, MainLoc);
        } else {
            if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString()))
                player.sendBlockChange(block.getLocation(), block.getType(), block.getData());
            else crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(player);
        }
    }

    public Set<Player> getNearbyEntitiesSounds() {
        // In Individual or Opener mode nobody else hears the sounds. clearRunnable still adds the
        // opener.
        if (individual) return new HashSet<>();
        Set<Player> nearby = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() == MainLoc.getWorld()) {
                // Only players in the same world within soundHearingDistance blocks are kept,
                // compared squared.
                if (MainLoc.distanceSquared(player.getLocation()) < (double) soundHearingDistance * soundHearingDistance) {
                    nearby.add(player);
                }
            }
        }
        return nearby;
    }

    public Crate getCrate() {
        return crate;
    }

    public void setCrate(Crate crate) {
        this.crate = crate;
    }

    public void sendPackets() {
        Set<Player> nearbyEntities = getNearbyEntities();
        // Covers visibility modes where getNearbyEntities returns an empty set, so the opener
        // always gets the packets.
        if (pl != null && pl.isOnline()) nearbyEntities.add(pl);
        nearbyEntities.forEach(pl -> {
            if (pl == null || !pl.isOnline()) return;
            // Viewers already shown get the one-argument update. New viewers get the two-argument
            // form with true, as do labels in the tick they are created. Holograms marked for
            // destruction get only their destroy packet.
            if (shownToPlayers.contains(pl)) {
                getAllHolograms().forEach(f -> {
                    if (timeToSpawn && textHolograms.contains(f)) {
                        f.sendAllPackets(pl, true);
                    } else if (f.isTimeToDestroy()) {
                        handler.sendPacket(pl, f.getDestroyPacket());
                    } else f.sendAllPackets(pl);
                });
            } else {
                getAllHolograms().forEach(f -> {
                    if (timeToSpawn && textHolograms.contains(f)) {
                        f.sendAllPackets(pl, true);
                    } else if (f.isTimeToDestroy()) {
                        handler.sendPacket(pl, f.getDestroyPacket());
                    } else f.sendAllPackets(pl, true);
                });
                shownToPlayers.add(pl);
            }
        });
        // Cleared after one pass so the labels are sent as new only in the tick after 103.
        if (timeToSpawn) timeToSpawn = false;
        List<Object> destroyPackets = getDestroyPackets();
        List<Player> toRemove = new ArrayList<>();
        // Viewers no longer in range get every hologram destroyed. If the crate block reads as air
        // or barrier, their view of it is restored too.
        shownToPlayers.forEach(pl -> {
            if (pl == null || !pl.isOnline()) return;
            if (!nearbyEntities.contains(pl)) {
                if (block.getType() == Material.AIR || block.getType() == XMaterial.BARRIER.parseMaterial()) {
                    if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString()))
                        pl.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                    else crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(pl);
                }
                destroyPackets.forEach(o -> handler.sendPacket(pl, o));
                toRemove.add(pl);
            }
        });
        // Removal happens after the loop so the set is not changed while it is being iterated.
        shownToPlayersAll.addAll(shownToPlayers);
        shownToPlayers.removeAll(toRemove);
    }

    /**
     * Chests come before labels. The result is rebuilt on every call, so changing it does not
     * affect the stored lists.
     */
    public List<PacketHologram> getAllHolograms() {
        List<PacketHologram> holograms = new ArrayList<>();
        holograms.addAll(chestHolograms);
        holograms.addAll(textHolograms);
        return holograms;
    }

    public Set<Player> getNearbyEntities() {
        // An empty set tells callers to use the opener only.
        if (individual) return new HashSet<>();
        Set<Player> nearby = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() == MainLoc.getWorld()) {
                double distance = MainLoc.distanceSquared(player.getLocation());
                // A player is kept if within the shown radius and beyond the proximity radius, or
                // within the shown radius alone in All mode. For example, with shown 20 and
                // proximity 3, the limits are 400 and 9, so a player 2 blocks away (4) is left out
                // unless All is set.
                if (distance < howFarShown) {
                    if (distance > proximityDistance || all) nearby.add(player);
                }
            }
        }
        // The opener is always added, even inside the proximity radius.
        nearby.add(pl);
        return nearby;
    }

    /**
     * Uses the effect name when it is non-null and falls back to the particle name otherwise. Both
     * are resolved with valueOf, so an unknown name throws.
     */
    public void sendParticlesAndEffects(Location loc, String effectString, String particleString, int data) {
        Set<Player> nearbyEntities = getNearbyEntities();
        if (pl != null && pl.isOnline()) nearbyEntities.add(pl);
        nearbyEntities.forEach(pl -> {
            if (pl != null && pl.isOnline()) {
                if (effectString != null) pl.playEffect(loc, Effect.valueOf(effectString), data);
                else pl.spawnParticle(Particle.valueOf(particleString), loc, data);
            }
        });
    }

    /**
     * One destroy packet per chest and label, in the order of getAllHolograms.
     */
    public List<Object> getDestroyPackets() {
        List<Object> packets = new ArrayList<>();
        getAllHolograms().forEach(hologram -> packets.add(hologram.getDestroyPacket()));
        return packets;
    }
}

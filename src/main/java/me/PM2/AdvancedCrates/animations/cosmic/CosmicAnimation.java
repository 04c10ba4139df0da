/*
 * Runs one cosmic crate opening as a repeating task. Each run advances the counter in taskHelper,
 * circles a giant entity below the crate, and at fixed counter values picks a reward and starts a
 * CosmicAnimationEnd task for it. Teleport and destroy packets built during a tick collect in the
 * packets list, and sendPackets delivers them in asynchronous batches to the players the crate's
 * visibility option allows. After the last reward it schedules the final messages and a cleanup
 * that restores the crate block, updates the shared opening bookkeeping and calls clear to remove
 * the giant and the reward holograms.
 */
package me.PM2.AdvancedCrates.animations.cosmic;

import static me.PM2.AdvancedCrates.MonthlyCrate.CratesLocations;
import static me.PM2.AdvancedCrates.MonthlyCrate.CratesLocationsWithoutPackets;
import static me.PM2.AdvancedCrates.MonthlyCrate.GlobalCratesOpening;
import static me.PM2.AdvancedCrates.MonthlyCrate.PlayersOpeningCrate;
import static me.PM2.AdvancedCrates.MonthlyCrate.PlayersPlacedCrates;
import static me.PM2.AdvancedCrates.MonthlyCrate.getInstance;
import static me.PM2.AdvancedCrates.MonthlyCrate.sounds;
import static me.PM2.AdvancedCrates.MonthlyCrate.soundsVolumes;
import static me.PM2.AdvancedCrates.MonthlyCrate.team;
import static me.PM2.AdvancedCrates.utils.Utils.sendFinalMessages;

import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import me.PM2.AdvancedCrates.ArmorStands;
import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Scheduled as a repeating task whose ID is stored in taskHelper; taskHelper's counter is the only
 * clock, and every phase below is keyed to multiples of 35 counter steps per reward.
 */
public class CosmicAnimation extends BukkitRunnable {

    final RepeatingTaskHelper taskHelper;
    String crateName;
    Player pl;
    /**
     * Handle passed to the packet handler to build the giant's equipment and destroy packets.
     */
    Object zombie;
    float radPerSec;
    int prizeSize = 0;
    double AnimationLenght;
    final World world;
    final Location targetLocation;
    Location removeLoc;
    List<Location> spawnLocations = new ArrayList<>();
    List<RepeatingTaskHelper> cosmicEndingTasks = new ArrayList<>();
    Set<Listener> chunksLoad;
    final Set<Reward> removeItems = new HashSet<>();
    List<PacketHologram> rewardStands;
    List<ArmorStands> rewardStandsReal;
    /**
     * Angle offset recorded at counter 35 * prizeSize + 130 and added to the angle on later ticks.
     */
    float howMuchTooUpfront = 0;
    /**
     * Grows by 1.5 on each tick of the final phase, so the giant's angle advances faster on every
     * tick there.
     */
    double slowIncrease = 1.5;
    Crate crate;
    /**
     * Keys are permission groups; a player holding any permission in a group has that group's
     * rewards excluded from the low-tier draw.
     */
    final HashMap<List<String>, List<Reward>> blacklistedPermissions;
    final List<Reward> removeItemsHigh = new ArrayList<>();
    final HashMap<List<String>, List<Reward>> blacklistedPermissionsHigh;
    boolean rewardsDontRepeat = false;
    List<Reward> excludeRewards = new ArrayList<>();
    INMSHandler handler;
    List<Object> packets = new ArrayList<>();
    LivingEntity giantLivingEntity;
    /**
     * The constructor replaces this value with the square of MonthlyCrate.howFarShownPackets so it
     * can be compared against squared distances.
     */
    int howFarShown = (MonthlyCrate.howFarShownPackets ^ 2);
    int proximityDistance = 7;
    /**
     * Backed by a ConcurrentHashMap because processPlayer adds to it from asynchronous batch tasks
     * while the main thread reads and removes from it.
     */
    Set<Player> shownToPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    List<Object> giantSpawnPackets = new ArrayList<>();
    Object giantNoItemEquipPacket;
    Object giantDestroyPacket;
    /**
     * Copied from the crate so rewards can be removed as they are drawn without changing the
     * crate's own list.
     */
    List<Reward> guaranteedRewards = new ArrayList<>();
    Location blockPlacedLocation;
    boolean individual = false;
    boolean all = false;
    List<Reward> wonPrizes = new ArrayList<>();
    /**
     * Toggled by sendPackets so that only every second call actually sends anything.
     */
    boolean timeToSkip = false;
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);
    boolean playPackets;
    /**
     * Every player ever shown the animation; unlike shownToPlayers nothing removes from it, so
     * clear can queue destroy packets for players who have since left range.
     */
    private Set<Player> shownToPlayersAll = new HashSet<>();
    /**
     * Toggled each tick of the final phase so a giant teleport packet is queued only every other
     * tick.
     */
    private boolean skip = true;

    public CosmicAnimation(RepeatingTaskHelper taskHelper, Location targetLocation, String crateName, Player pl, Location removeLoc, Set<Listener> chunksLoad, Object zombie, LivingEntity giantLivingEntity, Crate crate, INMSHandler handler, List<Object> giantSpawnPackets, Location blockPlacedLocation, boolean playPackets) {
        // The constructor collects the animation's setup and draws no reward; rewards are drawn
        // later in run at fixed counter values.
        this.taskHelper = taskHelper;
        this.world = targetLocation.getWorld();
        this.crate = crate;
        this.playPackets = playPackets;
        this.blockPlacedLocation = blockPlacedLocation;
        this.handler = handler;
        this.giantLivingEntity = giantLivingEntity;
        this.giantSpawnPackets = giantSpawnPackets;
        // Starts from the players the caller already showed the giant to, so processPlayer does
        // not send them the spawn packets again.
        shownToPlayers.addAll(taskHelper.getShownToPlayers());
        this.targetLocation = targetLocation.clone();
        radPerSec = 1;
        // "Individual" and "Opener" both make getNearbyEntities and getNearbyEntitiesSounds return
        // empty sets, so only the opener is added by the callers.
        individual = crate.getVisibilityOption().equalsIgnoreCase("Individual")
                || crate.getVisibilityOption().equalsIgnoreCase("Opener");

        // With "All", players inside the proximity radius are included too; otherwise only players
        // beyond it and within howFarShown are included.
        all = crate.getVisibilityOption().equalsIgnoreCase("All");

        howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;

        // Kept squared for comparison with distanceSquared; for example a proximity of 5 gives 25.
        proximityDistance = crate.getProximity() * crate.getProximity();
        this.crateName = crateName;
        radPerSec += 0.45;
        guaranteedRewards.addAll(crate.getGuaranteedRewards());
        this.pl = pl;
        this.removeLoc = removeLoc;
        this.chunksLoad = chunksLoad;
        this.zombie = zombie;
        // The crate size is the number of low-tier rewards drawn, one every 35 counter steps.
        prizeSize = crate.getSize();
        AnimationLenght = 150 + (prizeSize * 35) + 80;
        blacklistedPermissions = new HashMap<>(crate.getBlacklistedPermissions());
        blacklistedPermissionsHigh = new HashMap<>(crate.getBlacklistedPermissionsHigh());
        rewardsDontRepeat = crate.getRewardsDontRepeat();
        // Built up front so a destroy packet exists even before clear rebuilds it from the zombie
        // handle.
        giantDestroyPacket = handler.getDestroyPacket(this.giantLivingEntity);

        List<String> configList = crate.getPublicHologramText();

        // The public hologram sits 4 blocks above the target location.
        Location locForPublic = targetLocation.clone().add(0, 4, 0);
        if (configList != null && !configList.isEmpty()) {
            if (playPackets) {
                // Packet holograms are built immediately; the real armor-stand holograms are
                // created in a task on the main thread, so rewardStandsReal stays null until that
                // task has run.
                rewardStands = MonthlyCrate.publicHologramCosmicPacket(locForPublic, this.pl, configList, handler);
            } else {
                new BukkitRunnable() {

                    @Override
                    public void run() {
                        rewardStandsReal = MonthlyCrate.publicHologramCosmicReal(locForPublic, CosmicAnimation.this.pl, configList);
                    }
                }.runTask(MonthlyCrate.getInstance());
            }
        }
        // Places one spawn point per reward on a ring 2 blocks above the target; the radius grows
        // with crate size, e.g. 12 rewards give 2.75 and 18 give 3.3.
        for (int i = 0; i < prizeSize; i++) {
            spawnLocations.add(Utils.getLocationAroundCircle(targetLocation.clone().add(0, 2, 0), prizeSize <= 10 ? 2.5 : (prizeSize <= 14 ? 2.75 : (prizeSize <= 17 ? 3 : 3.3f)), 0.0085, prizeSize, i));
        }
        // The break stops after the first permission a group matches, and removeItems is a set, so
        // a reward listed in several matching groups is excluded once.
        for (List<String> blacklistedPermission : blacklistedPermissions.keySet()) {
            for (String s : blacklistedPermission) {
                if (pl.hasPermission(s)) {
                    removeItems.addAll(blacklistedPermissions.get(blacklistedPermission));
                    break;
                }
            }
        }
        // Same check for the best-prize draw; removeItemsHigh is a list, so rewards from several
        // matching groups are added once per group.
        for (List<String> blacklistedPermission : blacklistedPermissionsHigh.keySet()) {
            for (String s : blacklistedPermission) {
                if (pl.hasPermission(s)) {
                    removeItemsHigh.addAll(blacklistedPermissionsHigh.get(blacklistedPermission));
                    break;
                }
            }
        }
        // excludeRewards starts as the blacklisted low-tier rewards; with rewardsDontRepeat it
        // later grows by each drawn prize.
        excludeRewards.clear();
        excludeRewards.addAll(removeItems);
        // Equipment packet that empties the zombie's hand; clear sends it to the opener.
        giantNoItemEquipPacket = handler.getPacketEntityEquipmentHand(zombie, new ItemStack(Material.AIR));
        // First send of the spawn and hologram packets; since this call sets timeToSkip, the first
        // run call sends nothing.
        sendPackets();
        // cancel the animation task after a fixed delay as a safety net
        new BukkitRunnable() {

            @Override
            public void run() {
                if (taskHelper != null) {
                    Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
                }
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 4200L);
    }

    @Override
    public void run() {
        // Packets are rebuilt every tick; processPlayer works on its own copy because this list is
        // cleared here on the next tick.
        packets.clear();
        AnimationSound.COSMIC_GIANT_CHEST_SPINNING.playSounds(getNearbyEntitiesSounds(), this.pl, blockPlacedLocation);
        try {
            // Final phase starts once every reward and the best prize are out, e.g. at counter 340
            // for a crate of 4.
            if (taskHelper.getCounter() >= prizeSize * 35 + 200) {
                // On the first final-phase tick both the messages and the cleanup are scheduled 86
                // ticks later, and the counter is advanced twice this tick (here and below).
                if (taskHelper.getCounter() == prizeSize * 35 + 200) {
                    new BukkitRunnable() {

                        @Override
                        public void run() {
                            sendFinalMessages(crate, wonPrizes, pl);
                        }
                    }.runTaskLater(MonthlyCrate.getInstance(), 86L);
                    new BukkitRunnable() {

                        @Override
                        public void run() {
                            // If remove by equality did not shrink the list, the location is
                            // matched by world name and a distance under 0.01 instead, and only
                            // the first match is removed.
                            int size = CratesLocations.size();
                            CratesLocations.remove(removeLoc);
                            if (size == CratesLocations.size()) {
                                for (int i = 0; i < CratesLocations.size(); i++) {
                                    if (CratesLocations.get(i).getWorld().getName()
                                            .equalsIgnoreCase(removeLoc.getWorld().getName()) && CratesLocations
                                            .get(i).distance(removeLoc) < 0.01) {
                                        CratesLocations.remove(CratesLocations.get(i));
                                        break;
                                    }
                                }
                            }
                            // Clears the state held by each reward's ending animation.
                            for (RepeatingTaskHelper helper : cosmicEndingTasks) {
                                helper.getCosmicEndInstance().clear();
                            }
                            if (PlayersOpeningCrate.contains(pl)) {
                                PlayersOpeningCrate.remove(pl);
                            }
                            // Listeners registered for chunk loading during the opening are
                            // detached here.
                            for (Listener listener : chunksLoad) {
                                HandlerList.unregisterAll(listener);
                            }
                            CratesLocationsWithoutPackets.remove(blockPlacedLocation);
                            if (team != null) {
                                team.removeEntry(String.valueOf(giantLivingEntity.getUniqueId()));
                            }

                            // Queued into packets, which clear then sends to every online player.
                            packets.add(handler.getDestroyPacket(giantLivingEntity));
                            // Two bursts of 50 and 20; effect and particle names are resolved with
                            // valueOf at run time, so each server version looks up only the
                            // constant it uses.
                            sendParticlesAndEffects(targetLocation,
                                    Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "LAVA",
                                    50);
                            sendParticlesAndEffects(targetLocation,
                                    Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "LAVA",
                                    20);
                            // Each configured sound name is played with the shared volume and
                            // pitch to nearby listeners plus the opener; blank entries are
                            // skipped.
                            for (String s : sounds.get("Cosmic_Animation_Sounds.On_Crate_Disappear")) {
                                if (s == null || s.isEmpty())
                                    continue;
                                SoundData data = new SoundData(XSound.matchXSound(s).get(),
                                        soundsVolumes.get("Cosmic_Animation_Sounds.On_Crate_Disappear_Volume"),
                                        soundsVolumes.get("Cosmic_Animation_Sounds.On_Crate_Disappear_Pitch"));
                                Set<Player> set = new HashSet<>(getNearbyEntitiesSounds());
                                if (pl != null && pl.isOnline())
                                    set.add(pl);
                                set.forEach(player -> data.playTo(player, blockPlacedLocation));
                            }

                            // Queues the crate block location for unhiding for the opener, only if
                            // it was recorded as hidden for them.
                            if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId())
                                    && crate.getHiddenHologramsLocations().get(pl.getUniqueId())
                                            .contains(blockPlacedLocation)) {
                                if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {
                                    crate.getUnhideHologramLocations().get(pl.getUniqueId())
                                            .add(blockPlacedLocation);
                                } else {
                                    crate.getUnhideHologramLocations().put(pl.getUniqueId(),
                                            new HashSet<>(Arrays.asList(blockPlacedLocation)));
                                }

                            }
                            shownToPlayers.forEach(player -> unhidePublicHolograms(player));
                            // Restores the crate block for the opener: a head texture packet for
                            // player heads, the real block type and data for ordinary blocks, or a
                            // show packet for an ItemsAdder entity at that block.
                            if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)
                                    ? blockPlacedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD
                                            .parseMaterial()
                                    : blockPlacedLocation.getBlock().getType() == Material.valueOf("SKULL"))
                                handler.sendPlayerHeadTexturePacket(pl, blockPlacedLocation);
                            else if (!crate.getItemsAdderEntityMap().containsKey(blockPlacedLocation.getBlock().getLocation().toString()))
                                pl.sendBlockChange(blockPlacedLocation, blockPlacedLocation.getBlock().getType(),
                                        blockPlacedLocation.getBlock().getData());
                            else {
                                crate.getItemsAdderEntityMap().get(blockPlacedLocation.getBlock().getLocation().toString()).sendShowPacket(pl);
                            }
                            // This decrement runs on the main thread.
                            GlobalCratesOpening--;

                            // For NPC or MOB display types the crate's dynamic placeholder is
                            // placed again at the block.
                            if (!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC")
                                    || crate.getDisplayType().equalsIgnoreCase("MOB"))) {
                                crate.getDynamicCratePlaceholder().place(blockPlacedLocation);
                            }
                            // Decrements the opener's placed-crate count, but never below zero and
                            // only if an entry exists.
                            if (PlayersPlacedCrates.containsKey(pl.getUniqueId())
                                    && PlayersPlacedCrates.get(pl.getUniqueId()) != 0)
                                PlayersPlacedCrates.put(pl.getUniqueId(),
                                        PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
                            PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager()
                                    .getPlayerData(pl.getUniqueId().toString());
                            playerData.setOpeningCrate(false, blockPlacedLocation);
                            // With reroll enabled the crate is left open in the player data.
                            if (!crate.isRerollEnabled()) {
                                playerData.closeCrate();
                            }
                            clear();
                        }

                    }.runTaskLater(MonthlyCrate.getInstance(), 86L);
                    taskHelper.increment();

                }
                // Angle grows by 0.085 per counter step plus 0.085 times the growing slowIncrease,
                // so each tick adds 0.085 * (1 + 1.5) = 0.2125 more, carrying on from the offset
                // recorded earlier.
                float f = (float) (0.085f * (taskHelper.getCounter() + slowIncrease) + howMuchTooUpfront);
                // The giant circles at radius 4.5 around a point 7 blocks below the target, facing
                // 20 degrees off the circle's yaw.
                Location circlePoint = Utils.getLocationAroundCircle(targetLocation.clone().add(0, -7, 0), 4.5,
                        f, 1, 0);
                Location clone = circlePoint.clone();
                clone.setYaw((float) (circlePoint.getYaw() - 20));
                giantLivingEntity.teleport(clone);
                if (!skip) {
                    packets.add(handler.getTeleportPacket(giantLivingEntity));
                    skip = true;
                } else
                    skip = false;

                taskHelper.increment();
                slowIncrease += 1.5;

            } else {
                // The loop finds the reward index whose tick this is: reward i appears at counter
                // 35 * i + 33, e.g. 33, 68, 103 and 138 for a crate of 4.
                for (int i = 0; i < prizeSize; i++) {
                    // The best-prize tick 35 * prizeSize + 131 matches for every i, so it is
                    // handled on the first iteration and then the loop is ended below.
                    if (taskHelper.getCounter() == 35 * i + 33
                            || taskHelper.getCounter() == 35 * prizeSize + 131) {
                        // Starts the task that removes the public hologram once, at reward index
                        // prizeSize / 4 * 3; for 8 rewards that is index 6 at counter 243, and for
                        // fewer than 4 it is index 0 at counter 33.
                        if (taskHelper.getCounter() == 35 * (prizeSize / 4 * 3) + 33) {
                            final RepeatingTaskHelper helper = new RepeatingTaskHelper();
                            helper.setTaskID(
                                    Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(getInstance(),
                                            new CosmicAnimationHologramRemove(helper, rewardStands, handler, removeLoc, pl, crate, playPackets, rewardStandsReal),
                                            0, 1));
                        }
                        Reward prize = null;
                        if (taskHelper.getCounter() == 35 * prizeSize + 131) {
                            // Without best prizes this tick draws nothing; continue skips every
                            // iteration in turn.
                            if (!crate.hasBestPrizes())
                                continue;
                            prize = crate.getRandomRewardHigh(removeItemsHigh);
                            wonPrizes.add(prize);
                        } else {
                            // Guaranteed rewards are drawn first, at random and without
                            // replacement, before any random low-tier reward.
                            if (!guaranteedRewards.isEmpty()) {
                                prize = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                                guaranteedRewards.remove(prize);
                            } else {
                                // With rewardsDontRepeat the growing exclusion list keeps prizes
                                // from repeating; otherwise each draw excludes only the
                                // blacklisted rewards, through a fresh copy.
                                prize = rewardsDontRepeat ? crate.getRandomRewardLow(excludeRewards)
                                        : crate.getRandomRewardLow(new ArrayList<>(removeItems));
                            }
                            if (rewardsDontRepeat)
                                excludeRewards.add(prize);
                            wonPrizes.add(prize);
                        }

                        Location spawn = spawnLocations.get(i);
                        // The best prize appears 4.5 blocks above the target instead of on the
                        // ring, and setting i to prizeSize ends the loop.
                        if (taskHelper.getCounter() == 35 * prizeSize + 131) {
                            spawn = targetLocation.clone().add(0, 4.5, 0);
                            i = prizeSize;
                        }
                        // Each reward gets its own repeating task every tick; its helper is kept
                        // so the cleanup and getAllHolograms can reach its state and hologram.
                        final RepeatingTaskHelper helper = new RepeatingTaskHelper();
                        helper.setTaskID(Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(getInstance(),
                                new CosmicAnimationEnd(helper, crateName, spawn, pl, targetLocation, prize,
                                        crate, handler, playPackets),
                                0, 1));
                        cosmicEndingTasks.add(helper);
                    }
                }
                if (taskHelper.getCounter() >= 35 * prizeSize + 33
                        && taskHelper.getCounter() < 35 * prizeSize + 93) {
                    Float f = (float) (((taskHelper.getCounter() - (35 * prizeSize + 93)) / 100));
                    f += 0.085f;
                    Location circlePoint = Utils.getLocationAroundCircle(targetLocation.clone().add(0, -7, 0),
                            4.5, f * taskHelper.getCounter(), 1, 0);
                    Location clone = circlePoint.clone();
                    clone.setYaw((float) (circlePoint.getYaw() - 20));
                    giantLivingEntity.teleport(clone);
                    packets.add(handler.getTeleportPacket(giantLivingEntity));
                } else if (taskHelper.getCounter() <= 35 * prizeSize + 130
                        && taskHelper.getCounter() >= 35 * prizeSize + 93) {
                    float f = ((taskHelper.getCounter() - (35 * prizeSize + 93)) / 100);
                    f += 0.085f;

                    Location circlePoint = Utils.getLocationAroundCircle(targetLocation.clone().add(0, -7, 0),
                            4.5, f * (taskHelper.getCounter()
                                    + taskHelper.getCounter() - (35 * prizeSize + 93)),
                            1, 0);
                    Location clone = circlePoint.clone();
                    clone.setYaw((float) (circlePoint.getYaw() - 20));
                    giantLivingEntity.teleport(clone);

                    packets.add(handler.getTeleportPacket(giantLivingEntity));
                    // Stores the difference between the angle on this tick and 0.085 times the
                    // counter, so the later phases, which add this offset to 0.085 times the
                    // counter, continue from the same point.
                    if (taskHelper.getCounter() == 35 * prizeSize + 130) {
                        howMuchTooUpfront = f * (taskHelper.getCounter()
                                + taskHelper.getCounter() - (35 * prizeSize + 93)) - 0.085f * taskHelper.getCounter();
                    }
                } else {
                    // Covers ticks before 35 * prizeSize + 33 and from 35 * prizeSize + 131 up to
                    // the final phase; only the later ones add the offset.
                    float f = 0.085f * taskHelper.getCounter();
                    if (taskHelper.getCounter() > 35 * prizeSize + 130) {
                        f += howMuchTooUpfront;
                    }
                    Location circlePoint = Utils.getLocationAroundCircle(targetLocation.clone().add(0, -7, 0),
                            4.5, f, 1, 0);
                    Location clone = circlePoint.clone();
                    clone.setYaw((float) (circlePoint.getYaw() - 20));
                    giantLivingEntity.teleport(clone);
                    packets.add(handler.getTeleportPacket(giantLivingEntity));
                }

                taskHelper.increment();
            }
        } catch (Exception e) {
            // On any failure the counter still advances, and once it reaches 35 * prizeSize + 2000
            // (2140 for a crate of 4) the animation is cleared.
            taskHelper.increment();
            if (taskHelper.getCounter() >= 35 * prizeSize + 2000) {
                clear();
            }
        }
        // Sends only on every second tick because of timeToSkip.
        sendPackets();
    }

    public void sendPackets() {
        if (timeToSkip) {
            timeToSkip = false;
            return;
        } else {
            timeToSkip = true;
        }
        // A copy-on-write list because the batch tasks read slices of it on other threads; the
        // opener is always included when online.
        List<Player> list1 = new CopyOnWriteArrayList<>(getNearbyEntities());
        if (pl != null && pl.isOnline())
            list1.add(pl);
        // send packets to new players and unhide old ones if missing
        processPlayersInBatches(list1, 10, this::processPlayer);
        // remove holograms from players that are no longer in range
        List<Object> getDestroyPackets = getDestroyPackets();
        Set<OfflinePlayer> remove = new HashSet<>();
        // Runs right away, so remove is filled before removeAll and forEach below use it.
        removeOfflinePlayers(shownToPlayers, list1, getDestroyPackets, remove);
        // keep track of all players the holograms were shown to
        shownToPlayersAll.addAll(shownToPlayers);
        shownToPlayers.removeAll(remove);

        remove.forEach(p -> unhidePublicHolograms((Player) p));
    }

    /**
     * Splits the players into groups of batchSize and processes each group in its own asynchronous
     * task, e.g. 23 players give groups of 10, 10 and 3.
     */
    private void processPlayersInBatches(List<Player> players, int batchSize, Consumer<Player> playerProcessor) {
        for (int i = 0; i < players.size(); i += batchSize) {
            List<Player> batch = new ArrayList<>(players.subList(i, Math.min(i + batchSize, players.size())));
            new BukkitRunnable() {
                @Override
                public void run() {
                    batch.forEach(playerProcessor);
                }
            }.runTaskAsynchronously(MonthlyCrate.getInstance());
        }
    }

    /**
     * A player not yet shown the animation gets their crate block hidden, the giant spawn packets,
     * this tick's packets and, before the public hologram's removal tick, the sky hologram
     * packets; players already shown get only this tick's packets.
     */
    private void processPlayer(Player p) {
        if (p == null || !p.isOnline())
            return;
        // Snapshot of this tick's packets, since the main thread clears the shared list on the
        // next tick while this runs asynchronously.
        List<Object> packets = new CopyOnWriteArrayList<>(this.packets); // Thread safe list! CopyOnWriteArrayList
        if (!shownToPlayers.contains(p)) {
            if (playPackets)
                hidePublicHolograms(p);
            giantSpawnPackets.forEach(packet -> handler.sendPacket(p, packet));
            if (playPackets)
                packets.forEach(packet -> handler.sendPacket(p, packet));
            shownToPlayers.add(p);

            if (playPackets && rewardStands != null && taskHelper.getCounter() < 35 * (prizeSize / 4 * 3) + 33) {// cosmic reward skyhologram
                // logic
                rewardStands.forEach(hologram -> hologram.sendAllPackets(p, true));
            }
            shownToPlayers.add(p);

        } else {
            packets.forEach(packet -> handler.sendPacket(p, packet));
        }
    }


    /**
     * Runs on the calling thread because run is called directly; each shown player who is still
     * online but no longer in the current list gets the reward hologram destroy packets and is
     * added to toRemove.
     */
    private void removeOfflinePlayers(Set<Player> shownPlayers, List<Player> currentPlayers, List<Object> destroyPackets, Set<OfflinePlayer> toRemove) {
        new BukkitRunnable() {
            @Override
            public void run() {
                shownPlayers.stream()
                        .filter(player -> !currentPlayers.contains(player) && player != null && player.isOnline())
                        .forEach(player -> {
                            destroyPackets.forEach(packet -> handler.sendPacket(player, packet));
                            toRemove.add(player);
                        });
            }
        }.run();
    }


    private void doListChecks() {
        if (rewardStands == null) {
            rewardStands = new ArrayList<>();
        }

        if (packets == null) {
            packets = new ArrayList<>();
        }

        if (giantSpawnPackets == null) {
            giantSpawnPackets = new ArrayList<>();
        }

    }

    /**
     * Hides the giant from the opener, moves it 300 blocks down, removes it on the main thread,
     * sends the queued packets to everyone online and cancels the repeating task. If any of that
     * throws, the same steps are retried in a main-thread task.
     */
    private void clear() {
        handler.sendPacket(pl, giantNoItemEquipPacket);
        try {
            if (giantLivingEntity != null && !giantLivingEntity.isDead()) {
                giantLivingEntity.teleport(giantLivingEntity.getLocation().add(0, -300, 0));
                packets.add(handler.getTeleportPacket(giantLivingEntity));
            }
            // The destroy packet is rebuilt from the zombie handle rather than from
            // giantLivingEntity.
            giantDestroyPacket = handler.getDestroyPacket(handler.getLivingEntity(zombie));
            handler.sendPacket(pl, giantDestroyPacket);
            new BukkitRunnable() {

                @Override
                public void run() {
                    if (giantLivingEntity != null && !giantLivingEntity.isDead()) {
                        giantLivingEntity.remove();
                    }
                }
            }.runTask(MonthlyCrate.getInstance());
            // Copy so the broadcast is not affected by later changes to the shared list.
            List<Object> packets = new ArrayList<>(this.packets);
            for (Player p : Bukkit.getOnlinePlayers()) {
                packets.forEach(packet -> handler.sendPacket(p, packet));
            }
            if (taskHelper != null) {
                Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
            }

        } catch (Exception e) {
            // retry the cleanup on the main thread
            new BukkitRunnable() {

                @Override
                public void run() {
                    if (giantLivingEntity != null && !giantLivingEntity.isDead()) {
                        giantLivingEntity.teleport(giantLivingEntity.getLocation().add(0, -300, 0));
                        packets.add(handler.getTeleportPacket(giantLivingEntity));
                    }
                    giantDestroyPacket = handler.getDestroyPacket(handler.getLivingEntity(zombie));
                    handler.sendPacket(pl, giantDestroyPacket);

                    if (giantLivingEntity != null && !giantLivingEntity.isDead()) {
                        giantLivingEntity.remove();
                    }

                    List<Object> packets = new ArrayList<>(CosmicAnimation.this.packets);
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        packets.forEach(packet -> handler.sendPacket(p, packet));
                    }
                    // In the retry the per-player destroy lists are replaced, not appended to.
                    for (Player p : shownToPlayersAll) {
                        crate.getDeletePacketForPlayer().put(p, CosmicAnimation.this.getDestroyPackets());
                    }
                    if (taskHelper != null) {
                        Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
                    }

                }

            }.runTask(MonthlyCrate.getInstance());

        }
        // Each call to getDestroyPackets builds a new list, so every player entry below gets its
        // own list that later calls can extend.
        getDestroyPackets().forEach(
                packet -> Bukkit.getOnlinePlayers().forEach(player -> handler.sendPacket(player, packet)));
        // Stores the hologram and giant destroy packets per player who ever saw the animation,
        // appending to any list already queued on the crate.
        for (Player p : shownToPlayersAll) {
            if (crate.getDeletePacketForPlayer().containsKey(p)) {
                crate.getDeletePacketForPlayer().get(p).addAll(getDestroyPackets());
            } else {
                crate.getDeletePacketForPlayer().put(p, getDestroyPackets());
            }
            crate.getDeletePacketForPlayer().get(p).add(giantDestroyPacket);
        }

    }

    // all players not in listProximity
    public Set<Player> getNearbyEntities() {
        // Worlds are compared by reference; distances are squared, e.g. with 40 shown distance and
        // proximity 5 a player 3 blocks away is left out unless visibility is "All", and one 50
        // blocks away is always left out.
        if (individual) {
            return new HashSet<>();
        } else {
            Set<Player> nearby = new HashSet<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getLocation().getWorld() != targetLocation.getWorld())
                    continue;
                double distSquared = targetLocation.distanceSquared(p.getLocation());
                if (distSquared < howFarShown && (distSquared > proximityDistance || all)) {
                    nearby.add(p);

                }
            }
            return nearby;
        }
    }

    /**
     * The set is newly built for each call, so adding the opener does not change
     * getNearbyEntities' results.
     */
    public void sendParticlesAndEffects(Location loc, String effectNameOld, String effectNameNew, int amount) {
        Set<Player> nearbyP = getNearbyEntities();
        if (pl != null && pl.isOnline())
            nearbyP.add(pl);
        nearbyP.forEach(p -> {
            if (p != null && p.isOnline()) {
                if (effectNameOld != null)
                    p.playEffect(loc, Effect.valueOf(effectNameOld), amount);
                else
                    p.spawnParticle(Particle.valueOf(effectNameNew), loc, amount);
            }
        });

    }

    /**
     * Records the crate block as hidden for this player and replaces it with air, or sends a hide
     * packet for an ItemsAdder entity; if it was already recorded, it returns before resending
     * anything.
     */
    public void hidePublicHolograms(Player p) {
        if (crate.getHiddenHologramsLocations().containsKey(p.getUniqueId())) {
            if (crate.getHiddenHologramsLocations().get(p.getUniqueId()).contains(blockPlacedLocation))
                return;
            crate.getHiddenHologramsLocations().get(p.getUniqueId()).add(blockPlacedLocation);

        } else {
            Set<Location> set = new HashSet<>();
            set.add(blockPlacedLocation);
            crate.getHiddenHologramsLocations().put(p.getUniqueId(), set);
        }
        if (!crate.getItemsAdderEntityMap().containsKey(blockPlacedLocation.getBlock().getLocation().toString()))
            p.sendBlockChange(blockPlacedLocation, Material.AIR, (byte) 0);
        else
            crate.getItemsAdderEntityMap().get(blockPlacedLocation.getBlock().getLocation().toString()).sendHidePacket(p);
    }

    /**
     * The unhide queue is keyed by the given player, and the block is resent to that player.
     */
    public void unhidePublicHolograms(Player p) {
        if (crate.getHiddenHologramsLocations().containsKey(p.getUniqueId())
                && crate.getHiddenHologramsLocations().get(p.getUniqueId()).contains(blockPlacedLocation)) {
            if (crate.getUnhideHologramLocations().containsKey(p.getUniqueId())) {
                crate.getUnhideHologramLocations().get(p.getUniqueId()).add(blockPlacedLocation);
            } else {
                crate.getUnhideHologramLocations().put(p.getUniqueId(),
                        new HashSet<>(Arrays.asList(blockPlacedLocation)));
            }

        }
        // The block is resent even when nothing was recorded as hidden for this player.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)
                ? blockPlacedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
                : blockPlacedLocation.getBlock().getType() == Material.valueOf("SKULL"))
            handler.sendPlayerHeadTexturePacket(p, blockPlacedLocation);
        else if (!crate.getItemsAdderEntityMap().containsKey(blockPlacedLocation.getBlock().getLocation().toString()))
            p.sendBlockChange(blockPlacedLocation, blockPlacedLocation.getBlock().getType(),
                    blockPlacedLocation.getBlock().getData());
        else
            crate.getItemsAdderEntityMap().get(blockPlacedLocation.getBlock().getLocation().toString()).sendShowPacket(p);
    }

    /**
     * Uses the block position and the hearing distance, e.g. the default of 8 means players under
     * 8 blocks away; the visibility option's proximity rule does not apply here.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        if (individual) {
            return new HashSet<>();
        } else {
            Set<Player> nearby = new HashSet<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getLocation().getWorld() != blockPlacedLocation.getWorld())
                    continue;
                if (blockPlacedLocation.distanceSquared(p.getLocation()) < (double) soundHearingDistance * soundHearingDistance)
                    nearby.add(p);
            }
            return nearby;
        }

    }


    /**
     * Holograms that are still null are skipped, so the list may hold fewer packets than there are
     * reward tasks.
     */
    public List<Object> getDestroyPackets() {
        List<Object> list = new ArrayList<>();
        getAllHolograms().forEach(hologram -> {
            if (hologram != null)
                list.add(hologram.getDestroyPacket());
        });
        return list;
    }

    /**
     * One entry per started reward task, which may be null if its hologram does not exist yet.
     */
    public List<PacketHologram> getAllHolograms() {
        List<PacketHologram> list = new ArrayList<>();
        cosmicEndingTasks.forEach(helper -> list.add(helper.getHolo()));
        return list;
    }

}

/*
 * Runs one crate opening as a tick-driven animation, advanced by run() on a counter held in the
 * shared RepeatingTaskHelper. The constructor rolls fifteen candidate prizes, builds a spinning
 * centre hologram and one floating stand and orbit path per prize, and plays the placement sound.
 * run() then moves through fixed phases: raise and spin the centre item, spawn up to fourteen
 * orbiting rewards, remove random ones until size remain, hand the survivors to final-reward
 * tasks, and finally restore the block, release global opening state and either open the reroll
 * menu or queue the rewards. Each tick, sendPackets() pushes the current visuals to nearby players
 * and tracks who has seen them, so that clear() can later destroy those holograms for all of them.
 */
package me.PM2.AdvancedCrates.animations.contraband;

import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.reroll.RerollReward;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Every phase boundary in run() is a tick count built from config times multiplied by 20, and each
 * boundary is checked with exact equality against the counter, so a step runs only on the one tick
 * that matches.
 */
public class ContrabandAnimation extends BukkitRunnable {
    RepeatingTaskHelper taskhelper;
    /**
     * Helpers for the orbiting rewards still in play; the removal phase shrinks this list and the
     * final phase reads what is left.
     */
    List<RepeatingTaskHelper> taskHelpers = new ArrayList<>();
    /**
     * Subsets of taskHelpers that the removal phase skips, so guaranteed rewards and a limited
     * number of non-repeating rewards survive to the end.
     */
    List<RepeatingTaskHelper> taskHelpersGuaranteed = new ArrayList<>();
    List<RepeatingTaskHelper> taskHelpersDontRepeat = new ArrayList<>();
    /**
     * Prize slots 0 to 14 stored as decimal strings; newTaskhelper() checks them by slot number to
     * flag the helper it creates.
     */
    List<String> guaranteedRewardIndexes = new ArrayList<>();
    List<String> dontRepeatRewardIndexes = new ArrayList<>();
    List<RepeatingTaskHelper> finalTaskHelpers = new ArrayList<>();
    Location blockLoc;
    int size = 3;
    String crateName;
    Player player;
    Crate crate;
    Location targetLocation;
    boolean rewardsDontRepeat = false;
    float Yaw = 0.0f;
    ItemStack Helmet;
    String direction;
    Location chestLocation;
    /**
     * Orbit paths keyed by prize slot, filled by setupLocations(); slot i's stand follows
     * locs.get(i).
     */
    Map<Integer, List<Location>> locs = new HashMap<>();
    List<Reward> excludeRewards = new ArrayList<>();
    /**
     * Fifteen stands, one per rolled prize, built in the constructor in the same order as prizes.
     */
    final ArrayList<PacketHologram> stands = new ArrayList<>();
    final INMSHandler handler;
    /**
     * Rewards from every blacklisted permission group the opener matches; they are excluded from
     * random picks.
     */
    final Set<Reward> removeItems = new HashSet<>();
    HashMap<List<String>, List<Reward>> blacklistedPermissions;
    /**
     * Kept squared so it can be compared directly with distanceSquared() in getNearbyEntities().
     */
    int howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
    int proximityDistance = 7;
    /**
     * Shared with the task helper: the players currently sent the animation, updated by
     * processPlayer() and sendPackets().
     */
    Set<Player> shownToPlayers;
    PacketHologram holo;
    /**
     * Always fifteen entries after the constructor, guaranteed rewards first and then random
     * picks; slot i's stand and path are built from prizes.get(i).
     */
    List<Reward> prizes = new ArrayList<>();
    List<Reward> wonPrizes = new ArrayList<>();
    int directionInteger;
    Object chestOpenPacket;
    List<Reward> guaranteedRewards = new ArrayList<>();
    List<Reward> guaranteedRewardsCheck = new ArrayList<>();
    Block block;
    MonthlyCrate instance;
    double floatingItemsSpeed = (double) MonthlyCrate.defaultConfig.get("Contraband_Floating_Item_Animation_Speed");
    double floatingSpawningInterval = (double) MonthlyCrate.defaultConfig.get("Contraband_Floating_Item_Spawn_Interval");
    double floatingDisappearingInterval = (double) MonthlyCrate.defaultConfig.get("Contraband_Floating_Item_Disappear_Interval");
    double floatingTimeBeforeStartingToDisappear = (double) MonthlyCrate.defaultConfig.get("Contraband_Floating_Items_Time");
    double floatingTimeFinalRewards = (double) MonthlyCrate.defaultConfig.get("Contraband_Final_Items_Floating_Time");
    double floatingTimeRewardsWonDisplayedToPlayer = (double) MonthlyCrate.defaultConfig.get("Contraband_Won_Items_Displayed_Time");
    double enderchestHeight = (double) MonthlyCrate.defaultConfig.get("Contraband_Height");
    /**
     * One-based count of orbiting rewards spawned so far plus one; spawning stops once it reaches
     * 15, so at most fourteen stands (slots 0 to 13) ever appear.
     */
    int repeatingTaskCounter = 1;
    /**
     * One-based number of the next removal; each removal tick sits one disappear interval after
     * the previous one.
     */
    int toRemoveStandsAmount = 1;
    boolean individual = false;
    boolean all = false;
    int minPrizeSize = 1;
    int maxPrizeSize = 1;
    List<String> finalMessages;
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);
    boolean rewardsSet = false;
    private String uniqueOpeningID;
    /**
     * Every player ever shown the animation; clear() leaves allDestroyPackets for each of them on
     * the crate.
     */
    private Set<Player> shownToPlayersAll = new HashSet<>();
    /**
     * Destroy packets captured once, right after the last stand spawns, and handed to the crate's
     * per-player delete map by clear().
     */
    private List<Object> allDestroyPackets = new ArrayList<>();

    public ContrabandAnimation(RepeatingTaskHelper taskhelper, Block block, Crate crate, String crateName, Player opener, MonthlyCrate instance) {
        this.handler = NameTagAPI.getNMSHandler();
        this.taskhelper = taskhelper;
        this.uniqueOpeningID = taskhelper.getUniqueOpeningID();
        this.blockLoc = block.getLocation();
        this.crateName = crateName;
        this.player = opener;
        this.crate = crate;
        this.shownToPlayers = this.taskhelper.getShownToPlayers();
        this.block = block;
        rewardsDontRepeat = crate.getRewardsDontRepeat();
        this.instance = instance;
        this.howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        // Squared here for the same reason as howFarShown; a proximity of 3 becomes 9.
        this.proximityDistance = crate.getProximity() * crate.getProximity();
        // Split into thirty equal steps so that teleportStand() raises the centre item by one
        // thirtieth of the configured height each call, while chestLocation below multiplies back
        // by 30 to reach the full height.
        this.enderchestHeight = enderchestHeight / 30;
        // Capped because getLocations() divides PI by 71 minus speed times 28; at 2.2 that divisor
        // is 9.4, and it would reach zero a little above 2.5.
        if (floatingItemsSpeed >= 2.3) {
            floatingItemsSpeed = 2.2;
        }
        instance.getContrabandBlockProtection().add(this.taskhelper);
        this.individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        this.all = crate.getVisibilityOption().equalsIgnoreCase("All");
        this.blacklistedPermissions = crate.getBlacklistedPermissions();
        targetLocation = new Location(blockLoc.getWorld(), blockLoc.getX() + 1, blockLoc.getY() + 1.2, blockLoc.getZ());
        // Uses the crate's middle item when one is set, otherwise an ender chest; the null check
        // that follows falls back to an ender chest if the chosen item does not parse.
        ItemStack middleItem = (crate.getMiddleAnimationItem() != null && !crate.getMiddleAnimationItem().isEmpty()) ? XMaterial.matchXMaterial(crate.getMiddleAnimationItem()).get().parseItem() : new ItemStack(Material.ENDER_CHEST);
        if (middleItem == null) {
            middleItem = XMaterial.ENDER_CHEST.parseItem();
        }
        Helmet = middleItem;
        finalMessages = new ArrayList<>(crate.getFinalMessages());
        // The centre hologram starts 1.25 below the block's centre and turns to face the opener's
        // direction; directionInteger is the data value later sent with the fake block at
        // chestLocation.
        Location loc2 = block.getLocation().clone().add(0.5, -1.25, 0.5);
        direction = MonthlyCrate.getPlayerDirection(opener);
        guaranteedRewards.addAll(crate.getGuaranteedRewards());
        guaranteedRewardsCheck.addAll(crate.getGuaranteedRewards());
        if (direction.equalsIgnoreCase("South")) {
            loc2.setYaw(180f);
            directionInteger = 2;
        } else if (direction.equalsIgnoreCase("East")) {
            loc2.setYaw(90f);
            directionInteger = 4;
        } else if (direction.equalsIgnoreCase("North")) {
            loc2.setYaw(0f);
            directionInteger = 3;
        } else if (direction.equalsIgnoreCase("West")) {
            loc2.setYaw(-90f);
            directionInteger = 5;
        }
        this.taskhelper.setDirection((byte) directionInteger);
        holo = new PacketHologram("", loc2, loc2.getY(), handler);
        holo.createEquipmentPacketHelmet(Helmet);
        Yaw = loc2.getYaw();

        // Number of rewards the opener keeps: the crate size capped at 15, raised to at least the
        // number of guaranteed rewards, replaced by the prize range when one is set, then clamped
        // to 1..14.
        size = crate.getSize();
        if (size > 15) {
            size = 15;
        }
        if (guaranteedRewards.size() > size) {
            size = guaranteedRewards.size();
        }

        minPrizeSize = crate.getMinPrizeSize();
        maxPrizeSize = crate.getMaxPrizeSize();
        // With min 2 and max 5 the size is a random value from 2 to 5 inclusive; when max is not
        // above min, max replaces the size unless it is 1, so max 1 keeps the crate size.
        if (maxPrizeSize <= minPrizeSize) {
            if (maxPrizeSize != 1) {
                size = maxPrizeSize;
            }
        } else {
            size = ThreadLocalRandom.current().nextInt(minPrizeSize, maxPrizeSize + 1);
        }
        if (size < 1) {
            size = 1;
        }
        if (size > 14) {
            size = 14;
        }

        chestLocation = new Location(blockLoc.getWorld(), blockLoc.getX(), blockLoc.getY() + (enderchestHeight * 30), blockLoc.getZ());
        this.taskhelper.setContrabandLocation(chestLocation);
        chestOpenPacket = handler.getOpenEnderChestPacket(chestLocation);
        this.taskhelper.setChestOpenPacket(chestOpenPacket);

        // Stops at the first matching permission in a group, so each matched group adds its
        // rewards once.
        for (List<String> permissionGroup : blacklistedPermissions.keySet()) {
            for (String permission : permissionGroup) {
                if (opener.hasPermission(permission)) {
                    removeItems.addAll(blacklistedPermissions.get(permissionGroup));
                    break;
                }
            }
        }
        if (rewardsDontRepeat) {
            excludeRewards.addAll(removeItems);
        }
        // When the low reward pool is smaller than the size, no-repeat mode is switched off on the
        // crate object itself, not only for this opening.
        if (rewardsDontRepeat && crate.getLowRewards().size() < size) {
            crate.setRewardsDontRepeat(false);
            rewardsDontRepeat = false;
        }
        // Rolls all fifteen slots even though fewer survive, since every slot gets a stand and
        // path. Guaranteed rewards fill the first slots in random order; in no-repeat mode each
        // pick is added to excludeRewards, and once t reaches the pool size the local flag turns
        // off, so a pool of 6 gives unique picks for slots 0 to 5 only.
        for (int t = 0; t < 15; t++) {
            if (rewardsDontRepeat && crate.getLowRewards().size() < 15 && t >= crate.getLowRewards().size()) {
                rewardsDontRepeat = false;
            }
            Reward prize;
            if (!guaranteedRewards.isEmpty()) {
                prize = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                guaranteedRewards.remove(prize);
                guaranteedRewardIndexes.add(Integer.toString(t + 0));
            } else {
                // Outside no-repeat mode only the permission-blacklisted rewards are excluded, so
                // repeats are allowed.
                prize = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
            }
            prizes.add(prize);
            if (rewardsDontRepeat) excludeRewards.add(prize);
            if (rewardsDontRepeat) {
                if (!guaranteedRewardIndexes.contains(Integer.toString(t + 0))) {
                    dontRepeatRewardIndexes.add(Integer.toString(t + 0));
                }
            }
        }
        Location loc = block.getLocation().clone().add(.5, 1.5, .5);
        PacketHologram Stand;
        // The three numeric arguments differ by whether the prize is a tool, an item or neither,
        // matching the per-type heights used in getLocations().
        for (int timeSaver = 0; timeSaver < 15; timeSaver++) {
            if (Utils.checkIfContainsTools(prizes.get(timeSaver).getReward().getType())) {
                Stand = new PacketHologram("", loc, loc.getY(), handler, 260, 315, 0);
            } else if (Utils.checkIfContainsItems(prizes.get(timeSaver).getReward().getType())) {
                Stand = new PacketHologram("", loc, loc.getY(), handler, 275, 320, 0);
            } else if (prizes.get(timeSaver).getReward() != null) {
                Stand = new PacketHologram("", loc, loc.getY(), handler, 350, 325, 345);
            } else {
                Stand = new PacketHologram("", loc, loc.getY(), handler, 275, 320, 0);
            }

            stands.add(Stand);
        }
        setupLocations();
        for (String splited : MonthlyCrate.sounds.get("Contraband_Animation_Sounds.On_Crate_Place")) {
            if (splited != null && !splited.isEmpty()) {
                SoundData data = new SoundData(XSound.matchXSound(splited).get(), MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.On_Crate_Place_Volume"), MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.On_Crate_Place_Pitch"));
                Set<Player> viewers = new HashSet<>(getNearbyEntitiesSounds());
                if (opener != null && opener.isOnline()) {
                    viewers.add(opener);
                }
                viewers.forEach(p -> data.playTo(p, blockLoc));
            }
        }
        // Safety stop: cancels the main task 4200 ticks after the constructor runs, whatever phase
        // it has reached.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (ContrabandAnimation.this.taskhelper != null) {
                    Bukkit.getScheduler().cancelTask(ContrabandAnimation.this.taskhelper.getTaskID());
                }
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 70 * 60L);

    }

    @Override
    public void run() {
        if (taskhelper == null) {
            return;
        }
        // Phase one, the first 32 ticks: raise and spin the centre item.
        if (taskhelper.getCounter() < 32) {
            teleportStand();
        } else if (taskhelper.getCounter() >= 32 && taskhelper.getCounter() <= ((floatingTimeBeforeStartingToDisappear * 20) + (15 * floatingSpawningInterval * 20)) + 41) {
            // At tick 36 the rising centre item is destroyed; processPlayer() shows the fake block
            // at chestLocation on the same tick.
            if (taskhelper.getCounter() == 36) {
                holo.setTimeToDestroy(true);
                holo.createDestroyPacket();
            }
            if (repeatingTaskCounter < 15) {
                if (taskhelper.getCounter() == 41 + (floatingSpawningInterval * 20 * repeatingTaskCounter) - (floatingSpawningInterval * 20)) {
                    newTaskhelper(repeatingTaskCounter - 1);
                    ++repeatingTaskCounter;
                }
                // Runs once, on the tick the fourteenth stand spawns, because the enclosing check
                // fails from then on.
                if (repeatingTaskCounter >= 15) {
                    allDestroyPackets.addAll(getDestroyPackets());
                }
            }
        } else if (taskhelper.getCounter() >= ((floatingTimeBeforeStartingToDisappear * 20) + (15 * floatingSpawningInterval * 20)) + 41 && taskhelper.getCounter() <= ((floatingTimeBeforeStartingToDisappear * 20) + (15 * floatingSpawningInterval * 20)) + 41 + (floatingDisappearingInterval * 20 * (14 - size))) {
            if (taskhelper.getCounter() == ((floatingTimeBeforeStartingToDisappear * 20) + (15 * floatingSpawningInterval * 20)) + 41 + (floatingDisappearingInterval * 20 * toRemoveStandsAmount)) {
                // Protected helpers are taken out so the random pick only sees ordinary ones; if
                // none are left, the non-repeating ones become eligible, while guaranteed ones
                // never are.
                taskHelpers.removeAll(taskHelpersGuaranteed);
                taskHelpers.removeAll(taskHelpersDontRepeat);
                boolean allRemovedFrom = false;
                if (taskHelpers.isEmpty()) {
                    allRemovedFrom = true;
                    taskHelpers.addAll(taskHelpersDontRepeat);
                }
                if (taskHelpers.size() != 0) {
                    RepeatingTaskHelper taskHelper = taskHelpers.get(ThreadLocalRandom.current().nextInt(0, taskHelpers.size()));
                    taskHelper.getMysteryAnimationRewardInstance().clear();
                    taskHelpers.remove(taskHelper);
                    if (allRemovedFrom) {
                        taskHelpersDontRepeat.remove(taskHelper);
                    }
                }
                // Re-adding moves the protected helpers to the end of the list, which changes the
                // index each survivor gets in the final phase.
                taskHelpers.addAll(taskHelpersGuaranteed);
                if (!allRemovedFrom) {
                    taskHelpers.addAll(taskHelpersDontRepeat);
                }
                ++toRemoveStandsAmount;
            }
        } else if (taskhelper.getCounter() == ((floatingTimeBeforeStartingToDisappear * 20) + (15 * floatingSpawningInterval * 20)) + 41 + (floatingDisappearingInterval * 20 * (14 - size)) + (floatingTimeFinalRewards * 20) && !this.rewardsSet) {
            this.rewardsSet = true;
            this.instance.getContrabandBlockProtection().remove(taskhelper);
            for (RepeatingTaskHelper taskHelper2 : taskHelpers) {
                PacketHologram holoz = taskHelper2.getHolo();
                Reward reward = taskHelper2.getReward();
                int index = taskHelpers.indexOf(taskHelper2);
                taskHelper2.getMysteryAnimationRewardInstance().testing();
                final RepeatingTaskHelper newTaskHelper = new RepeatingTaskHelper();
                newTaskHelper.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new ContrabandAnimationRewardFinal(newTaskHelper, crate, player, holoz, reward, taskHelpers.size(), index, handler, blockLoc, soundHearingDistance), 0L, 2L));
                wonPrizes.add(reward);
                finalTaskHelpers.add(newTaskHelper);
            }
            // With reroll enabled the final messages are not sent here.
            if (!crate.isRerollEnabled()) {
                Utils.sendFinalMessages(crate, wonPrizes, player);
            }
        } else if (taskhelper.getCounter() == ((floatingTimeBeforeStartingToDisappear * 20) + (15 * floatingSpawningInterval * 20)) + 41 + (floatingDisappearingInterval * 20 * (14 - size)) + (floatingTimeFinalRewards * 20) + (floatingTimeRewardsWonDisplayedToPlayer * 20)) {
            for (RepeatingTaskHelper taskHelper2 : finalTaskHelpers) {
                if (taskHelper2 != null) {
                    taskHelper2.getMysteryFinalInstance().clear();
                }
            }
            final int sizeBefore = MonthlyCrate.CratesLocations.size();
            // The crate was stored at this offset from the block; if equals-based removal leaves
            // the list unchanged, the loop removes the first entry in the same world within 0.01
            // blocks of it.
            MonthlyCrate.CratesLocations.remove(blockLoc.clone().add(-0.2, 0, 0.7));
            if (sizeBefore == MonthlyCrate.CratesLocations.size()) {
                for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                    Location crateLocation = MonthlyCrate.CratesLocations.get(i);
                    if (crateLocation.getWorld().getName().equalsIgnoreCase(blockLoc.getWorld().getName()) && (crateLocation.distance(blockLoc.clone().add(-0.2, 0, 0.7)) < 0.01)) {
                        MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                        break;
                    }
                }
            }
            // If the opener had this block's hologram hidden, the block is queued to be shown
            // again.
            if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId())) {
                Set<Location> privateHolograms = crate.getHiddenHologramsLocations().get(player.getUniqueId());
                if (privateHolograms.contains(block.getLocation())) {
                    if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                        crate.getUnhideHologramLocations().get(player.getUniqueId()).add(block.getLocation());
                    } else {
                        crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(block.getLocation())));
                    }
                }
            }
            shownToPlayers.forEach(viewer -> {
                unhidePublicHolograms(viewer);
            });

            if (MonthlyCrate.PlayersOpeningCrate.contains(player)) {
                MonthlyCrate.PlayersOpeningCrate.remove(player);
            }
            MonthlyCrate.CratesLocationsWithoutPackets.remove(block.getLocation());
            // Pairs with the global opening count; it is decremented once here, since the cleanup
            // branch ends with clear() and a return.
            --MonthlyCrate.GlobalCratesOpening;
            if (!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC") || crate.getDisplayType().equalsIgnoreCase("MOB"))) {
                crate.getDynamicCratePlaceholder().place(blockLoc);
            }
            // Lowers the opener's placed-crate count without letting it go below zero.
            if (MonthlyCrate.PlayersPlacedCrates.containsKey(player.getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(player.getUniqueId()) != 0) {
                MonthlyCrate.PlayersPlacedCrates.put(player.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(player.getUniqueId()) - 1);
            }
            final PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(player.getUniqueId().toString());
            playerData.setOpeningCrate(false, blockLoc);
            // Reroll hands the won rewards to a menu opened on the main thread; otherwise the
            // opening is closed and the rewards are queued under this opening's id.
            if (crate.isRerollEnabled()) {
                ArrayList<ItemStack> rerollPrizes = new ArrayList<>();
                wonPrizes.forEach(reward2 -> {
                    rerollPrizes.add(reward2.getReward());
                });
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        new RerollReward(player, null, "&eWon Rewards Reroll", crate, wonPrizes, rerollPrizes).openMenu();
                    }
                }.runTask(MonthlyCrate.getInstance());
            } else {
                playerData.closeCrate();
                crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, player, wonPrizes, System.currentTimeMillis(), crate));
            }
            // Restores the real crate block for the opener, or re-shows the ItemsAdder entity if
            // the block has one.
            if (block.getType() == XMaterial.PLAYER_HEAD.parseMaterial()) {
                handler.sendPlayerHeadTexturePacket(player, block.getLocation());
            } else {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                            player.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                        } else {
                            crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(player);
                        }
                    }
                }.runTask(MonthlyCrate.getInstance());
            }
            for (String splited2 : MonthlyCrate.sounds.get("Contraband_Animation_Sounds.On_Crate_Disappear")) {
                if (splited2 != null && !splited2.isEmpty()) {
                    SoundData data2 = new SoundData(XSound.matchXSound(splited2).get(), MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.On_Crate_Disappear_Volume"), MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.On_Crate_Disappear_Pitch"));
                    Set<Player> viewers2 = new HashSet<>(getNearbyEntitiesSounds());
                    if (player != null && player.isOnline()) {
                        viewers2.add(player);
                    }
                    viewers2.forEach(p2 -> data2.playTo(p2, blockLoc));
                }
            }
            // clear() sets taskhelper to null, so later calls of run() return at once.
            clear();
            return;
        }
        // Increments only when no phase returned, then pushes this tick's packets.
        taskhelper.increment();
        sendPackets();
    }

    /**
     * Stores the early-captured destroy packets for every player who ever watched, sends destroy
     * packets for the current holograms to all online players, and cancels the repeating task.
     */
    public void clear() {
        shownToPlayersAll.forEach(player -> {
            crate.getDeletePacketForPlayer().put(player, allDestroyPackets);
        });
        getDestroyPackets().forEach(pac -> {
            Bukkit.getOnlinePlayers().forEach(p -> {
                handler.sendPacket(p, pac);
            });
        });
        if (taskhelper != null) {
            Bukkit.getScheduler().cancelTask(taskhelper.getTaskID());
            taskhelper.cancel();
            taskhelper = null;
        }
    }

    /**
     * Starts the orbit task for slot i with that slot's stand, path and prize. The flags are
     * forced on when the slot was recorded as guaranteed or non-repeating; a non-repeating helper
     * is protected only while fewer than size minus the guaranteed count are, so with size 5 and 2
     * guaranteed at most 3 are kept and later slots drop off dontRepeatRewardIndexes.
     */
    public void newTaskhelper(final int i, boolean guaranteed, boolean dontRepeat) {
        if (guaranteedRewardIndexes.contains(Integer.toString(i))) {
            guaranteed = true;
        }
        if (dontRepeatRewardIndexes.contains(Integer.toString(i))) {
            dontRepeat = true;
        }
        RepeatingTaskHelper newTaskHelper = new RepeatingTaskHelper();
        newTaskHelper.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new ContrabandAnimationReward(newTaskHelper, crate, player, stands.get(i), locs.get(i), blockLoc.clone(), prizes.get(i), handler, soundHearingDistance), 0L, 2L));
        if (guaranteed) taskHelpersGuaranteed.add(newTaskHelper);
        if (dontRepeat) {
            if (size - guaranteedRewardIndexes.size() > taskHelpersDontRepeat.size()) {
                taskHelpersDontRepeat.add(newTaskHelper);
            } else {
                dontRepeatRewardIndexes.remove(Integer.toString(i));
            }
        }
        taskHelpers.add(newTaskHelper);
    }

    public void newTaskhelper(final int i) {
        newTaskhelper(i, false, false);
    }

    /**
     * Called once per tick during phase one. Yaw grows by 12 per call and resets when it hits 360
     * exactly; from -90 it never hits 360, so after 354 comes 366, which the next call turns into
     * 6 without adding 12.
     */
    public void teleportStand() {
        Location loc = holo.getLocation().clone();
        loc.add(0, enderchestHeight, 0);
        loc.setYaw(Yaw);
        holo.teleport(loc);
        holo.createTeleportPacket();
        if (this.Yaw == 360) {
            this.Yaw = 0;
        } else if (this.Yaw > 360) {
            this.Yaw = this.Yaw - 360;
        } else {
            this.Yaw += 12f;
        }
    }

    // Two half-circle arcs around the chest, scaled on the x and z axes
    List<Location> getLocations(double xScale, double zScale, int index) {
        List<Location> locations = new ArrayList<>();
        for (int i2 = 0; i2 < 2; i2++) {
            // The step is PI divided by 71 minus speed times 28; at speed 1.0 that is PI/43, about
            // 44 points per arc, so a higher speed means fewer points and a faster orbit.
            for (double angle = 0; angle <= Math.PI; angle += Math.PI / ((60 + 10 + 1) - (floatingItemsSpeed * 14 * 2))) {
                double sin = Math.sin(angle);
                double y = Math.cos(angle);
                double x = xScale * sin;
                double z = zScale * sin;
                final double finalY;
                // The vertical offset depends on the prize type, so tools sit lowest and other
                // items between tools and everything else.
                if (Utils.checkIfContainsTools(prizes.get(index).getReward().getType())) {
                    finalY = -1.5;
                } else if (Utils.checkIfContainsItems(prizes.get(index).getReward().getType())) {
                    finalY = -0.9;
                } else {
                    finalY = -0.7;
                }
                // cos(angle) runs from 1 to -1, so the first arc goes down one side of the centre
                // point (0.5, 0.3, 0.5) and the mirrored second arc comes back up the other side,
                // closing the loop.
                if (i2 == 0)
                    locations.add(chestLocation.clone().add(0, finalY, 0).add(1.3 * x + 0.5, 1.5 * y + 0.3, 1.3 * z + 0.5));
                else
                    locations.add(chestLocation.clone().add(0, finalY, 0).subtract(1.3 * x - 0.5, 1.5 * y - 0.3, 1.3 * z - 0.5));
            }
        }
        return locations;
    }

    /**
     * Each slot gets its own tilt; the scale pairs are spread over the 15 slots so stands spawned
     * one after another orbit on different planes.
     */
    void setupLocations() {
        locs.put(0, getLocations(1, 1, 0));
        locs.put(7, getLocations(1, 0.5, 7));
        locs.put(14, getLocations(1, 0, 14));
        locs.put(2, getLocations(1, -1, 2));
        locs.put(12, getLocations(1, -0.5, 12));
        locs.put(8, getLocations(0.5, 1, 8));
        locs.put(1, getLocations(0, 1, 1));
        locs.put(13, getLocations(-1, 1, 13));
        locs.put(9, getLocations(-0.5, 1, 9));
        locs.put(5, getLocations(0.25, 0.75, 5));
        locs.put(11, getLocations(0.75, 0.25, 11));
        locs.put(3, getLocations(-0.25, -0.75, 3));
        locs.put(6, getLocations(-0.75, -0.25, 6));
        locs.put(10, getLocations(-0.5, -0.5, 10));
        locs.put(4, getLocations(0.5, 0.5, 4));
    }

    /**
     * Audience for this tick is the nearby players plus the opener, handled asynchronously in
     * groups of ten. Players still marked as shown but no longer in the audience get destroy
     * packets, lose their marking and have the hidden crate block restored; the result is copied
     * to the task helper.
     */
    public void sendPackets() {
        List<Player> entities = new CopyOnWriteArrayList<>(getNearbyEntities());
        if (player != null && player.isOnline()) {
            entities.add(player);
        }
        processPlayersInBatches(entities, 10, this::processPlayer);
        List<Object> destroyPackets = getDestroyPackets();
        Set<OfflinePlayer> players = new HashSet<>();
        // removeOfflinePlayers fills players right away, so the removeAll and unhide calls
        // that follow see it on this tick.
        removeOfflinePlayers(new CopyOnWriteArrayList<>(shownToPlayers), entities, destroyPackets, players);
        shownToPlayersAll.addAll(shownToPlayers);
        shownToPlayers.removeAll(players);
        players.forEach(p -> unhidePublicHolograms((Player) p));
        taskhelper.getContrabandShownToPlayers().clear();
        taskhelper.getContrabandShownToPlayers().addAll(shownToPlayers);

    }

    /**
     * Each group of batchSize players gets its own async task, so 25 players give three tasks of
     * 10, 10 and 5.
     */
    private void processPlayersInBatches(List<Player> players, int batchSize, Consumer<Player> action) {
        for (int i = 0; i < players.size(); i += batchSize) {
            final List<Player> batch = new ArrayList<>(players.subList(i, Math.min(i + batchSize, players.size())));
            new BukkitRunnable() {
                @Override
                public void run() {
                    batch.forEach(action);
                }
            }.runTaskAsynchronously(MonthlyCrate.getInstance());
        }
    }

    /**
     * Players already shown get only the step for this tick, while a newcomer gets the catch-up
     * state: the fake block and open chest if the counter is past 36 or 40, all hologram packets,
     * and the crate block hidden.
     */
    private void processPlayer(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        // On the tick phase four starts, the real block at chestLocation is sent back in place of
        // the fake one.
        if (taskhelper.getCounter() == ((floatingTimeBeforeStartingToDisappear * 20) + (15 * floatingSpawningInterval * 20)) + 41 + (floatingDisappearingInterval * 20 * (14 - size)) + (floatingTimeFinalRewards * 20)) {
            if (chestLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) {
                handler.sendPlayerHeadTexturePacket(player, chestLocation);
            } else {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        player.sendBlockChange(chestLocation, chestLocation.getBlock().getType(), (byte) chestLocation.getBlock().getData());
                    }
                }.runTask(MonthlyCrate.getInstance());
            }
        }
        // At tick 36 the fake block is sent now and again one tick later.
        if (shownToPlayers.contains(player)) {
            if (taskhelper.getCounter() == 36) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        player.sendBlockChange(chestLocation, Helmet.getType(), (byte) directionInteger);
                    }
                }.runTask(MonthlyCrate.getInstance());
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        player.sendBlockChange(chestLocation, Helmet.getType(), (byte) directionInteger);
                    }
                }.runTaskLater(MonthlyCrate.getInstance(), 1L);
            } else if (taskhelper.getCounter() == 40) {
                handler.sendPacket(player, chestOpenPacket);
            }
            if (holo != null) {
                if (holo.isTimeToDestroy()) {
                    handler.sendPacket(player, holo.getDestroyPacket());
                } else {
                    holo.sendAllPackets(player);
                }
            }
        } else {
            // The upper bound here is a fixed tick count, not one derived from the config times.
            if (taskhelper.getCounter() >= 36 && taskhelper.getCounter() < 436 + 41) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        player.sendBlockChange(chestLocation, Helmet.getType(), (byte) directionInteger);
                    }
                }.runTask(MonthlyCrate.getInstance());
            }
            if (taskhelper.getCounter() >= 40 && taskhelper.getCounter() < 436 + 41) {
                handler.sendPacket(player, chestOpenPacket);
            }
            if (holo != null) {
                if (holo.isTimeToDestroy()) {
                    handler.sendPacket(player, holo.getDestroyPacket());
                } else {
                    holo.sendAllPackets(player, true);
                    hidePublicHolograms(player);
                }
            }
            shownToPlayers.add(player);
        }
    }

    /**
     * Despite the name, it picks shown players who are online but missing from this tick's
     * audience. It runs at once on the calling thread, so playersToRemove is filled when it
     * returns.
     */
    private void removeOfflinePlayers(CopyOnWriteArrayList<Player> shownPlayers, List<Player> currentEntities, List<Object> destroyPackets, Set<OfflinePlayer> playersToRemove) {
        new BukkitRunnable() {
            @Override
            public void run() {
                shownPlayers.stream().filter(player -> !currentEntities.contains(player) && player != null && player.isOnline()).forEach(player -> {
                    destroyPackets.forEach(packet -> handler.sendPacket(player, packet));
                    playersToRemove.add(player);
                });
            }
        }.run();
    }

    public Set<Player> getNearbyEntities() {
        return getNearbyEntities(proximityDistance);
    }

    /**
     * In individual mode nobody nearby is included, leaving the opener added by sendPackets() as
     * the only viewer.
     */
    public Set<Player> getNearbyEntities(double radius2) {
        if (individual) {
            return new HashSet<>();
        }

        Set<Player> entities = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if ((p.getLocation().getWorld() != blockLoc.getWorld())) {
                continue;
            }
            final double distance = blockLoc.distanceSquared(p.getLocation());
            // Default radius: players closer than the view range but beyond the proximity
            // distance, or any player in view range when visibility is All. With proximity 3 and a
            // view range of 32, squared distances from 9 to 1024 qualify.
            if (radius2 == proximityDistance) {
                if ((distance < howFarShown) &&
                        ((distance > proximityDistance) || all)) {
                    entities.add(p);
                }
            } else if (radius2 == proximityDistance) {
                if (distance < 100D) {
                    entities.add(p);
                }
            } else {
                // Any other radius is compared with the squared distance, so callers pass a
                // squared value.
                if (distance <= radius2) {
                    entities.add(p);
                }
            }
        }
        return entities;
    }

    /**
     * Records blockLoc as hidden for this player; when it was already recorded it returns early,
     * so the block is hidden at most once per player. The block is replaced with air, or the
     * ItemsAdder entity is hidden, on the main thread.
     */
    public void hidePublicHolograms(Player player) {
        if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId())) {
            if (crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(blockLoc)) {
                return;
            } else {
                crate.getHiddenHologramsLocations().get(player.getUniqueId()).add(blockLoc);
            }
        } else {
            Set<Location> set = new HashSet<>();
            set.add(blockLoc);
            crate.getHiddenHologramsLocations().put(player.getUniqueId(), set);
        }

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                    player.sendBlockChange(block.getLocation(), Material.AIR, (byte) 0);
                } else {
                    crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendHidePacket(player);
                }
            }
        }.runTask(MonthlyCrate.getInstance());
    }

    /**
     * Queues blockLoc for unhiding only if it is in the player's hidden set, adding it once. It
     * then re-sends the crate block, chosen by the block type at chestLocation.
     */
    public void unhidePublicHolograms(Player player) {
        if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId())) {
            Set<Location> privateHolograms = crate.getHiddenHologramsLocations().get(player.getUniqueId());
            if (privateHolograms.contains(blockLoc)) {
                if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                    if (!crate.getUnhideHologramLocations().get(player.getUniqueId()).contains(blockLoc)) {
                        crate.getUnhideHologramLocations().get(player.getUniqueId()).add(blockLoc);
                    }
                } else {
                    crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(blockLoc)));
                }
            }
        }
        if (chestLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) {
            handler.sendPlayerHeadTexturePacket(player, block.getLocation());
        } else {
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                        player.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                    } else {
                        crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(player);
                    }
                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    /**
     * Uses a plain radius check with no lower bound, unlike getNearbyEntities(), so players
     * standing right by the crate hear the sounds too.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        if (individual) {
            return new HashSet<>();
        }

        Set<Player> entities = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if ((p.getLocation().getWorld() != blockLoc.getWorld())) {
                continue;
            }
            // soundHearingDistance is squared to match the squared distance, so a value of 8
            // reaches 8 blocks.
            if ((blockLoc.distanceSquared(p.getLocation()) < (double) soundHearingDistance * soundHearingDistance)) {
                entities.add(p);
            }
        }
        return entities;
    }

    /**
     * Built from the live helper lists on each call, so it covers only the stands still tracked
     * and any final-reward holograms; null holograms are skipped.
     */
    public List<Object> getDestroyPackets() {
        final List<Object> destroyPackets = new ArrayList<>();
        getAllHolograms().forEach(holos -> {
            if (holos != null) {
                destroyPackets.add(holos.getDestroyPacket());
            }
        });
        return destroyPackets;
    }

    /**
     * Stands removed in phase three have left taskHelpers and are not listed here.
     */
    public List<PacketHologram> getAllHolograms() {
        final List<PacketHologram> allHolos = new ArrayList<>();
        taskHelpers.forEach(taskHelper -> allHolos.add(taskHelper.getHolo()));
        finalTaskHelpers.forEach(taskHelper -> allHolos.add(taskHelper.getHolo()));
        return allHolos;
    }
}

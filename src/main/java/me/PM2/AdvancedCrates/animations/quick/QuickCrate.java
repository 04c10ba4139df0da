/*
 * Plays a short crate-opening animation in which one hologram per rolled reward, each holding that
 * reward's item, circles and rises above the crate block while name labels follow, all drawn with
 * client-side packets. The constructor rolls the rewards, lays out the stacked holograms and
 * schedules delayed chest-close and cleanup tasks. After that, run() fires each time the repeating
 * task behind taskHelper runs, moves the holograms according to its counter and calls
 * sendPackets(), which decides who sees the packets and tracks them in shownToPlayers. At counter
 * 25, clearRunnable() removes the holograms, hands out or rerolls the rewards and undoes the
 * shared crate bookkeeping.
 */
package me.PM2.AdvancedCrates.animations.quick;

import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;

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
import me.PM2.AdvancedCrates.gui.reroll.RerollReward;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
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

public class QuickCrate extends BukkitRunnable {
    /**
     * Supplies the counter that selects the animation phase in run(), the opening ID, and the ID
     * of the task to cancel.
     */
    RepeatingTaskHelper taskHelper;
    private final Player pl;
    private final Location MainLoc;
    private Crate crate;

    /**
     * Players currently receiving hologram packets; sendPackets() adds newcomers and drops those
     * who leave the recipient set.
     */
    Set<Player> shownToPlayers = new HashSet<>();
    /**
     * The constructor stores the square of the crate's proximity here, so it can be compared
     * directly with distanceSquared in getNearbyEntities().
     */
    int proximityDistance = 5;
    /**
     * Also stored squared by the constructor, as the outer limit of the display range.
     */
    int howFarShown = 5;
    private INMSHandler handler;

    /**
     * Individual (also set for the Opener option) shows the animation only to the opener; all lets
     * players inside the proximity distance see it as well.
     */
    boolean individual = false;
    boolean all = false;
    /**
     * Lid packets are built only for CHEST and ENDER_CHEST blocks; for any other block type both
     * stay null.
     */
    Object chestOpenPacket;
    Object chestClosePacket;
    /**
     * One-shot flags: sendPackets() acts on them for every recipient in one pass and then clears
     * them, and the same holds for timeToSpawn.
     */
    boolean timeToOpen = false;
    boolean timeToClose = false;
    Block block;

    /**
     * Rewards of any permission group whose permission the opener holds are collected in
     * removeItems.
     */
    HashMap<List<String>, List<Reward>> blacklistedPermissions;
    final List<Reward> removeItems = new ArrayList<>();
    boolean timeToSpawn = false;

    List<PacketHologram> holograms = new ArrayList<>(); //changing holder model item
    List<PacketHologram> hologramsSmall = new ArrayList<>(); //item name labels
    /**
     * Anchor of the animation; run() raises it in place with Location.add, so its Y keeps changing
     * during the animation.
     */
    Location bestStandLoc;
    Location nextPoint;
    List<Reward> rewards = new ArrayList<>();
    /**
     * Sound range in blocks, 8 when the setting is absent; it is squared when compared with
     * distances.
     */
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);

    boolean rewardsDontRepeat = false;
    List<Reward> guaranteedRewards = new ArrayList<>();
    List<Reward> excludeRewards = new ArrayList<>();
    int directionInteger;
    /**
     * Per-slot base height of the item model above the anchor: 0.0 for tools, 0.25 for items, 1.0
     * for anything else.
     */
    Map<Integer, Double> testing = new HashMap<>();
    /**
     * Per-slot label height above the anchor: 2.4 for tools, 2.1 otherwise.
     */
    Map<Integer, Double> nameHeights = new HashMap<>();

    /**
     * Cumulative stack offset per slot; it has one more entry than there are rewards because each
     * slot writes the start height of the next one.
     */
    List<Double> addY = new ArrayList<>();
    /**
     * Key under which the rewards are queued in the crate's give queue when reroll is off.
     */
    private String uniqueOpeningID;
    /**
     * Every player ever shown the animation, kept even after they leave the range.
     */
    private Set<Player> shownToPlayersAll = new HashSet<>();

    public QuickCrate(RepeatingTaskHelper taskHelper, Block block, Player pl, Material material, Crate crate, INMSHandler handler, String direction) {
        this.taskHelper = taskHelper;
        uniqueOpeningID = this.taskHelper.getUniqueOpeningID();
        MainLoc = block.getLocation();
        this.pl = pl;
        this.rewardsDontRepeat = crate.getRewardsDontRepeat();
        this.handler = handler;
        this.block = block;
        this.setCrate(crate);
        this.guaranteedRewards = crate.getGuaranteedRewards();
        this.individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        this.all = crate.getVisibilityOption().equalsIgnoreCase("All");
        // Both ranges are squared so that later checks can use distanceSquared; for example, a
        // proximity of 3 becomes 9.
        this.howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        this.proximityDistance = crate.getProximity() * crate.getProximity();

        if (direction.equalsIgnoreCase("South")) {
            directionInteger = 2;
        } else if (direction.equalsIgnoreCase("East")) {
            directionInteger = 4;
        } else if (direction.equalsIgnoreCase("North")) {
            directionInteger = 3;
        } else {
            directionInteger = 5;
        }

        if (block.getType() == Material.CHEST) {
            chestOpenPacket = handler.getOpenChestPacket(block.getLocation(), true);
            chestClosePacket = handler.getOpenChestPacket(block.getLocation(), false);
        } else if (block.getType() == Material.ENDER_CHEST) {
            chestOpenPacket = handler.getOpenEnderChestPacket(block.getLocation(), true);
            chestClosePacket = handler.getOpenEnderChestPacket(block.getLocation(), false);
        }


        blacklistedPermissions = new HashMap<>(crate.getBlacklistedPermissions());
        if (pl != null) { //Only for players
            // Within each group, the first permission held adds that group's rewards and the break
            // moves on to the next group; a player matching two groups gets both groups' rewards,
            // so removeItems may hold duplicates.
            for (List<String> list : blacklistedPermissions.keySet()) {
                for (String permission : list) {
                    if (pl.hasPermission(permission)) {
                        removeItems.addAll(blacklistedPermissions.get(list));
                        break;
                    }
                }
            }
        }

        // Blacklisted rewards seed the exclusion list used by the no-repeat draw.
        if (rewardsDontRepeat) {
            excludeRewards.addAll(removeItems);
        }

        // When the low pool is smaller than the number of slots, no-repeat is turned off here and
        // is also written back to the Crate object through setRewardsDontRepeat(false).
        if (rewardsDontRepeat && crate.getLowRewards().size() < crate.getSize()) {
            crate.setRewardsDontRepeat(false);
            rewardsDontRepeat = false;
        }

        for (int i = 0; i < crate.getSize(); i++) {
            // Once the slot index reaches the pool size, uniqueness is dropped; e.g. pool 3,
            // size 4: slot index 3 switches over.
            if (i >= crate.getLowRewards().size()) {
                rewardsDontRepeat = false;
            }

            Reward reward;
            // Guaranteed rewards fill slots first, in random order, and each is removed after
            // being picked so it fills only one slot; the low pool is drawn from only once they
            // run out.
            if (!guaranteedRewards.isEmpty()) {
                reward = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                guaranteedRewards.remove(reward);
            } else {
                // Without no-repeat, only the blacklisted rewards are excluded, passed as a new
                // list rather than removeItems itself.
                reward = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
            }
            rewards.add(reward);

            if (rewardsDontRepeat) {
                excludeRewards.add(reward);
            }
        }

        // Centers the anchor on the block in X and Z and starts it 1.5 below the block's corner.
        bestStandLoc = MainLoc.clone().add(0.5, -1.5, 0.5);
        double stackHeight = 0;

        // Prefills size + 1 zeros so that addY.set(i + 1, ...) is valid for the last slot.
        for (int i = 0; i < rewards.size() + 1; i++) {
            addY.add(0.0);
        }

        for (int i = 0; i < rewards.size(); i++) {
            Reward reward = rewards.get(i);
            boolean isADifferentModel = false;
            // Tools add 0.7 to their own offset when the previous reward was not a tool, and 0.85
            // to the next slot when the following reward is also a tool. For example, item, tool,
            // tool gives addY 0, 1.7, 4.0 and a final 5.45: the item adds 1, the first tool 1.45 +
            // 0.7 + 0.85, the second tool 1.45.
            if (Utils.checkIfContainsTools(reward.getReward().getType())) {
                if (i - 1 >= 0 && !Utils.checkIfContainsTools(rewards.get(i - 1).getReward().getType())) {
                    isADifferentModel = true;
                    addY.set(i, addY.get(i) + 0.7);
                }
                testing.put(i, 0.0);
                nameHeights.put(i, 2.4);
                holograms.add(new PacketHologram("", bestStandLoc, bestStandLoc.getY() + testing.get(i) + addY.get(i), handler));
                holograms.get(i).setRightArmPose(260, 315, 0);
                stackHeight += 1.45;
                if (isADifferentModel) {
                    stackHeight += 0.7;
                }
                if (rewards.size() > i + 1 && Utils.checkIfContainsTools(rewards.get(i + 1).getReward().getType())) {
                    stackHeight += 0.85;
                }
                addY.set(i + 1, stackHeight);
            } else if (Utils.checkIfContainsItems(reward.getReward().getType())) {
                testing.put(i, 0.25);
                nameHeights.put(i, 2.1);
                holograms.add(new PacketHologram("", bestStandLoc, bestStandLoc.getY() + testing.get(i) + addY.get(i), handler));
                holograms.get(i).setRightArmPose(275, 320, 0);
                stackHeight += 1;
                addY.set(i + 1, stackHeight);
            } else {
                testing.put(i, 1.0);
                nameHeights.put(i, 2.1);
                holograms.add(new PacketHologram("", bestStandLoc, bestStandLoc.getY() + testing.get(i) + addY.get(i), handler));
                holograms.get(i).setRightArmPose(350, 325, 345);
                stackHeight += 1;
                addY.set(i + 1, stackHeight);
            }
            // The label uses the display name if it is set, the default item name if that name is
            // an empty string, and the material name if no display name exists.
            hologramsSmall.add(new PacketHologram(reward.getItemBuilder().hasDisplayName() ? reward.getItemBuilder().getDisplayName().equals("") ? Utils.getDefaultItemName(reward.getReward()) : reward.getItemBuilder().getDisplayName() : reward.getReward().getType().name(), bestStandLoc, bestStandLoc.getY() + nameHeights.get(i) + addY.get(i), handler));
            // Metadata and equipment packets are built once here; after this, run() only creates
            // teleport packets.
            holograms.get(i).createMetadataPacket();
            holograms.get(i).createEquipmentPacket(reward.getReward());
        }

        // Runs off the main thread 60 ticks after construction and sends the close-lid packet
        // through sendPackets().
        BukkitRunnable BlockPacket = new BukkitRunnable() {

            @Override
            public void run() {
                timeToClose = true;
                sendPackets();
            }
        };
        BlockPacket.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), 60); //3 sec

        // Runs on the main thread one tick after that. For each current viewer whose hidden
        // hologram locations include MainLoc, it queues MainLoc to be unhidden. It then
        // unregisters the opener and, if the block reads as AIR or BARRIER, sends the opener
        // either a block change with the block's current type and data or the show packet of the
        // entity registered under that location string.
        BukkitRunnable RunPacket = new BukkitRunnable() {
            @Override
            public void run() {
                timeToClose = true;
                shownToPlayers.forEach(sp -> {
                    if (crate.getHiddenHologramsLocations().containsKey(sp.getUniqueId())) {
                        if (crate.getHiddenHologramsLocations().get(sp.getUniqueId()).contains(MainLoc)) {
                            if (crate.getUnhideHologramLocations().containsKey(sp.getUniqueId())) {
                                crate.getUnhideHologramLocations().get(sp.getUniqueId()).add(MainLoc);
                            } else {
                                crate.getUnhideHologramLocations().put(sp.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
                            }
                        }
                    }
                });
                crate.removePlayerOpeningCrate(pl, MainLoc);
                if (MainLoc.getBlock().getType() == Material.AIR || MainLoc.getBlock().getType() == XMaterial.BARRIER.parseMaterial()) {
                    if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                        pl.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                    } else {
                        crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(pl);
                    }
                }
                sendPackets();
            }
        };
        RunPacket.runTaskLater(MonthlyCrate.getInstance(), 61);

        // Cancels the repeating task 4200 ticks after construction, even if the animation has not
        // reached clearRunnable().
        BukkitRunnable clearTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (taskHelper != null) {
                    Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
                }
            }
        };
        clearTask.runTaskLater(MonthlyCrate.getInstance(), 4200); //3.5min
    }

    @Override
    public void run() {
        // Ticks 0-9: each call raises the anchor by 0.1 in place, so the models orbit while
        // climbing 1.0 in total, and the labels are placed above the raised anchor. The angle
        // argument 10 * counter / 10 uses integer arithmetic and equals the counter, for example 7
        // at tick 7.
        if (taskHelper.getCounter() < 10) {
            nextPoint = Utils.getLocationAroundCircle(bestStandLoc.add(0, 0.1, 0), 0.43549999594688416, 10 * taskHelper.getCounter() / 10, 1, 0);
            for (int i = 0; i < crate.getSize(); i++) {
                holograms.get(i).teleport(nextPoint.clone().add(0, testing.get(i) + addY.get(i), 0));
                hologramsSmall.get(i).teleport(bestStandLoc.clone().add(0, nameHeights.get(i) + addY.get(i), 0));
                holograms.get(i).createTeleportPacket();
                hologramsSmall.get(i).createTeleportPacket();
            }
        } else if (taskHelper.getCounter() < 20) {
            nextPoint = Utils.getLocationAroundCircle(bestStandLoc, 0.43549999594688416, 10 * taskHelper.getCounter() / 10, 1, 0);
            for (int i = 0; i < crate.getSize(); i++) {
                holograms.get(i).teleport(nextPoint.clone().add(0, testing.get(i) + addY.get(i), 0));
                holograms.get(i).createTeleportPacket();
            }
        } else if (taskHelper.getCounter() == 25) {
            timeToClose = true;
            sendPackets();
            this.clearRunnable();
            return;
        } else {
            nextPoint = Utils.getLocationAroundCircle(bestStandLoc.add(0, 1, 0), 0.43549999594688416, 10 * taskHelper.getCounter() / 10, 1, 0);
            for (int i = 0; i < crate.getSize(); i++) {
                holograms.get(i).teleport(nextPoint.clone().add(0, testing.get(i) + addY.get(i), 0));
                hologramsSmall.get(i).teleport(bestStandLoc.clone().add(0, nameHeights.get(i) + addY.get(i), 0));
                holograms.get(i).createTeleportPacket();
                hologramsSmall.get(i).createTeleportPacket();
            }
        }
        // Every tick except the last pushes the new positions to viewers and advances the counter.
        sendPackets();
        taskHelper.increment();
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
        // Recipients are the nearby set plus the opener while online; in individual mode the
        // nearby set is empty, so only the opener receives packets.
        Set<Player> nearByPlayers = getNearbyEntities();
        if (pl != null) {
            if (pl.isOnline()) {
                nearByPlayers.add(pl);
            }
        }
        nearByPlayers.forEach(sp -> {
            if (sp != null) {
                if (sp.isOnline()) {
                    // Known viewers get updates, or the destroy packet for holograms flagged for
                    // destruction; timeToSpawn forces a full spawn to be re-sent first.
                    if (shownToPlayers.contains(sp)) {
                        getAllHolograms().forEach(holo -> {
                            if (timeToSpawn) {
                                holo.sendAllPackets(sp, true);
                            }
                            if (holo.isTimeToDestroy()) {
                                handler.sendPacket(sp, holo.getDestroyPacket());
                            } else {
                                holo.sendAllPackets(sp);
                            }
                        });
                    } else {
                        // A new viewer receives the full spawn and the open-lid packet once and is
                        // then recorded.
                        getAllHolograms().forEach(holo -> {
                            if (holo.isTimeToDestroy()) {
                                handler.sendPacket(sp, holo.getDestroyPacket());
                            } else {
                                holo.sendAllPackets(sp, true);
                            }
                        });
                        handler.sendPacket(sp, chestOpenPacket);
                        shownToPlayers.add(sp);
                    }
                    if (timeToOpen) {
                        handler.sendPacket(sp, chestOpenPacket);
                    }
                    if (timeToClose) {
                        handler.sendPacket(sp, chestClosePacket);
                    }
                }
            }
        });

        // Clearing the flags after the loop makes each one apply to exactly one pass.
        if (timeToOpen) {
            timeToOpen = false;
        }
        if (timeToSpawn) {
            timeToSpawn = false;
        }
        if (timeToClose) {
            timeToClose = false;
        }

        // Viewers no longer in the recipient set get every destroy packet and, if the block reads
        // as AIR or BARRIER, its current appearance. They are collected first and removed after
        // the loop, because removing them while iterating shownToPlayers would throw
        // ConcurrentModificationException. While the opener is online, they are always a recipient
        // and are never dropped here.
        List<Object> destroy = getDestroyPackets();
        List<Player> remove = new ArrayList<>();
        shownToPlayers.forEach(player -> {
            if (player != null) {
                if (player.isOnline()) {
                    Player p = player;
                    if (!nearByPlayers.contains(p)) {
                        if (block.getType() == Material.AIR || block.getType() == XMaterial.BARRIER.parseMaterial()) {
                            if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                                p.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                            } else {
                                crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(p);
                            }
                        }
                        destroy.forEach(packet -> {
                            handler.sendPacket(p, packet);
                        });
                        remove.add(player);
                    }
                }
            }
        });

        // shownToPlayersAll is updated before the removal, so it keeps the players dropped in this
        // pass.
        shownToPlayersAll.addAll(shownToPlayers);
        shownToPlayers.removeAll(remove);

    }

    /**
     * Returns a fresh list with item models before labels; this order also fixes the order of
     * getDestroyPackets().
     */
    public List<PacketHologram> getAllHolograms() {
        List<PacketHologram> list = new ArrayList<>();
        if (holograms != null) {
            list.addAll(holograms);
        }
        if (hologramsSmall != null) {
            list.addAll(hologramsSmall);
        }
        return list;
    }

    /**
     * Called from run() at tick 25. It first appends the destroy packets to the opener's entry in
     * the crate's per-player map, creating the entry if none exists.
     */
    public void clearRunnable() {
        if (crate.getDeletePacketForPlayer().containsKey(pl)) {
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }

        // Scheduled on the main thread for the next tick, while the rest of this method continues
        // at once on the calling thread.
        BukkitRunnable RunPacket = new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    getDestroyPackets().forEach(packet -> {
                        handler.sendPacket(player, packet);
                    });
                }

                getAllHolograms().forEach(holo -> {
                    holo.removeEntity();
                });

                // With reroll enabled, the rolled rewards open in a reroll menu. Otherwise they
                // are queued under uniqueOpeningID with the current time, and the final messages
                // are sent.
                if (crate.isRerollEnabled()) {
                    List<ItemStack> rewardItems = new ArrayList<>();
                    rewards.forEach(rw -> rewardItems.add(rw.getDisplayBuilder().getItem()));
                    (new RerollReward(pl, null, "&eWon Rewards Reroll", crate, rewards, rewardItems)).openMenu();
                } else {
                    crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, pl, rewards, System.currentTimeMillis(), crate));
                    Utils.sendFinalMessages(crate, rewards, pl);
                }

            }
        };
        RunPacket.runTask(MonthlyCrate.getInstance()); //sync

        // Removes the opener and this location from the plugin-wide opening bookkeeping.
        if (MonthlyCrate.PlayersOpeningCrate.contains(pl)) {
            MonthlyCrate.PlayersOpeningCrate.remove(pl);
        }

        MonthlyCrate.CratesLocationsWithoutPackets.remove(MainLoc);

        // Disappear sounds play at MainLoc for players in hearing range, none in individual mode,
        // plus the online opener. A missing list plays nothing and blank entries are skipped,
        // while an unrecognized name makes Optional.get() throw NoSuchElementException.
        List<String> list = MonthlyCrate.sounds.containsKey("Quick_Animation_Sounds.On_Crate_Disappear") ? MonthlyCrate.sounds.get("Quick_Animation_Sounds.On_Crate_Disappear") : new ArrayList<>();

        for (String sound : list) {
            if (sound != null && !sound.isEmpty()) {
                SoundData sd = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Quicke_Animation_Sounds.On_Crate_Disappear_Volume"), MonthlyCrate.soundsVolumes.get("Quick_Animation_Sounds.On_Crate_Disappear_Pitch"));
                Set<Player> nearby = new HashSet<>(getNearbyEntitiesSounds());
                if (pl != null) {
                    if (pl.isOnline()) {
                        nearby.add(pl);
                    }
                }
                nearby.forEach(player -> {
                    sd.playTo(player, MainLoc);
                });
            }
        }

        // Queues the hidden hologram at MainLoc to reappear for the opener, and through
        // unhidePublicHolograms for every player still in shownToPlayers.
        if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId())) {
            if (crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(MainLoc)) {
                if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {
                    crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(MainLoc);
                } else {
                    crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
                }
            }
        }

        shownToPlayers.forEach(player -> {
            unhidePublicHolograms(player);
        });

        // Decrements the global count of openings in progress.
        MonthlyCrate.GlobalCratesOpening--;

        // For the NPC and MOB display types, the crate's placeholder is placed again at MainLoc.
        if (!crate.getDisplayType().isEmpty()) {
            if (crate.getDisplayType().equalsIgnoreCase("NPC") || crate.getDisplayType().equalsIgnoreCase("MOB")) {
                crate.getDynamicCratePlaceholder().place(MainLoc);
            }
        }

        // Decrements the opener's placed-crate count, leaving a count of zero unchanged.
        if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId())) {
            if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) != 0) {
                MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
            }
        }

        Location plateLocation = MainLoc.clone().add(-0.2, 0, 0.7);

        // Removes this crate's plate location. If no entry is exactly equal, it falls back to the
        // first entry in the same world closer than 0.01 blocks, which tolerates tiny
        // floating-point differences in the added offsets.
        if (!MonthlyCrate.CratesLocations.remove(plateLocation)) {
            for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(plateLocation.getWorld().getName()) && MonthlyCrate.CratesLocations.get(i).distance(plateLocation) < 0.01) {
                    MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                    break;
                }
            }
        }

        // Marks the opener as no longer opening at MainLoc; closeCrate() is skipped when reroll is
        // enabled.
        PlayerData data = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
        data.setOpeningCrate(false, MainLoc);
        if (!crate.isRerollEnabled()) {
            data.closeCrate();
        }

        if (crate.getDeletePacketForPlayer().containsKey(pl)) {
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }

        // Stops the repeating task so that run() is not called again.
        if (taskHelper != null) {
            Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
        }
    }


    /**
     * Adds MainLoc to the player's unhide set, creating the set on first use, but only when the
     * crate lists MainLoc among that player's hidden hologram locations; otherwise nothing
     * changes.
     */
    public void unhidePublicHolograms(Player sp) {
        if (crate.getHiddenHologramsLocations().containsKey(sp.getUniqueId())) {
            if (crate.getHiddenHologramsLocations().get(sp.getUniqueId()).contains(MainLoc)) {
                if (crate.getUnhideHologramLocations().containsKey(sp.getUniqueId())) {
                    crate.getUnhideHologramLocations().get(sp.getUniqueId()).add(MainLoc);
                } else {
                    crate.getUnhideHologramLocations().put(sp.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
                }
            }
        }
    }

    /**
     * Returns the players in the same world within soundHearingDistance; the set is always empty
     * in individual mode.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        if (individual) {
            return new HashSet<>();
        } else {
            Set<Player> set = new HashSet<>();
            for (Player entity : Bukkit.getOnlinePlayers()) {
                if (entity.getLocation().getWorld() == MainLoc.getWorld()) {
                    // The squared distance is compared with the setting squared.
                    if (MainLoc.distanceSquared(entity.getLocation()) < (double) soundHearingDistance * soundHearingDistance) {
                        set.add(entity);
                    }
                }
            }
            return set;
        }
    }

    /**
     * A player qualifies when their squared distance is below howFarShown and either above
     * proximityDistance or the mode is all. For example, with squared limits 100 and 9, a player 2
     * blocks away (4) is left out unless all is set, while one 5 blocks away (25) is included.
     */
    public Set<Player> getNearbyEntities() {
        if (individual) {
            return new HashSet<>();
        } else {
            Set<Player> set = new HashSet<>();
            for (Player entity : Bukkit.getOnlinePlayers()) {
                if (entity.getLocation().getWorld() == MainLoc.getWorld()) {
                    double dist = MainLoc.distanceSquared(entity.getLocation());
                    if (dist < howFarShown) {
                        if ((dist > proximityDistance || this.all)) {
                            set.add(entity);
                        }
                    }
                }
            }
            return set;
        }
    }

    /**
     * Shows an effect or particle at loc to the same recipients as sendPackets(). A non-null
     * effect name wins, and value is then passed as effect data; otherwise it is the particle
     * count. An unknown name makes valueOf throw IllegalArgumentException.
     */
    public void sendParticlesAndEffects(Location loc, String effect, String particle, int value) {
        Set<Player> nearByPlayers = getNearbyEntities();
        if (pl != null) {
            if (pl.isOnline()) {
                nearByPlayers.add(pl);
            }
        }
        nearByPlayers.forEach(sp -> {
            if (sp != null) {
                if (sp.isOnline()) {
                    if (effect != null) {
                        sp.playEffect(loc, Effect.valueOf(effect), value);
                    } else {
                        sp.spawnParticle(Particle.valueOf(particle), loc, value);
                    }
                }
            }
        });
    }

    /**
     * Builds a fresh list with one destroy packet per hologram, in the order of getAllHolograms().
     */
    public List<Object> getDestroyPackets() {
        List<Object> list = new ArrayList<>();
        getAllHolograms().forEach(holo -> {
            list.add(holo.getDestroyPacket());
        });
        return list;
    }

}

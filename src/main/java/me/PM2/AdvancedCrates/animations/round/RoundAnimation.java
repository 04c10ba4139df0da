/*
 * Runs one crate opening as a ring of client-side armour stands, built only from packets, that
 * spin around the crate while their shown rewards are re-rolled. The constructor builds `size`
 * groups of three stands on the ring and an optional best-prize group, draws the first rewards,
 * plays the placement sounds and sends the first packets. Each call of run() is one tick. It
 * rotates every group, re-rolls rewards every changeTime ticks and plays a spin sound every 5
 * ticks. When the tick count reaches the configured length, it schedules a staggered reveal, the
 * reward hand-out or reroll menu, the guaranteed-prize commands and a clean-up of the shared
 * MonthlyCrate state. sendPackets, the viewer queries and the hide/unhide helpers share the
 * shownToPlayers set and the stand-keyed maps with all of these steps.
 */
package me.PM2.AdvancedCrates.animations.round;

import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.reroll.RerollReward;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.listeners.MonthlyCrateListener;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Scheduled as a repeating task, so run() fires once per tick. All reward state lives in maps
 * keyed by a stand group's list, so the constructor, the re-roll cycles and the end sequence all
 * read and write the same entries.
 */
public class RoundAnimation extends BukkitRunnable {

    /**
     * Tracks the repeating task for this opening. Its task ID is cancelled at the end of the
     * animation, by clear() and by a safety timer. The field is nulled after cancelling so later
     * cancels are skipped.
     */
    RepeatingTaskHelper taskhelper;
    Location blockLoc;
    int size;
    String crateName;
    /**
     * Ticks animated so far. It rises by one per animating tick and is checked against
     * animationLenght * 20 to decide when the end sequence starts.
     */
    int counter = 0;
    Player player;
    /**
     * Listeners unregistered during the final clean-up task.
     */
    Set<Listener> chunksLoad = null;
    boolean hasBestPrize = true;
    Crate crate;
    /**
     * In mystery mode, holds the groups still showing a mystery item. Each re-roll cycle takes one
     * out, and an empty list means every ring group has been revealed.
     */
    List<List<PacketHologram>> standsItemChanged = new ArrayList<>();
    String changeParticle = "";
    boolean lightning = true;
    /**
     * Low-tier rewards the opener may not win because they hold a permission from a blacklist
     * entry. It is filled once in the constructor and seeds excludeRewards before each draw.
     */
    final Set<Reward> removeItems = new HashSet<>();
    final HashMap<List<String>, List<Reward>> blacklistedPermissions;
    final List<Reward> removeItemsHigh = new ArrayList<>();
    final HashMap<List<String>, List<Reward>> blacklistedPermissionsHigh;
    Location targetLocation;
    float animationSpeed = 1.0f;
    double animationLenght;
    List<ItemStack> prizes = new ArrayList<>();
    /**
     * Ticks between re-roll cycles. run() re-rolls when counter % changeTime == 0, so with 16 the
     * cycles fall on ticks 0, 16, 32 and so on.
     */
    int changeTime = 16;
    boolean showMysteryItems = false;
    boolean rewardsDontRepeat = false;
    /**
     * Rewards excluded from the next low-tier draw. When rewardsDontRepeat is set, each drawn
     * reward is appended so one cycle cannot show it twice. The list is reset to removeItems at
     * the start of every cycle.
     */
    List<Reward> excludeRewards = new ArrayList<>();
    /**
     * Anchor of the best-prize group. It is moved in place when the group's label is created, so
     * later reads see the shifted position.
     */
    Location bestPrize;
    SimpleConfig config;
    PacketHologram bestStandsSmall;
    /**
     * The three stands of the best-prize group. The list object itself is the key for this group
     * in whichStandHasItem, hologramItem and hologramReward.
     */
    List<PacketHologram> BestStand = new ArrayList<>();
    final ArrayList<List<PacketHologram>> stands = new ArrayList<>();
    ArrayList<PacketHologram> standsSmall = new ArrayList<>();
    /**
     * Item currently shown by each stand group, keyed by the group's list. The end sequence reads
     * it to build the prizes list.
     */
    HashMap<Object, ItemStack> hologramItem = new HashMap<>();
    /**
     * Reward currently shown by each stand group, keyed the same way as hologramItem. The end
     * sequence turns these into the rewards that are handed out.
     */
    HashMap<Object, Reward> hologramReward = new HashMap<>();
    List<PacketHologram> publicHolograms;
    final INMSHandler handler = NameTagAPI.getNMSHandler();
    /**
     * Index (0, 1 or 2) of the stand in a group that holds the item. Tools use 0, items from the
     * items check use 1 and everything else uses 2, because each stand has its own height, yaw and
     * arm pose.
     */
    HashMap<Object, Integer> whichStandHasItem = new HashMap<>();
    /**
     * Stored squared in the constructor so it can be compared directly with distanceSquared.
     */
    int proximityDistance = 5;
    /**
     * Stored squared as well. For example, a configured distance of 40 becomes 1600.
     */
    int howFarShown = 5;
    /**
     * Set shared through taskhelper of players who have already received spawn packets. Players
     * enter it in processPlayer and leave it in sendPackets once they drop out of range.
     */
    Set<Player> shownToPlayers;
    List<Object> lightningPackets = new ArrayList<>();
    List<Reward> guaranteedRewards = new ArrayList<>();
    Location blockPlacedLocation;
    boolean individual = false;
    boolean all = false;
    Block crateBlock;
    /**
     * Toggled by every sendPackets call, so only every other call actually sends. Callers that
     * must send at once reset it to false first.
     */
    boolean timeToSkip = false;
    /**
     * Falls back to 8 blocks when the sound config has no hearing distance.
     */
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);
    /**
     * Key under which this opening's rewards are queued in the crate's give queue.
     */
    private String uniqueOpeningID;
    private Set<Player> shownToPlayersAll = new HashSet<>();

    public RoundAnimation(RepeatingTaskHelper taskhelper, Location blockLoc, Crate crate, String crateName, Player player, Set<Listener> chunksLoad, Location blockPlacedLocation) {
        this.taskhelper = taskhelper;
        this.uniqueOpeningID = this.taskhelper.getUniqueOpeningID();
        this.blockLoc = blockLoc;
        this.crate = crate;
        this.blockPlacedLocation = blockPlacedLocation;
        size = crate.getSize();
        this.crateName = crateName;
        this.player = player;
        this.chunksLoad = chunksLoad;
        this.crateBlock = blockLoc.getBlock();
        this.shownToPlayers = taskhelper.getShownToPlayers();

        // Both "Individual" and "Opener" make getNearbyEntities return nothing, so only the
        // opener, added separately by each caller, gets packets and effects.
        individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        all = crate.getVisibilityOption().equalsIgnoreCase("All");

        hasBestPrize = crate.hasBestPrizes();

        changeParticle = crate.getItemChangeParticleRound();
        lightning = crate.isRoundLightning();

        guaranteedRewards.addAll(crate.getGuaranteedRewards());

        blacklistedPermissions = new HashMap<>(crate.getBlacklistedPermissions());
        blacklistedPermissionsHigh = new HashMap<>(crate.getBlacklistedPermissionsHigh());
        // Centre of the ring: one block along x and two blocks up from the crate block.
        targetLocation = new Location(this.blockLoc.getWorld(), this.blockLoc.getX() + 1D, this.blockLoc.getY() + 2D, this.blockLoc.getZ());
        // Turns the configured speed into a divisor for the per-tick angle. A configured 90 gives
        // 2.0, so the ring angle in run() advances by 3.7 / 2.0 = 1.85 per tick; a larger
        // configured value spins faster.
        animationSpeed = (float) (180.0 / crate.getRoundAnimationSpeed());
        animationLenght = crate.getRoundAnimationLenght();
        // Both distances are squared here so the viewer checks can skip square roots.
        howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        proximityDistance = crate.getProximity() * crate.getProximity();
        if (showMysteryItems) {
            // Spreads the reveals over the animation. With a length of 5 seconds and size 8, this
            // gives 100 / 12 = 8 ticks after int truncation.
            changeTime = (int) (animationLenght * 20 / (size + 4));
        }
        rewardsDontRepeat = crate.getRewardsDontRepeat();

        // For each blacklist entry, the first permission the opener holds adds that entry's
        // rewards. The break only leaves the inner loop, so every entry is still checked.
        for (List<String> p : blacklistedPermissions.keySet()) {
            for (String perm : p) {
                if (player.hasPermission(perm)) {
                    removeItems.addAll(blacklistedPermissions.get(p));
                    break;

                }
            }
        }
        if (player != null) {
            for (List<String> p : blacklistedPermissionsHigh.keySet()) {
                for (String perm : p) {
                    if (player.hasPermission(perm)) {
                        removeItemsHigh.addAll(blacklistedPermissionsHigh.get(p));
                        break;
                    }
                }
            }
        }

        // Public hologram placed four blocks above the ring centre, at x+1 and y+6.
        publicHolograms = MonthlyCrate.publicHologramPacket(new Location(this.blockLoc.getWorld(), this.blockLoc.getX() + 1D, this.blockLoc.getY() + 6D, this.blockLoc.getZ()), player, crate.getPublicHologramText(), handler);
        // One spawn point per ring group, spread around the ring centre.
        ArrayList<Location> spawnLocations = MonthlyCrateListener.getSpawnLocations(new Location(this.blockLoc.getWorld(), this.blockLoc.getX() + 1D, this.blockLoc.getY() + 2D, this.blockLoc.getZ()), size);
        // Placement sounds. Each non-empty configured name is matched through XSound and played at
        // the crate block.
        for (String sound : MonthlyCrate.sounds.get("Round_Animation_Sounds.On_Crate_Place")) {
            if (sound != null && !sound.isEmpty()) {
                final SoundData sd = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Crate_Place_Volume"), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Crate_Place_Pitch"));
                // A Set, so an opener who is also within hearing range hears each sound only once.
                Set<Player> onlineplayers = new HashSet<>(getNearbyEntitiesSounds());
                if (player != null && player.isOnline()) {
                    onlineplayers.add(player);
                }
                onlineplayers.forEach((p) -> {
                    sd.playTo(p, this.blockLoc);
                });
            }
        }

        List<ItemStack> mysteryItems = crate.getMysteryItems();
        List<String> mysteryNames = crate.getMysteryNames();

        // Seeds the exclusions with the blacklist before the first draws.
        excludeRewards.clear();
        excludeRewards.addAll(removeItems);
        // Builds one group per spawn point: three stands, a name label, and the first reward or
        // mystery item.
        for (Location l : spawnLocations) {
            PacketHologram fakeItemsHologram = null;
            int which = 0;
            List<PacketHologram> holograms = new ArrayList<>();
            // Three stands per spot at different heights and arm poses, so tools, items and other
            // types each look right in one of them.
            for (int i = 0; i < 3; i++) {
                double yOffset = 0;
                float yaw;
                if (i == 0) {
                    yOffset = -1.45D;
                    yaw = -36;
                } else if (i == 1) {
                    yOffset = -1.2D;
                    yaw = 64;
                } else {
                    yOffset = -0.46D;
                    yaw = -9.1f;
                }
                // setYaw changes l in place, so the offsets add up. With a base yaw of 0, stand 0
                // faces -36, stand 1 faces 28 and stand 2 faces 18.9.
                l.setYaw(l.getYaw() + yaw);
                PacketHologram hologram = new PacketHologram("", l, l.getY() + yOffset, handler);
                holograms.add(hologram);
                if (i == 0) {
                    hologram.setRightArmPose(260, 315, 0);
                } else if (i == 1) {
                    hologram.setRightArmPose(275, 320, 0);
                } else {
                    hologram.setRightArmPose(350, 325, 345);
                }
            }
            ItemStack prize;
            Reward r;
            // Mystery mode shows a random mystery item under a random colourised mystery name, or
            // a blank name if none are set.
            if (showMysteryItems) {
                prize = mysteryItems.get(ThreadLocalRandom.current().nextInt(0, mysteryItems.size())).clone();

                ItemMeta im = prize.getItemMeta();
                if (mysteryNames.isEmpty()) {
                    im.setDisplayName("");
                } else {
                    im.setDisplayName(Common.colorize(mysteryNames.get(ThreadLocalRandom.current().nextInt(0, mysteryNames.size()))));
                }
                prize.setItemMeta(im);
            } else {
                // Guaranteed rewards come first. Each one is taken from the working copy so it is
                // shown only once, and after that the crate's low-tier table is used.
                if (!guaranteedRewards.isEmpty()) {
                    r = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                    guaranteedRewards.remove(r);
                } else {
                    // With rewardsDontRepeat, everything drawn so far is excluded as well.
                    // Otherwise only a fresh copy of the blacklist is passed.
                    r = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
                }
                // The drawn item is cloned, so renaming it below leaves the reward's own stack
                // unchanged.
                prize = r.getReward().clone();

                if (rewardsDontRepeat) {
                    excludeRewards.add(r);
                }

                // Rolled only when at least one bound is non-zero. The roll starts at min and is
                // replaced only when max is positive and differs from min.
                if (r.getRandomNumberMin() != 0 || r.getRandomNumberMax() != 0) {
                    ItemMeta im = prize.getItemMeta();

                    double randomNumber = 1;
                    double max = r.getRandomNumberMax();
                    randomNumber = 1;
                    double min = r.getRandomNumberMin();

                    randomNumber = min;

                    if (max < min) {
                        // Inverted bounds are recorded in MonthlyCrate.Errors. For example, min 10
                        // and max 5 pass the check below, so nextLong(10, 6) throws, the exception
                        // is caught and the value stays 10.
                        MonthlyCrate.Errors.add("A Reward which path is ''" + r.getPath() + "'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");
                    }
                    if (max > 0 && max != min) {
                        if (r.isRandomNumberDoubleValue()) {
                            try {
                                // The upper bound of nextDouble is exclusive, and adding 0.01 lets
                                // a value equal to max survive rounding to two places.
                                randomNumber = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
                            } catch (Exception e) {
                                if (MonthlyCrate.debug) {
                                    System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                }
                                if (MonthlyCrate.debug) {
                                    System.out.println(e);
                                }
                            }
                        } else {
                            try {
                                // For integer rewards, bounds 5 and 10 call nextLong(5, 11) and
                                // give 5 to 10 inclusive.
                                randomNumber = ThreadLocalRandom.current().nextLong((long) min, (long) max + 1);
                            } catch (Exception e) {
                                if (MonthlyCrate.debug) {
                                    System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                }
                                if (MonthlyCrate.debug) {
                                    System.out.println(e);
                                }
                            }
                        }

                    }
                    // Rounded to two places. Integer rewards are then printed through a long cast,
                    // so 7.0 becomes "7".
                    double randomNum = Utils.round(randomNumber, 2);
                    // Fills {random_number} in the display name. An item with no display name is
                    // labelled with its material name instead.
                    im.setDisplayName(prize.getItemMeta().hasDisplayName() ? prize.getItemMeta().getDisplayName().replaceAll("\\{random_number\\}", r.isRandomNumberDoubleValue() ? Double.toString(randomNum) : Long.toString((long) randomNum)) : prize.getType().name());

                    prize.setItemMeta(im);
                    // The value is stored on the shared Reward and in randomNumberValues, and the
                    // map is later passed with the rewards to GiveOutRewards.
                    r.setRandomNumberValue(randomNum);
                    randomNumberValues.put(r, randomNum);
                }
            }

            // Chooses which of the three stands holds the prize, by the prize's type.
            if (Utils.checkIfContainsTools(prize.getType())) {
                which = 0;
                whichStandHasItem.put(holograms, 0);
            } else if (Utils.checkIfContainsItems(prize.getType())) {
                which = 1;
                whichStandHasItem.put(holograms, 1);
            } else {
                if (prize.getType() != null) {
                    which = 2;
                    whichStandHasItem.put(holograms, 2);
                } else {
                    which = 1;
                    whichStandHasItem.put(holograms, 1);
                }
            }
            // Name label 0.8 above the spot. add() moves l in place, so this point is also the
            // label's stored location.
            PacketHologram smallHologram = new PacketHologram(" ", l.add(0.0, 0.8, 0.0), l.getY(), handler);
            fakeItemsHologram = smallHologram;
            // Every stand is first given air, so only the chosen stand shows the item.
            for (PacketHologram h : holograms) {
                h.createEquipmentPacket(new ItemStack(Material.AIR));
            }
            holograms.get(which).createEquipmentPacket(prize);

            // These three lists are filled in the same order. run() relies on index i, or
            // stands.indexOf, giving the label that matches a group.
            stands.add(holograms);
            standsSmall.add(smallHologram);
            standsItemChanged.add(holograms);
        }

        // The best-prize group sits at x+0.9, y+3, z-1 from the crate block, and its stands are
        // shifted another 0.3 along z.
        if (hasBestPrize) {
            bestPrize = new Location(blockLoc.getWorld(), blockLoc.getX() + 0.9D, blockLoc.getY() + 3D, blockLoc.getZ() - 1D);
            int which;
            for (int i = 0; i < 3; i++) {
                double yOffset = 0;
                if (i == 0) {
                    yOffset = -1.45D;
                } else if (i == 1) {
                    yOffset = -0.85D;
                } else {
                    yOffset = -0.11D;
                }
                PacketHologram hologram = new PacketHologram("", bestPrize.clone().add(0, 0, 0.3), bestPrize.getY() + yOffset, handler);
                BestStand.add(hologram);
                if (i == 0) {
                    hologram.setRightArmPose(260, 315, 0);
                } else if (i == 1) {
                    hologram.setRightArmPose(275, 320, 0);
                } else {
                    hologram.setRightArmPose(350, 325, 345);
                }
            }
            ItemStack prize;
            Reward r = null;
            if (showMysteryItems) {
                prize = mysteryItems.get(ThreadLocalRandom.current().nextInt(0, mysteryItems.size())).clone();

                ItemMeta im = prize.getItemMeta();
                if (mysteryNames.isEmpty()) {
                    im.setDisplayName("");
                } else {
                    im.setDisplayName(Common.colorize(mysteryNames.get(ThreadLocalRandom.current().nextInt(0, mysteryNames.size()))));
                }
                prize.setItemMeta(im);
            } else {
                // The best prize comes from the high-tier table, minus rewards blacklisted by the
                // opener's permissions.
                r = crate.getRandomRewardHigh(removeItemsHigh);
                prize = r.getReward().clone();

                ItemMeta im = prize.getItemMeta();
                if (r.getRandomNumberMax() != 0 || r.getRandomNumberMin() != 0) {
                    double randomNumber = 1;
                    double max = r.getRandomNumberMax();
                    randomNumber = 1;
                    double min = r.getRandomNumberMin();

                    randomNumber = min;
                    if (max < min) {
                        MonthlyCrate.Errors.add("A Reward which path is ''" + r.getPath() + "'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");
                    }
                    if (max > 0 && max != min) {
                        if (r.isRandomNumberDoubleValue()) {
                            try {
                                randomNumber = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
                            } catch (Exception e) {
                                if (MonthlyCrate.debug) {
                                    System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                }
                                if (MonthlyCrate.debug) {
                                    System.out.println(e);
                                }
                            }
                        } else {
                            try {
                                randomNumber = ThreadLocalRandom.current().nextLong((long) min, (long) max + 1);
                            } catch (Exception e) {
                                if (MonthlyCrate.debug) {
                                    System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                }
                                if (MonthlyCrate.debug) {
                                    System.out.println(e);
                                }
                            }
                        }

                    }
                    double randomNum = Utils.round(randomNumber, 2);
                    im.setDisplayName(prize.getItemMeta().hasDisplayName() ? prize.getItemMeta().getDisplayName().replaceAll("\\{random_number\\}", r.isRandomNumberDoubleValue() ? Double.toString(randomNum) : Long.toString((long) randomNum)) : prize.getType().name());
                    prize.setItemMeta(im);
                    r.setRandomNumberValue(randomNum);
                    randomNumberValues.put(r, randomNum);
                }
            }

            // The label shows the display name, or the default item name when the display name is
            // empty, or the material name. bestPrize.add moves the anchor to y+4 and z-0.2, and
            // run() circles around that moved point.
            bestStandsSmall = new PacketHologram((prize.getItemMeta().hasDisplayName() ? prize.getItemMeta().getDisplayName().equals("") ? Utils.getDefaultItemName(prize) : prize.getItemMeta().getDisplayName() : prize.getType().name()), bestPrize.add(0.0, 1.0, 0.8), bestPrize.getY(), handler);
            if (Utils.checkIfContainsTools(prize.getType())) {
                which = 0;
                whichStandHasItem.put(BestStand, 0);
            } else if (Utils.checkIfContainsItems(prize.getType())) {
                which = 1;
                whichStandHasItem.put(BestStand, 1);
            } else {
                if (prize.getType() != null) {
                    which = 2;
                    whichStandHasItem.put(BestStand, 2);
                } else {
                    which = 1;
                    whichStandHasItem.put(BestStand, 1);
                }
            }
            // Unlike the ring groups, the other two best stands are never sent air here. They get
            // equipment packets only when the type category changes.
            BestStand.get(which).createEquipmentPacket(prize);
            hologramItem.put(BestStand, prize);
            hologramReward.put(BestStand, r);
        }
        // First send. timeToSkip starts false, so this call goes out.
        sendPackets();

        // Clears the no-repeat list built by the initial draws so the first cycle in run() starts
        // from the blacklist only.
        excludeRewards.clear();
        excludeRewards.addAll(removeItems);
        // Safety stop: after 21 * 200 = 4200 ticks the task tracked by taskhelper is cancelled if
        // taskhelper is still set.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (RoundAnimation.this.taskhelper != null) {
                    Bukkit.getScheduler().cancelTask(RoundAnimation.this.taskhelper.getTaskID());
                }
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 21 * 200L);
    }

    @Override
    public void run() {
        // The guaranteed list is refilled on every tick, so each re-roll cycle starts with all
        // guaranteed rewards again.
        guaranteedRewards.clear();
        guaranteedRewards.addAll(crate.getGuaranteedRewards());

        // On the third tick, metadata packets are rebuilt for every best and ring stand.
        if (counter == 2) {
            BestStand.forEach((b) -> b.createMetadataPacket());
            stands.forEach((s) -> s.forEach((st) -> st.createMetadataPacket()));
        }

        // The length is in seconds and is turned into ticks. A length of 5 gives ticks 0 to 99 for
        // animating, and the tick with counter 100 starts the end sequence, since counter no
        // longer rises after that.
        if (counter < animationLenght * 20) {
            // Spinning sounds play every 5 ticks.
            if (counter % 5 == 0) {
                for (String sound : MonthlyCrate.sounds.get("Round_Animation_Sounds.While_Spinning")) {
                    if (sound != null && !sound.isEmpty()) {
                        final SoundData sd = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.While_Spinning_Volume"), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.While_Spinning_Pitch"));
                        Set<Player> onlineplayers = new HashSet<>(getNearbyEntitiesSounds());
                        if (player != null && player.isOnline()) {
                            onlineplayers.add(player);
                        }
                        onlineplayers.forEach((p) -> {
                            sd.playTo(p, this.blockLoc);
                        });
                    }
                }
            }

            // Re-roll cycle. Because 0 % changeTime is 0, the first tick already re-rolls.
            if (counter % changeTime == 0) {
                Reward r;
                ItemStack prize;
                // Mystery mode reveals one random remaining group per cycle instead of re-rolling
                // every group.
                if (showMysteryItems) {
                    if (!standsItemChanged.isEmpty()) {
                        List<PacketHologram> h = null;
                        ItemStack prize2 = null;
                        Reward r2 = null;
                        int which = 0;
                        h = standsItemChanged.get(0);
                        // When only one group is left, it is taken and the list emptied. That
                        // empty list is what triggers the best-prize reveal below.
                        if (standsItemChanged.size() == 1) {
                            standsItemChanged.clear();
                        } else {
                            h = standsItemChanged.get(ThreadLocalRandom.current().nextInt(0, standsItemChanged.size()));
                            standsItemChanged.remove(h);
                        }
                        which = whichStandHasItem.get(h);
                        // The label is found through the group's index in stands, which holds
                        // because stands and standsSmall are filled in the same order.
                        PacketHologram smallHologram = standsSmall.get(stands.indexOf(h));
                        Location loc = h.get(0).getLocation();
                        // The strike packet is stored in lightningPackets, and the strike sounds
                        // play straight away.
                        if (lightning) {
                            lightningPackets.add(handler.getLightningPacket(loc));

                            for (String sound : MonthlyCrate.sounds.get("Round_Animation_Sounds.On_Lightning_Strike")) {
                                if (sound != null && !sound.isEmpty()) {
                                    final SoundData sd = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Lightning_Strike_Volume"), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Lightning_Strike_Pitch"));
                                    Set<Player> onlineplayers = new HashSet<>(getNearbyEntitiesSounds());
                                    if (player != null && player.isOnline()) {
                                        onlineplayers.add(player);
                                    }
                                    onlineplayers.forEach((p) -> {
                                        sd.playTo(p, this.blockLoc);
                                    });
                                }
                            }
                        }
                        // On older versions this goes through the Effect path. On newer ones it
                        // uses a particle name, and resolveParticle maps both "instant_effect" and
                        // "SPELL_INSTANT" to INSTANT_EFFECT.
                        if (changeParticle.equalsIgnoreCase("Instant_Spell")) {
                            sendParticlesAndEffects(loc, Utils.isVersionOld() ? "INSTANT_SPELL" : null, Utils.isVersionOld() ? null : MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT", 2);
                        } else if (changeParticle.equalsIgnoreCase("Flame")) {
                            sendParticlesAndEffects(loc, "MOBSPAWNER_FLAMES", null, 3);
                        }
                        if (!guaranteedRewards.isEmpty()) {
                            r = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                            guaranteedRewards.remove(r);
                        } else {
                            r = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
                        }
                        prize = r.getReward().clone();
                        if (rewardsDontRepeat) {
                            excludeRewards.add(r);
                        }
                        // The old holder is sent air only when the type category changes.
                        // Otherwise the same stand is simply given the new item.
                        if (Utils.checkIfContainsTools(prize.getType())) {
                            if (which != 0) {
                                h.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                which = 0;
                                whichStandHasItem.put(h, 0);
                            }
                        } else if (Utils.checkIfContainsItems(prize.getType())) {
                            if (which != 1) {
                                h.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                which = 1;
                                whichStandHasItem.put(h, 1);
                            }
                        } else {
                            if (which != 2) {
                                h.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                which = 2;
                                whichStandHasItem.put(h, 2);
                            }
                        }
                        ItemMeta im = prize.getItemMeta();
                        if (r.getRandomNumberMax() != 0 || r.getRandomNumberMin() != 0) {

                            double randomNumber = 1;
                            double max = r.getRandomNumberMax();
                            randomNumber = 1;
                            double min = r.getRandomNumberMin();

                            randomNumber = min;
                            if (max < min) {
                                MonthlyCrate.Errors.add("A Reward which path is ''" + r.getPath() + "'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");
                            }
                            if (max > 0 && max != min) {
                                if (r.isRandomNumberDoubleValue()) {
                                    try {
                                        randomNumber = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
                                    } catch (Exception e) {
                                        if (MonthlyCrate.debug) {
                                            System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                        }
                                        if (MonthlyCrate.debug) {
                                            System.out.println(e);
                                        }
                                    }
                                } else {
                                    try {
                                        randomNumber = ThreadLocalRandom.current().nextLong((long) min, (long) max + 1);
                                    } catch (Exception e) {
                                        if (MonthlyCrate.debug) {
                                            System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                        }
                                        if (MonthlyCrate.debug) {
                                            System.out.println(e);
                                        }
                                    }
                                }

                            }
                            double randomNum = Utils.round(randomNumber, 2);
                            im.setDisplayName(prize.getItemMeta().hasDisplayName() ? prize.getItemMeta().getDisplayName().replaceAll("\\{random_number\\}", r.isRandomNumberDoubleValue() ? Double.toString(randomNum) : Long.toString((long) randomNum)) : prize.getType().name());
                            prize.setItemMeta(im);
                            r.setRandomNumberValue(randomNum);
                            randomNumberValues.put(r, randomNum);
                        }
                        // Label text follows the same fallback as the best prize: empty display
                        // name, then default item name, then material name.
                        smallHologram.setCustomName(prize.getItemMeta().hasDisplayName() ? prize.getItemMeta().getDisplayName().equals("") ? Utils.getDefaultItemName(prize) : prize.getItemMeta().getDisplayName() : prize.getType().name());
                        hologramItem.put(h, prize);
                        hologramReward.put(h, r);
                        // Metadata goes before equipment so the chosen stand is updated before it
                        // shows the new prize.
                        h.get(which).createMetadataPacket();
                        h.get(which).createEquipmentPacket(prize);
                        smallHologram.createMetadataPacket();
                        final Location particle;
                        particle = loc;
                        // Once the last mystery group is revealed and a best prize exists, two
                        // tasks are scheduled changeTime * 2 ticks later: a strike with particles
                        // at the last spot, and the best-prize reveal.
                        if (standsItemChanged.isEmpty() && hasBestPrize) {
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    if (lightning) {
                                        sendLightningPacket(loc);

                                        for (String sound : MonthlyCrate.sounds.get("Round_Animation_Sounds.On_Lightning_Strike")) {
                                            if (sound != null && !sound.isEmpty()) {
                                                final SoundData sd = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Lightning_Strike_Volume"), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Lightning_Strike_Pitch"));
                                                Set<Player> onlineplayers = new HashSet<>(getNearbyEntitiesSounds());
                                                if (player != null && player.isOnline()) {
                                                    onlineplayers.add(player);
                                                }
                                                onlineplayers.forEach((p) -> {
                                                    sd.playTo(p, blockLoc);
                                                });
                                            }
                                        }
                                    }
                                    if (changeParticle.equalsIgnoreCase("Instant_Spell")) {
                                        sendParticlesAndEffects(particle, Utils.isVersionOld() ? "INSTANT_SPELL" : null, Utils.isVersionOld() ? null : MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT", 2);
                                    } else if (changeParticle.equalsIgnoreCase("Flame")) {
                                        sendParticlesAndEffects(particle, "MOBSPAWNER_FLAMES", null, 3);
                                    }
                                }
                            }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), changeTime * 2);
                            // Draws the real best prize and swaps it onto the right best stand,
                            // just as in the constructor.
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    Reward r = null;
                                    r = crate.getRandomRewardHigh(removeItemsHigh);
                                    ItemStack prize = r.getReward().clone();
                                    ItemMeta im = prize.getItemMeta();
                                    if (r.getRandomNumberMax() != 0 || r.getRandomNumberMin() != 0) {
                                        double randomNumber = 1;
                                        double max = r.getRandomNumberMax();
                                        randomNumber = 1;
                                        double min = r.getRandomNumberMin();

                                        randomNumber = min;
                                        if (max < min) {
                                            MonthlyCrate.Errors.add("A Reward which path is ''" + r.getPath() + "'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");
                                        }
                                        if (max > 0 && max != min) {
                                            if (r.isRandomNumberDoubleValue()) {
                                                try {
                                                    randomNumber = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
                                                } catch (Exception e) {
                                                    if (MonthlyCrate.debug) {
                                                        System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                                    }
                                                    if (MonthlyCrate.debug) {
                                                        System.out.println(e);
                                                    }
                                                }
                                            } else {
                                                try {
                                                    randomNumber = ThreadLocalRandom.current().nextLong((long) min, (long) max + 1);
                                                } catch (Exception e) {
                                                    if (MonthlyCrate.debug) {
                                                        System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                                    }
                                                    if (MonthlyCrate.debug) {
                                                        System.out.println(e);
                                                    }
                                                }
                                            }

                                        }
                                        double randomNum = Utils.round(randomNumber, 2);
                                        // Here the placeholder is filled straight from the display
                                        // name, with no material-name fallback.
                                        im.setDisplayName(prize.getItemMeta().getDisplayName().replaceAll("\\{random_number\\}", r.isRandomNumberDoubleValue() ? Double.toString(randomNum) : Long.toString((long) randomNum)));
                                        prize.setItemMeta(im);
                                        r.setRandomNumberValue(randomNum);
                                        randomNumberValues.put(r, randomNum);
                                    }
                                    bestStandsSmall.setCustomName(prize.getItemMeta().getDisplayName().equals("") ? Utils.getDefaultItemName(prize) : prize.getItemMeta().getDisplayName());
                                    int which = 0;
                                    // Starts from the stand that currently holds the item, so only
                                    // a change of category sends air to the old holder.
                                    which = whichStandHasItem.get(BestStand);
                                    if (Utils.checkIfContainsTools(prize.getType())) {
                                        if (which != 0) {
                                            BestStand.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                            which = 0;
                                            whichStandHasItem.put(BestStand, 0);
                                        }
                                    } else if (Utils.checkIfContainsItems(prize.getType())) {
                                        if (which != 1) {
                                            BestStand.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                            which = 1;
                                            whichStandHasItem.put(BestStand, 1);
                                        }
                                    } else {
                                        if (which != 2) {
                                            BestStand.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                            which = 2;
                                            whichStandHasItem.put(BestStand, 2);
                                        }
                                    }
                                    hologramItem.put(BestStand, prize);
                                    hologramReward.put(BestStand, r);
                                    BestStand.get(which).createEquipmentPacket(prize);
                                    bestStandsSmall.createMetadataPacket();
                                }
                            }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), changeTime * 2);
                        }
                    }
                } else {
                    // Normal mode re-rolls every ring group each cycle. Resetting the exclusions
                    // here means no-repeat applies within one cycle only.
                    excludeRewards.clear();
                    excludeRewards.addAll(removeItems);
                    for (int i = 0; i < size; i++) {
                        Reward r2 = null;
                        ItemStack prize2 = null;
                        List<PacketHologram> h = null;
                        h = stands.get(i);
                        PacketHologram smallHologram = standsSmall.get(i);
                        // The current holder index, so the swap below sends air only when the
                        // category changes.
                        int which = whichStandHasItem.get(h);

                        if (!guaranteedRewards.isEmpty()) {
                            r = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                            guaranteedRewards.remove(r);
                        } else {
                            r = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
                        }
                        prize = r.getReward().clone();
                        if (rewardsDontRepeat) {
                            excludeRewards.add(r);
                        }
                        if (Utils.checkIfContainsTools(prize.getType())) {
                            if (which != 0) {
                                h.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                which = 0;
                                whichStandHasItem.put(h, 0);
                            }
                        } else if (Utils.checkIfContainsItems(prize.getType())) {
                            if (which != 1) {
                                h.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                which = 1;
                                whichStandHasItem.put(h, 1);
                            }
                        } else {
                            if (which != 2) {
                                h.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                which = 2;
                                whichStandHasItem.put(h, 2);
                            }
                        }
                        ItemMeta im = prize.getItemMeta();
                        if (r.getRandomNumberMax() != 0 || r.getRandomNumberMin() != 0) {

                            double randomNumber = 1;
                            double max = r.getRandomNumberMax();
                            randomNumber = 1;
                            double min = r.getRandomNumberMin();

                            randomNumber = min;
                            if (max < min) {
                                MonthlyCrate.Errors.add("A Reward which path is ''" + r.getPath() + "'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");
                            }
                            if (max > 0 && max != min) {
                                if (r.isRandomNumberDoubleValue()) {
                                    try {
                                        randomNumber = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
                                    } catch (Exception e) {
                                        if (MonthlyCrate.debug) {
                                            System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                        }
                                        if (MonthlyCrate.debug) {
                                            System.out.println(e);
                                        }
                                    }
                                } else {
                                    try {
                                        randomNumber = ThreadLocalRandom.current().nextLong((long) min, (long) max + 1);
                                    } catch (Exception e) {
                                        if (MonthlyCrate.debug) {
                                            System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                        }
                                        if (MonthlyCrate.debug) {
                                            System.out.println(e);
                                        }
                                    }
                                }

                            }
                            double randomNum = Utils.round(randomNumber, 2);
                            im.setDisplayName(prize.getItemMeta().hasDisplayName() ? prize.getItemMeta().getDisplayName().replaceAll("\\{random_number\\}", r.isRandomNumberDoubleValue() ? Double.toString(randomNum) : Long.toString((long) randomNum)) : prize.getType().name());
                            prize.setItemMeta(im);
                            r.setRandomNumberValue(randomNum);
                            randomNumberValues.put(r, randomNum);
                        }
                        smallHologram.setCustomName(prize.getItemMeta().hasDisplayName() ? prize.getItemMeta().getDisplayName().equals("") ? Utils.getDefaultItemName(prize) : prize.getItemMeta().getDisplayName() : prize.getType().name());
                        hologramItem.put(h, prize);
                        hologramReward.put(h, r);
                        h.get(which).createMetadataPacket();
                        h.get(which).createEquipmentPacket(prize);
                        smallHologram.createMetadataPacket();
                        // Particles appear 1.4 above the group's lowest stand, and the clone keeps
                        // the stand's own location unchanged.
                        Location particle = h.get(0).getLocation().clone();
                        particle.add(0, 1.4, 0);

                        if (changeParticle.equalsIgnoreCase("Instant_Spell")) {
                            sendParticlesAndEffects(particle, Utils.isVersionOld() ? "INSTANT_SPELL" : null, Utils.isVersionOld() ? null : MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT", 2);
                        } else if (changeParticle.equalsIgnoreCase("Flame")) {
                            sendParticlesAndEffects(particle, "MOBSPAWNER_FLAMES", null, 3);
                        }
                    }
                    // The best prize is re-rolled in the same cycle, with its particles at the
                    // crate block.
                    if (hasBestPrize) {
                        if (changeParticle.equalsIgnoreCase("Instant_Spell")) {
                            sendParticlesAndEffects(blockLoc, Utils.isVersionOld() ? "INSTANT_SPELL" : null, Utils.isVersionOld() ? null : MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_21_R6) ? "instant_effect" : "SPELL_INSTANT", 2);
                        } else if (changeParticle.equalsIgnoreCase("Flame")) {
                            sendParticlesAndEffects(blockLoc, "MOBSPAWNER_FLAMES", null, 3);
                        }
                        Reward r2 = null;
                        r2 = crate.getRandomRewardHigh(removeItemsHigh);
                        prize = r2.getReward().clone();
                        ItemMeta im = prize.getItemMeta();
                        if (r2.getRandomNumberMax() != 0 || r2.getRandomNumberMin() != 0) {
                            double randomNumber = 1;
                            double max = r2.getRandomNumberMax();
                            randomNumber = 1;
                            double min = r2.getRandomNumberMin();

                            randomNumber = min;
                            if (max < min) {
                                MonthlyCrate.Errors.add("A Reward which path is ''" + r2.getPath() + "'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");
                            }
                            if (max > 0 && max != min) {
                                if (r2.isRandomNumberDoubleValue()) {
                                    try {
                                        randomNumber = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
                                    } catch (Exception e) {
                                        if (MonthlyCrate.debug) {
                                            System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                        }
                                        if (MonthlyCrate.debug) {
                                            System.out.println(e);
                                        }
                                    }
                                } else {
                                    try {
                                        randomNumber = ThreadLocalRandom.current().nextLong((long) min, (long) max + 1);
                                    } catch (Exception e) {
                                        if (MonthlyCrate.debug) {
                                            System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                        }
                                        if (MonthlyCrate.debug) {
                                            System.out.println(e);
                                        }
                                    }
                                }

                            }
                            double randomNum = Utils.round(randomNumber, 2);
                            im.setDisplayName(prize.getItemMeta().hasDisplayName() ? prize.getItemMeta().getDisplayName().replaceAll("\\{random_number\\}", r2.isRandomNumberDoubleValue() ? Double.toString(randomNum) : Long.toString((long) randomNum)) : prize.getType().name());
                            prize.setItemMeta(im);
                            r2.setRandomNumberValue(randomNum);
                            randomNumberValues.put(r2, randomNum);
                        }

                        bestStandsSmall.setCustomName(prize.getItemMeta().hasDisplayName() ? prize.getItemMeta().getDisplayName().equals("") ? Utils.getDefaultItemName(prize) : prize.getItemMeta().getDisplayName() : prize.getType().name());
                        int which = 0;
                        which = whichStandHasItem.get(BestStand);
                        if (Utils.checkIfContainsTools(prize.getType())) {
                            if (which != 0) {
                                BestStand.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                which = 0;
                                whichStandHasItem.put(BestStand, 0);
                            }
                        } else if (Utils.checkIfContainsItems(prize.getType())) {
                            if (which != 1) {
                                BestStand.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                which = 1;
                                whichStandHasItem.put(BestStand, 1);
                            }
                        } else {
                            if (which != 2) {
                                BestStand.get(which).createEquipmentPacket(new ItemStack(Material.AIR));
                                which = 2;
                                whichStandHasItem.put(BestStand, 2);
                            }
                        }
                        hologramItem.put(BestStand, prize);
                        hologramReward.put(BestStand, r2);
                        bestStandsSmall.createMetadataPacket();
                        BestStand.get(which).createEquipmentPacket(prize);
                    }
                }
            }

            // Movement step. Indices 0 to size-1 are ring groups, and index size is the best
            // group, present only when hasBestPrize.
            for (int i = 0; i < (hasBestPrize ? size + 1 : size); i++) {
                Location circlePoint = null;
                double yOffset = 0;
                List<PacketHologram> h = null;
                PacketHologram smallHologram = null;
                if (i == size) {
                    h = BestStand;
                    smallHologram = bestStandsSmall;
                } else {
                    h = stands.get(i);
                    smallHologram = standsSmall.get(i);
                }
                Location l;
                if (i == size) {
                    // The best group circles a tight radius of about 0.44 around a point 0.6 below
                    // its moved anchor. Its angle is (10 / animationSpeed) * counter, and it is
                    // the single point of a one-point circle.
                    l = Utils.getLocationAroundCircle(bestPrize.clone().add(0D, -0.6D, 0D), 0.43549999594688416D, (10 / animationSpeed) * counter, 1, 0);
                } else {
                    // Ring stands sit at radius 3.5 and their labels at radius 3.0. Both use the
                    // angle (3.7 / animationSpeed) * counter and slot i of size, so each label
                    // stays lined up with its group.
                    l = Utils.getLocationAroundCircle(targetLocation, 3.5D, (3.7 / animationSpeed) * counter, size, i);
                    circlePoint = Utils.getLocationAroundCircle(targetLocation, 3.0D, (3.7 / animationSpeed) * counter, size, i);
                }
                for (int z = 0; z < 3; z++) {
                    float yaw = 0;
                    PacketHologram hologram = h.get(z);
                    if (z == 0) {
                        yOffset = -1.45D;
                        yaw = -36;
                    } else if (z == 1) {
                        yOffset = -1.2D;
                        yaw = 64;
                    } else {
                        yOffset = -0.46D;
                        yaw = -9.1f;
                    }
                    // Uses the same cumulative yaw offsets as the constructor, since l is changed
                    // in place once per stand.
                    l.setYaw(l.getYaw() + yaw);
                    // Cloning before the height offset keeps the offsets from building up on l.
                    hologram.teleport(l.clone().add(0, yOffset, 0));
                    hologram.createTeleportPacket();
                }
                // Only ring labels are moved here. The best label keeps its position, and
                // circlePoint is null for the best group.
                if (size != i) {
                    smallHologram.teleport(circlePoint.add(0.0, 0.8, 0.0));
                    smallHologram.createTeleportPacket();
                }
            }
            sendPackets();
            counter++;
        } else { //END OF ANIMATION
            // The final explosion appears at the ring centre. Older versions try the Effect with
            // this name, and newer ones resolve it to the EXPLOSION_EMITTER particle.
            sendParticlesAndEffects(targetLocation, Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
            // Reveal times: ring group i is revealed at 24 + 8i ticks, and the best group 20 ticks
            // after its slot. With size 4 and a best prize, this gives 24, 32, 40, 48 and then 76.
            int time = 16;
            List<Reward> rewards = new ArrayList<>();
            for (int i = 0; i < (bestStandsSmall != null ? size + 1 : size); i++) {
                time += 8;
                final List<PacketHologram> finalStand;
                final PacketHologram finalSmallStand;
                final Reward reward;
                // The best group is chosen only at i == size. Without a best prize the target
                // becomes size + 10, which the loop never reaches, so every index is a ring group.
                if (i == (bestStandsSmall != null ? size : size + 10)) {
                    if (BestStand != null) {
                        time += 20;
                    }
                    finalStand = BestStand;
                    finalSmallStand = bestStandsSmall;
                    ItemStack stack = hologramItem.get(BestStand);
                    reward = hologramReward.get(BestStand);
                    // Public holograms are marked for destruction at the same moment the best
                    // group is revealed.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            for (PacketHologram h : publicHolograms) {
                                h.setTimeToDestroy(true);
                            }
                        }
                    }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), time);
                } else {
                    finalStand = stands.get(i);
                    finalSmallStand = standsSmall.get(i);
                    ItemStack stack = hologramItem.get(stands.get(i));
                    reward = hologramReward.get(stands.get(i));
                }
                // Prizes and rewards are gathered in reveal order: ring groups first, then the
                // best group.
                prizes.add(hologramItem.get(finalStand));
                rewards.add(hologramReward.get(finalStand));
                // Reveal task for one group: a strike and its sounds, extra effects for the best
                // group, then the group and its label are marked for destruction and packets are
                // sent.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        Reward reward2 = reward;
                        if (lightning) {
                            sendLightningPacket(finalStand.get(0).getLocation());
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    for (String sound : MonthlyCrate.sounds.get("Round_Animation_Sounds.On_Lightning_Strike")) {
                                        if (sound != null && !sound.isEmpty()) {
                                            final SoundData sd = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Lightning_Strike_Volume"), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Lightning_Strike_Pitch"));
                                            Set<Player> onlineplayers = new HashSet<>(getNearbyEntitiesSounds());
                                            if (player != null && player.isOnline()) {
                                                onlineplayers.add(player);
                                            }
                                            onlineplayers.forEach((p) -> {
                                                sd.playTo(p, blockLoc);
                                            });
                                        }
                                    }
                                }
                            }.runTaskAsynchronously(MonthlyCrate.getInstance());
                        }

                        if (BestStand == finalStand) {
                            // Clearing the toggle makes sure the sendPackets call at the end of
                            // this reveal is not skipped.
                            timeToSkip = false;
                            if (lightning) {
                                // The best group gets two more strikes and 100 smoke particles at
                                // its lowest stand.
                                sendLightningPacket(finalStand.get(0).getLocation());
                                sendLightningPacket(finalStand.get(0).getLocation());

                                for (String sound : MonthlyCrate.sounds.get("Round_Animation_Sounds.On_Lightning_Strike")) {
                                    if (sound != null && !sound.isEmpty()) {
                                        final SoundData sd = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Lightning_Strike_Volume"), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Lightning_Strike_Pitch"));
                                        Set<Player> onlineplayers = new HashSet<>(getNearbyEntitiesSounds());
                                        if (player != null && player.isOnline()) {
                                            onlineplayers.add(player);
                                        }
                                        onlineplayers.forEach((p) -> {
                                            sd.playTo(p, blockLoc);
                                        });
                                    }
                                }
                            }
                            sendParticlesAndEffects(finalStand.get(0).getLocation(), Utils.isVersionOld() ? "PARTICLE_SMOKE" : null, Utils.isVersionOld() ? null : "SMOKE_LARGE", 100);
                        }
                        for (PacketHologram h : finalStand) {
                            h.setTimeToDestroy(true);
                        }
                        finalSmallStand.setTimeToDestroy(true);
                        sendPackets();
                    }
                }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), time);
                // BestStand is never reassigned in this class, so giveDelay is always 36. With
                // size 4 and a best prize, the queue task runs at 5 * 8 + 36 = 76 ticks, the same
                // tick as the best reveal.
                int giveDelay = 16 + (BestStand != null ? 20 : 0);

                // Scheduled once per group, always under the same uniqueOpeningID. Each put
                // replaces the last one, and every task gets the same rewards list, which is
                // complete by the time any of them runs.
                if (!crate.isRerollEnabled()) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, player, rewards, randomNumberValues, System.currentTimeMillis(), crate));
                        }
                    }.runTaskLater(MonthlyCrate.getInstance(), (bestStandsSmall != null ? size + 1L : size) * 8L + giveDelay);
                }
                // Cancels the tracked task on the first pass. Nulling taskhelper makes later
                // passes skip this step.
                if (taskhelper != null) {
                    Bukkit.getScheduler().cancelTask(taskhelper.getTaskID());
                    taskhelper = null;
                }
            }

            // Disappear sounds play 54 + 8 * size ticks after the end sequence starts.
            new BukkitRunnable() {
                @Override
                public void run() {
                    for (String sound : MonthlyCrate.sounds.get("Round_Animation_Sounds.On_Crate_Disappear")) {
                        if (sound != null && !sound.isEmpty()) {
                            final SoundData sd = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Crate_Disappear_Volume"), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Crate_Disappear_Pitch"));
                            Set<Player> onlineplayers = new HashSet<>(getNearbyEntitiesSounds());
                            if (player != null && player.isOnline()) {
                                onlineplayers.add(player);
                            }
                            onlineplayers.forEach((p) -> {
                                sd.playTo(p, blockLoc);
                            });
                        }
                    }
                }
            }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), 54L + (8L * size));
            // Final task, run 40 ticks after the last reveal time. Without reroll, it runs the
            // crate's guaranteed-prize actions and sends the final messages.
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!crate.isRerollEnabled()) {
                        HashMap<String, List<List<String>>> prizeMonthly = crate.getGuaranteedPrizes();
                        if (prizeMonthly != null && !prizeMonthly.isEmpty()) {
                            for (String prize : prizeMonthly.keySet()) {
                                List<List<String>> prizeData = prizeMonthly.get(prize);
                                // Layout of each guaranteed prize: 0 is commands, 1 is player
                                // messages, 2 is broadcasts, 3 holds max then min, and 4 holds an
                                // optional permission.
                                List<String> command = prizeData.get(0);
                                List<String> message = prizeData.get(1);
                                List<String> broadcastMessage = prizeData.get(2);
                                long randomNumMax = Long.parseLong(prizeData.get(3).get(0));
                                long randomNumMin = Long.parseLong(prizeData.get(3).get(1));
                                long randomNum = randomNumMin;
                                if (randomNumMax < randomNumMin) {
                                    MonthlyCrate.Errors.add("RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin. (Crates." + crateName + ".GuaranteedPrizes." + prize + ")");
                                }
                                // Same rule as the rewards: the roll stays at min unless max is
                                // positive and differs. For example, min 1 and max 3 gives
                                // nextLong(1, 4), so 1 to 3.
                                if (randomNumMax > 0 && randomNumMax != randomNumMin) {
                                    try {
                                        randomNum = ThreadLocalRandom.current().nextLong(randomNumMin, randomNumMax + 1);
                                    } catch (Exception e) {
                                        if (MonthlyCrate.debug) {
                                            System.out.println(e);
                                        }
                                    }
                                }
                                if (message != null) {
                                    for (String msg : message) {
                                        // Each of the three player-name placeholder forms is
                                        // replaced with the opener's name.
                                        Common.tell(player, msg.replaceAll("%player%", player.getName()).replaceAll("%player_name%", player.getName()).replaceAll("\\{player_name\\}", player.getName()));
                                    }
                                }
                                if (broadcastMessage != null) {
                                    for (Player p : Bukkit.getOnlinePlayers()) {
                                        for (String msg : broadcastMessage) {
                                            Common.tell(p, msg.replaceAll("%player%", player.getName()).replaceAll("%player_name%", player.getName()).replaceAll("\\{player_name\\}", player.getName()));
                                        }
                                    }
                                }
                                final String permission = prizeData.get(4).get(0);
                                final long finalRandNumber = randomNum;
                                // Commands are dispatched from the console in their own
                                // main-thread task, and {random_number} is filled with this
                                // prize's roll.
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        for (String b : command) {
                                            // An empty permission runs the commands for anyone.
                                            // Otherwise the opener must hold that permission.
                                            if (permission != null && !permission.isEmpty()) {
                                                if (player.hasPermission(permission)) {
                                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), b.replaceAll("%player%", player.getName()).replaceAll("%player_name%", player.getName()).replaceAll("\\{player_name\\}", player.getName()).replaceAll("\\{random_number\\}", Long.toString(finalRandNumber)));
                                                }
                                            } else {
                                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), b.replaceAll("%player%", player.getName()).replaceAll("%player_name%", player.getName()).replaceAll("\\{player_name\\}", player.getName()).replaceAll("\\{random_number\\}", Long.toString(finalRandNumber)));
                                            }
                                        }
                                    }
                                }.runTask(MonthlyCrate.getInstance());
                            }
                        }
                        Utils.sendFinalMessages(crate, rewards, player);
                        sendPackets();
                    }

                    // If the opener still has this placement marked hidden, it is also recorded in
                    // the crate's unhide set.
                    if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId()) && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(blockPlacedLocation)) {
                        if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                            crate.getUnhideHologramLocations().get(player.getUniqueId()).add(blockPlacedLocation);
                        } else {
                            crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(blockPlacedLocation)));
                        }
                    }
                    // Restores the crate block for everyone who was ever shown this opening.
                    shownToPlayers.forEach((pl) -> {
                        unhidePublicHolograms(pl);
                    });
                    // A player head gets a texture packet, and any other block is re-sent to the
                    // opener as its real type and data.
                    if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? (blockPlacedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) : (blockPlacedLocation.getBlock().getType() == Material.valueOf("SKULL"))) {
                        handler.sendPlayerHeadTexturePacket(player, blockPlacedLocation);
                    } else {
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                player.sendBlockChange(blockPlacedLocation, blockPlacedLocation.getBlock().getType(), blockPlacedLocation.getBlock().getData());
                            }
                        }.runTask(MonthlyCrate.getInstance());
                    }

                    // Decrements the global count of openings in progress. The opener's
                    // placed-crate count is lowered only when it is present and above zero.
                    MonthlyCrate.GlobalCratesOpening--;
                    if (MonthlyCrate.PlayersPlacedCrates.containsKey(player.getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(player.getUniqueId()) != 0) {
                        MonthlyCrate.PlayersPlacedCrates.put(player.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(player.getUniqueId()) - 1);
                    }

                    PlayerData data = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(player.getUniqueId().toString());
                    data.setOpeningCrate(false, blockLoc);
                    crate.removePlayerOpeningCrate(player, blockPlacedLocation);

                    // Without reroll the player's crate session is closed here. With reroll a menu
                    // of the won rewards and prizes opens instead.
                    if (!crate.isRerollEnabled()) {
                        data.closeCrate();
                    }
                    if (crate.isRerollEnabled()) {
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                new RerollReward(player, null, "&eWon Rewards Reroll", crate, rewards, prizes).openMenu();
                            }
                        }.runTask(MonthlyCrate.getInstance());
                    }
                    // Sends destroy packets to every online player and cancels the task, if it is
                    // still tracked.
                    clear();
                }
            }.runTaskLater(MonthlyCrate.getInstance(), time + 40);
            // Clean-up task at size * 20 + 62 ticks: shared locations, the opener's entry, the
            // listeners and the stand entities.
            new BukkitRunnable() {
                @Override
                public void run() {
                    sendPackets();

                    for (String sound : MonthlyCrate.sounds.get("Round_Animation_Sounds.On_Crate_Disappear")) {
                        if (sound != null && !sound.isEmpty()) {
                            final SoundData sd = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Crate_Disappear_Volume"), MonthlyCrate.soundsVolumes.get("Round_Animation_Sounds.On_Crate_Disappear_Pitch"));
                            Set<Player> onlineplayers = new HashSet<>(getNearbyEntitiesSounds());
                            if (player != null && player.isOnline()) {
                                onlineplayers.add(player);
                            }
                            onlineplayers.forEach((p) -> {
                                sd.playTo(p, blockLoc);
                            });
                        }
                    }
                    // This local size is the location list's length before removal. It shadows the
                    // ring size field.
                    int size = MonthlyCrate.CratesLocations.size();
                    MonthlyCrate.CratesLocations.remove(blockLoc);
                    MonthlyCrate.CratesLocations.remove(blockLoc.clone().add(0, 1, 0));
                    MonthlyCrate.CratesLocations.remove(blockLoc.clone().add(0, -1, 0));
                    // If none of the three exact locations was removed, the list is searched for
                    // the first entry in the same world within 0.01 blocks of the crate block
                    // lowered by the round height.
                    if (MonthlyCrate.CratesLocations != null && !MonthlyCrate.CratesLocations.isEmpty() && size == MonthlyCrate.CratesLocations.size()) {
                        for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                            if (MonthlyCrate.CratesLocations.size() - 1 >= i && MonthlyCrate.CratesLocations.get(i) != null) {
                                if (MonthlyCrate.CratesLocations.get(i).getWorld() == blockLoc.getWorld()) {
                                    double dist = MonthlyCrate.CratesLocations.get(i).distance(blockLoc.clone().add(0, -crate.getRoundHowHigh(), 0));
                                    if (dist < 0.01) {
                                        MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (MonthlyCrate.PlayersOpeningCrate.contains(player)) {
                        MonthlyCrate.PlayersOpeningCrate.remove(player);
                    }
                    MonthlyCrate.CratesLocationsWithoutPackets.remove(blockPlacedLocation);
                    // Chunk listeners for this opening are unregistered here.
                    for (Listener l : chunksLoad) {
                        HandlerList.unregisterAll(l);
                    }
                    sendPackets();
                    // The stand entities are removed last, after the final packet send.
                    stands.forEach((s) -> s.forEach((st) -> st.removeEntity()));
                    standsSmall.forEach((s) -> s.removeEntity());
                    if (BestStand != null && !BestStand.isEmpty()) {
                        BestStand.forEach((b) -> b.removeEntity());
                    }
                    if (bestStandsSmall != null) {
                        bestStandsSmall.removeEntity();
                    }
                }
            }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), (size * 20) + 62);
        }
    }

    /**
     * Sends the current state of every hologram to players in range and destroy packets to tracked
     * players who have left. The caller's thread only builds the player list, and the per-player
     * sends run in async batches.
     */
    public void sendPackets() {
        if (timeToSkip) {
            timeToSkip = false;
            return;
        }
        timeToSkip = true;

        // A copy-on-write list, so adding the opener and the batch sublists are safe while async
        // tasks read it.
        List<Player> allPlayers = new CopyOnWriteArrayList<>(getNearbyEntities());
        if (player != null && player.isOnline()) {
            allPlayers.add(player);
        }

        processPlayersInBatches(allPlayers, 10, this::processPlayer);

        // Built once and sent to each player who has left range.
        List<Object> destroyPackets = getDestroyPackets();
        Set<OfflinePlayer> toRemove = new HashSet<>();
        // Runs right away, so toRemove is filled before the removeAll and unhide steps below read
        // it.
        removeOfflinePlayers(new CopyOnWriteArrayList<>(shownToPlayers), allPlayers, destroyPackets, toRemove);
        // shownToPlayersAll is only ever added to here, so it holds every player tracked at any
        // point.
        shownToPlayersAll.addAll(shownToPlayers);
        // Players out of range are dropped from tracking, so coming back triggers fresh spawn
        // packets and hiding again.
        shownToPlayers.removeAll(toRemove);

        // Players who left get the crate block restored if it was hidden for them.
        toRemove.forEach((pl) -> {
            unhidePublicHolograms((Player) pl);
        });
    }

    /**
     * Splits players into slices of batchSize and gives each slice its own async task. For
     * example, 25 players with a batch size of 10 give three tasks of 10, 10 and 5.
     */
    private void processPlayersInBatches(List<Player> players, int batchSize, Consumer<Player> playerProcessor) {
        for (int i = 0; i < players.size(); i += batchSize) {
            // Copies the slice, so each task keeps its own list and does not depend on the backing
            // list.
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
     * Offline or null players are skipped. Holograms marked for destruction get a destroy packet
     * instead of their normal packets.
     */
    private void processPlayer(Player p) {
        if (p == null || !p.isOnline()) {
            return;
        }
        // Already tracked players just get the current packets. A new viewer gets the call with
        // the extra true argument, has the crate block hidden and is added to tracking.
        if (shownToPlayers.contains(p)) {
            getAllHolograms().forEach((h) -> {
                if (h.isTimeToDestroy()) {
                    handler.sendPacket(p, h.getDestroyPacket());
                } else {
                    h.sendAllPackets(p);
                }
            });
        } else {
            getAllHolograms().forEach((h) -> {
                if (h.isTimeToDestroy()) {
                    handler.sendPacket(p, h.getDestroyPacket());
                } else {
                    h.sendAllPackets(p, true);
                }
            });
            hidePublicHolograms(p);
            shownToPlayers.add(p);
        }
    }

    /**
     * Sends destroy packets to tracked players who are still online but no longer in range, and
     * records them in toRemove for the caller.
     */
    private void removeOfflinePlayers(CopyOnWriteArrayList<Player> currentTracked, List<Player> activePlayers, List<Object> destroyPackets, Set<OfflinePlayer> toRemove) {
        new BukkitRunnable() {
            @Override
            public void run() {
                currentTracked.stream()
                        .filter(p -> !activePlayers.contains(p) && p != null && p.isOnline())
                        .forEach(p -> {
                            destroyPackets.forEach(packet -> {
                                handler.sendPacket(p, packet);
                            });
                            toRemove.add(p);
                        });
            }
        }.run();
    }

    /**
     * Collects the ring stands, ring labels, best stands, best label and public holograms in that
     * order. Each part is skipped while it is null or empty, so this works before or without a
     * best prize.
     */
    public List<PacketHologram> getAllHolograms() {
        List<PacketHologram> allHolograms = new ArrayList<>();

        if (stands != null && !stands.isEmpty()) {
            stands.forEach((s) -> {
                allHolograms.addAll(s);
            });
        }
        if (standsSmall != null && !standsSmall.isEmpty()) {
            allHolograms.addAll(standsSmall);
        }
        if (BestStand != null) {
            allHolograms.addAll(BestStand);
        }
        if (bestStandsSmall != null) {
            allHolograms.add(bestStandsSmall);
        }
        if (publicHolograms != null && !publicHolograms.isEmpty()) {
            allHolograms.addAll(publicHolograms);
        }

        return allHolograms;
    }

    /**
     * Individual and Opener modes return an empty set, so callers only send to the opener they add
     * themselves.
     */
    public Set<Player> getNearbyEntities() {
        if (individual) {
            return new HashSet<>();
        }
        Set<Player> list = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getLocation().getWorld() != blockLoc.getWorld()) {
                continue;
            }
            double dist = blockLoc.distanceSquared(p.getLocation());
            // A player must be inside the shown range. Unless visibility is All, they must also be
            // outside the proximity radius. For example, with proximity 3 (9) and range 40 (1600),
            // a player 2 blocks away (4) is left out.
            if (dist < howFarShown && (dist > proximityDistance || all)) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * The squared distance is compared to Sound_Hearing_Distance squared, so a value of 8 reaches
     * 8 blocks.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        // Individual and Opener modes also keep sounds to the opener, who callers add on their
        // own.
        if (individual) {
            return new HashSet<>();
        }
        Set<Player> list = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getLocation().getWorld() != blockLoc.getWorld()) {
                continue;
            }
            if (blockLoc.distanceSquared(p.getLocation()) < (double) soundHearingDistance * soundHearingDistance) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * One strike packet is built and sent to every online player in range plus the opener. Nothing
     * is sent when lightning is off.
     */
    public void sendLightningPacket(Location loc) {
        if (!lightning) {
            return;
        }
        Object packet = handler.getLightningPacket(loc);
        Set<Player> nearby = getNearbyEntities();
        if (player != null && player.isOnline()) {
            nearby.add(player);
        }
        nearby.forEach((p) -> {
            if (p != null && p.isOnline()) {
                handler.sendPacket(p, packet);
            }
        });
    }

    /**
     * An effect name takes precedence over a particle name, and spawning always happens in a
     * main-thread task. The set of recipients is computed on the calling thread before that task
     * is scheduled.
     */
    public void sendParticlesAndEffects(Location loc, String effectName, String particleName, int amount) {
        Set<Player> nearby = getNearbyEntities();
        if (player != null && player.isOnline()) {
            nearby.add(player);
        }
        if (effectName != null) {
            Bukkit.getScheduler().runTask(MonthlyCrate.getInstance(), () -> {
                Effect e;
                try {
                    // An unknown effect name falls back to the EXPLOSION_EMITTER particle only for
                    // EXPLOSION_HUGE. Any other unknown name shows nothing.
                    e = Effect.valueOf(effectName);
                } catch (IllegalArgumentException ex) {
                    if ("EXPLOSION_HUGE".equalsIgnoreCase(effectName)) {
                        Particle particle = Particle.EXPLOSION_EMITTER;
                        nearby.forEach((p) -> {
                            if (p != null && p.isOnline()) {
                                p.spawnParticle(particle, loc, amount);
                            }
                        });
                    }
                    return;
                }
                nearby.forEach((p) -> {
                    if (p != null && p.isOnline()) {
                        p.playEffect(loc, e, amount);
                    }
                });
            });
            return;
        }
        // An unresolved particle name quietly shows nothing.
        Particle particle = resolveParticle(particleName);
        if (particle == null) {
            return;
        }
        // Some particles need extra data. When defaultDataFor returns null, the particle is
        // spawned without data.
        Object data = defaultDataFor(particle);
        Bukkit.getScheduler().runTask(MonthlyCrate.getInstance(), () -> {
            for (Player p : nearby) {
                if (p == null || !p.isOnline()) {
                    continue;
                }
                if (data != null) {
                    p.spawnParticle(particle, loc, amount, data);
                } else {
                    p.spawnParticle(particle, loc, amount);
                }
            }
        });
    }

    /**
     * Known aliases are tried first, then the upper-cased name, then the name with hyphens turned
     * into underscores. For example, "large-smoke" fails as "LARGE-SMOKE" but resolves as
     * "LARGE_SMOKE".
     */
    private Particle resolveParticle(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        switch (trimmed.toUpperCase(Locale.ROOT)) {
            case "INSTANT_EFFECT":
            case "SPELL_INSTANT":
                return Particle.INSTANT_EFFECT;
            case "SMOKE_LARGE":
            case "LARGE_SMOKE":
                return Particle.LARGE_SMOKE;
            case "EXPLOSION_HUGE":
                return Particle.EXPLOSION_EMITTER;
            case "EXPLOSION":
            case "EXPLOSION_NORMAL":
                return Particle.EXPLOSION;
            default:
                try {
                    return Particle.valueOf(trimmed.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    String canon = trimmed.replace('-', '_').toUpperCase(Locale.ROOT);
                    try {
                        return Particle.valueOf(canon);
                    } catch (IllegalArgumentException ignored2) {
                        return null;
                    }
                }
        }
    }

    /**
     * Checks whether the nested Particle.Spell class exists without initialising it, so the check
     * also works on servers that lack it.
     */
    private static boolean hasParticleSpellClass() {
        try {
            Class.forName("org.bukkit.Particle$Spell", false, Particle.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds a Particle.Spell through reflection from a colour and a power. Any failure gives
     * null.
     */
    private static Object newParticleSpell(Color color, float power) {
        try {
            return Class.forName("org.bukkit.Particle$Spell", true, Particle.class.getClassLoader())
                    .getConstructor(Color.class, float.class)
                    .newInstance(color, power);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Default data: white dust of size 1, green for ENTITY_EFFECT, and a white Spell of power 1
     * for EFFECT and INSTANT_EFFECT when that class exists. Every other particle gets null.
     */
    private Object defaultDataFor(Particle particle) {
        if (particle == null) {
            return null;
        }
        switch (particle) {
            case DUST:
                return new Particle.DustOptions(Color.fromRGB(255, 255, 255), 1.0f);
            case ENTITY_EFFECT:
                return Color.fromRGB(0, 255, 0);
            case EFFECT:
            case INSTANT_EFFECT:
                if (hasParticleSpellClass()) {
                    Object spell = newParticleSpell(Color.fromRGB(255, 255, 255), 1.0f);
                    return spell != null ? spell : null;
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * One destroy packet per hologram, in getAllHolograms order.
     */
    public List<Object> getDestroyPackets() {
        List<Object> packets = new ArrayList<>();
        getAllHolograms().forEach((h) -> packets.add(h.getDestroyPacket()));
        return packets;
    }

    /**
     * Destroy packets are stored for the opener in the crate's per-player map, appended if an
     * entry exists. They are then sent to every online player before the entities are removed and
     * the task is cancelled.
     */
    public void clear() {
        if (crate.getDeletePacketForPlayer().containsKey(player)) {
            crate.getDeletePacketForPlayer().get(player).addAll(getDestroyPackets());
        } else {
            crate.getDeletePacketForPlayer().put(player, getDestroyPackets());
        }
        for (Player pl : Bukkit.getOnlinePlayers()) {
            getDestroyPackets().forEach((o) -> {
                handler.sendPacket(pl, o);
            });
        }
        getAllHolograms().forEach((h) -> h.removeEntity());
        if (taskhelper != null) {
            Bukkit.getScheduler().cancelTask(taskhelper.getTaskID());
            this.taskhelper = null;
        }

    }

    /**
     * Records this placement as hidden for the player and sends them air at the crate block on the
     * main thread. An existing record returns early, so the block change is sent only once per
     * player.
     */
    public void hidePublicHolograms(Player pl) {
        if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId())) {
            if (crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(blockPlacedLocation)) {
                return;
            }
            crate.getHiddenHologramsLocations().get(pl.getUniqueId()).add(blockPlacedLocation);
        } else {
            Set<Location> hiddenHolograms = new HashSet<>();
            hiddenHolograms.add(blockPlacedLocation);
            crate.getHiddenHologramsLocations().put(pl.getUniqueId(), hiddenHolograms);
        }
        new BukkitRunnable() {
            @Override
            public void run() {
                pl.sendBlockChange(blockPlacedLocation, Material.AIR, (byte) 0);
            }
        }.runTask(MonthlyCrate.getInstance());
    }

    /**
     * Moves a hidden placement into the crate's unhide set. The block is restored only when its
     * chunk is loaded and the player is in the same world within a squared distance of 22.5, about
     * 4.74 blocks.
     */
    public void unhidePublicHolograms(Player player) {
        if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId()) && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(blockPlacedLocation)) {
            if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                crate.getUnhideHologramLocations().get(player.getUniqueId()).add(blockPlacedLocation);
            } else if (crate != null && player != null && blockPlacedLocation != null) {
                try {
                    crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(blockPlacedLocation)));
                } catch (Exception e) {
                }
            }
        }
        if (!blockPlacedLocation.getChunk().isLoaded() || !player.getWorld().getName().equals(blockPlacedLocation.getWorld().getName()) || !(player.getLocation().distanceSquared(blockPlacedLocation) < 22.5D)) {
            return;
        }
        // Player heads get a texture packet. Other blocks are re-sent as their real type and data
        // on the main thread.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? (blockPlacedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) : (blockPlacedLocation.getBlock().getType() == Material.valueOf("SKULL"))) {
            handler.sendPlayerHeadTexturePacket(player, blockPlacedLocation);
        } else {
            new BukkitRunnable() {
                @Override
                public void run() {
                    player.sendBlockChange(blockPlacedLocation, blockPlacedLocation.getBlock().getType(), blockPlacedLocation.getBlock().getData());
                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    /**
     * Rolled number for each reward, passed with the rewards to GiveOutRewards. As an instance
     * initialiser it runs before the constructor body, so the constructor can already write to it.
     */
    private HashMap<Reward, Double> randomNumberValues = new HashMap<>();
}

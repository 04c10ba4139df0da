/*
 * Runs a crate-opening animation. Several reward displays, each built from client-side packet
 * holograms, fly from the crate block into a pyramid, reveal their rewards one by one, and then
 * vanish. The constructor picks the prize count and rewards, builds and equips the holograms, and
 * sends them. The scheduler then calls run() each tick, moving every display one step toward its
 * slot until the task helper's shared counter reaches 21. At that point run() schedules delayed
 * reveal tasks that queue the rewards for giving out, plus a cleanup task that destroys the
 * holograms, restores the crate block and releases the opening state. Every packet delivery goes
 * through sendPackets(), which also decides who sees the animation.
 */
package me.PM2.AdvancedCrates.animations.pyramid;

import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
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
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * There is one instance per opening. It is both the repeating task body and the owner of every
 * hologram it creates, and most of its maps are keyed by a stand's list of three holograms.
 */
public class PyramidAnimation extends BukkitRunnable {

    double yDif;
    boolean up;
    RepeatingTaskHelper taskHelper;
    final World world;
    String crateName;
    Player pl;
    int size = 0;
    Location Loc;
    String direction;
    /**
     * stepDivider starts at 20 and is lowered by run(). changetime counts the stand moves made
     * since the last lowering.
     */
    double stepDivider = 20, changetime = 0;
    Location center;
    Location blockLocation;
    Set<Listener> chunksLoad = null;
    boolean mysteryItems = true;
    Crate crate;
    /**
     * Holds one list per prize, each with three holograms (indices 0, 1, 2) set a little apart.
     * List i lines up with entry i of standsSmall. These lists are keys in several maps below, and
     * an ArrayList's hash depends on its contents, so a list must not be changed after it is
     * stored.
     */
    final ArrayList<List<PacketHologram>> stands = new ArrayList<>();
    /**
     * Holds the name-label hologram for each prize, floating 0.8 above that stand's base.
     */
    ArrayList<PacketHologram> standsSmall = new ArrayList<>();
    /**
     * Maps each stand list to the item it currently shows. Mystery stands start with a pool item,
     * which is replaced on reveal.
     */
    HashMap<Object, ItemStack> hologramItem = new HashMap<>();
    /**
     * Holds the crate's public hologram lines created at placement. They are destroyed together
     * with the stands at cleanup.
     */
    List<PacketHologram> publicHolograms = new ArrayList<>();
    final INMSHandler handler = NameTagAPI.getNMSHandler();
    /**
     * Records which of a stand's three holograms carries the item: 0 for tools, 1 for items, 2 for
     * anything else.
     */
    HashMap<Object, Integer> whichStandHasItem = new HashMap<>();
    /**
     * Holds the rewards the opener may not get. They come from every blacklist entry whose
     * permission list contains a permission the opener has.
     */
    final Set<Reward> removeItems = new HashSet<>();
    HashMap<List<String>, List<Reward>> blacklistedPermissions;
    boolean rewardsDontRepeat = false;
    boolean onlySeeableByOpener;
    /**
     * Exclusion list handed to the random draw. It starts as removeItems and, when rewards must
     * not repeat, also gains each reward drawn.
     */
    List<Reward> excludeRewards = new ArrayList<>();
    boolean northSouth = false;
    boolean eastWest = false;
    /**
     * Players currently receiving the hologram packets. The set comes from the task helper, so
     * both share it.
     */
    Set<Player> shownToPlayers;
    int howFarShown = MonthlyCrate.howFarShownPackets ^ 2;
    /**
     * The constructor replaces this with the crate's proximity squared, for comparison against
     * squared distances.
     */
    int proximityDistance = 7;
    Location blockLoc;
    Location previousPoint;
    /**
     * Stores the last base location of each hologram. run() reads the entry of a stand's first
     * hologram as the starting point of the next step.
     */
    HashMap<Object, Location> armorStandLocations = new HashMap<>();
    List<Reward> guaranteedRewards = new ArrayList<>();
    Location blockPlacedLocation;
    boolean individual = false, all = false;
    int minPrizeSize = 1, maxPrizeSize = 1;
    /**
     * Compared as it stands, without squaring, against a squared block distance in
     * getNearbyEntitiesSounds().
     */
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);
    /**
     * Maps each stand list to the reward pulled at construction. Mystery stands map to null,
     * because their reward is drawn at reveal time.
     */
    HashMap<Object, Reward> rewardByList = new HashMap<>();
    List<Reward> wonRewards = new ArrayList<>();
    /*An unique opening ID that is tied to the openings*/
    private String uniqueOpeningID;
    /**
     * Collects everyone who was ever in shownToPlayers. Players are kept after leaving range, so
     * clear() can queue destroy packets for each of them.
     */
    private Set<Player> shownToPlayersAll = new HashSet<>();
    /**
     * Rolled random numbers, keyed by reward here and by stand list in the next map. The give-out
     * entry reads the stand-list version.
     */
    private HashMap<Reward, Double> randomNumberValues = new HashMap<>();
    private HashMap<Object, Double> randomNumberByStand = new HashMap<>();

    /**
     * Builds the whole opening up front: it resolves visibility, prize count and exclusions, plays
     * the placement sound, sends the public hologram, creates and equips the holograms for each
     * prize, and sends them. It also schedules a cancel of the repeating task after 4200 ticks
     * (210 seconds at 20 ticks per second) as a fallback stop.
     */
    public PyramidAnimation(RepeatingTaskHelper taskHelper, Location blockLoc, String crateName, Player pl, String direction, Crate crate) {
        this.taskHelper = taskHelper;
        this.world = blockLoc.getWorld();
        // Loc is the centre of the block top raised two blocks. Stands are created with their base
        // two blocks below it, which is level with the block's own y.
        this.Loc = blockLoc.clone().add(0.5, 2, 0.5);
        this.blockLoc = blockLoc;
        this.shownToPlayers = taskHelper.getShownToPlayers();
        yDif = 0;
        uniqueOpeningID = taskHelper.getUniqueOpeningID();
        this.blockPlacedLocation = blockLoc;
        up = false;
        // Opener and Individual both make getNearbyEntities() return an empty set, so only the
        // opener, whom each caller adds, sees and hears the animation. All also shows it to
        // players inside the proximity radius.
        individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        all = crate.getVisibilityOption().equalsIgnoreCase("All");
        center = pl.getLocation();
        this.crateName = crateName;
        // Squared so it can be compared with Location.distanceSquared() without a square root. For
        // example, a range of 30 becomes 900.
        howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        proximityDistance = crate.getProximity() * crate.getProximity();
        this.pl = pl;
        size = crate.getSize();
        if (size > 5) size = 5;

        minPrizeSize = crate.getMinPrizeSize();
        maxPrizeSize = crate.getMaxPrizeSize();

        // A real range picks a random count that includes both ends: min 2 and max 4 gives
        // nextInt(2, 5), so 2, 3 or 4 prizes. Without a range, a maxPrizeSize other than 1 is used
        // as a fixed count; otherwise the capped crate size stays.
        if (maxPrizeSize > minPrizeSize) {
            size = ThreadLocalRandom.current().nextInt(minPrizeSize, maxPrizeSize + 1);
        } else if (maxPrizeSize != 1) {
            size = maxPrizeSize;
        }

        blockLocation = blockLoc;
        this.crateName = crateName;
        this.direction = direction;
        this.crate = crate;

        // Copied into this instance's own list, so the removals made as guaranteed rewards are
        // handed out do not touch the crate's list.
        this.guaranteedRewards.addAll(crate.getGuaranteedRewards());

        mysteryItems = crate.showMysteryItems();
        blacklistedPermissions = new HashMap<>(crate.getBlacklistedPermissions());
        rewardsDontRepeat = crate.getRewardsDontRepeat();
        onlySeeableByOpener = crate.getOnlySeeableByOpener();
        // Places the point the stands face 20 blocks from the opener's position, on the side named
        // by the direction: NORTH adds 20 to z and WEST adds 20 to x.
        if (direction.equals("NORTH") || direction.equals("SOUTH")) {
            northSouth = true;
            if (direction.equalsIgnoreCase("NORTH")) {
                center.add(0, 0, 20);
            } else {
                center.add(0, 0, -20);
            }
        } else if (direction.equals("EAST") || direction.equals("WEST")) {
            eastWest = true;
            if (direction.equals("WEST")) center.add(20, 0, 0);
            else center = center.add(-20, 0, 0);
        }
        // The break only ends the current permission list. One matching permission is enough to
        // blacklist that list's rewards, and the outer loop still checks the other lists.
        for (List<String> l : blacklistedPermissions.keySet()) {
            for (String s : l) {
                if (pl.hasPermission(s)) {
                    removeItems.addAll(blacklistedPermissions.get(l));
                    break;
                }
            }
        }
        // These locals shadow the field mysteryItems: this.mysteryItems is the on/off flag, while
        // these are the pools of items and names to pick from.
        List<ItemStack> mysteryItems = null;
        List<String> mysteryNames = null;
        if (this.mysteryItems) {
            mysteryItems = MonthlyCrate.getPyramidMysteryItems();
            mysteryNames = MonthlyCrate.PyramidMysteryNames();
        }
        // Seeded from the blacklist, so that with rewardsDontRepeat the draws start from it and
        // then add each reward they pull.
        excludeRewards.clear();
        excludeRewards.addAll(removeItems);

        //Plays the place sound above the crate
        Location above = new Location(blockLoc.getWorld(), blockLoc.getX() + 0.55, blockLoc.getY(), blockLoc.getZ() + 0.7);
        Set<Location> rectangularLocations = new HashSet<>();
        rectangularLocations.add(above);
        rectangularLocations.add(new Location(above.getWorld(), above.getX() + 6, above.getY(), above.getZ() + 6));
        rectangularLocations.add(new Location(above.getWorld(), above.getX() - 6, above.getY(), above.getZ() + 6));
        rectangularLocations.add(new Location(above.getWorld(), above.getX() + 6, above.getY(), above.getZ() - 6));
        rectangularLocations.add(new Location(above.getWorld(), above.getX() - 6, above.getY(), above.getZ() - 6));

        // Each configured sound name is played separately with the shared volume and pitch, and
        // blank names are skipped. The Optional returned by matchXSound throws on get() when a
        // name matches no sound.
        for (String s : MonthlyCrate.sounds.get("Pyramid_Animation_Sounds.On_Crate_Place")) {
            if (s != null && !s.isEmpty()) {
                SoundData on_flying_stop = new SoundData(XSound.matchXSound(s).get(), MonthlyCrate.soundsVolumes.get("Pyramid_Animation_Sounds.On_Crate_Place_Volume"), MonthlyCrate.soundsVolumes.get("Pyramid_Animation_Sounds.On_Crate_Place_Pitch"));

                // Builds a new set, so adding the opener changes no other collection and the
                // opener is never played to twice.
                Set<Player> people = new HashSet<>(getNearbyEntitiesSounds());
                if (pl != null && pl.isOnline()) {
                    people.add(pl);
                }
                people.forEach(player -> on_flying_stop.playTo(player, above));
            }
        }

        //Send public hologram
        List<String> publicHologramText = crate.getPublicHologramText();
        Location above2 = new Location(above.getWorld(), above.getX() + 1, above.getY() + 3, above.getZ());
        if (publicHologramText != null) {
            // Kept in the field so that sendPackets() and cleanup send and destroy these lines
            // together with the stands.
            publicHolograms = MonthlyCrate.publicHologramPyramidPacket(above2, pl, publicHologramText, direction, handler);

        }

        // Cloned so the setDirection calls below turn this copy and leave Loc unchanged.
        Location finalLoc1 = Loc.clone();
        // Each iteration builds one prize: three holograms, a label, and the item they show.
        for (int i = 0; i < size; ++i) {
            ItemStack tool = null, item = null, block = null;
            List<PacketHologram> packet = new ArrayList<>();
            int index = 0;
            double yLevel = 0, zs = 0;
            // Creates the three holograms for this prize. On north/south the small offset goes on
            // x (zs) and on east/west it goes on z (yLevel); for part 0 that is x -0.1 versus z
            // -0.1. The height passed is two below Loc plus yPlace: -1.45, -1.2 or -0.46.
            for (int start = 0; start < 3; ++start) {
                double yPlace = 0;
                if (start == 0) {
                    yPlace = -1.45;
                    if (northSouth) {
                        zs = -0.1;
                    } else {
                        yLevel = -0.1;
                    }
                } else if (start == 1) {
                    yPlace = -1.2;
                    if (northSouth) {
                        zs = +0.3;
                    } else {
                        yLevel = 0.3;
                    }
                } else {
                    yPlace = -0.46;
                    if (northSouth) {
                        zs = 0;
                    } else {
                        yLevel = 0;
                    }
                }

                // Turns the location to face the centre point before each hologram is created from
                // it.
                finalLoc1.setDirection(center.toVector().clone().subtract(finalLoc1.clone().add(zs, 0, yLevel).toVector()));
                PacketHologram current = null;
                if (start == 0) {
                    current = new PacketHologram("", finalLoc1.clone().add(zs, 0, yLevel), finalLoc1.getY() - 2 + yPlace, handler, 260f, 315f, 0);
                } else if (start == 1) {
                    current = new PacketHologram("", finalLoc1.clone().add(zs, 0, yLevel), finalLoc1.getY() - 2 + yPlace, handler, 275f, 320f, 0);
                } else {
                    current = new PacketHologram("", finalLoc1.clone().add(zs, 0, yLevel), finalLoc1.getY() - 2 + yPlace, handler, 350f, 325f, 345f);
                }
                packet.add(current);
                // The stored base is two below Loc and leaves out yPlace. run() uses it as the
                // start of the first movement step.
                armorStandLocations.put(current, finalLoc1.clone().add(zs, -2, yLevel));
            }
            Reward pulledReward = null;
            ItemStack itemStack;
            // In mystery mode the stand shows a random pool item with a random pool name, and the
            // real reward stays unknown until run() reaches counter 21.
            if (this.mysteryItems) {
                itemStack = mysteryItems.get(ThreadLocalRandom.current().nextInt(0, mysteryItems.size())).clone();
                ItemMeta meta = itemStack.getItemMeta();

                if (mysteryNames.isEmpty()) {
                    meta.setDisplayName("");
                } else {
                    meta.setDisplayName(Common.colorize(mysteryNames.get(ThreadLocalRandom.current().nextInt(0, mysteryNames.size()))));
                }
                itemStack.setItemMeta(meta);
            } else {
                // Guaranteed rewards come first, in random order, and each is removed once given.
                // After they run out, each draw excludes either the growing excludeRewards (no
                // repeats) or a fresh copy of the blacklist.
                if (!guaranteedRewards.isEmpty()) {
                    pulledReward = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                    guaranteedRewards.remove(pulledReward);
                } else {
                    pulledReward = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
                }
                wonRewards.add(pulledReward);
                itemStack = pulledReward.getReward().clone();
                if (rewardsDontRepeat) {
                    excludeRewards.add(pulledReward);
                }
                //Is random_numbers being used?
                if (pulledReward.getRandomNumberMax() != 0 || pulledReward.getRandomNumberMin() != 0) {
                    ItemMeta meta = itemStack.getItemMeta();
                    double min = 1;
                    double max = pulledReward.getRandomNumberMax();
                    boolean isDouble = pulledReward.isRandomNumberDoubleValue();
                    double randomNumber = pulledReward.getRandomNumberMin();
                    double minNum = 1;
                    min = pulledReward.getRandomNumberMin();
                    if (max < min) {
                        MonthlyCrate.Errors.add("A Reward which path is ''" + pulledReward.getPath() + "'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");
                    }
                    if (max > 0 && max != min)
                        if (isDouble) {
                            try {
                                randomNumber = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
                            } catch (Exception ignored) {
                                if (MonthlyCrate.debug)
                                    System.out.println("AMC: " + ignored.getStackTrace()[0].getLineNumber());
                                if (MonthlyCrate.debug)
                                    System.out.println(ignored);
                            }
                        } else {
                            try {
                                randomNumber = ThreadLocalRandom.current().nextLong((long) min, ((long) max) + 1);
                            } catch (Exception ignored) {
                                //Incase the numbers are incorrect.
                                if (MonthlyCrate.debug)
                                    System.out.println("AMC: " + ignored.getStackTrace()[0].getLineNumber());
                                if (MonthlyCrate.debug)
                                    System.out.println(ignored);

                            }
                        }
                    // Replaces every {random_number} in the display name with the value, written
                    // as a truncated long unless the reward is double-valued, so 7.9 shows as 7.
                    // An item with no display name gets its material name instead.
                    meta.setDisplayName(((itemStack.getItemMeta().hasDisplayName()) ? itemStack.getItemMeta().getDisplayName().replaceAll("\\{random\\_number\\}", (pulledReward.isRandomNumberDoubleValue()) ? Double.toString(randomNumber) : Long.toString(((long) randomNumber))) : itemStack.getType().name()));
                    itemStack.setItemMeta(meta);
                    // Stores the value on the reward and under the stand list. The stand-list
                    // entry is what the give-out entry reads at reveal.
                    pulledReward.setRandomNumberValue(randomNumber);

                    randomNumberValues.put(pulledReward, randomNumber);
                    randomNumberByStand.put(packet, randomNumber);
                }
            }
            //index since we need to know if the hologram/item is a tool or should  be in the helmet slot of the stands

            if (Utils.checkIfContainsTools(itemStack.getType())) {
                index = 0;
                whichStandHasItem.put(packet, 0);
            } else if (Utils.checkIfContainsItems(itemStack.getType())) {
                index = 1;
                whichStandHasItem.put(packet, 1);
            } else if (itemStack == null || itemStack.getType() == null) {
                index = 1;
                whichStandHasItem.put(packet, 1);
            } else {
                index = 2;
                whichStandHasItem.put(packet, 2);
            }
            // The label shows the display name, the item's default name when the display name is
            // empty, or the material name when there is none. It sits 0.3 off the base on the
            // facing axis and 0.8 up.
            PacketHologram p = new PacketHologram((itemStack.getItemMeta().hasDisplayName()) ? ((itemStack.getItemMeta().getDisplayName().equals("")) ? Utils.getDefaultItemName(itemStack) : itemStack.getItemMeta().getDisplayName()) : itemStack.getType().name(), (northSouth) ? finalLoc1.clone().add(0, 0, 0.3) : finalLoc1.clone().add(-0.3, 0, 0), finalLoc1.getY() - 2 + 0.8, handler);

            hologramItem.put(packet, itemStack);
            // Only the chosen hologram is equipped. The other two stay empty unless a mystery
            // reveal moves the item.
            packet.get(index).createEquipmentPacket(itemStack);
            packet.get(index).createMetadataPacket();
            stands.add(packet);
            standsSmall.add(p);
            rewardByList.put(packet, pulledReward);

        }
        // On this first send, every nearby player and the opener are new to shownToPlayers. Each
        // gets the full packets and has the public hologram hidden.
        sendPackets();
        stands.forEach(packets -> packets.forEach(PacketHologram::createMetadataPacket));
        previousPoint = stands.get(0).get(0).getLocation();
        // Fallback stop. Normally run() cancels the repeating task itself at counter 21, long
        // before these 4200 ticks pass.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (PyramidAnimation.this.taskHelper != null)
                    Bukkit.getScheduler().cancelTask(PyramidAnimation.this.taskHelper.getTaskID());
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 4200);
    }

    /**
     * Each call is one animation tick. Below counter 21 it moves the stands one step and
     * increments the helper's counter. At 21 it schedules the reveals and the cleanup and cancels
     * itself. Both branches end with sendPackets(), so the new positions or state reach the
     * current viewers.
     */
    @Override
    public void run() {
        int counter = taskHelper.getCounter();
        if (counter == 21) {
            // The location under which the crate was registered in CratesLocations, looked up
            // again at cleanup.
            Location removeLoc = this.blockLocation.clone().add(-0.2, 0, 0.7);
            for (String s : MonthlyCrate.sounds.get("Pyramid_Animation_Sounds.On_Flying_Stop")) {
                if (s != null && !s.isEmpty()) {
                    SoundData on_flying_stop = new SoundData(XSound.matchXSound(s).get(), MonthlyCrate.soundsVolumes.get("Pyramid_Animation_Sounds.On_Flying_Stop_Volume"), MonthlyCrate.soundsVolumes.get("Pyramid_Animation_Sounds.On_Flying_Stop_Pitch"));

                    Set<Player> people = new HashSet<>(getNearbyEntitiesSounds());
                    if (pl != null && pl.isOnline()) {
                        people.add(pl);
                    }
                    people.forEach(player -> on_flying_stop.playTo(player, Loc));
                }
            }

            // Reveal delays in ticks from this point come in pairs at 15/16 and 45/46, with 75 for
            // a fifth prize, so five prizes reveal in three waves. Every delay is below the
            // 100-tick cleanup, so each stand is revealed before the holograms are destroyed. Any
            // size outside 2 to 5 gets 15 for every stand.
            for (int i = 0; i < size; ++i) {
                List<PacketHologram> packet = stands.get(i);
                PacketHologram smallStand = standsSmall.get(i);
                long taskTime = 0;
                if (size == 5) {
                    switch (i) {
                        case 0:
                            taskTime = 15;
                            break;
                        case 1:
                            taskTime = 16;
                            break;
                        case 2:
                            taskTime = 45;
                            break;
                        case 3:
                            taskTime = 46;
                            break;
                        case 4:
                            taskTime = 75;
                            break;
                    }
                } else if (size == 4) {
                    switch (i) {
                        case 0:
                            taskTime = 15;
                            break;
                        case 1:
                            taskTime = 16;
                            break;
                        case 2:
                            taskTime = 45;
                            break;
                        case 3:
                            taskTime = 46;
                            break;
                    }
                } else if (size == 3) {
                    switch (i) {
                        case 0:
                            taskTime = 15;
                            break;
                        case 1:
                            taskTime = 16;
                            break;
                        case 2:
                            taskTime = 45;
                            break;
                    }
                } else if (size == 2) {
                    if (i == 0) taskTime = 15;
                    else taskTime = 16;
                } else {
                    taskTime = 15;
                }
                Reward reward;
                // In mystery mode the real reward is drawn only now, using the same
                // guaranteed-first order and exclusion rules as the constructor. Otherwise the
                // reward pulled at construction is used.
                if (this.mysteryItems) {
                    if (!guaranteedRewards.isEmpty()) {
                        reward = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                        guaranteedRewards.remove(reward);
                    } else {
                        reward = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<Reward>(removeItems));
                        if (rewardsDontRepeat)
                            excludeRewards.add(reward);
                    }
                    // wonRewards gains the reward here in mystery mode, or at construction
                    // otherwise. The cleanup task sends the final messages from it.
                    wonRewards.add(reward);
                } else {
                    reward = rewardByList.get(packet);
                }
                // Runs off the main thread after taskTime ticks. For a mystery stand it moves the
                // item to the right hologram, rolls any random number, renames the label and
                // equips the real item. For every stand it then queues the reward and resends the
                // packets.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        int index = whichStandHasItem.get(packet);
                        if (mysteryItems) {
                            ItemStack itemStack = reward.getReward().clone();
                            // If the real item needs a different hologram than the mystery item
                            // did, the old one is first equipped with air so the item does not
                            // show twice.
                            if (Utils.checkIfContainsTools(itemStack.getType())) {
                                if (index != 0) {
                                    packet.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
                                    index = 0;
                                    whichStandHasItem.put(packet, 0);
                                }
                            } else if (Utils.checkIfContainsItems(itemStack.getType())) {
                                if (index != 1) {
                                    packet.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
                                    index = 1;
                                    whichStandHasItem.put(packet, 1);
                                }
                            } else {
                                if (index != 2) {
                                    packet.get(index).createEquipmentPacket(new ItemStack(Material.AIR));
                                    index = 2;
                                    whichStandHasItem.put(packet, 2);
                                }
                            }
                            //Is random_numbers being used?
                            if (reward.getRandomNumberMax() != 0 || reward.getRandomNumberMin() != 0) {
                                ItemMeta meta = itemStack.getItemMeta();
                                double min = 1;
                                double max = reward.getRandomNumberMax();
                                boolean isDouble = reward.isRandomNumberDoubleValue();
                                double randomNumber = reward.getRandomNumberMin();
                                double minNum = 1;
                                min = reward.getRandomNumberMin();
                                if (max < min) {
                                    MonthlyCrate.Errors.add("A Reward which path is ''" + reward.getPath() + "'' RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin.");
                                }
                                if (max > 0 && max != min)
                                    if (isDouble) {
                                        try {
                                            randomNumber = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
                                        } catch (Exception ignored) {
                                            if (MonthlyCrate.debug)
                                                System.out.println("AMC: " + ignored.getStackTrace()[0].getLineNumber());
                                            if (MonthlyCrate.debug)
                                                System.out.println(ignored);
                                        }
                                    } else {
                                        try {
                                            randomNumber = ThreadLocalRandom.current().nextLong((long) min, ((long) max) + 1);
                                        } catch (Exception ignored) {
                                            //Incase the numbers are incorrect.
                                            if (MonthlyCrate.debug)
                                                System.out.println("AMC: " + ignored.getStackTrace()[0].getLineNumber());
                                            if (MonthlyCrate.debug)
                                                System.out.println(ignored);

                                        }
                                    }
                                meta.setDisplayName((itemStack.getItemMeta().hasDisplayName()) ? itemStack.getItemMeta().getDisplayName().replaceAll("\\{random\\_number\\}", (reward.isRandomNumberDoubleValue()) ? Double.toString(randomNumber) : Long.toString(((long) randomNumber))) : itemStack.getType().name());
                                reward.setRandomNumberValue(randomNumber);
                                itemStack.setItemMeta(meta);

                                randomNumberValues.put(reward, randomNumber);
                                randomNumberByStand.put(packet, randomNumber);
                            }
                            // Same label rule as the constructor: display name, default item name
                            // for an empty display name, or material name.
                            String name = (itemStack.getItemMeta().hasDisplayName()) ? ((itemStack.getItemMeta().getDisplayName().equals("")) ? Utils.getDefaultItemName(itemStack) : itemStack.getItemMeta().getDisplayName()) : itemStack.getType().name();

                            smallStand.setCustomName(name);
                            smallStand.createMetadataPacket();
                            hologramItem.put(packet, itemStack);

                            packet.get(index).createEquipmentPacket(itemStack);
                        }
                        //Transfer Rewards to the give system (one entry per stand: rewards revealed a tick apart must not replace each other)
                        String id = uniqueOpeningID + stands.indexOf(packet);
                        // Passes 0 when this stand rolled no random number. With opening ID X, the
                        // third stand's key is X2.
                        crate.getRewardsGiveQueue().put(id, new GiveOutRewards(id, pl, reward, randomNumberByStand.containsKey(packet) ? randomNumberByStand.get(packet) : 0, System.currentTimeMillis(), crate));

                        //Send the updated helmet
                        sendPackets();
                    }
                }
                        .runTaskLaterAsynchronously( MonthlyCrate.getInstance(), taskTime);

            }
            // Runs 100 ticks after counter 21, after the last reveal at 75. It plays the disappear
            // sound and smoke, destroys all holograms for viewers, and releases the global and
            // per-player state the opening held.
            new BukkitRunnable() {
                @Override
                public void run() {

                    for (String s : MonthlyCrate.sounds.get("Pyramid_Animation_Sounds.On_Crate_Disappear")) {
                        if (s == null || s.isEmpty()) continue;
                        SoundData on_flying_stop = new SoundData(XSound.matchXSound(s).get(), MonthlyCrate.soundsVolumes.get("Pyramid_Animation_Sounds.On_Crate_Disappear_Volume"), MonthlyCrate.soundsVolumes.get("Pyramid_Animation_Sounds.On_Crate_Disappear_Pitch"));

                        Set<Player> people = new HashSet<>(getNearbyEntitiesSounds());
                        if (pl != null && pl.isOnline()) {
                            people.add(pl);
                        }
                        people.forEach(player -> on_flying_stop.playTo(player, Loc));
                    }
                    //Puts smoke where the pyramid disappears
                    sendParticlesAndEffects(Loc, Utils.isVersionOld() ? "PARTICLE_SMOKE" : null, Utils.isVersionOld() ? null : "SMOKE_LARGE", 30);
                    for (int t = 0; t < PyramidAnimation.this.size; ++t) {
                        List<PacketHologram> packet = PyramidAnimation.this.stands.get(t);
                        final PacketHologram smallStand = PyramidAnimation.this.standsSmall.get(t);
                        for (PacketHologram p : packet) {
                            // Prepares destroy packets on every hologram before the sendPackets()
                            // call below delivers them to the current viewers.
                            p.createDestroyPacket();
                        }
                        smallStand.createDestroyPacket();
                        for (PacketHologram p : PyramidAnimation.this.publicHolograms) {
                            p.createDestroyPacket();
                        }
                    }
                    PyramidAnimation.this.sendPackets();
                    List<String> finalMessages = crate.getFinalMessages();
                    ArrayList<ItemStack> items = new ArrayList<>(hologramItem.values());
                    Utils.sendFinalMessages(PyramidAnimation.this.crate, wonRewards, pl);
                    // This local shadows the field size. Comparing it after remove() shows whether
                    // an entry equal to removeLoc was found.
                    int size = MonthlyCrate.CratesLocations.size();
                    MonthlyCrate.CratesLocations.remove(removeLoc);
                    // When no entry equals removeLoc exactly, the first entry in the same world
                    // within 0.01 blocks is removed instead, so tiny coordinate differences do not
                    // leave the entry behind.
                    if (size == MonthlyCrate.CratesLocations.size()) {
                        for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                            if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equals(removeLoc.getWorld().getName())) {
                                if (MonthlyCrate.CratesLocations.get(i).distance(removeLoc) < 0.01) {
                                    MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                                    break;
                                }
                            }
                        }
                    }

                    //Re-add the public hologram
                    if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId()) && crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(blockPlacedLocation)) {
                        if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {
                            crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(blockPlacedLocation);
                        } else {
                            crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet(Arrays.asList(blockPlacedLocation)));
                        }
                    }

                    // Every player still receiving the holograms gets the public hologram and the
                    // real crate block back.
                    shownToPlayers.forEach((pl) -> {
                        unhidePublicHolograms(pl);
                    });

                    // A player head needs a texture packet to look right again. Other blocks are
                    // resent as they are. Before 1.13 the head material is looked up by the name
                    // SKULL.
                    if ((MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? (blockPlacedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) : (blockPlacedLocation.getBlock().getType() == Material.valueOf("SKULL")))) {
                        handler.sendPlayerHeadTexturePacket(pl, blockPlacedLocation);
                    } else
                        pl.sendBlockChange(blockPlacedLocation, blockPlacedLocation.getBlock().getType(), (byte) blockPlacedLocation.getBlock().getData());

                    if (MonthlyCrate.PlayersOpeningCrate.contains(pl)) {
                        MonthlyCrate.PlayersOpeningCrate.remove(pl);
                    }
                    MonthlyCrate.CratesLocationsWithoutPackets.remove(blockPlacedLocation);
                    // Server-wide count of openings in progress, lowered once per finished
                    // opening.
                    MonthlyCrate.GlobalCratesOpening--;
                    // NPC and MOB crates have their dynamic placeholder placed back at the block.
                    if (!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC") || crate.getDisplayType().equalsIgnoreCase("MOB"))) {
                        crate.getDynamicCratePlaceholder().place(blockLoc);
                    }
                    // Lowers the opener's placed-crate count by one, unless it is already 0.
                    if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) != 0) {
                        MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
                    }

                    // Clears the opening flag and the crate's record for this block. Without
                    // reroll, the crate is also closed for the player.
                    PlayerData data = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
                    data.setOpeningCrate(false, PyramidAnimation.this.blockLoc);
                    crate.removePlayerOpeningCrate(pl, PyramidAnimation.this.blockLoc);
                    if (!crate.isRerollEnabled()) {
                        data.closeCrate();
                    }

                    // Also queues destroy packets for past viewers, sends them to everyone online,
                    // and removes the hologram entities.
                    clear();
                }
            }
                    .runTaskLater(MonthlyCrate.getInstance(), 100L);
            // Cancelling stops the repeating run(). Nulling the helper makes the later clear()
            // skip its own cancel.
            if (taskHelper != null) {
                Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
                taskHelper = null;
            }
        } else {
            //Do moving here
            List<Location> eachLoc = new ArrayList<>();
            // Sets one target slot per stand, relative to Loc. For NORTH with 5 prizes and radius
            // 3 the slots are (x+3, z+1), (x-3, z+1), (x+1.5, z-0.5), (x-1.5, z-0.5) and (x, z-2).
            // SOUTH flips the z signs, and WEST and EAST use the same shapes with x and z swapped.
            // Four prizes use ±r·3/4 and ±r/3, so ±2.25 and ±1 for r = 3.
            double pyraSize = crate.getPyramidRadius();
            if (northSouth) {
                if (direction.equals("NORTH")) {
                    if (size == 5) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize, Loc.getY(), Loc.getZ() + 1));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize, Loc.getY(), Loc.getZ() + 1));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize / 2, Loc.getY(), Loc.getZ() - 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize / 2, Loc.getY(), Loc.getZ() - 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX(), Loc.getY(), Loc.getZ() - 2));
                    } else if (size == 4) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize / 4 * 3, Loc.getY(), Loc.getZ() + 1));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize / 4 * 3, Loc.getY(), Loc.getZ() + 1));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize / 3, Loc.getY(), Loc.getZ() - 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize / 3, Loc.getY(), Loc.getZ() - 0.5));
                    } else if (size == 3) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize / 2, Loc.getY(), Loc.getZ() - 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize / 2, Loc.getY(), Loc.getZ() - 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX(), Loc.getY(), Loc.getZ() - 2));
                    } else if (size == 2) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize / 2, Loc.getY(), Loc.getZ() - 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize / 2, Loc.getY(), Loc.getZ() - 0.5));
                    } else {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX(), Loc.getY(), Loc.getZ() - 2));
                    }
                } else {
                    if (size == 5) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize, Loc.getY(), Loc.getZ() - 1));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize, Loc.getY(), Loc.getZ() - 1));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize / 2, Loc.getY(), Loc.getZ() + 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize / 2, Loc.getY(), Loc.getZ() + 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX(), Loc.getY(), Loc.getZ() + 2));
                    } else if (size == 4) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize / 4 * 3, Loc.getY(), Loc.getZ() - 1));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize / 4 * 3, Loc.getY(), Loc.getZ() - 1));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize / 3, Loc.getY(), Loc.getZ() + 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize / 3, Loc.getY(), Loc.getZ() + 0.5));
                    } else if (size == 3) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize / 2, Loc.getY(), Loc.getZ() + 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize / 2, Loc.getY(), Loc.getZ() + 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX(), Loc.getY(), Loc.getZ() + 2));
                    } else if (size == 2) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + pyraSize / 2, Loc.getY(), Loc.getZ() + 0.5));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - pyraSize / 2, Loc.getY(), Loc.getZ() + 0.5));
                    } else {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX(), Loc.getY(), Loc.getZ() + 2));
                    }
                }
            }
            if (eastWest) {
                if (direction.equals("WEST")) {
                    if (size == 5) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 1, Loc.getY(), Loc.getZ() + pyraSize));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 1, Loc.getY(), Loc.getZ() - pyraSize));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 0.5, Loc.getY(), Loc.getZ() + pyraSize / 2));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 0.5, Loc.getY(), Loc.getZ() - pyraSize / 2));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 2, Loc.getY(), Loc.getZ()));
                    } else if (size == 4) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 1, Loc.getY(), Loc.getZ() + pyraSize / 4 * 3));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 1, Loc.getY(), Loc.getZ() - pyraSize / 4 * 3));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 0.5, Loc.getY(), Loc.getZ() + pyraSize / 3));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 0.5, Loc.getY(), Loc.getZ() - pyraSize / 3));
                    } else if (size == 3) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 0.5, Loc.getY(), Loc.getZ() + pyraSize / 2));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 0.5, Loc.getY(), Loc.getZ() - pyraSize / 2));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 2, Loc.getY(), Loc.getZ()));
                    } else if (size == 2) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 0.5, Loc.getY(), Loc.getZ() + pyraSize / 2));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 0.5, Loc.getY(), Loc.getZ() - pyraSize / 2));
                    } else {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 2, Loc.getY(), Loc.getZ()));
                    }

                } else {
                    if (size == 5) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 1, Loc.getY(), Loc.getZ() + pyraSize));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 1, Loc.getY(), Loc.getZ() - pyraSize));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 0.5, Loc.getY(), Loc.getZ() + pyraSize / 2));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 0.5, Loc.getY(), Loc.getZ() - pyraSize / 2));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 2, Loc.getY(), Loc.getZ()));
                    } else if (size == 4) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 1, Loc.getY(), Loc.getZ() + pyraSize / 4 * 3));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() - 1, Loc.getY(), Loc.getZ() - pyraSize / 4 * 3));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 0.5, Loc.getY(), Loc.getZ() + pyraSize / 3));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 0.5, Loc.getY(), Loc.getZ() - pyraSize / 3));
                    } else if (size == 3) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 0.5, Loc.getY(), Loc.getZ() + pyraSize / 2));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 0.5, Loc.getY(), Loc.getZ() - pyraSize / 2));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 2, Loc.getY(), Loc.getZ()));
                    } else if (size == 2) {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 0.5, Loc.getY(), Loc.getZ() + pyraSize / 2));
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 0.5, Loc.getY(), Loc.getZ() - pyraSize / 2));
                    } else {
                        eachLoc.add(new Location(Loc.getWorld(), Loc.getX() + 2, Loc.getY(), Loc.getZ()));
                    }
                }
            }

            for (int i1 = 0; i1 < this.size; ++i1) {
                double yDistance = 0, zs = 0;
                Location finalLoc = null;
                // Stands without a target slot are left where they are.
                if (eachLoc.size() > i1) {
                    // Each stand moves from its last stored base location toward its slot.
                    // changetime counts calls, and after size calls stepDivider drops by one. At 1
                    // the ++ then -- keeps it at 1, so starting from 20 it bottoms out after 19
                    // rounds.
                    finalLoc = Utils.stepToward(armorStandLocations.get(stands.get(i1).get(0)), eachLoc.get(i1), stepDivider, changetime);
                    if (changetime == this.size) {
                        if (stepDivider != 1) {

                        } else {
                            stepDivider++;
                        }
                        changetime = 0;
                        stepDivider--;

                    }
                    changetime++;
                    // Uses the same per-hologram offsets as at creation, but with fixed yaws. The
                    // east/west yaws are the north/south ones plus 90: -34 becomes 56, 38 becomes
                    // 128, and -9.1 becomes 80.9.
                    for (int start = 0; start < 3; ++start) {
                        double yPlace = 0;
                        Float yaw = null;
                        if (start == 0) {
                            yPlace = -1.45;
                            yaw = -34f;
                            if (northSouth) {
                                zs = -0.1;
                            } else {
                                yaw = 56f;
                                yDistance = -0.1;
                            }
                        } else if (start == 1) {
                            yPlace = -1.2;
                            yaw = 38f;
                            if (northSouth) {
                                zs = +0.3;
                            } else {
                                yaw = 128f;
                                yDistance = 0.3;
                            }
                        } else {
                            yPlace = -0.46;
                            yaw = -9.1f;
                            if (northSouth) {
                                zs = 0;
                            } else {
                                yaw = 80.9f;
                                yDistance = 0;
                            }
                        }
                        //Move the head and then apply the tranformation.
                        finalLoc.setDirection(center.toVector().clone().subtract(finalLoc.clone().add(zs, 0, yDistance).toVector()));
                        // setDirection also sets a yaw, which setYaw then replaces, so only its
                        // pitch is kept.
                        finalLoc.setYaw(yaw);
                        previousPoint = finalLoc.clone();
                        PacketHologram temp = stands.get(i1).get(start);
                        temp.teleport(finalLoc.clone().add(zs, yPlace, yDistance));
                        // All three holograms store the same finalLoc object, and the first
                        // hologram's entry is what the next tick steps from.
                        armorStandLocations.put(temp, finalLoc);
                        temp.createTeleportPacket();
                    }
                    PacketHologram temp = standsSmall.get(i1);
                    // The label follows the stand, 0.8 up and 0.3 off on the facing axis.
                    temp.teleport((northSouth) ? finalLoc.clone().add(0, 0.8, 0.3) : finalLoc.clone().add(-0.3, 0.8, 0));
                    temp.createTeleportPacket();
                }
            }
            // Advances the shared counter that decides when run() switches to the reveal branch.
            taskHelper.increment();
        }
        this.sendPackets();

    }

    /**
     * Recomputes the audience on every call. Players already shown get destroy packets for
     * holograms due for destruction and full packets for the rest. New players get the full
     * packets with the extra flag, have the public hologram hidden, and join shownToPlayers. Shown
     * players who are no longer nearby get every destroy packet, are dropped, and have the public
     * hologram restored.
     */
    public void sendPackets() {
        // getNearbyEntities() builds a new set each time, so adding the opener here changes no
        // shared state.
        Set<Player> nearbyPlayers = this.getNearbyEntities();
        if (pl != null && pl.isOnline()) nearbyPlayers.add(pl);
        nearbyPlayers.forEach(player -> {
            if (player != null && player.isOnline()) {
                if (shownToPlayers.contains(player)) {
                    getAllHolograms().forEach(packetHolo -> {
                        if (packetHolo.isTimeToDestroy()) {
                            handler.sendPacket(player, packetHolo.getDestroyPacket());
                        } else {
                            packetHolo.sendAllPackets(player);
                        }
                    });
                } else {
                    getAllHolograms().forEach(packetHolo -> {
                        if (packetHolo.isTimeToDestroy()) {
                            handler.sendPacket(player, packetHolo.getDestroyPacket());
                        } else {
                            packetHolo.sendAllPackets(player, true);
                            // Called once per hologram, but after the first call the location is
                            // already in the hidden set and the method returns early, so the air
                            // block change is sent once.
                            hidePublicHolograms(player);
                        }
                    });
                    shownToPlayers.add(player);
                }
            }
        });
        List<Object> destroyPackets = getDestroyPackets();
        List<Player> toRemove = new ArrayList<>();
        // Players who went offline are neither sent packets nor removed here.
        shownToPlayers.forEach(player -> {
            if (player != null && player.isOnline()) {
                final Player finalPlayer = player;
                if (!nearbyPlayers.contains(finalPlayer)) {
                    destroyPackets.forEach(packet -> handler.sendPacket(finalPlayer, packet));
                    toRemove.add(player);
                }
            }
        });
        // Recorded before the removal below, so clear() can still reach players who walked away.
        shownToPlayersAll.addAll(shownToPlayers);
        shownToPlayers.removeAll(toRemove);

        toRemove.forEach(player -> unhidePublicHolograms(player));
    }

    /**
     * Order is the three holograms of each stand in stand order, then the labels, then the public
     * lines. getDestroyPackets() follows the same order.
     */
    public List<PacketHologram> getAllHolograms() {
        List<PacketHologram> packetHolograms = new ArrayList<>();
        //Get stands
        stands.forEach((stand) -> packetHolograms.addAll(stand));
        //Get Small Stands
        packetHolograms.addAll(standsSmall);
        //Get Public Hologram
        if (publicHolograms != null && !publicHolograms.isEmpty()) {
            packetHolograms.addAll(publicHolograms);
        }
        return packetHolograms;
    }

    /**
     * Built fresh on each call, so it reflects publicHolograms at that moment.
     */
    public List<Object> getDestroyPackets() {
        ArrayList<Object> destroyPackets = new ArrayList<>();
        getAllHolograms().forEach(hologram -> {
            destroyPackets.add(hologram.getDestroyPacket());
        });
        return destroyPackets;
    }

    /**
     * Builds one lightning packet and sends that same object to every nearby player and the
     * opener.
     */
    public void sendLightningPacket(Location spawn) {
        Object lightningPacket = handler.getLightningPacket(spawn);
        Set<Player> nearbyPlayers = this.getNearbyEntities();
        if (pl != null && pl.isOnline()) nearbyPlayers.add(pl);
        nearbyPlayers.forEach(players -> {
            if (players != null && players.isOnline()) {
                handler.sendPacket(players, lightningPacket);
            }
        });
    }

    /**
     * Returns an empty set for Opener/Individual visibility, leaving the caller's own addition of
     * the opener as the only listener. Otherwise the squared distance is compared to
     * soundHearingDistance without squaring it, so the default 8 reaches players within about 2.83
     * blocks. Worlds are compared by reference.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        if (individual) {
            return new HashSet<>();
        }
        Set<Player> players = new HashSet<>();
        for (Player pl : Bukkit.getOnlinePlayers()) {
            if (pl.getLocation().getWorld() != blockLoc.getWorld())
                continue;
            double d = blockLoc.distanceSquared(pl.getLocation());
            if (d < soundHearingDistance) {
                players.add(pl);
            }
        }
        return players;
    }

    /**
     * Exactly one of effect and particle is expected, and a non-null effect name wins.
     * Effect.valueOf and Particle.valueOf throw IllegalArgumentException for names the running
     * server does not know.
     */
    public void sendParticlesAndEffects(Location based, String effect, String particle, int amount) {
        Set<Player> nearbyPlayers = this.getNearbyEntities();
        if (pl != null && pl.isOnline()) nearbyPlayers.add(pl);
        nearbyPlayers.forEach(players -> {
            if (players != null && players.isOnline()) {
                if (effect != null) {
                    players.playEffect(based, Effect.valueOf(effect), amount);
                } else {
                    players.spawnParticle(Particle.valueOf(particle), based, amount);
                }
            }
        });
    }

    /**
     * Queues the destroy packets on the crate for every player ever shown, sends them at once to
     * every online player, removes the hologram entities, and cancels the repeating task if a
     * helper is still held.
     */
    public void clear() {
        for (Player pl : shownToPlayersAll) {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }
        for (Player pl : Bukkit.getOnlinePlayers()) {
            getDestroyPackets().forEach(packet -> handler.sendPacket(pl, packet));
        }
        //Destroy entity from NMS
        getAllHolograms().forEach(hologram -> {
            hologram.removeEntity();
        });
        if (taskHelper != null) {
            Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
            taskHelper = null;
        }
    }

    /**
     * Filters by squared distance: inside howFarShown and, unless visibility is All, outside
     * proximityDistance. With a range of 30 and a proximity of 7 (900 and 49), a player 10 blocks
     * away (100) is shown, while one 5 blocks away (25) is shown only under All. Opener/Individual
     * visibility returns an empty set.
     */
    public Set<Player> getNearbyEntities() {
        if (individual) {
            return new HashSet<>();
        }
        Set<Player> players = new HashSet<>();
        for (Player pl : Bukkit.getOnlinePlayers()) {
            if (pl.getLocation().getWorld() != blockLoc.getWorld())
                continue;
            double d = blockLoc.distanceSquared(pl.getLocation());
            if (d < howFarShown && (d > proximityDistance || all)) {
                players.add(pl);
            }
        }
        return players;
    }

    /**
     * Records blockLoc as hidden for the player and shows them air at the crate block. If the
     * location was already recorded it returns early, so the block change is not resent.
     */
    public void hidePublicHolograms(Player pl) {
        if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId())) {
            if (crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(blockLoc)) {
                return;
            } else {
                crate.getHiddenHologramsLocations().get(pl.getUniqueId()).add(blockLoc);
            }
        } else {
            Set<Location> hiddenPublicHologramsToNewPlayers = new HashSet<>();
            hiddenPublicHologramsToNewPlayers.add(blockLoc);
            crate.getHiddenHologramsLocations().put(pl.getUniqueId(), hiddenPublicHologramsToNewPlayers);
        }

        pl.sendBlockChange(blockPlacedLocation, Material.AIR, (byte) 0);
    }


    /**
     * Queues blockLoc for unhiding only if it was hidden for this player, but always resends the
     * real block. The hidden set itself is left as it is.
     */
    public void unhidePublicHolograms(Player player) {
        if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId()) && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(blockLoc)) {
            if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                crate.getUnhideHologramLocations().get(player.getUniqueId()).add(blockLoc);
            } else {
                crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet(Arrays.asList(blockLoc)));
            }
        }

        // Same head check as at cleanup: a player head needs a texture packet, and any other block
        // is resent with its type and data.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? (blockPlacedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) : (blockPlacedLocation.getBlock().getType() == Material.valueOf("SKULL"))) {
            handler.sendPlayerHeadTexturePacket(player, blockPlacedLocation);
        } else
            player.sendBlockChange(blockPlacedLocation, blockPlacedLocation.getBlock().getType(), (byte) blockPlacedLocation.getBlock().getData());
    }
}

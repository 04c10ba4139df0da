/*
 * Plays the end stage of a cosmic crate opening as a repeating task. It builds an item stand and a
 * name stand for the won reward, moves them along a precomputed path while sending particles and
 * sounds, and then keeps the item circling at the end point until cleanup. Each run() reads and
 * advances the tick counter held by RepeatingTaskHelper, which also supplies the opening ID and
 * the players already shown. Stands are either packet holograms sent to chosen players
 * (playPackets) or real armor stands spawned on the main thread. cancel() queues the reward
 * payout, while clear() flags clearRunnable(), which gives items, runs reward commands, removes
 * the stands and stops the task.
 */
package me.PM2.AdvancedCrates.animations.cosmic;

import com.cryptomorin.xseries.advancedcrates.XSound;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import me.PM2.AdvancedCrates.ArmorStands;
import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.ArmorStandBuilder;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.EulerAngle;

public class CosmicAnimationEnd extends BukkitRunnable {
    RepeatingTaskHelper taskhelper;
    String crateName;
    PacketHologram stand;
    PacketHologram smallStand;
    ArmorStands standReal;
    ArmorStands smallStandReal;
    Player pl;
    ItemStack prize;
    Location standLoc;
    Location smallStandLoc;
    Location toWhere;
    Location smallToWhere;

    /**
     * Path points from standFrom to standTo for the item stand; run() reads indices 0 to 40, so
     * the list must hold at least 41 entries.
     */
    final List<Location> locations;
    /**
     * Path for the name stand, built with the same step count from a start and target shifted in
     * height by the same amount.
     */
    final List<Location> smallLocations;

    Crate crate;
    /**
     * Rolled value for the main reward only; it replaces {random_number} in reward commands and is
     * passed into GiveOutRewards on cancel.
     */
    double randNumber = 1;//changed later
    /**
     * Height offsets chosen in the constructor from the item category: correctionY shifts the item
     * stand, and correctionText is added on top of it for the name stand.
     */
    double correctionText = 0;
    double correctionY = 0;
    INMSHandler handler;
    /**
     * Players who already received the full spawn packets; copy-on-write since processPlayer adds
     * to it from async batch tasks while other code iterates it.
     */
    CopyOnWriteArraySet<Player> shownToPlayers = new CopyOnWriteArraySet<>();
    /**
     * Replaced in the constructor by the square of howFarShownPackets so it can be compared
     * against squared distances.
     */
    int howFarShown = MonthlyCrate.howFarShownPackets ^ 2;
    /**
     * Holds the squared crate proximity once the constructor has run.
     */
    int proximityDistance = 7;
    /**
     * individual is set for the Individual and Opener visibility options and limits viewers to the
     * opener; all lets players inside the proximity radius see the stands too.
     */
    boolean individual = false;
    boolean all = false;
    boolean isdoublevalue = false;
    boolean clear = false;
    /**
     * Toggled by sendPackets so packets go out on every second call only.
     */
    boolean timeToSkip = false;
    boolean timeToClear = false;
    /**
     * Radius in blocks, 8 unless configured; getNearbyEntitiesSounds squares it before comparing.
     */
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);


    boolean playPackets = false;
    private Reward reward;
    private String uniqueOpeningID;

    /**
     * Captures the opening state and precomputes both paths. It registers itself with the task
     * helper and copies that helper's shown players, so the helper must already hold them.
     */
    public CosmicAnimationEnd(RepeatingTaskHelper taskhelper, String crateName, Location standTo, Player pl, Location standFrom, Reward reward, Crate crate, INMSHandler handler, boolean playPackets) {
        this.taskhelper = taskhelper;
        this.uniqueOpeningID = this.taskhelper.getUniqueOpeningID();
        this.reward = reward;
        ItemStack prize = reward.getReward();
        // Packet name stands sit 1.2 above the path and real ones 0.7 below; the name start point
        // below uses the same offsets, so the name path stays parallel to the item path.
        if (playPackets) {
            this.smallToWhere = standTo.clone().add(0, 1.2, 0);
        } else {
            this.smallToWhere = standTo.clone().add(0, -0.7, 0);
        }
        this.crateName = crateName;
        this.pl = pl;
        this.playPackets = playPackets;
        // Squared once here, e.g. howFarShownPackets 32 gives 1024, which getNearbyEntities
        // compares against distanceSquared.
        this.howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        this.proximityDistance = (crate.getProximity() * crate.getProximity());
        this.crate = crate;
        this.standLoc = standFrom.clone();
        this.taskhelper.setCosmicEndInstance(this);

        // The visibility string is compared ignoring case; any option other than Individual,
        // Opener or All leaves both flags false, which shows the stands only to players outside
        // the proximity radius plus the opener.
        this.individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        this.all = crate.getVisibilityOption().equalsIgnoreCase("All");
        this.shownToPlayers.addAll(taskhelper.getShownToPlayers());

        if (playPackets) {
            this.smallStandLoc = standLoc.clone().add(0, 1.2, 0);
        } else {
            this.smallStandLoc = standLoc.clone().add(0, -0.7, 0);
        }
        this.handler = handler;
        // Tools get the largest name lift (1.14) and lower the item by 0.41, other items lift the
        // name 0.85 without moving the item, and everything else raises the item 0.765 and the
        // name only 0.12.
        if (Utils.checkIfContainsTools(prize.getType())) {
            correctionText = 1.14;
            correctionY = -0.41;
        } else if (Utils.checkIfContainsItems(prize.getType())) {
            correctionText = 0.85;
        } else {
            correctionY = 0.765;
            correctionText = 0.12;
        }
        // Both paths use 41 steps so the item and name stands stay in step; run() indexes both
        // with the same counter.
        locations = MonthlyCrate.getLocationsToBlock(standLoc, standTo, 41);
        smallLocations = MonthlyCrate.getLocationsToBlock(smallStandLoc, smallToWhere, 41);

        this.prize = prize;

        // Safety stop in case the animation task is never cancelled normally
        new BukkitRunnable() {
            @Override
            public void run() {
                // 4200 ticks after construction, about 210 seconds at the normal 20 ticks per
                // second, the helper's task is cancelled by ID whatever state the animation has
                // reached.
                if (!(CosmicAnimationEnd.this.taskhelper == null)) {
                    Bukkit.getScheduler().cancelTask(CosmicAnimationEnd.this.taskhelper.getTaskID());
                }
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 4200L);
    }

    /**
     * Each call handles one tick of the helper counter: ticks 0 to 2 do nothing, tick 3 builds the
     * stands, ticks 4 to 43 move them along the paths, and later ticks spin the item at the last
     * point. The counter is incremented at the end of each call that does not return early, and a
     * pending clear() request is carried out after that.
     */
    @Override
    public void run() {

        if (taskhelper.getCounter() < 4) {
            if (taskhelper.getCounter() == 3) {
                // The main reward comes first, followed by its linked rewards; each one rebuilds
                // the stands, so stand and smallStand end up holding the last reward in the list.
                List<Reward> list = new ArrayList<>();
                list.add(this.reward);
                list.addAll(this.reward.getLinkedRewards());

                for (Reward reward : list) {
                    ItemStack prize = reward.getReward();
                    String name;
                    // An empty display name falls back to Utils.getDefaultItemName, and no display
                    // name at all to the material name.
                    if (prize.getItemMeta().hasDisplayName()) {
                        name = prize.getItemMeta().getDisplayName().equals("") ? Utils.getDefaultItemName(prize) : prize.getItemMeta().getDisplayName();
                    } else {
                        name = prize.getType().name();
                    }
                    try {
                        // Get a random number to replace the {random_number} placeholder.
                        ItemMeta prizeMeta = prize.getItemMeta();
                        String path = reward.getPath();
                        double randomNumberMax = reward.getRandomNumberMax();
                        double randomNumberMin = reward.getRandomNumberMin();
                        // Starts at the minimum, which is kept when the maximum is 0 or less,
                        // equals the minimum, or the roll throws.
                        double randomNumber = randomNumberMin;
                        if (randomNumberMax < randomNumberMin) {
                            MonthlyCrate.Errors.add("RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin. (" + path + ")");
                        }
                        // Integer mode includes the maximum through the +1 bound, e.g. min 1 and
                        // max 5 yield 1 to 5; double mode widens the bound by 0.01 so the maximum
                        // can be reached. With min 10 and max 5, nextLong(10, 6) throws, the catch
                        // keeps 10, and the error logged above records the cause.
                        if (randomNumberMax > 0 && randomNumberMax != randomNumberMin) {
                            try {
                                if (!reward.isRandomNumberDoubleValue()) {
                                    randomNumber = ThreadLocalRandom.current().nextLong((long) randomNumberMin, (long) randomNumberMax + 1);
                                } else {
                                    randomNumber = ThreadLocalRandom.current().nextDouble(randomNumberMin, randomNumberMax + 0.01);
                                }
                            } catch (Exception e) {
                                if (MonthlyCrate.debug) System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                                if (MonthlyCrate.debug) System.out.println(e);
                            }
                        }

                        prize.setItemMeta(prizeMeta);
                        // Passed through Utils.round with 2; only the main reward's value is kept
                        // in the field, while isdoublevalue is overwritten per reward and ends
                        // with the last reward's setting.
                        final double randNumber = Utils.round(randomNumber, 2);
                        if (reward == this.reward) this.randNumber = randNumber;
                        this.isdoublevalue = reward.isRandomNumberDoubleValue();

                        // The start position is the first item path point plus correctionY, passed
                        // to Utils.getLocationAroundCircle with a fixed 0.4355 and a term of
                        // 0.2176 times the counter (0.6528 at tick 3); the same call drives the
                        // spin in later ticks.
                        Location loc = Utils.getLocationAroundCircle(locations.get(0).clone().add(0, correctionY, 0), 0.43549999594688416, 0.2176 * taskhelper.getCounter(), 1, 0);
                        // Each item category gets its own right-arm pose in degrees; the packet
                        // hologram takes the pose values directly, while the real stand converts
                        // them to radians.
                        if (Utils.checkIfContainsTools(prize.getType())) {
                            if (playPackets) {
                                stand = new PacketHologram("", loc, loc.getY(), handler, 260f, 315f, 0F);
                            } else {
                                // Entity spawning is scheduled on the main thread; the previous
                                // real stand is removed first so repeated builds leave only one.
                                // The real stand sits 0.15 below the packet position.
                                new BukkitRunnable() {//spawn the entity on the main thread
                                    @Override
                                    public void run() {
                                        removeRealStand(standReal);
                                        standReal = new ArmorStands(new ArmorStandBuilder(loc.clone().add(0, -0.15, 0)).withInvisible().withNoGravity().withRightArmPose(new EulerAngle(Math.toRadians(260), Math.toRadians(315), Math.toRadians(0))).spawn());
                                        standReal.getStand().setItemInHand(prize);
                                    }
                                }.runTask(MonthlyCrate.getInstance());
                            }
                        } else if (Utils.checkIfContainsItems(prize.getType())) {
                            if (playPackets) {
                                stand = new PacketHologram("", loc, loc.getY(), handler, 275f, 320f, 0F);
                            } else {
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        removeRealStand(standReal);
                                        standReal = new ArmorStands(new ArmorStandBuilder(loc.clone().add(0, -0.15, 0)).withInvisible().withNoGravity().withRightArmPose(new EulerAngle(Math.toRadians(275), Math.toRadians(320), Math.toRadians(0))).spawn());
                                        standReal.getStand().setItemInHand(prize);
                                    }
                                }.runTask(MonthlyCrate.getInstance());
                            }
                        } else if (!(prize.getType() == null)) {
                            if (playPackets) {
                                stand = new PacketHologram("", loc, loc.getY(), handler, 350f, 325f, 345f);
                            } else {
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        removeRealStand(standReal);
                                        standReal = new ArmorStands(new ArmorStandBuilder(loc.clone().add(0, -0.15, 0)).withInvisible().withNoGravity().withRightArmPose(new EulerAngle(Math.toRadians(350), Math.toRadians(325), Math.toRadians(345))).spawn());
                                        standReal.getStand().setItemInHand(prize);
                                    }
                                }.runTask(MonthlyCrate.getInstance());
                            }
                        } else {
                            if (playPackets) {
                                stand = new PacketHologram("", loc, loc.getY(), handler, 275f, 320f, 0F);
                            } else {
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        removeRealStand(standReal);
                                        standReal = new ArmorStands(new ArmorStandBuilder(loc.clone().add(0, -0.15, 0)).withInvisible().withNoGravity().withRightArmPose(new EulerAngle(Math.toRadians(275), Math.toRadians(320), Math.toRadians(0))).spawn());
                                        standReal.getStand().setItemInHand(prize);
                                    }
                                }.runTask(MonthlyCrate.getInstance());
                            }
                        }
                        // The name stand shows the colorized display name with {random_number}
                        // replaced, as a double or a truncated long, at the first name path point
                        // lifted by correctionY plus correctionText.
                        if (playPackets) {
                            smallStand = new PacketHologram(Common.colorize(name.replaceAll("\\{random_number\\}", reward.isRandomNumberDoubleValue() ? Double.toString(randNumber) : Long.toString((long) randNumber))),
                                    smallLocations.get(0).clone().add(0, correctionY + correctionText, 0), smallLocations.get(0).clone().add(0, correctionY + correctionText, 0).getY(), handler);
                            // The equipment packet puts the prize on the packet hologram; real
                            // stands get it through setItemInHand instead.
                            stand.createEquipmentPacket(prize);
                        } else {
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    removeRealStand(smallStandReal);
                                    smallStandReal = new ArmorStands(new ArmorStandBuilder(smallLocations.get(0).clone().add(0, correctionY + correctionText, 0)).withCustomName(true, Common.colorize(name.replaceAll("\\{random_number\\}", reward.isRandomNumberDoubleValue() ? Double.toString(randNumber) : Long.toString((long) randNumber)))).withInvisible().withNoGravity().spawn());
                                }
                            }.runTask(MonthlyCrate.getInstance());
                        }
                    } catch (Exception e) {
                        // A failure in one reward is printed and the loop moves on to the next
                        // reward.
                        if (MonthlyCrate.debug) System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());
                        System.out.println(e);
                    }

                }
            }
        } else if (taskhelper.getCounter() < 44) {
            // Particles trail three path points behind the stands, since tick 7 reads index 0
            // while the stands are at index 3; real stands get the effect 1.65 higher than packet
            // ones.
            if (taskhelper.getCounter() >= 7 && taskhelper.getCounter() < 44) {
                if (playPackets) {
                    // Older server versions get the FIREWORKS_SPARK effect, newer ones the
                    // ITEM_CRACK particle carrying the prize item.
                    sendParticlesAndEffects(smallLocations.get(taskhelper.getCounter() - 7).clone().add(0, correctionY + correctionText / 2 - 0.15, 0), Utils.isVersionOld() ? "FIREWORKS_SPARK" : null, Utils.isVersionOld() ? null : "ITEM_CRACK", 10, prize);
                } else {
                    sendParticlesAndEffects(smallLocations.get(taskhelper.getCounter() - 7).clone().add(0, 1.5 + correctionY + correctionText / 2, 0), Utils.isVersionOld() ? "FIREWORKS_SPARK" : null, Utils.isVersionOld() ? null : "ITEM_CRACK", 10, prize);
                }
                // Every configured fly sound is played each tick to nearby listeners and the
                // online opener at the start location; blank entries are skipped, and the listener
                // set is rebuilt for each sound.
                for (String sound : MonthlyCrate.sounds.get("Cosmic_Animation_Sounds.While_Individual_Rewards_Fly")) {
                    if (sound == null || sound.isEmpty()) continue;
                    SoundData s = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Cosmic_Animation_Sounds.While_Individual_Rewards_Fly_Volume"), MonthlyCrate.soundsVolumes.get("Cosmic_Animation_Sounds.While_Individual_Rewards_Fly_Pitch"));
                    Set<Player> list = new HashSet<>(getNearbyEntitiesSounds());
                    if (pl != null && pl.isOnline()) {
                        list.add(pl);
                    }
                    list.forEach(player -> s.playTo(player, standLoc));
                }
            }
            // Returns before moving when neither mode has both of its stands ready, e.g. while the
            // main-thread spawn tasks from tick 3 have not run yet; the counter then stays put and
            // the step repeats next tick.
            if (stand == null || smallStand == null) if (standReal == null || smallStandReal == null) return;

            // The path index is counter minus 4, so ticks 4 to 43 walk indices 0 to 39; the item
            // circles around each point while the name stand follows the straight path.
            if (playPackets) {
                stand.teleport(Utils.getLocationAroundCircle(locations.get(taskhelper.getCounter() - 4).clone().add(0, correctionY, 0), 0.43549999594688416, 0.2176 * taskhelper.getCounter(), 1, 0));
                stand.createTeleportPacket();
                smallStand.teleport(smallLocations.get(taskhelper.getCounter() - 4).clone().add(0, correctionY + correctionText, 0));
                smallStand.createTeleportPacket();
            } else {
                standReal.getStand().teleport(Utils.getLocationAroundCircle(locations.get(taskhelper.getCounter() - 4).clone().add(0, correctionY, 0), 0.43549999594688416, 0.2176 * taskhelper.getCounter(), 1, 0));
                smallStandReal.getStand().teleport(smallLocations.get(taskhelper.getCounter() - 4).clone().add(0, correctionY + correctionText, 0));
            }

        } else {
            // Keep the item spinning at the final location
            if (stand == null || smallStand == null) if (standReal == null || smallStandReal == null) return;
            // Index 40 is the final path point; only the item stand keeps moving, and the name
            // stand stays where tick 43 left it.
            if (playPackets) {
                stand.teleport(Utils.getLocationAroundCircle(locations.get(40).clone().add(0, correctionY, 0), 0.43549999594688416, 0.2176 * taskhelper.getCounter(), 1, 0));
                stand.createTeleportPacket();
            } else {
                standReal.getStand().teleport(Utils.getLocationAroundCircle(locations.get(40).clone().add(0, correctionY, 0), 0.43549999594688416, 0.2176 * taskhelper.getCounter(), 1, 0));
            }
        }
        // Packets go out only when both packet holograms exist, and sendPackets itself skips every
        // second call.
        if (stand != null && smallStand != null) if (playPackets) sendPackets();
        // Incremented before the clear check, so cleanup runs after this tick's movement.
        taskhelper.increment();
        if (clear) {
            clearRunnable();
        }
    }

    @Override
    public void cancel() {
        // The payout is queued under the opening ID with the main reward's rolled number before
        // any stand is removed.
        this.crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, this.pl, reward, randNumber, System.currentTimeMillis(), this.crate));
        // In packet mode, destroy packets are built and handed to sendPackets before the hologram
        // entities are dropped and the fields nulled.
        if (playPackets) {
            stand.setTimeToDestroy(true);
            stand.createDestroyPacket();
            smallStand.setTimeToDestroy(true);
            smallStand.createDestroyPacket();
            sendPackets();
            stand.removeEntity();
            smallStand.removeEntity();
            stand = null;
            smallStand = null;
        } else {
            standReal.getStand().remove();
            standReal.clear();
            smallStandReal.getStand().remove();
            smallStandReal.clear();
        }
    }

    /**
     * Sends the current hologram packets to nearby players and the opener, then sends destroy
     * packets to shown players who dropped out of that set. The toggle makes every other call
     * return at once, halving packet traffic.
     */
    public void sendPackets() {
        if (timeToSkip) {
            timeToSkip = false;
            return;
        }
        timeToSkip = true;
        if (stand == null || smallStand == null) {
            return;
        }

        // A copy-on-write list, so the opener can be appended and the async batches read a list
        // that this method no longer changes.
        List<Player> list = new CopyOnWriteArrayList<>(getNearbyEntities());
        if (pl != null && pl.isOnline()) {
            list.add(pl);
        }

        // Players are split into groups of 10, each handled by its own async task; e.g. 25 players
        // give tasks for 0-9, 10-19 and 20-24.
        int batchSize = 10;
        processPlayersInBatches(list, batchSize, this::processPlayer);

        // Shown players missing from the current list but still online get both destroy packets
        // and are dropped from shownToPlayers, so moving back into range sends the first-time
        // packets again.
        List<Object> packets = getDestroyPackets();
        Set<OfflinePlayer> offline = new HashSet<>();
        removeOfflinePlayers(shownToPlayers, list, packets, offline);
        shownToPlayers.removeAll(offline);
    }

    /**
     * Accepts null, so the first build at tick 3 has nothing to remove.
     */
    private void removeRealStand(ArmorStands s) {
        if (s != null) {
            s.getStand().remove();
            s.clear();
        }
    }

    /**
     * Both holograms must be non-null here.
     */
    public List<Object> getDestroyPackets() {
        List<Object> packets = new ArrayList<>();
        packets.add(stand.getDestroyPacket());
        packets.add(smallStand.getDestroyPacket());
        return packets;
    }

    /**
     * Each subList is copied into a new list, so every async task keeps its own fixed batch.
     */
    private void processPlayersInBatches(List<Player> players, int batchSize, Consumer<Player> action) {
        for (int i = 0; i < players.size(); i += batchSize) {
            List<Player> batch = new ArrayList<>(players.subList(i, Math.min(i + batchSize, players.size())));
            new BukkitRunnable() {
                @Override
                public void run() {
                    batch.forEach(action);
                }
            }.runTaskAsynchronously(MonthlyCrate.getInstance());
        }
    }

    /**
     * Already-shown players get the regular packet set and new players the two-argument form,
     * after which they are recorded in shownToPlayers; once a hologram is marked for destruction,
     * only its destroy packet is sent.
     */
    private void processPlayer(Player play) {
        if (play == null || !play.isOnline()) return;

        if (stand == null) {
            return;
        }

        if (shownToPlayers.contains(play)) {
            if (stand.isTimeToDestroy()) {
                handler.sendPacket(play, stand.getDestroyPacket());
            } else {
                stand.sendAllPackets(play);
            }

            if (smallStand != null) {
                if (smallStand.isTimeToDestroy()) {
                    handler.sendPacket(play, smallStand.getDestroyPacket());
                } else {
                    smallStand.sendAllPackets(play);
                }
            }
        } else {
            if (stand.isTimeToDestroy()) {
                handler.sendPacket(play, stand.getDestroyPacket());
            } else {
                stand.sendAllPackets(play, true);
            }

            if (smallStand != null) {
                if (smallStand.isTimeToDestroy()) {
                    handler.sendPacket(play, smallStand.getDestroyPacket());
                } else {
                    smallStand.sendAllPackets(play, true);
                }
            }

            shownToPlayers.add(play);
        }
    }


    /**
     * Works on a copy of the shown set; the offline set receives online players no longer in the
     * current list, while players who went offline are skipped and stay in the shown set.
     */
    private void removeOfflinePlayers(Set<Player> shownToPlayers, List<Player> currentPlayers, List<Object> packets, Set<OfflinePlayer> offline) {

        Set<Player> snapshot = new HashSet<>(shownToPlayers);
        snapshot.forEach(player -> {
            if (!currentPlayers.contains(player)) {
                if (player == null || !player.isOnline()) return;
                packets.forEach(packet -> {
                    handler.sendPacket(player, packet);
                });
                offline.add(player);
            }
        });
    }

    /**
     * Only sets a flag; the cleanup itself runs at the end of the next run() call, on the task's
     * thread.
     */
    public void clear() {
        clear = true;
    }

    /**
     * Delivers the main reward and removes the display: the configured item goes into the
     * inventory, or is dropped at the player's feet when firstEmpty() reports no free slot, and
     * the reward commands run on the main thread as console.
     */
    public void clearRunnable() {
        timeToSkip = false;
        Reward r = this.reward;
        String path = r.getPath();
        List<String> cmds = r.getCommands();
        int size = cmds.size();
        if (this.reward.isGiveConfiguratedItem()) {
            if (pl.getInventory().firstEmpty() == -1) {
                pl.getWorld().dropItem(pl.getLocation(), this.reward.getConfiguratedItem());
            } else {
                pl.getInventory().addItem(this.reward.getConfiguratedItem());
            }
        }
        new BukkitRunnable() {
            @Override
            public void run() {
                // Commands run only if the reward path has no permission mapped or the opener
                // holds it; %player_name%, %player% and {player_name} become the name, and
                // {random_number} the rolled value, e.g. 7.25 in double mode or 7 when truncated
                // to a long.
                for (int i = 0; i < size; i++) {
                    final String cmd = cmds.get(i);
                    String perm = "";
                    perm = crate.getPathPermissions().get(path);
                    if (perm == null || perm.isEmpty()) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player_name%", pl.getName()).replace("%player%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()).replaceAll("\\{random_number\\}", isdoublevalue ? Double.toString(randNumber) : Long.toString((long) randNumber)));
                    } else {
                        if (pl.hasPermission(perm)) {
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player_name%", pl.getName()).replace("%player%", pl.getName()).replaceAll("\\{player_name\\}", pl.getName()).replaceAll("\\{random_number\\}", isdoublevalue ? Double.toString(randNumber) : Long.toString((long) randNumber)));
                        }
                    }

                }
            }
        }.runTask(MonthlyCrate.getInstance());
        // timeToSkip is reset so this sendPackets call is not skipped and the destroy packets
        // reach viewers; the fields are nulled 4 ticks later on an async task.
        if (playPackets) {
            stand.setTimeToDestroy(true);
            stand.createDestroyPacket();
            smallStand.setTimeToDestroy(true);
            smallStand.createDestroyPacket();
            timeToSkip = false;
            timeToClear = true;
            sendPackets();
            new BukkitRunnable() {
                @Override
                public void run() {
                    stand = null;
                    smallStand = null;
                }
            }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), 4L);
            stand.removeEntity();
            smallStand.removeEntity();
        } else {
            // Real stands are removed on the main thread.
            new BukkitRunnable() {
                @Override
                public void run() {
                    standReal.getStand().remove();
                    standReal.clear();
                    smallStandReal.getStand().remove();
                    smallStandReal.clear();
                }
            }.runTask(MonthlyCrate.getInstance());
        }
        // Destroy packets also go to every online player, reaching viewers outside the tracked
        // set.
        if (playPackets) getDestroyPackets().forEach(packet -> {
            Bukkit.getOnlinePlayers().forEach(player -> {
                handler.sendPacket(player, packet);
            });
        });
        // Stopping the task by ID ends further run() calls.
        if (!(taskhelper == null)) {
            Bukkit.getScheduler().cancelTask(taskhelper.getTaskID());
        }

    }

    /**
     * When effect is given, it is played through Utils.playEffect; otherwise a particle is spawned
     * by name, and with an item only ITEM_CRACK is sent, using the item as data with zero offset
     * and speed.
     */
    public void sendParticlesAndEffects(Location loc, String effect, String particleeffectname, int counter, ItemStack material) {
        Set<Player> set = getNearbyEntities();
        if (pl != null && pl.isOnline()) {
            set.add(pl);
        }
        set.forEach(play -> {
            if (play == null || !play.isOnline()) return;
            if (effect != null) {
                Utils.playEffect(play, effect, counter, loc);
            } else {
                if (material == null) {
                    play.spawnParticle(Particle.valueOf(particleeffectname), loc, counter);
                } else {
                    if (particleeffectname.equalsIgnoreCase("ITEM_CRACK")) {
                        play.spawnParticle(Particle.valueOf(particleeffectname), loc, counter, 0D, 0D, 0D, 0D, material);
                    }
                }
            }
        });
    }

    /**
     * Viewers for packets and particles: an empty set in individual mode, so callers add just the
     * opener; otherwise same-world players within howFarShown, and outside the proximity radius
     * unless visibility is All. With 1024 and 9, a player 2 blocks away (4) is left out and one 10
     * blocks away (100) is included.
     */
    public Set<Player> getNearbyEntities() {
        if (individual) {
            return new HashSet<>();
        }
        Set<Player> set = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() != standLoc.getWorld()) continue;
            double distance = this.standLoc.distanceSquared(player.getLocation());
            if (distance < howFarShown) {
                if (distance > proximityDistance || all) {
                    set.add(player);
                }
            }
        }
        return set;
    }

    /**
     * Listeners ignore the proximity rule: same-world players within soundHearingDistance, e.g. 8
     * blocks gives 64, so a player 7 blocks away (49) hears the sounds; individual mode again
     * returns an empty set.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        if (individual) {
            return new HashSet<>();
        }
        Set<Player> set = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() != standLoc.getWorld()) continue;
            double distance = this.standLoc.distanceSquared(player.getLocation());
            // soundHearingDistance is squared to match the squared distance.
            if (distance < (double) soundHearingDistance * soundHearingDistance) {
                set.add(player);
            }
        }
        return set;
    }
}

/*
 * Drives the final stage of a contraband crate opening for one reward: an item hologram and its
 * caption hologram are moved every tick and sent as packets to the opener and nearby viewers. The
 * constructor works out the vertical corrections, the circle width and the per-stand offset. It
 * also rolls the reward's random number, builds the caption hologram and plays the reveal sounds,
 * and it schedules a cancel of the helper's task 4200 ticks later. Each run moves both holograms,
 * sends packets and advances the counter held by taskhelper, and that counter sets the angle on
 * every circle. Calling clear() only sets a flag, so the teardown in clearRunnable happens at the
 * end of the next run.
 */
package me.PM2.AdvancedCrates.animations.contraband;

import com.cryptomorin.xseries.advancedcrates.XSound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ContrabandAnimationRewardFinal extends BukkitRunnable {
    RepeatingTaskHelper taskhelper;
    Player player;
    Crate crate;
    PacketHologram holo;
    PacketHologram textHolo;
    Reward prize;

    int size;
    double offset = 0;
    double correctionY;
    double correctionText = 0;
    double distance = 0;
    double offsetIncrement = 0;
    double tempY = 0;
    double incrementOfY = 0;
    double differenceY = 0;
    double aboveNormalY = 0;
    double randNumber = 0;
    boolean isDoubleValue = false;

    final INMSHandler handler;

    int whichStand;
    Location middle;

    int howFarShown = MonthlyCrate.howFarShownPackets ^ 2;
    int proximityDistance = 7;
    /**
     * Players who have already received the spawn packets; it is seeded from the helper's set and
     * read and changed from async tasks, which is why it is a concurrent key set.
     */
    Set<Player> shownToPlayers;
    boolean individual = false;
    boolean all = false;
    /**
     * When true, the holograms are placed relative to the opener's current location each tick;
     * when false, they use the locations captured in the constructor.
     */
    boolean contrabandItemsFollowing = true;
    Location contrabandFloatingLocation;
    Location contrabandFloatingLocationText;
    Location contrabandPlayerLocation;

    /**
     * Radius of the large circle around the player used when there are five or more rewards; the
     * caption circle uses wide - 0.5.
     */
    float wide = 3;
    /**
     * clear requests teardown on the next tick, and cleared makes clearRunnable run its destroy
     * sequence at most once.
     */
    boolean clear = false;
    boolean cleared = false;

    int soundHearingDistance;

    public ContrabandAnimationRewardFinal(RepeatingTaskHelper taskhelper, Crate crate, Player player, PacketHologram holo, Reward prize, int size, int whichStand, INMSHandler handler, Location middle, int soundHearingDistance) {
        this.taskhelper = taskhelper;
        this.player = player;
        this.crate = crate;
        this.soundHearingDistance = soundHearingDistance;
        this.whichStand = whichStand;
        this.holo = holo;
        this.middle = middle;
        // Both "Individual" and "Opener" make getNearbyEntities and getNearbyEntitiesSounds return
        // empty sets, so only the opener gets packets and sounds.
        this.individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        this.all = crate.getVisibilityOption().equalsIgnoreCase("All");
        this.prize = prize;
        // Squared so it can be compared directly with Location.distanceSquared; the crate
        // proximity on the next line is squared for the same reason.
        this.howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        this.proximityDistance = (crate.getProximity() * crate.getProximity());


        this.shownToPlayers = ConcurrentHashMap.newKeySet();
        this.shownToPlayers.addAll(taskhelper.getShownToPlayers());
        this.size = size;
        this.handler = handler;
        taskhelper.setMysteryFinalInstance(this);
        this.contrabandItemsFollowing = crate.isContrabandRewardsFollowing();

        // The vertical corrections depend on whether the reward is a tool, another recognised
        // item, or anything else, and on whether the layout is the small one (under five rewards)
        // or the circle.
        if (Utils.checkIfContainsTools(prize.getReward().getType())) {
            if (size < 5) {
                this.correctionText = +0.54;
                this.correctionY = -0.41;
            } else {
                this.correctionText = +0.8;
                this.correctionY = -0.65;
            }
        } else {
            if (Utils.checkIfContainsItems(prize.getReward().getType())) {
                if (size < 5) {
                    this.correctionText = +0.15;
                } else {
                    this.correctionText = +0.8;
                    this.correctionY = -0.3;
                }
            } else {
                if (size < 5) {
                    this.correctionY = 0.765;
                    this.correctionText = -0.48;
                } else {
                    this.correctionText = +0.8;
                    this.correctionY = 0.45;
                }
            }
        }

        // The checks cascade, so the last matching one wins: size 8 gives 3.5, size 10 gives 3.8
        // and size 12 gives 4.4. A non-zero crate width overrides all of them.
        if (size > 7) {
            wide = 3.5f;
        }
        if (size > 9) {
            wide = 3.8f;
        }
        if (size > 11) {
            wide = 4.4f;
        }
        if (crate.getContrabandWidth() != 0) {
            wide = crate.getContrabandWidth();
        }


        // Added after the branches, so a tool in a small layout ends with a correctionText of 0.54
        // + 0.8 = 1.34.
        this.correctionText += 0.8;
        this.contrabandPlayerLocation = player.getLocation();

        String text = prize.getItemBuilder().getDisplayName().equals("") ? Utils.getDefaultItemName(prize.getReward()) : prize.getItemBuilder().getDisplayName();

        try {
            Reward reward = prize;
            String path = reward.getPath();
            double max = reward.getRandomNumberMax();
            double min = reward.getRandomNumberMin();
            double value = min;

            if (max < min) {
                MonthlyCrate.Errors.add("RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin. (" + path + ")");
            }
            // A draw only happens when max is positive and differs from min; otherwise value stays
            // at min. With max < min the bounded call throws, the catch swallows it and value also
            // stays at min.
            if (max > 0 && max != min) {
                try {
                    if (reward.isRandomNumberDoubleValue()) {
                        // For whole numbers, nextLong(min, max + 1) makes max inclusive, so min 1
                        // and max 5 gives 1 to 5. For decimals, the upper bound is widened by 0.01
                        // before rounding to two places.
                        value = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
                    } else
                        value = ThreadLocalRandom.current().nextLong((long) min, (long) max + 1);
                } catch (Exception e) {
                    if (MonthlyCrate.debug)
                        System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());

                    if (MonthlyCrate.debug)
                        System.out.println(e);
                }
            }
            this.randNumber = Utils.round(value, 2);
            reward.setRandomNumberValue(randNumber);
            this.isDoubleValue = reward.isRandomNumberDoubleValue();

        } catch (Exception e) {
            if (MonthlyCrate.debug)
                System.out.println("AMC: " + e.getStackTrace()[0].getLineNumber());

            System.out.println(e);
        }


        // {random_number} is replaced with the rolled value; whole-number rewards print it through
        // a long, so 3.0 shows as "3".
        this.textHolo = new PacketHologram(text.replaceAll("\\{random_number\\}", isDoubleValue ? Double.toString(randNumber) : Long.toString((long) randNumber)), holo.getLocation(), holo.getLocation().getY() + correctionText, handler);

        // For two to four rewards, the stands are spread 7 offset units apart, which is 35 degrees
        // of yaw in getFixedLocation, for example -3.5, 3.5 for two. Different starting counters
        // give the stands different phases on their small bob circle. The middle stands are raised
        // by 0.3 and their captions by 0.4.
        if (size < 5) {
            switch (size) {
                case 2: {
                    if (whichStand == 0) {
                        offset = -3.5;
                        taskhelper.setCounter(35);
                    } else {
                        offset = 3.5;
                    }
                    break;
                }
                case 3: {
                    if (whichStand == 0) {
                        offset = -7;
                    } else if (whichStand == 1) {
                        offset = 0;
                        correctionY += 0.3;
                        correctionText += 0.4;
                        taskhelper.setCounter(35);
                    } else {
                        offset = 7;
                        taskhelper.setCounter(88);
                    }
                    break;
                }
                case 4: {
                    if (whichStand == 0) {
                        offset = -10.5;
                    } else if (whichStand == 1) {
                        offset = -3.5;
                        correctionY += 0.3;
                        correctionText += 0.4;
                        taskhelper.setCounter(25);
                    } else if (whichStand == 2) {
                        offset = 3.5;
                        correctionY += 0.3;
                        correctionText += 0.4;
                        taskhelper.setCounter(62);
                    } else {
                        offset = 10.5;
                        taskhelper.setCounter(84);
                    }
                    break;
                }
            }
        }

        distance = 0;

        // Worlds are compared by their string form. The player's location is lifted to the
        // hologram's Y so that the distance is horizontal only.
        if (holo.getLocation().getWorld().toString().equalsIgnoreCase(player.getLocation().getWorld().toString())) {
            distance = holo.getLocation().distance(player.getLocation().clone().add(0, holo.getLocation().getY() - player.getLocation().getY(), 0));
        }

        Location loc = holo.getLocation().clone();
        // Points the hologram along the vector from the player to the hologram, so it faces away
        // from the player.
        loc.setDirection(loc.toVector().clone().subtract(player.getLocation().toVector()));
        holo.teleport(loc);

        double offsetAngle = (holo.getLocation().getYaw() - player.getLocation().getYaw()) / 5;
        if (distance > 5) {
            // Only computed beyond 5 blocks, which keeps the division by distance - 5 positive.
            // For example, at distance 8, times is 30.
            offsetIncrement = ((offset - offsetAngle) / ((distance - 5))) * 0.1;
        }
        double times = (distance - 5) * 10;

        tempY = holo.getLocation().getY();

        // These Y values use the counter times 0.4352 without the doubling used in run, and they
        // are compared with the hologram's current Y to give differenceY and aboveNormalY.
        double basicY = Utils.getLocationAroundCircle(getFixedLocation(player, 5, player.getEyeHeight() - 1.7 + correctionY, offset), 0.4355f, 0.4352 * taskhelper.getCounter(), 1, 0).getY();
        double basicYText = Utils.getLocationAroundCircle(getFixedLocation(player, 5, player.getEyeHeight() - 1.0 + correctionY + correctionText, offset), 0.4355f, 0.4352 * taskhelper.getCounter(), 1, 0).getY();
        differenceY = basicY - tempY;
        aboveNormalY = basicYText - basicY;
        // incrementOfY is 1 when differenceY / times is negative and otherwise equals times.
        incrementOfY = differenceY / times < 0 ? 1 : times;

        sendPackets();

        // Captured once after the first packets are sent; run uses these fixed points when items
        // do not follow the player.
        contrabandFloatingLocationText = getFixedLocation(player, 5, player.getEyeHeight() - 1.0 + correctionY + correctionText, offset);
        contrabandFloatingLocation = getFixedLocation(player, 5, player.getEyeHeight() - 1.7 + correctionY, offset);

        //Final items Reveal
        if (whichStand == 0) {
            List<String> strings = MonthlyCrate.sounds.get("Contraband_Animation_Sounds.On_Final_Items_Reveal");
            for (String s : strings) {
                if (s != null && !s.isEmpty()) {
                    // Optional.get throws if a configured sound name has no match.
                    SoundData specialSound = new SoundData(XSound.matchXSound(s).get(), MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.On_Final_Items_Reveal_Volume").intValue(), MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.On_Final_Items_Reveal_Pitch").intValue());
                    Set<Player> players = new HashSet<>(getNearbyEntitiesSounds());
                    if (player != null && player.isOnline())
                        players.add(player);

                    players.forEach(p -> specialSound.playTo(p, middle));
                }
            }
        }

        // Cancels the helper's task 210 seconds (20 ticks x 210) after construction whether or not
        // clear was ever called.
        BukkitRunnable b = new BukkitRunnable() {
            @Override
            public void run() {
                if (ContrabandAnimationRewardFinal.this.taskhelper != null) {
                    Bukkit.getScheduler().cancelTask(ContrabandAnimationRewardFinal.this.taskhelper.getTaskID());
                }
            }
        };
        b.runTaskLater(MonthlyCrate.getInstance(), 20 * 210);
    }


    public void run() {

        //While items Spinning
        if (whichStand == 0) {
            List<String> strings = MonthlyCrate.sounds.get("Contraband_Animation_Sounds.While_Final_Items_Spinning");
            for (String s : strings) {
                if (s != null && !s.isEmpty()) {
                    SoundData specialSound = new SoundData(XSound.matchXSound(s).get(), MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.While_Final_Items_Spinning_Volume").intValue(), MonthlyCrate.soundsVolumes.get("Contraband_Animation_Sounds.While_Final_Items_Spinning_Pitch").intValue());
                    Set<Player> players = new HashSet<>(getNearbyEntitiesSounds());
                    if (player != null && player.isOnline())
                        players.add(player);

                    players.forEach(player -> specialSound.playTo(player, middle));
                }
            }
        }

        // The sounds above still play when holo is null; only the movement and packets are
        // skipped.
        if (holo == null) {
            return;
        }


        Location loc;
        Location locText;
        if (contrabandItemsFollowing) {
            // The large-circle angle grows by 0.0617 per counter step; size and whichStand are
            // passed through so each stand gets its own position on the circle.
            loc = Utils.getLocationAroundCircle(player.getLocation(), wide, 0.030833333333333334 * taskhelper.getCounter() * 2, size, whichStand);
            locText = Utils.getLocationAroundCircle(player.getLocation(), wide - 0.5, 0.030833333333333334 * taskhelper.getCounter() * 2, size, whichStand);
        } else {
            loc = Utils.getLocationAroundCircle(contrabandPlayerLocation, wide, 0.030833333333333334 * taskhelper.getCounter() * 2, size, whichStand);
            locText = Utils.getLocationAroundCircle(contrabandPlayerLocation, wide - 0.5, 0.030833333333333334 * taskhelper.getCounter() * 2, size, whichStand);
        }
        // In the small layout the caption sits at a fixed point in front of the player. In the
        // circle layout it rides the inner circle, raised by correctionText; add changes locText
        // itself.
        Location locToUse = contrabandItemsFollowing ? getFixedLocation(player, 5, player.getEyeHeight() - 1.0 + correctionY + correctionText, offset) : contrabandFloatingLocationText;
        textHolo.teleport(size < 5 ? locToUse : locText.add(0, correctionText, 0));
        textHolo.createTeleportPacket();

        Location locfl;
        if (contrabandItemsFollowing) {
            // A 0.4355-radius bob around the stand's point in front of the player, moving 0.8704
            // per counter step.
            locfl = Utils.getLocationAroundCircle(getFixedLocation(player, 5, player.getEyeHeight() - 1.7 + correctionY, offset), 0.4355f, 0.4352 * taskhelper.getCounter() * 2, 1, 0);
        } else {
            locfl = Utils.getLocationAroundCircle(contrabandFloatingLocation, 0.4355f, 0.4352 * taskhelper.getCounter() * 2, 1, 0);
        }
        if (size >= 5) {
            // With five or more rewards, the item bobs around its large-circle point at half the
            // angular speed of the small layout and is lifted by correctionY.
            holo.teleport(Utils.getLocationAroundCircle(loc, 0.4355f, 0.4352 * taskhelper.getCounter(), 1, 0).add(0, correctionY, 0));
        } else {
            holo.teleport(locfl);
        }
        holo.createTeleportPacket();


        sendPackets();
        // The counter moves on only after this tick's packets are queued, so the next tick
        // computes the following angle.
        taskhelper.increment();
        // Teardown is deferred to here so that it happens on the animation's own tick after the
        // last movement.
        if (clear) {
            clearRunnable();
        }
    }

    /**
     * Only sets the flag; the holograms stay visible until the next run calls clearRunnable.
     */
    public void clear() {
        this.clear = true;
    }

    public void clearRunnable() {
        // A second call, or a call with no holograms, only cancels the scheduled task and sends
        // nothing.
        if ((holo == null && textHolo == null) || cleared) {
            if (taskhelper != null) {
                Bukkit.getScheduler().cancelTask(taskhelper.getTaskID());
            }
            return;
        }

        // Destroy packets go to every online player, not just the tracked viewers, so anyone who
        // saw the holograms loses them.
        getDestroyPackets().forEach(packet -> {
            Bukkit.getOnlinePlayers().forEach(online -> handler.sendPacket(online, packet));
        });
        this.cleared = true;

        if (holo != null) {
            // Flagging both holograms makes the following sendPackets send their destroy packets
            // instead of spawn or move packets to each viewer.
            holo.setTimeToDestroy(true);
            holo.createDestroyPacket();
        }
        if (textHolo != null) {
            textHolo.setTimeToDestroy(true);
            textHolo.createDestroyPacket();
        }

        sendPackets();

        if (holo != null)
            holo.removeEntity();
        if (textHolo != null)
            textHolo.removeEntity();
        // The helper is cancelled through both the scheduler and its own cancel and then set to
        // null, so later ticks and the delayed cancel skip it.
        if (taskhelper != null) {
            Bukkit.getScheduler().cancelTask(taskhelper.getTaskID());
            taskhelper.cancel();
            taskhelper = null;
        }


    }


    /**
     * The point lies distance blocks along the player's view, after turning the yaw by yaw x 5
     * degrees; offset 7 gives 35 degrees. getDirection includes pitch, so looking up or down also
     * moves the point up or down.
     */
    public static Location getFixedLocation(Player player, double distance, double yOffset, double yaw) {
        Location loc = player.getLocation().clone();
        loc.setYaw((float) (loc.getYaw() + (yaw * 5)));

        Location finalLocation = loc.add(loc.getDirection().normalize().multiply(distance));
        finalLocation.add(0, yOffset, 0);

        return finalLocation;
    }

    public static Location getFixedLocation(Player player, double distance, double yOffset) {
        return getFixedLocation(player, distance, yOffset, 0);
    }


    public void sendPackets() {
        // The opener is added even when the visibility rules exclude them from getNearbyEntities.
        List<Player> copy = new CopyOnWriteArrayList<>(getNearbyEntities());
        if (player != null && player.isOnline())
            copy.add(player);
        processPlayersInBatches(copy, 10, this::processPlayer);

        List<Object> destroyPackets = getDestroyPackets();
        Set<OfflinePlayer> toRemove = new HashSet<>();
        // This runs asynchronously and drops departed viewers from shownToPlayers itself, so
        // toRemove is normally still empty when removeAll executes on the next line.
        removeOfflinePlayers(new CopyOnWriteArrayList<>(shownToPlayers), copy, destroyPackets, toRemove);
        shownToPlayers.removeAll(toRemove);
    }

    /**
     * Each slice of up to batchSize players gets its own async task; 23 players gives three tasks
     * of 10, 10 and 3, and an empty list schedules none.
     */
    private void processPlayersInBatches(List<Player> copy, int batchSize, Consumer<Player> playerProcessor) {
        for (int i = 0; i < copy.size(); i += batchSize) {
            List<Player> batch = new ArrayList<>(copy.subList(i, Math.min(i + batchSize, copy.size())));
            new BukkitRunnable() {
                @Override
                public void run() {
                    batch.forEach(playerProcessor);
                }
            }.runTaskAsynchronously(MonthlyCrate.getInstance());
        }
    }

    /**
     * Players seen for the first time get sendAllPackets with the true flag and are then recorded
     * in shownToPlayers; players already recorded get the plain sendAllPackets call.
     */
    private void processPlayer(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (shownToPlayers.contains(player)) {
            getAllHolograms().forEach(hologram -> {
                if (hologram.isTimeToDestroy()) {
                    handler.sendPacket(player, hologram.getDestroyPacket());
                } else {
                    hologram.sendAllPackets(player);
                }
            });
        } else {
            getAllHolograms().forEach(hologram -> {
                if (hologram.isTimeToDestroy()) {
                    handler.sendPacket(player, hologram.getDestroyPacket());
                } else {
                    hologram.sendAllPackets(player, true);
                }
            });
            shownToPlayers.add(player);
        }
    }

    /**
     * Players who are still online but were shown the holograms earlier and are not in the current
     * viewer list get the destroy packets and lose their entry.
     */
    private void removeOfflinePlayers(CopyOnWriteArrayList<Player> copy, List<Player> note, List<Object> destroyPackets, Set<OfflinePlayer> toRemove) {
        new BukkitRunnable() {
            @Override
            public void run() {
                copy.stream()
                    .filter(player -> !note.contains(player) && player != null && player.isOnline())
                    .forEach(player -> {
                        destroyPackets.forEach(packet -> handler.sendPacket(player, packet));
                        toRemove.add(player);
                        shownToPlayers.remove(player);
                    });
            }
        }.runTaskAsynchronously(MonthlyCrate.getInstance());
    }

    /**
     * The list holds one packet per non-null hologram, so it can have zero, one or two entries.
     */
    public List<Object> getDestroyPackets() {
        List<Object> list = new ArrayList<>();
        if (holo != null)
            list.add(holo.getDestroyPacket());
        if (textHolo != null)
            list.add(textHolo.getDestroyPacket());

        return list;
    }

    /**
     * The list always has two entries, in the order item then caption, even if one of them is
     * null.
     */
    public List<PacketHologram> getAllHolograms() {
        return Arrays.asList(holo, textHolo);
    }

    /**
     * Everyone in the same world within the shown range counts, except players inside the crate's
     * proximity radius unless visibility is "All". With proximity 5, a player 4 blocks away (16 <
     * 25) is left out.
     */
    public Set<Player> getNearbyEntities() {
        if (individual) {
            return new HashSet<>();
        }

        Set<Player> nearby = new HashSet<>();

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getLocation().getWorld() != middle.getWorld()) {
                continue;
            }
            double distanceSquared = middle.distanceSquared(p.getLocation());
            if (distanceSquared < howFarShown) {
                if (distanceSquared > proximityDistance || all) {
                    nearby.add(p);
                }
            }
        }

        return nearby;
    }

    /**
     * Unlike getNearbyEntities, this has no proximity exclusion: every player in the world within
     * the hearing radius is included unless visibility is individual.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        if (individual) {
            return new HashSet<>();
        }

        Set<Player> nearby = new HashSet<>();

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getLocation().getWorld() != middle.getWorld()) {
                continue;
            }
            // soundHearingDistance is squared to match the squared distance, so it acts as a
            // radius in blocks.
            if (middle.distanceSquared(p.getLocation()) < (double) soundHearingDistance * soundHearingDistance) {
                nearby.add(p);
            }
        }

        return nearby;
    }

}

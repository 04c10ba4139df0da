/*
 * Runs the animation for one placed pouch using client-side packet holograms. The constructor
 * builds a head-item stand, plays the placement sounds, commands and particles, and rolls the
 * pouch's random number, abbreviating it if configured. Each run() reads the counter held by
 * RepeatingTaskHelper and does one step: spin and lift the stand, reveal the end holograms, ending
 * effect, title and rewards, idle, or tear everything down and cancel the task. sendPackets() then
 * spawns, updates or destroys the holograms for each player according to distance. The
 * "Individual" and "Opener" visibility options limit packets, sounds and effects to the opener.
 */
package me.PM2.AdvancedCrates.animations.pouches;

import com.cryptomorin.xseries.advancedcrates.XSound;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Pouch;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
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
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Each instance drives one pouch. Its progress lives in taskHelper's counter, and once clear()
 * sets taskHelper to null, run() returns at once.
 */
public class PouchAnimation extends BukkitRunnable {
    RepeatingTaskHelper taskHelper;
    World world;
    Location targetLocation;
    String CrateName;
    Player pl;
    /**
     * Yaw is the heading applied on the next teleportStand call and grows by 6 degrees per call.
     * StartingYaw is the same heading folded into [0, 360), so it can be compared with the stand's
     * yaw to detect a completed turn.
     */
    float Yaw = 0.0f;
    float StartingYaw = 0.0f;
    Location Loc;
    /**
     * Reaching Condition triggers the reveal, counter values strictly between the two only idle,
     * and Condition2 tears the animation down. So the teardown run comes 56 runs after the reveal
     * run (82 to 138).
     */
    int Condition = 82;
    int Condition2 = 138;
    int conditionDeleteWhen = 65;
    Set<Listener> ChunkLoad;
    Pouch pouch;
    PacketHologram holo;
    double randomNumber = 0.0;
    boolean bigNumbers = false;
    String newRandomNumber = "";
    float yawForSpawningHolos = 0.0f;
    /**
     * Holds the end holograms created at the reveal. It stays null before then.
     */
    List<PacketHologram> publicStands = null;
    boolean onlyVisibleByOpener;
    // Compared against squared distances
    int howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
    /**
     * Compared against a squared distance, so 7 excludes players within about 2.65 blocks (the
     * square root of 7). The opener is still added back by every caller.
     */
    int proximityDistance = 7;
    final INMSHandler handler = NameTagAPI.getNMSHandler();
    /**
     * Players that have received spawn packets. The constructor replaces this initial set with the
     * one from the task helper.
     */
    Set<Player> shownToPlayers = new HashSet<>();
    boolean isNotHelmet = false;
    /**
     * sendPackets flips this flag on every call, so packets go out only on alternate runs unless a
     * step clears it first.
     */
    boolean timeToSkip = false;
    /**
     * Radius in blocks, 8 when the key is absent. It is squared before being compared with squared
     * distances.
     */
    int soundHearingDistance = MonthlyCrate.soundsVolumes.
            getOrDefault("Sound_Hearing_Distance", 8);
    Location currentLoc;
    /**
     * True for the "Individual" and "Opener" options. Both nearby-player lookups then return empty
     * sets, so only the opener is reached.
     */
    boolean individual = false;
    /**
     * Players who were near when the lightning packet was sent. clear() stores the destroy packets
     * for each of them in the pouch's delete map.
     */
    private Set<Player> shownToPlayersAll = new HashSet<>();
    boolean all = false;
    /**
     * Multiplier for rewards or the random number. It stays 1 unless the pouch is a multiplier
     * pouch and the player is sneaking.
     */
    private int crateNumber = 1;

    public PouchAnimation(RepeatingTaskHelper task, World world, Location loc, String CrateName, Player player,
                          Pouch pouch, Location loc2, String side, int crateNumber) {
        this.taskHelper = task;
        this.world = world;
        // The passed count is honoured only for multiplier pouches opened while sneaking; every
        // other open keeps the default of 1.
        if (pouch.isPouchMultiplier() && player.isSneaking()) {
            this.crateNumber = crateNumber;
        }

        this.targetLocation = new Location(world, loc.getX() + 1, loc.getY(), loc.getZ());

        this.Loc = loc;
        this.CrateName = CrateName;
        this.pl = player;

        // Viewer tracking uses the set returned by the task helper instead of the empty set made
        // by the field initializer.
        shownToPlayers = task.getShownToPlayers();

        // Maps the side name to a heading in degrees. Any other side leaves loc2's yaw unchanged.
        if (side.equalsIgnoreCase("South"))
            loc2.setYaw(180);
        else if (side.equalsIgnoreCase("East"))
            loc2.setYaw(90);
        else if (side.equalsIgnoreCase("North"))
            loc2.setYaw(0);
        else if (side.equalsIgnoreCase("West"))
            loc2.setYaw(-90);

        Yaw = loc2.getYaw();
        StartingYaw = loc2.getYaw();

        // Folds negative headings into [0, 360), so West's -90 becomes 270. The spinning Yaw
        // passes through 270 after 60 steps of 6 degrees, and run() detects that match.
        if (StartingYaw < 0.0f)
            StartingYaw = StartingYaw + 360;

        yawForSpawningHolos = StartingYaw - 54;

        if (yawForSpawningHolos < 0.0f)
            yawForSpawningHolos = yawForSpawningHolos + 360;

        this.pouch = pouch;

        this.individual = pouch.getVisibilityOption().equalsIgnoreCase("Individual")
                || pouch.getVisibilityOption().equalsIgnoreCase("Opener");

        // An ender chest is worn unless the pouch supplies its own head item.
        ItemStack itemStack = new ItemStack(Material.ENDER_CHEST);

        if (pouch.getArmorStandHeadItem() != null) {
            itemStack = pouch.getArmorStandHeadItem();
        }

        // Tools and plain items are flagged, so the end holograms sit 1.5 above the stand instead
        // of 1.25.
        if (Utils.checkIfContainsTools(itemStack.getType()) || Utils.checkIfContainsItems(itemStack.getType()))
            isNotHelmet = true;

        // An empty-text hologram at loc2 that wears the chosen item as its helmet.
        holo = new PacketHologram("", loc2, loc2.getY(), handler);
        holo.createEquipmentPacketHelmet(itemStack);

        // Placement sounds run asynchronously. Each non-empty sound name is matched through XSound
        // and played at Loc to the nearby players plus the opener, who is added if online.
        new BukkitRunnable() {

            @Override
            public void run() {
                for (String soundString : MonthlyCrate.sounds.get("Pouch_Sounds.On_Pouch_Place")) {
                    if (soundString == null || soundString.isEmpty()) continue;

                    SoundData sound = new SoundData(XSound.matchXSound(soundString).get(),
                            MonthlyCrate.soundsVolumes.get("Pouch_Sounds.On_Pouch_Place_Volume"),
                            MonthlyCrate.soundsVolumes.get("Pouch_Sounds.On_Pouch_Place_Pitch"));

                    Set<Player> nearbyPlayers = new HashSet<>( getNearbyEntitiesSounds() );
                    if (player != null && player.isOnline())
                        nearbyPlayers.add(player);

                    nearbyPlayers.forEach(player -> sound.playTo(player, Loc));
                }
            }
        }.runTaskAsynchronously(MonthlyCrate.getInstance());


        // Placement commands and messages run right away in the constructor, before any animation
        // step.
        pouch.sendCommandsOnCratePlace(pl);
        pouch.broadcastMessagesOnCratePlace(pl);
        pouch.sendMessagesToOpener(pl);

        // Builds six stacked rings of firework sparks. From 1.5 to 3.1 blocks up, the point counts
        // are 40, 35, 30, 25, 20 and 15 (165 in all), and the radii are 1.4, 1.4, 1.25, 1.1, 0.85
        // and 0.55.
        if (pouch.isPouchSpiralEffect()) {
            final Location location = loc2.clone().add(0, 1.5, 0);
            int amountOfLoops = 40;
            double xC = 1.4;
            List<Location> spawnLocations = new ArrayList<>();
            spawnLocations.addAll(getSpawnLocations2(location, xC, amountOfLoops));
            // location is moved in place between calls. Each ring uses whatever height it has at
            // the moment of its call, so the order of add and call sets the ring heights.
            location.add(0, 0.4, 0);
            amountOfLoops = amountOfLoops - 5;
            spawnLocations.addAll(getSpawnLocations2(location, xC, amountOfLoops));
            location.add(0, 0.4, 0);
            amountOfLoops = amountOfLoops - 5;
            spawnLocations.addAll(getSpawnLocations2(location, xC = xC - 0.15, amountOfLoops));
            location.add(0, 0.3, 0);
            amountOfLoops = amountOfLoops - 5;
            spawnLocations.addAll(getSpawnLocations2(location, xC = xC - 0.15, amountOfLoops));
            location.add(0, 0.3, 0);
            amountOfLoops = amountOfLoops - 5;
            spawnLocations.addAll(getSpawnLocations2(location, xC = xC - 0.25, amountOfLoops));
            location.add(0, 0.2, 0);
            amountOfLoops = amountOfLoops - 5;
            spawnLocations.addAll(getSpawnLocations2(location, xC = xC - 0.3, amountOfLoops));

            // Old server versions get the legacy effect name and newer ones get the particle name;
            // the other argument is null.
            for (final Location loc1 : spawnLocations)
                sendParticlesAndEffects(loc1, Utils.isVersionOld() ? "FIREWORKS_SPARK" : null, Utils.isVersionOld() ? null : "FIREWORKS_SPARK", 1);
        }

        onlyVisibleByOpener = pouch.getOnlyVisibleByOpener();

        // A number is rolled only when at least one bound is non-zero; with both at 0,
        // randomNumber stays 0.
        if (pouch.getRandomNumberMax() != 0.0 || pouch.getRandomNumberMin() != 0.0) {
            if (pouch.isRandomNumberDoubleValue()) {
                // nextDouble's upper bound is exclusive, so with min 1 and max 2 the draw comes
                // from [1.0, 2.01). That lets the two-place rounding below produce 2.0.
                double randomNumber = ThreadLocalRandom.current().nextDouble(pouch.getRandomNumberMin(), pouch.getRandomNumberMax() + 0.01);
                this.randomNumber = randomNumber;
            } else {
                // nextLong's bound is exclusive, so adding 1 makes max reachable: min 5 and max 10
                // gives 5 to 10. Both draws throw IllegalArgumentException unless the origin is
                // below the bound.
                long randomNumber = ThreadLocalRandom.current().nextLong((long) pouch.getRandomNumberMin(), (long) pouch.getRandomNumberMax() + 1);
                this.randomNumber = randomNumber;
            }
        }

        // When a reward uses the random-number placeholder, the number itself is multiplied: 250
        // with 4 crates becomes 1000. Otherwise run() repeats the rewards crateNumber times
        // instead.
        if (pouch.isPouchMultiplier() && pl.isSneaking()) {
            if (pouch.getRewards().stream().filter(string -> string.contains("%random_number%")).findAny().isPresent()
                    || pouch.getRewards().stream().filter(string -> string.contains("{random_number}")).findAny().isPresent())
                this.randomNumber = this.randomNumber * crateNumber;
        }

        // The pouch setting is kept only for values of 1000 and above, checked before rounding.
        bigNumbers = pouch.isConvertBigNumbers();

        // Less than 1000
        if (this.randomNumber < 1000)
            bigNumbers = false;

        // Rounds to two places before the bands below are chosen.
        this.randomNumber = Utils.round(this.randomNumber, 2);

        // Divides by the band's power of a thousand and rounds again, so 1234567 becomes "1.23
        // Mil". A value that falls in no band leaves newRandomNumber empty.
        if (bigNumbers) {
            // Thousand
            if (this.randomNumber < 1000000 && this.randomNumber > 999) {
                double value = this.randomNumber / 1000;
                value = Utils.round(value, 2);
                newRandomNumber = newRandomNumber + value + " K";
            } // Million
            else if (this.randomNumber < 1000000000 && this.randomNumber > 999999) {
                double value = this.randomNumber / 1000000;
                value = Utils.round(value, 2);
                newRandomNumber = newRandomNumber + value + " Mil";
            } // Billion
            else if (this.randomNumber < 1000000000000d && this.randomNumber > (999999999)) {
                double value = this.randomNumber / 1000000000;
                value = Utils.round(value, 2);
                newRandomNumber = newRandomNumber + value + " Bil";
            } // Trillion
            else if (this.randomNumber < 1000000000000000d && this.randomNumber > (999999999999d)) {
                double value = this.randomNumber / 1000000000000d;
                value = Utils.round(value, 2);
                newRandomNumber = newRandomNumber + value + " Tril";
            } // Quadrillion
            else if (this.randomNumber < 1000000000000000000d && this.randomNumber > (999999999999999d)) {
                double value = this.randomNumber / 1000000000000000d;
                value = Utils.round(value, 2);
                newRandomNumber = newRandomNumber + value + " Quad";
            }
            // Quintillion
            else if (this.randomNumber < (long) 3875820019684212736d && this.randomNumber > (1000000000000000000d)) {
                double value = this.randomNumber / 1000000000000000000d;
                value = Utils.round(value, 2);
                newRandomNumber = newRandomNumber + value + " Quint";
            }
        }

        // After 4200 ticks (about 210 seconds at 20 ticks per second), the repeating task is
        // cancelled by ID. The null check skips this when clear() already ran.
        new BukkitRunnable() {

            @Override
            public void run() {
                if (taskHelper != null) Bukkit.getScheduler()
                        .cancelTask(taskHelper.getTaskID());

            }
        }.runTaskLater(MonthlyCrate.getInstance(), 4200l);
    }


    /**
     * One step per call, chosen by the counter. Every branch except the 999 and null exits ends
     * with sendPackets().
     */
    @Override
    public void run() {
        if (taskHelper == null) return;

        // A counter of 999 stops all steps, including packet sending, without clearing anything.
        if (taskHelper.getCounter() == 999) return;

        // A yaw match only counts after the counter passes 10, which skips the first teleport that
        // sets the starting heading. StartingYaw then becomes -1000, a value the spinning yaw
        // never takes, so the jump to Condition happens once.
        if (holo.getLocation().getYaw() == StartingYaw && taskHelper.getCounter() > 10) {
            StartingYaw = -1000.0f;
            taskHelper.setCounter(Condition);
        }

        // Teardown: the holograms are marked for destruction, the disappear sounds play, the pouch
        // location is released, and clear() cancels the task.
        if (taskHelper.getCounter() == Condition2) {
            holo.setTimeToDestroy(true);
            if (publicStands != null && !publicStands.isEmpty())
                for (PacketHologram hologram : publicStands) {
                    hologram.setTimeToDestroy(true);
                }


            for (String soundString : MonthlyCrate.sounds.get("Pouch_Sounds.On_Pouch_Disappear")) {
                if (soundString == null || soundString.isEmpty()) continue;

                SoundData sound = new SoundData(XSound.matchXSound(soundString).get(),
                        MonthlyCrate.soundsVolumes.get("Pouch_Sounds.On_Pouch_Disappear_Volume"),
                        MonthlyCrate.soundsVolumes.get("Pouch_Sounds.On_Pouch_Disappear_Pitch"));

                Set<Player> nearbyPlayers = new HashSet<>( getNearbyEntitiesSounds() );
                if (pl != null && pl.isOnline())
                    nearbyPlayers.add(pl);

                nearbyPlayers.forEach(player -> sound.playTo(player, Loc));
            }

            // Drops this pouch's location from the shared PouchLocations collection.
            MonthlyCrate.PouchLocations.remove(Loc);

            // clear() sets taskHelper to null, and the sendPackets call after this branch then
            // sends destroy packets for the marked holograms.
            clear();
        } else if (taskHelper.getCounter() < Condition2 && taskHelper.getCounter() > Condition) {
            taskHelper.increment();
        } else if (taskHelper.getCounter() == Condition) {
            // Clearing the flag makes this run's sendPackets actually send, so the reveal is never
            // skipped.
            timeToSkip = false;
            // End holograms sit 1.5 or 1.25 above the stand's current spot. They carry the
            // abbreviated text when bigNumbers is set, or the raw number otherwise.
            if (pouch.getEndHologram() != null || !pouch.getEndHologram().isEmpty()) {
                if (bigNumbers)
                    publicStands = MonthlyCrate.publicPouchHologram2Packet(holo.getLocation().clone().add(0, isNotHelmet ? 1.5 : 1.25, 0),
                            pl, pouch, newRandomNumber, handler, crateNumber);
                else
                    publicStands = MonthlyCrate.publicPouchHologramPacket(holo.getLocation().clone().add(0, isNotHelmet ? 1.5 : 1.25, 0),
                            pl, pouch, randomNumber, handler, crateNumber);
            }

            // "Lightning" sends a lightning packet plus its sounds unless disabled. "Explosion",
            // "Smoke" and "FLAME" each show one effect at Loc. Any other ending shows nothing.
            if (pouch.getPouchEnding().equalsIgnoreCase("Lightning")) {
                if (!pouch.isDisableLightning()) {
                    sendLightningPacket(holo.getLocation());
                    for (String soundString : MonthlyCrate.sounds.get("Pouch_Sounds.On_Lightning_Strike")) {
                        if (soundString == null || soundString.isEmpty()) continue;

                        SoundData sound = new SoundData(XSound.matchXSound(soundString).get(),
                                MonthlyCrate.soundsVolumes.get("Pouch_Sounds.On_Lightning_Strike_Volume"),
                                MonthlyCrate.soundsVolumes.get("Pouch_Sounds.On_Lightning_Strike_Pitch"));

                        Set<Player> nearbyPlayers = new HashSet<>( getNearbyEntitiesSounds() );
                        if (pl != null && pl.isOnline())
                            nearbyPlayers.add(pl);

                        nearbyPlayers.forEach(player -> sound.playTo(player, Loc));
                    }
                }
            } else if (pouch.getPouchEnding().equalsIgnoreCase("Explosion"))
                sendParticlesAndEffects(Loc, Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
            else if (pouch.getPouchEnding().equalsIgnoreCase("Smoke"))
                sendParticlesAndEffects(Loc, Utils.isVersionOld() ? "LARGE_SMOKE" : null, Utils.isVersionOld() ? null : "SMOKE_LARGE", 1);
            else if (pouch.getPouchEnding().equalsIgnoreCase("FLAME"))
                sendParticlesAndEffects(Loc, Utils.isVersionOld() ? "FLAME" : null, Utils.isVersionOld() ? null : "FLAME", 1);

            // A copy of the reward list, captured by the scheduled reward tasks below.
            List<String> rewards = new ArrayList<>(pouch.getRewards());

            // The message appears as the subtitle under an empty title. Without bigNumbers,
            // NumberFormat groups digits for the default locale, so 1234567 shows as "1,234,567"
            // under an English locale. An exception is printed only in debug mode and leaves
            // titleMessage null, so no title is sent.
            if (pouch.getTitleMessage() != null && !pouch.getTitleMessage().isEmpty()) {
                String titleMessage = null;

                try {
                    if (bigNumbers)
                        titleMessage = Common.colorize(pouch.getTitleMessage())
                                .replaceAll("\\{random_number\\}", newRandomNumber);
                    else
                        titleMessage = Common.colorize(pouch.getTitleMessage())
                                .replaceAll("\\{random_number\\}", NumberFormat.getInstance().format(randomNumber));
                } catch (Exception expection) {
                    if (MonthlyCrate.debug)
                        System.out.println(expection);
                }

                if (titleMessage != null) {
                    // Older servers use the two-argument sendTitle. Newer ones fade in for 4
                    // ticks, stay 24 and fade out over 4.
                    if (Utils.isVersionOld()) {
                        if (bigNumbers)
                            pl.sendTitle(
                                    "",
                                    titleMessage
                                            .replaceAll("\\{random_number\\}", newRandomNumber));
                        else
                            pl.sendTitle(
                                    "",
                                    titleMessage
                                            .replaceAll("\\{random_number\\}", NumberFormat.getInstance().format(randomNumber)));

                    } else {
                        if (bigNumbers)
                            pl.sendTitle(
                                    "",
                                    titleMessage
                                            .replaceAll("\\{random_number\\}", newRandomNumber), 4, 24, 4);
                        else
                            pl.sendTitle(
                                    "",
                                    titleMessage
                                            .replaceAll("\\{random_number\\}", NumberFormat.getInstance().format(randomNumber)), 4, 24, 4);
                    }
                }
            }

            // Snapshots of the fields, captured by the anonymous tasks below.
            double finalRandomNumber = randomNumber;
            boolean finalBigNumbers = bigNumbers;

            // For multiplier opens without the placeholder, the reward commands run crateNumber
            // times. With the placeholder they run once, because the number was already multiplied
            // in the constructor.
            if (pouch.isPouchMultiplier() && pl.isSneaking()) {
                if (!pouch.getRewards().stream().filter(string -> string.contains("%random_number%")).findAny().isPresent()
                        && !pouch.getRewards().stream().filter(string -> string.contains("{random_number}")).findAny().isPresent() )
                    new BukkitRunnable() {

                        @Override
                        public void run() {
                            // Both arms of the outer conditional are the same, so giveReward
                            // always gets the unabbreviated number. It is passed as double text
                            // for double pouches and as a truncated long otherwise (1234.0 becomes
                            // "1234").
                            for (int i = 0; i < crateNumber; i++)
                                giveReward((finalBigNumbers ? pouch.isRandomNumberDoubleValue() ? Double.toString(finalRandomNumber)
                                                : Long.toString((long) finalRandomNumber)
                                                : pouch.isRandomNumberDoubleValue() ? Double.toString(finalRandomNumber)
                                                : Long.toString((long) finalRandomNumber)),
                                        (List<String>) rewards);
                        }
                    }.runTask(MonthlyCrate.getInstance());
                else
                    new BukkitRunnable() {

                        @Override
                        public void run() {
                            giveReward((finalBigNumbers ? pouch.isRandomNumberDoubleValue() ? Double.toString(finalRandomNumber)
                                            : Long.toString((long) finalRandomNumber)
                                            : pouch.isRandomNumberDoubleValue() ? Double.toString(finalRandomNumber)
                                            : Long.toString((long) finalRandomNumber)),
                                    (List<String>) rewards);
                        }
                    }.runTask(MonthlyCrate.getInstance());
            } else {
                new BukkitRunnable() {

                    @Override
                    public void run() {
                        giveReward((finalBigNumbers ? pouch.isRandomNumberDoubleValue() ? Double.toString(finalRandomNumber)
                                        : Long.toString((long) finalRandomNumber)
                                        : pouch.isRandomNumberDoubleValue() ? Double.toString(finalRandomNumber)
                                        : Long.toString((long) finalRandomNumber)),
                                (List<String>) rewards);
                    }
                }.runTask(MonthlyCrate.getInstance());
            }

            // The counter is advanced before sendPackets, so that call sees Condition + 1. This is
            // how existing viewers receive the new end holograms in the same run.
            taskHelper.increment();
        } else
            teleportStand();

        sendPackets();
    }

    /**
     * One spin step: lifts the stand, applies the current heading, queues a teleport packet and
     * then advances the heading and the counter.
     */
    public void teleportStand() {
        final Location npc = holo.getLocation();
        // Rises 0.03 blocks per call, so a full 60-step turn lifts the stand 1.8 blocks.
        npc.add(0.0D, 0.03D, 0.0D);
        npc.setYaw(Yaw);
        holo.teleport(npc);

        holo.createTeleportPacket();

        // Starting headings are multiples of 90 and steps are 6 degrees, so Yaw lands exactly on
        // 360 and resets to 0. The branch for values above 360 covers any other path.
        if (Yaw == 360.0F) {
            Yaw = 0.0F;
        } else if (Yaw > 360.0F) {
            Yaw -= 360.0F;
        } else {
            Yaw += 6.0F;
        }
        taskHelper.increment();
    }

    // First it gets the players that are close enough to the stand, updates the holograms for the players already in shownToPlayers and spawns them for the others,
    // adding those players to shownToPlayers
    // Then it runs through the online players in shownToPlayers and if the player is no longer nearby it deletes the stand (using the packets from destroyPackets)
    // Then it adds them to a new list, delList, and removes all the players in this list from shownToPlayers as a way to not cause ConcurrentModificationExceptions as you cannot delete from the list while you're looping through it
    public void sendPackets() {
        // Every other call returns here without sending anything.
        if (timeToSkip) {
            timeToSkip = false;
            return;
        }

        timeToSkip = true;

        // The opener is added regardless of distance or visibility mode.
        Set<Player> nearbyEntities = getNearbyEntities();
        if (pl != null && pl.isOnline())
            nearbyEntities.add(pl);

        nearbyEntities.forEach(player -> {
            if (player == null || !player.isOnline()) return;

            if (shownToPlayers.contains(player)) {
                // if the list contains the player UPDATE STAND
                getAllHolograms().forEach(hologram -> {
                    if (hologram.isTimeToDestroy())
                        handler.sendPacket(player, hologram.getDestroyPacket());
                    else
                        hologram.sendAllPackets(player);
                });

                // True only during the reveal run. Viewers who already see the stand would
                // otherwise get only update packets, so this sends them the end holograms the same
                // way a newly added viewer receives them.
                if (taskHelper != null && taskHelper.getCounter() == Condition + 1)
                    publicStands.forEach(hololgram -> hololgram.sendAllPackets(player, true));
            } else {
                // if the list does not contain the player ADD STAND
                getAllHolograms().forEach(hologram -> {
                    if (hologram.isTimeToDestroy())
                        handler.sendPacket(player, hologram.getDestroyPacket());
                    else
                        hologram.sendAllPackets(player, true);
                });

                shownToPlayers.add(player);
            }
        });

        // Remove players that are no longer nearby
        List<Object> destroyPackets = getDestroyPackets();
        List<Player> delList = new ArrayList<>();

        // Offline players are skipped here, so they stay in the set.
        shownToPlayers.forEach(player -> {
            if (player == null || !player.isOnline())
                return;

            if (!nearbyEntities.contains(player)) {
                destroyPackets.forEach(destroyPacket -> handler.sendPacket(player, destroyPacket));
                delList.add(player);
            }
        });

        shownToPlayers.removeAll(delList);
    }


    /**
     * Public end holograms come first and the main stand last. The list is empty when neither
     * exists.
     */
    public List<PacketHologram> getAllHolograms() {
        final List<PacketHologram> list = new ArrayList<>();

        if (publicStands != null && !publicStands.isEmpty())
            list.addAll(publicStands);

        if (holo != null)
            list.add(holo);

        return list;
    }

    /**
     * One destroy packet per hologram, in the order given by getAllHolograms.
     */
    public List<Object> getDestroyPackets() {
        final List<Object> list = new ArrayList<>();
        getAllHolograms().forEach(hologram -> {
            list.add(hologram.getDestroyPacket());
        });
        return list;
    }

    /*
    This is a code to make a circle at a location
    */
    List<Location> getSpawnLocations2(final Location center, double radius, int amount) {
        int points = amount;
        // Splits the full circle evenly, so 40 points gives 9 degrees between points. The points
        // lie in the horizontal plane at the centre's height.
        double slice = 2 * Math.PI / points;
        World world = center.getWorld();
        double x;
        double z;
        double centerX = center.getX();
        double centerY = center.getY();
        double centerZ = center.getZ();

        final List<Location> locations = new ArrayList<Location>();
        for (int i = 0; i < points; i++) {
            double angle = slice * i;
            x = centerX + radius * Math.cos(angle);
            z = centerZ + radius * Math.sin(angle);

            locations.add(new Location(world, x, centerY, z));
        }
        return locations;
    }

    /**
     * Shows one effect to nearby players plus the opener. A non-null legacyEffect takes
     * precedence, and the effect and particle names are resolved with valueOf, which throws for
     * unknown names.
     */
    public void sendParticlesAndEffects(Location location, String legacyEffect, String modernEffect, int particleCount) {
        Set<Player> nearbyEntities = getNearbyEntities();
        if (pl != null && pl.isOnline())
            nearbyEntities.add(pl);

        nearbyEntities.forEach(player -> {
            if (player == null || !player.isOnline()) return;

            if (legacyEffect != null) {
                if (legacyEffect.equalsIgnoreCase("FIREWORKS_SPARK"))
                    Utils.playEffect(player, legacyEffect, particleCount, location);
                else
                    player.playEffect(location, Effect.valueOf(legacyEffect), particleCount);
            } else {
                // The firework particle is looked up by name, "FIREWORKS_SPARK" up to 1.20 R3 and
                // "FIREWORK" after, so it matches the running server's enum.
                if (modernEffect.equalsIgnoreCase("FIREWORKS_SPARK") || modernEffect.equalsIgnoreCase("FIREWORK"))
                    player.spawnParticle(MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3) ? Particle.valueOf("FIREWORKS_SPARK") : Particle.valueOf("FIREWORK"), location, particleCount, 0, 0, 0, 0);
                else
                    player.spawnParticle(Particle.valueOf(modernEffect), location, particleCount);
            }
        });
    }

    /**
     * soundHearingDistance is squared to match the squared distance, so a value of 8 gives a
     * radius of 8 blocks.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        // Individual and opener-only pouches return no one, and callers add the opener alone.
        if (individual) return new HashSet<>();

        Set<Player> playersNearby = new HashSet<>();

        for (Player player : Bukkit.getOnlinePlayers()) {

            if (player.getLocation().getWorld() != Loc.getWorld())
                continue;

            // Strictly inside the radius: with the default 8, a squared distance of exactly 64 is
            // excluded.
            if (!(Loc.distanceSquared(player.getLocation()) < ((double) soundHearingDistance * soundHearingDistance)))
                continue;

            playersNearby.add(player);
        }

        return playersNearby;
    }

    /**
     * Final cleanup, run from the teardown step.
     */
    public void clear() {
        for (Player player : shownToPlayersAll)
            pouch.getDeletePacketForPlayer().put(player, getDestroyPackets());

        // Destroy packets go to every online player, not only the tracked viewers.
        // getDestroyPackets builds a fresh list on each call.
        for (Player player : Bukkit.getOnlinePlayers())
            getDestroyPackets().forEach(destroyPacket -> handler.sendPacket(player, destroyPacket));

        // Removes the hologram entities after the destroy packets are sent.
        getAllHolograms().forEach(hologram -> hologram.removeEntity());

        // Cancels the repeating task and sets taskHelper to null, which makes later run() calls
        // return at once.
        if (taskHelper != null) {
            Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
            taskHelper = null;
        }
    }

    /**
     * Sends one lightning packet built for this location to nearby players plus the opener.
     */
    public void sendLightningPacket(Location location) {
        Object packet = handler.getLightningPacket(location);

        Set<Player> nearbyEntities = getNearbyEntities();
        // Recorded before the opener is added, so the opener lands in shownToPlayersAll only if
        // also nearby.
        shownToPlayersAll.addAll(nearbyEntities);
        if (pl != null && pl.isOnline())
            nearbyEntities.add(pl);

        nearbyEntities.forEach(player -> {
            if (player == null || !player.isOnline()) return;

            handler.sendPacket(player, packet);
        });
    }

    public Set<Player> getNearbyEntities() {
        // Same empty-set rule as for sounds when only the opener should see the pouch.
        if (individual) return new HashSet<>();

        Set<Player> playersNearby = new HashSet<>();

        for (Player player : Bukkit.getOnlinePlayers()) {

            if (player.getLocation().getWorld() != Loc.getWorld())
                continue;

            double dist = Loc.distanceSquared(player.getLocation());

            // Keeps players outside the proximity distance but inside the display range. A player
            // 2 blocks away (squared 4, at most 7) is left out, as is anyone whose squared
            // distance reaches howFarShown.
            if (dist >= howFarShown || dist <= proximityDistance)
                continue;

            playersNearby.add(player);
        }

        return playersNearby;
    }

    /**
     * Dispatches each reward as a console command after expanding its placeholders. A new number
     * may be rolled per command.
     */
    public void giveReward(String newRandomNumber, List<String> rewards) {
        for (String command : rewards) {
            // Expands %amountX-Y% placeholders. Splitting on "%amount" puts each placeholder's
            // digits at the start of the following segment.
            if (command.contains("%amount")) {
                String[] splittedCmd = command.split("%amount");
                int cmdLength = splittedCmd.length;
                for (int i = 1; i < cmdLength; i++) {
                    boolean chkIfNum = true;
                    StringBuilder str1 = new StringBuilder();
                    StringBuilder str2 = new StringBuilder();
                    String splittedArg = splittedCmd[i];
                    // Walks the segment one character at a time. Digits before "-" build the lower
                    // bound and digits after it build the upper, stopping at the closing "%".
                    for (String l : splittedArg.split("")) {
                        if (l.equalsIgnoreCase("-")) {
                            chkIfNum = false;
                            continue;
                        }
                        if (l.equalsIgnoreCase("%")) {
                            break;
                        }
                        if (Utils.isInt(l)) {
                            if (chkIfNum) {
                                str1.append(l);
                            } else {
                                str2.append(l);
                            }
                        }
                    }
                    int first = Integer.parseInt(str1.toString());
                    int second = Integer.parseInt(str2.toString());
                    try {
                        // Equal bounds give a width of 1, so the bound itself is produced.
                        // Reversed bounds are swapped.
                        if (second - first == 0)
                            second = second + 1;
                        else if (second - first < 0) {
                            int third = second;
                            second = first;
                            first = third;
                        }
                        // nextInt excludes the upper bound, so "%amount2-5%" yields 2, 3 or 4.
                        int generatedNumber = ThreadLocalRandom.current().nextInt(second - first) + first;
                        command = command.replaceAll("%amount" + str1 + "-" + str2 + "%", generatedNumber + "");
                    } catch (Exception exception) {
                        System.out.println("The %amountX-X% placeholder is improperly formatted. Please use %amountX-Y where X is the starting value and Y is the ending (X is LESS THAN Y)");
                    }
                }
            }
            // A fresh number is rolled when the command asks for %new_random_number% or when the
            // passed number is empty or "0". The rolled value replaces newRandomNumber for later
            // commands too.
            if (command.contains("%new_random_number%") || command.contains("{new_random_number}")
                    || newRandomNumber == null || newRandomNumber.isEmpty() || newRandomNumber.equals("0")) {
                double numberMax = pouch.getRandomNumberMax();
                double numberMin = pouch.getRandomNumberMin();
                double randomNumber = numberMin;
                // Rolls only when max is positive and differs from min. Otherwise, or when the
                // draw throws, min is used.
                if (numberMax > 0 && numberMax != numberMin) {
                    try {
                        if (pouch.isRandomNumberDoubleValue()) {
                            randomNumber = ThreadLocalRandom.current().nextDouble(numberMin, numberMax + 0.01);
                        } else {
                            randomNumber = ThreadLocalRandom.current().nextLong((long) numberMin, (long) numberMax + 1);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Double pouches get text like "12.5", others a truncated whole number.
                newRandomNumber = pouch.isRandomNumberDoubleValue() ? Double.toString(randomNumber)
                        : Long.toString((long) randomNumber);
            }
            // Runs as the console with the player name and both random-number placeholders filled
            // from newRandomNumber.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command
                    .replace("%player_name%", pl.getName())
                    .replace("%player%", pl.getName())
                    .replaceAll("\\{player_name\\}", pl.getName())
                    .replaceAll("\\{new_random_number\\}", newRandomNumber)
                    .replaceAll("%new_random_number%", newRandomNumber)
                    .replaceAll("\\{random_number\\}", newRandomNumber)
                    .replace("%random_number%", newRandomNumber)
            );
        }
    }
}

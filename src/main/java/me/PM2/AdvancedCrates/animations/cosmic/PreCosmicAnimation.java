/*
 * Runs the first stage of a crate-opening animation: a stand wearing the crate item shakes harder
 * and harder above the crate, then gives way to a giant holding the middle item. run() is called
 * once per scheduled tick and reads the tick counter kept in the shared RepeatingTaskHelper. It
 * plays the breaking sounds, changes the head pose every third tick and queues lightning packets.
 * At tick 123 it removes the stand, spawns the giant, hands everything to a new CosmicAnimation
 * task and cancels itself through clear(). When playPackets is true the stand exists only as
 * packets, sent through sendPackets to the players chosen by getNearbyEntities; otherwise a real
 * armor stand is used and no stand packets are sent.
 */
package me.PM2.AdvancedCrates.animations.cosmic;

import com.cryptomorin.xseries.advancedcrates.XSound;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import me.PM2.AdvancedCrates.ArmorStands;
import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.utils.ArmorStandBuilder;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.EulerAngle;

public class PreCosmicAnimation extends BukkitRunnable {

    /**
     * Shared with whoever schedules this task: it holds the tick counter that run() branches on,
     * the scheduler task ID that clear() and the safety timer cancel, and the set of players
     * already sent the stand.
     */
    final RepeatingTaskHelper taskHelper;
    Player pl;
    /**
     * Packet-only stand, assigned only when playPackets is true; mainStandReal is assigned instead
     * when it is false, so exactly one of the two is set by the constructor.
     */
    PacketHologram mainStand;
    ArmorStands mainStandReal;
    Location placedLocation;
    String crateName;
    /**
     * Not used by this stage itself; it is passed unchanged to the CosmicAnimation started at tick
     * 123.
     */
    Set<Listener> chunks;
    /**
     * NMS giant object created on the main thread at tick 123, then handed to CosmicAnimation
     * together with its LivingEntity view.
     */
    Object zombie;
    Location mainLoc;
    Crate crate;
    final INMSHandler handler = NameTagAPI.getNMSHandler();
    /**
     * Where the stand stands: the crate location shifted by +0.5 on X and Z and 1.35 down, turned
     * to face the opener.
     */
    Location spawnLocation;
    /**
     * Lightning packets queued by run() at ticks 39, 81 and 120, sent by the next sendPackets call
     * that does not skip, then cleared there.
     */
    List<Object> lightningPackets = new ArrayList<>();
    /**
     * Players who have already been sent the full stand packets; the same set object as
     * taskHelper.getShownToPlayers(), so changes here are seen by the helper too.
     */
    Set<Player> shownToPlayers;
    LivingEntity giantLivingEntity;
    /**
     * Filled at tick 123 in this order: spawn, metadata, then the hand-equipment packet with the
     * middle item. The order matters because the spawn packet must reach the client before packets
     * that refer to the entity.
     */
    List<Object> giantSpawnPackets = new ArrayList<>();
    /**
     * Square of the configured packet view range, so it can be compared with distanceSquared
     * without a square root; a range of 32 gives 1024.
     */
    int howFarShown;
    /**
     * Square of the crate's proximity radius; a proximity of 5 gives 25.
     */
    int proximityDistance;
    /**
     * individual is true for the visibility options "Individual" and "Opener"; all is true for
     * "All"; both are matched case-insensitively. Any other value leaves both false, and
     * getNearbyEntities then takes only players outside the proximity radius.
     */
    boolean individual, all;
    /**
     * Toggled by each sendPackets call so that stand packets go out on every second call only.
     */
    boolean timeToSkip = false;
    /**
     * Sound range in blocks from the sounds config, 8 when the key is absent;
     * getNearbyEntitiesSounds squares it before use.
     */
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8).intValue();
    /**
     * Chooses between the packet-only stand (true) and a real armor stand entity (false); every
     * branch in run(), sendPackets and clear() checks it.
     */
    boolean playPackets = true;

    /**
     * The opener's current yaw decides which way the stand faces, so pl must be non-null here even
     * though later code guards pl against null.
     */
    public PreCosmicAnimation(RepeatingTaskHelper taskHelper, Player pl, Location placedLocation, String crateName, Set<Listener> chunks, Crate crate, boolean playPackets) {
        this.taskHelper = taskHelper;
        this.pl = pl;
        this.playPackets = playPackets;
        shownToPlayers = taskHelper.getShownToPlayers();
        this.placedLocation = placedLocation;
        this.crateName = crateName;
        this.chunks = chunks;
        this.crate = crate;

        // Reading the visibility option once here keeps the string comparisons out of the per-tick
        // viewer scans.
        individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        all = crate.getVisibilityOption().equalsIgnoreCase("All");
        // Both ranges are squared once here. For example, with a view range of 32 and a proximity
        // of 5, getNearbyEntities compares against 1024 and 25.
        howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        proximityDistance = crate.getProximity() * crate.getProximity();

        // Centre of the crate block at the block's own Y; for a placed location at (10, 64, -3)
        // this gives (10.5, 64, -2.5). The particles and the giant's position are taken from this
        // point.
        mainLoc = new Location(this.placedLocation.getWorld(), this.placedLocation.getX() + 0.5, this.placedLocation.getY(), this.placedLocation.getZ() + 0.5);

        spawnLocation = this.placedLocation.clone().add(0.5, -1.35, 0.5); // location of the stands
        // Subtracting 180 from the opener's yaw turns the stand to face back toward the opener;
        // for example, a yaw of 90 becomes -90.
        spawnLocation.setYaw(pl.getLocation().getYaw() - 180.0f);

        if (playPackets) {
            // Sends the first batch right away, which sets timeToSkip to true. The first run()
            // call therefore skips its packet send, and from then on packets go out on every
            // second tick.
            mainStand = new PacketHologram("", spawnLocation, spawnLocation.getY(), handler);
            mainStand.createEquipmentPacketHelmet(crate.getCrateItem().getItem());
            sendPackets();
        } else {
            // The real stand is invisible and has no gravity, so only the helmet with the crate
            // item shows and it stays at spawnLocation.
            mainStandReal = new ArmorStands(new ArmorStandBuilder(spawnLocation)
                .withNoGravity().withInvisible().withHelmet(crate.getCrateItem().getItem()).spawn());
        }

        // safety net: cancel the animation task after 4200 ticks in case it never finishes on its own
        new BukkitRunnable() {
            @Override
            public void run() {
                // The task ID is read when the timer fires 4200 ticks (210 seconds at 20 ticks per
                // second) later, so an ID stored in taskHelper after construction is still the one
                // cancelled.
                if (taskHelper != null) {
                    Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
                }
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 4200L);

    }

    @Override
    public void run() {
        // For every tick up to and including 120, each configured breaking sound plays to every
        // listener, so they overlap with the shaking. Null or empty names are skipped. Any other
        // name must match an XSound, because get() on the empty Optional would throw.
        if (taskHelper.getCounter() <= 120) {
            for (String sound : MonthlyCrate.sounds.get("Cosmic_Animation_Sounds.While_Breaking")) {
                if (sound != null && !sound.isEmpty()) {
                    SoundData soundData = new SoundData(XSound.matchXSound(sound).get(),
                        MonthlyCrate.soundsVolumes.get("Cosmic_Animation_Sounds.While_Breaking_Volume").intValue(),
                        MonthlyCrate.soundsVolumes.get("Cosmic_Animation_Sounds.While_Breaking_Pitch").intValue());

                    // A set is used so the opener, who is added when online, does not hear the
                    // sound twice when already in range.
                    Set<Player> nearbyEntities = new HashSet<>(getNearbyEntitiesSounds());
                    if (pl != null && pl.isOnline()) {
                        nearbyEntities.add(pl);
                    }
                    nearbyEntities.forEach(player -> soundData.playTo(player, placedLocation));

                }
            }
        }

        // Counter 3 starts the shaking. Every third tick up to 120 the head gets a new random
        // pose. In packet mode the pose goes out through the metadata packet built at the bottom
        // of run() on those same ticks. In real-stand mode the values are read as degrees, so ±1
        // becomes about ±0.0175 radians.
        if (taskHelper.getCounter() == 3) { // equals 3
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 6) {
            // Ticks 3 to 39 use a tilt of at most ±1 on the X and Z axes and none on Y.
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 9) { // equals 9
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 12) { // equals 12
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 15) { // equals 15
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 18) { // equals 18
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 21) { // equals 21
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 24) { // equals 24
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 27) { // equals 27
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 30) { // equals 30
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 33) {
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 36) {
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
        } else if (taskHelper.getCounter() == 39) { // equals 39
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1f, 1f), 0f, (float) ThreadLocalRandom.current().nextDouble(-1f, 1f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-1f, 1f))));
            }
            // The first lightning packet is queued at tick 39 in both modes, but it is only sent
            // through sendPackets, which runs only in packet mode.
            lightningPackets.add(handler.getLightningPacket(spawnLocation));
        } else if (taskHelper.getCounter() == 42) { // equals 42
            // From tick 42 to 78 the tilt range widens to ±3, so the shaking grows stronger.
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 45) { // equals 45
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 48) { // equals 48
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 51) {
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 54) { // equals 54
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 57) {
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 60) { // equals 60
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 63) { // equals 63
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 66) { // equals 66
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 69) {
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 72) { // equals 72
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 75) { // equals 75
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 78) { // equals 78
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3f, 3f), 0f, (float) ThreadLocalRandom.current().nextDouble(-3f, 3f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f)),
                    Math.toRadians(0f),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-3f, 3f))));
            }
        } else if (taskHelper.getCounter() == 81) { // equals 81
            // Tick 81 queues the second lightning packet. From here to tick 120 the tilt widens to
            // ±7 on X and Z and gains a Y component of ±1.5.
            lightningPackets.add(handler.getLightningPacket(spawnLocation));
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 84) { // equals 84
            // Same ±7 / ±1.5 range as the tick 81 step, so the shaking stays at its strongest
            // until tick 120.
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 87) { // equals 87
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 90) { // equals 90
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 93) { // equals 93
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 96) { // equals 96
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 99) { // equals 99
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f,
                    1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 102) { // equals 102
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f,
                    1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 105) { // equals 105
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f,
                    1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 108) { // equals 108
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f,
                    1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 111) {
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f,
                    1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 114) { // equals 114
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f,
                    1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 117) {
            if (playPackets) {
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f,
                    1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 120) {
            // At tick 120 the third lightning packet is queued inside the packet branch only,
            // unlike the ones at ticks 39 and 81.
            if (playPackets) {
                lightningPackets.add(handler.getLightningPacket(spawnLocation));
                handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f), (float) ThreadLocalRandom.current().nextDouble(-1.5f, 1.5f), (float) ThreadLocalRandom.current().nextDouble(-7f, 7f));
            } else {
                mainStandReal.getStand().setHeadPose(new EulerAngle(
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f)),
                    Math.toRadians((float) ThreadLocalRandom.current().nextDouble(-1.5f,
                    1.5f)),
                    Math.toRadians(ThreadLocalRandom.current().nextDouble(-7f, 7f))));
            }
        } else if (taskHelper.getCounter() == 123) { // equals 123
            // Counter 123 is the hand-over tick. Ticks 121 and 122 change no pose and build no
            // metadata; they only keep the packet sends going.
            if (playPackets) {
                // This only builds the destroy packet; clear() below sends it to the viewers.
                mainStand.createDestroyPacket();
            } else {
                // runTask moves removal of the real entity onto the server's main thread, where
                // Bukkit entity changes are made.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        mainStandReal.getStand().remove();
                    }
                }.runTask(MonthlyCrate.getInstance());
            }
            // play sound
            for (String sound : MonthlyCrate.sounds.get("Cosmic_Animation_Sounds.Giant_Chest_Appears")) {
                // The appearance sounds follow the same rules as the breaking sounds, but they
                // play once, on this tick only.
                if (sound != null && !sound.isEmpty()) {
                    SoundData soundData = new SoundData(XSound.matchXSound(sound).get(),
                        MonthlyCrate.soundsVolumes.get("Cosmic_Animation_Sounds.Giant_Chest_Appears_Volume").intValue(),
                        MonthlyCrate.soundsVolumes.get("Cosmic_Animation_Sounds.Giant_Chest_Appears_Pitch").intValue());

                    Set<Player> nearbyEntities = new HashSet<>(getNearbyEntitiesSounds());
                    if (pl != null && pl.isOnline()) {
                        nearbyEntities.add(pl);
                    }
                    nearbyEntities.forEach(player -> soundData.playTo(player, placedLocation));
                }
            }
            // play particles and effects
            sendParticlesAndEffects(mainLoc, Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "LAVA", 70);

            // spawn giant
            ItemStack stack = null;
            // The middle item name comes from the crate config. If it is null, or if Utils.getItem
            // throws, the exception is swallowed, stack stays null, and an ender chest is used
            // instead.
            String middleAnimationItem = crate.getMiddleAnimationItem();
            try {
                if (middleAnimationItem != null) {
                    stack = new ItemStack(Utils.getItem(middleAnimationItem));
                }
            } catch (Exception ignored) {
            }
            Object unusedObject = null;
            ItemStack finalEchest = stack == null ? new ItemStack(Material.ENDER_CHEST) : stack;
            // A non-zero model value is applied in one of two ways. On 1.13_R1 and later it
            // becomes the custom model data. On 1.11_R1 up to 1.13 it becomes the durability, and
            // the item is made unbreakable; for example, 5 gives durability 5. Before 1.11 nothing
            // is applied.
            if (crate.getMiddleAnimationItemCustomModelData() != 0) {
                if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)) {
                    ItemMeta itemMeta = finalEchest.getItemMeta();
                    itemMeta.setCustomModelData(crate.getMiddleAnimationItemCustomModelData());
                    finalEchest.setItemMeta(itemMeta);
                } else if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_11_R1)) {
                    finalEchest.setDurability((short) crate.getMiddleAnimationItemCustomModelData());
                    ItemMeta itemMeta = finalEchest.getItemMeta();
                    itemMeta.setUnbreakable(true);
                    finalEchest.setItemMeta(itemMeta);
                }
            }
            // The giant's spawn point is found around a centre seven blocks below mainLoc, and its
            // yaw is then turned 20 degrees further.
            Location spawnLoc = Utils.getLocationAroundCircle(mainLoc.clone().add(0, -7, 0), 4, 0 , 1, 0);
            spawnLoc.setYaw(spawnLoc.getYaw() - 20);
            // The giant is created, and its packets are built and sent, on the main thread. The
            // runnables capture spawnLoc and finalEchest, which is why both are effectively final
            // locals.
            new BukkitRunnable() {
                @Override
                public void run() {
                    zombie = handler.getEntityGiant(spawnLoc);
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            // The collision team is created once through console commands and
                            // cached in MonthlyCrate.team. If the lookup still returns null, the
                            // giant is simply not added to it.
                            if (MonthlyCrate.team == null) {
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "team add ACdontTouch");
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "team modify ACdontTouch collisionRule never");
                                MonthlyCrate.team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam("ACdontTouch");
                            }
                            // Adding the giant's unique ID to a team whose collision rule is
                            // "never" keeps the giant from colliding with anything.
                            if (MonthlyCrate.team != null) MonthlyCrate.team.addEntry(handler.getGiantUniqueID(zombie));
                        }
                    }.runTask(MonthlyCrate.getInstance());
                    // The LivingEntity view is needed both for the spawn packet and by
                    // CosmicAnimation, so it is stored in a field before the packets are built.
                    giantLivingEntity = handler.getLivingEntity(zombie);
                    giantSpawnPackets.add(handler.getSpawnPacket(giantLivingEntity));
                    giantSpawnPackets.add(handler.getPacketEntityMetadata(zombie));
                    giantSpawnPackets.add(handler.getPacketEntityEquipmentHand(zombie, finalEchest));
                    sendPacketsGiant();
                    // The next stage gets its own helper and runs as an async repeating task, with
                    // no delay and a period of one tick. Its ID is stored in the helper after
                    // scheduling so the stage can later cancel itself. The giant's spawn packets
                    // are passed along too.
                    RepeatingTaskHelper taskHelper1 = new RepeatingTaskHelper();
                    taskHelper1.setTaskID(Bukkit.getServer().getScheduler().scheduleAsyncRepeatingTask(MonthlyCrate.getInstance(), new CosmicAnimation(taskHelper1, mainLoc, crateName, pl, placedLocation.clone().add(-0.2, 0, 0.7), chunks, zombie, giantLivingEntity, crate, handler, giantSpawnPackets, placedLocation, playPackets), 0L, 1L));
                }
            }.runTask(MonthlyCrate.getInstance());
            // clear() runs at once on this thread, while the giant runnable is only queued. This
            // task is therefore cancelled and the stand removed before CosmicAnimation starts. The
            // return skips the increment and the packet send, so 123 is the last counter this task
            // handles.
            clear();
            return;
        }

        if (playPackets) {
            // The metadata packet is built on the same multiples of three that set a new head
            // pose. The counter is read before it is incremented, so it matches the branch that
            // just ran.
            if (taskHelper.getCounter() % 3 == 0) mainStand.createMetadataPacket();
        }
        // The increment comes after the branch on purpose: each tick's branch sees the counter
        // value that the previous call left behind.
        taskHelper.increment();
        if (playPackets) {
            sendPackets();
        }
    }

    /**
     * Alternates between doing work and skipping. The constructor's call sends and sets the flag;
     * run()'s first call clears it and returns. After that, stand updates reach players every
     * other tick.
     */
    public void sendPackets() {
        if (timeToSkip) {
            timeToSkip = false;
            return;
        }
        timeToSkip = true;
        // A copy-on-write list is used because the asynchronous batch tasks and the offline-player
        // task read it later from other threads, and the opener is still added to it here.
        List<Player> nearbyEntities = new CopyOnWriteArrayList<>(getNearbyEntities());
        if (pl != null && pl.isOnline()) nearbyEntities.add(pl);
        // Lightning is copied before the batches run, because lightningPackets is cleared below
        // before those asynchronous tasks execute.
        List<Object> lightning = new ArrayList<>(lightningPackets);
        // Each batch of up to 10 players becomes its own asynchronous task. For example, 25
        // viewers give three tasks of 10, 10 and 5, and each player gets the stand packets
        // followed by any queued lightning.
        processPlayersInBatches(nearbyEntities, 10, p -> {
            processPlayer(p);
            if (p != null && p.isOnline()) lightning.forEach(fire -> handler.sendPacket(p, fire));
        });
        // The stand's destroy packet, sent to players who are shown the stand but are no longer in
        // the viewer list.
        List<Object> packets = getDestroyPackets();
        Set<OfflinePlayer> toRemove = new HashSet<>();
        // toRemove is filled by the asynchronous task started here, and that task also removes
        // those players from shownToPlayers itself.
        removeOfflinePlayers(shownToPlayers, nearbyEntities, packets, toRemove);
        lightningPackets.clear();
        shownToPlayers.removeAll(toRemove);
    }

    /**
     * Sub-lists are copied so that each task holds a fixed slice of players. An empty list starts
     * no tasks. The batches run asynchronously with no fixed order between them.
     */
    private void processPlayersInBatches(List<Player> nearbyEntities, int batchSize, Consumer<Player> playerProcessor) {
        for (int i = 0; i < nearbyEntities.size(); i += batchSize) {
            int end = Math.min(i + batchSize, nearbyEntities.size());
            List<Player> batch = new ArrayList<>(nearbyEntities.subList(i, end));
            new BukkitRunnable() {
                @Override
                public void run() {
                    batch.forEach(playerProcessor);
                }
            }.runTaskAsynchronously(MonthlyCrate.getInstance());
        }
    }

    /**
     * A player not yet in shownToPlayers gets sendAllPackets with the extra true flag and is then
     * recorded, so every later call uses the plain form. Null and offline players are ignored.
     */
    private void processPlayer(Player p) {
        if (p == null || !p.isOnline()) return;
        if (shownToPlayers.contains(p)) {
            mainStand.sendAllPackets(p);
        } else {
            mainStand.sendAllPackets (p, true);
            shownToPlayers.add(p);
        }
    }

    /**
     * The task goes through shownToPlayers and picks the online players who are missing from this
     * call's viewer list, such as players who walked out of range. Each of them gets the destroy
     * packets and is dropped from the set. If such a player comes back, processPlayer treats them
     * as a first-time viewer again.
     */
    private void removeOfflinePlayers(Set<Player> shownToPlayers, List<Player> nearbyEntities,
                                      List<Object> packets, Set<OfflinePlayer> toRemove) {
        new BukkitRunnable() {
            @Override
            public void run() {
                shownToPlayers.stream()
                    .filter(p -> !nearbyEntities.contains(p) && p != null && p.isOnline())
                    .forEach(p -> {
                        packets.forEach(packet -> handler.sendPacket(p, packet));
                        toRemove.add(p);
                    });
                shownToPlayers.removeAll(toRemove);
            }
        }.runTaskAsynchronously(MonthlyCrate.getInstance());
    }

    /**
     * Called once, at tick 123, from the main-thread runnable. It sends every giant packet, in
     * list order, to the current viewers plus the opener. getNearbyEntities returns a new set, so
     * adding the opener changes nothing shared.
     */
    public void sendPacketsGiant() {
        Set<Player> nearbyEntities = getNearbyEntities();
        if (pl != null && pl.isOnline()) nearbyEntities.add(pl);
        nearbyEntities.forEach(player -> {
            if (player == null || !player.isOnline()) return;
            giantSpawnPackets.forEach(e -> handler.sendPacket(player, e));
        });
    }

    /**
     * A single-element list, so the destroy packet can be sent with the same loops as the other
     * packet lists.
     */
    public List<Object> getDestroyPackets() {
        List<Object> destroyPackets = new ArrayList<>();
        destroyPackets.add(mainStand.getDestroyPacket());
        return destroyPackets;
    }

    /**
     * Removes the stand and stops this task. In packet mode the destroy packet goes to everyone in
     * shownToPlayers, and the hologram entity is removed. In real-stand mode the entity is removed
     * on the main thread. The destroy packet is then also sent to every online player, and the
     * task is cancelled by the ID in taskHelper.
     */
    private void clear() {
        if (playPackets) mainStand.createDestroyPacket();
        if (playPackets) {
            shownToPlayers.forEach(p -> handler.sendPacket(p, mainStand.getDestroyPacket()));
        }
        if (playPackets) {
            mainStand.removeEntity();
        } else {
            if (mainStandReal != null && mainStandReal.getStand() != null) {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        mainStandReal.getStand().remove();
                        mainStandReal.clear();
                    }
                }.runTask(MonthlyCrate.getInstance());
            }
        }
        // Sending to every online player as well covers viewers who were never recorded in
        // shownToPlayers.
        getDestroyPackets().forEach(packet -> Bukkit.getOnlinePlayers().forEach(player -> handler.sendPacket(player, packet)));
        if (taskHelper != null) {
            Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
        }
    }

    /**
     * Returns a new, modifiable set each call, and callers add the opener to it. In the individual
     * modes it is empty, so only the opener sees anything. Otherwise a player must be in the same
     * world and inside howFarShown, and must also be outside the proximity radius unless the mode
     * is "All". With 1024 and 25, a player 10 blocks away (100) is included; one 3 blocks away (9)
     * is included only in "All".
     */
    public Set<Player> getNearbyEntities() {
        if (individual) return new HashSet<>();
        Set<Player> nearbyPlayers = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players in other worlds are skipped before distanceSquared is called, since Bukkit
            // throws when the two locations are in different worlds.
            if (p.getLocation().getWorld() != placedLocation.getWorld())
                continue;
            double distance = placedLocation.distanceSquared(p.getLocation());
            if (distance < howFarShown) {
                if (distance > proximityDistance || all)
                    nearbyPlayers.add(p);
            }
        }
        return nearbyPlayers;
    }

    /**
     * Shows either an Effect or a Particle at the location to the viewers plus the opener; effect
     * wins whenever it is non-null. Names are resolved with valueOf, which throws for a name the
     * running server does not know. radius is passed as the effect's data value, or as the
     * particle count.
     */
    public void sendParticlesAndEffects(Location location, String effect, String particle, int radius) {
        Set<Player> nearbyEntities = getNearbyEntities();
        if (pl != null && pl.isOnline()) nearbyEntities.add(pl);

        nearbyEntities.forEach(player -> {
            if (player == null || !player.isOnline()) return;

            if (effect != null) {
                player.playEffect(location, Effect.valueOf(effect), radius);
            } else {
                player.spawnParticle(Particle.valueOf(particle), location, radius);
            }
        });
    }

    /**
     * Listeners for the sounds. The result is empty in the individual modes, and the "All" and
     * proximity rules do not apply here. The raw distanceSquared is compared with
     * soundHearingDistance squared.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        if (individual) return new HashSet<>();
        Set<Player> nearbyPlayers = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getLocation().getWorld() != placedLocation.getWorld())
                continue;
            // The same world check as in getNearbyEntities guards distanceSquared, which throws
            // across worlds.
            double distance = placedLocation.distanceSquared(p.getLocation());
            // The range is cast to double before squaring. With the default of 8 the limit is 64,
            // so a player 7 blocks away (49) hears the sound and one 9 blocks away (81) does not.
            if (distance < (double) soundHearingDistance * soundHearingDistance) {
                nearbyPlayers.add(p);
            }
        }
        return nearbyPlayers;
    }

}

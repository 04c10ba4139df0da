/*
 * Runs a crate-opening animation that exists only as packets. A helmet-wearing hologram shakes
 * harder and harder, lightning strikes, and then it vanishes in smoke. Item entities for the
 * rolled rewards then pop out above the block. The constructor builds the hologram, sends it once
 * and collects the rewards the opener may not win. run() is driven by the counter in the shared
 * RepeatingTaskHelper. Each tick it applies that tick's step and calls sendPackets(), which shows
 * the hologram to players in range and removes it for players who leave. At counter 90,
 * clearRunnable() hands the rewards to the give-out queue, restores the block and shared crate
 * state, and cancels the task.
 */
package me.PM2.AdvancedCrates.animations.breakout;

import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.ItemsAdderEntity;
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
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;

public class BreakoutAnimation extends BukkitRunnable {

    /**
     * Holds the tick counter, the scheduled task ID, the opening ID and the set of players who
     * currently see the packets; run() reads and advances its counter every tick.
     */
    final RepeatingTaskHelper taskHelper;
    Player pl;
    PacketHologram mainStand;
    Location placedLocation;
    String crateName;
    /**
     * Listeners tied to this opening; clearRunnable() unregisters every one of them when the
     * animation ends.
     */
    Set<Listener> chunks;
    Location mainLoc;
    Crate crate;
    final INMSHandler handler = NameTagAPI.getNMSHandler();
    Location spawnLocation;

    /**
     * Lightning packets queued by run(); sendPackets() sends them once to each current viewer and
     * then clears the list, so each strike is seen only on the tick it was queued.
     */
    List<Object> lightningPackets = new ArrayList<>();
    /**
     * Shared with taskHelper; sendPackets() adds newcomers and drops players who moved out of
     * range, and other code sends destroy packets to whoever is in it.
     */
    Set<Player> shownToPlayers;
    /**
     * howFarShown and proximityDistance are stored squared so they can be compared with
     * Location.distanceSquared without a square root; the hearing distance falls back to 8 when
     * not configured.
     */
    int howFarShown, proximityDistance, soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);
    /**
     * individual limits every packet, particle and sound to the opener; all also shows them to
     * players inside the proximity radius, who are otherwise left out.
     */
    boolean individual, all;

    /**
     * Item entities for the rolled rewards, with the spawn packets (spawn, metadata, velocity for
     * each item) and the destroy packets built for them at counter 62.
     */
    List<Object> entityItems = new ArrayList<>(), droppedItemsSpawnPackets = new ArrayList<>(), droppedItemsDestroyPackets = new ArrayList<>();
    /**
     * When true, each reward rolled from the low pool is excluded from later rolls of the same
     * opening.
     */
    boolean rewardsDontRepeat = false;
    List<Reward> excludeRewards = new ArrayList<>(), guaranteedRewards = new ArrayList<>();
    /**
     * One-shot flags read by sendPackets(): spawnItems is reset right after the item spawn packets
     * go out, and despawnItems, set by clearRunnable(), makes the next send remove the items for
     * current viewers.
     */
    boolean spawnItems = false, despawnItems = false;
    List<Reward> rewards = new ArrayList<>();
    private String uniqueOpeningID;
    private HashMap<List<String>, List<Reward>> blacklistedPermissions;
    /**
     * Rewards excluded for the opener because of a matching blacklisted permission; they are
     * excluded on every low-pool roll, whatever the no-repeat setting.
     */
    final List<Reward> removeItems = new ArrayList<>();
    /**
     * Every player who was ever in shownToPlayers during this animation, since sendPackets() adds
     * them before it removes those out of range.
     */
    private Set<Player> shownToPlayersAll = new HashSet<>();

    public BreakoutAnimation(RepeatingTaskHelper taskHelper, Player p, Location placedLocation, Set<Listener> chunks, Crate crate) {
        this.taskHelper = taskHelper;
        this.pl = p;
        uniqueOpeningID = taskHelper.getUniqueOpeningID();
        shownToPlayers = taskHelper.getShownToPlayers();
        this.placedLocation = placedLocation;
        this.crateName = crate.getName();
        this.chunks = chunks;
        this.crate = crate;

        rewardsDontRepeat = crate.getRewardsDontRepeat();
        guaranteedRewards.addAll(crate.getGuaranteedRewards());

        // The "Opener" visibility option counts as individual, so only the opener receives
        // packets.
        individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        all = crate.getVisibilityOption().equalsIgnoreCase("All");
        howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        proximityDistance = crate.getProximity() * crate.getProximity();

        mainLoc = new Location(this.placedLocation.getWorld(), this.placedLocation.getX() + 0.5, this.placedLocation.getY(), this.placedLocation.getZ() + 0.5);

        // The hologram sits 1.35 blocks below the block centre, at the same point where lightning
        // strikes.
        spawnLocation = this.placedLocation.clone().add(0.5, -1.35, 0.5);
        // Turning the opener's yaw by 180 degrees makes the hologram face back toward the opener.
        spawnLocation.setYaw(p.getLocation().getYaw() - 180);
        mainStand = new PacketHologram("", spawnLocation, spawnLocation.getY(), handler);
        mainStand.createEquipmentPacketHelmet(crate.getCrateItem().getItem());

        // Initial send, so the hologram is visible before the first tick runs.
        sendPackets();

        blacklistedPermissions = new HashMap<>(crate.getBlacklistedPermissions());
        // A permission group matches when the opener holds any one permission in its list. The
        // inner break stops after the first hit, so one group's rewards are added only once. For
        // example, with the group [vip, mvp] and an opener who has both, its rewards are added
        // once.
        for (List<String> perms : blacklistedPermissions.keySet()) {
            for (String perm : perms) {
                if (p.hasPermission(perm)) {
                    removeItems.addAll(blacklistedPermissions.get(perms));
                    break;
                }
            }
        }

        // Stop the repeating task if it is still running after the delay
        new BukkitRunnable() {
            @Override
            public void run() {
                // Safety cutoff of 4200 ticks (210 seconds at 20 ticks per second), far past
                // counter 90 where clearRunnable() normally cancels the task itself.
                if (taskHelper != null) {
                    Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
                }
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 4200L);
    }

    @Override
    public void run() {
        // The breaking sounds repeat on every tick up to counter 120. Each configured sound goes
        // to players within hearing distance and to the opener, unless visibility is individual.
        if (taskHelper.getCounter() <= 120) {
            for (String s : (MonthlyCrate.sounds.containsKey("Breakout_Animation_Sounds.While_Breaking") ? MonthlyCrate.sounds.get("Breakout_Animation_Sounds.While_Breaking") : new ArrayList<String>())) {
                if (s != null && !s.isEmpty()) {
                    SoundData sd = new SoundData(XSound.matchXSound(s).get(), MonthlyCrate.soundsVolumes.get("Breakout_Animation_Sounds.While_Breaking_Volume"), MonthlyCrate.soundsVolumes.get("Breakout_Animation_Sounds.While_Breaking_Pitch"));
                    // Putting the players into a set means the opener hears each sound once, even
                    // when also in hearing range.
                    Set<Player> p = new HashSet<>(getNearbyEntitiesSounds());
                    if (pl != null && pl.isOnline())
                        p.add(pl);
                    p.forEach(pl -> sd.playTo(pl, placedLocation));
                }
            }
        }
        // On two ticks out of every three, a new random head pose is drawn, and its range widens
        // in stages. Up to counter 19 it is ±1 with no yaw. From 21 to 39 it is ±3. From 40 to 60
        // it is ±7 with ±1.5 yaw, so the crate looks as if it shakes harder over time.
        if (taskHelper.getCounter() == 1) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 3) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 4) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 6) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 7) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 9) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 10) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 12) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 13) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 15) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 16) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 17) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (taskHelper.getCounter() == 19) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
            // First lightning strike; others follow at counters 40 and 60, each queued for the
            // next sendPackets() call.
            lightningPackets.add(handler.getLightningPacket(spawnLocation));
        } else if (taskHelper.getCounter() == 21) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 22) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 24) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 25) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 27) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 28) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 30) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 31) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 33) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 34) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 36) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 37) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 39) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0.0f, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (taskHelper.getCounter() == 40) {
            lightningPackets.add(handler.getLightningPacket(spawnLocation));
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 42) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 43) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 45) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 46) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 48) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 49) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 51) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 52) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 54) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 55) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 57) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 58) {
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 60) {
            lightningPackets.add(handler.getLightningPacket(spawnLocation));
            handler.setHeadPose(mainStand.getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (taskHelper.getCounter() == 62) {
            // Counter 62 ends the shaking: the hologram gets its destroy packet, and a main-thread
            // task rolls the rewards and prepares their item entities.
            mainStand.createDestroyPacket();
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Old versions play the SMOKE Effect and newer ones spawn the SMOKE_NORMAL
                    // particle; the names must match the enum constants because valueOf is used.
                    sendParticlesAndEffects(mainStand.getLocation().add(0, 1, 0), Utils.isVersionOld() ? "SMOKE" : null, Utils.isVersionOld() ? null : "SMOKE_NORMAL", 20);

                    mainStand.createDestroyPacket();
                    // The destroy packet goes to everyone who currently sees the hologram; the
                    // hologram entity is then removed.
                    shownToPlayers.forEach(player -> handler.sendPacket(player, mainStand.getDestroyPacket()));
                    mainStand.removeEntity();

                    for (int i = 0; i < crate.getSize(); i++) {
                        // When no-repeat is on but the low pool has no more rewards than the crate
                        // size, exclusion stops once i reaches the pool size. For example, with 3 low
                        // rewards and size 5, exclusion stops at i = 3.
                        if (rewardsDontRepeat && crate.getLowRewards().size() <= crate.getSize() && i >= crate.getLowRewards().size()) {
                            rewardsDontRepeat = false;
                        }
                        Reward r;
                        // Guaranteed rewards are used up first, each picked at random and removed.
                        // Only once none remain are rewards rolled from the low pool.
                        if (!guaranteedRewards.isEmpty()) {
                            r = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                            guaranteedRewards.remove(r);
                        } else {
                            // The exclusion list is rebuilt for each roll from the blacklisted
                            // rewards, plus, while no-repeat is active, every reward rolled so
                            // far.
                            List<Reward> exclude = new ArrayList<Reward>(removeItems);
                            if (rewardsDontRepeat)
                                exclude.addAll(excludeRewards);
                            r = crate.getRandomRewardLow(exclude);
                        }
                        rewards.add(r);
                        // Guaranteed picks are also recorded here, so with no-repeat on they are
                        // not rolled again from the low pool.
                        if (rewardsDontRepeat)
                            excludeRewards.add(r);
                    }

                    for (Reward reward : rewards) {
                        // Each reward item appears one block above the block centre; its spawn,
                        // metadata and velocity packets are kept in order so the item spawns and
                        // then moves.
                        Object p = handler.getEntityItem(placedLocation.clone().add(0.5, 1, 0.5), reward.getReward(), false, true);
                        entityItems.add(p);
                        droppedItemsSpawnPackets.add(handler.getItemSpawnPacket(p));
                        droppedItemsSpawnPackets.add(handler.getItemMetaDataPacket(p));
                        droppedItemsSpawnPackets.add(handler.getItemVelocityPacket(p));
                        droppedItemsDestroyPackets.add(handler.getItemDestroyPacket(p));
                    }

                    // The next sendPackets() call, on the following tick, sends the item spawn
                    // packets once to the viewers it finds.
                    spawnItems = true;
                }
            }.runTask(MonthlyCrate.getInstance());
        } else if (taskHelper.getCounter() == 90)
            clearRunnable();

        // This still runs on the tick that calls clearRunnable(). Cancelling only stops later
        // ticks, so the sendPackets() below is the one that sends the item destroy packets.
        mainStand.createMetadataPacket();
        taskHelper.increment();
        sendPackets();
    }

    /**
     * Works out who should see the animation this tick. New viewers get the full spawn packets,
     * existing ones get updates, and players no longer in range get destroy packets and are
     * dropped from shownToPlayers.
     */
    public void sendPackets() {
        Set<Player> playersOnLocation = getNearbyEntities();
        // The opener always receives the packets while online, even under individual visibility,
        // where getNearbyEntities() returns an empty set.
        if (pl != null && pl.isOnline()) {
            playersOnLocation.add(pl);
        }
        playersOnLocation.forEach(player -> {
            if (player != null && player.isOnline()) {
                // Existing viewers only get updates; items are removed for them once despawnItems
                // is set.
                if (shownToPlayers.contains(player)) {
                    mainStand.sendAllPackets(player);
                    if (despawnItems)
                        droppedItemsDestroyPackets.forEach(pa -> handler.sendPacket(player, pa));
                } else {
                    // A newcomer gets the full packet set, with the flag set, and is recorded as
                    // shown.
                    mainStand.sendAllPackets(player, true);
                    shownToPlayers.add(player);
                }
                // Only players in range on this tick get the reward items, so someone arriving
                // later does not see them.
                if (spawnItems)
                    droppedItemsSpawnPackets.forEach(pa -> handler.sendPacket(player, pa));
                lightningPackets.forEach(pa -> handler.sendPacket(player, pa));
            }
        });
        // Players who still see the hologram but fell out of range get its destroy packet and are
        // removed after the loop, so the set is not changed while it is being iterated.
        List<Object> l = getDestroyPackets();
        ArrayList<Player> removeIndividual = new ArrayList<>();
        shownToPlayers.forEach(player -> {
            if (player != null && player.isOnline()) {
                Player p = player;
                if (!playersOnLocation.contains(p)) {
                    l.forEach(pl -> handler.sendPacket(p, pl));
                    removeIndividual.add(player);
                }
            }
        });
        // Cleared so the item spawn packets are sent only on a single tick.
        if (spawnItems)
            spawnItems = false;
        lightningPackets.clear();
        shownToPlayersAll.addAll(shownToPlayers);
        shownToPlayers.removeAll(removeIndividual);
    }

    /**
     * Returns a new list holding the hologram destroy packet, so each caller can add it to shared
     * collections without sharing one list.
     */
    public List<Object> getDestroyPackets() {
        List<Object> l = new ArrayList<>();
        l.add(mainStand.getDestroyPacket());
        return l;
    }

    /**
     * Ends the opening. It queues the hologram removal for the opener and schedules the reward
     * hand-out. It also clears this opening from the shared plugin and crate state, plays the
     * disappear sounds, restores the block for viewers and cancels the task.
     */
    public void clearRunnable() {
        // The destroy packets are appended to the opener's list in the crate's per-player map, or
        // a new list is put in for the opener.
        if (crate.getDeletePacketForPlayer().containsKey(pl))
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        else crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());

        // The rewards are queued for giving under this opening's ID, and the final messages are
        // sent on the main thread on a later tick, not inside this call.
        new BukkitRunnable() {
            @Override
            public void run() {
                crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, pl, rewards, System.currentTimeMillis(), crate));
                Utils.sendFinalMessages(crate, rewards, pl);
            }
        }.runTask(MonthlyCrate.getInstance());

        if (MonthlyCrate.PlayersOpeningCrate.contains(pl))
            MonthlyCrate.PlayersOpeningCrate.remove(pl);
        // Every listener registered for this opening is removed from all events.
        chunks.forEach(HandlerList::unregisterAll);
        MonthlyCrate.CratesLocationsWithoutPackets.remove(placedLocation);
        for (String s : (MonthlyCrate.sounds.containsKey("Breakout_Animation_Sounds.On_Crate_Disappear") ? MonthlyCrate.sounds.get("Breakout_Animation_Sounds.On_Crate_Disappear") : new ArrayList<String>())) {
            if (s != null && !s.isEmpty()) {
                SoundData sd = new SoundData(XSound.matchXSound(s).get(), MonthlyCrate.soundsVolumes.get("Breakout_Animation_Sounds.On_Crate_Disappear_Volume"), MonthlyCrate.soundsVolumes.get("Breakout_Animation_Sounds.On_Crate_Disappear_Pitch"));
                Set<Player> p = new HashSet<>(getNearbyEntitiesSounds());
                if (pl != null && pl.isOnline())
                    p.add(pl);
                p.forEach(pl -> sd.playTo(pl, placedLocation));
            }
        }
        // If the opener had hidden the public hologram at this crate, the location is marked to be
        // shown again for them.
        if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId()) && crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(placedLocation)) {
            if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId()))
                crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(placedLocation);
            else
                crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet<Location>(Arrays.asList(placedLocation)));
        }
        // Everyone who still sees the animation gets the same hologram unhide and block restore as
        // the opener.
        shownToPlayers.forEach(pl -> unhidePublicHolograms(pl));
        // The real block is restored for the opener. A player head gets its texture packet (the
        // legacy material name is used before 1.13). An ItemsAdder entity gets its show packet. Any
        // other block gets a plain block change.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? (placedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) : placedLocation.getBlock().getType() == Material.valueOf("SKULL"))
            handler.sendPlayerHeadTexturePacket(pl, placedLocation);
        else if (!crate.getItemsAdderEntityMap().containsKey(placedLocation.getBlock().getLocation().toString()))
            pl.sendBlockChange(placedLocation, placedLocation.getBlock().getType(), placedLocation.getBlock().getData());
        else crate.getItemsAdderEntityMap().get(placedLocation.getBlock().getLocation().toString()).sendShowPacket(pl);
        // Global count of openings in progress; decremented once for this opening.
        MonthlyCrate.GlobalCratesOpening--;
        // NPC and MOB display types need their placeholder placed again at the crate location.
        if (!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC") || crate.getDisplayType().equalsIgnoreCase("MOB")))
            crate.getDynamicCratePlaceholder().place(placedLocation);
        // The opener's placed-crate count drops by one but never goes below zero; a missing entry
        // is left untouched.
        if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) != 0)
            MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
        // Crate locations are stored with an offset of (-0.2, 0, 0.7) from the block. An exact
        // remove is tried first. If it finds nothing, the first entry in the same world, matched
        // by name, that lies closer than 0.01 is removed, which covers small floating-point
        // differences.
        Location m = placedLocation.clone().add(-0.2, 0, 0.7);
        if (!MonthlyCrate.CratesLocations.remove(m)) {
            for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(m.getWorld().getName()) && MonthlyCrate.CratesLocations.get(i).distance(m) < 0.01) {
                    MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                    break;
                }
            }
        }
        // Marks the opener as no longer opening at this location; the crate is closed only when
        // rerolls are off.
        PlayerData pd = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
        pd.setOpeningCrate(false, placedLocation);
        if (!crate.isRerollEnabled())
            pd.closeCrate();
        // The destroy packets are appended once more to the opener's list in the per-player map.
        if (crate.getDeletePacketForPlayer().containsKey(pl))
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        else crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        // Makes the next sendPackets() call remove the reward items for current viewers.
        despawnItems = true;
        if (taskHelper != null)
            Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
    }

    /**
     * Runs the end-of-animation restore for one player. If they hid the public hologram at this
     * crate, it is marked to be shown again. The real block is then restored for that player: a
     * texture packet for a player head (the legacy SKULL name before 1.13), a show packet for an
     * ItemsAdder entity keyed by the block location string, or a plain block change for anything
     * else.
     */
    public void unhidePublicHolograms(Player pl) {
        if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId()) && crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(placedLocation)) {
            // The location is added to an existing set. If the player has no set yet, a new
            // single-entry set is put in.
            if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId()))
                crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(placedLocation);
            else
                crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet<Location>(Arrays.asList(placedLocation)));
        }
        // Block restore packets go to the player passed in.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? (placedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) : placedLocation.getBlock().getType() == Material.valueOf("SKULL"))
            handler.sendPlayerHeadTexturePacket(pl, placedLocation);
        else if(!crate.getItemsAdderEntityMap().containsKey(placedLocation.getBlock().getLocation().toString()))
            pl.sendBlockChange(placedLocation, placedLocation.getBlock().getType(), placedLocation.getBlock().getData());
        else crate.getItemsAdderEntityMap().get(placedLocation.getBlock().getLocation().toString()).sendShowPacket(pl);
    }

    /**
     * Picks who may see the animation besides the opener. The result is a fresh mutable set that
     * callers add the opener to.
     */
    public Set<Player> getNearbyEntities() {
        if (individual)
            return new HashSet<>();
        Set<Player> players = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()){
            // Worlds are compared by reference; players in other worlds are skipped before any
            // distance is worked out.
            if(p.getLocation().getWorld() != placedLocation.getWorld()){
                continue;
            }
            double distance = placedLocation.distanceSquared(p.getLocation());
            // A player must be inside the packet range and, unless all is set, outside the
            // proximity radius. For example, with a packet range of 48 (2304 squared) and a
            // proximity of 5 (25), a player 3 blocks away (9) is left out, and one 10 blocks away
            // (100) is included.
            if (distance < howFarShown && (distance > proximityDistance || all))
                players.add(p);
        }
        return players;
    }

    /**
     * Shows one visual to the same players who get the packets. A non-null effect name plays as an
     * Effect, otherwise the particle name spawns that particle.
     */
    public void sendParticlesAndEffects(Location location, String effect, String particle, int amount){
        Set<Player> playersOnLocation = getNearbyEntities();
        if (pl != null && pl.isOnline()) {
            playersOnLocation.add(pl);
        }
        playersOnLocation.forEach(player -> {
            if (player != null && player.isOnline()) {
                if(effect != null)
                    player.playEffect(location, Effect.valueOf(effect), amount);
                else player.spawnParticle(Particle.valueOf(particle), location, amount);
            }
        });
    }

    /**
     * Chooses the players who hear the animation sounds. Only the hearing distance counts here,
     * not the packet range or the proximity radius. With the default of 8, players within a
     * squared distance of 64 in the same world are included.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        if (individual)
            return new HashSet<>();
        Set<Player> players = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() != placedLocation.getWorld()) {
                continue;
            }
            double distance = placedLocation.distanceSquared(player.getLocation());
            // The squared distance is compared with soundHearingDistance squared.
            if (distance < (double) soundHearingDistance * soundHearingDistance)
                players.add(player);
        }
        return players;
    }
}

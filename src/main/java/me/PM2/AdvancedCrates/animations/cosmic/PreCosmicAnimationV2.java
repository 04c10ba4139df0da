/*
 * Plays the opening phase of a crate opening. A stand that exists only as packets wears the crate
 * item and shakes with random head poses that grow wider over time. A breaking sound repeats while
 * it shakes, and lightning packets are queued at three points. Then the stand is removed and a
 * giant entity holding a configured item is spawned through packets. Time is counted in ticks of a
 * one-tick asynchronous timer, and each milestone tick is divided by the crate's cosmic animation
 * speed. Once the giant is spawned, run stops this phase, passes later ticks to a
 * CosmicAnimationV2 built from this object, and cancels the timer when that animation ends.
 */
package me.PM2.AdvancedCrates.animations.cosmic;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Is both the timer task and the packet owner for the animation. The follow-up animation receives
 * this object and works with its stand, giant and packet lists.
 */
public class PreCosmicAnimationV2 extends AnimationHandler {

    /**
     * Placed at the block centre (+0.5 on x and z), 1.35 below the target, with yaw turned 180
     * degrees from the player so the stand faces back toward them. Lightning packets are also
     * created here.
     */
    private Location spawnLocation;
    /**
     * Ticks elapsed in this phase. It is compared with milestone ticks and increases only at the
     * end of executeTask, except on the giant tick.
     */
    private int counter = 0;
    /**
     * Set to false by clear(), after which run() stops calling executeTask.
     */
    private boolean run = true;
    /**
     * Stays null until the giant tick creates it. From then on run() drives it each tick and uses
     * its state to decide when to cancel.
     */
    private CosmicAnimationV2 cosmicAnimationV2;

    /**
     * Copies the crate's settings into the handler, builds the stand, starts the timer and sends
     * the first packets. The two distance settings are stored squared.
     */
    public PreCosmicAnimationV2(RepeatingTaskHelper taskHelper, Player player, Location startingLocation, Crate crate, INMSHandler handler) {
        super(crate, handler, player, taskHelper);

        this.setTargetLocation(startingLocation);
        this.setCrateName(crate.getName());
        // "Individual" and "Opener" both set individual, case-insensitively, and "All" sets all.
        // Any other value leaves both false.
        this.setIndividual(crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener"));
        this.setAll(crate.getVisibilityOption().equalsIgnoreCase("All"));
        this.setHowFarShown(MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets);
        this.setProximityDistance(crate.getProximity() * crate.getProximity());
        this.setPrizeSize(crate.getSize());
        this.getBlacklistedPermissions().putAll(crate.getBlacklistedPermissions());
        this.getBlacklistedPermissionsHigh().putAll(crate.getBlacklistedPermissionsHigh());
        this.setRewardsDontRepeat(crate.getRewardsDontRepeat());

        // Cloned, so the offset does not move the stored target location.
        spawnLocation = this.getTargetLocation().clone().add(0.5, -1.35, 0.5);
        spawnLocation.setYaw(player.getLocation().getYaw() - 180);

        // Offset (-0.2, 0, 0.7) from the target, found by cloning so the target stays unchanged.
        setRemoveLoc(getTargetLocation().clone().add(-0.2, 0, 0.7));
        // The stand has an empty name, and its Y is given separately from the spawn location. The
        // helmet packet puts the crate's item on its head.
        setMainStand(new PacketHologram("", spawnLocation, spawnLocation.getY(), handler));
        getMainStand().createEquipmentPacketHelmet(crate.getCrateItem().getItem());

        getGuaranteedRewards().addAll(crate.getGuaranteedRewards());

        // Starts at once with a one-tick period, off the main thread. The task id is passed to the
        // helper right after scheduling.
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 1);
        getTaskHelper().setTaskID(super.getTaskId());

        // Also sends once from the constructor, without waiting for the first timer tick.
        sendPackets();
    }

    @Override
    public void run() {
        // Before the handoff this advances the shaking phase. After clear() it is skipped and only
        // the block below does work.
        if (run) {
            this.executeTask();
        }

        // On every tick after the giant spawns, the next animation's tasks run while it reports
        // isRun. The timer is cancelled once it stops or reports isTimeToClear.
        if (cosmicAnimationV2 != null) {
            if (cosmicAnimationV2.isRun()) {
                cosmicAnimationV2.executeTasks();
            } else cancel();

            if (cosmicAnimationV2.isTimeToClear()) cancel();
        }

        // Runs every tick, in this order, even on a tick that just called cancel.
        sendPackets();
        clearPackets();
    }

    /**
     * Milestones are (int)(n / speed) for n = 3, 6, ..., 123, and the cast truncates. At speed 1
     * the stand shakes on ticks 3 to 120 and the giant appears on tick 123. At speed 2 the first
     * milestones are 1, 3, 4, 6 and the giant appears on tick 61. Because this is an else-if
     * chain, when two milestones truncate to the same tick, only the earlier branch runs.
     */
    public void executeTask() {
        // The sound plays on every tick up to 2*60/speed, which is through tick 120 at speed 1 and
        // through tick 60 at speed 2. Up to that point it overlaps all the shaking milestones.
        if (counter <= ((int) (2 * 60 * 1D / getCrate().getCosmicAnimationSpeed()))) {
            AnimationSound.COSMIC_BREAKING.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
        }
        // On the first milestone the pose is set twice with fresh random values, so only the
        // second pair is kept.
        if (counter == ((int) (3.0 / getCrate().getCosmicAnimationSpeed()))) {
            // Through milestone 39, x and z are random in [-1, 1) and y stays 0. From 42 to 78 the
            // range grows to [-3, 3). From 81 to 120, x and z are in [-7, 7) and y is in [-1.5,
            // 1.5).
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (6.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (9.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (12.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (15.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (18.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (21.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (24.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (27.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (30.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (33.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (36.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
        } else if (counter == ((int) (39.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1, 1), 0, (float) ThreadLocalRandom.current().nextDouble(-1, 1));
            // Lightning is queued at milestones 39, 81 and 120, which are ticks 39, 81 and 120 at
            // speed 1. This is the same point where the pose range widens.
            getLightningPackets().add(getHandler().getLightningPacket(spawnLocation));
        } else if (counter == ((int) (42.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (45.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (48.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (51.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (54.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (57.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (60.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (63.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (66.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (69.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (72.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (75.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (78.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3, 3), 0, (float) ThreadLocalRandom.current().nextDouble(-3, 3));
        } else if (counter == ((int) (81.0 / getCrate().getCosmicAnimationSpeed()))) {
            getLightningPackets().add(getHandler().getLightningPacket(spawnLocation));
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (84.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (87.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (90.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (93.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (96.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (99.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (102.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (105.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (108.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (111.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (114.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (117.0 / getCrate().getCosmicAnimationSpeed()))) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (120.0 / getCrate().getCosmicAnimationSpeed()))) {
            getLightningPackets().add(getHandler().getLightningPacket(spawnLocation));
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7, 7), (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7, 7));
        } else if (counter == ((int) (123.0 / getCrate().getCosmicAnimationSpeed()))) {
            // Giant tick: removes the stand, plays the appear sound and effects, builds the giant
            // and its held item, then hands control to CosmicAnimationV2.
            getMainStand().createDestroyPacket();
            AnimationSound.COSMIC_GIANT_APPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
            // On old server versions EXPLOSION_HUGE goes in the first effect slot. On newer
            // versions LAVA goes in the second. The count is 70 in both cases.
            sendParticlesAndEffects(getTargetLocation(), Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "LAVA", 70);

            // Stays null when no item is configured or when the lookup or ItemStack construction
            // throws. Any exception is swallowed.
            ItemStack middleItemStack = null;
            String middleAnimationItem = getCrate().getMiddleAnimationItem();
            try {
                if (middleAnimationItem != null) {
                    middleItemStack = new ItemStack(Utils.getItem(middleAnimationItem));
                }
            } catch (Exception ignored) {
            }

            // Falls back to an ender chest, so a stack is always held from here on.
            ItemStack middleStack = middleItemStack == null ? new ItemStack(Material.ENDER_CHEST) : middleItemStack;

            // A value of 0 means no model data is applied. On 1.13 and later the value goes into
            // custom model data. On 1.11 and 1.12 it is stored as durability and the item is made
            // unbreakable. Older versions get neither.
            if (getCrate().getMiddleAnimationItemCustomModelData() != 0) {
                if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)) {
                    ItemMeta itemMeta = middleStack.getItemMeta();
                    itemMeta.setCustomModelData(getCrate().getMiddleAnimationItemCustomModelData());
                    middleStack.setItemMeta(itemMeta);
                } else if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_11_R1)){
                    middleStack.setDurability((short) getCrate().getMiddleAnimationItemCustomModelData());
                    ItemMeta itemMeta = middleStack.getItemMeta();
                    itemMeta.setUnbreakable(true);
                    middleStack.setItemMeta(itemMeta);
                }
            }

            // Gets a point 4 blocks out on a circle around a centre 7 blocks below the target. The
            // yaw is then turned back by 20 degrees.
            Location locationAroundCircle = Utils.getLocationAroundCircle(getTargetLocation().clone().add(0, -7, 0), 4.0, 0, 1, 0);
            locationAroundCircle.setYaw(locationAroundCircle.getYaw() - 20);

            ItemStack giantHandItem = middleStack;
            // The giant created here is the entity that the team entry and all the spawn packets
            // below refer to.
            setZombie(getHandler().getEntityGiant(locationAroundCircle));

            // Team with collisions disabled so the giant can't be pushed around
            new BukkitRunnable() {
                // Runs on the main thread through runTask, because console commands and scoreboard
                // access belong on the server thread. The team is created once and cached in
                // MonthlyCrate.team for later openings. If the lookup still returns null, the
                // giant is not added to it.
                @Override
                public void run() {
                    if (MonthlyCrate.team == null) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "team add ACdontTouch");
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "team modify ACdontTouch collisionRule never");
                        MonthlyCrate.team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam("ACdontTouch");
                    }
                    if (MonthlyCrate.team != null) {
                        MonthlyCrate.team.addEntry(getHandler().getGiantUniqueID(getZombie()));
                    }
                }
            }.runTask(MonthlyCrate.getInstance());

            // The spawn packet comes first, then metadata, then the hand item. Metadata and
            // equipment refer to an entity that clients must already have spawned.
            setGiantLivingEntity(getHandler().getLivingEntity(getZombie()));
            getGiantSpawnPackets().addAll(Arrays.asList(
                    getHandler().getSpawnPacket(getGiantLivingEntity()),
                    getHandler().getPacketEntityMetadata(getZombie()),
                    getHandler().getPacketEntityEquipmentHand(getZombie(), giantHandItem)
            ));

            // clear() must run before the giant packets are queued. It stops this phase and sends
            // the stand's destroy packets to every online player, whatever the visibility setting.
            this.clear();
            getPackets().addAll(getGiantSpawnPackets());
            // Sent immediately instead of waiting for the end-of-tick send in run().
            sendPackets();

            // The new animation takes over on the next tick through run(). Returning here skips
            // the counter increment and the metadata refresh.
            cosmicAnimationV2 = new CosmicAnimationV2(this);
            return;
        }

        // Refreshes the stand's metadata on ticks divisible by 3, including tick 0. These ticks
        // line up with milestones only at speed 1.
        if (counter % 3 == 0) {
            getMainStand().createMetadataPacket();
        }

        // Runs on every non-giant tick, so ticks with no milestone still advance toward the next
        // one.
        counter++;
    }

    /**
     * Used once, on the giant tick. Setting run to false first stops executeTask from running
     * again. The stand is then destroyed and removed, and every queued destroy packet goes to
     * every online player.
     */
    private void clear() {
        run = false;
        getMainStand().createDestroyPacket();
        getMainStand().removeEntity();
        getDestroyPackets().forEach(o -> Bukkit.getOnlinePlayers().forEach(player -> getHandler().sendPacket(player, o)));
    }

}

/*
 * A packet-driven crate-opening animation: it shows a fake hologram entity wearing the crate item
 * over the crate block, shakes it with random head poses that grow stronger and adds lightning,
 * then destroys it and spawns packet-only item entities for the rewards. The constructor builds
 * the hologram, queues its spawn packets and schedules run every 2 server ticks. run picks its
 * action by the inherited counter, and on every call it queues a metadata packet, advances the
 * counter, sends the queued packets and clears them. At counter 115, clearRunnable resets the
 * static opening state in MonthlyCrate, the crate's per-player maps and the player's data,
 * restores the block view and cancels the task by its stored id.
 */
package me.PM2.AdvancedCrates.animations.breakout;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.ItemsAdderEntity;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A single instance owns one opening by one player at one location; all of its state lives in
 * inherited fields and in the two fields below.
 */
public class BreakoutAnimationV2 extends AnimationHandler {

    /**
     * Set to the opener's yaw minus 180 degrees, so the crate item faces back toward the player;
     * for example, a player yaw of 30 gives -150. Every head pose keeps this as its middle angle.
     */
    private final float baseHeadYaw;

    /**
     * The target location must be set first, because the spawn location, the hologram and
     * clearRunnable all derive from it.
     */
    public BreakoutAnimationV2(RepeatingTaskHelper taskHelper, Player player, Location location, Crate crate, INMSHandler handler, List<Reward> rewards) {
        super(crate, handler, player, taskHelper);
        setTargetLocation(location);

        // The +0.5 on x and z centres the hologram on the block; this list entry must exist before
        // the yaw is set on it and the hologram is built from it below.
        getSpawnLocations().add(getTargetLocation().clone().add(.5, -1.35, .5));
        this.baseHeadYaw = getPlayer().getLocation().getYaw() - 180f;
        getSpawnLocations().get(0).setYaw(this.baseHeadYaw);

        // The hologram is made from spawn location 0, so it uses the yaw set on the line above.
        this.setMainStand(new PacketHologram("", getSpawnLocations().get(0), getSpawnLocations().get(0).getY(), handler));

        // The crate's configured item is worn as a helmet, so what shakes on screen is the crate
        // item itself.
        getMainStand().createEquipmentPacketHelmet(getCrate().getCrateItem().getItem());

        // The hologram's packets go into the inherited packet list, which run sends and then
        // clears on each call.
        getPackets().addAll(getMainStand().getAllPackets(true));
        this.rewards = rewards;

        // No initial delay and a period of 2 server ticks, so each counter step lasts two ticks.
        this.runTaskTimer(MonthlyCrate.getInstance(), 0, 2);
        // The id is kept in the shared helper so that clearRunnable can cancel this timer through
        // the scheduler.
        getTaskHelper().setTaskID(super.getTaskId());
    }

    /**
     * The rewards rolled by the caller; they are copied into the inherited reward list only when
     * the crate breaks open at counter 62.
     */
    private List<Reward> rewards;

    /**
     * Each branch matches exactly one counter value. Counters with no branch, such as 2, 5, 20 or
     * 41, change nothing and leave the last pose in place, which makes the shake look like a
     * stutter.
     */
    @Override
    public void run() {
        // 60 * 2 is 120. clearRunnable cancels the task at counter 115, so in practice the
        // breaking sound plays on every call until the animation ends.
        if (getCounter() <= 60 * 2) {
            AnimationSound.BREAKOUT_WHILE_BREAKING.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
        }

        // Light shaking
        if (getCounter() == 1) {
            // The first and third angles are random within plus or minus 1 degree, and the middle
            // angle stays at the fixed base yaw, so the item tilts but never turns.
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 3) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 4) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 6) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 7) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 9) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 10) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 12) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 13) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 15) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 16) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 17) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
        } else if (getCounter() == 19) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-1.0, 1.0));
            // Lightning packets go into a separate inherited list. They are built at the
            // hologram's location at counters 19, 40 and 60, which mark the steps up in shake
            // strength.
            getLightningPackets().add(getHandler().getLightningPacket(getMainStand().getLocation()));
        // Stronger shaking
        } else if (getCounter() == 21) {
            // The tilt range widens to plus or minus 3 degrees; the yaw is still fixed.
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 22) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 24) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 25) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 27) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 28) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 30) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 31) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 33) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 34) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 36) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 37) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        } else if (getCounter() == 39) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0), baseHeadYaw + 0f, (float) ThreadLocalRandom.current().nextDouble(-3.0, 3.0));
        // Strongest shaking with a slight yaw jitter
        } else if (getCounter() == 40) {
            getLightningPackets().add(getHandler().getLightningPacket(getMainStand().getLocation()));
            // From counter 40 on, the tilt range is plus or minus 7 degrees and the yaw also moves
            // up to 1.5 degrees either side of the base.
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 42) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 43) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 45) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 46) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 48) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 49) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 51) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 52) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 54) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 55) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 57) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 58) {
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        } else if (getCounter() == 60) {
            getLightningPackets().add(getHandler().getLightningPacket(getMainStand().getLocation()));
            getHandler().setHeadPose(getMainStand().getHologram(), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0), baseHeadYaw + (float) ThreadLocalRandom.current().nextDouble(-1.5, 1.5), (float) ThreadLocalRandom.current().nextDouble(-7.0, 7.0));
        // Break the crate open and drop the rewards
        } else if (getCounter() == 62) {
            // Counter 61 is skipped on purpose, so the crate opens one step after the last
            // lightning at 60.
            getMainStand().createDestroyPacket();
            // Particle names differ by server version: on old versions "SMOKE" is passed in the
            // first name slot, otherwise "SMOKE_NORMAL" in the second, and the unused slot is
            // null.
            sendParticlesAndEffects(getMainStand().getLocation().add(0, 1, 0), (Utils.isVersionOld() ? "SMOKE" : null), (Utils.isVersionOld() ? null : "SMOKE_NORMAL"), 20);
            getMainStand().createDestroyPacket();
            // The destroy packet goes to every online player, not only the opener, so nobody keeps
            // seeing the hologram.
            Bukkit.getOnlinePlayers().forEach(onlinePlayer -> getHandler().sendPacket(onlinePlayer, getMainStand().getDestroyPacket()));
            getMainStand().removeEntity();
            // The rewards are copied into the inherited list now, so the loop below and any code
            // reading that list see them only once the crate has opened.
            getRewards().addAll(rewards);

            // Each reward adds one item entity, three spawn-side packets (spawn, metadata,
            // velocity) and one destroy packet; for example, 2 rewards give 6 spawn packets and 2
            // destroy packets.
            for (Reward reward : getRewards()) {
                // Items appear one block above the target, centred on x and z, so they start from
                // the middle of the opened crate.
                Object item = getHandler().getEntityItem(getTargetLocation().clone().add(.5, 1, .5), reward.getReward(), false, true);
                getEntityItems().add(item);
                getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(item));
                getDroppedItemsSpawnPackets().add(getHandler().getItemMetaDataPacket(item));
                getDroppedItemsSpawnPackets().add(getHandler().getItemVelocityPacket(item));

                // The destroy packet is built now, while the entity exists, so the items can be
                // despawned later without rebuilding anything.
                getDroppedItemsDestroyPackets().add(getHandler().getItemDestroyPacket(item));
            }
            // The flag asks the inherited send logic to push the dropped-item packets queued
            // above.
            setSpawnItems(true);
        } else if (getCounter() == 115) {
            clearRunnable();
        }
        // These four steps run on every call, including the one that calls clearRunnable. The
        // counter goes up before sending, so each branch above sees the value from before this
        // call.
        getMainStand().createMetadataPacket();
        counterIncrement();
        sendPackets();
        clearPackets();
    }

    /**
     * Reverses, step by step, the state that marks this location and player as busy with an
     * opening, restores what the player sees at the block, then cancels the timer. It must run
     * only once per animation, because it decrements shared counters.
     */
    public void clearRunnable() {
        // The membership check only guards the removal; removing an absent player would also leave
        // the set unchanged.
        if (MonthlyCrate.PlayersOpeningCrate.contains(getPlayer())) {
            MonthlyCrate.PlayersOpeningCrate.remove(getPlayer());
        }
        // The location is removed so that code reading this collection no longer treats this crate
        // as busy.
        MonthlyCrate.CratesLocationsWithoutPackets.remove(getTargetLocation());
        AnimationSound.BREAKOUT_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

        // Only a hologram that was hidden for this player at this exact location is queued to be
        // shown again. A player with no unhide entry gets a new set holding just this location; an
        // existing set just gains it.
        if (getCrate().getHiddenHologramsLocations().containsKey(getPlayer().getUniqueId()) && getCrate().getHiddenHologramsLocations().get(getPlayer().getUniqueId()).contains(getTargetLocation())) {
            if (getCrate().getUnhideHologramLocations().containsKey(getPlayer().getUniqueId())) {
                getCrate().getUnhideHologramLocations().get(getPlayer().getUniqueId()).add(getTargetLocation());
            } else {
                getCrate().getUnhideHologramLocations().put(getPlayer().getUniqueId(), new HashSet<>(Arrays.asList(getTargetLocation())));
            }
        }

        // Public holograms are shown again for every player who saw the animation, not only for
        // the opener.
        for (Player onlinePlayer : getShownToPlayers()) {
            unhidePublicHolograms(onlinePlayer);
        }

        // Player heads are restored with a texture packet. Before 1.13, heads are matched by the
        // legacy "SKULL" material name.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? (getTargetLocation().getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) : (getTargetLocation().getBlock().getType() == Material.valueOf("SKULL"))) {
            // The block was hidden from the opener, so it is restored in one of three ways: a
            // texture packet for a head, the ItemsAdder entity's show packet if one is registered
            // under the block's location string, or otherwise a block change with the real type
            // and data.
            getHandler().sendPlayerHeadTexturePacket(getPlayer(), getTargetLocation());
        } else if (!getCrate().getItemsAdderEntityMap().containsKey(getTargetLocation().getBlock().getLocation().toString())) {
            // noinspection deprecation
            getPlayer().sendBlockChange(getTargetLocation(), getTargetLocation().getBlock().getType(), getTargetLocation().getBlock().getData());
        } else {
            // The map key is the block location's string form, so a target with fractional
            // coordinates still finds the entity registered for its block.
            getCrate().getItemsAdderEntityMap().get(getTargetLocation().getBlock().getLocation().toString()).sendShowPacket(getPlayer());
        }

        // A shared count of crates being opened across the server; this call decrements it once
        // per finished animation.
        MonthlyCrate.GlobalCratesOpening--;

        // NPC and MOB display types, matched ignoring case, have their placeholder placed back at
        // the target when the animation ends.
        if (!getCrate().getDisplayType().isEmpty() && (getCrate().getDisplayType().equalsIgnoreCase("NPC") || getCrate().getDisplayType().equalsIgnoreCase("MOB"))) {
            getCrate().getDynamicCratePlaceholder().place(getTargetLocation());
        }

        // The count of crates placed by a player goes down by one only when it is present and not
        // zero; for example 3 becomes 2, while 0 stays 0.
        if (MonthlyCrate.PlayersPlacedCrates.containsKey(getPlayer().getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) != 0) {
            MonthlyCrate.PlayersPlacedCrates.put(getPlayer().getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) - 1);
        }

        // This offset matches how the location is stored in CratesLocations, so the stored entry
        // can be found from the target.
        Location crateLocation = getTargetLocation().clone().add(-.2, 0, .7);

        // An exact match is tried first. Since Location equality compares doubles exactly, a
        // fallback then removes the first entry in the same world within 0.01 blocks.
        if (!MonthlyCrate.CratesLocations.remove(crateLocation)) {
            for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                // The world names are compared first because Bukkit's Location.distance throws for
                // locations in different worlds; the loop stops after one removal, so at most one
                // entry goes.
                if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(crateLocation.getWorld().getName()) && MonthlyCrate.CratesLocations.get(i).distance(crateLocation) < .01) {
                    MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                    break;
                }
            }
        }

        // The player's data is looked up by UUID string, and its opening flag is cleared for this
        // location before the crate drops the player from its opening list.
        PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(getPlayer().getUniqueId().toString());
        playerData.setOpeningCrate(false, getTargetLocation());
        getCrate().removePlayerOpeningCrate(getPlayer(), getTargetLocation());

        // With reroll enabled, the player's crate session stays open after the animation so a
        // reroll can follow.
        if (!getCrate().isRerollEnabled()) {
            playerData.closeCrate();
        }

        // The destroy packets are kept per player on the crate: they are appended when the player
        // already has a list, otherwise the list is stored under the player.
        if (getCrate().getDeletePacketForPlayer().containsKey(getPlayer())) {
            getCrate().getDeletePacketForPlayer().get(getPlayer()).addAll(getDestroyPackets());
        } else {
            getCrate().getDeletePacketForPlayer().put(getPlayer(), getDestroyPackets());
        }

        // The flag asks the inherited logic to send the destroy packets for the dropped items.
        setDespawnItems(true);
        // The task is cancelled last, so every cleanup step above has already run.
        Bukkit.getScheduler().cancelTask(getTaskHelper().getTaskID());
    }
}

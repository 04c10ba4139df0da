/*
 * Plays a packet-only opening animation at a crate block for one player. Two packet holograms,
 * which can hold diamond swords, start beside the crate and slide toward it, and the rewards then
 * appear as item entities above it. The constructor works out every position from the facing,
 * builds all spawn and destroy packets, and starts itself as an asynchronous task that repeats
 * every 2 ticks. run() moves through its phases by the shared counter and ends at 68.
 * clearRunnable() restores the block's look, updates the static registries in MonthlyCrate, and
 * hands rewards or the reroll menu to a main-thread task.
 */
package me.PM2.AdvancedCrates.animations.knight;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.reroll.RerollReward;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Hologram index 0 is always the right hologram and index 1 the left one; run() teleports them by
 * these indices.
 */
public class KnightCrateV2 extends AnimationHandler {

    /**
     * Start and finish points for the two holograms. They are fixed in the constructor and used as
     * the two ends of each movement step in run() while the counter is below 8.
     */
    private final Location rightLoc, leftLoc, rightLocFinish, leftLocFinish;

    /**
     * The direction is matched ignoring case: "north" and "south" share one layout, and any other
     * value, not only "east" and "west", takes the second branch.
     */
    public KnightCrateV2(RepeatingTaskHelper taskHelper, Block targetBlock, Player player, Crate crate, INMSHandler nms, String direction) {
        super(crate, nms, player, taskHelper);
        setTargetLocation(targetBlock.getLocation());
        setBlock(targetBlock);
        setDirection(direction);

        // Location.add changes the object it is called on, so each working point is a clone and
        // the target location itself never moves.
        Location leftHologramLoc = getTargetLocation().clone();
        Location rightHologramLoc = getTargetLocation().clone();

        Location rightLocFinish = getTargetLocation().clone();
        Location leftLocFinish = getTargetLocation().clone();

        // Open and close packets are built only for a chest, an ender chest or air; any other
        // block, such as a head, leaves them null, so run() never sets the open flag.
        if (targetBlock.getType() == Material.CHEST) {
            setChestOpenPacket(nms.getOpenChestPacket(targetBlock.getLocation(), true));
            setChestClosePacket(nms.getOpenChestPacket(targetBlock.getLocation(), false));
        } else if (targetBlock.getType() == Material.ENDER_CHEST || targetBlock.getType() == Material.AIR) {
            setChestOpenPacket(nms.getOpenEnderChestPacket(targetBlock.getLocation(), true));
            setChestClosePacket(nms.getOpenEnderChestPacket(targetBlock.getLocation(), false));
        }

        // North and south put the right hologram 1.482 along x and the left one at -0.482, just
        // past each side of the block, with yaws 90 and 270. The direction integer is 3 for north
        // and 2 for south.
        if (getDirection().equalsIgnoreCase("north") || getDirection().equalsIgnoreCase("south")) {
            rightHologramLoc = rightHologramLoc.add(1.482, 0.75, 0.887);
            rightHologramLoc.setYaw(90);

            leftHologramLoc = leftHologramLoc.add(-0.482, 0.75, 0.144);
            leftHologramLoc.setYaw(270);
            if (getDirection().equalsIgnoreCase("north")) {
                setDirectionInteger(3);
            } else {
                setDirectionInteger(2);
            }
        } else {
            // On this axis the two holograms sit on opposite z sides, at -0.426 and 1.457. Only
            // the left one gets a yaw (180); the right one keeps the yaw of the cloned block
            // location. The direction integer is 4 for east and 5 otherwise.
            rightHologramLoc = rightHologramLoc.add(0.875, 0.75, -0.426);

            leftHologramLoc = leftHologramLoc.add(0.125, 0.75, 1.457);
            leftHologramLoc.setYaw(180);

            if (getDirection().equalsIgnoreCase("East")) {
                setDirectionInteger(4);
            } else {
                setDirectionInteger(5);
            }
        }

        // The right hologram is added first so that it becomes index 0; both start with empty
        // text.
        getAnimationHolograms().add(new PacketHologram("", rightHologramLoc, rightHologramLoc.getY(), nms, 45, 0, 0));
        getAnimationHolograms().add(new PacketHologram("", leftHologramLoc, leftHologramLoc.getY(), nms, 45, 0, 0));

        // These packets are only queued here; they first go out on the first run() call.
        getAnimationHolograms().forEach(hologram -> getPackets().addAll(hologram.getAllPackets(true)));

        // One random reward is drawn per slot of crate size, so the number of reward items equals
        // getSize().
        getRewards().addAll(getRandomRewards(getCrate().getSize()));

        for (Reward reward : getRewards()) {
            Object entityItem;
            // A single reward floats higher, at 1.4, and gets no velocity packet; with several
            // rewards they start lower, at 0.65, and a velocity packet is added for each.
            if (crate.getSize() == 1) {
                entityItem = getHandler().getEntityItem(getTargetLocation().clone().add(0.5, 1.4, 0.5), reward.getReward(), false, false);
            } else {
                entityItem = getHandler().getEntityItem(getTargetLocation().clone().add(0.5, 0.65, 0.5), reward.getReward(), false, true);
            }
            // Entities, spawn packets and destroy packets are kept in step, one group per reward;
            // the spawn packets are held back until the reveal tick.
            getEntityItems().add(entityItem);
            getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(entityItem));
            getDroppedItemsSpawnPackets().add(nms.getItemMetaDataPacket(entityItem));
            if (getCrate().getSize() != 1) {
                getDroppedItemsSpawnPackets().add(nms.getItemVelocityPacket(entityItem));
            }
            getDroppedItemsDestroyPackets().add(nms.getItemDestroyPacket(entityItem));
        }

        // Swords are equipped only when they are not hidden, and hiding them also brings the
        // reveal forward from counter 16 to 4.
        if (!getCrate().isHideKnightSwords()) {
            ((PacketHologram) getAnimationHolograms().get(0)).createEquipmentPacket(new ItemStack(Material.DIAMOND_SWORD));
            ((PacketHologram) getAnimationHolograms().get(1)).createEquipmentPacket(new ItemStack(Material.DIAMOND_SWORD));
            getAnimationHolograms().forEach(hologram -> getPackets().addAll(hologram.getEquipmentPacket()));
        }

        // Finish location
        if (getDirection().equalsIgnoreCase("north") || getDirection().equalsIgnoreCase("south")) {
            rightHologramLoc.setYaw(90);
            leftHologramLoc.setYaw(270);

            // North/south finish points: the right hologram moves from x 1.482 to 0.875 and the
            // left from -0.482 to 0.125, so each ends 0.125 inside the block edge. Both also drop
            // from y 0.75 to 0.25, and z stays the same.
            rightLocFinish = rightLocFinish.add(0.875, 0.25, 0.887);
            rightLocFinish.setYaw(90);

            leftLocFinish = leftLocFinish.add(0.125, 0.25, 0.144);
            leftLocFinish.setYaw(270);

            // Player heads are smaller than a chest, so both finish points drop by 0.3 and move
            // 0.175 (or 0.125) toward the centre; older versions look for the SKULL material
            // name.
            if (Utils.isVersionOld()) {
                if (getBlock().getType() == Material.valueOf("SKULL")) {
                    leftLocFinish.add(0.175, -0.3, 0);
                    rightLocFinish.add(-0.175, -0.3, 0);
                }
            } else {
                if (getBlock().getType() == Material.PLAYER_HEAD) {
                    leftLocFinish.add(0.175, -0.3, 0);
                    rightLocFinish.add(-0.175, -0.3, 0);
                }
            }
        } else {
            leftHologramLoc.setYaw(180);

            // East/west finish points: the right hologram moves along z from -0.426 to 0.165 and
            // the left from 1.457 to 0.85, again dropping 0.5 in height.
            rightLocFinish = rightLocFinish.add(0.875, 0.25, 0.165);
            leftLocFinish = leftLocFinish.add(0.125, 0.25, 0.85);
            leftLocFinish.setYaw(180);

            if (Utils.isVersionOld()) {
                if (getBlock().getType() == Material.valueOf("SKULL")) {
                    leftLocFinish.add(0, -0.3, -0.125);
                    rightLocFinish.add(0, -0.3, 0.125);
                }
            } else {
                if (getBlock().getType() == Material.PLAYER_HEAD) {
                    leftLocFinish.add(0, -0.3, -0.125);
                    rightLocFinish.add(0, -0.3, 0.125);
                }
            }
        }

        // Assigned only after every offset above, so the fields hold the final start and end
        // points.
        this.leftLoc = leftHologramLoc;
        this.rightLoc = rightHologramLoc;
        this.leftLocFinish = leftLocFinish;
        this.rightLocFinish = rightLocFinish;

        AnimationSound.KNIGHT_CRATE_PLACE.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
        // Starts at once and repeats every 2 ticks. The ID is passed to the helper only after
        // scheduling, because a BukkitRunnable has no task ID before that.
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 2);
        getTaskHelper().setTaskID(super.getTaskId());
    }

    /**
     * Each call is one step of 2 ticks. The holograms move at counters 0 to 7, the reveal comes at
     * 4 or 16, the close check at that value plus 60, and teardown at 68.
     */
    @Override
    public void run() {
        // Add items packets
        if (getCounter() == (getCrate().isHideKnightSwords() ? 4 : 16)) {
            if (getChestOpenPacket() != null) {
                setTimeToOpen(true);
            }

            // Only a single reward gets a floating name line, placed 1.5 above the block.
            if (getRewards().size() == 1) {
                getAnimationSmallStands().add(new PacketHologram(getRewards().get(0).getSaveableItemBuilder().getDisplayName(), getBlock().getLocation().clone().add(0.5, 0.5, 0.5), getBlock().getLocation().getY() + 1.5, getHandler()));
                getPackets().addAll(getAnimationSmallStands().get(0).getAllPackets(true));
            }
            setTimeToSpawn(true);
            getPackets().addAll(getDroppedItemsSpawnPackets());
            AnimationSound.KNIGHT_ITEM_REVEAL.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
        }

        // The item entities are removed and despawn is flagged only inside this check, which needs
        // the name line that exists only for a single reward.
        if (getCounter() == (getCrate().isHideKnightSwords() ? 4 : 16) + 60) {
            setTimeToClose(true);
            if (!getAnimationSmallStands().isEmpty() && getAnimationSmallStands().get(0) != null) {
                getAnimationSmallStands().get(0).createDestroyPacket();
                getPackets().add(getAnimationSmallStands().get(0).getDestroyPacket());
                setDespawnItems(true);
                // Any exception from the cast or the removal is swallowed, so the tick still sends
                // its packets.
                try {
                    getEntityItems().forEach(entityItem -> ((Entity) entityItem).remove());
                } catch (Exception ignored) {
                }
                getAnimationSmallStands().get(0).setTimeToDestroy(true);
            }
        }

        // Remove panels
        if (getCounter() == 68) {
            counterIncrement();
            getAnimationHolograms().get(0).setTimeToDestroy(true);
            getAnimationHolograms().get(1).setTimeToDestroy(true);
            sendPackets();
            clearRunnableOnMainThread();
            return;
        } else if (getCounter() < 8) {
            // Move panels towards their finish locations
            Location leftLocFinal = Utils.QuickCrateLoc(leftLoc, leftLocFinish, 7, getCounter());
            Location rightLocFinal = Utils.QuickCrateLoc(rightLoc, rightLocFinish, 7, getCounter());

            if (getDirection().equalsIgnoreCase("north") || getDirection().equalsIgnoreCase("south")) {
                // The yaw is set again on the new locations so the holograms keep facing the same
                // way they did at spawn.
                rightLocFinal.setYaw(90);
                leftLocFinal.setYaw(270);
            } else {
                leftLocFinal.setYaw(180);
            }

            getAnimationHolograms().get(0).teleport(rightLocFinal);
            getAnimationHolograms().get(0).createTeleportPacket();

            getAnimationHolograms().get(1).teleport(leftLocFinal);
            getAnimationHolograms().get(1).createTeleportPacket();
        }
        // Runs on every tick except the last: each hologram's pending packets are gathered, sent,
        // then cleared, and the counter moves on.
        getAllHolograms().forEach(hologram -> getPackets().addAll(hologram.getAllPackets(false)));
        sendPackets();
        clearPackets();
        counterIncrement();
    }

    /**
     * Destroy packets for the reward items go to every online player, not only the opener. The
     * hologram destroy packets are merged into the crate's list for this player.
     */
    public void clearRunnable() {
        Bukkit.getOnlinePlayers().forEach(player -> getDroppedItemsDestroyPackets().forEach(object -> getHandler().sendPacket(player, object)));
        if (getCrate().getDeletePacketForPlayer().containsKey(getPlayer())) {
            getCrate().getDeletePacketForPlayer().get(getPlayer()).addAll(getDestroyPackets());
        } else {
            getCrate().getDeletePacketForPlayer().put(getPlayer(), getDestroyPackets());
        }
        // Rewards and the reroll menu are handled in a separate main-thread task.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (getCrate().isRerollEnabled()) {
                    List<ItemStack> shownRewards = new ArrayList<>();

                    getRewards().forEach(reward -> shownRewards.add(reward.getDisplayBuilder().getItem()));

                    new RerollReward(getPlayer(), null, "&eWon Rewards Reroll", getCrate(), getRewards(), shownRewards).openMenu();
                } else {
                    // Inside this anonymous BukkitRunnable, super.getTaskId() is the ID of this
                    // one-shot task, so the string form of that ID is the queue key.
                    getCrate().getRewardsGiveQueue().put(super.getTaskId() + "", new GiveOutRewards(super.getTaskId() + "", getPlayer(), getRewards(), System.currentTimeMillis(), getCrate()));
                    Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
                }
            }
        }.runTask(MonthlyCrate.getInstance());

        if (MonthlyCrate.PlayersOpeningCrate.contains(getPlayer())) {
            MonthlyCrate.PlayersOpeningCrate.remove(getPlayer());
        }

        MonthlyCrate.CratesLocationsWithoutPackets.remove(getTargetLocation());
        AnimationSound.KNIGHT_CRATE_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

        // If this player had this crate location's hologram hidden, the location is queued for
        // unhiding, creating the set on first use.
        if (getCrate().getHiddenHologramsLocations().containsKey(getPlayer().getUniqueId()) && getCrate().getHiddenHologramsLocations().get(getPlayer().getUniqueId()).contains(getTargetLocation())) {
            if (getCrate().getUnhideHologramLocations().containsKey(getPlayer().getUniqueId())) {
                getCrate().getUnhideHologramLocations().get(getPlayer().getUniqueId()).add(getTargetLocation());
            } else {
                getCrate().getUnhideHologramLocations().put(getPlayer().getUniqueId(), new HashSet<>(Arrays.asList(getTargetLocation())));
            }
        }
        getShownToPlayers().forEach(whoCanSeePlayer -> unhidePublicHolograms(whoCanSeePlayer));

        // On 1.13 and later, PLAYER_HEAD is checked; before that, the SKULL material name is used.
        // Heads get a texture packet, and any other block is resent as its real type and data.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? getTargetLocation().getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial() : getTargetLocation().getBlock().getType() == Material.valueOf("SKULL")) {
            getHandler().sendPlayerHeadTexturePacket(getPlayer(), getTargetLocation());
        } else {
            getPlayer().sendBlockChange(getTargetLocation(), getTargetLocation().getBlock().getType(), getTargetLocation().getBlock().getData());
        }
        MonthlyCrate.GlobalCratesOpening--;

        if (!getCrate().getDisplayType().isEmpty()) {
            if (getCrate().getDisplayType().equalsIgnoreCase("NPC") || getCrate().getDisplayType().equalsIgnoreCase("MOB")) {
                // NPC and MOB display types put their placeholder back at the crate location.
                getCrate().getDynamicCratePlaceholder().place(getTargetLocation());
            }
        }
        // The placed-crate count goes down only when it is present and nonzero, so it never drops
        // below 0.
        if (MonthlyCrate.PlayersPlacedCrates.containsKey(getPlayer().getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) != 0) {
            MonthlyCrate.PlayersPlacedCrates.put(getPlayer().getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) - 1);
        }
        // Crate particle points are stored offset by (-0.2, 0, 0.7). An exact remove is tried
        // first, and if that fails, the first entry in the same world within 0.01 blocks is
        // removed instead, which allows for small rounding differences.
        Location particleLocation = getTargetLocation().clone().add(-0.2, 0, 0.7);
        if (!MonthlyCrate.CratesLocations.remove(particleLocation)) {
            for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(particleLocation.getWorld().getName())) {
                    if (MonthlyCrate.CratesLocations.get(i).distance(particleLocation) < 0.01) {
                        MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                        break;
                    }
                }
            }
        }
        setTimeToClose(true);
        // The same unhide queuing as above, repeated for each player the animation was shown to.
        getShownToPlayers().forEach(whoCanSeePlayer -> {
            if (getCrate().getHiddenHologramsLocations().containsKey(whoCanSeePlayer.getUniqueId()) && getCrate().getHiddenHologramsLocations().get(whoCanSeePlayer.getUniqueId()).contains(getTargetLocation())) {
                if (getCrate().getUnhideHologramLocations().containsKey(whoCanSeePlayer.getUniqueId())) {
                    getCrate().getUnhideHologramLocations().get(whoCanSeePlayer.getUniqueId()).add(getTargetLocation());
                } else {
                    getCrate().getUnhideHologramLocations().put(whoCanSeePlayer.getUniqueId(), new HashSet<>(Arrays.asList(getTargetLocation())));
                }
            }
        });
        getCrate().removePlayerOpeningCrate(getPlayer(), getTargetLocation());
        getPlayer().sendBlockChange(getTargetLocation(), getTargetLocation().getBlock().getType(), getTargetLocation().getBlock().getData());
        sendPackets();
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs 20 ticks later on the main thread. The opening flag is cleared for this
                // location, and closeCrate() is called only when reroll is off.
                PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(getPlayer().getUniqueId().toString());
                playerData.setOpeningCrate(false, getTargetLocation());
                 if (!getCrate().isRerollEnabled()) {
                    playerData.closeCrate();
                 }
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 20);
        if (getCrate().getDeletePacketForPlayer().containsKey(getPlayer())) {
            getCrate().getDeletePacketForPlayer().get(getPlayer()).addAll(getDestroyPackets());
        } else {
            getCrate().getDeletePacketForPlayer().put(getPlayer(), getDestroyPackets());
        }
        super.cancel();
    }
}

/*
 * Plays an airstrike-style crate opening for one player using packet-only holograms: the crate
 * block is hidden from that player, a stand wearing a textured head spins upward in its place, and
 * a second stand holding a diamond axe flies in from the side, strikes with explosions, and then
 * reward items appear as packet entities. The constructor works out the facing, builds both
 * holograms, schedules the delayed cleanup and starts run() as an async timer every 2 ticks. Each
 * pass of run() queues packets into the shared list and flushes them with sendPackets. Cleanup
 * ends in clearRunnable, which queues the rewards, restores the block and bookkeeping, and cancels
 * the timer.
 */
package me.PM2.AdvancedCrates.animations.airStrike;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.Arrays;
import java.util.HashSet;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class AirStrikeAnimationV2 extends AnimationHandler {

    /**
     * Facing yaw for the chosen direction; it also seeds Yaw, the spinning angle of the main
     * stand.
     */
    float yaw;
    /**
     * Selects the flight path of the axe in run(): 2 South, 3 North, 4 East, 5 any other
     * direction.
     */
    int directionInteger;
    float Yaw = 0f;

    /**
     * Offset from the target block to where the axe stand starts; only X and Z are used, and Y is
     * always set to +2.
     */
    Location addLoc;

    public AirStrikeAnimationV2(RepeatingTaskHelper taskHelper, Block block, Player player, Crate crate, INMSHandler handler, String direction) {
        super(crate, handler, player, taskHelper);

        setTargetLocation(block.getLocation());
        setDirection(direction);
        setBlock(block);
        // Player data is read here so clearRunnable can clear the opening state and close the
        // crate later.
        setPlayerData(MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(getPlayer().getUniqueId().toString()));

        addLoc = new Location(getPlayer().getWorld(), 0, 0, 0);

        String playerDirection;
        // Looks up stored config by a key built from world name and block coordinates; a stored
        // direction for the block wins over the way the player is facing.
        LocationConfigInfo locationConfigInfo = MonthlyCrate.getLocationHandler().getLocationInfo("world=" + block.getWorld().getName() + ",x=" + block.getLocation().getX() + ",y=" + block.getLocation().getY() + ",z=" + block.getLocation().getZ());
        if (locationConfigInfo == null) playerDirection = MonthlyCrate.getPlayerDirection(getPlayer());
        else playerDirection = locationConfigInfo.getDirection();

        // Any direction other than South, East or North, including unknown text, falls through to
        // the last branch.
        if (playerDirection.equalsIgnoreCase("South")) {
            yaw = 180f;
            directionInteger = 2;

            getTargetLocation().clone().add(-.15, 0.00, -0.3).setYaw(yaw);

            // For South the axe starts at target + (-3, 2, 0), three blocks off along X.
            addLoc.add(-3, 0, 0);
        } else if (playerDirection.equalsIgnoreCase("East")) {
            yaw = 90;
            directionInteger = 4;

            getTargetLocation().clone().add(-.25, 0.00, 1.15).setYaw(yaw);

            // For East the axe starts at target + (1, 2, 3).
            addLoc.add(1, 0, 3);
        } else if (playerDirection.equalsIgnoreCase("North")) {
            yaw = 0;
            directionInteger = 3;

            getTargetLocation().clone().add(1.15, 0.00, 1.3).setYaw(yaw);

            // For North the axe starts at target + (3, 2, 1).
            addLoc.add(3, 0, 1);
        } else {
            yaw = -90;
            directionInteger = 5;

            getTargetLocation().clone().add(1.20, 0.00, -0.05);


            // The fallback direction starts the axe at target + (1, 2, -3).
            addLoc.add(1, 0, -3);
        }

        Yaw = yaw;
        // The stand is centred on the block (+0.5 on X and Z) and sits 1.4 below for a head block
        // or 1.0 below for any other block, so the helmet lines up with what the block showed.
        setChestLocation(
                getTargetLocation().getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
                ? getTargetLocation().clone().add(.5, -1.4, .5)
                : getTargetLocation().clone().add(.5, -1.00, .5)
        );

        // The main stand's location is the chest location object itself, which teleportStand later
        // raises in place.
        setMainStand(new PacketHologram("", getChestLocation(), getChestLocation().getY(), getHandler()));

        // Spawn packets are only queued here; they go out at the sendPackets call after the axe
        // stand is built.
        getPackets().addAll(getMainStand().getAllPackets(true));

        String headTexture = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOWM5NmJlNzg4NmViN2RmNzU1MjVhMzYzZTVmNTQ5NjI2YzIxMzg4ZjBmZGE5ODhhNmU4YmY0ODdhNTMifX19";
        String helmetType = "PLAYER_HEAD";
        setHelmet(Utils.getItem(helmetType));

        if (!headTexture.isEmpty()) {
            getHelmet().setItemMeta(SkullUtils.applySkin(getHelmet().getItemMeta(), headTexture));
        }

        getChestLocation().setYaw(yaw);
        getHelmet().setItemMeta(SkullUtils.applySkin(getHelmet().getItemMeta(), headTexture));

        // The axe stand is placed two blocks above the target at the offset chosen by direction.
        setFlyingAxe(new PacketHologram("", getTargetLocation().clone().add(addLoc.getX(), 2, addLoc.getZ()), getTargetLocation().clone().getY() + 2, getHandler()));
        getPackets().addAll(getFlyingAxe().getAllPackets(true));
        getPackets().add(getFlyingAxe().getMetadataPacket());
        getAllHolograms().add(getFlyingAxe());
        sendPackets();

        // After 14 ticks, two tasks are scheduled a further 160 ticks on, so the dropped items are
        // removed and the opening is wrapped up about 174 ticks after the crate is placed.
        new BukkitRunnable() {
            @Override
            public void run() {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        getDroppedItems().forEach(item -> item.remove());
                        sendPackets();
                    }
                }.runTaskLater(MonthlyCrate.getInstance(), 8 * 20L);
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Despawn is flagged before clearRunnable so the item destroy step is set
                        // before the timer is cancelled.
                        setDespawnItems(true);
                        clearRunnable();
                        sendPackets();
                    }
                }.runTaskLater(MonthlyCrate.getInstance(), 8 * 20L);
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 7 * 2);

        AnimationSound.AIRSTRIKE_PLACE_CRATE.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

        // Starts run() every 2 ticks off the main thread; the id is handed to the task helper so
        // the opening can be tracked by its task.
        runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 2);
        getTaskHelper().setTaskID(
                super.getTaskId()
        );
        sendPackets();
        // Packets were flushed just above, so clearing the list stops them from being sent again
        // on the first tick.
        clearPackets();
    }

    /**
     * Counts the first five passes of run(); during passes with temp below 4 the method returns
     * early, so the inherited counter stays at 0 until the fifth pass.
     */
    int temp = 0;

    @Override
    public void run() {
        // The very first pass raises and spins the stand once before the four waiting passes.
        if (temp == 0) {
            teleportStand();
        }

        if (temp < 4) {
            temp++;
            sendPackets();
            return;
        } else if (temp == 4) {
            // Hide the crate block from the player
            if (!getCrate().getItemsAdderEntityMap().containsKey(getBlock().getLocation().toString())) {

                getPlayer().sendBlockChange(getBlock().getLocation(), Material.AIR, (byte) 0);
            } else {
                getCrate().getItemsAdderEntityMap().get(getBlock().getLocation().toString()).sendHidePacket(getPlayer());
            }
            // The helmet is put on only once the real block is hidden, so the head takes its
            // place.
            getMainStand().createEquipmentPacketHelmet(getHelmet());
            temp++;
        }

        // On counter 19 the axe stand gets its item, one pass before it starts moving.
        if (getCounter() == 19) {
            getFlyingAxe().setItemInHand(new ItemStack(Material.DIAMOND_AXE));
            getFlyingAxe().createEquipmentPacket(new ItemStack(Material.DIAMOND_AXE));
            getFlyingAxe().createMetadataPacket();
        }

        if (getCounter() >= 20 && getCounter() <= 30) {
            // The path is built once at counter 20; each pass from 20 to 30 reads entry counter -
            // 20, so the list must hold at least 11 locations.
            if (getCounter() == 20) {
                switch (directionInteger) {
                    case 2:
                        // Getting the locations from the flying axe location to the chest location.
                        setFlyingAxeLocations(MonthlyCrate.getLocationsToBlock(getFlyingAxe().getLocation(), getTargetLocation().clone().add( -addLoc.getX() / 4, 2, addLoc.getZ()), 11));
                        getFlyingAxeLocations().forEach(location -> location.setYaw(-90f));
                        break;
                    case 3:
                        // North flies from target + (3, 2, 1) to target + (0.75, 2, 1).
                        setFlyingAxeLocations(MonthlyCrate.getLocationsToBlock(getFlyingAxe().getLocation(), getTargetLocation().clone().add(0.75, 2, addLoc.getZ()), 11));
                        getFlyingAxeLocations().forEach(location -> location.setYaw(90f));
                        break;
                    case 4:
                        // East flies from target + (1, 2, 3) to target + (0, 2, 0.5).
                        setFlyingAxeLocations(MonthlyCrate.getLocationsToBlock(getFlyingAxe().getLocation(), getTargetLocation().clone().add(0, 2, 0.5), 11));
                        getFlyingAxeLocations().forEach(location -> location.setYaw(180f));
                        break;
                    case 5:
                        // The fallback flies from target + (1, 2, -3) to target + (1, 2, 0.75) and
                        // keeps the yaw of its path locations unchanged.
                        setFlyingAxeLocations(MonthlyCrate.getLocationsToBlock(getFlyingAxe().getLocation(), getTargetLocation().clone().add(addLoc.getX(), 2, -addLoc.getZ() / 4), 11));
                        break;
                }
            }
            getFlyingAxe().teleport(getFlyingAxeLocations().get(getCounter() - 20));
            getFlyingAxe().createTeleportPacket();
            if (getCounter() == 20) {
                // A separate sync task swings the axe arm once per tick for 20 ticks;
                // getNextPose3(360, 0, 0, index, 20) gives 18 * index, so 0 up to 342 degrees.
                new BukkitRunnable() {

                    int index = 0;

                    @Override
                    public void run() {
                        getFlyingAxe().setRightArmPose(getNextPose3(360, 0, 0, index, 20, false), 0, 0);
                        getFlyingAxe().createMetadataPacket();
                        sendPackets();
                        index++;
                        if (index == 20) {
                            cancel();
                        }
                    }
                }.runTaskTimer(MonthlyCrate.getInstance(), 0, 1);
            }
        }

        // On counter 31 a huge explosion shows above the block and a large one at the axe's last
        // position; the particle name goes in the first argument on old server versions and the
        // second on newer ones.
        if (getCounter() == 31) {
            sendParticlesAndEffects(this.getTargetLocation().clone().add(0, 2, 0),  Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);
            getFlyingAxe().setTimeToDestroy(true);
            getMainStand().setTimeToDestroy(true);
            sendParticlesAndEffects(getFlyingAxeLocations().get(getFlyingAxeLocations().size() - 1), Utils.isVersionOld() ? "EXPLOSION_LARGE" : null, Utils.isVersionOld() ? null : "EXPLOSION_LARGE", 1);
            AnimationSound.AIRSTRIKE_AXE_IMPACT.playSounds(getNearbyEntities(), getPlayer(), getTargetLocation());
            sendPackets();
        }

        // The stand keeps rising and spinning only until the strike, so it stops at counter 30.
        if (getCounter() < 31) {
            teleportStand();
        }

        // Rewards are built on the main thread; one packet item per reward spawns at the block
        // centre 2.5 above, and its destroy packet is kept for despawning later.
        if (getCounter() == 32) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    getRewards().addAll(getRandomRewards(getCrate().getSize()));
                    for (Reward reward : getRewards()) {
                        Object droppedItem = getHandler().getEntityItem(getTargetLocation().clone().add(.5, 2.5, .5), reward.getReward(), false, true);
                        getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(droppedItem));
                        getDroppedItemsSpawnPackets().add(getHandler().getItemMetaDataPacket(droppedItem));
                        getDroppedItemsSpawnPackets().add(getHandler().getItemVelocityPacket(droppedItem));
                        getDroppedItemsDestroyPackets().add(getHandler().getItemDestroyPacket(droppedItem));
                    }
                    // The flag is set only after every spawn packet is queued.
                    setSpawnItems(true);
                }
            }.runTask(MonthlyCrate.getInstance());
        }

        counterIncrement();
        sendPackets();
    }

    /**
     * Linear step from pose2 toward pose1 over finishIndex - startIndex steps; before startIndex
     * it returns pose2, and with pose2 at 0 it is pose1 / steps * progress, for example 360 / 20 *
     * 5 = 90.
     */
    float getNextPose3(float pose1, float pose2, int startIndex, int currentIndex, int finishIndex, boolean inverted){
        if(startIndex > currentIndex) return pose2;
        int steps = finishIndex - startIndex;
        int stepsProgressed = currentIndex - startIndex;
        if(pose2 == 0) return (pose1 / steps) * stepsProgressed;
        if(inverted) return pose2 -((pose2 - pose1) / steps) * stepsProgressed;
        else return pose2 + ((pose1 - pose2) / steps) * stepsProgressed;
    }

    /**
     * Raises the stand by 0.08 each call by changing the stored chest location in place, so the
     * height adds up: 32 calls over the animation lift it 2.56 blocks. Yaw grows by 13 per call
     * and is brought back once it reaches or passes 360.
     */
    public void teleportStand() {
        Location standLoc = getChestLocation();
        standLoc.add(0, .08, 0);
        standLoc.setYaw(Yaw);
        getMainStand().teleport(standLoc);
        getMainStand().createTeleportPacket();

        if (Yaw == 360f) Yaw = 0f;
        else if (Yaw > 360f) {
            Yaw = Yaw - 360f;
        } else Yaw += 13f;

        AnimationSound.AIRSTRIKE_CRATE_SPIN.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());
    }

    /**
     * Runs once, from the delayed cleanup task: it hands over the rewards, undoes every change the
     * animation made for this player and crate, and cancels the timer.
     */
    public void clearRunnable() {
        // Destroy packets are merged into any already waiting for this player, so other openings'
        // packets are kept.
        if (getCrate().getDeletePacketForPlayer().containsKey(getPlayer())) {
            getCrate().getDeletePacketForPlayer().get(getPlayer()).addAll(getDestroyPackets());
        } else {
            getCrate().getDeletePacketForPlayer().put(getPlayer(), getDestroyPackets());
        }

        new BukkitRunnable() {
            @Override
            public void run() {
                // The give-out entry and final messages are made on the main thread, keyed by this
                // opening's unique id.
                getCrate().getRewardsGiveQueue().put(getTaskHelper().getUniqueOpeningID(), new GiveOutRewards(
                        getTaskHelper().getUniqueOpeningID(),
                        getPlayer(),
                        getRewards(),
                        System.currentTimeMillis(),
                        getCrate()
                ));

                Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
            }
        }.runTask(MonthlyCrate.getInstance());
        if (MonthlyCrate.PlayersOpeningCrate.contains(getPlayer()))
            MonthlyCrate.PlayersOpeningCrate.remove(getPlayer());
        //Removing crate from the set
        MonthlyCrate.CratesLocationsWithoutPackets.remove(getTargetLocation());

        AnimationSound.AIRSTRIKE_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), getTargetLocation());

        // A hologram hidden for this player at this crate is queued to be shown again only if it
        // was in that player's hidden set.
        if (getCrate().getHiddenHologramsLocations().containsKey(getPlayer().getUniqueId())) {
            if (getCrate().getHiddenHologramsLocations().get(getPlayer().getUniqueId()).contains(getTargetLocation())) {
                if (getCrate().getUnhideHologramLocations().containsKey(getPlayer().getUniqueId())) {
                    getCrate().getUnhideHologramLocations().get(getPlayer().getUniqueId()).add(getTargetLocation());
                } else {
                    getCrate().getUnhideHologramLocations().put(getPlayer().getUniqueId(), new HashSet<>(Arrays.asList(getTargetLocation())));
                }
            }
        }

        getShownToPlayers().forEach(player -> unhidePublicHolograms(player));

        // The head material name differs before 1.13, so the check picks the matching constant for
        // the running version. Heads need their texture resent rather than a plain block change.
        if (
                MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)
                        ? (getTargetLocation().getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial())
                        : (getTargetLocation().getBlock().getType() == Material.valueOf("SKULL"))) {

            // A head block needs its texture packet resent, since a plain block change would not
            // restore the skin.
            getHandler().sendPlayerHeadTexturePacket(getPlayer(), getTargetLocation());

        } else if (!getCrate().getItemsAdderEntityMap().containsKey(getBlock().getLocation().toString())) {

            // A plain block is shown again by sending its real type and data, undoing the fake air
            // change.
            getPlayer().sendBlockChange(getTargetLocation(), getTargetLocation().getBlock().getType(), getTargetLocation().getBlock().getData());

        } else {

            getCrate().getItemsAdderEntityMap().get(getBlock().getLocation().toString()).sendShowPacket(getPlayer());
        }

        MonthlyCrate.GlobalCratesOpening--;

        // NPC and MOB display crates get their placeholder placed again at the target.
        if (!getCrate().getDisplayType().isEmpty()) {
            if (getCrate().getDisplayType().equalsIgnoreCase("NPC") || getCrate().getDisplayType().equalsIgnoreCase("MOB")) {
                getCrate().getDynamicCratePlaceholder().place(getTargetLocation());

            }
        }

        if (MonthlyCrate.PlayersPlacedCrates.containsKey(getPlayer().getUniqueId())) {
            // The placed-crate count for the player is lowered by one but never below zero.
            if (MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) != 0) {
                MonthlyCrate.PlayersPlacedCrates.put(getPlayer().getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) - 1);
            }
        }


        //We get the location of the armorstand
        Location standLoc = getTargetLocation().clone().add(-.2, 0, .7);

        //If remove was false, meaning the list didn't have that exact location, run
        if (!MonthlyCrate.CratesLocations.remove(standLoc)) {
            // We run the for loop, in case we didn't find the exact crate location in the list, this might help
            for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                //Checking if world matches, then calculates the distance, if distance is almost 0, we know thats the location, so we can remove it safely
                if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(standLoc.getWorld().getName()) && MonthlyCrate.CratesLocations.get(i).distance(standLoc) < 0.01) {
                    //removing the location from list
                    MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                    //breaking the loop to speed up the process
                    break;
                }
            }
        }
        getPlayerData().setOpeningCrate(false, this.getTargetLocation());
        getCrate().removePlayerOpeningCrate(getPlayer(), this.getTargetLocation());

        // With reroll enabled the crate stays open in the player data, so a reroll can follow.
        if (!getCrate().isRerollEnabled()) {
            getPlayerData().closeCrate();
        }
        setDespawnItems(true);
        super.cancel();
    }
}

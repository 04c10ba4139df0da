/*
 * Plays a crate-opening animation in which one packet hologram per drawn reward circles and rises
 * around the crate, then turns into dropped-item entities. The constructor picks chest open and
 * close packets, draws the rewards, queues each hologram's spawn packets and starts a timer that
 * calls run() every 2 server ticks. Each run moves every hologram along the spiral, then sends and
 * clears the packet list it shares with AnimationHandler. At fixed counter values run() opens the
 * chest, removes the items and finally calls clearRunnable(). clearRunnable() hands the rewards
 * on, frees the crate's bookkeeping and cancels the task.
 */
package me.PM2.AdvancedCrates.animations;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import java.util.ArrayList;
import java.util.List;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.reroll.RerollReward;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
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

public class SpiralAnimation extends AnimationHandler {

    /**
     * The index of a hologram in this list sets both its starting angle and its base height in the
     * spiral.
     */
    private final List<PacketHologram> itemStands = new ArrayList<>();
    /**
     * The half-block x and z offsets center the spiral on the block, and the -1.0 starts it one
     * block below.
     */
    private final Location center;

    // Timings
    private final int totalTicks = 60;
    /**
     * Compared with the run counter, which grows by one per run. At 2 server ticks per run, 50 is
     * about 100 server ticks after the start.
     */
    private final int openTick = 50;
    private final int closeTick = 58;
    private final int endTick = 60;

    /**
     * For materials other than CHEST, ENDER_CHEST or AIR, neither chest packet is set here. run()
     * only opens and closes the chest when those packets are non-null.
     */
    public SpiralAnimation(RepeatingTaskHelper taskHelper, Block openedChestBlock, Player player, Crate crate, INMSHandler nmsHandler) {
        super(crate, nmsHandler, player, taskHelper);

        setTargetLocation(openedChestBlock.getLocation());
        setBlock(openedChestBlock);

        if (openedChestBlock.getType() == Material.CHEST) {
            setChestOpenPacket(nmsHandler.getOpenChestPacket(openedChestBlock.getLocation(), true));
            setChestClosePacket(nmsHandler.getOpenChestPacket(openedChestBlock.getLocation(), false));
        } else if (openedChestBlock.getType() == Material.ENDER_CHEST || openedChestBlock.getType() == Material.AIR) {
            setChestOpenPacket(nmsHandler.getOpenEnderChestPacket(openedChestBlock.getLocation(), true));
            setChestClosePacket(nmsHandler.getOpenEnderChestPacket(openedChestBlock.getLocation(), false));
        }

        // Center location for the spiral
        this.center = getTargetLocation().clone().add(0.5, -1.0, 0.5);

        // The number of rewards drawn, and so of holograms, comes from the crate size.
        getRewards().addAll(getRandomRewards(getCrate().getSize()));

        // Create item holograms for the rewards
        for (Reward reward : getRewards()) {
            // Every hologram starts at the center. The first run() moves it onto the spiral.
            PacketHologram itemHologram = new PacketHologram("", center, center.getY(), nmsHandler);
            itemHologram.createMetadataPacket();
            itemHologram.createEquipmentPacket(reward.getReward());
            itemHologram.setRightArmPose(270, 0, 0);

            itemStands.add(itemHologram);
            getAnimationHolograms().add(itemHologram);

            // These queued spawn packets go out with the first sendPackets() call in run().
            getPackets().addAll(itemHologram.getAllPackets(true));
            getPackets().addAll(itemHologram.getEquipmentPacket());
        }

        // A delay of 0 and a period of 2 ticks. The helper stores the task id so other code can
        // refer to this task.
        runTaskTimer(MonthlyCrate.getInstance(), 0, 2L);
        getTaskHelper().setTaskID(super.getTaskId());
    }

    @Override
    public void run() {
        // Move the item stands along a spiral upwards
        for (int i = 0; i < itemStands.size(); i++) {
            PacketHologram hologram = itemStands.get(i);

            // Increase angle with every tick and increase height
            double angle = (360.0 / itemStands.size() * i) + (6 * getCounter());
            double radian = Math.toRadians(angle);

            double radius = 1.5;
            // Each stand rises 0.03 blocks per run, which is 1.5 blocks by openTick.
            double height = 0.5 * i + 0.03 * getCounter(); // Increasing height for spiral upward motion

            double x = radius * Math.cos(radian);
            double z = radius * Math.sin(radian);

            Location targetLocation = center.clone().add(x, height, z);
            targetLocation.setYaw((float) angle);  // Rotate the item
            hologram.teleport(targetLocation);
            hologram.createTeleportPacket();
        }

        // Chest open logic
        if (getCounter() == openTick && getChestOpenPacket() != null) {
            setTimeToOpen(true);
            itemStands.forEach(stand -> {
                stand.createDestroyPacket();
                getPackets().add(stand.getDestroyPacket());
                stand.setTimeToDestroy(true);
            });
            for (Reward reward : getRewards()) {
                Object item = getHandler().getEntityItem(getTargetLocation().clone().add(0.5, 1.2, 0.5), reward.getReward(), false, getCrate().getSize() != 1);
                getEntityItems().add(item);
                getDroppedItemsSpawnPackets().add(getHandler().getItemSpawnPacket(item));
                getDroppedItemsSpawnPackets().add(getHandler().getItemMetaDataPacket(item));
                getDroppedItemsSpawnPackets().add(getHandler().getItemVelocityPacket(item));
                // The destroy packets are kept separately so that clearRunnable() can remove these
                // items for every online player.
                getDroppedItemsDestroyPackets().add(getHandler().getItemDestroyPacket(item));
            }
            setTimeToSpawn(true);
            getPackets().addAll(getDroppedItemsSpawnPackets());
        }

        // Chest close logic
        if (getCounter() == closeTick && getChestClosePacket() != null) {
            setTimeToClose(true);
            setDespawnItems(true);
            try {
                // Any exception here, such as a failing cast, is swallowed so the close step still
                // finishes.
                getEntityItems().forEach(item -> ((Entity) item).remove());
            } catch (Exception ignored) {
            }
        }

        // End of the animation: finish up and stop the task
        if (getCounter() >= endTick) {
            counterIncrement();
            clearRunnable();
            itemStands.forEach(stands -> stands.setTimeToDestroy(true));
            sendPackets();
            return;
        } else {
            // Every hologram's current packets are gathered again on each run, since the list is
            // cleared after sending.
            getAllHolograms().forEach(hologram -> getPackets().addAll(hologram.getAllPackets(false)));
        }

        sendPackets();
        clearPackets();
        counterIncrement();
    }

    /**
     * Runs once when the animation ends. It sends the item destroy packets, defers the reward
     * handoff, releases the player's opening state, restores the block view and cancels the task
     * last.
     */
    public void clearRunnable() {
        //despawning dropped items for all players
        Bukkit.getOnlinePlayers().forEach(players -> getDroppedItemsDestroyPackets().forEach(droppedItemDestroyPackets -> getHandler().sendPacket(players, droppedItemDestroyPackets)));
        // do on next tick
        new BukkitRunnable() {
            @Override
            public void run() {
                // With reroll enabled, the player gets a menu showing the won items instead of
                // receiving the rewards directly.
                if (getCrate().isRerollEnabled()) {
                    ArrayList<ItemStack> rerollRewards = new ArrayList<>();
                    getRewards().forEach(rew -> rerollRewards.add(rew.getDisplayBuilder().getItem()));
                    new RerollReward(getPlayer(), null, "&eWon Rewards Reroll", getCrate(), getRewards(), rerollRewards)
                            .openMenu();
                } else {
                    // The queue key is this task's id as a string, which is the same value the
                    // GiveOutRewards entry receives.
                    getCrate().getRewardsGiveQueue().put("" + SpiralAnimation.super.getTaskId(), new GiveOutRewards("" + SpiralAnimation.super.getTaskId(), getPlayer(), getRewards(), System.currentTimeMillis(), getCrate()));
                    Utils.sendFinalMessages(getCrate(), getRewards(), getPlayer());
                }
            }
        }.runTask(MonthlyCrate.getInstance());

        // Clears the player's opening state and lowers the global count of crates being opened.
        MonthlyCrate.PlayersOpeningCrate.remove(getPlayer());
        MonthlyCrate.GlobalCratesOpening--;
        // Frees the player's placed-crate count and the radius spot that placing took, as the other animations do.
        MonthlyCrate.PlayersPlacedCrates.computeIfPresent(getPlayer().getUniqueId(), (id, n) -> Math.max(0, n - 1));
        MonthlyCrate.CratesLocations.remove(getTargetLocation().clone().add(-0.2, 0, 0.7));

        // Reset player's view of the block at the target location to its original state
        try {
            // Check if the block is a player head
            Material playerHeadMaterial = XMaterial.PLAYER_HEAD.parseMaterial();
            if (getTargetLocation().getBlock().getType() == playerHeadMaterial) {
                // Resend the texture of the player head
                getHandler().sendPlayerHeadTexturePacket(getPlayer(), getTargetLocation());
            } else {
                // Send a block change packet with the original data for other materials
                getPlayer().sendBlockChange(getTargetLocation(), getTargetLocation().getBlock().getType(), getTargetLocation().getBlock().getData());
            }
        } catch (Throwable throwable) {
            // Fallback to sending the block change if there's an exception
            getPlayer().sendBlockChange(getTargetLocation(), getTargetLocation().getBlock().getType(), getTargetLocation().getBlock().getData());
        }

        super.cancel();
    }
}

package me.PM2.AdvancedCrates.animations.yinyang;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.rewards.RGBColor;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.ItemsAdderEntity;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class YinYangAnimation extends BukkitRunnable {

    /**
     * Supplies the counter that run branches on, the opening ID used as the reward queue key, and
     * the task ID that the shutdown task and clearRunnable cancel.
     */
    RepeatingTaskHelper taskHelper;
    private final Player pl;
    private final Location MainLoc;
    final String direction;
    private Crate crate;
    /**
     * Players currently sent the scene. A player is added on their first delivery, when every
     * hologram is fully spawned for them, and removed once they drop out of the nearby set, at
     * which point they receive destroy packets.
     */
    Set<Player> shownToPlayers = new HashSet<Player>();
    /**
     * The starting values of 5 here and below are replaced in the constructor by squared
     * distances, because getNearbyEntities compares them with distanceSquared.
     */
    int proximityDistance = 5;
    int howFarShown = 5;
    /**
     * Filled at counter 16 and cleared by the sending loops as soon as they have been sent.
     */
    List<Object> lightningPackets = new ArrayList<Object>();
    private final INMSHandler handler;
    /**
     * Set from the crate's visibility option: individual for Individual or Opener, all for All.
     * getNearbyEntities reads both.
     */
    boolean individual = false;
    boolean all = false;
    /**
     * Built only for CHEST, AIR and ENDER_CHEST blocks. Counter 0 raises timeToOpen only for those
     * same types.
     */
    Object chestOpenPacket, chestClosePacket;
    /**
     * One-shot flags. Whichever sender runs next, sendPackets or the item loop, acts on them and
     * then resets them to false.
     */
    boolean timeToOpen = false;
    boolean timeToClose = false;
    Block block;
    /**
     * Maps lists of permission nodes to rewards that an opener holding any node in the list may
     * not draw.
     */
    HashMap<List<String>, List<Reward>> blacklistedPermissions;
    /**
     * Rewards barred for this opener. They seed excludeRewards and are the only exclusion when
     * rewards may repeat.
     */
    final Set<Reward> removeItems = new HashSet<>();

    boolean rewardsDontRepeat = false;
    /**
     * Rewards the draw must skip. It grows with each pick while rewardsDontRepeat holds.
     */
    List<Reward> excludeRewards = new ArrayList<>();
    /**
     * Drawn before any random low reward. Each pick is removed, so every guaranteed reward lands
     * once as long as the crate size allows.
     */
    List<Reward> guaranteedRewards = new ArrayList<>();
    /**
     * The two figures: the left one is dressed in white leather and the right one in black at
     * counter 0.
     */
    final PacketHologram leftPerson, rightPerson;
    PacketHologram spinningHead = null, textHologram = null;
    /**
     * When raised, textHologram is resent with the two-argument sendAllPackets form to players who
     * were already shown the scene.
     */
    boolean timeToSpawn = false;
    /**
     * Guards the one-time release of the global opening count, the placed-crate count and the
     * player state, which both the second closing task and clearRunnable perform.
     */
    boolean openingReleased = false;

    ItemStack headLock = XMaterial.PLAYER_HEAD.parseItem();
    float yaw;
    List<Item> droppedItems = new ArrayList<Item>();
    final List<Object> clothingPackets = new ArrayList<>();
    ItemStack playerHead = XMaterial.PLAYER_HEAD.parseItem();
    /**
     * Packet-side item entities, one per drawn reward, created at counter 102. The three lists
     * below hold their spawn and metadata packets, the teleport packets rebuilt each item-loop
     * tick, and the destroy packets.
     */
    List<Object> entityItems = new ArrayList<Object>();
    List<Object> droppedItemsSpawnPackets = new ArrayList<>();
    List<Object> droppedItemsTeleportPackets = new ArrayList<>();
    List<Object> droppedItemsDestroyPackets = new ArrayList<>();
    /**
     * One block behind each figure. Nearby players see a fake beacon here until the close restores
     * the real block.
     */
    Location leftBeaconLoc, rightBeaconLoc;
    boolean spawnItems = false, despawnItems = false;
    /**
     * 2 for South, 4 for East, 3 for North and 5 for any other direction.
     */
    int directionInteger;

    /**
     * Wool-headed holograms that rise from the beacons, fly above the crate and then circle it
     * until counter 100.
     */
    PacketHologram leftBlock, rightBlock;
    /**
     * Used as offset vectors: only their X and Z are read, at counter 5, where they shift each
     * path's end 0.8 blocks sideways.
     */
    Location addRight, addLeft;
    /**
     * Paths read one entry per tick through locationIndex. They are rebuilt at counters 5, 11 and
     * 14, and locationIndex is reset at 11 and 14.
     */
    List<Location> locationListLeft = new ArrayList<>();
    List<Location> locationListRight = new ArrayList<>();
    int locationIndex = 0;
    final List<Location> particleLocations = new ArrayList<>();

    /**
     * Angle rate for the orbit. It grows by 0.15 on every orbit tick, or by 0.30 after counter 47,
     * so the blocks speed up as they circle.
     */
    float radPerSec = 1;
    /**
     * Vertical offset of the orbiting blocks, added for one block and subtracted for the other. up
     * flips at ±1, so the two bob in opposite directions.
     */
    double yDif = 0;
    boolean up = true;
    List<Reward> rewards = new ArrayList<>();
    /**
     * 0 means the item loop has not started yet. Its first tick sets this to the crate Y plus 1.5.
     */
    double itemYLoc = 0;
    /**
     * Compared directly with a squared distance in getNearbyEntitiesSounds.
     */
    int soundHearingDistance;
    private String uniqueOpeningID;

    /**
     * Union of every player who has ever been in shownToPlayers. It only grows, and only in
     * sendPackets.
     */
    private Set<Player> shownToPlayersAll = new HashSet<>();

    /**
     * Does all placement and bookkeeping up front, so run only moves holograms and sends packets.
     * Every offset is anchored on the block's corner location.
     */
    public YinYangAnimation(RepeatingTaskHelper task, Block block, Player p, Material type, Crate crate, INMSHandler handler, String direction) {
        // Falls back to 8 when the key is absent.
        soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);
        this.taskHelper = task;
        this.uniqueOpeningID = taskHelper.getUniqueOpeningID();

        this.MainLoc = block.getLocation();
        this.direction = direction;
        this.pl = p;

        // A null handler is replaced with the one from NameTagAPI, so that every packet built
        // below has a handler.
        if (handler == null) {
            handler = NameTagAPI.getNMSHandler();
        }
        this.handler = handler;
        this.block = block;
        this.setCrate(crate);
        // Copied into this instance's own list, so the draw can remove picked rewards without
        // changing the crate's list.
        guaranteedRewards.addAll(crate.getGuaranteedRewards());

        // The key is built from the world name and double coordinates, for example
        // "world=world,x=10.0,y=64.0,z=-3.0", so it must match the stored format exactly.
        LocationConfigInfo configInfo = MonthlyCrate.getLocationHandler().getLocationInfo("world=" + block.getWorld().getName() + ",x=" + block.getLocation().getX() + ",y=" + block.getLocation().getY() + ",z=" + block.getLocation().getZ());
        String directionHologram;
        // A stored direction wins. Without a saved entry for this block, the opener's current
        // facing is used.
        if (configInfo == null) {
            directionHologram = MonthlyCrate.getPlayerDirection(p);
        } else {
            directionHologram = configInfo.getDirection();
        }
        Location left, right, itemLoc;
        // For a block at x=10, the left figure stands at x=12.35 and the right at x=8.75, which is
        // 1.85 and 1.75 from the block center at 10.5. Their yaws differ by 180 so they face each
        // other, and the beacons sit one block back on Z.
        if (directionHologram.equalsIgnoreCase("South")) {
            directionInteger = 2;
            yaw = -90;
            left = this.MainLoc.clone().add(2.35, 0, 0.5);
            right = this.MainLoc.clone().add(-1.25, 0, 0.5);
            left.setYaw(yaw + 180);
            right.setYaw(yaw);
            itemLoc = this.MainLoc.clone().add(0.5, -1.5, 0.5);

            leftBeaconLoc = left.clone().add(0, 0, -1);
            rightBeaconLoc = right.clone().add(0, 0, -1);

            addRight = new Location(right.getWorld(), 0.8, 0, 0);
            addLeft = new Location(right.getWorld(), -0.8, 0, 0);
        } else if (directionHologram.equalsIgnoreCase("East")) {
            directionInteger = 4;
            yaw = 180;
            left = this.MainLoc.clone().add(0.5, 0, -1.35);
            right = this.MainLoc.clone().add(0.5, 0, 2.25);
            left.setYaw(yaw + 180);
            right.setYaw(yaw);
            itemLoc = this.MainLoc.clone().add(0.5, -1.5, 0.5);

            leftBeaconLoc = left.clone().add(-1, 0, 0);
            rightBeaconLoc = right.clone().add(-1, 0, 0);

            addRight = new Location(right.getWorld(), 0, 0, -0.8);
            addLeft = new Location(right.getWorld(), 0, 0, 0.8);
        } else if (directionHologram.equalsIgnoreCase("North")) {
            directionInteger = 3;
            yaw = 90;
            left = this.MainLoc.clone().add(-1.35, 0, 0.5);
            right = this.MainLoc.clone().add(2.25, 0, 0.5);
            left.setYaw(yaw + 180);
            right.setYaw(yaw);
            itemLoc = this.MainLoc.clone().add(0.5, -1.5, 0.5);

            leftBeaconLoc = left.clone().add(0, 0, -1);
            rightBeaconLoc = right.clone().add(0, 0, -1);

            addRight = new Location(right.getWorld(), -0.8, 0, 0);
            addLeft = new Location(right.getWorld(), 0.8, 0, 0);
        } else {
            directionInteger = 5;
            yaw = 0;
            left = this.MainLoc.clone().add(0.5, 0, 2.35);
            left.setYaw(180);
            right = this.MainLoc.clone().add(0.5, 0, -1.25);
            itemLoc = this.MainLoc.clone().add(0.5, -1.5, 0.5);

            leftBeaconLoc = left.clone().add(-1, 0, 0);
            rightBeaconLoc = right.clone().add(-1, 0, 0);

            addRight = new Location(right.getWorld(), 0, 0, 0.8);
            addLeft = new Location(right.getWorld(), 0, 0, -0.8);
        }

        // Both Individual and Opener make getNearbyEntities return an empty set; the senders then
        // add the opener on their own.
        individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");

        all = crate.getVisibilityOption().equalsIgnoreCase("All");


        // Squared here so the per-tick checks avoid a square root: a configured reach of 20
        // becomes 400, and a proximity of 3 becomes 9.
        howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        proximityDistance = crate.getProximity() * crate.getProximity();

        rewardsDontRepeat = crate.getRewardsDontRepeat();

        this.blacklistedPermissions = crate.getBlacklistedPermissions();
        // An AIR block still gets chest packets, which is what lets counter 0 open a chest that
        // players only see through packets.
        if (block.getType() == Material.CHEST || block.getType() == Material.AIR) {
            chestOpenPacket = handler.getOpenChestPacket(block.getLocation(), true);

            chestClosePacket = handler.getOpenChestPacket(block.getLocation(), false);
        } else if (block.getType() == Material.ENDER_CHEST) {
            chestOpenPacket = handler.getOpenEnderChestPacket(block.getLocation(), true);

            chestClosePacket = handler.getOpenEnderChestPacket(block.getLocation(), false);
        }

        leftPerson = new PacketHologram("", left, left.getY(), handler, false);

        // The head item is given a skin from a fixed texture value.
        headLock.setItemMeta(SkullUtils.applySkin(headLock.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjQ3ZTNlZGQyOWMxYjk2YmNkMjk4YWNmY2YyOTVhYzVmNjFjNjhmNWM2Yzk3ZGMzMmUxMzg4OTZkOGFiNmEyMSJ9fX0="));

        rightPerson = new PacketHologram("", right, right.getY(), handler, false);

        // The break leaves only the inner loop, so every permission list is still checked. Rewards
        // from several matched lists merge in the set without duplicates.
        for (List<String> permissions : blacklistedPermissions.keySet()) {
            for (String perm : permissions) {
                if (p.hasPermission(perm)) {
                    removeItems.addAll(blacklistedPermissions.get(permissions));
                    break;
                }
            }
        }
        // Cleared first so excludeRewards holds exactly the blacklist before the draw starts
        // adding picks.
        excludeRewards.clear();
        excludeRewards.addAll(removeItems);

        itemLoc.setYaw(yaw - 90);
        // The wool blocks start half a block below the beacon positions.
        leftBlock = new PacketHologram("", leftBeaconLoc, leftBeaconLoc.getY() - 0.5, handler);
        rightBlock = new PacketHologram("", rightBeaconLoc, rightBeaconLoc.getY() - 0.5, handler);

        // The figures are placed and their teleport packets built before the first tick, so the
        // first send already shows them in place.
        leftPerson.teleport(left);
        leftPerson.createTeleportPacket();

        rightPerson.teleport(right);
        rightPerson.createTeleportPacket();
        // First closing task: it marks every hologram for destruction, pushes one last send and
        // then runs clearRunnable, which queues the rewards and cancels the animation.
        BukkitRunnable runnable = new BukkitRunnable() {
            @Override
            public void run() {
                timeToClose = true;
                droppedItems.forEach(item -> item.remove());
                leftPerson.setTimeToDestroy(true);
                rightPerson.setTimeToDestroy(true);
                leftBlock.setTimeToDestroy(true);
                rightBlock.setTimeToDestroy(true);
                if (textHologram != null) {
                    textHologram.setTimeToDestroy(true);
                }
                // Sent before clearRunnable, so the destroy packets reach the shown players while
                // shownToPlayers still lists them.
                sendPackets();

                clearRunnable();
            }

        };


        // Second closing task: it despawns the reward items, unhides holograms at this location
        // for the opener and for shown players, and releases the opening if clearRunnable has not
        // done so yet.
        BukkitRunnable runnable2 = new BukkitRunnable() {
            @Override
            public void run() {
                timeToClose = true;
                despawnItems = true;
                // The location is queued for unhiding only if it is in the opener's hidden set.
                // The per-player set is created on first use.
                if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId()) && crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(MainLoc)) {
                    if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {
                        crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(MainLoc);
                    } else crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
                }

                // Set before the release, so clearRunnable's own guard sees it and skips a second
                // decrement.
                if (!openingReleased) {
                    openingReleased = true;
                    MonthlyCrate.GlobalCratesOpening--;
                    if (!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC") || crate.getDisplayType().equalsIgnoreCase("MOB"))) {
                        crate.getDynamicCratePlaceholder().place(MainLoc);
                    }

                    // The placed-crate count is only lowered while it is positive, so it never
                    // drops below 0.
                    if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) != 0) {
                        MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
                    }
                    PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
                    playerData.setOpeningCrate(false, MainLoc);
                    crate.removePlayerOpeningCrate(pl, MainLoc);
                    if (!crate.isRerollEnabled()) {
                        playerData.closeCrate();
                    }
                }

                // Repeats the opener's unhide step for every player who was shown the scene.
                shownToPlayers.forEach(player -> {
                    if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId()) && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(MainLoc)) {
                        if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                            crate.getUnhideHologramLocations().get(player.getUniqueId()).add(MainLoc);
                        } else crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
                    }
                });
                sendPackets();
            }

        };


        // Delays both closing tasks by 14 and then 400 ticks, so they run about 20.7 seconds after
        // construction.
        BukkitRunnable firstRun = new BukkitRunnable() {

            @Override
            public void run() {
                runnable.runTaskLater(MonthlyCrate.getInstance(), 20 * 20);
                runnable2.runTaskLater(MonthlyCrate.getInstance(), 20 * 20);
            }

        };

        firstRun.runTaskLater(MonthlyCrate.getInstance(), 14);


        // Cancels the repeating task after 4200 ticks, which is 3.5 minutes, as a fallback in case
        // the normal close has not already done so.
        BukkitRunnable shutDownRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                if (taskHelper != null) {
                    Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
                }
            }
        };
        shutDownRunnable.runTaskLater(MonthlyCrate.getInstance(), 20 * 60 * 3 + 20 * 30); // shut down animation
    }


    /**
     * Each call handles the stages that match the current counter, rebuilds the figures' metadata,
     * increments the counter and then sends. Ranges overlap: counters 15 and 16 run both the block
     * path and the head turn.
     */
    public void run() {

        // Dresses the figures, prepares the wool blocks and opens the chest, all once.
        if (taskHelper.getCounter() == 0) { // start of animation
            leftPerson.createMetadataPacket();
            rightPerson.createMetadataPacket();

            // Both helmets use this one skinned head.
            playerHead.setItemMeta(SkullUtils.applySkin(playerHead.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvN2ZjMGUwNDFlNDVlMWQ5NjkzNGJiOTE1OWU3YjllMWVkNzRmZjk5YTliOTM0MjIxNDMwMmZkYmE1N2ZkMiJ9fX0="));

            clothingPackets.add(leftPerson.createAndGetEquipmentPacketHelmet(playerHead));

            // White leather for the left figure. The same builder is then switched to other armor
            // pieces and later recolored black for the right figure.
            ItemBuilder builder = new ItemBuilder(XMaterial.LEATHER_CHESTPLATE.parseItem());
            builder.setColor(new RGBColor(255, 255, 255));
            clothingPackets.add(leftPerson.createAndGetEquipmentPacketChest(builder.getItem()));

            builder.setMaterial(XMaterial.LEATHER_LEGGINGS.parseMaterial());
            clothingPackets.add(leftPerson.createAndGetEquipmentPacketLegs(builder.getItem()));

            builder.setMaterial(XMaterial.LEATHER_BOOTS.parseMaterial());
            clothingPackets.add(leftPerson.createAndGetEquipmentPacketBoots(builder.getItem()));
            // clothingPackets is shared. After the left figure's four adds its list holds 4 packets,
            // and the right figure's calls append 4 more to that same list.
            leftPerson.setEquipmentPacket(clothingPackets);

            // RIGHTY
            builder.setColor(new RGBColor(0, 0, 0));
            clothingPackets.add(rightPerson.createAndGetEquipmentPacketHelmet(playerHead));

            builder.setMaterial(XMaterial.LEATHER_CHESTPLATE.parseMaterial());
            clothingPackets.add(rightPerson.createAndGetEquipmentPacketChest(builder.getItem()));

            builder.setMaterial(XMaterial.LEATHER_LEGGINGS.parseMaterial());
            clothingPackets.add(rightPerson.createAndGetEquipmentPacketLegs(builder.getItem()));

            builder.setMaterial(XMaterial.LEATHER_BOOTS.parseMaterial());
            clothingPackets.add(rightPerson.createAndGetEquipmentPacketBoots(builder.getItem()));
            rightPerson.setEquipmentPacket(clothingPackets);

            // The wool helmets are the only thing that makes the two moving holograms look like
            // blocks.
            leftBlock.createEquipmentPacketHelmet(XMaterial.WHITE_WOOL.parseItem());
            rightBlock.createEquipmentPacketHelmet(XMaterial.BLACK_WOOL.parseItem());

            leftBlock.createMetadataPacket();
            rightBlock.createMetadataPacket();

            // Raised only for block types whose open packet the constructor built.
            if (block.getType() == Material.CHEST || block.getType() == Material.ENDER_CHEST) {
                timeToOpen = true;
            } else if (block.getType() == Material.AIR) {
                timeToOpen = true;
            }


            rightPerson.setRightArmPose(0, 180, 0);
        }


        // getNextPose3(325, 360, 0, c, 5, true) gives 360 - 7c, so the left arm moves from 360 to
        // 325 over counters 0 to 5. The right arm gets 7c, from 0 to 35.
        if (taskHelper.getCounter() <= 5) {
            leftPerson.setRightArmPose(getNextPose3(325, 360, 0, taskHelper.getCounter(), 5, true), 90, 0);

            rightPerson.setLeftArmPose(getNextPose3(35, 0, 0, taskHelper.getCounter(), 5, false), 90, 0);

            // The path end sits beside each figure at beacon height minus 0.5, shifted 0.8 blocks
            // by addRight or addLeft.
            if (taskHelper.getCounter() == 5) {
                Location locRight = rightPerson.getLocation();
                locRight.setY(rightBeaconLoc.getY() - 0.5);
                locRight.add(addRight.getX(), 0, addRight.getZ());
                Location locLeft = leftPerson.getLocation();
                locLeft.setY(leftBeaconLoc.getY() - 0.5);
                locLeft.add(addLeft.getX(), 0, addLeft.getZ());
                // Counters 6 to 10 read indices 0 to 4, so each list must hold at least five
                // entries; otherwise get throws IndexOutOfBoundsException.
                locationListLeft = MonthlyCrate.getLocationsToBlock(leftBlock.getLocation(), locLeft, 5);
                locationListRight = MonthlyCrate.getLocationsToBlock(rightBlock.getLocation(), locRight, 5);
            }
        }

        if (taskHelper.getCounter() >= 6 && taskHelper.getCounter() <= 10) {

            // Over counters 6 to 10 the left arm's yaw goes 90, 67.5, 45, 22.5, 0, while the right
            // arm's goes from 90 to 180 in steps of 22.5.
            leftPerson.setRightArmPose(325, getNextPose3(0, 90, 6, taskHelper.getCounter(), 10, true), 0);

            rightPerson.setLeftArmPose(35, getNextPose3(180, 90, 6, taskHelper.getCounter(), 10, false), 0);
            leftPerson.setLeftArmPose(getNextPose3(325, 360, 6, taskHelper.getCounter(), 10, true), 0, 0);
            rightPerson.setRightArmPose(getNextPose3(35, 0, 6, taskHelper.getCounter(), 10, false), 180, 0);


            // Advances each block one path entry per tick and builds its teleport packet for this
            // tick's send.
            leftBlock.teleport(locationListLeft.get(locationIndex));
            rightBlock.teleport(locationListRight.get(locationIndex));
            leftBlock.createTeleportPacket();
            rightBlock.createTeleportPacket();
            locationIndex++;
        }

        if (taskHelper.getCounter() >= 11 && taskHelper.getCounter() <= 16) {
            // Counters 11, 12 and 13 follow a path one block straight up, reading indices 0 to 2.
            if (taskHelper.getCounter() == 11) {
                locationIndex = 0;
                locationListLeft = MonthlyCrate.getLocationsToBlock(leftBlock.getLocation(), new Location(leftBeaconLoc.getWorld(), leftBlock.getLocation().getX(), leftBlock.getLocation().getY() + 1, leftBlock.getLocation().getZ()), 3);

                locationListRight = MonthlyCrate.getLocationsToBlock(rightBlock.getLocation(), new Location(rightBeaconLoc.getWorld(), rightBlock.getLocation().getX(), rightBlock.getLocation().getY() + 1, rightBlock.getLocation().getZ()), 3);
            }
            // Counters 14, 15 and 16 follow a new path from wherever the block now is to 2.5 above
            // the crate's corner.
            if (taskHelper.getCounter() == 14) {
                locationIndex = 0;
                locationListLeft = MonthlyCrate.getLocationsToBlock(leftBlock.getLocation(), new Location(MainLoc.getWorld(), MainLoc.getX(), MainLoc.getY() + 2.5, MainLoc.getZ()), 3);

                locationListRight = MonthlyCrate.getLocationsToBlock(rightBlock.getLocation(), new Location(MainLoc.getWorld(), MainLoc.getX(), MainLoc.getY() + 2.5, MainLoc.getZ()), 3);
            }
            if (taskHelper.getCounter() <= 16) {
                leftBlock.teleport(locationListLeft.get(locationIndex));
                rightBlock.teleport(locationListRight.get(locationIndex));
                leftBlock.createTeleportPacket();
                rightBlock.createTeleportPacket();
                locationIndex++;
            }
            // The interpolation runs past its max of 14, so it extrapolates. The left arms read
            // 325, 283.3, 241.7 and 200 at counter 14, then 158.3 and 116.7 at 15 and 16.
            leftPerson.setRightArmPose(getNextPose3(200, 325, 11, taskHelper.getCounter(), 14, true), 0, 0);

            leftPerson.setLeftArmPose(getNextPose3(200, 325, 11, taskHelper.getCounter(), 14, true), 0, 0);

            rightPerson.setRightArmPose(getNextPose3(160, 35, 11, taskHelper.getCounter(), 14, false), 180, 0);

            rightPerson.setLeftArmPose(getNextPose3(160, 35, 11, taskHelper.getCounter(), 14, false), 180, 0);

            // Lightning is struck two blocks above each block at the end of the flight. The
            // packets go out on this tick's send.
            if (taskHelper.getCounter() == 16) {
                lightningPackets.add(handler.getLightningPacket(leftBlock.getLocation().clone().add(0, 2, 0)));
                lightningPackets.add(handler.getLightningPacket(rightBlock.getLocation().clone().add(0, 2, 0)));
                particleLocations.clear();
            }
        }
        if (taskHelper.getCounter() >= 17 && taskHelper.getCounter() <= 100) {

            int i = 0;
            for (PacketHologram block : Arrays.asList(rightBlock, leftBlock)) {
                // The right block is at angle argument 0 and the left at 3. At counter 17,
                // radPerSec is 1, so the right block gets 1/20*17 = 0.85. At 18 it gets 1.15/20*18
                // = 1.035.
                Location particleLoc = Utils.getLocationAroundCircle(MainLoc.clone().add(0.5, 2.5, 0.5), 1.5, radPerSec / 20 * taskHelper.getCounter() + i);
                if (i == 0) {
                    block.teleport(new Location(particleLoc.getWorld(), particleLoc.getX(), particleLoc.getY() + yDif, particleLoc.getZ()));
                } else {
                    block.teleport(new Location(particleLoc.getWorld(), particleLoc.getX(), particleLoc.getY() - yDif, particleLoc.getZ()));
                }
                block.createTeleportPacket();
                i += 3;
            }

            sendForcefieldParticles();
            // Raised after this tick's positions are set, so the new rate applies from the next
            // counter.
            radPerSec += 0.15;

            if (taskHelper.getCounter() > 47) {
                radPerSec += 0.15;
            }

            // yDif rises or falls by 0.025 per tick and reverses once it reaches ±1.
            if (yDif >= 1) {
                up = false;
            } else if (yDif <= -1) {
                up = true;
            }
            if (up) {
                yDif += 0.025;
            } else yDif -= 0.025;
            // Old versions play an Effect and newer ones a Particle with the same name. Exactly
            // one of the two names is non-null.
            if (taskHelper.getCounter() == 100) {
                sendParticlesAndEffects(MainLoc.clone().add(0, 3, 0), Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 3);
                leftBlock.setTimeToDestroy(true);
                rightBlock.setTimeToDestroy(true);
            }
        }
        // The draw and the item entity build run in a separate task on the next tick.
        if (taskHelper.getCounter() == 102) {

            new BukkitRunnable() {
                @Override
                public void run() {
                    // Draws crate.getSize() rewards in total, counting guaranteed ones.
                    for (int i = 0; i < crate.getSize(); i++) {
                        // When the crate shows at least as many slots as it has low rewards, the
                        // no-repeat rule is dropped once the pool has run out. The blacklist is
                        // then enforced through removeItems alone.
                        if (rewardsDontRepeat && crate.getLowRewards().size() <= crate.getSize() && i >= crate.getLowRewards().size()) {
                            // For example, with 2 low rewards and a size of 3, the flag drops at i
                            // = 2, so the third draw excludes only removeItems and may repeat an
                            // earlier pick.
                            rewardsDontRepeat = false;
                        }

                        Reward reward;
                        // A random guaranteed reward is taken and removed, so each one lands once
                        // before any random low reward.
                        if (!guaranteedRewards.isEmpty()) {
                            reward = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                            guaranteedRewards.remove(reward);
                        } else {
                            // When repeats are allowed, a fresh copy of the blacklist is passed,
                            // so the draw cannot change removeItems.
                            reward = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
                        }
                        rewards.add(reward);

                        if (rewardsDontRepeat) {
                            excludeRewards.add(reward);
                        }
                    }
                    // Items are stacked 1.5 blocks apart, starting 1.5 above the crate's corner
                    // shifted to the block center.
                    double currentHeight = 0;
                    for (Reward reward : rewards) {
                        Object toDrop = handler.getEntityItem(MainLoc.clone().add(0.5, 1.5 + currentHeight, 0.5), reward.getReward(), true, true);

                        entityItems.add(toDrop);

                        // Each item adds two spawn-side packets, the spawn packet then the
                        // metadata packet, in that order.
                        droppedItemsSpawnPackets.add(handler.getItemSpawnPacket(toDrop));
                        droppedItemsSpawnPackets.add(handler.getItemMetaDataPacket(toDrop));

                        droppedItemsDestroyPackets.add(handler.getItemDestroyPacket(toDrop));
                        currentHeight += 1.5;
                    }
                    // The next sender shows the items only to players who were already shown the
                    // scene, and only once, because the flag is then reset.
                    spawnItems = true;

                }
            }.runTask(MonthlyCrate.getInstance());
        }

        // Starts a separate loop that lowers the items and draws particle rings under them, with
        // its own copy of the delivery logic.
        if (taskHelper.getCounter() == 103) {
            final BukkitRunnable run = new BukkitRunnable() {
                @Override
                public void run() {
                    // The 0 check picks the starting height on the first tick only.
                    if (itemYLoc == 0) {
                        itemYLoc = MainLoc.getY() + 1.5;
                    }
                    itemYLoc -= 0.02;
                    Location midLoc = MainLoc.clone().add(0.5, 0, 0.5);
                    midLoc.setY(itemYLoc);
                    droppedItemsTeleportPackets.clear();

                    for (Object item : entityItems) {
                        // With the crate at y=64, the first tick sets itemYLoc to 65.48. The items
                        // then sit at 66.98, 68.48 and so on, each 1.5 above the one before, and
                        // all of them sink 0.02 per tick.
                        midLoc.add(0, 1.5, 0);
                        handler.teleportItem(midLoc, item);
                        droppedItemsTeleportPackets.add(handler.getTeleportPacket(item));
                        // A ring of six alternating white and black dust points is drawn 0.35
                        // below each item.
                        sendFinalParticles(getSpawnLocations2(midLoc.clone().add(0, -0.35, 0), 0.3, 6));
                    }

                    // Mirrors the player handling in sendPackets. The one-shot flags are consumed
                    // by whichever of the two runs first.
                    Set<Player> near = getNearbyEntities();
                    if (pl != null && pl.isOnline()) {
                        near.add(pl);
                    }
                    near.forEach(player -> {
                        if (player != null && player.isOnline()) {
                            if (!shownToPlayers.contains(player)) {
                                player.sendBlockChange(leftBeaconLoc, Material.BEACON, (byte) 0);
                                player.sendBlockChange(rightBeaconLoc, Material.BEACON, (byte) 0);
                                getAllHolograms().forEach(hologram -> {
                                    if (hologram.isTimeToDestroy()) {
                                        handler.sendPacket(player, hologram.getDestroyPacket());
                                    } else {
                                        hologram.sendAllPackets(player, true);
                                    }
                                });
                                shownToPlayers.add(player);
                            } else {
                                if (spawnItems) {
                                    droppedItemsSpawnPackets.forEach(object -> handler.sendPacket(player, object));
                                }
                                if (!droppedItemsTeleportPackets.isEmpty()) {
                                    droppedItemsTeleportPackets.forEach(obj -> {
                                        handler.sendPacket(player, obj);
                                    });
                                }
                                getAllHolograms().forEach(hologram -> {
                                    if (hologram.isTimeToDestroy()) {
                                        handler.sendPacket(player, hologram.getDestroyPacket());
                                    } else if (timeToSpawn && hologram == textHologram) {
                                        hologram.sendAllPackets(player, true);
                                    } else {
                                        hologram.sendAllPackets(player);
                                    }
                                });
                            }
                            if (timeToOpen) {
                                handler.sendPacket(player, chestOpenPacket);
                            }
                            if (timeToClose) {
                                handler.sendPacket(player, chestClosePacket);

                                if (block.getType() == Material.AIR || block.getType() == XMaterial.BARRIER.parseMaterial()) {
                                    if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                                        player.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                                    } else {
                                        crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(player);
                                    }
                                }
                                player.sendBlockChange(leftBeaconLoc, leftBeaconLoc.getBlock().getType(), leftBeaconLoc.getBlock().getData());
                                player.sendBlockChange(rightBeaconLoc, rightBeaconLoc.getBlock().getType(), rightBeaconLoc.getBlock().getData());
                            }
                            lightningPackets.forEach(object -> handler.sendPacket(player, object));
                            lightningPackets.clear();
                            if (despawnItems) {
                                droppedItemsDestroyPackets.forEach(object -> handler.sendPacket(player, object));
                            }
                        }
                    });
                    if (timeToSpawn) {
                        timeToSpawn = false;
                    }
                    if (timeToOpen) {
                        timeToOpen = false;
                    }
                    if (spawnItems) {
                        spawnItems = false;
                    }
                    if (timeToClose) {
                        timeToClose = false;
                    }
                    // Players who left range lose the holograms and items and are dropped from
                    // shownToPlayers.
                    List<Object> destroyPackets = getDestroyPackets();
                    ArrayList<Player> removeLater = new ArrayList<>();
                    shownToPlayers.forEach(p -> {
                        if (p != null && p.isOnline()) {
                            Player player = p;
                            if (!near.contains(player)) {
                                if (block.getType() == Material.AIR || block.getType() == XMaterial.BARRIER.parseMaterial()) {
                                    if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                                        player.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                                    } else {
                                        crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(player);
                                    }
                                }
                                destroyPackets.forEach(obj -> {
                                    handler.sendPacket(player, obj);
                                });
                                droppedItemsDestroyPackets.forEach(o -> handler.sendPacket(player, o));
                                removeLater.add(p);
                            }
                        }
                    });
                    shownToPlayers.removeAll(removeLater);
                }
            };
            // Runs every tick, starting one tick after counter 103.
            run.runTaskTimer(MonthlyCrate.getInstance(), 1, 1);


            // Ends the item loop 120 ticks, or six seconds, after it is scheduled.
            new BukkitRunnable() {
                @Override
                public void run() {
                    run.cancel();
                }
            }.runTaskLater(MonthlyCrate.getInstance(), 20 * 6L);
        }
        // Over counters 15 to 19, the left head turns 0, 12.5, 25, 37.5, 50 and the right head
        // turns 360 down to 310 in the same steps.
        if (taskHelper.getCounter() >= 15 && taskHelper.getCounter() < 20) {
            leftPerson.setHeadPose(0, getNextPose3(50, 0, 15, taskHelper.getCounter(), 19, false), 0);
            rightPerson.setHeadPose(0, getNextPose3(310, 360, 15, taskHelper.getCounter(), 19, true), 0);
        }

        // Rebuilt each tick so the pose changes made above are in the packets this send delivers.
        if (leftPerson != null) {
            leftPerson.createMetadataPacket();
        }
        if (rightPerson != null) {
            rightPerson.createMetadataPacket();
        }
        // Incremented before sending, so each stage runs once per counter value.
        taskHelper.increment();

        sendPackets();
    }

    /**
     * Draws two cones of particles above the wool blocks, built as stacked horizontal rings from
     * getSpawnLocations2.
     */
    public void sendForcefieldParticles() {
        int amount = 1;
        double space = 0.6;
        // The left cone starts 1.2 above the block, with rings of 1, 3, 3, 5, 3 and 1 points at
        // radii 0.6, 0.6, 0.55, 0.5, 0.42 and 0.32, each ring 0.3 higher than the last.
        Location locationSpawn = leftBlock.getLocation().clone().add(0, 1.2, 0);
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space, amount));
        locationSpawn.add(0, 0.3, 0);
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space, 3));
        locationSpawn.add(0, 0.3, 0);
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space - 0.05, 3));
        locationSpawn.add(0, 0.3, 0);
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space - 0.05 - 0.05, 5));
        locationSpawn.add(0, 0.3, 0);
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space - 0.05 - 0.05 - 0.08, 3));
        locationSpawn.add(0, 0.3, 0);
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space - 0.05 - 0.05 - 0.08 - 0.1, 1));
        particleLocations.forEach(l -> {
            // White snowflakes here. Before 1.17 the helper swaps them for cloud particles, and on
            // old versions a firework spark effect is played instead.
            sendParticlesAndEffects(l, Utils.isVersionOld() ? "FIREWORKS_SPARK" : null, Utils.isVersionOld() ? null : "SNOWFLAKE", 0, 255, 255, 255);
        });
        particleLocations.clear();

        // The right cone's rings shrink from 6 points to 1, at radii 0.5, 0.5, 0.45, 0.4, 0.32 and
        // 0.22, each ring 0.2 higher than the last.
        amount = 6;
        space = 0.5;
        locationSpawn = rightBlock.getLocation().clone().add(0, 1.2, 0);
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space, amount));
        locationSpawn.add(0, 0.2, 0);
        amount -= 1;
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space, amount));
        locationSpawn.add(0, 0.2, 0);
        amount -= 1;
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space - 0.05, amount));
        locationSpawn.add(0, 0.2, 0);
        amount -= 1;
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space - 0.05 - 0.05, amount));
        locationSpawn.add(0, 0.2, 0);
        amount -= 1;
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space - 0.05 - 0.05 - 0.08, amount));
        locationSpawn.add(0, 0.2, 0);
        amount -= 1;
        particleLocations.addAll(getSpawnLocations2(locationSpawn, space - 0.05 - 0.05 - 0.08 - 0.1, amount));
        particleLocations.forEach(l -> {
            // Black dust (REDSTONE with all color values 0) on newer versions.
            sendParticlesAndEffects(l, Utils.isVersionOld() ? "FIREWORKS_SPARK" : null, Utils.isVersionOld() ? null : "REDSTONE", 0, 0, 0, 0);
        });
        particleLocations.clear();
    }

    public Location getMainLoc() {
        return MainLoc;
    }

    public Crate getCrate() {
        return crate;
    }

    public void setCrate(Crate crate) {
        this.crate = crate;
    }

    /**
     * Delivers this tick's state to every nearby player, and to the opener. Players seen for the
     * first time get full hologram spawns and fake beacons; players already shown get incremental
     * packets; players who left range get destroy packets and their real blocks back.
     */
    public void sendPackets() {
        Set<Player> near = getNearbyEntities();
        if (pl != null && pl.isOnline()) {
            near.add(pl);
        }
        // A snapshot, so every player in this call gets the same teleport packets.
        List<Object> toSend = new ArrayList<>(droppedItemsTeleportPackets);
        near.forEach(player -> {
            if (player != null && player.isOnline()) {
                // The first delivery sends full spawns, so players who arrive late still see every
                // hologram. This round does not send them item spawn packets.
                if (!shownToPlayers.contains(player)) {
                    player.sendBlockChange(leftBeaconLoc, Material.BEACON, (byte) 0);
                    player.sendBlockChange(rightBeaconLoc, Material.BEACON, (byte) 0);
                    getAllHolograms().forEach(hologram -> {
                        if (hologram.isTimeToDestroy()) {
                            handler.sendPacket(player, hologram.getDestroyPacket());
                        } else {
                            hologram.sendAllPackets(player, true);
                        }
                    });
                    shownToPlayers.add(player);
                } else {
                    if (spawnItems) {
                        droppedItemsSpawnPackets.forEach(obj -> handler.sendPacket(player, obj));
                    }
                    if (!toSend.isEmpty()) {
                        toSend.forEach(obj -> {
                            handler.sendPacket(player, obj);
                        });
                    }
                    // Holograms marked for destruction send their destroy packet instead of
                    // updates.
                    getAllHolograms().forEach(hologram -> {
                        if (hologram.isTimeToDestroy()) {
                            handler.sendPacket(player, hologram.getDestroyPacket());
                        } else if (timeToSpawn && hologram == textHologram) {
                            hologram.sendAllPackets(player, true);
                        } else {
                            hologram.sendAllPackets(player);
                        }
                    });
                }
                if (timeToOpen) {
                    handler.sendPacket(player, chestOpenPacket);
                }
                // On close, the fake beacons are replaced with the real blocks. An AIR or BARRIER
                // crate block is restored either from the world or through the entity stored in
                // the crate's map under the block location string.
                if (timeToClose) {
                    handler.sendPacket(player, chestClosePacket);

                    if (block.getType() == Material.AIR || block.getType() == XMaterial.BARRIER.parseMaterial()) {
                        if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                            player.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                        } else {
                            crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(player);
                        }
                    }
                    player.sendBlockChange(leftBeaconLoc, leftBeaconLoc.getBlock().getType(), leftBeaconLoc.getBlock().getData());
                    player.sendBlockChange(rightBeaconLoc, rightBeaconLoc.getBlock().getType(), rightBeaconLoc.getBlock().getData());
                }
                lightningPackets.forEach(object -> handler.sendPacket(player, object));
                lightningPackets.clear();
                if (despawnItems) {
                    droppedItemsDestroyPackets.forEach(obj -> handler.sendPacket(player, obj));
                }
            }
        });
        // One-shot flags are reset after the loop, so every player in this call sees the same
        // flags.
        if (timeToSpawn) {
            timeToSpawn = false;
        }
        if (timeToOpen) {
            timeToOpen = false;
        }
        if (spawnItems) {
            spawnItems = false;
        }
        if (timeToClose) {
            timeToClose = false;
        }
        // Built once per call and reused for every player who left range.
        List<Object> destroyPackets = getDestroyPackets();
        ArrayList<Player> removeLater = new ArrayList<>();
        shownToPlayers.forEach(p -> {
            if (p != null && p.isOnline()) {
                Player player = p;
                if (!near.contains(player)) {
                    if (block.getType() == Material.AIR || block.getType() == XMaterial.BARRIER.parseMaterial()) {
                        if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                            player.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                        } else {
                            crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(player);
                        }
                    }
                    player.sendBlockChange(leftBeaconLoc, leftBeaconLoc.getBlock().getType(), leftBeaconLoc.getBlock().getData());
                    player.sendBlockChange(rightBeaconLoc, rightBeaconLoc.getBlock().getType(), rightBeaconLoc.getBlock().getData());

                    destroyPackets.forEach(obj -> {
                        handler.sendPacket(player, obj);
                    });
                    droppedItemsDestroyPackets.forEach(o -> handler.sendPacket(player, o));
                    removeLater.add(p);
                }
            }
        });
        // The union is taken before removal, so players who left range this call are still kept in
        // it.
        shownToPlayersAll.addAll(shownToPlayers);
        shownToPlayers.removeAll(removeLater);
    }


    /**
     * Returns only the holograms that are non-null, in a fixed order. Both the senders and
     * getDestroyPackets use this list.
     */
    public List<PacketHologram> getAllHolograms() {
        List<PacketHologram> holograms = new ArrayList<>();
        if (spinningHead != null) {
            holograms.add(spinningHead);
        }
        if (leftPerson != null) {
            holograms.add(leftPerson);
        }
        if (rightPerson != null) {
            holograms.add(rightPerson);
        }
        if (leftBlock != null) {
            holograms.add(leftBlock);
        }
        if (rightBlock != null) {
            holograms.add(rightBlock);
        }
        if (textHologram != null) {
            holograms.add(textHologram);
        }
        return holograms;
    }

    /**
     * Returns the players in the crate's world whose squared distance is under howFarShown. Unless
     * the option is All, players within the proximity radius are left out, but the opener is
     * always added. With a reach of 400 and a proximity of 9, a player 2 blocks away (4) is left
     * out and one 10 blocks away (100) is included.
     */
    public Set<Player> getNearbyEntities() {
        if (individual) {
            return new HashSet<>();
        }
        Set<Player> players = new HashSet<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Worlds are compared by reference.
            if (player.getLocation().getWorld() != MainLoc.getWorld()) {
                continue;
            }
            double distance = MainLoc.distanceSquared(player.getLocation());
            if (distance < howFarShown) {
                if (distance > proximityDistance || all) {
                    players.add(player);
                }
            }
        }
        if (pl != null && pl.isOnline()) {
            players.add(pl);
        }
        return players;
    }

    /**
     * Exactly one of effect and particle is expected to be non-null. valueOf throws
     * IllegalArgumentException for a name the running server lacks.
     */
    public void sendParticlesAndEffects(Location loc, String effect, String particle, int amount) {
        Set<Player> near = getNearbyEntities();
        if (pl != null && pl.isOnline()) {
            near.add(pl);
        }
        near.forEach(player -> {
            if (player != null && player.isOnline()) {
                if (effect != null) {
                    player.playEffect(loc, Effect.valueOf(effect), amount);
                } else player.spawnParticle(Particle.valueOf(particle), loc, amount);
            }
        });
    }

    /**
     * One destroy packet per current hologram, in the order given by getAllHolograms.
     */
    public List<Object> getDestroyPackets() {
        List<Object> destroy = new ArrayList<>();
        getAllHolograms().forEach(hologram -> {
            destroy.add(hologram.getDestroyPacket());
        });
        return destroy;
    }


    /**
     * Finishes the opening. It stores the destroy packets for the opener in the crate, queues the
     * rewards, plays the disappear sounds, restores the crate block for the opener, releases the
     * opening once, drops the crate's registered location and cancels the repeating task.
     */
    public void clearRunnable() {
        // The packets are appended when the opener already has an entry, so several openings can
        // queue destroy packets for the same player.
        if (crate.getDeletePacketForPlayer().containsKey(pl)) {
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());

        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }

        // Queued on the next tick under uniqueOpeningID, together with the drawn rewards and the
        // current time.
        new BukkitRunnable() {
            @Override
            public void run() {
                //queue the rewards for giving out, then send the final messages
                crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, pl, rewards, System.currentTimeMillis(), crate));
                Utils.sendFinalMessages(crate, rewards, pl);
            }
        }.runTask(MonthlyCrate.getInstance());

        if (MonthlyCrate.PlayersOpeningCrate.contains(pl)) {
            MonthlyCrate.PlayersOpeningCrate.remove(pl);
        }
        MonthlyCrate.CratesLocationsWithoutPackets.remove(MainLoc);

        // A missing key gives an empty list, so no sound plays.
        List<String> sounds = MonthlyCrate.sounds.containsKey("Quick_Animation_Sounds.On_Crate_Disappear") ? MonthlyCrate.sounds.get("Quick_Animation_Sounds.On_Crate_Disappear") : new ArrayList<>();
        for (String sound : sounds) {
            if (sound != null && !sound.isEmpty()) {
                // matchXSound returns an Optional, and get throws NoSuchElementException for a
                // name it cannot match. Volume and pitch are read from soundsVolumes.
                SoundData soundData = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Quick_Animation_Sounds.On_Crate_Disappear_Volume"), MonthlyCrate.soundsVolumes.get("Quick_Animation_Sounds.On_Crate_Disappear_Pitch"));
                // Listeners are picked by getNearbyEntitiesSounds, not by the packet range, with
                // the opener added.
                Set<Player> near = new HashSet<>(getNearbyEntitiesSounds());
                if (pl != null && pl.isOnline()) {
                    near.add(pl);
                }
                near.forEach(player -> {
                    soundData.playTo(player, MainLoc);
                });
            }
        }


        if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId()) && crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(MainLoc)) {
            if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {
                crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(MainLoc);
            } else crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
        }

        //make sure every player can see the hidden holograms
        shownToPlayers.forEach(player -> unhidePublicHolograms(player));

        // Before 1.13 the block is compared with the legacy SKULL material by name, because
        // the PLAYER_HEAD mapping is only used from 1.13 onward.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? (MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) : (MainLoc.getBlock().getType() == Material.valueOf("SKULL"))) {
            // A head block gets its texture packet resent. Before 1.13 the block is matched by the
            // SKULL name.
            handler.sendPlayerHeadTexturePacket(pl, MainLoc);
        } else {
            if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                pl.sendBlockChange(block.getLocation(), block.getType(), block.getData());
            } else {
                crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(pl);
            }
        }

        // The old value is captured before setting the flag, so both release blocks below run only
        // if the second closing task did not release first.
        boolean releaseState = !openingReleased;
        openingReleased = true;
        if (releaseState) {
            MonthlyCrate.GlobalCratesOpening--;
            if (!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC") || crate.getDisplayType().equalsIgnoreCase("MOB"))) {
                crate.getDynamicCratePlaceholder().place(MainLoc);
            }

            if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) != 0) {
                MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
            }
        }

        // Registered crate locations use this offset from the block corner. An exact equals match
        // is tried first, then the first entry in the same world within 0.01 blocks is removed.
        Location spawnLocation = MainLoc.clone().add(-0.2, 0.0, 0.7);
        if (!MonthlyCrate.CratesLocations.remove(spawnLocation)) { // crate not removed
            for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(spawnLocation.getWorld().getName())) {
                    if (MonthlyCrate.CratesLocations.get(i).distance(spawnLocation) < 0.01) { // crate found
                        MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                        break;
                    }
                }
            }
        }

        if (releaseState) {
            PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
            playerData.setOpeningCrate(false, MainLoc);
            crate.removePlayerOpeningCrate(pl, MainLoc);
            if (!crate.isRerollEnabled()) {
                playerData.closeCrate();
            }
        }

        // Any later send also destroys the reward items.
        despawnItems = true;
        if (crate.getDeletePacketForPlayer().containsKey(pl)) {
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());

        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }

        // Stops the repeating task, so no further run calls happen after this.
        if (taskHelper != null) {
            Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
        }
    }


    /**
     * Queues this location for unhiding for the given player if it is in their hidden set, then
     * resends the crate block view to the opener.
     */
    public void unhidePublicHolograms(Player player) {
        if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId()) && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(MainLoc)) {
            if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                crate.getUnhideHologramLocations().get(player.getUniqueId()).add(MainLoc);
            } else crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
        }

        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? (MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) : (MainLoc.getBlock().getType() == Material.valueOf("SKULL"))) {
            handler.sendPlayerHeadTexturePacket(pl, MainLoc);
        } else {
            if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                pl.sendBlockChange(block.getLocation(), block.getType(), block.getData());
            } else {
                crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(pl);
            }
        }
    }

    /**
     * Returns players in the crate's world whose squared distance is under soundHearingDistance.
     * The default of 8 reaches about 2.83 blocks. For Individual and Opener it returns an empty
     * set, leaving only the opener, whom the caller adds.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        if (individual) {
            return new HashSet<>();
        }
        Set<Player> players = new HashSet<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() != MainLoc.getWorld()) {
                continue;
            }
            double distance = MainLoc.distanceSquared(player.getLocation());
            if (distance < soundHearingDistance) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Linear step from startDegree by (deg - startDegree)/(max - startLoop) per loop. When repeat
     * equals startLoop, one full step is already applied. With deg 90, startDegree 0, startLoop 0,
     * max 10 and positive false, repeat 5 gives 45 and repeat 0 gives 9.
     */
    float getNextPose(float deg, int startLoop, int repeat, int max, float startDegree, boolean positive) {
        float toChange = (deg - startDegree) / (max - startLoop) * (repeat == startLoop ? 1 : repeat - startLoop);
        return positive ? startDegree - toChange : startDegree + toChange;
    }

    /**
     * Returns deg before startLoop. Afterwards it moves by (deg - startDegree)/(max - startLoop)
     * times repeat itself, not repeat - startLoop. With startDegree 0, deg 90, startLoop 5 and max
     * 10, repeat 5 already gives 0.
     */
    float getNextPose2(float startDegree, float deg, int startLoop, int repeat, int max, boolean positive) {
        if (startLoop > repeat) { // we have not yet started on this loop
            return deg;
        }
        int totalLoops = max - startLoop;
        int morphLoops = repeat;
        float toChange;
        if (positive) {
            toChange = (deg - startDegree) / totalLoops * morphLoops;
            return deg - toChange;
        }
        toChange = (startDegree - deg) / totalLoops * (morphLoops);
        return deg + toChange;
    }

    /**
     * Interpolates linearly from deg when repeat equals startLoop to startDegree when repeat
     * equals max, and keeps going past max. The positive flag and the deg == 0 branch give the
     * same line. For example (325, 360, 0, c, 5) gives 360 - 7c.
     */
    float getNextPose3(float startDegree, float deg, int startLoop, int repeat, int max, boolean positive) {
        if (startLoop > repeat) { // we have not yet started on this loop
            return deg;
        }
        int totalLoops = max - startLoop;
        int morphLoops = repeat - startLoop;
        float toChange;
        if (deg == 0) {
            toChange = (startDegree) / totalLoops * (morphLoops);
            return toChange;
        }
        if (positive) {
            toChange = (deg - startDegree) / totalLoops * (morphLoops);
            return deg - toChange;
        }
        toChange = (startDegree - deg) / totalLoops * (morphLoops);
        return deg + toChange;
    }

    private final double TWO_PI = Math.PI * 2;

    /**
     * Steps phi from 0 to PI and theta from 0 to 2*PI, both in increments of PI/particles. A
     * higher particles value gives more rows and more points per row.
     */
    public List<Location> sphere(double radius, double particles, Location loc) {
        List<Location> locs = new ArrayList<>();
        for (double phi = 0; phi <= Math.PI; phi += Math.PI / particles) {
            double y = radius * Math.cos(phi);
            double r = radius * Math.sin(phi);
            for (double theta = 0; theta <= TWO_PI; theta += Math.PI / particles) {
                double x = r * Math.cos(theta);
                // direction only: the offsets are unit-length, not scaled by the radius
                double angle = Math.atan2(r * Math.sin(theta), x);
                // sin(atan2(r, y)) equals sin(phi) for phi in 0..PI, so each row is a circle
                // sin(phi) above loc. For a positive radius, the radius value cancels out of the
                // result.
                locs.add(new Location(loc.getWorld(), loc.getX() + Math.cos(angle), loc.getY() + Math.sin(Math.atan2(r, y)), loc.getZ() + Math.sin(angle)));
            }
        }
        return locs;
    }

    /**
     * Colored variant. It is the only caller of Utils.playEffect for FIREWORKS_SPARK, falls back
     * to SMOKE before 1.9, and swaps SNOWFLAKE for CLOUD before 1.17.
     */
    public void sendParticlesAndEffects(Location loc, String effect, String particle, int amount, int r, int g, int b) {
        Set<Player> near = getNearbyEntities();
        if (pl != null && pl.isOnline()) {
            near.add(pl);
        }

        near.forEach(player -> {
            if (player != null && player.isOnline()) {
                if (effect != null) { // version < 1.13.2
                    if (effect.equalsIgnoreCase("FIREWORKS_SPARK")) {
                        Utils.playEffect(player, effect, amount, loc);
                    } else {
                        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) {
                            player.playEffect(loc, Effect.valueOf(effect), amount);
                        } else {
                            player.playEffect(loc, Effect.SMOKE, amount);
                        }
                    }
                } else {
                    if (particle.equalsIgnoreCase("SNOWFLAKE")) {
                        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_17_R1)) {
                            player.spawnParticle(Particle.valueOf(particle), loc, 0, 0, 0, 0, 0);
                        } else {
                            player.spawnParticle(Particle.valueOf("CLOUD"), loc, 0, 0, 0, 0, 0);
                        }

                    } else {
                        // Color.fromBGR takes blue first, so r fills the blue channel. The calls
                        // here pass equal values, which makes the order irrelevant.
                        Color color = Color.fromBGR(r, g, b);
                        Particle.DustOptions dust = new Particle.DustOptions(color, 1);
                        player.spawnParticle(Particle.valueOf(particle), loc, 0, 0, 0, 0, 10000, dust);
                    }
                }
            }
        });
    }

    /**
     * Does nothing before 1.13, because REDSTONE dust options are needed. The white and black
     * alternation restarts for each player, so with six points the white ones are at indices 0, 2
     * and 4.
     */
    public void sendFinalParticles(List<Location> sphereLoc) {
        if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1)) {
            return;
        }
        Set<Player> near = getNearbyEntities();
        if (pl != null && pl.isOnline()) {
            near.add(pl);
        }

        near.forEach(player -> {
            if (player != null && player.isOnline()) {
                boolean white = true;
                for (Location loc : sphereLoc) {
                    if (white) {
                        Color color = Color.fromBGR(255, 255, 255);
                        Particle.DustOptions dust = new Particle.DustOptions(color, 1);
                        player.spawnParticle(Particle.valueOf("REDSTONE"), loc, 0, 0, 0, 0, 100000, dust);
                    } else {
                        Color color = Color.fromBGR(0, 0, 0);
                        Particle.DustOptions dust = new Particle.DustOptions(color, 1);
                        player.spawnParticle(Particle.valueOf("REDSTONE"), loc, 0, 0, 0, 0, 100000, dust);
                    }
                    white = !white;
                }
            }
        });
    }

    /**
     * Returns maxLength points evenly spaced on a horizontal circle at the center's Y, starting on
     * the +X side and turning toward +Z. For example, 4 points at radius 0.5 sit at +X, +Z, -X and
     * -Z. A maxLength of 0 returns an empty list.
     */
    List<Location> getSpawnLocations2(Location center, double radius, int maxLength) {
        double angle = TWO_PI / maxLength;
        World world = center.getWorld();
        double X = center.getX();
        double Y = center.getY();
        double Z = center.getZ();

        List<Location> locations = new ArrayList<>();
        for (int index = 0; index < maxLength; index++) {
            double currentAngle = index * angle;
            double x = X + radius * Math.cos(currentAngle);
            double z = Z + radius * Math.sin(currentAngle);
            locations.add(new Location(world, x, Y, z));
        }
        return locations;
    }


}

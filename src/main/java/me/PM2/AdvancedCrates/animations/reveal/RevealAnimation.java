/*
 * Plays a tick-by-tick reveal animation for a crate block using per-player packet holograms. A
 * dressed figure beside the block turns and poses while a head rises, spins and changes skin above
 * it. At tick 50 the rewards are drawn and shown as a held item, a head or floating packet items.
 * The constructor builds the holograms and schedules the close timers; run() advances on
 * taskHelper's counter and ends each frame with sendPackets, which picks viewers by distance and
 * visibility setting. One-shot flags set in run() or the timers are used by the next sendPackets
 * call; clearRunnable queues the rewards and releases the shared counters, location lists and
 * block views.
 */
package me.PM2.AdvancedCrates.animations.reveal;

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

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.ItemBuilder;
import me.PM2.AdvancedCrates.rewards.RGBColor;
import me.PM2.AdvancedCrates.rewards.Reward;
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
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Reads and advances the tick counter held by taskHelper and cancels that helper's task ID when
 * the opening ends.
 */
public class RevealAnimation extends BukkitRunnable {
    /**
     * Supplies the tick counter that run() reads and increments, the opening ID, and the scheduler
     * task ID cancelled at the end.
     */
    RepeatingTaskHelper taskHelper;
    private final Player pl;
    /**
     * Block location of the crate; hologram, item and chest positions are offsets from it, and it
     * is the key used in the crate's hidden and unhide hologram sets.
     */
    private final Location MainLoc;
    final String direction;
    private Crate crate;
    /**
     * Players who already received the full spawn packets and now get only updates; players
     * leaving range are removed, so on return they get a full spawn again.
     */
    Set<Player> shownToPlayers = new HashSet<>();

    /**
     * Squared block distance; players closer than this are left out of the nearby set unless
     * visibility is All. Overwritten in the constructor from the crate's proximity.
     */
    int proximityDistance = 5;

    /**
     * Squared outer range of packet visibility, overwritten from MonthlyCrate.howFarShownPackets;
     * a range of 20 blocks becomes 400.
     */
    int howFarShown = 5;

    /**
     * Packets sent by the next sendPackets call and then cleared.
     */
    List<Object> lightningPackets = new ArrayList<>();
    private final INMSHandler handler;

    /**
     * individual covers the Individual and Opener settings and leaves the nearby set empty; all
     * lifts the proximity cut-off.
     */
    boolean individual = false;
    boolean all = false;

    /**
     * Both stay null unless the block is a chest, air or an ender chest.
     */
    Object chestOpenPacket;

    Object chestClosePacket;

    /**
     * One-shot flags: set by run() or the close timers, sent in the next sendPackets call and
     * reset at its end.
     */
    boolean timeToOpen = false;
    boolean timeToClose = false;

    Block block;

    /**
     * Maps permission lists to rewards that a holder of any permission in the list must not
     * receive.
     */
    HashMap<List<String>, List<Reward>> blacklistedPermissions;

    /**
     * removeItems holds the permission-blacklisted rewards; excludeRewards starts as a copy and,
     * while rewards must not repeat, also grows with each reward drawn.
     */
    final Set<Reward> removeItems = new HashSet<>();
    boolean rewardsDontRepeat = false;
    List<Reward> excludeRewards = new ArrayList<>();


    /**
     * Dressed figure beside the crate; spinningHead rises and spins above the block, and
     * textHologram is created only for a single reward with a display name.
     */
    final PacketHologram minion;
    PacketHologram spinningHead = null;
    PacketHologram textHologram = null;
    /**
     * Passed as endPoseFrom to getNextPose2; with endPoseTo 360 over a 5-tick span, each moving
     * tick lowers the arm angle by 4 degrees.
     */
    float ArmFinalPose = 340;

    /**
     * Set when textHologram is created, so the next send delivers it in full even to players who
     * already see the others.
     */
    boolean timeToSpawn = false;

    /**
     * Helmet of spinningHead; its skin is replaced at ticks 20, 30 and 40.
     */
    ItemStack headLock = XMaterial.PLAYER_HEAD.parseItem();
    /**
     * Yaw chosen from the facing direction; spinningHead faces yaw - 90.
     */
    float yaw;

    /**
     * Item entities removed by the first close timer; the reward items shown at tick 50 are packet
     * entities kept in entityItems instead.
     */
    List<Item> droppedItems = new ArrayList<>();
    /**
     * Equipment packets for the figure's helmet and black leather armour, built at tick 0.
     */
    final List<Object> clothingPackets = new ArrayList<>();

    /**
     * Helmet of the figure; it gets a skin at tick 20 and a different one at tick 50.
     */
    ItemStack playerHead = XMaterial.PLAYER_HEAD.parseItem();

    /**
     * Packet item entities for multi-reward crates, one per drawn reward; the next two lists hold
     * their spawn packets (spawn, metadata, velocity per item) and their destroy packets.
     */
    List<Object> entityItems = new ArrayList<>();

    List<Object> droppedItemsSpawnPackets = new ArrayList<>();

    List<Object> droppedItemsDestroyPackets = new ArrayList<>();

    /**
     * spawnItems sends the item spawn packets once; despawnItems, once set, makes every later
     * sendPackets call send the item destroy packets again.
     */
    boolean spawnItems = false;
    boolean despawnItems = false;

    /**
     * 2 for South, 4 for East, 3 for North and 5 for any other direction.
     */
    int directionInteger;

    /**
     * Rewards drawn at tick 50; clearRunnable hands them to GiveOutRewards and the final messages.
     */
    List<Reward> rewards = new ArrayList<>();

    /**
     * Radius in blocks for the disappear sounds, 8 if unset; getNearbyEntitiesSounds squares it.
     */
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);

    /**
     * Key of this opening in the crate's reward give queue.
     */
    private String uniqueOpeningID;

    /**
     * Every player ever shown the animation; unlike shownToPlayers, nothing here removes entries
     * from it.
     */
    private Set<Player> shownToPlayersAll = new HashSet<>();


    /**
     * Builds both holograms at their start positions, works out the excluded rewards, and
     * schedules the close timers and a fallback cancel. Nothing is sent until run() or a timer
     * calls sendPackets. A null handler falls back to NameTagAPI's handler.
     */
    public RevealAnimation(RepeatingTaskHelper taskHelper, Block block, Player pl, Material type, Crate crate, INMSHandler handler, String direction) {
        this.taskHelper = taskHelper;
        this.MainLoc = block.getLocation();
        this.direction = direction;
        this.uniqueOpeningID = this.taskHelper.getUniqueOpeningID();
        this.pl = pl;
        if (handler == null) {
            handler = NameTagAPI.getNMSHandler();
        }
        this.handler = handler;
        this.block = block;
        setCrate(crate);
        Location location;
        Location loc2;

        // A configured location's stored direction wins over the player's current facing; the
        // lookup key is built from the world name and the block's double coordinates.
        LocationConfigInfo locationInfo = MonthlyCrate.getLocationHandler().getLocationInfo("world=" + block.getWorld().getName() + ",x=" + block.getLocation().getX() + ",y=" + block.getLocation().getY() + ",z=" + block.getLocation().getZ());

        String playerDirection = (locationInfo == null) ? MonthlyCrate.getPlayerDirection(pl) : locationInfo.getDirection();

        // Each branch puts the figure 0.35 blocks outside one edge of the block, centred on the
        // other axis, with the matching yaw; South gives offset (1.35, 0, 0.5) and yaw -90.
        // spinningHead always starts 1.5 blocks below the block centre.
        if (playerDirection.equalsIgnoreCase("South")) {
            this.directionInteger = 2;
            yaw = -90;
            location = MainLoc.clone().add(1.35, 0, 0.5);
            location.setYaw(yaw);
            loc2 = MainLoc.clone().add(0.5, -1.5, 0.5);
        } else if (playerDirection.equalsIgnoreCase("East")) {
            this.directionInteger = 4;
            yaw = 180;
            location = MainLoc.clone().add(0.5, 0, -0.35);
            location.setYaw(yaw);
            loc2 = MainLoc.clone().add(0.5, -1.5, 0.5);
        } else if (playerDirection.equalsIgnoreCase("North")) {
            this.directionInteger = 3;
            yaw = 90;
            location = MainLoc.clone().add(-0.35, 0, 0.5);
            location.setYaw(yaw);
            loc2 = MainLoc.clone().add(0.5, -1.5, 0.5);
        } else {
            this.directionInteger = 5;
            yaw = 0;
            location = MainLoc.clone().add(0.5, 0, 1.35);
            loc2 = MainLoc.clone().add(0.5, -1.5, 0.5);
        }


        // Both ranges are squared so getNearbyEntities can compare them with
        // Location.distanceSquared without a square root per player.
        this.individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        this.all = crate.getVisibilityOption().equalsIgnoreCase("All");
        this.howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        this.proximityDistance = crate.getProximity() * crate.getProximity();
        rewardsDontRepeat = crate.getRewardsDontRepeat();
        blacklistedPermissions = crate.getBlacklistedPermissions();


        // Air is treated like a chest here; run() sets timeToOpen only for these same three block
        // types.
        if (block.getType() == Material.CHEST || block.getType() == Material.AIR) {
            chestOpenPacket = handler.getOpenChestPacket(block.getLocation(), true);
            chestClosePacket = handler.getOpenChestPacket(block.getLocation(), false);
        } else if (block.getType() == Material.ENDER_CHEST) {
            chestOpenPacket = this.handler.getOpenEnderChestPacket(block.getLocation(), true);
            chestClosePacket = this.handler.getOpenEnderChestPacket(block.getLocation(), false);
        }

        minion = new PacketHologram("", location, location.getY(), handler, false);
        minion.setShowHands(true);

        // Starting skin of the rising head; run() replaces it at later ticks.
        headLock.setItemMeta(SkullUtils.applySkin(headLock.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjQ3ZTNlZGQyOWMxYjk2YmNkMjk4YWNmY2YyOTVhYzVmNjFjNjhmNWM2Yzk3ZGMzMmUxMzg4OTZkOGFiNmEyMSJ9fX0="));

        // Holding any one permission of a list excludes that list's whole reward set; break only
        // stops checking the rest of that list.
        for (List<String> perms : blacklistedPermissions.keySet()) {
            for (String perm : perms) {
                if (pl.hasPermission(perm)) {
                    removeItems.addAll(blacklistedPermissions.get(perms));
                    break;
                }
            }
        }
        // Seeds the non-repeat exclusion with the blacklist, so the blacklist applies whichever
        // draw mode is in force.
        excludeRewards.clear();
        excludeRewards.addAll(removeItems);

        // spinningHead faces 90 degrees off the figure; South gives -180.
        loc2.setYaw(yaw - 90);

        spinningHead = new PacketHologram("", loc2, handler, false, true);


        // Prepares teleport packets for both holograms at their start positions before run()
        // begins moving them.
        spinningHead.teleport(loc2);
        spinningHead.createTeleportPacket();
        minion.teleport(location);
        minion.createTeleportPacket();


        // The close timers start 14 ticks after construction and each waits 160 more. Both fire
        // about 174 ticks in: one destroys the holograms, hands out rewards and releases the
        // counters, the other closes the chest and restores holograms.
        new BukkitRunnable() {

            @Override
            public void run() {

                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Records the opener's destroy packets and queues the rewards first, then
                        // marks every hologram for destruction so sendPackets sends destroy
                        // packets instead of updates.
                        clearRunnable();
                        timeToClose = true;
                        droppedItems.forEach(Item::remove);
                        minion.setTimeToDestroy(true);
                        spinningHead.setTimeToDestroy(true);
                        if (textHologram != null) {
                            textHologram.setTimeToDestroy(true);
                        }

                        sendPackets();
                    }
                }.runTaskLater(MonthlyCrate.getInstance(), 160L);


                new BukkitRunnable() {
                    @Override
                    public void run() {

                        // Fires on the same tick as the other timer; from now on despawnItems
                        // makes every send remove the reward item entities.
                        timeToClose = true;
                        despawnItems = true;


                        // Queues this location's holograms to be unhidden for the opener if they
                        // were hidden here.
                        if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId()) && crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(MainLoc)) {
                            if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {
                                crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(MainLoc);
                            } else {
                                crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
                            }
                        }


                        // Releases the opening state for this location; closeCrate is skipped when
                        // the crate allows rerolls. clearRunnable makes the same three calls.
                        PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
                        playerData.setOpeningCrate(false, MainLoc);
                        crate.removePlayerOpeningCrate(pl, MainLoc);
                        if (!crate.isRerollEnabled()) {
                            playerData.closeCrate();
                        }

                        // Repeats the unhide step for each player who is still shown the
                        // animation, adding the location only once.
                        shownToPlayers.forEach(player -> {
                            if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId()) && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(MainLoc)) {
                                if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                                    if (!crate.getUnhideHologramLocations().get(player.getUniqueId()).contains(MainLoc)) {
                                        crate.getUnhideHologramLocations().get(player.getUniqueId()).add(MainLoc);
                                    }
                                } else {
                                    crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
                                }
                            }
                        });

                        sendPackets();
                    }
                }.runTaskLater(MonthlyCrate.getInstance(), 160L);
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 14L);

        // Cancels taskHelper's task 4200 ticks after construction, whether or not clearRunnable
        // already did.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (RevealAnimation.this.taskHelper != null) {
                    Bukkit.getScheduler().cancelTask(RevealAnimation.this.taskHelper.getTaskID());
                }
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 4200);
    }

    /**
     * Plays one frame per call, keyed on the counter read before it is incremented. Counter 0
     * dresses and shows the figure, 0 to 19 move the figure and head, 20 to 40 swap head skins,
     * and 50 draws the rewards. Every call rebuilds the figure's metadata, increments the counter
     * and sends.
     */
    @Override
    public void run() {
        if (taskHelper.getCounter() == 0) {
            minion.setInvisible(false);
            minion.createMetadataPacket();
            clothingPackets.add(minion.createAndGetEquipmentPacketHelmet(playerHead));
            // The armour pieces reuse one ItemBuilder and change only the material, so all three
            // keep the black colour.
            ItemBuilder biPlayer = new ItemBuilder(XMaterial.LEATHER_CHESTPLATE.parseItem());
            biPlayer.setColor(new RGBColor(0, 0, 0));
            clothingPackets.add(minion.createAndGetEquipmentPacketChest(biPlayer.getItem()));
            biPlayer.setMaterial(XMaterial.LEATHER_LEGGINGS.parseMaterial());
            clothingPackets.add(minion.createAndGetEquipmentPacketLegs(biPlayer.getItem()));
            biPlayer.setMaterial(XMaterial.LEATHER_BOOTS.parseMaterial());
            clothingPackets.add(minion.createAndGetEquipmentPacketBoots(biPlayer.getItem()));
            minion.setEquipmentPacket(clothingPackets);

            spinningHead.createEquipmentPacketHelmet(headLock);
            spinningHead.createMetadataPacket();

            // Queues the chest open packet for this call's send; the open packet exists only for
            // these block types.
            if (block.getType() == Material.CHEST || block.getType() == Material.ENDER_CHEST) {
                timeToOpen = true;
            } else if (block.getType() == Material.AIR) {
                timeToOpen = true;
            }
        }

        // The arms hold 360 until counter 10, then getNextPose2 lowers them 4 degrees a tick:
        // counter 10 gives 320 and counter 15 gives 300.
        if (taskHelper.getCounter() <= 15) {

            minion.setRightArmPose(getNextPose2(ArmFinalPose, 360, 10, taskHelper.getCounter(), 15, true), 0, 0);
            minion.setLeftArmPose(getNextPose2(ArmFinalPose, 360, 10, taskHelper.getCounter(), 15, true), 0, 0);

            // Ten turns of 18 degrees, at counters 5 to 14, rotate the figure 180 degrees.
            if (taskHelper.getCounter() >= 5 && taskHelper.getCounter() < 15) {
                Location loc = minion.getLocation();
                loc.setYaw(loc.getYaw() + 18);
                minion.teleport(loc);
                minion.createTeleportPacket();
            }
        }

        // Counters 0 to 14 lift the head 0.14 blocks and turn it 24 degrees per tick: 2.1 blocks
        // and one full turn in all.
        if (taskHelper.getCounter() < 15) {
            Location loc = spinningHead.getLocation();
            loc.add(0, 0.14, 0);
            loc.setYaw(loc.getYaw() + 24);
            spinningHead.teleport(loc);
            spinningHead.createTeleportPacket();
        }

        // Counters 15 to 19 tilt the figure's head from 0 to 50 degrees in 12.5 degree steps,
        // while the floating head sinks 0.25 blocks a tick, 1.25 blocks in all.
        if (taskHelper.getCounter() >= 15 && taskHelper.getCounter() < 20) {
            minion.setHeadPose(0, getNextPose3(50, 0, 15, taskHelper.getCounter(), 19, false), 0);

            Location loc = spinningHead.getLocation();
            loc.add(0, -0.25, 0);
            spinningHead.teleport(loc);
            spinningHead.createTeleportPacket();
        }

        // A skin change needs a new equipment packet and, for the spinning head, a fresh metadata
        // packet; both go out in this call's sendPackets.
        if (taskHelper.getCounter() == 20) {


            playerHead.setItemMeta(SkullUtils.applySkin(playerHead.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMzljMzZmM2RkNGE4OTYzNDE2ZWM0ODczZTFjNzY3ZDNlYmVjNjhlNGJmMjJmNWU2NjJkYWVmNTI5ZDYzNDMzNyJ9fX0="));

            minion.createEquipmentPacketHelmet(playerHead);


            headLock.setItemMeta(SkullUtils.applySkin(headLock.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMjQ2NjYyOWEzMWFhZTIyZGJhMTVhN2I3MTBhNDUxNzMwODY1NmMxOWJhMzlhODlhYzJkZTI5MTVhNDZlMjgyMyJ9fX0="));
            spinningHead.createEquipmentPacketHelmet(headLock);
            spinningHead.createMetadataPacket();


        } else if (taskHelper.getCounter() == 30) {
            headLock.setItemMeta(SkullUtils.applySkin(headLock.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDBlYzQ1ZThmZmI5Y2I3MTRkMTQxMmJiOWVlNTRmZDFlN2EzMTQwYzAyZTM1YWUwZDNmMzA4ZjE2NjZiYTEyNiJ9fX0="));
            spinningHead.createEquipmentPacketHelmet(headLock);
            spinningHead.createMetadataPacket();

        } else if (taskHelper.getCounter() == 40) {
            headLock.setItemMeta(SkullUtils.applySkin(headLock.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMTA1YjM1NmJlNjhhYzU2Y2ZlMDYxMWI5NTAyN2FkZjFlZTY3MDUwZTRjZDY2YTBhOTk2NzhmYzJlMjViNmIwZiJ9fX0="));
            spinningHead.createEquipmentPacketHelmet(headLock);
            spinningHead.createMetadataPacket();
        } else if (taskHelper.getCounter() == 50) {
            // Old servers play the explosion as a named Effect and newer ones as a Particle;
            // sendParticlesAndEffects uses whichever name is non-null.
            sendParticlesAndEffects(MainLoc, (Utils.isVersionOld()) ? "EXPLOSION_HUGE" : null, (Utils.isVersionOld()) ? null : "EXPLOSION_HUGE", 1);


            playerHead.setItemMeta(SkullUtils.applySkin(playerHead.getItemMeta(), "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZThiYjJkNTk0ZjRlNmYwMGUxZDMzY2I5NGY5ODI4OGU0Y2JlMWJlNzE2NGY0YTFiZDdmNzI1YjkxNmJlNjAyYSJ9fX0="));

            minion.createEquipmentPacketHelmet(playerHead);
            // Multi-reward crates hide the floating head and show the drawn rewards as packet
            // items; a single reward is shown on the head or on the figure.
            if (crate.getSize() > 1) {
                spinningHead.createEquipmentPacketHelmet(new ItemStack(Material.AIR));
                spinningHead.createMetadataPacket();
                // Drawing and packet building run on the next server tick through runTask; the
                // items appear in the first sendPackets call after spawnItems is set.
                new BukkitRunnable() {

                    @Override
                    public void run() {
                        for (int i = 0; i < crate.getSize(); i++) {
                            // Once the draw index reaches the pool size, uniqueness is dropped.
                            if (i >= crate.getLowRewards().size()) {
                                rewardsDontRepeat = false;
                            }
                            // Example: size 3 with 2 low rewards draws two distinct rewards, then
                            // the third may repeat and excludes only a copy of the blacklist. Once
                            // turned off, rewardsDontRepeat stays off.
                            Reward reward = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
                            rewards.add(reward);
                            if (rewardsDontRepeat) {
                                excludeRewards.add(reward);
                            }
                        }


                        // Each item starts at the block centre one block up; its spawn, metadata
                        // and velocity packets are kept in that order, with one destroy packet per
                        // item.
                        for (Reward reward : rewards) {
                            Object item = handler.getEntityItem(MainLoc.clone().add(0.5, 1, 0.5), reward.getReward(), false, true);
                            entityItems.add(item);
                            droppedItemsSpawnPackets.add(handler.getItemSpawnPacket(item));
                            droppedItemsSpawnPackets.add(handler.getItemMetaDataPacket(item));
                            droppedItemsSpawnPackets.add(handler.getItemVelocityPacket(item));
                            droppedItemsDestroyPackets.add(handler.getItemDestroyPacket(item));
                        }


                        spawnItems = true;

                    }
                }.runTask(MonthlyCrate.getInstance());

            } else {
                // The single draw excludes excludeRewards, which holds the blacklist whatever
                // rewardsDontRepeat is.
                Reward reward = crate.getRandomRewardLow(excludeRewards);
                // A head reward replaces the floating head; any other item clears the head and
                // goes to the figure.
                if (reward.getReward().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) {
                    spinningHead.createEquipmentPacketHelmet(reward.getReward());
                    spinningHead.createMetadataPacket();
                } else {
                    spinningHead.createEquipmentPacketHelmet(new ItemStack(Material.AIR));
                    spinningHead.createMetadataPacket();
                    minion.createEquipmentPacket(reward.getReward());
                }
                // Only a named reward gets a text hologram, placed 2.45 blocks above the head's
                // current height; timeToSpawn makes the next send deliver it in full.
                if (reward.getReward().hasItemMeta() && reward.getReward().getItemMeta().hasDisplayName()) {
                    this.textHologram = new PacketHologram(" ", spinningHead.getLocation(), spinningHead.getLocation().getY() + 2.45, handler);
                    this.textHologram.setCustomName(reward.getReward().getItemMeta().getDisplayName());
                    this.textHologram.createMetadataPacket();
                    timeToSpawn = true;
                }
                rewards.add(reward);
            }
        }

        // Rebuilt every tick so that the pose changes made above reach players.
        if (minion != null) {
            minion.createMetadataPacket();
        }
        // The increment comes before sending, so the next call sees the next frame.
        taskHelper.increment();
        sendPackets();
    }


    public Location getMainLoc() {
        return this.MainLoc;
    }

    public Crate getCrate() {
        return this.crate;
    }

    public void setCrate(Crate crate) {
        this.crate = crate;
    }


    /**
     * Sends each viewer either the full state or updates, then the one-shot chest and item
     * packets, then resets the flags and tears down the view for players who left range. Viewers
     * are the nearby set plus the opener if online.
     */
    public void sendPackets() {
        Set<Player> players = getNearbyEntities();
        if (pl != null && pl.isOnline()) {
            players.add(pl);
        }
        players.forEach(player -> {
            if (player == null || !player.isOnline()) {
                return;
            }
            // First contact: a full spawn of every live hologram, or only its destroy packet if it
            // is already marked for destruction.
            if (!shownToPlayers.contains(player)) {
                getAllHolograms().forEach(packetHologram -> {
                    if (packetHologram.isTimeToDestroy()) {
                        this.handler.sendPacket(player, packetHologram.getDestroyPacket());
                    } else {
                        packetHologram.sendAllPackets(player, true);
                    }
                });
                shownToPlayers.add(player);
            } else {
                // Item spawn packets go only to players already shown, and only in the call where
                // spawnItems is set.
                if (spawnItems) {
                    droppedItemsSpawnPackets.forEach(packets -> this.handler.sendPacket(player, packets));
                }
                getAllHolograms().forEach(packetHologram -> {
                    if (packetHologram.isTimeToDestroy()) {
                        this.handler.sendPacket(player, packetHologram.getDestroyPacket());
                    } else {
                        // When it is first created, the text hologram is spawned in full even for
                        // players who already see the others.
                        if (timeToSpawn && packetHologram == textHologram) {
                            packetHologram.sendAllPackets(player, true);
                        } else {
                            packetHologram.sendAllPackets(player);
                        }
                    }
                });
            }

            if (timeToOpen) {
                this.handler.sendPacket(player, chestOpenPacket);
            }
            // On close the chest is shut; for air or barrier crate blocks the real block is
            // resent, or the crate's entity entry shows itself if this location string is in the
            // crate's entity map.
            if (timeToClose) {
                this.handler.sendPacket(player, chestClosePacket);
                if (block.getType() == Material.AIR || block.getType() == XMaterial.BARRIER.parseMaterial()) {
                    if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                        player.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                    } else {
                        crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(player);
                    }
                }
            }

            lightningPackets.forEach(packets -> this.handler.sendPacket(player, packets));
            lightningPackets.clear();

            if (despawnItems) {
                droppedItemsDestroyPackets.forEach(packets -> this.handler.sendPacket(player, packets));
            }
        });


        // Reset after the loop so that each viewer in this call gets the one-shot packets once.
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

        // Players shown earlier but missing from this call's set are cleaned up: block restored,
        // holograms and items destroyed, and removal from shownToPlayers means a return triggers a
        // full spawn.
        List<Object> objects = getDestroyPackets();
        List<Player> removed = new ArrayList<>();
        shownToPlayers.forEach(player -> {
            if (player == null || !player.isOnline()) {
                return;
            }
            if (!players.contains(player)) {
                if (block.getType() == Material.AIR || block.getType() == XMaterial.BARRIER.parseMaterial()) {
                    if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                        player.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                    } else {
                        crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(player);
                    }
                }
                objects.forEach(obj -> this.handler.sendPacket(player, obj));
                droppedItemsDestroyPackets.forEach(objA -> this.handler.sendPacket(player, objA));
                removed.add(player);
            }
        });
        shownToPlayersAll.addAll(shownToPlayers);
        shownToPlayers.removeAll(removed);
    }

    /**
     * Collects the non-null holograms in head, figure, text order; textHologram is absent until a
     * named single reward appears.
     */
    public List<PacketHologram> getAllHolograms() {
        List<PacketHologram> all = new ArrayList<>();

        if (spinningHead != null) {
            all.add(spinningHead);
        }

        if (minion != null) {
            all.add(minion);
        }

        if (textHologram != null) {
            all.add(textHologram);
        }


        return all;
    }

    /**
     * Empty under Individual or Opener visibility, so only the opener, whom callers add, is sent
     * anything. Otherwise it returns same-world players inside the shown range who are beyond the
     * proximity range, or any of them when visibility is All. With range 400 and proximity 25, a
     * player 3 blocks away (9) is left out and one 10 blocks away (100) is included.
     */
    public Set<Player> getNearbyEntities() {
        if (individual) {
            return new HashSet<>();
        }

        Set<Player> entities = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {

            // Players in other worlds are skipped before distanceSquared, which rejects locations
            // in different worlds.
            if (player.getLocation().getWorld() != this.MainLoc.getWorld()) {
                continue;
            }

            double distance = this.MainLoc.distanceSquared(player.getLocation());

            if (distance < this.howFarShown) {
                if (distance > this.proximityDistance || all) {
                    entities.add(player);
                }
            }
        }

        return entities;
    }

    /**
     * The effect name wins when it is non-null; particleData is the effect's data value or the
     * particle count. Names go through valueOf, so an unknown name throws
     * IllegalArgumentException.
     */
    public void sendParticlesAndEffects(Location loc, String effectName, String particleName, int particleData) {
        Set<Player> players = getNearbyEntities();
        if (pl != null && pl.isOnline()) {
            players.add(pl);
        }
        players.forEach(player -> {
            if (player != null && player.isOnline()) {
                if (effectName != null) {
                    player.playEffect(loc, Effect.valueOf(effectName), particleData);
                } else {
                    player.spawnParticle(Particle.valueOf(particleName), loc, particleData);
                }
            }
        });
    }

    /**
     * Returns a new list with one destroy packet per current hologram.
     */
    public List<Object> getDestroyPackets() {
        List<Object> objects = new ArrayList<>();
        getAllHolograms().forEach(packetHologram -> objects.add(packetHologram.getDestroyPacket()));
        return objects;
    }


    /**
     * Ends the opening: records destroy packets for the opener, queues rewards and messages for
     * the next tick, plays the disappear sounds, restores the block view, and releases the global
     * counters and location lists. Runs from the first close timer, before the second timer resets
     * the player data again.
     */
    public void clearRunnable() {

        if (crate.getDeletePacketForPlayer().containsKey(pl)) {
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }

        new BukkitRunnable() {
            @Override
            public void run() {
                crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, pl, rewards, System.currentTimeMillis(), crate));
                Utils.sendFinalMessages(crate, rewards, pl);
            }
        }.runTask(MonthlyCrate.getInstance());


        if (MonthlyCrate.PlayersOpeningCrate.contains(pl)) {
            MonthlyCrate.PlayersOpeningCrate.remove(pl);
        }

        MonthlyCrate.CratesLocationsWithoutPackets.remove(MainLoc);

        // Sound names come from the Quick_Animation_Sounds.On_Crate_Disappear list; null or empty
        // entries are skipped, and a missing key plays nothing.
        List<String> sounds = new ArrayList<>();

        if (MonthlyCrate.sounds.containsKey("Quick_Animation_Sounds.On_Crate_Disappear")) {
            sounds = MonthlyCrate.sounds.get("Quick_Animation_Sounds.On_Crate_Disappear");
        }

        for (String sound : sounds) {
            if (sound == null || sound.isEmpty()) {
                continue;
            }
            SoundData soundData = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Quick_Animation_Sounds.On_Crate_Disappear_Volume"), MonthlyCrate.soundsVolumes.get("Quick_Animation_Sounds.On_Crate_Disappear_Pitch"));
            // Sound listeners are chosen by the sound radius, not the packet range, and the opener
            // is added.
            Set<Player> nearbyPlayers = new HashSet<>(getNearbyEntitiesSounds());
            if (pl != null && pl.isOnline()) {
                nearbyPlayers.add(pl);
            }
            nearbyPlayers.forEach(player -> soundData.playTo(player, MainLoc));
        }

        if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId()) && crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(MainLoc)) {
            if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {
                crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(MainLoc);
            } else {
                crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
            }
        }
        shownToPlayers.forEach(this::unhidePublicHolograms);

        // Before 1.13 the head block material is named SKULL, so it is looked up by name to avoid
        // a compile-time reference.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial() : MainLoc.getBlock().getType() == Material.valueOf("SKULL")) {
            // A head-block crate gets its head texture resent to the opener; any other block gets
            // the real block or the crate's entity view.
            handler.sendPlayerHeadTexturePacket(pl, MainLoc);
        } else {
            if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
                pl.sendBlockChange(block.getLocation(), block.getType(), block.getData());
            } else {
                crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(pl);
            }
        }

        // Releases this opening's slot in the global count.
        MonthlyCrate.GlobalCratesOpening--;

        // NPC or MOB display crates get their placeholder put back at this location.
        if (!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC") || crate.getDisplayType().equalsIgnoreCase("MOB"))) {
            crate.getDynamicCratePlaceholder().place(MainLoc);
        }
        // The per-player placed-crate count is decremented, never below zero.
        if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId())) {
            if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) != 0) {
                MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
            }
        }

        // Crate locations are stored offset by (-0.2, 0, 0.7) from the block; an exact match is
        // removed first, otherwise the first same-world entry within 0.01 blocks.
        Location locGround = MainLoc.clone().add(-0.2, 0, 0.7);

        if (!MonthlyCrate.CratesLocations.remove(locGround)) {
            for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(locGround.getWorld().getName())) {
                    double distance = MonthlyCrate.CratesLocations.get(i).distance(locGround);
                    if (distance < 0.01) {
                        MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                        break;
                    }
                }
            }
        }

        PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
        playerData.setOpeningCrate(false, MainLoc);
        crate.removePlayerOpeningCrate(pl, MainLoc);
        if (!crate.isRerollEnabled()) {
            playerData.closeCrate();
        }

        // Destroy packets are recorded a second time and the repeating task is cancelled, which
        // stops run().
        despawnItems = true;
        if (crate.getDeletePacketForPlayer().containsKey(pl)) {
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }
        if (taskHelper != null) {
            Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
        }
    }

    /**
     * Adds MainLoc to this player's unhide set, without duplicates, if their holograms here were
     * hidden, then resends the head texture or the real block to the opening player pl.
     */
    public void unhidePublicHolograms(Player player) {
        if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId()) && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(MainLoc)) {
            if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                if (!crate.getUnhideHologramLocations().get(player.getUniqueId()).contains(MainLoc)) {
                    crate.getUnhideHologramLocations().get(player.getUniqueId()).add(MainLoc);
                }
            } else {
                crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
            }
        }
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial() : MainLoc.getBlock().getType() == Material.valueOf("SKULL")) {
            handler.sendPlayerHeadTexturePacket(pl, MainLoc);
        } else {
            pl.sendBlockChange(MainLoc, MainLoc.getBlock().getType(), MainLoc.getBlock().getData());
        }
    }

    /**
     * soundHearingDistance is squared to match the squared distance.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        // Empty under Individual or Opener visibility; callers add the opener themselves.
        if (individual) {
            return new HashSet<>();
        }

        Set<Player> entities = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {

            if (player.getLocation().getWorld() != this.MainLoc.getWorld()) {
                continue;
            }

            double distance = this.MainLoc.distanceSquared(player.getLocation());

            // Compared squared: the default 8 becomes 64, so a player 7 blocks away (49) hears the
            // sound.
            if (distance < (double) this.soundHearingDistance * this.soundHearingDistance) {
                entities.add(player);
            }
        }

        return entities;
    }


    /**
     * Steps from endRotation by (start - end) / (takeTicks - startRotationTick) for each elapsed
     * tick, counting zero elapsed as one. Example: start 0, end 90, ticks 0 to 10, current 5,
     * leftEnd false gives a change of -45 and a result of 45.
     */
    float getNextPose(float startRotation, int startRotationTick, int currentTick, int takeTicks, float endRotation, boolean leftEnd) {
        float rotationChange = (startRotation - endRotation) / (takeTicks - startRotationTick) * ((currentTick == startRotationTick) ? 1 : currentTick - startRotationTick);
        return leftEnd ? (endRotation - rotationChange) : (endRotation + rotationChange);
    }

    /**
     * Returns endPoseTo before startPoseTick, then moves by (endPoseTo - endPoseFrom) / (takeTicks
     * - startPoseTick) per tick counted from 0, so the first moving tick already jumps
     * startPoseTick steps. takeTicks must exceed startPoseTick, or the float division gives
     * infinity or NaN.
     */
    float getNextPose2(float endPoseFrom, float endPoseTo, int startPoseTick, int currentTick, int takeTicks, boolean leftEnd) {
        if (startPoseTick > currentTick) {
            return endPoseTo;
        }

        int ticks = takeTicks - startPoseTick;
        // progress is measured from tick 0, not from startPoseTick
        if (leftEnd) {
            return endPoseTo - (endPoseTo - endPoseFrom) / ticks * currentTick;
        }
        return endPoseTo + (endPoseFrom - endPoseTo) / ticks * currentTick;
    }

    /**
     * Like getNextPose2 but counts ticks from startPoseTick, so it starts at endPoseTo. When
     * endPoseTo is 0 it returns endPoseFrom / span * elapsed; run() passes 50, 0 and ticks 15 to
     * 19 for 0, 12.5, 25, 37.5 and 50.
     */
    float getNextPose3(float endPoseFrom, float endPoseTo, int startPoseTick, int currentTick, int takeTicks, boolean leftEnd) {
        if (startPoseTick > currentTick) {
            return endPoseTo;
        }

        int ticks = takeTicks - startPoseTick;
        int currentTick2 = currentTick - startPoseTick;

        if (endPoseTo == 0) {
            return (endPoseFrom / ticks) * currentTick2;
        }

        if (leftEnd) {
            return endPoseTo - (endPoseTo - endPoseFrom) / ticks * currentTick2;
        }

        return endPoseTo + (endPoseFrom - endPoseTo) / ticks * currentTick2;
    }


}

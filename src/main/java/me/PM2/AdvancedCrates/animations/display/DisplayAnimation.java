/*
 * Runs one crate-opening animation as a repeating Bukkit task. Three invisible armor stands circle
 * a point beside the placed crate and hold a randomly drawn reward, which is swapped on a
 * schedule. A display stand and a name stand sit above the block, and particles and sounds play to
 * nearby players. The constructor spawns everything, either as per-player packet holograms or as
 * real armor stands depending on playPackets, draws the first reward and starts a drip-particle
 * timer. Each run() advances the shared RepeatingTaskHelper counter; at AnimationLenght*20 a chain
 * of delayed tasks hands out the final reward, restores block visuals, releases global opening
 * state and ends with clear().
 */
package me.PM2.AdvancedCrates.animations.display;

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
import java.util.regex.Matcher;

import me.PM2.AdvancedCrates.ArmorStands;
import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.gui.reroll.RerollReward;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.ArmorStandBuilder;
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
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.EulerAngle;

public class DisplayAnimation extends BukkitRunnable {

    /**
     * Set to 1 and then raised to about 3.7 in the constructor. The angle passed to
     * getLocationAroundCircle is radPerSec / 17 * counter, so it grows by roughly 0.218 per
     * counter step.
     */
    float radPerSec;
    /**
     * Holds the shared tick counter and the scheduler task id. It is set to null once the finish
     * sequence starts, after which run() returns immediately.
     */
    RepeatingTaskHelper taskHelper;
    final World world;
    final Location targetLocation;
    int standamount = 0;
    String crateName;
    /**
     * Counter value at which the next reward swap happens. It starts at 35 and grows by ItemChange
     * * 20 after each swap; with ItemChange 1.5, swaps fall on 35, 65, 95 and so on.
     */
    double changeofamount = 35;
    int itemchange = 2;
    Player pl;
    int size;
    ItemStack nowItem = null;
    Reward nowReward = null;


    /**
     * Length in seconds, turned into counter steps by multiplying by 20. The cast unboxes the
     * config value, so it must be stored as a Double; an Integer would throw ClassCastException
     * when the object is built.
     */
    double AnimationLenght = (double) MonthlyCrate.defaultConfig.get("Display_Animation_Lenght");
    /**
     * Seconds between reward swaps, also multiplied by 20 when changeofamount advances. Like
     * AnimationLenght, it must be stored as a Double.
     */
    double ItemChange = (double) MonthlyCrate.defaultConfig.get("Display_Animation_Item_Change");


    boolean showWaterDrops = true;
    boolean showLavaDrops = false;
    boolean showVillagerParticle = true;


    Location removeLoc;
    String itemPath = "";
    int forLocation = 1;
    Set<Listener> chunksLoad = null;
    Crate crate;
    /**
     * A copy of the crate's map from permission lists to the rewards those permissions exclude. It
     * is read only in the constructor to fill removeItems.
     */
    HashMap<List<String>, List<Reward>> blacklistedPermissions;

    /**
     * Rewards the opener may not win. Every call to getRandomRewardLow receives this list, so
     * excluded rewards never appear during the spin or as the final prize.
     */
    final List<Reward> removeItems = new ArrayList<>();

    Location blockPlacedLocation;


    /**
     * Packet-mode circling stands. Indexes 0, 1 and 2 have fixed arm poses and vertical offsets,
     * and whichStandHasItem points into this list.
     */
    List<PacketHologram> stands = new ArrayList<>();

    /**
     * Real-entity counterpart of stands, used when playPackets is false. It has the same index
     * meaning.
     */
    List<ArmorStands> standsReal = new ArrayList<>();

    PacketHologram standSmall;
    ArmorStands standSmallReal;
    PacketHologram displayStand;
    ArmorStands displayStandReal;

    HashMap<Object, ItemStack> hologramItem = new HashMap<>();

    List<PacketHologram> publicHolograms = new ArrayList<>();
    List<ArmorStands> publicHologramsReal = new ArrayList<>();

    final INMSHandler handler = NameTagAPI.getNMSHandler();

    /**
     * Keyed by the list object itself (stands or standsReal), and only the key for the active mode
     * is used. The value is the index, 0 to 2, of the stand currently holding the reward, chosen
     * by item category.
     */
    HashMap<Object, Integer> whichStandHasItem = new HashMap<>();

    /**
     * The set shared through taskHelper of players who have already received the hologram spawn
     * packets. sendPackets adds players entering range and removes those who leave.
     */
    Set<Player> shownToPlayers;
    /**
     * Replaced in the constructor by the square of MonthlyCrate.howFarShownPackets, because
     * getNearbyEntities compares it with squared distances.
     */
    int howFarShown = MonthlyCrate.howFarShownPackets ^ 2;
    /**
     * Replaced in the constructor by the squared crate proximity. Players closer than this are
     * skipped unless visibility is "All".
     */
    int proximityDistance = 7;

    Location blockLoc;

    /**
     * Sixteen drip-particle points: four vertical columns two blocks out on each diagonal corner
     * of targetLocation, at heights 0 to 3.
     */
    List<Location> particleLocs = new ArrayList<>();
    /**
     * Four points one block out diagonally from targetLocation. Angry-villager particles appear
     * there on each reward swap.
     */
    List<Location> particleLocsVillager = new ArrayList<>();
    /**
     * Tick-rate asynchronous timer for the drip particles. It is cancelled by a helper task once
     * the spin stops.
     */
    BukkitTask particleRunnable;


    /**
     * In packet mode this is true only between the name stand's creation and the next sendPackets
     * call, which sends the stand separately and then resets the flag. In real mode it stops the
     * main-thread spawn of the name stand from being scheduled again before standSmallReal is
     * assigned.
     */
    boolean smallStandSpawned = false;

    /**
     * True for "Individual" or "Opener" visibility. In that case both nearby-player lookups return
     * empty sets, so only the opener pl receives packets, sounds and particles.
     */
    boolean individual = false;
    boolean all = false;

    /**
     * In blocks; squared in getNearbyEntitiesSounds before it is compared against
     * distanceSquared.
     */
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance",8);

    // Whether this crate animation should run with packets or with Bukkit
    boolean playPackets = true;

    /**
     * Key under which the final reward is placed in the crate's give queue.
     */
    private String uniqueOpeningID;
    private Set<Player> shownToPlayersAll = new HashSet<>();

    /**
     * Hold the number drawn for the current reward's {random_number} placeholder, one field per
     * numeric kind. They are reset on every swap, and the value matching the reward's type is
     * passed to GiveOutRewards at the end.
     */
    private long randomNumberLong = 1;
    private double randomNumber = 1D;
    private boolean randomNumberDrawn = false;

    /**
     * Builds and shows the animation's starting state in this order: display stand, circling
     * stands, an optional public hologram, the place sound, the first packet round, the particle
     * timer and the first reward draw. Finally it schedules a task that cancels the repeating task
     * 4200 ticks later whatever state the animation is in. pl must be non-null, because its
     * permissions are checked here.
     */
    public DisplayAnimation(RepeatingTaskHelper taskHelper, Location blockPlacedLocation, Location loc, String crateName, Player pl, Location removeLoc, Set<Listener> chunksLoad, Crate crate, boolean playPackets) {
        this.taskHelper = taskHelper;
        this.blockPlacedLocation = blockPlacedLocation;
        this.playPackets = playPackets;

        world = blockPlacedLocation.getWorld();


        shownToPlayers = this.taskHelper.getShownToPlayers();
        uniqueOpeningID = this.taskHelper.getUniqueOpeningID();

        // Centre of the stand circle: one block along +X from loc, keeping loc's Y and Z.
        targetLocation = new Location(world, loc.getX() + 1, loc.getY(), loc.getZ());

        radPerSec = 1;

        blockLoc = blockPlacedLocation;


        // Visibility matching ignores case. Any other option value leaves both flags false, so
        // players are filtered by the proximity radius.
        individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        all = crate.getVisibilityOption().equalsIgnoreCase("All");


        this.crateName = crateName;

        radPerSec += 2.6999999999999997;

        this.pl = pl;

        // Squared to match distanceSquared. For example, a packet range of 30 becomes 900 and a
        // proximity of 5 becomes 25.
        howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        proximityDistance = crate.getProximity() * crate.getProximity();

        this.removeLoc = removeLoc;

        showWaterDrops = (boolean) MonthlyCrate.defaultConfig.get("Display_Animation_Water_Drops");
        showLavaDrops = (boolean) MonthlyCrate.defaultConfig.get("Display_Animation_Lava_Drops");
        showVillagerParticle = (boolean) MonthlyCrate.defaultConfig.get("Display_Animation_Villager_Particle");


        this.chunksLoad = chunksLoad;
        this.crate = crate;


        blacklistedPermissions = new HashMap<>(crate.getBlacklistedPermissions());
        // Each permission list is checked separately. The first permission the opener holds adds
        // that list's rewards and breaks out of the inner loop only, so several lists can each add
        // their rewards.
        for (List<String> array : blacklistedPermissions.keySet()) {
            for (String permission : array) {
                if (pl.hasPermission(permission)) {
                    removeItems.addAll(blacklistedPermissions.get(array));
                    break;
                }
            }
        }

        // Falls back to a beacon when the crate sets no display item. A player head with a base64
        // texture gets that skin applied before it is equipped as the helmet.
        ItemStack displayStack = crate.getDisplayStand() == null ? new ItemStack(Material.BEACON) : new ItemStack(crate.getDisplayStand());
        if(displayStack.getType() == XMaterial.PLAYER_HEAD.parseMaterial() && crate.getDisplayStandBase64Texture() != null) {
            displayStack.setItemMeta(SkullUtils.applySkin(displayStack.getItemMeta(),crate.getDisplayStandBase64Texture()));
        }

        if(this.playPackets) {
            // The display stand sits half a block in on X and Z and 1.3 below the block, so its
            // helmet shows inside the block space.
            displayStand = new PacketHologram("", blockPlacedLocation.clone().add(0.5, -1.3, 0.5), blockPlacedLocation.getY() - 1.3,handler);
            displayStand.createEquipmentPacketHelmet(displayStack);
        }else{
            displayStandReal = new ArmorStands(new ArmorStandBuilder(blockPlacedLocation.clone().add(0.5, -1.3, 0.5)).withInvisible().withNoGravity().withHelmet(displayStack).spawn());
        }
        if (MonthlyCrate.debug) {
            Utils.broadcast("10");
        }
        // Starting position on the circle, taken from the current counter, so stands created after
        // the counter has begun still start at the matching angle.
        Location locationAroundCircle = Utils.getLocationAroundCircle(targetLocation, 0.4355f, radPerSec / 17.0f * this.taskHelper.getCounter(), 1, 1);



        // Stand index decides both the height offset and the arm pose, given in degrees and turned
        // into EulerAngle radians in real mode. The item-category logic in run() relies on this
        // fixed order.
        for (int i = 0; i < 3; i++) {
            double standOffset = 0;
            if (i == 0) {
                standOffset = -1.1;
            } else if (i == 1) {
                standOffset = -0.85;
            } else {
                standOffset = -0.11;
            }

            if(this.playPackets) {

                PacketHologram packetHologram = new PacketHologram("", locationAroundCircle, locationAroundCircle.getY() + standOffset,handler);
                stands.add(packetHologram);

                if (i == 0) {
                    packetHologram.setRightArmPose(260, 315, 0);
                } else if (i == 1) {
                    packetHologram.setRightArmPose(275, 320, 0);
                } else {
                    packetHologram.setRightArmPose(350, 325, 345);
                }
            }else{
                if (i == 0) {
                    standsReal.add(new ArmorStands(new ArmorStandBuilder(locationAroundCircle.clone().add(0, standOffset, 0)).withRightArmPose(new EulerAngle(Math.toRadians(260), Math.toRadians(315), Math.toRadians(0))).withInvisible().withNoGravity().spawn()));
                } else if (i == 1) {
                    standsReal.add(new ArmorStands(new ArmorStandBuilder(locationAroundCircle.clone().add(0, standOffset, 0)).withRightArmPose(new EulerAngle(Math.toRadians(275), Math.toRadians(320), Math.toRadians(0))).withInvisible().withNoGravity().spawn()));
                } else {
                    standsReal.add(new ArmorStands(new ArmorStandBuilder(locationAroundCircle.clone().add(0, standOffset, 0)).withRightArmPose(new EulerAngle(Math.toRadians(350), Math.toRadians(325), Math.toRadians(345))).withInvisible().withNoGravity().spawn()));
                }

            }
        }

        if (MonthlyCrate.debug) {
            Utils.broadcast("11");
        }

        // The first held item is air. The same category checks used in run() pick the starting
        // stand index, and run() moves the item whenever a reward of another category comes up.
        ItemStack item = new ItemStack(Material.AIR);
        if (Utils.checkIfContainsTools(item.getType())) {
            whichStandHasItem.put(playPackets? stands : standsReal, 0);
        } else if (Utils.checkIfContainsItems(item.getType())) {
            whichStandHasItem.put(playPackets? stands : standsReal, 1);
        } else if (item.getType() != null) {
            whichStandHasItem.put(playPackets? stands : standsReal, 2);
        } else {
            whichStandHasItem.put(playPackets? stands : standsReal, 1);
        }

        List<String> publicMessages = crate.getPublicHologramText();
        // The public hologram floats 4.5 blocks above the crate and is made only when the crate
        // defines non-empty text.
        if (publicMessages != null && !publicMessages.isEmpty()) {
            if(this.playPackets) {
                publicHolograms = MonthlyCrate.publicHologramPacket(blockPlacedLocation.clone().add(0.5, 4.5, 0.5), pl, publicMessages, handler);
            }else{
                publicHologramsReal = MonthlyCrate.publicHologramPacketReal(blockPlacedLocation.clone().add(0.5, 4.5, 0.5), pl, publicMessages);
            }
        }

        if(this.playPackets) {
            stands.get(whichStandHasItem.get(stands)).createEquipmentPacket(item);
        }else{
            standsReal.get(whichStandHasItem.get(standsReal)).getStand().setItemInHand(item);
        }
        if (MonthlyCrate.debug) {
            Utils.broadcast("12");
        }
        List<String> onCratePlaceSound = MonthlyCrate.sounds.get("Display_Animation_Sounds.On_Crate_Place");
        // Empty entries are skipped. matchXSound returns an Optional, so an unknown sound name
        // makes get() throw and stops the rest of the constructor.
        for (String sound : onCratePlaceSound) {
            if (sound == null || sound.isEmpty()) {
                continue;
            }
            SoundData soundData = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Display_Animation_Sounds.On_Crate_Place_Volume"), MonthlyCrate.soundsVolumes.get("Display_Animation_Sounds.On_Crate_Place_Pitch"));
            Set<Player> nearbyEntitiesSound = new HashSet<>(getNearbyEntitiesSounds());
            // The opener is added even when individual visibility returned an empty set, so an
            // online opener always hears the sound. The set removes duplicates when the opener was
            // already in range.
            if(pl != null && pl.isOnline()) {
                nearbyEntitiesSound.add(pl);
            }
            nearbyEntitiesSound.forEach(p -> soundData.playTo(p, blockLoc));

        }


        // The first packet round spawns every hologram for players already in range. Real armor
        // stands need no packets.
        if(this.playPackets)
            sendPackets();


        particleLocs.add(targetLocation.clone().add(2, 0, 2));
        particleLocs.add(targetLocation.clone().add(2, 1, 2));
        particleLocs.add(targetLocation.clone().add(2, 2, 2));
        particleLocs.add(targetLocation.clone().add(2, 3, 2));

        particleLocs.add(targetLocation.clone().add(-2, 0, 2));
        particleLocs.add(targetLocation.clone().add(-2, 1, 2));
        particleLocs.add(targetLocation.clone().add(-2, 2, 2));
        particleLocs.add(targetLocation.clone().add(-2, 3, 2));

        particleLocs.add(targetLocation.clone().add(2, 0, -2));
        particleLocs.add(targetLocation.clone().add(2, 1, -2));
        particleLocs.add(targetLocation.clone().add(2, 2, -2));
        particleLocs.add(targetLocation.clone().add(2, 3, -2));

        particleLocs.add(targetLocation.clone().add(-2, 0, -2));
        particleLocs.add(targetLocation.clone().add(-2, 1, -2));
        particleLocs.add(targetLocation.clone().add(-2, 2, -2));
        particleLocs.add(targetLocation.clone().add(-2, 3, -2));

        particleLocsVillager.add(targetLocation.clone().add(1, 0, -1));
        particleLocsVillager.add(targetLocation.clone().add(-1, 0, -1));
        particleLocsVillager.add(targetLocation.clone().add(1, 0, 1));
        particleLocsVillager.add(targetLocation.clone().add(-1, 0, 1));


        // Chooses the legacy Effect name on old server versions and the Particle name otherwise.
        // sendParticlesAndEffects uses whichever argument is non-null.
        particleRunnable = new BukkitRunnable() {

            @Override
            public void run() {
                if (showWaterDrops) {
                    for (Location loc : particleLocs) {
                        sendParticlesAndEffects(loc, Utils.isVersionOld() ? "WATERDRIP" : null, Utils.isVersionOld() ? null : "DRIP_WATER", 1);
                    }
                }
                if (showLavaDrops) {
                    for (Location loc : particleLocs) {
                        sendParticlesAndEffects(loc, Utils.isVersionOld() ? "LAVADRIP" : null, Utils.isVersionOld() ? null : "DRIP_LAVA", 1);
                    }
                }

            }
        }.runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 1);


        // Metadata packets are built after all stands exist, so that the next sendPackets carries
        // their arm poses and invisibility.
        if(this.playPackets) {
            stands.forEach(packetHologram -> {
                packetHologram.createMetadataPacket();
            });
        }
        // The first reward is drawn here, so nowItem is already non-null when run() starts showing
        // items at counter 36.
        Reward rewardOnStart = crate.getRandomRewardLow(removeItems);
        nowItem = rewardOnStart.getReward().clone();
        nowReward = rewardOnStart;

        new BukkitRunnable() {

            @Override
            public void run() {
                // Reads the field through the outer instance, because the finish sequence sets
                // taskHelper to null. A finished animation therefore skips this cancel.
                if (DisplayAnimation.this.taskHelper != null) {
                    Bukkit.getScheduler().cancelTask(DisplayAnimation.this.taskHelper.getTaskID());
                }
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 4200);
    }


    /**
     * Called once per scheduler tick. When the counter equals AnimationLenght*20 it starts the
     * finish sequence and stops itself. Otherwise it may swap the reward, moves the stands along
     * the circle, updates the held item and the name stand, sends packets and increments the
     * counter.
     */
    @Override
    public void run() {

        if (taskHelper == null) {
            return;
        }


        // Exact equality with a double, so AnimationLenght*20 must be a whole number the counter
        // reaches. For example, 7.5 seconds gives step 150.
        if (taskHelper.getCounter() == AnimationLenght * 20) {
            List<String> onSpinningStopSound = MonthlyCrate.sounds.get("Display_Animation_Sounds.On_Spinning_Stop");
            for (String sound : onSpinningStopSound) {
                if (sound == null || sound.isEmpty()) {
                    continue;
                }
                SoundData soundData = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Display_Animation_Sounds.On_Spinning_Stop_Volume"), MonthlyCrate.soundsVolumes.get("Display_Animation_Sounds.On_Spinning_Stop_Pitch"));
                Set<Player> nearbyEntitiesSound = new HashSet<>(getNearbyEntitiesSounds());
                if(pl != null && pl.isOnline()) {
                    nearbyEntitiesSound.add(pl);
                }
                nearbyEntitiesSound.forEach(p -> soundData.playTo(p, blockLoc));
            }
            // The same name is passed in both slots, so older versions get Effect.EXPLOSION_HUGE
            // and newer ones Particle.EXPLOSION_HUGE.
            sendParticlesAndEffects(blockPlacedLocation, Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "EXPLOSION_HUGE", 1);


            // Runs once right away with a zero delay and cancels both the drip timer and itself.
            // The 24-tick period never comes into play.
            new BukkitRunnable() {
                @Override
                public void run() {
                    particleRunnable.cancel();
                    cancel();
                }
            }.runTaskTimerAsynchronously(MonthlyCrate.getInstance(), 0, 24);

            // The finish sequence starts 48 ticks after the spin stops, on an async thread. The
            // reward handoff happens at once, the block restore 20 ticks later, and the messages
            // and cleanup 38 ticks later.
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (crate.isRerollEnabled()) {
                        // The reroll menu is opened through runTask so the inventory is handled on
                        // the main thread. Before that, the item's display name is fixed to its
                        // shown name, and the reward and item are passed as one-element lists.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                String rewardName = nowItem.getItemMeta().hasDisplayName() ? nowItem.getItemMeta().getDisplayName() : Utils.getDefaultItemName(nowItem);
                                ItemMeta nowMeta = nowItem.getItemMeta();
                                nowMeta.setDisplayName(rewardName);
                                nowItem.setItemMeta(nowMeta);
                                List<ItemStack> rewardsGiven = new ArrayList<>();
                                rewardsGiven.add(nowItem);
                                RerollReward rerollRewardMenu = new RerollReward(pl, null, "&eWon Rewards Reroll", crate, Arrays.asList(nowReward), rewardsGiven);
                                rerollRewardMenu.openMenu();
                            }
                        }.runTask(MonthlyCrate.getInstance());

                    } else {
                        // The stored value of the final reward's number type is passed.
                        DisplayAnimation.this.crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, pl, nowReward, nowReward.isRandomNumberDoubleValue() ? randomNumber : (double)randomNumberLong, System.currentTimeMillis(), crate));
                    }
                    // Lava pop at the block corner as the reward is handed out. A second burst at
                    // the block centre is scheduled separately at 42 ticks.
                    sendParticlesAndEffects(blockPlacedLocation, Utils.isVersionOld() ? "LAVA_POP" : null, Utils.isVersionOld() ? null : "LAVA", 10);

                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            // If this opener had the crate block hidden, its location is queued
                            // for unhiding, in the same way unhidePublicHolograms handles other
                            // viewers.
                            if (DisplayAnimation.this.crate.getHiddenHologramsLocations().containsKey(DisplayAnimation.this.pl.getUniqueId()) && DisplayAnimation.this.crate.getHiddenHologramsLocations().get(DisplayAnimation.this.pl.getUniqueId()).contains(blockPlacedLocation)) {
                                if (DisplayAnimation.this.crate.getUnhideHologramLocations().containsKey(DisplayAnimation.this.pl.getUniqueId())) {
                                    DisplayAnimation.this.crate.getUnhideHologramLocations().get(DisplayAnimation.this.pl.getUniqueId()).add(blockPlacedLocation);
                                } else {
                                    DisplayAnimation.this.crate.getUnhideHologramLocations().put(DisplayAnimation.this.pl.getUniqueId(), new HashSet<>(Arrays.asList(blockPlacedLocation)));
                                }
                            }
                            shownToPlayers.forEach(DisplayAnimation.this::unhidePublicHolograms);

                            // Head blocks are matched by the legacy SKULL name before 1.13 and by
                            // XMaterial afterwards. Heads get a texture packet, ItemsAdder-backed
                            // blocks a show packet, and others a block change with the real type
                            // and data.
                            if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? (blockPlacedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) : (blockPlacedLocation.getBlock().getType() == Material.valueOf("SKULL"))) {
                                handler.sendPlayerHeadTexturePacket(pl, blockPlacedLocation);
                            } else {
                                if (!crate.getItemsAdderEntityMap().containsKey(blockPlacedLocation.getBlock().getLocation().toString())) {
                                    pl.sendBlockChange(blockPlacedLocation, blockPlacedLocation.getBlock().getType(), blockPlacedLocation.getBlock().getData());
                                } else {
                                    crate.getItemsAdderEntityMap().get(blockPlacedLocation.getBlock().getLocation().toString()).sendShowPacket(pl);
                                }
                            }


                            // Runs 20 ticks after the finish sequence starts, on the main thread; it
                            // ends the opening state for this player and, if reroll is off, closes
                            // the crate.
                            MonthlyCrate.GlobalCratesOpening--;
                            if(!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC") || crate.getDisplayType().equalsIgnoreCase("MOB"))) {
                                crate.getDynamicCratePlaceholder().place(blockLoc);
                            }
                            // The opener's placed-crate count is lowered by one but never below
                            // zero. Players with no entry are left alone.
                            if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId())) {
                                if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) != 0) {
                                    MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
                                }
                            }
                            PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
                            // Clears the opening flag for this block. closeCrate runs only when
                            // reroll is off, because the reroll menu still has to finish the
                            // opening.
                            playerData.setOpeningCrate(false, blockLoc);
                            if(!DisplayAnimation.this.crate.isRerollEnabled()) {
                                playerData.closeCrate();
                            }
                        }
                    }.runTaskLater(MonthlyCrate.getInstance(), 20);

                    // Messages are sent only without reroll, 38 ticks after this point. The first
                    // list is broadcast to every online player and the second goes only to the
                    // opener.
                    if (!DisplayAnimation.this.crate.isRerollEnabled()) {
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                List<String> finalMessages = new ArrayList<>(DisplayAnimation.this.crate.getFinalMessages());
                                String rewardName = nowItem.getItemMeta().hasDisplayName() ? nowItem.getItemMeta().getDisplayName() : Utils.getDefaultItemName(nowItem);
                                if (finalMessages != null) {
                                    for (int i = 0; i < finalMessages.size(); i++) {
                                        try {
                                            String message = finalMessages.get(i);
                                            // When the reward name contains "$", the reward
                                            // placeholders are replaced with literal replace, so
                                            // "$" is not read as a regex group reference.
                                            // quoteReplacement followed by removing backslashes
                                            // leaves the name with its backslashes stripped in
                                            // both branches.
                                            if (rewardName.contains("$")) {
                                                message = message.replace("{ColoredReward:1}", Common.colorize(Matcher.quoteReplacement(rewardName).replace("\\", ""))).replace("{Reward:1}", Common.removeColors(Common.colorize(Matcher.quoteReplacement(rewardName).replace("\\", "")))).replaceAll("%player%",pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}",pl.getName());
                                            } else {
                                                message = message.replaceAll("\\{ColoredReward:1\\}", Common.colorize(Matcher.quoteReplacement(rewardName).replace("\\", ""))).replaceAll("\\{Reward:1\\}", Common.removeColors(Common.colorize(Matcher.quoteReplacement(rewardName).replace("\\", "")))).replaceAll("%player%",pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}",pl.getName());
                                            }

                                            for (Player player : Bukkit.getOnlinePlayers()) {
                                                Common.tell(player, message);
                                            }
                                        } catch (Exception exception) {
                                            if (MonthlyCrate.debug) {
                                                System.out.println(exception);
                                            }
                                        }
                                    }
                                }
                                List<String> finalMessagesOpener = new ArrayList<>(DisplayAnimation.this.crate.getFinalMessagesToOpener());
                                if (finalMessagesOpener != null) {
                                    for (int i = 0; i < finalMessagesOpener.size(); i++) {
                                        try {
                                            String message = finalMessagesOpener.get(i);
                                            if (rewardName.contains("$")) {
                                                message = message.replace("{ColoredReward:1}", Common.colorize(Matcher.quoteReplacement(rewardName).replace("\\", ""))).replace("{Reward:1}", Common.removeColors(Common.colorize(Matcher.quoteReplacement(rewardName).replace("\\", "")))).replaceAll("%player%",pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}",pl.getName());
                                            } else {
                                                message = message.replaceAll("\\{ColoredReward:1\\}", Common.colorize(Matcher.quoteReplacement(rewardName).replace("\\", ""))).replaceAll("\\{Reward:1\\}", Common.removeColors(Common.colorize(Matcher.quoteReplacement(rewardName).replace("\\", "")))).replaceAll("%player%",pl.getName()).replaceAll("%player_name%",pl.getName()).replaceAll("\\{player_name\\}",pl.getName());
                                            }

                                            Common.tell(pl, message);
                                        } catch (Exception exception) {
                                            if (MonthlyCrate.debug) {
                                                System.out.println(exception);
                                            }
                                        }
                                    }
                                }


                            }
                        }.runTaskLater(MonthlyCrate.getInstance(), 38);

                    }

                    // Cleanup runs 38 ticks after the finish sequence starts: disappear sound,
                    // stand removal, crate-location bookkeeping, listener removal, a last packet
                    // round and clear().
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            List<String> onCrateDisappearSound = MonthlyCrate.sounds.get("Display_Animation_Sounds.On_Crate_Disappear");
                            for (String sound : onCrateDisappearSound) {
                                if (sound == null || sound.isEmpty()) {
                                    continue;
                                }
                                SoundData soundData = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Display_Animation_Sounds.On_Crate_Disappear_Volume"), MonthlyCrate.soundsVolumes.get("Display_Animation_Sounds.On_Crate_Disappear_Pitch"));
                                Set<Player> nearbyEntitiesSound = new HashSet<>(getNearbyEntitiesSounds());
                                if(pl != null && pl.isOnline()) {
                                    nearbyEntitiesSound.add(pl);
                                }
                                nearbyEntitiesSound.forEach(p -> soundData.playTo(p, blockLoc));
                            }


                            if(playPackets) {
                                displayStand.createDestroyPacket();
                                publicHolograms.forEach(hologram -> {
                                    hologram.createDestroyPacket();
                                });
                                stands.forEach(hologram -> {
                                    hologram.createDestroyPacket();
                                });
                                standSmall.createDestroyPacket();
                            }else{
                                // This task runs asynchronously, so real armor stand removal is
                                // handed to the main thread with runTask.
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        displayStandReal.getStand().remove();
                                        displayStandReal.clear();
                                        publicHologramsReal.forEach(hologram -> {
                                            hologram.getStand().remove();
                                            hologram.clear();
                                        });
                                        standsReal.forEach(hologram -> {
                                            hologram.getStand().remove();
                                            hologram.clear();
                                        });
                                        standSmallReal.getStand().remove();
                                        standSmallReal.clear();
                                    }
                                }.runTask(MonthlyCrate.getInstance());
                            }

                            // First tries removal by equals. If the size does not change, it falls
                            // back to the first stored location in the same world within 0.01
                            // blocks, which allows for tiny coordinate differences.
                            int sizeBefore = MonthlyCrate.CratesLocations.size();
                            MonthlyCrate.CratesLocations.remove(removeLoc);
                            int sizeAfter = MonthlyCrate.CratesLocations.size();
                            if (sizeBefore == sizeAfter) {
                                for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                                    if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equals(removeLoc.getWorld().getName())) {
                                        if ((MonthlyCrate.CratesLocations.get(i).distance(removeLoc)) < 0.01) {
                                            MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                                            break;
                                        }
                                    }
                                }
                            }
                            if (MonthlyCrate.PlayersOpeningCrate.contains(pl)) {
                                MonthlyCrate.PlayersOpeningCrate.remove(pl);
                            }



                            MonthlyCrate.CratesLocationsWithoutPackets.remove(blockPlacedLocation);

                            // Unregisters the chunk-load listeners created for this opening, so
                            // they stop firing after the crate is gone.
                            for (Listener listener : chunksLoad) {
                                HandlerList.unregisterAll(listener);
                            }


                            // A last packet round before clear(), so players who have left range
                            // get destroy packets.
                            if(DisplayAnimation.this.playPackets)
                                sendPackets();
                            clear();
                        }
                    }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), 38);

                }
            }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), 48);


            new BukkitRunnable() {
                @Override
                public void run() {
                    sendParticlesAndEffects(blockPlacedLocation.clone().add(0.5, 0, 0.5), Utils.isVersionOld() ? "LAVA_POP" : null, Utils.isVersionOld() ? null : "LAVA", 10);

                }
            }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), 42);

            new BukkitRunnable() {
                @Override
                public void run() {
                    // Always passes the legacy effect name, so Effect.valueOf must accept
                    // MOBSPAWNER_FLAMES on every supported version.
                    sendParticlesAndEffects(blockPlacedLocation.clone().add(0.5, 0, 0.5), "MOBSPAWNER_FLAMES", null, 10);

                }
            }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), 78);


            // After cancelling the task, taskHelper is set to null, so any run() already queued
            // returns at once. The delayed tasks above read other fields, not taskHelper.
            taskHelper.increment();
            if (taskHelper != null) {
                Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
                taskHelper = null;
            }
        } else {
            // Swaps the reward when the counter reaches changeofamount exactly, so ItemChange*20
            // must be a whole step count. Clearing randomNumberDrawn lets the new reward draw its
            // own {random_number}.
            if (taskHelper.getCounter() == changeofamount) {


                if (showVillagerParticle) {
                    for (Location loc : particleLocsVillager) {
                        sendParticlesAndEffects(loc, Utils.isVersionOld() ? "VILLAGER_THUNDERCLOUD" : null, Utils.isVersionOld() ? null : "VILLAGER_ANGRY", 1);
                    }
                }


                List<String> onItemChangeSound = MonthlyCrate.sounds.get("Display_Animation_Sounds.On_Item_Change");
                for (String sound : onItemChangeSound) {
                    if (sound == null || sound.isEmpty()) {
                        continue;
                    }
                    SoundData soundData = new SoundData(XSound.matchXSound(sound).get(), MonthlyCrate.soundsVolumes.get("Display_Animation_Sounds.On_Item_Change_Volume"), MonthlyCrate.soundsVolumes.get("Display_Animation_Sounds.On_Item_Change_Pitch"));
                    Set<Player> nearbyEntitiesSound = new HashSet<>(getNearbyEntitiesSounds());
                    if(pl != null && pl.isOnline()) {
                        nearbyEntitiesSound.add(pl);
                    }
                    nearbyEntitiesSound.forEach(p -> soundData.playTo(p, blockLoc));
                }


                Reward rewardItem = crate.getRandomRewardLow(removeItems);
                nowItem = rewardItem.getReward().clone();
                this.nowReward = rewardItem;
                randomNumberDrawn = false;
                randomNumber = 1D;
                randomNumberLong = 1;
                // With ItemChange 0.5, the next swaps come at 45, 55 and so on.
                changeofamount = changeofamount + ItemChange * 20;
            }

            Location loc = Utils.getLocationAroundCircle(targetLocation, 0.4355f, radPerSec / 17.0f * taskHelper.getCounter(), 1, 1);
            // Stands stay still and show nothing until counter 36, one step after the first swap
            // at 35. Until then only the first packet round and the particles are visible.
            if (taskHelper.getCounter() >= 36) {

                // Tools go on stand 0, other listed items on stand 1 and everything else on stand
                // 2. When the category changes, the old stand is given air before the index is
                // updated, so only one stand ever shows the reward.
                int whichStandHas = whichStandHasItem.get(playPackets? stands : standsReal);
                if (Utils.checkIfContainsTools(nowItem.getType())) {
                    if (whichStandHas != 0) {
                        if(this.playPackets) {
                            stands.get(whichStandHas).createEquipmentPacket(new ItemStack(Material.AIR));
                            whichStandHas = 0;
                            whichStandHasItem.put(stands, whichStandHas);
                        }else{
                            standsReal.get(whichStandHas).getStand().setItemInHand(new ItemStack(Material.AIR));
                            whichStandHas = 0;
                            whichStandHasItem.put(standsReal, whichStandHas);
                        }
                    }
                } else if (Utils.checkIfContainsItems(nowItem.getType())) {
                    if (whichStandHas != 1) {
                        if(playPackets) {
                            stands.get(whichStandHas).createEquipmentPacket(new ItemStack(Material.AIR));
                            whichStandHas = 1;
                            whichStandHasItem.put(stands, whichStandHas);
                        }else{
                            standsReal.get(whichStandHas).getStand().setItemInHand(new ItemStack(Material.AIR));
                            whichStandHas = 1;
                            whichStandHasItem.put(standsReal, whichStandHas);
                        }
                    }
                } else {
                    if (whichStandHas != 2) {
                        if(this.playPackets) {
                            stands.get(whichStandHas).createEquipmentPacket(new ItemStack(Material.AIR));
                            whichStandHas = 2;
                            whichStandHasItem.put(stands, whichStandHas);
                        }else{
                            standsReal.get(whichStandHas).getStand().setItemInHand(new ItemStack(Material.AIR));
                            whichStandHas = 2;
                            whichStandHasItem.put(standsReal, whichStandHas);
                        }
                    }
                }



                // Each stand keeps its own vertical offset from the shared circle point, so all
                // three move together.
                for (int i = 0; i < 3; i++) {
                    double standOffset = 0;
                    if (i == 0) {
                        standOffset = -1.1;
                    } else if (i == 1) {
                        standOffset = -0.85;
                    } else {
                        standOffset = -0.11;
                    }
                    if(this.playPackets) {
                        PacketHologram stand = stands.get(i);
                        stand.teleport(loc.clone().add(0, standOffset, 0));
                        stand.createTeleportPacket();
                    }else{
                        ArmorStands stand = standsReal.get(i);
                        stand.getStand().teleport(loc.clone().add(0, standOffset, 0));
                    }
                }
                if(this.playPackets) {
                    stands.get(whichStandHas).createEquipmentPacket(nowItem);
                }else{
                    standsReal.get(whichStandHas).getStand().setItemInHand(nowItem);
                }
                // Uses the display name, or the default item name when the display name is empty.
                // Items with no display name fall back to the material enum name.
                String name = nowItem.getItemMeta().hasDisplayName() ? nowItem.getItemMeta().getDisplayName().equals("") ? Utils.getDefaultItemName(nowItem) : nowItem.getItemMeta().getDisplayName() : nowItem.getType().name();
                Reward reward = this.nowReward;
                ItemMeta meta = nowItem.getItemMeta();


                String rewardPath = reward.getPath();
                double randomNumber = 0;
                double max = reward.getRandomNumberMax();
                double min = 0;
                min = reward.getRandomNumberMin();
                randomNumber = min;
                // Logged to MonthlyCrate.Errors on every tick while this holds, and randomNumber
                // then stays at min.
                if(max < min){
                    MonthlyCrate.Errors.add("RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin. (" + rewardPath + ")");
                }
                // A new number is drawn once per shown item, only when max is positive and differs
                // from min; otherwise the name keeps its placeholder unchanged.
                if (max > 0 && max != min && !randomNumberDrawn) {
                    randomNumberDrawn = true;
                    try {
                        // Doubles are drawn from [min, max + 0.01) and longs from [min, max]
                        // inclusive; for example, min 5 and max 10 give nextLong(5, 11), so 5 to
                        // 10. If the bounds are invalid, as when min exceeds max, the call throws
                        // and randomNumber stays min.
                        if (reward.isRandomNumberDoubleValue()) {
                            randomNumber = ThreadLocalRandom.current().nextDouble(min, max + 0.01);
                        } else {
                            randomNumber = ThreadLocalRandom.current().nextLong((long) min, (long) max + 1);
                        }
                    } catch (Exception exception) {

                        if (MonthlyCrate.debug) {
                            System.out.println(exception);
                        }
                    }

                    // The substituted name is written into nowItem's meta. Later ticks then read
                    // the number from the item name, and randomNumberDrawn stops a redraw until
                    // the next swap.
                    name = name.replaceAll("\\{random_number\\}", reward.isRandomNumberDoubleValue() ? Double.toString(randomNumber) : Long.toString((long) randomNumber));
                    meta.setDisplayName(name);
                    nowItem.setItemMeta(meta);
                    if(reward.isRandomNumberDoubleValue()){
                        this.randomNumber = randomNumber;
                    }else{
                        this.randomNumberLong = (long) randomNumber;
                    }

                }



                if(!playPackets) {

                    // Real mode spawns the name stand on the main thread 0.8 above the block.
                    // smallStandSpawned is set at once, because standSmallReal is assigned only
                    // when that task runs.
                    if(this.standSmallReal == null && !smallStandSpawned) {

                        String finalName = name;
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                standSmallReal = new ArmorStands(new ArmorStandBuilder(blockPlacedLocation.clone().add(0.5, 0.8, 0.5)).withInvisible().withSmall().withNoGravity().withCustomName(true, finalName).spawn());
                            }
                        }.runTask(MonthlyCrate.getInstance());
                        smallStandSpawned = true;
                    }else if(standSmallReal != null && standSmallReal.getStand() != null) {
                        standSmallReal.getStand().setCustomName(name);
                    }
                }else{
                    // Packet mode creates the name stand 1.8 above the block the first time. Later
                    // ticks only rename it and rebuild its metadata packet.
                    if (standSmall == null) {
                        standSmall = new PacketHologram(" ", blockPlacedLocation.clone().add(0.5, 0, 0.5), blockPlacedLocation.getY() + 1.8,handler);
                        standSmall.setCustomName(name);
                        smallStandSpawned = true;
                    } else {
                        standSmall.setCustomName(name);
                        standSmall.createMetadataPacket();
                    }
                }
            }
            if(playPackets)
                sendPackets();
            taskHelper.increment();
        }
    }

    /**
     * Matches what nearby players see to the current state. Players already shown get update
     * packets, new players get full spawn packets and the crate block hidden, and players who have
     * left get destroy packets and the block back. The name stand's metadata is sent again at the
     * end to everyone who has it.
     */
    public void sendPackets() {
        List<Player> standSmallUseAgain = new ArrayList<>();
        Set<Player> nearby = getNearbyEntities();
        if(pl != null && pl.isOnline()) {
            nearby.add(pl);
        }

        // Only in the first round after the name stand is created, since smallStandSpawned is
        // reset at the end of this method.
        if (smallStandSpawned) {
            standSmall.createMetadataPacket();
        }

        nearby.forEach(player -> {
            if(player == null || !player.isOnline()){
                return;
            }
            if (shownToPlayers.contains(player)) {
                getAllHolograms().forEach(hologram -> {
                    // Holograms flagged for destruction get a destroy packet in place of an
                    // update, whether the player is old or new.
                    if (hologram.isTimeToDestroy()) {
                        handler.sendPacket(player, hologram.getDestroyPacket());
                    } else {
                        if (hologram != null) {
                            hologram.sendAllPackets(player);
                        }
                    }
                });
                if (smallStandSpawned) {
                    standSmall.sendAllPackets(player, true);
                    standSmallUseAgain.add(player);
                }
            } else {
                getAllHolograms().forEach(hologram -> {

                    if (hologram.isTimeToDestroy()) {
                        handler.sendPacket(player, hologram.getDestroyPacket());
                    } else {
                        hologram.sendAllPackets(player, true);
                        // Called once per hologram, but hidePublicHolograms returns early after
                        // the first call because the location is already recorded.
                        hidePublicHolograms(player);
                    }
                });
                if (standSmall != null) {
                    standSmallUseAgain.add(player);
                }
                // Once added, the player gets update packets in later rounds until they leave
                // range.
                shownToPlayers.add(player);
            }
        });
        if (smallStandSpawned) {
            smallStandSpawned = false;
        }
        // Built once and reused for every player who has left range this round.
        List<Object> destroyPackets = getDestroyPackets();
        List<Player> playersToRemove = new ArrayList<>();
        shownToPlayers.forEach(player -> {
            if(player == null || !player.isOnline()){
                return;
            }
            if (!nearby.contains(player)) {
                destroyPackets.forEach(packet -> handler.sendPacket(player, packet));
                playersToRemove.add(player);
            }
        });
        shownToPlayersAll.addAll(shownToPlayers);
        shownToPlayers.removeAll(playersToRemove);
        // Players leaving range have the crate block restored after their hologram destroy
        // packets.
        playersToRemove.forEach(player -> unhidePublicHolograms(player));
        if (!standSmallUseAgain.isEmpty()) {
            // Resets the name to itself and rebuilds the metadata packet before resending it to
            // each collected player.
            standSmall.setCustomName(standSmall.getName());
            standSmall.createMetadataPacket();
            standSmallUseAgain.forEach(player -> handler.sendPacket(player, standSmall.getMetadataPacket()));
        }
    }

    /**
     * Builds a fresh list: the circling stands, the display stand, the name stand and the public
     * holograms. The name stand is left out while smallStandSpawned is true, because sendPackets
     * sends it separately in that round.
     */
    public List<PacketHologram> getAllHolograms() {
        List<PacketHologram> holograms = new ArrayList<>();
        holograms.addAll(stands);
        holograms.add(displayStand);
        if (standSmall != null && !smallStandSpawned) {
            holograms.add(standSmall);
        }
        if (publicHolograms != null && !publicHolograms.isEmpty()) {
            holograms.addAll(publicHolograms);
        }
        return holograms;
    }

    /**
     * One destroy packet per hologram, in getAllHolograms order.
     */
    public List<Object> getDestroyPackets() {
        ArrayList<Object> destroyPackets = new ArrayList<>();
        getAllHolograms().forEach(hologram -> {
            destroyPackets.add(hologram.getDestroyPacket());
        });
        return destroyPackets;
    }

    /**
     * Returns an empty set for individual visibility. Otherwise it includes players in the same
     * world, compared by reference, strictly inside soundHearingDistance; with the default 8, a
     * player 7.9 blocks away (62.41 < 64) hears the sound and one at 8 does not.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        if(individual){
            return new HashSet<>();
        }
        Set<Player> nearby = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() != blockLoc.getWorld()) {
                continue;
            }
            if (blockLoc.distanceSquared(player.getLocation()) < (double) soundHearingDistance * soundHearingDistance) {
                nearby.add(player);
            }

        }
        return nearby;
    }

    /**
     * Sends a lightning packet to nearby players and the online opener, with the same recipient
     * rules as particles.
     */
    public void sendLightningPacket(Location location) {
        Object packet = handler.getLightningPacket(location);
        Set<Player> nearby = getNearbyEntities();
        if(pl != null && pl.isOnline()) {
            nearby.add(pl);
        }
        nearby.forEach(player -> {
            if(player == null || !player.isOnline()){
                return;
            }
            handler.sendPacket(player, packet);
        });
    }

    /**
     * Only one of effect and particle is used: a non-null effect goes through Effect.valueOf,
     * otherwise the particle name goes through Particle.valueOf. An unknown name makes valueOf
     * throw IllegalArgumentException inside the loop.
     */
    public void sendParticlesAndEffects(Location location, String effect, String particle, int quantity) {
        Set<Player> nearby = getNearbyEntities();
        if(pl != null && pl.isOnline()) {
            nearby.add(pl);
        }
        nearby.forEach(player -> {
            if(player == null || !player.isOnline()){
                return;
            }
            if (effect != null) {
                player.playEffect(location, Effect.valueOf(effect), quantity);
            } else {
                player.spawnParticle(Particle.valueOf(particle), location, quantity);
            }
        });
    }

    /**
     * Queues destroy packets for the opener in the crate's per-player map, sends them to every
     * online player in packet mode, and marks each hologram's entity removed. It then queues the
     * packets again and cancels the repeating task.
     */
    public void clear() {

        if (crate.getDeletePacketForPlayer().containsKey(pl)) { // append to the list already queued for this player
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }

        if(playPackets) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                getDestroyPackets().forEach(packet -> handler.sendPacket(player, packet));
            }

            getAllHolograms().forEach(hologram -> {
                hologram.removeEntity();
            });
        }

        if (crate.getDeletePacketForPlayer().containsKey(pl)) { // append to the list already queued for this player
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        } else {
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }

        // Stops the task here as well, for when clear() runs before the finish sequence has
        // cancelled it.
        if (taskHelper != null) {
            Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
            taskHelper = null;
        }
    }

    public Set<Player> getNearbyEntities() {
        if(individual){
            return new HashSet<>();
        }
        Set<Player> nearby = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() != blockLoc.getWorld()) {
                continue;
            }
            // within view range, and outside the proximity radius unless visible to all
            double distance = blockLoc.distanceSquared(player.getLocation());
            // For example, with howFarShown 900 (30 blocks) and proximityDistance 25 (5 blocks), a
            // player at 20 blocks (400) is included. A player at 4 blocks (16) is included only
            // under "All", and one at 31 blocks (961) never is.
            if (distance < howFarShown && (distance > proximityDistance || all)) {
                nearby.add(player);
            }

        }
        return nearby;
    }

    /**
     * Records the crate block as hidden for this player in the crate's per-player set, and returns
     * at once if it is already recorded. Otherwise it sends air in place of the block, or an
     * ItemsAdder hide packet when an ItemsAdder entity is mapped at that block.
     */
    public void hidePublicHolograms(Player player) {
        if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId())) {
            if (crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(blockLoc)) {
                return;
            } else {
                crate.getHiddenHologramsLocations().get(player.getUniqueId()).add(blockLoc);
            }
        } else {
            Set<Location> locations = new HashSet<>();
            locations.add(blockLoc);
            crate.getHiddenHologramsLocations().put(player.getUniqueId(), locations);
        }

        if (!crate.getItemsAdderEntityMap().containsKey(blockPlacedLocation.getBlock().getLocation().toString())) {
            player.sendBlockChange(blockPlacedLocation, Material.AIR, (byte) 0);
        } else {
            crate.getItemsAdderEntityMap().get(blockPlacedLocation.getBlock().getLocation().toString()).sendHidePacket(player);
        }
    }

    public void unhidePublicHolograms(Player player) {

        // If the player had this block hidden, its location is added to the crate's unhide queue,
        // creating the player's set on first use.
        if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId()) && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(blockLoc)) {
            if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                crate.getUnhideHologramLocations().get(player.getUniqueId()).add(blockLoc);
            } else {
                crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(blockLoc)));
            }
        }


        // Before 1.13 the head block is matched by the legacy SKULL name; from 1.13 on,
        // XMaterial gives the player head material.
        if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? (blockPlacedLocation.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()) : (blockPlacedLocation.getBlock().getType() == Material.valueOf("SKULL"))) {
            // The block's real appearance is sent again by block kind: texture packet for heads,
            // block change with real type and data for plain blocks, or the ItemsAdder show
            // packet.
            handler.sendPlayerHeadTexturePacket(pl, blockPlacedLocation);
        } else if (!crate.getItemsAdderEntityMap().containsKey(blockPlacedLocation.getBlock().getLocation().toString())) {
            pl.sendBlockChange(blockPlacedLocation, blockPlacedLocation.getBlock().getType(), blockPlacedLocation.getBlock().getData());
        } else {
            crate.getItemsAdderEntityMap().get(blockPlacedLocation.getBlock().getLocation().toString()).sendShowPacket(pl);
        }


    }
}

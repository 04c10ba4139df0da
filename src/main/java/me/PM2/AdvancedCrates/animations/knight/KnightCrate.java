/*
 * Runs one crate opening as a packet-only animation. Two armour-stand holograms slide from beside
 * the block toward it on the ticks of a repeating task, the chest lid opens, the won items appear
 * as client-side item entities and then vanish, and finally the rewards are given out or a reroll
 * menu opens. The constructor rolls the rewards, builds every item spawn and destroy packet in
 * advance and schedules the timed chest and item steps, while run() moves the stands on each
 * repeat. All visual changes go through sendPackets, which reads one-shot flags set by those steps
 * and tracks which players have been shown the scene. clearRunnable then settles the rewards and
 * releases the shared plugin bookkeeping for this opening.
 */
package me.PM2.AdvancedCrates.animations.knight;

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
import me.PM2.AdvancedCrates.gui.reroll.RerollReward;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Scheduled through a RepeatingTaskHelper, whose counter drives the stand motion in run(); the
 * helper's task id is what clearRunnable, clear and the timer at the end of the constructor
 * cancel.
 */
public class KnightCrate extends BukkitRunnable {

    RepeatingTaskHelper taskHelper;

    private final Player pl;
    private final PacketHologram LeftStand;
    private final PacketHologram RightStand;
    private final Location MainLoc;
    private final String direction;
    private final Location rightLoc;
    private final Location leftLoc;
    private final Location rightLocFinish;
    private final Location leftLocFinish;
    /**
     * Rolled in the constructor, one per crate slot; this same list is shown, queued for giving or
     * passed to the reroll menu.
     */
    private final List<Reward> rewards = new ArrayList<>();
    private Crate crate;
    /**
     * Players currently being sent this animation's packets; sendPackets adds them on first sight
     * and drops them once they leave the audience.
     */
    Set<Player> shownToPlayers = new HashSet<>();

    /**
     * Both are replaced in the constructor by squared block distances, so they compare directly
     * against Location.distanceSquared.
     */
    int proximityDistance = 5;
    int howFarShown = 5;
    List<Object> lightningPackets = new ArrayList<>();

    private INMSHandler handler;

    /**
     * individual hides the scene from everyone but the opener; all also shows it to players inside
     * the proximity radius. Both come from the crate's visibility option, matched
     * case-insensitively.
     */
    boolean individual = false;
    boolean all = false;

    /**
     * Stay null when the block is neither a chest, an ender chest nor air.
     */
    Object chestOpenPacket;
    Object chestClosePacket;

    /**
     * One-shot flags: the scheduled steps set them, and the next sendPackets call sends the
     * matching packets and then clears open, spawn and close, while timeToDestroy stays set.
     */
    boolean timeToOpen = false;
    boolean timeToClose = false;
    Block block;

    /**
     * Keys are permission lists; a player holding any permission of a key has that key's rewards
     * collected into removeItems.
     */
    HashMap<List<String>, List<Reward>> blacklistedPermissions;
    final List<Reward> removeItems = new ArrayList<>();
    PacketHologram nameHolo = null;

    boolean timeToSpawn = false;
    boolean timeToDestroy = false;
    boolean rewardsDontRepeat = false;
    List<Reward> excludeRewards = new ArrayList<>();

    List<Reward> guaranteedRewards = new ArrayList<>();

    /**
     * Built per reward in the constructor: each item adds its spawn and metadata packets, plus a
     * velocity packet when the crate has more than one slot, and one destroy packet.
     */
    List<Object> entityItems  = new ArrayList<>();
    List<Object> droppedItemsSpawnPackets  = new ArrayList<>();
    List<Object> droppedItemsDestroyPackets  = new ArrayList<>();
    /**
     * Radius in blocks, default 8, squared where it is used in getNearbyEntitiesSounds.
     */
    int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);
    /**
     * Block data byte for the ender chest shown in place of an air block in sendPackets, chosen
     * from the direction.
     */
    int directionInteger;
    private String uniqueOpeningID;
    /**
     * Every player who has been shown this scene; unlike shownToPlayers it never shrinks.
     */
    private Set<Player> shownToPlayersAll = new HashSet<>();

    /**
     * Needs a non-null crate and direction; any direction other than north or south takes the
     * east/west layout, and only "east" gets its own data byte there.
     */
    public KnightCrate(RepeatingTaskHelper taskHelper, Block block, Player pl, Material skullMaterial, Crate crate, INMSHandler handler, String direction) {
        this.taskHelper = taskHelper;
        this.uniqueOpeningID = taskHelper.getUniqueOpeningID();
        MainLoc = block.getLocation();
        this.direction = direction;
        this.pl = pl;
        this.handler = handler;
        this.block = block;
        this.setCrate(crate);
        this.rewardsDontRepeat = crate.getRewardsDontRepeat();
        guaranteedRewards.addAll(crate.getGuaranteedRewards());
        individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate.getVisibilityOption().equalsIgnoreCase("Opener");
        all = crate.getVisibilityOption().equalsIgnoreCase("All");
        // Squared for getNearbyEntities; for example, a packet range of 30 gives 900 and a
        // proximity of 5 gives 25.
        howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
        proximityDistance = crate.getProximity() * crate.getProximity();

        Location leftStandLoc = MainLoc.clone();
        Location rightStandLoc = MainLoc.clone();
        Location rightFinishLoc = MainLoc.clone();
        Location leftFinishLoc = MainLoc.clone();

        // Chests and ender chests use different lid packets; an air block uses the ender chest
        // packets, matching the ender chest that sendPackets shows there.
        if (block.getType() == Material.CHEST) {
            chestOpenPacket = handler.getOpenChestPacket(block.getLocation(), true);
            chestClosePacket = handler.getOpenChestPacket(block.getLocation(), false);
        } else if (block.getType() == Material.ENDER_CHEST || block.getType() == Material.AIR) {
            chestOpenPacket = handler.getOpenEnderChestPacket(block.getLocation(), true);
            chestClosePacket = handler.getOpenEnderChestPacket(block.getLocation(), false);
        }





        // Start points sit 0.75 above the block corner, offset to either side, with yaw set per
        // side; the finish points built further down are closer in and 0.5 lower.
        if(direction.equalsIgnoreCase("north") || direction.equalsIgnoreCase("south")){
            rightStandLoc.add(1.482, 0.75, 0.887);
            rightStandLoc.setYaw(90);
            leftStandLoc.add(-0.482, 0.75, 0.144);
            leftStandLoc.setYaw(270);

            if (direction.equalsIgnoreCase("north")) {
                directionInteger = 3;
            } else {
                directionInteger = 2;
            }
        } else {
            rightStandLoc.add(0.875, 0.75, -0.426);
            leftStandLoc.add(0.125, 0.75, 1.457);
            leftStandLoc.setYaw(180);
            if (direction.equalsIgnoreCase("East")) {
                directionInteger = 4;
            } else {
                directionInteger = 5;
            }
        }
        // Pose angles passed to both stands, whose hologram text is empty.
        float x = 45;
        float y = 0;
        float z = 0;
        RightStand = new PacketHologram("", rightStandLoc, rightStandLoc.getY(), this.handler, x, y, z);
        LeftStand = new PacketHologram("", leftStandLoc, leftStandLoc.getY(), handler, x, y, z);

        // Works on a copy of the crate's map. The inner break adds a key's rewards at most once,
        // on the first permission the player holds, though two matching keys can add the same
        // reward twice.
        blacklistedPermissions = new HashMap<>(crate.getBlacklistedPermissions());
        for(List s : blacklistedPermissions.keySet()){
            for(String s2: (List<String>)s){
                if(pl.hasPermission(s2)){
                    removeItems.addAll(blacklistedPermissions.get(s));
                    break;
                }
            }
        }

        // Rolls one reward per slot: guaranteed rewards come first, each drawn at random and
        // removed so it is used once, then random low rewards. With non-repeating rewards the
        // exclusion list is the rewards rolled so far; otherwise it is a fresh copy of
        // removeItems, so the roll never changes removeItems itself.
        for(int i = 0; i < crate.getSize(); i++){
            // When non-repeating rewards are on but the low pool has no more entries than the
            // crate has slots, the pool would run dry. From that slot on, repeats are allowed
            // again. For example, with 3 low rewards and size 5, this switches at i = 3.
            if(rewardsDontRepeat && (crate.getLowRewards().size() <= crate.getSize()) && (i >= crate.getLowRewards().size())){
                rewardsDontRepeat = false;
            }
            Reward reward;
            if(!guaranteedRewards.isEmpty()){
                reward = guaranteedRewards.get(ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                guaranteedRewards.remove(reward);
            } else {
                 reward = crate.getRandomRewardLow(rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
            }
            rewards.add(reward);
            if(rewardsDontRepeat)
                excludeRewards.add(reward);
            // A single-slot crate floats its item at 1.4 instead of 0.65 and gets no velocity
            // packet; crates with more slots get one per item.
            Object entityItem = handler.getEntityItem(MainLoc.clone().add(0.5,(crate.getSize()!=1?0.65:1.4),0.5), reward.getReward(), false, crate.getSize()!=1);
            entityItems.add(entityItem);
            droppedItemsSpawnPackets.add(handler.getItemSpawnPacket(entityItem));
            droppedItemsSpawnPackets.add(handler.getItemMetaDataPacket(entityItem));
            if(crate.getSize()!=1)
            droppedItemsSpawnPackets.add(handler.getItemVelocityPacket(entityItem));
            droppedItemsDestroyPackets.add(handler.getItemDestroyPacket(entityItem));
        }
        // Equipment packets are built only when swords are visible; the same option also picks the
        // delay before the chest opens, 16 ticks instead of 4.
        if(!getCrate().isHideKnightSwords()) {
            RightStand.createEquipmentPacket(new ItemStack(Material.DIAMOND_SWORD));
            LeftStand.createEquipmentPacket(new ItemStack(Material.DIAMOND_SWORD));
        }


        // Finish points: with a player-head skull both move a further 0.3 down and 0.175 or 0.125
        // toward each other. Old server versions match the head by the name SKULL_ITEM through
        // valueOf, newer ones by PLAYER_HEAD.
        if (direction.equalsIgnoreCase("north") || direction.equalsIgnoreCase("south")) {
            rightStandLoc.setYaw(90);
            leftStandLoc.setYaw(270);
            rightFinishLoc.add(0.875, 0.25, 0.887);
            rightFinishLoc.setYaw(90);
            leftFinishLoc.add(0.125, 0.25, 0.144);
            leftFinishLoc.setYaw(270);
            if(Utils.isVersionOld()){
                if (skullMaterial == Material.valueOf("SKULL_ITEM")) {
                    leftFinishLoc.add(0.175, -0.3, 0);
                    rightFinishLoc.add(-0.175, -0.3, 0);
                }
            } else {
                if (skullMaterial == Material.PLAYER_HEAD) {
                    leftFinishLoc.add(0.175, -0.3, 0);
                    rightFinishLoc.add(-0.175, -0.3, 0);
                }
            }
        } else {
            leftStandLoc.setYaw(180);
            rightFinishLoc.add(0.875, 0.25, 0.165);
            leftFinishLoc.add(0.125, 0.25, 0.85);
            leftFinishLoc.setYaw(180);
            if(Utils.isVersionOld()){
                if (skullMaterial == Material.valueOf("SKULL_ITEM")) {
                    leftFinishLoc.add(0, -0.3, -0.125);
                    rightFinishLoc.add(0, -0.3, 0.125);
                }
            } else {
                if (skullMaterial == Material.PLAYER_HEAD) {
                    leftFinishLoc.add(0, -0.3, -0.125);
                    rightFinishLoc.add(0, -0.3, 0.125);
                }
            }
        }

        this.leftLoc = leftStandLoc;
        this.rightLoc = rightStandLoc;
        this.leftLocFinish = leftFinishLoc;
        this.rightLocFinish = rightFinishLoc;


        // Timeline after construction: the chest opens and the items spawn after 16 ticks (4 with
        // swords hidden), the items are destroyed and the lid is closed 60 ticks after that, and
        // 74 ticks after the opening the lid is closed again and the opener's view is restored.
        // With swords shown, that is ticks 16, 76 and 90.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Only set when lid packets were built in the constructor.
                if (chestOpenPacket != null) {
                    timeToOpen = true;
                }


                // A single reward gets a floating name hologram 1.5 above the block; with more
                // rewards none is made.
                if (rewards.size() == 1) {
                    nameHolo = new PacketHologram(rewards.get(0).getSaveableItemBuilder().getDisplayName(), block.getLocation().clone().add(0.5, 0.5, 0.5), block.getLocation().getY() + 1.5, handler);
                }
                timeToSpawn = true;

                new BukkitRunnable() {
                    @Override
                    public void run() {
                        timeToClose = true;
                        timeToDestroy = true;
                        if (nameHolo != null) {
                            nameHolo.setTimeToDestroy(true);
                        }
                        // Sends right away instead of waiting for the next call to run().
                        sendPackets();
                    }
                }.runTaskLater(MonthlyCrate.getInstance(), 60L);

                new BukkitRunnable() {
                    @Override
                    public void run() {
                        timeToClose = true;
                        // For every viewer who had holograms at this location hidden, queues the
                        // location for unhiding, creating that player's set on first use.
                        shownToPlayers.forEach((player -> {
                            if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId())
                                    && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(MainLoc)) {
                                if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                                    crate.getUnhideHologramLocations().get(player.getUniqueId()).add(MainLoc);
                                } else {
                                    crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
                                }
                            }
                        }));
                        // Frees the crate location for this opener and resends the real block to
                        // them, replacing any ender chest shown over air.
                        crate.removePlayerOpeningCrate(pl, MainLoc);
                        pl.sendBlockChange(MainLoc, MainLoc.getBlock().getType(), MainLoc.getBlock().getData());
                        sendPackets();
                    }
                }.runTaskLater(MonthlyCrate.getInstance(), 74L);
            }
        }.runTaskLater(MonthlyCrate.getInstance(), getCrate().isHideKnightSwords()?4L:16L);


        // Safety stop for the animation task
        new BukkitRunnable(){

            @Override
            public void run() {
                // Stops only the repeating task by its id, 4200 ticks (210 seconds at 20 ticks per
                // second) after construction; none of the work in clearRunnable runs from here.
                if(KnightCrate.this.taskHelper != null)
                    Bukkit.getScheduler().cancelTask(KnightCrate.this.taskHelper.getTaskID());

            }
        }.runTaskLater(MonthlyCrate.getInstance(), 4200L);
    }

    /**
     * Each call moves the stands one step using the helper's counter, which runs from 0 to 7
     * before the finish, so the motion takes eight calls.
     */
    @Override
    public void run() {

        // At step 8 the stands stay at their finish, the repeating task is cancelled, and 60 ticks
        // later clearRunnable settles the rewards and both stand destroy packets go out.
        if (taskHelper.getCounter() == 8){
            new BukkitRunnable() {
                @Override
                public void run() {
                    clearRunnable();
                    RightStand.setTimeToDestroy(true);
                    LeftStand.setTimeToDestroy(true);
                    sendPackets();
                }
            }.runTaskLater(crate.getInstance(), 60L);
            taskHelper.cancel();
        } else {

            Location leftTarget = Utils.QuickCrateLoc(leftLoc, leftLocFinish, 7, taskHelper.getCounter());
            Location rightTarget = Utils.QuickCrateLoc(rightLoc, rightLocFinish, 7, taskHelper.getCounter());
            // The yaw is set again on each target, using the same values as the start points for
            // that layout.
            if (!direction.equalsIgnoreCase("north") && !direction.equalsIgnoreCase("south")) {
                leftTarget.setYaw(180);
            } else {
                rightTarget.setYaw(90);
                leftTarget.setYaw(270);
            }
            // Each stand is moved and its teleport packet built before sendPackets runs at the end
            // of this call.
            LeftStand.teleport(leftTarget);
            LeftStand.createTeleportPacket();
            RightStand.teleport(rightTarget);
            RightStand.createTeleportPacket();
            taskHelper.increment();
        }
        // Runs on both branches, so the stopping call still sends one last round.
        sendPackets();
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
     * The audience is the nearby players plus the opener while online. Players seen for the first
     * time get the whole scene: an ender chest shown over an air block and every hologram sent
     * with the true flag; players already shown get only updates. The timed flags then add lid,
     * item and lightning packets, and players who left the audience get destroy packets and are
     * dropped, so they are shown everything again if they return.
     */
    public void sendPackets() {
        Set<Player> nearbyEntities  = getNearbyEntities();
        if(pl != null && pl.isOnline())
            nearbyEntities.add(pl);

        nearbyEntities.forEach(pl ->  {
                    if(pl != null && pl.isOnline()) {
                        if (shownToPlayers.contains(pl)) {
                            if(timeToSpawn)
                                droppedItemsSpawnPackets.forEach(o -> handler.sendPacket(pl, o));
                            // Flagged holograms get their destroy packet; the name hologram is
                            // sent with the true flag only on the call where the items spawn, the
                            // others with the plain call.
                            getAllHolograms().forEach(hologram -> {
                                if(hologram.isTimeToDestroy())
                                    handler.sendPacket(pl, hologram.getDestroyPacket());
                                else if(timeToSpawn && nameHolo != null && hologram == nameHolo)
                                    hologram.sendAllPackets(pl, true);
                                else
                                    hologram.sendAllPackets(pl);
                            });
                        } else {
                            // An air block is shown to this player as an ender chest with the
                            // directional data byte, sent now and again one tick later.
                            if(block.getType() == Material.AIR){
                                pl.sendBlockChange(block.getLocation(), Material.ENDER_CHEST, (byte) directionInteger);
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        pl.sendBlockChange(block.getLocation(), Material.ENDER_CHEST, (byte) directionInteger);
                                    }
                                }.runTaskLater(MonthlyCrate.getInstance(), 1);
                            }
                            getAllHolograms().forEach(hologram -> {
                                if(hologram.isTimeToDestroy())
                                    handler.sendPacket(pl, hologram.getDestroyPacket());
                                else
                                    hologram.sendAllPackets(pl, true);
                            });
                            shownToPlayers.add(pl);
                        }
                        if (timeToOpen) {
                            handler.sendPacket(pl, chestOpenPacket);
                        }
                        if (timeToClose) {
                            handler.sendPacket(pl, chestClosePacket);
                        }
                        if (timeToDestroy) {
                            droppedItemsDestroyPackets.forEach(o -> handler.sendPacket(pl, o));
                        }
                        lightningPackets.forEach(o -> handler.sendPacket(pl, o));
                        lightningPackets.clear();
                    }
                }
        );

        // Open, spawn and close each fire on one call; timeToDestroy is not reset, so item destroy
        // packets also reach every later receiver.
        if (timeToOpen) {
            timeToOpen = false;
        }
        if (timeToSpawn) {
            timeToSpawn = false;
        }
        if (timeToClose) {
            timeToClose = false;
        }
        List<Object> destroyPackets = getDestroyPackets();
        List<Player> list = new ArrayList<>();
        // Online players shown earlier but absent from this audience get the real block back when
        // it is air, plus every hologram and item destroy packet, and are collected so the set is
        // not changed while it is iterated.
        shownToPlayers.forEach(player -> {
        if(player != null && player.isOnline()) {
            if(!nearbyEntities.contains(player)) {
                if(block.getType() == Material.AIR){
                    player.sendBlockChange(block.getLocation(), block.getType(), block.getData());
                }
                destroyPackets.forEach(o -> handler.sendPacket(player, o));
                droppedItemsDestroyPackets.forEach(o -> handler.sendPacket(player, o));
                list.add(player);
            }
        }
        });
        // Updated before the removal, so it keeps the players who just left.
        shownToPlayersAll.addAll(shownToPlayers);
        shownToPlayers.removeAll(list);

    }


    /**
     * Order is left stand, right stand, then the name hologram when it exists; getDestroyPackets
     * follows the same order.
     */
    public List<PacketHologram> getAllHolograms(){
        List<PacketHologram> list = new ArrayList<>();
        if(LeftStand != null)
            list.add(LeftStand);
        if(RightStand != null)
            list.add(RightStand);
        if(nameHolo != null)
            list.add(nameHolo);
        return list;
    }

    /**
     * Returns a new set on each call, which callers then add the opener to; empty for individual
     * visibility. Example with packet range 30 and proximity 5: a player 4 blocks away (16) is
     * left out unless visibility is all, one 10 blocks away (100) is included, and one 31 away
     * (961) is not.
     */
    public Set<Player> getNearbyEntities() {
        if (individual) {
            return new HashSet<>();
        }
        Set<Player> set = new HashSet<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() != MainLoc.getWorld()) continue;
            double dist = MainLoc.distanceSquared(player.getLocation());
            if (dist < howFarShown) {
                if (dist > proximityDistance || all)
                    set.add(player);
            }
        }
        return set;
    }

    /**
     * Ends the opening: queues the hologram destroy packets for the opener on the crate, settles
     * the rewards on the next tick, plays the disappear sounds, restores the block and hologram
     * views, and releases the plugin-wide markers that tie this player and location to the
     * opening.
     */
    public void clearRunnable(){
        if(crate.getDeletePacketForPlayer().containsKey(pl)){
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        }else{
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }
        // With reroll enabled the won rewards open in the reroll menu; otherwise they are queued
        // for giving under this opening's id and the final messages are sent.
        new BukkitRunnable(){
            @Override
            public void run(){
                if(crate.isRerollEnabled()){
                    List<ItemStack> itemStacks = new ArrayList<>();
                    rewards.forEach(reward->itemStacks.add(reward.getDisplayBuilder().getItem()));
                    new RerollReward(pl, null, "&eWon Rewards Reroll", crate, rewards, itemStacks).openMenu();
                }else {
                    crate.getRewardsGiveQueue().put(uniqueOpeningID, new GiveOutRewards(uniqueOpeningID, pl, rewards, System.currentTimeMillis(), crate));
                    Utils.sendFinalMessages(crate, rewards, pl);
                }
            }
        }.runTask(MonthlyCrate.getInstance());
        if (MonthlyCrate.PlayersOpeningCrate.contains(pl)) {
            MonthlyCrate.PlayersOpeningCrate.remove(pl);
        }
        MonthlyCrate.CratesLocationsWithoutPackets.remove(MainLoc);

        // Each configured sound name plays to players within hearing range plus the opener; blank
        // entries are skipped, and volume and pitch are read as integers from the volume settings.
        List<String> openingSounds = MonthlyCrate.sounds.containsKey("Knight_Animation_Sounds.On_Crate_Disappear") ? (List<String>) MonthlyCrate.sounds.get("Knight_Animation_Sounds.On_Crate_Disappear") : new ArrayList<>();
        for (String soundImported : openingSounds) {
            if(soundImported == null || soundImported.isEmpty()) continue;
            SoundData soundData = new SoundData(XSound.matchXSound(soundImported).get(), MonthlyCrate.soundsVolumes.get("Knight_Animation_Sounds.On_Crate_Disappear_Volume").intValue(), MonthlyCrate.soundsVolumes.get("Knight_Animation_Sounds.On_Crate_Disappear_Pitch").intValue());
            Set<Player> setPlayers = new HashSet<>(getNearbyEntitiesSounds());
            if (pl != null && pl.isOnline())
                setPlayers.add(pl);
            setPlayers.forEach(player -> soundData.playTo(player, MainLoc));
        }

        // Same unhide queuing as unhidePublicHolograms, applied to the opener before the shown
        // players.
        if (crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId()) && crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(MainLoc)) {
            if (crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {
                crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(MainLoc);
            } else {
                crate.getUnhideHologramLocations().put(pl.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
            }
        }
        shownToPlayers.forEach(player -> {
            unhidePublicHolograms(player);
        });
        // A head block gets its texture packet resent; any other block is resent as it is.
        // Versions before 1.13 look up the head by the name SKULL.
        if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial() : MainLoc.getBlock().getType() == Material.valueOf("SKULL")){
            handler.sendPlayerHeadTexturePacket(pl, MainLoc);
        } else {
            pl.sendBlockChange(MainLoc, MainLoc.getBlock().getType(), MainLoc.getBlock().getData());
        }
        // Shared count of running openings, lowered once per call here.
        MonthlyCrate.GlobalCratesOpening--;
        // NPC and MOB display types have their placeholder placed back at this location.
        if (!crate.getDisplayType().isEmpty() && (crate.getDisplayType().equalsIgnoreCase("NPC") || crate.getDisplayType().equalsIgnoreCase("MOB"))) {
            crate.getDynamicCratePlaceholder().place(MainLoc);
        }
        // Lowered per player, never below zero.
        if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId())) {
            if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) !=  0)
                MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) -  1);
        }
        // The stored crate location sits at an offset of (-0.2, 0, 0.7) from the block. An exact
        // match is removed first; otherwise the first entry in the same world within 0.01 blocks
        // is removed, which absorbs small floating-point differences.
        Location crateLoc = MainLoc.clone();
        crateLoc.add(-0.2,0,0.7);
        if(!MonthlyCrate.CratesLocations.remove(crateLoc)) {
            for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
                if(MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(crateLoc.getWorld().getName())){
                    if(MonthlyCrate.CratesLocations.get(i).distance(crateLoc) < 0.01){
                        MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                        break;
                    }
                }
            }
        }
        // Player data is released 20 ticks later, and the crate is closed there only when no
        // reroll menu was opened.
        new BukkitRunnable(){
            @Override
            public void run() {
                PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(pl.getUniqueId().toString());
                playerData.setOpeningCrate(false, MainLoc);
                if(!crate.isRerollEnabled())
                    playerData.closeCrate();
            }
        }.runTaskLater(MonthlyCrate.getInstance(), 20);
        if(crate.getDeletePacketForPlayer().containsKey(pl)){
            crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
        }else{
            crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
        }
        // Stops the repeating task by its id; the helper itself is kept.
        if(taskHelper != null)
            Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
    }

    /**
     * If the player had holograms at this location hidden, queues the location for unhiding, then
     * resends the real block, using the head texture packet when it is a player head.
     */
    public void unhidePublicHolograms(Player player){
        if (crate.getHiddenHologramsLocations().containsKey(player.getUniqueId()) && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(MainLoc)) {
            if (crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
                crate.getUnhideHologramLocations().get(player.getUniqueId()).add(MainLoc);
            } else {
                crate.getUnhideHologramLocations().put(player.getUniqueId(), new HashSet<>(Arrays.asList(MainLoc)));
            }
        }
        if(MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial() : MainLoc.getBlock().getType() == Material.valueOf("SKULL")){
            handler.sendPlayerHeadTexturePacket(player, MainLoc);
        } else {
            player.sendBlockChange(MainLoc, MainLoc.getBlock().getType(), MainLoc.getBlock().getData());
        }
    }

    /**
     * Like getNearbyEntities but with the sound radius and no proximity cut; empty for individual
     * visibility. With the default of 8, a player 7 blocks away (49 < 64) is included and one 8
     * blocks away (64) is not.
     */
    public Set<Player> getNearbyEntitiesSounds() {
        if (individual) {
            return new HashSet<>();
        }
        Set<Player> set = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().getWorld() != MainLoc.getWorld()) continue;
            double dist = MainLoc.distanceSquared(player.getLocation());
            // soundHearingDistance is squared to match the squared distance.
            if (dist < (double) soundHearingDistance * soundHearingDistance) {
                set.add(player);
            }
        }
        return set;
    }

    /**
     * The effect name wins when given; otherwise the particle name is used. Both go through enum
     * valueOf, so an unknown name throws IllegalArgumentException; amount is the effect data or
     * the particle count.
     */
    public void sendParticlesAndEffects(Location loc, String effectBukkitName, String particleBukkitName, int amount){
        Set<Player> nearbyEntities = getNearbyEntities();
        if(pl != null && pl.isOnline())
            nearbyEntities.add(pl);

        nearbyEntities.forEach(player ->  {
            if (player != null && player.isOnline()) {
                if(effectBukkitName != null)
                    player.playEffect(loc, Effect.valueOf(effectBukkitName), amount);
                else
                    player.spawnParticle(Particle.valueOf(particleBukkitName), loc, amount);
            }
        });
    }

    /**
     * One destroy packet per existing hologram, in getAllHolograms order.
     */
    public List<Object> getDestroyPackets(){
        List<Object> list = new ArrayList<>();
        getAllHolograms().forEach(h -> list.add(h.getDestroyPacket()));
        return list;
    }

    /**
     * Hard stop: sends destroy packets to every online player, removes the hologram entities, then
     * cancels and forgets the task, so a second call skips the cancel. Rewards and crate
     * bookkeeping are not touched here.
     */
    public void clear(){
        for(Player player : Bukkit.getOnlinePlayers()){
            getDestroyPackets().forEach(o -> handler.sendPacket(player, o));
        }
        getAllHolograms().forEach(h -> h.removeEntity());
        if(taskHelper != null) {
            Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
            taskHelper = null;
        }
    }

}

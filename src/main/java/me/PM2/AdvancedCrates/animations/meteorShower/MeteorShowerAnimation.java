/*
 * Plays a crate-opening animation. Packet holograms wearing a coal block fall from thirty random
 * points above the opener onto the crate, while a packet-sent giant beside the crate holds a
 * player head whose skin changes as each small meteor lands. The constructor gathers state, spawns
 * the giant and schedules the end of the opening. The repeating run() then steps a tick counter:
 * at 1 it shows water around the crate, from 15 to 43 it launches one small meteor per tick, at 44
 * it launches the final meteor whose landing picks the rewards, and at 48 it cancels the helper.
 * sendPackets() distributes all shared packets, sending one-shot packets behind flags it then
 * resets, and clearRunnable() gives out rewards and releases the shared opening state.
 */
package me.PM2.AdvancedCrates.animations.meteorShower;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;
import com.cryptomorin.xseries.advancedcrates.XMaterial;
import com.cryptomorin.xseries.advancedcrates.XSound;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.GiveOutRewards;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.AdvancedCrates.utils.SoundData;
import me.PM2.AdvancedCrates.utils.Utils;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class MeteorShowerAnimation extends BukkitRunnable {
  /**
   * Supplies the tick counter that run() reads and increments, the opening ID used as the
   * reward-queue key, and the task ID cancelled when the opening ends.
   */
  RepeatingTaskHelper taskHelper;
  private final Player pl;
  private final Location MainLoc;
  final String direction;
  private Crate crate;
  /**
   * Players who have received the hologram spawn packets. sendPackets adds players new to range
   * and removes those who left, and clearRunnable unhides holograms for whoever is still in it.
   */
  Set<Player> shownToPlayers = new HashSet<>();
  /**
   * Both distances are squared in the constructor so they can be compared directly with
   * distanceSquared; the defaults here are replaced before any use.
   */
  int proximityDistance = 5;
  int howFarShown = 5;
  /**
   * Sent to every recipient and cleared inside each sendPackets call.
   */
  List<Object> lightningPackets = new ArrayList<>();
  private final INMSHandler handler;
  /**
   * When set, both nearby-player lookups return an empty set, so only the opener, whom callers add
   * separately, receives packets, effects and sounds.
   */
  boolean individual = false;
  /**
   * When set, players standing inside the proximity radius are included as well instead of being
   * skipped.
   */
  boolean all = false;
  Block block;
  HashMap<List<String>, List<Reward>> blacklistedPermissions;
  /**
   * Rewards blacklisted for the opener through permission groups; every low-pool pick excludes
   * them.
   */
  final Set<Reward> removeItems = new HashSet<>();
  boolean rewardsDontRepeat = false;
  /**
   * Starts as a copy of removeItems and grows by each picked reward while the no-repeat rule is
   * active.
   */
  List<Reward> excludeRewards = new ArrayList<>();
  boolean timeToSpawn = false;
  float yaw;
  /**
   * Copied from the crate so that draining it during the final pick leaves the crate's own list
   * untouched.
   */
  List<Reward> guaranteedRewards = new ArrayList<>();
  PacketHologram smallMeteor;
  PacketHologram largeMeteor;

  List<Item> droppedItems = new ArrayList<>();
  /**
   * The head held by the giant; setupSkinHeads must have filled skinHeads before its first skin is
   * applied in the constructor.
   */
  ItemStack playerHead = XMaterial.PLAYER_HEAD.parseItem();
  List<Object> entityItems = new ArrayList<>();
  /**
   * Each reward contributes three spawn packets (spawn, metadata, velocity) to the first list and
   * one destroy packet to the second.
   */
  List<Object> droppedItemsSpawnPackets = new ArrayList<>();
  List<Object> droppedItemsDestroyPackets = new ArrayList<>();
  /**
   * One-shot flag: sendPackets sends the item spawn packets once while it is set and then clears
   * it.
   */
  boolean spawnItems = false;
  /**
   * Set only by the end task and never cleared, so every later sendPackets call resends item and
   * giant destroy packets and restores the blocks around the crate.
   */
  boolean despawnItems = false;

  int directionInteger;
  /**
   * Radius in blocks for the disappear sound, defaulting to 8 when the config map has no entry.
   */
  int soundHearingDistance = MonthlyCrate.soundsVolumes.getOrDefault("Sound_Hearing_Distance", 8);
  Object zombie;
  Object zombieTeleportPacket;
  LivingEntity giantLivingEntity;
  List<Object> giantSpawnPackets = new ArrayList<>();
  /**
   * Built when a small meteor lands; the next sendPackets call sends it to every recipient and
   * resets it to null.
   */
  Object giantHandPacket = null;
  Object giantNoItemEquipPacket;
  Object giantDestroyPacket;

  ArrayList<PacketHologram> stands = new ArrayList<>();
  Location[] locations;
  World world;
  /**
   * For a player already shown, maps a hologram to whether they get full spawn packets (true) or
   * updates only (false); holograms missing from the map are skipped for such players.
   */
  Map<Object, Boolean> spawnPackets = new HashMap<>();

  /**
   * Skin values consumed from the front: index 0 is applied at construction, and each landing
   * small meteor applies the current first entry and then removes it.
   */
  List<String> skinHeads = new ArrayList<>();
  /**
   * Filled by the final meteor's landing task and handed to the reward queue and final messages in
   * clearRunnable.
   */
  List<Reward> rewards = new ArrayList<>();
  private String uniqueOpeningID;
  /**
   * Collects every player ever shown, before sendPackets prunes leavers from shownToPlayers; in
   * this class entries are only ever added.
   */
  private Set<Player> shownToPlayersAll = new HashSet<>();

  /**
   * Builds all per-opening state and starts the parts that run outside run(): the giant and its
   * spawn packets, the timed end of the opening and a fallback cancel. A null nmsHandler is
   * replaced by the shared handler from NameTagAPI.
   */
  public MeteorShowerAnimation(RepeatingTaskHelper taskHelper, Block block, Player pl,
      Material hologramBlock, Crate crate, INMSHandler nmsHandler, String direction) {
    this.taskHelper = taskHelper;
    this.uniqueOpeningID = this.taskHelper.getUniqueOpeningID();
    this.MainLoc = block.getLocation();
    this.direction = direction;
    this.pl = pl;

    if (nmsHandler == null) {
      nmsHandler = NameTagAPI.getNMSHandler();
    }
    this.handler = nmsHandler;

    this.block = block;
    this.world = pl.getWorld();
    // The thirty meteor start points are fixed from the opener's position at construction, so
    // later movement by the player does not shift them.
    this.locations = getRandomLocations(pl.getLocation());

    guaranteedRewards.addAll(crate.getGuaranteedRewards());

    setCrate(crate);
    String playerDirection;
    // The lookup key is built from the world name and the block coordinates; when no saved
    // location entry matches, the opener's own facing is used instead.
    LocationConfigInfo loca = MonthlyCrate.getLocationHandler().getLocationInfo(
        "world=" + block.getWorld().getName() + ",x=" + block.getLocation().getX() + ",y="
            + block.getLocation().getY() + ",z=" + block.getLocation().getZ());
    if (loca == null) {
      playerDirection = MonthlyCrate.getPlayerDirection(pl);
    } else {
      playerDirection = loca.getDirection();
    }
    // Any direction other than South, East or North falls through to the last branch, which is
    // treated as West.
    if (playerDirection.equalsIgnoreCase("South")) {
      directionInteger = 2;
      this.yaw = -90;
    } else if (playerDirection.equalsIgnoreCase("East")) {
      directionInteger = 4;
      this.yaw = 180;
    } else if (playerDirection.equalsIgnoreCase("North")) {
      directionInteger = 3;
      this.yaw = 90;
    } else {
      directionInteger = 5;
      this.yaw = 0;
    }

    // "Individual" and "Opener" both restrict output to the opener; "All" also includes players
    // inside the proximity radius.
    this.individual = crate.getVisibilityOption().equalsIgnoreCase("Individual") || crate
        .getVisibilityOption().equalsIgnoreCase("Opener");
    this.all = crate.getVisibilityOption().equalsIgnoreCase("All");
    this.howFarShown = MonthlyCrate.howFarShownPackets * MonthlyCrate.howFarShownPackets;
    this.proximityDistance = crate.getProximity() * crate.getProximity();

    rewardsDontRepeat = this.crate.getRewardsDontRepeat();
    this.blacklistedPermissions = this.crate.getBlacklistedPermissions();
    // One matching permission in a group is enough to blacklist all of that group's rewards, and
    // the break skips the rest of that group. For example, a group ["a","b"] where the player has
    // only "b" still adds its rewards.
    for (List<String> b : this.blacklistedPermissions.keySet()) {
      for (String str : b) {
        if (pl.hasPermission(str)) {
          this.removeItems.addAll(this.blacklistedPermissions.get(b));
          break;
        }
      }
    }
    // The exclude list starts as the blacklist, so even the first no-repeat pick avoids
    // blacklisted rewards.
    this.excludeRewards.clear();
    this.excludeRewards.addAll(this.removeItems);

    setupSkinHeads();

    // skinHeads.get(0) needs setupSkinHeads to have run just before; on an empty list it would
    // throw IndexOutOfBoundsException.
    ItemMeta skullMeta = playerHead.getItemMeta();
    playerHead.setItemMeta(SkullUtils.applySkin(skullMeta, skinHeads.get(0)));

    // End of the opening: after 14 ticks, two tasks are each scheduled another 160 ticks later, so
    // both fire about 174 ticks after construction. One removes dropped Item entities and pushes
    // packets; the other sets despawnItems, calls clearRunnable and pushes packets again so the
    // destroy packets go out.
    new BukkitRunnable() {

      @Override
      public void run() {

        new BukkitRunnable() {
          @Override
          public void run() {
            droppedItems.forEach(item -> {
              item.remove();
            });
            sendPackets();
          }
        }.runTaskLater(MonthlyCrate.getInstance(), 40l * 4);
        new BukkitRunnable() {
          @Override
          public void run() {
            despawnItems = true;
            clearRunnable();
            sendPackets();
          }
        }.runTaskLater(MonthlyCrate.getInstance(), 40l * 4);


      }
    }.runTaskLater(MonthlyCrate.getInstance(), 14l);


    // The giant is placed on a circle of radius 4 around a point 7 blocks below the crate.
    Location center = MainLoc.clone().add(0, -7, 0);
    double amp = 4;
    double offset = 0;
    int offsetIn = 4;
    // the point on the circle depends on which way the crate faces
    int startingPoint = playerDirection.equalsIgnoreCase("EAST") ? 0
        : playerDirection.equalsIgnoreCase("NORTH") ? 3
            : playerDirection.equalsIgnoreCase("SOUTH") ? 1 : 2;
    Location location = Utils.getLocationAroundCircle(center, amp, offset, offsetIn, startingPoint);
    // Turns the giant 110 degrees away from the yaw that the circle helper returned.
    location.setYaw(location.getYaw() - 110f);

    // Direction-specific nudges for the giant's position; anything not EAST, WEST or NORTH takes
    // the south offsets.
    if (playerDirection.equalsIgnoreCase("EAST")) {
      location.add(-2, 0, -4.19);
    } else if (playerDirection.equalsIgnoreCase("WEST")) {
      location.add(6, 0, -3.8);
    } else if (playerDirection.equalsIgnoreCase("NORTH")) {
      location.add(2, 0, 0);
    } else {
      location.add(2.2, 0, -8);
    }

    zombie = nmsHandler.getEntityGiant(location);
    final INMSHandler nmsHandler2 = nmsHandler;
    // Runs on the main thread because it dispatches console commands and touches the scoreboard.
    // The team is created once, when MonthlyCrate.team is still null, with collisionRule never, so
    // the giant added to it is not pushed by collisions.
    new BukkitRunnable() {
      public void run() {
        if (MonthlyCrate.team == null) {
          Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "team add ACdontTouch");
          Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
              "team modify ACdontTouch collisionRule never");
          MonthlyCrate.team =
              Bukkit.getScoreboardManager().getMainScoreboard().getTeam(("ACdontTouch"));
        }
        if (MonthlyCrate.team != null) {
          MonthlyCrate.team.addEntry(nmsHandler2.getGiantUniqueID(zombie));
        }
      }
    }.runTask(MonthlyCrate.getInstance());
    // The giant is used through its LivingEntity view for teleporting, building packets and
    // removal in clearRunnable.
    giantLivingEntity = nmsHandler.getLivingEntity(zombie);
    giantLivingEntity.teleport(location);

    // These four packets (spawn, metadata, hand equipment with the first skin, teleport) are sent
    // together by sendPacketsGiant in this order; the destroy packet is kept for the despawn
    // phase.
    giantSpawnPackets.add(nmsHandler.getSpawnPacket(giantLivingEntity));
    giantSpawnPackets.add(nmsHandler.getPacketEntityMetadata(zombie));
    giantSpawnPackets.add(nmsHandler.getPacketEntityEquipmentHand(zombie, playerHead));
    giantSpawnPackets.add(nmsHandler.getTeleportPacket(giantLivingEntity));
    giantDestroyPacket = nmsHandler.getDestroyPacket(giantLivingEntity);

    sendPacketsGiant();



    // Fallback cancel of the helper's task 4200 ticks after construction (210 seconds at 20 ticks
    // per second), whether or not run() reached its own cancel at counter 48.
    new BukkitRunnable() {
      @Override
      public void run() {
        if (taskHelper != null) Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
      }
    }.runTaskLater(MonthlyCrate.getInstance(), 3600l + 600l);
  }

  @Override
  public void run() {
    // The loop values -1.5, -0.5 and 0.5 give offsets -0.5, 0.5 and 1.5, which fall in the block
    // columns x-1, x and x+1 (likewise for z). This shows the client a 3x3 square of water
    // covering the crate block and its eight neighbours, and the despawn phase restores it from
    // the real blocks.
    if (taskHelper.getCounter() == 1) {
      getNearbyEntities().forEach(pls -> {
        for (double x = -1.5; x < 1.5; x++) {
          for (double z = -1.5; z < 1.5; z++) {
            Location b = MainLoc.clone().add(1 + x, 0, 1 + z);
            pls.sendBlockChange(b, Material.WATER, (byte) 0);
          }
        }
      });

      // The opener is sent the water separately because getNearbyEntities leaves them out in
      // Individual mode or when they stand inside the proximity radius.
      for (double x = -1.5; x < 1.5; x++) {
        for (double z = -1.5; z < 1.5; z++) {
          Location b = MainLoc.clone().add(1 + x, 0, 1 + z);
          pl.sendBlockChange(b, Material.WATER, (byte) 0);
        }
      }
    }


    // Counters 15 to 43 launch small meteors from locations[0] to locations[28], 44 launches the
    // final one from locations[29], 45 to 47 do nothing, and 48 cancels the helper.
    if (taskHelper.getCounter() >= 15) {
      if (taskHelper.getCounter() > 44) {
        if (taskHelper.getCounter() == 48) {
          taskHelper.cancel();
        }

      } else {
        if (taskHelper.getCounter() == 44) {
          PacketHologram stand = new PacketHologram("", locations[taskHelper.getCounter() - 15],
              locations[taskHelper.getCounter() - 15].getY(), handler);
          stand.createEquipmentPacketHelmet(XMaterial.COAL_BLOCK.parseItem());

          // The step argument is drawn from 6 to 11 inclusive, because nextInt's upper bound is
          // exclusive.
          List<Location> locationsList = MonthlyCrate.getLocationsToBlock(
              locations[taskHelper.getCounter() - 15], MainLoc,
              ThreadLocalRandom.current().nextInt(6, 12));
          (new BukkitRunnable() {

            // Per-meteor state: spawn marks the first tick, shownToPlayers here is a local list
            // separate from the field of the same name, and index is the next path position.
            boolean spawn = true;
            List<Player> shownToPlayers = new ArrayList<>();
            int index = 0;

            @Override
            public void run() {
              // Once the path is used up, the meteor schedules an explosion and its destroy packet
              // 3 ticks later off the main thread, then reward selection on the main thread, and
              // stops its own timer.
              if (locationsList.size() <= this.index) {
                new BukkitRunnable() {

                  @Override
                  public void run() {
                    sendParticlesAndEffects(locationsList.get(locationsList.size() - 1),
                        (Utils.isVersionOld() ? "EXPLOSION_LARGE" : null),
                        (Utils.isVersionOld() ? null : "EXPLOSION_LARGE"), 1);

                    shownToPlayers.forEach(p -> {
                      handler.sendPacket(p, stand.getDestroyPacket());
                    });

                  }
                }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), 3l);
                new BukkitRunnable() {

                  @Override
                  public void run() {
                    // When no-repeat is on but the low pool holds no more rewards than the crate
                    // size, repetition is re-allowed once i reaches the pool size. This keeps
                    // picks from running out. For example, with a pool of 3 and size 5, index 3
                    // flips the flag and later picks draw with only the permission-blacklisted
                    // rewards excluded.
                    for (int i = 0; i < crate.getSize(); i++) {
                      if (rewardsDontRepeat && crate.getLowRewards().size() <= crate.getSize()
                          && i >= crate.getLowRewards().size()) {
                        rewardsDontRepeat = false;
                      }

                      Reward reward;
                      // Guaranteed rewards are used first, one random entry per pick and removed
                      // once used. With 2 guaranteed rewards and size 5, picks 0 and 1 are
                      // guaranteed and picks 2 to 4 come from the low pool; guaranteed rewards
                      // beyond the crate size are never given.
                      if (!guaranteedRewards.isEmpty()) {
                        reward = guaranteedRewards.get(
                            ThreadLocalRandom.current().nextInt(0, guaranteedRewards.size()));
                        guaranteedRewards.remove(reward);
                      } else {
                        // With no-repeat active the growing exclude list is used; otherwise a
                        // fresh copy of the blacklist is passed, so repeats are allowed but
                        // blacklisted rewards are still avoided.
                        reward = crate.getRandomRewardLow(
                            rewardsDontRepeat ? excludeRewards : new ArrayList<>(removeItems));
                      }
                      rewards.add(reward);

                      if (rewardsDontRepeat) {
                        excludeRewards.add(reward);
                      }
                    }
                    // Each reward gets a packet-only item entity 3 blocks above the crate block's
                    // centre, with its spawn and destroy packets stored for sendPackets.
                    for (Reward reward : rewards) {
                      Object item = handler.getEntityItem(
                          MainLoc.clone().add(0.5, 3, 0.5), reward.getReward(), false, true);
                      entityItems.add(item);
                      droppedItemsSpawnPackets.add(handler.getItemSpawnPacket(item));
                      droppedItemsSpawnPackets.add(handler.getItemMetaDataPacket(item));
                      droppedItemsSpawnPackets.add(handler.getItemVelocityPacket(item));
                      droppedItemsDestroyPackets.add(handler.getItemDestroyPacket(item));
                    }
                    // Setting the flag and calling sendPackets at once shows the items in this
                    // tick; sendPackets then clears the flag, so the spawn packets go out only
                    // once.
                    spawnItems = true;
                    sendPackets();
                  }
                }.runTask(MonthlyCrate.getInstance());

                this.cancel();
                return;
              }

              // The hologram moves to the current path point and its teleport packet is built for
              // that point before the recipients are served.
              stand.teleport(locationsList.get(this.index));
              ++this.index;
              stand.createTeleportPacket();

              Set<Player> pls = getNearbyEntities();

              if (pl != null && pl.isOnline()) {
                pls.add(pl);
              }

              pls.forEach(p -> {
                if (p == null || !p.isOnline()) {
                  return;
                }

                // A player already shown this meteor gets full spawn packets only on its first
                // tick and updates afterwards. A newcomer always gets full spawn packets, or the
                // destroy packet if the hologram is due for removal, and is then recorded.
                if (this.shownToPlayers.contains(p)) {
                  if (stand.isTimeToDestroy()) {
                    handler.sendPacket(p, stand.getDestroyPacket());
                  } else {
                    if (this.spawn) {
                      stand.sendAllPackets(p, true);
                    } else {
                      stand.sendAllPackets(p);
                    }
                  }
                } else {
                  if (stand.isTimeToDestroy()) {
                    handler.sendPacket(p, stand.getDestroyPacket());
                  } else {
                    stand.sendAllPackets(p, true);
                  }
                  this.shownToPlayers.add(p);
                }

              });

              if (this.spawn) {
                this.spawn = false;
              }

            }
          }).runTaskTimer(MonthlyCrate.getInstance(), 0, 1);
        } else {
          // A small meteor: the same path and delivery as the final one, plus a smoke trail, and
          // on landing a new skin for the giant's head instead of reward selection.
          PacketHologram stand = new PacketHologram("", locations[taskHelper.getCounter() - 15],
              handler, true, true);
          stand.createEquipmentPacketHelmet(XMaterial.COAL_BLOCK.parseItem());
          List<Location> locationsList = MonthlyCrate.getLocationsToBlock(
              locations[taskHelper.getCounter() - 15], MainLoc,
              ThreadLocalRandom.current().nextInt(6, 12));

          (new BukkitRunnable() {

            boolean spawn = true;
            List<Player> shownToPlayers = new ArrayList<>();
            int index = 0;

            @Override
            public void run() {
              if (locationsList.size() <= this.index) {
                new BukkitRunnable() {

                  @Override
                  public void run() {
                    sendParticlesAndEffects(locationsList.get(locationsList.size() - 1),
                        (Utils.isVersionOld() ? "EXPLOSION_LARGE" : null),
                        (Utils.isVersionOld() ? null : "EXPLOSION_LARGE"), 1);

                    shownToPlayers.forEach(p -> {
                      handler.sendPacket(p, stand.getDestroyPacket());
                    });

                    // Applies the current first skin to the head, builds the giant's hand packet
                    // for the next sendPackets call, and drops that skin so the next landing uses
                    // the following one.
                    if (!skinHeads.isEmpty()) {
                      ItemMeta skullMeta = playerHead.getItemMeta();
                      playerHead.setItemMeta(SkullUtils.applySkin(skullMeta, skinHeads.get(0)));
                      giantHandPacket = handler.getPacketEntityEquipmentHand(zombie, playerHead);
                      skinHeads.remove(0);
                    }

                  }
                }.runTaskLaterAsynchronously(MonthlyCrate.getInstance(), 3l);

                this.cancel();
                return;
              }

              stand.teleport(locationsList.get(this.index));

              // Smoke is shown at the current path point before the index advances, so each step
              // leaves a trail where the meteor is now.
              sendParticlesAndEffects(locationsList.get(this.index),
                  (Utils.isVersionOld() ? "SMOKE" : null),
                  (Utils.isVersionOld() ? null : "SMOKE_NORMAL"), 2);

              ++this.index;
              stand.createTeleportPacket();

              Set<Player> pls = getNearbyEntities();

              if (pl != null && pl.isOnline()) {
                pls.add(pl);
              }

              pls.forEach(p -> {
                if (p == null || !p.isOnline()) {
                  return;
                }

                if (this.shownToPlayers.contains(p)) {
                  if (stand.isTimeToDestroy()) {
                    handler.sendPacket(p, stand.getDestroyPacket());
                  } else {
                    if (this.spawn) {
                      stand.sendAllPackets(p, true);
                    } else {
                      stand.sendAllPackets(p);
                    }
                  }
                } else {
                  if (stand.isTimeToDestroy()) {
                    handler.sendPacket(p, stand.getDestroyPacket());
                  } else {
                    stand.sendAllPackets(p, true);
                  }
                  this.shownToPlayers.add(p);
                }

              });

              if (this.spawn) {
                this.spawn = false;
              }

            }
          }).runTaskTimer(MonthlyCrate.getInstance(), 0, 1);

        }
      }
    }
    // The increment comes after the checks, so the comparisons above see the value from before
    // this tick; sendPackets then runs every tick to handle newcomers, one-shot packets and
    // leavers.
    taskHelper.increment();
    sendPackets();
  }

  private int playMeteorTrail(List<ArmorStand> actualEntityLocations) {
    return 0;
  }

  /**
   * Builds thirty points 10 blocks above loc, each offset in x and z by a uniform value in [-5,
   * 5). For example, nextDouble() returning 0.3 gives 0.3 * 10 - 5 = -2.
   */
  private Location[] getRandomLocations(Location loc) {
    Location[] locations = new Location[30];
    World world = loc.getWorld();
    double x = loc.getX();
    double y = loc.getY() + 10;
    double z = loc.getZ();

    for (int i = 0; i < 30; i++) {
      double offsetX = ThreadLocalRandom.current().nextDouble() * 10 - 5;
      double offsetZ = ThreadLocalRandom.current().nextDouble() * 10 - 5;

      locations[i] = new Location(world, x + offsetX, y, z + offsetZ);
    }

    return locations;
  }

  public Location getMainLoc() {
    return MainLoc;
  }

  public Crate getCrate() {
    return crate;
  }

  private void doListChecks() {
    if (giantSpawnPackets == null) {
      giantSpawnPackets = new ArrayList<>();
    }
  }

  /**
   * Sends the giant's spawn packets, in list order, to nearby players and the opener.
   */
  public void sendPacketsGiant() {
    Set<Player> pls = getNearbyEntities();
    if (pl != null && pl.isOnline()) {
      pls.add(pl);
    }

    pls.forEach(p -> {
      if (p == null || !p.isOnline()) {
        return;
      }
      giantSpawnPackets.forEach(o -> {
        handler.sendPacket(p, o);
      });
    });
  }

  public void setCrate(Crate crate) {
    this.crate = crate;
  }

  /**
   * Recipients are the nearby players plus the opener when online. Per player it sends hologram
   * packets, then the one-shot item spawn, giant hand and lightning packets, then despawn packets
   * once despawnItems is set. After that it resets the one-shot state and tears down the view of
   * shown players who are no longer recipients.
   */
  public void sendPackets() {
    Set<Player> pls = getNearbyEntities();
    if (pl != null && pl.isOnline()) {
      pls.add(pl);
    }

    pls.forEach(p -> {
      if (p == null || !p.isOnline()) {
        return;
      }

      // For a player already shown, only holograms listed in spawnPackets are sent: full spawn
      // packets when mapped to true, otherwise a destroy packet or updates depending on whether
      // the hologram is due for removal.
      if (shownToPlayers.contains(p)) {
        getAllHolograms().forEach(h -> {
          if (spawnPackets.containsKey(h)) {
            if (spawnPackets.get(h)) {
              h.sendAllPackets(p, true);
            } else {
              if (h.isTimeToDestroy()) {
                handler.sendPacket(p, h.getDestroyPacket());
              } else {
                h.sendAllPackets(p);
              }
            }
          }

        });
      } else {
        // A player new to range gets every hologram, either full spawn packets or its destroy
        // packet, and is recorded as shown.
        getAllHolograms().forEach(h -> {
          if (h.isTimeToDestroy()) {
            handler.sendPacket(p, h.getDestroyPacket());
          } else {
            h.sendAllPackets(p, true);
          }
        });
        shownToPlayers.add(p);
      }
      if (spawnItems) {
        droppedItemsSpawnPackets.forEach(o -> {
          handler.sendPacket(p, o);
        });
      }
      if (giantHandPacket != null) {
        handler.sendPacket(p, giantHandPacket);
      }
      lightningPackets.forEach(o -> {
        handler.sendPacket(p, o);
      });
      lightningPackets.clear();
      // Despawn: destroys the reward items and the giant, then resends the real type and data of
      // the same 3x3 blocks that were shown as water at counter 1.
      if (despawnItems) {
        droppedItemsDestroyPackets.forEach(o -> {
          handler.sendPacket(p, o);
        });
        handler.sendPacket(p, giantDestroyPacket);
        List<Location> loca = new ArrayList<>();
        for (double x = -1.5; x < 1.5; x++) {
          for (double z = -1.5; z < 1.5; z++) {
            Location b = MainLoc.clone().add(1 + x, 0, 1 + z);
            loca.add(b);
          }
        }
        for (Location l : loca) {
          p.sendBlockChange(l, l.getBlock().getType(), l.getBlock().getData());
        }
      }
    });
    // The flags are reset only after the loop, so every recipient of this call received the
    // one-shot packets.
    if (timeToSpawn) {
      timeToSpawn = false;
    }
    if (spawnItems) {
      spawnItems = false;
    }
    if (giantHandPacket != null) {
      giantHandPacket = null;
    }

    // Players shown earlier but no longer recipients get the crate block restored (when it is
    // air), plus hologram and item destroy packets, and are then removed from the shown set. The
    // opener stays a recipient while online, so they are never pruned here.
    List<Object> destroyPackets = getDestroyPackets();
    List<Player> remove = new ArrayList<>();
    shownToPlayers.forEach(p -> {
      if (p == null || !p.isOnline()) {
        return;
      }

      Player loopPlayer = p;

      if (!pls.contains(loopPlayer)) {
        if (block.getType() == Material.AIR) {
          // Air blocks are resent as a block change unless the location string has an entry in the
          // crate's custom entity map, in which case that entity's show packet is sent instead.
          if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
            loopPlayer.sendBlockChange(block.getLocation(), block.getType(), block.getData());
          } else {
            crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(loopPlayer);
          }
        }
        destroyPackets.forEach(o -> {
          handler.sendPacket(loopPlayer, o);
        });
        droppedItemsDestroyPackets.forEach(o -> {
          handler.sendPacket(loopPlayer, o);
        });
        remove.add(p);
      }
    });
    // Shown players are copied into shownToPlayersAll before pruning, so it keeps players who have
    // since left.
    shownToPlayersAll.addAll(shownToPlayers);
    shownToPlayers.removeAll(remove);
  }

  /**
   * Returns a new list holding the stands, so callers may iterate it while stands changes.
   */
  public List<PacketHologram> getAllHolograms() {
    List<PacketHologram> all = new ArrayList<>();
    all.addAll(stands);
    return all;
  }

  /**
   * Players in the crate's world with squared distance below howFarShown, minus those inside the
   * proximity radius unless visibility is All. For example, with proximity 3 (squared 9) a player
   * 2 blocks away (4) is skipped, and one 4 blocks away (16) is included if 16 is below
   * howFarShown. Individual mode returns an empty set.
   */
  public Set<Player> getNearbyEntities() {
    if (individual) {
      return new HashSet<>();
    }
    Set<Player> entities = new HashSet<>();
    for (Player p : Bukkit.getOnlinePlayers()) {
      if (p.getLocation().getWorld() != MainLoc.getWorld()) {
        continue;
      }
      double dist = MainLoc.distanceSquared(p.getLocation());
      if (dist >= howFarShown || (dist <= proximityDistance && !all)) {
        continue;
      }
      entities.add(p);
    }
    return entities;
  }

  /**
   * Exactly one of effectName and particleName is expected to be non-null: the Effect path is used
   * when effectName is set, otherwise the Particle path. Callers choose by Utils.isVersionOld().
   * valueOf throws IllegalArgumentException for a name the running server does not define.
   */
  public void sendParticlesAndEffects(Location loc, String effectName, String particleName,
      int amount) {
    Set<Player> pls = getNearbyEntities();
    if (pl != null && pl.isOnline()) {
      pls.add(pl);
    }

    pls.forEach(p -> {
      if (p == null || !p.isOnline()) {
        return;
      }
      if (effectName != null) {
        p.playEffect(loc, org.bukkit.Effect.valueOf(effectName), amount);
      } else {
        p.spawnParticle(org.bukkit.Particle.valueOf(particleName), loc, amount);
      }
    });
  }

  /**
   * One destroy packet per hologram, collected from the copy returned by getAllHolograms.
   */
  public List<Object> getDestroyPackets() {
    List<Object> packets = new ArrayList<>();
    getAllHolograms().forEach(h -> {
      packets.add(h.getDestroyPacket());
    });
    return packets;
  }

  /**
   * Ends the opening: stores the opener's hologram destroy packets on the crate, queues the
   * rewards and final messages on the main thread, plays the disappear sounds, restores holograms
   * and the crate block, removes the giant, and releases every shared record of this opening
   * before cancelling the helper's task.
   */
  public void clearRunnable() {

    // Destroy packets are appended when the opener already has an entry, so packets from other
    // openings are kept.
    if (crate.getDeletePacketForPlayer().containsKey(pl)) {
      crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
    } else {
      crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
    }
    // The rewards are queued under the opening ID with the current time and the final messages are
    // sent, both on the main thread.
    new BukkitRunnable() {

      @Override
      public void run() {
        crate.getRewardsGiveQueue().put(uniqueOpeningID,
            new GiveOutRewards(uniqueOpeningID, pl, rewards, System.currentTimeMillis(), crate));
        Utils.sendFinalMessages(crate, rewards, pl);
      }
    }.runTask(MonthlyCrate.getInstance());
    if (MonthlyCrate.PlayersOpeningCrate.contains(pl)) {
      MonthlyCrate.PlayersOpeningCrate.remove(pl);
    }
    MonthlyCrate.CratesLocationsWithoutPackets.remove(MainLoc);

    // When the config has no sound list under this key an empty list is used, so no sound plays.
    List<String> soundDisappear = MonthlyCrate.sounds.containsKey("Knight_Animation_Sounds.On_Crate_Disappear") ?
        MonthlyCrate.sounds.get("Knight_Animation_Sounds.On_Crate_Disappear") : new ArrayList<>();

    for (String soundstringdisappear : soundDisappear) {
      // Blank entries are skipped; for a name XSound cannot match, matchXSound returns an empty
      // Optional and get() throws NoSuchElementException.
      if (soundstringdisappear != null && !soundstringdisappear.isEmpty()) {
        SoundData soundDisappearSound = new SoundData(
            XSound.matchXSound(soundstringdisappear).get(),
            MonthlyCrate.soundsVolumes.get("Knight_Animation_Sounds.On_Crate_Disappear_Volume"),
            MonthlyCrate.soundsVolumes.get("Knight_Animation_Sounds.On_Crate_Disappear_Pitch"));
        // Listeners are players within hearing range plus the opener; the set is built once for
        // each configured sound.
        Set<Player> pls = new HashSet<>(getNearbyEntitiesSounds());
        if (pl != null && pl.isOnline()) {
          pls.add(pl);
        }

        pls.forEach(p -> {
          soundDisappearSound.playTo(p, MainLoc);
        });
      }
    }
    // If the opener had hidden the hologram at this crate, the crate location is recorded for
    // unhiding, creating the opener's set on first use.
    if(crate.getHiddenHologramsLocations().containsKey(pl.getUniqueId()) && crate.getHiddenHologramsLocations().get(pl.getUniqueId()).contains(MainLoc)) {
      if(crate.getUnhideHologramLocations().containsKey(pl.getUniqueId())) {
        crate.getUnhideHologramLocations().get(pl.getUniqueId()).add(MainLoc);
      } else {
        crate.getUnhideHologramLocations().put(pl.getUniqueId(),new HashSet<>(Arrays.asList(MainLoc)));
      }
    }

    shownToPlayers.forEach(ps -> {
      unhidePublicHolograms(ps);
    });
    // The giant is moved 400 blocks below the crate before being removed.
    giantLivingEntity.teleport(MainLoc.clone().add(0d, -400d, 0d));
    giantLivingEntity.remove();
    // Since 1.13 the head block is PLAYER_HEAD; before that this checks the legacy SKULL name.
    // Head blocks need their texture packet resent, while other blocks are resent as a block
    // change or through the custom entity.
    if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
        : MainLoc.getBlock().getType() == Material.valueOf("SKULL")) {
      handler.sendPlayerHeadTexturePacket(pl,MainLoc);
    } else {
      if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
        pl.sendBlockChange(block.getLocation(), block.getType(), block.getData());
      } else {
        crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(pl);
      }
    }
    // Decrements the shared count of crates being opened, which is not clamped here.
    MonthlyCrate.GlobalCratesOpening--;
    // For NPC or MOB display types, the dynamic placeholder is placed back at the crate location.
    if (!this.crate.getDisplayType().isEmpty() && (this.crate.getDisplayType().equalsIgnoreCase("NPC") || this.crate.getDisplayType().equalsIgnoreCase("MOB"))) {
      this.crate.getDynamicCratePlaceholder().place(MainLoc);
    }

    // The opener's placed-crate count goes down by one but never below zero.
    if (MonthlyCrate.PlayersPlacedCrates.containsKey(pl.getUniqueId())) {
      if (MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) != 0) {
        MonthlyCrate.PlayersPlacedCrates.put(pl.getUniqueId(),
            MonthlyCrate.PlayersPlacedCrates.get(pl.getUniqueId()) - 1);
      }
    }


    // Crate locations are stored with a (-0.2, 0, 0.7) offset. An exact match is removed first;
    // otherwise the first entry in a world of the same name within 0.01 blocks is removed. For
    // example, an entry at x+0.805 instead of x+0.8 still matches.
    Location loc = MainLoc.clone().add(-0.2, 0, 0.7);
    if (!MonthlyCrate.CratesLocations.remove(loc)) {
      for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++) {
        if (MonthlyCrate.CratesLocations.get(i).getWorld().getName()
            .equalsIgnoreCase(loc.getWorld().getName())
            && MonthlyCrate.CratesLocations.get(i).distance(loc) < .01) {
          MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
          break;
        }
      }

    }

    // Clears the opening flag on the player's data for this location; the crate is closed on the
    // player's data only when reroll is disabled.
    PlayerData data = MonthlyCrate.getInstance().getPlayerDataManager()
        .getPlayerData(pl.getUniqueId().toString());
    data.setOpeningCrate(false, MainLoc);
    crate.removePlayerOpeningCrate(pl, MainLoc);
    if (!crate.isRerollEnabled()) {
      data.closeCrate();
    }
    if (crate.getDeletePacketForPlayer().containsKey(pl)) {
      crate.getDeletePacketForPlayer().get(pl).addAll(getDestroyPackets());
    } else {
      crate.getDeletePacketForPlayer().put(pl, getDestroyPackets());
    }
    // Stops the repeating animation task if run() has not already cancelled it.
    if (taskHelper != null) Bukkit.getScheduler().cancelTask(taskHelper.getTaskID());
  }

  /**
   * Records MainLoc for unhiding for the given player when that player had hidden the hologram at
   * this crate, creating their set on first use.
   */
  public void unhidePublicHolograms(Player player) {
    if(crate.getHiddenHologramsLocations().containsKey(player.getUniqueId()) && crate.getHiddenHologramsLocations().get(player.getUniqueId()).contains(MainLoc)) {
      if(crate.getUnhideHologramLocations().containsKey(player.getUniqueId())) {
        crate.getUnhideHologramLocations().get(player.getUniqueId()).add(MainLoc);
      } else {
        crate.getUnhideHologramLocations().put(player.getUniqueId(),new HashSet<>(Arrays.asList(MainLoc)));
      }
    }
    if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? MainLoc.getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial()
        : MainLoc.getBlock().getType() == Material.valueOf("SKULL")) {
      handler.sendPlayerHeadTexturePacket(pl,MainLoc);
    } else {
      if (!crate.getItemsAdderEntityMap().containsKey(block.getLocation().toString())) {
        pl.sendBlockChange(block.getLocation(), block.getType(), block.getData());
      } else {
        crate.getItemsAdderEntityMap().get(block.getLocation().toString()).sendShowPacket(pl);
      }
    }
  }

  /**
   * Picks sound listeners by hearing distance alone, ignoring proximity and visibility range;
   * Individual mode returns an empty set. For example, with distance 8 (squared 64) a player 7.9
   * blocks away (62.41) hears the sound.
   */
  public Set<Player> getNearbyEntitiesSounds() {
    if (individual) {
      return new HashSet<>();
    }
    Set<Player> entities = new HashSet<>();
    for (Player p : Bukkit.getOnlinePlayers()) {
      if (p.getLocation().getWorld() != MainLoc.getWorld()) {
        continue;
      }
      // soundHearingDistance is squared to match the squared distance.
      double dist = MainLoc.distanceSquared(p.getLocation());
      if (dist >= (double) soundHearingDistance * soundHearingDistance) {
        continue;
      }
      entities.add(p);
    }
    return entities;
  }
  /**
   * Fills skinHeads with thirty skin values for SkullUtils.applySkin; the list order sets the
   * order in which the giant's head changes.
   */
  public void setupSkinHeads() {
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5Mjk0NzkyNywKICAicHJvZmlsZUlkIiA6ICIxNmFkYTc5YjFjMDk0MjllOWEyOGQ5MjgwZDNjNjE5ZiIsCiAgInByb2ZpbGVOYW1lIiA6ICJMYXp1bGl0ZV9adG9uZSIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS81MDk1NTY3NWQ1OTYzNzNhOWUzODJkZDUyYmYzYzBjZjI0ZGRkMDlmODUyNzhhNjhlYzM4Mjc1MWY5MTVjMGRkIgogICAgfQogIH0KfQ==");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzAzNTQ2MSwKICAicHJvZmlsZUlkIiA6ICJmZDYwZjM2ZjU4NjE0ZjEyYjNjZDQ3YzJkODU1Mjk5YSIsCiAgInByb2ZpbGVOYW1lIiA6ICJSZWFkIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzNkNWFiOWI2Y2QzNDlkMDZlZjNmOWZkZWI5MTcyMGFjNjNkMDE1MDRjM2Q1MzJmZGY1MzIzNTBkMmQ5MmY0N2MiCiAgICB9CiAgfQp9");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzA3NTcxNiwKICAicHJvZmlsZUlkIiA6ICIyYWQwZDlmMGUxMTM0ODM0OGVmNDQ0OWRmNTRlYTFkNCIsCiAgInByb2ZpbGVOYW1lIiA6ICJGaXJlQjB5IiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzEwZTU2ZTk2NGRlMmRhYTE4MDlkZGY2NjYxMTE0OWM4ZDVmZGUzZTAwOTMzMDZhODg3ODc5M2M3MjQ1ZDdiYzIiCiAgICB9CiAgfQp9");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzA5MTYyMCwKICAicHJvZmlsZUlkIiA6ICJmMTYwZTMxMzJjYWM0YjRiOWM5OTk2NDQ1OGIxOWM0ZSIsCiAgInByb2ZpbGVOYW1lIiA6ICJUb255S0tLIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzRiMzE1OTIwOTU5NzkzYmJkMDYwMjNjMmMzZWM0ZDkxNzJlZTViN2E1OTdlN2NlOTQ3ZTk3NzM1YWVmYjRhNzAiCiAgICB9CiAgfQp9");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzEwOTUxMywKICAicHJvZmlsZUlkIiA6ICIwYTUzMDU0MTM4YWI0YjIyOTVhMGNlZmJiMGU4MmFkYiIsCiAgInByb2ZpbGVOYW1lIiA6ICJQX0hpc2lybyIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS9lNThmZTAzNDZlOGQwYjA5NTYzZTRkNzNkMjEwYjcwYWM2N2IyNGMyNWY4YjQyMzJlN2FlZTI0ODNjMDNlMWFjIgogICAgfQogIH0KfQ==");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzEyODgzMywKICAicHJvZmlsZUlkIiA6ICIyM2YxYTU5ZjQ2OWI0M2RkYmRiNTM3YmZlYzEwNDcxZiIsCiAgInByb2ZpbGVOYW1lIiA6ICIyODA3IiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzFhMzRlNDQ5ODhlMjVmMjk5YjBkNGM3Njk4NWJjZTVhYTM2ODczMjZlZDY1NTI1ZDM4YzM4MGEyNmEzOWViYmEiCiAgICB9CiAgfQp9");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzE0NjcwNSwKICAicHJvZmlsZUlkIiA6ICIwNDNkZWIzOGIyNjE0MTg1YTIzYzU4ZmI2YTc5ZWZkYyIsCiAgInByb2ZpbGVOYW1lIiA6ICJWaXRhbFNpZ256MiIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS9iNjg1YzM0NmQ1ZDBlMGQzYmE3MGRhNGI2NzA0MTAxZjI4OWZhYWMxZGFkYTliNmMwZGRiNDljYzhiMThkOTQzIgogICAgfQogIH0KfQ==");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzE2MTk3MiwKICAicHJvZmlsZUlkIiA6ICJhYzM2YmVkZGQxNGQ0YjVmYmQyYzc5OThlMWMwOTg3ZCIsCiAgInByb2ZpbGVOYW1lIiA6ICJtYWlzYWthIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzNhNGMzNGUxMmIxYTQ5YjczZWViNDQ4YTdiZjIwYWE1MjI3ODVhNDQ3MDA1MDY1NTIyOTVjZDE4OTJlYzdhZTYiCiAgICB9CiAgfQp9");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzE3NjIxNSwKICAicHJvZmlsZUlkIiA6ICI2MzQxNmVlYWMyYWI0MzFlOWFlZWFjYzI0Zjg4ZGM3NSIsCiAgInByb2ZpbGVOYW1lIiA6ICJEYXJnZWJfWVQiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTVkMjE2ODA0YThlMjUyNzRjNTQ1YjA1YTFmYjlkMWVkOTZmM2ViOGE2ZWE5NDc2MTM1YjgxYWU4MTI2MmNjMSIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzE5MDU5NiwKICAicHJvZmlsZUlkIiA6ICI3NTA5NzZmODRmMDE0NWFhYTc0MzAwYWJhMzc5MTIzNCIsCiAgInByb2ZpbGVOYW1lIiA6ICIwY2hlYXRzIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2VhMGJhN2UzOWEzODkzMmFmZjg2MWNmZTkwNTcyNTAwODI1ODg5OGU4YzA3YTU5ZmUyMzI4ODQ0ODMwNDE4MDMiCiAgICB9CiAgfQp9");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzIwNDUwNSwKICAicHJvZmlsZUlkIiA6ICJkOGNkMTNjZGRmNGU0Y2IzODJmYWZiYWIwOGIyNzQ4OSIsCiAgInByb2ZpbGVOYW1lIiA6ICJaYWNoeVphY2giLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2JlMDY0YTNhMzI5ZGVkOWJjODdmOTNmNzhlNDMzN2FkYzY1YzJhMDlkYjlkYTY0MTZlZWI4MmJjMmJhNTI0YyIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzIxOTE5MCwKICAicHJvZmlsZUlkIiA6ICIyYzEwNjRmY2Q5MTc0MjgyODRlM2JmN2ZhYTdlM2UxYSIsCiAgInByb2ZpbGVOYW1lIiA6ICJOYWVtZSIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS8yMTBkZTdiOTgwM2ZjNTE3YTc4YTdlNjEwMmQ0MWJlNDQyZDVhNzJjYmMxMDcwODc0MGMyY2JhZWNmYzhhNzIwIgogICAgfQogIH0KfQ==");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzIzNTE0NSwKICAicHJvZmlsZUlkIiA6ICIzYTNmNzhkZmExZjQ0OTllYjE5NjlmYzlkOTEwZGYwYyIsCiAgInByb2ZpbGVOYW1lIiA6ICJOb19jcmVyYXIiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTNkMGUyNDM1ZTY1MDI3MjE3ODQ1Mjg5YTg0Y2NkNWQ5YjEzMDU2Yjc3MDJmMDQwNmMwOGViODU3OGNiYTNkMCIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzI1MTM1OCwKICAicHJvZmlsZUlkIiA6ICI5MGQ1NDY0OGEzNWE0YmExYTI2Yjg1YTg4NTU4OGJlOSIsCiAgInByb2ZpbGVOYW1lIiA6ICJFdW4wbWlhIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2Q3MmEwYzRlMTY2MzEzOTcwMWY0MjM4NzFjMjJhOGMzNWU3OWZkMGY3ZDFhZDgxYTRiN2RmYTVlMGQzMjNmNmIiCiAgICB9CiAgfQp9");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzI3MDM2OCwKICAicHJvZmlsZUlkIiA6ICJjNzQ1Mzc4MDY5MzY0ODg2ODkwNzRkOTQ3ZjBlOTlmNCIsCiAgInByb2ZpbGVOYW1lIiA6ICJjdWN1bWkwNyIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS8xNmYyMzU2MmYyM2JjNDg2NjgzZmM3N2IzNGFiNzZjYTAzNWQ4ZTkzNTdkNWY1YWIxMzQ2ZTAwYzY1ZWI0YWM0IgogICAgfQogIH0KfQ==");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzI4NTQwOSwKICAicHJvZmlsZUlkIiA6ICJjMDNlZTUxNjIzZTU0ZThhODc1NGM1NmVhZmJjZDA4ZSIsCiAgInByb2ZpbGVOYW1lIiA6ICJsYXltYW51ZWwiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNzMyNmY1MzJkN2EwZmI4NjdiYjFiNjFlYmJmOGVlMzJiOTg5OTg1NmIwZGNhY2EyMzViZmY3NGVmZjQwZGM5MiIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzMwMjgwNSwKICAicHJvZmlsZUlkIiA6ICI4YmM3MjdlYThjZjA0YWUzYTI4MDVhY2YzNjRjMmQyNCIsCiAgInByb2ZpbGVOYW1lIiA6ICJub3RpbnZlbnRpdmUiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNDE4OWM2M2UyYzNkYWFlMzMyYzI1MzlhN2U1ZjIzMmY3NDk2M2EyMGQyNzg3YTYyODY3YzdjODIzOWYzOTM2YyIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzMxODg3NSwKICAicHJvZmlsZUlkIiA6ICJiMGQ0YjI4YmMxZDc0ODg5YWYwZTg2NjFjZWU5NmFhYiIsCiAgInByb2ZpbGVOYW1lIiA6ICJNaW5lU2tpbl9vcmciLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNmVmYTk4NmI3ZGY3YTY1Mzk5YTNhNjVlNTNiNWQ3YTYxMGIzNTRmNjZhYTliOWRkZmQ4NTlkMTRjMDcyYjlhZSIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzMzNDIyOSwKICAicHJvZmlsZUlkIiA6ICIzNmMxODk4ZjlhZGE0NjZlYjk0ZDFmZWFmMjQ0MTkxMyIsCiAgInByb2ZpbGVOYW1lIiA6ICJMdW5haWFuIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzIyNzYzZTdhZTVmNTEwZjIxMjk1ZmM4N2VkNzMzODY2ZTRjYTcwMWI2NWMwM2ZlYWViOTM5YjM2YjMyMThkZGEiCiAgICB9CiAgfQp9");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzM0OTk2MywKICAicHJvZmlsZUlkIiA6ICJjZGM5MzQ0NDAzODM0ZDdkYmRmOWUyMmVjZmM5MzBiZiIsCiAgInByb2ZpbGVOYW1lIiA6ICJSYXdMb2JzdGVycyIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS80ZjRjZTc1OWQxNmUzMDVhN2NlNzI3ZTQ2MzUyNTBmNjU0ZjlmNTFkYjcyYWQxNTZmNzczYzQyYjVlNjI3NGFiIgogICAgfQogIH0KfQ==");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzM2NzYzNSwKICAicHJvZmlsZUlkIiA6ICIzYjA1NTdlYmVmYjc0MDdmYmFmMjVhN2IyNzYwZTZlMCIsCiAgInByb2ZpbGVOYW1lIiA6ICJNcl9JY2VTcGlrZXMiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjhiMmZkMTE1Y2JjY2QwOTUwZTJiZjcxODA3M2IyNTBiZjdhMTE1YTFiNDViYTcwZTNmZTgxNDczNzlmNDA1YSIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzM4MjY5NiwKICAicHJvZmlsZUlkIiA6ICJhNzdkNmQ2YmFjOWE0NzY3YTFhNzU1NjYxOTllYmY5MiIsCiAgInByb2ZpbGVOYW1lIiA6ICIwOEJFRDUiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzkzYzYwZTdiMDhjNmI3YWQ1MDZkYjAyNDE5MjQzZTYwNzI1ODEzODFkMTEwYzg1ODJmMTNkMDBlMDM3NjBkNiIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzM5ODY3MywKICAicHJvZmlsZUlkIiA6ICIxMGYwY2YzYTBhYzI0ZTUzYTliYzQ5NmNkMGFhYWE5YSIsCiAgInByb2ZpbGVOYW1lIiA6ICJGcmFhbmNpc2NvIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzFlN2NjNzkxZWY4ZDNhYjcxODQyZTg0ZjU2N2FkMDc3YWE5ODNhZDQwNjhjNmQxNGVhYTkxOTE5OTA2Y2YyYjAiCiAgICB9CiAgfQp9");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzQxNjM4MCwKICAicHJvZmlsZUlkIiA6ICIxNGU0NGFmZjZhODg0ZGFmOGEyNDUzYzIwZDVhNTE1YiIsCiAgInByb2ZpbGVOYW1lIiA6ICJKYW4yazE3IiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2I5YTZmMjY1Y2I5ODNhNTE5N2NiZTViYjQ0OWY2YzQyOGEwNmFjOTM0OTAxZGZmYTJiZTE0ZmU1MzJlOWQwMTQiCiAgICB9CiAgfQp9");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzQzMjg3NiwKICAicHJvZmlsZUlkIiA6ICI2NDU4Mjc0MjEyNDg0MDY0YTRkMDBlNDdjZWM4ZjcyZSIsCiAgInByb2ZpbGVOYW1lIiA6ICJUaDNtMXMiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYjJmYTQyMzg1YjNlYzM3NzcxZDQ5ZTg4ZmQ0ZjYyZWM4NjQwMWVmZGZlMjI2ZTNiNjNkYWVhNmFjMzM5OWEyNCIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzQ0Nzk4NCwKICAicHJvZmlsZUlkIiA6ICJmZTYxY2RiMjUyMTA0ODYzYTljY2E2ODAwZDRiMzgzZSIsCiAgInByb2ZpbGVOYW1lIiA6ICJNeVNoYWRvd3MiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvMmU4MjUzOWIzNGM3YWRlYWFhNzI0ZTM2NjE1MGU0ZWJjNDM5MjRmZDcxZmE1NTE4OWQ4Zjk0MmQ3YzRlYmRhOCIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzQ2OTk4MiwKICAicHJvZmlsZUlkIiA6ICIyM2YxYTU5ZjQ2OWI0M2RkYmRiNTM3YmZlYzEwNDcxZiIsCiAgInByb2ZpbGVOYW1lIiA6ICIyODA3IiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzU0NDRlNzNhY2ExNjgyNmFlMzQ5NDkwOGIzNzM5ZWI0ODg5YWU3MjU5YWQxN2Y1NWM2ZWYwYTZmZmVmODIwY2EiCiAgICB9CiAgfQp9");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzQ5MTQ5NSwKICAicHJvZmlsZUlkIiA6ICJhNzdkNmQ2YmFjOWE0NzY3YTFhNzU1NjYxOTllYmY5MiIsCiAgInByb2ZpbGVOYW1lIiA6ICIwOEJFRDUiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZmQ5Njk3NjBmZTQzMDA2NzVmOTZjNjA4ZWVlYmY1ODIxZGRjYTYyZmVkNjQyOTA3M2M1MjBmY2VlNGViMWYyNyIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzUwNzg1NCwKICAicHJvZmlsZUlkIiA6ICJmMTA0NzMxZjljYTU0NmI0OTkzNjM4NTlkZWY5N2NjNiIsCiAgInByb2ZpbGVOYW1lIiA6ICJ6aWFkODciLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZTU5NDBjMzJkY2Q1OTQ1YmM0MTA2MDU5ZDhiNzAxOTZjNjMwNzU0ODMwYWRiOTI3MjQyZmM4Mjc3Y2NmNzUxMiIKICAgIH0KICB9Cn0=");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzUyNTUyNywKICAicHJvZmlsZUlkIiA6ICI1YjY2YzNkZWZhYTI0NWMzYTcwNjM3OTA3NTQ0Yjg3MCIsCiAgInByb2ZpbGVOYW1lIiA6ICJSZWFuX1JhaWNvMDgxNiIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS84NjZkNDVkYTM3MmFiYjgyZTcxNWFiMDJhMDkyNDNkZmQ3YTBlYWM1YTU0YTNhNWE2ODg3ODJlNzQ5Y2Q0YzJlIgogICAgfQogIH0KfQ==");
    skinHeads.add("ewogICJ0aW1lc3RhbXAiIDogMTY1MDI5MzU0MTg0OCwKICAicHJvZmlsZUlkIiA6ICJjOWRlZTM4MDUzYjg0YzI5YjZlZjA5YjJlMDM5OTc0ZiIsCiAgInByb2ZpbGVOYW1lIiA6ICJTQVJfRGVjZW1iZXI1IiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2E4NjUwZmIxZGNhMTVhODg1OTk4ZGRiYmI4MjQxMGM2ZTQ4NjMyNDM2N2MwOGQ2ZjRjN2RiMWY2Yjc2ZWI1MDUiCiAgICB9CiAgfQp9");
  }
}

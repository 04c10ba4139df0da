/*
 * Drives a timed crate-opening show in which each executeTasks call advances a tick counter, and
 * fixed tick marks scaled by the crate's cosmic speed decide when each reward slot is filled, when
 * the giant's circular motion changes, and when the show ends. Each drawn reward becomes a
 * CosmicAnimationEndV2 task that is driven on every later tick. At the finish mark the final
 * messages are sent, a main-thread task releases the shared crate and player state, and clear()
 * removes the giant and records destroy packets for viewers.
 */
package me.PM2.AdvancedCrates.animations.cosmic;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.playerHandler.PlayerData;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.ItemsAdderEntity;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

@SuppressWarnings("Duplicates")
public class CosmicAnimationV2 extends AnimationHandler {

    /**
     * One ending task per revealed reward; all are run every tick and have their runnables cleared
     * together in clear().
     */
    private List<CosmicAnimationEndV2> cosmicEndingTasks = new ArrayList<>();
    /**
     * Stays null until its tick mark, so executeTasks checks for null before running it.
     */
    private CosmicAnimationHologramRemoveV2 cosmicHolograms;
    /**
     * Added to the spin angle in the later motion phases.
     */
    float howMuchTooUpfront = 0;
    /**
     * Offsets the spin angle and grows by 1.5 per tick only in the final phase, so the angle there
     * rises by 0.085 * 2.5 per tick instead of 0.085 and the giant spins faster.
     */
    double slowIncrease = 1.5;
    /**
     * Toggled on each tick of the slow phases so the giant's teleport packet is queued only on
     * every other tick.
     */
    private boolean skip = true;
    /**
     * Ticks since the show began; incremented once per executeTasks call, even after an exception.
     */
    private int counter = 0;
    /**
     * Turns false at the finish mark, or inside the fallback cleanup task in clear().
     */
    private boolean run = true;
    /**
     * Set as soon as clear() starts.
     */
    private boolean timeToClear = false;

    public CosmicAnimationV2(AnimationHandler animationHandler) {
        super(animationHandler);
        // With 10 prizes at speed 1 this is (150 + 350 + 80) / 1 = 580.
        this.setAnimationLength((int) ((150 + getPrizeSize() * 35 + 80) / getCrate().getCosmicAnimationSpeed()));
        setupRewardStands();
        this.setGiantDestroyPacket(getHandler().getDestroyPacket(this.getGiantLivingEntity()));
        this.setGiantNoItemEquipPacket(getHandler().getPacketEntityEquipmentHand(this.getZombie(), new ItemStack(Material.AIR)));
        // Ring radius grows with the prize count, for example 12 prizes give 2.75, centred 2
        // blocks above the target.
        for (int i = 0; i < getPrizeSize(); i++)
            getSpawnLocations().add(Utils.getLocationAroundCircle(getTargetLocation().clone().add(0, 2, 0), getPrizeSize() <= 10 ? 2.5f : getPrizeSize() <= 14 ? 2.75f : getPrizeSize() <= 17 ? 3 : 3.3f, 0.0085, getPrizeSize(), i));
    }

    @Override
    public void executeTasks() {
        // Ending tasks and the hologram remover run before the counter checks, so tasks created on
        // an earlier tick move on every tick.
        for (CosmicAnimationEndV2 v : cosmicEndingTasks) {
            v.executeTasks();
        }
        if (cosmicHolograms != null)
            cosmicHolograms.executeTasks();
        AnimationSound.COSMIC_GIANT_CHEST_SPINNING.playSounds(this.getNearbyEntitiesSounds(), this.getPlayer(), this.getTargetLocation());
        // Finish mark, checked by exact equality so it fires once; with 10 prizes at speed 1 it is
        // 350 + 286 = 636.
        if (counter == (int) ((35 * getPrizeSize() + 286) / getCrate().getCosmicAnimationSpeed())) {
            Utils.sendFinalMessages(getCrate(), getWonPrizes(), getPlayer());
            run = false;
            getPackets().add(getHandler().getDestroyPacket(this.getGiantLivingEntity()));
            // Older server versions get the huge explosion effect, newer ones lava.
            sendParticlesAndEffects(getTargetLocation(), Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "LAVA", 50);
            sendParticlesAndEffects(getTargetLocation(), Utils.isVersionOld() ? "EXPLOSION_HUGE" : null, Utils.isVersionOld() ? null : "LAVA", 20);
            AnimationSound.GIANT_CRATE_DISAPPEAR.playSounds(this.getNearbyEntitiesSounds(), this.getPlayer(), this.getTargetLocation());
            // The shared opening state is released once on the main thread.
            new BukkitRunnable() {
                @Override
                public void run() {
                    int size = MonthlyCrate.CratesLocations.size();
                    // Removal by equality first; if the list size did not change, the loop removes
                    // the first location in a world with the same name (ignoring case) that lies
                    // within 0.01 blocks.
                    MonthlyCrate.CratesLocations.remove(getRemoveLoc());
                    if (size == MonthlyCrate.CratesLocations.size()) {
                        for (int i = 0; i < MonthlyCrate.CratesLocations.size(); i++)
                            if (MonthlyCrate.CratesLocations.get(i).getWorld().getName().equalsIgnoreCase(getRemoveLoc().getWorld().getName())
                                    && MonthlyCrate.CratesLocations.get(i).distance(getRemoveLoc()) < 0.01) {
                                MonthlyCrate.CratesLocations.remove(MonthlyCrate.CratesLocations.get(i));
                                break;
                            }
                    }
                    if (MonthlyCrate.PlayersOpeningCrate.contains(getPlayer())) // If player contains in set, remove it
                        MonthlyCrate.PlayersOpeningCrate.remove(getPlayer());
                    MonthlyCrate.CratesLocationsWithoutPackets.remove(getTargetLocation());
                    if (MonthlyCrate.team != null)
                        MonthlyCrate.team.removeEntry(String.valueOf(getGiantLivingEntity().getUniqueId()));
                    // A target hidden from this player is queued to be shown again, creating the
                    // player's set if none exists.
                    if (getCrate().getHiddenHologramsLocations().containsKey(getPlayer().getUniqueId()) && getCrate().getHiddenHologramsLocations().get(getPlayer().getUniqueId()).contains(getTargetLocation())) {
                        if (getCrate().getUnhideHologramLocations().containsKey(getPlayer().getUniqueId()))
                            getCrate().getUnhideHologramLocations().get(getPlayer().getUniqueId()).add(getTargetLocation());
                        else
                            getCrate().getUnhideHologramLocations().put(getPlayer().getUniqueId(), new HashSet<>(Arrays.asList(getTargetLocation())));
                    }
                    getShownToPlayers().forEach(player -> unhidePublicHolograms(player));
                    // From 1.13 the head block is PLAYER_HEAD, before that the material is looked
                    // up by the name SKULL; heads get a texture packet, ItemsAdder entities keyed
                    // by the block location string get a show packet, and any other block is
                    // resent as its real type and data.
                    if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1) ? getTargetLocation().getBlock().getType() == XMaterial.PLAYER_HEAD.parseMaterial() : getTargetLocation().getBlock().getType() == Material.valueOf("SKULL"))
                        getHandler().sendPlayerHeadTexturePacket(getPlayer(), getTargetLocation());
                    else if (!getCrate().getItemsAdderEntityMap().containsKey(getTargetLocation().getBlock().getLocation().toString()))
                        getPlayer().sendBlockChange(getTargetLocation(), getTargetLocation().getBlock().getType(), getTargetLocation().getBlock().getData());
                    else
                        getCrate().getItemsAdderEntityMap().get(getTargetLocation().getBlock().getLocation().toString()).sendShowPacket(getPlayer());
                    MonthlyCrate.GlobalCratesOpening--;
                    if (!getCrate().getDisplayType().isEmpty() && (getCrate().getDisplayType().equalsIgnoreCase("NPC") || getCrate().getDisplayType().equalsIgnoreCase("MOB")))
                        getCrate().getDynamicCratePlaceholder().place(getTargetLocation());
                    // The player's placed-crate count is lowered only when an entry exists and is
                    // not 0.
                    if (MonthlyCrate.PlayersPlacedCrates.containsKey(getPlayer().getUniqueId()) && MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) != 0)
                        MonthlyCrate.PlayersPlacedCrates.put(getPlayer().getUniqueId(), MonthlyCrate.PlayersPlacedCrates.get(getPlayer().getUniqueId()) - 1);
                    PlayerData playerData = MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(getPlayer().getUniqueId().toString());
                    playerData.setOpeningCrate(false, getTargetLocation());
                    getCrate().removePlayerOpeningCrate(getPlayer(), getTargetLocation());
                    // With rerolls enabled the crate is left open for the player.
                    if (!getCrate().isRerollEnabled()) playerData.closeCrate();
                }
            }.runTask(MonthlyCrate.getInstance());
            // clear() runs right away in this call, before the scheduled task runs on the main
            // thread.
            clear();
        }
        try {
            // Final phase; with 10 prizes at speed 1 it starts at tick 550 and lasts until the
            // finish at 636.
            if (counter >= (int) ((200 + getPrizeSize() * 35) / getCrate().getCosmicAnimationSpeed())) {
                // The giant circles 4.5 blocks around a point 7 blocks below the target, with its
                // yaw turned back by 20 degrees.
                float f = (float) (0.085F * (counter + slowIncrease) + howMuchTooUpfront); // 0.085
                Location locationAroundCircle = Utils.getLocationAroundCircle(getTargetLocation().clone().add(0, -7, 0), 4.5, f, 1, 0);
                Location location = locationAroundCircle.clone();
                location.setYaw(locationAroundCircle.getYaw() - 20f);
                getHandler().teleport(location, getZombie());
                if (!skip) {
                    getPackets().add(getHandler().getTeleportPacket(getGiantLivingEntity()));
                    skip = true;
                } else
                    skip = false;
                slowIncrease += 1.5;
            } else {
                // Integer division: with 10 prizes 10 / 4 * 3 = 6, so the hologram remover starts
                // at tick 33 + 210 = 243 at speed 1.
                if (counter == (int) ((33 + (35 * (getPrizeSize() / 4 * 3))) / getCrate().getCosmicAnimationSpeed()))
                    cosmicHolograms = new CosmicAnimationHologramRemoveV2(this);
                // Slot i is filled at tick (33 + 35 * i) / speed, e.g. ticks 33, 68, ..., 348 for
                // 10 prizes; the best-prize mark (481 in that case) also matches here, first with
                // i = 0.
                for (int i = 0; i < getPrizeSize(); i++) {
                    if (counter == (int) ((33 + 35 * i) / getCrate().getCosmicAnimationSpeed())
                            || counter == (int) ((131 + 35 * getPrizeSize()) / getCrate().getCosmicAnimationSpeed())) {
                        Reward randomRewardHigh;
                        if (counter == (int) ((131 + 35 * getPrizeSize()) / getCrate().getCosmicAnimationSpeed())) {
                            // Without best prizes every slot hits continue, so nothing is added at
                            // that mark.
                            if (getCrate().hasBestPrizes()) {
                                randomRewardHigh = getCrate().getRandomRewardHigh(getRemoveItemsHigh());
                                getWonPrizes().add(randomRewardHigh);
                            } else continue;
                        } else {
                            // Guaranteed rewards are used up first, picked at random and removed
                            // so each is given once.
                            if (!getGuaranteedRewards().isEmpty()) {
                                randomRewardHigh = getGuaranteedRewards().get(ThreadLocalRandom.current().nextInt(0, getGuaranteedRewards().size()));
                                getGuaranteedRewards().remove(randomRewardHigh);
                            } else
                                randomRewardHigh = getCrate().getRandomRewardLow(isRewardsDontRepeat() ? getExcludeRewards() : new ArrayList<>(getRemoveItems()));
                            if (isRewardsDontRepeat()) getExcludeRewards().add(randomRewardHigh);
                            getWonPrizes().add(randomRewardHigh);
                        }
                        Location location = getSpawnLocations().get(i);
                        if (counter == (int) ((131 + 35 * getPrizeSize()) / getCrate().getCosmicAnimationSpeed())) {
                            location = getTargetLocation().clone().add(0, 4.5, 0);
                            // Setting i to the prize count ends the loop, so only one best prize
                            // is spawned, 4.5 blocks above the target.
                            i = getPrizeSize();
                        }
                        cosmicEndingTasks.add(new CosmicAnimationEndV2(this, location, this.getTargetLocation(), randomRewardHigh));
                    }
                }
                // Phase before the slow spin; with 10 prizes at speed 1 it covers ticks 383 to
                // 442, where counter - 443 lies in -60..-1, integer division by 100 gives 0, and
                // the angle is 0.085 * counter.
                if (counter >= (int) (((double) (35 * getPrizeSize() + 33) / getCrate().getCosmicAnimationSpeed())) && counter < (int) ((93 + 35 * getPrizeSize()) / getCrate().getCosmicAnimationSpeed())) {
                    Float f = (float) ((counter - (93 + 35 * getPrizeSize())) / 100);
                    Location locationAroundCircle = Utils.getLocationAroundCircle(getTargetLocation().clone().add(0, -7, 0), 4.5, ((0.085F + f) * counter), 1, 0);
                    Location location = locationAroundCircle.clone();
                    location.setYaw(locationAroundCircle.getYaw() - 20f);
                    getHandler().teleport(location, getZombie());
                    getPackets().add(getHandler().getTeleportPacket(getGiantLivingEntity()));
                } else if (counter <= (int) ((130 + 35 * getPrizeSize()) / getCrate().getCosmicAnimationSpeed()) && counter >= (int) ((93 + 35 * getPrizeSize()) / getCrate().getCosmicAnimationSpeed())) {
                    float f = (float) (0.085F * (counter + slowIncrease) + howMuchTooUpfront); // 0.085
                    Location locationAroundCircle = Utils.getLocationAroundCircle(getTargetLocation().clone().add(0, -7, 0), 4.5, f, 1, 0);
                    Location location = locationAroundCircle.clone();
                    location.setYaw(locationAroundCircle.getYaw() - 20f);
                    getHandler().teleport(location, getZombie());
                    if (!skip) {
                        getPackets().add(getHandler().getTeleportPacket(getGiantLivingEntity()));
                        skip = true;
                    } else
                        skip = false;
                } else {
                    // Reached before tick 383 and between 481 and 549 in that example;
                    // howMuchTooUpfront is added only after the slow phase.
                    float f = 0.085F * counter;
                    if (counter > (int) ((130 + 35 * getPrizeSize()) / getCrate().getCosmicAnimationSpeed()))
                        f += howMuchTooUpfront;
                    Location locationAroundCircle = Utils.getLocationAroundCircle(getTargetLocation().clone().add(0, -7, 0), 4.5, f, 1, 0);
                    Location location = locationAroundCircle.clone();
                    location.setYaw(locationAroundCircle.getYaw() - 20f);
                    getHandler().teleport(location, getZombie());
                    getPackets().add(getHandler().getTeleportPacket(getGiantLivingEntity()));
                }
            }
        } catch (Exception e) {
            // A failing tick forces clear() only once the counter reaches (2000 + 35 * n) / speed,
            // e.g. 2350 for 10 prizes at speed 1.
            if (counter >= (int) ((2000 + getPrizeSize() * 35) / getCrate().getCosmicAnimationSpeed()))
                clear();
            e.printStackTrace();
        }
        counter++;
    }

    /**
     * Marks the show for clearing, stops the ending tasks, sinks and destroys the giant, and
     * stores every destroy packet for each viewer.
     */
    private void clear() {
        timeToClear = true;
        cosmicEndingTasks.forEach(cosmicAnimationEnd -> cosmicAnimationEnd.clearRunnable());
        // Shows the giant to the opener with an empty hand before it is removed.
        getHandler().sendPacket(this.getPlayer(), this.getGiantNoItemEquipPacket());
        try {
            // The giant is moved 300 blocks down before its destroy packet is built and sent.
            if (this.getGiantLivingEntity() != null && !this.getGiantLivingEntity().isDead()) {
                getHandler().teleport(this.getGiantLivingEntity().getLocation().add(0, -300, 0), this.getZombie());
                getPackets().add(getHandler().getTeleportPacket(this.getGiantLivingEntity()));
            }
            this.setGiantDestroyPacket(getHandler().getDestroyPacket(getHandler().getLivingEntity(this.getZombie())));
            getPackets().add(this.getGiantDestroyPacket());
            getHandler().sendPacket(this.getPlayer(), this.getGiantDestroyPacket());
            // The entity itself is removed on the main thread.
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (CosmicAnimationV2.this.getGiantLivingEntity() != null && !CosmicAnimationV2.this.getGiantLivingEntity().isDead())
                        CosmicAnimationV2.this.getGiantLivingEntity().remove();
                }
            }.runTask(MonthlyCrate.getInstance());
        } catch (Exception e) {
            // If any step above throws, the whole sink-and-destroy sequence is repeated on the
            // main thread, and run is also set to false there.
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (CosmicAnimationV2.this.getGiantLivingEntity() != null && !CosmicAnimationV2.this.getGiantLivingEntity().isDead()) {
                        getHandler().teleport(CosmicAnimationV2.this.getGiantLivingEntity().getLocation().add(0, -300, 0), CosmicAnimationV2.this.getZombie());
                        CosmicAnimationV2.this.getPackets().add(getHandler().getTeleportPacket(CosmicAnimationV2.this.getGiantLivingEntity()));
                    }
                    CosmicAnimationV2.this.setGiantDestroyPacket(getHandler().getDestroyPacket(getHandler().getLivingEntity(CosmicAnimationV2.this.getZombie())));
                    CosmicAnimationV2.this.getPackets().add(CosmicAnimationV2.this.getGiantDestroyPacket());
                    getHandler().sendPacket(CosmicAnimationV2.this.getPlayer(), CosmicAnimationV2.this.getGiantDestroyPacket());
                    if (CosmicAnimationV2.this.getGiantLivingEntity() != null && !CosmicAnimationV2.this.getGiantLivingEntity().isDead())
                        CosmicAnimationV2.this.getGiantLivingEntity().remove();
                    run = false;
                }
            }.runTask(MonthlyCrate.getInstance());
        }
        // Every destroy packet is broadcast to all online players, not only the viewers.
        getDestroyPackets().forEach(o1 -> Bukkit.getOnlinePlayers().forEach(player -> getHandler().sendPacket(player, o1)));
        // Each viewer's stored list gets these destroy packets plus the giant's, appended to an
        // existing list or, if the player has no entry, stored as the destroy packet list itself.
        for (Player player : getShownToPlayersAll()) {
            if (getCrate().getDeletePacketForPlayer().containsKey(player))
                getCrate().getDeletePacketForPlayer().get(player).addAll(getDestroyPackets());
            else
                getCrate().getDeletePacketForPlayer().put(player, getDestroyPackets());
            getCrate().getDeletePacketForPlayer().get(player).add(this.getGiantDestroyPacket());
        }
    }

    public boolean isRun() {
        return run;
    }

    public boolean isTimeToClear() {
        return timeToClear;
    }
}

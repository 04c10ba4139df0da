/*
 * Runs the final stage of the cosmic crate animation for one reward, advancing one tick per
 * executeTasks call. The constructor precomputes two paths of positions, one for a hologram
 * carrying the item and one for a name hologram 1.2 blocks above it, plus height offsets chosen by
 * the item's type. executeTasks moves a counter through three phases scaled by the crate's cosmic
 * animation speed: wait and then spawn the holograms, move them along the paths with particles and
 * sound, then hold them at the end while the item keeps circling. Every step adds packets to the
 * handler's shared packet list, and clearRunnable ends the stage by granting the reward and
 * destroying the holograms.
 */
package me.PM2.AdvancedCrates.animations.cosmic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CosmicAnimationEndV2 extends AnimationHandler {

    //Final Destination

    PacketHologram stand, smallStand;

    /**
     * smallToWhere is where the name hologram's path ends.
     */
    Location standLoc, smallStandLoc, smallToWhere;
    final List<Location> locations, smallLocations;
    /**
     * Rolled value of the main reward, passed to giveReward in clearRunnable; it stays 1 until the
     * creation tick runs.
     */
    double randNumber = 1;

    /**
     * Vertical offsets set by item type in the constructor: correctionY shifts both holograms, and
     * correctionText adds the gap between the item and its name.
     */
    double correctionText, correctionY = 0;

    boolean clear = false, timeToSkip = false, timeToClear = false;

    private Reward reward;

    /**
     * Ticks since the stage began; it picks the phase, indexes the paths and sets the spin angle.
     */
    private int counter = 0;

    public CosmicAnimationEndV2(AnimationHandler handler, Location finalDestination,
                              Location loc, Reward reward) {
        super(handler);

        this.reward = reward;

        ItemStack chosenReward = reward.getReward();

        // The name hologram's end point is 1.2 above the destination, the same lift as its start
        // point, so the text keeps its height over the item along the whole path.
        smallToWhere = finalDestination.clone().add(0, 1.2, 0);

        //Start Positions
        standLoc = loc.clone();
        smallStandLoc = standLoc.clone().add(0, 1.2, 0);

        // Tools get a text gap of 1.14 and a shift of -0.41, other listed items get 0.85 with no
        // shift, and anything else gets 0.12 and 0.765.
        if (Utils.checkIfContainsTools(chosenReward.getType())) {
            correctionText = 1.14;
            correctionY = -0.41;
        } else if (Utils.checkIfContainsItems(chosenReward.getType())) {
            correctionText = 0.85;
        } else {
            correctionText = 0.12;
            correctionY = 0.765;
        }
        // Both paths use the same step count, (int)(41 / speed), for example 41 at speed 1 or 20
        // at speed 2, so the two holograms move in step.
        locations = MonthlyCrate.getLocationsToBlock(standLoc, finalDestination, (int)(41/getCrate().getCosmicAnimationSpeed()));
        smallLocations = MonthlyCrate.getLocationsToBlock(smallStandLoc, smallToWhere, (int)(41/getCrate().getCosmicAnimationSpeed()));
    }

    public void executeTasks() {

        // Phase one lasts (int)(4 / speed) ticks, which is ticks 0 to 3 at speed 1; the holograms
        // are built only on its last tick.
        if(counter < (int) (4/getCrate().getCosmicAnimationSpeed())) {
            if(counter == (int)(4/getCrate().getCosmicAnimationSpeed()) - 1) {
                // The main reward comes first, then its linked rewards, and each one gets its own
                // pair of holograms.
                List<Reward> rewards = new ArrayList<>();
                rewards.add(reward);
                rewards.addAll(reward.getLinkedRewards());
                for(Reward currentReward : rewards) {
                    ItemStack chosenReward = currentReward.getReward();

                    // The shown name is the display name; if that display name is empty it falls
                    // back to the default item name, and with no display name at all it uses the
                    // material's enum name.
                    String rname = "";
                    if (chosenReward.getItemMeta().hasDisplayName()) {
                        rname = chosenReward.getItemMeta().getDisplayName();
                        if (rname.equals("")) {
                            rname = Utils.getDefaultItemName(chosenReward);

                        }
                    } else {
                        rname = chosenReward.getType().name();
                    }


                    try {
                        ItemMeta meta = chosenReward.getItemMeta();

                        String whatPath = currentReward.getPath();
                        double randomNumber = 1;

                        double maxRandom = currentReward.getRandomNumberMax();
                        double minRandom = currentReward.getRandomNumberMin();
                        // Inverted bounds are only reported. With min 5 and max 3, nextLong(5, 4)
                        // throws, the exception is caught, and the value stays 5.
                        if(maxRandom < minRandom) {
                            MonthlyCrate.Errors.add("RandomNumberMin is bigger than RandomNumberMax, please fix this, otherwise randomNumber will always be RandomNumberMin. (" + whatPath + ")");
                        }
                        // The minimum is the default, and a value is rolled only when max is above
                        // 0 and differs from min, so min 0 with max 0 always yields 0.
                        randomNumber = minRandom;

                        if (maxRandom > 0 && maxRandom != minRandom) {
                            try {

                                // Double mode draws from [min, max + 0.01), so max itself can
                                // appear after rounding to two places. Long mode includes max, so
                                // min 1 and max 3 gives 1, 2 or 3.
                                if(currentReward.isRandomNumberDoubleValue())
                                    randomNumber = ThreadLocalRandom.current().nextDouble(minRandom, maxRandom + 0.01D);
                                else
                                    randomNumber = ThreadLocalRandom.current().nextLong((long)minRandom, (long)maxRandom + 1L);

                            } catch (Exception ex) {
                                if(MonthlyCrate.debug) System.out.println("AMC: " + ex.getStackTrace()[0].getLineNumber());
                                if(MonthlyCrate.debug) System.out.println(ex);
                            }
                        }
                        chosenReward.setItemMeta(meta);
                        // The two-decimal value is both displayed and stored on the reward; only
                        // the main reward's copy goes into randNumber.
                        double shownNumber = Utils.round(randomNumber, 2);
                        if (currentReward == reward) randNumber = shownNumber;
                        currentReward.setRandomNumberValue(shownNumber);
                        // The item starts on a circle of radius 0.4355 around the first path
                        // point, at angle 0.2176 × counter, the same formula later ticks use, so
                        // the spin continues without a jump.
                        Location world = Utils
                                .getLocationAroundCircle(
                                        locations.get(0).clone().add(0D, correctionY, 0D),
                                        0.4355F, 0.2176 * counter, 1, 0);

                        // The three branches match the type tests in the constructor, and each
                        // passes its own set of numeric arguments to the hologram.
                        if (Utils.checkIfContainsTools(chosenReward.getType()))
                            stand = new PacketHologram("", world,
                                    world.getY(), getHandler(), 260, 315, 0);
                         else if (Utils.checkIfContainsItems(chosenReward.getType()))
                            stand = new PacketHologram( "", world,
                                    world.getY(), getHandler(), 275, 320, 0);
                         else
                            stand = new PacketHologram( "", world,
                                    world.getY(), getHandler(), 350, 325, 345);

                        // {random_number} becomes the rolled value, and long mode prints it
                        // truncated, so 7.0 shows as "7".
                        String text = Common.colorize(rname.replaceAll("\\{random_number\\}", currentReward.isRandomNumberDoubleValue() ? Double.toString(shownNumber) : Long.toString((long) shownNumber)));
                        smallStand = new PacketHologram(text,
                                smallLocations.get(0).clone().add(0D, correctionY + correctionText, 0D)
                                , smallLocations.get(0).clone().add(0D,correctionY + correctionText, 0D).getY(), getHandler());

                        stand.createEquipmentPacket(chosenReward);

                        // The stand and smallStand fields are reassigned on each pass of the loop,
                        // so after the loop they hold the last reward's pair, while every pair is
                        // kept in the hologram list.
                        getPackets().addAll(stand.getAllPackets(true));
                        getPackets().addAll(smallStand.getAllPackets(true));
                        getAnimationHolograms().addAll(Arrays.asList(stand, smallStand));

                    } catch (Exception ex) {
                        if(MonthlyCrate.debug) System.out.println("AMC: " + ex.getStackTrace()[0].getLineNumber());
                        System.out.println(ex);
                    }
                }
            }

        } else if(counter < (int) (44/getCrate().getCosmicAnimationSpeed())) {

            // Particles start (int)(7 / speed) ticks in and index the path that many steps back;
            // at speed 1 and counter 7 they appear at point 0 while the holograms are at point 3.
            if(counter >= (int) (7/getCrate().getCosmicAnimationSpeed()))  {
                sendParticlesAndEffects(smallLocations.get(counter - (int)(7/getCrate().getCosmicAnimationSpeed())).clone().add(0D, correctionY + correctionText/2 - 0.15D, 0D),
                        Utils.isVersionOld() ? "FIREWORKS_SPARK" : null,
                        Utils.isVersionOld() ? null : "ITEM_CRACK", 10, reward.getReward());
                AnimationSound.GIANT_REWARDS_FLY.playSounds(getNearbyEntitiesSounds(), getPlayer(), standLoc);
            }
            // If creation threw, the holograms are absent; returning here also skips counter++, so
            // the counter stays at this value.
            if (stand == null || smallStand == null) {
                return;
            }
            // The path index counter − (int)(4 / speed) starts at 0 on the first tick of this
            // phase, and the angle grows by 0.2176 per tick, so the item spins as it travels.
            stand.teleport(Utils
                    .getLocationAroundCircle(locations
                                    .get(counter - (int)(4/getCrate().getCosmicAnimationSpeed())).clone().add(0D, correctionY, 0D),
                            0.4355F, 0.2176 * counter, 1, 0));
            stand.createTeleportPacket();
            getPackets().add(stand.getTeleportPacket());
            smallStand.teleport(smallLocations
                    .get(counter - (int)(4/getCrate().getCosmicAnimationSpeed())).clone()
                    .add(0D, correctionY + correctionText, 0D));
            smallStand.createTeleportPacket();
            getPackets().add(smallStand.getTeleportPacket());
        } else {
            if (stand == null || smallStand == null) {
                return;
            }
            // After the path ends, both holograms stay at the last point, but the angle keeps
            // growing, so the item keeps rotating in place.
            stand.teleport(Utils
                    .getLocationAroundCircle(locations
                                    .get(locations.size() - 1).clone().add(0D, correctionY, 0D),
                            0.4355F, 0.2176 * counter, 1, 0));
            stand.createTeleportPacket();
            smallStand.teleport(smallLocations
                    .get(smallLocations.size() - 1).clone()
                    .add(0D, correctionY + correctionText, 0D));
            smallStand.createTeleportPacket();
            getPackets().add(stand.getTeleportPacket());
            getPackets().add(smallStand.getTeleportPacket());
        }
        counter++;
    }

    //When this is finished, the reward is given
    public void clearRunnable() {
        // This needs the creation tick to have run, since it dereferences both holograms. The
        // reward is granted with randNumber before the destroy packets go out to every online
        // player, whatever their distance. Nulling the fields afterwards makes executeTasks return
        // early.
        timeToSkip = false;
        reward.giveReward(getPlayer(), getCrate(), randNumber);
        stand.setTimeToDestroy(true);
        stand.createDestroyPacket();
        smallStand.setTimeToDestroy(true);
        smallStand.createDestroyPacket();
        timeToSkip = false;
        timeToClear = true;

        stand.removeEntity();
        smallStand.removeEntity();
        stand = null;
        smallStand = null;

        getDestroyPackets().forEach(o -> Bukkit.getOnlinePlayers().forEach(player -> getHandler().sendPacket(player, o)));
    }
}

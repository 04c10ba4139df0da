/*
 * Runs the final stage of a contraband crate animation for one reward stand, showing the item
 * hologram `holo` and a text hologram that names it. The constructor picks height corrections from
 * the reward type and stand count, and rolls the reward's random number into the label. It then
 * works out a slot in front of the player and the stand's starting phase. Each `executeTask` call
 * moves both holograms: fewer than five stands sit at fixed yaw offsets, while five or more follow
 * points on a circle of radius `wide`. `counter` drives the phase. `clearRunnable` sends destroy
 * packets and removes both holograms.
 */
package me.PM2.AdvancedCrates.animations.contraband;

import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class ContrabandAnimationRewardFinalV2 extends AnimationHandler {
    // Stand where reward will be given
    PacketHologram holo;
    PacketHologram textHolo;
    Reward prize;
    int size;
    // The offset between the stands
    private double offset = 0;

    double correctionY;
    double correctionText = 0;
    double distance = 0;
    double offsetIncrement = 0;
    double tempY = 0;
    double incrementOfY = 0;
    double differenceY = 0;
    double aboveNormalY = 0;
    double randNumber = 0;
    boolean isDoubleValue = false;
    int whichStand;
    Location middle;
    Location contrabandFloatingLocation;
    Location contrabandFloatingLocationText;
    Location contrabandPlayerLocation;

    float wide = 3;

    boolean clear = false;
    boolean cleared = false;
    private int counter = 0;

    public ContrabandAnimationRewardFinalV2(AnimationHandler handler,
            PacketHologram holo, Reward prize, int size, int whichStand, Location middle) {
        super(handler);
        this.whichStand = whichStand;
        this.holo = holo;
        this.middle = middle;
        this.prize = prize;
        this.size = size;

        // `correctionY` shifts the item hologram and `correctionText` shifts its label. Both
        // depend on the reward type and on whether there are fewer than five stands. The tool
        // check runs first, so a type that passes both checks gets the tool values.
        if (Utils.checkIfContainsTools(prize.getReward().getType())) {
            if (size < 5) {
                correctionText = +0.54;
                correctionY = -0.41;
            } else {
                correctionText = +0.8;
                correctionY = -0.65;
            }
        } else if (Utils.checkIfContainsItems(prize.getReward().getType())) {
            if (size < 5) {
                correctionText = +0.15;
            } else {
                correctionText = +0.8;
                correctionY = -0.30;
            }
        } else {
            if (size < 5) {
                correctionY = 0.765;
                correctionText = -0.48;
            } else {
                correctionText = 0.8;
                correctionY = +0.45;

            }
        }

        // Determine the appropriate width for the animation based on the size of the
        // array
        if (size > 7)
            wide = 3.5f;
        // The checks cascade, so the last passing one wins; for example, size 10 passes `> 7` and
        // `> 9` and ends at 3.8.
        if (size > 9)
            wide = 3.8f;
        if (size > 11)
            wide = 4.4f;

        // Use the crate's configured width if set
        wide = getCrate().getContrabandWidth() != 0 ? getCrate().getContrabandWidth() : wide;
        // Offset the text
        correctionText += 0.8;
        // The player's position is saved once here and used for placement whenever items are not
        // set to follow the player.
        contrabandPlayerLocation = getPlayer().getLocation();

        // An empty display name falls back to the default name for the reward item.
        String name = prize.getItemBuilder().getDisplayName().equals("")
                ? Utils.getDefaultItemName(prize.getReward())
                : prize.getItemBuilder().getDisplayName();

        try {
            double max = prize.getRandomNumberMax(), min = prize.getRandomNumberMin(), rand = min;
            // A roll happens only when max is positive and differs from min; otherwise rand stays
            // at min. The long bound is exclusive, hence the +1: min 1, max 3 can give 1, 2 or 3.
            // If min exceeds max, ThreadLocalRandom throws, the exception is caught and rand stays
            // min.
            if (max > 0 && max != min) {
                try {
                    rand = prize.isRandomNumberDoubleValue()
                            ? ThreadLocalRandom.current().nextDouble(min, max + 0.01)
                            : ThreadLocalRandom.current().nextLong((long) min, (long) max + 1);
                } catch (Exception ex) {
                    if (MonthlyCrate.debug)
                        System.out.println("AMC: " + ex.getStackTrace()[0].getLineNumber());
                    if (MonthlyCrate.debug)
                        System.out.println(ex);
                }
            }

            // The two-place value is stored both here and on the prize, so the label and the given
            // reward use the same number.
            rand = Utils.round(rand, 2);
            randNumber = rand;
            prize.setRandomNumberValue(rand);
            isDoubleValue = prize.isRandomNumberDoubleValue();
        } catch (Exception ex) {
            if (MonthlyCrate.debug)
                System.out.println("AMC: " + ex.getStackTrace()[0].getLineNumber());
            System.out.println(ex);
        }

        // `{random_number}` is replaced in the name; integer rewards print without a fraction, so
        // 2.0 shows as "2". The label starts at the item hologram's position, raised by
        // `correctionText`.
        textHolo = new PacketHologram(
                name.replaceAll("\\{random_number\\}", isDoubleValue ? Double.toString(randNumber) : Long.toString((long) randNumber)),
                holo.getLocation(),
                holo.getLocation().getY() + this.correctionText, getHandler());
        getAnimationHolograms().add(textHolo);
        getPackets().addAll(textHolo.getAllPackets(true));

        // This sets the offset so that all stands get the same distance between each
        // other
        if (size < 5) {
            // These offsets become yaw degrees in `getFixedLocation` (times 5), so ±3.5 means
            // ±17.5°. The `counter` start staggers each stand's bob phase, and inner stands are
            // raised 0.3 and 0.4. Size 1, and any size of five or more, keeps offset 0 and counter
            // 0.
            switch (size) {
                case 2:

                    // Stands on either side of the center
                    if (whichStand == 0) {
                        offset = -3.5;
                        counter = 35;

                    }

                    else
                        offset = 3.5;

                    break;
                case 3:

                    if (whichStand == 0) {
                        offset = -7;
                    } else if (whichStand == 1) {
                        offset = 0;
                        correctionY += 0.3;
                        correctionText += 0.4;
                        counter = 35;
                    } else {
                        offset = 7;
                        counter = 88;
                    }
                    break;
                case 4:
                    if (whichStand == 0) {
                        offset = -10.5;
                    } else if (whichStand == 1) {
                        offset = -3.5;
                        correctionY += 0.3;
                        correctionText += 0.4;
                        counter = 25;
                    } else if (whichStand == 2) {
                        offset = 3.5;
                        correctionY += 0.3;
                        correctionText += 0.4;
                        counter = 62;
                    } else {
                        offset = 10.5;
                        counter = 84;
                    }
            }
        }

        // Get the distance that the reward is from the player
        distance = 0;
        // Distance is measured only within the same world. The player's position is lifted to the
        // hologram's Y, so the result is horizontal distance only.
        if (holo.getLocation().getWorld().toString()
                .equalsIgnoreCase(getPlayer().getLocation().getWorld().toString())) {
            distance = holo.getLocation().distance(getPlayer().getLocation().clone().add(0,
                    holo.getLocation().getY() - getPlayer().getLocation().getY(), 0));
        }
        // The direction vector runs from the player to the hologram, so the hologram's yaw faces
        // away from the player.
        Location tempLoc = holo.getLocation().clone();
        tempLoc.setDirection(
                tempLoc.toVector().clone().subtract(getPlayer().getLocation().toVector()));
        holo.teleport(tempLoc);
        // Determine an offset speed so that when the offset is added to the yaw of the
        // player, it will reach the right yaw/offset
        double yawSpeed = (holo.getLocation().getYaw() - getPlayer().getLocation().getYaw()) / 5f;
        // Left at 0 when the reward is within 5 blocks, which also avoids dividing by zero or a
        // negative span.
        if (distance > 5)
            offsetIncrement = ((offset - (yawSpeed)) / (distance - 5)) * 0.1;

        // Get the amount of ticks before we reach the top
        double ticks = ((distance - 5) * 10);

        // Get the maximum & minimum height
        tempY = holo.getLocation().getY();

        Location mainMaxLocation = getFixedLocation(getPlayer(), 5,
                getPlayer().getEyeHeight() - 1.7 + this.correctionY, offset);
        Location textMaxLocation = getFixedLocation(getPlayer(), 5,
                getPlayer().getEyeHeight() - 1.0 + this.correctionY + this.correctionText, offset);
        // The peak Y is sampled at the stand's starting `counter` phase on the same 0.4355-radius
        // circle that `executeTask` uses for the bob.
        double max = Utils.getLocationAroundCircle(mainMaxLocation, 0.4355f, 0.4352 * counter, 1, 0).getY();
        double maxText = Utils
                .getLocationAroundCircle(textMaxLocation,
                        0.4355f, 0.4352 * counter, 1, 0)
                .getY();

        double min = tempY;

        // Calculate the difference between the minimum and maximum
        differenceY = max - min;
        aboveNormalY = maxText - max;

        // Calculate the amount of height is added per tick
        incrementOfY = differenceY / ticks < 0 ? 1 : ticks;

        // Precomputed slots used every tick when items do not follow the player.
        contrabandFloatingLocationText = getFixedLocation(getPlayer(), 5,
                getPlayer().getEyeHeight() - 1.0 + this.correctionY + this.correctionText, offset);
        contrabandFloatingLocation = getFixedLocation(getPlayer(), 5,
                getPlayer().getEyeHeight() - 1.7 + this.correctionY, offset);

        // Play sound effect
        if (whichStand == 0)
            AnimationSound.CONTRABAND_FINAL_ITEMS_REVEAL.playSounds(getNearbyEntitiesSounds(),
                    getPlayer(), middle);

    }

    @Override
    public void executeTask() {
        // The spin sound is likewise played on each call by stand 0 alone.
        if (whichStand == 0) {
            AnimationSound.CONTRABAND_FINAL_ITEMS_SPIN.playSounds(getNearbyEntitiesSounds(),
                    getPlayer(), middle);
        }
        // Get a location around circle so that a mob can follow that will be rotating
        Location temp = Utils.getLocationAroundCircle(
                (isContrabandItemsFollowing() ? getPlayer().getLocation() : contrabandPlayerLocation),
                wide, 0.030833333333333334 * counter * 2, size, whichStand);
        // Get a second location around circle
        Location temp_text = Utils.getLocationAroundCircle(
                (isContrabandItemsFollowing() ? getPlayer().getLocation() : contrabandPlayerLocation),
                wide - 0.5f, 0.030833333333333334 * counter * 2, size, whichStand);
        // Move the text hologram
        Location loc = isContrabandItemsFollowing()
                ? getFixedLocation(getPlayer(), 5,
                        getPlayer().getEyeHeight() - 1f + this.correctionY + this.correctionText, offset)
                : contrabandFloatingLocationText;
        // With fewer than five stands the label uses the fixed slot; otherwise it uses the circle
        // point raised by `correctionText`. `add` changes `temp_text` itself, which is created
        // fresh each call.
        textHolo.teleport(size < 5 ? loc : temp_text.add(0, this.correctionText, 0));
        textHolo.createTeleportPacket();
        loc = isContrabandItemsFollowing()
                ? getFixedLocation(getPlayer(), 5, getPlayer().getEyeHeight() - 1.7 + this.correctionY, offset)
                : contrabandFloatingLocation;
        // The item circles a 0.4355-radius loop around its slot, which gives the floating motion.
        // Fixed slots step the phase twice as fast as circle slots, and the circle case adds
        // `correctionY` after.
        holo.teleport(
                size < 5 ? Utils.getLocationAroundCircle(loc, 0.4355f, 0.4352 * counter * 2, 1, 0)
                        : Utils.getLocationAroundCircle(temp, 0.4355f, 0.4352 * counter, 1, 0)
                                .add(0, this.correctionY, 0));
        holo.createTeleportPacket();

        // Advancing the phase here is what moves both holograms on the next call.
        counter++;

    }

    @Override
    public void clearRunnable() {
        // Stored destroy packets go to every online player before both holograms are marked, get
        // their own destroy packets and are removed.
        getDestroyPackets().forEach(
                o -> Bukkit.getOnlinePlayers().forEach(online -> getHandler().sendPacket(online, o)));
        holo.setTimeToDestroy(true);
        holo.createDestroyPacket();
        textHolo.setTimeToDestroy(true);
        textHolo.createDestroyPacket();
        holo.removeEntity();
        textHolo.removeEntity();

    }

    /**
     * The yaw turns by offset × 5 degrees, and the point moves `distance` blocks along the full
     * look direction, pitch included. Looking down therefore also lowers the point before `height`
     * is added. For example, offset −10.5 turns it 52.5° left of the view.
     */
    public static Location getFixedLocation(Player player, double distance, double height, double offset) {
        Location loc = player.getLocation().clone();
        loc.setYaw((float) (loc.getYaw() + (offset * 5)));
        Location finalLoc = loc.add(loc.getDirection().normalize().multiply(distance));
        finalLoc.add(0, height, 0);
        return finalLoc;
    }
}

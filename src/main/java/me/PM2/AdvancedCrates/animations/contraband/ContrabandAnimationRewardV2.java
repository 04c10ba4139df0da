/*
 * Moves one packet hologram upward from just above the crate's middle until it reaches the highest
 * given stand. After that it jumps from stand to stand, one per `executeTask` call, wrapping back
 * to the first. On the fifth call it sends the reward as the hologram's equipment instead of
 * moving it. `clearRunnable` destroys the hologram for all online players and plays the disappear
 * sound.
 */
package me.PM2.AdvancedCrates.animations.contraband;

import java.util.ArrayList;
import java.util.List;

import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.animations.utils.AnimationSound;
import me.PM2.AdvancedCrates.hologramHandler.PacketHologram;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.Utils;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class ContrabandAnimationRewardV2 extends AnimationHandler {
    // Stands that contain the rewards
    List<Location> locs = new ArrayList<>();
    // Middle location
    Location middle;
    // Change
    double change;
    // The prize the stand will get
    Reward prize;
    // The current location
    int currentLoc;
    // If the final location has been reached
    boolean reached = false;
    // 1 tick after it has reached location
    boolean temp = false;
    // The heighest location
    Location highestLoc;
    // The holo that is being translated around items

    private PacketHologram holo;

    private int counter = 0;

    public ContrabandAnimationRewardV2(AnimationHandler handler,
            PacketHologram holo, List<Location> items, Location middle,
            Reward prize) {
        super(handler);

        locs.addAll(items);
        this.holo = holo;
        this.prize = prize;
        // Built from the handler's `getMiddle()`, shifted to the block centre and 0.65 lower. The
        // clone keeps the shared location from moving as this one climbs.
        this.middle = getMiddle().clone().add(0.5, -0.65, 0.5);
        // Rewards that are neither items nor tools start 0.6 higher.
        if (!Utils.checkIfContainsItems(prize.getReward().getType())
                && !Utils.checkIfContainsTools(prize.getReward().getType())) {
            middle.add(0, 0.6, 0);
        }

        // Get the highest stand location
        highestLoc = items.get(0);
        // `items` must not be empty, since `get(0)` would throw. On equal heights the earliest
        // stand is kept.
        for (Location loc : items)
            if (highestLoc.getY() < loc.getY())
                highestLoc = loc;

        // Clamp the floating items speed
        if (getFloatingItemsSpeed() > 3)
            setFloatingItemsSpeed(3);
        else if (getFloatingItemsSpeed() < 0)
            setFloatingItemsSpeed(0.1);

        // The rise to the highest stand plus 1.6 is split across 23.5 − 5 × speed steps. For
        // example, speed 3 and a rise of 1.0 give 2.6 / 8.5 ≈ 0.31 per call.
        change = (highestLoc.getY() - middle.getY() + 1.6)
                / (23.5 - (getFloatingItemsSpeed() * 5));
        // Cycling starts at the highest stand, where the climb ends.
        currentLoc = items.indexOf(highestLoc);

        // Add holo to packets (to be shown)
        getPackets().addAll(holo.getAllPackets(true));
        getAnimationHolograms().add(holo);
        holo.teleport(Utils.getLocationAroundCircle(middle, 0.4355f,
                0.2176 * counter, 1, 0));
        holo.createTeleportPacket();
        // Play sound effect
        AnimationSound.CONTRABAND_REVEAL_ITEMS.playSounds(getNearbyEntitiesSounds(), getPlayer(), middle);

    }

    @Override
    public void executeTask() {
        // The fifth call only queues the equipment packet, so the hologram does not move that
        // tick.
        if (counter == 5) {
            holo.createEquipmentPacket(prize.getReward());
            getPackets().addAll(holo.getEquipmentPacket());
        } else {
            if (!reached) {
                middle.add(0, change, 0);
                Location temp = Utils.getLocationAroundCircle(middle, 0.4355f,
                        0.2176 * counter * 2, 1, 0);
                holo.teleport(temp);
                holo.createTeleportPacket();
                // `middle` can overshoot the stand's Y by up to one step before this becomes true.
                if (middle.getY() >= highestLoc.getY()) {
                    reached = true;
                }
            } else {
                // The first call after reaching snaps to the highest stand without advancing.
                // Later calls step to the next stand, wrapping from the last index to 0.
                if (!temp) {
                    Location temp = Utils.getLocationAroundCircle(locs.get(currentLoc),
                            0.4355f, 0.2176 * counter * 2, 1, 0);
                    holo.teleport(temp);
                    holo.createTeleportPacket();
                    this.temp = true;
                } else {
                    if (currentLoc + 1 == locs.size())
                        currentLoc = 0;
                    else
                        currentLoc++;
                    Location temp = Utils.getLocationAroundCircle(locs.get(currentLoc),
                            0.4355f, 0.2176 * counter * 2, 1, 0);
                    holo.teleport(temp);
                    holo.createTeleportPacket();
                }
            }
        }
        counter++;

    }

    @Override
    public void clearRunnable() {
        holo.setTimeToDestroy(true);
        holo.createDestroyPacket();
        holo.removeEntity();
        // The destroy packet is sent directly to every online player after it is built.
        Bukkit.getOnlinePlayers()
                .forEach(player -> getHandler().sendPacket(player, holo.getDestroyPacket()));
        // Play sound effect
        AnimationSound.CONTRABAND_ITEMS_DISAPPEAR.playSounds(getNearbyEntitiesSounds(), getPlayer(), middle);
    }

    public Reward getPrize() {
        return prize;
    }

    public PacketHologram getHolo() {
        return holo;
    }

}

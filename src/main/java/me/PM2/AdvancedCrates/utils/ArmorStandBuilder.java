/*
 * Records armor stand options through chainable with-methods, then spawn creates the stand and
 * applies them. The boolean options default to false, so an untouched builder gives a visible,
 * normal-sized stand that has gravity. Name, helmet and arm pose are applied only when they were
 * set.
 */
package me.PM2.AdvancedCrates.utils;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

/**
 * Collects how a real armor stand should look, then spawns it at the location in one go. Must be
 * spawned on the main thread.
 */
public class ArmorStandBuilder {

    private final Location location;
    private boolean invisible;
    private boolean noGravity;
    private boolean small;
    private boolean customNameVisible;
    private String customName;
    private ItemStack helmet;
    private EulerAngle rightArmPose;

    public ArmorStandBuilder(Location location) {
        // Cloned so that later changes to the caller's Location do not move the spawn point.
        this.location = location.clone();
    }

    public ArmorStandBuilder withInvisible() {
        invisible = true;
        return this;
    }

    public ArmorStandBuilder withNoGravity() {
        noGravity = true;
        return this;
    }

    public ArmorStandBuilder withSmall() {
        small = true;
        return this;
    }

    public ArmorStandBuilder withCustomName(boolean visible, String name) {
        customNameVisible = visible;
        // The visibility flag only takes effect together with a non-null name, see spawn.
        customName = name;
        return this;
    }

    public ArmorStandBuilder withHelmet(ItemStack item) {
        helmet = item;
        return this;
    }

    public ArmorStandBuilder withRightArmPose(EulerAngle pose) {
        rightArmPose = pose;
        return this;
    }

    public ArmorStand spawn() {
        // The cast holds because the requested type is ARMOR_STAND.
        ArmorStand stand = (ArmorStand) location.getWorld().spawnEntity(location, EntityType.ARMOR_STAND);
        // The flags are inverted here: false for invisible and noGravity means visible and
        // affected by gravity.
        stand.setVisible(!invisible);
        stand.setGravity(!noGravity);
        stand.setSmall(small);
        // With no name set, the stand keeps its default name and name visibility.
        if (customName != null) {
            stand.setCustomName(customName);
            stand.setCustomNameVisible(customNameVisible);
        }
        if (helmet != null) {
            stand.setHelmet(helmet);
        }
        if (rightArmPose != null) {
            stand.setRightArmPose(rightArmPose);
        }
        return stand;
    }
}

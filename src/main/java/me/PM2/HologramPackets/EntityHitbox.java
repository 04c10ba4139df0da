package me.PM2.HologramPackets;

import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Hitbox heights of the entity types that carry name tags. The location modifier lifts a name tag
 * from the entity's feet to just above its hitbox.
 */
public enum EntityHitbox {
    DEFAULT(1.8),
    ARMOR_STAND(1.975),
    GIANT(12.0),
    ITEM(0.25),
    ENDERMAN(2.9),
    IRON_GOLEM(2.7),
    COW(1.4),
    PIG(0.9),
    CHICKEN(0.7);

    private static final double TAG_GAP = 0.25;
    private final Vector locationModifier;

    EntityHitbox(double height) {
        // For example, ARMOR_STAND gives 1.975 + 0.25 = 2.225 blocks above the feet.
        this.locationModifier = new Vector(0, height + TAG_GAP, 0);
    }

    public Vector getLocationModifier() {
        // Cloned so callers adding it to a location cannot change the shared constant.
        return locationModifier.clone();
    }

    public static EntityHitbox getFromEntity(Entity entity) {
        for (EntityHitbox hitbox : values()) {
            // Matched by entity type name. Types not listed get DEFAULT, 1.8 high.
            if (hitbox.name().equals(entity.getType().name())) return hitbox;
        }
        return DEFAULT;
    }
}

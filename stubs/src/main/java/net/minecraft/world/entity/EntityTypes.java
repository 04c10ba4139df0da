// Stand-in for the Minecraft server class net.minecraft.world.entity.EntityTypes (written for this project's calls).
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class EntityTypes<T> {
    private static final Map<String, EntityTypes<?>> byKey = new HashMap<>();
    public static final EntityTypes<?> av = new EntityTypes<>("item");
    public static final EntityTypes<?> ARMOR_STAND = new EntityTypes<>("armor_stand");
    public static final EntityTypes<?> GIANT = new EntityTypes<>("giant");
    public static final EntityTypes<?> LIGHTNING_BOLT = new EntityTypes<>("lightning_bolt");
    public static final EntityTypes<?> PLAYER = new EntityTypes<>("player");
    public final String key;

    private EntityTypes(String key) {
        this.key = key;
        byKey.put(key, this);
    }

    /** The type registered under the key, e.g. "armor_stand". */
    public static Optional<EntityTypes<?>> a(String key) {
        // Only these five bare keys resolve; unlike the server registry, "minecraft:giant" gives
        // empty.
        return Optional.ofNullable(byKey.get(key));
    }
}

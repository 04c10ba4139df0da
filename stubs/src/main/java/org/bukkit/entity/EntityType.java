// Stand-in for the Bukkit API enum org.bukkit.entity.EntityType (written for this project's calls).
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    ARMOR_STAND,
    BLAZE,
    CAVE_SPIDER,
    CHICKEN,
    COW,
    CREEPER,
    ENDERMAN,
    ENDERMITE,
    GIANT,
    IRON_GOLEM,
    ITEM,
    LIGHTNING_BOLT,
    PIG,
    PLAYER,
    SHEEP,
    SILVERFISH,
    SKELETON,
    SPIDER,
    VILLAGER,
    WITCH,
    WITHER,
    ZOMBIE;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isAlive() {
        return this != ITEM && this != LIGHTNING_BOLT;
    }
}

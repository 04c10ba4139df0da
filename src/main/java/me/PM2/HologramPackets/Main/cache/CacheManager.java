/*
 * Keeps, in one static map, the name-tag stand of each entity for each viewing player, keyed by
 * entity UUID and then by player UUID. addEntry creates an entity's inner map on first use, and
 * lookups return null when either level is missing. Removal drops an entity's inner map once its
 * last player is gone, so hasNameTag only has to check that the inner map exists and is not empty.
 */
package me.PM2.HologramPackets.Main.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * The packet name-tag stand of each entity, per viewing player.
 */
public class CacheManager {
    private static final Map<UUID, Map<UUID, LivingEntity>> nameTags = new HashMap<>();

    public static void addEntry(Player player, Entity entity, LivingEntity armorStand) {
        // A second addEntry for the same player and entity replaces the earlier stand rather than
        // adding another.
        nameTags.computeIfAbsent(entity.getUniqueId(), k -> new HashMap<>()).put(player.getUniqueId(), armorStand);
    }

    public static LivingEntity getArmorStand(Player player, Entity entity) {
        Map<UUID, LivingEntity> stands = nameTags.get(entity.getUniqueId());
        return stands == null ? null : stands.get(player.getUniqueId());
    }

    /** Whether any player sees a name tag on the entity. */
    public static boolean hasNameTag(Entity entity) {
        Map<UUID, LivingEntity> stands = nameTags.get(entity.getUniqueId());
        return stands != null && !stands.isEmpty();
    }

    public static void removeArmorStandFromCache(Entity entity, Player player) {
        Map<UUID, LivingEntity> stands = nameTags.get(entity.getUniqueId());
        if (stands == null) return;
        stands.remove(player.getUniqueId());
        // Removing the emptied inner map keeps the outer map from collecting keys for entities
        // that no player sees.
        if (stands.isEmpty()) nameTags.remove(entity.getUniqueId());
    }
}

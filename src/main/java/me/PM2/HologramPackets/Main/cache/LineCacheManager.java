package me.PM2.HologramPackets.Main.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * The packet stands of each entity's name-tag lines, per viewing player, bottom line first.
 */
public class LineCacheManager {
    private static final Map<UUID, Map<UUID, List<LivingEntity>>> lines = new HashMap<>();

    public static void addEntry(Player player, Entity entity, LivingEntity armorStand) {
        lines.computeIfAbsent(entity.getUniqueId(), k -> new HashMap<>())
                .computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(armorStand);
    }

    /** The player's lines on the entity, or null when the player sees none. */
    public static List<LivingEntity> getLines(Entity entity, Player player) {
        Map<UUID, List<LivingEntity>> byPlayer = lines.get(entity.getUniqueId());
        return byPlayer == null ? null : byPlayer.get(player.getUniqueId());
    }

    /** Forgets the player's lines on the entity. */
    public static void removeEntityFromCache(Entity entity, Player player) {
        Map<UUID, List<LivingEntity>> byPlayer = lines.get(entity.getUniqueId());
        if (byPlayer == null) {
            return;
        }
        byPlayer.remove(player.getUniqueId());
        if (byPlayer.isEmpty()) {
            lines.remove(entity.getUniqueId());
        }
    }
}

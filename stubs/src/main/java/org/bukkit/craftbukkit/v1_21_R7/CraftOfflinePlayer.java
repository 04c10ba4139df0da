// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.CraftOfflinePlayer: a player known by UUID and name, online or not.
package org.bukkit.craftbukkit.v1_21_R7;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class CraftOfflinePlayer implements OfflinePlayer {
    /** The operators and the players who have joined once, by UUID (kept while the server runs). */
    public static final Set<UUID> OPERATORS = ConcurrentHashMap.newKeySet();
    public static final Set<UUID> PLAYED = ConcurrentHashMap.newKeySet();

    private final UUID uuid;
    private final String name;

    public CraftOfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /**
     * Only joins made since this server started count, because the set is cleared at boot;
     * CraftBukkit reads the saved player data instead.
     */
    @Override
    public boolean hasPlayedBefore() {
        return PLAYED.contains(uuid);
    }

    @Override
    public Player getPlayer() {
        return Bukkit.getPlayer(uuid);
    }

    @Override
    public boolean isOp() {
        return OPERATORS.contains(uuid);
    }

    @Override
    public void setOp(boolean value) {
        if (value) {
            OPERATORS.add(uuid);
        } else {
            OPERATORS.remove(uuid);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OfflinePlayer && uuid.equals(((OfflinePlayer) obj).getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}

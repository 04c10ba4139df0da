package me.PM2.AdvancedCrates.playerHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PlayerData by UUID string, made on first request. Read from the async tasks too.
 */
public class PlayerDataManager {

    private final Map<String, PlayerData> playerDataSet = new ConcurrentHashMap<>();

    public PlayerData getPlayerData(String id) {
        // Created atomically, so concurrent callers for one id get the same PlayerData. A null id
        // throws.
        return playerDataSet.computeIfAbsent(id, PlayerData::new);
    }

    public Map<String, PlayerData> getPlayerDataSet() {
        return playerDataSet;
    }
}

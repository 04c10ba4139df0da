/*
 * Holds the running PacketUpdateTask of each packet stand in a static map keyed by the stand.
 * PacketUpdateTask adds itself when constructed and removes itself in clear, and a second entry
 * for one stand replaces the first.
 */
package me.PM2.HologramPackets.Main.cache;

import java.util.HashMap;
import java.util.Map;

import me.PM2.HologramPackets.Main.runnable.PacketUpdateTask;

import org.bukkit.entity.LivingEntity;

/**
 * The running update task of each packet stand.
 */
public class PacketUpdateTaskManager {
    private static final Map<LivingEntity, PacketUpdateTask> tasks = new HashMap<>();

    public static void addEntry(LivingEntity armorStand, PacketUpdateTask task) {
        tasks.put(armorStand, task);
    }

    public static void removeEntry(LivingEntity armorStand) {
        tasks.remove(armorStand);
    }
}

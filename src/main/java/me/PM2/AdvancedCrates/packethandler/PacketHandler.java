/*
 * Re-sends queued packets to every online player once per second, for five minutes after each
 * packet was queued. addDestroyPacket stamps a packet with the current time in a concurrent map.
 * run sends the fresh packets through the handler, collects the expired ones and removes them
 * after the loop.
 */
package me.PM2.AdvancedCrates.packethandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

public class PacketHandler extends BukkitRunnable {
    private final MonthlyCrate instance;
    private final INMSHandler handler;
    private final Map<Object, Long> destroyPackets;

    public PacketHandler(MonthlyCrate instance, INMSHandler handler) {
        this.destroyPackets = new ConcurrentHashMap();
        this.instance = instance;
        this.handler = handler;
    }

    public void run() {
        long currentTime = System.currentTimeMillis();
        List<Object> remove = new ArrayList();
        this.destroyPackets.forEach((packet, sent) -> {
            // 300000 ms is five minutes: a packet added at t=0 is sent on each run until more than
            // 300000 ms have passed.
            if (currentTime - sent > 300000L) {
                remove.add(packet);
            } else {
                Bukkit.getOnlinePlayers().forEach((player) -> {
                    this.handler.sendPacket(player, packet);
                });
            }

        });
        remove.forEach(this.destroyPackets::remove);
    }

    public void startTask() {
        // Runs every second asynchronously; player sends happen off the main thread.
        this.runTaskTimerAsynchronously(this.instance, 20L, 20L);
    }

    public void addDestroyPacket(Object packet) {
        // Re-adding the same packet resets its timestamp and restarts its five-minute window.
        this.destroyPackets.put(packet, System.currentTimeMillis());
    }
}

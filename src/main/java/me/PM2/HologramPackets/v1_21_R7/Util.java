package me.PM2.HologramPackets.v1_21_R7;

import net.minecraft.server.network.PlayerConnection;

import org.bukkit.entity.Player;

public class Util {
    /** Hands the packet to the player's connection. */
    public static void sendPacket(Player player, Object packet) {
        // Only this player receives the packet.
        PlayerConnection.get(player).sendPacket(packet);
    }
}

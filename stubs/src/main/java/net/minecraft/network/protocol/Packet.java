// Stand-in for the Minecraft server interface net.minecraft.network.protocol.Packet (XSeries looks it up by reflection).
package net.minecraft.network.protocol;

public interface Packet<T> {
}

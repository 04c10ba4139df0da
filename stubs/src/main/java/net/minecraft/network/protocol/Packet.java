// Stand-in for the Minecraft interface net.minecraft.network.protocol.Packet (written for this project's calls).
package net.minecraft.network.protocol;

/** A packet sent to a client. */
public interface Packet<T> {
}

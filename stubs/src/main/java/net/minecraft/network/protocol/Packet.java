// Stand-in for the Minecraft interface net.minecraft.network.protocol.Packet (XSeries' ReflectionUtils looks it up).
package net.minecraft.network.protocol;

public interface Packet<T> {
}

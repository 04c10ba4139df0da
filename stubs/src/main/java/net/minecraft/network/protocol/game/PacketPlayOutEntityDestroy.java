// Stand-in for the Minecraft server packet net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy (written for this project's calls).
package net.minecraft.network.protocol.game;

public record PacketPlayOutEntityDestroy(int... a) {
}

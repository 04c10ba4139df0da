// Stand-in for the Minecraft server packet net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity (written for this project's calls).
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3D;

public record PacketPlayOutEntityVelocity(int a, Vec3D b) {
}

// Stand-in for the Minecraft server packet net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport (written for this project's calls).
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.world.entity.PositionMoveRotation;

public record PacketPlayOutEntityTeleport(int a, PositionMoveRotation b, Set<?> c, boolean d) {
}

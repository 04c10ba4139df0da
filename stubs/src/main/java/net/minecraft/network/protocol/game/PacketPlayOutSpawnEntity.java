// Stand-in for the Minecraft server packet net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity (written for this project's calls).
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.Vec3D;

public record PacketPlayOutSpawnEntity(int a, UUID b, double c, double d, double e, float f, float g, EntityTypes<?> h, int i, Vec3D j, double k) {
}

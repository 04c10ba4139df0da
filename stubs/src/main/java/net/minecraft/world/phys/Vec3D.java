// Stand-in for the Minecraft server class net.minecraft.world.phys.Vec3D (written for this project's calls).
package net.minecraft.world.phys;

public record Vec3D(double x, double y, double z) {
}

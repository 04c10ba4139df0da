// Stand-in for the Minecraft server class net.minecraft.core.Vector3f (written for this project's calls).
package net.minecraft.core;

public record Vector3f(float x, float y, float z) {
}

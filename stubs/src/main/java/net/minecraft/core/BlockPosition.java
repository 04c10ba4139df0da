// Stand-in for the Minecraft server class net.minecraft.core.BlockPosition (written for this project's calls).
package net.minecraft.core;

public record BlockPosition(int x, int y, int z) {
}

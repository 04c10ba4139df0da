// Stand-in for the Minecraft server class net.minecraft.world.level.block.Blocks (written for this project's calls).
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block cG = new Block("chest");
    public static final Block gf = new Block("ender_chest");
}

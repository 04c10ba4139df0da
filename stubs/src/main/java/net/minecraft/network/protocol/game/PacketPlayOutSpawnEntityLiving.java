// Stand-in for the Minecraft server packet net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving (written for this project's calls).
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.EntityLiving;

/** Spawns a living entity together with its synched data. */
public record PacketPlayOutSpawnEntityLiving(EntityLiving a) {
}

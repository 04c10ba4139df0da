// Stand-in for the Minecraft server class net.minecraft.world.entity.EntityLiving (written for this project's calls).
package net.minecraft.world.entity;

import net.minecraft.server.level.WorldServer;

public abstract class EntityLiving extends Entity {
    protected EntityLiving(EntityTypes<?> type, WorldServer world, double x, double y, double z) {
        super(type, world, x, y, z);
    }
}

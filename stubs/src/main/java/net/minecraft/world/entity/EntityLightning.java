// Stand-in for the Minecraft server class net.minecraft.world.entity.EntityLightning (written for this project's calls).
package net.minecraft.world.entity;

import net.minecraft.server.level.WorldServer;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftLightningStrike;

public class EntityLightning extends Entity {
    public EntityLightning(EntityTypes<?> type, WorldServer world) {
        super(type, world, 0, 0, 0);
    }

    @Override
    protected CraftEntity createBukkitEntity(Location location) {
        return new CraftLightningStrike(world.getWorld(), location, false);
    }
}

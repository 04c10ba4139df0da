// Stand-in for the Minecraft server class net.minecraft.world.entity.monster.EntityGiantZombie (written for this project's calls).
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftLivingEntity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class EntityGiantZombie extends EntityLiving {
    public static final DataWatcherObject<Boolean> NO_AI = new DataWatcherObject<>("no ai");
    public static final DataWatcherObject<Boolean> PERSISTENT = new DataWatcherObject<>("persistent");
    public static final DataWatcherObject<Boolean> AGGRESSIVE = new DataWatcherObject<>("aggressive");
    public static final DataWatcherObject<Boolean> LEFT_HANDED = new DataWatcherObject<>("left handed");

    public EntityGiantZombie(EntityTypes<?> type, WorldServer world) {
        super(type, world, 0, 0, 0);
    }

    @Override
    protected CraftEntity createBukkitEntity(Location location) {
        // Unlike the server, whose view of a giant is a CraftGiant implementing Giant, this stub's
        // view is a plain living entity of type GIANT, so instanceof Giant checks fail.
        return new CraftLivingEntity(world.getWorld(), location, EntityType.GIANT);
    }

    public void a_(boolean noAI) {
        aD().a(NO_AI, noAI);
    }

    public void f(boolean persistent) {
        aD().a(PERSISTENT, persistent);
    }

    public void w(boolean aggressive) {
        aD().a(AGGRESSIVE, aggressive);
    }

    public void v(boolean leftHanded) {
        aD().a(LEFT_HANDED, leftHanded);
    }

    @Override
    public void a(DataWatcherObject<?> key) {
        super.a(key);
        if (key == NO_AI) ((LivingEntity) getBukkitEntity()).setAI(!aD().a(NO_AI));
    }
}

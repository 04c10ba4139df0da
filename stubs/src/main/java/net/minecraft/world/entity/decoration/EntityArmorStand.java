// Stand-in for the Minecraft server class net.minecraft.world.entity.decoration.EntityArmorStand (written for this project's calls).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Vector3f;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftArmorStand;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;

public class EntityArmorStand extends EntityLiving {
    public static final DataWatcherObject<Boolean> SMALL = new DataWatcherObject<>("small");
    public static final DataWatcherObject<Boolean> ARMS = new DataWatcherObject<>("arms");
    public static final DataWatcherObject<Boolean> NO_BASE_PLATE = new DataWatcherObject<>("no base plate");
    public static final DataWatcherObject<Boolean> MARKER = new DataWatcherObject<>("marker");
    public static final DataWatcherObject<Vector3f> HEAD_POSE = new DataWatcherObject<>("head pose");
    public static final DataWatcherObject<Vector3f> BODY_POSE = new DataWatcherObject<>("body pose");
    public static final DataWatcherObject<Vector3f> LEFT_ARM_POSE = new DataWatcherObject<>("left arm pose");
    public static final DataWatcherObject<Vector3f> RIGHT_ARM_POSE = new DataWatcherObject<>("right arm pose");
    public static final DataWatcherObject<Vector3f> LEFT_LEG_POSE = new DataWatcherObject<>("left leg pose");
    public static final DataWatcherObject<Vector3f> RIGHT_LEG_POSE = new DataWatcherObject<>("right leg pose");

    public EntityArmorStand(WorldServer world, double x, double y, double z) {
        super(EntityTypes.ARMOR_STAND, world, x, y, z);
    }

    @Override
    protected CraftEntity createBukkitEntity(Location location) {
        return new CraftArmorStand(world.getWorld(), location);
    }

    public void a(boolean arms) {
        aD().a(ARMS, arms);
    }

    public void b(boolean noBasePlate) {
        aD().a(NO_BASE_PLATE, noBasePlate);
    }

    public void u(boolean small) {
        aD().a(SMALL, small);
    }

    public void v(boolean marker) {
        aD().a(MARKER, marker);
    }

    /**
     * Poses only go into the synched data: the listener below copies none of them onto the Bukkit
     * stand, whereas on a real server the stand's pose getters read the handle's pose.
     */
    public void a(Vector3f pose) {
        aD().a(HEAD_POSE, pose);
    }

    public void b(Vector3f pose) {
        aD().a(BODY_POSE, pose);
    }

    public void c(Vector3f pose) {
        aD().a(LEFT_ARM_POSE, pose);
    }

    public void d(Vector3f pose) {
        aD().a(RIGHT_ARM_POSE, pose);
    }

    public void e(Vector3f pose) {
        aD().a(LEFT_LEG_POSE, pose);
    }

    public void f(Vector3f pose) {
        aD().a(RIGHT_LEG_POSE, pose);
    }

    @Override
    public void a(DataWatcherObject<?> key) {
        super.a(key);
        CraftArmorStand stand = (CraftArmorStand) getBukkitEntity();
        Object value = aD().a(key);
        if (key == INVISIBLE) stand.setVisible(!(Boolean) value);
        else if (key == SMALL) stand.setSmall((Boolean) value);
        else if (key == ARMS) stand.setArms((Boolean) value);
        else if (key == NO_BASE_PLATE) stand.setBasePlate(!(Boolean) value);
        else if (key == MARKER) stand.setMarker((Boolean) value);
    }
}

// Stand-in for the Minecraft server class net.minecraft.world.entity.Entity (written for this project's calls).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.WorldServer;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;

/**
 * A server entity. Its Bukkit view is made with it (not added to any world) and gives it its id
 * and UUID; every change of position or synched data is copied onto the view.
 */
public abstract class Entity {
    public static final DataWatcherObject<Boolean> bn = new DataWatcherObject<>("custom name visible");
    public static final DataWatcherObject<IChatBaseComponent> CUSTOM_NAME = new DataWatcherObject<>("custom name");
    public static final DataWatcherObject<Boolean> INVISIBLE = new DataWatcherObject<>("invisible");
    public static final DataWatcherObject<Boolean> NO_GRAVITY = new DataWatcherObject<>("no gravity");
    public static final DataWatcherObject<Boolean> SILENT = new DataWatcherObject<>("silent");
    public static final DataWatcherObject<Boolean> INVULNERABLE = new DataWatcherObject<>("invulnerable");
    public final EntityTypes<?> type;
    public final WorldServer world;
    public final int id;
    public final UUID uuid;
    public double x, y, z;
    public float yaw, pitch;
    private final DataWatcher dataWatcher = new DataWatcher(this);
    private final CraftEntity bukkitEntity;

    protected Entity(EntityTypes<?> type, WorldServer world, double x, double y, double z) {
        this.type = type;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        bukkitEntity = createBukkitEntity(new Location(world.getWorld(), x, y, z));
        bukkitEntity.handle = this;
        id = bukkitEntity.getEntityId();
        uuid = bukkitEntity.getUniqueId();
    }

    /** The server side of an entity that is already in its world (a player). */
    protected Entity(EntityTypes<?> type, CraftEntity bukkitEntity) {
        this.type = type;
        world = ((org.bukkit.craftbukkit.v1_21_R7.CraftWorld) bukkitEntity.getWorld()).getHandle();
        this.bukkitEntity = bukkitEntity;
        bukkitEntity.handle = this;
        id = bukkitEntity.getEntityId();
        uuid = bukkitEntity.getUniqueId();
    }

    protected abstract CraftEntity createBukkitEntity(Location location);

    /** Sets position and rotation. */
    public void a(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        bukkitEntity.teleport(new Location(world.getWorld(), x, y, z, yaw, pitch));
    }

    /** Sets position and rotation; the last argument names no relative part. */
    public void a(double x, double y, double z, float yaw, float pitch, int relative) {
        a(x, y, z, yaw, pitch);
    }

    public void b(IChatBaseComponent name) {
        dataWatcher.a(CUSTOM_NAME, name);
    }

    public void n(boolean customNameVisible) {
        dataWatcher.a(bn, customNameVisible);
    }

    public void k(boolean invisible) {
        dataWatcher.a(INVISIBLE, invisible);
    }

    public void l(boolean invisible) {
        k(invisible);
    }

    public void e(boolean noGravity) {
        dataWatcher.a(NO_GRAVITY, noGravity);
    }

    public void g(boolean silent) {
        dataWatcher.a(SILENT, silent);
    }

    public void o(boolean invulnerable) {
        dataWatcher.a(INVULNERABLE, invulnerable);
    }

    public DataWatcher aD() {
        return dataWatcher;
    }

    /** Called by the data watcher when a value changes: the Bukkit view follows. */
    public void a(DataWatcherObject<?> key) {
        if (key == CUSTOM_NAME) {
            IChatBaseComponent name = dataWatcher.a(CUSTOM_NAME);
            bukkitEntity.setCustomName(name == null ? null : name.getString());
        } else if (key == bn) {
            bukkitEntity.setCustomNameVisible(dataWatcher.a(bn));
        } else if (key == NO_GRAVITY) {
            bukkitEntity.setGravity(!dataWatcher.a(NO_GRAVITY));
        } else if (key == INVULNERABLE) {
            bukkitEntity.setInvulnerable(dataWatcher.a(INVULNERABLE));
        }
    }

    public CraftEntity getBukkitEntity() {
        return bukkitEntity;
    }
}

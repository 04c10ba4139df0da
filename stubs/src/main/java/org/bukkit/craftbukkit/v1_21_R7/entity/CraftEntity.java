// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity: an entity in memory with an id, a UUID and a place in its world.
package org.bukkit.craftbukkit.v1_21_R7.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;

public class CraftEntity implements Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = nextEntityId();
    private final UUID uuid;
    private final EntityType type;
    private CraftWorld world;
    private Location location;
    private Vector velocity = new Vector();
    private String customName;
    private boolean customNameVisible;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean dead;
    private final List<Entity> passengers = new ArrayList<>();
    private CraftEntity vehicle;
    private final Map<String, Object> customTags = new LinkedHashMap<>();
    /** The server entity of a packet entity (set by it); null for world entities. */
    public net.minecraft.world.entity.Entity handle;

    public CraftEntity(CraftWorld world, Location location, EntityType type) {
        this(world, location, type, UUID.randomUUID());
    }

    CraftEntity(CraftWorld world, Location location, EntityType type, UUID uuid) {
        this.world = world;
        this.location = location.clone();
        this.type = type;
        this.uuid = uuid;
    }

    /**
     * Gives null for entities made here in the world, while in CraftBukkit every entity has its
     * server entity.
     */
    public net.minecraft.world.entity.Entity getHandle() {
        return handle;
    }

    /** The next free entity id; the packet entities take theirs from the same counter. */
    public static int nextEntityId() {
        return ENTITY_COUNTER.incrementAndGet();
    }

    /** The NBT tags of this entity beyond the Bukkit fields (kept by the NBT-API replacement). */
    public Map<String, Object> getCustomTags() {
        return customTags;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public CraftWorld getWorld() {
        return world;
    }

    @Override
    public boolean teleport(Location to) {
        if (!passengers.isEmpty() || dead) {
            return false;
        }
        if (vehicle != null) {
            vehicle.removePassenger(this);
        }
        if (to.getWorld() != world) {
            world.removeEntity(this);
            world = (CraftWorld) to.getWorld();
            world.addEntity(this);
        }
        location = to.clone();
        return true;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
        nearby.remove(this);
        return nearby;
    }

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public void remove() {
        dead = true;
        eject();
        if (vehicle != null) {
            vehicle.removePassenger(this);
        }
        world.removeEntity(this);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead && world.getEntities().contains(this);
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger)) {
            return false;
        }
        CraftEntity rider = (CraftEntity) passenger;
        if (rider.vehicle != null) {
            rider.vehicle.removePassenger(rider);
        }
        passengers.add(rider);
        rider.vehicle = this;
        rider.location = location.clone();
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (passengers.remove(passenger)) {
            ((CraftEntity) passenger).vehicle = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean eject() {
        boolean had = !passengers.isEmpty();
        for (Entity passenger : getPassengers()) {
            removePassenger(passenger);
        }
        return had;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    @Override
    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    // As a command sender an entity other than a player reads no messages and is no operator.
    @Override
    public void sendMessage(String message) {
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public String getName() {
        // Without a custom name this gives the lower-case type constant, such as armor_stand;
        // CraftBukkit gives the game's own name for the type.
        return customName != null ? customName : type.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean hasPermission(String name) {
        // Only operators pass and an entity never is one, so every check fails; CraftBukkit also
        // grants permissions whose default allows non-operators.
        return isOp();
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of an entity");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", type=" + type + "}";
    }
}

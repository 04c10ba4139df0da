// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.CraftWorld: a world in memory, blocks by position (air where unset) and its entities.
package org.bukkit.craftbukkit.v1_21_R7;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_21_R7.block.CraftBlock;
import org.bukkit.craftbukkit.v1_21_R7.block.CraftContainer;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftArmorStand;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftItem;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftLightningStrike;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftInventory;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CraftWorld implements World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    private final Map<List<Integer>, Inventory> containers = new ConcurrentHashMap<>();
    private final Set<List<Integer>> forceLoaded = ConcurrentHashMap.newKeySet();
    private final List<CraftEntity> entities = new CopyOnWriteArrayList<>();
    private final net.minecraft.server.level.WorldServer handle = new net.minecraft.server.level.WorldServer(this);

    public CraftWorld(String name) {
        this.name = name;
    }

    public net.minecraft.server.level.WorldServer getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return name;
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        List<Integer> pos = List.of(x, y, z);
        if (blocks.getOrDefault(pos, Material.AIR) != type) {
            containers.remove(pos);
        }
        if (type == Material.AIR) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, type);
        }
    }

    /** The live inventory of a container block, made when first asked for. */
    public Inventory getContainerInventory(CraftBlock block) {
        return containers.computeIfAbsent(List.of(block.getX(), block.getY(), block.getZ()), pos -> new CraftInventory(new CraftContainer(block), 27, null));
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new CraftBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt((int) Math.floor(location.getX()), (int) Math.floor(location.getY()), (int) Math.floor(location.getZ()));
    }

    @Override
    public Chunk getChunkAt(Location location) {
        List<Integer> key = List.of((int) Math.floor(location.getX()) >> 4, (int) Math.floor(location.getZ()) >> 4);
        return new Chunk() {
            // The whole world is in memory: every chunk is loaded.
            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public void setForceLoaded(boolean forced) {
                if (forced) {
                    forceLoaded.add(key);
                } else {
                    forceLoaded.remove(key);
                }
            }
        };
    }

    @Override
    public Location getSpawnLocation() {
        // A fixed point, unlike CraftBukkit, which returns the world's stored spawn point and lets
        // it be moved.
        return new Location(this, 0, 64, 0);
    }

    public void addEntity(CraftEntity entity) {
        entities.add(entity);
    }

    public void removeEntity(CraftEntity entity) {
        entities.remove(entity);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        // Only ArmorStand is served and every other class throws, whereas CraftBukkit spawns any
        // spawnable entity class.
        if (clazz == ArmorStand.class) {
            return (T) spawnEntity(location, EntityType.ARMOR_STAND);
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        CraftEntity entity;
        if (type == EntityType.ARMOR_STAND) {
            entity = new CraftArmorStand(this, location);
        } else if (type == EntityType.LIGHTNING_BOLT) {
            return strikeLightning(location);
        } else if (type.isAlive() && type != EntityType.PLAYER) {
            entity = new CraftLivingEntity(this, location, type);
        } else {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        }
        addEntity(entity);
        return entity;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        CraftItem entity = new CraftItem(this, location, item.clone());
        addEntity(entity);
        return entity;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Location at = location.clone().add(random.nextDouble(-0.25, 0.25), random.nextDouble(-0.25, 0.25), random.nextDouble(-0.25, 0.25));
        return dropItem(at, item);
    }

    /** A bolt lives for a moment only: it is made but not kept among the world's entities. */
    @Override
    public LightningStrike strikeLightning(Location location) {
        return new CraftLightningStrike(this, location, false);
    }

    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        return new CraftLightningStrike(this, location, true);
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (CraftEntity entity : entities) {
            if (entity instanceof Player) {
                players.add((Player) entity);
            }
        }
        return players;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        return getNearbyEntities(location, x, y, z, entity -> true);
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter) {
        List<Entity> nearby = new ArrayList<>();
        for (CraftEntity entity : entities) {
            Location at = entity.getLocation();
            // Only the entity's position is tested against the box of half-widths x, y and z
            // around the location, not its bounding box as in CraftBukkit.
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z
                    && filter.test(entity)) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    // Effects, sounds and particles are what clients draw: accepted, nothing else happens.
    @Override
    public void playEffect(Location location, Effect effect, int data) {
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force) {
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public LightningStrike strikeLightningEffect(Location location, boolean isSilent) {
                // isSilent is ignored here, so the bolt is the same one strikeLightningEffect
                // gives, while CraftBukkit suppresses the thunder sound when it is true.
                return CraftWorld.this.strikeLightningEffect(location);
            }
        };
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + "}";
    }
}

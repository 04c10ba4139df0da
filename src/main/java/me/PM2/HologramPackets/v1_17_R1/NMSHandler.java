/*
 * Builds client-side entities and packets for floating name tags, extra tag lines, display items,
 * a giant, lightning, and chest or ender chest visuals. Entities are created server-side but this
 * class never adds them to the world. Only the spawn, metadata, teleport, equipment and destroy
 * packets built from them reach chosen players, through Util.sendPacket. A name tag is tracked per
 * player and entity in two places: CacheManager holds the root stand, and LineCacheManager holds a
 * line list that setNameTag seeds with that root. Each stand is driven by a PacketUpdateTask, and
 * addLine and removeLine depend on setNameTag having run first. Nearly all internal setters are
 * reached through reflection, and failures are printed, then become a null result or a no-op.
 */
package me.PM2.HologramPackets.v1_17_R1;

import com.mojang.datafixers.util.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.HologramPackets.EntityHitbox;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;
import me.PM2.HologramPackets.Main.cache.CacheManager;
import me.PM2.HologramPackets.Main.cache.LineCacheManager;
import me.PM2.HologramPackets.Main.cache.PacketUpdateTaskManager;
import me.PM2.HologramPackets.Main.runnable.PacketUpdateTask;
import me.PM2.HologramPackets.v1_17_R1.connection.PacketReader;

import net.minecraft.core.BlockPosition;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.game.PacketPlayOutBlockAction;
import net.minecraft.network.protocol.game.PacketPlayOutBlockChange;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.EntityLightning;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.monster.EntityGiantZombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.entity.TileEntityEnderChest;
import net.minecraft.world.level.block.entity.TileEntitySkull;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Implementation of INMSHandler for this server version. Its only instance state is the skull
 * tile-entity map. Everything else goes through the static tag caches and the task manager.
 */
public class NMSHandler<T> implements INMSHandler {
    /**
     * Skull tile entities keyed by the string form of their Location, filled lazily by
     * sendPlayerHeadTexturePacket. Two Locations for the same block that differ in fractional
     * coordinates or rotation produce separate keys and separate lookups.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    @Override
    public void setNameTag(Player p, Entity e, String name) {
        // Color codes are translated before the rename check, so an existing stand is renamed with
        // the formatted text as well.
        name = ChatColor.translateAlternateColorCodes('&', name);

        if (CacheManager.getArmorStand(p, e) != null) { // Rename instead of creating a new armor stand
            Util.rename(p, e, name);
            return;
        }

        Location loc = e.getLocation();
        // The hitbox modifier is added to the entity's feet height. For example, an entity at Y
        // 64.0 with a modifier of 2.0 gets its root stand at Y 66.0.
        EntityHitbox hitbox = EntityHitbox.getFromEntity(e);

        // Spawn the actual armor stand
        EntityArmorStand stand = (EntityArmorStand) getEntityArmorStand(name, loc, loc.getY() + hitbox.getLocationModifier().getY());
        // The stand exists only as a server object, and this spawn-living packet is what makes it
        // appear, only for p.
        PacketPlayOutSpawnEntityLiving spawn = new PacketPlayOutSpawnEntityLiving(stand);

        Util.sendPacket(p, spawn);

        // The caches and the update task hold the Bukkit wrapper. Later code in deleteNameTag and
        // removeLine goes through it to reach the entity id and the internal handle.
        LivingEntity cStand = (LivingEntity) stand.getBukkitEntity();

        CacheManager.addEntry(p, e, cStand);
        LineCacheManager.addEntry(p, e, cStand);

        // Create and start an update task for the armor stand.
        new PacketUpdateTask(p, cStand, e);
    }

    /**
     * Acts only when CacheManager has a root stand for this pair. Otherwise it returns before
     * sending anything or touching LineCacheManager.
     */
    @Override
    public void deleteNameTag(Player p, Entity e) {
        LivingEntity livingEntity = CacheManager.getArmorStand(p, e);
        if (livingEntity == null) return;

        // Delete for player
        Util.sendPacket(p, new PacketPlayOutEntityDestroy(livingEntity.getEntityId()));

        // Skips the lines if no line list is cached for this pair, after the destroy packet for
        // the root stand has already gone out.
        List<LivingEntity> lines = LineCacheManager.getLines(e, p);
        if (lines != null) lines.forEach(line -> Util.sendPacket(p, new PacketPlayOutEntityDestroy(line.getEntityId())));

        // Remove from cache
        CacheManager.removeArmorStandFromCache(e, p);
        // Clears only this player's lines for the entity, just as the stand cache is cleared only
        // for this player.
        LineCacheManager.removeEntityFromCache(e, p);
    }

    /**
     * Each player goes through the single-player path, so each gets their own stand, cache entries
     * and update task.
     */
    @Override
    public void setNameTag(Collection<? extends Player> ps, Entity e, String name) {
        ps.forEach(p -> setNameTag(p, e, name));
    }

    /**
     * Each player's cached lines are destroyed first, and then the single-player deleteNameTag
     * runs per player. That method also sends destroy packets for the root and the lines before
     * clearing both caches. The line lists are read here before that clearing happens.
     */
    @Override
    public void deleteNameTag(Collection<? extends Player> ps, Entity e) {
        ps.forEach(p -> {
            List<LivingEntity> lines = LineCacheManager.getLines(e, p);
            if (lines != null) lines.forEach(line -> Util.sendPacket(p, new PacketPlayOutEntityDestroy(line.getEntityId())));
        });
        ps.forEach(p -> deleteNameTag(p, e));
    }

    /**
     * With no cached line list, this falls back to setNameTag, so the first call creates the root
     * tag with this text instead of adding a line.
     */
    @Override
    public void addLine(Player p, Entity e, String name) {
        List<LivingEntity> lines = LineCacheManager.getLines(e, p);
        if (lines == null) {
            setNameTag(p, e, name);
            return;
        }

        name = ChatColor.translateAlternateColorCodes('&', name);

        int index = lines.size();
        // The new stand starts at the previous line's current location, and its offset goes to
        // PacketUpdateTask separately as gap. A list that is present but empty makes index 0, so
        // this get throws IndexOutOfBoundsException.
        Location loc = lines.get(index - 1).getLocation();
        double gap = index * Util.GAP_BETWEEN_LINES;

        EntityArmorStand newLine = (EntityArmorStand) getEntityArmorStand(name, loc, loc.getY());
        PacketPlayOutSpawnEntityLiving spawn = new PacketPlayOutSpawnEntityLiving(newLine);

        LivingEntity cStand = (LivingEntity) newLine.getBukkitEntity();

        Util.sendPacket(p, spawn);
        // Only LineCacheManager gains the entry. CacheManager keeps pointing at the root stand.
        LineCacheManager.addEntry(p, e, cStand);

        // Unlike the root created in setNameTag, an extra line's task is given its gap.
        new PacketUpdateTask(p, cStand, e, gap);
    }

    @Override
    public void addLine(Collection<? extends Player> ps, Entity e, String name) {
        ps.forEach(p -> addLine(p, e, name));
    }

    /**
     * Destroys one extra line for p, then re-stacks all remaining lines. Each line's update task
     * is replaced, the line is moved to the base height and teleported, and it gets a new task
     * whose gap matches its new index.
     */
    @Override
    public void removeLine(Player p, Entity e, int line) {
        // Index 0 is the root stand that CacheManager also tracks. It is refused with a log
        // message and nothing is sent.
        if (line == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method by.thmihnea.nms.v1_16_R2.NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }

        // A missing line list raises NullPointerException through requireNonNull. An index past
        // the end throws from get. Either way, this happens before any packet goes out.
        LivingEntity toDelete = Objects.requireNonNull(LineCacheManager.getLines(e, p)).get(line);
        Util.sendPacket(p, new PacketPlayOutEntityDestroy(toDelete.getEntityId()));

        // The cache entry is dropped before the loop, so the loop numbers whatever remains in list
        // order from 0. If [root, B] remains, root gets gap 0 and B gets 1 * GAP_BETWEEN_LINES.
        LineCacheManager.removeLine(p, e, line);
        // The base height uses the same formula as setNameTag, but it reads the entity's current
        // position, so it follows the entity if it moved.
        double startLoc = e.getLocation().getY() + EntityHitbox.getFromEntity(e).getLocationModifier().getY();
        // A lambda cannot reassign a local counter, so an AtomicInteger carries each line's new
        // index through the forEach.
        AtomicInteger incr = new AtomicInteger(0);

        LineCacheManager.getLines(e, p).forEach(livingEntity -> {
            // The old task is fetched, unregistered and cleared before its replacement is created
            // below. If no task is registered for a line, task is null and clear throws
            // NullPointerException.
            PacketUpdateTask task = PacketUpdateTaskManager.getFromEntityLiving(livingEntity);
            PacketUpdateTaskManager.removeEntry(livingEntity);
            task.clear();

            Location location = livingEntity.getLocation();
            EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
            try {
                // Every line is set to the base Y, keeping its own X, Z, yaw and pitch. The
                // vertical spread then comes only from the gap given to the new task.
                Method m = entityLiving.getClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class);
                m.invoke(entityLiving, location.getX(), startLoc, location.getZ(), location.getYaw(), location.getPitch());
            } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e1) {
                e1.printStackTrace();
            }

            try {
                // The teleport packet is built from the handle after setLocation, so it carries
                // the base position to the client immediately.
                Constructor constructor = PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class);
                PacketPlayOutEntityTeleport teleport = (PacketPlayOutEntityTeleport) constructor.newInstance(entityLiving);
                Util.sendPacket(p, teleport);
            }catch (Exception ex) {
                ex.printStackTrace();
            }

            // The gap is the current index times GAP_BETWEEN_LINES, and the counter then advances
            // for the next line in the list.
            new PacketUpdateTask(p, livingEntity, e, incr.get() * Util.GAP_BETWEEN_LINES);
            incr.set(incr.get() + 1);
        });
    }

    @Override
    public void removeLine(Collection<? extends Player> ps, Entity e, int line) {
        ps.forEach(p -> removeLine(p, e, line));
    }

    /**
     * Delegates to PacketReader, which watches this player's connection pipeline.
     */
    @Override
    public void startPipelineMonitoring(Player p) {
        PacketReader.startPipelineMonitoring(p);
    }

    @Override
    public void abortPipelineMonitoring(Player p) {}

    /**
     * Exposes Util.sendPacket through the interface, so callers can send the untyped packet
     * objects this class returns.
     */
    @Override
    public void sendPacket(Player p, Object o) {
        Util.sendPacket(p, o);
    }

    /**
     * The casts run outside the try, so an argument that is not a CraftEntity with a living handle
     * throws instead of returning null. Only the reflective id lookup falls back to null.
     */
    @Override
    public Object getDestroyPacket(LivingEntity livingEntity) {
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();

        try {
            Method m = entityLiving.getClass().getMethod("getId");
            m.setAccessible(true);
            int id = (Integer) m.invoke(entityLiving);

            return new PacketPlayOutEntityDestroy(id);
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the generic spawn-entity packet from the handle through its single-entity
     * constructor. Returns null if reflection fails.
     */
    @Override
    public Object getSpawnPacket(LivingEntity e) {
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) e).getHandle();

        try {
            Constructor<?> c = PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class);
            return c.newInstance(entityLiving);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same teleport packet as the Object overload, but reached from a Bukkit wrapper. The handle
     * cast happens before the try.
     */
    @Override
    public Object getTeleportPacket(LivingEntity entity) {
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) entity).getHandle();

        try {
            Constructor<?> c = PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class);
            return c.newInstance(entityLiving);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes an internal entity directly, as returned by getEntityArmorStand or getEntityGiant. A
     * wrong type fails inside newInstance and yields null.
     */
    @Override
    public Object getTeleportPacket(Object entity) {
        try {
            Constructor<?> c = PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class);
            return c.newInstance(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Defaults to an invisible, normal-size stand.
     */
    @Override
    public Object getEntityArmorStand(String name, Location loc, double yModified) {
        return getEntityArmorStand(name, loc, yModified, true);
    }

    /**
     * Defaults to a normal-size stand.
     */
    @Override
    public Object getEntityArmorStand(String name, Location loc, double yModified, boolean invisible) {
        return getEntityArmorStand(name, loc, yModified, invisible, false);
    }

    /**
     * Creates an armor stand in loc's world at (x, yModified, z) without adding it to the world,
     * then configures it through reflected setters.
     */
    @Override
    public Object getEntityArmorStand(String name, Location loc, double yModified, boolean invisible, boolean isSmall) {
        EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld)loc.getWorld()).getHandle(), loc.getX(), yModified, loc.getZ());

        try {
            // The constructor takes no rotation, so setLocation repeats the position to apply
            // loc's yaw and pitch.
            Method method = armorStand.getClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class);
            method.invoke(armorStand, loc.getX(), yModified, loc.getZ(), loc.getYaw(), loc.getPitch());

            Method m = armorStand.getClass().getMethod("setInvisible", boolean.class);
            m.invoke(armorStand, invisible);


            // An empty name skips both name calls, so the stand shows no label. A null name throws
            // here, and the catch returns the stand with only its location and invisibility set.
            if (!name.equalsIgnoreCase("")) {
                m = armorStand.getClass().getMethod("setCustomNameVisible", boolean.class);
                m.invoke(armorStand, true);
                m = armorStand.getClass().getMethod("setCustomName", IChatBaseComponent.class);
                // The name is colorized again and converted into a chat component, the type
                // setCustomName takes.
                m.invoke(armorStand, CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            }

            // No gravity stops the stand from falling. Marker mode removes its hitbox, so the
            // label neither collides nor blocks clicks.
            m = armorStand.getClass().getMethod("setNoGravity", boolean.class);
            m.invoke(armorStand, true);

            m = armorStand.getClass().getMethod("setMarker", boolean.class);
            m.invoke(armorStand, true);
            m = armorStand.getClass().getMethod("setArms", boolean.class);
            m.invoke(armorStand, true);
            m = armorStand.getClass().getMethod("setBasePlate", boolean.class);
            m.invoke(armorStand, false);


            // Small size is applied only when requested, and there is no call that sets it back to
            // false.
            if (isSmall) {
                m = armorStand.getClass().getMethod("setSmall", boolean.class);
                m.invoke(armorStand, true);
            }
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return armorStand;
    }

    /**
     * Failures here are swallowed without output, including a non-armor-stand argument failing its
     * cast.
     */
    @Override
    public void setInvisible(Object object, boolean invisible) {
        EntityArmorStand entity = (EntityArmorStand) object;
        try {
            Method m = entity.getClass().getMethod("setInvisible", boolean.class);
            m.invoke(entity, invisible);
        } catch (Exception e) {
        }

    }

    /**
     * showName ties visibility and size together: true gives a visible small stand, and false
     * gives an invisible full-size one. Unlike the other builder, the base plate is left at its
     * default.
     */
    @Override
    public Object getEntityArmorStand(String name, Location loc, boolean showName) {
        EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());

        try {
            Method method = armorStand.getClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class);
            method.invoke(armorStand, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());

            Method m = armorStand.getClass().getMethod("setInvisible", boolean.class);
            m.invoke(armorStand, !showName);

            m = armorStand.getClass().getMethod("setSmall", boolean.class);
            m.invoke(armorStand, showName);

            if (!name.equalsIgnoreCase("")) {
                m = armorStand.getClass().getMethod("setCustomNameVisible", boolean.class);
                m.invoke(armorStand, true);
                m = armorStand.getClass().getMethod("setCustomName", IChatBaseComponent.class);
                m.invoke(armorStand, CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            }

            m = armorStand.getClass().getMethod("setNoGravity", boolean.class);
            m.invoke(armorStand, true);
            m = armorStand.getClass().getMethod("setMarker", boolean.class);
            m.invoke(armorStand, true);
            m = armorStand.getClass().getMethod("setArms", boolean.class);
            m.invoke(armorStand, true);


        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return armorStand;
    }

    /**
     * Returns the entity's Bukkit wrapper. A non-entity argument, a failed lookup, or a wrapper
     * that is not a LivingEntity all end in the empty catch and give null.
     */
    @Override
    public LivingEntity getLivingEntity(Object object) {
        try {
            Method m = ((net.minecraft.world.entity.Entity) object).getClass().getMethod("getBukkitEntity");
            return (LivingEntity) m.invoke(object);
        }catch (Exception e) {
        }

        return null;
    }

    /**
     * Builds an equipment packet carrying one slot/item pair for the entity's id. The item is
     * converted from the Bukkit stack with asNMSCopy, and any failure prints and returns null.
     */
    @Override
    public Object getPacketEntityEquipmentHand(Object object, ItemStack itemStack) {
        try {
            Method m = ((net.minecraft.world.entity.Entity)object).getClass().getMethod("getId");


            return new PacketPlayOutEntityEquipment((int)m.invoke(object), Arrays.asList(new Pair(EnumItemSlot.a, CraftItemStack.asNMSCopy(itemStack))));
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Vector3f is looked up by name on each call and built from the three rotations. Any failure,
     * including a non-armor-stand argument, is printed and otherwise ignored.
     */
    @Override
    public void setRightArmPose(Object object, float rotX, float rotY, float rotZ) {
        try {
            Method m = ((EntityArmorStand) object).getClass().getMethod("setRightArmPose", Class.forName("net.minecraft.core.Vector3f"));
            m.invoke(object, Class.forName("net.minecraft.core.Vector3f").getConstructor(float.class, float.class, float.class).newInstance(rotX, rotY, rotZ));
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Same reflective pattern as setRightArmPose, applied to the left arm.
     */
    @Override
    public void setLeftArmPose(Object object, float rotX, float rotY, float rotZ) {
        try {
            Method m = ((EntityArmorStand) object).getClass().getMethod("setLeftArmPose", Class.forName("net.minecraft.core.Vector3f"));
            m.invoke(object, Class.forName("net.minecraft.core.Vector3f").getConstructor(float.class, float.class, float.class).newInstance(rotX, rotY, rotZ));

        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Same reflective pattern as setRightArmPose, applied to the right leg.
     */
    @Override
    public void setRightLegPose(Object object, float rotX, float rotY, float rotZ) {
        try {
            Method m = ((EntityArmorStand) object).getClass().getMethod("setRightLegPose", Class.forName("net.minecraft.core.Vector3f"));
            m.invoke(object, Class.forName("net.minecraft.core.Vector3f").getConstructor(float.class, float.class, float.class).newInstance(rotX, rotY, rotZ));
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }

    }

    /**
     * Same reflective pattern as setRightArmPose, applied to the left leg.
     */
    @Override
    public void setLeftLegPose(Object object, float rotX, float rotY, float rotZ) {
        try {
            Method m = ((EntityArmorStand) object).getClass().getMethod("setLeftLegPose", Class.forName("net.minecraft.core.Vector3f"));
            m.invoke(object, Class.forName("net.minecraft.core.Vector3f").getConstructor(float.class, float.class, float.class).newInstance(rotX, rotY, rotZ));
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Same reflective pattern as setRightArmPose, applied to the body.
     */
    @Override
    public void setBodyPose(Object object, float rotX, float rotY, float rotZ) {
        try {
            Method m = ((EntityArmorStand) object).getClass().getMethod("setBodyPose", Class.forName("net.minecraft.core.Vector3f"));
            m.invoke(object, Class.forName("net.minecraft.core.Vector3f").getConstructor(float.class, float.class, float.class).newInstance(rotX, rotY, rotZ));
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Same reflective pattern as setRightArmPose, applied to the head.
     */
    @Override
    public void setHeadPose(Object object, float rotX, float rotY, float rotZ) {
        try {
            Method m = ((EntityArmorStand) object).getClass().getMethod("setHeadPose", Class.forName("net.minecraft.core.Vector3f"));
            m.invoke(object, Class.forName("net.minecraft.core.Vector3f").getConstructor(float.class, float.class, float.class).newInstance(rotX, rotY, rotZ));
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Changes made through setters on a detached entity reach a client only through a packet like
     * this one. It is built from the entity's id and data watcher with the flag false, whereas
     * getItemMetaDataPacket passes true.
     */
    @Override
    public Object getPacketEntityMetadata(Object object) {
        net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) object;
        try {
            return Class.forName("net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata").getConstructor(int.class, DataWatcher.class, boolean.class).newInstance(((Integer)entity.getClass().getMethod("getId").invoke(entity)).intValue(), entity.getClass().getMethod("getDataWatcher").invoke(entity), false);
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Colorizes the text and converts it to a chat component before setting it. Failures are
     * printed and the name is left unchanged.
     */
    @Override
    public void setCustomName(Object object, String string) {
        try {
            Method m = ((EntityArmorStand) object).getClass().getMethod("setCustomName", IChatBaseComponent.class);
            m.invoke(object, CraftChatMessage.fromStringOrNull(Common.colorize(string)));
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Same as getPacketEntityEquipmentHand, but with the EnumItemSlot.f constant. It casts to
     * EntityArmorStand, so other entity types fall into the catch and give null.
     */
    @Override
    public Object getPacketEntityEquipmentHead(Object object, ItemStack itemStack) {
        try {
            Method m = ((EntityArmorStand)object).getClass().getMethod("getId");
            return new PacketPlayOutEntityEquipment((int)m.invoke(object), Arrays.asList(new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack))));
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getPacketEntityEquipmentHead, with the EnumItemSlot.e constant.
     */
    @Override
    public Object getPacketEntityEquipmentBody(Object object, ItemStack itemStack) {
        try {
            Method m = ((EntityArmorStand)object).getClass().getMethod("getId");
            return new PacketPlayOutEntityEquipment((int)m.invoke(object), Arrays.asList(new Pair(EnumItemSlot.e, CraftItemStack.asNMSCopy(itemStack))));
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getPacketEntityEquipmentHead, with the EnumItemSlot.d constant.
     */
    @Override
    public Object getPacketEntityEquipmentLegs(Object object, ItemStack itemStack) {
        try {
            Method m = ((EntityArmorStand)object).getClass().getMethod("getId");

            return new PacketPlayOutEntityEquipment((int)m.invoke(object), Arrays.asList(new Pair(EnumItemSlot.d, CraftItemStack.asNMSCopy(itemStack))));

        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getPacketEntityEquipmentHead, with the EnumItemSlot.c constant.
     */
    @Override
    public Object getPacketEntityEquipmentBoots(Object object, ItemStack itemStack) {
        try {
            Method m = ((EntityArmorStand)object).getClass().getMethod("getId");
            return new PacketPlayOutEntityEquipment((int)m.invoke(object), Arrays.asList(new Pair(EnumItemSlot.c, CraftItemStack.asNMSCopy(itemStack))));

        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A lightning entity is created only to supply an id and UUID. The spawn packet itself is
     * built through a declared constructor made accessible, at loc's coordinates with zero
     * rotation, data 0 and zero velocity. The type lookup and Optional.get run outside the try, so
     * an unknown type name throws instead of returning null.
     */
    @Override
    public Object getLightningPacket(Location loc) {
        final EntityLightning entityLightning = new EntityLightning((EntityTypes) EntityTypes.a(EntityType.valueOf("LIGHTNING").getKey().getKey()).get(), ((CraftWorld) loc.getWorld()).getHandle());

        try {
            Method m = entityLightning.getClass().getMethod("setSilent", boolean.class);
            // The silent flag follows the plugin-wide MonthlyCrate.lightningSilent setting at the
            // moment the packet is built.
            m.invoke(entityLightning, MonthlyCrate.lightningSilent);
            Constructor c = PacketPlayOutSpawnEntity.class.getDeclaredConstructor(int.class, UUID.class, double.class, double.class, double.class, float.class, float.class, EntityTypes.class, int.class, Vec3D.class);
            c.setAccessible(true);
            return c.newInstance(entityLightning.getClass().getMethod("getId").invoke(entityLightning), entityLightning.getClass().getMethod("getUniqueID").invoke(entityLightning), loc.getX(), loc.getY(), loc.getZ(), 0f, 0f, EntityTypes.U, 0, new Vec3D(0, 0, 0));
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a detached giant placed at loc, made invisible, invulnerable, AI-less, gravity-free
     * and silent. On reflection failure, the partly configured entity is still returned.
     */
    @Override
    public Object getEntityGiant(Location loc) {
        EntityGiantZombie zombie = new EntityGiantZombie((EntityTypes) EntityTypes.a(EntityType.GIANT.getKey().getKey()).get(), ((CraftWorld) loc.getWorld()).getHandle());
        try {
            Method m = zombie.getClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class);
            m.invoke(zombie, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());

            m = zombie.getClass().getMethod("setInvisible", boolean.class);
            m.invoke(zombie, true);

            m = zombie.getClass().getMethod("setInvulnerable", boolean.class);
            m.invoke(zombie, true);

            m = zombie.getClass().getMethod("setNoAI", boolean.class);
            m.invoke(zombie, true);

            m = zombie.getClass().getMethod("setNoGravity", boolean.class);
            m.invoke(zombie, true);

            m = zombie.getClass().getMethod("setSilent", boolean.class);
            m.invoke(zombie, true);

            m = zombie.getClass().getMethod("setAggressive", boolean.class);
            m.invoke(zombie, false);

            m = zombie.getClass().getMethod("setLeftHanded", boolean.class);
            m.invoke(zombie, false);

        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return zombie;
    }

    /**
     * Returns the giant's UUID as a string, or null when the argument is not a giant or reflection
     * fails.
     */
    @Override
    public String getGiantUniqueID(Object object) {
        try {
            Method m = ((EntityGiantZombie)object).getClass().getMethod("getUniqueIDString");
            return (String) m.invoke(object);
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Toggles label visibility on an armor stand. Clients see the change only after a metadata
     * packet is sent.
     */
    @Override
    public void setCustomNameVisible(Object object, boolean state) {
        try {
            Method m = ((EntityArmorStand)object).getClass().getMethod("setCustomNameVisible", boolean.class);
            m.invoke(object, state);
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a detached TileEntityEnderChest at location's block coordinates. Its block data comes
     * from one of two Blocks fields, read by name, chosen by whether material is CHEST. Failures
     * inside the inner tries are ignored, so the method returns null without any output.
     */
    public Object getBlockTileEntity(Material material, Location location) {
        try {
            TileEntityEnderChest tileEntityEnderChest = null;
            if (material == Material.CHEST) {
                try {
                    Field f = Blocks.class.getDeclaredField("bX");
                    Method m = f.getType().getMethod("getBlockData");
                    IBlockData data = (IBlockData) m.invoke(f.get(null));
                    tileEntityEnderChest = new TileEntityEnderChest(BlockPosition.class.getConstructor(int.class, int.class, int.class).newInstance(location.getBlockX(), location.getBlockY(), location.getBlockZ()), data);
                } catch (Exception ignored) {}

            }else {
                try {
                    Field f = Blocks.class.getDeclaredField("ex");
                    Method m = f.getType().getMethod("getBlockData");
                    IBlockData data = (IBlockData) m.invoke(f.get(null));
                    tileEntityEnderChest = new TileEntityEnderChest(BlockPosition.class.getConstructor(int.class, int.class, int.class).newInstance(location.getBlockX(), location.getBlockY(), location.getBlockZ()), data);
                } catch (Exception ignored) {}

            }
            return tileEntityEnderChest;
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Block-change packet placing the block from Blocks.ex at loc's block coordinates. It is seen
     * only by whoever receives it, and the world is left as it is.
     */
    public Object getEnderChestPacket(Location loc) {
        try {
            IBlockData data = (IBlockData) Blocks.ex.getClass().getMethod("getBlockData").invoke(Blocks.ex);
            PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(BlockPosition.class.getConstructor(int.class, int.class, int.class).newInstance(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), data);
            return packet;
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getEnderChestPacket, but using the block from Blocks.bX.
     */
    public Object getChestPacket(Location loc) {
        try {
            IBlockData data = (IBlockData) Blocks.bX.getClass().getMethod("getBlockData").invoke(Blocks.bX);
            PacketPlayOutBlockChange packet = new PacketPlayOutBlockChange(BlockPosition.class.getConstructor(int.class, int.class, int.class).newInstance(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), data);
            return packet;
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Defaults to the open state.
     */
    @Override
    public Object getOpenEnderChestPacket(Location loc) {
        return getOpenEnderChestPacket(loc, true);
    }

    /**
     * The block is recovered from the block's item through Block.asBlock. Because asBlock is
     * static, the receiver passed to invoke is ignored. The open flag becomes the last action
     * argument as 1 or 0.
     */
    @Override
    public Object getOpenEnderChestPacket(Location loc, boolean open) {
        try {
            Method m = Block.class.getMethod("asBlock", Item.class);
            Block block = (Block) m.invoke(Block.class, Blocks.ex.getClass().getMethod("getItem").invoke(Blocks.ex));
            PacketPlayOutBlockAction action = new PacketPlayOutBlockAction(
                    BlockPosition.class.getConstructor(int.class, int.class, int.class).newInstance(
                            loc.getBlockX(),
                            loc.getBlockY(),
                            loc.getBlockZ()), block, 1, open ? 1 : 0
            );
            return action;
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Defaults to the open state.
     */
    @Override
    public Object getOpenChestPacket(Location loc) {
        return getOpenChestPacket(loc, true);
    }

    /**
     * Same construction as getOpenEnderChestPacket(Location, boolean), but using the block from
     * Blocks.bX.
     */
    @Override
    public Object getOpenChestPacket(Location loc, boolean open) {
        try {
            Method m = Block.class.getMethod("asBlock", Item.class);
            Block block = (Block) m.invoke(Block.class, Blocks.bX.getClass().getMethod("getItem").invoke(Blocks.bX));
            PacketPlayOutBlockAction action = new PacketPlayOutBlockAction(
                    BlockPosition.class.getConstructor(int.class, int.class, int.class).newInstance(
                            loc.getBlockX(),
                            loc.getBlockY(),
                            loc.getBlockZ()), block, 1, open ? 1 : 0
            );
            return action;
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Moves only the server-side armor stand. A client sees the move after a packet such as
     * getTeleportPacket(Object) is sent.
     */
    @Override
    public void teleport(Location location, Object entity) {
        try {
            Method m = ((EntityArmorStand) entity).getClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class);
            m.invoke(entity, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * The first call for a location schedules a main-thread task that fetches the block's tile
     * entity, caches it, and sends the block change followed by the skull's update packet. Later
     * calls do the same sends immediately from the cached skull.
     */
    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location loc) {
        CraftWorld world = ((CraftWorld) loc.getWorld());
        if (tileEntityStorage.containsKey(loc.toString())) { // Has been indexed before so render again
            TileEntitySkull skull = (TileEntitySkull) tileEntityStorage.get(loc.toString());

            // The block itself is resent before the tile update packet, so the client has the
            // block that the skull data applies to.
            player.sendBlockChange(loc, loc.getBlock().getBlockData());

            try {
                Method m = skull.getClass().getMethod("getUpdatePacket");
                Object packet = m.invoke(skull);
                sendPacket(player, packet);
            }catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
            }

        }else { // Hasn't been indexed before, render and remember
            // The tile lookup and the block read run through runTask, so they happen on the server
            // thread on a later tick, whichever thread called this method.
            new BukkitRunnable() {
                @Override
                public void run() {
                    try {

                        Method m1 = world.getHandle().getClass().getMethod("getTileEntity", BlockPosition.class);
                        TileEntity entity = (TileEntity) m1.invoke(world.getHandle(), BlockPosition.class.getConstructor(int.class, int.class, int.class).newInstance(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));


                        // The entity is stored before the skull cast, so whatever tile entity sits
                        // at the block, or null, is cached under this key.
                        tileEntityStorage.put(loc.toString(), entity);

                        TileEntitySkull skull1 = (TileEntitySkull) entity;

                        player.sendBlockChange(loc, loc.getBlock().getBlockData());

                        Method m = skull1.getClass().getMethod("getUpdatePacket");
                        sendPacket(player, m.invoke(skull1));

                    }catch (Exception e) {
                        System.out.println(e);
                        e.printStackTrace();
                    }
                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    /**
     * Builds a detached dropped item at loc. Note that passing gravity as true calls
     * setNoGravity(true), making the item float, while false keeps normal gravity. Reflection
     * failure returns null, unlike the armor stand builders.
     */
    @Override
    public Object getEntityItem(Location loc, ItemStack itemStack, boolean gravity, boolean name) {
        EntityItem item = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(itemStack));
        try {
            Method m = item.getClass().getMethod("setInvulnerable", boolean.class);
            m.invoke(item, true);

            m = item.getClass().getMethod("setOnGround", boolean.class);
            m.invoke(item, true);

            m = item.getClass().getMethod("setCustomNameVisible", boolean.class);
            m.invoke(item, name);

            // The label text is set only when name is true and the stack has a display name. Name
            // visibility itself always follows the name flag.
            if (name && itemStack.hasItemMeta() && itemStack.getItemMeta().hasDisplayName()) {
                m = item.getClass().getMethod("setCustomName", IChatBaseComponent.class);
                m.invoke(item, CraftChatMessage.fromStringOrNull(Common.colorize(itemStack.getItemMeta().getDisplayName())));
            }

            if (gravity) {
                m = item.getClass().getMethod("setNoGravity", boolean.class);
                m.invoke(item, true);
            }
            return item;
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Spawns the item through the generic spawn-entity packet. A non-item argument fails the cast
     * inside the try and returns null.
     */
    @Override
    public Object getItemSpawnPacket(Object object) {
        try {
            Constructor<?> c = PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class);
            return c.newInstance((EntityItem) object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps the item's id in a destroy packet, or returns null on a failed cast or reflection
     * failure.
     */
    @Override
    public Object getItemDestroyPacket(Object object) {
        EntityItem item = (EntityItem) object;
        try {
            Method m = item.getClass().getMethod("getId");
            return new PacketPlayOutEntityDestroy((int)m.invoke(item)); // ENTITY ID
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same metadata packet as getPacketEntityMetadata, but built with the flag true.
     */
    @Override
    public Object getItemMetaDataPacket(Object object) {
        EntityItem item = (EntityItem) object;
        try {
            Method m = item.getClass().getMethod("getId");
            Method m1 = item.getClass().getMethod("getDataWatcher");

            return Class.forName("net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata").getConstructor(int.class, DataWatcher.class, boolean.class).newInstance(((Integer)m.invoke(item)).intValue(), m1.invoke(item), true);
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives a random small hop. X and Z are drawn from [-0.12, 0.12) and Y from [0.17, 0.37), so
     * for example (0.05, 0.25, -0.10) drifts slightly while rising. Failures return null without
     * output.
     */
    @Override
    public Object getItemVelocityPacket(Object object) {
        try {
            return new PacketPlayOutEntityVelocity((int) object.getClass().getMethod("getId").invoke(object), new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12), ThreadLocalRandom.current().nextDouble(0.17, 0.37), ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));

        }catch (Exception e) {

        }
        return null;
    }

    /**
     * Swaps the item stack shown by an existing item entity. Clients see the change only after a
     * metadata packet is sent.
     */
    @Override
    public void changeItemTypePacket(Object object, ItemStack itemStack) {
        try {
            Method m = ((EntityItem) object).getClass().getMethod("setItemStack", net.minecraft.world.item.ItemStack.class);
            m.invoke(object, CraftItemStack.asNMSCopy(itemStack));
        }catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Moves only the server-side item. A client needs a teleport packet built from it to see the
     * new position.
     */
    @Override
    public void teleportItem(Location location, Object entity) {
        try {
            Method m = ((EntityItem) entity).getClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class);
            m.invoke(entity, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets arm visibility on an armor stand, which the builders otherwise always turn on.
     */
    @Override
    public void setShowHands(Object object, boolean show) {
        try {
            EntityArmorStand.class.getMethod("setArms", boolean.class).invoke((EntityArmorStand)object, show);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

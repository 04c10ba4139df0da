/*
 * Builds and sends client-side packets for name tags, hologram lines, armor stands, dropped items,
 * giants, lightning and chest blocks on a 1.18 server, working on server entity objects without
 * adding them to the world. Name tags and their extra lines are armor stands created in memory: a
 * spawn packet is sent to one player, and each stand is recorded in CacheManager and
 * LineCacheManager keyed by the viewer and the followed entity. Each stand also gets a
 * PacketUpdateTask with a vertical offset. Removing a line re-bases the remaining lines and
 * rebuilds their tasks, so the caches and task manager must stay in step. Entity ids, data
 * watchers and names are reached by reflection; most failures yield null or are swallowed.
 */
package me.PM2.HologramPackets.v1_18_R1;

import com.mojang.datafixers.util.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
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
import me.PM2.HologramPackets.v1_18_R1.connection.PacketReader;

import net.minecraft.core.BlockPosition;
import net.minecraft.core.Vector3f;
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
import net.minecraft.world.level.block.entity.TileEntityChest;
import net.minecraft.world.level.block.entity.TileEntityEnderChest;
import net.minecraft.world.level.block.entity.TileEntitySkull;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_18_R1.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler<T> implements INMSHandler {

    /**
     * Skull tile entities cached by Location.toString(), which includes the world, coordinates,
     * yaw and pitch; the same block reached with a different yaw gets a separate entry. Entries
     * are only added, never removed.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    @Override
    public void setNameTag(Player to, Entity entity, String text) {
        text = ChatColor.translateAlternateColorCodes('&', text);
        if (CacheManager.getArmorStand(to, entity) != null) {
            // Other armor stand exists, use Util methods to rename!
            Util.rename(to, entity, text);
        } else {
            // Create a new armor stand!

            Location location = entity.getLocation();

            EntityHitbox entityHitbox = EntityHitbox.getFromEntity(entity);

            // The stand sits at the entity's Y plus the hitbox Y offset; for example an entity at
            // Y 64.0 with an offset of 2.0 gets a stand at 66.0.
            EntityArmorStand handle = (EntityArmorStand) getEntityArmorStand(text, location, location.getY() + entityHitbox.getLocationModifier().getY());

            PacketPlayOutSpawnEntityLiving spawnArmorStand = new PacketPlayOutSpawnEntityLiving(handle);

            // The spawn packet goes out before the reflective lookup below, so a failure there
            // leaves the client showing a stand that no cache records.
            Util.sendPacket(to, spawnArmorStand);

            try {
                LivingEntity armorStand = (LivingEntity) handle.getClass().getMethod("getBukkitEntity").invoke(handle);

                CacheManager.addEntry(to, entity, armorStand);

                LineCacheManager.addEntry(to, entity, armorStand);

                // Only the constructor runs here; the reference is not kept, so any registration
                // happens inside PacketUpdateTask.
                PacketUpdateTask task = new PacketUpdateTask(to, armorStand, entity);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    public void deleteNameTag(Player to, Entity entity) {
        // Without a cached stand this viewer has no tag, so the method returns without touching
        // the line cache.
        LivingEntity asEntity = CacheManager.getArmorStand(to, entity);
        if (asEntity == null) return;
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(asEntity.getEntityId());
        Util.sendPacket(to, destroyPacket);

        // Remove line entities.
        Objects.requireNonNull(LineCacheManager.getLines(entity, to)).forEach(line -> {
            PacketPlayOutEntityDestroy destroyLine = new PacketPlayOutEntityDestroy(line.getEntityId());
            Util.sendPacket(to, destroyLine);
        });

        //Remove from cache
        CacheManager.removeArmorStandFromCache(entity, to);

        //Remove from line cache
        LineCacheManager.removeEntityFromCache(entity, to);
    }

    @Override
    public void setNameTag(Collection<? extends Player> to, Entity entity, String text) {
        // Each player is handled on its own, so one viewer with a cached stand is renamed while
        // another gets a new stand.
        to.forEach(player -> setNameTag(player, entity, text));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> from, Entity entity) {
        from.forEach(player -> deleteNameTag(player, entity));
    }

    @Override
    public void addLine(Player to, Entity entity, String text) {
        List<LivingEntity> previousLines = LineCacheManager.getLines(entity, to);
        if (previousLines == null) {
            setNameTag(to, entity, text);
            return;
        }
        text = ChatColor.translateAlternateColorCodes('&', text);
        int size = previousLines.size();
        // The new stand is built at the last line's location and Y; its final place comes from the
        // offset handed to PacketUpdateTask.
        Location previousLine = previousLines.get(size - 1).getLocation();
        // The offset grows with the current line count: with two lines (indexes 0 and 1) the new
        // line is index 2 and gets 2 * GAP_BETWEEN_LINES.
        double locationModifier = size * Util.GAP_BETWEEN_LINES;
        EntityArmorStand handle = (EntityArmorStand) getEntityArmorStand(text, previousLine, previousLine.getY());
        PacketPlayOutSpawnEntityLiving spawnArmorStand = new PacketPlayOutSpawnEntityLiving(handle);
        try {
            // The Bukkit entity is fetched before the spawn packet is sent, so if reflection fails
            // nothing is shown and nothing is cached.
            LivingEntity line = (LivingEntity) handle.getClass().getMethod("getBukkitEntity").invoke(handle);
            Util.sendPacket(to, spawnArmorStand);
            LineCacheManager.addEntry(to, entity, line);
            PacketUpdateTask task = new PacketUpdateTask(to, line, entity, locationModifier);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void addLine(Collection<? extends Player> to, Entity entity, String text) {
        to.forEach(player -> addLine(player, entity, text));
    }

    @Override
    public void removeLine(Player from, Entity entity, int atIndex) {
        // Index 0 is the tag stand itself, so it can only be removed through deleteNameTag.
        if (atIndex == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method by.thmihnea.nms.v1_16_R2.NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }

        // Throws NullPointerException when the viewer has no lines and IndexOutOfBoundsException
        // when atIndex is past the end or negative.
        LivingEntity remove = Objects.requireNonNull(LineCacheManager.getLines(entity, from)).get(atIndex);

        PacketPlayOutEntityDestroy removeLine = new PacketPlayOutEntityDestroy(remove.getEntityId());

        Util.sendPacket(from, removeLine);

        LineCacheManager.removeLine(from, entity, atIndex);

        // Despite its name this holds an absolute Y: the entity's Y plus the hitbox offset, the
        // same base setNameTag uses.
        double locationModifier = entity.getLocation().getY() + EntityHitbox.getFromEntity(entity).getLocationModifier().getY();

        // An AtomicInteger serves as a counter because the lambda below can only capture
        // effectively final locals.
        AtomicInteger index = new AtomicInteger(0);

        LineCacheManager.getLines(entity, from).forEach(line -> {
            // If a line has no registered task this returns whatever the manager gives for a
            // missing entry, and task.clear() would then throw for a null.
            PacketUpdateTask task = PacketUpdateTaskManager.getFromEntityLiving(line);

            PacketUpdateTaskManager.removeEntry(line);

            task.clear();

            Location location = line.getLocation();
            EntityLiving cline = (EntityLiving) ((CraftEntity) line).getHandle();

            cline.b(location.getX(), locationModifier, location.getZ(), location.getYaw(), location.getPitch());

            try {
                // Teleport failures are printed, but the new task is still created for that line.
                PacketPlayOutEntityTeleport teleport = (PacketPlayOutEntityTeleport) PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(cline);

                Util.sendPacket(from, teleport);
            } catch (Exception e) {
                e.printStackTrace();
            }

            PacketUpdateTask newTaskInstance = new PacketUpdateTask(from, line, entity, index.get() * Util.GAP_BETWEEN_LINES);

            index.set(index.get() + 1);
        });
    }

    @Override
    public void removeLine(Collection<? extends Player> from, Entity entity, int atIndex) {
        // Each viewer's lists are separate, so atIndex is resolved per player and may point at
        // different lines.
        from.forEach(player -> removeLine(player, entity, atIndex));
    }

    @Override
    public void startPipelineMonitoring(Player entity) {
        PacketReader.startPipelineMonitoring(entity);
    }

    @Override
    public void abortPipelineMonitoring(Player entity) {
        PacketReader.abortPipelineMonitoring(entity);
    }

    @Override
    public void sendPacket(Player to, Object packet) {
        Util.sendPacket(to, packet);
    }

    @Override
    public Object getDestroyPacket(LivingEntity entity) {
        EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();

        try {
            // The int from the reflected ae method is the only argument of the destroy packet; any
            // reflection failure yields null with no trace.
            return new PacketPlayOutEntityDestroy((int) Class.forName("net.minecraft.world.entity.Entity").getMethod("ae").invoke(handle));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object getSpawnPacket(LivingEntity entity) {
        EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();

        try {
            // A plain spawn-entity packet built from the handle; failures print a stack trace and
            // return null.
            return PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(handle);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getTeleportPacket(LivingEntity entity) {
        EntityLiving handle = (EntityLiving) ((CraftEntity) entity).getHandle();

        try {
            // Captures the handle's position at build time, so callers move the handle first and
            // then build this packet.
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(handle);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getTeleportPacket(Object entityObject) {
        try {
            // Accepts any object; a value that is not a server entity makes newInstance throw,
            // which is printed and returns null.
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entityObject);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, double y, boolean marker) {
        // markerStand defaults to false here.
        return getEntityArmorStand(name, location, y, marker, false);
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, double y, boolean marker, boolean markerStand) {
        // The stand is built only in memory; it is positioned through a with the given Y instead
        // of the location's Y, so callers can lift it.
        EntityArmorStand as = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), y, location.getZ());
        as.a(location.getX(), y, location.getZ(), location.getYaw(), location.getPitch());
        as.j(marker);
        as.r(true);

        // A name given as empty in any case skips naming; otherwise n(true) and the colorized name
        // are applied by reflection, and a failure leaves the stand unnamed without any message.
        if (!name.equalsIgnoreCase(""))
            try {
                as.getClass().getMethod("n", boolean.class).invoke(as, true);
                as.getClass().getMethod("a", IChatBaseComponent.class).invoke(as, CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (Exception e) {
                // ignored
            }
        as.d(true);

        as.t(true);
        as.s(false);
        as.a(markerStand);
        return as;
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, double y) {
        // The three-argument form always passes marker as true.
        return getEntityArmorStand(name, location, y, true);
    }

    @Override
    public void setInvisible(Object armorStand, boolean invisible) {
        EntityArmorStand stand = (EntityArmorStand) armorStand;
        stand.j(invisible);
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, boolean marker) {
        // Unlike the overload above, this form takes Y from the location and passes !marker to j
        // where that one passes marker.
        EntityArmorStand as = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ());
        try {
            // Reflective seven-argument a call with 0 and true as its last two arguments; a
            // failure is printed and construction continues.
            as.getClass().getMethod("a", double.class, double.class, double.class, float.class, float.class, int.class, boolean.class).invoke(as, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(), 0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        as.j(!marker);
        as.a(marker);
        if (!name.equalsIgnoreCase(""))
            try {
                as.getClass().getMethod("n", boolean.class).invoke(as, true);
                as.getClass().getMethod("a", IChatBaseComponent.class).invoke(as, CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (Exception e) {
                // ignored
            }
        as.d(true);

        as.t(true);
        as.r(true);
        as.s(true);
        return as;
    }

    @Override
    public LivingEntity getLivingEntity(Object entityObject) {
        try {
            // The cast to the server Entity type throws for other objects, which is caught,
            // printed and turned into null.
            return (LivingEntity) ((net.minecraft.world.entity.Entity) entityObject).getClass().getMethod("getBukkitEntity").invoke(entityObject);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentHand(Object armorStand, ItemStack item) {
        try {
            // One slot-item pair for EnumItemSlot.a; asNMSCopy copies the item, so later changes
            // to the Bukkit stack do not affect the packet.
            return new PacketPlayOutEntityEquipment((int) Class.forName("net.minecraft.world.entity.Entity").getMethod("ae").invoke(armorStand), Arrays.asList(new Pair(EnumItemSlot.a, CraftItemStack.asNMSCopy(item))));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setRightArmPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) armorStand;
        // Each pose setter wraps the three floats in a Vector3f and hands it to a different
        // one-letter setter of the stand.
        as.d(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftArmPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) armorStand;
        as.c(new Vector3f(x, y, z));
    }

    @Override
    public void setRightLegPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) armorStand;
        as.f(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftLegPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) armorStand;
        as.e(new Vector3f(x, y, z));
    }

    @Override
    public void setBodyPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) armorStand;
        as.b(new Vector3f(x, y, z));
    }

    @Override
    public void setHeadPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) armorStand;
        as.a(new Vector3f(x, y, z));
    }

    @Override
    public Object getPacketEntityMetadata(Object entityObject) {
        try {
            // The entity id comes from ae and the data watcher from ai, with false as the third
            // argument; getItemMetaDataPacket passes true there instead.
            return Class.forName("net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata").getConstructor(int.class, DataWatcher.class, boolean.class).newInstance((int) Class.forName("net.minecraft.world.entity.Entity").getMethod("ae").invoke(entityObject), Class.forName("net.minecraft.world.entity.Entity").getMethod("ai").invoke(entityObject), false);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void setCustomName(Object object, String name) {
        try {
            // Sets the name with a reflective a call and never checks that the object accepts it;
            // any failure is ignored.
            object.getClass().getMethod("a", IChatBaseComponent.class).invoke(object, CraftChatMessage.fromStringOrNull(Common.colorize(name)));
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object armorStand, ItemStack item) {
        try {
            // Same as the hand packet but for slot EnumItemSlot.f; the three methods below differ
            // only in using e, d and c.
            return new PacketPlayOutEntityEquipment((int) Class.forName("net.minecraft.world.entity.Entity").getMethod("ae").invoke(armorStand), Arrays.asList(new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object armorStand, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment((int) Class.forName("net.minecraft.world.entity.Entity").getMethod("ae").invoke(armorStand), Arrays.asList(new Pair(EnumItemSlot.e, CraftItemStack.asNMSCopy(item))));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object armorStand, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment((int) Class.forName("net.minecraft.world.entity.Entity").getMethod("ae").invoke(armorStand), Arrays.asList(new Pair(EnumItemSlot.d, CraftItemStack.asNMSCopy(item))));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object armorStand, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment((int) Class.forName("net.minecraft.world.entity.Entity").getMethod("ae").invoke(armorStand), Arrays.asList(new Pair(EnumItemSlot.c, CraftItemStack.asNMSCopy(item))));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object getLightningPacket(Location location) {
        // The bolt's type is looked up through the key of the Bukkit LIGHTNING type.
        EntityLightning ler = new EntityLightning((EntityTypes<? extends EntityLightning>) EntityTypes.a(EntityType.valueOf("LIGHTNING").getKey().getKey()).get(), ((CraftWorld) location.getWorld()).getHandle());
        //([ID], [UUID], [x], [y], [z], [pitch], [yaw], [type], [data], [velocity])

        try {
            // getDeclaredField throws when the field is absent, so a missing isSilent field also
            // ends the method with null.
            Field field = EntityLightning.class.getDeclaredField("isSilent");
            if (field != null) {
                field.setAccessible(true);
                field.set(ler, MonthlyCrate.lightningSilent);
            }
            Constructor<PacketPlayOutSpawnEntity> constructor = PacketPlayOutSpawnEntity.class.getDeclaredConstructor(int.class, UUID.class, double.class, double.class, double.class, float.class, float.class, EntityTypes.class, int.class, Vec3D.class);
            constructor.setAccessible(true);
            // The private ten-argument constructor is used so coordinates come from the location,
            // pitch and yaw are 0, and velocity is zero; id and UUID come from reflected ae and
            // cm.
            return constructor.newInstance(ler.getClass().getMethod("ae").invoke(ler), ler.getClass().getMethod("cm").invoke(ler), location.getX(), location.getY(), location.getZ(), 0.0f, 0.0f, EntityTypes.a("lightning_bolt").get(), 0, new Vec3D(0, 0, 0));
        } catch (Exception e) {
            // ignored
        }
        return null;
    }

    @Override
    public Object getEntityGiant(Location location) {
        // Built like the bolt: its type is looked up from the GIANT key, and the giant is placed
        // at the location and flagged but never added to the world.
        EntityGiantZombie giantZombie = new EntityGiantZombie((EntityTypes<? extends EntityGiantZombie>) EntityTypes.a(EntityType.GIANT.getKey().getKey()).get(), ((CraftWorld) location.getWorld()).getHandle());
        giantZombie.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        giantZombie.j(true);
        giantZombie.m(true);
        giantZombie.s(true);
        giantZombie.e(true);
        giantZombie.d(true);
        giantZombie.u(false);
        giantZombie.t(false);
        return giantZombie;
    }

    @Override
    public String getGiantUniqueID(Object giantZombieObject) {
        try {
            // Any reflection failure or non-String result gives an empty string instead of an
            // exception.
            return (String) ((EntityGiantZombie) giantZombieObject).getClass().getMethod("cn").invoke(giantZombieObject);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void setCustomNameVisible(Object object, boolean visible) {
        try {
            ((EntityArmorStand) object).getClass().getMethod("n", boolean.class).invoke(object, visible);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any material other than CHEST yields an ender chest tile entity; reflection failures return
     * null.
     */
    public Object getBlockTileEntity(Material material, Location location) {
        Object blockEntityState = null;
        if (material == Material.CHEST) {
            try {
                // Coordinates are floored by getBlockX, so negative
                // coordinates such as -0.5 become block -1 instead of 0.
                blockEntityState = new TileEntityChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) ((Object) Blocks.bX).getClass().getMethod("n").invoke(Blocks.bX));
            } catch (Exception ignored) {
            }
        } else {
            try {
                blockEntityState = new TileEntityEnderChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) ((Object) Blocks.ex).getClass().getMethod("n").invoke(Blocks.ex));
            } catch (Exception ignored) {
            }
        }
        return blockEntityState;
    }

    public Object getEnderChestPacket(Location location) {
        try {
            // A block-change packet for this block position with the block data from n; nothing
            // changes on the server.
            IBlockData blockData = (IBlockData) ((Object) Blocks.ex).getClass().getMethod("n").invoke(Blocks.ex);
            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), blockData);
        } catch (Exception ignored) {
        }
        return null;
    }

    public Object getChestPacket(Location location) {
        try {
            IBlockData blockData = (IBlockData) ((Object) Blocks.bX).getClass().getMethod("n").invoke(Blocks.bX);
            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), blockData);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public Object getOpenEnderChestPacket(Location location) {
        // Defaults to the open state; the chest form below works the same way.
        return getOpenEnderChestPacket(location, true);
    }

    @Override
    public Object getOpenEnderChestPacket(Location location, boolean open) {
        try {
            Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, ((Object) Blocks.ex).getClass().getMethod("k").invoke(Blocks.ex));
            // The block comes from static a applied to the k result of the ender chest block; the
            // last value is 1 when open and 0 when closed.
            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getOpenChestPacket(Location location) {
        return getOpenChestPacket(location, true);
    }

    @Override
    public Object getOpenChestPacket(Location location, boolean open) {
        try {
            Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, ((Object) Blocks.bX).getClass().getMethod("k").invoke(Blocks.bX));
            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void teleport(Location location, Object entity) {
        // Any object that is not an armor stand is cast to a giant, so other types throw
        // ClassCastException; only the server object moves and no packet is sent.
        if (entity instanceof EntityArmorStand) {
            EntityArmorStand as = (EntityArmorStand) entity;
            as.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        } else {
            EntityGiantZombie giantZombie = (EntityGiantZombie) entity;
            giantZombie.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        }
    }

    @Override
    public void sendPlayerHeadTexturePacket(Player to, Location blockLoc) {
        try {
            CraftWorld world = (CraftWorld) blockLoc.getWorld();

            // On a cache hit the real block is resent first and then the packet from the skull's f
            // method, so the client has the block before its data.
            if (tileEntityStorage.containsKey(blockLoc.toString())) {
                TileEntitySkull tileEntitySkull = (TileEntitySkull) tileEntityStorage.get(blockLoc.toString());
                to.sendBlockChange(blockLoc, blockLoc.getBlock().getBlockData());
                sendPacket(to, tileEntitySkull.getClass().getMethod("f").invoke(tileEntitySkull));
            } else {
                // The first request for a block is deferred to the next server tick through
                // runTask, so nothing reaches the viewer during this call.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        TileEntity tileEntity = world.getHandle().c_(new BlockPosition(blockLoc.getBlockX(), blockLoc.getBlockY(), blockLoc.getBlockZ()));
                        // The tile entity is cached before the cast, so a non-skull block is
                        // stored too; later calls then fail on the cast and print the error.
                        tileEntityStorage.put(blockLoc.toString(), tileEntity);
                        TileEntitySkull tileEntitySkull = (TileEntitySkull) tileEntity;
                        to.sendBlockChange(blockLoc, blockLoc.getBlock().getBlockData());
                        try {
                            sendPacket(to, tileEntitySkull.getClass().getMethod("f").invoke(tileEntitySkull));
                        } catch (Exception e) {
                            // Exceptions inside the task are rethrown unchecked, because the outer
                            // try has already returned by the time it runs.
                            throw new RuntimeException(e);
                        }
                    }
                }.runTask(MonthlyCrate.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getEntityItem(Location location, ItemStack itemStack, boolean hasGravity, boolean customNameVisible) {
        EntityItem entityItem = new EntityItem(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ(), CraftItemStack.asNMSCopy(itemStack));
        // a gets Integer.MAX_VALUE; m and c are set to true before the name is handled.
        entityItem.a(Integer.MAX_VALUE);
        entityItem.m(true);
        entityItem.c(true);

        try {
            // Name visibility is set even when false, so the item's earlier state is always
            // overwritten.
            entityItem.getClass().getMethod("n", boolean.class).invoke(entityItem, customNameVisible);
        } catch (Exception e) {
                e.printStackTrace();
        }

        // The name is set only when it should show and the item has a display name; otherwise the
        // item keeps its default name.
        if (customNameVisible) {
            if (itemStack.hasItemMeta() && itemStack.getItemMeta().hasDisplayName()) {
                try {
                    entityItem.getClass().getMethod("a", IChatBaseComponent.class).invoke(entityItem, CraftChatMessage.fromStringOrNull(Common.colorize(itemStack.getItemMeta().getDisplayName())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // e(true) is called only when gravity is requested; false leaves the item's default
        // unchanged.
        if (hasGravity) {
            entityItem.e(true);
        }

        return entityItem;
    }

    @Override
    public Object getItemSpawnPacket(Object entityItem) {
        try {
            // Objects that are not EntityItem throw ClassCastException here, which is printed and
            // returns null.
            return PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance((EntityItem) entityItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getItemDestroyPacket(Object entityItem) {
        try {
            return new PacketPlayOutEntityDestroy((int) Class.forName("net.minecraft.world.entity.Entity").getMethod("ae").invoke(entityItem));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object getItemVelocityPacket(Object entityItem) {
        try {
            // A random upward push: X and Z fall in [-0.12, 0.12) and Y in [0.17, 0.37), for
            // example (0.05, 0.25, -0.10).
            return new PacketPlayOutEntityVelocity((int) Class.forName("net.minecraft.world.entity.Entity").getMethod("ae").invoke(entityItem), new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12), ThreadLocalRandom.current().nextDouble(0.17, 0.37), ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object getItemMetaDataPacket(Object entityItem) {
        EntityItem item = (EntityItem) entityItem;
        try {
            // Same layout as getPacketEntityMetadata, but with true as the third argument.
            return Class.forName("net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata").getConstructor(int.class, DataWatcher.class, boolean.class).newInstance(((int) item.getClass().getMethod("ae").invoke(item)), ((DataWatcher) item.getClass().getMethod("ai").invoke(item)), true);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void changeItemTypePacket(Object entityItem, ItemStack itemStack) {
        EntityItem entityItem1 = (EntityItem) entityItem;
        // Changes only the server object and sends no packet; clients see the new item after a
        // metadata packet is sent.
        entityItem1.a(CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    public void teleportItem(Location location, Object entityItem) {
        EntityItem entityItem1 = (EntityItem) entityItem;
        // Moves only the server object; a teleport packet must be built and sent separately.
        entityItem1.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public void setShowHands(Object entityObject, boolean hands) {
        EntityArmorStand stand = (EntityArmorStand) entityObject;
        // Passes the flag straight to r, which is also called with true when stands are built.
        stand.r(hands);
    }
}

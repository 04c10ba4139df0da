/*
 * Builds client-only entities and block packets on the server's internal classes and sends them to
 * single players. These are armor-stand holograms, giant zombies, dropped items, lightning, and
 * chest or head block updates. A name tag starts in setNameTag, which spawns one armor stand per
 * player and entity and records it in CacheManager and LineCacheManager. addLine and removeLine
 * then grow or reshape that per-player line list, and a PacketUpdateTask keeps each line following
 * its entity at a vertical offset. Many members reach internals by method or field name through
 * reflection and return null, 0 or an empty string when that fails, so callers must check results.
 * The only instance state is a location-keyed tile entity cache used for head textures.
 */
package me.PM2.HologramPackets.v1_19_R2;

import com.mojang.datafixers.util.Pair;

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
import me.PM2.HologramPackets.v1_19_R2.connection.PacketReader;

import net.minecraft.core.BlockPosition;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.game.PacketPlayOutBlockAction;
import net.minecraft.network.protocol.game.PacketPlayOutBlockChange;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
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
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Unchecked and raw-type warnings come from the raw EntityTypes casts in the lightning and giant
 * factories and from the reflective calls whose results are cast.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class NMSHandler<T> implements INMSHandler {

    // Maps Location.toString() to the tile entity found at that spot, filled lazily by
    // sendPlayerHeadTexturePacket. Because the key is the string form, two locations share an
    // entry only if world, coordinates, pitch and yaw all print identically.
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    @Override
    public void setNameTag(Player player, Entity entity, String name) {
        // Ampersand codes are translated before either branch, so "&aHi" reaches both the rename
        // path and the spawn path with section-sign colour codes.
        name = ChatColor.translateAlternateColorCodes('&', name);
        // A cached stand for this player and entity means the tag is already on screen, so only
        // its text is changed instead of spawning a second stand.
        if (CacheManager.getArmorStand(player, entity) != null) {
            Util.rename(player, entity, name);
            return;
        }
        final Location location = entity.getLocation();
        final EntityHitbox hitbox = EntityHitbox.getFromEntity(entity);
        // The first line sits at the entity's Y plus its hitbox's Y modifier. For example, an
        // entity at y=64 with a modifier of 2.0 gets a stand at y=66, built with marker=true
        // through the three-argument overload.
        final EntityArmorStand armorStand = (EntityArmorStand) getEntityArmorStand(name, location, location.getY() + hitbox.getLocationModifier().getY());
        // The stand is never added to its world; only this spawn packet, sent to this one player,
        // makes it visible.
        final PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(armorStand);
        Util.sendPacket(player, packet);
        LivingEntity livingEntityArmorStand = (LivingEntity) armorStand.getBukkitEntity();
        // Both caches get the same stand. CacheManager tracks the tag itself, while
        // LineCacheManager's list holds it as the line that removeLine refuses to delete at index
        // 0.
        CacheManager.addEntry(player, entity, livingEntityArmorStand);
        LineCacheManager.addEntry(player, entity, livingEntityArmorStand);
        // The task is not kept here; removeLine later looks tasks up per stand through
        // PacketUpdateTaskManager.
        new PacketUpdateTask(player, livingEntityArmorStand, entity);
    }

    @Override
    public void deleteNameTag(Player player, Entity entity) {
        // No cached stand means this player has no tag for the entity, so the call does nothing.
        LivingEntity livingEntityArmorStand = CacheManager.getArmorStand(player, entity);
        if (livingEntityArmorStand == null)
            return;
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntityArmorStand.getEntityId()));
        // requireNonNull throws NullPointerException if the stand cache has an entry but the line
        // cache has no list for this pair. Every listed line, including the first stand again,
        // gets its own destroy packet.
        Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(line -> Util.sendPacket(player,
                new PacketPlayOutEntityDestroy(line.getEntityId())));
        // Cache entries are dropped only after the destroy packets have been built from them.
        CacheManager.removeArmorStandFromCache(entity, player);
        // Like the stand cache, the line cache is cleared per player, so only this player's lines
        // are dropped.
        LineCacheManager.removeEntityFromCache(entity, player);
    }

    // Each player gets an independent stand and cache entries; an empty collection does nothing.
    @Override
    public void setNameTag(Collection<? extends Player> players, Entity entity, String name) {
        players.forEach(player -> setNameTag(player, entity, name));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> players, Entity entity) {
        players.forEach(player -> deleteNameTag(player, entity));
    }

    @Override
    public void addLine(Player player, Entity entity, String name) {
        // With no line list yet, the text becomes the tag itself through setNameTag, so the first
        // addLine behaves like setNameTag.
        final List<LivingEntity> entityFromCache = LineCacheManager.getLines(entity, player);
        if (entityFromCache == null) {
            setNameTag(player, entity, name);
            return;
        }
        name = ChatColor.translateAlternateColorCodes('&', name);
        final int size = entityFromCache.size();
        /*
        Get the last line in the hologram and based on that
        set the location.
         */
        final Location lastLocation = entityFromCache.get(size - 1).getLocation();
        // The offset grows with the current line count. With 2 existing lines and a gap g, the new
        // line's task gets 2g, so lines are spaced 0, g, 2g. The spawn itself uses the last line's
        // Y; the task's offset is what separates it.
        final double modifier = size * (Util.GAP_BETWEEN_LINES);
        // Uses the marker=true overload, like the first line.
        final EntityArmorStand armorStand = (EntityArmorStand) getEntityArmorStand(name, lastLocation, lastLocation.getY());
        final PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(armorStand);
        final LivingEntity livingEntityArmorStand = (LivingEntity) armorStand.getBukkitEntity();
        Util.sendPacket(player, packet);
        // Only the line list receives this stand, not CacheManager, so deleteNameTag reaches it
        // through the list.
        LineCacheManager.addEntry(player, entity, livingEntityArmorStand);
        new PacketUpdateTask(player, livingEntityArmorStand, entity, modifier);
    }

    @Override
    public void addLine(Collection<? extends Player> players, Entity entity, String name) {
        players.forEach(player -> addLine(player, entity, name));
    }

    /*
    Remove a specific hologram line based on its index in the hologram.
    Based on the target line index the locations of the others will be updated.
     */
    @Override
    public void removeLine(Player player, Entity entity, int yLevel) {
        // Index 0 is the tag's own stand. The call logs a severe message and returns without
        // throwing or changing anything.
        if (yLevel == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method by.thmihnea.nms.v1_16_R2.NMSHandler#deleteNameTag" +
                    " to fully get rid of the NameTag!");
            return;
        }
        // get throws IndexOutOfBoundsException for a negative index or one at or beyond the list
        // size, and requireNonNull throws when this pair has no lines.
        final LivingEntity targetArmorStand = Objects.requireNonNull(LineCacheManager.getLines(entity, player)).get(yLevel);
        // The stand must be read from the list before removeLine drops it, since the destroy
        // packet needs its id.
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(targetArmorStand.getEntityId()));
        /*
        Remove the entry of the line of index yLevel.
         */
        LineCacheManager.removeLine(player, entity, yLevel);
        // The base height is recomputed from the entity's current position and hitbox, and every
        // remaining line is first moved to this same Y.
        final double location = entity.getLocation().getY() + EntityHitbox.getFromEntity(entity).getLocationModifier().getY();
        // An AtomicInteger is used because the lambda cannot reassign a local int. It counts the
        // remaining lines in list order.
        final AtomicInteger rebuild = new AtomicInteger(0);
        LineCacheManager.getLines(entity, player).forEach(armorStand -> {
            // The old task is unregistered and cleared before a replacement is made, so only the
            // new task below tracks this stand. A stand with no registered task makes clear()
            // throw NullPointerException.
            final PacketUpdateTask updateTask = PacketUpdateTaskManager.getFromEntityLiving(armorStand);
            PacketUpdateTaskManager.removeEntry(armorStand);
            updateTask.clear();
            final Location previous = armorStand.getLocation();
            final EntityLiving nms = (EntityLiving) ((CraftEntity) armorStand).getHandle();
            nms.b(previous.getX(), location, previous.getZ(), previous.getYaw(), previous.getPitch());
            try {
                // The teleport packet is built reflectively from the handle's updated state and
                // sent to this player only. A failure is printed, and the loop continues with the
                // next line.
                final PacketPlayOutEntityTeleport packet = PacketPlayOutEntityTeleport.class
                        .getConstructor(net.minecraft.world.entity.Entity.class).newInstance(nms);
                Util.sendPacket(player, packet);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            new PacketUpdateTask(player, armorStand, entity, rebuild.get() * Util.GAP_BETWEEN_LINES);
            rebuild.set(rebuild.get() + 1);
        });
    }

    @Override
    public void removeLine(Collection<? extends Player> players, Entity entity, int yLevel) {
        players.forEach(player -> removeLine(player, entity, yLevel));
    }

    @Override
    public void startPipelineMonitoring(Player player) {
        // Pipeline monitoring is delegated per player to PacketReader in the same version package.
        PacketReader.startPipelineMonitoring(player);
    }

    @Override
    public void abortPipelineMonitoring(Player player) {
        PacketReader.abortPipelineMonitoring(player);
    }

    @Override
    public void sendPacket(Player player, Object packetObject) {
        Util.sendPacket(player, packetObject);
    }

    // The id comes from getEntityID's private field read. If that read fails, the packet targets
    // id 0 instead of returning null; only a failed cast yields null.
    @Override
    public Object getDestroyPacket(LivingEntity livingEntityArmorStand) {
        try {
            final EntityLiving nms = (EntityLiving) ((CraftEntity) livingEntityArmorStand).getHandle();
            return new PacketPlayOutEntityDestroy(getEntityID(nms));
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public Object getSpawnPacket(LivingEntity livingEntityArmorStand) {
        // The cast happens outside the try, so a non-CraftEntity argument throws
        // ClassCastException to the caller. Only a reflective failure returns null.
        final EntityLiving nms = (EntityLiving) ((CraftEntity) livingEntityArmorStand).getHandle();
        try {
            return PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(nms);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getTeleportPacket(LivingEntity livingEntity) {
        // Same split as getSpawnPacket: cast errors propagate, while constructor lookup or
        // invocation errors print a trace and return null.
        final EntityLiving nms = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        try {
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(nms);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getTeleportPacket(Object nmsEntity) {
        try {
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(nmsEntity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, double y, boolean marker) {
        // Defaults the hitbox flag to false.
        return getEntityArmorStand(name, location, y, marker, false);
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, double y, boolean marker, boolean hitbox) {
        // The stand is built against the location's world but never added to it; it exists only as
        // a handle whose packets callers send. The given y replaces the location's own Y.
        EntityArmorStand bukkitArmorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(),
                location.getX(), y, location.getZ());
        bukkitArmorStand.a(location.getX(), y, location.getZ(), location.getYaw(), location.getPitch());
        bukkitArmorStand.j(marker);
        bukkitArmorStand.a(true);
        // An empty name skips naming entirely. Failures of the reflective "n" or "b" calls are
        // swallowed, leaving the stand unnamed.
        if (!name.equalsIgnoreCase(""))
            try {
                bukkitArmorStand.getClass().getMethod("n", boolean.class).invoke(bukkitArmorStand, true);
                bukkitArmorStand.getClass().getMethod("b", IChatBaseComponent.class)
                        .invoke(bukkitArmorStand, CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (Exception ignored) {
            }
        bukkitArmorStand.d(true);
        bukkitArmorStand.t(true);
        bukkitArmorStand.r(true);
        bukkitArmorStand.s(false);
        // The hitbox argument is passed to the same one-argument a(boolean) that received true a
        // few lines above, so this later call decides its final value.
        bukkitArmorStand.a(hitbox);
        return bukkitArmorStand;
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, double y) {
        // Defaults marker to true and, through the four-argument overload, hitbox to false.
        return getEntityArmorStand(name, location, y, true);
    }

    @Override
    public void setInvisible(Object nmsEntity, boolean b) {
        ((EntityArmorStand) nmsEntity).j(b);
    }

    // Differs from the y-taking overloads: position is set through a reflective seven-argument "a"
    // with 0 and true appended. A single invisible flag drives both j (inverted) and a, and s
    // receives true instead of false.
    @Override
    public Object getEntityArmorStand(String name, Location location, boolean invisible) {
        EntityArmorStand bukkitArmorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(),
                location.getX(), location.getY(), location.getZ());
        try {
            bukkitArmorStand.getClass().getMethod("a", double.class, double.class, double.class, float.class, float.class,
                    int.class, boolean.class).invoke(bukkitArmorStand, location.getX(), location.getY(), location.getZ(), location.getYaw(),
                    location.getPitch(), 0, true);
        } catch (Exception exception) {
            // A failed position call is printed but not fatal; the stand keeps the coordinates it
            // was constructed with.
            exception.printStackTrace();
        }
        bukkitArmorStand.j(!invisible);
        bukkitArmorStand.a(invisible);
        if (!name.equalsIgnoreCase(""))
            try {
                bukkitArmorStand.getClass().getMethod("n", boolean.class).invoke(bukkitArmorStand, true);
                bukkitArmorStand.getClass().getMethod("b", IChatBaseComponent.class)
                        .invoke(bukkitArmorStand, CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (Exception ignored) {
            }
        bukkitArmorStand.d(true);
        bukkitArmorStand.t(true);
        bukkitArmorStand.r(true);
        bukkitArmorStand.s(true);
        return bukkitArmorStand;
    }

    @Override
    public LivingEntity getLivingEntity(Object object) {
        try {
            // The cast to LivingEntity sits inside the try, so a non-living entity prints a trace
            // and returns null instead of throwing.
            return (LivingEntity) ((net.minecraft.world.entity.Entity) object).getClass().getMethod("getBukkitEntity").invoke(object);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentHand(Object nmsArmorStandObject, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment((Integer) ((net.minecraft.world.entity.Entity) nmsArmorStandObject).getClass().getMethod("ah").
                    invoke(nmsArmorStandObject), Arrays.asList(new Pair<>(EnumItemSlot.a, CraftItemStack.asNMSCopy(item))));
        } catch (Exception exception) {
            return null;
        }
    }

    // Each pose setter wraps the three floats in a Vector3f and passes it to a different
    // one-letter setter on the stand. Only the handle changes; callers send the metadata packet
    // separately.
    @Override
    public void setRightArmPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).d(new net.minecraft.core.Vector3f(x, y, z));
    }

    @Override
    public void setLeftArmPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).c(new net.minecraft.core.Vector3f(x, y, z));
    }

    @Override
    public void setRightLegPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).f(new net.minecraft.core.Vector3f(x, y, z));
    }

    @Override
    public void setLeftLegPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).e(new net.minecraft.core.Vector3f(x, y, z));
    }

    @Override
    public void setBodyPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).b(new net.minecraft.core.Vector3f(x, y, z));
    }

    @Override
    public void setHeadPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).a(new net.minecraft.core.Vector3f(x, y, z));
    }

    @Override
    public Object getPacketEntityMetadata(Object nmsArmorStandObject) {
        net.minecraft.world.entity.Entity nms = (net.minecraft.world.entity.Entity) nmsArmorStandObject;
        try {
            return Arrays.stream(PacketPlayOutEntityMetadata.class.getDeclaredConstructors()).
                    filter(constructor -> constructor.getParameterCount() == 2).findFirst().get().newInstance(nms.getClass().getMethod("ah").invoke(nms),
                            nms.getClass().getMethod("al").invoke(nms).getClass().getMethod("c").invoke(nms.getClass().getMethod("al").invoke(nms)));
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public void setCustomName(Object nmsArmorStandObject, String name) {
        try {
            ((EntityArmorStand) nmsArmorStandObject).getClass().getMethod("b", IChatBaseComponent.class).invoke(nmsArmorStandObject, CraftChatMessage.fromStringOrNull(Common.colorize(name)));
        } catch (Exception ignored) {
        }
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object nmsArmorStandObject, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment((Integer) ((EntityArmorStand) nmsArmorStandObject).getClass().getMethod("ah").
                    invoke(nmsArmorStandObject), Arrays.asList(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object nmsArmorStandObject, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment((Integer) ((EntityArmorStand) nmsArmorStandObject).getClass().getMethod("ah").
                    invoke(nmsArmorStandObject), Arrays.asList(new Pair<>(EnumItemSlot.e, CraftItemStack.asNMSCopy(item))));
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object nmsArmorStandObject, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment((Integer) ((EntityArmorStand) nmsArmorStandObject).getClass().getMethod("ah").
                    invoke(nmsArmorStandObject), Arrays.asList(new Pair<>(EnumItemSlot.d, CraftItemStack.asNMSCopy(item))));
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object nmsArmorStandObject, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment((Integer) ((EntityArmorStand) nmsArmorStandObject).getClass().getMethod("ah").
                    invoke(nmsArmorStandObject), Arrays.asList(new Pair<>(EnumItemSlot.c, CraftItemStack.asNMSCopy(item))));
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public Object getLightningPacket(Location location) {
        // valueOf throws IllegalArgumentException if the constant is missing. That, like any other
        // failure in this method, returns null with no trace.
        try {
            final EntityLightning entityLightning = new EntityLightning((EntityTypes) EntityTypes.a(EntityType.valueOf("LIGHTNING").getKey().
                    getKey()).get(), ((CraftWorld) location.getWorld()).getHandle());
            // getDeclaredField throws instead of returning null when the field is absent, so a
            // missing isSilent field ends in the catch and null. When present, it takes
            // MonthlyCrate.lightningSilent.
            final Field field = EntityLightning.class.getDeclaredField("isSilent");
            if (field != null) {
                field.setAccessible(true);
                field.set(entityLightning, MonthlyCrate.lightningSilent);
            }
            // The UUID comes from "ct" if the class declares a method of that name, ignoring case,
            // and otherwise from "cs". Coordinates are truncated toward zero by the int casts, so
            // x = -3.7 becomes -3, unlike the floored block positions elsewhere.
            return new PacketPlayOutSpawnEntity((Integer) entityLightning.getClass().getMethod("ah").invoke(entityLightning),
                    (UUID) (Arrays.stream(entityLightning.getClass().getDeclaredMethods()).noneMatch(method -> method.getName().equalsIgnoreCase("ct")) ?
                            entityLightning.getClass().getMethod("cs").invoke(entityLightning) : entityLightning.getClass().getMethod("ct").invoke(entityLightning)),
                    (int) location.getX(), (int) location.getY(), (int) location.getZ(), 0, 0, EntityTypes.a(EntityType
                    .valueOf("LIGHTNING").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0.0D);
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public Object getEntityGiant(Location location) {
        // Like the armor stands, the giant is created against the world but never added to it; it
        // is positioned and flagged only through fixed setter values.
        final EntityGiantZombie giantZombie = new EntityGiantZombie((EntityTypes) EntityTypes.a(EntityType.GIANT.getKey().getKey()).get(),
                ((CraftWorld) location.getWorld()).getHandle());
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
    public String getGiantUniqueID(Object nmsGiantZombieObject) {
        try {
            // Uses the same ct/cs selection as the lightning packet and returns the UUID as text,
            // or an empty string on any failure.
            return (Arrays.stream(((EntityGiantZombie) nmsGiantZombieObject).getClass().getDeclaredMethods()).noneMatch(method -> method.getName().
                    equalsIgnoreCase("ct")) ? ((EntityGiantZombie) nmsGiantZombieObject).getClass().getMethod("cs").invoke(nmsGiantZombieObject).toString() :
                    ((EntityGiantZombie) nmsGiantZombieObject).getClass().getMethod("ct").invoke(nmsGiantZombieObject).toString());
        } catch (Exception exception) {
            return "";
        }
    }

    @Override
    public void setCustomNameVisible(Object nmsArmorStandObject, boolean b) {
        // Failures print a trace and leave visibility unchanged.
        try {
            ((EntityArmorStand) nmsArmorStandObject).getClass().getMethod("n", boolean.class).invoke(nmsArmorStandObject, b);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Any material other than CHEST gives an ender chest. Coordinates are floored, so
    // negative fractions round down.
    public Object getBlockTileEntity(Material material, Location location) {
        // The tile entity is returned without being placed in any world. Its block state comes
        // from the reflective "n" on Blocks.cg or Blocks.eN, and any failure returns null.
        try {
            Object tileEntity;
            if (material == Material.CHEST)
                tileEntity =
                        new TileEntityChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()),
                                (IBlockData) Blocks.cg.getClass().getMethod("n").invoke(Blocks.cg));
            else
                tileEntity =
                        new TileEntityEnderChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()),
                                (IBlockData) Blocks.eN.getClass().getMethod("n").invoke(Blocks.eN));
            return tileEntity;
        } catch (Exception exception) {
            return null;
        }
    }

    public Object getEnderChestPacket(Location location) {
        // Only a packet is built; the world's real block is untouched until the caller sends it,
        // and even then only the client's view changes.
        try {
            final IBlockData blockData = (IBlockData) Blocks.eN.getClass().getMethod("n").invoke(Blocks.eN);
            // Location.getBlockX floors, so -0.5 becomes block -1 rather than 0.
            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), blockData);
        } catch (Exception exception) {
            return null;
        }
    }

    public Object getChestPacket(Location location) {
        try {
            final IBlockData blockData = (IBlockData) Blocks.cg.getClass().getMethod("n").invoke(Blocks.cg);
            // Mirrors getEnderChestPacket using Blocks.cg's state.
            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), blockData);
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public Object getOpenEnderChestPacket(Location location) {
        // Defaults to the open state.
        return getOpenEnderChestPacket(location, true);
    }

    @Override
    public Object getOpenEnderChestPacket(Location location, boolean chestOpen) {
        try {
            // The Block comes from the static Block.a(Item), given the item returned by "l" on
            // Blocks.eN.
            final Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.eN.getClass().getMethod("l").invoke(Blocks.eN));
            // The action id is fixed at 1 and the parameter follows the flag, so true gives (1, 1)
            // and false gives (1, 0).
            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, chestOpen ? 1 : 0);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getOpenChestPacket(Location location) {
        // Defaults to the open state.
        return getOpenChestPacket(location, true);
    }

    @Override
    public Object getOpenChestPacket(Location location, boolean chestOpen) {
        try {
            // Same construction as the ender chest variant but starting from Blocks.cg.
            final Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.cg.getClass().getMethod("l").invoke(Blocks.cg));
            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, chestOpen ? 1 : 0);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }


    @Override
    public void teleport(Location location, Object armorStandObject) {
        // Anything that is not an EntityArmorStand is cast to EntityGiantZombie, so other types
        // throw ClassCastException. Only the handle moves; no packet is sent here.
        if (armorStandObject instanceof EntityArmorStand)
            ((EntityArmorStand) armorStandObject).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        else
            ((EntityGiantZombie) armorStandObject).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location location) {
        final CraftWorld bukkitWorld = (CraftWorld) location.getWorld();
        // On a cache hit, everything runs on the calling thread. On a miss, the lookup is deferred
        // to the next server tick through runTask under MonthlyCrate's plugin.
        if (tileEntityStorage.containsKey(location.toString())) {
            final TileEntitySkull head = (TileEntitySkull) tileEntityStorage.get(location.toString());
            // The real block is resent first, then the packet returned by the head's "f" method.
            // Reflective failures are rethrown as RuntimeException.
            player.sendBlockChange(location, location.getBlock().getBlockData());
            try {
                sendPacket(player, head.getClass().getMethod("f").invoke(head));
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        } else {
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The tile entity is fetched with c_ at the floored block position.
                    final TileEntity tileEntity = bukkitWorld.getHandle().c_(new BlockPosition(location.getBlockX(),
                            location.getBlockY(), location.getBlockZ()));
                    // The result is cached before the skull cast, so later calls for this location
                    // reuse whatever was found here.
                    tileEntityStorage.put(location.toString(), tileEntity);
                    final TileEntitySkull head = (TileEntitySkull) tileEntity;
                    player.sendBlockChange(location, location.getBlock().getBlockData());
                    try {
                        sendPacket(player, head.getClass().getMethod("f").invoke(head));
                    } catch (Exception exception) {
                        throw new RuntimeException(exception);
                    }
                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    @Override
    public Object getEntityItem(Location location, ItemStack item, boolean gravity, boolean visible) {
        EntityItem entityItem = new EntityItem(((CraftWorld) location.getWorld()).getHandle(),
                location.getX(), location.getY(), location.getZ(), CraftItemStack.asNMSCopy(item));
        // The item is copied to a server-side stack, so later changes to the Bukkit ItemStack do
        // not reach this entity.
        entityItem.a(Integer.MAX_VALUE);
        entityItem.m(true);
        entityItem.c(true);
        try {
            // The visible flag goes to the reflective "n" call. A failure is printed, and
            // construction continues.
            entityItem.getClass().getMethod("n", boolean.class).invoke(entityItem, visible);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // A name is set only when visible is true and the item's meta has a display name. Failures
        // here are ignored.
        if (visible && item.hasItemMeta() && item.getItemMeta().hasDisplayName())
            try {
                entityItem.getClass().getMethod("b", IChatBaseComponent.class).invoke(entityItem,
                        CraftChatMessage.fromStringOrNull(Common.colorize(item.getItemMeta().getDisplayName())));
            } catch (Exception ignored) {
            }
        // With gravity false, e is not called at all, so the entity keeps its constructed default.
        if (gravity) entityItem.e(true);
        return entityItem;
    }

    @Override
    public Object getItemSpawnPacket(Object entityItemObject) {
        try {
            return PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance((EntityItem) entityItemObject);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getItemDestroyPacket(Object entityItemObject) {
        try {
            // Unlike getDestroyPacket, the id here comes from the reflective "ah" call rather than
            // the private field.
            return new PacketPlayOutEntityDestroy((Integer) ((EntityItem) entityItemObject).getClass().getMethod("ah").invoke(entityItemObject));
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public Object getItemVelocityPacket(Object entityItemObject) {
        try {
            // Each call draws a fresh random velocity: x and z in [-0.12, 0.12) and y in [0.17,
            // 0.37), for example (0.05, 0.30, -0.10).
            return new PacketPlayOutEntityVelocity((Integer) ((EntityItem) entityItemObject).getClass().getMethod("ah").invoke(entityItemObject),
                    new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12), ThreadLocalRandom.current().nextDouble(0.17, 0.37), ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public Object getItemMetaDataPacket(Object entityItemObject) {
        EntityItem entityItem = (EntityItem) entityItemObject;
        try {
            // Same constructor selection and arguments as getPacketEntityMetadata, applied to an
            // item entity. Any failure returns null.
            return Arrays.stream(PacketPlayOutEntityMetadata.class.getDeclaredConstructors()).
                    filter(constructor -> constructor.getParameterCount() == 2).findFirst().get().newInstance(entityItem.getClass().getMethod("ah").invoke(entityItem),
                    entityItem.getClass().getMethod("al").invoke(entityItem).getClass().getMethod("c").invoke(entityItem.getClass().getMethod("al").invoke(entityItem)));
        } catch (Exception exception) {
            return null;
        }
    }

    // Only the handle's stack changes; clients see it once a metadata packet from
    // getItemMetaDataPacket is sent.
    @Override
    public void changeItemTypePacket(Object entityItemObject, ItemStack item) {
        ((EntityItem) entityItemObject).a(CraftItemStack.asNMSCopy(item));
    }

    // Moves only the handle; a teleport packet must be built and sent separately.
    @Override
    public void teleportItem(Location location, Object entityItemObject) {
        ((EntityItem) entityItemObject).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    private int getEntityID(Object nmsEntityObject) {
        try {
            // Reads the declared field "at" on the base entity class directly. Any failure prints
            // a trace and returns 0.
            final Field field = net.minecraft.world.entity.Entity.class.getDeclaredField("at");
            field.setAccessible(true);
            return (int) field.get(nmsEntityObject);
        } catch (Exception exception) {
            exception.printStackTrace();
            return 0;
        }
    }

    // Passes the flag to the same one-argument a(boolean) that the armor-stand factories set from
    // their hitbox or invisible arguments.
    @Override
    public void setShowHands(Object nmsEntity, boolean b) {
        ((EntityArmorStand) nmsEntity).a(b);

    }
}

/*
 * Builds entities and block updates for one server version that exist only in packets, and sends
 * them to single players. These cover floating name tag lines made of armor stands, held and worn
 * items, giants, dropped items, lightning, and chest or skull block changes. Entities are created
 * as server objects but reach clients only as spawn, metadata, equipment, teleport and destroy
 * packets built here and sent through Util.sendPacket. Name tags keep per-viewer state in
 * CacheManager (the base stand) and in LineCacheManager (the line stands, which this code treats
 * as base first and newest last), and each stand is followed by a PacketUpdateTask. Many members
 * are reached by reflection and return null or 0 instead of throwing when a lookup fails.
 */
package me.PM2.HologramPackets.v1_20_R4;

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

import net.minecraft.core.BlockPosition;
import net.minecraft.core.Vector3f;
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
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R4.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

@SuppressWarnings({"unchecked", "rawtypes"})
public class NMSHandler<T> implements INMSHandler {
    // Block entities are cached by location.toString() for sendPlayerHeadTexturePacket, so two
    // Location objects for the same block that differ in fractional coordinates or rotation get
    // separate entries. The map is a plain HashMap that is written from a scheduled main-thread
    // task and read on whatever thread calls that method.
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    // Spawns a name tag armor stand for one viewer only. An existing stand for this viewer is
    // renamed instead of being spawned again.
    public void setNameTag(Player player, Entity entity, String nameTag) {
        // Colour codes are translated before either branch, so the rename and a fresh stand get
        // the same formatted text.
        String formatted = ChatColor.translateAlternateColorCodes('&', nameTag);
        if (CacheManager.getArmorStand(player, entity) != null) {
            Util.rename(player, entity, formatted);
            return;
        }

        Location location = entity.getLocation();
        // The hitbox modifier's Y is added to the entity's own Y: an entity at y = 64.0 with a
        // modifier Y of 2.0 gets its stand at 66.0, while X, Z, yaw and pitch come from the entity
        // unchanged.
        EntityHitbox entityHitbox = EntityHitbox.getFromEntity(entity);
        // create a new bukkit masked armor stand
        EntityArmorStand armorStand = (EntityArmorStand) getEntityArmorStand(formatted, location, location.getY() + entityHitbox.getLocationModifier().getY());
        PacketPlayOutSpawnEntityLiving spawnLivingPacket = new PacketPlayOutSpawnEntityLiving(armorStand);
        LivingEntity bukkitEntity = (LivingEntity) armorStand.getBukkitEntity();

        // The spawn packet goes to this player only, and no other viewer is told about the stand.
        Util.sendPacket(player, spawnLivingPacket);

        // add armor stand to cache
        CacheManager.addEntry(player, entity, bukkitEntity);
        // The same stand is registered as the first line in LineCacheManager. This is why
        // removeLine refuses index 0 and why addLine can use the list's size to work out heights.
        LineCacheManager.addEntry(player, entity, bukkitEntity);
        // This task gets no height offset, unlike the line tasks in addLine and removeLine;
        // removeLine later finds it through PacketUpdateTaskManager.
        new PacketUpdateTask(player, bukkitEntity, entity);
    }

    public void deleteNameTag(Player player, Entity entity) {
        // Nothing is sent when this viewer has no stand for the entity.
        LivingEntity livingEntity = CacheManager.getArmorStand(player, entity);
        if (livingEntity == null) {
            return;
        }
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity.getEntityId()));
        // Every stand in the line list gets its own destroy packet; requireNonNull throws
        // NullPointerException if the base stand is cached but the line list is missing.
        Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(line -> Util.sendPacket(player, new PacketPlayOutEntityDestroy(line.getEntityId())));
        // Cache entries are removed only after the destroy packets are built, because those
        // packets need the stands' entity ids.
        CacheManager.removeArmorStandFromCache(entity, player);
        // The player is passed too, so only this viewer's line entries for the entity are
        // dropped.
        LineCacheManager.removeEntityFromCache(entity, player);
    }

    // Each player is handled on their own, so each viewer gets a separate stand with its own
    // entity id and cache entries.
    public void setNameTag(Collection<? extends Player> players, Entity entity, String nameTag) {
        players.forEach(player -> setNameTag(player, entity, nameTag));
    }

    public void deleteNameTag(Collection<? extends Player> players, Entity entity) {
        players.forEach(player -> deleteNameTag(player, entity));
    }

    public void addLine(Player player, Entity entity, String line) {
        // A viewer without a line list has no name tag yet, so the first added line becomes the
        // name tag itself.
        List<LivingEntity> stands = LineCacheManager.getLines(entity, player);
        if (stands == null) {
            setNameTag(player, entity, line);
            return;
        }

        String formatted = ChatColor.translateAlternateColorCodes('&', line);
        int size = stands.size();
        // An empty list would make size - 1 negative, and get would throw.
        LivingEntity topStand = stands.get(size - 1);

        Location topLocation = topStand.getLocation();
        // The new line's offset is its index times the gap: with the base and two lines already
        // present, size is 3 and the new stand's task gets 3 * GAP_BETWEEN_LINES.
        double height = size * Util.GAP_BETWEEN_LINES;
        // The stand spawns exactly at the current top line's location, including its Y; the
        // computed height goes only to the PacketUpdateTask created below.
        EntityArmorStand entityArmorStand = (EntityArmorStand) getEntityArmorStand(formatted, topLocation, topLocation.getY());
        PacketPlayOutSpawnEntityLiving spawnEntityLiving = new PacketPlayOutSpawnEntityLiving(entityArmorStand);
        LivingEntity livingEntity = (LivingEntity) entityArmorStand.getBukkitEntity();

        Util.sendPacket(player, spawnEntityLiving);
        LineCacheManager.addEntry(player, entity, livingEntity);
        new PacketUpdateTask(player, livingEntity, entity, height);
    }

    public void addLine(Collection<? extends Player> players, Entity entity, String line) {
        players.forEach(player -> addLine(player, entity, line));
    }

    public void removeLine(Player player, Entity entity, int line) {
        // Index 0 is the base name tag stand, which only deleteNameTag may remove together with
        // its cache entries.
        if (line == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method org.example.nms.v1_16_R2.NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }
        // This throws NullPointerException when the viewer has no lines, and
        // IndexOutOfBoundsException when line is negative or not below the list size; in either
        // case nothing has been sent yet.
        LivingEntity to_remove = Objects.requireNonNull(LineCacheManager.getLines(entity, player)).get(line);
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(to_remove.getEntityId()));
        // The destroy packet is built from the stand before the stand is dropped from the cache.
        LineCacheManager.removeLine(player, entity, line);
        // All remaining stands are moved back to the base height, worked out the same way as in
        // setNameTag from the entity's current position.
        double modifiedHeight = entity.getLocation().getY() + EntityHitbox.getFromEntity(entity).getLocationModifier().getY();
        // An AtomicInteger holds the running index because the lambda cannot reassign a local int.
        AtomicInteger atomicInteger = new AtomicInteger(0);
        LineCacheManager.getLines(entity, player).forEach(armorStand -> {
            // Each stand's old task is looked up, unregistered and cleared before its replacement
            // is made, so every remaining stand must already have a registered task; the result is
            // used without a null check.
            PacketUpdateTask task = PacketUpdateTaskManager.getFromEntityLiving(armorStand);
            PacketUpdateTaskManager.removeEntry(armorStand);
            task.clear();

            Location entityLocation = armorStand.getLocation();
            EntityLiving entityLiving = (EntityLiving) ((CraftEntity) armorStand).getHandle();
            // The server-side stand keeps its X, Z, yaw and pitch but takes the base height, and a
            // teleport packet built from it then goes to the viewer.
            entityLiving.b(entityLocation.getX(), modifiedHeight, entityLocation.getZ(), entityLocation.getYaw(), entityLocation.getPitch());
            try {
                // A reflection failure is printed and the loop goes on, so this viewer gets no
                // teleport packet for that stand.
                PacketPlayOutEntityTeleport teleport = PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entityLiving);
                Util.sendPacket(player, teleport);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            new PacketUpdateTask(player, armorStand, entity, (atomicInteger.get() * Util.GAP_BETWEEN_LINES));
            atomicInteger.set(atomicInteger.get() + 1);
        });
    }

    public void removeLine(Collection<? extends Player> players, Entity entity, int line) {
        players.forEach(player -> removeLine(player, entity, line));
    }

    public void startPipelineMonitoring(Player player) {
    }

    public void abortPipelineMonitoring(Player player) {
    }

    public void sendPacket(Player player, Object packet) {
        Util.sendPacket(player, packet);
    }

    // If the stand is not a CraftEntity, or its handle is not an EntityLiving, the cast fails
    // inside the try and null is returned.
    public Object getDestroyPacket(LivingEntity armorStand) {
        try {
            EntityLiving entityLiving = (EntityLiving) ((CraftEntity) armorStand).getHandle();
            return new PacketPlayOutEntityDestroy(getEntityID(entityLiving));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public Object getSpawnPacket(LivingEntity armorStand) {
        try {
            EntityLiving entityLiving = (EntityLiving) ((CraftEntity) armorStand).getHandle();
            // This needs a public PacketPlayOutSpawnEntity constructor that takes a single Entity;
            // if getConstructor cannot find one, null is returned.
            return PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entityLiving);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public Object getTeleportPacket(LivingEntity armorStand) {
        // Unlike the Object overload below, the handle cast sits outside the try, so a
        // non-CraftEntity argument throws ClassCastException to the caller instead of giving null.
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) armorStand).getHandle();
        try {
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entityLiving);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // The argument is passed to the constructor as it is; newInstance throws
    // IllegalArgumentException, caught here, when it is not an Entity.
    public Object getTeleportPacket(Object entity) {
        try {
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // Delegates with marker set to false.
    public Object getEntityArmorStand(String nameTag, Location location, double modifiedHeight, boolean invisible) {
        return getEntityArmorStand(nameTag, location, modifiedHeight, invisible, false);
    }

    // The stand is built at the location's X and Z with modifiedHeight as its Y, and the position
    // is set again through a, a call that also passes yaw and pitch.
    public Object getEntityArmorStand(String nameTag, Location location, double modifiedHeight, boolean invisible, boolean marker) {
        EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), modifiedHeight, location.getZ());
        armorStand.a(location.getX(), modifiedHeight, location.getZ(), location.getYaw(), location.getPitch());
        armorStand.k(invisible);
        armorStand.a(true);
        // Only a non-empty name gets o(true), t(true) and a custom name. Any exception while
        // setting the name itself is swallowed without a trace, which leaves an unnamed stand.
        if (!nameTag.equalsIgnoreCase("")) {
            try {
                net.minecraft.world.entity.Entity.class.getMethod("o", boolean.class).invoke(armorStand, true);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            armorStand.t(true);
            try {
                armorStand.getClass().getMethod("b", IChatBaseComponent.class).invoke(armorStand, CraftChatMessage.fromStringOrNull(Common.colorize(nameTag)));
            } catch (Exception ignored) {
            }
        }

        // marker adds t(true) for stands without a name; named stands already got that call above,
        // so marker changes nothing for them.
        if (marker) {
            armorStand.t(true);
        }

        armorStand.d(true);
        armorStand.r(true);
        try {
            // This reflective b(boolean) gets false here, while the visible overload below passes
            // true; a failed lookup is printed and the stand is returned anyway.
            armorStand.getClass().getMethod("b", boolean.class).invoke(armorStand, false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return armorStand;
    }

    // Shortest form, invisible and not a marker, as used by setNameTag and addLine.
    public Object getEntityArmorStand(String nameTag, Location location, double modifiedHeight) {
        return getEntityArmorStand(nameTag, location, modifiedHeight, true);
    }

    // Passes the flag straight to k, the same call getEntityArmorStand makes with its invisible
    // argument.
    public void setInvisible(Object armorStand, boolean invisible) {
        ((EntityArmorStand) armorStand).k(invisible);
    }

    // Unlike the other builders, this one keeps the location's own Y, takes visible instead of
    // invisible (passed as !visible to k and as it is to a), always calls t(true), and passes true
    // to the reflective b(boolean).
    public Object getEntityArmorStand(String nameTag, Location location, boolean visible) {
        EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ());
        try {
            // The seven-argument a is found by reflection and gets 0 and true after the position
            // and rotation; if the lookup fails, only the constructor's coordinates apply.
            armorStand.getClass().getMethod("a", double.class, double.class, double.class, float.class, float.class, int.class, boolean.class).invoke(armorStand, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(), 0, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        armorStand.k(!visible);
        armorStand.a(visible);

        if (!nameTag.equalsIgnoreCase("")) {
            try {
                net.minecraft.world.entity.Entity.class.getMethod("o", boolean.class).invoke(armorStand, true);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            try {
                armorStand.getClass().getMethod("b", IChatBaseComponent.class).invoke(armorStand, CraftChatMessage.fromStringOrNull(Common.colorize(nameTag)));
            } catch (Exception ignored) {
            }
        }
        armorStand.d(true);
        armorStand.t(true);
        armorStand.r(true);
        try {
            armorStand.getClass().getMethod("b", boolean.class).invoke(armorStand, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return armorStand;
    }

    // getBukkitEntity is resolved on the object's runtime class. A non-Entity argument fails the
    // cast inside the try and gives null, and so does a Bukkit entity that is not a LivingEntity.
    public LivingEntity getLivingEntity(Object entity) {
        try {
            return (LivingEntity) ((net.minecraft.world.entity.Entity) entity).getClass().getMethod("getBukkitEntity").invoke(entity);
        } catch (Exception exception) {
            exception.printStackTrace();
            exception.printStackTrace();
            return null;
        }
    }

    // Builds a one-entry equipment list for EnumItemSlot.a; if getEntityID fails, the packet is
    // still built, with entity id 0.
    public Object getPacketEntityEquipmentHand(Object entityLiving, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entityLiving), Arrays.asList(new Pair(EnumItemSlot.a, CraftItemStack.asNMSCopy(item))));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // Each pose setter wraps the three values in a new Vector3f and hands it to a different
    // single-letter method of EntityArmorStand; the argument must be an EntityArmorStand or the
    // cast throws ClassCastException.
    public void setRightArmPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).d(new Vector3f(x, y, z));
    }

    public void setLeftArmPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).c(new Vector3f(x, y, z));
    }

    public void setRightLegPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).f(new Vector3f(x, y, z));
    }

    public void setLeftLegPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).e(new Vector3f(x, y, z));
    }

    public void setBodyPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).b(new Vector3f(x, y, z));
    }

    public void setHeadPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).a(new Vector3f(x, y, z));
    }

    // The metadata list comes from calling ap() on the entity and then c() on that result, with
    // ap() looked up twice, and the raw List cast lets it fit the packet constructor. Any failure,
    // including a non-Entity argument, returns null.
    public Object getPacketEntityMetadata(Object armorStand) {
        net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) armorStand;
        try {
            return new PacketPlayOutEntityMetadata(getEntityID(entity), (List) entity.getClass().getMethod("ap").invoke(entity).getClass().getMethod("c").invoke(entity.getClass().getMethod("ap").invoke(entity)));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // The name goes through Common.colorize and CraftChatMessage.fromStringOrNull before reaching
    // the reflective b(IChatBaseComponent); unlike in the builders above, a failure here is
    // printed.
    public void setCustomName(Object armorStand, String customName) {
        try {
            ((EntityArmorStand) armorStand).getClass().getMethod("b", IChatBaseComponent.class).invoke((EntityArmorStand) armorStand, CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // The head, body, legs and boots builders match the hand one except for the EnumItemSlot
    // constant, which is f, e, d and c in turn.
    public Object getPacketEntityEquipmentHead(Object entityArmorStand, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entityArmorStand), Arrays.asList(new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public Object getPacketEntityEquipmentBody(Object entityArmorStand, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entityArmorStand), Arrays.asList(new Pair(EnumItemSlot.e, CraftItemStack.asNMSCopy(item))));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public Object getPacketEntityEquipmentLegs(Object entityArmorStand, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entityArmorStand), Arrays.asList(new Pair(EnumItemSlot.d, CraftItemStack.asNMSCopy(item))));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public Object getPacketEntityEquipmentBoots(Object entityArmorStand, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entityArmorStand), Arrays.asList(new Pair(EnumItemSlot.c, CraftItemStack.asNMSCopy(item))));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // Creates a lightning entity, tries to apply MonthlyCrate's silence setting to one of its
    // fields, then builds a spawn packet by hand; every failure leads to a null result.
    public Object getLightningPacket(Location location) {
        try {
            // EntityTypes.a looks up the type by the key name of the Bukkit LIGHTNING_BOLT type;
            // Optional.get throws when nothing matches, and the outer catch prints that.
            EntityLightning lightning = new EntityLightning((EntityTypes<? extends EntityLightning>) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), ((CraftWorld) location.getWorld()).getHandle());
            try {
                try {
                    // When a declared field named isSilent exists, the public field f gets 1 if
                    // lightning is silent and 2 if not; otherwise the isEffect field gets
                    // MonthlyCrate.lightningSilent.
                    if (Arrays.stream(lightning.getClass().getDeclaredFields()).filter(field -> field.getName().equalsIgnoreCase("isSilent")).findAny().isPresent()) {
                        lightning.getClass().getField("f").setInt(lightning, !MonthlyCrate.isLightningSilent() ? 2 : 1);
                    } else {
                        Field field = EntityLightning.class.getDeclaredField("isEffect");
                        if (field != null) {
                            field.setAccessible(true);
                            field.set(lightning, MonthlyCrate.lightningSilent);
                        }
                    }
                } catch (Exception exception) {
                    // Any exception in the branch above falls back to writing lightningSilent into
                    // isSilent. If that lookup also fails, the exception skips the packet and the
                    // method returns null.
                    Field field = EntityLightning.class.getDeclaredField("isSilent");
                    if (field != null) {
                        field.setAccessible(true);
                        field.set(lightning, MonthlyCrate.lightningSilent);
                    }
                }

                // Coordinates are cast to int, which truncates toward zero, so x = -3.7 becomes -3
                // and 10.9 becomes 10. The other numbers are 0, the vector is zero, and the UUID
                // comes from cz(); a failure here is ignored without a trace.
                return new PacketPlayOutSpawnEntity(getEntityID(lightning), (UUID) lightning.getClass().getMethod("cz").invoke(lightning), (int) location.getX(), (int) location.getY(), (int) location.getZ(), 0, 0, (EntityTypes<?>) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0);
            } catch (Exception ignored) {
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    // The giant is built through the same key lookup as the lightning, placed with yaw and pitch,
    // and given a fixed set of flags; it is returned without any packet.
    public Object getEntityGiant(Location location) {
        EntityGiantZombie giant = new EntityGiantZombie((EntityTypes<? extends EntityGiantZombie>) EntityTypes.a(EntityType.GIANT.getKey().getKey()).get(), ((CraftWorld) location.getWorld()).getHandle());
        giant.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        giant.k(true);
        giant.m(true);
        giant.a_(true);
        giant.e(true);
        giant.d(true);
        giant.u(false);
        giant.t(false);
        return giant;
    }

    // Returns the string form of cz(), the same call the lightning packet casts to UUID, or an
    // empty string when the call fails.
    public String getGiantUniqueID(Object giant) {
        try {
            return ((EntityGiantZombie) giant).getClass().getMethod("cz").invoke(giant).toString();
        } catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }
    }

    // o(boolean) is looked up on the base Entity class, so this works for items and giants as well
    // as stands; failures are only printed.
    public void setCustomNameVisible(Object object, boolean flag) {
        try {
            net.minecraft.world.entity.Entity.class.getMethod("o", boolean.class).invoke(object, flag);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Any material other than CHEST yields an ender chest block entity. The coordinates are
    // floored, so negative fractions round down.
    public Object getBlockTileEntity(Material material, Location location) {
        try {
            Object o;
            if (material == Material.CHEST) {
                o = new TileEntityChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) Blocks.cv.getClass().getMethod("n").invoke(Blocks.cv));
            } else {
                o = new TileEntityEnderChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) Blocks.fG.getClass().getMethod("n").invoke(Blocks.fG));
            }
            return o;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // Sends nothing; the caller delivers the returned block change. Its state comes from n() on
    // Blocks.fG, the state used for the TileEntityEnderChest in getBlockTileEntity.
    public Object getEnderChestPacket(Location location) {
        try {
            IBlockData data = (IBlockData) Blocks.fG.getClass().getMethod("n").invoke(Blocks.fG);
            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), data);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // Same as above, with the Blocks.cv state that the TileEntityChest branch uses.
    public Object getChestPacket(Location location) {
        try {
            IBlockData data = (IBlockData) Blocks.cv.getClass().getMethod("n").invoke(Blocks.cv);
            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), data);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // Defaults to the open form.
    public Object getOpenEnderChestPacket(Location location) {
        return getOpenEnderChestPacket(location, true);
    }

    // The block is found by reflection through Block.a(Item), using the item from r() on
    // Blocks.fG. The action packet carries 1 as its first number, then 1 for open or 0 for closed,
    // at the floored block position.
    public Object getOpenEnderChestPacket(Location location, boolean open) {
        try {
            Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.fG.getClass().getMethod("r").invoke(Blocks.fG));
            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
        } catch (Exception exception) {
            exception.printStackTrace();
            exception.printStackTrace();
            return null;
        }
    }

    public Object getOpenChestPacket(Location location) {
        return getOpenChestPacket(location, true);
    }

    // Mirrors the other open packet, with Blocks.cv in place of Blocks.fG.
    public Object getOpenChestPacket(Location location, boolean open) {
        try {
            Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.cv.getClass().getMethod("r").invoke(Blocks.cv));
            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
        } catch (Exception exception) {
            exception.printStackTrace();
            exception.printStackTrace();
            return null;
        }
    }

    // Changes only the server object's position and sends nothing, so a teleport packet has to be
    // built afterwards. Any object that is not an armor stand is cast to EntityGiantZombie, so
    // other types throw ClassCastException.
    public void teleport(Location location, Object object) {
        if (object instanceof EntityArmorStand) {
            ((EntityArmorStand) object).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        } else {
            ((EntityGiantZombie) object).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        }
    }

    public void sendPlayerHeadTexturePacket(Player player, Location location) {
        CraftWorld world = (CraftWorld) location.getWorld();
        // After the first call for a location, the cached block entity is reused and its packets
        // go out at once on the calling thread.
        if (tileEntityStorage.containsKey(location.toString())) {
            TileEntitySkull skull = (TileEntitySkull) tileEntityStorage.get(location.toString());
            // The block change goes out first, then whatever packet f() returns; a reflection
            // failure is rethrown as RuntimeException.
            player.sendBlockChange(location, location.getBlock().getBlockData());
            try {
                NMSHandler.this.sendPacket(player, skull.getClass().getMethod("f").invoke(skull));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // On the first call the lookup runs in a task scheduled on the main server thread
            // through MonthlyCrate's plugin instance, so it happens on a later tick, not during
            // this call.
            new BukkitRunnable() {
                @Override
                public void run() {
                    TileEntity tileEntity = world.getHandle().c_(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
                    // The result is stored before it is cast to TileEntitySkull, so whatever sits
                    // at that position is cached even if the cast then fails.
                    tileEntityStorage.put(location.toString(), tileEntity);

                    TileEntitySkull skull = (TileEntitySkull) tileEntity;
                    player.sendBlockChange(location, location.getBlock().getBlockData());
                    try {
                        NMSHandler.this.sendPacket(player, skull.getClass().getMethod("f").invoke(skull));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    // Builds a dropped-item entity from the stack at the exact location and sets several flags. It
    // is not sent here; getItemSpawnPacket builds its spawn packet.
    public Object getEntityItem(Location location, ItemStack item, boolean deathPacket, boolean customNameVisible) {
        EntityItem entityItem = new EntityItem(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ(), CraftItemStack.asNMSCopy(item));
        entityItem.a(Integer.MAX_VALUE);
        try {
            entityItem.getClass().getMethod("n", boolean.class).invoke(entityItem, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        entityItem.d(true);
        try {
            // Name visibility follows customNameVisible even when no name is set below.
            net.minecraft.world.entity.Entity.class.getMethod("o", boolean.class).invoke(entityItem, customNameVisible);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // A name is applied only when visibility is asked for and the stack has a display name; a
        // stack without item meta skips this without error.
        if (customNameVisible && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            try {
                entityItem.getClass().getMethod("b", IChatBaseComponent.class).invoke(entityItem, CraftChatMessage.fromStringOrNull(Common.colorize(item.getItemMeta().getDisplayName())));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // deathPacket only adds f(true), and the other flags are the same either way.
        if (deathPacket) {
            entityItem.f(true);
        }

        return entityItem;
    }

    public Object getItemSpawnPacket(Object entity) {
        try {
            // The cast to EntityItem sits inside the try, so any other type returns null.
            return PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance((EntityItem) entity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public Object getItemDestroyPacket(Object entity) {
        try {
            // A failed id lookup still gives a packet, sent to entity id 0.
            return new PacketPlayOutEntityDestroy(getEntityID(entity));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public Object getItemVelocityPacket(Object entity) {
        try {
            // Each call draws a new random velocity: X and Z from -0.12 up to but not including
            // 0.12, and Y from 0.17 up to 0.37. The item therefore always gets an upward push and
            // a small sideways drift.
            return new PacketPlayOutEntityVelocity(getEntityID(entity), new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12), ThreadLocalRandom.current().nextDouble(0.17, 0.37), ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public Object getItemMetaDataPacket(Object entity) {
        EntityItem entityItem = (EntityItem) entity;
        try {
            // Takes whichever two-parameter constructor getDeclaredConstructors lists first, and
            // findFirst().get() throws NoSuchElementException, caught below, when there is none.
            // The values come from ap() and then c(), as in getPacketEntityMetadata.
            return Arrays.stream(PacketPlayOutEntityMetadata.class.getDeclaredConstructors()).filter(constructors -> constructors.getParameterCount() == 2).findFirst().get().newInstance(getEntityID(entity), entityItem.getClass().getMethod("ap").invoke(entityItem).getClass().getMethod("c").invoke(entityItem.getClass().getMethod("ap").invoke(entityItem)));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // Sends nothing; it only hands the converted stack to the item's a method.
    public void changeItemTypePacket(Object entity, ItemStack item) {
        ((EntityItem) entity).a(CraftItemStack.asNMSCopy(item));
    }

    // Like teleport, this only moves the server object, yaw and pitch included, and sends no
    // packet.
    public void teleportItem(Location location, Object entity) {
        ((EntityItem) entity).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    // Every packet builder here takes its id from this reflective al() call on the base Entity
    // class; on failure the stack trace is printed and 0 is returned instead of an exception.
    private int getEntityID(Object entity) {
        try {
            return (Integer) net.minecraft.world.entity.Entity.class.getMethod("al").invoke(entity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return 0;
        }
    }

    // Passes the flag to a, the same call getEntityArmorStand makes with true and the visible
    // overload makes with visible.
    public void setShowHands(Object entity, boolean showHands) {
        ((EntityArmorStand) entity).a(showHands);
    }
}

/*
 * Builds and sends client-side packets for fake entities: armor-stand name tags and extra lines
 * above a real entity, giant zombies, dropped items, lightning, and chest or ender chest block
 * changes and lid actions. Name tags are per player: setNameTag places one stand above the
 * entity's hitbox and records it in CacheManager and LineCacheManager, addLine appends further
 * stands to the line list, and removeLine and deleteNameTag destroy stands and prune both caches.
 * Most other methods take and return Object, so callers never handle server-internal types. They
 * build the internal entity or packet, often through reflection, and print the stack trace and
 * return null (or id 0) when a lookup fails. Skull tile entities fetched for head textures are
 * cached in a map shared across calls.
 */
package me.PM2.HologramPackets.v1_21_R1;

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
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutBlockAction;
import net.minecraft.network.protocol.game.PacketPlayOutBlockChange;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutEntityVelocity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.level.WorldServer;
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
import org.bukkit.craftbukkit.v1_21_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R1.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler<T> implements INMSHandler {

    /**
     * Skull tile entities keyed by Location.toString(), so locations that print the same (world,
     * coordinates, yaw and pitch) share one entry; filled on the first request in
     * sendPlayerHeadTexturePacket and read on later ones.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    /**
     * Each player gets a separate stand for the same entity, so different players can hold
     * different tags; the stand is only spawned by packet and is not added to the world here.
     */
    @Override
    public void setNameTag(Player player, Entity entity, String rawContent) {
        // A second name tag for the same player is refused. The existing one must be deleted first.
        if (CacheManager.getArmorStand(player, entity) != null) {
            NameTagAPI.getInstance().logInfo("Entity #" + entity.getUniqueId() + " (TYPE: " + entity.getType() + ") already has a Name Tag, therefore a new one can't be set!");
            return;
        }

        // The & codes are translated here, and getEntityArmorStand colorizes the text again
        // through Common.colorize before naming the stand.
        String content = ChatColor.translateAlternateColorCodes('&', rawContent);
        if (CacheManager.getArmorStand(player, entity) != null) {
            return;
        }

        Location location = entity.getLocation();
        EntityHitbox hitbox = EntityHitbox.getFromEntity(entity);
        // The stand keeps the entity's X and Z, but its Y is the entity's Y plus the hitbox
        // modifier, e.g. an entity at Y 64.0 with modifier 2.3 gets a stand at 66.3.
        EntityArmorStand entityArmorStand = (EntityArmorStand) getEntityArmorStand(content, location, location.getY() + hitbox.getLocationModifier().getY());
        Util.sendPacket(player, new PacketPlayOutSpawnEntityLiving(entityArmorStand));

        LivingEntity livingEntity = (LivingEntity) entityArmorStand.getBukkitEntity();
        // The stand is both the head entry in CacheManager and index 0 of the line list, which is
        // why removeLine refuses index 0.
        CacheManager.addEntry(player, entity, livingEntity);
        LineCacheManager.addEntry(player, entity, livingEntity);

        // The task isn't stored in a local; removeLine later looks up each line's task through
        // PacketUpdateTaskManager.
        new PacketUpdateTask(player, livingEntity, entity);
    }

    /**
     * Does nothing when this player has no tag for the entity; otherwise destroys the head stand,
     * then every recorded line, then drops both cache entries, and requireNonNull throws if only
     * CacheManager has an entry.
     */
    @Override
    public void deleteNameTag(Player player, Entity entity) {
        LivingEntity livingEntity = CacheManager.getArmorStand(player, entity);
        if (livingEntity == null) {
            return;
        }

        Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity.getEntityId()));
        Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(livingEntity2 -> Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity2.getEntityId())));
        CacheManager.removeArmorStandFromCache(entity, player);
        LineCacheManager.removeEntityFromCache(entity, player);
    }

    /**
     * Players are handled one by one, so a player who already has a tag is skipped with a log line
     * while the others still get theirs.
     */
    @Override
    public void setNameTag(Collection<? extends Player> players, Entity entity, String text) {
        players.forEach(player -> setNameTag(player, entity, text));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> players, Entity entity) {
        players.forEach(player -> deleteNameTag(player, entity));
    }

    @Override
    public void addLine(Player player, Entity entity, String content) {
        // With no line list yet, the text becomes the head tag through setNameTag instead of a
        // second line.
        List<LivingEntity> entities = LineCacheManager.getLines(entity, player);
        if (entities == null) {
            setNameTag(player, entity, content);
            return;
        }

        String finalContent = ChatColor.translateAlternateColorCodes('&', content);
        // The new stand starts at the last line's exact location, Y included; no height offset is
        // added here and no PacketUpdateTask is created for it.
        Location lastLine = entities.get(entities.size() - 1).getLocation();
        EntityArmorStand entityArmorStand = (EntityArmorStand) getEntityArmorStand(finalContent, lastLine, lastLine.getY());

        PacketPlayOutSpawnEntityLiving packetPlayOutSpawnEntityLiving = new PacketPlayOutSpawnEntityLiving(entityArmorStand);
        LivingEntity livingEntity = (LivingEntity) entityArmorStand.getBukkitEntity();
        Util.sendPacket(player, packetPlayOutSpawnEntityLiving);

        // Only the line list grows; CacheManager still holds just the head stand.
        LineCacheManager.addEntry(player, entity, livingEntity);
    }

    @Override
    public void addLine(Collection<? extends Player> players, Entity entity, String content) {
        players.forEach(player -> addLine(player, entity, content));
    }

    @Override
    public void removeLine(Player player, Entity entity, int line) {
        // Other indexes are read straight from the list: a missing list throws
        // NullPointerException from requireNonNull, and an index past the end throws
        // IndexOutOfBoundsException.
        if (line == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method by.thmihnea.nms.v1_16_R2.NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }

        LivingEntity livingEntity = Objects.requireNonNull(LineCacheManager.getLines(entity, player)).get(line);
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity.getEntityId()));
        // The line leaves the cache before the re-layout, so the loop below sees only the
        // remaining lines and numbers them again from 0.
        LineCacheManager.removeLine(player, entity, line);

        // Every remaining line is first moved to this base height: the entity's current Y plus its
        // hitbox offset. Its new update task then lifts it by its index times the gap.
        double locModifier = EntityHitbox.getFromEntity(entity).getLocationModifier().getY() + entity.getLocation().getY();
        AtomicInteger atomicInteger = new AtomicInteger(0);
        LineCacheManager.getLines(entity, player).forEach(e -> {
            // The old task is removed from the manager and cleared before the new one is built, so
            // each line is left with one task that carries its new offset.
            PacketUpdateTask updateTask = PacketUpdateTaskManager.getFromEntityLiving(e);
            PacketUpdateTaskManager.removeEntry(e);
            updateTask.clear();
            Location location = e.getLocation();
            EntityLiving entityLiving = (EntityLiving) ((CraftEntity) e).getHandle();
            // b is called on the server handle with the line's X, Z, yaw and pitch and the shared
            // base height, and the teleport packet below is built from this handle.
            entityLiving.b(location.getX(), locModifier, location.getZ(), location.getYaw(), location.getPitch());

            PacketPlayOutEntityTeleport packetPlayOutEntityTeleport = null;
            try {
                // The constructor that takes a server Entity is found by reflection; if that
                // fails, the trace is printed, no teleport goes out, and the new task is still
                // created.
                packetPlayOutEntityTeleport = (PacketPlayOutEntityTeleport) (Object) PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entityLiving);
                Util.sendPacket(player, packetPlayOutEntityTeleport);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            new PacketUpdateTask(player, e, entity, atomicInteger.get() * Util.GAP_BETWEEN_LINES);
            atomicInteger.set(atomicInteger.get() + 1);
        });
    }

    @Override
    public void removeLine(Collection<? extends Player> players, Entity entity, int line) {
        players.forEach(player -> removeLine(player, entity, line));
    }

    @Override
    public void startPipelineMonitoring(Player player) {
        // Unused in this version.
    }

    @Override
    public void abortPipelineMonitoring(Player player) {
        // Unused in this version.
    }

    @Override
    public void sendPacket(Player player, Object packet) {
        // The object must be a server Packet; anything else makes the cast throw
        // ClassCastException.
        Util.sendPacket(player, (Packet<?>) packet);
    }

    /**
     * The id comes from getEntityID on the server handle, not from the Bukkit getter, so a
     * reflection failure there yields id 0 instead of an exception.
     */
    @Override
    public Object getDestroyPacket(LivingEntity livingEntity) {
        try {
            EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
            return new PacketPlayOutEntityDestroy(getEntityID(entityLiving));
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Reuses the Bukkit entity's id and UUID, so later metadata, teleport and destroy packets for
     * that id reach the spawned copy; giants map to EntityTypes.U, every other type to
     * EntityTypes.d, and velocity and both data arguments are zero.
     */
    @Override
    public Object getSpawnPacket(LivingEntity livingEntity) {
        UUID uuid = livingEntity.getUniqueId();
        int i = livingEntity.getEntityId();
        Location location = livingEntity.getLocation();
        double x = location.getX(), y = location.getY(), z = location.getZ();
        float pitch = location.getPitch(), yaw = location.getYaw();

        EntityTypes<?> entityTypes = livingEntity.getType() == EntityType.GIANT ? EntityTypes.U : EntityTypes.d;
        Vec3D vec3D = new Vec3D(0, 0, 0);
        int i1 = 0;

        byte newYaw = (byte) ((int) Math.floor(yaw * 256.0F / 360.0F));
        byte newPitch = (byte) ((int) Math.floor(pitch * 256.0F / 360.0F));
        // Yaw and pitch are passed as the raw float degrees from the Location.
        return new PacketPlayOutSpawnEntity(i, uuid, x, y, z, yaw, pitch, entityTypes, i1, vec3D, 0);
    }

    /**
     * Built reflectively from the server handle, so the packet carries whatever position the
     * handle has at call time; null on failure.
     */
    @Override
    public Object getTeleportPacket(LivingEntity livingEntity) {
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        try {
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entityLiving);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes a server entity directly; a wrong object type makes the reflective constructor call
     * fail, and null is returned.
     */
    @Override
    public Object getTeleportPacket(Object entity) {
        try {
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entity);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Defaults ignoreSettings to false.
     */
    @Override
    public Object getEntityArmorStand(String customName, Location loc, double y, boolean customNameVisible) {
        return getEntityArmorStand(customName, loc, y, customNameVisible, false);
    }

    @Override
    public Object getEntityArmorStand(String customName, Location loc, double y, boolean customNameVisible, boolean ignoreSettings) {
        WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
        EntityArmorStand entityArmorStand = new EntityArmorStand(nmsWorld, loc.getX(), y, loc.getZ());
        entityArmorStand.a(loc.getX(), y, loc.getZ(), loc.getYaw(), loc.getPitch());
        entityArmorStand.k(customNameVisible);
        entityArmorStand.a(true);

        // An empty name skips naming entirely, so neither p nor u is called in this branch.
        if (!customName.equalsIgnoreCase("")) {
            entityArmorStand.p(true);
            entityArmorStand.u(true);
            try {
                entityArmorStand.b(CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With ignoreSettings, u(true) is also called for stands with an empty name; a named stand
        // has already had it called above.
        if (ignoreSettings) {
            entityArmorStand.u(true);
        }

        entityArmorStand.f(true);
        entityArmorStand.t(true);
        try {
            // The boolean b overload is looked up reflectively and given false; the small-stand
            // overload below gives it true.
            entityArmorStand.getClass().getMethod("b", boolean.class).invoke(entityArmorStand, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityArmorStand;
    }

    /**
     * Defaults customNameVisible to true, and through the four-argument overload ignoreSettings to
     * false.
     */
    @Override
    public Object getEntityArmorStand(String customName, Location loc, double y) {
        return getEntityArmorStand(customName, loc, y, true);
    }

    @Override
    public void setInvisible(Object armorStand, boolean invis) {
        ((EntityArmorStand) armorStand).k(invis);
    }

    /**
     * Unlike the y overloads, this one keeps loc's own Y, calls the six-argument a reflectively
     * with a trailing 0, passes !small to k and small to a, and always calls u(true).
     */
    @Override
    public Object getEntityArmorStand(String customName, Location loc, boolean small) {
        WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();
        EntityArmorStand entityArmorStand = new EntityArmorStand(nmsWorld, loc.getX(), loc.getY(), loc.getZ());
        try {
            entityArmorStand.getClass().getMethod("a", double.class, double.class, double.class, float.class, float.class, int.class)
                    .invoke(entityArmorStand, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        entityArmorStand.k(!small);
        entityArmorStand.a(small);

        if (!customName.equalsIgnoreCase("")) {
            entityArmorStand.p(true);
            try {
                entityArmorStand.b(CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        entityArmorStand.f(true);
        entityArmorStand.u(true);
        entityArmorStand.t(true);
        try {
            entityArmorStand.getClass().getMethod("b", boolean.class).invoke(entityArmorStand, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityArmorStand;
    }

    /**
     * The cast and the reflective getBukkitEntity call both sit inside the try, so a non-server
     * object or a failed call gives null.
     */
    @Override
    public LivingEntity getLivingEntity(Object entity) {
        try {
            return (LivingEntity) ((net.minecraft.world.entity.Entity) entity).getClass().getMethod("getBukkitEntity").invoke(entity);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends one slot and item pair for EnumItemSlot.a with an asNMSCopy copy of the item; the
     * other equipment methods below differ only in the slot constant.
     */
    @Override
    public Object getPacketEntityEquipmentHand(Object entity, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment(Integer.valueOf(getEntityID(entity)),
                    Arrays.asList(new Pair<>(EnumItemSlot.a, CraftItemStack.asNMSCopy(item))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each pose setter wraps its three angles in a Vector3f and hands it to a different one-letter
     * method; the cast throws unless the object is an EntityArmorStand.
     */
    @Override
    public void setRightArmPose(Object entity, float x, float y, float z) {
        ((EntityArmorStand) entity).d(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftArmPose(Object entity, float x, float y, float z) {
        ((EntityArmorStand) entity).c(new Vector3f(x, y, z));
    }

    @Override
    public void setRightLegPose(Object entity, float x, float y, float z) {
        ((EntityArmorStand) entity).f(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftLegPose(Object entity, float x, float y, float z) {
        ((EntityArmorStand) entity).e(new Vector3f(x, y, z));
    }

    @Override
    public void setBodyPose(Object entity, float x, float y, float z) {
        ((EntityArmorStand) entity).b(new Vector3f(x, y, z));
    }

    @Override
    public void setHeadPose(Object entity, float x, float y, float z) {
        ((EntityArmorStand) entity).a(new Vector3f(x, y, z));
    }

    /**
     * The list comes from calling ar() on the entity and c() on that result, both reflectively,
     * and is passed as a raw List; null on failure.
     */
    @Override
    public Object getPacketEntityMetadata(Object entity2) {
        net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) entity2;
        try {
            return new PacketPlayOutEntityMetadata(getEntityID(entity), (List)
                    entity.getClass().getMethod("ar").invoke(entity).getClass().getMethod("c")
                            .invoke(entity.getClass().getMethod("ar").invoke(entity)));
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The text is colorized and converted to a chat component before b is called reflectively;
     * errors are printed, not thrown.
     */
    @Override
    public void setCustomName(Object armorStand, String customName) {
        try {
            ((EntityArmorStand) armorStand).getClass().getMethod("b", IChatBaseComponent.class)
                    .invoke((EntityArmorStand) armorStand, CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object entity, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entity),
                    Arrays.asList(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object entity, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entity),
                    Arrays.asList(new Pair<>(EnumItemSlot.e, CraftItemStack.asNMSCopy(item))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object entity, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entity),
                    Arrays.asList(new Pair<>(EnumItemSlot.d, CraftItemStack.asNMSCopy(item))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object entity, ItemStack item) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entity),
                    Arrays.asList(new Pair<>(EnumItemSlot.c, CraftItemStack.asNMSCopy(item))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null whenever building the entity or the packet fails.
     */
    @Override
    public Object getLightningPacket(Location location) {
        try {
            // The type is looked up by the Bukkit key of LIGHTNING_BOLT; if no type matches,
            // Optional.get throws, the outer catch prints it, and null is returned.
            EntityLightning entityLightning = new EntityLightning((EntityTypes) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), ((CraftWorld) location.getWorld()).getHandle());
            try {
                try {
                    // If a field named isSilent is declared, the public field f receives 2 when
                    // MonthlyCrate.isLightningSilent() is false and 1 when it is true; otherwise
                    // isEffect receives MonthlyCrate.lightningSilent.
                    if (Arrays.stream(entityLightning.getClass().getDeclaredFields()).filter(field -> field.getName().equalsIgnoreCase("isSilent")).findAny().isPresent()) {
                        entityLightning.getClass().getField("f").setInt(entityLightning, !MonthlyCrate.isLightningSilent() ? 2 : 1);
                    } else {
                        Field field = EntityLightning.class.getDeclaredField("isEffect");
                        if (field != null) {
                            field.setAccessible(true);
                            field.set(entityLightning, MonthlyCrate.lightningSilent);
                        }
                    }
                } catch (Exception e) {

                    // Any failure in those branches falls back to writing
                    // MonthlyCrate.lightningSilent into isSilent; a failure here ends in null with
                    // no stack trace.
                    Field field = EntityLightning.class.getDeclaredField("isSilent");
                    if (field != null) {
                        field.setAccessible(true);
                        field.set(entityLightning, MonthlyCrate.lightningSilent);
                    }
                }
                // Coordinates are cast to int, which truncates toward zero (X -3.7 becomes -3,
                // 12.9 becomes 12); the UUID comes from calling cz() reflectively.
                return new PacketPlayOutSpawnEntity(getEntityID(entityLightning),
                        (UUID) entityLightning.getClass().getMethod("cz").invoke(entityLightning), (int) location.getX(), (int) location.getY(), (int) location.getZ(), 0.0F, 0.0F,
                        EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0.0D, 0.0D, 0.0D), 0.0D);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getEntityGiant(Location location) {
        // The giant is built only for packets, placed at the location's coordinates and rotation,
        // and set up through several one-letter setters, with n(true) called reflectively.
        EntityGiantZombie zombie = new EntityGiantZombie((EntityTypes) EntityTypes.a(EntityType.GIANT.getKey().getKey()).get(), ((CraftWorld) location.getWorld()).getHandle());
        zombie.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        zombie.k(true);
        try {
            zombie.getClass().getMethod("n", boolean.class).invoke(zombie, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        zombie.a_(true);
        zombie.f(true);
        zombie.e(true);
        zombie.v(false);
        zombie.u(false);
        return zombie;
    }

    /**
     * Returns the toString of the value from a reflective cz() call, or an empty string if that
     * fails.
     */
    @Override
    public String getGiantUniqueID(Object entity) {
        try {
            return entity.getClass().getMethod("cz").invoke(entity).toString();
        } catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }
    }

    /**
     * Like setInvisible, this requires an EntityArmorStand and passes the flag straight to q.
     */
    @Override
    public void setCustomNameVisible(Object entity, boolean mode) {
        ((EntityArmorStand) entity).q(mode);
    }

    /**
     * Any material other than CHEST produces an ender chest tile entity. Coordinates are floored
     * to ints.
     */
    public Object getBlockTileEntity(Material material, Location location) {
        try {
            Object s;
            if (material == Material.CHEST) {
                s = new TileEntityChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) Blocks.cv.getClass().getMethod("n").invoke(Blocks.cv));
            } else {
                s = new TileEntityEnderChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) Blocks.fG.getClass().getMethod("n").invoke(Blocks.fG));
            }
            return s;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The state comes from calling n() reflectively on Blocks.fG; getBlockX floors, so X -0.5
     * targets block -1.
     */
    public Object getEnderChestPacket(Location location) {
        try {

            IBlockData data = (IBlockData) Blocks.fG.getClass().getMethod("n").invoke(Blocks.fG);

            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as getEnderChestPacket, but with the state taken from Blocks.cv.
     */
    public Object getChestPacket(Location location) {
        try {

            IBlockData data = (IBlockData) Blocks.cv.getClass().getMethod("n").invoke(Blocks.cv);

            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getOpenEnderChestPacket(Location location) {
        return getOpenEnderChestPacket(location, true);
    }

    /**
     * The Block is obtained by calling static Block.a with the result of r() on Blocks.fG; the
     * packet's last argument is 1 when open and 0 otherwise, after a fixed 1.
     */
    @Override
    public Object getOpenEnderChestPacket(Location location, boolean open) {
        try {
            Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.fG.getClass().getMethod("r").invoke(Blocks.fG));

            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getOpenChestPacket(Location location) {
        return getOpenChestPacket(location, true);
    }

    /**
     * Same as the ender chest variant, but built from Blocks.cv.
     */
    @Override
    public Object getOpenChestPacket(Location location, boolean open) {
        try {
            Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.cv.getClass().getMethod("r").invoke(Blocks.cv));

            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Anything that isn't an EntityArmorStand is cast to EntityGiantZombie, so item entities must
     * go through teleportItem instead.
     */
    @Override
    public void teleport(Location location, Object entity) {
        if (entity instanceof EntityArmorStand) {
            EntityArmorStand stand = (EntityArmorStand) entity;
            stand.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        } else {
            EntityGiantZombie zombie = (EntityGiantZombie) entity;
            zombie.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        }
    }

    /**
     * Both paths resend the block's current data to the player and then the packet from calling
     * d() on the skull tile entity.
     */
    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location blockCache) {
        CraftWorld cw = (CraftWorld) blockCache.getWorld();

        // Cached locations are answered at once on the calling thread.
        if (tileEntityStorage.containsKey(blockCache.toString())) {
            TileEntitySkull head = (TileEntitySkull) tileEntityStorage.get(blockCache.toString());
            player.sendBlockChange(blockCache, blockCache.getBlock().getBlockData());
            try {
                sendPacket(player, head.getClass().getMethod("d").invoke(head));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            // A first request reads the tile entity in a task that runTask defers to the next
            // server tick, so its packets arrive a tick after the call.
            new BukkitRunnable() {

                @Override
                public void run() {
                    TileEntity entity = cw.getHandle().c_(new BlockPosition(blockCache.getBlockX(), blockCache.getBlockY(), blockCache.getBlockZ()));
                    // The entry is stored before the cast below, which requires a skull tile
                    // entity.
                    tileEntityStorage.put(blockCache.toString(), entity);
                    TileEntitySkull head = (TileEntitySkull) entity;
                    player.sendBlockChange(blockCache, blockCache.getBlock().getBlockData());
                    try {
                        sendPacket(player, head.getClass().getMethod("d").invoke(head));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    /**
     * Builds a dropped-item entity around an asNMSCopy copy of the stack; a receives
     * Integer.MAX_VALUE, and n(true) and p(visible) are called reflectively.
     */
    @Override
    public Object getEntityItem(Location location, ItemStack itemStack, boolean glow, boolean visible) {

        EntityItem i = new EntityItem(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ(), CraftItemStack.asNMSCopy(itemStack));
        i.a(Integer.MAX_VALUE);
        try {
            i.getClass().getMethod("n", boolean.class).invoke(i, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        i.d(true);
        try {
            i.getClass().getMethod("p", boolean.class).invoke(i , visible);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stack's display name becomes the entity's name only when visible is true and the
        // stack has meta with a display name.
        if (visible) {
            if (itemStack.hasItemMeta() && itemStack.getItemMeta().hasDisplayName()) {
                try {
                    i.getClass().getMethod("b", IChatBaseComponent.class).invoke(i, CraftChatMessage.fromStringOrNull(Common.colorize(itemStack.getItemMeta().getDisplayName())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (glow) {
            i.f(true);
        }

        return i;
    }

    /**
     * Uses EntityTypes.ag with the item's Bukkit id and UUID and zero velocity, so the client copy
     * shares the server-built item's id.
     */
    @Override
    public Object getItemSpawnPacket(Object entity) {
        EntityItem entityItem = (EntityItem) entity;
        org.bukkit.entity.Entity livingEntity = null;
        try {
            livingEntity = (org.bukkit.entity.Entity) EntityItem.class.getMethod("getBukkitEntity").invoke(entityItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UUID uuid = livingEntity.getUniqueId();
        int i = livingEntity.getEntityId();
        Location location = livingEntity.getLocation();
        double x = location.getX(), y = location.getY(), z = location.getZ();
        float pitch = location.getPitch(), yaw = location.getYaw();

        EntityTypes<?> entityTypes = EntityTypes.ag;
        Vec3D vec3D = new Vec3D(0, 0, 0);
        int i1 = 0;

        byte newYaw = (byte) ((int) Math.floor(yaw * 256.0F / 360.0F));
        byte newPitch = (byte) ((int) Math.floor(pitch * 256.0F / 360.0F));
        return new PacketPlayOutSpawnEntity(i, uuid, x, y, z, yaw, pitch, entityTypes, i1, vec3D, 0);
    }

    @Override
    public Object getItemDestroyPacket(Object entity) {
        try {
            return new PacketPlayOutEntityDestroy(getEntityID(entity));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * X and Z are drawn uniformly from [-0.12, 0.12) and Y from [0.17, 0.37), so every call yields
     * a different upward toss.
     */
    @Override
    public Object getItemVelocityPacket(Object entity) {
        try {
            return new PacketPlayOutEntityVelocity(getEntityID(entity), new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12), ThreadLocalRandom.current().nextDouble(0.17, 0.37), ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the first declared constructor with two parameters and passes the id and the list from
     * ar().c(); when no such constructor exists, the NoSuchElementException is caught and null is
     * returned.
     */
    @Override
    public Object getItemMetaDataPacket(Object entity) {

        EntityItem entityItem = (EntityItem) entity;

        try {
            return Arrays.stream(PacketPlayOutEntityMetadata.class.getDeclaredConstructors())
                    .filter(ch -> ch.getParameterCount() == 2).findFirst().get()
                    .newInstance(getEntityID(entity), entityItem.getClass().getMethod("ar").invoke(entityItem).getClass().getMethod("c")
                            .invoke(entityItem.getClass().getMethod("ar").invoke(entityItem)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The entity receives a copy of the stack through a, so later changes to the stack don't reach
     * it.
     */
    @Override
    public void changeItemTypePacket(Object entity, ItemStack stack) {
        ((EntityItem) entity).a(CraftItemStack.asNMSCopy(stack));
    }

    @Override
    public void teleportItem(Location location, Object entity) {
        ((EntityItem) entity).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Reads the declared field o of the server Entity class reflectively; if the lookup or read
     * fails, it returns 0 and callers still build packets with that id.
     */
    private int getEntityID(Object entity) {
        try {
            Field field = net.minecraft.world.entity.Entity.class.getDeclaredField("o");
            field.setAccessible(true);
            return field.getInt(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Forwards to a, the method getEntityArmorStand calls with true and the small overload calls
     * with small.
     */
    @Override
    public void setShowHands(Object entity, boolean showHands) {
        ((EntityArmorStand) entity).a(showHands);
    }

}

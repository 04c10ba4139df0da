/*
 * Builds client-side packets for one server version and sends or returns them. The main path is
 * the packet nametag: setNameTag spawns a named armor stand above an entity for one player and
 * records it in CacheManager and LineCacheManager, addLine stacks more stands on that list, and
 * each stand gets its own PacketUpdateTask. deleteNameTag destroys them and clears both caches.
 * The other methods build NMS entities such as armor stands, giants, dropped items and lightning,
 * and fake block states. They hand back Object packets that callers send through sendPacket. Only
 * tileEntityStorage and the debug flag are shared between calls.
 */
package me.PM2.HologramPackets.v1_21_R4;

import com.mojang.datafixers.util.Pair;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.HologramPackets.EntityHitbox;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;
import me.PM2.HologramPackets.Main.cache.CacheManager;
import me.PM2.HologramPackets.Main.cache.LineCacheManager;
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
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.EntityLightning;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.PositionMoveRotation;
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
import org.bukkit.craftbukkit.v1_21_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R4.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R4.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Implements INMSHandler on the CraftBukkit and NMS classes of the v1_21_R4 package. Where the
 * interface uses Object, each method casts it to the concrete NMS type inside, so passing the
 * wrong kind of entity fails with ClassCastException.
 */
public class NMSHandler<T> implements INMSHandler {

    /**
     * Keyed by Location.toString(), which includes world, exact coordinates, yaw and pitch. Two
     * Locations in the same block but with different fractions or facing therefore get separate
     * entries. Shared by all players.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap();
    /**
     * When true, most methods return null or do nothing. A few print a numbered marker and carry
     * on, and getEntityID prints the entity type and returns 0.
     */
    private boolean debug = false;

    @Override
    public void setNameTag(Player player, Entity entity, String message) {
        if (debug) return;

        // Colour codes written with '&' become section-sign codes here, so "&aHi" is sent as green
        // "Hi".
        message = ChatColor.translateAlternateColorCodes('&', message);

        // Guards against duplicates: a player who already has a stand for this entity gets an
        // in-place rename, and no second stand is spawned or cached.
        if (CacheManager.getArmorStand(player, entity) != null) {
            Util.rename(player, entity, message);
            return;
        }

        Location location = entity.getLocation();
        // The stand keeps the entity's x and z, and only y is raised by the hitbox modifier. An
        // entity at y 64 with a modifier y of 2.0 gets its tag at y 66.
        EntityHitbox hitbox = EntityHitbox.getFromEntity(entity);

        // Spawn armor stand
        EntityArmorStand armorStand = (EntityArmorStand) getEntityArmorStand(message, location, location.getY() + hitbox.getLocationModifier().getY());
        // Through the three-argument getEntityArmorStand the stand is built visible and without
        // arms, and the spawn packet goes only to this player.
        Util.sendPacket(player, new PacketPlayOutSpawnEntityLiving(armorStand));
        // The Bukkit wrapper, not the NMS object, is the key stored in both caches and passed to
        // the update task, so later lookups compare wrappers.
        LivingEntity bukkitArmorStand = (LivingEntity) armorStand.getBukkitEntity();
        //Register all stuff
        CacheManager.addEntry(player, entity, bukkitArmorStand);
        LineCacheManager.addEntry(player, entity, bukkitArmorStand);
        //Start task
        new PacketUpdateTask(player, bukkitArmorStand, entity);
    }

    @Override
    public void deleteNameTag(Player player, Entity entity) {
        // No cached stand means no tag for this player and entity, so the method ends without
        // sending anything.
        LivingEntity bukkitArmorStand = CacheManager.getArmorStand(player, entity);
        if (bukkitArmorStand == null) return;
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(new int[]{bukkitArmorStand.getEntityId()}));
        // Throws NullPointerException if CacheManager holds a stand for this pair but
        // LineCacheManager has no list for it.
        Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(stand -> {
            Util.sendPacket(player, new PacketPlayOutEntityDestroy(new int[]{stand.getEntityId()}));
        });
        // The line cache is cleared per player, so only this player's line entries for this
        // entity are dropped, not those of other players.
        CacheManager.removeArmorStandFromCache(entity, player);
        LineCacheManager.removeEntityFromCache(entity, player);
    }

    @Override
    public void setNameTag(Collection<? extends Player> players, Entity entity, String message) {
        // Each player is handled on its own, so every player gets a separate stand, separate cache
        // entries and a separate update task.
        players.forEach(all -> setNameTag(all, entity, message));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> players, Entity entity) {
        players.forEach(all -> deleteNameTag(all, entity));
    }

    @Override
    public void addLine(Player player, Entity entity, String message) {
        // Without a line list there is no tag yet, so the message becomes the first line through
        // setNameTag and no offset is used.
        List<LivingEntity> lines = LineCacheManager.getLines(entity, player);
        if (lines == null) {
            setNameTag(player, entity, message);
            return;
        }

        message = ChatColor.translateAlternateColorCodes('&', message);
        int count = lines.size();

        // The new stand spawns at the last line's location, which requires a non-empty list; an
        // empty list throws IndexOutOfBoundsException.
        Location location = lines.get(count - 1).getLocation();
        double y = location.getY();
        // The offset grows with the number of existing lines. With three lines it is 3 ×
        // Util.GAP_BETWEEN_LINES, and this value goes to PacketUpdateTask while the spawn y stays
        // the last line's y.
        double height = count * Util.GAP_BETWEEN_LINES;
        EntityArmorStand armorStand = (EntityArmorStand) getEntityArmorStand(message, location, y);
        PacketPlayOutSpawnEntityLiving packet  = new PacketPlayOutSpawnEntityLiving(armorStand);
        LivingEntity bukkitArmorStand;
        try {
            // The packet is sent and cached only after the reflective wrapper lookup succeeds. If
            // it throws, nothing is sent and no cache entry or task is created.
            bukkitArmorStand = (LivingEntity) armorStand.getClass().getMethod("getBukkitEntity").invoke(armorStand);
            Util.sendPacket(player, packet);
            LineCacheManager.addEntry(player, entity, (LivingEntity) bukkitArmorStand);
            new PacketUpdateTask(player, (LivingEntity) bukkitArmorStand, entity, height);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void addLine(Collection<? extends Player> players, Entity entity, String message) {
        players.forEach(all -> addLine(all, entity, message));
    }

    @Override
    public void removeLine(Player player, Entity entity, int line){
    }

    @Override

    public void removeLine(Collection<? extends Player> players, Entity entity, int line) {
        players.forEach(all -> removeLine(all, entity, line));
    }

    @Override
    public void startPipelineMonitoring(Player player) {

    }

    @Override
    public void abortPipelineMonitoring(Player player) {

    }

    @Override
    public void sendPacket(Player player, Object packet) {
        // Lets code holding packets typed as Object send them without depending on Util.
        Util.sendPacket(player, packet);
    }


    @Override
    public Object getDestroyPacket(LivingEntity le) {
        if (debug) return null;
        try {
            // The Bukkit entity must be a CraftEntity whose handle is an EntityLiving. Otherwise
            // the cast throws inside the try and null is returned.
            EntityLiving ex = (EntityLiving) ((CraftEntity) le).getHandle();
            PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(new int[]{getEntityID(ex)});
            return packet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getSpawnPacket(LivingEntity ex) {
        if (debug) System.out.println("4");

        // Id, UUID, position and facing all come from the Bukkit entity's current location at call
        // time. Yaw and pitch go to the packet as float degrees.
        final UUID entityUUID = ex.getUniqueId();
        final int entityID = ex.getEntityId();
        final double x = ex.getLocation().getX();
        final double y = ex.getLocation().getY();
        final double z = ex.getLocation().getZ();
        final float yaw = ex.getLocation().getYaw();
        final float pitch = ex.getLocation().getPitch();
        final EntityTypes<?> entityType;
        // Only GIANT selects a different type constant. Every other entity type, armor stands
        // included, is sent as the same fallback type.
        if(ex.getType() == EntityType.GIANT){
            entityType = EntityTypes.af;
        }else{
            entityType = EntityTypes.g;
        }

        // Zero velocity and zero data, so the client spawns the entity standing still.
        final Vec3D vec3d = new Vec3D(0.0, 0.0, 0.0);
        final int data = 0;
        final byte yawByte = (byte) (Math.floor(yaw * 256.0f / 360.0f));
        final byte pitchByte = (byte) (Math.floor(pitch * 256.0f / 360.0f));
        return new PacketPlayOutSpawnEntity(entityID, entityUUID, x, y, z, yaw, pitch, entityType, data, vec3d, 0.0);
    }

    @Override
    public Object getTeleportPacket(LivingEntity ex) {
        if (debug) return null;
        // The position and rotation handed to the packet are taken from the NMS handle, not from
        // ex.getLocation().
        final EntityLiving entity = (EntityLiving) ((CraftEntity) ex).getHandle();
        final int entityID = ex.getEntityId();
        final PositionMoveRotation movePlayerPacket = PositionMoveRotation.a(entity);
        // An empty flag set and onGround false are passed for every teleport built here.
        final Set flags = Collections.emptySet();
        boolean onGround = false;

        return new PacketPlayOutEntityTeleport(entityID,movePlayerPacket,flags, onGround);
    }

    @Override
    public Object getTeleportPacket(Object object) {
        if (debug) return null;
        // Accepts a raw NMS entity, as returned by getEntityArmorStand or getEntityGiant. The id
        // is read reflectively through its Bukkit wrapper, and null is returned if that fails.
        final net.minecraft.world.entity.Entity entity = ((net.minecraft.world.entity.Entity) object);
        final PositionMoveRotation movePlayerPacket = PositionMoveRotation.a(entity);
        final Set flags = Collections.emptySet();
        boolean onGround = false;
        try {
            final Object e = entity.getClass().getMethod("getBukkitEntity").invoke(entity);
            return new PacketPlayOutEntityTeleport((int) e.getClass().getMethod("getEntityId").invoke(e), movePlayerPacket, flags, onGround);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getEntityArmorStand(String customName, Location location, double y, boolean visible) {
        if (debug) System.out.println("2");

        // Chains to the five-argument overload with hasArms false.
        return this.getEntityArmorStand(customName, location, y, visible, false);
    }

    @Override
    public Object getEntityArmorStand(String customName, Location location, double y, boolean visible, boolean hasArms) {
        if (debug) System.out.println("3");

        // The y argument replaces location's Y for both construction and positioning, while x, z,
        // yaw and pitch come from location.
        final EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), y, location.getZ());
        entityArmorStand.a(location.getX(), y, location.getZ(), location.getYaw(), location.getPitch());
        entityArmorStand.k(visible);
        entityArmorStand.a(true);
        // An empty name skips the name setup entirely, and a null name throws NullPointerException
        // here. Names pass through Common.colorize and then CraftChatMessage.fromStringOrNull.
        if (!customName.equalsIgnoreCase("")) {
            setCustomNameVisible(entityArmorStand, true);
            entityArmorStand.m(true);
            entityArmorStand.t(true);
            try{
                entityArmorStand.b(CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Passing hasArms repeats the t(true) call that the named branch already makes, so it only
        // adds something for unnamed stands.
        if (hasArms)
            entityArmorStand.t(true);
        entityArmorStand.b(true);
        entityArmorStand.u(true);
        try {
            // Called reflectively by name and signature. If the lookup fails, the stack trace is
            // printed and the stand is still returned.
            entityArmorStand.getClass().getMethod("b", boolean.class).invoke(entityArmorStand, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityArmorStand;
    }


    @Override
    public Object getEntityArmorStand(String customName, Location location, double y) {
        if (debug) System.out.println("1");

        // The shortest overload: visible true, hasArms false.
        return getEntityArmorStand(customName, location, y, true);
    }

    @Override
    public void setInvisible(Object armorStand, boolean invisible) {
        if (debug) return;
        ((EntityArmorStand) armorStand).k(invisible);
    }

    @Override
    public Object getEntityArmorStand(String customName, Location location, boolean visible) {
        if (debug) return null;

        // Unlike the other overloads, y comes from location itself.
        final EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ());
        try {
            // The positioning call with a trailing int is found by reflection. A failed lookup
            // leaves the stand at its constructor position.
            entityArmorStand.getClass().getMethod("a", double.class, double.class, double.class, float.class, float.class, int.class).invoke(entityArmorStand, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flags here differ from the five-argument overload: k gets the negation of visible, a
        // gets visible, and the final reflective b call gets true instead of false.
        entityArmorStand.k(!visible);
        entityArmorStand.a(visible);
        if (!customName.equalsIgnoreCase("")) {
            entityArmorStand.p(true);
            setCustomNameVisible(entityArmorStand, true);
            try{
                entityArmorStand.b(CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
            }catch (Exception e) {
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

    @Override
    public LivingEntity getLivingEntity(Object o) {
        if (debug) System.out.println("4.1");

        try {
            // Returns the Bukkit wrapper of an NMS entity, or null if the reflective call fails.
            return (LivingEntity) ((net.minecraft.world.entity.Entity)o).getClass().getMethod("getBukkitEntity").invoke(o);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentHand(Object armorStand, ItemStack item) {
        if (debug) return null;

        try {
            // The packet carries a single slot entry. CraftItemStack.asNMSCopy copies the item, so
            // later edits to the Bukkit stack do not change the packet.
            PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(getEntityID(armorStand), Arrays.asList(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.a, CraftItemStack.asNMSCopy(item))));
            return packet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setRightArmPose(Object object, float p1x, float p1y, float p1z) {
        // The three floats are wrapped in a Vector3f as given and applied to the server-side
        // stand. The client sees the change only after a metadata packet is built and sent.
        if (debug) return;
        ((EntityArmorStand) object).d(new Vector3f(p1x, p1y, p1z));
    }

    @Override
    public void setLeftArmPose(Object object, float p1x, float p1y, float p1z) {
        if (debug) return;
        ((EntityArmorStand) object).c(new Vector3f(p1x, p1y, p1z));
    }

    @Override
    public void setRightLegPose(Object object, float p1x, float p1y, float p1z) {
        if (debug) return;
        ((EntityArmorStand) object).f(new Vector3f(p1x, p1y, p1z));
    }

    @Override
    public void setLeftLegPose(Object object, float p1x, float p1y, float p1z) {
        if (debug) return;
        ((EntityArmorStand) object).e(new Vector3f(p1x, p1y, p1z));
    }

    @Override
    public void setBodyPose(Object object, float p1x, float p1y, float p1z) {
        if (debug) return;
        ((EntityArmorStand) object).b(new Vector3f(p1x, p1y, p1z));
    }

    @Override
    public void setHeadPose(Object object, float p1x, float p1y, float p1z) {
        if (debug) return;
        ((EntityArmorStand) object).a(new Vector3f(p1x, p1y, p1z));
    }

    @Override
    public Object getPacketEntityMetadata(Object armorStand) {
        if (debug) System.out.println("5");

        final net.minecraft.world.entity.Entity entity = ((net.minecraft.world.entity.Entity) armorStand);
        List list = null;

        try {
            // The DataWatcher method is chosen by its full toString signature, so either the short
            // name c() or the long name getNonDefaultValues() is accepted. The search repeats on
            // every call.
            Method method = Arrays.stream(DataWatcher.class.getDeclaredMethods())
                    .filter(m -> m.getParameterCount() == 0)
                    .filter(m -> {
                        String s = m.toString();
                        return s.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()") || s.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.getNonDefaultValues()");
                    })
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher."));
            // The data watcher is read through the reflective "ar" call. If this or the lookup
            // above fails, list stays null and the packet is still attempted with a null list.
            Object dataWatcher = entity.getClass().getMethod("ar").invoke(entity);
            list = (List) method.invoke(dataWatcher);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            return new PacketPlayOutEntityMetadata(getEntityID(entity), list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setCustomName(Object object, String name) {
        if (debug) return;
        // Same colorize-then-fromStringOrNull path as the constructors, but invoked reflectively
        // on b(IChatBaseComponent). A failure is printed and the old name stays.
        try {
            ((EntityArmorStand)object).getClass().getMethod("b", IChatBaseComponent.class).invoke((EntityArmorStand) object, CraftChatMessage.fromStringOrNull(Common.colorize(name)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object entity, ItemStack item) {
        if (debug) return null;
        try {
            // Same as the hand packet but with a different slot constant; the body, legs and boots
            // variants below differ only in that constant.
            PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(getEntityID(entity), Arrays.asList(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));
            return packet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object entity, ItemStack item) {
        if (debug) return null;
        try {
            PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(getEntityID(entity), Arrays.asList(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.e, CraftItemStack.asNMSCopy(item))));
            return packet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object entity, ItemStack item) {
        if (debug) return null;
        try {
            PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(getEntityID(entity),  Arrays.asList(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.d, CraftItemStack.asNMSCopy(item))));
            return packet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object entity, ItemStack item) {
        if (debug) return null;
        try {
            PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(getEntityID(entity),  Arrays.asList(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.c, CraftItemStack.asNMSCopy(item))));
            return packet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getLightningPacket(Location loc) {
        try {
            // The entity type is looked up by the Bukkit key of LIGHTNING_BOLT, which is
            // "lightning_bolt".
            final EntityLightning lightning = new EntityLightning((EntityTypes<? extends EntityLightning>) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), ((CraftWorld) loc.getWorld()).getHandle());
            // This branch runs only when the library reports a version at or below MC1_20_R3;
            // newer servers go straight to the plain packet below.
            if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
                try {
                    try {
                        // Three attempts in order: if a declared field named isSilent exists, the
                        // public field f is set from MonthlyCrate.isLightningSilent(). Otherwise
                        // isEffect is set. Any exception in either path falls back to setting
                        // isSilent directly.
                        if (Arrays.stream(lightning.getClass().getDeclaredFields()).filter(field -> field.getName().equalsIgnoreCase("isSilent")).findAny().isPresent()) {
                            lightning.getClass().getField("f").setInt(lightning, !MonthlyCrate.isLightningSilent() ? 2 : 1);
                        } else {
                            final Field field = EntityLightning.class.getDeclaredField("isEffect");
                            if (field != null) {
                                field.setAccessible(true);
                                field.set(lightning, MonthlyCrate.lightningSilent);
                            }
                        }
                    } catch (Exception e) {
                        final Field field = EntityLightning.class.getDeclaredField("isSilent");
                        if (field != null) {
                            field.setAccessible(true);
                            field.set(lightning, MonthlyCrate.lightningSilent);
                        }
                    }
                    // Any failure inside the version branch is swallowed, and control falls
                    // through to the same packet below without the silence setting.
                    return new PacketPlayOutSpawnEntity(getEntityID(lightning), (UUID) lightning.getClass().getMethod("cG").invoke(lightning), (int) loc.getX(), (int) loc.getY(), (int) loc.getZ(), 0, 0, EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0.0, 0.0, 0.0), 0.0);
                } catch (Exception e) {
                }
            }
            // Coordinates are cast to int, which truncates toward zero. x = -3.7 becomes -3,
            // unlike getBlockX, which would give -4. The UUID comes from the reflective cG call.
            return new PacketPlayOutSpawnEntity(getEntityID(lightning), (UUID) lightning.getClass().getMethod("cG").invoke(lightning), (int) loc.getX(), (int) loc.getY(), (int) loc.getZ(), 0, 0, EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0.0, 0.0, 0.0), 0.0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getEntityGiant(Location spawnLocation) {
        if (debug) return null;
        // Built from the GIANT type key and positioned from spawnLocation, including yaw and
        // pitch. The object is returned for the caller to turn into packets; nothing is sent here.
        final EntityGiantZombie entityGiantZombie = new EntityGiantZombie(((EntityTypes<? extends EntityGiantZombie>)EntityTypes.a(EntityType.GIANT.getKey().getKey()).get()), ((CraftWorld) spawnLocation.getWorld()).getHandle());

        entityGiantZombie.a(spawnLocation.getX(), spawnLocation.getY(), spawnLocation.getZ(), spawnLocation.getYaw(), spawnLocation.getPitch());
        entityGiantZombie.k(true);

        try {
            entityGiantZombie.getClass().getMethod("n", boolean.class).invoke(entityGiantZombie, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        entityGiantZombie.a_(true);
        entityGiantZombie.f(true);
        entityGiantZombie.e(true);
        entityGiantZombie.v(false);
        entityGiantZombie.u(false);
        return entityGiantZombie;
    }

    @Override
    public String getGiantUniqueID(Object o) {
        if (debug) return null;
        try{
            // Returns the reflective cG result as a string. It gives an empty string if that call
            // fails and null in debug mode.
            return ((EntityGiantZombie)o).getClass().getMethod("cG").invoke(o).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void setCustomNameVisible(Object entity, boolean visible) {
        try {
            net.minecraft.world.entity.Entity entityCasted = (net.minecraft.world.entity.Entity) entity;
            // Resolved by reflection on every call. A failure is printed and the visibility stays
            // unchanged, with no exception reaching the caller.
            entityCasted.getClass().getMethod("o", boolean.class).invoke(entityCasted, visible);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Object getBlockTileEntity(Material mat, Location location) {
        if (debug) return null;
        TileEntity o = null;
        try {
            // Any Material other than CHEST produces the ender chest tile. The result is null if
            // the reflective block-state lookup fails.
            if (mat == Material.CHEST) {
                // getBlockX floors, so negative fractional coordinates round
                // down. For example, -3.4 becomes -4, not -3. The same applies to every
                // BlockPosition built this way.
                o = new TileEntityChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) Blocks.cG.getClass().getMethod("n").invoke(Blocks.cG));
            } else {
                o = new TileEntityEnderChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) Blocks.gf.getClass().getMethod("n").invoke(Blocks.gf));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    public Object getEnderChestPacket(Location location) {
        if (debug) return null;
        try {
            IBlockData blockData = (IBlockData) Blocks.gf.getClass().getMethod("n").invoke(Blocks.gf);
            // A block change packet only alters what the receiving player sees at that block
            // position; the world block is not touched.
            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), blockData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public Object getChestPacket(Location location) {
        if (debug) return null;
        try {
            IBlockData blockData = (IBlockData) Blocks.cG.getClass().getMethod("n").invoke(Blocks.cG);
            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), blockData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getOpenEnderChestPacket(Location location) {
        if (debug) return null;
        // Shorthand for the open state.
        return this.getOpenEnderChestPacket(location, true);
    }

    @Override
    public Object getOpenEnderChestPacket(Location location, boolean open) {
        if (debug) return null;
        try {
            Block block =  (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.gf.getClass().getMethod("h").invoke(Blocks.gf));
            // Block action id 1 with parameter 1 when open and 0 when closed. The Block is
            // resolved by passing the reflective h() result to Block.a(Item).
            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getOpenChestPacket(Location location) {
        if (debug) return null;
        // Shorthand for the open state.
        return this.getOpenChestPacket(location, true);
    }
    @Override
    public Object getOpenChestPacket(Location location, boolean open) {
        if (debug) return null;
        try {
            Block block =  (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.cG.getClass().getMethod("h").invoke(Blocks.cG));
            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void teleport(Location loc, Object ent) {
        if (debug) return;
        // Anything that is not an EntityArmorStand is treated as an EntityGiantZombie, so other
        // types throw ClassCastException. Only the server-side object moves and no packet is sent
        // here.
        if (ent instanceof EntityArmorStand) {
            ((EntityArmorStand)ent).a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        } else {
            ((EntityGiantZombie)ent).a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        }
    }

    @Override
    public void sendPlayerHeadTexturePacket(final Player player, final Location location) {
        if (debug) return;

        final CraftWorld world = (CraftWorld) location.getWorld();

        // A cached tile is used at once on the calling thread: the real block is resent, then the
        // tile's reflective d() packet.
        if (tileEntityStorage.containsKey(location.toString())) {
            TileEntitySkull skullTile = (TileEntitySkull) tileEntityStorage.get(location.toString());

            player.sendBlockChange(location, location.getBlock().getBlockData());

            try {
                sendPacket(player, skullTile.getClass().getMethod("d").invoke(skullTile));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // On a cache miss the tile lookup runs as a task on the main server thread a tick
            // later. This method returns before that task caches the tile and sends the packets.
            new BukkitRunnable() {
                @Override
                public void run() {
                    TileEntity tile = world.getHandle().c_(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
                    // The tile is cached before the skull cast, so the entry exists even if the
                    // cast below throws.
                    tileEntityStorage.put(location.toString(), tile);
                    TileEntitySkull skullTile = (TileEntitySkull) tile;

                    player.sendBlockChange(location, location.getBlock().getBlockData());

                    try {
                        sendPacket(player, skullTile.getClass().getMethod("d").invoke(skullTile));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    @Override
    public Object getEntityItem(Location dropLocation, ItemStack itemStack, boolean b, boolean showCustomName) {
        if (debug) return null;
        final EntityItem entityItem = new EntityItem(((CraftWorld) dropLocation.getWorld()).getHandle(), dropLocation.getX(), dropLocation.getY(), dropLocation.getZ(), CraftItemStack.asNMSCopy(itemStack));
        // Integer.MAX_VALUE is passed to a before the reflective n(true) call. A failure of n is
        // printed and the item is still built.
        entityItem.a(Integer.MAX_VALUE);
        try {
            entityItem.getClass().getMethod("n", boolean.class).invoke(entityItem, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        entityItem.d(true);
        try {
            // Visibility follows showCustomName even when the item has no display name to show.
            setCustomNameVisible(entityItem, showCustomName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A name is set only when all three conditions hold, so an item without meta or without a
        // display name stays unnamed.
        if (showCustomName && itemStack.hasItemMeta() && itemStack.getItemMeta().hasDisplayName()) {
            try {
                entityItem.b(CraftChatMessage.fromStringOrNull(Common.colorize(itemStack.getItemMeta().getDisplayName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The boolean b only triggers f(true); false leaves that flag untouched.
        if (b)
            entityItem.f(true);
        return entityItem;
    }

    @Override
    public Object getItemSpawnPacket(Object object) {
        // Id, UUID and position come from the Bukkit wrapper. If the reflective lookup fails, ent
        // stays null and the getUniqueId call below throws.
        EntityItem item = (EntityItem) object;
        Entity ent = null;
        try {
            ent = (Entity) EntityItem.class.getMethod("getBukkitEntity").invoke(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final UUID entityUUID = ent.getUniqueId();
        final int entityID = ent.getEntityId();
        final double x = ent.getLocation().getX();
        final double y = ent.getLocation().getY();
        final double z = ent.getLocation().getZ();
        final float yaw = ent.getLocation().getYaw();
        final float pitch = ent.getLocation().getPitch();
        // The type is one fixed constant for every item, with zero velocity and data 0.
        final EntityTypes<?> entityType = EntityTypes.ar;
        final Vec3D vec3d = new Vec3D(0.0, 0.0, 0.0);
        final int data = 0;
        final byte yawByte = (byte) (Math.floor(yaw * 256.0f / 360.0f));
        final byte pitchByte = (byte) (Math.floor(pitch * 256.0f / 360.0f));
        return new PacketPlayOutSpawnEntity(entityID, entityUUID, x, y, z, yaw, pitch, entityType, data, vec3d, 0.0);
    }

    @Override
    public Object getItemDestroyPacket(Object object) {
        if (debug) return null;
        try {
            PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[]{getEntityID(object)});
            return destroy;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getItemVelocityPacket(Object object) {
        if (debug) return null;
        try {
            // Each axis is drawn separately: x and z uniformly in [-0.12, 0.12) and y in [0.17,
            // 0.37). The item always gets an upward push and a small random sideways drift.
            return new PacketPlayOutEntityVelocity(getEntityID(object), new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12), ThreadLocalRandom.current().nextDouble(0.17, 0.37), ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getItemMetaDataPacket(Object object) {
        if (debug) return null;
        EntityItem entityIIn = (EntityItem) object;
        try {
            // Same signature search as getPacketEntityMetadata, except that the long name accepted
            // here is packAll().
            Method method = Arrays.stream(DataWatcher.class.getDeclaredMethods())
                    .filter(m -> m.getParameterCount() == 0)
                    .filter(m -> {
                        String s = m.toString();
                        return s.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()") || s.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.packAll()");
                    })
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher."));
            Object dataWatcher = entityIIn.getClass().getMethod("ar").invoke(entityIIn);
            Object o = method.invoke(dataWatcher);

            Object entity = entityIIn.getClass().getMethod("getBukkitEntity").invoke(entityIIn);
            // The id is read through the Bukkit wrapper, not getEntityID, so it is read the same
            // way even when debug is set.
            final int entityId = (int) entity.getClass().getMethod("getEntityId").invoke(entity);

            PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(entityId, (List) o);
            return metadata;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void changeItemTypePacket(final Object object, final ItemStack newItem) {
        // Changes only the server-side item object. Clients see the new item after a metadata
        // packet is built and sent.
        if (debug) return;
        ((EntityItem)object).a(CraftItemStack.asNMSCopy(newItem));
    }

    @Override
    public void teleportItem(Location loc, Object obj) {
        // Moves the server-side object only and sends nothing.
        if (debug) return;
        ((EntityItem)obj).a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    /**
     * Reads the id reflectively through the Bukkit wrapper. It returns 0 in debug mode or when
     * reflection fails, so packets built from it then target id 0 instead of failing.
     */
    private int getEntityID(Object o) {
        if (debug) {
            net.minecraft.world.entity.Entity ent = ((net.minecraft.world.entity.Entity)o);
            System.out.println("7: + " + ent.getBukkitEntity().getType().toString());
            return 0;
        }
        net.minecraft.world.entity.Entity entity = ((net.minecraft.world.entity.Entity) o);
        try {
            Object ent = entity.getClass().getMethod("getBukkitEntity").invoke(entity);
            return (int) ent.getClass().getMethod("getEntityId").invoke(ent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Uses the same a(boolean) call that the five-argument getEntityArmorStand makes with true and
     * the boolean overload makes with visible.
     */
    @Override
    public void setShowHands(Object entity, boolean showHands) {
        if (debug) return;
        ((EntityArmorStand) entity).a(showHands);
    }
}

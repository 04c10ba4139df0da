/*
 * Builds client-side fake entities and block effects for a Bukkit server and turns them into
 * protocol packets. Name tags are armor stands shown to one player at a time: setNameTag spawns
 * the first stand and records it in CacheManager (one tag per player and entity) and in
 * LineCacheManager (an ordered list of every stand for that pair). addLine appends further stands
 * after it, and deleteNameTag destroys them and clears both caches. Most other methods create
 * server entity objects that this code never adds to a world, adjust them, and return packets
 * typed as Object for callers to send; entity ids are read back through the Bukkit wrapper by
 * reflection. When debug is true, most methods return early without doing their work.
 */
package me.PM2.HologramPackets.v1_21_R7;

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
import net.minecraft.network.syncher.DataWatcherObject;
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
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R7.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Each handler instance keeps its own tileEntityStorage, so skull lookups cached by
 * sendPlayerHeadTexturePacket are reused only through the same instance.
 */
public class NMSHandler<T> implements INMSHandler{
    /**
     * Keyed by Location.toString(), which includes world, coordinates, yaw and pitch, so two
     * locations in the same block but with different yaw or fractional coordinates get separate
     * entries and separate lookups.
     */
    HashMap<String, TileEntity> tileEntityStorage;
    /**
     * Starts false. While true, most methods skip their work: the void ones return at once, the
     * packet builders return null, and a few only print a short marker.
     */
    private boolean debug = false;

    public NMSHandler() {
        this.tileEntityStorage = new HashMap<String, TileEntity>();
    }

    /**
     * The spawn packet goes only to this player, so other players do not see this tag unless it is
     * set for them too. The stand takes the entity's x, z, yaw and pitch.
     */
    @Override
    public void setNameTag(Player player, Entity entity, String nameTag) {
        if (debug) return;
        // Each entity carries at most one name tag per player. Later calls for the same player only
        // log and leave the existing tag in place; further text goes through addLine.
        if(CacheManager.getArmorStand(player, entity) != null){
            NameTagAPI.getInstance().logInfo("Entity #"+entity.getUniqueId()+" (TYPE: "+entity.getType()+") already has a Name Tag, therefore a new one can't be set!");
            return;
        }
        nameTag = ChatColor.translateAlternateColorCodes('&', nameTag);
        LivingEntity entityPacketArmorStand = CacheManager.getArmorStand(player, entity);
        Location entityLoc = entity.getLocation();
        double y = entityLoc.getY();
        EntityHitbox entityHitbox = EntityHitbox.getFromEntity(entity);
        // Height is the entity's y plus the hitbox modifier's y. For example, an entity at y =
        // 64.0 whose modifier has y = 2.5 gets its stand at y = 66.5. Only y is adjusted; x and z
        // stay at the entity's position.
        y += entityHitbox.getLocationModifier().getY();
        // The three-argument overload passes invisible = true and small = false to the
        // five-argument builder.
        EntityArmorStand armorStand = (EntityArmorStand) getEntityArmorStand(nameTag, entityLoc, y);
        PacketPlayOutSpawnEntityLiving spawnPacket = new PacketPlayOutSpawnEntityLiving(armorStand);
        Util.sendPacket(player, spawnPacket);
        // The Bukkit wrapper of the same server object keeps the entity id used in the spawn
        // packet. Later destroy and teleport packets built from the cached value therefore address
        // this stand.
        entityPacketArmorStand = (LivingEntity)armorStand.getBukkitEntity();
        CacheManager.addEntry(player, entity, entityPacketArmorStand);
        // The tag stand is also stored as the first entry of the line list, and addLine relies on
        // this. A non-null list means a tag exists, and the list's size counts the tag itself.
        LineCacheManager.addEntry(player, entity, entityPacketArmorStand);
        // Created with no offset argument, unlike the line stands in addLine, which pass their
        // index in the line list.
        PacketUpdateTask updatePacket = new PacketUpdateTask(player, entityPacketArmorStand, entity);
    }

    /**
     * Sends one destroy packet per stand, then drops both cache entries so a later setNameTag for
     * this pair is accepted again. Because setNameTag put the tag stand into the line list too,
     * its id appears both in the first packet and in the loop.
     */
    @Override
    public void deleteNameTag(Player player, Entity entity) {
        LivingEntity entityArmorStand = CacheManager.getArmorStand(player, entity);
        // Nothing is sent and no cache is touched when this player has no tag on the entity.
        if (entityArmorStand == null) return;
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(new int[] { entityArmorStand.getEntityId() }));
        // requireNonNull throws NullPointerException if the tag cache has an entry but the line
        // cache does not. setNameTag fills both together, so they normally agree.
        Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(em -> {
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(new int[] { em.getEntityId() }));
        });
        // The caches are cleared only after every packet has been sent, because the loop above
        // reads the line list.
        CacheManager.removeArmorStandFromCache(entity, player);
        LineCacheManager.removeEntityFromCache(entity, player);
  }
    /**
     * Calls the single-player overload for each player. Every player gets their own stand with its
     * own entity id, and the duplicate check applies to each player separately.
     */
    @Override
    public void setNameTag(Collection<? extends Player> players, Entity entity, String nameTag) {
        players.forEach(player -> setNameTag(player, entity, nameTag));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> players, Entity entity) {
        players.forEach(player -> deleteNameTag(player, entity));
    }

    /**
     * With no line list yet, the text becomes the name tag itself, so the first addLine on an
     * untagged entity behaves like setNameTag. Later lines are spawned one at a time at the last
     * stand's position and appended to the same list.
     */
    @Override
    public void addLine(Player player, Entity entity, String line) {
        List<LivingEntity> lines;
        if ((lines = LineCacheManager.getLines(entity, player)) == null) {
            setNameTag(player, entity, line);
            return;
        }
        line = ChatColor.translateAlternateColorCodes('&', line);
        // Read before the new stand is appended, so it equals the new stand's index in the list.
        // With only the tag present it is 1; after one added line it is 2.
        double offset = lines.size();
        Location entityLoc;
        double y;
        // Location and y both come from the most recently added stand, so the new stand starts
        // exactly where that one is. No vertical spacing is applied in this method.
        y = (entityLoc = lines.get(lines.size() - 1).getLocation()).getY();
        EntityArmorStand entityArmorStand = (EntityArmorStand) getEntityArmorStand(line, entityLoc, y);
        Object packetArmorStandLiving = new PacketPlayOutSpawnEntityLiving(entityArmorStand);
        LivingEntity entityPacketArmorStand = (LivingEntity)entityArmorStand.getBukkitEntity();
        Util.sendPacket(player, packetArmorStandLiving);
        // Appended at the end, so lines.get(size - 1) in the next call returns this stand.
        LineCacheManager.addEntry(player, entity, entityPacketArmorStand);
        PacketUpdateTask updatePacket = new PacketUpdateTask(player, entityPacketArmorStand, entity, offset);
    }

    @Override
    public void addLine(Collection<? extends Player> collections, Entity entity, String line) {
        collections.forEach(player -> addLine(player, entity, line));
    }

    @Override
    public void removeLine(Player player, Entity entity, int line) {
    }

    @Override
    public void removeLine(Collection<? extends Player> collections, Entity entity, int line) {
        collections.forEach(player -> removeLine(player, entity, line));
  }

    @Override
    public void startPipelineMonitoring(Player player) {
    }

    @Override
    public void abortPipelineMonitoring(Player player) {
    }

    /**
     * Public entry to Util.sendPacket for the packets built by the other methods here, which
     * return them typed as Object.
     */
    @Override
    public void sendPacket(Player player, Object packet) {
        Util.sendPacket(player, packet);
    }

    /**
     * Unwraps the Bukkit entity to its server object and reads the id back through getEntityID.
     * Each of these gives null after printing the error: a wrapper that is not a CraftEntity, a
     * handle that is not an EntityLiving, or a failed reflective lookup.
     */
    @Override
    public Object getDestroyPacket(LivingEntity entityArmorStand) {if (debug) return null;
        try {
            EntityLiving nmsEntityArmorStand = (EntityLiving) ((CraftEntity)entityArmorStand).getHandle();
            PacketPlayOutEntityDestroy packetPlayOutEntityDestroy = new PacketPlayOutEntityDestroy(new int[] { getEntityID(nmsEntityArmorStand) });
            return packetPlayOutEntityDestroy;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

     /**
      * Builds a spawn packet from the Bukkit entity's own id, UUID, position and rotation, so it
      * describes the same entity that the caches and destroy packets refer to. The type is GIANT
      * for giants and armor stand for every other entity type.
      */
     @Override
     public Object getSpawnPacket(LivingEntity armorStand) {
         if (debug) System.out.println("4");
        UUID uuid = armorStand.getUniqueId();
        int id = armorStand.getEntityId();
        double x = armorStand.getLocation().getX();
        double y = armorStand.getLocation().getY();
        double z = armorStand.getLocation().getZ();
        float yaw = armorStand.getLocation().getYaw();
        float pitch = armorStand.getLocation().getPitch();
        EntityTypes<?> type;
         // Registry lookup by the type's key string. The result is unwrapped with get(), which
         // throws if nothing is registered under that key.
         if (armorStand.getType() == EntityType.GIANT){
             type = EntityTypes.a(EntityType.GIANT.getKey().getKey()).get();
         } else {
             type = EntityTypes.a(EntityType.ARMOR_STAND.getKey().getKey()).get();
         }
        // Zero velocity, so the entity appears without motion.
        Vec3D vec = new Vec3D(0, 0, 0);
        int data = 0;
        byte bYaw = (byte)(int)Math.floor(yaw * 256.0F / 360.0F);
        byte bPitch = (byte)(int)Math.floor(pitch * 256.0F / 360.0F);
        PacketPlayOutSpawnEntity packetPlayOutSpawnEntity = new PacketPlayOutSpawnEntity(id, uuid, x, y, z, yaw, pitch, type, data, vec, 0);
        return packetPlayOutSpawnEntity;
    }

    /**
     * Thin alias of getBukkitEntityId. It throws RuntimeException instead of returning a sentinel,
     * so callers that need null on failure wrap it in try.
     */
    private int getEntityID(Object nmsEntity) {
        return getBukkitEntityId(nmsEntity);
    }

    /**
     * Position and rotation come from the server object. The id comes from the Bukkit wrapper,
     * which shares it.
     */
    @Override
    public Object getTeleportPacket(LivingEntity entityArmorStand) {if (debug) return null;
        EntityLiving nmsEntityArmorStand = (EntityLiving) ((CraftEntity)entityArmorStand).getHandle();
        int entityId = entityArmorStand.getEntityId();
        PositionMoveRotation nmsPositionMoveRotation = PositionMoveRotation.a((net.minecraft.world.entity.Entity)nmsEntityArmorStand);
        // An empty relative-movement set makes every coordinate and angle absolute rather than an
        // offset from the client's current values.
        Set relativeMovement = Collections.emptySet();
        return new PacketPlayOutEntityTeleport(entityId, nmsPositionMoveRotation, relativeMovement, false);
    }

    /**
     * Same packet as the LivingEntity overload, but starting from the server object. Its id is
     * resolved reflectively, and a failure there propagates as RuntimeException.
     */
    @Override
    public Object getTeleportPacket(Object nmsEntityArmorStand) {if (debug) return null;
        PositionMoveRotation nmsPositionMoveRotation = PositionMoveRotation.a((net.minecraft.world.entity.Entity)nmsEntityArmorStand);
        Set relativeMovement = Collections.emptySet();
        return new PacketPlayOutEntityTeleport(getBukkitEntityId(nmsEntityArmorStand), nmsPositionMoveRotation, relativeMovement, false);
    }

    /**
     * Delegates with small = false.
     */
    @Override
    public Object getEntityArmorStand(String customName, Location loc, double y, boolean invisible) {
        if (debug) System.out.println("2");
        return getEntityArmorStand(customName, loc, y, invisible, false);
    }

    /**
     * The stand's x and z come from loc, while y is the separate argument, so loc's own y is
     * ignored. Names are colorized with Common.colorize before conversion; a failed conversion is
     * printed and leaves the stand unnamed.
     */
    @Override
    public Object getEntityArmorStand(String customName, Location loc, double y, boolean invisible, boolean small) {
        EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld)loc.getWorld()).getHandle(), loc.getX(), y, loc.getZ());
        entityArmorStand.a(loc.getX(), y, loc.getZ(), loc.getYaw(), loc.getPitch());
        entityArmorStand.l(invisible);
        entityArmorStand.a(true);
        // Only a non-empty name turns on custom-name visibility and the two extra flags. An empty
        // customName leaves a nameless stand, and null throws NullPointerException.
        if (!customName.equalsIgnoreCase("")) {
            setCustomNameVisible(entityArmorStand, true);
            entityArmorStand.n(true);
            entityArmorStand.u(true);
            try {
                entityArmorStand.b(CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // u(true) is already set for every named stand above, so small changes the result only for
        // stands without a name.
        if (small) {
            entityArmorStand.u(true);
        }
        entityArmorStand.b(true);
        entityArmorStand.v(true);

        // Called by reflection after the direct b(true) above. A missing method is printed, and
        // the stand is still returned.
        try {
            entityArmorStand.getClass().getMethod("b", new Class[] { boolean.class }).invoke(entityArmorStand, new Object[] { Boolean.valueOf(false) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityArmorStand;
    }

    /**
     * Delegates with invisible = true, which the five-argument overload passes to l.
     */
    @Override
    public Object getEntityArmorStand(String customName, Location loc, double y) {
        if (debug) System.out.println("1");
        return getEntityArmorStand(customName, loc, y, true);
    }

    /**
     * Only the server object changes; viewers see it after a metadata packet is built and sent.
     * Any other entity type throws ClassCastException.
     */
    @Override
    public void setInvisible(Object entityArmorStand, boolean state) {if (debug) return;
        ((EntityArmorStand) entityArmorStand).k(state);
    }

    /**
     * Unlike the other overloads, this one takes y from loc itself and ties two flags to small.
     */
    @Override
    public Object getEntityArmorStand(String customName, Location loc, boolean small) {if (debug) return null;
        EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld)loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
         try {
            // If no public a method with this six-parameter signature exists, the exception is
            // printed and the stand keeps the position given to its constructor.
            entityArmorStand.getClass().getMethod("a", new Class[] { double.class, double.class, double.class, float.class, float.class, int.class }).invoke(entityArmorStand, new Object[] { Double.valueOf(loc.getX()), Double.valueOf(loc.getY()), Double.valueOf(loc.getZ()), Float.valueOf(loc.getYaw()), Float.valueOf(loc.getPitch()), Integer.valueOf(0) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // small drives l and a in opposite directions. small = true gives l(false) and a(true);
        // small = false gives l(true) and a(false).
        entityArmorStand.l(!small);
        entityArmorStand.a(small);
        if (!customName.equalsIgnoreCase("")){
            setCustomNameVisible(entityArmorStand, true);
            try {
                entityArmorStand.b(CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        entityArmorStand.g(true);
        entityArmorStand.u(true);
        entityArmorStand.v(true);
        return entityArmorStand;
    }

     /**
      * Reads getBukkitEntity by reflection. A failed call, or a result that is not a LivingEntity,
      * is printed and returns null.
      */
     @Override
     public LivingEntity getLivingEntity(Object nmsArmorStand) {
         if (debug) System.out.println("4.1");
        try {
            return (LivingEntity)nmsArmorStand.getClass().getMethod("getBukkitEntity", new Class[0]).invoke(nmsArmorStand, new Object[0]);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * One equipment packet carrying only the hand slot, with the Bukkit item converted by
     * CraftItemStack.asNMSCopy. An id lookup failure inside getEntityID is caught here and gives
     * null.
     */
    @Override
    public Object getPacketEntityEquipmentHand(Object armorStand, ItemStack itemStack) {if (debug) return null;
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(armorStand), Arrays.asList(new Pair[] { new Pair(EnumItemSlot.a, CraftItemStack.asNMSCopy(itemStack)) }));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
     }

    /**
     * Rotation values go into the Vector3f unchanged; no unit conversion happens here. The pose is
     * set only on the server object, and the other pose setters follow the same pattern with a
     * different method.
     */
    @Override
    public void setRightArmPose(Object entityArmorStand, float rotX, float rotY, float rotZ) { if (debug) return;
        ((EntityArmorStand) entityArmorStand).d(new Vector3f(rotX, rotY, rotZ));
    }

    @Override
    public void setLeftArmPose(Object entityArmorStand, float rotX, float rotY, float rotZ) {if (debug) return;
        ((EntityArmorStand) entityArmorStand).c(new Vector3f(rotX, rotY, rotZ));
    }

    @Override
    public void setRightLegPose(Object entityArmorStand, float rotX, float rotY, float rotZ) {if (debug) return;
        ((EntityArmorStand) entityArmorStand).f(new Vector3f(rotX, rotY, rotZ));
    }

    @Override
    public void setLeftLegPose(Object entityArmorStand, float rotX, float rotY, float rotZ) {if (debug) return;
        ((EntityArmorStand) entityArmorStand).e(new Vector3f(rotX, rotY, rotZ));
    }

    @Override
    public void setBodyPose(Object entityArmorStand, float rotX, float rotY, float rotZ) {if (debug) return;
        ((EntityArmorStand) entityArmorStand).b(new Vector3f(rotX, rotY, rotZ));
    }

    @Override
    public void setHeadPose(Object entityArmorStand, float rotX, float rotY, float rotZ) {if (debug) return;
        ((EntityArmorStand) entityArmorStand).a(new Vector3f(rotX, rotY, rotZ));
    }

    /**
     * Packs the entity's current non-default data watcher values into a metadata packet. If a
     * reflective step fails, nmsDataWatcher keeps its last value: null when aD fails, or the
     * watcher itself when the second invoke fails. In the second case the List cast throws and
     * null is returned.
     */
    @Override
    public Object getPacketEntityMetadata(Object entityArmorStand) {
        if (debug) System.out.println("5");
        Object nmsDataWatcher = null;
        // The filter compares the full Method.toString() text. The method must therefore be
        // public, take no parameters and return java.util.List under one of the two spellings.
        try {
            // find the data watcher method returning its non-default values by its signature,
            // since its name differs between mappings
            Method nonDefaultValuesMethod = Arrays.stream(DataWatcher.class.getDeclaredMethods())
                    .filter(method -> method.getParameterCount() == 0)
                    .filter(method -> {
                        String methodString = method.toString();
                        return methodString.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()")
                               || methodString.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.getNonDefaultValues()");
                    })
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher."));
            // aD must return a DataWatcher. Otherwise the invoke on the next line throws
            // IllegalArgumentException, which is printed.
            nmsDataWatcher = entityArmorStand.getClass().getMethod("aD").invoke(entityArmorStand);
            nmsDataWatcher = nonDefaultValuesMethod.invoke(nmsDataWatcher);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            return new PacketPlayOutEntityMetadata(getEntityID(entityArmorStand), (List) nmsDataWatcher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the name through the reflective b(IChatBaseComponent) only. Visibility is untouched and
     * nothing is sent, so viewers see the change after a new metadata packet.
     */
    @Override
    public void setCustomName(Object entityArmorStand, String name) {if (debug) return;
        try {
            entityArmorStand.getClass().getMethod("b", new Class[] { IChatBaseComponent.class }).invoke(entityArmorStand, new Object[] { CraftChatMessage.fromStringOrNull(Common.colorize(name)) });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The head, body, legs and boots builders differ from getPacketEntityEquipmentHand only in the
     * EnumItemSlot constant. Each packet carries a single slot, so equipping several pieces takes
     * one packet per piece.
     */
    @Override
    public Object getPacketEntityEquipmentHead(Object armorStand, ItemStack itemStack) {if (debug) return null;
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(armorStand), Arrays.asList(new Pair[] { new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)) }));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object armorStand, ItemStack itemStack) {if (debug) return null;
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(armorStand), Arrays.asList(new Pair[] { new Pair(EnumItemSlot.e, CraftItemStack.asNMSCopy(itemStack)) }));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object armorStand, ItemStack itemStack) {if (debug) return null;
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(armorStand), Arrays.asList(new Pair[] { new Pair(EnumItemSlot.d, CraftItemStack.asNMSCopy(itemStack)) }));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object armorStand, ItemStack itemStack) {if (debug) return null;
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(armorStand), Arrays.asList(new Pair[] { new Pair(EnumItemSlot.c, CraftItemStack.asNMSCopy(itemStack)) }));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a lightning entity that this method does not add to a world and returns its spawn
     * packet. Coordinates are cast to int, which truncates toward zero: x = 10.8 becomes 10 and x
     * = -2.7 becomes -2. The UUID is read through getGiantUniqueID from the wrapper's handle; any
     * failure is printed and gives null.
     */
    @Override
    public Object getLightningPacket(Location loc) {
        try {
            net.minecraft.world.entity.Entity entity = new EntityLightning((EntityTypes) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), ((CraftWorld)loc.getWorld()).getHandle());
            // The silent flag is set only at or below MC1_20_R3. Later versions skip straight to
            // the shared packet build below.
            if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
                try {
                    try {
                        // If a declared field named isSilent exists, the code writes public field
                        // f; otherwise it writes isEffect. Any exception in either branch falls
                        // back to writing isSilent directly.
                        if (Arrays.stream(entity.getClass().getDeclaredFields()).filter(s -> s.getName().equalsIgnoreCase("isSilent")).findAny().isPresent()) {
                            Field isSilentField = entity.getClass().getField("f");
                            // f receives 1 when isLightningSilent() is true and 2 when it is
                            // false.
                            isSilentField.setInt(entity, !MonthlyCrate.isLightningSilent() ? 2 : 1);
                        } else {
                            Field isSilentField = EntityLightning.class.getDeclaredField("isEffect");
                            if (isSilentField != null) {
                                isSilentField.setAccessible(true);
                                isSilentField.set(entity, MonthlyCrate.lightningSilent);
                            }
                        }
                    } catch (Exception e) {
                        Field isSilentField = EntityLightning.class.getDeclaredField("isSilent");
                        if (isSilentField != null) {
                            isSilentField.setAccessible(true);
                            isSilentField.set(entity, MonthlyCrate.lightningSilent);
                        }
                    }
                    // older versions: spawn the lightning after setting its silent flag
                    return new PacketPlayOutSpawnEntity(getEntityID(entity),
                            UUID.fromString(getGiantUniqueID(getBukkitEntity(entity).getClass().getMethod("getHandle").invoke(getBukkitEntity(entity)))),
                            (int) loc.getX(), (int) loc.getY(), (int) loc.getZ(), 0, 0, (EntityTypes) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0);
                } catch (Exception e) {}
            }
            // Reached on newer versions. It is also reached on older ones when anything in the
            // block above threw, since that block's catch is empty.
            return new PacketPlayOutSpawnEntity(getEntityID(entity),
                    UUID.fromString(getGiantUniqueID(getBukkitEntity(entity).getClass().getMethod("getHandle").invoke(getBukkitEntity(entity)))),
                    (int) loc.getX(), (int) loc.getY(), (int) loc.getZ(), 0, 0, (EntityTypes) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Configures a giant at loc's position and rotation with fixed flags. A missing o(boolean)
     * method is printed, and the remaining flags are still applied. getSpawnPacket picks the GIANT
     * type for this entity's wrapper.
     */
    @Override
    public Object getEntityGiant(Location loc) {if (debug) return null;
        EntityGiantZombie entityGiant = new EntityGiantZombie((EntityTypes) EntityTypes.a(EntityType.GIANT.getKey().getKey()).get(), ((CraftWorld)loc.getWorld()).getHandle());
        entityGiant.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        entityGiant.l(true);
        try {
            entityGiant.getClass().getMethod("o",new Class[]{boolean.class}).invoke(entityGiant, new Object[]{true});
        } catch (Exception e) {
            e.printStackTrace();
        }
        entityGiant.a_(true);
        entityGiant.g(true);
        entityGiant.f(true);

        entityGiant.w(false);
        entityGiant.v(false);
        entityGiant.e(true);
        entityGiant.n(true);
        return entityGiant;
    }

    /**
     * Works for any server entity exposing getBukkitEntity, not only giants; getLightningPacket
     * uses it for the bolt. It looks the wrapper up twice and returns an empty string instead of
     * null when reflection fails.
     */
    @Override
    public String getGiantUniqueID(Object entityGiant) {if (debug) return null;
        try {
            return getBukkitEntity(entityGiant).getClass().getMethod("getUniqueId").invoke(getBukkitEntity(entityGiant)).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Creates a detached tile entity at loc's block position. This method neither places it nor
     * stores it in tileEntityStorage.
     */
    public Object getBlockTileEntity(Material type, Location loc) {if (debug) return null;
        try {
            TileEntity entity;
            // Only CHEST is tested: every other Material, including unrelated ones, yields an
            // ender chest.
            if (type == Material.CHEST) {
                // BlockPosition is built from floored coordinates. For example, x = 5.9 gives 5
                // and x = -2.3 gives -3, so negative fractional positions round down rather
                // than toward zero.
                entity = new TileEntityChest(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), (IBlockData)Blocks.cG.getClass().getMethod("n").invoke(Blocks.cG));
            } else {
                entity = new TileEntityEnderChest(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), (IBlockData)Blocks.gf.getClass().getMethod("n").invoke(Blocks.gf));
            }
            return entity;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the receiving client's view of the block at loc changes; the server block is untouched.
     * Uses the same block constant as the ender chest branch of getBlockTileEntity.
     */
    public Object getEnderChestPacket(Location loc) {if (debug) return null;
        try {
            IBlockData data = (IBlockData)Blocks.gf.getClass().getMethod("n").invoke(Blocks.gf);
            return new PacketPlayOutBlockChange(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Chest counterpart of getEnderChestPacket, using the block constant from the CHEST branch of
     * getBlockTileEntity.
     */
    public Object getChestPacket(Location loc) {if (debug) return null;
        try {
            IBlockData data = (IBlockData)Blocks.cG.getClass().getMethod("n").invoke(Blocks.cG);
            return new PacketPlayOutBlockChange(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Delegates with open = true.
     */
    @Override
    public Object getOpenEnderChestPacket(Location loc) {
        if (debug) return null;
        return getOpenEnderChestPacket(loc, true);
    }

    /**
     * Block action packet at loc's block. The block is resolved from the item returned by h() on
     * the ender chest constant. The action type is 1, and the parameter is 1 when open and 0 when
     * closed.
     */
    @Override
    public Object getOpenEnderChestPacket(Location loc, boolean open) {if (debug) return null;
        try {
            Block block = (Block)Block.class.getMethod("a", new Class[] { Item.class })
                    .invoke(Block.class, new Object[] { Blocks.gf .getClass().getMethod("h").invoke(Blocks.gf) });
            return new PacketPlayOutBlockAction(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), block, 1, open ? 1 : 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Delegates with open = true.
     */
    @Override
    public Object getOpenChestPacket(Location loc) {
        if (debug) return null;
        return getOpenChestPacket(loc, true);
    }

    /**
     * Same as the ender chest overload, but resolves the block from the chest constant.
     */
    @Override
    public Object getOpenChestPacket(Location loc, boolean open) {if (debug) return null;
        try {
            Block block = (Block)Block.class.getMethod("a", new Class[] { Item.class })
                    .invoke(Block.class, new Object[] { Blocks.cG.getClass().getMethod("h").invoke(Blocks.cG) });
            return new PacketPlayOutBlockAction(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), block, 1, open ? 1 : 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Moves only the server object; clients see the move once getTeleportPacket is built and sent.
     * Anything that is not an armor stand is cast to EntityGiantZombie, so other types, items
     * included, throw ClassCastException; items go through teleportItem instead.
     */
    @Override
    public void teleport(Location loc, Object entity) {if (debug) return;
        if (entity instanceof EntityArmorStand) {
            ((EntityArmorStand) entity).a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        } else {
            ((EntityGiantZombie) entity).a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        }
    }

    /**
     * Resends the block at loc and then the skull's tile data to one player. The first call for a
     * location defers the tile entity lookup to a task on the server thread and caches the result.
     * Later calls use the cached object at once, on the calling thread.
     */
    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location loc) {if (debug) return;
        net.minecraft.server.level.WorldServer world = ((CraftWorld)loc.getWorld()).getHandle();
        if (tileEntityStorage.containsKey(loc.toString())) {
            TileEntitySkull skull = (TileEntitySkull)tileEntityStorage.get(loc.toString());
            // Block data goes first, then the packet from the skull's reflective d(), so the
            // client has the block in place before its tile data arrives.
            player.sendBlockChange(loc, loc.getBlock().getBlockData());
            try {
                sendPacket(player, skull.getClass().getMethod("d").invoke(skull));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            (new BukkitRunnable() {
                @Override
                public void run() {
                    // The tile entity currently at the floored block position. It is cached before
                    // the cast to TileEntitySkull.
                    TileEntity entity = world.c_(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
                    tileEntityStorage.put(loc.toString(), entity);
                    TileEntitySkull skull = (TileEntitySkull)entity;
                    player.sendBlockChange(loc, loc.getBlock().getBlockData());
                    try {
                        sendPacket(player, skull.getClass().getMethod("d").invoke(skull));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).runTask(MonthlyCrate.getInstance());
        }
    }

    @Override
    public Object getEntityItem(Location loc, ItemStack item, boolean small, boolean customNameVisible) {if (debug) return null;
        EntityItem entityItem = new EntityItem(((CraftWorld)loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(item));
        try {
            // Method.invoke unboxes the Integer and widens it to double, so a receives
            // 2147483647.0. A failure here is printed and also skips setCustomNameVisible on the
            // next line.
            entityItem.getClass().getMethod("a", new Class[]{double.class}).invoke(entityItem, new Object[]{Integer.MAX_VALUE});
            setCustomNameVisible(entityItem, customNameVisible);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The name is taken only when visibility is requested and the item has a display name;
        // otherwise the entity carries no custom name.
        if (customNameVisible && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            try {
                entityItem.b(CraftChatMessage.fromStringOrNull(Common.colorize(item.getItemMeta().getDisplayName())));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return entityItem;
    }

    /**
     * Writes the flag into the entity's data watcher through the static accessor held in the
     * Entity field bn. It works for any server entity, and failures are only printed.
     */
    @Override
    public void setCustomNameVisible(Object entity, boolean visible) {
        try {
            Field bnField = net.minecraft.world.entity.Entity.class.getDeclaredField("bn"); // custom name visible
            bnField.setAccessible(true);
            // Static field, so get receives null as the instance.
            DataWatcherObject<Boolean> bnAccessor = (DataWatcherObject<Boolean>) bnField.get(null);

            net.minecraft.world.entity.Entity nmsEntityItem = (net.minecraft.world.entity.Entity) entity;
            Object dataWatcher = nmsEntityItem.getClass().getMethod("aD").invoke(nmsEntityItem);
            // getPacketEntityMetadata and getItemMetaDataPacket read their values from this same
            // watcher through aD, so the flag reaches viewers with one of those packets.
            dataWatcher.getClass().getMethod("a", DataWatcherObject.class, Object.class)
                    .invoke(dataWatcher, bnAccessor, visible);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing when reflection fails.
     */
    public Object getBukkitEntity(Object nmsEntity) {
        try {
            return nmsEntity.getClass().getMethod("getBukkitEntity").invoke(nmsEntity);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null wrapper from getBukkitEntity makes the next call throw. That and any reflective
     * failure are rethrown as RuntimeException. The packet builders here catch it and return null,
     * except getTeleportPacket(Object), which lets it propagate.
     */
    public int getBukkitEntityId(Object nmsEntity) {
        try {
            Object bukkitEntity = getBukkitEntity(nmsEntity);
            return (int) bukkitEntity.getClass().getMethod("getEntityId").invoke(bukkitEntity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a spawn packet from the item's Bukkit wrapper with zero velocity, so the item appears
     * at rest until a packet from getItemVelocityPacket is sent.
     */
    @Override
    public Object getItemSpawnPacket(Object entity) {

        EntityItem entityItem = (EntityItem)entity;
        Entity itemEntity = null;
        try {
            itemEntity = (Entity)EntityItem.class.getMethod("getBukkitEntity").invoke(entityItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UUID uuid = itemEntity.getUniqueId();
        int id = itemEntity.getEntityId();
        Location loc = itemEntity.getLocation();
        double x = loc.getX();
        double y = loc.getY();
        double z = loc.getZ();
        float yaw = loc.getYaw();
        float pitch = loc.getPitch();

        try {
            // The type constant av is used for every call, regardless of the entity passed in.
            EntityTypes<?> type = EntityTypes.av;
            Vec3D vec = new Vec3D(0, 0, 0);
            int data = 0;
            byte bYaw = (byte)(int)Math.floor(yaw * 256.0F / 360.0F);
            byte bPitch = (byte)(int)Math.floor(pitch * 256.0F / 360.0F);
            PacketPlayOutSpawnEntity packetPlayOutSpawnEntity = new PacketPlayOutSpawnEntity(id, uuid, x, y, z, yaw, pitch,type, data, vec, 0);
            return packetPlayOutSpawnEntity;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An id lookup failure is caught, printed and gives null.
     */
    @Override
    public Object getItemDestroyPacket(Object entity) {if (debug) return null;
        try {
            return new PacketPlayOutEntityDestroy(new int[] { getEntityID(entity) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each call draws fresh random motion: x and z in [-0.12, 0.12) and y in [0.17, 0.37), with
     * the upper bounds excluded by nextDouble. For example, a draw of (0.05, 0.30, -0.10) moves
     * the item up with a small sideways drift, and a second call gives a different motion.
     */
    @Override
    public Object getItemVelocityPacket(Object entity) {if (debug) return null;
        try {
            return new PacketPlayOutEntityVelocity(getEntityID(entity), new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12D, 0.12D), ThreadLocalRandom.current().nextDouble(0.17D, 0.37D), ThreadLocalRandom.current().nextDouble(-0.12D, 0.12D)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same packing as getPacketEntityMetadata, but it accepts c() or packAll() as the method and
     * resolves the id with getBukkitEntityId. A failure at any step is printed and gives null.
     */
    @Override
    public Object getItemMetaDataPacket(Object entity) {if (debug) return null;
        EntityItem entityItem = (EntityItem)entity;
        try {
            Object dataWatcher = null;
            Method nonDefaultValuesMethod = Arrays.stream(DataWatcher.class.getDeclaredMethods())
                    .filter(method -> method.getParameterCount() == 0)
                    .filter(method -> {
                        String methodString = method.toString();
                        return methodString.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()")
                               || methodString.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.packAll()");
                    })
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher."));

            dataWatcher = entityItem.getClass().getMethod("aD").invoke(entityItem);
            dataWatcher = nonDefaultValuesMethod.invoke(dataWatcher);

            try {
                return new PacketPlayOutEntityMetadata(getBukkitEntityId(entityItem), (List) dataWatcher);

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the item only on the server object; viewers see it after getItemMetaDataPacket is
     * built and sent.
     */
    @Override
    public void changeItemTypePacket(Object entity, ItemStack item) {if (debug) return;
        ((EntityItem) entity).a(CraftItemStack.asNMSCopy(item));
    }

    /**
     * Moves only the server object; nothing is sent to clients here.
     */
    @Override
    public void teleportItem(Location loc, Object entity) {if (debug) return;
        ((EntityItem) entity).a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    /**
     * Uses the same a(boolean) that getEntityArmorStand calls with true in the five-argument
     * overload and with small in the overload taking a small flag. Calling this afterwards
     * replaces that value.
     */
    @Override
    public void setShowHands(Object entityArmorStand, boolean show) {if (debug) return;
        ((EntityArmorStand) entityArmorStand).a(show);
    }
}

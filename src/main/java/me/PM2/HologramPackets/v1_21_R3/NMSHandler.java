/*
 * Builds and sends client-only packets for holograms and crate effects: per-player name tags made
 * of armor stands that this class does not add to any world, plus packet objects for equipment,
 * metadata, teleports, lightning, giants, dropped items and chest or ender chest blocks. Name tags
 * start in setNameTag or addLine, which build a stand through the getEntityArmorStand overloads,
 * send its spawn packet through Util, record it in CacheManager and LineCacheManager, and hand it
 * to a PacketUpdateTask; deleteNameTag reads those caches back to destroy one player's stands.
 * Most other methods only build NMS objects or packets and return them as Object for the caller to
 * send. Many NMS members are reached by reflection, and a failure there is printed and usually
 * becomes a null result or an entity id of -1. The debug flag short-circuits most methods, and
 * tileEntityStorage keeps skull tile entities between calls.
 */
package me.PM2.HologramPackets.v1_21_R3;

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
import org.bukkit.craftbukkit.v1_21_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R3.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The type parameter T appears nowhere in the class body. Instances hold two pieces of state, the
 * tile entity map and the debug flag; everything else lives in the static caches and in the NMS
 * objects the methods return.
 */
@SuppressWarnings("VulnerableCodeUsages")
public class NMSHandler<T> implements INMSHandler {

    /**
     * Keyed by Location.toString(), which in Bukkit includes the world, the exact double
     * coordinates, pitch and yaw. Two locations in the same block that differ only in fractional
     * coordinates or rotation therefore get separate entries. Only the main-thread task in
     * sendPlayerHeadTexturePacket puts entries, and nothing in this class removes them.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();
    /**
     * When true, most methods return null or do nothing. A few print a numeric marker such as "1"
     * or "4" to standard output and then carry on. Nothing in this class assigns it after
     * initialisation.
     */
    private boolean debug = false;

    @Override
    public void setNameTag(Player p, Entity finalEntity, String name) {

        // Order matters below: a cached armor stand is only renamed, and only otherwise is a new
        // stand spawned.
        if(debug) return;

        // Converts '&' color codes before the rename or spawn, so both paths see the same
        // translated text; for example "&aHello" becomes the section-sign form of green followed
        // by "Hello".
        name = ChatColor.translateAlternateColorCodes('&', name);

        if (CacheManager.getArmorStand(p, finalEntity) != null) {
            Util.rename(p, finalEntity, name);
            return;
        }

        Location entityLocation = finalEntity.getLocation();
        EntityHitbox entityHitbox = EntityHitbox.getFromEntity(finalEntity);

        // The stand sits above the entity by the hitbox's Y modifier. For example, an entity at y
        // = 64.0 with a modifier of 2.0 gets its stand at y = 66.0, while x, z, yaw and pitch
        // still come from the entity's own location.
        double height = entityLocation.getY() + entityHitbox.getLocationModifier().getY();
        // The three-argument overload passes invisible = true, which then passes small = false to
        // the five-argument builder. That builder uses this height in place of the location's Y.
        Object nmsStand = getEntityArmorStand(name, entityLocation, height);
        // The stand is only an object here, so the spawn packet is the only way a client learns
        // about it, and only player p receives it.
        PacketPlayOutSpawnEntityLiving spawn = new PacketPlayOutSpawnEntityLiving((EntityArmorStand) nmsStand);
        // The Bukkit wrapper supplies the entity id later used by deleteNameTag and is the value
        // both caches store.
        LivingEntity newEntity = (LivingEntity) ((EntityArmorStand) nmsStand).getBukkitEntity();

        Util.sendPacket(p, spawn);

        // The stand goes into both caches: CacheManager so a later setNameTag renames it and
        // deleteNameTag finds it, LineCacheManager as the first line so addLine stacks new lines
        // on top of it.
        CacheManager.addEntry(p, finalEntity, newEntity);
        LineCacheManager.addEntry(p, finalEntity, newEntity);

        // Constructed without an offset; addLine uses the same constructor with an extra offset
        // for each stacked line.
        new PacketUpdateTask(p, newEntity, finalEntity);

    }

    /**
     * Does nothing unless setNameTag has cached a stand for this player and entity. Otherwise it
     * sends one destroy packet for the stand and one for each cached line. The first line is the
     * same stand, because setNameTag registers it in both caches.
     */
    @Override
    public void deleteNameTag(Player p, Entity finalEntity) {
        LivingEntity getCachedArmorStand = CacheManager.getArmorStand(p, finalEntity);
        if (getCachedArmorStand == null) return;
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(new int[]{getCachedArmorStand.getEntityId()});
        Util.sendPacket(p, destroyPacket);
        // If this player has no line cache entries for the entity, only the armor stand is
        // destroyed.
        List<LivingEntity> cachedLines = LineCacheManager.getLines(finalEntity, p);
        // The lambda sends a separate destroy packet per line instead of one packet carrying all
        // the ids.
        if (cachedLines != null) cachedLines.forEach(line -> {
            PacketPlayOutEntityDestroy destroyPacket1 = new PacketPlayOutEntityDestroy(new int[]{line.getEntityId()});
            Util.sendPacket(p, destroyPacket1);
        });
        // Both the armor stand cache and the line cache are cleared only for this player, so
        // other viewers keep their lines.
        CacheManager.removeArmorStandFromCache(finalEntity, p);
        LineCacheManager.removeEntityFromCache(finalEntity, p);
    }

    /**
     * Each player goes through the single-player method, so each gets its own stand object with
     * its own entity id and its own cache entries.
     */
    @Override
    public void setNameTag(Collection<? extends Player> players, Entity finalEntity, String name) {
        players.forEach(p -> setNameTag(p, finalEntity, name));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> players, Entity finalEntity) {
        players.forEach(p -> deleteNameTag(p, finalEntity));
    }

    /**
     * Appends a line for one player. With no cached lines the text becomes the name tag itself
     * through setNameTag, which also translates the color codes.
     */
    @Override
    public void addLine(Player p, Entity baseEntity, String newText) {
        List<LivingEntity> holograms = LineCacheManager.getLines(baseEntity, p);
        if(holograms == null) { //first line
            setNameTag(p, baseEntity, newText);
            return;
        }

        newText = ChatColor.translateAlternateColorCodes('&', newText);
        // lines counts the stands already cached, the base stand included.
        int lines = holograms.size();
        LivingEntity lastLine = holograms.get(lines-1);
        Location loc = lastLine.getLocation();

        // The offset grows with the line count: with one cached line it is 1 × GAP_BETWEEN_LINES,
        // and with three it is 3 × GAP_BETWEEN_LINES.
        double offset = lines * Util.GAP_BETWEEN_LINES;

        // The new stand is created at the last line's own location and height. The computed offset
        // is not applied here; it is passed to PacketUpdateTask.
        Object nmsStand = getEntityArmorStand(newText, loc, loc.getY());
        PacketPlayOutSpawnEntityLiving spawn = new PacketPlayOutSpawnEntityLiving((EntityArmorStand) nmsStand);
        LivingEntity newEntity = (LivingEntity) ((EntityArmorStand) nmsStand).getBukkitEntity();

        Util.sendPacket(p, spawn);
        // Only the line cache gets the new stand. CacheManager keeps pointing at the first stand,
        // which setNameTag renames and deleteNameTag looks up.
        LineCacheManager.addEntry(p, baseEntity, newEntity);

        new PacketUpdateTask(p, newEntity, baseEntity, offset);

    }

    @Override
    public void addLine(Collection<? extends Player> players, Entity baseEntity, String newText) {
        players.forEach(p -> addLine(p, baseEntity, newText));
    }

    @Override
    public void removeLine(Player p, Entity baseEntity, int lineToRemove) {

    }

    @Override
    public void removeLine(Collection<? extends Player> players, Entity baseEntity, int lineToRemove) {
        players.forEach(p -> removeLine(p, baseEntity, lineToRemove));
    }

    @Override
    public void startPipelineMonitoring(Player player) {

    }

    @Override
    public void abortPipelineMonitoring(Player player) {

    }

    /**
     * Lets callers that only hold the INMSHandler interface send any packet object through Util.
     */
    @Override
    public void sendPacket(Player p, Object obj) {
        Util.sendPacket(p, obj);
    }

    /**
     * Unwraps the Bukkit entity to its NMS handle and resolves the id through getEntityID. A
     * ClassCastException from a non-Craft entity, or any other failure, is printed and yields
     * null, so callers must handle null.
     */
    @Override
    public Object getDestroyPacket(LivingEntity cached) {

        if (debug)
            return null;

        try {
            EntityLiving ent = ((EntityLiving) ((CraftEntity) cached).getHandle());
            return new PacketPlayOutEntityDestroy(getEntityID(ent));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
    }

    /**
     * Builds a spawn packet straight from the Bukkit entity's id, UUID and location. The entity
     * type is EntityTypes.ae for a GIANT and EntityTypes.f for anything else. It carries zero
     * velocity and data 0, and the float yaw and pitch go to the constructor unchanged.
     */
    @Override
    public Object getSpawnPacket(LivingEntity f) {

        if(debug) {
            System.out.println("4");
        }

        UUID uuid = f.getUniqueId();
        int id = f.getEntityId();
        double x = f.getLocation().getX();
        double y = f.getLocation().getY();
        double z = f.getLocation().getZ();
        float yaw = f.getLocation().getYaw();
        float pitch = f.getLocation().getPitch();

        EntityTypes<?> entityTypes;

        if(f.getType() == EntityType.GIANT) {
            entityTypes = EntityTypes.ae;
        } else {
            entityTypes = EntityTypes.f;
        }

        Vec3D vec = new Vec3D(0, 0, 0);
        int data = 0;
        byte byteYaw = (byte)((int)Math.floor(yaw * 256.0F / 360.0F));
        byte bytePitch = (byte)((int)Math.floor(pitch * 256.0F / 360.0F));

        PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(id, uuid, x, y, z, yaw, pitch, entityTypes, data, vec, 0.0);

        return packet;
    }

    /**
     * The id comes directly from the Bukkit entity; the overload below takes an NMS entity instead
     * and resolves its id through getEntityID. The packet carries an empty set and false, and
     * nothing is caught, so a non-Craft entity throws ClassCastException.
     */
    @Override
    public Object getTeleportPacket(LivingEntity f) {
        if(debug) return null;

        EntityLiving entity = (EntityLiving) ((CraftEntity) f).getHandle();
        PositionMoveRotation mot = PositionMoveRotation.a((net.minecraft.world.entity.Entity) entity);

        return new PacketPlayOutEntityTeleport(f.getEntityId(), mot, Collections.emptySet(), false);
    }

    /**
     * The argument must be an NMS Entity; any other object throws ClassCastException, which this
     * method does not catch.
     */
    @Override
    public Object getTeleportPacket(Object o) {
        if(debug) return null;

        net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) o;
        PositionMoveRotation mot = PositionMoveRotation.a(entity);

        return new PacketPlayOutEntityTeleport(getEntityID(entity), mot, Collections.emptySet(), false);
    }

    /**
     * Passes small as false.
     */
    @Override
    public Object getEntityArmorStand(String name, Location loc, double y, boolean v) {
        if(debug) {
            System.out.println("2");
        }

        return getEntityArmorStand(name, loc, y, v, false);
    }

    /**
     * Main armor stand builder. The stand is created in the location's world handle, and the y
     * argument overrides loc.getY(); yaw and pitch come from loc. A non-empty name sets two flags
     * and the custom name. A small stand repeats u(true), which a named stand already has, so
     * small only changes the result for an empty name.
     */
    @Override
    public Object getEntityArmorStand(String name, Location loc, double y, boolean invisible, boolean small) {
        if(debug) {
            System.out.println("3");
        }

        // x and z come from loc but y comes from the parameter; both this constructor and the a
        // call use that same y.
        EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld)loc.getWorld()).getHandle(), loc.getX(), y, loc.getZ());
        entityArmorStand.a(loc.getX(), y, loc.getZ(), loc.getYaw(), loc.getPitch());

        //Als false gesetzt --> soll sichtbar sein
        //Als true gesetzt --> soll unsichtbar sein
        entityArmorStand.k(invisible);
        entityArmorStand.a(true); //showArms

        // Any empty string skips the name block; a null name throws NullPointerException here.
        if(!name.equalsIgnoreCase("")) {
            entityArmorStand.p(true);
            entityArmorStand.u(true);

            try {
                // The name is colorized before conversion to a chat component. A conversion
                // failure is printed and the stand is returned without a custom name.
                entityArmorStand.b(CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if(small) {
            entityArmorStand.u(true);
        }

        entityArmorStand.f(true);
        entityArmorStand.t(true);

        try {
            // Found at runtime through getMethod, which only sees public methods. If the lookup or
            // the call fails, the error is printed and the stand is still returned.
            entityArmorStand.getClass().getMethod("b", boolean.class).invoke(entityArmorStand, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entityArmorStand;
    }

    /**
     * Shortest overload: it fixes invisible to true and, through the four-argument overload, small
     * to false.
     */
    @Override
    public Object getEntityArmorStand(String name, Location loc, double y) {
        if(debug) {
            System.out.println("1");
        }

        return getEntityArmorStand(name, loc, y, true);
    }

    /**
     * Casts without checking, so a non-armor-stand throws ClassCastException. It makes the same k
     * call the builders use for their invisible flag.
     */
    @Override
    public void setInvisible(Object object, boolean hide) {

        if(debug)
            return;

        EntityArmorStand entityArmorStand = (EntityArmorStand) object;
        entityArmorStand.k(hide);
    }

    /**
     * Differs from the main builder: it keeps loc.getY(), and one flag v drives both k(!v) and
     * a(v). It sets u(true) for every stand, named or not, and passes true to the reflective b
     * method where the main builder passes false. Positioning goes through a reflective
     * six-argument a with a trailing 0, and a failure there is printed while the stand keeps its
     * constructor position.
     */
    @Override
    public Object getEntityArmorStand(String name, Location loc, boolean v) {

        if(debug) return null;

        EntityArmorStand e = new EntityArmorStand(((CraftWorld)loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());

        try {
            e.getClass().getMethod("a", double.class, double.class, double.class, float.class, float.class, int.class).invoke(e, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(), 0);
        } catch (Exception d) {
            d.printStackTrace();
        }

        e.k(!v); //invisible
        e.a(v); //showArms

        if(!name.equalsIgnoreCase("")) {
            e.p(true);

            try {
                e.b(CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (Exception objectAStand) {
                objectAStand.printStackTrace();
            }

        }
        e.f(true);
        e.u(true);
        e.t(true);

        try {
            e.getClass().getMethod("b", boolean.class).invoke(e, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return e;
    }

    /**
     * Reads the Bukkit wrapper by reflection, so it works on any object with a public
     * getBukkitEntity. A missing method, or a wrapper that is not a LivingEntity, is printed and
     * yields null.
     */
    @Override
    public LivingEntity getLivingEntity(Object entity) {
        if(debug) {
            System.out.println("4.1");
        }

        try {
            return (LivingEntity) entity.getClass().getMethod("getBukkitEntity").invoke(entity);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each equipment packet carries a single pair of one EnumItemSlot constant and the NMS form of
     * the item. The five methods differ only in that constant. An id that getEntityID cannot
     * resolve goes into the packet as -1.
     */
    @Override
    public Object getPacketEntityEquipmentHand(Object armorStand, ItemStack itemStack) {

        if(debug) {
            return null;
        }

        try {
            return new PacketPlayOutEntityEquipment(getEntityID(armorStand), Arrays.asList(new Pair(EnumItemSlot.a, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each pose setter wraps x, y and z in one Vector3f and passes it to a different one-letter
     * setter on the stand. An object that is not an EntityArmorStand throws ClassCastException.
     */
    @Override
    public void setRightArmPose(Object object, float x, float y, float z) {
        if(debug) {
            return;
        }

        EntityArmorStand entityArmorStand = (EntityArmorStand) object;
        entityArmorStand.d(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftArmPose(Object object, float x, float y, float z) {
        if(debug) {
            return;
        }
        EntityArmorStand entityArmorStand = (EntityArmorStand) object;
        entityArmorStand.c(new Vector3f(x, y, z));
    }

    @Override
    public void setRightLegPose(Object object, float x, float y, float z) {
        if(debug) {
            return;
        }
        EntityArmorStand entityArmorStand = (EntityArmorStand) object;
        entityArmorStand.f(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftLegPose(Object object, float x, float y, float z) {
        if(debug) {
            return;
        }
        EntityArmorStand entityArmorStand = (EntityArmorStand) object;
        entityArmorStand.e(new Vector3f(x, y, z));
    }

    @Override
    public void setBodyPose(Object object, float x, float y, float z) {
        if(debug) {
            return;
        }
        EntityArmorStand entityArmorStand = (EntityArmorStand) object;
        entityArmorStand.b(new Vector3f(x, y, z));
    }

    @Override
    public void setHeadPose(Object object, float x, float y, float z) {
        if(debug) {
            return;
        }
        EntityArmorStand entityArmorStand = (EntityArmorStand) object;
        entityArmorStand.a(new Vector3f(x, y, z));
    }

    /**
     * Unlike most methods, this one has no debug check. It picks the DataWatcher method by
     * comparing Method.toString() with two exact signatures, so a change in modifiers or return
     * type stops it from matching. It then gets the entity's watcher through the reflective
     * no-argument au and invokes the method on it.
     */
    @Override
    public Object getPacketEntityMetadata(Object object) {
        net.minecraft.world.entity.Entity nmsEntity = (net.minecraft.world.entity.Entity) object;
        List watcher = null;
        try {
            // Locate the no-arg DataWatcher method that returns the packed values
            Method found = Arrays.stream(DataWatcher.class.getDeclaredMethods())
                    .filter(metht -> metht.getParameterCount() == 0)
                    .filter(metht -> {
                        String test = metht.toString();
                        return (test.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()") || test.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.getNonDefaultValues()")
                        );
                    }).findFirst().orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher."));

            Object d = nmsEntity.getClass().getMethod("au").invoke(nmsEntity);

            watcher = (List) found.invoke(d);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is a separate try, so a failed lookup above still reaches the constructor with a
        // null list. If the constructor throws, the method returns null.
        try {
            return new PacketPlayOutEntityMetadata(getEntityID(nmsEntity), watcher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The EntityArmorStand cast sits inside the try, so a wrong object type is printed rather than
     * thrown.
     */
    @Override
    public void setCustomName(Object objectAStand, String newName) {
        if(debug) {
            return;
        }

        try {
            objectAStand.getClass().getMethod("b", IChatBaseComponent.class).invoke((EntityArmorStand) objectAStand, CraftChatMessage.fromStringOrNull(Common.colorize(newName)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public Object getPacketEntityEquipmentHead(Object armorStand, ItemStack itemStack) {
        if(debug) {
            return null;
        }
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(armorStand), Arrays.asList(new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public Object getPacketEntityEquipmentBody(Object armorStand, ItemStack itemStack) {
        if(debug) {
            return null;
        }

        try {
            return new PacketPlayOutEntityEquipment(getEntityID(armorStand), Arrays.asList(new Pair(EnumItemSlot.e, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object armorStand, ItemStack itemStack) {

        if(debug) {
            return null;
        }

        try {
            return new PacketPlayOutEntityEquipment(getEntityID(armorStand), Arrays.asList(new Pair(EnumItemSlot.d, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object armorStand, ItemStack itemStack) {

        if(debug) {
            return null;
        }

        try {
            return new PacketPlayOutEntityEquipment(getEntityID(armorStand), Arrays.asList(new Pair(EnumItemSlot.c, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Creates a lightning bolt in the location's world, using the entity type looked up by the key
     * of the LIGHTNING_BOLT entity type, and returns a spawn packet for it. Coordinates are
     * truncated to int: x = 10.7 gives 10, and x = -3.7 gives -3, since the cast rounds toward
     * zero. Any failure outside the version branch is printed and yields null.
     */
    @Override
    public Object getLightningPacket(Location loc) {

        try {

            EntityLightning lightning = new EntityLightning((EntityTypes<EntityLightning>) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), ((CraftWorld)loc.getWorld()).getHandle());

            // Compares the running server against 1.20 R3 using the NBT API version helper. Any
            // exception inside this branch is swallowed, and control falls through to the
            // identical packet built after it.
            if(MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
                try {
                    // Mark the bolt silent through whichever field this version provides
                    try {
                        if(Arrays.stream(lightning.getClass().getDeclaredFields()).anyMatch(field -> field.getName().equalsIgnoreCase("isSilent"))) {
                            // When MonthlyCrate.isLightningSilent() is false the field gets 2,
                            // otherwise 1.
                            lightning.getClass().getField("f").setInt(lightning, !MonthlyCrate.isLightningSilent() ? 2 : 1);
                        } else {
                            // getDeclaredField throws NoSuchFieldException instead of returning
                            // null, so a missing isEffect field sends control to the catch that
                            // tries isSilent.
                            Field isEffect = EntityLightning.class.getDeclaredField("isEffect");
                            if(isEffect != null) {
                                isEffect.setAccessible(true);
                                isEffect.set(lightning, MonthlyCrate.lightningSilent);
                            }
                        }
                    } catch (Exception ex) {
                        // If isSilent is also missing, this throws out to the ignored catch, and
                        // the packet is then built without any silence field set.
                        Field isSilent = EntityLightning.class.getDeclaredField("isSilent");
                        if(isSilent != null) {
                            isSilent.setAccessible(true);
                            isSilent.set(lightning, MonthlyCrate.lightningSilent);
                        }
                    }

                    // The UUID comes from the reflective no-argument cG, whose result is cast to
                    // UUID. The int coordinates widen to doubles, with zero rotation, data 0 and
                    // zero velocity.
                    return new PacketPlayOutSpawnEntity(getEntityID(lightning), (UUID) lightning.getClass().getMethod("cG").invoke(lightning), (int)loc.getX(), (int)loc.getY(), (int)loc.getZ(), 0.0F, 0.0F, (EntityTypes<?>) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0.0, 0.0, 0.0), 0.0);
                } catch (Exception ignored) {
                }
            }

            return new PacketPlayOutSpawnEntity(getEntityID(lightning), (UUID) lightning.getClass().getMethod("cG").invoke(lightning), (int)loc.getX(), (int)loc.getY(), (int)loc.getZ(), 0.0F, 0.0F, (EntityTypes<?>) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0.0, 0.0, 0.0), 0.0);

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a giant in the location's world at loc's position and rotation, sets several
     * one-letter flags, and calls n(true) by reflection, printing any failure. The giant is only
     * returned, not added to the world.
     */
    @Override
    public Object getEntityGiant(Location loc) {
        if(debug) {
            return null;
        }

        EntityGiantZombie giant = new EntityGiantZombie((EntityTypes<EntityGiantZombie>) EntityTypes.a(EntityType.GIANT.getKey().getKey()).get(), ((CraftWorld)loc.getWorld()).getHandle());

        giant.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        giant.k(true);

        try {
            giant.getClass().getMethod("n", boolean.class).invoke(giant, true);
        } catch (Exception g) {
            g.printStackTrace();
        }

        giant.a_(true);
        giant.f(true);
        giant.e(true);
        giant.v(false);
        giant.u(false);

        return giant;
    }

    /**
     * Returns the cG result as text. It gives null in debug mode and an empty string on any
     * failure, a ClassCastException for a non-giant included, so callers cannot count on a
     * non-empty id.
     */
    @Override
    public String getGiantUniqueID(Object object) {
        if(debug) {
            return null;
        }

        try {
            Object ui = ((EntityGiantZombie) object).getClass().getMethod("cG").invoke(object);
            return ui.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }
    /**
     * Casts directly, so any object that is not an EntityArmorStand throws ClassCastException.
     */
    @Override
    public void setCustomNameVisible(Object entityArmorStand, boolean val) {

        if(debug) {
            return;
        }

        ((EntityArmorStand)entityArmorStand).q(val);
    }

    /**
     * CHEST gives a chest tile entity; every other material, not only ENDER_CHEST, gives an ender
     * chest tile entity. Each gets the state from its Blocks field's reflective n. Block
     * coordinates come from getBlockX and its kin, which floor, so x = -0.5 maps to block -1.
     * Failures are printed and yield null.
     */
    public Object getBlockTileEntity(Material m, Location loc) {

        if(debug) {
            return null;
        }

        try {

            Object obj;

            if(m == Material.CHEST) {
                obj = new TileEntityChest(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), (IBlockData) Blocks.cD.getClass().getMethod("n").invoke(Blocks.cD));
            } else {
                obj = new TileEntityEnderChest(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), (IBlockData) Blocks.fU.getClass().getMethod("n").invoke(Blocks.fU));
            }

            return obj;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns a block change packet that shows the fU block state at the floored block position.
     * Nothing in the world is changed here; only a client that receives the packet sees the block.
     */
    public Object getEnderChestPacket(Location loc) {

        if(debug) {
            return null;
        }

        try {
            IBlockData data = (IBlockData) Blocks.fU.getClass().getMethod("n").invoke(Blocks.fU);
            return new PacketPlayOutBlockChange(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same as getEnderChestPacket, but with the cD block state.
     */
    public Object getChestPacket(Location loc) {

        if(debug) {
            return null;
        }

        try {
            IBlockData data = (IBlockData) Blocks.cD.getClass().getMethod("n").invoke(Blocks.cD);
            return new PacketPlayOutBlockChange(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Object getOpenEnderChestPacket(Location loc) {
        if(debug) {
            return null;
        }

        // Defaults to the open state, so the action value is 1.
        return getOpenEnderChestPacket(loc, true);
    }

    /**
     * Builds a block action packet with data fixed at 1 and action 1 when open, 0 when closed. The
     * Block comes from the Item that fU's reflective j returns, passed to the static
     * Block.a(Item); the receiver given to invoke is ignored for a static method. Failures are
     * printed and yield null.
     */
    @Override
    public Object getOpenEnderChestPacket(Location loc, boolean open) {
        if(debug) {
            return null;
        }

        int data = 1;
        int action = open ? 1 : 0;

        try {

            Object item = Blocks.fU.getClass().getMethod("j").invoke(Blocks.fU);
            Object block = Block.class.getMethod("a", Item.class).invoke(Block.class, item);

            return new PacketPlayOutBlockAction(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), (Block) block, data, action);

        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Object getOpenChestPacket(Location loc) {
        if(debug) {
            return null;
        }

        return getOpenChestPacket(loc, true);
    }

    /**
     * Mirrors the ender chest version but starts from cD. An open packet followed later by one
     * with open = false sends actions 1 and then 0 for the same position.
     */
    @Override
    public Object getOpenChestPacket(Location loc, boolean open) {

        if(debug) {
            return null;
        }

        int data = 1;
        int action = open ? 1 : 0;

        try {

            Object item = Blocks.cD.getClass().getMethod("j").invoke(Blocks.cD);
            Object block = Block.class.getMethod("a", Item.class).invoke(Block.class, item);

            return new PacketPlayOutBlockAction(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), (Block) block, data, action);

        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only updates the NMS object's stored position and rotation; no packet is sent here. Anything
     * that is not an EntityArmorStand is cast to EntityGiantZombie, so other types throw
     * ClassCastException.
     */
    @Override
    public void teleport(Location loc, Object object) {

        if(debug) {
            return;
        }

        if(object instanceof EntityArmorStand) {
            EntityArmorStand entity = (EntityArmorStand) object;
            entity.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        } else {
            EntityGiantZombie entity = (EntityGiantZombie) object;
            entity.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        }

    }

    /**
     * On a cache hit everything runs on the calling thread. On a miss the lookup is scheduled with
     * runTask, so it runs on the server's main thread at a later tick and this method returns
     * before anything is sent. Either way, the real block data goes to the player first, then the
     * packet from the tile entity's reflective d.
     */
    @Override
    public void sendPlayerHeadTexturePacket(Player p, Location loc) {

        if(debug) {
            return;
        }

        final CraftWorld cw = (CraftWorld) loc.getWorld();

        // Reuse the cached skull tile entity; otherwise look it up on the main thread and cache it
        if(tileEntityStorage.containsKey(loc.toString())) {
            TileEntitySkull tes = (TileEntitySkull) tileEntityStorage.get(loc.toString());
            p.sendBlockChange(loc, loc.getBlock().getBlockData());

            try {
                sendPacket(p, tes.getClass().getMethod("d").invoke(tes));
            } catch (Exception a) {
                a.printStackTrace();
            }

            return;
        }

        new BukkitRunnable() {

            @Override
            public void run() {
                // The tile entity is stored before the TileEntitySkull cast, so whatever c_
                // returns for the position is cached under the location string.
                TileEntity te = cw.getHandle().c_(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
                tileEntityStorage.put(loc.toString(), te);
                TileEntitySkull tes = (TileEntitySkull) te;
                p.sendBlockChange(loc, loc.getBlock().getBlockData());

                try {
                    sendPacket(p, tes.getClass().getMethod("d").invoke(tes));
                } catch (Exception a) {
                    a.printStackTrace();
                }

            }
        }.runTask(MonthlyCrate.getInstance());


    }

    /**
     * Builds a dropped-item entity holding the NMS form of the item, calls a(Integer.MAX_VALUE),
     * and calls n(true) by reflection. The showName flag goes to p. A custom name is set only when
     * showName is true and the item meta has a display name. glow adds f(true). The entity is only
     * returned, not spawned.
     */
    @Override
    public Object getEntityItem(Location loc, ItemStack item, boolean glow, boolean showName) {

        if(debug) {
            return null;
        }

        net.minecraft.world.entity.item.EntityItem entityToShow = new net.minecraft.world.entity.item.EntityItem(((CraftWorld)loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(item));
        entityToShow.a(Integer.MAX_VALUE);

        try {
            entityToShow.getClass().getMethod("n", boolean.class).invoke(entityToShow, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        entityToShow.d(true);

        try {
            entityToShow.p(showName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(showName && item.hasItemMeta()) {
            if(item.getItemMeta().hasDisplayName()) {
                Object iChatBaseComponent = CraftChatMessage.fromStringOrNull(Common.colorize(item.getItemMeta().getDisplayName()));

                try {
                    entityToShow.b((IChatBaseComponent)iChatBaseComponent);
                } catch (Exception a) {
                    a.printStackTrace();
                }

            }
        }

        if(glow) {
            entityToShow.f(true);
        }

        return entityToShow;
        
    }

    /**
     * No debug check. It reads id, UUID and location from the Bukkit wrapper, always uses
     * EntityTypes.aq, and sends zero velocity and data 0, like getSpawnPacket. The wrapper is read
     * through a reflective getBukkitEntity.
     */
    @Override
    public Object getItemSpawnPacket(Object itemEntity) {
        EntityItem f = (EntityItem) itemEntity;

        Entity entity = null;

        try {
            entity = (Entity) f.getClass().getMethod("getBukkitEntity").invoke(f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        UUID uuid = entity.getUniqueId();
        int id = entity.getEntityId();
        double x = entity.getLocation().getX();
        double y = entity.getLocation().getY();
        double z = entity.getLocation().getZ();
        float yaw = entity.getLocation().getYaw();
        float pitch = entity.getLocation().getPitch();

        EntityTypes<?> entityTypes = EntityTypes.aq;

        Vec3D vec = new Vec3D(0, 0, 0);
        int data = 0;
        byte byteYaw = (byte)((int)Math.floor(yaw * 256.0F / 360.0F));
        byte bytePitch = (byte)((int)Math.floor(pitch * 256.0F / 360.0F));

        PacketPlayOutSpawnEntity packet = new PacketPlayOutSpawnEntity(id, uuid, x, y, z, yaw, pitch, entityTypes, data, vec, 0.0);

        return packet;
    }

    /**
     * The id comes from getEntityID, so an unresolved entity gives a destroy packet for id -1
     * rather than null.
     */
    @Override
    public Object getItemDestroyPacket(Object itemEntity) {

        if(debug) {
            return null;
        }

        try {
            return new PacketPlayOutEntityDestroy(getEntityID(itemEntity));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The velocity is random, not the entity's own: x and z lie in [-0.12, 0.12) and y in [0.17,
     * 0.37), since nextDouble excludes the upper bound. One call might give (0.05, 0.25, -0.10).
     */
    @Override
    public Object getItemVelocityPacket(Object itemEntity) {

        if(debug) {
            return null;
        }

        try {
            return new PacketPlayOutEntityVelocity(getEntityID(itemEntity), new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12), ThreadLocalRandom.current().nextDouble(0.17, 0.37), ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same method lookup as getPacketEntityMetadata, but inside a single try, so any failure,
     * including no matching signature, returns null instead of a packet with a null list.
     */
    @Override
    public Object getItemMetaDataPacket(Object itemEntity) {
        if(debug) {
            return null;
        }

        EntityItem nmsEntity = (EntityItem) itemEntity;
        try {
            // Locate the no-arg DataWatcher method that returns the packed values
            Method found = Arrays.stream(DataWatcher.class.getDeclaredMethods())
                    .filter(metht -> metht.getParameterCount() == 0)
                    .filter(metht -> {
                        String test = metht.toString();
                        return (test.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()") || test.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.packAll()")
                        );
                    }).findFirst().orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher."));

            Object d = nmsEntity.getClass().getMethod("au").invoke(nmsEntity);

            List watcher = (List) found.invoke(d);

            return new PacketPlayOutEntityMetadata(getEntityID(nmsEntity), watcher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Only replaces the item held by the NMS entity; no packet is built or sent here. A
     * non-EntityItem throws ClassCastException.
     */
    @Override
    public void changeItemTypePacket(Object itemEntity, ItemStack stack) {
        if(debug) {
            return;
        }
        ((EntityItem)itemEntity).a(CraftItemStack.asNMSCopy(stack));
    }

    /**
     * Like teleport, it only moves the NMS object; a non-EntityItem throws ClassCastException.
     */
    @Override
    public void teleportItem(Location loc, Object itemEntity) {

        if(debug) {
            return;
        }

        ((EntityItem)itemEntity).a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    /**
     * Tries public methods, inherited ones included, in a fixed order: getEntityId, then getId,
     * then the Bukkit wrapper's getEntityId. A Bukkit CraftEntity takes the first branch. Any
     * failure is printed and yields -1, which callers put into packets unchecked.
     */
    private int getEntityID(Object paramEntity) {
        try {

            if(Arrays.stream(paramEntity.getClass().getMethods()).anyMatch(f -> f.getName().equalsIgnoreCase("getEntityId"))) {
                return (int) paramEntity.getClass().getMethod("getEntityId").invoke(paramEntity);
            } else if(Arrays.stream(paramEntity.getClass().getMethods()).anyMatch(f -> f.getName().equalsIgnoreCase("getId"))) {
                return (int) paramEntity.getClass().getMethod("getId").invoke(paramEntity);
            } else {
                net.minecraft.world.entity.Entity e = (net.minecraft.world.entity.Entity) paramEntity;

                Object f = e.getClass().getMethod("getBukkitEntity").invoke(e);
                Object getEntityId = f.getClass().getMethod("getEntityId").invoke(f);
                return (int) getEntityId;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Makes the same a call that the main builder makes with true for every stand; a
     * non-armor-stand throws ClassCastException.
     */
    @Override
    public void setShowHands(Object object, boolean val) {
        if(debug) {
            return;
        }

        ((EntityArmorStand)object).a(val);
    }

}

/*
 * Builds NMS entities (armor stands, a giant zombie, dropped items and lightning) and block tile
 * entities without adding them to the world here. It turns them into protocol packets sent to
 * chosen players, so these objects exist only on those clients. Name tags are the main flow:
 * setNameTag spawns a stand above an entity, and addLine stacks further stands. Both register
 * their stands in CacheManager and LineCacheManager and start a PacketUpdateTask per stand, and
 * deleteNameTag reads those caches back to send destroy packets. Entity ids come from the Bukkit
 * view of each entity, either directly or by reflection in getBukkitEntityId, and many NMS members
 * are reached by short name through reflection.
 */
package me.PM2.HologramPackets.v1_21_R5;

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
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R5.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler<T> implements INMSHandler {
    /**
     * Tile entities read by sendPlayerHeadTexturePacket, keyed by Location.toString(), which
     * includes world, coordinates, yaw and pitch, so the same block reached with a different yaw
     * or pitch gets its own entry.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();
    /**
     * When set, many methods return null or return early and a few only print a short marker; some
     * methods, such as setCustomNameVisible, getLightningPacket and the id helpers, do not check
     * it at all.
     */
    private boolean debug = false;
    /**
     * Spawns one stand above the entity for this player. The height is the entity's Y plus the Y
     * of its hitbox location modifier: a Y of 64 with a modifier of 2.1 puts the stand at 66.1,
     * while X, Z, yaw and pitch are the entity's. The stand comes from the three-argument
     * getEntityArmorStand, so true is passed as the invisible flag. It is recorded both as the
     * main stand in CacheManager and as a line in LineCacheManager, which addLine and
     * deleteNameTag depend on.
     */
    @Override
    public void setNameTag(Player p, Entity entity, String text) {
        if(debug) return;
        // Only one name tag per entity and player is allowed. A second call is logged and ignored
        // rather than stacking another stand.
        if(CacheManager.getArmorStand(p, entity) != null) {
            NameTagAPI.getInstance().logInfo("Entity #"+entity.getUniqueId()+" (TYPE: "+entity.getType()+") already has a Name Tag, therefore a new one can't be set!");

            return;
        }
        text = ChatColor.translateAlternateColorCodes('&', text);
        CacheManager.getArmorStand(p, entity);
        Location l = entity.getLocation();
        EntityHitbox h = EntityHitbox.getFromEntity(entity);
        EntityArmorStand mainStand = (EntityArmorStand) getEntityArmorStand(text, l, l.getY() + h.getLocationModifier().getY());
        Util.sendPacket(p, new PacketPlayOutSpawnEntityLiving(mainStand));
        LivingEntity mainStandEntity = (LivingEntity) mainStand.getBukkitEntity();
        CacheManager.addEntry(p, entity, mainStandEntity);
        LineCacheManager.addEntry(p, entity, mainStandEntity);
        new PacketUpdateTask(p, mainStandEntity, entity);
    }

    /**
     * Does nothing for a player without a cached main stand. Otherwise it destroys the main stand,
     * then every stand in the player's line list, and finally clears both caches for the pair. The
     * line list must exist whenever the main stand does, because setNameTag adds both together. A
     * missing list throws NullPointerException from requireNonNull before any cache is cleared.
     */
    @Override
    public void deleteNameTag(Player p, Entity entity) {
        LivingEntity stand = CacheManager.getArmorStand(p, entity);
        if(stand==null) return;
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(stand.getEntityId());
        Util.sendPacket(p, packet);
        Objects.requireNonNull(LineCacheManager.getLines(entity, p)).forEach(livingEntity -> Util.sendPacket(p, new PacketPlayOutEntityDestroy(livingEntity.getEntityId())));
        CacheManager.removeArmorStandFromCache(entity, p);
        LineCacheManager.removeEntityFromCache(entity, p);
    }

    /**
     * Delegates per player, so the one-tag rule applies to each player separately: players who
     * already have a tag are logged and skipped, while the rest get one.
     */
    @Override
    public void setNameTag(Collection<? extends Player> p, Entity entity, String text) {
        p.forEach(player -> {
            setNameTag(player, entity, text);
        });
    }

    /**
     * Delegates per player; players without a cached stand are skipped silently.
     */
    @Override
    public void deleteNameTag(Collection<? extends Player> p, Entity entity) {
        p.forEach(player -> {
            deleteNameTag(player, entity);
        });
    }

    /**
     * Appends a stand for this player. With no line list yet it falls back to setNameTag with the
     * same text, which starts the tag instead. Otherwise the new stand spawns exactly at the
     * position of the last cached line, and the count of existing lines becomes the offset handed
     * to PacketUpdateTask. For example, with two lines cached, the stand is created at the second
     * line's spot and gets offset 2.0. A non-null but empty list has no last line and throws
     * IndexOutOfBoundsException.
     */
    @Override
    public void addLine(Player p, Entity entity, String text) {
        List<LivingEntity> lines = LineCacheManager.getLines(entity, p);
        if(lines==null) {
            setNameTag(p, entity, text);
            return;
        }
        text = ChatColor.translateAlternateColorCodes('&', text);
        int lineNumber = lines.size();

        Location latestLocation = lines.get(lineNumber-1).getLocation();

        double lineOffset = lineNumber;
        EntityArmorStand stand = (EntityArmorStand) getEntityArmorStand(text, latestLocation, latestLocation.getY());
        PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(stand);
        LivingEntity standEntity = (LivingEntity) stand.getBukkitEntity();
        Util.sendPacket(p, packet);
        LineCacheManager.addEntry(p, entity, standEntity);
        new PacketUpdateTask(p, standEntity, entity, lineOffset);
    }

    /**
     * Delegates per player; each player's own line list decides whether a line is appended or a
     * new tag is started.
     */
    @Override
    public void addLine(Collection<? extends Player> p, Entity entity, String text) {
        p.forEach(player -> {
            addLine(player, entity, text);
        });
    }

    @Override
    public void removeLine(Player p, Entity entity, int lineNumber) {

    }

    @Override
    public void removeLine(Collection<? extends Player> p, Entity entity, int lineNumber) {
        p.forEach(player -> {
            removeLine(player, entity, lineNumber);
        });
    }

    @Override
    public void startPipelineMonitoring(Player player) {
    }

    @Override
    public void abortPipelineMonitoring(Player player) {
    }


    /**
     * Delegates to Util.sendPacket; the packets built below are passed here as plain objects.
     */
    @Override
    public void sendPacket(Player p, Object packet) {
        Util.sendPacket(p, packet);
    }

    /**
     * Casts through CraftEntity to the NMS living entity, so a non-Craft entity or a non-living
     * handle lands in the catch and yields null. The id comes from getEntityID, whose
     * RuntimeException is caught here as well.
     */
    @Override
    public Object getDestroyPacket(LivingEntity e) {
        if(debug) return null;
        try {
            EntityLiving nmsEntityLiving = (EntityLiving) ((CraftEntity) e).getHandle();
            return new PacketPlayOutEntityDestroy(getEntityID(nmsEntityLiving));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the spawn packet from the Bukkit entity's current id, UUID and location, with zero
     * velocity and zero object data. The type uses the giant key only when the Bukkit type is
     * GIANT; any other type, a dropped item included, is sent with the armor stand key. Yaw and
     * pitch go in as the location's float values.
     */
    @Override
    public Object getSpawnPacket(LivingEntity e) {
        if(debug) System.out.println("4");
        UUID uuid = e.getUniqueId();
        int entityID = e.getEntityId();
        double x = e.getLocation().getX();
        double y = e.getLocation().getY();
        double z = e.getLocation().getZ();
        float yaw = e.getLocation().getYaw();
        float pitch = e.getLocation().getPitch();
        EntityTypes<?> type;
        if(e.getType()==EntityType.GIANT) {
            type = EntityTypes.a(EntityType.GIANT.getKey().getKey()).get();
        } else {
            type = EntityTypes.a(EntityType.ARMOR_STAND.getKey().getKey()).get();
        }
        Vec3D velocity = new Vec3D(0, 0, 0);
        int objectData = 0;
        byte yaw2 = (byte) Math.floor(((float) yaw) * 256.0F / 360.0F);
        byte pitch2 = (byte) (Math.floor(((float) pitch) * 256.0F / 360.0F));
        return new PacketPlayOutSpawnEntity(entityID, uuid, x, y, z, yaw, pitch,type, objectData, velocity, 0);
    }

    /**
     * The position argument is built by PositionMoveRotation.a from the NMS handle, not from the
     * Bukkit location, while the id comes from the Bukkit entity and an empty flag set is passed.
     * A handle that is not an EntityLiving throws ClassCastException to the caller.
     */
    @Override
    public Object getTeleportPacket(LivingEntity e) {
        if(debug) return null;
        EntityLiving nmsarmorstand = (EntityLiving) ((CraftEntity) e).getHandle();

        int entityID = e.getEntityId();

        PositionMoveRotation pos = PositionMoveRotation.a(nmsarmorstand);
        Set flags = Collections.emptySet();

        return new PacketPlayOutEntityTeleport(entityID, pos, flags, false);
    }

    /**
     * Same packet for a raw NMS entity; it pairs with teleport and teleportItem, which change the
     * NMS object without sending anything. The id lookup through getBukkitEntityId has no catch
     * here, so a reflection failure reaches the caller as RuntimeException instead of null.
     */
    @Override
    public Object getTeleportPacket(Object e) {
        if(debug) return null;
        net.minecraft.world.entity.Entity nmsarmorstand = (net.minecraft.world.entity.Entity) e;

        PositionMoveRotation pos = PositionMoveRotation.a(nmsarmorstand);
        Set flags = Collections.emptySet();

        return new PacketPlayOutEntityTeleport(getBukkitEntityId(nmsarmorstand), pos, flags, false);
    }

    /**
     * Passes false for small.
     */
    @Override
    public Object getEntityArmorStand(String name, Location loc, double y, boolean invisible) {
        if(debug) System.out.println("2");
        return getEntityArmorStand(name, loc, y,invisible, false);
    }

    /**
     * y replaces the location's own Y, while X, Z, yaw and pitch come from the location. An empty
     * name skips all naming; any other name turns on name visibility through setCustomNameVisible
     * and sets the colorized name. A naming failure is printed, but the stand is still returned,
     * and a null name throws NullPointerException.
     */
    @Override
    public Object getEntityArmorStand(String name, Location loc, double y, boolean invisible, boolean small) {
        if(debug);
        EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), y, loc.getZ());
        stand.a(loc.getX(), y, loc.getZ(), loc.getYaw(), loc.getPitch());
        stand.l(invisible);
        stand.a(true);
        if (!name.equalsIgnoreCase("")) {
            this.setCustomNameVisible(stand, true);
            stand.n(true);
            stand.u(true);
            try {
                stand.b(CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // With a non-empty name u(true) has already run, so small only changes stands without a
        // name.
        if (small) {
            stand.u(true);
        }
        stand.b(true);

        stand.v(true);
        try {
            // Looked up at run time by name and parameter type after the direct b(true) call; a
            // missing or failing method is printed and the stand is still returned.
            stand.getClass().getMethod("b", boolean.class).invoke(stand, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stand;
    }

    /**
     * Form used by setNameTag and addLine; it passes true for invisible and, through the next
     * overload, false for small.
     */
    @Override
    public Object getEntityArmorStand(String name, Location f, double cY) {
        if(debug) System.out.println("1");
        return getEntityArmorStand(name, f, cY, true);
    }

    /**
     * Only armor stands are accepted; any other object throws ClassCastException to the caller.
     */
    @Override
    public void setInvisible(Object e, boolean inv) {
        if(debug) return;
        EntityArmorStand stand = (EntityArmorStand) e;
        stand.k(inv);
    }

    /**
     * Alternative builder that uses the location's own Y. Position is set reflectively through a
     * six-argument a whose last argument is 0; a failure there is printed, and the stand keeps its
     * constructor position. The vector flag goes to l negated and to a unchanged, the same
     * a(boolean) that setShowHands calls. Unlike the other builder, u runs for every stand here.
     */
    @Override
    public Object getEntityArmorStand(String name, Location f, boolean vector) {
        if(debug) return null;
        EntityArmorStand stand = new EntityArmorStand(((CraftWorld) f.getWorld()).getHandle(), f.getX(), f.getY(), f.getZ());
        try {
            stand.getClass().getMethod("a", double.class,double.class,double.class,float.class,float.class,int.class).invoke(stand, f.getX(),f.getY(),f.getZ(), f.getYaw(), f.getPitch(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stand.l(!vector);
        stand.a(vector);
        if (!name.equalsIgnoreCase("")) {
            this.setCustomNameVisible(stand, true);
            try {
                stand.b(CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        stand.g(true);
        stand.u(true);
        stand.v(true);

        return stand;
    }


    /**
     * Any reflective failure is printed and returns null, including an object without
     * getBukkitEntity or a view that is not a LivingEntity, since the cast sits inside the try.
     */
    @Override
    public LivingEntity getLivingEntity(Object e) {
        if(debug) System.out.println("4.1");
        try {
            return (LivingEntity) e.getClass().getMethod("getBukkitEntity").invoke(e);
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Each equipment builder wraps a single slot and item pair in a list, so one packet changes
     * one slot. The item is an NMS copy made by CraftItemStack.asNMSCopy. This builder uses
     * EnumItemSlot.a, and a failed id lookup returns null.
     */
    @Override
    public Object getPacketEntityEquipmentHand(Object e, ItemStack it) {
        if(debug) return null;
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(e), Arrays.asList(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.a, CraftItemStack.asNMSCopy(it))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps the three angles in a Vector3f and applies it through d to the NMS stand only; nothing
     * is sent here, and non-stands throw ClassCastException.
     */
    @Override
    public void setRightArmPose(Object e, float x, float y, float z) {

        if(debug) return;
        EntityArmorStand stand = (EntityArmorStand) e;
        stand.d(new Vector3f(x, y, z));
    }

    /**
     * Same pattern as setRightArmPose, applied through c.
     */
    @Override
    public void setLeftArmPose(Object e, float x, float y, float z) {
        if(debug) return;
        EntityArmorStand stand = (EntityArmorStand) e;
        stand.c(new Vector3f(x, y, z));
    }

    /**
     * Same pattern as setRightArmPose, applied through f.
     */
    @Override
    public void setRightLegPose(Object e, float x, float y, float z) {
        if(debug) return;
        EntityArmorStand stand = (EntityArmorStand) e;
        stand.f(new Vector3f(x, y, z));
    }

    /**
     * Same pattern as setRightArmPose, applied through e.
     */
    @Override
    public void setLeftLegPose(Object e, float x, float y, float z) {
        if(debug) return;
        EntityArmorStand stand = (EntityArmorStand) e;
        stand.e(new Vector3f(x, y, z));
    }

    /**
     * Same pattern as setRightArmPose, applied through b with a Vector3f.
     */
    @Override
    public void setBodyPose(Object e, float x, float y, float z) {
        if(debug) return;
        EntityArmorStand stand = (EntityArmorStand) e;
        stand.b(new Vector3f(x, y, z));
    }

    /**
     * Same pattern as setRightArmPose, applied through a with a Vector3f.
     */
    @Override
    public void setHeadPose(Object e, float x, float y, float z) {
        if(debug) return;
        EntityArmorStand stand = (EntityArmorStand) e;
        stand.a(new Vector3f(x, y, z));
    }


    /**
     * Finds the list method by comparing each zero-argument DataWatcher method's toString
     * signature against two fixed strings, redone on every call. The instance it runs on comes
     * from the entity's au method. If the lookup or invocation fails, the error is printed, meta
     * stays null, and the packet is still attempted with that null list. A failure there or in the
     * id lookup returns null.
     */
    @Override
    public Object getPacketEntityMetadata(Object entity) {
        if(debug) System.out.println("5");
        net.minecraft.world.entity.Entity e = (net.minecraft.world.entity.Entity) entity;
        List meta = null;
        try {
            Method targetMethod = Arrays.stream(DataWatcher.class.getDeclaredMethods())
                    .filter(method -> method.getParameterCount() == 0)
                    .filter(method -> {
                        String descr = method.toString();
                        return descr.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()")
                                || descr.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.getNonDefaultValues()");
                    })
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher."));
            Object data = e.getClass().getMethod("au").invoke(e);
            meta = (List) targetMethod.invoke(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(getEntityID(e), meta);
            return packet;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Colorizes the name with Common.colorize, converts it to a chat component and sets it through
     * a reflective b taking IChatBaseComponent. An object that is not an armor stand fails inside
     * the try, and the error is printed with no name change.
     */
    @Override
    public void setCustomName(Object e, String name) {
        if(debug) return;
        try {
            e.getClass().getMethod("b", IChatBaseComponent.class).invoke((EntityArmorStand) e, CraftChatMessage.fromStringOrNull(Common.colorize(name)));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as the hand builder, using EnumItemSlot.f.
     */
    @Override
    public Object getPacketEntityEquipmentHead(Object e, ItemStack it) {
        if(debug) return null;
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(e), Arrays.asList(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.f, CraftItemStack.asNMSCopy(it))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the hand builder, using EnumItemSlot.e.
     */
    @Override
    public Object getPacketEntityEquipmentBody(Object e, ItemStack it) {
        if(debug) return null;
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(e), Arrays.asList(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.e, CraftItemStack.asNMSCopy(it))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the hand builder, using EnumItemSlot.d.
     */
    @Override
    public Object getPacketEntityEquipmentLegs(Object e, ItemStack it) {
        if(debug) return null;
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(e), Arrays.asList(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.d, CraftItemStack.asNMSCopy(it))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the hand builder, using EnumItemSlot.c.
     */
    @Override
    public Object getPacketEntityEquipmentBoots(Object e, ItemStack it) {
        if(debug) return null;
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(e), Arrays.asList(new Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>(EnumItemSlot.c, CraftItemStack.asNMSCopy(it))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a lightning entity from the LIGHTNING_BOLT key and returns its spawn packet. For
     * server versions up to MC1_20_R3 it first tries to store the silence setting on the entity.
     * When a declared field named isSilent, in any case, exists, public field f gets 1 for silent
     * and 2 otherwise; without it, the declared isEffect field gets MonthlyCrate.lightningSilent.
     * Newer versions skip that step, and any failure while building entity or packet is printed
     * and returns null.
     */
    @Override
    public Object getLightningPacket(Location f) {
        try {
            EntityLightning lightning = new EntityLightning((EntityTypes) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), ((CraftWorld) f.getWorld()).getHandle());
            if(MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
                try {
                try {
                    boolean has1_20_1_OrHigher = Arrays.stream(lightning.getClass().getDeclaredFields()).filter(field -> field.getName().equalsIgnoreCase("isSilent")).findAny().isPresent();
                    if(has1_20_1_OrHigher) {
                        lightning.getClass().getField("f")
                                .setInt(lightning, MonthlyCrate.isLightningSilent() ? 1 : 2);
                    } else {

                        Field moveEntityField = EntityLightning.class.getDeclaredField("isEffect");
                        if(moveEntityField!=null) {
                            moveEntityField.setAccessible(true);
                            moveEntityField.set(lightning, MonthlyCrate.lightningSilent);
                        }
                    }
                } catch (Exception noS) {
                    // Reached when f or isEffect cannot be set; it falls back to the declared
                    // isSilent field. If that fails too, the surrounding catch drops the error and
                    // the build further down still runs.
                    Field moveEntityField2 = EntityLightning.class.getDeclaredField("isSilent");
                    if (moveEntityField2 != null) {
                        moveEntityField2.setAccessible(true);
                        moveEntityField2.set(lightning, MonthlyCrate.lightningSilent);
                    }

                }
                    // The UUID comes from calling cK on the handle reached through getBukkitEntity
                    // and getHandle. Coordinates are cast to int, which truncates toward zero, so
                    // an X of -3.7 is sent as -3 and 12.9 as 12. If this attempt throws, the error
                    // is dropped and the identical build below runs.
                    return new PacketPlayOutSpawnEntity(getEntityID(lightning), (UUID) getBukkitEntity(lightning).getClass().getMethod("getHandle").invoke(getBukkitEntity(lightning)).getClass().getMethod("cK").invoke(getBukkitEntity(lightning).getClass().getMethod("getHandle").invoke(getBukkitEntity(lightning))), (int) f.getX(), (int) f.getY(), (int) f.getZ(), 0f, 0f, EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0);

                }catch (Exception ignore) {

                }}
                // Reached for newer versions, and for older ones when the attempt above threw.
                return new PacketPlayOutSpawnEntity(getEntityID(lightning), (UUID) getBukkitEntity(lightning).getClass().getMethod("getHandle").invoke(getBukkitEntity(lightning)).getClass().getMethod("cK").invoke(getBukkitEntity(lightning).getClass().getMethod("getHandle").invoke(getBukkitEntity(lightning))), (int) f.getX(), (int) f.getY(), (int) f.getZ(), 0f, 0f, EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a giant zombie at the location from direct setter calls, plus one reflective o call
     * whose failure is printed and skipped. No packet is made here. getSpawnPacket picks the giant
     * type for it from its Bukkit type, and teleport treats it as the non-armor-stand case.
     */
    @Override
    public Object getEntityGiant(Location f) {
        if(debug) return null;
        EntityGiantZombie stand = new EntityGiantZombie((EntityTypes) EntityTypes.a(EntityType.GIANT.getKey().getKey()).get(), ((CraftWorld) f.getWorld()).getHandle());
        stand.a(f.getX(), f.getY(), f.getZ(), f.getYaw(), f.getPitch());
        stand.l(true);
        try {
            stand.getClass().getMethod("o", boolean.class).invoke(stand, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stand.a_(true);
        stand.g(true);
        stand.f(true);
        stand.w(false);
        stand.v(false);
        stand.e(true);
        stand.n(true);
        return stand;
    }

    /**
     * A failed getBukkitEntity gives null, and a view that is not a Bukkit Entity fails the cast;
     * both end in the catch.
     */
    @Override
    public String getGiantUniqueID(Object e) {
        if(debug) return null;
        try {
            // The UUID is read from the Bukkit view. Failure returns an empty
            // string, not null.
            Object uuid = ((Entity) getBukkitEntity(e)).getUniqueId();
            return uuid.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Builds the tile with its block state from a reflective n call on a Blocks entry. The tile is
     * neither placed in a world nor added to tileEntityStorage, and any reflection failure returns
     * null.
     */
    public Object getBlockTileEntity(Material blockType, Location f) {
        if(debug) return null;
        try {
            TileEntity tile;
            if (blockType == Material.CHEST) {
                // The block position comes from getBlockX/Y/Z, which floor, so x = -0.5
                // gives -1. Any material other than CHEST produces an ender chest.
                tile = new TileEntityChest(new BlockPosition(f.getBlockX(), f.getBlockY(), f.getBlockZ()),
                        (IBlockData) Blocks.cG.getClass().getMethod("n").invoke(Blocks.cG));
            } else {
                tile = new TileEntityEnderChest(new BlockPosition(f.getBlockX(), f.getBlockY(), f.getBlockZ()),
                        (IBlockData) Blocks.gf.getClass().getMethod("n").invoke(Blocks.gf));
            }
            return tile;
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a block change at the floored block position with the state from n on Blocks.gf. Such
     * a packet only alters what the receiving client shows; the world block stays as it is.
     */
    public Object getEnderChestPacket(Location f) {
        if(debug) return null;

        try {
            IBlockData data = null;
            data = (IBlockData) Blocks.gf.getClass().getMethod("n").invoke(Blocks.gf);
            return new PacketPlayOutBlockChange(new BlockPosition(f.getBlockX(), f.getBlockY(), f.getBlockZ()), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getEnderChestPacket but with Blocks.cG, the entry getBlockTileEntity uses for CHEST.
     */
    public Object getChestPacket(Location f) {
        if(debug) return null;

        try {
            IBlockData data = null;
            data = (IBlockData) Blocks.cG.getClass().getMethod("n").invoke(Blocks.cG);
            return new PacketPlayOutBlockChange(new BlockPosition(f.getBlockX(), f.getBlockY(), f.getBlockZ()), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shorthand that passes open as true.
     */
    @Override
    public Object getOpenEnderChestPacket(Location f) {
        if(debug) return null;

        return getOpenEnderChestPacket(f, true);
    }

    /**
     * Resolves the block in two reflective steps: h on Blocks.gf, then the static Block.a with
     * that result. It builds a block action at the floored position with action type 1 and
     * parameter 1 when open, 0 when closed. Any failure returns null.
     */
    @Override
    public Object getOpenEnderChestPacket(Location f, boolean open) {
        if(debug) return null;
        try {
            Object enderChestBlock = null;
            enderChestBlock = Blocks.gf.getClass().getMethod("h").invoke(Blocks.gf);
            Block enderBlock = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, enderChestBlock);
            return new PacketPlayOutBlockAction(new BlockPosition(f.getBlockX(), f.getBlockY(), f.getBlockZ()), enderBlock, 1, open ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shorthand that passes open as true.
     */
    @Override
    public Object getOpenChestPacket(Location f) {
        if(debug) return null;

        return getOpenChestPacket(f, true);
    }

    /**
     * Same two-step resolution and action values as getOpenEnderChestPacket, starting from
     * Blocks.cG.
     */
    @Override
    public Object getOpenChestPacket(Location f, boolean open) {
        if(debug) return null;
        try {
            Object chestBlock = Blocks.cG.getClass().getMethod("h").invoke(Blocks.cG);
            Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, chestBlock);
            return new PacketPlayOutBlockAction(new BlockPosition(f.getBlockX(), f.getBlockY(), f.getBlockZ()), block, 1, open ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Calls a with the location's coordinates, yaw and pitch on the NMS object and sends nothing.
     * Armor stands are matched first and anything else is cast to EntityGiantZombie, so other
     * types throw ClassCastException.
     */
    @Override
    public void teleport(Location f, Object e) {
        if(debug) return;
        if (e instanceof EntityArmorStand) {
            EntityArmorStand nmsarmorstand = (EntityArmorStand) e;
            nmsarmorstand.a(f.getX(), f.getY(), f.getZ(),f.getYaw(),f.getPitch());
        } else {
            EntityGiantZombie g = (EntityGiantZombie) e;
            g.a(f.getX(), f.getY(), f.getZ(),f.getYaw(),f.getPitch());
        }
    }

    /**
     * On a cache hit it runs on the calling thread. The player first gets the block's current data
     * again through sendBlockChange, then the packet returned by the skull's d method. On a miss,
     * the tile lookup, caching and both sends happen in a task on the next server tick, so the
     * player sees nothing until then.
     */
    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location f) {
        if(debug) return;
        CraftWorld cw = (CraftWorld) f.getWorld();
        TileEntitySkull skull ;
        if(tileEntityStorage.containsKey(f.toString())) {
            skull = (TileEntitySkull) tileEntityStorage.get(f.toString());
            player.sendBlockChange(f, f.getBlock().getBlockData());
            try {
                sendPacket(player, skull.getClass().getMethod("d").invoke(skull));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The tile entity has to be read on the main thread
            new BukkitRunnable() {
                @Override
                public void run() {
                    TileEntity tile = cw.getHandle().c_(new BlockPosition(f.getBlockX(), f.getBlockY(), f.getBlockZ()));
                    // Cached before the cast and the sends, so later calls for this location key
                    // take the direct branch.
                    tileEntityStorage.put(f.toString(), tile);
                    TileEntitySkull loadedSkull = (TileEntitySkull) tile;
                    player.sendBlockChange(f, f.getBlock().getBlockData());
                    try {
                        sendPacket(player, loadedSkull.getClass().getMethod("d").invoke(loadedSkull));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.runTask(MonthlyCrate.getInstance());
        }


    }

    /**
     * Builds a dropped item entity holding an NMS copy of the stack. The visible flag goes to
     * setCustomNameVisible. The colorized display name becomes the entity's name only when visible
     * is true and the stack's meta has a display name; a stack without one stays unnamed even when
     * visible.
     */
    @Override
    public Object getEntityItem(Location loc, ItemStack i, boolean small, boolean visible) {
        if(debug) return null;
        EntityItem item = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(i));
        try {
            this.setCustomNameVisible(item, visible);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(visible) {
            if(i.hasItemMeta() && i.getItemMeta().hasDisplayName()) {
                try {
                    item.b(CraftChatMessage.fromStringOrNull(Common.colorize(i.getItemMeta().getDisplayName())));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return item;
    }


    /**
     * Reads the static DataWatcherObject in NMS Entity's declared field bm, then writes the
     * boolean through a reflective a(DataWatcherObject, Object). The write goes into the object
     * returned by au, the same call the metadata builders read their list from. The field and
     * methods are looked up again on every call, and any failure is printed and leaves the value
     * unset. It accepts any NMS entity, which getEntityItem relies on for items.
     */
    @Override
    public void setCustomNameVisible(Object e, boolean b) {
        try {
            Field targetField = net.minecraft.world.entity.Entity.class.getDeclaredField("bm");
            targetField.setAccessible(true);
            DataWatcherObject<Boolean> isCustomNameVisibleObj = (DataWatcherObject<Boolean>) targetField.get(null);

            net.minecraft.world.entity.Entity nmsarmorstand = (net.minecraft.world.entity.Entity) e;
            Object dataWatcher = nmsarmorstand.getClass().getMethod("au").invoke(nmsarmorstand);

            // Set the value using the correct parameter types
            dataWatcher.getClass().getMethod("a", DataWatcherObject.class, Object.class)
                    .invoke(dataWatcher, isCustomNameVisibleObj, b);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Calls getBukkitEntity reflectively on any object; failures are printed and give null.
     */
    public Object getBukkitEntity(Object o) {
        try {
            return o.getClass().getMethod("getBukkitEntity").invoke(o);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getBukkitEntity, this never returns a fallback. A null view raises
     * NullPointerException here, and that or any reflection error is rethrown as RuntimeException.
     * Callers wanting null on failure must catch it, as the equipment, destroy and metadata
     * builders do.
     */
    public int getBukkitEntityId(Object o) {
        try {
            Object bukkitEntity = getBukkitEntity(o);
            return (int) bukkitEntity.getClass().getMethod("getEntityId").invoke(bukkitEntity);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Reads id, UUID and location from the Bukkit view of the item. A failed view lookup is
     * printed, but the following getUniqueId then throws NullPointerException outside any catch.
     * The type is fixed to EntityTypes.as, with zero velocity and object data 0, whatever the
     * item's own motion.
     */
    @Override
    public Object getItemSpawnPacket(Object item) {
        EntityItem nmsitemstak = (EntityItem)item;
        Entity bukkitItem = null;
        try {
            bukkitItem = (Entity) EntityItem.class.getMethod("getBukkitEntity").invoke(nmsitemstak);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UUID uuid = bukkitItem.getUniqueId();
        int entityID = bukkitItem.getEntityId();Location loc = bukkitItem.getLocation();
        double x = loc.getX();
        double y = loc.getY();
        double z = loc.getZ();
        float yaw = loc.getYaw();
        float pitch = loc.getPitch();
        try {

            EntityTypes<?> type = EntityTypes.as;
            Vec3D velocity = new Vec3D(0, 0, 0);
            int objectData = 0;
            byte yaw2 = (byte) Math.floor(((float) yaw) * 256.0F / 360.0F);
            byte pitch2 = (byte) (Math.floor(((float) pitch) * 256.0F / 360.0F));
            return new PacketPlayOutSpawnEntity(entityID, uuid, x, y, z,  yaw,pitch,type, objectData, velocity,0.0);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Hi");
        }
        return null;
    }

    /**
     * Destroys by the id from getEntityID; a failed id lookup returns null.
     */
    @Override
    public Object getItemDestroyPacket(Object item) {
        if(debug) return null;
        try {
            return new PacketPlayOutEntityDestroy(getEntityID(item));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each call draws fresh random velocity components: X and Z from -0.12 inclusive to 0.12
     * exclusive, and Y from 0.17 to 0.37. Two calls for the same item therefore give different
     * velocities.
     */
    @Override
    public Object getItemVelocityPacket(Object item) {
        if(debug) return null;
        try {
            return new PacketPlayOutEntityVelocity(getEntityID(item), new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12,0.12), ThreadLocalRandom.current().nextDouble(0.17,0.37), ThreadLocalRandom.current().nextDouble(-0.12,0.12)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same signature search as getPacketEntityMetadata, but with packAll as the second accepted
     * name. Here the packet is built inside the same try, so any failure, the id lookup included,
     * returns null.
     */
    @Override
    public Object getItemMetaDataPacket(Object item) {
        if(debug) return null;
        EntityItem nmsitemstack = (EntityItem) item;
        try {
            Method targetMethod = Arrays.stream(DataWatcher.class.getDeclaredMethods())
                    .filter(method -> method.getParameterCount() == 0)
                    .filter(method -> {
                        String descr = method.toString();
                        return descr.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()")
                                || descr.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.packAll()");
                    })
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher."));
            Object data = nmsitemstack.getClass().getMethod("au").invoke(nmsitemstack);
            List meta = (List) targetMethod.invoke(data);
            return new PacketPlayOutEntityMetadata(getBukkitEntityId(nmsitemstack), meta);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the NMS item's stack through a with a fresh NMS copy of material; nothing is sent
     * here.
     */
    @Override
    public void changeItemTypePacket(Object item, ItemStack material) {
        if(debug) return;
        EntityItem nmsitemstack = (EntityItem) item;
        nmsitemstack.a(CraftItemStack.asNMSCopy(material));
    }

    /**
     * Calls a with the location's coordinates and rotation on the NMS item and sends nothing;
     * non-items throw ClassCastException.
     */
    @Override
    public void teleportItem(Location f, Object item) {
        if(debug) return;
        EntityItem nmsarmorstand = (EntityItem) item;
        nmsarmorstand.a(f.getX(), f.getY(), f.getZ(), f.getYaw(), f.getPitch());
    }

    /**
     * Private alias for getBukkitEntityId, so it throws RuntimeException rather than returning a
     * placeholder id.
     */
    private int getEntityID(Object e) {
        return getBukkitEntityId(e);
    }

    /**
     * Calls a with the flag, the same setter getEntityArmorStand(name, f, vector) feeds its vector
     * flag; only armor stands are accepted.
     */
    @Override
    public void setShowHands(Object stand, boolean hand) {
        if(debug) return;
        EntityArmorStand armorStand = (EntityArmorStand) stand;
        armorStand.a(hand);
    }
}

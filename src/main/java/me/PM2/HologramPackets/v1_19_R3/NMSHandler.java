/*
 * Builds NMS entities and block packets for the v1_19_R3 server and sends them to chosen players:
 * stacked armor-stand name-tag lines over an entity, item drops, a giant, lightning, and chest or
 * skull block updates. The name-tag methods keep per-viewer state in CacheManager, which holds the
 * base stand, and LineCacheManager, which holds the ordered line list. Every spawned stand gets a
 * PacketUpdateTask carrying the receiver and a vertical offset. setNameTag fills the caches:
 * addLine falls back to it when no lines exist, and removeLine and deleteNameTag read what it
 * stored. Most packet builders use reflection, print the stack trace and return null on failure.
 */
package me.PM2.HologramPackets.v1_19_R3;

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
import me.PM2.HologramPackets.v1_19_R3.connection.PacketReader;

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
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Apart from the tile-entity map below, methods share no instance state; name-tag state goes
 * through the static CacheManager, LineCacheManager and PacketUpdateTaskManager calls.
 */
public class NMSHandler<T> implements INMSHandler {

    /**
     * Filled by sendPlayerHeadTexturePacket and keyed by Location.toString(), so the key includes
     * the exact coordinates: two locations in the same block with different fractions, such as x =
     * 3.2 and x = 3.7, get separate entries.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    public NMSHandler() {

    }


    @Override
    public void setNameTag(Player viewer, Entity receiver, String text) {
        // Translates '&' codes once here, so the cached stand and the rename both see the
        // translated text.
        String color = ChatColor.translateAlternateColorCodes('&', text);
        // An existing base stand means the tag was already set; renaming keeps a second stand from
        // being spawned for the same viewer and receiver.
        if (CacheManager.getArmorStand(viewer, receiver) != null) {
            Util.rename(viewer, receiver, color);
            return;
        }

        Location loc = receiver.getLocation();
        EntityHitbox hitbox = EntityHitbox.getFromEntity(receiver);
        EntityArmorStand entityArmorStand = (EntityArmorStand) getEntityArmorStand(color, loc, (loc.getY() + hitbox.getLocationModifier().getY()));
        PacketPlayOutSpawnEntityLiving packetPlayOutSpawnEntityLiving = new PacketPlayOutSpawnEntityLiving(entityArmorStand);
        LivingEntity armorStandEntity = (LivingEntity) entityArmorStand.getBukkitEntity();
        Util.sendPacket(viewer, packetPlayOutSpawnEntityLiving);

        // The same stand goes into both caches, so it is also index 0 of the line list; this is
        // why removeLine refuses index 0.
        CacheManager.addEntry(viewer, receiver, armorStandEntity);
        LineCacheManager.addEntry(viewer, receiver, armorStandEntity);
        // Created without an offset, unlike added lines, which pass their position times
        // Util.GAP_BETWEEN_LINES.
        new PacketUpdateTask(viewer, armorStandEntity, receiver);
    }

    @Override
    public void deleteNameTag(Player viewer, Entity receiver) {
        // No cached base stand means no tag for this pair, so the call returns without sending
        // anything.
        LivingEntity armorStandEntity = CacheManager.getArmorStand(viewer, receiver);
        if (armorStandEntity == null)
            return;

        PacketPlayOutEntityDestroy packetPlayOutEntityDestroy = new PacketPlayOutEntityDestroy(new int[]{armorStandEntity.getEntityId()});
        Util.sendPacket(viewer, packetPlayOutEntityDestroy);

        // requireNonNull throws NullPointerException when a base stand is cached but no line list
        // exists. The destroy packets are sent before either cache entry is removed.
        Objects.requireNonNull(LineCacheManager.getLines(receiver, viewer)).forEach(hologramEntity -> Util.sendPacket(viewer, new PacketPlayOutEntityDestroy(new int[]{hologramEntity.getEntityId()})));
        CacheManager.removeArmorStandFromCache(receiver, viewer);
        // Like the call above, this also passes the viewer, so only this viewer's lines are dropped.
        LineCacheManager.removeEntityFromCache(receiver, viewer);
    }

    @Override
    public void setNameTag(Collection<? extends Player> viewers, Entity receiver, String text) {
        viewers.forEach(viewer -> setNameTag(viewer, receiver, text));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> viewers, Entity receiver) {
        viewers.forEach(viewer -> deleteNameTag(viewer, receiver));
    }

    /**
     * Appends one line under an existing tag; with no line list it creates the tag instead, so the
     * first addLine on a receiver behaves like setNameTag.
     */
    @Override
    public void addLine(Player viewer, Entity receiver, String text) {
        List<LivingEntity> entities = LineCacheManager.getLines(receiver, viewer);
        if (entities == null) {
            setNameTag(viewer, receiver, text);
            return;
        }

        String color = ChatColor.translateAlternateColorCodes('&', text);
        int current = entities.size();
        // An empty but non-null list makes get(-1) throw IndexOutOfBoundsException.
        Location last = entities.get(current - 1).getLocation();
        // The offset counts the lines already present: with two lines (base plus one) and a gap g,
        // the new line's task gets 2g.
        double increment = current * Util.GAP_BETWEEN_LINES;
        EntityArmorStand entityArmorStand = (EntityArmorStand) getEntityArmorStand(color, last, last.getY());
        PacketPlayOutSpawnEntityLiving packetPlayOutSpawnEntityLiving = new PacketPlayOutSpawnEntityLiving(entityArmorStand);
        LivingEntity armorStandEntity = (LivingEntity) entityArmorStand.getBukkitEntity();
        Util.sendPacket(viewer, packetPlayOutSpawnEntityLiving);

        LineCacheManager.addEntry(viewer, receiver, armorStandEntity);
        new PacketUpdateTask(viewer, armorStandEntity, receiver, increment);
    }

    @Override
    public void addLine(Collection<? extends Player> viewers, Entity receiver, String text) {
        viewers.forEach(viewer -> addLine(viewer, receiver, text));
    }

    /**
     * Destroys one line, then restacks the rest from the base height, replacing each remaining
     * line's PacketUpdateTask with one whose offset matches its new position. Example: lines [A,
     * B, C] with index 1 removed leave [A, C]; A gets offset 0 and C gets offset g.
     */
    @Override
    public void removeLine(Player viewer, Entity receiver, int index) {
        if (index == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method by.thmihnea.nms.v1_16_R2.NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }

        // A missing list throws NullPointerException and an index past the end throws
        // IndexOutOfBoundsException, both before any packet is sent.
        LivingEntity entity = Objects.requireNonNull(LineCacheManager.getLines(receiver, viewer)).get(index);
        PacketPlayOutEntityDestroy packetPlayOutEntityDestroy = new PacketPlayOutEntityDestroy(new int[]{entity.getEntityId()});
        Util.sendPacket(viewer, packetPlayOutEntityDestroy);

        LineCacheManager.removeLine(viewer, receiver, index);
        // Same base height that setNameTag uses, so every remaining line starts from the
        // receiver's hitbox top before its offset is applied.
        double height = receiver.getLocation().getY() + EntityHitbox.getFromEntity(receiver).getLocationModifier().getY();
        // An AtomicInteger holds the running position because the lambda below can only capture
        // effectively final variables.
        AtomicInteger atomicInteger = new AtomicInteger(0);
        LineCacheManager.getLines(receiver, viewer).forEach(entityLiving -> {
            // The old task is unregistered from the manager and then cleared before the new task
            // for the same entity is made.
            PacketUpdateTask packetUpdateTask = PacketUpdateTaskManager.getFromEntityLiving(entityLiving);
            PacketUpdateTaskManager.removeEntry(entityLiving);
            packetUpdateTask.clear();
            Location location = entityLiving.getLocation();
            EntityLiving entityLivingCast = (EntityLiving) ((CraftEntity) entityLiving).getHandle();
            // The handle gets the base height, with its own x, z, yaw and pitch, before the
            // teleport packet is built from it, so the packet carries these values.
            entityLivingCast.b(location.getX(), height, location.getZ(), location.getYaw(), location.getPitch());
            try {
                // A reflective failure is printed and the loop goes on, so the line still gets its
                // new task even when no teleport packet was sent.
                Util.sendPacket(viewer, PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entityLivingCast));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Reads the counter before incrementing it, so the first remaining line gets offset 0.
            new PacketUpdateTask(viewer, entityLiving, receiver, atomicInteger.get() * Util.GAP_BETWEEN_LINES);
            atomicInteger.set(atomicInteger.get() + 1);
        });
    }

    @Override
    public void removeLine(Collection<? extends Player> viewers, Entity receiver, int index) {
        viewers.forEach(viewer -> removeLine(viewer, receiver, index));
    }

    @Override
    public void startPipelineMonitoring(Player player){
        PacketReader.startPipelineMonitoring(player);
    }

    @Override
    public void abortPipelineMonitoring(Player player){
        PacketReader.abortPipelineMonitoring(player);
    }

    /**
     * Takes Object so callers outside this package can pass back the packets returned by the
     * getters below without naming NMS types.
     */
    @Override
    public void sendPacket(Player player, Object argument){
        Util.sendPacket(player, argument);
    }

    /**
     * Unwraps the Bukkit entity to its NMS handle and builds a destroy packet for its one id; a
     * cast failure is printed and null is returned.
     */
    @Override
    public Object getDestroyPacket(LivingEntity armorStand){
        try{
            EntityLiving entityLiving = (EntityLiving) ((CraftEntity) armorStand).getHandle();
            return new PacketPlayOutEntityDestroy(getEntityID(entityLiving));
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getSpawnPacket(LivingEntity armorStand){
        try{
            EntityLiving entityLiving = (EntityLiving) ((CraftEntity) armorStand).getHandle();
            return PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entityLiving);
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getTeleportPacket(LivingEntity armorStand){
        EntityLiving stand = (EntityLiving) ((CraftEntity) armorStand).getHandle();
        try{
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(stand);
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getTeleportPacket(Object armorStand){
        try{
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(armorStand);
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Default chain: the three-argument form passes noGravity = true, and this form passes
     * showName = false.
     */
    @Override
    public Object getEntityArmorStand(String text, Location location, double height, boolean noGravity) {
        return getEntityArmorStand(text, location, height, noGravity, false);
    }

    /**
     * Builds a stand at the location's x and z with the given height as y, copying yaw and pitch.
     * Nothing is sent here; callers wrap the result in a spawn packet.
     */
    @Override
    public Object getEntityArmorStand(String text, Location location, double height, boolean noGravity, boolean showName){
        EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), height, location.getZ());
        entityArmorStand.a(location.getX(), height, location.getZ(), location.getYaw(), location.getPitch());
        entityArmorStand.j(noGravity);
        entityArmorStand.a(true);

        // Null text throws NullPointerException here. Only an empty string takes the else branch;
        // a string of spaces counts as text and is set as the name.
        if (!text.equalsIgnoreCase("")) {
            try {
                // The noGravity argument is passed to the reflective "n" call as well as to j
                // above. A reflective failure is printed and building continues, so the stand is
                // still returned without that setting.
                entityArmorStand.getClass().getMethod("n", boolean.class).invoke(entityArmorStand, noGravity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            entityArmorStand.t(true);

            try {
                // The name is set from a chat component built from Common.colorize(text) by
                // CraftChatMessage.fromStringOrNull.
                entityArmorStand.getClass().getMethod("b", IChatBaseComponent.class).invoke(entityArmorStand, CraftChatMessage.fromStringOrNull(Common.colorize(text)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            entityArmorStand.t(showName);
        }

        entityArmorStand.d(true);
        entityArmorStand.r(true);
        entityArmorStand.s(false);
        return entityArmorStand;
    }

    /**
     * The overload used by setNameTag and addLine.
     */
    @Override
    public Object getEntityArmorStand(String text, Location location, double height) {
        return getEntityArmorStand(text, location, height, true);
    }

    @Override
    public void setInvisible(Object entity, boolean booleanVisible) {
        ((EntityArmorStand) entity).j(booleanVisible);
    }

    /**
     * Unlike the height variant, y comes from the location, and the same flag goes to j inverted
     * and to a unchanged: noBasePlate = true passes false to j and true to a.
     */
    @Override
    public Object getEntityArmorStand(String text, Location location, boolean noBasePlate) {
        EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ());

        try {
            // Looked up by its exact parameter list (x, y, z, yaw, pitch, an int and a boolean);
            // if this build has no such method, the exception is printed and the stand keeps its
            // constructor position.
            entityArmorStand.getClass().getMethod("a", double.class, double.class, double.class, float.class, float.class, int.class, boolean.class)
                    .invoke(entityArmorStand, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(), 0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        entityArmorStand.j(!noBasePlate);
        entityArmorStand.a(noBasePlate);
        if (!text.equalsIgnoreCase("")) {
            try {
                // Both reflective calls share one try, so if "n" fails, the name is not set
                // either.
                entityArmorStand.getClass().getMethod("n", boolean.class).invoke(entityArmorStand, true);
                entityArmorStand.getClass().getMethod("b", IChatBaseComponent.class).invoke(entityArmorStand, CraftChatMessage.fromStringOrNull(Common.colorize(text)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        entityArmorStand.d(true);
        entityArmorStand.t(true);
        entityArmorStand.r(true);
        entityArmorStand.s(true);
        return entityArmorStand;
    }

    /**
     * The cast to the NMS Entity happens inside the try, so a non-NMS argument causes a caught
     * ClassCastException and a null result.
     */
    @Override
    public LivingEntity getLivingEntity(Object entityArmorStand) {
        LivingEntity bukkitEntity = null;
        try {
            bukkitEntity = (LivingEntity) ((net.minecraft.world.entity.Entity) entityArmorStand).getClass().getMethod("getBukkitEntity").invoke(entityArmorStand);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bukkitEntity;
    }

    /**
     * The five equipment builders differ only in the EnumItemSlot constant paired with the item;
     * each returns a packet for one slot and sends nothing.
     */
    @Override
    public Object getPacketEntityEquipmentHand(Object entityArmorStand, ItemStack itemStack) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entityArmorStand), Arrays.asList(new Pair<>(EnumItemSlot.a, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The pose setters wrap the three floats in a Vector3f and pass it to one handle method each;
     * they only change the object, and viewers see a change only through a packet sent afterwards.
     */
    @Override
    public void setRightArmPose(Object entityArmorStand, float x, float y, float z) {
        ((EntityArmorStand) entityArmorStand).d(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftArmPose(Object entityArmorStand, float x, float y, float z) {
        ((EntityArmorStand) entityArmorStand).c(new Vector3f(x, y, z));
    }

    @Override
    public void setRightLegPose(Object entityArmorStand, float x, float y, float z) {
        ((EntityArmorStand) entityArmorStand).f(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftLegPose(Object entityArmorStand, float x, float y, float z) {
        ((EntityArmorStand) entityArmorStand).e(new Vector3f(x, y, z));
    }

    @Override
    public void setBodyPose(Object entityArmorStand, float x, float y, float z) {
        ((EntityArmorStand) entityArmorStand).b(new Vector3f(x, y, z));
    }

    @Override
    public void setHeadPose(Object entityArmorStand, float x, float y, float z) {
        ((EntityArmorStand) entityArmorStand).a(new Vector3f(x, y, z));
    }

    /**
     * Picks the first declared constructor with two parameters and passes the entity id and the
     * result of calling c on what aj returns; aj is invoked twice, once to find c on its runtime
     * class and once as its receiver. With no two-parameter constructor, Optional.get throws
     * NoSuchElementException, which is caught, so the result is null.
     */
    @Override
    public Object getPacketEntityMetadata(Object entityArmorStand) {
        net.minecraft.world.entity.Entity armorStand = (net.minecraft.world.entity.Entity) entityArmorStand;
        try {
            return Arrays.stream(PacketPlayOutEntityMetadata.class.getDeclaredConstructors()).filter(constructor -> constructor.getParameterCount() == 2).findFirst()
                    .get().newInstance(getEntityID(armorStand),
                            armorStand.getClass().getMethod("aj").invoke(armorStand).getClass().getMethod("c").invoke(armorStand.getClass().getMethod("aj").invoke(armorStand)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies the same colorize and component conversion as the stand builders.
     */
    @Override
    public void setCustomName(Object entityArmorStand, String text) {
        try {
            ((EntityArmorStand) entityArmorStand).getClass().getMethod("b", IChatBaseComponent.class).invoke((EntityArmorStand) entityArmorStand, CraftChatMessage.fromStringOrNull(Common.colorize(text)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object entityArmorStand, ItemStack itemStack) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entityArmorStand), Arrays.asList(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object entityArmorStand, ItemStack itemStack) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entityArmorStand), Arrays.asList(new Pair<>(EnumItemSlot.e, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object entityArmorStand, ItemStack itemStack) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entityArmorStand), Arrays.asList(new Pair<>(EnumItemSlot.d, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object entityArmorStand, ItemStack itemStack) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entityArmorStand), Arrays.asList(new Pair<>(EnumItemSlot.c, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a lightning entity only to read its id and UUID into a spawn packet; the entity
     * itself is not sent. If EntityType has no LIGHTNING constant, valueOf throws
     * IllegalArgumentException and the result is null.
     */
    @Override
    public Object getLightningPacket(Location location) {
        try {
            EntityLightning lightning = new EntityLightning((EntityTypes) EntityTypes.a(EntityType.valueOf("LIGHTNING").getKey().getKey()).get(), ((CraftWorld) location.getWorld()).getHandle());
            Field field = EntityLightning.class.getDeclaredField("isSilent");

            if (field != null) {
                field.setAccessible(true);
                // The value comes from the static MonthlyCrate.lightningSilent and is set on this
                // one lightning instance.
                field.set(lightning, MonthlyCrate.lightningSilent);
            }

            // The UUID getter is named "ct" or "cs" depending on the server build
            return new PacketPlayOutSpawnEntity(getEntityID(lightning),
                    Arrays.stream(lightning.getClass().getDeclaredMethods()).noneMatch(method -> method.getName().equalsIgnoreCase("ct")) ? (UUID) lightning.getClass().getMethod("cs").invoke(lightning) : (UUID) lightning.getClass().getMethod("ct").invoke(lightning), (int) location.getX(), (int) location.getY(),(int) location.getZ(), 0, 0, EntityTypes.a(EntityType.valueOf("LIGHTNING").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the configured giant to the caller, which builds and sends its packets; position,
     * yaw and pitch are copied from the location.
     */
    @Override
    public Object getEntityGiant(Location location) {
        EntityGiantZombie giantZombie = new EntityGiantZombie((EntityTypes) EntityTypes.a(EntityType.GIANT.getKey().getKey()).get(), ((CraftWorld) location.getWorld()).getHandle());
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

    /**
     * The check uses getDeclaredMethods, which sees only methods declared on the runtime class
     * itself, while getMethod also finds inherited public ones; so if "ct" is declared only on a
     * superclass, "cs" is called. On failure, an empty string is returned.
     */
    @Override
    public String getGiantUniqueID(Object giantZombie) {
        try {
            return Arrays.stream(giantZombie.getClass().getDeclaredMethods()).noneMatch(method -> method.getName().equalsIgnoreCase("ct")) ? giantZombie.getClass().getMethod("cs").invoke(giantZombie).toString() : giantZombie.getClass().getMethod("ct").invoke(giantZombie).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void setCustomNameVisible(Object entity, boolean visible) {
        try {
            ((EntityArmorStand) entity).getClass().getMethod("n", boolean.class).invoke(entity, visible);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any material other than CHEST, including null, takes the second branch:
     * Material.TRAPPED_CHEST gives a TileEntityEnderChest. The block state comes from a reflective
     * "o" call on the chosen Blocks field.
     */
    public Object getBlockTileEntity(Material material, Location location) {
        try {
            Object block = (material == Material.CHEST) ? new TileEntityChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()),
                    (IBlockData) Blocks.cu.getClass().getMethod("o").invoke(Blocks.cu)) : new TileEntityEnderChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) Blocks.fF.getClass().getMethod("o").invoke(Blocks.fF));
            return block;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a block change packet with the state from Blocks.fF at the block holding the
     * location, and returns it unsent.
     */
    public Object getEnderChestPacket(Location location) {
        try {
            IBlockData data = (IBlockData) Blocks.fF.getClass().getMethod("o").invoke(Blocks.fF);
            // The coordinates are floored, so x = -0.5 becomes block -1, not 0.
            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same as getEnderChestPacket but with the state from Blocks.cu.
     */
    public Object getChestPacket(Location location) {
        try {
            IBlockData data = (IBlockData) Blocks.cu.getClass().getMethod("o").invoke(Blocks.cu);
            return new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Defaults to open = true.
     */
    @Override
    public Object getOpenEnderChestPacket(Location location) {
        return getOpenEnderChestPacket(location, true);
    }

    /**
     * Resolves the block by calling the static Block.a(Item) on the result of fF's "k"; for a
     * static method the receiver passed to invoke is ignored. The action packet carries 1 and then
     * 1 for open or 0 for closed.
     */
    @Override
    public Object getOpenEnderChestPacket(Location location, boolean open) {
        try {
            Block type = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.fF.getClass().getMethod("k").invoke(Blocks.fF));
            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), type, 1, open ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Object getOpenChestPacket(Location location) {
        return getOpenChestPacket(location, true);
    }

    /**
     * Same as the ender-chest form but built from Blocks.cu.
     */
    @Override
    public Object getOpenChestPacket(Location location, boolean open) {
        try {
            Block type = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.cu.getClass().getMethod("k").invoke(Blocks.cu));
            return new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), type, 1, open ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Anything that isn't an armor stand is cast to a giant, so an item or other entity throws
     * ClassCastException, which is not caught here. It moves only the object; nothing is sent.
     */
    @Override
    public void teleport(Location location, Object object){
        if (object instanceof EntityArmorStand )
            ((EntityArmorStand) object).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        else
            ((EntityGiantZombie) object).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * On a cache hit it sends right away: a block change with the block's current data, then the
     * packet returned by the skull's reflective "f". On a miss it sends nothing now and does both
     * on a scheduled task after reading and storing the tile entity.
     */
    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location location){
        CraftWorld cw = (CraftWorld) location.getWorld();
        if (tileEntityStorage.containsKey(location.toString())){
            TileEntitySkull skull = (TileEntitySkull) tileEntityStorage.get(location.toString());
            // location.getBlock() reads the live world, so the block data sent is whatever the
            // block is when this runs.
            player.sendBlockChange(location, location.getBlock().getBlockData());
            try {
                sendPacket(player, skull.getClass().getMethod("f").invoke(skull));
            } catch (Exception e){
                // Unlike the rest of the class, a failure here is rethrown as RuntimeException
                // instead of being printed.
                throw new RuntimeException(e);
            }
            return;
        }
        // runTask on the MonthlyCrate plugin runs the lookup on the server's main thread on a
        // later tick, not inside this call.
        new BukkitRunnable() {
            @Override
            public void run() {
                TileEntity tileEntity = cw.getHandle().c_(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
                tileEntityStorage.put(location.toString(), tileEntity);
                TileEntitySkull skull = (TileEntitySkull) tileEntity;
                player.sendBlockChange(location, location.getBlock().getBlockData());

                try {
                    sendPacket(player, skull.getClass().getMethod("f").invoke(skull));
                } catch (Exception e){
                    throw new RuntimeException(e);
                }

            }
        }.runTask((MonthlyCrate.getInstance()));

    }

    /**
     * Builds an item entity from the stack and returns it unsent; getItemSpawnPacket wraps it for
     * sending.
     */
    @Override
    public Object getEntityItem(Location location, ItemStack itemStack, boolean noGravity, boolean customName) {
        EntityItem entityItem = new EntityItem(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ(), CraftItemStack.asNMSCopy(itemStack));
        entityItem.a(Integer.MAX_VALUE);
        entityItem.m(true);
        entityItem.c(true);


        try {
            // Called for both values of customName, so false is passed explicitly when no name is
            // wanted.
            entityItem.getClass().getMethod("n", boolean.class).invoke(entityItem, customName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The short-circuit order means getItemMeta is read only when the stack has meta. Example:
        // customName = true on a plain stack with no display name calls only "n" and sets no name.
        if (customName && itemStack.hasItemMeta() && itemStack.getItemMeta().hasDisplayName()) {

            try {
                entityItem.getClass().getMethod("b", IChatBaseComponent.class).invoke(entityItem, CraftChatMessage.fromStringOrNull(Common.colorize(itemStack.getItemMeta().getDisplayName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (noGravity)
            entityItem.e(true);

        return entityItem;
    }

    @Override
    public Object getItemSpawnPacket(Object entityArmorStand) {
        try {
            // The cast is inside the try, so passing an armor stand causes a caught
            // ClassCastException and a null result despite the parameter's name.
            return PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance((EntityItem) entityArmorStand);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getItemDestroyPacket(Object entityArmorStand) {
        try {
            return new PacketPlayOutEntityDestroy(getEntityID(entityArmorStand));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each call draws a new random vector: x and z in [-0.12, 0.12) and y in [0.17, 0.37), upper
     * bounds excluded. One call might give (0.05, 0.25, -0.10), and the next call for the same
     * item a different one.
     */
    @Override
    public Object getItemVelocityPacket(Object entityArmorStand) {
        try {
            return new PacketPlayOutEntityVelocity(getEntityID(entityArmorStand),
                    new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12),
                            ThreadLocalRandom.current().nextDouble(0.17, 0.37),
                            ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getItemMetaDataPacket(Object entityItem) {
        // Unlike getPacketEntityMetadata, the cast sits outside the try, so a non-item argument
        // throws ClassCastException to the caller instead of returning null.
        EntityItem item = (EntityItem) entityItem;
        try {
            return Arrays.stream(PacketPlayOutEntityMetadata.class.getDeclaredConstructors()).filter(constructor -> constructor.getParameterCount() == 2).findFirst()
                    .get().newInstance(getEntityID(entityItem),
                            item.getClass().getMethod("aj").invoke(item).getClass().getMethod("c").invoke(item.getClass().getMethod("aj").invoke(item)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends nothing itself; viewers see the new stack only through a packet that the caller sends
     * afterwards.
     */
    @Override
    public void changeItemTypePacket(Object entityItem, ItemStack itemStack) {
        ((EntityItem) entityItem).a(CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    public void teleportItem(Location location, Object entityItem){
        ((EntityItem) entityItem).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    // Reads the entity id straight from the NMS entity field
    private int getEntityID(Object entity) {
        // Looks up the field on every call; any failure is printed and 0 is returned, so the
        // packet built from it is addressed to entity id 0.
        try {
            Field field = net.minecraft.world.entity.Entity.class.getDeclaredField("q");
            field.setAccessible(true);
            return field.getInt(entity);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

    @Override
    public void setShowHands(Object object, boolean show) {
        // Both branches pass the flag straight through, so this is the same as calling a(show).
        if (show)
            ((EntityArmorStand) object).a(true);
        else (
                (EntityArmorStand) object).a(false);
    }
}

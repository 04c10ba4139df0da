/*
 * Implements INMSHandler against the server's 1.11 internals. It builds entity objects (armor
 * stands, giant zombies, dropped items, lightning) without adding them to a world, and turns them
 * into protocol packets for single players. Name tags are the main flow: setNameTag spawns a
 * marker armor stand and records it in CacheManager and LineCacheManager, addLine stacks more
 * stands at growing offsets, removeLine re-spaces what remains, and deleteNameTag destroys them
 * all and clears both caches. Each spawned stand gets a PacketUpdateTask, which removeLine cancels
 * and replaces. The other methods are small factories for equipment, metadata, teleport, velocity
 * and block-action packets, plus a per-location skull cache.
 */
package me.PM2.HologramPackets.v1_11_R1;

import de.tr7zw.advancedcrates.nbtapi.NBTEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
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
import me.PM2.HologramPackets.v1_11_R1.connection.PacketReader;

import net.minecraft.server.v1_11_R1.Block;
import net.minecraft.server.v1_11_R1.BlockPosition;
import net.minecraft.server.v1_11_R1.Blocks;
import net.minecraft.server.v1_11_R1.EntityArmorStand;
import net.minecraft.server.v1_11_R1.EntityGiantZombie;
import net.minecraft.server.v1_11_R1.EntityLightning;
import net.minecraft.server.v1_11_R1.EntityLiving;
import net.minecraft.server.v1_11_R1.EnumItemSlot;
import net.minecraft.server.v1_11_R1.ItemBlock;
import net.minecraft.server.v1_11_R1.PacketPlayOutBlockAction;
import net.minecraft.server.v1_11_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_11_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_11_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_11_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_11_R1.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_11_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_11_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_11_R1.PacketPlayOutSpawnEntityWeather;
import net.minecraft.server.v1_11_R1.TileEntity;
import net.minecraft.server.v1_11_R1.TileEntitySkull;
import net.minecraft.server.v1_11_R1.Vector3f;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_11_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Holds one piece of mutable state, the skull tile-entity map further down; everything else is
 * read from the caches or built per call.
 */
public class NMSHandler implements INMSHandler {

    /**
     * When true, the four entity packet getters return null instead of a packet, so callers of
     * those getters must be ready for a null result.
     */
    private boolean debug = false;

    /**
     * The stand is only ever described to this one player through packets; other players see
     * nothing unless they get their own call. A second call for the same player and entity renames
     * the existing stand instead of stacking a new one.
     */
    @Override
    public void setNameTag(Player player, Entity entity, String text) {
        // Color text
        final String color = ChatColor.translateAlternateColorCodes('&', text);

        // If ArmorStand isn't null -> Well rename it ;)
        if (CacheManager.getArmorStand(player, entity) != null) {
            // Rename entity via NMSHandler.util
            Util.rename(player, entity, color);

            // Return -> Null
            return;
        }

        // Store local loc
        final Location loc = entity.getLocation();
        // The hitbox Y modifier lifts the tag above the entity; the stand is spawned at entity Y
        // plus that modifier, passed as an absolute Y into getEntityArmorStand.
        final EntityHitbox hitbox = EntityHitbox.getFromEntity(entity);

        // Create ArmorStand, send Packet & get Bukkit entity
        final EntityArmorStand nmsEntity = (EntityArmorStand) getEntityArmorStand(color, loc,loc.getY() + hitbox.getLocationModifier().getY());

        // Create Spawn Packet
        final PacketPlayOutSpawnEntityLiving spawnPacket = new PacketPlayOutSpawnEntityLiving(nmsEntity);

        // Send spawn packet
        Util.sendPacket(player, spawnPacket);

        // Get Bukkit entity
        final LivingEntity ent = (LivingEntity) nmsEntity.getBukkitEntity();

        // Add armor stand to CacheManager
        CacheManager.addEntry(player, entity, ent);

        // Also add it to the LineCacheManager
        LineCacheManager.addEntry(player, entity, ent);

        // Update Position of Spawned Entity with our Entity-Ticker
        new PacketUpdateTask(player, ent, entity);
    }

    /**
     * Order matters: packets go out while the caches still hold the stands, and the cache entries
     * are removed only afterwards. LineCacheManager.getLines is wrapped in requireNonNull, so a
     * cached tag without a line list throws a NullPointerException here.
     */
    @Override
    public void deleteNameTag(Player player, Entity entity) {
        // Get ArmorStand -> If null well do not delete it....
        final LivingEntity armorStand = CacheManager.getArmorStand(player, entity);
        // No cached stand for this player and entity means nothing was sent, so there is nothing
        // to destroy and the caches are left untouched.
        if (armorStand == null) {
            return;
        }

        // Create Packet
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(armorStand.getEntityId());

        // Send packet
        Util.sendPacket(player, packet);

        // Now go through all lines and remove them as well

        Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(livingEntity -> Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity.getEntityId())));

        // Remove entry from cache
        CacheManager.removeArmorStandFromCache(entity, player);

        // Remove also from line cache
        LineCacheManager.removeEntityFromCache(entity, player);
    }

    /**
     * Each player gets an independent stand, so a player who already has one is renamed while the
     * others are spawned fresh.
     */
    @Override
    public void setNameTag(Collection<? extends Player> collection, Entity entity, String name) {
        // Go through every player
        collection.forEach(player -> setNameTag(player, entity, name));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> collection, Entity entity) {
        // Go through every player
        collection.forEach(player -> deleteNameTag(player, entity));
    }

    /**
     * With no line list yet, this falls back to setNameTag, so the first added line becomes the
     * main tag. Otherwise the new stand is spawned at the last line's location, and its offset is
     * the current line count times Util.GAP_BETWEEN_LINES. With 2 existing lines the offset is 2 *
     * GAP, which is handed to the new PacketUpdateTask.
     */
    @Override
    public void addLine(Player player, Entity entity, String text) {
        // Check if entity has lines
        final List<LivingEntity> entityList = LineCacheManager.getLines(entity, player);

        // If lines are null that means that this packet call is kind of pointless

        if (entityList == null) {
            //  Call regular set regular name tag
            setNameTag (player, entity, text);

            // Return -> Null
            return;
        }

        // Colorize
        final String color = ChatColor.translateAlternateColorCodes('&', text);

        // Retrieve lines size
        final int lines = entityList.size();

        // Retrieve last line
        final LivingEntity lastLine = entityList.get(lines - 1);

        // Retrieve location
        final Location loc = lastLine.getLocation();

        // Calculate location modifier
        final double locationModifier = lines * Util.GAP_BETWEEN_LINES;

        // Create ArmorStand, send Packet & get Bukkit entity
        final EntityArmorStand nmsEntity = (EntityArmorStand) getEntityArmorStand(color, loc, loc.getY());

        // Get Packet
        final PacketPlayOutSpawnEntityLiving spawnPacket = new PacketPlayOutSpawnEntityLiving(nmsEntity);

        // Get LivingEntity
        final LivingEntity armorStand = (LivingEntity) nmsEntity.getBukkitEntity();

        // Send it to the player
        Util.sendPacket(player, spawnPacket);

        // Add armor stand to cache
        LineCacheManager.addEntry(player, entity, armorStand);

        // Update position of recently spawned entity
        new PacketUpdateTask(player, armorStand, entity, locationModifier);
    }

    @Override
    public void addLine(Collection<? extends Player> collection, Entity entity, String text) {
        // Go through the collection & send packet to every player
        collection.forEach(player -> addLine(player, entity, text));
    }

    /**
     * Index 0 is the stand created by setNameTag and is refused. Any other index must exist in the
     * line list, or List.get throws; a missing list throws a NullPointerException through
     * requireNonNull. After the removal every remaining line is re-registered with a fresh offset.
     */
    @Override
    public void removeLine(Player player, Entity entity, int index) {
        // Illegal arg given -> First line is never intended to be removed -> Use deleteNameTag instead
        if (index == 0) {
            // The call logs and returns without sending anything, so the player's view and both
            // caches stay as they were.
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method NMSHandler#deleteNameTag to fully get rid of the NameTag!");

            // Return -> Null
            return;
        }

        // Otherwise go on

        // Get line entity
        final LivingEntity entityToBeRemoved = Objects.requireNonNull(LineCacheManager.getLines(entity, player)).get(index);

        // Send destroy packet to the player
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(entityToBeRemoved.getEntityId()));

        // Remove line from the LineCacheManager
        LineCacheManager.removeLine(player, entity, index);

        // Update locs of other lines

        // Get "base" loc

        final double curLoc = (entity.getLocation().getY() + EntityHitbox.getFromEntity(entity).getLocationModifier().getY());

        // The lambda below needs an effectively final counter, so the running index is kept in an
        // AtomicInteger. It gives offsets of 0, GAP, 2*GAP and so on in list order.
        final AtomicInteger i = new AtomicInteger(0);

        // Each remaining line has its old task cancelled and dropped from PacketUpdateTaskManager
        // before a new one is created, so one line never has two tasks. The stand is moved to the
        // base Y and a teleport is sent, and the new task then gets offset i * GAP. Example:
        // removing index 1 from lines [0,1,2] leaves two lines, which get offsets 0 and GAP.
        LineCacheManager.getLines(entity, player).forEach(line -> {
            // Get task
            final PacketUpdateTask task = PacketUpdateTaskManager.getFromEntityLiving(line);

            // Remove task from cache
            PacketUpdateTaskManager.removeEntry(line);

            // Cancel task
            task.clear();

            // Get current line loc

            final Location loc = line.getLocation();

            // Set loc to calculated value
            ((EntityLiving) ((CraftEntity) line).getHandle()).setLocation(loc.getX(), curLoc, loc.getZ(), loc.getYaw(), loc.getPitch());

            // The teleport packet is built through its Entity constructor via reflection. A
            // failure is only printed, so that line keeps its old position on the client while its
            // new task is still created.
            try {
                Util.sendPacket(player, PacketPlayOutEntityTeleport.class
                        .getConstructor(net.minecraft.server.v1_11_R1.Entity.class)
                        .newInstance(((CraftEntity) line).getHandle()));

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Create new update task

            new PacketUpdateTask(player, line, entity, (i.get() * Util.GAP_BETWEEN_LINES));

            // Increase i
            i.set(i.get() + 1);
        });
    }

    @Override
    public void removeLine(Collection<? extends Player> collection, Entity entity, int index) {
        collection.forEach(player -> removeLine(player, entity, index));
    }

    /**
     * Both monitoring calls are passed through to the version's PacketReader, which does the
     * actual pipeline work.
     */
    @Override
    public void startPipelineMonitoring(Player player) {
        PacketReader.startPipelineMonitoring(player);
    }

    @Override
    public void abortPipelineMonitoring(Player player) {
        PacketReader.abortPipelineMonitoring(player);
    }

    /**
     * The packet is taken as Object so callers outside this version package can pass packets built
     * by the getters here.
     */
    @Override
    public void sendPacket(Player player, Object uncheckedPacket) {
        Util.sendPacket(player, uncheckedPacket);
    }

    /**
     * The Bukkit entity is unwrapped through CraftEntity to its server handle, whose id is what
     * the client knows the entity by.
     */
    @Override
    public Object getDestroyPacket(final LivingEntity livingEntity) {
        if (debug) {
            return null;
        }
        else {
            return new PacketPlayOutEntityDestroy(((EntityLiving) ((CraftEntity) livingEntity).getHandle()).getId());
        }
    }

    @Override
    public Object getSpawnPacket(final LivingEntity livingEntity) {
        if (debug) {
            return null;
        }
        else {
            return new PacketPlayOutSpawnEntityLiving(((EntityLiving) ((CraftEntity) livingEntity).getHandle()));
        }
    }

    @Override
    public Object getTeleportPacket(LivingEntity livingEntity) {
        if (debug) {
            return null;
        }
        else {
            return new PacketPlayOutEntityTeleport(((EntityLiving) ((CraftEntity) livingEntity).getHandle()));
        }
    }

    @Override
    public Object getTeleportPacket(Object nmsEntity) {
        if (debug) {
            return null;
        }
        else {
            return new PacketPlayOutEntityTeleport((net.minecraft.server.v1_11_R1.Entity) nmsEntity);
        }
    }

    /**
     * The third argument is used as the stand's absolute Y, not as an offset, while X, Z, yaw and
     * pitch come from loc. The stand is always made invisible here whatever setInvisible says. An
     * empty color string leaves the stand with no custom name.
     */
    @Override
    public Object getEntityArmorStand(String color, Location loc, double locationModifier, boolean setInvisible,
                                      boolean isSmall) {
        // Create EntityArmorStand object
        final EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle());

        // Set location of the armor stand
        stand.setLocation(loc.getX(), locationModifier, loc.getZ(), loc.getYaw(), loc.getPitch());

        // Hide the stand itself
        stand.setInvisible(true);

        // Set up custom name & make it visible
        if (!color.equalsIgnoreCase("")) {
            // The name is colored again here even when the caller has already translated '&'
            // codes, as setNameTag does.
            stand.setCustomNameVisible(true);
            stand.setCustomName(ChatColor.translateAlternateColorCodes('&', color));
        }
        // Make it useless
        stand.setNoGravity(true);
        // Marker mode, together with no gravity, keeps the stand fixed in place so it only carries
        // its name or equipment.
        stand.setMarker(true);
        stand.setArms(true);

        stand.setBasePlate(false);

        // Only this five-argument form sets the small flag; the shorter overloads reach it with
        // false.
        stand.setSmall(isSmall);

        // Return armor stand
        return stand;
    }

    /**
     * Both shorter overloads delegate here, giving a full-size stand; the three-argument one also
     * passes true for setInvisible.
     */
    @Override
    public Object getEntityArmorStand(String name, Location loc, double locationModifier, boolean setInvisible) {
        return getEntityArmorStand(name, loc , locationModifier, setInvisible, false);
    }

    @Override
    public Object getEntityArmorStand(String name, Location loc, double locationModifier) {
        return getEntityArmorStand(name, loc, locationModifier, true);
    }

    @Override
    public void setInvisible(Object nmsEntityArmorStand, boolean invisible) {
       ((EntityArmorStand) nmsEntityArmorStand).setInvisible(invisible);
    }

    /**
     * Unlike the overloads above, Y comes straight from loc, and visibility follows size: true ^
     * small makes a small stand visible and a full-size one invisible.
     */
    @Override
    public Object getEntityArmorStand(String color, Location loc, boolean small) {
        // Create EntityArmorStand object
        final EntityArmorStand stand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());

        // Set location of the armor stand
        stand.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());

        // Small stands stay visible, others are hidden
        stand.setInvisible(true ^ small);

        stand.setSmall(small);

        // Set up custom name & make it visible
        if (!color.equalsIgnoreCase("")) {
            stand.setCustomNameVisible(true);
            stand.setCustomName(ChatColor.translateAlternateColorCodes('&', color));
        }
        // Make it useless
        stand.setNoGravity(true);
        stand.setMarker(true);
        stand.setArms(true);

        stand.setBasePlate(false);

        // Return armor stand
        return stand;
    }

    /**
     * Throws ClassCastException if the object is not a server entity whose Bukkit form is a
     * LivingEntity.
     */
    @Override
    public LivingEntity getLivingEntity(Object nmsEntityArmorStand) {
        // Bukkit entity of the NMS entity, cast to LivingEntity
        return (LivingEntity) ((net.minecraft.server.v1_11_R1.Entity) nmsEntityArmorStand).getBukkitEntity();
    }

    /**
     * The equipment packet factories below differ only in slot. Each sends a server-side copy of
     * the Bukkit item made by asNMSCopy, so later changes to the ItemStack do not reach a packet
     * already built.
     */
    @Override
    public Object getPacketEntityEquipmentHand(Object nmsEntityArmorStand, ItemStack itemStack) {

        return new PacketPlayOutEntityEquipment(((net.minecraft.server.v1_11_R1.Entity) nmsEntityArmorStand).getId(), EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(itemStack));

    }

    @Override
    public void setRightArmPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).setRightArmPose(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftArmPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).setLeftArmPose(new Vector3f(x, y, z));
    }

    @Override
    public void setRightLegPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).setRightLegPose(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftLegPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).setLeftLegPose(new Vector3f(x, y, z));
    }

    @Override
    public void setBodyPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).setBodyPose(new Vector3f(x, y, z));
    }

    @Override
    public void setHeadPose(Object nmsEntity, float x, float y, float z) {
        ((EntityArmorStand) nmsEntity).setHeadPose(new Vector3f(x, y, z));
    }

    /**
     * Sends the entity's current data watcher values, such as name, pose and visibility, under its
     * id. It is used after setter calls here change a stand already spawned on the client.
     */
    @Override
    public Object getPacketEntityMetadata(Object nmsEntityArmorStand) {
        // Get entity object
        final net.minecraft.server.v1_11_R1.Entity entity = (net.minecraft.server.v1_11_R1.Entity) nmsEntityArmorStand;

        return new PacketPlayOutEntityMetadata(entity.getId(), entity.getDataWatcher(), false);
    }

    /**
     * Unlike the armor stand builders, this colors through Common.colorize rather than ChatColor.
     */
    @Override
    public void setCustomName(Object nmsEntityArmorStand, String text) {
        ((EntityArmorStand) nmsEntityArmorStand).setCustomName(Common.colorize(text));
    }

    /**
     * Whether the strike is silent is read from MonthlyCrate on each call, so changing that
     * setting affects later packets without rebuilding anything.
     */
    @Override
    public Object getLightningPacket(Location loc) {
        EntityLightning lightning = new EntityLightning(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ(), false, MonthlyCrate.isLightningSilent());

        return new PacketPlayOutSpawnEntityWeather(lightning);
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object nmsEntityArmorStand, ItemStack itemStack) {

        return new PacketPlayOutEntityEquipment(((EntityArmorStand) nmsEntityArmorStand).getId(), EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(itemStack));

    }

    @Override
    public Object getPacketEntityEquipmentBody(Object nmsEntityArmorStand, ItemStack itemStack) {

        return new PacketPlayOutEntityEquipment(((EntityArmorStand) nmsEntityArmorStand).getId(), EnumItemSlot.CHEST, CraftItemStack.asNMSCopy(itemStack));

    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object nmsEntityArmorStand, ItemStack itemStack) {

        return new PacketPlayOutEntityEquipment(((EntityArmorStand) nmsEntityArmorStand).getId(), EnumItemSlot.LEGS, CraftItemStack.asNMSCopy(itemStack));

    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object nmsEntityArmorStand, ItemStack itemStack) {

        return new PacketPlayOutEntityEquipment(((EntityArmorStand) nmsEntityArmorStand).getId(), EnumItemSlot.FEET, CraftItemStack.asNMSCopy(itemStack));

    }

    /**
     * The giant is made invisible, invulnerable, silent, gravity-free and without AI. It is
     * returned as a bare server object for callers to spawn through packets.
     */
    @Override
    public Object getEntityGiant(Location loc) {
        EntityGiantZombie invisibleGiant = new EntityGiantZombie(((CraftWorld) loc.getWorld()).getHandle());

        invisibleGiant.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        invisibleGiant.setInvisible(true);
        invisibleGiant.setInvulnerable(true);
        invisibleGiant.setNoGravity(true);
        invisibleGiant.setSilent(true);
        invisibleGiant.setAI(false);

        // LeftHanded is written as byte 0 through the NBT API on the Bukkit wrapper of the same
        // giant, before the object is returned.
        NBTEntity nbtEntity = new NBTEntity(invisibleGiant.getBukkitEntity());
        nbtEntity.setByte("LeftHanded", (byte) 0);

        return invisibleGiant;
    }

    /**
     * The UUID string gives callers a key for this giant that does not depend on the packet entity
     * id.
     */
    @Override
    public String getGiantUniqueID(Object giantObj) {

        return ((EntityGiantZombie) giantObj).getUniqueID().toString();

    }

    @Override
    public void setCustomNameVisible(Object nmsEntityArmorStand, boolean visible) {
        ((EntityArmorStand) nmsEntityArmorStand).setCustomNameVisible(visible);
    }

    /**
     * The one-argument forms always send the open state.
     */
    @Override
    public Object getOpenEnderChestPacket(Location location) {
        return getOpenEnderChestPacket(location, true);
    }

    /**
     * A block action packet at the block position built from location; open maps to 1 and closed
     * to 0 in the last value, and the value before it is fixed at 1. The chest variant below works
     * the same way.
     */
    @Override
    public Object getOpenEnderChestPacket(Location location, boolean open) {
        Block region = Block.asBlock(new ItemBlock(Blocks.ENDER_CHEST));

        return new PacketPlayOutBlockAction(new BlockPosition(location.getX(), location.getY(), location.getZ()), region, 1, open ? 1 : 0);
    }

    @Override
    public Object getOpenChestPacket(Location location) {
        return getOpenChestPacket(location, true);
    }

    @Override
    public Object getOpenChestPacket(Location location, boolean open) {
        Block region = Block.asBlock(new ItemBlock(Blocks.CHEST));

        return new PacketPlayOutBlockAction(new BlockPosition(location.getX(), location.getY(), location.getZ()), region, 1, open ? 1 : 0);
    }

    /**
     * Only the server-side object moves; a client sees the new position after it is sent a
     * teleport packet for this entity.
     */
    @Override
    public void teleport(Location location, Object nmsEntityArmorStand) {
        ((EntityArmorStand) nmsEntityArmorStand).setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Skull tile entities cached by Location.toString(), so the same world position always hits
     * the same key for as long as this handler lives.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    /**
     * The block change is sent before the skull update packet so the client has the block in place
     * when the texture data arrives.
     */
    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location loc) {
        CraftWorld world = (CraftWorld) loc.getWorld();
        // On a cache hit both packets are sent right away on the calling thread.
        if (tileEntityStorage.containsKey(loc.toString())) {
            TileEntitySkull teSkull = (TileEntitySkull) tileEntityStorage.get(loc.toString());
            player.sendBlockChange(loc, loc.getBlock().getBlockData());
            sendPacket(player, teSkull.getUpdatePacket());
        } else {
            // On the first request the tile entity is looked up on the main server thread through
            // runTask, then cached. Until that task runs, a second call for the same location also
            // misses and schedules its own lookup.
            new BukkitRunnable(){
                @Override
                public void run() {
                    TileEntity tileEntity = world.getHandle().getTileEntity(new BlockPosition(loc.getX(), loc.getY(), loc.getZ()));
                    tileEntityStorage.put(loc.toString(), tileEntity);
                    TileEntitySkull teSkull = (TileEntitySkull) tileEntity;
                    player.sendBlockChange(loc, loc.getBlock().getBlockData());
                    sendPacket(player, teSkull.getUpdatePacket());
                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    /**
     *
     * ***************************
     *          Item Utility
     * ***************************
     *
     */

    @Override
    public Object getEntityItem(Location loc, ItemStack itemStack, boolean noGravity, boolean show) {
        // X, Y and Z go to the constructor and again to setLocation, which also sets yaw and pitch
        // to 0.
        net.minecraft.server.v1_11_R1.EntityItem i = new net.minecraft.server.v1_11_R1.EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
        i.setLocation(loc.getX(), loc.getY(), loc.getZ(), 0, 0);
        i.setItemStack(CraftItemStack.asNMSCopy(itemStack));
        // With show set, the item's display name from its meta becomes the visible floating name.
        if (show) {
            i.setCustomNameVisible(true);
            i.setCustomName(Common.colorize(itemStack.getItemMeta().getDisplayName()));
        }

        if (noGravity) {
            i.setNoGravity(true);
        }

        return i;
    }

    /**
     * The spawn packet is built from the item with the fixed values 2 and 100.
     */
    @Override
    public Object getItemSpawnPacket(Object nmsItem) {
        return new PacketPlayOutSpawnEntity((net.minecraft.server.v1_11_R1.EntityItem) nmsItem, 2, 100);
    }

    @Override
    public Object getItemDestroyPacket(Object nmsItem) {
        return new PacketPlayOutEntityDestroy(((net.minecraft.server.v1_11_R1.EntityItem) nmsItem).getId());
    }

    /**
     * Each call draws a fresh random velocity: X and Z from -0.12 up to 0.12 and Y from 0.17 up to
     * 0.37, so the item always pops upward with a small random sideways drift.
     */
    @Override
    public Object getItemVelocityPacket(Object nmsItem) {
        return new PacketPlayOutEntityVelocity(((net.minecraft.server.v1_11_R1.EntityItem) nmsItem).getId(), ThreadLocalRandom.current().nextDouble(-0.12, 0.12), ThreadLocalRandom.current().nextDouble(0.17, 0.37), ThreadLocalRandom.current().nextDouble(-0.12, 0.12));
    }

    /**
     * Same as getPacketEntityMetadata except that the last constructor flag is true.
     */
    @Override
    public Object getItemMetaDataPacket(Object nmsEntityItem) {
        net.minecraft.server.v1_11_R1.EntityItem item = (net.minecraft.server.v1_11_R1.EntityItem) nmsEntityItem;

        return new PacketPlayOutEntityMetadata(item.getId(), item.getDataWatcher(), true);
    }

    @Override
    public void changeItemTypePacket(Object nmsEntityItem, ItemStack itemStack) {
        ((net.minecraft.server.v1_11_R1.EntityItem) nmsEntityItem).setItemStack(CraftItemStack.asNMSCopy(itemStack));
    }

    /**
     * As with teleport, this changes only the server-side object, and clients need a separate
     * teleport packet to see it.
     */
    @Override
    public void teleportItem(Location location, Object nmsEntityItem) {
        ((net.minecraft.server.v1_11_R1.EntityItem) nmsEntityItem).setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Changes only the server-side flag; a metadata packet must follow for a client that already
     * has the stand.
     */
    @Override
    public void setShowHands(Object nmsEntityArmorStand, boolean showArms) {
        ((EntityArmorStand) nmsEntityArmorStand).setArms(showArms);
    }
}

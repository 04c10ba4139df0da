/*
 * Builds client-side-only entities (marker armor stands, giants, dropped items, lightning) and the
 * packets that show, move, equip or remove them. Name tags per player and entity follow one path:
 * setNameTag spawns a first armor stand and records it in both CacheManager and LineCacheManager,
 * addLine stacks further stands above the last one, and removeLine and deleteNameTag destroy them
 * and update both caches. Each spawned stand gets its own PacketUpdateTask, built with the player,
 * the stand, the target entity and a vertical offset. The Collection overloads apply the
 * single-player method to each player in turn. The remaining methods cast an Object argument to
 * the server entity type the method expects, so callers must pass objects created by this handler.
 */
package me.PM2.HologramPackets.v1_16_R1;

import com.mojang.datafixers.util.Pair;

import java.util.Arrays;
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
import me.PM2.HologramPackets.v1_16_R1.connection.PacketReader;

import net.minecraft.server.v1_16_R1.Block;
import net.minecraft.server.v1_16_R1.BlockPosition;
import net.minecraft.server.v1_16_R1.Blocks;
import net.minecraft.server.v1_16_R1.EntityArmorStand;
import net.minecraft.server.v1_16_R1.EntityGiantZombie;
import net.minecraft.server.v1_16_R1.EntityItem;
import net.minecraft.server.v1_16_R1.EntityLightning;
import net.minecraft.server.v1_16_R1.EntityLiving;
import net.minecraft.server.v1_16_R1.EntityTypes;
import net.minecraft.server.v1_16_R1.EnumItemSlot;
import net.minecraft.server.v1_16_R1.IChatBaseComponent;
import net.minecraft.server.v1_16_R1.PacketPlayOutBlockAction;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R1.TileEntity;
import net.minecraft.server.v1_16_R1.TileEntitySkull;
import net.minecraft.server.v1_16_R1.Vec3D;
import net.minecraft.server.v1_16_R1.Vector3f;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R1.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler implements INMSHandler {

    @Override public void setNameTag(Player player, Entity entity, String name) {

        final String tagName = ChatColor.translateAlternateColorCodes('&', name);

        if (CacheManager.getArmorStand(player, entity) != null){
            Util.rename(player, entity, tagName);
            return;
        }

        final Location loc = entity.getLocation();
        final EntityHitbox eh = EntityHitbox.getFromEntity(entity);
        // The three-argument overload passes true as the visibility flag.
        final EntityArmorStand as = (EntityArmorStand) getEntityArmorStand(tagName, loc, loc.getY() + eh.getLocationModifier().getY());
        Util.sendPacket(player, new PacketPlayOutSpawnEntityLiving(as));

        final LivingEntity livingEntity = (LivingEntity) as.getBukkitEntity();
        CacheManager.addEntry(player, entity, livingEntity);
        LineCacheManager.addEntry(player, entity, livingEntity);
        // Built without an offset, unlike the stands that addLine creates.
        new PacketUpdateTask(player, livingEntity, entity);
    }

    @Override public void deleteNameTag(Player player, Entity entity) {
        // Returns quietly when no stand is cached for this player and entity, so a repeated delete
        // does nothing.
        final LivingEntity as = CacheManager.getArmorStand(player, entity);

        if (as == null)
            return;

        Util.sendPacket(player, new PacketPlayOutEntityDestroy(new int[] { as.getEntityId() }));
        Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(lineEntity -> Util.sendPacket(player, new PacketPlayOutEntityDestroy(new int[] { lineEntity.getEntityId() })));
        CacheManager.removeArmorStandFromCache(entity, player);
        LineCacheManager.removeEntityFromCache(entity, player);
    }

    @Override public void setNameTag(Collection<? extends Player> players, Entity entity, String name) {
        players.forEach(player -> setNameTag(player, entity, name));
    }

    @Override public void deleteNameTag(Collection<? extends Player> players, Entity entity) {
        players.forEach(player -> deleteNameTag(player, entity));
    }

    @Override public void addLine(Player player, Entity entity, String line) {
        final List<LivingEntity> entityList = LineCacheManager.getLines(entity, player);
        if (entityList == null){
            // No name tag yet, so the line becomes the name tag
            setNameTag(player, entity, line);
            return;
        }

        final String tagName = ChatColor.translateAlternateColorCodes('&', line);

        // The list size is the index the new line will take. For example, with a name tag and one
        // extra line the size is 2, so the new stand is 2 * GAP_BETWEEN_LINES above the base. The
        // list must not be empty, because the last element is read.
        final int index = entityList.size();
        final LivingEntity latestLivingEntity = entityList.get(index - 1);

        // Get the location of the latest entity
        final Location loc = latestLivingEntity.getLocation();
        final double yModifier = index * Util.GAP_BETWEEN_LINES;

        // The stand spawns at the last line's current height. Only the offset handed to
        // PacketUpdateTask separates the lines.
        final EntityArmorStand as = (EntityArmorStand) getEntityArmorStand(tagName, loc, loc.getY());
        final PacketPlayOutSpawnEntityLiving spawnArmorStandPacket = new PacketPlayOutSpawnEntityLiving(as);
        final LivingEntity livingEntity = (LivingEntity) as.getBukkitEntity();

        Util.sendPacket(player, spawnArmorStandPacket);
        LineCacheManager.addEntry(player, entity, livingEntity);
        new PacketUpdateTask(player, livingEntity, entity, yModifier);
    }

    @Override public void addLine(Collection<? extends Player> players, Entity entity, String line) {
        players.forEach(player -> addLine(player, entity, line));
    }

    @Override public void removeLine(Player player, Entity entity, int index) {
        if (index == 0){
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }

        // The index must lie within the cached line list for this player and entity; get throws
        // otherwise.
        final LivingEntity live = Objects.requireNonNull(LineCacheManager.getLines(entity, player)).get(index);

        // Delete it
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(new int[] { live.getEntityId() }));

        // Delete it from the cache
        LineCacheManager.removeLine(player, entity, index);

        // Move every remaining line back to the base height and restart its update task with a new offset
        final double yModifier = entity.getLocation().getY() + EntityHitbox.getFromEntity(entity).getLocationModifier().getY();
        // Y modifier increases
        final AtomicInteger yModAtomicInt = new AtomicInteger(0);
        LineCacheManager.getLines(entity, player).forEach(entry -> {

            // Delete the automatic task
            final PacketUpdateTask autoUpdateTask = PacketUpdateTaskManager.getFromEntityLiving(entry);
            PacketUpdateTaskManager.removeEntry(entry);
            autoUpdateTask.clear();

            final Location loc = entry.getLocation();
            final EntityLiving eliv = (EntityLiving) ((CraftEntity) entry).getHandle();

            // Only the server-side position is changed. The teleport packet below is what moves
            // the stand on this player's client.
            eliv.setLocation(loc.getX(), yModifier, loc.getZ(), loc.getYaw(), loc.getPitch());
            try {
                // Built by reflection. Any failure is printed and the loop goes on, so a new task
                // is still created for this line.
                Util.sendPacket(player, PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.server.v1_16_R1.Entity.class).newInstance(eliv));

            } catch (Exception e) {
                e.printStackTrace();
            }

            new PacketUpdateTask(player, entry, entity, yModAtomicInt.get() * Util.GAP_BETWEEN_LINES);
            yModAtomicInt.set(yModAtomicInt.get() + 1);
        });
    }

    @Override public void removeLine(Collection<? extends Player> players, Entity entity, int index) {
        players.forEach(player -> removeLine(player, entity, index));
    }

    @Override public void startPipelineMonitoring(Player player) {
        PacketReader.startPipelineMonitoring(player);
    }

    @Override public void abortPipelineMonitoring(Player player) {
        PacketReader.abortPipelineMonitoring(player);
    }

    @Override public void sendPacket(Player player, Object packet) {
        Util.sendPacket(player, packet);
    }

    /**
     * Unwraps the Bukkit entity to its server handle to read the id. The entity must be a
     * CraftEntity whose handle is an EntityLiving.
     */
    @Override public Object getDestroyPacket(LivingEntity entity) {
        final EntityLiving e = (EntityLiving) ((CraftEntity) entity).getHandle();
        return new PacketPlayOutEntityDestroy(new int[] { e.getId() });
    }

    @Override public Object getSpawnPacket(LivingEntity entity) {
        final EntityLiving e = (EntityLiving) ((CraftEntity) entity).getHandle();
        return new PacketPlayOutSpawnEntityLiving(e);
    }

    @Override public Object getTeleportPacket(LivingEntity entity) {
        final EntityLiving e = (EntityLiving) ((CraftEntity) entity).getHandle();
        return new PacketPlayOutEntityTeleport(e);
    }

    /**
     * Takes a raw server entity, such as one made by getEntityArmorStand or getEntityGiant, which
     * has no Bukkit wrapper in callers' hands.
     */
    @Override public Object getTeleportPacket(Object entity) {
        return new PacketPlayOutEntityTeleport((net.minecraft.server.v1_16_R1.Entity) entity);
    }

    @Override public Object getEntityArmorStand(String name, Location loc, double yModifier, boolean visible) {
        return getEntityArmorStand(name, loc, yModifier, visible, false);
    }

    /**
     * Creates the stand without adding it to any world; it exists only for the packets built from
     * it. The Y coordinate comes from yModifier, not from loc, while X, Z, yaw and pitch come from
     * loc.
     */
    @Override public Object getEntityArmorStand(String name, Location loc, double yModifier, boolean visible, boolean small) {
        final EntityArmorStand as = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), yModifier, loc.getZ());

        as.setLocation(loc.getX(), yModifier, loc.getZ(), loc.getYaw(), loc.getPitch());
        // The flag goes to setInvisible unchanged, so passing true hides the stand's body.
        as.setInvisible(visible);
        // An empty name, in any case, leaves the stand unnamed, with its name hidden.
        if (!name.equalsIgnoreCase("")){
            as.setCustomNameVisible(true);
            try {
                // The name is run through Common.colorize before conversion. Any exception from
                // conversion or naming is ignored, leaving the stand without a name.
                final IChatBaseComponent nms = CraftChatMessage.fromStringOrNull(Common.colorize(name));
                as.setCustomName(nms);
            } catch (Exception ignored){ }
        }

        as.setNoGravity(true);
        // Marker and no-gravity keep the stand fixed where it is placed. Arms are shown and the
        // base plate is removed so held or worn items can be displayed.
        as.setMarker(true);
        as.setArms(true);
        as.setBasePlate(false);
        as.setSmall(small);
        return as;
    }

    @Override public Object getEntityArmorStand(String name, Location loc, double yModifier) {
        return getEntityArmorStand(name, loc, yModifier, true);
    }

    @Override public void setInvisible(Object armorStand, boolean visible) {
        ((EntityArmorStand) armorStand).setInvisible(visible);
    }

    /**
     * Unlike the other overload, this one uses loc's own Y. A small stand stays visible and a
     * full-size one is made invisible, since invisibility is derived from !small.
     */
    @Override public Object getEntityArmorStand(String name, Location loc, boolean small) {
        final EntityArmorStand as = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());

        as.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        as.setInvisible(!small);
        as.setSmall(small);
        if (!name.equalsIgnoreCase("")){
            as.setCustomNameVisible(true);
            try {
                final IChatBaseComponent nms = CraftChatMessage.fromStringOrNull(Common.colorize(name));
                as.setCustomName(nms);
            } catch (Exception ignored){ }
        }

        as.setNoGravity(true);
        as.setMarker(true);
        as.setArms(true);
        as.setBasePlate(false);
        return as;
    }

    @Override public LivingEntity getLivingEntity(Object armorStand) {
        return (LivingEntity) ((net.minecraft.server.v1_16_R1.Entity) armorStand).getBukkitEntity();
    }

    /**
     * asNMSCopy converts the Bukkit item into a separate server item stack for the packet. Each
     * equipment packet here carries exactly one slot pair.
     */
    @Override public Object getPacketEntityEquipmentHand(Object armorStand, ItemStack item) {
        return new PacketPlayOutEntityEquipment(((net.minecraft.server.v1_16_R1.Entity) armorStand).getId(),
                Arrays.asList(new Pair<>(EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(item))));
    }

    @Override public void setRightArmPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).setRightArmPose(new Vector3f(x,y,z));
    }

    @Override public void setLeftArmPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).setLeftArmPose(new Vector3f(x,y,z));
    }

    @Override public void setRightLegPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).setRightLegPose(new Vector3f(x,y,z));
    }

    @Override public void setLeftLegPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).setLeftLegPose(new Vector3f(x,y,z));
    }

    @Override public void setBodyPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).setBodyPose(new Vector3f(x,y,z));
    }

    @Override public void setHeadPose(Object armorStand, float x, float y, float z) {
        ((EntityArmorStand) armorStand).setHeadPose(new Vector3f(x,y,z));
    }

    /**
     * The false flag builds the packet from the entity's changed data values;
     * getItemMetaDataPacket passes true to include all of them.
     */
    @Override public Object getPacketEntityMetadata(Object object) {
        final net.minecraft.server.v1_16_R1.Entity entity = (net.minecraft.server.v1_16_R1.Entity) object;
        return new PacketPlayOutEntityMetadata(entity.getId(), entity.getDataWatcher(), false);
    }

    @Override public void setCustomName(Object armorStand, String name) {
        ((EntityArmorStand) armorStand).setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(name)));
    }

    /**
     * The lightning entity is never added to the world; only its id, UUID and type reach the
     * client, with zero yaw, pitch and velocity. The silent flag is read from the MonthlyCrate
     * static setting at the time of the call.
     */
    @Override public Object getLightningPacket(Location location) {
        final EntityLightning entityLightning = new EntityLightning(EntityTypes.LIGHTNING_BOLT, ((CraftWorld) location.getWorld()).getHandle());
        entityLightning.setSilent(MonthlyCrate.lightningSilent);
        return new PacketPlayOutSpawnEntity(entityLightning.getId(), entityLightning.getUniqueID(), location.getX(), location.getY(), location.getZ(), 0.0f, 0.0f, EntityTypes.LIGHTNING_BOLT, 0, new Vec3D(0.0D, 0.0D, 0.0D));
    }

    @Override public Object getPacketEntityEquipmentHead(Object armorStand, ItemStack item) {
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) armorStand).getId(), Arrays.asList(new Pair<>(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item))));
    }

    @Override public Object getPacketEntityEquipmentBody(Object armorStand, ItemStack item) {
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) armorStand).getId(), Arrays.asList(new Pair<>(EnumItemSlot.CHEST, CraftItemStack.asNMSCopy(item))));
    }

    @Override public Object getPacketEntityEquipmentLegs(Object armorStand, ItemStack item) {
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) armorStand).getId(), Arrays.asList(new Pair<>(EnumItemSlot.LEGS, CraftItemStack.asNMSCopy(item))));
    }

    @Override public Object getPacketEntityEquipmentBoots(Object armorStand, ItemStack item) {
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) armorStand).getId(), Arrays.asList(new Pair<>(EnumItemSlot.FEET, CraftItemStack.asNMSCopy(item))));
    }

    /**
     * The giant is set up to stay still and unnoticed: invisible, invulnerable, without AI,
     * gravity or sound. It is not spawned in the world, only returned for packet use.
     */
    @Override public Object getEntityGiant(Location loc) {
        final EntityGiantZombie en = new EntityGiantZombie(EntityTypes.GIANT, ((CraftWorld) loc.getWorld()).getHandle());
        en.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        en.setInvisible(true);
        en.setInvulnerable(true);

        en.setNoAI(true);
        en.setNoGravity(true);
        en.setSilent(true);

        en.setAggressive(false);
        en.setLeftHanded(false);
        return en;
    }

    @Override public String getGiantUniqueID(Object giant) {
        return ((EntityGiantZombie) giant).getUniqueIDString();
    }

    @Override public void setCustomNameVisible(Object object, boolean visible) {
        ((EntityArmorStand) object).setCustomNameVisible(visible);
    }

    @Override public Object getOpenEnderChestPacket(Location loc) {
        return getOpenEnderChestPacket(loc, true);
    }

    /**
     * The same block-action packet is built for the ender chest and chest variants, differing only
     * in the block. Action 1 is sent with parameter 1 when open is true and 0 when false. The
     * BlockPosition is built from the location's double coordinates.
     */
    @Override public Object getOpenEnderChestPacket(Location loc, boolean open) {
        Block block = Block.asBlock(Blocks.ENDER_CHEST.getItem());
        return new PacketPlayOutBlockAction(new BlockPosition(loc.getX(), loc.getY(), loc.getZ()), block, 1, open ? 1 : 0);
    }

    @Override public Object getOpenChestPacket(Location loc) {
        return getOpenChestPacket(loc, true);
    }

    @Override public Object getOpenChestPacket(Location loc, boolean open) {
        Block block = Block.asBlock(Blocks.CHEST.getItem());
        return new PacketPlayOutBlockAction(new BlockPosition(loc.getX(), loc.getY(), loc.getZ()), block, 1, open ? 1 : 0);
    }

    @Override public void teleport(Location loc, Object armorStand) {
        ((EntityArmorStand) armorStand).setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    /**
     * Holds the tile entity for each location after its first lookup. The map is filled only by
     * sendPlayerHeadTexturePacket and nothing shown removes entries, so later calls reuse the
     * object found the first time.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>(); // Keyed by Location#toString()

    /**
     * The block at loc must hold a skull tile entity, since both branches cast to TileEntitySkull.
     * In either branch the player first gets the block's current data, then the skull's update
     * packet.
     */
    @Override public void sendPlayerHeadTexturePacket(Player player, Location loc) {

        final CraftWorld cw = (CraftWorld) loc.getWorld();

        if (tileEntityStorage.containsKey(loc.toString())) {

            final TileEntitySkull ts = (TileEntitySkull) tileEntityStorage.get(loc.toString());

            player.sendBlockChange(loc, loc.getBlock().getBlockData());
            sendPacket(player, ts.getUpdatePacket());
        } else {
            // On the first request for a location, the tile entity is looked up inside a task
            // scheduled through the MonthlyCrate plugin, so it is fetched and cached one tick
            // later. Within that tick, repeated calls each schedule their own lookup.
            new BukkitRunnable() {
                @Override public void run() {
                    final TileEntity te = cw.getHandle().getTileEntity(new BlockPosition(loc.getX(), loc.getY(), loc.getZ()));
                    tileEntityStorage.put(loc.toString(), te);

                    final TileEntitySkull ts = (TileEntitySkull) te;

                    player.sendBlockChange(loc, loc.getBlock().getBlockData());

                    sendPacket(player, ts.getUpdatePacket());
                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    /**
     * Builds a dropped item entity that is never added to the world, holding a server copy of the
     * given item.
     */
    @Override public Object getEntityItem(Location location, ItemStack item, boolean velocity, boolean customName) {

        final EntityItem ei = new EntityItem(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ());
        ei.setLocation(location.getX(), location.getY(), location.getZ(), 0.0f, 0.0f);
        ei.setItemStack(CraftItemStack.asNMSCopy(item));

        // The visible name is the item meta's display name, so the item must have meta when
        // customName is true.
        if (customName) {
            ei.setCustomNameVisible(true);
            ei.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(item.getItemMeta().getDisplayName())));
        }

        // The velocity flag only turns gravity off here. The actual motion comes from
        // getItemVelocityPacket.
        if (velocity) ei.setNoGravity(true);

        return ei;
    }

    /**
     * Returns null when the spawn packet can't be built, after printing the error, so callers must
     * check the result before sending it.
     */
    @Override public Object getItemSpawnPacket(Object entityItem) {
        try {
            return new PacketPlayOutSpawnEntity((EntityItem)entityItem);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override public Object getItemDestroyPacket(Object entityItem) {
        return new PacketPlayOutEntityDestroy(new int[] { ((EntityItem)entityItem).getId() });
    }

    @Override public Object getItemVelocityPacket(Object entityItem) {
        // Each call draws a new random velocity: X and Z uniformly in [-0.12, 0.12), Y in [0.17,
        // 0.37). The item always moves upward with a small sideways spread.
        return new PacketPlayOutEntityVelocity(((EntityItem)entityItem).getId(), new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12), ThreadLocalRandom.current().nextDouble(0.17, 0.37), ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
    }

    @Override public Object getItemMetaDataPacket(Object entityItem) {
        final EntityItem ei = (EntityItem)entityItem;
        // The true flag includes all of the item's data values, not only changed ones. This suits
        // a freshly spawned item, whose values a client has not yet received.
        return new PacketPlayOutEntityMetadata(ei.getId(), ei.getDataWatcher(), true);
    }

    /**
     * Only the server-side item stack changes. A metadata packet from getItemMetaDataPacket has to
     * be sent for clients to see the new item.
     */
    @Override public void changeItemTypePacket(Object entityItem, ItemStack item) {
        ((EntityItem)entityItem).setItemStack(CraftItemStack.asNMSCopy(item));
    }

    /**
     * Like teleport for armor stands, this moves only the server-side position. A teleport packet
     * must follow to move the item on clients.
     */
    @Override public void teleportItem(Location loc, Object entityItem) {
        ((EntityItem)entityItem).setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    @Override public void setShowHands(Object armorStand, boolean visible) {
        ((EntityArmorStand)armorStand).setArms(visible);
    }
}

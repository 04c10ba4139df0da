package me.PM2.HologramPackets.v1_8_R3;

import de.tr7zw.advancedcrates.nbtapi.NBTEntity;

import java.lang.reflect.Method;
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
import me.PM2.HologramPackets.v1_8_R3.connection.PacketReader;

import net.minecraft.server.v1_8_R3.Block;
import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.Blocks;
import net.minecraft.server.v1_8_R3.EntityArmorStand;
import net.minecraft.server.v1_8_R3.EntityGiantZombie;
import net.minecraft.server.v1_8_R3.EntityItem;
import net.minecraft.server.v1_8_R3.EntityLightning;
import net.minecraft.server.v1_8_R3.EntityLiving;
import net.minecraft.server.v1_8_R3.ItemBlock;
import net.minecraft.server.v1_8_R3.PacketPlayOutBlockAction;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_8_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_8_R3.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_8_R3.PacketPlayOutSpawnEntityWeather;
import net.minecraft.server.v1_8_R3.TileEntity;
import net.minecraft.server.v1_8_R3.TileEntitySkull;
import net.minecraft.server.v1_8_R3.Vector3f;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler implements INMSHandler {
    @Override
    public void setNameTag(Player player, Entity entity, String name) {
        // Colors are translated once here, so both the rename path and a fresh spawn get the
        // translated text.
        name = ChatColor.translateAlternateColorCodes('&', name);

        // A stand already cached for this player and entity is handed to Util.rename instead of
        // spawning a second one.
        if (CacheManager.getArmorStand(player, entity) != null) {
            Util.rename(player, entity, name);
            return;
        }

        Location location = entity.getLocation();
        EntityHitbox hitbox = EntityHitbox.getFromEntity(entity);
        EntityArmorStand armorStand = (EntityArmorStand) getEntityArmorStand(name, location, (location.getY() + hitbox.getLocationModifier().getY()));

        // Only this player gets the spawn packet; the stand itself stays outside the world's
        // entity list.
        PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(armorStand);
        Util.sendPacket(player, packet);

        LivingEntity bukkitEntity = (LivingEntity) armorStand.getBukkitEntity();

        // Both caches get the stand: CacheManager's entry is what deleteNameTag looks up, and it
        // becomes index 0 of the LineCacheManager list that addLine and removeLine index into.
        CacheManager.addEntry(player, entity, bukkitEntity);
        LineCacheManager.addEntry(player, entity, bukkitEntity);
        // Built without an offset, unlike the tasks made in addLine and removeLine, which pass
        // index times the line gap.
        new PacketUpdateTask(player, bukkitEntity, entity);
    }

    @Override
    public void deleteNameTag(Player player, Entity entity) {
        LivingEntity armorStand = CacheManager.getArmorStand(player, entity);
        // No cached stand for this pair means there is nothing to destroy, so the call does
        // nothing.
        if (armorStand == null) return;

        Util.sendPacket(player, new PacketPlayOutEntityDestroy(armorStand.getEntityId()));
        // requireNonNull throws if CacheManager holds a stand while LineCacheManager holds no line
        // list for the pair.
        Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(livingEntity ->
                Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity.getEntityId())));

        // Caches are pruned only after the packets, because the entity ids come from the cached
        // stands.
        CacheManager.removeArmorStandFromCache(entity, player);
        LineCacheManager.removeEntityFromCache(entity, player);
    }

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
        List<LivingEntity> lines = LineCacheManager.getLines(entity, player);
        if (lines == null) {
            setNameTag(player, entity, name);
            return;
        }

        name = ChatColor.translateAlternateColorCodes('&', name);

        int line = lines.size();
        // The stand spawns at the last line's position, and its final height comes from the offset
        // given to its task. An empty but non-null list would make get(-1) throw.
        Location location = lines.get((line - 1)).getLocation();

        double locationModifier = (line * Util.GAP_BETWEEN_LINES);

        EntityArmorStand armorStand = (EntityArmorStand) getEntityArmorStand(name, location, location.getY());
        PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(armorStand);

        LivingEntity bukkitEntity = (LivingEntity) armorStand.getBukkitEntity();

        Util.sendPacket(player, packet);
        LineCacheManager.addEntry(player, entity, bukkitEntity);
        new PacketUpdateTask(player, bukkitEntity, entity, locationModifier);
    }

    @Override
    public void addLine(Collection<? extends Player> players, Entity entity, String name) {
        players.forEach(player -> addLine(player, entity, name));
    }

    @Override
    public void removeLine(Player player, Entity entity, int line) {
        if (line == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }

        // requireNonNull throws when this pair has no tag, and get throws
        // IndexOutOfBoundsException for an index at or past the line count.
        LivingEntity livingEntity = Objects.requireNonNull(LineCacheManager.getLines(entity, player)).get(line); // Gets the line/the entity that needs to be deleted.

        Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity.getEntityId())); // Destroys the entity.
        LineCacheManager.removeLine(player, entity, line); // Removes the entity from the cache.

        double lowestLineY = entity.getLocation().getY() + EntityHitbox.getFromEntity(entity).getLocationModifier().getY();
        // A lambda can't change a local int, so the running index lives in an AtomicInteger.
        AtomicInteger i = new AtomicInteger(0);
        LineCacheManager.getLines(entity, player).forEach(entity1 -> {
            // The old task is fetched before its manager entry is removed, so the lookup still
            // finds it. A stand with no registered task would make clear() throw.
            PacketUpdateTask packetUpdateTask = PacketUpdateTaskManager.getFromEntityLiving(entity1);
            PacketUpdateTaskManager.removeEntry(entity1);
            packetUpdateTask.clear();

            Location location = entity1.getLocation();

            net.minecraft.server.v1_8_R3.EntityLiving bukkitEntity = (EntityLiving) ((CraftEntity) entity1).getHandle();
            // Moves the server-side copy to the base Y, so the teleport packet built from it
            // carries that position.
            bukkitEntity.setLocation(location.getX(), lowestLineY, location.getZ(), location.getYaw(), location.getPitch());

            PacketPlayOutEntityTeleport teleportPacket = new PacketPlayOutEntityTeleport(bukkitEntity);
            Util.sendPacket(player, teleportPacket);

            new PacketUpdateTask(player, entity1, entity, (i.get() * Util.GAP_BETWEEN_LINES));
            i.set(i.get() + 1);
        });
    }

    @Override
    public void removeLine(Collection<? extends Player> player, Entity entity, int line) {
        player.forEach(players -> removeLine(players, entity, line));
    }

    @Override
    public void startPipelineMonitoring(Player player) {
        PacketReader.startPipelineMonitoring(player);
    }

    @Override
    public void abortPipelineMonitoring(Player player) {
        PacketReader.abortPipelineMonitoring(player);
    }

    @Override
    public void sendPacket(Player player, Object packet) {
        Util.sendPacket(player, packet);
    }

    @Override
    public Object getDestroyPacket(LivingEntity entity) {
        // Works only for entities whose handle is an EntityLiving; any other handle throws
        // ClassCastException.
        net.minecraft.server.v1_8_R3.EntityLiving armorStand = (EntityLiving) ((CraftEntity) entity).getHandle();
        return new PacketPlayOutEntityDestroy(armorStand.getId());
    }

    @Override
    public Object getSpawnPacket(LivingEntity entity) {
        net.minecraft.server.v1_8_R3.EntityLiving armorStand = (EntityLiving) ((CraftEntity) entity).getHandle();
        return new PacketPlayOutSpawnEntityLiving(armorStand);
    }

    @Override
    public Object getTeleportPacket(LivingEntity entity) {
        net.minecraft.server.v1_8_R3.EntityLiving armorStand = (EntityLiving) ((CraftEntity) entity).getHandle();
        return new PacketPlayOutEntityTeleport(armorStand);
    }

    @Override
    public Object getTeleportPacket(Object entity) {
        // The Object must be a server-internal Entity, such as one returned by the builders here,
        // not a Bukkit entity.
        return new PacketPlayOutEntityTeleport((net.minecraft.server.v1_8_R3.Entity) entity);
    }

    @Override
    public Object getEntityArmorStand(String text, org.bukkit.Location loc, double y, boolean arms, boolean isSmall) {
        EntityArmorStand entityArmorStand;

        // The stand is only built against the world's handle; nothing here adds it to the world.
        entityArmorStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle());
        entityArmorStand.setLocation(loc.getX(), y, loc.getZ(), loc.getYaw(), loc.getPitch());

        entityArmorStand.setInvisible(true);
        // Blank text leaves the custom name unset and hidden. Null text would throw at
        // equalsIgnoreCase.
        if (!text.equalsIgnoreCase("")) {
            entityArmorStand.setCustomNameVisible(true);
            entityArmorStand.setCustomName(ChatColor.translateAlternateColorCodes('&', text));
        }

        entityArmorStand.setGravity(false);

        try {
            // A public method "n" taking a boolean is found by reflection and passed the arms
            // flag. Any failure is printed, and the stand is still built and returned.
            Method m = entityArmorStand.getClass().getMethod("n", boolean.class);
            m.invoke(entityArmorStand, arms);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setArms always gets true here; the arms parameter only feeds the reflective call above.
        entityArmorStand.setArms(true);
        entityArmorStand.setBasePlate(false);
        entityArmorStand.setSmall(isSmall);

        return entityArmorStand;
    }

    @Override
    public Object getEntityArmorStand(String text, org.bukkit.Location loc, double y, boolean arms) {
        // Defaults to a full-size stand.
        return getEntityArmorStand(text, loc, y, arms, false);
    }


    @Override
    public Object getEntityArmorStand(String text, org.bukkit.Location loc, double y) {
        // Defaults arms to true, so the reflective call gets true as well.
        return getEntityArmorStand(text, loc, y, true);
    }


    @Override
    public void setInvisible(Object entityArmorStand, boolean invisible) {
        ((EntityArmorStand) entityArmorStand).setInvisible(invisible);
    }

    /**
     * Unlike the builder above, this one takes its height from loc. The small flag drives both
     * size and invisibility, so full-size stands stay visible.
     */
    @Override
    public Object getEntityArmorStand(String text, org.bukkit.Location loc, boolean small) {
        EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
        entityArmorStand.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());

        entityArmorStand.setInvisible(small);
        entityArmorStand.setSmall(small);
        if (!text.equalsIgnoreCase("")) {
            entityArmorStand.setCustomNameVisible(true);
            entityArmorStand.setCustomName(ChatColor.translateAlternateColorCodes('&', text));
        }

        entityArmorStand.setGravity(false);
        try {
            Method m = entityArmorStand.getClass().getMethod("n", boolean.class);
            m.invoke(entityArmorStand, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        entityArmorStand.setArms(true);
        entityArmorStand.setBasePlate(false);
        return entityArmorStand;
    }

    @Override
    public LivingEntity getLivingEntity(Object armorStand) {
        // Accepts any server-internal Entity, but the cast throws unless its Bukkit wrapper is a
        // LivingEntity.
        net.minecraft.server.v1_8_R3.Entity entity = (net.minecraft.server.v1_8_R3.Entity) armorStand;
        return (LivingEntity) entity.getBukkitEntity();
    }

    @Override
    public Object getPacketEntityEquipmentHand(Object entity, ItemStack hand) {
        // Slot 0 is the held item in this protocol; the Bukkit stack is copied into a
        // server-internal stack for the packet.
        return new PacketPlayOutEntityEquipment(((net.minecraft.server.v1_8_R3.Entity) entity).getId(), 0, CraftItemStack.asNMSCopy(hand));
    }

    @Override
    public void setRightArmPose(Object entity, float f, float f1, float f2) {
        ((EntityArmorStand) entity).setRightArmPose(new Vector3f(f, f1, f2));
    }

    @Override
    public void setLeftArmPose(Object entity, float f, float f1, float f2) {
        ((EntityArmorStand) entity).setLeftArmPose(new Vector3f(f, f1, f2));
    }

    @Override
    public void setRightLegPose(Object entity, float f, float f1, float f2) {
        ((EntityArmorStand) entity).setRightLegPose(new Vector3f(f, f1, f2));
    }

    @Override
    public void setLeftLegPose(Object entity, float f, float f1, float f2) {
        ((EntityArmorStand) entity).setLeftLegPose(new Vector3f(f, f1, f2));
    }

    @Override
    public void setBodyPose(Object entity, float f, float f1, float f2) {
        ((EntityArmorStand) entity).setBodyPose(new Vector3f(f, f1, f2));
    }

    @Override
    public void setHeadPose(Object entity, float f, float f1, float f2) {
        ((EntityArmorStand) entity).setHeadPose(new Vector3f(f, f1, f2));
    }

    @Override
    public Object getPacketEntityMetadata(Object entity) {
        net.minecraft.server.v1_8_R3.Entity entityNMS = (net.minecraft.server.v1_8_R3.Entity) entity;
        // The false flag sends only watched values marked as changed, so call this after a setter
        // such as setCustomName has touched the data watcher.
        return new PacketPlayOutEntityMetadata(entityNMS.getId(), entityNMS.getDataWatcher(), false);
    }

    @Override
    public void setCustomName(Object entity, String s) {
        ((EntityArmorStand) entity).setCustomName(Common.colorize(s));
    }

    @Override
    public Object getLightningPacket(Location location) {
        // Only a weather-spawn packet leaves this method; whether the bolt is silent comes from
        // MonthlyCrate.isLightningSilent.
        EntityLightning lightning = new EntityLightning(((CraftWorld)location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ(), false, MonthlyCrate.isLightningSilent());
        return new PacketPlayOutSpawnEntityWeather(lightning);
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object entity, ItemStack hand) {
        // Slot 4 is the helmet slot.
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) entity).getId(), 4, CraftItemStack.asNMSCopy(hand));
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object entity, ItemStack hand) {
        // Slot 3 is the chestplate slot.
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) entity).getId(), 3, CraftItemStack.asNMSCopy(hand));
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object entity, ItemStack hand) {
        // Slot 2 is the leggings slot.
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) entity).getId(), 2, CraftItemStack.asNMSCopy(hand));
    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object entity, ItemStack hand) {
        // Slot 1 is the boots slot.
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) entity).getId(), 1, CraftItemStack.asNMSCopy(hand));
    }

    @Override
    public Object getEntityGiant(Location loc) {
        EntityGiantZombie giant = new EntityGiantZombie(((CraftWorld) loc.getWorld()).getHandle());
        giant.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        // The giant is made invisible and its LeftHanded NBT byte is set to 0 through NBTEntity on
        // its Bukkit wrapper before it is returned unspawned.
        giant.setInvisible(true);
        NBTEntity nbtEntity = new NBTEntity(giant.getBukkitEntity());
        nbtEntity.setByte("LeftHanded", (byte) 0);
        return giant;
    }

    @Override
    public String getGiantUniqueID(Object giant) {
        return ((EntityGiantZombie) giant).getUniqueID().toString();
    }

    @Override
    public void setCustomNameVisible(Object entity, boolean visible) {
        ((EntityArmorStand) entity).setCustomNameVisible(visible);
    }

    @Override
    public Object getOpenEnderChestPacket(Location blockLocation) {
        return getOpenEnderChestPacket(blockLocation, true);
    }

    @Override
    public Object getOpenEnderChestPacket(Location blockLocation, boolean open) {
        Block enderChest = Block.asBlock(new ItemBlock(Blocks.ENDER_CHEST));
        // For a chest block, action 1 carries the viewer count, so a parameter of 1 shows the lid
        // open and 0 shows it closed. The BlockPosition is built from the location's double
        // coordinates.
        return new PacketPlayOutBlockAction(new BlockPosition(blockLocation.getX(), blockLocation.getY(), blockLocation.getZ()), enderChest, 1, open ? 1 : 0);
    }

    @Override
    public Object getOpenChestPacket(Location blockLocation) {
        return getOpenChestPacket(blockLocation, true);
    }

    @Override
    public Object getOpenChestPacket(Location blockLocation, boolean open) {
        Block enderChest = Block.asBlock(new ItemBlock(Blocks.CHEST));
        // Same packet for the plain chest block.
        return new PacketPlayOutBlockAction(new BlockPosition(blockLocation.getX(), blockLocation.getY(), blockLocation.getZ()), enderChest, 1, open ? 1 : 0);
    }

    @Override
    public void teleport(Location location, Object entity) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) entity;
        // Only the server-side copy moves; a packet from getTeleportPacket(Object) must be sent
        // for viewers to see it.
        entityArmorStand.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Tile entities are keyed by Location.toString() and shared by all players; nothing here
     * removes an entry.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location loc) {
        final CraftWorld world = (CraftWorld) loc.getWorld();
        // On a cache hit the block change and skull update go out at once on the calling thread.
        if (tileEntityStorage.containsKey(loc.toString())) {
            TileEntitySkull skull = (TileEntitySkull) tileEntityStorage.get(loc.toString());

            // Send block change for TileEntity and subsequently create and spawn a Player Head.
            player.sendBlockChange(loc, loc.getBlock().getType(), loc.getBlock().getData());
            sendPacket(player, skull.getUpdatePacket());
        } else {
            // On a miss, the tile-entity lookup, caching and packets wait for the next main-thread
            // tick, so the map is written there.
            new BukkitRunnable() {
                public void run() {
                    TileEntity entity = world.getHandle().getTileEntity(new BlockPosition(loc.getX(), loc.getY(), loc.getZ()));
                    tileEntityStorage.put(loc.toString(), entity);

                    TileEntitySkull skull = (TileEntitySkull) entity;

                    // Send block change for TileEntity and subsequently create and spawn a Player Head.
                    player.sendBlockChange(loc, loc.getBlock().getType(), loc.getBlock().getData());
                    // The block change goes first, so the skull's update packet lands on a block
                    // the client already shows.
                    sendPacket(player, skull.getUpdatePacket());
                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    @Override
    public Object getEntityItem(Location loc, ItemStack itemStack, boolean velocity, boolean customNameVisible) {
        EntityItem entityItem = new EntityItem(((CraftWorld)loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
        // Yaw and pitch are fixed at 0 because a dropped item has no facing.
        entityItem.setLocation(loc.getX(), loc.getY(), loc.getZ(), 0, 0);
        entityItem.setItemStack(CraftItemStack.asNMSCopy(itemStack));

        if(customNameVisible) {
            entityItem.setCustomNameVisible(true);
            // The shown name is the item's colorized display name.
            entityItem.setCustomName(Common.colorize(itemStack.getItemMeta().getDisplayName()));
        }

        return entityItem;
    }

    @Override
    public Object getItemSpawnPacket(Object entity) {
        // The item stack is not part of this spawn packet; a packet from getItemMetaDataPacket
        // supplies it.
        return new PacketPlayOutSpawnEntity(((EntityItem)entity), 2, 100);
    }

    @Override
    public Object getItemVelocityPacket(Object entity) {
        // Each component is drawn with an exclusive upper bound: east and south within -0.12 to
        // 0.12 and up within 0.17 to 0.37, in blocks per tick, so every pop rises with a small
        // random sideways drift.
        double east = ThreadLocalRandom.current().nextDouble(-0.12, 0.12);
        double up = ThreadLocalRandom.current().nextDouble(0.17, 0.37);
        double south = ThreadLocalRandom.current().nextDouble(-0.12, 0.12);

        return new PacketPlayOutEntityVelocity(((EntityItem)entity).getId(), east, up, south);
    }

    @Override
    public Object getItemDestroyPacket(Object entity) {
        return new PacketPlayOutEntityDestroy(((EntityItem)entity).getId());
    }

    @Override
    public Object getItemMetaDataPacket(Object entity) {
        EntityItem i = (EntityItem) entity;
        // The true flag sends every watched value, which includes the item stack a fresh spawn
        // needs.
        return new PacketPlayOutEntityMetadata(i.getId(), i.getDataWatcher(), true);
    }

    @Override
    public void changeItemTypePacket(Object entity, ItemStack item) {
        ((EntityItem)entity).setItemStack(CraftItemStack.asNMSCopy(item));
    }

    @Override
    public void teleportItem(Location location, Object entity) {
        EntityItem entityItem = (EntityItem) entity;
        // Only the server-side position changes; viewers need a teleport packet to see the move.
        entityItem.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public void setShowHands(Object entity, boolean b) {
        ((EntityArmorStand) entity).setArms(b);
    }
}

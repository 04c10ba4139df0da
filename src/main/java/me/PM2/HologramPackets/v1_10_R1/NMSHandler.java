package me.PM2.HologramPackets.v1_10_R1;

import de.tr7zw.advancedcrates.nbtapi.NBTEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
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
import me.PM2.HologramPackets.v1_10_R1.connection.PacketReader;

import net.minecraft.server.v1_10_R1.Block;
import net.minecraft.server.v1_10_R1.BlockPosition;
import net.minecraft.server.v1_10_R1.Blocks;
import net.minecraft.server.v1_10_R1.EntityArmorStand;
import net.minecraft.server.v1_10_R1.EntityGiantZombie;
import net.minecraft.server.v1_10_R1.EntityItem;
import net.minecraft.server.v1_10_R1.EntityLightning;
import net.minecraft.server.v1_10_R1.EntityLiving;
import net.minecraft.server.v1_10_R1.EnumItemSlot;
import net.minecraft.server.v1_10_R1.ItemBlock;
import net.minecraft.server.v1_10_R1.PacketPlayOutBlockAction;
import net.minecraft.server.v1_10_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_10_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_10_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_10_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_10_R1.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_10_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_10_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_10_R1.PacketPlayOutSpawnEntityWeather;
import net.minecraft.server.v1_10_R1.TileEntity;
import net.minecraft.server.v1_10_R1.TileEntitySkull;
import net.minecraft.server.v1_10_R1.Vector3f;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_10_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_10_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler implements INMSHandler {

    /**
     * Skull tile entities are stored by location string once they have been looked up. Entries are
     * never removed here.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    /**
     * Makes sure that no entity is receiving more than 1 nametag. If one really wants to update the name,
     * they will have to delete the existing one first.
     *
     * @param player The player to set the Name Tag to
     * @param entity The entity to display the Name Tag
     * @param name The name to display
     */
    @Override
    public void setNameTag(Player player, Entity entity, String name) {
        String tmpName = ChatColor.translateAlternateColorCodes('&', name);
        LivingEntity armorStand = CacheManager.getArmorStand(player, entity);
        // This branch only renames through a packet; no new stand, cache entry or update task is
        // created.
        if (armorStand != null) { // If the value we got isn't null, it means an ArmorStand had previously been saved in the cache.
            Util.rename(player, entity, tmpName); // Just rename through packet usage, without having to cache anything.
        } else { // Otherwise, we must spawn the packet AND cache this new ArmorStand!
            Location location = entity.getLocation();
            // Receiving the NMS version of ArmorStand (originally bukkit) so we can send it in a packet
            EntityArmorStand stand = (EntityArmorStand)getEntityArmorStand(tmpName, location, location.getY() + EntityHitbox.getFromEntity(entity).getLocationModifier().getY());
            Util.sendPacket(player, new PacketPlayOutSpawnEntityLiving(stand));
            LivingEntity bukkitStand = (LivingEntity)stand.getBukkitEntity();
            // The same stand is registered both as the name tag and as line 0 of the line cache.
            // addLine relies on that first line being present.
            CacheManager.addEntry(player, entity, bukkitStand); // Caching the ArmorStand
            LineCacheManager.addEntry(player, entity, bukkitStand);
            // The update task keeps the spawned stand following the entity; it is started with no
            // extra offset because this is the base line.
            new PacketUpdateTask(player, bukkitStand, entity);
        }
    }

    /**
     * Delete packet and remove from cache.
     *
     * @param player The player to delete the Name Tag from
     * @param entity The entity to delete the Name Tag from
     */
    @Override
    public void deleteNameTag(Player player, Entity entity) {
        LivingEntity bukkitStand = CacheManager.getArmorStand(player, entity);
        if (bukkitStand == null) { // If value fetched from cache is null.
            return;
        }

        // The base stand is destroyed first, then every cached line. Because the base stand is
        // also line 0, the client may receive its destroy packet twice.
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(bukkitStand.getEntityId()));
        LineCacheManager.getLines(entity, player).forEach(stand ->
                Util.sendPacket(player, new PacketPlayOutEntityDestroy(stand.getEntityId())));
        // Both caches are cleared after the packets are sent, since the packets need the stand ids
        // read from the caches. Only this player's lines are dropped from the line cache.
        CacheManager.removeArmorStandFromCache(entity, player);
        LineCacheManager.removeEntityFromCache(entity, player);
    }

    /**
     * Method overload for when we need to add a Name Tag to multiple players
     *
     * @param players The players to set the Name Tag to
     * @param entity The entity to display the Name Tag
     * @param name The name to display
     */
    @Override
    public void setNameTag(Collection<? extends Player> players, Entity entity, String name) {
        players.forEach(player -> setNameTag(player, entity, name));
    }

    /**
     * Method overload for when we need to delete a Name Tag from multiple players
     *
     * @param players The players to delete the Name Tag from
     * @param entity The entity to delete the Name Tag from
     */
    @Override
    public void deleteNameTag(Collection<? extends Player> players, Entity entity) {
        players.forEach(player -> deleteNameTag(player, entity));
    }

    /**
     * Adds a new line to the Name Tag of the specified entity, for the specified player
     *
     * @param player The player to add the line to
     * @param entity The entity we want to add a line to
     * @param tmpLine The line (with '&' color codes) to add to the Name Tag
     */
    @Override
    public void addLine(Player player, Entity entity, String tmpLine) {
        List<LivingEntity> lineList = LineCacheManager.getLines(entity, player);
        // When no lines are cached for this player and entity, the text becomes the base name tag
        // instead of an extra line.
        if (lineList == null) { // If the name tag doesn't exist, add a base one. Or at least try to
            this.setNameTag(player, entity, tmpLine);
            return;
        }

        String name = ChatColor.translateAlternateColorCodes('&', tmpLine); // Translate the possible color codes

        int lines = lineList.size();

        // Spawn the new ArmorStand at the location of the previous ArmorStand
        Location location = ((LivingEntity)lineList.get(lines - 1)).getLocation();
        // The offset is the current line count times the gap. With one existing line the new stand
        // sits one gap above the base; with three it sits three gaps above.
        double newY = lines * Util.GAP_BETWEEN_LINES; // new modifier to apply to the task (num. lines x GAP)
        // The name is already color-translated above, and getEntityArmorStand translates '&' codes
        // again.
        EntityArmorStand stand = (EntityArmorStand) getEntityArmorStand(name, location, location.getY()); // the Y we pass is irrelevant, the packet will move the stand to its rightfull location
        PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(stand); // We send it to the player
        LivingEntity bukkitStand = (LivingEntity)stand.getBukkitEntity(); // We cast it from NMS to Bukkit version

        Util.sendPacket(player, packet);

        LineCacheManager.addEntry(player, entity, bukkitStand); // Adding the ArmorStand to the Cache category

        // The stand is spawned at the previous line's position; this task then moves it to its
        // offset above the entity.
        new PacketUpdateTask(player, bukkitStand, entity, newY); // Task that will send the stand to its proper location
    }

    /**
     * Adds a new line to the Name Tag of the specified entity, for the specified list of players
     *
     * @param players The players to add the line to
     * @param entity The entity we want to add a line to
     * @param line The line (with '&' color codes) to add to the Name Tag
     */
    @Override
    public void addLine(Collection<? extends Player> players, Entity entity, String line) {
        players.forEach(p -> addLine(p, entity, line));
    }

    /**
     * Removes a line from the Name Tag and repositions the remaining lines
     *
     * @param player The player to remove the line from
     * @param entity The entity we want to remove a line from
     * @param index The index of the line we want to remove
     */
    @Override
    public void removeLine(Player player, Entity entity, int index) {
        // Line 0 is the base stand that CacheManager tracks. Removing it here would leave
        // CacheManager pointing at a stand the client no longer has, so only deleteNameTag may
        // take it away.
        if (index == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method NMSHandler#deleteNameTag to fully "
                    + "get rid of the NameTag!");
            return;
        }
        // The index is read before the line is removed from the cache, so the destroy packet
        // targets the stand that is about to be dropped. The index must lie within the cached list
        // for this player and entity.
        LivingEntity stand = LineCacheManager.getLines(entity, player).get(index);
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(stand.getEntityId()));

        LineCacheManager.removeLine(player, entity, index); // remove the ArmorStand from the cache

        double entityY = entity.getLocation().getY() + EntityHitbox.getFromEntity(entity).getLocationModifier().getY();

        AtomicInteger index2 = new AtomicInteger(0);
        // Each remaining line is re-anchored in list order, so the list order after removal
        // decides the stacking. Line 0 gets offset 0, line 1 gets one gap, and so on; every line
        // after the removed one moves down by one gap.
        LineCacheManager.getLines(entity, player).forEach(line -> {
            // The running task for this stand is taken off the manager and cleared before a new
            // one is made. Otherwise the old task and the new one would both drive the same stand
            // with different offsets.
            PacketUpdateTask runnable = PacketUpdateTaskManager.getFromEntityLiving(line);
            PacketUpdateTaskManager.removeEntry(line);
            runnable.clear();
            Location armorStandLocation = line.getLocation();
            EntityLiving aStand = (EntityLiving)((CraftEntity)line).getHandle();
            // The stand is first set to the entity's base height; the new PacketUpdateTask then
            // applies the per-line offset on top of that.
            aStand.setLocation(armorStandLocation.getX(), entityY, armorStandLocation.getZ(), armorStandLocation.getYaw(), armorStandLocation.getPitch());
            try {
                PacketPlayOutEntityTeleport packet = new PacketPlayOutEntityTeleport(aStand);
                Util.sendPacket(player, packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The offset grows with position in the list. With three lines left and a gap of G,
            // the offsets are 0, G and 2G.
            new PacketUpdateTask(player, line, entity, index2.get() * Util.GAP_BETWEEN_LINES);
            index2.set(index2.get() + 1);
        });
    }

    /**
     * Removes a line from the Name Tag, for multiple players
     *
     * @param players The players to remove the line from
     * @param entity The entity we want to remove a line from
     * @param index The index of the line we want to remove
     */
    @Override
    public void removeLine(Collection<? extends Player> players, Entity entity, int index) {
        players.forEach(player -> removeLine(player, entity, index));
    }

    /**
     * Injects the player in order to start monitoring writes of packets to the player's connection.
     *
     * @param player The player we want to inject
     */
    @Override
    public void startPipelineMonitoring(Player player) {
        PacketReader.startPipelineMonitoring(player);
    }

    /**
     * Calls PacketReader#abortPipelineMonitoring(Player player) to remove the player's injection.
     *
     * @param player The player we want to abort the injection
     */
    @Override
    public void abortPipelineMonitoring(Player player) {
        PacketReader.abortPipelineMonitoring(player);
    }

    /**
     * Send a different version of a packet to the client. Useful when sending dynamic packets (i.e.: EntityEquipment)
     *
     * @param player The player to send the dynamic packet to
     * @param object The packet to send to the player
     */
    @Override
    public void sendPacket(Player player, Object object) {
        Util.sendPacket(player, object);
    }

    /**
     * Cast the LivingEntity to its NMS EntityLiving and create a Destroy packet
     */
    @Override
    public Object getDestroyPacket(LivingEntity mob) {
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) mob).getHandle();
        return new PacketPlayOutEntityDestroy(new int[]{entityLiving.getId()});
    }

    @Override
    public Object getSpawnPacket(LivingEntity mob) {
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) mob).getHandle();
        return new PacketPlayOutSpawnEntityLiving(entityLiving);
    }

    @Override
    public Object getTeleportPacket(LivingEntity mob) {
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) mob).getHandle();
        return new PacketPlayOutEntityTeleport(entityLiving);
    }

    @Override
    public Object getTeleportPacket(Object object) {
        net.minecraft.server.v1_10_R1.Entity entity = (net.minecraft.server.v1_10_R1.Entity) object;
        return new PacketPlayOutEntityTeleport(entity);
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, double y, boolean armsVisible, boolean item) {
        EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle());
        entityArmorStand.setLocation(location.getX(), y, location.getZ(), location.getYaw(), location.getPitch());
        entityArmorStand.setInvisible(true);
        // An empty name leaves the custom name hidden, so the stand is sent with no visible label.
        // The comparison ignores case.
        if(!name.equalsIgnoreCase("")){
            entityArmorStand.setCustomNameVisible(true);
            entityArmorStand.setCustomName(ChatColor.translateAlternateColorCodes('&', name));
        }
        entityArmorStand.setNoGravity(true);
        // Marker, no gravity and invisibility together make the stand act as a floating label
        // rather than a solid entity.
        entityArmorStand.setMarker(true);
        entityArmorStand.setArms(true);
        entityArmorStand.setBasePlate(false);
        // The item flag only controls the small size here; the armsVisible parameter is not read,
        // and arms are always enabled.
        entityArmorStand.setSmall(item);
        return entityArmorStand;
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, double y, boolean armsVisible) {
        return getEntityArmorStand(name, location, y, armsVisible, false);
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, double y) {
        return getEntityArmorStand(name, location, y, true);
    }

    @Override
    public void setInvisible(Object armorStand, boolean result) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        entityArmorStand.setInvisible(result);
    }


    @Override
    public Object getEntityArmorStand(String name, Location location, boolean isSmall) {
        // The position is given both to the constructor and through setLocation, because only
        // setLocation also carries yaw and pitch.
        EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ());
        entityArmorStand.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // Small stands stay visible, while full-size stands are hidden, so one flag controls both
        // size and visibility.
        entityArmorStand.setInvisible(!isSmall);
        entityArmorStand.setSmall(isSmall);
        if(!name.equalsIgnoreCase("")){
            entityArmorStand.setCustomNameVisible(true);
            entityArmorStand.setCustomName(ChatColor.translateAlternateColorCodes('&', name));
        }
        entityArmorStand.setNoGravity(true);
        entityArmorStand.setMarker(true);
        entityArmorStand.setArms(true);
        entityArmorStand.setBasePlate(false);
        return entityArmorStand;
    }

    @Override
    public LivingEntity getLivingEntity(Object object) {
        net.minecraft.server.v1_10_R1.Entity entity = (net.minecraft.server.v1_10_R1.Entity) object;
        return (LivingEntity) entity.getBukkitEntity();
    }

    @Override
    public Object getPacketEntityEquipmentHand(Object entityObject, ItemStack item) {
        net.minecraft.server.v1_10_R1.Entity entity = (net.minecraft.server.v1_10_R1.Entity) entityObject;
        // The item is copied into its NMS form, so later changes to the Bukkit ItemStack do not
        // change the packet.
        return new PacketPlayOutEntityEquipment(entity.getId(), EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(item));
    }

    @Override
    public void setRightArmPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        entityArmorStand.setRightArmPose(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftArmPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        entityArmorStand.setLeftArmPose(new Vector3f(x, y, z));
    }

    @Override
    public void setRightLegPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        entityArmorStand.setRightLegPose(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftLegPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        entityArmorStand.setLeftLegPose(new Vector3f(x, y, z));
    }

    @Override
    public void setBodyPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        entityArmorStand.setBodyPose(new Vector3f(x, y, z));
    }

    @Override
    public void setHeadPose(Object armorStand, float x, float y, float z) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        entityArmorStand.setHeadPose(new Vector3f(x, y, z));
    }

    @Override
    public Object getPacketEntityMetadata(Object armorStand) {
        net.minecraft.server.v1_10_R1.Entity entity = (net.minecraft.server.v1_10_R1.Entity) armorStand;
        // The final false sends the data watcher state for a stand that has already been spawned.
        return new PacketPlayOutEntityMetadata(entity.getId(), entity.getDataWatcher(), false);
    }

    @Override
    public void setCustomName(Object armorStand, String displayName) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        entityArmorStand.setCustomName(Common.colorize(displayName));
    }

    @Override
    public Object getLightningPacket(Location location) {
        EntityLightning entityLightning = new EntityLightning(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ(),
                false, MonthlyCrate.isLightningSilent());
        return new PacketPlayOutSpawnEntityWeather(entityLightning);
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object armorStand, ItemStack item) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        return new PacketPlayOutEntityEquipment(entityArmorStand.getId(), EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object armorStand, ItemStack item) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        return new PacketPlayOutEntityEquipment(entityArmorStand.getId(), EnumItemSlot.CHEST, CraftItemStack.asNMSCopy(item));
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object armorStand, ItemStack item) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        return new PacketPlayOutEntityEquipment(entityArmorStand.getId(), EnumItemSlot.LEGS, CraftItemStack.asNMSCopy(item));
    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object armorStand, ItemStack item) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        return new PacketPlayOutEntityEquipment(entityArmorStand.getId(), EnumItemSlot.FEET, CraftItemStack.asNMSCopy(item));
    }

    @Override
    public Object getEntityGiant(Location location) {
        EntityGiantZombie entityGiant = new EntityGiantZombie(((CraftWorld) location.getWorld()).getHandle());
        entityGiant.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        entityGiant.setInvisible(true);
        entityGiant.setInvulnerable(true);
        entityGiant.setNoGravity(true);
        entityGiant.setSilent(true);
        entityGiant.setAI(false);
        NBTEntity nbtEntity = new NBTEntity(entityGiant.getBukkitEntity());
        // The flag is written through NBT on the Bukkit view of the new entity before it is
        // returned to the caller.
        nbtEntity.setByte("LeftHanded", (byte)0);
        return entityGiant;
    }

    @Override
    public String getGiantUniqueID(Object object) {
        EntityGiantZombie entity = (EntityGiantZombie) object;
        return entity.getUniqueID().toString();
    }

    @Override
    public void setCustomNameVisible(Object armorStand, boolean result) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        entityArmorStand.setCustomNameVisible(result);
    }

    @Override
    public Object getOpenEnderChestPacket(Location location) {
        return this.getOpenEnderChestPacket(location, true);
    }

    @Override
    public Object getOpenEnderChestPacket(Location location, boolean open) {
        Block type = Block.asBlock(new ItemBlock(Blocks.ENDER_CHEST));
        // The position is truncated to block coordinates by BlockPosition. The last argument sends
        // 1 for open and 0 for closed.
        return new PacketPlayOutBlockAction(new BlockPosition(location.getX(), location.getY(), location.getZ()), type, 1, open ? 1 : 0);
    }

    @Override
    public Object getOpenChestPacket(Location location) {
        return this.getOpenChestPacket(location, true);
    }

    @Override
    public Object getOpenChestPacket(Location location, boolean open) {
        Block type = Block.asBlock(new ItemBlock(Blocks.CHEST));
        return new PacketPlayOutBlockAction(new BlockPosition(location.getX(), location.getY(), location.getZ()), type, 1, open ? 1 : 0);
    }

    @Override
    public void teleport(Location location, Object object) {
        EntityArmorStand armorStand = (EntityArmorStand) object;
        armorStand.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location location) {
        CraftWorld world = (CraftWorld) location.getWorld();
        // The cache key is Location.toString(), so two locations match only if their world,
        // coordinates, yaw and pitch all match.
        if (tileEntityStorage.containsKey(location.toString())) {
            TileEntity tileEntity = tileEntityStorage.get(location.toString());
            TileEntitySkull skull = (TileEntitySkull) tileEntity;
            // The block change is sent before the skull update packet, so the client has the block
            // in place before it applies the tile data.
            player.sendBlockChange(location, location.getBlock().getBlockData());
            sendPacket(player, skull.getUpdatePacket());
            return;
        }
        // Using a BukkitRunnable to sync it with the MainThread
        new BukkitRunnable() {
            @Override
            public void run() {
                // Getting the TileEntity from the Block (which should always be a Skull)
                TileEntity tileEntity = world.getHandle().getTileEntity(new BlockPosition(location.getX(), location.getY(), location.getZ()));
                tileEntityStorage.put(location.toString(), tileEntity);
                // The cast assumes the block at this location holds a skull tile entity; any other
                // tile entity throws ClassCastException.
                TileEntitySkull skull = (TileEntitySkull) tileEntity;
                player.sendBlockChange(location, location.getBlock().getBlockData());
                sendPacket(player, skull.getUpdatePacket());
            }
        }.runTask(MonthlyCrate.getInstance());
    }

    @Override
    public Object getEntityItem(Location location, ItemStack itemStack, boolean noGravity, boolean customNameVisible) {
        EntityItem entityItem = new EntityItem(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ());
        // Yaw and pitch are fixed at zero for dropped items.
        entityItem.setLocation(location.getX(), location.getY(), location.getZ(), 0, 0);
        entityItem.setItemStack(CraftItemStack.asNMSCopy(itemStack));
        if(customNameVisible) {
            entityItem.setCustomNameVisible(true);
            // The item must have item meta when a visible name is requested, because its display
            // name is read from that meta.
            entityItem.setCustomName(Common.colorize(itemStack.getItemMeta().getDisplayName()));
        }
        if(noGravity) {
            entityItem.setNoGravity(true);
        }
        return entityItem;
    }

    @Override
    public Object getItemSpawnPacket(Object object) {
        EntityItem entityItem = (EntityItem) object;
        return new PacketPlayOutSpawnEntity(entityItem, 2, 100);
    }

    @Override
    public Object getItemDestroyPacket(Object object) {
        EntityItem entityItem = (EntityItem) object;
        return new PacketPlayOutEntityDestroy(new int[] {entityItem.getId()});
    }

    @Override
    public Object getItemVelocityPacket(Object object) {
        EntityItem entityItem = (EntityItem) object;
        // Each call gives a new random push: sideways X and Z each fall in [-0.12, 0.12), and
        // upward Y falls in [0.17, 0.37), so the item always pops upward.
        return new PacketPlayOutEntityVelocity(entityItem.getId(),
                ThreadLocalRandom.current().nextDouble(-0.12, 0.12),
                ThreadLocalRandom.current().nextDouble(0.17, 0.37),
                ThreadLocalRandom.current().nextDouble(-0.12, 0.12));
    }

    @Override
    public Object getItemMetaDataPacket(Object object) {
        EntityItem entityItem = (EntityItem) object;
        // The final true sends the full data watcher state, so the client gets every value even if
        // nothing has changed.
        return new PacketPlayOutEntityMetadata(entityItem.getId(), entityItem.getDataWatcher(), true);
    }

    @Override
    public void changeItemTypePacket(Object object, ItemStack itemStack2) {
        EntityItem entityItem = (EntityItem) object;
        entityItem.setItemStack(CraftItemStack.asNMSCopy(itemStack2));
    }

    @Override
    public void teleportItem(Location location, Object object) {
        EntityItem entityItem = (EntityItem) object;
        entityItem.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public void setShowHands(Object armorStand, boolean result) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) armorStand;
        entityArmorStand.setArms(result);
    }

}

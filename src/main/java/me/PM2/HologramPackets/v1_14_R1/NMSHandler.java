package me.PM2.HologramPackets.v1_14_R1;

import java.lang.reflect.Constructor;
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
import me.PM2.HologramPackets.v1_14_R1.connection.PacketReader;

import net.minecraft.server.v1_14_R1.Block;
import net.minecraft.server.v1_14_R1.BlockPosition;
import net.minecraft.server.v1_14_R1.Blocks;
import net.minecraft.server.v1_14_R1.EntityArmorStand;
import net.minecraft.server.v1_14_R1.EntityGiantZombie;
import net.minecraft.server.v1_14_R1.EntityItem;
import net.minecraft.server.v1_14_R1.EntityLightning;
import net.minecraft.server.v1_14_R1.EntityLiving;
import net.minecraft.server.v1_14_R1.EntityTypes;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.PacketPlayOutBlockAction;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_14_R1.TileEntity;
import net.minecraft.server.v1_14_R1.TileEntitySkull;
import net.minecraft.server.v1_14_R1.Vec3D;
import net.minecraft.server.v1_14_R1.Vector3f;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_14_R1.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler implements INMSHandler {

    /**
     * Keyed by Location.toString(), so two locations with equal coordinates and world share an
     * entry. Only sendPlayerHeadTexturePacket fills it, and no entry is removed anywhere in this
     * class.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    @Override
    public void setNameTag(Player player, Entity entity, String nameTag) {

        nameTag = ChatColor.translateAlternateColorCodes('&', nameTag);

        // If a stand is already cached for this player and entity, it is renamed rather than
        // spawned again, so repeated calls never stack duplicate name tags.
        if(CacheManager.getArmorStand(player, entity) != null) {
            Util.rename(player, entity, nameTag);
            return;
        }

        Location loc = entity.getLocation();
        EntityHitbox hitbox = EntityHitbox.getFromEntity(entity);

        Object packet;
        // The stand's Y is the entity's Y plus the hitbox modifier. For example, an entity at Y
        // 64.0 with a modifier of 2.0 gets a stand at 66.0.
        Object entityArmorStand = getEntityArmorStand(nameTag, loc, loc.getY() + hitbox.getLocationModifier().getY());
        packet = new PacketPlayOutSpawnEntityLiving((net.minecraft.server.v1_14_R1.EntityArmorStand)entityArmorStand);
        org.bukkit.entity.LivingEntity bukkitEntity = (org.bukkit.entity.LivingEntity) ((net.minecraft.server.v1_14_R1.Entity)entityArmorStand).getBukkitEntity();


        Util.sendPacket(player, packet);
        // The same stand goes into both caches. CacheManager answers the rename check above and
        // deleteNameTag, and LineCacheManager holds the list that addLine and removeLine index.
        CacheManager.addEntry(player, entity, bukkitEntity);
        LineCacheManager.addEntry(player, entity, bukkitEntity);


        // The task is not kept in a variable. removeLine later finds it through
        // PacketUpdateTaskManager, keyed by the stand. This base-line task gets no Y offset.
        new PacketUpdateTask(player, bukkitEntity, entity);
    }

    @Override
    public void deleteNameTag(Player player, Entity entity) {
        // A player with no cached stand for this entity makes this a no-op.
        LivingEntity target = CacheManager.getArmorStand(player, entity);
        if(target == null) {
            return;
        }

        Object s = new PacketPlayOutEntityDestroy(target.getEntityId());
        Util.sendPacket(player, s);
        // This throws a NullPointerException if CacheManager holds a stand but LineCacheManager
        // has no list for the same pair.
        Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(c -> {
            Object p = new PacketPlayOutEntityDestroy(c.getEntityId());
            Util.sendPacket(player, p);
        });

        // The caches are cleared only after the destroy packets are built, because those packets
        // need the cached entity IDs.
        CacheManager.removeArmorStandFromCache(entity,player);
        // Only this player's lines on the entity are dropped from the line cache.
        LineCacheManager.removeEntityFromCache(entity, player);

    }

    @Override
    public void setNameTag(Collection<? extends Player> players, Entity entity, String nameTag) {
        // Each player is handled independently, with their own stand, cache entries and update
        // task.
        players.forEach(c ->  setNameTag(c, entity, nameTag));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> players, Entity entity) {
        players.forEach(c ->  deleteNameTag(c, entity));
    }

    @Override
    public void addLine(Player player, Entity entity, String line) {

        List<LivingEntity> lines = LineCacheManager.getLines(entity, player);
        // With no lines yet, the first added line becomes the name tag itself, at the hitbox
        // height.
        if (lines == null) {
            setNameTag(player, entity, line);
            return;
        }

        // The list size is the index the new line will occupy, because indices run from 0.
        int lineNumber = lines.size();

        line = ChatColor.translateAlternateColorCodes('&', line);

        // The new stand is spawned at the last line's position, so the list must not be empty
        // here. The vertical spacing is not applied here; it is handed to the task instead.
        Location loc = (lines.get(lineNumber - 1)).getLocation();
        // The offset grows with the line index. With two existing lines, the new line is index 2
        // and gets an offset of 2 * GAP_BETWEEN_LINES.
        double yMod = (lineNumber * Util.GAP_BETWEEN_LINES);

        Object packet;
        EntityArmorStand entityArmorStand = (EntityArmorStand) getEntityArmorStand(line, loc, loc.getY());

        packet = new PacketPlayOutSpawnEntityLiving(entityArmorStand);
        org.bukkit.entity.LivingEntity bukkitEntity = (org.bukkit.entity.LivingEntity) ((net.minecraft.server.v1_14_R1.Entity)entityArmorStand).getBukkitEntity();

        Util.sendPacket(player, packet);
        // Only the line cache receives extra lines, so CacheManager keeps pointing at the base
        // name-tag stand.
        LineCacheManager.addEntry(player, entity, bukkitEntity);

        new PacketUpdateTask(player, bukkitEntity, entity, yMod);
    }

    @Override
    public void addLine(Collection<? extends Player> players, Entity entity, String line) {
        players.forEach(c -> addLine(c, entity, line));
    }

    @Override
    public void removeLine(Player player, Entity entity, int line) {
        // Index 0 is the name tag itself and can only be removed through deleteNameTag.
        if(line == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }

        // An index past the end of the list throws IndexOutOfBoundsException before any packet is
        // sent.
        LivingEntity toRemove = Objects.requireNonNull(LineCacheManager.getLines(entity, player)).get(line);

        Object packet = new PacketPlayOutEntityDestroy(toRemove.getEntityId());
        Util.sendPacket(player, packet);
        // The line is taken out of the cache after its destroy packet is sent, so the loop below
        // iterates only over the survivors.
        LineCacheManager.removeLine(player, entity, line);

        // This is the same base height that setNameTag uses. Every surviving stand is moved back
        // here and then re-offset by its new index.
        double entityY = entity.getLocation().getY() + EntityHitbox.getFromEntity(entity).getLocationModifier().getY();

        // Move the remaining lines back to the base height and restart their update tasks with new offsets
        AtomicInteger integer = new AtomicInteger(0);
        // An example with lines A, B, C and D where index 2 is removed: A, B and D get offsets 0,
        // 1 and 2 times the gap, so D drops one gap into C's old slot.
        LineCacheManager.getLines(entity, player).forEach(c -> {

            PacketUpdateTask task = PacketUpdateTaskManager.getFromEntityLiving(c);
            // The old task is unregistered and cleared before a replacement is created, so no
            // stand is driven by two tasks at once.
            PacketUpdateTaskManager.removeEntry(c);
            task.clear();

            Location loc = c.getLocation();

            EntityLiving nmsEntityLiving = (EntityLiving) ((CraftEntity)c).getHandle();
            // Only Y changes. X, Z, yaw and pitch are kept from the stand's current location.
            nmsEntityLiving.setLocation(loc.getX(), entityY, loc.getZ(), loc.getYaw(), loc.getPitch());

            try {
                // The constructor is looked up by reflection on each iteration. Any failure is
                // printed, and the loop still creates the new task.
                Constructor<PacketPlayOutEntityTeleport> cn = PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.server.v1_14_R1.Entity.class);
                Util.sendPacket(player, cn.newInstance(nmsEntityLiving));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            new PacketUpdateTask(player, c, entity, integer.get() * Util.GAP_BETWEEN_LINES);

            // The counter is an AtomicInteger because the lambda cannot reassign a local int.
            integer.set(integer.get() + 1);

        });

    }

    @Override
    public void removeLine(Collection<? extends Player> players, Entity entity, int line) {
        // The same index is removed for every player, so each player's list must have at least
        // that many lines.
        players.forEach(c -> removeLine(c, entity, line));
    }

    @Override
    public void startPipelineMonitoring(Player player) {
        // Packet reading for the player is started and stopped entirely inside PacketReader.
        PacketReader.startPipelineMonitoring(player);
    }

    @Override
    public void abortPipelineMonitoring(Player player) {
        PacketReader.abortPipelineMonitoring(player);
    }

    @Override
    public void sendPacket(Player player, Object packet) {
        // The packet must be an NMS packet built by this class, or one compatible with
        // Util.sendPacket.
        Util.sendPacket(player, packet);
    }

    @Override
    public Object getDestroyPacket(org.bukkit.entity.LivingEntity livingEntity) {
        // The Bukkit entity must be a CraftEntity whose handle is an EntityLiving. The same holds
        // for the spawn and teleport getters below.
        EntityLiving nmsEntityLiving = (EntityLiving) ((CraftEntity)livingEntity).getHandle();
        return new PacketPlayOutEntityDestroy(nmsEntityLiving.getId());
    }

    @Override
    public Object getSpawnPacket(org.bukkit.entity.LivingEntity livingEntity) {
        EntityLiving nmsEntityLiving = (EntityLiving) ((CraftEntity)livingEntity).getHandle();
        return new PacketPlayOutSpawnEntityLiving(nmsEntityLiving);
    }

    @Override
    public Object getTeleportPacket(org.bukkit.entity.LivingEntity livingEntity) {
        EntityLiving nmsEntityLiving = (EntityLiving) ((CraftEntity)livingEntity).getHandle();
        return new PacketPlayOutEntityTeleport(nmsEntityLiving);
    }

    @Override
    public Object getTeleportPacket(Object nmsEntity) {
        // This overload takes the raw NMS entity, such as the Object returned by
        // getEntityArmorStand.
        return new PacketPlayOutEntityTeleport((net.minecraft.server.v1_14_R1.Entity) nmsEntity);
    }

    @Override
    public Object getEntityArmorStand(String customName, Location loc, double yModifier, boolean noClip) {
        // Defaults to a full-size stand.
        return getEntityArmorStand(customName, loc, yModifier, noClip, false);
    }

    @Override
    public Object getEntityArmorStand(String customName, Location loc, double yModifier, boolean noClip, boolean tiny) {
        // yModifier is used directly as the absolute Y coordinate, not added to loc's Y.
        EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld)loc.getWorld()).getHandle(), loc.getX(), yModifier, loc.getZ());
        entityArmorStand.setLocation(loc.getX(), yModifier, loc.getZ(), loc.getYaw(), loc.getPitch());
        // The noClip flag controls only invisibility.
        entityArmorStand.setInvisible(noClip);
        // An empty name leaves the custom name unset and hidden.
        if (!customName.equalsIgnoreCase("")) {
            entityArmorStand.setCustomNameVisible(true);
            try {
                // Any exception from colorizing or converting the name is swallowed. The stand
                // then has name visibility on but no name.
                entityArmorStand.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
            }
            catch (Exception ignored) {
            }
        }
        entityArmorStand.setNoGravity(true);
        // Marker and no-gravity keep the stand fixed where it is placed.
        entityArmorStand.setMarker(true);
        entityArmorStand.setArms(true);
        entityArmorStand.setBasePlate(false);
        entityArmorStand.setSmall(tiny);
        return entityArmorStand;
    }

    @Override
    public Object getEntityArmorStand(String customName, Location loc, double yModifier) {
        // Defaults to an invisible, full-size stand at the given absolute Y.
        return getEntityArmorStand(customName, loc, yModifier, true);
    }

    @Override
    public void setInvisible(Object nmsEntity, boolean invisible) {
        ((EntityArmorStand)nmsEntity).setInvisible(invisible);
    }

    /**
     * Unlike the other overloads, this one uses loc's own Y.
     */
    @Override
    public Object getEntityArmorStand(String customName, Location loc, boolean small) {
        EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld)loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
        entityArmorStand.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        // Visibility is tied to size: small stands stay visible and full-size stands are
        // invisible.
        entityArmorStand.setInvisible(!small);
        entityArmorStand.setSmall(small);
        if (!customName.equalsIgnoreCase("")) {
            entityArmorStand.setCustomNameVisible(true);
            try {
                entityArmorStand.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
            }
            catch (Exception ignored) {
            }
        }
        entityArmorStand.setNoGravity(true);
        entityArmorStand.setMarker(true);
        entityArmorStand.setArms(true);
        entityArmorStand.setBasePlate(false);
        return entityArmorStand;
    }

    @Override
    public org.bukkit.entity.LivingEntity getLivingEntity(Object nmsEntity) {
        // The argument must be an NMS entity whose Bukkit wrapper is a LivingEntity, or the cast
        // fails.
        return (LivingEntity) ((net.minecraft.server.v1_14_R1.Entity)nmsEntity).getBukkitEntity();
    }

    @Override
    public Object getPacketEntityEquipmentHand(Object nmsEntity, org.bukkit.inventory.ItemStack itemStack) {
        // asNMSCopy gives the packet a converted copy, so later changes to the Bukkit stack do not
        // alter it. The same holds for the other equipment getters.
        PacketPlayOutEntityEquipment entityEquipment = new PacketPlayOutEntityEquipment(
                ((net.minecraft.server.v1_14_R1.Entity)nmsEntity).getId(),
                EnumItemSlot.MAINHAND,
                CraftItemStack.asNMSCopy(itemStack)
        );
        return entityEquipment;
    }

    @Override
    public void setRightArmPose(Object nmsEntity, float rotX, float rotY, float rotZ) {
        ((EntityArmorStand)nmsEntity).setRightArmPose(new Vector3f(rotX, rotY, rotZ));
    }

    @Override
    public void setLeftArmPose(Object nmsEntity, float rotX, float rotY, float rotZ) {
        ((EntityArmorStand)nmsEntity).setLeftArmPose(new Vector3f(rotX, rotY, rotZ));
    }

    @Override
    public void setRightLegPose(Object nmsEntity, float rotX, float rotY, float rotZ) {
        ((EntityArmorStand)nmsEntity).setRightLegPose(new Vector3f(rotX, rotY, rotZ));
    }

    @Override
    public void setLeftLegPose(Object nmsEntity, float rotX, float rotY, float rotZ) {
        ((EntityArmorStand)nmsEntity).setLeftLegPose(new Vector3f(rotX, rotY, rotZ));
    }

    @Override
    public void setBodyPose(Object nmsEntity, float rotX, float rotY, float rotZ) {
        ((EntityArmorStand)nmsEntity).setBodyPose(new Vector3f(rotX, rotY, rotZ));
    }

    @Override
    public void setHeadPose(Object nmsEntity, float rotX, float rotY, float rotZ) {
        ((EntityArmorStand)nmsEntity).setHeadPose(new Vector3f(rotX, rotY, rotZ));
    }

    @Override
    public Object getPacketEntityMetadata(Object nmsEntity) {
        // With false, only data watcher entries marked as changed are included.
        // getItemMetaDataPacket passes true to send all of them.
        PacketPlayOutEntityMetadata entityMetadata = new PacketPlayOutEntityMetadata(
                ((net.minecraft.server.v1_14_R1.Entity)nmsEntity).getId(),
                ((net.minecraft.server.v1_14_R1.Entity)nmsEntity).getDataWatcher(),
                false
        );
        return entityMetadata;
    }

    @Override
    public void setCustomName(Object nmsEntity, String name) {
        ((EntityArmorStand)nmsEntity).setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(name)));
    }

    @Override
    public Object getLightningPacket(Location location) {
        // Whether the bolt is silent comes from MonthlyCrate.isLightningSilent() on each call.
        EntityLightning entityLightning = new EntityLightning(
                ((CraftWorld)location.getWorld()).getHandle(),
                location.getX(),
                location.getY(),
                location.getZ(),
                false,
                MonthlyCrate.isLightningSilent()
        );
        PacketPlayOutSpawnEntity spawnPacket = new PacketPlayOutSpawnEntity(entityLightning, 1);
        return spawnPacket;
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object nmsEntity, org.bukkit.inventory.ItemStack itemStack) {
        // The head-slot item is sent for the stand's ID. The chest, legs and boots getters differ
        // only in the slot.
        PacketPlayOutEntityEquipment entityEquipment = new PacketPlayOutEntityEquipment(
                ((EntityArmorStand)nmsEntity).getId(),
                EnumItemSlot.HEAD,
                CraftItemStack.asNMSCopy(itemStack)
        );
        return entityEquipment;
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object nmsEntity, org.bukkit.inventory.ItemStack itemStack) {
        PacketPlayOutEntityEquipment entityEquipment = new PacketPlayOutEntityEquipment(
                ((EntityArmorStand)nmsEntity).getId(),
                EnumItemSlot.CHEST,
                CraftItemStack.asNMSCopy(itemStack)
        );
        return entityEquipment;
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object nmsEntity, org.bukkit.inventory.ItemStack itemStack) {
        PacketPlayOutEntityEquipment entityEquipment = new PacketPlayOutEntityEquipment(
                ((EntityArmorStand)nmsEntity).getId(),
                EnumItemSlot.LEGS,
                CraftItemStack.asNMSCopy(itemStack)
        );
        return entityEquipment;
    }


    @Override
    public Object getPacketEntityEquipmentBoots(Object nmsEntity, org.bukkit.inventory.ItemStack itemStack) {
        PacketPlayOutEntityEquipment entityEquipment = new PacketPlayOutEntityEquipment(
                ((EntityArmorStand)nmsEntity).getId(),
                EnumItemSlot.FEET,
                CraftItemStack.asNMSCopy(itemStack)
        );
        return entityEquipment;
    }

    @Override
    public Object getEntityGiant(Location location) {

        // The giant gets the location's world, position and rotation. It is invisible,
        // invulnerable, silent, and has no AI or gravity, so it stays where it is placed.
        EntityGiantZombie giantZombie = new EntityGiantZombie(EntityTypes.GIANT, ((CraftWorld)location.getWorld()).getHandle());

        giantZombie.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());

        giantZombie.setInvisible(true);

        giantZombie.setInvulnerable(true);

        giantZombie.setNoAI(true);
        giantZombie.setNoGravity(true);
        giantZombie.setSilent(true);

        return giantZombie;
    }

    @Override
    public String getGiantUniqueID(Object nmsEntity) {
        // Returns the NMS UUID as a string. The argument must be an EntityGiantZombie.
        return ((EntityGiantZombie)nmsEntity).getUniqueID().toString();
    }

    @Override
    public void setCustomNameVisible(Object nmsEntity, boolean b) {
        ((EntityArmorStand)nmsEntity).setCustomNameVisible(b);
    }

    @Override
    public Object getOpenEnderChestPacket(Location location) {
        // Defaults to the open state.
        return getOpenEnderChestPacket(location,true);
    }

    @Override
    public Object getOpenEnderChestPacket(Location location, boolean open) {
        Block block = Block.asBlock(Blocks.ENDER_CHEST.getItem());
        // A block action is sent at the location's block position whatever block is actually
        // there. The last value is 1 when open and 0 when closed.
        PacketPlayOutBlockAction packetPlayOutBlockAction = new PacketPlayOutBlockAction(
                new BlockPosition(location.getX(), location.getY(), location.getZ()),
                block,
                1,
                open ? 1 : 0
        );
        return packetPlayOutBlockAction;
    }

    @Override
    public Object getOpenChestPacket(Location location) {
        // Defaults to the open state, as with the ender chest.
        return getOpenChestPacket(location,true);
    }

    @Override
    public Object getOpenChestPacket(Location location, boolean open) {
        Block block = Block.asBlock(Blocks.CHEST.getItem());
        PacketPlayOutBlockAction packetPlayOutBlockAction = new PacketPlayOutBlockAction(
                new BlockPosition(location.getX(), location.getY(), location.getZ()),
                block,
                1,
                open ? 1 : 0
        );
        return packetPlayOutBlockAction;
    }

    @Override
    public void teleport(Location to, Object nmsEntity) {
        EntityArmorStand entityArmorStand = (EntityArmorStand) nmsEntity;
        // This only moves the NMS object. Clients see the move once a teleport packet built from
        // it is sent.
        entityArmorStand.setLocation(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
    }

    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location location) {

        CraftWorld cw = ((CraftWorld)location.getWorld());

        // A cached tile entity is used immediately on the calling thread. The block is first
        // resent with its real data, then followed by the skull's update packet.
        if (tileEntityStorage.containsKey(location.toString())) {
            TileEntitySkull skull = (TileEntitySkull) tileEntityStorage.get(location.toString());

            player.sendBlockChange(location, location.getBlock().getBlockData());
            sendPacket(player, skull.getUpdatePacket());

        } else {

            // On the first request for a location, the tile entity is looked up in a task
            // scheduled on the server thread and cached. Later calls skip the scheduling.
            new BukkitRunnable() {
                @Override
                public void run() {
                    TileEntity tileEntity = cw.getHandle().getTileEntity(new BlockPosition(location.getX(), location.getY(), location.getZ()));
                    tileEntityStorage.put(location.toString(), tileEntity);

                    // The cast throws a ClassCastException if the block at the location has no
                    // skull tile entity.
                    TileEntitySkull skull = (TileEntitySkull) tileEntity;

                    player.sendBlockChange(location, location.getBlock().getBlockData());
                    sendPacket(player, skull.getUpdatePacket());
                }
            }.runTask(MonthlyCrate.getInstance());

        }

    }

    @Override
    public Object getEntityItem(Location loc, org.bukkit.inventory.ItemStack itemStack, boolean noGravity, boolean customNameVisible) {
        EntityItem customItem = new EntityItem(((CraftWorld)loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
        // Yaw and pitch are always zero for items.
        customItem.setLocation(loc.getX(), loc.getY(), loc.getZ(), 0.0f, 0.0f);
        customItem.setItemStack(CraftItemStack.asNMSCopy(itemStack));
        if (customNameVisible) {
            customItem.setCustomNameVisible(true);
            // The name is the item meta's display name, colorized.
            customItem.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(itemStack.getItemMeta().getDisplayName())));
        }
        if (noGravity) {
            customItem.setNoGravity(true);
        }
        return customItem;
    }

    @Override
    public Object getItemSpawnPacket(Object nmsEntity) {
        try {
            // Any failure is printed, and the method returns null. Callers must check for null
            // before sending.
            return new PacketPlayOutSpawnEntity((EntityItem)nmsEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getItemVelocityPacket(Object nmsEntity) {
        // Each call picks a random push: X and Z fall in [-0.12, 0.12) and Y in [0.17, 0.37), so
        // the item always moves upward.
        return new PacketPlayOutEntityVelocity(((EntityItem)nmsEntity).getId(),
                new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12,0.12),
                        ThreadLocalRandom.current().nextDouble(0.17,0.37),
                        ThreadLocalRandom.current().nextDouble(-0.12,0.12))
        );
    }

    @Override
    public Object getItemDestroyPacket(Object nmsEntity) {
        return new PacketPlayOutEntityDestroy(((EntityItem)nmsEntity).getId());
    }

    @Override
    public Object getItemMetaDataPacket(Object nmsEntity) {
        EntityItem customItem = (EntityItem)nmsEntity;
        // true includes every data watcher entry, so it suits an item whose stack was just
        // swapped.
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(customItem.getId(), customItem.getDataWatcher(), true);
        return metadataPacket;
    }

    @Override
    public void changeItemTypePacket(Object nmsEntity, org.bukkit.inventory.ItemStack newItem) {
        EntityItem customItem = (EntityItem)nmsEntity;
        // Only the NMS item changes. A metadata packet must follow for viewers to see it.
        customItem.setItemStack(CraftItemStack.asNMSCopy(newItem));
    }

    @Override
    public void teleportItem(Location to, Object nmsEntity) {
        EntityItem customItem = (EntityItem)nmsEntity;
        // Only the stored position changes. No packet is built here.
        customItem.setLocation(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
    }

    @Override
    public void setShowHands(Object nmsEntity, boolean hands) {
        ((EntityArmorStand) nmsEntity).setArms(hands);
    }

}

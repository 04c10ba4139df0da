/*
 * Builds fake entities that exist only as packets for players on a 1.12 server: name tags stacked
 * above a target entity, plus factories for armor stands, dropped items, giants, lightning, chest
 * lid animations and skull refreshes. The name tag methods work with CacheManager (the base stand
 * looked up by player and target) and LineCacheManager (the ordered list of line stands). Each
 * stand also gets a PacketUpdateTask that keeps it at a height offset relative to the target.
 * Factory methods take and return Object so callers need no version-specific types, but each
 * Object must be the matching server entity class or the cast throws ClassCastException. Skull
 * tile entities fetched from the world are kept in tileEntityStorage and reused on later calls for
 * the same location.
 */
package me.PM2.HologramPackets.v1_12_R1;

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
import me.PM2.HologramPackets.v1_12_R1.connection.PacketReader;

import net.minecraft.server.v1_12_R1.Block;
import net.minecraft.server.v1_12_R1.BlockPosition;
import net.minecraft.server.v1_12_R1.Blocks;
import net.minecraft.server.v1_12_R1.EntityArmorStand;
import net.minecraft.server.v1_12_R1.EntityGiantZombie;
import net.minecraft.server.v1_12_R1.EntityItem;
import net.minecraft.server.v1_12_R1.EntityLightning;
import net.minecraft.server.v1_12_R1.EntityLiving;
import net.minecraft.server.v1_12_R1.EnumItemSlot;
import net.minecraft.server.v1_12_R1.ItemBlock;
import net.minecraft.server.v1_12_R1.PacketPlayOutBlockAction;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_12_R1.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_12_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_12_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_12_R1.PacketPlayOutSpawnEntityWeather;
import net.minecraft.server.v1_12_R1.TileEntity;
import net.minecraft.server.v1_12_R1.TileEntitySkull;
import net.minecraft.server.v1_12_R1.Vector3f;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_12_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler implements INMSHandler {

    /**
     * Skull tile entities keyed by Location.toString(). Only the deferred task in
     * sendPlayerHeadTexturePacket fills this map, so later calls for the same block skip the world
     * lookup.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    @Override
    public void setNameTag(Player player, Entity target, String text) {
        text = ChatColor.translateAlternateColorCodes('&', text);

        // When this player already has a stand for the target, only its text changes through
        // Util.rename. Otherwise a new stand is spawned and registered.
        if (CacheManager.getArmorStand(player, target) != null) {
            Util.rename(player, target, text);
        } else {
            Location targetLocation = target.getLocation();
            EntityHitbox entityHitbox = EntityHitbox.getFromEntity(target);

            // The spawn height is the target's current Y plus the hitbox modifier, e.g. a target
            // at y=64.0 with modifier 2.0 gives 66.0. The three-argument overload builds a
            // full-size stand.
            EntityArmorStand nameTagEntityArmorStand = (EntityArmorStand) getEntityArmorStand(text, targetLocation, targetLocation.getY() + entityHitbox.getLocationModifier().getY());
            PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(nameTagEntityArmorStand);

            // The stand is never added to the world here, so only this player's client learns of
            // it.
            Util.sendPacket(player, packet);

            LivingEntity armorStand = (LivingEntity) nameTagEntityArmorStand.getBukkitEntity();

            // The stand is registered in both caches. It goes into the line list first, so it
            // becomes index 0, which removeLine refuses to delete and addLine counts from.
            CacheManager.addEntry(player, target, armorStand);
            LineCacheManager.addEntry(player, target, armorStand);

            //We ensure that the Name Tag stays at the same location
            new PacketUpdateTask(player, armorStand, target);
        }
    }

    @Override
    public void deleteNameTag(Player player, Entity target) {
        // Without a cached stand for this player and target there is nothing to destroy, so the
        // method returns silently.
        LivingEntity armorStand = CacheManager.getArmorStand(player, target);

        if (armorStand == null) {
            return;
        }

        Util.sendPacket(player, new PacketPlayOutEntityDestroy(armorStand.getEntityId()));

        // requireNonNull throws NullPointerException if CacheManager has a stand but the line
        // cache has no list for this pair.
        for (LivingEntity livingEntity : Objects.requireNonNull(LineCacheManager.getLines(target, player))) {
            Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity.getEntityId()));
        }

        //Removing the armor stand from both caches
        CacheManager.removeArmorStandFromCache(target, player);
        // Only this player's lines on the target are dropped from the line cache.
        LineCacheManager.removeEntityFromCache(target, player);
    }

    @Override
    public void setNameTag(Collection<? extends Player> players, Entity target, String text) {
        // Players are handled one after another, so an exception for one player skips everyone
        // after them.
        players.forEach(player -> setNameTag(player, target, text));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> players, Entity target) {
        players.forEach(player -> deleteNameTag(player, target));
    }

    @Override
    public void addLine(Player player, Entity target, String text) {
        List<LivingEntity> lines = LineCacheManager.getLines(target, player);

        // No list means this player has no tag on the target yet, so the text becomes the base tag
        // instead of an extra line.
        if (lines == null) {
            setNameTag(player, target, text);
            return;
        }

        text = ChatColor.translateAlternateColorCodes('&', text);

        // The count of existing lines is also the list index the new line will get once it is
        // appended.
        final int previousLine = lines.size();

        // The new stand starts at the last line's current position. Both variables refer to the
        // same Location object. Its final height is set by the offset given to its
        // PacketUpdateTask.
        Location previousLocation = lines.get(previousLine - 1).getLocation(),
                newLocation = previousLocation;
        // The offset grows with the line's index. With the base plus one line (size 2), the new
        // line is offset by 2 * GAP_BETWEEN_LINES.
        double addedHeight = previousLine * Util.GAP_BETWEEN_LINES;

        EntityArmorStand nameTagEntityArmorStand = (EntityArmorStand) getEntityArmorStand(text, newLocation, newLocation.getY());
        PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(nameTagEntityArmorStand);
        LivingEntity nameTagCraftEntityArmorStand = (LivingEntity) nameTagEntityArmorStand.getBukkitEntity();

        Util.sendPacket(player, packet);
        // Appending keeps the list index equal to previousLine, which is the index removeLine uses
        // to find this stand.
        LineCacheManager.addEntry(player, target, nameTagCraftEntityArmorStand);

        //We only create the PacketUpdateTask when the spawn packet has been sent
        new PacketUpdateTask(player, nameTagCraftEntityArmorStand, target, addedHeight);
    }

    @Override
    public void addLine(Collection<? extends Player> players, Entity target, String text) {
        players.forEach(player -> addLine(player, target, text));
    }

    @Override
    public void removeLine(Player player, Entity target, int line) {
        // Index 0 is the base stand. It is refused and logged, and the whole tag has to go through
        // deleteNameTag.
        if (line == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }

        // An index past the end throws IndexOutOfBoundsException, and a missing list throws
        // NullPointerException. Both happen before any packet is sent.
        LivingEntity armorStand = Objects.requireNonNull(LineCacheManager.getLines(target, player)).get(line);
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(armorStand.getEntityId()));

        // Removing the entry shifts every later line down one index. The re-layout below depends
        // on that.
        LineCacheManager.removeLine(player, target, line);

        // The base height is recomputed from the target's current position, not from the stored
        // stands.
        double newY = target.getLocation().getY() + EntityHitbox.getFromEntity(target).getLocationModifier().getY();
        // A lambda cannot change a plain local, so the AtomicInteger counts each stand's position
        // in the shortened list.
        AtomicInteger i = new AtomicInteger(0);

        // Every remaining line, including the base, is re-anchored. Example: removing index 1 from
        // [base, A, B, C] leaves [base, B, C] with offsets 0, GAP and 2 * GAP, which closes the
        // gap.
        LineCacheManager.getLines(target, player).forEach(livingEntity -> {
            //We cancel the old packet update task and replace it with a new one
            PacketUpdateTask oldPacketUpdateTask = PacketUpdateTaskManager.getFromEntityLiving(livingEntity);
            // The old task is unregistered and cleared before its replacement is made, so two
            // tasks never move the same stand.
            PacketUpdateTaskManager.removeEntry(livingEntity);
            oldPacketUpdateTask.clear();

            //Moves the line to the base height of the name tag
            Location oldLocation = livingEntity.getLocation();

            EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
            // The server-side copy is moved first, because the teleport packet below reads its
            // position from that entity.
            entityLiving.setLocation(oldLocation.getX(), newY, oldLocation.getZ(), oldLocation.getYaw(), oldLocation.getPitch());

            try {
                // The packet is built by reflection. A failure is printed and the loop goes on, so
                // the line still gets its new task at the correct offset.
                PacketPlayOutEntityTeleport teleport = PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.server.v1_12_R1.Entity.class).newInstance(entityLiving);
                Util.sendPacket(player, teleport);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The new offset is this stand's position in the shortened list times the line gap.
            new PacketUpdateTask(player, livingEntity, target, i.get() * Util.GAP_BETWEEN_LINES);
            i.set(i.get() + 1);
        });
    }

    @Override
    public void removeLine(Collection<? extends Player> players, Entity target, int line) {
        players.forEach(player -> removeLine(player, target, line));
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
    public Object getDestroyPacket(LivingEntity livingEntity) {
        // The cast requires a Bukkit entity backed by a server EntityLiving. The packet reflects
        // the entity's state at the moment of the call.
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        return new PacketPlayOutEntityDestroy(entityLiving.getId());
    }

    @Override
    public Object getSpawnPacket(LivingEntity livingEntity) {
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        return new PacketPlayOutSpawnEntityLiving(entityLiving);
    }

    @Override
    public Object getTeleportPacket(LivingEntity livingEntity) {
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        return new PacketPlayOutEntityTeleport(entityLiving);
    }

    @Override
    public Object getTeleportPacket(Object o) {
        // Accepts any server entity, such as the items, giants or stands built by this class.
        net.minecraft.server.v1_12_R1.Entity entity = (net.minecraft.server.v1_12_R1.Entity) o;
        return new PacketPlayOutEntityTeleport(entity);
    }

    @Override
    public Object getEntityArmorStand(String name, Location target, double y, boolean visible, boolean small) {
        // The stand is created against the target's world but not added to it, so it lives only in
        // the packets built from it.
        final EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld) target.getWorld()).getHandle());

        // X, Z, yaw and pitch come from the location, but Y comes from the separate parameter.
        // This lets callers stack several stands at one spot.
        entityArmorStand.setLocation(target.getX(), y, target.getZ(), target.getYaw(), target.getPitch());
        entityArmorStand.setInvisible(true);

        // An empty name leaves the custom name hidden. Since the stand is invisible, nothing of it
        // shows.
        if (!name.equalsIgnoreCase("")) {
            entityArmorStand.setCustomNameVisible(true);
            entityArmorStand.setCustomName(ChatColor.translateAlternateColorCodes('&', name));
        }

        entityArmorStand.setNoGravity(true);
        // As a gravity-free marker, the stand stays exactly where it is placed and has no
        // collision box to hit.
        entityArmorStand.setMarker(true);
        entityArmorStand.setArms(true);
        entityArmorStand.setBasePlate(false);
        entityArmorStand.setSmall(small);
        return entityArmorStand;
    }

    @Override
    public Object getEntityArmorStand(String title, Location location, double positionY, boolean y) {
        // The boolean is passed on as the visible flag, with small fixed to false.
        return getEntityArmorStand(title, location, positionY, y, false);
    }

    @Override
    public Object getEntityArmorStand(String title, Location location, double positionY) {
        return getEntityArmorStand(title, location, positionY, true);
    }

    @Override
    public void setInvisible(Object stand, boolean invisible) {
        ((EntityArmorStand) stand).setInvisible(invisible);
    }

    @Override
    public Object getEntityArmorStand(String text, Location location, boolean small) {
        final EntityArmorStand entityArmorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ());

        entityArmorStand.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // Visibility is tied to size: small stands are visible, and full-size ones are invisible.
        entityArmorStand.setInvisible(!small);
        entityArmorStand.setSmall(small);

        if (!text.equalsIgnoreCase("")) {
            entityArmorStand.setCustomNameVisible(true);
            entityArmorStand.setCustomName(ChatColor.translateAlternateColorCodes('&', text));
        }

        entityArmorStand.setNoGravity(true);
        entityArmorStand.setMarker(true);
        entityArmorStand.setArms(true);
        entityArmorStand.setBasePlate(false);
        return entityArmorStand;
    }

    @Override
    public LivingEntity getLivingEntity(Object entity) {
        net.minecraft.server.v1_12_R1.Entity e = (net.minecraft.server.v1_12_R1.Entity) entity;
        // Throws ClassCastException when the entity's Bukkit wrapper is not a LivingEntity.
        return (LivingEntity) e.getBukkitEntity();
    }

    @Override
    public Object getPacketEntityEquipmentHand(Object entity, ItemStack i) {
        net.minecraft.server.v1_12_R1.Entity e = (net.minecraft.server.v1_12_R1.Entity) entity;
        // asNMSCopy copies the stack, so later changes to the Bukkit ItemStack do not alter this
        // packet.
        PacketPlayOutEntityEquipment pa = new PacketPlayOutEntityEquipment(e.getId(), EnumItemSlot.MAINHAND,
                CraftItemStack.asNMSCopy(i));
        return pa;
    }

    @Override
    public void setRightArmPose(Object armorstand, float x, float y, float z) {
        EntityArmorStand e = (EntityArmorStand) armorstand;
        // Only the server copy changes. The client sees the new pose once a metadata packet such
        // as getPacketEntityMetadata's is sent.
        e.setRightArmPose(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftArmPose(Object armorstand, float x, float y, float z) {
        EntityArmorStand e = (EntityArmorStand) armorstand;
        e.setLeftArmPose(new Vector3f(x, y, z));
    }

    @Override
    public void setRightLegPose(Object armorstand, float x, float y, float z) {
        EntityArmorStand e = (EntityArmorStand) armorstand;
        e.setRightLegPose(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftLegPose(Object armorstand, float x, float y, float z) {
        EntityArmorStand e = (EntityArmorStand) armorstand;
        e.setLeftLegPose(new Vector3f(x, y, z));
    }

    @Override
    public void setBodyPose(Object armorstand, float x, float y, float z) {
        EntityArmorStand e = (EntityArmorStand) armorstand;
        e.setBodyPose(new Vector3f(x, y, z));
    }

    @Override
    public void setHeadPose(Object armorstand, float x, float y, float z) {
        EntityArmorStand e = (EntityArmorStand) armorstand;
        e.setHeadPose(new Vector3f(x, y, z));
    }

    @Override
    public Object getPacketEntityMetadata(Object o) {
        net.minecraft.server.v1_12_R1.Entity e = (net.minecraft.server.v1_12_R1.Entity) o;
        // With false, the packet carries only data-watcher entries changed since the last sync.
        // getItemMetaDataPacket passes true to send all of them.
        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(e.getId(), e.getDataWatcher(), false);
        return packet;
    }

    @Override
    public void setCustomName(Object o, String s) {
        EntityArmorStand e = (EntityArmorStand) o;
        e.setCustomName(Common.colorize(s));
    }

    @Override
    public Object getLightningPacket(Location p) {
        try {
            // The silence flag comes from MonthlyCrate. Any exception here yields null, so callers
            // must handle a missing packet.
            EntityLightning lightning =
                    new EntityLightning(((CraftWorld) p.getWorld()).getHandle(), p.getX(), p.getY(), p.getZ(), false, MonthlyCrate.isLightningSilent());
            return new PacketPlayOutSpawnEntityWeather(lightning);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object o, ItemStack item) {
        EntityArmorStand e = (EntityArmorStand) o;
        return new PacketPlayOutEntityEquipment(e.getId(), EnumItemSlot.HEAD,
                CraftItemStack.asNMSCopy(item));
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object o, ItemStack item) {
        EntityArmorStand e = (EntityArmorStand) o;
        return new PacketPlayOutEntityEquipment(e.getId(), EnumItemSlot.CHEST,
                CraftItemStack.asNMSCopy(item));
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object o, ItemStack item) {
        EntityArmorStand e = (EntityArmorStand) o;
        return new PacketPlayOutEntityEquipment(e.getId(), EnumItemSlot.LEGS,
                CraftItemStack.asNMSCopy(item));
    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object o, ItemStack item) {
        EntityArmorStand e = (EntityArmorStand) o;
        return new PacketPlayOutEntityEquipment(e.getId(), EnumItemSlot.FEET,
                CraftItemStack.asNMSCopy(item));
    }

    @Override
    public Object getEntityGiant(Location loc) {
        // The giant is a motionless, silent, invulnerable and invisible prop, built without being
        // added to the world.
        EntityGiantZombie g = new EntityGiantZombie(((CraftWorld) loc.getWorld()).getHandle());
        g.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        g.setInvisible(true);
        g.setInvulnerable(true);
        g.setNoAI(true);
        g.setNoGravity(true);
        g.setSilent(true);

        // The NBT write goes through the Bukkit wrapper of this unspawned giant.
        new NBTEntity(g.getBukkitEntity()).setByte("LeftHanded", (byte) 0);
        return g;
    }

    @Override
    public String getGiantUniqueID(Object giantId) {
        EntityGiantZombie g = (EntityGiantZombie) giantId;
        return g.getUniqueID().toString();
    }

    @Override
    public void setCustomNameVisible(Object o, boolean b) {
        EntityArmorStand e = (EntityArmorStand) o;
        e.setCustomNameVisible(b);
    }

    @Override
    public Object getOpenEnderChestPacket(Location cloc) {
        return getOpenEnderChestPacket(cloc, true);
    }

    @Override
    public Object getOpenEnderChestPacket(Location cloc, boolean open) {
        ItemBlock ib = new ItemBlock(Blocks.ENDER_CHEST);
        Block b = Block.asBlock(ib);
        // For chest blocks, action 1 carries the viewer count, so parameter 1 opens the lid and 0
        // closes it. BlockPosition floors the coordinates, e.g. x=10.7 becomes block 10.
        PacketPlayOutBlockAction packet = new PacketPlayOutBlockAction(new BlockPosition(cloc.getX(), cloc.getY(),
                cloc.getZ()), b, 1, open ? 1 : 0);
        return packet;
    }

    @Override
    public Object getOpenChestPacket(Location cloc) {
        return getOpenChestPacket(cloc, true);

    }

    @Override
    public Object getOpenChestPacket(Location cloc, boolean open) {
        ItemBlock ib = new ItemBlock(Blocks.CHEST);
        Block b = Block.asBlock(ib);
        // Same lid animation as the ender chest variant, sent for a regular chest block.
        PacketPlayOutBlockAction packet = new PacketPlayOutBlockAction(new BlockPosition(cloc.getX(), cloc.getY(),
                cloc.getZ()), b, 1, open ? 1 : 0);
        return packet;
    }

    @Override
    public void teleport(Location loc, Object armorstand) {
        // Only the server copy moves. A getTeleportPacket call is still needed before any client
        // sees the change.
        EntityArmorStand stand = (EntityArmorStand) armorstand;
        stand.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());

    }

    @Override
    public void sendPlayerHeadTexturePacket(final Player player, final Location loc) {
        final CraftWorld cw = ((CraftWorld) loc.getWorld());
        // On a cache hit, the block and skull packets go out at once. On a miss, the world lookup
        // runs as a task scheduled on the plugin's MonthlyCrate instance, and its result is stored
        // for later calls.
        if (tileEntityStorage.containsKey(loc.toString())) {
            TileEntitySkull s = (TileEntitySkull) tileEntityStorage.get(loc.toString());
            // The block is resent first, then the skull's update packet carries its tile data to
            // the same player.
            player.sendBlockChange(loc, loc.getBlock().getBlockData());
            sendPacket(player, (Object) s.getUpdatePacket());

        } else {
            new BukkitRunnable() {
                public void run() {
                    TileEntity te = cw.getHandle().getTileEntity(new BlockPosition(loc.getX(), loc.getY(), loc.getZ()));
                    tileEntityStorage.put(loc.toString(), te);

                    // The cast throws ClassCastException when the block at the location is not a
                    // skull. In that case the player gets no packets from this call, although the
                    // lookup result has already been stored.
                    TileEntitySkull s = (TileEntitySkull) te;

                    player.sendBlockChange(loc, loc.getBlock().getBlockData());

                    sendPacket(player, (Object) s.getUpdatePacket());

                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    @Override
    public Object getEntityItem(Location loc, ItemStack itemInHand, boolean noGravity, boolean showCustomName) {
        EntityItem item = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
        // Item entities are placed with zero yaw and pitch regardless of the location's rotation.
        item.setLocation(loc.getX(), loc.getY(), loc.getZ(), 0, 0);
        item.setItemStack(CraftItemStack.asNMSCopy(itemInHand));
        if (showCustomName) {
            item.setCustomNameVisible(true);
            // The label is the item meta's display name. This needs itemInHand to have item meta.
            item.setCustomName(Common.colorize(itemInHand.getItemMeta().getDisplayName()));
        }
        if (noGravity) {
            item.setNoGravity(true);
        }
        return item;
    }

    @Override
    public Object getItemSpawnPacket(Object entityItem) {
        EntityItem item = (EntityItem) entityItem;
        // The spawn packet does not carry the item stack. The client gets it from the metadata
        // packet built by getItemMetaDataPacket.
        return new PacketPlayOutSpawnEntity(item, 2, 100);
    }

    @Override
    public Object getItemDestroyPacket(Object entityItem) {
        EntityItem item = (EntityItem) entityItem;
        return new PacketPlayOutEntityDestroy(item.getId());
    }

    @Override
    public Object getItemVelocityPacket(Object object) {
        EntityItem entityItem = (EntityItem) object;
        // Each axis is drawn independently: x and z in [-0.12, 0.12) and y in [0.17, 0.37). The
        // item pops upward with a small sideways drift, e.g. (0.05, 0.25, -0.10).
        return new PacketPlayOutEntityVelocity(entityItem.getId(),
                ThreadLocalRandom.current().nextDouble(-0.12, 0.12),
                ThreadLocalRandom.current().nextDouble(0.17, 0.37),
                ThreadLocalRandom.current().nextDouble(-0.12, 0.12));
    }

    @Override
    public Object getItemMetaDataPacket(Object entityItem) {
        EntityItem item = (EntityItem) entityItem;
        // With true, every watcher entry is sent, including the item stack, which a freshly
        // spawned item needs.
        return new PacketPlayOutEntityMetadata(item.getId(), item.getDataWatcher(), true);
    }

    @Override
    public void changeItemTypePacket(Object entityItem, ItemStack itemStack) {
        EntityItem item = (EntityItem) entityItem;
        // Only the server copy changes. Clients see the new item after another
        // getItemMetaDataPacket is sent.
        item.setItemStack(CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    public void teleportItem(Location t, Object entityItem) {
        EntityItem item = (EntityItem) entityItem;
        item.setLocation(t.getX(), t.getY(), t.getZ(), t.getYaw(), t.getPitch());
    }

    @Override
    public void setShowHands(Object a, boolean option) {
        EntityArmorStand stand = (EntityArmorStand) a;
        stand.setArms(option);
    }
}

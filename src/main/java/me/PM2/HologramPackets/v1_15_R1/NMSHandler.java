/*
 * Builds server-side entity objects (armor stands, a giant, dropped items, lightning) for one
 * server version without adding them to a world, and turns them into packets sent to single
 * players. Name tags are tracked per player and entity in CacheManager and LineCacheManager:
 * setNameTag spawns the first stand, addLine stacks more stands above it, removeLine moves the
 * remaining lines back into place, and deleteNameTag destroys them all. Each spawned line gets a
 * PacketUpdateTask, which receives that line's height offset. Most other methods take entities
 * typed as Object and cast them, so callers must pass the matching server entity type or a
 * ClassCastException is thrown.
 */
package me.PM2.HologramPackets.v1_15_R1;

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
import me.PM2.HologramPackets.v1_15_R1.connection.PacketReader;

import net.minecraft.server.v1_15_R1.Block;
import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.Blocks;
import net.minecraft.server.v1_15_R1.EntityArmorStand;
import net.minecraft.server.v1_15_R1.EntityGiantZombie;
import net.minecraft.server.v1_15_R1.EntityItem;
import net.minecraft.server.v1_15_R1.EntityLightning;
import net.minecraft.server.v1_15_R1.EntityLiving;
import net.minecraft.server.v1_15_R1.EntityTypes;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.PacketPlayOutBlockAction;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_15_R1.TileEntity;
import net.minecraft.server.v1_15_R1.TileEntitySkull;
import net.minecraft.server.v1_15_R1.Vec3D;
import net.minecraft.server.v1_15_R1.Vector3f;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_15_R1.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler implements INMSHandler {

    @Override
    public void setNameTag(Player p, Entity e, String s) {
        // Colours are translated first so both the rename path and the spawn path get the same
        // converted text.
        s = ChatColor.translateAlternateColorCodes('&', s);

        // A stand already cached for this player and entity is only renamed, so calling this twice
        // does not spawn a second overlapping stand.
        if (CacheManager.getArmorStand(p, e) != null) {
            Util.rename(p, e, s);
            return;
        }

        Location loc = e.getLocation();

        // Hitbox magic
        EntityHitbox entityStats = EntityHitbox.getFromEntity(e);


        // The stand height is the entity's Y plus the hitbox's vertical modifier. For example, an
        // entity at Y 64.0 with a modifier of 2.0 gives a stand at 66.0. The three-argument
        // overload passes showName true, which makes the stand's body invisible.
        EntityArmorStand entityArmorStand = (EntityArmorStand) getEntityArmorStand(s, loc, loc.getY() + entityStats.getLocationModifier().getY());

        PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(entityArmorStand); // Creates the packet to spawn the armor stand

        // The stand exists only in this player's client, because it is sent as a spawn packet and
        // not added to the world here.
        Util.sendPacket(p, packet);

        LivingEntity livingEntity = (LivingEntity) entityArmorStand.getBukkitEntity();

        // The stand is registered in both caches. It becomes index 0 of the line list, which
        // removeLine refuses to delete.
        CacheManager.addEntry(p, e, livingEntity);
        LineCacheManager.addEntry(p, e, livingEntity);

        // Unlike addLine and removeLine, no height offset is passed for the base line.
        new PacketUpdateTask(p, livingEntity, e);
    }

    @Override
    public void deleteNameTag(Player p, Entity e) {
        LivingEntity livingEntity = CacheManager.getArmorStand(p, e);
        if (livingEntity == null) return;

        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(livingEntity.getEntityId());
        Util.sendPacket(p, destroyPacket);
        // The line list must exist whenever CacheManager has a stand, otherwise requireNonNull
        // throws. One destroy packet is sent for each cached line.
        Objects.requireNonNull(LineCacheManager.getLines(e, p)).forEach(line -> Util.sendPacket(p, new PacketPlayOutEntityDestroy(line.getEntityId())));


        // Caches are cleared only after the destroy packets go out, because the entity ids are
        // read from them.
        CacheManager.removeArmorStandFromCache(e, p);
        LineCacheManager.removeEntityFromCache(e, p);
    }

    @Override
    public void setNameTag(Collection<? extends Player> p, Entity e, String s) {
        p.forEach(player -> setNameTag(player,e,s));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> p, Entity e) {
        p.forEach(player -> deleteNameTag(player,e));
    }

    @Override
    public void addLine(Player p, Entity e, String s) {
        List<LivingEntity> lines = LineCacheManager.getLines(e, p);
        // With no lines cached there is no base tag yet, so the text becomes the base tag instead
        // of an extra line.
        if (lines == null) {
            setNameTag(p, e, s);
            return;
        }
        s = ChatColor.translateAlternateColorCodes('&', s);

        int size = lines.size();
        // The last line's location only sets the spawn X/Z and starting Y. The final height comes
        // from the offset given to the update task.
        Entity finalEntity = lines.get(size - 1); // Get Last entity
        Location finalLocation = finalEntity.getLocation();

        // Calculate it from the bottom
        double newHeight = (size * Util.GAP_BETWEEN_LINES);

        // Respawn
        EntityArmorStand entityArmorStand = (EntityArmorStand) getEntityArmorStand(s, finalLocation, finalLocation.getY());
        // Adding a line to a tag that already has lines, e.g. two, gives size 2 and an offset of 2
        // × GAP_BETWEEN_LINES, one gap above the line at index 1.
        PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(entityArmorStand); // Creates the packet to spawn the armor stand

        LivingEntity livingEntity = (LivingEntity) entityArmorStand.getBukkitEntity();
        Util.sendPacket(p, packet);

        // The new stand is appended, so its index in the list equals the size read above.
        LineCacheManager.addEntry(p, e, livingEntity);

        new PacketUpdateTask(p, livingEntity, e, newHeight);
    }

    @Override
    public void addLine(Collection<? extends Player> p, Entity e, String s) {
        p.forEach(player -> addLine(player,e,s));
    }

    @Override
    public void removeLine(Player p, Entity e, int line) {
        // Index 0 is the base stand, whose removal would leave the lines without an anchor; only
        // deleteNameTag removes it.
        if (line == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }

        // Throws NullPointerException if the pair has no lines, and IndexOutOfBoundsException if
        // line is not below the list size.
        LivingEntity remove = Objects.requireNonNull(LineCacheManager.getLines(e, p)).get(line);
        Util.sendPacket(p, new PacketPlayOutEntityDestroy(remove.getEntityId()));
        // The cache entry is removed before reflowing, so the loop below sees the shortened,
        // reindexed list.
        LineCacheManager.removeLine(p,e,line);

        // Get entity hitbox
        EntityHitbox entityStats = EntityHitbox.getFromEntity(e);
        // Every remaining line is first moved to this base height; its own offset is then
        // reapplied by its new update task.
        double y = e.getLocation().getY() + entityStats.getLocationModifier().getY();

        // An AtomicInteger serves as the counter because the lambda cannot reassign a local int.
        AtomicInteger i = new AtomicInteger(0);
        // Text on top of the remove one
        LineCacheManager.getLines(e, p).forEach(z -> {
            // The line's existing task is unregistered and cleared before a replacement is
            // created, so two tasks never drive the same stand. A line with no registered task
            // would make tempTask null and throw here.
            PacketUpdateTask tempTask = PacketUpdateTaskManager.getFromEntityLiving(z);
            PacketUpdateTaskManager.removeEntry(z);
            tempTask.clear();

            Location zLocation = z.getLocation();
            EntityLiving zEntity = (EntityLiving) ((CraftEntity)z).getHandle();

            // Moving the server-side copy is what makes the teleport packet below carry the new
            // position.
            zEntity.setLocation(zLocation.getX(), y, zLocation.getZ(), zLocation.getYaw(), zLocation.getPitch());

            try {
                // The teleport packet is built through reflection. A failure is printed and the
                // loop goes on, so that line keeps its old client position.
                Util.sendPacket(p, PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.server.v1_15_R1.Entity.class).newInstance(zEntity));
            } catch (Exception x) {
                x.printStackTrace();
            }

            // Offsets are reassigned by position. Removing index 1 from lines [0, 1, 2] leaves [0,
            // 2], which get offsets 0 and 1 × GAP_BETWEEN_LINES, closing the gap.
            new PacketUpdateTask(p, z, e, i.get() * Util.GAP_BETWEEN_LINES);
            i.set(i.get()+1);
        });
    }

    @Override
    public void removeLine(Collection<? extends Player> p, Entity e, int line) {
        p.forEach(player -> removeLine(player,e,line));
    }

    @Override
    public void startPipelineMonitoring(Player p) {
        PacketReader.startPipelineMonitoring(p);
    }

    @Override
    public void abortPipelineMonitoring(Player p) {
        PacketReader.abortPipelineMonitoring(p);
    }

    @Override
    public void sendPacket(Player p, Object packet) {
        Util.sendPacket(p, packet);
    }

    @Override
    public Object getDestroyPacket(LivingEntity e) {
        // Works only for CraftEntity instances whose handle is an EntityLiving; anything else
        // throws ClassCastException.
        EntityLiving w = (EntityLiving) ((CraftEntity)e).getHandle();
        return new PacketPlayOutEntityDestroy(w.getId());
    }

    @Override
    public Object getSpawnPacket(LivingEntity e) {
        EntityLiving w = (EntityLiving) ((CraftEntity)e).getHandle();
        return new PacketPlayOutSpawnEntityLiving(w);
    }

    @Override
    public Object getTeleportPacket(LivingEntity e) {
        EntityLiving w = (EntityLiving) ((CraftEntity)e).getHandle();
        return new PacketPlayOutEntityTeleport(w);
    }

    @Override
    public Object getTeleportPacket(Object e) {
        net.minecraft.server.v1_15_R1.Entity w = (net.minecraft.server.v1_15_R1.Entity) e;
        return new PacketPlayOutEntityTeleport(w);
    }

    @Override
    public Object getEntityArmorStand(String s, Location location, double newHeight, boolean showName) {
        // Delegates with small set to false, so these stands are full size.
        return getEntityArmorStand(s, location, newHeight, showName, false);
    }

    @Override
    public Object getEntityArmorStand(String s, Location location, double newHeight, boolean showName, boolean small) {
        net.minecraft.server.v1_15_R1.World w = ((CraftWorld) location.getWorld()).getHandle();
        EntityArmorStand entityArmorStand = new EntityArmorStand(w, location.getX(), newHeight, location.getZ());
        // The constructor position is set again with yaw and pitch, because the constructor takes
        // only coordinates.
        entityArmorStand.setLocation(location.getX(), newHeight, location.getZ(), location.getYaw(), location.getPitch());

        // The showName argument is passed straight to setInvisible: true hides the stand's body so
        // only its name is drawn.
        entityArmorStand.setInvisible(showName);
        // An empty string leaves the name hidden. A colouring or conversion failure is swallowed,
        // leaving the name flag on with no name set.
        if (!s.equalsIgnoreCase("")) {
            entityArmorStand.setCustomNameVisible(true);
            try {
                entityArmorStand.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(s)));
            } catch (Exception x) {
            }
        }
        entityArmorStand.setNoGravity(true);
        // Marker stands have a tiny hitbox and no gravity, so they do not block or catch player
        // interaction.
        entityArmorStand.setMarker(true);
        entityArmorStand.setArms(true);
        entityArmorStand.setBasePlate(false);
        entityArmorStand.setSmall(small);

        return entityArmorStand;
    }

    @Override
    public Object getEntityArmorStand(String s, Location location, double newHeight) {
        return getEntityArmorStand(s, location, newHeight, true);
    }

    @Override
    public void setInvisible(Object o, boolean b) {
        EntityArmorStand as = (EntityArmorStand) o;
        as.setInvisible(b);
    }

    @Override
    public Object getEntityArmorStand(String s, Location location, boolean visible) {
        net.minecraft.server.v1_15_R1.World w = ((CraftWorld) location.getWorld()).getHandle();
        EntityArmorStand entityArmorStand = new EntityArmorStand(w, location.getX(), location.getY(), location.getZ());
        entityArmorStand.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());

        // Here the flags are tied together: visible false gives an invisible, full-size stand, and
        // visible true gives a visible, small one.
        entityArmorStand.setInvisible(!visible);
        entityArmorStand.setSmall(visible);
        if (!s.equalsIgnoreCase("")) {
            entityArmorStand.setCustomNameVisible(true);
            try {
                entityArmorStand.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(s)));
            } catch (Exception x) {
            }
        }
        entityArmorStand.setNoGravity(true);
        entityArmorStand.setMarker(true);
        entityArmorStand.setArms(true);
        entityArmorStand.setBasePlate(false);

        return entityArmorStand;
    }

    @Override
    public LivingEntity getLivingEntity(Object w) {
        net.minecraft.server.v1_15_R1.Entity arms = (net.minecraft.server.v1_15_R1.Entity) w;
        return (LivingEntity) arms.getBukkitEntity();
    }

    @Override
    public Object getPacketEntityEquipmentHand(Object armorStand, ItemStack itemStack) {
        net.minecraft.server.v1_15_R1.Entity w = (net.minecraft.server.v1_15_R1.Entity) armorStand;
        // asNMSCopy copies the item, so later edits to the Bukkit ItemStack do not reach an
        // already built packet.
        return new PacketPlayOutEntityEquipment(w.getId(), EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    public void setRightArmPose(Object o, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) o;
        as.setRightArmPose(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftArmPose(Object o, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) o;
        as.setLeftArmPose(new Vector3f(x, y, z));
    }

    @Override
    public void setRightLegPose(Object o, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) o;
        as.setRightLegPose(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftLegPose(Object o, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) o;
        as.setLeftLegPose(new Vector3f(x, y, z));
    }

    @Override
    public void setBodyPose(Object o, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) o;
        as.setBodyPose(new Vector3f(x, y, z));
    }

    @Override
    public void setHeadPose(Object o, float x, float y, float z) {
        EntityArmorStand as = (EntityArmorStand) o;
        as.setHeadPose(new Vector3f(x, y, z));
    }

    @Override
    public Object getPacketEntityMetadata(Object o) {
        net.minecraft.server.v1_15_R1.Entity entity = (net.minecraft.server.v1_15_R1.Entity) o;
        // Passes false as the last flag, unlike getItemMetaDataPacket, which passes true.
        return new PacketPlayOutEntityMetadata(entity.getId(), entity.getDataWatcher(), false);
    }

    @Override
    public void setCustomName(Object o, String crate_name) {
        EntityArmorStand as = (EntityArmorStand) o;
        // The crate name is colourised and then converted to a chat component on the server
        // object. Clients see the change only after a metadata packet.
        as.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(crate_name)));
    }

    @Override
    public Object getLightningPacket(Location loc) {
        net.minecraft.server.v1_15_R1.World w = ((CraftWorld) loc.getWorld()).getHandle();
        // Whether the bolt is silent comes from the MonthlyCrate setting; the visual-only flag is
        // fixed to false.
        EntityLightning lightning = new EntityLightning(w, loc.getX(), loc.getY(), loc.getZ(), false, MonthlyCrate.isLightningSilent());

        return new PacketPlayOutSpawnEntity(lightning, 1);
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object o, ItemStack itemStack) {
        EntityArmorStand as = (EntityArmorStand) o;
        return new PacketPlayOutEntityEquipment(as.getId(), EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object o, ItemStack itemStack) {
        EntityArmorStand as = (EntityArmorStand) o;
        return new PacketPlayOutEntityEquipment(as.getId(), EnumItemSlot.CHEST, CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object o, ItemStack itemStack) {
        EntityArmorStand as = (EntityArmorStand) o;
        return new PacketPlayOutEntityEquipment(as.getId(), EnumItemSlot.LEGS, CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object o, ItemStack itemStack) {
        EntityArmorStand as = (EntityArmorStand) o;
        return new PacketPlayOutEntityEquipment(as.getId(), EnumItemSlot.FEET, CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    public Object getEntityGiant(Location loc) {
        net.minecraft.server.v1_15_R1.World w = ((CraftWorld) loc.getWorld()).getHandle();
        // The flags below make the giant invisible, immobile, invulnerable and silent, so it works
        // only as a display carrier.
        EntityGiantZombie giant = new EntityGiantZombie(EntityTypes.GIANT, w);

        giant.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        giant.setInvisible(true);
        giant.setInvulnerable(true);
        giant.setNoAI(true);
        giant.setNoGravity(true);
        giant.setSilent(true);

        return giant;
    }

    @Override
    public String getGiantUniqueID(Object o) {
        EntityGiantZombie giant = (EntityGiantZombie) o;

        // The UUID string comes from the server entity, giving callers a key that does not depend
        // on the Object reference.
        return giant.getUniqueID().toString();
    }

    @Override
    public void setCustomNameVisible(Object o, boolean b) {
        EntityArmorStand as = (EntityArmorStand) o;
        as.setCustomNameVisible(b);
    }

    @Override
    public Object getOpenEnderChestPacket(Location loc) {
        return getOpenEnderChestPacket(loc, true);
    }

    @Override
    public Object getOpenEnderChestPacket(Location loc, boolean open) {
        Block block = Block.asBlock(Blocks.ENDER_CHEST.getItem());
        // Decimal coordinates become block coordinates. The action argument is 1 when opening and
        // 0 when closing, and this does not change the block itself.
        return new PacketPlayOutBlockAction(new BlockPosition(loc.getX(), loc.getY(), loc.getZ()), block, 1, open ? 1 : 0);
    }

    @Override
    public Object getOpenChestPacket(Location loc) {
        return getOpenChestPacket(loc, true);
    }

    @Override
    public Object getOpenChestPacket(Location loc, boolean open) {
        Block block = Block.asBlock(Blocks.CHEST.getItem());
        // Same block-action packet as the ender chest variant, but for a regular chest block.
        return new PacketPlayOutBlockAction(new BlockPosition(loc.getX(), loc.getY(), loc.getZ()), block, 1, open ? 1 : 0);
    }

    @Override
    public void teleport(Location loc, Object o) {
        EntityArmorStand as = (EntityArmorStand) o;
        // Only the server-side object moves; a teleport packet must be sent for clients to see it.
        as.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }


    /**
     * Skull tile entities are cached by Location.toString, so equal world and coordinates share
     * one key. No method here removes entries.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location loc) {
        CraftWorld craftWorld = (CraftWorld) loc.getWorld();

        // On a cache hit the packets are sent right away on the caller's thread.
        if (tileEntityStorage.containsKey(loc.toString())) {

            TileEntitySkull skull = (TileEntitySkull) tileEntityStorage.get(loc.toString());
            // The block change goes out before the tile update so the client has the skull block
            // the update applies to.
            player.sendBlockChange(loc, loc.getBlock().getBlockData());
            sendPacket(player, skull.getUpdatePacket());
        } else {
            // On a miss, the tile entity lookup is deferred to the next server tick on the main
            // thread. It is stored before the cast, so a non-skull block is cached and then throws
            // ClassCastException on every later call.
            new BukkitRunnable() {
                @Override
                public void run() {
                    TileEntity tileEntity = craftWorld.getHandle().getTileEntity(new BlockPosition(loc.getX(), loc.getY(), loc.getZ()));
                    tileEntityStorage.put(loc.toString(), tileEntity);
                    TileEntitySkull skull = (TileEntitySkull) tileEntity;


                    player.sendBlockChange(loc, loc.getBlock().getBlockData());
                    sendPacket(player, skull.getUpdatePacket());
                }
            }.runTask(MonthlyCrate.getInstance());
        }
    }

    @Override
    public Object getEntityItem(Location loc, ItemStack item, boolean gravity, boolean customNameVisible) {
        net.minecraft.server.v1_15_R1.World w = ((CraftWorld) loc.getWorld()).getHandle();
        EntityItem entityItem = new EntityItem(w, loc.getX(), loc.getY(), loc.getZ());
        entityItem.setLocation(loc.getX(), loc.getY(), loc.getZ(), 0, 0);
        entityItem.setItemStack(CraftItemStack.asNMSCopy(item));

        if (customNameVisible) {
            entityItem.setCustomNameVisible(true);
            // The name shown is the item's own display name from its meta, colourised.
            entityItem.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(item.getItemMeta().getDisplayName())));
        }

        // A true gravity argument turns gravity off for the item.
        if (gravity)
            entityItem.setNoGravity(true);

        return entityItem;
    }

    @Override
    public Object getItemSpawnPacket(Object o) {
        try {
            // A failure is printed and null is returned, so callers must check for null before
            // sending.
            return new PacketPlayOutSpawnEntity((EntityItem) o);
        } catch (Exception x) {
            x.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getItemDestroyPacket(Object o) {
        EntityItem entityItem = (EntityItem) o;
        return new PacketPlayOutEntityDestroy(entityItem.getId());
    }

    @Override
    public Object getItemVelocityPacket(Object o) {
        EntityItem entityItem = (EntityItem) o;

        // The velocity is random: X and Z are each drawn from −0.12 up to 0.12, and Y from 0.17 up
        // to 0.37. The item pops upward with a slight sideways scatter that differs on every call.
        return new PacketPlayOutEntityVelocity(entityItem.getId(),
                new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12),
                        ThreadLocalRandom.current().nextDouble(0.17, 0.37),
                        ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
    }

    @Override
    public Object getItemMetaDataPacket(Object o) {
        EntityItem entityItem = (EntityItem) o;
        // Passes true as the last flag, unlike the armor stand metadata packet.
        return new PacketPlayOutEntityMetadata(entityItem.getId(), entityItem.getDataWatcher(), true);
    }

    @Override
    public void changeItemTypePacket(Object o, ItemStack itemStack) {
        EntityItem entityItem = (EntityItem) o;
        // Only the server object changes; a metadata packet must follow for clients to see the new
        // item.
        entityItem.setItemStack(CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    public void teleportItem(Location loc, Object o) {
        EntityItem entityItem = (EntityItem) o;
        // Only the server object moves; a teleport packet must follow for clients to see it.
        entityItem.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    @Override
    public void setShowHands(Object o, boolean bool) {
        EntityArmorStand as = (EntityArmorStand) o;
        // Changes only the server object's arms flag; a metadata packet must follow for clients to
        // see it.
        as.setArms(bool);
    }
}

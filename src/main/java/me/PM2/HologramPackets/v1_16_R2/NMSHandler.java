package me.PM2.HologramPackets.v1_16_R2;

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
import me.PM2.HologramPackets.v1_16_R2.connection.PacketReader;

import net.minecraft.server.v1_16_R2.Block;
import net.minecraft.server.v1_16_R2.BlockPosition;
import net.minecraft.server.v1_16_R2.Blocks;
import net.minecraft.server.v1_16_R2.EntityArmorStand;
import net.minecraft.server.v1_16_R2.EntityGiantZombie;
import net.minecraft.server.v1_16_R2.EntityItem;
import net.minecraft.server.v1_16_R2.EntityLightning;
import net.minecraft.server.v1_16_R2.EntityLiving;
import net.minecraft.server.v1_16_R2.EntityTypes;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.PacketPlayOutBlockAction;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R2.TileEntity;
import net.minecraft.server.v1_16_R2.TileEntitySkull;
import net.minecraft.server.v1_16_R2.Vec3D;
import net.minecraft.server.v1_16_R2.Vector3f;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R2.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Version-bound bridge for the 1.16 R2 server: builds NMS entities and packets and sends them to
 * single players, so the hologram entities exist only on the clients that receive the packets.
 * Methods taking Object expect the exact NMS type named in their doc and throw ClassCastException
 * otherwise.
 */
public class NMSHandler implements INMSHandler {

    /**
     * Instantiate a NameTag using the #player {@link PacketPlayOutSpawnEntityLiving}.
     *
     * @param player  - the {@link Player} the NMS Updating packet should be sent to.
     * @param target  - the target {@link Entity} to display the NameTag over.
     * @param message - the message (may or may not be colored with the '&' character).
     */
    @Override
    public void setNameTag(final Player player, final Entity target, final String message) {
        final String formatted = ChatColor.translateAlternateColorCodes('&', message);

        // If this player already has a stand for the target, its text is renamed instead of
        // spawning a duplicate entity.
        if (CacheManager.getArmorStand(player, target) != null) {
            Util.rename(player, target, formatted);
            return;
        }

        final Location location = target.getLocation();
        final EntityHitbox hitbox = EntityHitbox.getFromEntity(target);
        // The stand sits at the target's Y plus the hitbox height modifier, so the tag floats over
        // the entity's head, not at its feet.
        final EntityArmorStand stand = (EntityArmorStand) getEntityArmorStand(formatted, location, location.getY() + hitbox.getLocationModifier().getY());
        final PacketPlayOutSpawnEntityLiving living = new PacketPlayOutSpawnEntityLiving(stand);

        // The stand is never added to the world. It exists on this player's client only through
        // the spawn packet.
        Util.sendPacket(player, living);

        final LivingEntity livingEntity = (LivingEntity) stand.getBukkitEntity();

        // Every cache is registered after the packet is sent. deleteNameTag and the line methods
        // find the stand only through these entries.
        CacheManager.addEntry(player, target, livingEntity);
        LineCacheManager.addEntry(player, target, livingEntity);
        new PacketUpdateTask(player, livingEntity, target);
    }

    /**
     * Delete an existing NameTag using the #player {@link PacketPlayOutEntityDestroy}.
     *
     * @param player - the {@link Player} the NMS Destroying packet should be sent to.
     * @param target - the target {@link Entity} from which the NameTag should be deleted.
     */
    @Override
    public void deleteNameTag(final Player player, final Entity target) {
        final LivingEntity livingEntity = CacheManager.getArmorStand(player, target);
        if (livingEntity == null) {
            return;
        }
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity.getEntityId()));
        // Throws if a stand is cached but no line list exists for this player. Each extra line
        // gets its own destroy packet, since lines are separate entities.
        Objects.requireNonNull(LineCacheManager.getLines(target, player)).forEach(entity -> Util.sendPacket(player, new PacketPlayOutEntityDestroy(entity.getEntityId())));

        CacheManager.removeArmorStandFromCache(target, player);
        // Only this player's lines on the target are dropped from the line cache.
        LineCacheManager.removeEntityFromCache(target, player);
    }

    /**
     * Instantiate a NameTag using the #players {@link PacketPlayOutSpawnEntityLiving}.
     *
     * @param players - a list of {@link Player}s the packets should be sent to.
     * @param target  - the target {@link Entity} to display the NameTag over.
     * @param message - the message (may or may not be colored with the '&' character).
     */
    @Override
    public void setNameTag(final Collection<? extends Player> players, final Entity target, final String message) {
        // Players are handled one by one, so the per-player rename check in the
        // single-player method applies on every iteration.
        players.forEach(player -> setNameTag(player, target, message));
    }

    /**
     * Delete an existing NameTag using the #players {@link PacketPlayOutEntityDestroy}.
     *
     * @param players - the {@link Player} the NMS Destroying packets should be sent to.
     * @param target - the target {@link Entity} from which the NameTag should be deleted.
     **/
    @Override
    public void deleteNameTag(final Collection<? extends Player> players, final Entity target) {
        players.forEach(player -> deleteNameTag(player, target));
    }

    /**
     * Add a line to an existing NameTag, or create the NameTag if the entity has none yet.
     * The new line is offset by the number of existing lines times the gap between the NameTag lines.
     *
     * @param player - the {@link Player} the NMS Spawning packet should be sent to.
     * @param target - the target {@link Entity} to add the line to.
     * @param line   - the string message of the new line (may or may not be colored with the '&' character).
     */
    @Override
    public void addLine(final Player player, final Entity target, final String line) {
        final List<LivingEntity> entities = LineCacheManager.getLines(target, player);
        // With no lines yet, the first line becomes the base NameTag itself.
        if (entities == null) {
            setNameTag(player, target, line);
            return;
        }

        String formatted = ChatColor.translateAlternateColorCodes('&', line);
        int index = entities.size();

        // Assumes a non-null line list is never empty. With zero entries, index - 1 is -1 and get
        // throws.
        final Location location = entities.get(index - 1).getLocation();
        final double newYCoord = location.getY();
        // The offset grows with the line's position. With two existing lines the new line gets
        // index 2 and an offset of 2 * GAP_BETWEEN_LINES. The stand itself is spawned at the last
        // line's height; the offset goes to the update task instead of into the spawn Y.
        final double yOffset = index * Util.GAP_BETWEEN_LINES;
        final EntityArmorStand stand = (EntityArmorStand) getEntityArmorStand(formatted, location, newYCoord);
        final PacketPlayOutSpawnEntityLiving statue = new PacketPlayOutSpawnEntityLiving(stand);
        final LivingEntity livingEntity = (LivingEntity) stand.getBukkitEntity();

        Util.sendPacket(player, statue);

        LineCacheManager.addEntry(player, target, livingEntity);
        new PacketUpdateTask(player, livingEntity, target, yOffset);
    }

    /**
     * Add a line to an existing NameTag for every given player.
     *
     * @param players - a list of {@link Player}s the NMS Spawning packet should be sent to.
     * @param target - the target {@link Entity} to add the line to.
     * @param line   - the string message of the new line (may or may not be colored with the '&' character).
     */
    @Override
    public void addLine(final Collection<? extends Player> players, final Entity target, final String line) {
        players.forEach(player -> addLine(player, target, line));
    }

    /**
     * Remove a line from an existing NameTag.
     * The remaining lines are moved back to the base height and re-offset by the gap between the NameTag lines.
     *
     * @param player - the {@link Player} the NMS Destroying packet should be sent to.
     * @param target - the target {@link Entity} to remove the line from.
     * @param index  - the index of the line to remove.
     *               NOTE: Index #0 holds the base NameTag line. No lines can be below the NameTag line, therefore such a removal will not be accepted!
     */
    @Override
    public void removeLine(final Player player, final Entity target, final int index) {
        // Line 0 is the base tag that the other lines are placed above, so it is rejected here and
        // only deleteNameTag removes it.
        if (index == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method by.thmihnea.nms.v1_16_R2.NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }

        // The index must lie within the player's line list, or get throws
        // IndexOutOfBoundsException. If the target has no lines, requireNonNull throws
        // NullPointerException. The entity is read before the cache removal below so its id can
        // still be destroyed on the client.
        final LivingEntity before = Objects.requireNonNull(LineCacheManager.getLines(target, player)).get(index);
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(before.getEntityId()));

        LineCacheManager.removeLine(player, target, index);

        final EntityHitbox hitbox = EntityHitbox.getFromEntity(target);
        final double initial = target.getLocation().getY() + hitbox.getLocationModifier().getY();

        // A lambda cannot change a local int, so the running line position lives in an
        // AtomicInteger. Remaining lines are renumbered 0..n-1 in list order. For example,
        // removing line 1 of three leaves two lines with offsets 0 and 1 * GAP_BETWEEN_LINES.
        final AtomicInteger newYIndex = new AtomicInteger(0);
        LineCacheManager.getLines(target, player).forEach(entity -> {
            // The entity's current task is unregistered and cleared first, so only the task
            // created below keeps driving this entity with its new offset.
            final PacketUpdateTask updateTask = PacketUpdateTaskManager.getFromEntityLiving(entity);
            PacketUpdateTaskManager.removeEntry(entity);
            updateTask.clear();

            final Location location = entity.getLocation();
            final EntityLiving living = (EntityLiving) ((CraftEntity) entity).getHandle();
            // Every remaining line is moved back to the base height. The per-line spacing comes
            // only from the offset given to the new update task.
            living.setLocation(location.getX(), initial, location.getZ(), location.getYaw(), location.getPitch());

            try {
                // The teleport packet is built through reflection. Any failure is printed, and the
                // loop still goes on to recreate the update task for this line.
                final PacketPlayOutEntityTeleport teleport = PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.server.v1_16_R2.Entity.class).newInstance(living);
                Util.sendPacket(player, teleport);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }

            new PacketUpdateTask(player, entity, target, newYIndex.get() * Util.GAP_BETWEEN_LINES);

            newYIndex.set(newYIndex.get() + 1);
        });
    }

    /**
     * Remove a line from an existing NameTag.
     *
     * @param players - a list of {@link Player}s the NMS Destroying packet should be sent to.
     * @param target - the target {@link Entity} to remove the line from.
     * @param index  - the index of the line to remove.
     *               NOTE: Index #0 holds the base NameTag line. No lines can be below the NameTag line, therefore such a removal will not be accepted!
     */
    @Override
    public void removeLine(final Collection<? extends Player> players, final Entity target, final int index) {
        players.forEach(player -> removeLine(player, target, index));
    }

    /**
     * Hook a pipeline monitoring server onto the player's pipeline.
     *
     * @param player - the target {@link Player} to hook pipeline monitoring onto.
     */
    @Override
    public void startPipelineMonitoring(Player player) {
        PacketReader.startPipelineMonitoring(player);
    }

    /**
     * Delete a pipeline monitoring server out of the player's pipeline, unhooking it.
     *
     * @param player - the target {@link Player} to unhook the pipeline monitoring server from.
     */
    @Override
    public void abortPipelineMonitoring(Player player) {
        PacketReader.abortPipelineMonitoring(player);
    }

    /**
     * Send a packet to a player using his connection.
     *
     * @param player - the {@link Player} the packet should be sent to.
     * @param object - the {@link Object} (packet) that should be sent.
     */
    @Override
    public void sendPacket(Player player, final Object object) {
        Util.sendPacket(player, object);
    }

    /**
     * Get a Entity Destroy packet from a {@link LivingEntity}.
     *
     * @param livingEntity - the {@link LivingEntity} thas should be deleted.
     * @return a {@link Object} with the {@link PacketPlayOutEntityDestroy} NMS packet.
     */
    @Override
    public Object getDestroyPacket(final LivingEntity livingEntity) {
        final EntityLiving living = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        // Only the entity id goes into the packet; the entity itself is left as it is on the
        // server.
        return new PacketPlayOutEntityDestroy(living.getId());
    }

    /**
     * Get an Entity Spawn packet from a {@link LivingEntity}.
     *
     * @param livingEntity - the {@link LivingEntity} that should be spawned.
     * @return a {@link Object} with the {@link PacketPlayOutSpawnEntityLiving} NMS packet.
     */
    @Override
    public Object getSpawnPacket(final LivingEntity livingEntity) {
        final EntityLiving living = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        return new PacketPlayOutSpawnEntityLiving(living);
    }

    /**
     * Get an Entity Teleport packet from a {@link LivingEntity}.
     *
     * @param livingEntity - the {@link LivingEntity} that should be teleported.
     * @return a {@link Object} with the {@link PacketPlayOutEntityTeleport} NMS packet.
     */
    @Override
    public Object getTeleportPacket(final LivingEntity livingEntity) {
        final EntityLiving living = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        return new PacketPlayOutEntityTeleport(living);
    }

    /**
     * Get an Entity Teleport packet from a NMS {@link net.minecraft.server.v1_16_R2.Entity} (not Bukkit).
     *
     * @param entity - the {@link net.minecraft.server.v1_16_R2.Entity} that should be teleported.
     * @return a {@link Object} with the {@link PacketPlayOutEntityTeleport} NMS packet.
     */
    @Override
    public Object getTeleportPacket(final Object entity) {
        return new PacketPlayOutEntityTeleport((net.minecraft.server.v1_16_R2.Entity) entity);
    }

    /**
     * Get the {@link EntityArmorStand} (NMS Entity) from parameters.
     *
     * @param customName - the custom name of the stand.
     * @param location   - the location of the stand.
     * @param locationY  - the location Y coordinate of the stand.
     * @param invisible  - if true, the stand will be invisible.
     * @return a {@link Object} with the {@link EntityArmorStand} NMS entity from parameters.
     */
    @Override
    public Object getEntityArmorStand(final String customName, final Location location, final double locationY, final boolean invisible) {
        return getEntityArmorStand(customName, location, locationY, invisible, false);
    }

    /**
     * Get the {@link EntityArmorStand} (NMS Entity) from parameters. The stand is always a marker, meaning it has no hitbox.
     *
     * @param customName - the custom name of the stand.
     * @param location   - the location of the stand.
     * @param locationY  - the location Y coordinate of the stand.
     * @param invisible  - if true, the stand will be invisible.
     * @param small      - if true, the stand will be set to small.
     * @return a {@link Object} with the {@link EntityArmorStand} NMS entity from parameters.
     */
    @Override
    public Object getEntityArmorStand(final String customName, final Location location, final double locationY, final boolean invisible, final boolean small) {
        // The constructor places the stand, and setLocation then sets yaw and pitch as well, which
        // the constructor does not take.
        final EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), locationY, location.getZ());
        armorStand.setLocation(location.getX(), locationY, location.getZ(), location.getYaw(), location.getPitch());
        armorStand.setInvisible(invisible);
        // An empty name leaves the stand unnamed and its name hidden. A null name throws
        // NullPointerException here.
        if (!customName.equalsIgnoreCase("")) {
            armorStand.setCustomNameVisible(true);
            try {
                // Any failure while building the chat component is swallowed. The stand is still
                // returned, showing an empty visible name.
                armorStand.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
            } catch (final Exception ignored) {

            }
        }
        armorStand.setNoGravity(true);
        // As a marker the stand has no hitbox, so players cannot hit or interact with the floating
        // text.
        armorStand.setMarker(true);
        armorStand.setArms(true);
        armorStand.setBasePlate(false);
        armorStand.setSmall(small);
        return armorStand;
    }

    /**
     * Get an invisible {@link EntityArmorStand} (NMS Entity) from parameters.
     *
     * @param customName - the custom name of the stand.
     * @param location   - the location of the stand.
     * @param locationY  - the location Y coordinate of the stand.
     * @return a {@link Object} with the {@link EntityArmorStand} NMS entity from parameters.
     */
    @Override
    public Object getEntityArmorStand(String customName, Location location, double locationY) {
        // This three-argument form always makes the stand invisible and not small, so only its
        // name shows.
        return getEntityArmorStand(customName, location, locationY, true);
    }

    /**
     * Silently set a {@link EntityArmorStand} (NMS Entity) invisible.
     *
     * @param stand     - the target {@link Object} (an {@link EntityArmorStand}).
     * @param invisible - whether or not the stand should be invisible.
     */
    @Override
    public void setInvisible(Object stand, boolean invisible) {
        ((EntityArmorStand) stand).setInvisible(invisible);
    }

    /**
     * Get the {@link EntityArmorStand} (NMS Entity) from parameters. The stand is always a marker, meaning it has no hitbox.
     *
     * @param customName - the custom name of the stand.
     * @param location   - the location of the stand.
     * @param small      - if true, the stand will be small and visible; otherwise it will be invisible.
     * @return a {@link Object} with the {@link EntityArmorStand} NMS entity from parameters.
     */
    @Override
    public Object getEntityArmorStand(String customName, Location location, boolean small) {
        final EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ());
        armorStand.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // Small and visibility are tied together here: a small stand is visible, a normal one
        // invisible.
        armorStand.setInvisible(!small);
        armorStand.setSmall(small);

        if (!customName.equalsIgnoreCase("")) {
            armorStand.setCustomNameVisible(true);
            try {
                armorStand.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(customName)));
            } catch (final Exception ignored) {

            }
        }
        armorStand.setNoGravity(true);
        armorStand.setMarker(true);
        armorStand.setArms(true);
        armorStand.setBasePlate(false);
        return armorStand;
    }

    /**
     * Get a {@link LivingEntity} from a NMS {@link net.minecraft.server.v1_16_R2.Entity}.
     *
     * @param entity - the NMS {@link net.minecraft.server.v1_16_R2.Entity} to extract from.
     * @return the extracted {@link LivingEntity} from the {@link net.minecraft.server.v1_16_R2.Entity}.
     * @throws ClassCastException whenever the entity isn't a NMS {@link net.minecraft.server.v1_16_R2.Entity} or isn't living.
     */
    @Override
    public LivingEntity getLivingEntity(Object entity) {
        return (LivingEntity) ((net.minecraft.server.v1_16_R2.Entity) entity).getBukkitEntity();
    }

    /**
     * Get the {@link PacketPlayOutEntityEquipment} for {@link EntityArmorStand}s in the hand slot.
     *
     * @param target    - the {@link Object} that needs equipping (an {@link EntityArmorStand}).
     * @param itemStack - the {@link ItemStack} to set in the main hand slot.
     * @return a {@link  Object} with the {@link PacketPlayOutEntityEquipment} NMS packet.
     */
    @Override
    public Object getPacketEntityEquipmentHand(Object target, ItemStack itemStack) {
        // asNMSCopy converts the Bukkit stack to its NMS form for the packet; only the main hand
        // slot is sent.
        return new PacketPlayOutEntityEquipment(((net.minecraft.server.v1_16_R2.Entity) target).getId(), Arrays.asList(new Pair<>(EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(itemStack))));
    }

    /**
     * Set the Right Arm Pose of an {@link EntityArmorStand}.
     *
     * @param stand - the {@link Object} that needs a Right Arm Pose (an {@link EntityArmorStand}).
     * @param x     - the x value to set.
     * @param y     - the y value to set.
     * @param z     - the z value to set.
     */
    @Override
    public void setRightArmPose(Object stand, float x, float y, float z) {
        ((EntityArmorStand) stand).setRightArmPose(new Vector3f(x, y, z));
    }

    /**
     * Set the Left Arm Pose of an {@link EntityArmorStand}.
     *
     * @param stand - the {@link Object} that needs a Left Arm Pose (an {@link EntityArmorStand}).
     * @param x     - the x value to set.
     * @param y     - the y value to set.
     * @param z     - the z value to set.
     */
    @Override
    public void setLeftArmPose(Object stand, float x, float y, float z) {
        ((EntityArmorStand) stand).setLeftArmPose(new Vector3f(x, y, z));
    }

    /**
     * Set the Right Leg Pose of an {@link EntityArmorStand}.
     *
     * @param stand - the {@link Object} that needs a Right Leg Pose (an {@link EntityArmorStand}).
     * @param x     - the x value to set.
     * @param y     - the y value to set.
     * @param z     - the z value to set.
     */
    @Override
    public void setRightLegPose(Object stand, float x, float y, float z) {
        ((EntityArmorStand) stand).setRightLegPose(new Vector3f(x, y, z));
    }

    /**
     * Set the Left Leg Pose of an {@link EntityArmorStand}.
     *
     * @param stand - the {@link Object} that needs a Left Leg Pose (an {@link EntityArmorStand}).
     * @param x     - the x value to set.
     * @param y     - the y value to set.
     * @param z     - the z value to set.
     */
    @Override
    public void setLeftLegPose(Object stand, float x, float y, float z) {
        ((EntityArmorStand) stand).setLeftLegPose(new Vector3f(x, y, z));
    }

    /**
     * Set the Body Pose of an {@link EntityArmorStand}.
     *
     * @param stand - the {@link Object} that needs a Body Pose (an {@link EntityArmorStand}).
     * @param x     - the x value to set.
     * @param y     - the y value to set.
     * @param z     - the z value to set.
     */
    @Override
    public void setBodyPose(Object stand, float x, float y, float z) {
        ((EntityArmorStand) stand).setBodyPose(new Vector3f(x, y, z));
    }

    /**
     * Set the Head Pose of an {@link EntityArmorStand}.
     *
     * @param stand - the {@link Object} that needs a Head Pose (an {@link EntityArmorStand}).
     * @param x     - the x value to set.
     * @param y     - the y value to set.
     * @param z     - the z value to set.
     */
    @Override
    public void setHeadPose(Object stand, float x, float y, float z) {
        ((EntityArmorStand) stand).setHeadPose(new Vector3f(x, y, z));
    }

    /**
     * Get the {@link PacketPlayOutEntityMetadata} for {@link EntityArmorStand}s in a local {@link Object} for future uses.
     *
     * @param entity - the target {@link net.minecraft.server.v1_16_R2.Entity} that needs a metadata update as a packet.
     * @return an {@link Object} with the {@link PacketPlayOutEntityMetadata} NMS packet.
     * @throws ClassCastException whenever the entity isn't a NMS {@link net.minecraft.server.v1_16_R2.Entity}.
     */
    @Override
    public Object getPacketEntityMetadata(Object entity) {
        final net.minecraft.server.v1_16_R2.Entity nmsEntity = (net.minecraft.server.v1_16_R2.Entity) entity;
        // With false, only metadata values marked as changed are sent, which suits updates to an
        // already spawned stand.
        return new PacketPlayOutEntityMetadata(nmsEntity.getId(), nmsEntity.getDataWatcher(), false);
    }

    /**
     * Silently set an {@link EntityArmorStand} custom name (this isn't sent to the client in any way!).
     *
     * @param stand -the {@link Object} (an {@link EntityArmorStand}) to set the custom name to.
     * @param name  - the target custom name (may or may not be colored with the '&' character).
     */
    @Override
    public void setCustomName(Object stand, String name) {
        ((EntityArmorStand) stand).setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(name)));
    }

    /**
     * Get Lightning Packet at the selected location.
     *
     * @param location - the {@link Location} (world based + coordinates) to strike at.
     */
    @Override
    public Object getLightningPacket(Location location) {
        // The bolt is only used for its id and UUID. The packet carries the location, so the
        // entity is never positioned or added to the world.
        final EntityLightning lightning = new EntityLightning(EntityTypes.LIGHTNING_BOLT, ((CraftWorld) location.getWorld()).getHandle());
        lightning.setSilent(MonthlyCrate.lightningSilent);
        // Yaw 0, object data 0 and zero velocity; a bolt needs none of them.
        return new PacketPlayOutSpawnEntity(lightning.getId(), lightning.getUniqueID(), location.getX(), location.getY(), location.getZ(), 0.0f, 0, EntityTypes.LIGHTNING_BOLT, 0, new Vec3D(0, 0, 0));
    }

    /**
     * Get the {@link PacketPlayOutEntityEquipment} for {@link EntityArmorStand}s in the head slot.
     *
     * @param stand     - the {@link Object} that needs equipping (an {@link EntityArmorStand}).
     * @param itemStack - the {@link ItemStack} to set in the head slot.
     * @return a {@link  Object} with the {@link PacketPlayOutEntityEquipment} NMS packet.
     */
    @Override
    public Object getPacketEntityEquipmentHead(Object stand, ItemStack itemStack) {
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) stand).getId(), Arrays.asList(new Pair<>(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(itemStack))));
    }

    /**
     * Get the {@link PacketPlayOutEntityEquipment} for {@link EntityArmorStand}s in the body slot.
     *
     * @param stand     - the {@link Object} that needs equipping (an {@link EntityArmorStand}).
     * @param itemStack - the {@link ItemStack} to set in the chest slot.
     * @return an {@link Object} with the {@link PacketPlayOutEntityEquipment} NMS packet.
     */
    @Override
    public Object getPacketEntityEquipmentBody(Object stand, ItemStack itemStack) {
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) stand).getId(), Arrays.asList(new Pair<>(EnumItemSlot.CHEST, CraftItemStack.asNMSCopy(itemStack))));
    }

    /**
     * Get the {@link PacketPlayOutEntityEquipment} for {@link EntityArmorStand}s in the legs slot.
     *
     * @param stand     - the {@link Object} that needs equipping (an {@link EntityArmorStand}).
     * @param itemStack - the {@link ItemStack} to set in the legs slot.
     * @return an {@link Object} with the {@link PacketPlayOutEntityEquipment} NMS packet.
     */
    @Override
    public Object getPacketEntityEquipmentLegs(Object stand, ItemStack itemStack) {
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) stand).getId(), Arrays.asList(new Pair<>(EnumItemSlot.LEGS, CraftItemStack.asNMSCopy(itemStack))));
    }

    /**
     * Get the {@link PacketPlayOutEntityEquipment} for {@link EntityArmorStand}s in the boots slot.
     *
     * @param stand     - the {@link Object} that needs equipping (an {@link EntityArmorStand}).
     * @param itemStack - the {@link ItemStack} to set in the feet slot.
     * @return an {@link Object} with the {@link PacketPlayOutEntityEquipment} NMS packet.
     */
    @Override
    public Object getPacketEntityEquipmentBoots(Object stand, ItemStack itemStack) {
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) stand).getId(), Arrays.asList(new Pair<>(EnumItemSlot.FEET, CraftItemStack.asNMSCopy(itemStack))));
    }

    /**
     * Get a silent, invisible, invulnerable {@link EntityGiantZombie} without AI or gravity.
     *
     * @param location - the {@link Location} to spawn the Giant in.
     * @return an {@link Object} with the NMS {@link EntityGiantZombie}.
     */
    @Override
    public Object getEntityGiant(Location location) {
        // The giant gives a large, never visible holder entity. It has no AI, gravity, sound or
        // damage, so it stays put without affecting players.
        final EntityGiantZombie entity = new EntityGiantZombie(EntityTypes.GIANT, ((CraftWorld) location.getWorld()).getHandle());
        entity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        entity.setInvisible(true);
        entity.setInvulnerable(true);
        entity.setNoAI(true);
        entity.setNoGravity(true);
        entity.setSilent(true);
        entity.setAggressive(false);
        entity.setLeftHanded(false);
        return entity;
    }

    /**
     * Get the NMS {@link EntityGiantZombie}'s unique ID.
     *
     * @param entity - the {@link EntityGiantZombie} to get the ID from.
     * @return the unique ID of the {@link EntityGiantZombie}, as a string.
     */
    @Override
    public String getGiantUniqueID(Object entity) {
        // The UUID is returned in string form.
        return ((EntityGiantZombie) entity).getUniqueIDString();
    }

    /**
     * Set the visibility of the custom name of a NMS {@link Object} {@link EntityArmorStand}.
     *
     * @param armorStand - the NMS {@link Object} ArmorStand to set the custom name visibility to.
     * @param value      - the visibility value.
     */
    @Override
    public void setCustomNameVisible(Object armorStand, boolean value) {
        ((EntityArmorStand) armorStand).setCustomNameVisible(value);
    }

    /**
     * Get an Open Ender Chest packet for a specific location.
     *
     * @param location - the location of the Ender Chest for which the packet needs to be generated.
     * @return an {@link Object} with the {@link PacketPlayOutBlockAction} packet.
     */
    @Override
    public Object getOpenEnderChestPacket(Location location) {
        return getOpenEnderChestPacket(location, true);
    }

    /**
     * Get an Ender Chest open or close packet for a specific location.
     *
     * @param location - the location of the Ender Chest for which the packet needs to be generated.
     * @param open     - whether the Ender Chest should be shown open or closed.
     * @return an {@link Object} with the {@link PacketPlayOutBlockAction} packet.
     */
    @Override
    public Object getOpenEnderChestPacket(Location location, boolean open) {
        final Block type = Block.asBlock(Blocks.ENDER_CHEST.getItem());
        // Block action 1 for chests carries the viewer count. A value of 1 shows the lid open and
        // 0 closes it; the client still needs a chest-type block at the position.
        return new PacketPlayOutBlockAction(new BlockPosition(location.getX(), location.getY(), location.getZ()), type, 1, open ? 1 : 0);
    }

    /**
     * Get an Open Chest packet for a specific location.
     *
     * @param location - the location of the Chest for which the packet needs to be generated.
     * @return an {@link Object} with the NMS {@link PacketPlayOutBlockAction} packet.
     */
    @Override
    public Object getOpenChestPacket(Location location) {
        return getOpenChestPacket(location, true);
    }

    /**
     * Get a Chest open or close packet for a specific location.
     *
     * @param location - the location of the Chest for which the packet needs to be generated.
     * @param open     - whether the Chest should be shown open or closed.
     * @return an {@link Object} with the NMS {@link PacketPlayOutBlockAction} packet.
     */
    @Override
    public Object getOpenChestPacket(Location location, boolean open) {
        final Block type = Block.asBlock(Blocks.CHEST.getItem());
        // Same action as the ender chest variant, but for a normal chest block.
        return new PacketPlayOutBlockAction(new BlockPosition(location.getX(), location.getY(), location.getZ()), type, 1, open ? 1 : 0);
    }

    /**
     * Teleport a NMS {@link Object} ArmorStand to a certain location.
     *
     * @param location   - the destination of the ArmorStand.
     * @param armorStand - the ArmorStand to teleport.
     */
    @Override
    public void teleport(Location location, Object armorStand) {
        ((EntityArmorStand) armorStand).setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Skull tile entities are cached by the Location's string form, so the same block in the same
     * world always maps to one entry. No entry is ever removed in this class.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    /**
     * Work on sending the existing packet for a given {@link TileEntitySkull} so that the player is always able to see the skull's texture in a given {@link Block} {@link Location}.
     *
     * @param player the {@link Player} the packet should be sent to.
     * @param loc {@link Location} of the {@link TileEntitySkull}.
     */
    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location loc) {
        CraftWorld cw = (CraftWorld) loc.getWorld();
        // Once a location is cached, the packet is sent straight from the calling thread without
        // reading the world again.
        if (tileEntityStorage.containsKey(loc.toString())) {
            TileEntitySkull skull = (TileEntitySkull) tileEntityStorage.get(loc.toString());
            // The block change is resent before the skull's update packet, so the client has the
            // block present when the texture data arrives.
            player.sendBlockChange(loc, loc.getBlock().getBlockData());
            sendPacket(player, skull.getUpdatePacket());
        } else {
            // The first request reads the world on the main thread through the scheduler, then
            // caches the result. Both sends are therefore delayed until the next tick.
            new BukkitRunnable() {

                @Override
                public void run() {
                    final TileEntity before = cw.getHandle().getTileEntity(new BlockPosition(loc.getX(), loc.getY(), loc.getZ()));
                    tileEntityStorage.put(loc.toString(), before);
                    // Throws ClassCastException if the block at this location is not a skull,
                    // after the entry has already been stored.
                    TileEntitySkull skull = (TileEntitySkull) before;
                    player.sendBlockChange(loc, loc.getBlock().getBlockData());
                    sendPacket(player, skull.getUpdatePacket());
                }
            }.runTask(MonthlyCrate.getInstance());

        }
    }

    /**
     * Get a dropped Item.
     *
     * @param location  - the location to drop the item at.
     * @param stack     - the {@link ItemStack} to drop.
     * @param noGravity - if true, the item will have no gravity.
     * @param showName  - if true, the item's display name will be shown as its custom name.
     * @return {@link Object} with the NMS {@link EntityItem}.
     */
    @Override
    public Object getEntityItem(Location location, ItemStack stack, boolean noGravity, boolean showName) {

        final EntityItem entityItem = new EntityItem(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ());
        // Item rotation is fixed at 0, 0; the yaw and pitch of the given location are ignored.
        entityItem.setLocation(location.getX(), location.getY(), location.getZ(), 0f, 0f);
        entityItem.setItemStack(CraftItemStack.asNMSCopy(stack));

        if (showName) {
            entityItem.setCustomNameVisible(true);
            // Requires the stack to have item meta; the display name is colorized before it
            // becomes the custom name.
            entityItem.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(stack.getItemMeta().getDisplayName())));
        }

        if (noGravity) {
            entityItem.setNoGravity(true);
        }
        return entityItem;
    }


    /**
     * Get the packet to spawn a dropped {@link EntityItem}.
     *
     * @param itemSpawnPacket - the existing {@link EntityItem} to spawn in packet form.
     * @return {@link Object} with the NMS {@link PacketPlayOutSpawnEntity}, or null if it couldn't be created.
     */
    @Override
    public Object getItemSpawnPacket(Object itemSpawnPacket) {

        try {
            return new PacketPlayOutSpawnEntity((EntityItem) itemSpawnPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Callers get null when the packet could not be built, and must check for it before
        // sending.
        return null;
    }


    /**
     * Get a velocity packet with a random, mostly upward velocity for a dropped {@link EntityItem}.
     *
     * @param velocityPacket - the existing {@link EntityItem} to send the velocity packet on.
     * @return {@link Object} with the NMS {@link PacketPlayOutEntityVelocity}.
     */
    @Override
    public Object getItemVelocityPacket(Object velocityPacket) {
        // Sideways speed is drawn from [-0.12, 0.12) on X and Z, and upward speed from [0.17,
        // 0.37), so the item always pops up with a small random drift.
        return new PacketPlayOutEntityVelocity(((EntityItem) velocityPacket).getId(), (new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12D, 0.12D), ThreadLocalRandom.current().nextDouble(0.17D, 0.37D), ThreadLocalRandom.current().nextDouble(-0.12D, 0.12D))));
    }


    /**
     * Get the Destroy packet of a {@link EntityItem}.
     *
     * @param itemDestroyPacket - the existing {@link EntityItem} to destroy in packet form.
     * @return {@link Object} with the NMS {@link PacketPlayOutEntityDestroy}.
     */
    @Override
    public Object getItemDestroyPacket(Object itemDestroyPacket) {
        return new PacketPlayOutEntityDestroy(((EntityItem) itemDestroyPacket).getId());
    }


    /**
     * Get the meta packet of a {@link EntityItem}.
     *
     * @param metaPacket - the existing {@link EntityItem} to get the metadata packet for.
     * @return {@link Object} with the NMS {@link PacketPlayOutEntityMetadata}.
     */
    @Override
    public Object getItemMetaDataPacket(Object metaPacket) {
        final EntityItem entityItem = (EntityItem) metaPacket;
        // With true, all metadata values are sent, as a freshly spawned item needs its full state,
        // including the item stack.
        return new PacketPlayOutEntityMetadata(entityItem.getId(), entityItem.getDataWatcher(), true);
    }


    /**
     * Alter the item type of a {@link EntityItem}.
     *
     * @param entityItem - the {@link Object} (an existing spawned NMS {@link EntityItem}) to update.
     * @param stack      - the new {@link ItemStack}.
     */
    @Override
    public void changeItemTypePacket(Object entityItem, ItemStack stack) {
        ((EntityItem) entityItem).setItemStack(CraftItemStack.asNMSCopy(stack));
    }

    /**
     * Teleport a NMS {@link Object} {@link EntityItem} to a certain location.
     *
     * @param location   - the destination of the {@link EntityItem}.
     * @param entityItem - {@link Object} to teleport.
     */
    @Override
    public void teleportItem(Location location, Object entityItem) {
        ((EntityItem) entityItem).setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Set whether or not a {@link EntityArmorStand} should have its arms on display.
     *
     * @param armorstand     - the {@link Object} that needs hand display (an {@link EntityArmorStand}).
     * @param showArms - whether or not to show arms.
     */
    @Override
    public void setShowHands(Object armorstand, boolean showArms) {
        ((EntityArmorStand) armorstand).setArms(showArms);
    }

}

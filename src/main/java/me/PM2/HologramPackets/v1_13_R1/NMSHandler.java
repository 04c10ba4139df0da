/*
 * Builds entities and packets against the 1.13 server classes (armor stands, dropped items, a
 * giant zombie, lightning, chest and skull updates) without adding any of these entities to the
 * world, so they exist for a client only once a spawn packet reaches it. Name tags are kept per
 * player and per target entity. setNameTag creates line #0 and records it in CacheManager and
 * LineCacheManager, and addLine appends further stands. removeLine and deleteNameTag destroy
 * stands for that player and prune both caches. Every line spawned here gets a PacketUpdateTask
 * carrying its vertical offset, and removeLine replaces those tasks after the remaining lines are
 * re-placed. The other methods return raw packets or entities typed as Object, which the caller
 * later passes to sendPacket.
 */
package me.PM2.HologramPackets.v1_13_R1;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.HologramPackets.EntityHitbox;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;
import me.PM2.HologramPackets.Main.cache.CacheManager;
import me.PM2.HologramPackets.Main.cache.LineCacheManager;
import me.PM2.HologramPackets.Main.cache.PacketUpdateTaskManager;
import me.PM2.HologramPackets.Main.runnable.PacketUpdateTask;
import me.PM2.HologramPackets.v1_13_R1.connection.PacketReader;

import net.minecraft.server.v1_13_R1.Block;
import net.minecraft.server.v1_13_R1.BlockPosition;
import net.minecraft.server.v1_13_R1.Blocks;
import net.minecraft.server.v1_13_R1.EntityArmorStand;
import net.minecraft.server.v1_13_R1.EntityGiantZombie;
import net.minecraft.server.v1_13_R1.EntityItem;
import net.minecraft.server.v1_13_R1.EntityLightning;
import net.minecraft.server.v1_13_R1.EntityLiving;
import net.minecraft.server.v1_13_R1.EnumItemSlot;
import net.minecraft.server.v1_13_R1.PacketPlayOutBlockAction;
import net.minecraft.server.v1_13_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_13_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_13_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_13_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_13_R1.PacketPlayOutEntityVelocity;
import net.minecraft.server.v1_13_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_13_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_13_R1.PacketPlayOutSpawnEntityWeather;
import net.minecraft.server.v1_13_R1.TileEntity;
import net.minecraft.server.v1_13_R1.TileEntitySkull;
import net.minecraft.server.v1_13_R1.Vector3f;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_13_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_13_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_13_R1.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler implements INMSHandler {

    @Override
    public void setNameTag(@Nonnull Player player,
                           @Nonnull Entity entity,
                           @Nonnull String name) {

        // first, get all color code translated text name
        String translatedName = ChatColor.translateAlternateColorCodes('&', name);

        // set name for existing armor stand
        if (CacheManager.getArmorStand(player, entity) != null) {
            // A tag that already exists for this player is renamed in place, so its cache entries
            // and update task stay as they are and no second stand is spawned.
            Util.rename(player, entity, translatedName);
            return;
        }

        // get base entity objects
        final Location location = entity.getLocation();
        // The hitbox modifier's Y lifts line #0 above the entity; for example, an entity at Y 64.0
        // with a modifier of 2.0 gets its stand at 66.0.
        final EntityHitbox hitbox = EntityHitbox.getFromEntity(entity);

        // create armor stand
        final Object object = this.getEntityArmorStand(translatedName, location, location.getY() + hitbox.getLocationModifier().getY());
        // The three-argument overload builds an invisible, full-size marker stand; only this
        // player is told about it, through the spawn packet below.
        final PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving((EntityArmorStand) object);
        final LivingEntity livingEntity = (LivingEntity) ((EntityArmorStand) object).getBukkitEntity();

        // send packet and add to handling list
        Util.sendPacket(player, packet);
        // The same stand goes into both caches: CacheManager maps the player and entity to line
        // #0, and it becomes the first element of the line list that addLine later finds non-null.
        CacheManager.addEntry(player, entity, livingEntity);
        LineCacheManager.addEntry(player, entity, livingEntity);

        // start update task
        new PacketUpdateTask(player, livingEntity, entity);

    }

    /**
     * Both lookups are keyed by player, so a tag that other players see on the same entity is left
     * alone. If the stand cache has an entry but the line cache returns null, requireNonNull
     * throws before either cache is cleared. The line list starts with the stand registered by
     * setNameTag.
     */
    @Override
    public void deleteNameTag(@Nonnull Player player,
                              @Nonnull Entity entity) {

        final LivingEntity livingEntity = CacheManager.getArmorStand(player, entity);

        // we don't have to remove a nameTag if there is none
        if (livingEntity == null) {
            // No stand is cached for this player and entity, so no packets are sent and neither
            // cache is touched.
            return;
        }

        // send packet to destroy armor stand
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity.getEntityId()));

        // loop through all lines and delete them
        Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(line -> Util.sendPacket(player,
                                                                                                          new PacketPlayOutEntityDestroy(line.getEntityId())));

        // remove entries from cache
        CacheManager.removeArmorStandFromCache(entity, player);
        // Like the name tag cache, which is keyed by entity and player, the line cache drops only
        // this player's lines on the entity.
        LineCacheManager.removeEntityFromCache(entity, player);

    }

    /**
     * Each player is handled on their own, so one player's existing tag being renamed has no
     * effect on another player getting a new stand.
     */
    @Override
    public void setNameTag(@Nonnull final Collection<? extends Player> players,
                           @Nonnull final Entity entity,
                           @Nonnull final String name) {
        players.forEach(player -> this.setNameTag(player, entity, name));
    }

    /**
     * Repeats the single-player steps inline for each player in turn.
     */
    @Override
    public void deleteNameTag(@Nonnull final Collection<? extends Player> players,
                              @Nonnull final Entity entity) {
        // Each player's own lines are dropped from the line cache once that player's stands are
        // destroyed.
        players.forEach(player -> {
            final LivingEntity livingEntity = CacheManager.getArmorStand(player, entity);
            if (livingEntity == null) {
                return;
            }
            Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity.getEntityId()));
            // If the line cache has no entry while the stand cache does, requireNonNull throws out
            // of forEach, and players later in the collection are not processed.
            Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(line -> Util.sendPacket(player,
                                                                                                              new PacketPlayOutEntityDestroy(line.getEntityId())));
            CacheManager.removeArmorStandFromCache(entity, player);
            // Both caches are pruned only after the destroy packets, because the line list is
            // still needed to find each stand's id.
            LineCacheManager.removeEntityFromCache(entity, player);
        });
    }

    /**
     * A null line list means no tag exists yet for this player and entity, so the call turns into
     * setNameTag and the text becomes line #0.
     */
    @Override
    public void addLine(@Nonnull Player player,
                        @Nonnull Entity entity,
                        @Nonnull String name) {

        // get all lines and check if there are currently none
        // if there are none, then the first line will be added, which is the actual nametag
        // so we directly call setNameTag() instead of addLine()
        final List lines = LineCacheManager.getLines(entity, player);

        if (lines == null) {
            this.setNameTag(player, entity, name);
            return;
        }

        // at this point, we are certain that:
        // -> nametag (line #0) is already set

        // so set the translated name
        // and start calculating the y pos of the new armorstand in a bit
        final String translatedName = ChatColor.translateAlternateColorCodes('&', name);
        // A non-null list is expected to hold at least line #0; an empty list would make
        // lastLineCount - 1 equal -1 and throw on the get call.
        final int lastLineCount = lines.size();

        // get bottom line
        final Location lastLockLocation = ((LivingEntity) lines.get(lastLineCount - 1)).getLocation();
        // The offset grows with each line: with line #0 plus one more line, lastLineCount is 2 and
        // the new stand's offset is 2 * GAP_BETWEEN_LINES.
        final double linesOffset = lastLineCount * Util.GAP_BETWEEN_LINES;

        // get entity to show
        final Object object = this.getEntityArmorStand(translatedName, lastLockLocation, lastLockLocation.getY());
        // The new stand is spawned at the bottom line's current Y; moving it to its own row is
        // left to the update task, which gets linesOffset.
        final PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving((EntityArmorStand) object);
        final LivingEntity livingEntity = (LivingEntity) ((EntityArmorStand) object).getBukkitEntity();

        Util.sendPacket(player, packet);

        // Appending after lastLineCount existing entries puts the new stand at index
        // lastLineCount, which matches the offset just computed.
        LineCacheManager.addEntry(player, entity, livingEntity);

        // start update task
        new PacketUpdateTask(player, livingEntity, entity, linesOffset);

    }

    @Override
    public void addLine(@Nonnull final Collection<? extends Player> players,
                        @Nonnull final Entity entity,
                        @Nonnull final String name) {
        players.forEach(player -> this.addLine(player, entity, name));
    }

    /**
     * Indexes count down from line #0. An index past the end of the list makes get throw before
     * any packet is sent. The lines that remain are all placed at the name tag's base Y and then
     * get fresh offsets that count from 0 with no gaps.
     */
    @Override
    public void removeLine(@Nonnull final Player player,
                           @Nonnull final Entity entity,
                           final int index) {

        /* Index explanation & structure
         * We start counting from the top (towards the sky),
         * obviously ignoring the Entity hitbox.
         * Every Entity is stored in a list
         * index 0 is the first line which is actually the nametag.
         * index 1+ represent any other line.
         */

        if (index == 0) {
            // Only logs and returns; nothing is destroyed and neither cache changes.
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }

        // counter for the position of each remaining line
        final AtomicInteger currentIndex = new AtomicInteger();

        // delete specified index first
        final LivingEntity livingEntity = Objects.requireNonNull(LineCacheManager.getLines(entity, player)).get(index);
        // Only this player's client is told to drop the stand.
        Util.sendPacket(player, new PacketPlayOutEntityDestroy(livingEntity.getEntityId()));
        // The loop below reads the line list again after this call, so it walks whatever lines
        // remain for this player and entity.
        LineCacheManager.removeLine(player, entity, index);

        // now set all remaining lines to the base y position
        final double linePosY = entity.getLocation().getY() + EntityHitbox.getFromEntity(entity).getLocationModifier().getY();

        // loop through every line (automatically cached based on the player/entity)
        LineCacheManager.getLines(entity, player).forEach(line -> {

            // in here we cancel any previous update tasks for the line
            // because they use old y positions
            final PacketUpdateTask previousTask = PacketUpdateTaskManager.getFromEntityLiving(line);
            // The old task is looked up before its entry is removed, so the lookup still finds it;
            // it is then cleared so that it and the new task do not both act on this line.
            PacketUpdateTaskManager.removeEntry(line);
            previousTask.clear();

            // teleport to new location
            final Location lineLocation = line.getLocation();
            // The server-side handle gets the base Y first, so the teleport packet built from it
            // carries linePosY rather than the line's old height.
            final EntityLiving ent = (EntityLiving) ((CraftEntity) line).getHandle();
            ent.setLocation(lineLocation.getX(), linePosY, lineLocation.getZ(), lineLocation.getYaw(), lineLocation.getPitch());

            // actually teleport the entity to given location
            try {
                // If the reflective lookup or construction fails, the stack trace is printed, no
                // teleport is sent for that line, and the new task is still started below.
                Constructor<PacketPlayOutEntityTeleport> constructor = PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.server.v1_13_R1.Entity.class);
                PacketPlayOutEntityTeleport teleportPacket = constructor.newInstance(ent);
                Util.sendPacket(player, teleportPacket);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // start new update task (due to previous task clearance)
            new PacketUpdateTask(player, line, entity, currentIndex.get() * Util.GAP_BETWEEN_LINES);

            // The lambda cannot reassign a captured local, so the counter is held in an
            // AtomicInteger. For example, removing index 1 from lines [0, 1, 2] leaves two lines
            // that get offsets 0 and 1 * GAP_BETWEEN_LINES.
            currentIndex.set(currentIndex.get() + 1);

        });
    }

    @Override
    public void removeLine(@Nonnull final Collection<? extends Player> players,
                           @Nonnull final Entity entity,
                           final int index) {
        // Each player's line list is changed on its own, so the same index can point to a
        // different line for different players.
        players.forEach(player -> this.removeLine(player, entity, index));
    }

    @Override
    public void startPipelineMonitoring(@Nonnull Player player) {
        // Delegates to PacketReader, which is keyed by player.
        PacketReader.startPipelineMonitoring(player);
    }

    @Override
    public void abortPipelineMonitoring(@Nonnull Player player) {
        PacketReader.abortPipelineMonitoring(player);
    }

    @Override
    public void sendPacket(@Nonnull final Player player,
                           @Nonnull final Object o) {
        // Takes Object so that callers outside this package never touch the version-specific
        // packet classes.
        Util.sendPacket(player, o);
    }

    @Override
    @Nonnull
    public Object getDestroyPacket(@Nonnull LivingEntity livingEntity) {
        // The handle cast requires a CraftBukkit entity; any other LivingEntity implementation
        // fails with ClassCastException.
        final EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        return new PacketPlayOutEntityDestroy(entityLiving.getId());
    }

    @Override
    @Nonnull
    public Object getSpawnPacket(@Nonnull LivingEntity livingEntity) {
        final EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        // The packet is built from the entity's current server-side state, so any renaming or
        // posing should happen before this call.
        return new PacketPlayOutSpawnEntityLiving(entityLiving);
    }

    @Override
    @Nonnull
    public Object getTeleportPacket(@Nonnull LivingEntity livingEntity) {
        final EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        return new PacketPlayOutEntityTeleport(entityLiving);
    }

    @Override
    @Nonnull
    public Object getTeleportPacket(@Nonnull final Object obj) {
        // The Object must be a server Entity, such as the stands and giants built here; the packet
        // takes the entity's position when it is created.
        return new PacketPlayOutEntityTeleport((net.minecraft.server.v1_13_R1.Entity) obj);
    }

    @Override
    @Nonnull
    public Object getEntityArmorStand(@Nonnull String name,
                                      @Nonnull Location loc,
                                      double y,
                                      boolean invisible) {
        // Always builds a full-size stand; only the five-argument overload can make it small.
        return getEntityArmorStand(name, loc, y, invisible, false);
    }

    @Override
    @Nonnull
    public Object getEntityArmorStand(@Nonnull String name,
                                      @Nonnull Location loc,
                                      double y,
                                      boolean invisible,
                                      boolean isSmall) {
        // The stand is built against the location's world, but y comes from the parameter rather
        // than from loc, so callers can place lines at a height of their own.
        final EntityArmorStand entityStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), y, loc.getZ());

        entityStand.setLocation(loc.getX(), y, loc.getZ(), loc.getYaw(), loc.getPitch());
        entityStand.setInvisible(invisible);

        // When the name has no text, the stand keeps its default hidden, unset custom name.
        if (!name.equalsIgnoreCase("")) {
            entityStand.setCustomNameVisible(true);
            try {
                // If the conversion throws, the custom name stays unset even though the
                // name-visible flag was already turned on above.
                entityStand.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (final Exception ex) {
                // Ignore this exception.
            }
        }

        entityStand.setNoGravity(true);
        // Every stand built here is a marker with no gravity, shows its arms and has no base
        // plate; only visibility and size come from the arguments.
        entityStand.setMarker(true);
        entityStand.setArms(true);
        entityStand.setBasePlate(false);
        entityStand.setSmall(isSmall);

        return entityStand;
    }

    @Override
    @Nonnull
    public Object getEntityArmorStand(@Nonnull String name,
                                      @Nonnull Location loc,
                                      double y) {
        // Three-argument form used for name tag lines: invisible and full size.
        return getEntityArmorStand(name, loc, y, true);
    }

    @Override
    public void setInvisible(@Nonnull final Object obj,
                             final boolean invisible) {
        ((EntityArmorStand) obj).setInvisible(invisible);
    }

    @Override
    @Nonnull
    public Object getEntityArmorStand(@Nonnull final String name,
                                      @Nonnull final Location loc,
                                      final boolean visible) {
        // Unlike the other overloads, this one takes Y from loc. One flag drives two settings:
        // visible makes the stand both shown and small, and not visible makes it hidden and full
        // size.
        final EntityArmorStand entityStand = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());

        entityStand.setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        entityStand.setInvisible(!visible);
        entityStand.setSmall(visible);

        if (!name.equalsIgnoreCase("")) {
            entityStand.setCustomNameVisible(true);
            try {
                entityStand.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (final Exception ex) {
                // Ignore this exception.
            }
        }

        entityStand.setNoGravity(true);
        entityStand.setMarker(true);
        entityStand.setArms(true);
        entityStand.setBasePlate(false);

        return entityStand;
    }

    @Override
    public LivingEntity getLivingEntity(@Nonnull final Object obj) {
        // The Bukkit view is cast to LivingEntity, so passing an item entity fails with
        // ClassCastException.
        return (LivingEntity) ((net.minecraft.server.v1_13_R1.Entity) obj).getBukkitEntity();
    }

    @Override
    @Nonnull
    public Object getPacketEntityEquipmentHand(@Nonnull final Object obj,
                                               @Nonnull final ItemStack itemStack) {
        // Takes any server Entity, while the head, chest, legs and feet variants below require an
        // EntityArmorStand.
        return new PacketPlayOutEntityEquipment(((net.minecraft.server.v1_13_R1.Entity) obj).getId(), EnumItemSlot.MAINHAND, CraftItemStack.asNMSCopy(itemStack));
    }

    /**
     * The pose changes only the server-side object; a client sees it after a metadata packet from
     * getPacketEntityMetadata is sent.
     */
    @Override
    public void setRightArmPose(@Nonnull final Object obj,
                                final float rx,
                                final float ry,
                                final float rz) {
        ((EntityArmorStand) obj).setRightArmPose(new Vector3f(rx, ry, rz));
    }

    @Override
    public void setLeftArmPose(@Nonnull final Object obj,
                               final float rx,
                               final float ry,
                               final float rz) {
        ((EntityArmorStand) obj).setLeftArmPose(new Vector3f(rx, ry, rz));
    }

    @Override
    public void setRightLegPose(@Nonnull final Object obj,
                                final float rx,
                                final float ry,
                                final float rz) {
        ((EntityArmorStand) obj).setRightLegPose(new Vector3f(rx, ry, rz));
    }

    @Override
    public void setLeftLegPose(@Nonnull final Object obj,
                               final float rx,
                               final float ry,
                               final float rz) {
        ((EntityArmorStand) obj).setLeftLegPose(new Vector3f(rx, ry, rz));
    }

    @Override
    public void setBodyPose(@Nonnull final Object obj,
                            final float rx,
                            final float ry,
                            final float rz) {
        ((EntityArmorStand) obj).setBodyPose(new Vector3f(rx, ry, rz));
    }

    @Override
    public void setHeadPose(@Nonnull final Object obj,
                            final float rx,
                            final float ry,
                            final float rz) {
        ((EntityArmorStand) obj).setHeadPose(new Vector3f(rx, ry, rz));
    }

    @Override
    @Nonnull
    public Object getPacketEntityMetadata(@Nonnull final Object obj) {
        final net.minecraft.server.v1_13_R1.Entity entity = (net.minecraft.server.v1_13_R1.Entity) obj;

        // Built from the entity's data watcher, so pose, name and visibility changes made earlier
        // are included in what the packet carries.
        return new PacketPlayOutEntityMetadata(entity.getId(), entity.getDataWatcher(), false);
    }

    @Override
    public void setCustomName(@Nonnull final Object obj,
                              @Nonnull final String name) {
        ((EntityArmorStand) obj).setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(name)));
    }

    @Override
    @Nonnull
    public Object getLightningPacket(@Nonnull final Location loc) {
        // Only a weather spawn packet is returned; the bolt is never added to the world. Its
        // silence is read from MonthlyCrate on every call.
        final EntityLightning entityLightning = new EntityLightning(((CraftWorld) loc.getWorld()).getHandle(),
                                                                    loc.getX(),
                                                                    loc.getY(),
                                                                    loc.getZ(),
                                                                    false,
                                                                    MonthlyCrate.isLightningSilent());
        return new PacketPlayOutSpawnEntityWeather(entityLightning);
    }

    @Override
    @Nonnull
    public Object getPacketEntityEquipmentHead(@Nonnull final Object obj,
                                               @Nonnull final ItemStack itemStack) {
        // The item is copied with asNMSCopy, so later changes to the Bukkit ItemStack do not alter
        // the packet.
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) obj).getId(), EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    @Nonnull
    public Object getPacketEntityEquipmentBody(@Nonnull final Object obj,
                                               @Nonnull final ItemStack itemStack) {
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) obj).getId(), EnumItemSlot.CHEST, CraftItemStack.asNMSCopy(itemStack));
    }

    @Override
    @Nonnull
    public Object getPacketEntityEquipmentLegs(final Object obj,
                                               final ItemStack i) {
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) obj).getId(), EnumItemSlot.LEGS, CraftItemStack.asNMSCopy(i));
    }

    @Override
    @Nonnull
    public Object getPacketEntityEquipmentBoots(final Object obj,
                                                final ItemStack i) {
        return new PacketPlayOutEntityEquipment(((EntityArmorStand) obj).getId(), EnumItemSlot.FEET, CraftItemStack.asNMSCopy(i));
    }

    @Override
    @Nonnull
    public Object getEntityGiant(@Nonnull final Location location) {
        // The giant is hidden, invulnerable, silent, without AI and without gravity; like the
        // other entities here, it is not added to the world.
        final EntityGiantZombie giantZombie = new EntityGiantZombie(((CraftWorld) location.getWorld()).getHandle());
        giantZombie.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        giantZombie.setInvisible(true);
        giantZombie.setInvulnerable(true);
        giantZombie.setNoAI(true);
        giantZombie.setNoGravity(true);
        giantZombie.setSilent(true);
        return giantZombie;
    }

    @Override
    public String getGiantUniqueID(final Object obj) {
        // The Object must be the EntityGiantZombie returned by getEntityGiant.
        return ((EntityGiantZombie) obj).getUniqueID().toString();
    }

    @Override
    public void setCustomNameVisible(@Nonnull final Object obj,
                                     final boolean visible) {
        ((EntityArmorStand) obj).setCustomNameVisible(visible);
    }

    @Override
    @Nonnull
    public Object getOpenEnderChestPacket(final Location location) {
        // Defaults to the open state.
        return getOpenEnderChestPacket(location, true);
    }

    @Override
    @Nonnull
    public Object getOpenEnderChestPacket(@Nonnull final Location location,
                                          final boolean isOpen) {
        final Block block = Block.asBlock(Blocks.ENDER_CHEST.getItem());
        // The same block action code 1 is used for both states; only the last argument changes,
        // with 1 for open and 0 for closed.
        return new PacketPlayOutBlockAction(new BlockPosition(location.getX(), location.getY(), location.getZ()),
                                            block,
                                            1,
                                            isOpen ? 1 : 0);
    }

    @Override
    @Nonnull
    public Object getOpenChestPacket(@Nonnull final Location location) {
        return getOpenChestPacket(location, true);
    }

    @Override
    @Nonnull
    public Object getOpenChestPacket(@Nonnull final Location location,
                                     final boolean isOpen) {
        // Same layout as the ender chest packet, but for a regular chest.
        final Block block = Block.asBlock(Blocks.CHEST.getItem());
        return new PacketPlayOutBlockAction(new BlockPosition(location.getX(), location.getY(), location.getZ()),
                                            block,
                                            1,
                                            isOpen ? 1 : 0);
    }

    @Override
    public void teleport(@Nonnull final Location location,
                         @Nonnull final Object obj) {
        ((EntityArmorStand) obj).setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Keyed by Location.toString(), so the world name, coordinates, yaw and pitch must all match
     * for an entry to be reused; entries are never removed here.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    @Override
    // the TileEntity at the location is cast to TileEntitySkull
    // so its update packet can be sent to the player
    public void sendPlayerHeadTexturePacket(@Nonnull final Player player,
                                            @Nonnull final Location location) {

        // The first request for a location looks up the block on the next server tick through the
        // scheduler; later requests reuse the cached tile entity right away on the calling thread.
        final CraftWorld world = (CraftWorld) location.getWorld();

        // reuse the cached tile entity if there is one
        if (tileEntityStorage.containsKey(location.toString())) {
            TileEntitySkull tileSkull = (TileEntitySkull) tileEntityStorage.get(location.toString());
            // The block is sent to this player again, then the skull's update packet.
            player.sendBlockChange(location, location.getBlock().getBlockData());
            sendPacket(player, tileSkull.getUpdatePacket());
        } else {
            final BukkitRunnable runnable = new BukkitRunnable() {
                @Override
                public void run() {
                    final TileEntity tileEntity = world.getHandle().getTileEntity(new BlockPosition(
                            location.getX(),
                            location.getY(),
                            location.getZ()));
                    // The tile entity is stored before the cast, so whatever was found at that
                    // position, including null, is what later calls reuse.
                    tileEntityStorage.put(location.toString(), tileEntity);

                    final TileEntitySkull tileSkull = (TileEntitySkull) tileEntity;
                    player.sendBlockChange(location, location.getBlock().getBlockData());
                    sendPacket(player, tileSkull.getUpdatePacket());
                }
            };
            // Scheduled through the MonthlyCrate plugin instance, so the lookup and both sends run
            // on the main server thread.
            runnable.runTask(MonthlyCrate.getInstance());
        }

    }

    @Override
    @Nonnull
    public Object getEntityItem(@Nonnull final Location loc,
                                @Nonnull final ItemStack itemStack,
                                final boolean noGravity,
                                final boolean nameVisible) {
        final EntityItem itemEntity = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
        // Yaw and pitch are set to zero; the item's facing is not taken from loc.
        itemEntity.setLocation(loc.getX(), loc.getY(), loc.getZ(), 0, 0);
        itemEntity.setItemStack(CraftItemStack.asNMSCopy(itemStack));

        if (nameVisible) {
            itemEntity.setCustomNameVisible(true);
            // The name comes from the item's display name, so an item whose meta has no display
            // name gets no readable name here.
            itemEntity.setCustomName(CraftChatMessage.fromStringOrNull(Common.colorize(itemStack.getItemMeta().getDisplayName())));
        }

        // When noGravity is false, the entity keeps its default gravity.
        if (noGravity) {
            itemEntity.setNoGravity(true);
        }

        return itemEntity;
    }

    @Override
    @Nonnull
    public Object getItemSpawnPacket(@Nonnull final Object obj) {
        // The item must be the EntityItem built by getEntityItem; the two numeric arguments are
        // passed through unchanged.
        return new PacketPlayOutSpawnEntity((EntityItem) obj, 2, 100);
    }

    @Override
    @Nonnull
    public Object getItemDestroyPacket(@Nonnull final Object obj) {
        return new PacketPlayOutEntityDestroy(((EntityItem) obj).getId());
    }

    @Override
    @Nonnull
    public Object getItemVelocityPacket(final Object obj) {
        // Each call gives a new random push: sideways X and Z in [-0.12, 0.12) and upward Y in
        // [0.17, 0.37), because the upper bound of nextDouble is exclusive.
        return new PacketPlayOutEntityVelocity(((EntityItem) obj).getId(),
                                               ThreadLocalRandom.current().nextDouble(-0.12, 0.12),
                                               ThreadLocalRandom.current().nextDouble(0.17, 0.37),
                                               ThreadLocalRandom.current().nextDouble(-0.12, 0.12));
    }

    @Override
    @Nonnull
    public Object getItemMetaDataPacket(@Nonnull final Object obj) {
        final EntityItem e = (EntityItem) obj;
        // Unlike getPacketEntityMetadata, this passes true as the final flag.
        return new PacketPlayOutEntityMetadata(e.getId(), e.getDataWatcher(), true);
    }

    @Override
    public void changeItemTypePacket(@Nonnull final Object obj,
                                     @Nonnull final ItemStack stack) {
        ((EntityItem) obj).setItemStack(CraftItemStack.asNMSCopy(stack));
    }

    @Override
    public void teleportItem(@Nonnull final Location loc,
                             @Nonnull final Object obj) {
        ((EntityItem) obj).setLocation(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    @Override
    public void setShowHands(@Nonnull final Object obj,
                             final boolean showHands) {
        ((EntityArmorStand) obj).setArms(showHands);
    }
}

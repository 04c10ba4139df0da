package me.PM2.HologramPackets.v1_20_R1;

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
import me.PM2.HologramPackets.v1_20_R1.connection.PacketReader;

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
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftArmorStand;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler<T> implements INMSHandler {

    /**
     * Head tile entities looked up by sendPlayerHeadTexturePacket, keyed by Location.toString().
     * That string holds the world, the exact doubles and the rotation, so two locations in the
     * same block with different fractions or yaw are stored under separate keys.
     */
    HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

    @Override
    public void setNameTag(Player player, Entity entity, String name) {
        // Colour codes are translated before the cache check, so both the rename path and a fresh
        // spawn receive the translated text.
        name = ChatColor.translateAlternateColorCodes('&', name);
        // If this player already sees a tag on the entity, only Util.rename runs and no second
        // stand is spawned.
        if (CacheManager.getArmorStand(player, entity) != null) {
            Util.rename(player, entity, name);
            return;
        }
        Location location = entity.getLocation();
        EntityHitbox entityHitbox = EntityHitbox.getFromEntity(entity);
        double y = location.getY() + entityHitbox.getLocationModifier().getY();
        // This uses the three-argument overload, so the stand is built with isInvisible true and
        // showArms false.
        EntityArmorStand entityArmorStand = (EntityArmorStand) getEntityArmorStand(name, location, y);

        PacketPlayOutSpawnEntityLiving packetSpawn = new PacketPlayOutSpawnEntityLiving(entityArmorStand);
        LivingEntity armorStand = (LivingEntity) entityArmorStand.getBukkitEntity();

        // The stand is only constructed here, never added to the world, so the spawn packet makes
        // it exist for this one client alone.
        Util.sendPacket(player, packetSpawn);
        // The stand goes into both caches. CacheManager's entry drives the early return above and
        // deleteNameTag, and LineCacheManager's list makes this stand index 0, which addLine and
        // removeLine count from.
        CacheManager.addEntry(player, entity, armorStand);
        LineCacheManager.addEntry(player, entity, armorStand);

        PacketUpdateTask task = new PacketUpdateTask(player, armorStand, entity);
    }

    @Override
    public void deleteNameTag(Player player, Entity entity) {
        // With no cached stand for this player, there is nothing on their client to destroy, so no
        // packet is sent.
        LivingEntity armorStand = CacheManager.getArmorStand(player, entity);
        if (armorStand == null) return;

        // The first stand is destroyed here. Because setNameTag also put it in the line list, its
        // id appears again in the loop below along with every added line.
        PacketPlayOutEntityDestroy packetDespawn = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        Util.sendPacket(player, packetDespawn);
        // requireNonNull throws NullPointerException if CacheManager holds a stand but
        // LineCacheManager has no list. The two are filled together by setNameTag, and that
        // pairing is what this relies on.
        Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(line -> {
            PacketPlayOutEntityDestroy nameTagDespawn = new PacketPlayOutEntityDestroy(line.getEntityId());
            Util.sendPacket(player, nameTagDespawn);
        });

        // The caches are cleared only after all destroy packets are sent, because the entity ids
        // are read from the cached stands.
        CacheManager.removeArmorStandFromCache(entity, player);
        // Lines are removed per player. Deleting one player's tag drops only that player's lines
        // on the entity; other viewers keep theirs.
        LineCacheManager.removeEntityFromCache(entity, player);
    }

    @Override
    public void setNameTag(Collection<? extends Player> players, Entity entity, String name) {
        // Each player gets an independent call, so every viewer receives a separately constructed
        // stand with its own entity id.
        players.forEach(player -> setNameTag(player, entity, name));
    }

    @Override
    public void deleteNameTag(Collection<? extends Player> players, Entity entity) {
        players.forEach(player -> deleteNameTag(player, entity));
    }

    @Override
    public void addLine(Player player, Entity entity, String name) {
        List<LivingEntity> lines = LineCacheManager.getLines(entity, player);
        // With no line list for this player and entity, the text becomes the first line through
        // setNameTag instead of an appended one.
        if (lines == null) {
            setNameTag(player, entity, name);
            return;
        }
        name = ChatColor.translateAlternateColorCodes('&', name);
        // The current count is the new line's index. For example, two existing lines give index 2
        // and an offset of 2 * GAP_BETWEEN_LINES.
        int number = lines.size();
        Location location = lines.get(number - 1).getLocation();
        double offset = number * Util.GAP_BETWEEN_LINES;
        // The stand spawns at the last line's current position. The offset is not added to this y
        // but handed to the update task below.
        EntityArmorStand entityArmorStand = (EntityArmorStand) getEntityArmorStand(name, location, location.getY());
        PacketPlayOutSpawnEntityLiving packetSpawn = new PacketPlayOutSpawnEntityLiving(entityArmorStand);
        LivingEntity armorStand = (LivingEntity) entityArmorStand.getBukkitEntity();

        Util.sendPacket(player, packetSpawn);
        // Added lines go only into LineCacheManager, not CacheManager, so deleteNameTag reaches
        // them through the line list.
        LineCacheManager.addEntry(player, entity, armorStand);
        PacketUpdateTask task = new PacketUpdateTask(player, armorStand, entity, offset);
    }

    @Override
    public void addLine(Collection<? extends Player> players, Entity entity, String name) {
        players.forEach(player -> addLine(player, entity, name));
    }

    @Override
    public void removeLine(Player player, Entity entity, int line) {
        // Index 0 is refused and logged. Removing the base line is left to deleteNameTag, which
        // clears both caches.
        if (line == 0) {
            NameTagAPI.getInstance().logSevere("Line #0 can't be deleted! Use method by.thmihnea.nms.v1_16_R2.NMSHandler#deleteNameTag to fully get rid of the NameTag!");
            return;
        }
        // requireNonNull throws when this player has no lines for the entity, and lines.get throws
        // IndexOutOfBoundsException for a negative index or one at or past the size.
        List<LivingEntity> lines = Objects.requireNonNull(LineCacheManager.getLines(entity, player));
        LivingEntity toDelete = lines.get(line);

        // toDelete was captured before LineCacheManager.removeLine, so the destroy packet uses the
        // right id even though the list shifts afterwards.
        PacketPlayOutEntityDestroy nameTagDespawn = new PacketPlayOutEntityDestroy(toDelete.getEntityId());
        Util.sendPacket(player, nameTagDespawn);
        LineCacheManager.removeLine(player, entity, line);
        // The base height is recomputed from the entity's current position plus the hitbox
        // modifier, the same rule setNameTag uses.
        double y = entity.getLocation().getY() + EntityHitbox.getFromEntity(entity).getLocationModifier().getY();
        // An AtomicInteger is used because the lambda below cannot reassign a local int. It hands
        // out the new indices in list order.
        AtomicInteger current = new AtomicInteger(0);
        LineCacheManager.getLines(entity, player).forEach(restLine -> {
            // The old task is taken from PacketUpdateTaskManager, unregistered and cleared before
            // a new one is built. Each line stand must have a registered task, or task.clear()
            // throws NullPointerException.
            PacketUpdateTask task = PacketUpdateTaskManager.getFromEntityLiving(restLine);
            PacketUpdateTaskManager.removeEntry(restLine);
            task.clear();

            Location location = restLine.getLocation();
            EntityLiving entityLiving = (EntityLiving) ((CraftEntity) restLine).getHandle();
            // b is called on the handle with the line's x, z, yaw and pitch and the base y. The
            // teleport packet is built from the handle after this call.
            entityLiving.b(location.getX(), y, location.getZ(), location.getYaw(), location.getPitch());
            try {
                // The teleport packet is built through its Entity constructor by reflection. A
                // failure is printed and the loop goes on to the next line without sending it.
                Util.sendPacket(player, PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entityLiving));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The counter is read before it is incremented, so the first remaining line gets
            // offset 0 and each later one gets one more gap.
            task = new PacketUpdateTask(player, restLine, entity, current.get() * Util.GAP_BETWEEN_LINES);
            current.set(current.get() + 1);
        });
    }

    @Override
    public void removeLine(Collection<? extends Player> players, Entity entity, int line) {
        // Each player's list is renumbered on its own, since line lists are kept per player.
        players.forEach(player -> removeLine(player, entity, line));
    }

    @Override
    public void startPipelineMonitoring(Player player) {
        // Pipeline monitoring is handed straight to PacketReader, which owns the per-player
        // connection hook.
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
        try {
            // A wrapper that is not a CraftEntity, or a handle that is not an EntityLiving, throws
            // ClassCastException inside the try and yields null. The handle is not a
            // CraftArmorStand, so getEntityID reads the id from the field q.
            EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
            return new PacketPlayOutEntityDestroy(getEntityID(entityLiving));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getSpawnPacket(LivingEntity livingEntity) {
        // The casts sit outside the try, so a wrong wrapper type propagates. Only a failure of the
        // reflective constructor returns null.
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        try {
            return PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entityLiving);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getTeleportPacket(LivingEntity livingEntity) {
        EntityLiving entityLiving = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        try {
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(entityLiving);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getTeleportPacket(Object listEntityLiving) {
        try {
            return PacketPlayOutEntityTeleport.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance(listEntityLiving);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, double y, boolean isInvisible) {
        // This overload always passes showArms as false.
        return getEntityArmorStand(name, location, y, isInvisible, false);
    }

    /**
     * Builds an unspawned NMS armor stand. Its position is set to the location's X and Z, the
     * given y, and the location's yaw/pitch.
     */
    @Override
    public Object getEntityArmorStand(String name, Location location, double y, boolean isInvisible, boolean showArms) {
        // The constructor takes the location's x and z with the given y. The reflective call to a
        // then repeats that position and adds yaw, pitch, 0 and true. If that lookup fails, the
        // stand keeps only what the constructor set.
        EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), y, location.getZ());
        try {
            armorStand.getClass().getMethod("a", double.class, double.class, double.class, float.class, float.class, int.class, boolean.class).invoke(armorStand, location.getX(), y, location.getZ(), location.getYaw(), location.getPitch(), 0, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        armorStand.j(isInvisible);
        armorStand.a(true);
        // The naming steps run only for a non-empty name. Here n receives isInvisible, so one flag
        // drives both calls.
        if (!name.equalsIgnoreCase("")) {
            try {
                armorStand.getClass().getMethod("n", boolean.class).invoke(armorStand, isInvisible);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            armorStand.t(true);
            try {
                // The name is colourised and converted with CraftChatMessage.fromStringOrNull. Any
                // exception is swallowed without a trace, which leaves the stand unnamed and
                // unlogged.
                armorStand.getClass().getMethod("b", IChatBaseComponent.class).invoke(armorStand, CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (Exception ignored) {}
        }
        // With showArms set, t(true) is called even for an unnamed stand. Named stands already got
        // that call above.
        if (showArms) {
            armorStand.t(true);
        }
        armorStand.d(true);
        armorStand.r(true);
        armorStand.s(false);
        return armorStand;
    }

    @Override
    public Object getEntityArmorStand(String name, Location location, double y) {
        // The three-argument form always builds the stand with isInvisible true.
        return getEntityArmorStand(name, location, y, true);
    }

    @Override
    public void setInvisible(Object object, boolean invisible) {
        // Any object that is not an EntityArmorStand throws ClassCastException here, since nothing
        // catches it.
        EntityArmorStand armorStand = (EntityArmorStand) object;
        armorStand.j(invisible);
    }

    /**
     * In this variant, small true yields a visible stand with the show-arms flag a(...) set. Any
     * non-empty name is always shown.
     */
    @Override
    public Object getEntityArmorStand(String name, Location location, boolean small) {
        // Unlike the y-taking overloads, this variant places the stand at the location's own y.
        EntityArmorStand armorStand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ());
        try {
            armorStand.getClass().getMethod("a", double.class, double.class, double.class, float.class, float.class, int.class, boolean.class).invoke(armorStand, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(), 0, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Both flags come from small. For example, small true passes false to j and true to a.
        armorStand.j(!small);
        armorStand.a(small);
        if (!name.equalsIgnoreCase("")) {
            try {
                // n is always passed true here, whatever small is. Both reflective calls share one
                // silent try, so a failure in n also skips setting the name.
                armorStand.getClass().getMethod("n", boolean.class).invoke(armorStand, true);
                armorStand.getClass().getMethod("b", IChatBaseComponent.class).invoke(armorStand, CraftChatMessage.fromStringOrNull(Common.colorize(name)));
            } catch (Exception ignored) {}
        }
        // These four flag calls run for every stand, named or not.
        armorStand.d(true);
        armorStand.t(true);
        armorStand.r(true);
        armorStand.s(true);
        return armorStand;
    }

    @Override
    public LivingEntity getLivingEntity(Object object) {
        try {
            // getBukkitEntity is reached by reflection. A non-entity argument throws
            // ClassCastException inside the try, which is printed and returns null.
            return (LivingEntity) ((net.minecraft.world.entity.Entity) object).getClass().getMethod("getBukkitEntity").invoke(object);
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentHand(Object entity, ItemStack itemStack) {
        try {
            // The packet carries one slot-and-item pair built from a CraftItemStack.asNMSCopy of
            // the stack. The other equipment builders below differ only in the EnumItemSlot
            // constant passed.
            return new PacketPlayOutEntityEquipment(getEntityID(entity), Arrays.asList(new Pair<>(net.minecraft.world.entity.EnumItemSlot.a, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void setRightArmPose(Object object, float x, float y, float z) {
        EntityArmorStand armorStand = (EntityArmorStand) object;
        // The pose setters change only the server-side stand object. Since the stand is not in a
        // world, a client sees a new pose only after a packet such as getPacketEntityMetadata's is
        // sent.
        armorStand.d(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftArmPose(Object object, float x, float y, float z) {
        EntityArmorStand armorStand = (EntityArmorStand) object;
        armorStand.c(new Vector3f(x, y, z));
    }

    @Override
    public void setRightLegPose(Object object, float x, float y, float z) {
        EntityArmorStand armorStand = (EntityArmorStand) object;
        armorStand.f(new Vector3f(x, y, z));
    }

    @Override
    public void setLeftLegPose(Object object, float x, float y, float z) {
        EntityArmorStand armorStand = (EntityArmorStand) object;
        armorStand.e(new Vector3f(x, y, z));
    }

    @Override
    public void setBodyPose(Object object, float x, float y, float z) {
        EntityArmorStand armorStand = (EntityArmorStand) object;
        armorStand.b(new Vector3f(x, y, z));
    }

    @Override
    public void setHeadPose(Object object, float x, float y, float z) {
        EntityArmorStand armorStand = (EntityArmorStand) object;
        armorStand.a(new Vector3f(x, y, z));
    }

    @Override
    public Object getPacketEntityMetadata(Object object) {
        net.minecraft.world.entity.Entity entity = (net.minecraft.world.entity.Entity) object;
        try {
            // The first declared two-parameter constructor is chosen and given the entity id and
            // the result of c() on aj()'s return value. If no such constructor exists, get()
            // throws NoSuchElementException, which is caught and returns null.
            return Arrays.stream(PacketPlayOutEntityMetadata.class.getDeclaredConstructors()).filter(constructor -> constructor.getParameterCount() == 2).findFirst().get().newInstance(getEntityID(entity), entity.getClass().getMethod("aj").invoke(entity).getClass().getMethod("c").invoke(entity.getClass().getMethod("aj").invoke(entity)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void setCustomName(Object object, String str) {
        try {
            ((EntityArmorStand) object).getClass().getMethod("b", IChatBaseComponent.class).invoke((EntityArmorStand) object, CraftChatMessage.fromStringOrNull(Common.colorize(str)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Object getPacketEntityEquipmentHead(Object entity, ItemStack itemStack) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entity), Arrays.asList(new Pair<>(net.minecraft.world.entity.EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentBody(Object entity, ItemStack itemStack) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entity), Arrays.asList(new Pair<>(net.minecraft.world.entity.EnumItemSlot.e, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentLegs(Object entity, ItemStack itemStack) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entity), Arrays.asList(new Pair<>(net.minecraft.world.entity.EnumItemSlot.d, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getPacketEntityEquipmentBoots(Object entity, ItemStack itemStack) {
        try {
            return new PacketPlayOutEntityEquipment(getEntityID(entity), Arrays.asList(new Pair<>(net.minecraft.world.entity.EnumItemSlot.c, CraftItemStack.asNMSCopy(itemStack))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getLightningPacket(Location location) {
        try {
            // The entity type is looked up through the key of the Bukkit constant LIGHTNING.
            // valueOf throws IllegalArgumentException if that constant is missing, and this is
            // caught below. The isSilent field is then set from MonthlyCrate.lightningSilent.
            EntityLightning entity = new EntityLightning((EntityTypes) EntityTypes.a(EntityType.valueOf("LIGHTNING").getKey().getKey()).get(), ((CraftWorld) location.getWorld()).getHandle());
            Field field = EntityLightning.class.getDeclaredField("isSilent");
            if (field != null) {
                field.setAccessible(true);
                field.set(entity, MonthlyCrate.lightningSilent);
            }
            // The coordinates are cast to int, which truncates toward zero. So x = -3.7 becomes -3
            // while 3.7 becomes 3, unlike the floor used by getBlockX. The velocity is a zero
            // vector, and the UUID comes from ct by reflection.
            return new PacketPlayOutSpawnEntity(getEntityID(entity), (UUID) entity.getClass().getMethod("ct").invoke(entity), (int) location.getX(), (int) location.getY(), (int) location.getZ(), 0, 0, EntityTypes.a(EntityType.valueOf("LIGHTNING").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getEntityGiant(Location location) {
        // The giant is built from the type keyed by EntityType.GIANT, then placed with a and given
        // fixed flags. Like the stands, it is never added to the world here.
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

    @Override
    public String getGiantUniqueID(Object object) {
        try {
            EntityGiantZombie entityGiantZombie = (EntityGiantZombie) object;
            // This returns the string form of ct()'s result. On failure it returns an empty string
            // rather than null, so callers cannot tell failure apart by null.
            return entityGiantZombie.getClass().getMethod("ct").invoke(entityGiantZombie).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void setCustomNameVisible(Object object, boolean visible) {
        try {
            // The cast is inside the try, so a wrong type is printed instead of propagating.
            EntityArmorStand armorStandNMS = (EntityArmorStand) object;
            armorStandNMS.getClass().getMethod("n", boolean.class).invoke(armorStandNMS, visible);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Object getBlockTileEntity(Material material, Location location) {
        try {
            // Any material other than CHEST, including null, takes the TileEntityEnderChest
            // branch.
            if (material == Material.CHEST) {
                // Block positions floor each double with getBlockX/Y/Z, so x = -0.5 becomes
                // block -1.
                return new TileEntityChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) Blocks.cv.getClass().getMethod("n").invoke(Blocks.cv));
            } else {
                // Both branches build the tile entity from the block state returned by invoking n
                // on the Blocks constant.
                return new TileEntityEnderChest(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) Blocks.fG.getClass().getMethod("n").invoke(Blocks.fG));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Object getEnderChestPacket(Location location) {
        try {
            IBlockData blockData = (IBlockData) Blocks.fG.getClass().getMethod("n").invoke(Blocks.fG);
            // The block change packet shows the block only to whoever receives it. The real world
            // block at that position is left unchanged.
            PacketPlayOutBlockChange packetPlayOutBlockChange = new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), blockData);
            return packetPlayOutBlockChange;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Object getChestPacket(Location location) {
        try {
            IBlockData blockData = (IBlockData) Blocks.cv.getClass().getMethod("n").invoke(Blocks.cv);
            PacketPlayOutBlockChange packetPlayOutBlockChange = new PacketPlayOutBlockChange(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), blockData);
            return packetPlayOutBlockChange;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getOpenEnderChestPacket(Location location) {
        // With no argument, the packet is built with open set to true.
        return getOpenEnderChestPacket(location, true);
    }

    @Override
    public Object getOpenEnderChestPacket(Location location, boolean open) {
        try {
            // The Block is resolved through the static Block.a(Item), using the item from k() on
            // the Blocks constant. The action code 1 is fixed, and only the second value follows
            // open as 1 or 0.
            Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.fG.getClass().getMethod("k").invoke(Blocks.fG));
            PacketPlayOutBlockAction packetPlayOutBlockAction = new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
            return packetPlayOutBlockAction;
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getOpenChestPacket(Location location) {
        return getOpenChestPacket(location, true);
    }

    @Override
    public Object getOpenChestPacket(Location location, boolean open) {
        try {
            // This is the same construction as the ender chest variant, but using Blocks.cv.
            Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.cv.getClass().getMethod("k").invoke(Blocks.cv));
            PacketPlayOutBlockAction packetPlayOutBlockAction = new PacketPlayOutBlockAction(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
            return packetPlayOutBlockAction;
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void teleport(Location location, Object referencedEntity) {
        // Anything that is not an EntityArmorStand is cast to EntityGiantZombie, so item entities
        // must go through teleportItem, and any other type throws ClassCastException.
        if (referencedEntity instanceof EntityArmorStand) {
            EntityArmorStand armorStand = (EntityArmorStand) referencedEntity;
            armorStand.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        } else {
            EntityGiantZombie armorStand = (EntityGiantZombie) referencedEntity;
            armorStand.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        }
    }

    @Override
    public void sendPlayerHeadTexturePacket(Player player, Location location) {
        CraftWorld cw = (CraftWorld) location.getWorld();
        // On a cache hit, the real block data is resent and then the packet from the skull's f()
        // follows, all on the calling thread. A reflective failure is rethrown as RuntimeException
        // to the caller.
        if (tileEntityStorage.containsKey(location.toString())) {
            TileEntity tileEntity = tileEntityStorage.get(location.toString());
            TileEntitySkull tileEntitySkull = (TileEntitySkull) tileEntity;
            player.sendBlockChange(location, location.getBlock().getBlockData());
            try {
                sendPacket(player, tileEntitySkull.getClass().getMethod("f").invoke(tileEntitySkull));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // On a miss, the lookup is deferred to a task that runs on the main thread at the next
            // tick. Two calls made before it runs each schedule their own lookup and both write
            // the same key.
            BukkitRunnable runnable = new BukkitRunnable() {
                @Override
                public void run() {
                    // c_ is queried at the floored block position, and its result is cached even
                    // when it is not a skull. The cast below then throws ClassCastException inside
                    // the task.
                    TileEntity tileEntity = cw.getHandle().c_(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
                    tileEntityStorage.put(location.toString(), tileEntity);
                    TileEntitySkull tileEntitySkull = (TileEntitySkull) tileEntity;
                    player.sendBlockChange(location, location.getBlock().getBlockData());
                    try {
                        sendPacket(player, tileEntitySkull.getClass().getMethod("f").invoke(tileEntitySkull));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            runnable.runTask(MonthlyCrate.getInstance());
        }
    }

    @Override
    public Object getEntityItem(Location location, ItemStack itemStack, boolean glowing, boolean visibleName) {
        // The item entity holds an asNMSCopy of the stack, so later changes to the Bukkit stack do
        // not reach it. a receives Integer.MAX_VALUE.
        EntityItem item = new EntityItem(((CraftWorld) location.getWorld()).getHandle(), location.getX(), location.getY(), location.getZ(), CraftItemStack.asNMSCopy(itemStack));
        item.a(Integer.MAX_VALUE);
        item.m(true);
        item.c(true);
        try {
            // n always receives visibleName. A custom name is set only when visibleName is true
            // and the stack's meta has a display name, otherwise the item stays unnamed.
            item.getClass().getMethod("n", boolean.class).invoke(item, visibleName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (visibleName) {
            if (itemStack.hasItemMeta() && itemStack.getItemMeta().hasDisplayName()) {
                try {
                    item.getClass().getMethod("b", IChatBaseComponent.class).invoke(item, CraftChatMessage.fromStringOrNull(Common.colorize(itemStack.getItemMeta().getDisplayName())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (glowing) {
            // e(true) is called only for glowing items, so a false flag leaves e untouched rather
            // than passing false.
            item.e(true);
        }
        return item;
    }

    @Override
    public Object getItemSpawnPacket(Object object) {
        try {
            // The cast is inside the try, so a non-item argument is printed and returns null.
            return PacketPlayOutSpawnEntity.class.getConstructor(net.minecraft.world.entity.Entity.class).newInstance((EntityItem) object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getItemDestroyPacket(Object object) {
        try {
            return new PacketPlayOutEntityDestroy(getEntityID(object));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getItemVelocityPacket(Object object) {
        try {
            // A fresh random vector is drawn on each call. X and z are uniform in [-0.12, 0.12)
            // and y in [0.17, 0.37), since nextDouble excludes its upper bound.
            return new PacketPlayOutEntityVelocity(getEntityID(object), new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12), ThreadLocalRandom.current().nextDouble(0.17, 0.37), ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object getItemMetaDataPacket(Object object) {
        EntityItem entityItem = (EntityItem) object;
        try {
            // This uses the same constructor choice as getPacketEntityMetadata. The EntityItem
            // cast happens above and outside the try, so a wrong type propagates.
            return Arrays.stream(PacketPlayOutEntityMetadata.class.getDeclaredConstructors()).filter(constructorPlayOut -> constructorPlayOut.getParameterCount() == 2).findFirst().get().newInstance(getEntityID(object), entityItem.getClass().getMethod("aj").invoke(entityItem).getClass().getMethod("c").invoke(entityItem.getClass().getMethod("aj").invoke(entityItem)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * a receives an asNMSCopy of the new stack. Clients see the new type only once a metadata
     * packet built afterwards is sent.
     */
    @Override
    public void changeItemTypePacket(Object object, ItemStack newItem) {
        ((EntityItem) object).a(CraftItemStack.asNMSCopy(newItem));
    }

    /**
     * This only moves the server-side item object, and a teleport packet must be built and sent
     * for clients to follow.
     */
    @Override
    public void teleportItem(Location location, Object object) {
        ((EntityItem) object).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * CraftArmorStand wrappers report their Bukkit id. Every other object is read through the
     * declared field q of the internal Entity class, so other Bukkit wrappers and non-entities
     * make getInt throw, which is printed and returns 0.
     */
    private int getEntityID(Object nms) {
        if (nms instanceof CraftArmorStand) {
            return ((CraftArmorStand) nms).getEntityId();
        } else {
            try {
                Field field = net.minecraft.world.entity.Entity.class.getDeclaredField("q");
                field.setAccessible(true);
                return field.getInt(nms);
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * This calls a with the given flag, the same call getEntityArmorStand makes with true when
     * building a stand.
     */
    @Override
    public void setShowHands(Object object, boolean show) {
        ((EntityArmorStand) object).a(show);
    }
}

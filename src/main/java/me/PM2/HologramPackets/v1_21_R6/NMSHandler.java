/*
 * Builds client-side packets that show fake entities and blocks to single players through the
 * server internals: name-tag armor stands stacked over a real entity, giants, dropped items,
 * lightning, chest and ender chest blocks with their lid actions, and player-head tile data. Name
 * tags start at setNameTag, which spawns one stand and records it in CacheManager and
 * LineCacheManager. addLine stacks more stands from the last cached line, and deleteNameTag
 * destroys the viewer's cached stands and clears both caches. Most other methods only return a
 * packet typed as Object, for the caller to send through sendPacket, and print the trace and
 * return null when building fails. Packet entity ids are read from each entity's Bukkit wrapper by
 * reflection, and tileEntityStorage is the one shared map, filled by sendPlayerHeadTexturePacket.
 */
package me.PM2.HologramPackets.v1_21_R6;

import com.mojang.datafixers.util.Pair;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.utils.Common;
import me.PM2.HologramPackets.EntityHitbox;
import me.PM2.HologramPackets.INMSHandler;
import me.PM2.HologramPackets.Main.NameTagAPI;
import me.PM2.HologramPackets.Main.cache.CacheManager;
import me.PM2.HologramPackets.Main.cache.LineCacheManager;
import me.PM2.HologramPackets.Main.runnable.PacketUpdateTask;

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
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.entity.EntityLightning;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.PositionMoveRotation;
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
import org.bukkit.craftbukkit.v1_21_R6.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R6.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R6.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Implements INMSHandler against the internal classes imported here, handing packets and entities
 * back as Object so callers never touch internal types.
 */
public class NMSHandler<T> implements INMSHandler {

  /*
   * ArmorStands & Holograms
   */

  private boolean debug = false;

  /**
   * Shows the first name-tag line of e to p alone. The text gets & color codes, and a visible
   * armor stand is built at the entity's x and z, raised by the hitbox's Y modifier. Its spawn
   * packet is sent, the stand is cached in both caches, and a PacketUpdateTask is created for
   * viewer, stand and entity. Example: an entity at y=64 whose modifier Y is 2.0 gets its tag at
   * y=66.
   */
  @Override
  public void setNameTag(Player p, Entity e, String name) {
    if (debug) return;

    // A second tag for the same entity and player is refused and logged, so the cache holds at
    // most one name-tag armor stand per entity and player.
    if (CacheManager.getArmorStand(p, e) != null) {
      NameTagAPI.getInstance().logInfo("Entity #" + e.getUniqueId() + " (TYPE: " + e.getType() + ") already has a " + "Name Tag, therefore a new one can't be set!");
      return;
    }

    // getEntityArmorStand passes the name through Common.colorize again before turning it into a
    // chat component.
    String nameFinal= ChatColor.translateAlternateColorCodes('&', name);

    CacheManager.getArmorStand(p, e);

    Location loc = e.getLocation();
    EntityHitbox entityHitbox = EntityHitbox.getFromEntity(e);

    // Only Y is offset; yaw and pitch are copied from the entity's location into the stand.
    EntityArmorStand as = (EntityArmorStand) this.getEntityArmorStand(nameFinal, loc, loc.getY() + entityHitbox.getLocationModifier().getY());

    final PacketPlayOutSpawnEntityLiving packetStand = new PacketPlayOutSpawnEntityLiving(as);
    Util.sendPacket(p, packetStand);

    LivingEntity asBukkit = (LivingEntity) as.getBukkitEntity();
    // The same stand goes into both caches, so the line list starts with the tag itself; addLine
    // reads the last entry of that list to place the next line.
    CacheManager.addEntry(p, e, asBukkit);
    LineCacheManager.addEntry(p, e, asBukkit);

    // No height argument is passed here, unlike addLine, which passes the count of lines already
    // shown.
    new PacketUpdateTask(p, asBukkit, e);
  }

  @Override
  public void deleteNameTag(Player p, Entity e) {
    // Whether anything is torn down depends only on the name-tag cache; with no tag, nothing is
    // sent and the line cache is left as it is.
    LivingEntity as = CacheManager.getArmorStand(p, e);
    if (as == null) return;

    Util.sendPacket(p, new PacketPlayOutEntityDestroy(as.getEntityId()));
    // requireNonNull throws NullPointerException when the name-tag cache has an entry but the line
    // cache has no list for this entity and viewer, and then neither cache is cleared, so the two
    // must be kept in step.
    Objects.requireNonNull(LineCacheManager.getLines(e, p))
    .forEach(line -> Util.sendPacket(p, new PacketPlayOutEntityDestroy(line.getEntityId())));
    // Caches are cleared only after every destroy packet is sent, while the stands' entity ids can
    // still be read from them.
    CacheManager.removeArmorStandFromCache(e, p);
    // Line cache removal is keyed by entity and player, like the armor stand cache above, so
    // only this viewer's lines are dropped.
    LineCacheManager.removeEntityFromCache(e, p);
  }

  @Override
  public void setNameTag(Collection<? extends Player> players, Entity e, String name) {
    // Players are handled one by one; a player who already has a tag is refused and logged while
    // the rest still get theirs.
    players.forEach(p -> this.setNameTag(p, e, name));
  }

  @Override
  public void deleteNameTag(Collection<? extends Player> players, Entity e) {
    players.forEach(p -> this.deleteNameTag(p, e));
  }

  /**
   * With no line list for this entity and viewer, the call becomes setNameTag, so the text becomes
   * the first line. Otherwise a new stand is built at the last cached stand's location and handed
   * to PacketUpdateTask with the line count as height.
   */
  @Override
  public void addLine(Player p, Entity e, String name) {

    List<LivingEntity> stands = LineCacheManager.getLines(e, p);
    if (stands == null) {
      this.setNameTag(p, e, name);
      return;
    }

    String nameFinal = ChatColor.translateAlternateColorCodes('&', name);

    // The count is taken before the new stand is cached, so it equals the new line's index in the
    // list. Example: tag plus one line cached gives size 2, so height is 2.0.
    double height = stands.size();

    // A non-null but empty list makes this index -1 and throws IndexOutOfBoundsException.
    Location loc = stands.get(stands.size() - 1).getLocation();

    EntityArmorStand as = (EntityArmorStand) this.getEntityArmorStand(nameFinal, loc, loc.getY());

    PacketPlayOutSpawnEntityLiving packetStand = new PacketPlayOutSpawnEntityLiving(as);

    LivingEntity asBukkit = (LivingEntity) as.getBukkitEntity();
    
    Util.sendPacket(p, packetStand);
    // The extra line goes only into the line cache, never CacheManager, so deleteNameTag reaches
    // it only through the line list.
    LineCacheManager.addEntry(p, e, asBukkit);
    new PacketUpdateTask(p, asBukkit, e, height);
  }

  @Override
  public void addLine(Collection<? extends Player> players, Entity e, String name) {
    players.forEach(p -> this.addLine(p, e, name));
  }

  @Override
  public void removeLine(Player p, Entity e, int line) {
  }

  @Override
  public void removeLine(Collection<? extends Player> players, Entity e, int line) {
    players.forEach(p -> this.removeLine(p, e, line));
  }

  @Override
  public void startPipelineMonitoring(Player player) {}

  @Override
  public void abortPipelineMonitoring(Player player) {}

  @Override
  public void sendPacket(Player p, Object nmsPacket) {
    Util.sendPacket(p, nmsPacket);
  }

  /**
   * The handle must be an EntityLiving; any other handle throws ClassCastException, which is
   * caught, printed and turned into null.
   */
  @Override
  public Object getDestroyPacket(LivingEntity entity) {
    if (debug) return null;

    try {
      EntityLiving nmsEntity = (EntityLiving)((CraftEntity) entity).getHandle();
      return new PacketPlayOutEntityDestroy(getEntityID(nmsEntity));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Builds a spawn packet from the Bukkit entity's current id, UUID and location with zero
   * velocity. GIANT entities spawn as giants, and every other type spawns as an armor stand.
   */
  @Override
  public Object getSpawnPacket(LivingEntity entity) {
    if (debug) System.out.println("4");

    UUID uuid = entity.getUniqueId();
    int entityID = entity.getEntityId();
    double x = entity.getLocation().getX();
    double y = entity.getLocation().getY();
    double z = entity.getLocation().getZ();
    float yaw = entity.getLocation().getYaw();
    float pitch = entity.getLocation().getPitch();
    // The Bukkit key path of the chosen type is passed to EntityTypes.a and its result unwrapped
    // with get(), which throws if nothing is returned for that key.
    EntityTypes<?> entityType = entity.getType() == EntityType.GIANT
    ? EntityTypes.a(EntityType.GIANT.getKey().getKey()).get()
    : EntityTypes.a(EntityType.ARMOR_STAND.getKey().getKey()).get();
    Vec3D velocity = new Vec3D(0, 0, 0);
    int data = 0;
    byte yawByte = (byte) Math.floor(yaw * 256f / 360f);
    byte pitchByte = (byte) Math.floor(pitch * 256f / 360f);

    PacketPlayOutSpawnEntity packetPlayOutSpawnEntity = new PacketPlayOutSpawnEntity(entityID, uuid, x, y, z, yaw, pitch, entityType, data, velocity, 0);

    return packetPlayOutSpawnEntity;
  }

  /**
   * The id comes from the Bukkit entity, while position and rotation are read from its internal
   * handle through PositionMoveRotation.a, paired with an empty set and false.
   */
  @Override
  public Object getTeleportPacket(LivingEntity entity) {
    if (debug) return null;

    EntityLiving nmsEntity = (EntityLiving)((CraftEntity) entity).getHandle();
    int entityID = entity.getEntityId();
    PositionMoveRotation rotation = PositionMoveRotation.a(nmsEntity);

    return new PacketPlayOutEntityTeleport(entityID, rotation, Collections.emptySet(), false);
  }

  @Override
  public Object getTeleportPacket(Object nmsEntity) {
    if (debug) return null;

    net.minecraft.world.entity.Entity nmsEntity2 = (net.minecraft.world.entity.Entity) nmsEntity;
    // getBukkitEntityId wraps any reflection failure in a RuntimeException, so this overload
    // throws instead of returning null.
    int entityID = getBukkitEntityId(nmsEntity2);
    PositionMoveRotation rotation = PositionMoveRotation.a(nmsEntity2);
    return new PacketPlayOutEntityTeleport(entityID, rotation, Collections.emptySet(), false);
  }

  @Override
  public Object getEntityArmorStand(String name, Location loc, double y, boolean visible) {
    if (debug) System.out.println("2");

    // Arms default to false here.
    return this.getEntityArmorStand(name, loc, y, visible, false);
  }

  /**
   * Builds an armor stand object for loc's world at loc's x and z and the given y. Nothing here
   * adds it to the world, so viewers see it only through packets that callers send. An empty name
   * skips every naming step.
   */
  @Override
  public Object getEntityArmorStand(String name, Location loc, double y, boolean visible, boolean arms) {
    if (debug) {};

    EntityArmorStand as = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), y, loc.getZ());
    as.a(loc.getX(), y, loc.getZ(), loc.getYaw(), loc.getPitch());
    as.l(visible);
    as.a(true);
    // equalsIgnoreCase("") matches only the empty string; any other text, even blanks, turns on
    // custom-name visibility and sets the colorized component.
    if (!name.equalsIgnoreCase("")) {
      this.setCustomNameVisible(as, true);
      as.n(true);
      as.u(true);
      final String name2 = name;
      try {
        // A failed conversion is printed and the stand is returned without a name instead of
        // failing the whole build.
        as.b(CraftChatMessage.fromStringOrNull(Common.colorize(name2)));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Named stands already reach the same u(true) call above, so arms only changes unnamed stands.
    if (arms) {
      as.u(true);
    }

    as.b(true);
    as.v(true);

    try {
      as.getClass().getMethod("b", boolean.class).invoke(as, false);

    } catch (Exception e1) {
      e1.printStackTrace();
    }

    return as;
  }

  @Override
  public Object getEntityArmorStand(String name, Location loc, double y) {
    if (debug) System.out.println("1");

    // Visible defaults to true and arms to false.
    return this.getEntityArmorStand(name, loc, y, true);
  }

  @Override
  public void setInvisible(Object disguise, boolean invisible) {
    // The cast requires an EntityArmorStand; a giant or item passed here throws
    // ClassCastException.
    if (debug) return;
    ((EntityArmorStand) disguise).k(invisible);
  }

  /**
   * Uses loc's own Y. Placement is done by a reflective six-argument a call with a trailing 0, and
   * if that method is absent the stand keeps its constructor position. visible goes negated to l
   * and unchanged to a, unlike the other builder.
   */
  @Override
  public Object getEntityArmorStand(String name, Location loc, boolean visible) {
    if (debug) return null;

    EntityArmorStand as = new EntityArmorStand(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(), loc.getY(), loc.getZ());
    try {
      as.getClass().getMethod("a", double.class, double.class, double.class, float.class, float.class, int.class).invoke(as, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(),
      loc.getPitch(), 0);
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    as.l(!visible);
    as.a(visible);
    if (!name.equalsIgnoreCase("")) {
      this.setCustomNameVisible(as, true);
      final String name2 = name;
      try {
        as.b(CraftChatMessage.fromStringOrNull(Common.colorize(name2)));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    as.g(true);
    as.u(true);
    as.v(true);
    return as;
  }

  @Override
  public LivingEntity getLivingEntity(Object nmsEntity) {
    if (debug) System.out.println("4.1");

    try {
      // Goes through reflection on the runtime class; a wrapper that is not a LivingEntity throws
      // ClassCastException, which is caught and turned into null.
      return (LivingEntity) ((net.minecraft.world.entity.Entity) nmsEntity).getClass().getMethod("getBukkitEntity").invoke(nmsEntity);
    } catch (Exception e) {
      e.printStackTrace();
      e.printStackTrace();
    }

    return null;
  }

  @Override
  public Object getPacketEntityEquipmentHand(Object entity, ItemStack itemStack) {
    if (debug) return null;

    try {
      // asNMSCopy copies the stack, so later edits to itemStack do not change the packet.
      return new PacketPlayOutEntityEquipment(getEntityID(entity),
      Arrays.asList(new Pair<>(EnumItemSlot.a, CraftItemStack.asNMSCopy(itemStack))));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Each pose setter passes x, y and z unchanged into a Vector3f and needs an EntityArmorStand, or
   * the cast throws ClassCastException.
   */
  @Override
  public void setRightArmPose(Object entity, float x, float y, float z) {
    if (debug) return;
    ((EntityArmorStand) entity).d(new Vector3f(x, y, z));
  }

  @Override
  public void setLeftArmPose(Object entity, float x, float y, float z) {
    if (debug) return;
    ((EntityArmorStand) entity).c(new Vector3f(x, y, z));
  }

  @Override
  public void setRightLegPose(Object entity, float x, float y, float z) {
    if (debug) return;
    ((EntityArmorStand) entity).f(new Vector3f(x, y, z));
  }

  @Override
  public void setLeftLegPose(Object entity, float x, float y, float z) {
    if (debug) return;
    ((EntityArmorStand) entity).e(new Vector3f(x, y, z));
  }

  @Override
  public void setBodyPose(Object entity, float x, float y, float z) {
    if (debug) return;
    ((EntityArmorStand) entity).b(new Vector3f(x, y, z));
  }

  @Override
  public void setHeadPose(Object entity, float x, float y, float z) {
    if (debug) return;
    ((EntityArmorStand) entity).a(new Vector3f(x, y, z));
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getPacketEntityMetadata(Object nmsEntity) {
    if (debug) System.out.println("5");

    net.minecraft.world.entity.Entity nmsEntity2 = (net.minecraft.world.entity.Entity) nmsEntity;
    
    Object values = null;

    try {
      // Method.toString includes modifiers, return type and declaring class, so a candidate must
      // match one of the two texts except for letter case. When neither matches,
      // IllegalStateException is thrown and caught.
      Method packToMethod = Arrays.stream(DataWatcher.class.getDeclaredMethods())
          .filter(m -> m.getParameterCount() == 0)
          .filter(
                  m -> m.toString().equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()") ||
                  m.toString().equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.getNonDefaultValues()"))
          .findFirst().orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher."));
      values = packToMethod.invoke(nmsEntity2.getClass().getMethod("aC").invoke(nmsEntity2));

  } catch (Exception e) {
    e.printStackTrace();
}

try {
  // If the lookup failed, values is still null and is passed as is; a throwing constructor makes
  // the method return null.
  return new PacketPlayOutEntityMetadata(getEntityID(nmsEntity2), (List) values);
} catch (Exception e) {
  e.printStackTrace();
}
return null;
}

@Override
public void setCustomName(Object entity, String name) {
  if (debug) return;
  final String name2 = name;
  try {
    EntityArmorStand as2 = (EntityArmorStand) entity;
    Method method = as2.getClass().getMethod("b", IChatBaseComponent.class);
    method.invoke(as2, CraftChatMessage.fromStringOrNull(Common.colorize(name2)));
  } catch (Exception e1) {
    e1.printStackTrace();
  }
}

@Override
public Object getPacketEntityEquipmentHead(Object entity, ItemStack itemStack) {
  if (debug) return null;

  try {
    return new PacketPlayOutEntityEquipment(getEntityID(entity),
    Arrays.asList(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack))));
  } catch (Exception e) {
    e.printStackTrace();
  }
  return null;
}

@Override
public Object getPacketEntityEquipmentBody(Object entity, ItemStack itemStack) {
  if (debug) return null;

  try {
    return new PacketPlayOutEntityEquipment(getEntityID(entity),
    Arrays.asList(new Pair<>(EnumItemSlot.e, CraftItemStack.asNMSCopy(itemStack))));
  } catch (Exception e) {
    e.printStackTrace();
  }
  return null;
}

@Override
public Object getPacketEntityEquipmentLegs(Object entity, ItemStack itemStack) {
  if (debug) return null;

  try {
    return new PacketPlayOutEntityEquipment(getEntityID(entity),
    Arrays.asList(new Pair<>(EnumItemSlot.d, CraftItemStack.asNMSCopy(itemStack))));
  } catch (Exception e) {
    e.printStackTrace();
  }
  return null;
}

@Override
public Object getPacketEntityEquipmentBoots(Object entity, ItemStack itemStack) {
  if (debug) return null;

  try {
    return new PacketPlayOutEntityEquipment(getEntityID(entity),
    Arrays.asList(new Pair<>(EnumItemSlot.c, CraftItemStack.asNMSCopy(itemStack))));
  } catch (Exception e) {
    e.printStackTrace();
  }
  return null;
}

@Override
public Object getLightningPacket(Location loc) {

  try {
    EntityLightning lightning = new EntityLightning((EntityTypes) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(),
    ((CraftWorld) loc.getWorld()).getHandle());
    // Only on versions up to MC1_20_R3 is a silence flag written before the packet is built; every
    // other version goes straight to the final return.
    if (MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {

      try {
        try {
          // When a declared field named isSilent exists, the public field f is set to 1 when
          // MonthlyCrate reports silent lightning and 2 otherwise; without it isEffect gets the
          // flag, and if either path throws, isSilent gets it instead.
          if (Arrays.stream(lightning.getClass().getDeclaredFields()).filter(f -> f.getName().equalsIgnoreCase("isSilent")).findAny().isPresent()) {
            lightning.getClass().getField("f").setInt(lightning, !MonthlyCrate.isLightningSilent() ? 2 : 1);
          }else {
            Field isEffect = EntityLightning.class.getDeclaredField("isEffect");
            if (isEffect != null) {
              isEffect.setAccessible(true);
              isEffect.set(lightning, MonthlyCrate.lightningSilent);
            }
          } 
          
        } catch (Exception ex) {
          Field isSilent = EntityLightning.class.getDeclaredField("isSilent");
          if (isSilent != null) {
            isSilent.setAccessible(true);
            isSilent.set(lightning, MonthlyCrate.lightningSilent);
          }
        }

        // Any failure in this branch is swallowed, and the same packet is then built again by the
        // shared return below.
        return new PacketPlayOutSpawnEntity(getEntityID(lightning), 
        (UUID) getBukkitEntity(lightning).getClass().getMethod("getHandle").invoke(getBukkitEntity(lightning)).getClass().getMethod("cT")
        .invoke(getBukkitEntity(lightning).getClass().getMethod("getHandle").invoke(getBukkitEntity(lightning))), (int) loc.getX(), (int) loc.getY(),
        (int) loc.getZ(), 0.0f, 0.0f, EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0);
      } catch (Exception e1) {}
    }
    return new PacketPlayOutSpawnEntity(getEntityID(lightning), 
    (UUID) getBukkitEntity(lightning).getClass().getMethod("getHandle").invoke(getBukkitEntity(lightning)).getClass().getMethod("cT")
    .invoke(getBukkitEntity(lightning).getClass().getMethod("getHandle").invoke(getBukkitEntity(lightning))), (int) loc.getX(), (int) loc.getY(),
    (int) loc.getZ(), 0.0f, 0.0f, EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0);
  } catch (Exception e) {
    e.printStackTrace();
    return null;
  }
}

@Override
public Object getEntityGiant(Location loc) {
  if (debug) return null;

  EntityGiantZombie disguise = new EntityGiantZombie(
  (EntityTypes) EntityTypes.a(EntityType.GIANT.getKey().getKey()).get(), ((CraftWorld) loc.getWorld()).getHandle());
  disguise.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
  disguise.l(true);
  try {
    disguise.getClass().getMethod("o", boolean.class).invoke(disguise, true);
  } catch (Exception e1) {
    e1.printStackTrace();
  }
  disguise.a_(true);
  disguise.g(true);
  disguise.f(true);
  disguise.w(false);
  disguise.v(false);
  disguise.e(true);
  disguise.n(true);

  return disguise;
}

@Override
public String getGiantUniqueID(Object entity) {
  if (debug) return null;

  try {
    // On failure the trace is printed and an empty string comes back instead of an id.
    return getBukkitEntity(entity).getClass().getMethod("getUniqueId").invoke(getBukkitEntity(entity)).toString();
  } catch (Exception e) {
    e.printStackTrace();
  }
  return "";
}
/**
 * Keyed by Location.toString, which includes world, exact coordinates, yaw and pitch, so two
 * locations in the same block but with different fractions or rotation get separate entries.
 */
HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();

/**
 * Material.CHEST yields a chest tile entity and every other material an ender chest one. The block
 * position comes from loc's block coordinates, and the state is read by calling n on Blocks.cG or
 * Blocks.gf.
 */
public Object getBlockTileEntity(Material material, Location location) {
  if (debug) return null;

  try {
    Object tileEntityBlock = null;
    if (material == Material.CHEST)
    tileEntityBlock = new TileEntityChest(new BlockPosition(location.getBlockX(), 
    location.getBlockY(), location.getBlockZ()), 
    (IBlockData) Blocks.cG.getClass().getMethod("n").invoke(Blocks.cG));
    else
    tileEntityBlock = new TileEntityEnderChest(new BlockPosition(location.getBlockX(), 
    location.getBlockY(), location.getBlockZ()), 
    (IBlockData) Blocks.gf.getClass().getMethod("n").invoke(Blocks.gf));

    return tileEntityBlock;
  } catch (Exception e) {
    e.printStackTrace();
    return null;
  }

}

public Object getEnderChestPacket(Location loc) {
  if (debug) return null;

  try {
    Object data = (IBlockData) Blocks.gf.getClass().getMethod("n").invoke(Blocks.gf);
    // Changes only what this packet's receivers see at that block position; the world itself is
    // untouched.
    return new PacketPlayOutBlockChange(new BlockPosition(loc.getBlockX(), 
    loc.getBlockY(), loc.getBlockZ()), (IBlockData) data);

  } catch (Exception e) {
    e.printStackTrace();
  }

  return null;
}

public Object getChestPacket(Location loc) {
  if (debug) return null;

  try {
    Object data = (IBlockData) Blocks.cG.getClass().getMethod("n").invoke(Blocks.cG);
    return new PacketPlayOutBlockChange(new BlockPosition(loc.getBlockX(), 
    loc.getBlockY(), loc.getBlockZ()), (IBlockData) data);

  } catch (Exception e) {
    e.printStackTrace();
  }

  return null;

}

@Override
public Object getOpenEnderChestPacket(Location loc) {
  if (debug) return null;

  // Defaults to opening the lid.
  return getOpenEnderChestPacket(loc, true);
}

@Override
public Object getOpenEnderChestPacket(Location loc, boolean open) {
  if (debug) return null;

  try {
    // Block.a is static, so the Block.class target is ignored, and its Item argument is the result
    // of Blocks.gf's h().
    Object block2 = Block.class.getMethod("a", Item.class).invoke(Block.class,
    Blocks.gf.getClass().getMethod("h").invoke(Blocks.gf));
    // Action id 1 with parameter 1 when open and 0 when closed; the chest variant below differs
    // only in using Blocks.cG.
    PacketPlayOutBlockAction packet = new PacketPlayOutBlockAction(
    new BlockPosition(loc.getBlockX(), loc.getBlockY(),
    loc.getBlockZ()), (Block) block2, 1, open ? 1 : 0);
    return packet;
  } catch (Exception e) {
    e.printStackTrace();
    e.printStackTrace();
  }
  return null;
}

@Override
public Object getOpenChestPacket(Location loc) {
  if (debug) return null;

  return getOpenChestPacket(loc, true);
}

@Override
public Object getOpenChestPacket(Location loc, boolean open) {
  if (debug) return null;

  try {
    Object block2 = Block.class.getMethod("a", Item.class).invoke(Block.class,
    Blocks.cG.getClass().getMethod("h").invoke(Blocks.cG));
    PacketPlayOutBlockAction packet = new PacketPlayOutBlockAction(
    new BlockPosition(loc.getBlockX(), loc.getBlockY(),
    loc.getBlockZ()), (Block) block2, 1, open ? 1 : 0);
    return packet;
  } catch (Exception e) {
    e.printStackTrace();
    e.printStackTrace();
  }
  return null;
}

@Override
public void teleport(Location loc, Object entity) {
  if (debug) return;

  if (entity instanceof EntityArmorStand) {
    ((EntityArmorStand) entity).a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
  } else {
    ((EntityGiantZombie) entity).a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(),
    loc.getPitch());
  }

}

@Override
public void sendPlayerHeadTexturePacket(Player player, Location loc) {
  if (debug) return;

  CraftWorld cw = (CraftWorld)loc.getWorld();

  if (tileEntityStorage.containsKey(loc.toString())) {
    TileEntitySkull nmsTile = (TileEntitySkull) (Object) tileEntityStorage.get(loc.toString());
    player.sendBlockChange(loc, loc.getBlock().getBlockData());
    try {
      sendPacket(player, nmsTile.getClass().getMethod("d").invoke(nmsTile));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }else {
    // runTask runs this on a later tick of the main server thread, so the player gets nothing
    // until then.
    new BukkitRunnable(){

      @Override
      public void run() {
        TileEntity tile = cw.getHandle().c_(new BlockPosition(loc.getBlockX(),
        loc.getBlockY(),
        loc.getBlockZ()));

        tileEntityStorage.put(loc.toString(), tile);
        TileEntitySkull nmsTile = (TileEntitySkull) (Object) tile;
        player.sendBlockChange(loc, loc.getBlock().getBlockData());
        try {
          sendPacket(player, nmsTile.getClass().getMethod("d").invoke(nmsTile));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    }.runTask(MonthlyCrate.getInstance());
  }


}

@Override
public Object getEntityItem(Location loc, ItemStack is, boolean small, boolean customNameVisible) {
  if (debug) return null;

  EntityItem customItem = new EntityItem(((CraftWorld) loc.getWorld()).getHandle(), loc.getX(),
  loc.getY(), loc.getZ(), CraftItemStack.asNMSCopy(is));

  try {
    customItem.getClass().getMethod("a", double.class).invoke(customItem, Integer.MAX_VALUE);
    // Custom-name visibility follows customNameVisible, so only those items show their display name.
    setCustomNameVisible(customItem, customNameVisible);
  } catch (Exception e) {
    e.printStackTrace();
  }

  if (customNameVisible) {

    if (is.hasItemMeta() && is.getItemMeta().hasDisplayName()) {
      final String name2 = is.getItemMeta().getDisplayName();
      try {
        customItem.b(CraftChatMessage.fromStringOrNull(Common.colorize(name2)));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  return customItem;
}

@Override
public void setCustomNameVisible(Object entity, boolean visible) {

  try {
    java.lang.reflect.Field f = net.minecraft.world.entity.Entity.class.getDeclaredField("bn");
    f.setAccessible(true);
    DataWatcherObject<Boolean> watcherObject = (DataWatcherObject<Boolean>) f.get(null);
    net.minecraft.world.entity.Entity entity2 = (net.minecraft.world.entity.Entity) entity;
    Object nms = entity2.getClass().getMethod("aC").invoke(entity2);
    nms.getClass().getMethod("a", DataWatcherObject.class, Object.class).invoke(nms, watcherObject, visible);
  } catch (Exception e) {
    e.printStackTrace();
  }
}

/**
 * Reflective getBukkitEntity on the runtime class; any failure is printed and gives null.
 */
public Object getBukkitEntity(Object nmsEntity) {
  try {
    return nmsEntity.getClass().getMethod("getBukkitEntity").invoke(nmsEntity);
  } catch (Exception e) {
    e.printStackTrace();
    return null;
  }
}

/**
 * A null wrapper makes getClass throw, and every failure is rethrown as RuntimeException. Builders
 * that call this inside their own try still turn it into null.
 */
public int getBukkitEntityId(Object nmsEntity) {
  try {
    Object x = getBukkitEntity(nmsEntity);
    return (int) x.getClass().getMethod("getEntityId").invoke(x);
  } catch (Exception e) {
    throw new RuntimeException(e);
  }
}

@Override
public Object getItemSpawnPacket(Object nmsEntity) {
  EntityItem customItem = (EntityItem) nmsEntity;
  Entity entity = null;
  try {
    entity = (Entity) EntityItem.class.getMethod("getBukkitEntity").invoke(customItem);
  } catch (Exception e) {
    e.printStackTrace();
  }
  UUID uuid = entity.getUniqueId();
  int entityID = entity.getEntityId();
  Location loc = entity.getLocation();
  double x = loc.getX();
  double y = loc.getY();
  double z = loc.getZ();
  float yaw = loc.getYaw();
  float pitch = loc.getPitch();

  try {
    EntityTypes<?> entityType = EntityTypes.au;
    Vec3D velocity = new Vec3D(0, 0, 0);
    int data = 0;
    byte yawByte = (byte) Math.floor(yaw * 256f / 360f);
    byte pitchByte = (byte) Math.floor(pitch * 256f / 360f);

    return new PacketPlayOutSpawnEntity(entityID, uuid, x, y, z, yaw, pitch, entityType, data, velocity, 0);

  } catch (Exception e) {
    e.printStackTrace();
    return null;
  }
}

@Override
public Object getItemDestroyPacket(Object nmsEntity) {
  if (debug) return null;

  try {
    return new PacketPlayOutEntityDestroy((int) getEntityID(nmsEntity));
  } catch (Exception e) {
    e.printStackTrace();
    return null;
  }
}

@Override
public Object getItemVelocityPacket(Object nmsEntity) {
  if (debug) return null;

  try {
    // Gives the item a random pop: x and z each in [-0.12, 0.12) and y in [0.17, 0.37), so it
    // always rises, for example with y=0.25, while drifting slightly sideways.
    return new PacketPlayOutEntityVelocity((int) getEntityID(nmsEntity),
    new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12),
    ThreadLocalRandom.current().nextDouble(0.17, 0.37),
    ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
  } catch (Exception e) {
    e.printStackTrace();
  }

  return null;
}

@SuppressWarnings("unchecked")
@Override
public Object getItemMetaDataPacket(Object entity) {
  if (debug) return null;

  EntityItem nmsEntity2 = (EntityItem) entity;
  try {
    Object values = null;

    // Same signature match as getPacketEntityMetadata, but the second accepted name is packAll.
    // Every step sits in one try, so any failure returns null.
    Method packToMethod = Arrays.stream(DataWatcher.class.getDeclaredMethods())
    .filter(m -> m.getParameterCount() == 0)
    .filter(
    m -> m.toString().equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()") ||
    m.toString().equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.packAll()"))
    .findFirst().orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher."));
    values = packToMethod.invoke(nmsEntity2.getClass().getMethod("aC").invoke(nmsEntity2));

    return new PacketPlayOutEntityMetadata(getBukkitEntityId(nmsEntity2), (List) values);
  } catch (Exception e) {
    e.printStackTrace();
  }

  return null;
}

@Override
public void changeItemTypePacket(Object nmsEntity, ItemStack itemStack) {
  if (debug) return;
  ((EntityItem) nmsEntity).a(CraftItemStack.asNMSCopy(itemStack));
}

@Override
public void teleportItem(Location loc, Object entity) {
  if (debug) return;
  ((EntityItem) entity).a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
}

private int getEntityID(Object e) {
  // Every packet id in this class goes through here, so ids always come from the Bukkit wrapper.
  return getBukkitEntityId(e);
}

@Override
public void setShowHands(Object e, boolean hand) {
  if (debug) return;
  ((EntityArmorStand) e).a(hand);
}
}

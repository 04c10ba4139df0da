/*
 * Creates internal server entities (armor stands, giant zombies, dropped items, lightning) and
 * block entities, and turns them into client packets for one server build. Name tags start in
 * setNameTag and addLine: a stand is built with getEntityArmorStand, its spawn packet is sent to
 * one player, and the stand is recorded in CacheManager and LineCacheManager before a
 * PacketUpdateTask is created for it. deleteNameTag reads those same caches back to send destroy
 * packets. The remaining methods build spawn, teleport, metadata, equipment, block change and
 * block action packets for callers to send, resolving ids through getEntityID. Many internal
 * members are reached by reflection, and most of those steps print failures and return null, -1 or
 * an empty string instead of throwing.
 */
package me.PM2.HologramPackets.v1_21_R2;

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
import org.bukkit.craftbukkit.v1_21_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R2.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class NMSHandler<T> implements INMSHandler {

	/**
	 * Holds the block entity looked up for each player-head location, keyed by
	 * Location.toString(). That text includes the world, fractional coordinates, pitch and yaw, so
	 * two Locations in the same block with different fractions or rotation get separate entries.
	 * Entries are added only inside the task scheduled by sendPlayerHeadTexturePacket.
	 */
	HashMap<String, TileEntity> tileEntityStorage = new HashMap<>();
	/**
	 * This field is private, starts false and is never assigned in this class. When it is true,
	 * most methods return early with null or do nothing, and a few only print a marker number and
	 * carry on.
	 */
	private boolean debug = false;

	/*
	 * SETNAMETAG
	 */

	@Override
	public void setNameTag(Player player, Entity entity, String displayText) {
		if (debug) {
			return;
		}

		// Ampersand codes are converted before either branch, so a rename and a new stand both
		// receive section-sign codes. getEntityArmorStand later runs Common.colorize on the text
		// again.
		displayText = ChatColor.translateAlternateColorCodes('&', displayText);
		
		// A CacheManager entry for this player and entity means a tag already exists. The text is
		// then changed through Util.rename and no second stand is spawned.
		if(CacheManager.getArmorStand(player, entity) != null) {
			Util.rename(player, entity, displayText);
			return;
		}

		Location pLoc = entity.getLocation();

		EntityHitbox hitbox = EntityHitbox.getFromEntity(entity);
		
		// The stand keeps the entity's x and z, and its y is raised by the hitbox modifier. For
		// example, an entity at y 64.0 with a modifier of 1.8 gets its tag at 65.8. The
		// three-argument overload passes small as true and marker as false.
		EntityArmorStand armorStand = (EntityArmorStand) getEntityArmorStand(displayText, pLoc, pLoc.getY() + hitbox.getLocationModifier().getY());
		PacketPlayOutSpawnEntityLiving spawnPacket = new PacketPlayOutSpawnEntityLiving(
				armorStand);

		final LivingEntity livingEntity = (LivingEntity) armorStand.getBukkitEntity();

		// The packet is sent before the caches are updated. Both caches receive the same stand,
		// and the line cache entry is what addLine later reads to find the last line.
		Util.sendPacket(player, spawnPacket);

		CacheManager.addEntry(player, entity, livingEntity);
		LineCacheManager.addEntry(player, entity, livingEntity);

		// No offset is passed here, unlike the task addLine creates with its gap.
		new PacketUpdateTask(player, livingEntity, entity);
		return;
	}

	@Override
	public void deleteNameTag(Player player, Entity entity) {
		final LivingEntity LivingEntity = CacheManager.getArmorStand(player, entity);
		
		if(LivingEntity == null) {
			return;
		}
		
		// The main stand is destroyed first. getLines must then return a list, because
		// requireNonNull throws NullPointerException on a missing line entry. That happens after
		// this destroy packet has gone out and before either cache is cleared.
		Util.sendPacket(player,
				new PacketPlayOutEntityDestroy(new int[] {LivingEntity.getEntityId()}));

		Objects.requireNonNull(LineCacheManager.getLines(entity, player)).forEach(line -> {
			Util.sendPacket(player,
					new PacketPlayOutEntityDestroy(new int[] {line.getEntityId()}));
		});
		
		CacheManager.removeArmorStandFromCache(entity, player);
		// Like the armor stand cache, the line cache is cleared per player, so only this player's
		// lines are dropped.
		LineCacheManager.removeEntityFromCache(entity, player);
	}

	@Override
	public void setNameTag(Collection<? extends Player> players, Entity entity, String displayText) {
		// The bulk overloads loop over the single-player versions, so each player gets separate
		// packets, cache entries and update tasks.
		players.forEach(player -> setNameTag(player, entity, displayText));
	}

	@Override
	public void deleteNameTag(Collection<? extends Player> players, Entity entity) {
		players.forEach(player -> deleteNameTag(player, entity));
	}

	@Override
	public void addLine(Player player, Entity entity, String displayText) {
		List<LivingEntity> lines = LineCacheManager.getLines(entity, player);

		// A null list means this player has no tag for the entity yet, so the text becomes the
		// first line through setNameTag.
		if (lines == null) {
			this.setNameTag(player, entity, displayText);
			return;
		}
		
		displayText = ChatColor.translateAlternateColorCodes('&', displayText);

		// An empty but non-null list would make the index below -1 and throw
		// IndexOutOfBoundsException.
		int linesCount = lines.size();

		Location lastLoc = lines.get(linesCount - 1).getLocation();

		// The offset grows with the number of existing lines. With 3 lines cached, the new stand
		// gets 3 times Util.GAP_BETWEEN_LINES, and that value goes to the update task rather than
		// to the spawn position.
		double gap = linesCount * Util.GAP_BETWEEN_LINES;

		// The new stand spawns at the last line's exact location, with no gap subtracted, so at
		// spawn it shares the previous line's position.
		EntityArmorStand armorStand = (EntityArmorStand) getEntityArmorStand(displayText,
				lastLoc, lastLoc
								.getY());

		PacketPlayOutSpawnEntityLiving spawnPacket = new PacketPlayOutSpawnEntityLiving(armorStand);

		LivingEntity lastLivingEntity = (LivingEntity) armorStand.getBukkitEntity();

		Util.sendPacket(player, spawnPacket);

		// Only the line cache gains this stand. CacheManager still holds the first stand, so a
		// later setNameTag renames that one.
		LineCacheManager.addEntry(player, entity, lastLivingEntity);

		new PacketUpdateTask(player, lastLivingEntity, entity, gap);
		return;
	}

	@Override
	public void addLine(Collection<? extends Player> players, Entity entity, String displayText) {
		players.forEach(player -> addLine(player, entity, displayText));
	}

	@Override
	public void removeLine(Player player, Entity entity, int lineNumber) {
	}

	@Override
	public void removeLine(Collection<? extends Player> players, Entity entity, int lineNumber) {
		players.forEach(player -> removeLine(player, entity, lineNumber));
	}

	/*
	 * Pipeline
	 */

	@Override
	public void startPipelineMonitoring(Player player) {
	}

	@Override
	public void abortPipelineMonitoring(Player player) {
	}

	@Override
	public void sendPacket(Player player, Object packet) {
		Util.sendPacket(player, packet);
	}

	/*
	 * Packets
	 */

	@Override
	public Object getDestroyPacket(LivingEntity entity) {
		if (debug) {
			return null;
		}

		try {
			// A Bukkit entity that is not a CraftEntity, or a handle that is not EntityLiving,
			// throws ClassCastException here. That exception is caught and null is returned.
			EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();

			return new PacketPlayOutEntityDestroy(new int[] {getEntityID(nmsEntity)});
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public Object getSpawnPacket(LivingEntity entity) {
		if (debug) {
			System.out.println("4");
		}
		// Id, UUID, position and rotation are read from the Bukkit entity on every call, so the
		// packet uses its current location.
		UUID UniqueID = entity.getUniqueId();
		int Id = entity.getEntityId();
		double X = entity.getLocation().getX();
		double Y = entity.getLocation().getY();
		double Z = entity.getLocation().getZ();
		float Yaw = entity.getLocation().getYaw();
		float Pitch = entity.getLocation().getPitch();
		// Giants use EntityTypes.af and every other entity uses EntityTypes.f. Velocity, object
		// data and head rotation are all zero.
		EntityTypes type = entity.getType().equals(EntityType.GIANT) ? EntityTypes.af : EntityTypes.f;
		Vec3D movement = new Vec3D(0, 0, 0);
		int data = 0;
		double headpitch = 0;
		double xa1 =Math.floor(Yaw * 256.0F / 360.0F);
	    double ya1 =Math.floor(Pitch * 256.0F / 360.0F);
		return new PacketPlayOutSpawnEntity(Id, UniqueID, X, Y, Z, Yaw, Pitch, type,
				data, movement, headpitch);
	}

	@Override
	public Object getTeleportPacket(LivingEntity entity) {
		if (debug) {
			return null;
		}
		
		EntityLiving nmsEntity = (EntityLiving) ((CraftEntity) entity).getHandle();
		// This overload takes the id from the Bukkit entity. The Object overload below casts
		// straight to the internal Entity and resolves the id through getEntityID.
		int id = entity.getEntityId();
		PositionMoveRotation transfer = PositionMoveRotation.a(nmsEntity);
		Set set = Collections.emptySet();
		return new PacketPlayOutEntityTeleport(id, transfer, set, false);
	}
	
	@Override
	public Object getTeleportPacket(Object entity) {
		if (debug) {
			return null;
		}

		net.minecraft.world.entity.Entity nmsEntity = (net.minecraft.world.entity.Entity) entity;
		PositionMoveRotation transfer = PositionMoveRotation.a(nmsEntity);
		Set set = Collections.emptySet();
		return new PacketPlayOutEntityTeleport(getEntityID(nmsEntity), transfer, set,
				false);
	}

	@Override
	public Object getEntityArmorStand(String str, Location location, double y, boolean small) {
		if (debug) {
			System.out.println("2");
		}
		return getEntityArmorStand(str, location, y, small, false);
	}

	@Override
	public Object getEntityArmorStand(String str, Location location, double y, boolean small, boolean marker) {
		if (debug) {
			System.out.println("3");
		}
		// The location's world must be a CraftWorld. A null world makes the getHandle call throw
		// NullPointerException.
		EntityArmorStand stand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(),
				location.getX(), y, location.getZ());
		stand.a(location.getX(), y, location.getZ(), location.getYaw(), location.getPitch());
		stand.k(small);
		stand.a(true);

		// The text calls run only for a non-empty string. A colorize or conversion failure prints
		// a trace and leaves the stand unnamed, while the rest of the setup continues.
		if (!str.equalsIgnoreCase("")) {
			stand.p(true);
			stand.u(true);
			try {
				stand.b(CraftChatMessage.fromStringOrNull(Common.colorize(str)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} 
		
		// With marker true, u(true) is also reached for empty text. When text was given, u(true)
		// has already been called, so the flag adds nothing in that case.
		if(marker) {
			stand.u(true);
		}
		stand.f(true);
		stand.t(true);
		
		try {
			// The boolean method b is found by reflection. This overload passes false, and the
			// visible overload passes true. A failed lookup only prints a trace, and the stand is
			// still returned.
			stand.getClass().getMethod("b", boolean.class).invoke(stand, false);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return stand;
	}

	@Override
	public Object getEntityArmorStand(String str, Location location, double y) {
		if (debug) {
			System.out.println("1");
		}
		// Passes small as true. The overload chain goes from three arguments, to the small flag,
		// to marker false.
		return getEntityArmorStand(str, location, y, true);
	}

	@Override
	public void setInvisible(Object armorStand, boolean bol) {
		if (debug) {
			return;
		}

		((EntityArmorStand) armorStand).k(bol);
	}

	@Override
	public Object getEntityArmorStand(String str, Location location, boolean visible) {
		if (debug) {
			return null;
		}

		// Unlike the overload above, the stand keeps the location's own y. Positioning goes
		// through a reflective six-argument a with a trailing 0.
		EntityArmorStand stand = new EntityArmorStand(((CraftWorld) location.getWorld()).getHandle(),
				location.getX(), location.getY(), location.getZ());
		
		try {
			stand.getClass().getMethod("a", double.class, double.class, double.class, float.class, float.class, int.class)
				.invoke(stand, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The visible flag drives two opposite calls. True passes false to k and true to a, and
		// false does the reverse.
		stand.k(!visible);
		stand.a(visible);

		// This overload has no marker argument, and u(true) is called unconditionally further
		// down.
		if (!str.equalsIgnoreCase("")) {
			stand.p(true);
			try {
				stand.b(CraftChatMessage.fromStringOrNull(Common.colorize(str)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		stand.f(true);
		stand.u(true);
		stand.t(true);
		
		try {
			stand.getClass().getMethod("b", boolean.class).invoke(stand, true);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return stand;
	}

	@Override
	public LivingEntity getLivingEntity(Object entity) {
		if (debug) {
			System.out.println("4.1");
		}

		try {
			// getBukkitEntity is invoked by reflection. A wrapper that is not a LivingEntity fails
			// the cast, which is caught, and null is returned.
			return (LivingEntity) ((net.minecraft.world.entity.Entity) entity).getClass().getMethod("getBukkitEntity")
					.invoke(entity);
		} catch (Exception ex) {
			ex.printStackTrace();
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public Object getPacketEntityEquipmentHand(Object entity, ItemStack item) {
		if (debug) {
			return null;
		}

		try {
			// Each equipment builder wraps one Pair of a slot constant and a
			// CraftItemStack.asNMSCopy copy in a one-element list. Later changes to the Bukkit
			// item are not reflected. If the id lookup fails, the packet targets -1.
			return new PacketPlayOutEntityEquipment(getEntityID(entity),
					Arrays.asList(new Pair(EnumItemSlot.a, CraftItemStack.asNMSCopy(item))));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public void setRightArmPose(Object armorStand, float x, float y, float z) {
		if (debug) {
			return;
		}
		// The three angles are wrapped unchanged in a Vector3f. The pose setters differ only in
		// which method receives the vector.
		Vector3f vector = new Vector3f(x, y, z);
		((EntityArmorStand) armorStand).d(vector);
	}

	@Override
	public void setLeftArmPose(Object armorStand, float x, float y, float z) {
		if (debug) {
			return;
		}
		Vector3f vector3f = new Vector3f(x, y, z);

		((EntityArmorStand) armorStand).c(vector3f);
	}

	@Override
	public void setRightLegPose(Object armorStand, float x, float y, float z) {
		if (debug) {
			return;
		}

		Vector3f vector3f = new Vector3f(x, y, z);

		((EntityArmorStand) armorStand).f(vector3f);
	}

	@Override
	public void setLeftLegPose(Object armorStand, float x, float y, float z) {
		if (debug) {
			return;
		}

		Vector3f vector3f = new Vector3f(x, y, z);

		((EntityArmorStand) armorStand).e(vector3f);
	}

	@Override
	public void setBodyPose(Object armorStand, float x, float y, float z) {
		if (debug) {
			return;
		}

		Vector3f vector3f = new Vector3f(x, y, z);

		((EntityArmorStand) armorStand).b(vector3f);
	}

	@Override
	public void setHeadPose(Object armorStand, float x, float y, float z) {
		if (debug) {
			return;
		}

		Vector3f vector3f = new Vector3f(x, y, z);

		((EntityArmorStand) armorStand).a(vector3f);
	}

	@Override
	public Object getPacketEntityMetadata(Object entity) {
		Object metadata = null;
		net.minecraft.world.entity.Entity nmsEntity = (net.minecraft.world.entity.Entity) entity;

		try {
			// The getter is chosen by matching the full toString of DataWatcher's zero-argument
			// methods against two exact signatures. Any change in return type, visibility or class
			// name makes the search fail. The getter is invoked on the object returned by the
			// entity's reflective ar method.
			metadata = ((Method) Arrays.stream(DataWatcher.class.getDeclaredMethods())
					.filter(m -> m.getParameterCount() == 0).filter(m -> {
						final String str = m.toString();
						return str.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()") || 
								str.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.getNonDefaultValues()");

					}).findFirst()
					.orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher.")))
					.invoke(nmsEntity.getClass().getMethod("ar").invoke(nmsEntity));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A failed lookup leaves metadata null, but the packet is still attempted with it. A
		// failure at that point is caught and returns null.
		try {
			return new PacketPlayOutEntityMetadata(getEntityID(nmsEntity), (List<DataWatcher.c<?>>)metadata);
		}catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public void setCustomName(Object entity, String name) {
		if (debug) {
			return;
		}

		// The name uses the same conversion as the builders, Common.colorize followed by
		// CraftChatMessage.fromStringOrNull, and it reaches b through reflection. Any failure is
		// only printed.
		try {
			((EntityArmorStand) entity).getClass().getMethod("b", IChatBaseComponent.class).invoke(((EntityArmorStand) entity),
					CraftChatMessage.fromStringOrNull(Common.colorize(name)));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public Object getPacketEntityEquipmentHead(Object entity, ItemStack item) {
		if (debug) {
			return null;
		}
		
		try {
			return new PacketPlayOutEntityEquipment(getEntityID(entity),
					Arrays.asList(new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(item))));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	@Override
	public Object getPacketEntityEquipmentBody(Object entity, ItemStack item) {
		if (debug) {
			return null;
		}
		
		try {
			return new PacketPlayOutEntityEquipment(getEntityID(entity),
					Arrays.asList(new Pair(EnumItemSlot.e, CraftItemStack.asNMSCopy(item))));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	@Override
	public Object getPacketEntityEquipmentLegs(Object entity, ItemStack item) {
		if (debug) {
			return null;
		}
		
		try {
			return new PacketPlayOutEntityEquipment(getEntityID(entity),
					Arrays.asList(new Pair(EnumItemSlot.d, CraftItemStack.asNMSCopy(item))));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	@Override
	public Object getPacketEntityEquipmentBoots(Object entity, ItemStack item) {
		if (debug) {
			return null;
		}
		
		try {
			return new PacketPlayOutEntityEquipment(getEntityID(entity),
					Arrays.asList(new Pair(EnumItemSlot.c, CraftItemStack.asNMSCopy(item))));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public Object getLightningPacket(Location location) {
		try {
			// The entity type comes from the Bukkit key of LIGHTNING_BOLT, and the world handle
			// comes from the location's world.
			EntityLightning entity = new EntityLightning((EntityTypes) EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(),
					((CraftWorld) location.getWorld()).getHandle());

			// The silence setup runs only up to MC1_20_R3. Newer versions go straight to the plain
			// spawn packet below.
			if(MinecraftVersion.isOlderOrEqualThanVersion(MinecraftVersion.MC1_20_R3)) {
				try {
					boolean isSilent = false;
					try {
						// A declared field named isSilent picks the branch. If it exists, the
						// public field f is set to 2 when MonthlyCrate.isLightningSilent() is
						// false and to 1 when it is true. Otherwise the private isEffect field
						// receives MonthlyCrate.lightningSilent.
						isSilent = Arrays.stream(entity.getClass().getDeclaredFields()).filter(f -> f.getName().equalsIgnoreCase("isSilent")).findAny().isPresent();
						if(isSilent) {
							Field field = entity.getClass().getField("f");
							field.setInt(entity, !MonthlyCrate.isLightningSilent() ? 2 : 1);
						}else {
							Field field = EntityLightning.class.getDeclaredField("isEffect");
					        if (field != null) {
					            field.setAccessible(true); // Make the private field accessible
					            field.set(entity, MonthlyCrate.lightningSilent);
					        }
						}
					}catch(Exception ex) {
						// Not working, try to set private field
						Field field = EntityLightning.class.getDeclaredField("isSilent");
				        if (field != null) {
				            field.setAccessible(true); // Make the private field accessible
				            field.set(entity, MonthlyCrate.lightningSilent);
				        }
					}
					// Coordinates are cast to int, which truncates toward zero, so x -3.7 becomes
					// -3 where getBlockX would give -4. Rotation, data and velocity are zero, and
					// the UUID comes from the reflective cG method.
					return new PacketPlayOutSpawnEntity(getEntityID(entity),
							(UUID) entity.getClass().getMethod("cG").invoke(entity), (int) location.getX(),
							(int) location.getY(), (int) location.getZ(), 0, 0,
							EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0);
				}catch(Exception ex) {
					
				}
			}
			// A failure in the older-version block is swallowed without a trace and falls through
			// to this identical packet. This is also the only path on newer versions.
			return new PacketPlayOutSpawnEntity(getEntityID(entity), (UUID) entity.getClass().getMethod("cG").invoke(entity), (int) location.getX(),
					(int) location.getY(), (int) location.getZ(), 0, 0,
					EntityTypes.a(EntityType.valueOf("LIGHTNING_BOLT").getKey().getKey()).get(), 0, new Vec3D(0, 0, 0), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public Object getEntityGiant(Location location) {
		if (debug) {
			return null;
		}

		// The giant is created from the GIANT key in the same way. Only the n call is reflective,
		// and its failure is printed while setup continues.
		EntityGiantZombie giantZombie = new EntityGiantZombie((EntityTypes) EntityTypes.a(EntityType.GIANT.getKey().getKey()).get(),
				((CraftWorld) location.getWorld()).getHandle());

		giantZombie.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());

		giantZombie.k(true);
		
		try {
			giantZombie.getClass().getMethod("n", boolean.class).invoke(giantZombie, true);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		giantZombie.a_(true);
		giantZombie.f(true);
		giantZombie.e(true);
		
		giantZombie.v(false);
		giantZombie.u(false);
		
		return giantZombie;
	}

	@Override
	public String getGiantUniqueID(Object entity) {
		// Returns null when debug is set, but an empty string when the reflective cG call fails.
		if(debug){
			return null;
		}
		
		try {
			return ((EntityGiantZombie)entity).getClass().getMethod("cG").invoke(entity).toString();
		}catch(Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	@Override
	public void setCustomNameVisible(Object entity, boolean visible){
		if(debug) {
			return;
		}
		
		((EntityArmorStand)entity).q(visible);
	}
	
	public Object getBlockTileEntity(Material material, Location location) {
		if(debug) {
			return null;
		}

		// Any material other than CHEST yields an ender chest block entity, not only ENDER_CHEST.
		// The block state comes from a reflective n call on the block object.
		try {
			if(material.equals(Material.CHEST)) {
				// The block position is floored with getBlockX, not truncated, so negative
				// coordinates round down. For example, -0.5 becomes -1 instead of 0.
				return (TileEntityChest)(new TileEntityChest(new BlockPosition(
						location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) Blocks.cD.getClass().getMethod("n").invoke(Blocks.cD)));
			}else {
				return (TileEntityEnderChest)(new TileEntityEnderChest(new BlockPosition(
						location.getBlockX(), location.getBlockY(), location.getBlockZ()), (IBlockData) Blocks.fU.getClass().getMethod("n").invoke(Blocks.fU)));
			}
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Object getEnderChestPacket(Location loc) {
		if(debug) {
			return null;
		}
		
		try {
			// getEnderChestPacket and getChestPacket differ only in the block whose state they
			// send. Both use the floored block position of the location.
			IBlockData iBlockData = (IBlockData) Blocks.fU.getClass().getMethod("n").invoke(Blocks.fU);
			return new PacketPlayOutBlockChange(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), iBlockData);
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public Object getChestPacket(Location loc) {
		if(debug) {
			return null;
		}
		
		try {
			IBlockData iBlockData = (IBlockData) Blocks.cD.getClass().getMethod("n").invoke(Blocks.cD);
			return new PacketPlayOutBlockChange(new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), iBlockData);
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public Object getOpenEnderChestPacket(Location location) {
		if(debug) {
			return null;
		}
		
		return this.getOpenEnderChestPacket(location, true);
	}

	@Override
	public Object getOpenEnderChestPacket(Location location, boolean open) {
		if(debug) {
			return null;
		}
		
		try {
			// The Block is recovered by reflectively calling Block.a(Item) on the result of j on
			// the ender chest block. The action packet uses action id 1, with parameter 1 for open
			// and 0 for closed.
			Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.fU.getClass().getMethod("j").invoke(Blocks.fU));
			return new PacketPlayOutBlockAction(new BlockPosition(
					location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
		}catch(Exception e) {
			e.printStackTrace();
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Object getOpenChestPacket(Location location) {
		if(debug) {
			return null;
		}
		
		// This calls getOpenChestPacket(location, true), so a plain chest location receives the
		// chest block in the action.
		return this.getOpenChestPacket(location, true);	
	}

	@Override
	public Object getOpenChestPacket(Location location, boolean open) {
		if(debug) {
			return null;
		}
		try {
			// Same construction as the ender chest version, using the chest block.
			Block block = (Block) Block.class.getMethod("a", Item.class).invoke(Block.class, Blocks.cD.getClass().getMethod("j").invoke(Blocks.cD));
			return new PacketPlayOutBlockAction(new BlockPosition(
					location.getBlockX(), location.getBlockY(), location.getBlockZ()), block, 1, open ? 1 : 0);
		}catch(Exception e) {
			e.printStackTrace();
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void teleport(Location location, Object entity){
		if(debug) {
			return;
		}
		
		// Any object that is not an EntityArmorStand is cast to EntityGiantZombie, so an
		// EntityItem here throws ClassCastException. Items go through teleportItem instead.
		if(entity instanceof EntityArmorStand) {
			((EntityArmorStand)entity).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		}else {
			((EntityGiantZombie)entity).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		}
	}

	@Override
	public void sendPlayerHeadTexturePacket(Player player, Location location) {
		if(debug) {
			return;
		}
		final CraftWorld craftWorld = ((CraftWorld)location.getWorld());
		// On a cache hit the stored skull is reused without a world lookup. The real block data is
		// resent first, then the packet returned by the skull's reflective d method.
		if(tileEntityStorage.containsKey(location.toString())) {
			TileEntitySkull skull = (TileEntitySkull)tileEntityStorage.get(location.toString());
			player.sendBlockChange(location, location.getBlock().getBlockData());
			try {
				this.sendPacket(player, skull.getClass().getMethod("d").invoke(skull));
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}else {
			// On a miss the lookup is scheduled with runTask, so it runs on a later tick on the
			// main thread, and this method returns before any packet is sent.
			new BukkitRunnable() {
				@Override
				public void run() {
					TileEntity entity = craftWorld.getHandle().c_(
							new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
					
					// The result is stored before the cast. The location must hold a skull block
					// entity, otherwise the cast throws ClassCastException.
					tileEntityStorage.put(location.toString(), entity);
					
					TileEntitySkull skull = (TileEntitySkull)entity;
					
					player.sendBlockChange(location, location.getBlock().getBlockData());
					
					try {
						sendPacket(player, skull.getClass().getMethod("d").invoke(skull));
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}.runTask(MonthlyCrate.getInstance());
		}
	}

	@Override
	public Object getEntityItem(Location location, ItemStack item, boolean glow, boolean showLabel) {
		if(debug){
			return null;
		}
		
		// The item is copied into the internal stack, and this method only builds the entity.
		// Clients see it through the packet from getItemSpawnPacket.
		EntityItem entity = new EntityItem(((CraftWorld)location.getWorld()).getHandle(), location.getX(),
				location.getY(), location.getZ(), CraftItemStack.asNMSCopy(item));
		entity.a(Integer.MAX_VALUE);
		try {
			entity.getClass().getMethod("n", boolean.class).invoke(entity, true);
		}catch(Exception e) {
			e.printStackTrace();
		}
		entity.d(true);
		try {
			entity.p(showLabel);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// The name is set only when showLabel is true and the item meta has a display name. Glow
		// is applied independently.
		if(showLabel && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
			try {
				entity.b(CraftChatMessage.fromStringOrNull(Common.colorize(item.getItemMeta().getDisplayName())));
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if(glow) {
			entity.f(true);
		}
		
		return entity;
	}

	@Override
	public Object getItemSpawnPacket(Object item) {
		if(debug) {
			return null;
		}
		
		EntityItem nmsEntity = (EntityItem)item;
		Entity entity = null;
		try {
			// If the reflective getBukkitEntity call fails, entity stays null and the next line
			// throws NullPointerException instead of returning null.
			entity = (Entity) EntityItem.class.getMethod("getBukkitEntity").invoke(nmsEntity);
		}catch(Exception e) {
			e.printStackTrace();
		}
		UUID UniqueID = entity.getUniqueId();
		int Id = entity.getEntityId();
		double X = entity.getLocation().getX();
		double Y = entity.getLocation().getY();
		double Z = entity.getLocation().getZ();
		float Yaw = entity.getLocation().getYaw();
		float Pitch = entity.getLocation().getPitch();
		// The type is fixed to EntityTypes.ar whatever the item is. Velocity, data and head
		// rotation are zero, as in getSpawnPacket.
		EntityTypes type = EntityTypes.ar;
		Vec3D movement = new Vec3D(0, 0, 0);
		int data = 0;
		double headpitch = 0;
		double xa1 =Math.floor(Yaw * 256.0F / 360.0F);
	    double ya1 =Math.floor(Pitch * 256.0F / 360.0F);
		return new PacketPlayOutSpawnEntity(Id, UniqueID, X, Y, Z, Yaw, Pitch, type,
				data, movement, headpitch);
	}

	@Override
	public Object getItemDestroyPacket(Object entity) {
		if(debug){
			return null;
		}
		
		try {
			return new PacketPlayOutEntityDestroy(new int[]{getEntityID(entity)});
		}catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public Object getItemVelocityPacket(Object entity) {
		if(debug){
			return null;
		}
		try {
			// The velocity is random on each call. X and z fall in [-0.12, 0.12) and y in [0.17,
			// 0.37), so the item moves upward with a small sideways drift.
			return new PacketPlayOutEntityVelocity(getEntityID(entity), new Vec3D(ThreadLocalRandom.current().nextDouble(-0.12, 0.12), ThreadLocalRandom.current().nextDouble(0.17, 0.37),
					ThreadLocalRandom.current().nextDouble(-0.12, 0.12)));
		}catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public Object getItemMetaDataPacket(Object entity) {
		if(debug){
			return null;
		}
		EntityItem nmsEntity = (EntityItem)entity;
		
		try {
			// Uses the same signature search as getPacketEntityMetadata, except the second
			// accepted name is packAll. Here a failed search skips the packet, and null is
			// returned.
			Object metaData = ((Method)Arrays.stream(DataWatcher.class.getDeclaredMethods())
					.filter(m -> m.getParameterCount() == 0).filter(m ->{
						final String str = m.toString();
						return str.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.DataWatcher.c()") || str.equalsIgnoreCase("public java.util.List net.minecraft.network.syncher.SynchedEntityData.packAll()");
					})
					.findFirst()
					.orElseThrow(() -> new IllegalStateException("Could not find method c() or packAll() in DataWatcher.")))
					.invoke(nmsEntity.getClass().getMethod("ar").invoke(nmsEntity));
			
			return new PacketPlayOutEntityMetadata(getEntityID(nmsEntity), (List<DataWatcher.c<?>>)metaData);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void changeItemTypePacket(Object entity, ItemStack item) {
		// Only the internal entity's stack is replaced, with a copy of the item. No packet is sent
		// or returned here.
		if(debug){
			return;
		}
		((EntityItem)entity).a(CraftItemStack.asNMSCopy(item));
	}

	@Override
	public void teleportItem(Location location, Object entity) {
		if(debug) {
			return;
		}
		((EntityItem)entity).a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
	}
	
	// Resolves the id through getEntityId, getId or the Bukkit entity, whichever is available
	private int getEntityID(Object entity) {
		// Methods are matched by name ignoring case, but fetched with the exact names getEntityId
		// and getId. When nothing resolves, the trace is printed and -1 is returned, and packet
		// builders then use -1 as the id.
		try {
			if(Arrays.stream(entity.getClass().getMethods()).anyMatch(f -> f.getName().equalsIgnoreCase("getEntityId"))) {
				return (int)entity.getClass().getMethod("getEntityId").invoke(entity);
			}else if(Arrays.stream(entity.getClass().getMethods()).anyMatch(f -> f.getName().equalsIgnoreCase("getId"))){
				return (int)entity.getClass().getMethod("getId").invoke(entity);
			}else {
				net.minecraft.world.entity.Entity nmsEntity = (net.minecraft.world.entity.Entity) entity;
				Object craftEntity = nmsEntity.getClass().getMethod("getBukkitEntity").invoke(nmsEntity);
				return (int) craftEntity.getClass().getMethod("getEntityId").invoke(craftEntity);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	@Override
	public void setShowHands(Object armorStand, boolean bol) {
		// Calls the same a(boolean) that the first getEntityArmorStand builder calls with true and
		// the visible overload calls with its flag.
		if(debug) {
			return;
		}

		((EntityArmorStand) armorStand).a(bol);
	}

}

/*
 * Caches reflective lookups of version-specific server classes, CraftBukkit classes, fields,
 * methods, constructors and per-player objects, all in static maps that the static initializer
 * creates. Class names are built from the raw version string from VersionUtils. Each lookup method
 * checks its map first and then stores what it found. Creating an instance fills the constructor
 * and method tables by string id, but only below 1.17. getSendPacket builds on
 * getPlayerConnection, which builds on getHandle.
 */
package me.PM2.AdvancedCrates.nbt;

import de.tr7zw.advancedcrates.nbtapi.utils.MinecraftVersion;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import me.PM2.AdvancedCrates.utils.VersionUtils;

import org.bukkit.entity.Player;

public class ReflectionUtilities {
    /**
     * Maps the object passed to getHandle to the value its getHandle method returned. Entries for
     * offline players are pruned only inside getPlayerConnection.
     */
    private static final Map<Object, Object> cachedHandles;
    private static final HashMap<Class<?>, HashMap<String, Field>> cachedFields;
    private static final HashMap<String, Class<?>> cachedOBCClass;
    private static final HashMap<String, Class<?>> cachedNMSClass;
    /**
     * Not final, and only the constructor fills it. getConstructor returns null for every id until
     * an instance has been created.
     */
    private static HashMap<String, Constructor<?>> cachedConstructors;
    private static HashMap<String, Method> cachedMethods;
    private static HashMap<Player, Object> cachedPlayerConnection;
    private static HashMap<Player, Method> cachedSendPacket;

    public ReflectionUtilities() {
        try {
            // On 1.17 and later nothing is registered, so getConstructor and getCachedMethod
            // return null for every id.
            if (!MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_17_R1)) {
                // Ids must be passed to getConstructor exactly as written here. A lookup that
                // throws NoSuchMethodException ends the whole block, so every entry after it is
                // left out too.
                cachedConstructors.put("EntityArmorStandConstructor", getNMSClass("EntityArmorStand").getConstructor(getNMSClass("World"), Double.TYPE, Double.TYPE, Double.TYPE));
                cachedConstructors.put("Vector3fConsturctor", getNMSClass("Vector3f").getConstructor(Float.TYPE, Float.TYPE, Float.TYPE));
                cachedConstructors.put("PacketPlayOutSpawnEntityLivingConstructor", getNMSClass("PacketPlayOutSpawnEntityLiving").getConstructor(getNMSClass("EntityLiving")));
                cachedConstructors.put("PacketPlayOutEntityDestroyConstructor", getNMSClass("PacketPlayOutEntityDestroy").getConstructor(int[].class));
                cachedConstructors.put("PacketPlayOutEntityMetadataConstructor", getNMSClass("PacketPlayOutEntityMetadata").getConstructor(Integer.TYPE, getNMSClass("DataWatcher"), Boolean.TYPE));
                cachedConstructors.put("PacketPlayOutEntityTeleportConstructor", getNMSClass("PacketPlayOutEntityTeleport").getConstructor(getNMSClass("Entity")));


                cachedMethods.put("setInvisible", getNMSClass("EntityArmorStand").getMethod("setInvisible", Boolean.TYPE));
                cachedMethods.put("setRightArmPose", getNMSClass("EntityArmorStand").getMethod("setRightArmPose", getNMSClass("Vector3f")));
                // Before 1.9 the same id holds getEquipment(int). Callers invoking it must pass a
                // slot index on old versions and no argument on newer ones.
                if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_9_R1)) {
                    cachedMethods.put("getItemInMainHand", getNMSClass("EntityArmorStand").getMethod("getItemInMainHand"));
                } else {
                    cachedMethods.put("getItemInMainHand", getNMSClass("EntityArmorStand").getMethod("getEquipment", Integer.TYPE));
                }

                cachedMethods.put("setCustomNameVisible", getNMSClass("EntityArmorStand").getMethod("setCustomNameVisible", Boolean.TYPE));
                cachedMethods.put("setLocation", getNMSClass("Entity").getMethod("setLocation", Double.TYPE, Double.TYPE, Double.TYPE, Float.TYPE, Float.TYPE));
                cachedMethods.put("setSmall", getNMSClass("EntityArmorStand").getMethod("setSmall", Boolean.TYPE));
                // Tries the String signature first and falls back to IChatBaseComponent, so the
                // parameter type of the cached method depends on the server version.
                try {
                    cachedMethods.put("setCustomName", getNMSClass("EntityArmorStand").getMethod("setCustomName", String.class));
                } catch (NoSuchMethodException e) {
                    cachedMethods.put("setCustomName", getNMSClass("EntityArmorStand").getMethod("setCustomName", getNMSClass("IChatBaseComponent")));
                }
                cachedMethods.put("getId", getNMSClass("EntityArmorStand").getMethod("getId"));
                cachedMethods.put("getDataWatcher", getNMSClass("Entity").getMethod("getDataWatcher"));


            }

        } catch (SecurityException | NoSuchMethodException e) {
            // members missing on this server version are simply left uncached
        }
    }

    public static Map<Object, Object> getCachedHandles() {
        return cachedHandles;
    }

    /**
     * Searches only fields declared on the runtime class itself, with no caching, so an inherited
     * field throws NoSuchFieldException. Checked exceptions leave unwrapped through sneakyThrow.
     */
    public static void setValue(Object instance, String fieldName, Object value) {
        try {
            Field field = instance.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(instance, value);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same lookup rules as setValue; private fields work because accessibility is forced.
     */
    public static Object getValue(Object instance, String fieldName) {
        try {
            Field field = instance.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(instance);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * For name "Packet" this loads "net.minecraft.server." + version + ".Packet". On failure the
     * trace is printed and null is stored, but a null entry counts as a miss, so the load is
     * retried on every later call.
     */
    public static Class<?> getNMSClass(String name) {
        Class<?> nmsClass = cachedNMSClass.get(name);
        if (nmsClass != null) {
            return nmsClass;
        } else {
            String className = "net.minecraft.server." + VersionUtils.getVersionRaw() + "." + name;
            Class clazz = null;

            try {
                clazz = Class.forName(className);
            } catch (Exception e) {
                e.printStackTrace();
            }

            cachedNMSClass.put(name, clazz);
            return clazz;
        }
    }

    /**
     * Same scheme as getNMSClass under the CraftBukkit package root, including retrying names that
     * failed to load.
     */
    public static Class<?> getOBCClass(String name) {
        Class<?> cachedClazz = cachedOBCClass.get(name);
        if (cachedClazz != null) {
            return cachedClazz;
        } else {
            String className = "org.bukkit.craftbukkit." + VersionUtils.getVersionRaw() + "." + name;
            Class clazz = null;

            try {
                clazz = Class.forName(className);
            } catch (Exception e) {
                e.printStackTrace();
            }

            cachedOBCClass.put(name, clazz);
            return clazz;
        }
    }

    /**
     * Calls the object's own getHandle through getMethod, which sees only methods declared on the
     * runtime class. Any failure, including a null method, is printed and returns null without
     * caching.
     */
    public static Object getHandle(Object obj) {
        Object cachedHandle = cachedHandles.get(obj);
        if (cachedHandle != null) {
            return cachedHandle;
        } else {
            try {
                Method method = getMethod(obj.getClass(), "getHandle");
                Object handle = method.invoke(obj);
                cachedHandles.put(obj, handle);
                return handle;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static Field getField(Class<?> target, String name) {
        // computeIfAbsent guarantees the inner map exists, so the get(target) in the miss branch
        // cannot be null.
        Field field = cachedFields.computeIfAbsent(target, (it) -> {
            return new HashMap<>();
        }).get(name);
        if (field != null) {
            return field;
        } else {
            // A null result is stored but still reads as a miss, so a missing field is looked up
            // again on every call.
            field = getFieldOriginal(target, name);
            cachedFields.get(target).put(name, field);
            return field;
        }
    }

    public static Field getFieldOriginal(Class<?> target, String name) {
        try {
            Field field = target.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With no args this matches the no-argument overload. Only NoSuchMethodException is caught;
     * other reflection errors propagate.
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... args) {
        try {
            Method m = clazz.getDeclaredMethod(name, args);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Constructor<?> getConstructor(String id) {
        return cachedConstructors.get(id);
    }

    /**
     * Leaves constructors, methods and the per-player connection and sendPacket caches untouched.
     */
    public static void clearLoaded() {
        cachedHandles.clear();
        cachedNMSClass.clear();
        cachedOBCClass.clear();
        cachedFields.clear();
    }

    public static Method getCachedMethod(String id) {
        return cachedMethods.get(id);
    }

    /**
     * Cached per Player object; entries of players no longer online are dropped when a new one is cached.
     */
    public static Object getPlayerConnection(Player player) {
        // The Player object is the key, so a new Player object for a rejoining player gets a fresh
        // entry.
        Object playerConnection = cachedPlayerConnection.get(player);
        if (playerConnection != null) {
            return playerConnection;
        } else {
            try {
                // Uses getField, which finds public fields including inherited ones, unlike
                // getFieldOriginal. The second getHandle call is answered from the handle cache.
                Field field = getHandle(player).getClass().getField("playerConnection");
                playerConnection = field.get(getHandle(player));
                // Pruning runs only on a miss: offline players are removed from the handle cache
                // and from this cache before the new entry is added.
                cachedHandles.keySet().removeIf(o -> o instanceof Player && !((Player) o).isOnline());
                cachedPlayerConnection.keySet().removeIf(p -> !p.isOnline());
                cachedPlayerConnection.put(player, playerConnection);
                return playerConnection;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * The method is resolved on the connection's runtime class with the server Packet class as
     * parameter. Any failure, including a null connection, returns null and caches nothing.
     */
    public static Method getSendPacket(Player player) {
        Method sendPacket = cachedSendPacket.get(player);
        if (sendPacket != null) {
            return sendPacket;
        } else {
            try {
                Method method = getPlayerConnection(player).getClass().getMethod("sendPacket", getNMSClass("Packet"));
                // Same offline pruning as getPlayerConnection, run only on a miss.
                cachedSendPacket.keySet().removeIf(p -> !p.isOnline());
                cachedSendPacket.put(player, method);
                return method;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the checked exception is thrown as is. The
        // RuntimeException return type lets callers write throw sneakyThrow(e); the method never
        // returns.
        throw (T) thrown;
    }

    static {
        cachedHandles = new HashMap();
        cachedFields = new HashMap();
        cachedOBCClass = new HashMap();
        cachedNMSClass = new HashMap();
        cachedConstructors = new HashMap();
        cachedMethods = new HashMap();
        cachedPlayerConnection = new HashMap();
        cachedSendPacket = new HashMap();
    }
}

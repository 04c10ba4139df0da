// Stand-in for the Bukkit API abstract class org.bukkit.potion.PotionEffectType (written for this project's calls).
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    private static final Map<Integer, PotionEffectType> BY_ID = new LinkedHashMap<>();
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    /**
     * Only ids 1 to 28 are registered here. Later Bukkit types such as conduit power, dolphin's
     * grace and bad omen are absent, so getById and getByName give null for them where Bukkit
     * returns a type.
     */
    public static final PotionEffectType SPEED = register(1, "speed", "SPEED");
    public static final PotionEffectType SLOWNESS = register(2, "slowness", "SLOW");
    public static final PotionEffectType HASTE = register(3, "haste", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = register(4, "mining_fatigue", "SLOW_DIGGING");
    public static final PotionEffectType STRENGTH = register(5, "strength", "INCREASE_DAMAGE");
    public static final PotionEffectType INSTANT_HEALTH = register(6, "instant_health", "HEAL");
    public static final PotionEffectType INSTANT_DAMAGE = register(7, "instant_damage", "HARM");
    public static final PotionEffectType JUMP_BOOST = register(8, "jump_boost", "JUMP");
    public static final PotionEffectType NAUSEA = register(9, "nausea", "CONFUSION");
    public static final PotionEffectType REGENERATION = register(10, "regeneration", "REGENERATION");
    public static final PotionEffectType RESISTANCE = register(11, "resistance", "DAMAGE_RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = register(12, "fire_resistance", "FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = register(13, "water_breathing", "WATER_BREATHING");
    public static final PotionEffectType INVISIBILITY = register(14, "invisibility", "INVISIBILITY");
    public static final PotionEffectType BLINDNESS = register(15, "blindness", "BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = register(16, "night_vision", "NIGHT_VISION");
    public static final PotionEffectType HUNGER = register(17, "hunger", "HUNGER");
    public static final PotionEffectType WEAKNESS = register(18, "weakness", "WEAKNESS");
    public static final PotionEffectType POISON = register(19, "poison", "POISON");
    public static final PotionEffectType WITHER = register(20, "wither", "WITHER");
    public static final PotionEffectType HEALTH_BOOST = register(21, "health_boost", "HEALTH_BOOST");
    public static final PotionEffectType ABSORPTION = register(22, "absorption", "ABSORPTION");
    public static final PotionEffectType SATURATION = register(23, "saturation", "SATURATION");
    public static final PotionEffectType GLOWING = register(24, "glowing", "GLOWING");
    public static final PotionEffectType LEVITATION = register(25, "levitation", "LEVITATION");
    public static final PotionEffectType LUCK = register(26, "luck", "LUCK");
    public static final PotionEffectType UNLUCK = register(27, "unluck", "UNLUCK");
    public static final PotionEffectType SLOW_FALLING = register(28, "slow_falling", "SLOW_FALLING");

    private static PotionEffectType register(int id, String key, String legacyName) {
        PotionEffectType type = new PotionEffectType() {
            @Override
            public NamespacedKey getKey() {
                return NamespacedKey.minecraft(key);
            }

            @Override
            public int getId() {
                return id;
            }

            @Override
            public String getName() {
                return legacyName;
            }
        };
        BY_ID.put(id, type);
        BY_NAME.put(legacyName, type);
        BY_NAME.put(key.toUpperCase(Locale.ROOT), type);
        return type;
    }

    public abstract int getId();

    public abstract String getName();

    public static PotionEffectType getById(int id) {
        return BY_ID.get(id);
    }

    /**
     * A null name fails here with NullPointerException from toUpperCase, whereas Bukkit rejects a
     * null name with IllegalArgumentException.
     */
    public static PotionEffectType getByName(String name) {
        return BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + getId() + ", " + getName() + "]";
    }
}

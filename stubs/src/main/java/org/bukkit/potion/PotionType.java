// Stand-in for the Bukkit API enum org.bukkit.potion.PotionType (written for this project's calls).
package org.bukkit.potion;

/**
 * This stub lacks Bukkit's UNCRAFTABLE and TURTLE_MASTER constants, along with the isInstant,
 * isExtendable, isUpgradeable and getMaxLevel queries.
 */
public enum PotionType {
    WATER(null),
    MUNDANE(null),
    THICK(null),
    AWKWARD(null),
    NIGHT_VISION(PotionEffectType.NIGHT_VISION),
    INVISIBILITY(PotionEffectType.INVISIBILITY),
    LEAPING(PotionEffectType.JUMP_BOOST),
    FIRE_RESISTANCE(PotionEffectType.FIRE_RESISTANCE),
    SWIFTNESS(PotionEffectType.SPEED),
    SLOWNESS(PotionEffectType.SLOWNESS),
    WATER_BREATHING(PotionEffectType.WATER_BREATHING),
    HEALING(PotionEffectType.INSTANT_HEALTH),
    HARMING(PotionEffectType.INSTANT_DAMAGE),
    POISON(PotionEffectType.POISON),
    REGENERATION(PotionEffectType.REGENERATION),
    STRENGTH(PotionEffectType.STRENGTH),
    WEAKNESS(PotionEffectType.WEAKNESS),
    LUCK(PotionEffectType.LUCK),
    SLOW_FALLING(PotionEffectType.SLOW_FALLING);

    private final PotionEffectType effect;

    PotionType(PotionEffectType effect) {
        this.effect = effect;
    }

    public PotionEffectType getEffectType() {
        return effect;
    }

    public static PotionType getByEffect(PotionEffectType effectType) {
        if (effectType == null) {
            return WATER;
        }
        for (PotionType type : values()) {
            if (effectType.equals(type.effect)) {
                return type;
            }
        }
        return null;
    }
}

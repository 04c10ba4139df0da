/*
 * Decides whether a material is a flat item under the current names. A material counts if its
 * exact Material.name() is in a fixed set, or if it falls into one of the suffix or prefix
 * families, which cover dyes, spawn eggs, boats, smithing templates and other groups. Only strings
 * are compared, so names that are newer than the running server just never match.
 */
package me.PM2.AdvancedCrates.items;

import java.util.Set;

import org.bukkit.Material;

/**
 * Flat items (drawn as a sprite, not as a block or a tool), by their current (1.13 and later)
 * material names. Matched by name, so names the running server lacks do no harm.
 */
public class Items2 {

    /**
     * Set.of throws on a duplicate element when the class initialises, so each name may appear
     * only once. Bare names such as BUCKET and MINECART are listed because the "_BUCKET" and
     * "_MINECART" suffixes need a leading underscore.
     */
    private static final Set<String> NAMES = Set.of("DIAMOND", "EMERALD", "COAL", "CHARCOAL", "REDSTONE", "LAPIS_LAZULI",
            "QUARTZ", "AMETHYST_SHARD", "NETHERITE_SCRAP", "GLOWSTONE_DUST", "SUGAR", "PAPER", "BOOK", "ENCHANTED_BOOK",
            "WRITABLE_BOOK", "WRITTEN_BOOK", "EXPERIENCE_BOTTLE", "POTION", "SPLASH_POTION", "LINGERING_POTION",
            "GLASS_BOTTLE", "HONEY_BOTTLE", "NETHER_STAR", "ENDER_PEARL", "ENDER_EYE", "SLIME_BALL", "MAGMA_CREAM",
            "BLAZE_POWDER", "GHAST_TEAR", "FEATHER", "STRING", "GUNPOWDER", "FLINT", "ARROW", "SPECTRAL_ARROW",
            "TIPPED_ARROW", "EGG", "SNOWBALL", "CLAY_BALL", "BRICK", "NETHER_BRICK", "LEATHER", "RABBIT_HIDE",
            "RABBIT_FOOT", "PRISMARINE_SHARD", "PRISMARINE_CRYSTALS", "SHULKER_SHELL", "TOTEM_OF_UNDYING", "ELYTRA",
            "SADDLE", "NAME_TAG", "LEAD", "COMPASS", "RECOVERY_COMPASS", "CLOCK", "MAP", "FILLED_MAP", "FIREWORK_ROCKET",
            "FIREWORK_STAR", "BUCKET", "MINECART", "APPLE", "GOLDEN_APPLE", "ENCHANTED_GOLDEN_APPLE", "BREAD", "COOKIE",
            "MELON_SLICE", "GLISTERING_MELON_SLICE", "PUMPKIN_PIE", "BEEF", "COOKED_BEEF", "PORKCHOP", "COOKED_PORKCHOP",
            "CHICKEN", "COOKED_CHICKEN", "COD", "COOKED_COD", "SALMON", "COOKED_SALMON", "MUTTON", "COOKED_MUTTON",
            "RABBIT", "COOKED_RABBIT", "CARROT", "POTATO", "BAKED_POTATO", "GOLDEN_CARROT", "SPIDER_EYE",
            "FERMENTED_SPIDER_EYE", "ROTTEN_FLESH", "CHORUS_FRUIT", "DRAGON_BREATH", "WHEAT", "HEART_OF_THE_SEA",
            "NAUTILUS_SHELL", "PHANTOM_MEMBRANE", "ECHO_SHARD", "DISC_FRAGMENT_5", "GOAT_HORN", "BUNDLE", "ARMADILLO_SCUTE",
            "TURTLE_SCUTE", "HEAVY_CORE", "OMINOUS_BOTTLE", "WIND_CHARGE", "TRIAL_KEY", "OMINOUS_TRIAL_KEY");

    public static boolean checkIfContains(Material m) {
        // Family examples: RED_DYE matches "_DYE", ZOMBIE_SPAWN_EGG matches "_SPAWN_EGG",
        // WATER_BUCKET matches "_BUCKET", BAMBOO_RAFT matches "_RAFT", WHEAT_SEEDS matches
        // "_SEEDS" and MUSIC_DISC_CAT matches the "MUSIC_DISC_" prefix.
        String name = m.name();
        return NAMES.contains(name) || name.endsWith("_INGOT") || name.endsWith("_NUGGET") || name.endsWith("_HELMET")
                || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")
                || name.endsWith("_DYE") || name.endsWith("_SPAWN_EGG") || name.endsWith("_BUCKET")
                || name.endsWith("_BOAT") || name.endsWith("_RAFT") || name.endsWith("_MINECART")
                || name.endsWith("_HORSE_ARMOR") || name.endsWith("_BANNER_PATTERN") || name.endsWith("_SEEDS")
                || name.endsWith("_POTTERY_SHERD") || name.endsWith("_SMITHING_TEMPLATE") || name.startsWith("MUSIC_DISC_");
    }
}

/*
 * Decides whether a material is a flat item under the legacy names. A material counts if its exact
 * Material.name() is in a fixed name set, or if it belongs to a family matched by a name suffix or
 * prefix. Only strings are compared, so a name the running server lacks just never matches.
 */
package me.PM2.AdvancedCrates.items;

import java.util.Set;

import org.bukkit.Material;

/**
 * Flat items (drawn as a sprite, not as a block or a tool), by their legacy (before 1.13)
 * material names. Matched by name, so names the running server lacks do no harm.
 */
public class Items {

    /**
     * Set.of rejects duplicate elements by throwing when the class initialises, so a name added
     * twice breaks this class. The set cannot be changed at run time.
     */
    private static final Set<String> NAMES = Set.of("DIAMOND", "EMERALD", "COAL", "REDSTONE", "INK_SACK", "QUARTZ",
            "GLOWSTONE_DUST", "SUGAR", "PAPER", "BOOK", "ENCHANTED_BOOK", "BOOK_AND_QUILL", "WRITTEN_BOOK", "EXP_BOTTLE",
            "POTION", "SPLASH_POTION", "LINGERING_POTION", "GLASS_BOTTLE", "NETHER_STAR", "ENDER_PEARL", "EYE_OF_ENDER",
            "SLIME_BALL", "MAGMA_CREAM", "BLAZE_POWDER", "GHAST_TEAR", "FEATHER", "STRING", "SULPHUR", "FLINT", "ARROW",
            "EGG", "SNOW_BALL", "CLAY_BALL", "CLAY_BRICK", "NETHER_BRICK_ITEM", "LEATHER", "RABBIT_HIDE", "RABBIT_FOOT",
            "PRISMARINE_SHARD", "PRISMARINE_CRYSTALS", "SHULKER_SHELL", "TOTEM", "ELYTRA", "SADDLE", "NAME_TAG", "LEASH",
            "COMPASS", "WATCH", "MAP", "EMPTY_MAP", "FIREWORK", "FIREWORK_CHARGE", "MONSTER_EGG", "BUCKET", "WATER_BUCKET",
            "LAVA_BUCKET", "MILK_BUCKET", "BOAT", "MINECART", "APPLE", "GOLDEN_APPLE", "BREAD", "COOKIE", "MELON",
            "PUMPKIN_PIE", "RAW_BEEF", "COOKED_BEEF", "PORK", "GRILLED_PORK", "RAW_CHICKEN", "COOKED_CHICKEN", "RAW_FISH",
            "COOKED_FISH", "MUTTON", "COOKED_MUTTON", "RABBIT", "COOKED_RABBIT", "CARROT_ITEM", "POTATO_ITEM",
            "BAKED_POTATO", "GOLDEN_CARROT", "SPIDER_EYE", "FERMENTED_SPIDER_EYE", "ROTTEN_FLESH", "CHORUS_FRUIT",
            "DRAGONS_BREATH", "WHEAT", "SEEDS", "IRON_BARDING", "GOLD_BARDING", "DIAMOND_BARDING");

    public static boolean checkIfContains(Material m) {
        // Family examples: IRON_INGOT matches "_INGOT", GOLD_RECORD matches "_RECORD" and RECORD_3
        // matches the "RECORD_" prefix. Plain MINECART has no underscore before it, so it is
        // listed in the set while STORAGE_MINECART is caught by "_MINECART".
        String name = m.name();
        return NAMES.contains(name) || name.endsWith("_INGOT") || name.endsWith("_NUGGET") || name.endsWith("_HELMET")
                || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")
                || name.endsWith("_MINECART") || name.startsWith("RECORD_") || name.endsWith("_RECORD");
    }
}

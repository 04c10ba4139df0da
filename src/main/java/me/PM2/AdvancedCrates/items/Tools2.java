package me.PM2.AdvancedCrates.items;

import java.util.Set;

import org.bukkit.Material;

/**
 * Items held like a tool (diagonally, by the handle), by their current (1.13 and later) material
 * names. Matched by name, so names the running server lacks do no harm.
 */
public class Tools2 {

    private static final Set<String> NAMES = Set.of("BOW", "CROSSBOW", "FISHING_ROD", "CARROT_ON_A_STICK",
            "WARPED_FUNGUS_ON_A_STICK", "STICK", "BLAZE_ROD", "BREEZE_ROD", "BONE", "TRIDENT", "MACE", "SHEARS",
            "FLINT_AND_STEEL", "BRUSH");

    public static boolean checkIfContains(Material m) {
        String name = m.name();
        // Shovels end in "_SHOVEL" here. "_AXE" does not match "_PICKAXE", so both are checked.
        return NAMES.contains(name) || name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_PICKAXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE");
    }
}

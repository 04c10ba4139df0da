package me.PM2.AdvancedCrates.items;

import java.util.Set;

import org.bukkit.Material;

/**
 * Items held like a tool (diagonally, by the handle), by their legacy (before 1.13) material
 * names. Matched by name, so names the running server lacks do no harm.
 */
public class Tools {

    private static final Set<String> NAMES = Set.of("BOW", "FISHING_ROD", "CARROT_STICK", "STICK", "BLAZE_ROD", "BONE",
            "SHEARS", "FLINT_AND_STEEL");

    public static boolean checkIfContains(Material m) {
        String name = m.name();
        // "_AXE" does not match "_PICKAXE", so both are checked. Legacy shovels end in "_SPADE".
        return NAMES.contains(name) || name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_PICKAXE")
                || name.endsWith("_SPADE") || name.endsWith("_HOE");
    }
}

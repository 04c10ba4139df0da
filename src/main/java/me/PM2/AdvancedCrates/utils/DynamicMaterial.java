package me.PM2.AdvancedCrates.utils;

import com.cryptomorin.xseries.advancedcrates.XMaterial;

import org.bukkit.inventory.ItemStack;

/**
 * Resolves configured material names, current or legacy (with a legacy data value), to the
 * material of the running server through XMaterial. An unknown name throws.
 */
public final class DynamicMaterial {

    public static final XMaterial SPLASH_POTION = XMaterial.SPLASH_POTION;

    private DynamicMaterial() {
    }

    public static XMaterial fromString(String name) {
        // orElseThrow with no argument throws NoSuchElementException for an unknown name.
        return XMaterial.matchXMaterial(name).orElseThrow();
    }

    /** A legacy name with its data value, e.g. WOOL and 14 for red wool. */
    public static XMaterial requestXMaterial(String name, byte data) {
        // Joined as "NAME:DATA", so WOOL and 14 are looked up as "WOOL:14".
        return XMaterial.matchXMaterial(name + ":" + data).orElseThrow();
    }

    public static XMaterial fromItemStack(ItemStack item) {
        return XMaterial.matchXMaterial(item);
    }
}

package me.PM2.AdvancedCrates.utils;

import com.cryptomorin.xseries.advancedcrates.SkullUtils;

import org.bukkit.inventory.ItemStack;

/** Puts a base64-encoded skin texture on a player head item. */
public final class SkullCreator {

    private SkullCreator() {
    }

    public static ItemStack itemWithBase64(ItemStack item, String base64) {
        // The meta is replaced and set back, so the given item itself is changed and returned.
        item.setItemMeta(SkullUtils.applySkin(item.getItemMeta(), base64));
        return item;
    }
}

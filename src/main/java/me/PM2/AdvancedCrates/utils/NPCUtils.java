package me.PM2.AdvancedCrates.utils;

import org.bukkit.Bukkit;

public class NPCUtils {

    /**
     * Citizens counts as installed when a plugin of that name is loaded, the same test used for
     * PlaceholderAPI and ItemsAdder.
     */
    public static boolean isCitizensInstalled() {
        // Checks only that the plugin is loaded, not that it is enabled.
        return Bukkit.getPluginManager().getPlugin("Citizens") != null;
    }
}

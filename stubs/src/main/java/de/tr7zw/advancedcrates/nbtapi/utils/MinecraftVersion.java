// Stand-in for the NBT-API enum de.tr7zw.nbtapi.utils.MinecraftVersion (written for this project's calls).
package de.tr7zw.advancedcrates.nbtapi.utils;

import org.bukkit.Bukkit;

/** Server versions by the CraftBukkit package suffix; the id is "1" + minor + revision (1_12_R1 -> 1121). */
public enum MinecraftVersion {
    MC1_8_R3, MC1_9_R1, MC1_9_R2, MC1_11_R1, MC1_13_R1, MC1_13_R2, MC1_14_R1, MC1_16_R1, MC1_17_R1,
    MC1_19_R3, MC1_20_R3, MC1_20_R4, MC1_21_R4, MC1_21_R6, MC1_21_R7;

    private static MinecraftVersion version;

    private final int versionId = Integer.parseInt(name().replaceAll("\\D", ""));

    public int getVersionId() {
        return versionId;
    }

    /** The running version, read once from the server class's package (org.bukkit.craftbukkit.v1_21_R7 -> MC1_21_R7). */
    public static MinecraftVersion getVersion() {
        if (version == null) {
            String pkg = Bukkit.getServer().getClass().getPackage().getName();
            version = valueOf("MC" + pkg.substring(pkg.lastIndexOf('.') + 2));
        }
        return version;
    }

    public static boolean isAtLeastVersion(MinecraftVersion other) {
        return getVersion().versionId >= other.versionId;
    }

    public static boolean isOlderOrEqualThanVersion(MinecraftVersion other) {
        return getVersion().versionId <= other.versionId;
    }
}

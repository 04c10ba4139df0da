package me.PM2.AdvancedCrates.utils;

import org.bukkit.Bukkit;

/** The running server's version: its package name and its Minecraft minor version. */
public final class VersionUtils {

    private VersionUtils() {
    }

    /** The version part of the server's package, e.g. "v1_21_R7" for org.bukkit.craftbukkit.v1_21_R7. */
    public static String getVersionRaw() {
        String pkg = Bukkit.getServer().getClass().getPackage().getName();
        // Everything after the last dot of the package name.
        return pkg.substring(pkg.lastIndexOf('.') + 1);
    }

    /** The minor version from the Bukkit version, e.g. 21 for "1.21.10-R0.1-SNAPSHOT". */
    private static int getMinorVersion() {
        // Reparsed on every call. A version string with no dot in its first part throws.
        return Integer.parseInt(Bukkit.getBukkitVersion().split("-")[0].split("\\.")[1]);
    }

    public enum Version {
        v1_13(13),
        v1_14(14);

        private final int minor;

        Version(int minor) {
            this.minor = minor;
        }

        public boolean isServerVersionOrLater() {
            // Compares the minor number only, so a 1.14 server counts as 1.13 or later.
            return getMinorVersion() >= minor;
        }
    }
}

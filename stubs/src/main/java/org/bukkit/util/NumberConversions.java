// Stand-in for the Bukkit API class org.bukkit.util.NumberConversions (written for XSeries' calls).
package org.bukkit.util;

public final class NumberConversions {
    private NumberConversions() {
    }

    public static double square(double num) {
        return num * num;
    }
}

// Stand-in for the Bukkit API interface org.bukkit.permissions.Permissible (written for this project's calls).
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    /** Ops have every permission. */
    boolean hasPermission(String name);
}

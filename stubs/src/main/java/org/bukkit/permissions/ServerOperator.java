// Stand-in for the Bukkit API interface org.bukkit.permissions.ServerOperator (written for this project's calls).
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}

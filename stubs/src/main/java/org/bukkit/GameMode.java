// Stand-in for the Bukkit API enum org.bukkit.GameMode (written for this project's calls).
package org.bukkit;

public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}

// Stand-in for the Bukkit API enum org.bukkit.event.EventPriority (written for this project's calls).
package org.bukkit.event;

/** Handlers run in declaration order: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}

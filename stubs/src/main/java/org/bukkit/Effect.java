// Stand-in for the Bukkit API enum org.bukkit.Effect (written for this project's calls).
package org.bukkit;

public enum Effect {
    SMOKE,
    MOBSPAWNER_FLAMES,
    ENDER_SIGNAL,
    STEP_SOUND,
    POTION_BREAK,
    EXTINGUISH
}

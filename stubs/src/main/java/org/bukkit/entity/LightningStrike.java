// Stand-in for the Bukkit API interface org.bukkit.entity.LightningStrike (written for this project's calls).
package org.bukkit.entity;

public interface LightningStrike extends Entity {
    boolean isEffect();
}

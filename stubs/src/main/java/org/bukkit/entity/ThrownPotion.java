// Stand-in for the Bukkit API interface org.bukkit.entity.ThrownPotion (XSeries' XPotion names it in a signature).
package org.bukkit.entity;

public interface ThrownPotion extends Projectile {
}

// Stand-in for the Bukkit API interface org.bukkit.entity.Projectile (XSeries' XPotion names it in a signature).
package org.bukkit.entity;

public interface Projectile extends Entity {
}

// Stand-in for the Bukkit API interface org.bukkit.inventory.meta.Damageable (written for this project's calls).
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);
}

// Stand-in for the Bukkit API interface org.bukkit.inventory.ItemFactory (written for this project's calls).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    ItemMeta getItemMeta(Material material);

    ItemMeta asMetaFor(ItemMeta meta, Material material);
}

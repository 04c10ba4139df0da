// Stand-in for the Bukkit API interface org.bukkit.inventory.meta.SkullMeta (written for this project's calls).
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwner(String owner);

    boolean setOwningPlayer(OfflinePlayer owner);
}

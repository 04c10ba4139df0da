// Stand-in for the Bukkit API interface org.bukkit.persistence.PersistentDataContainer (written for this project's calls).
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    Set<NamespacedKey> getKeys();

    void remove(NamespacedKey key);
}

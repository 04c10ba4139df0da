// Stand-in for the Bukkit API interface org.bukkit.Chunk (written for this project's calls).
package org.bukkit;

public interface Chunk {
    boolean isLoaded();

    void setForceLoaded(boolean forced);
}

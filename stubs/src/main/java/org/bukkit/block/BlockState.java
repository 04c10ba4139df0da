// Stand-in for the Bukkit API interface org.bukkit.block.BlockState (written for this project's calls).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    Block getBlock();

    Material getType();

    World getWorld();

    Location getLocation();

    boolean update(boolean force);

    boolean update(boolean force, boolean applyPhysics);
}

// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.block.CraftBlockState: a snapshot of a block's type.
package org.bukkit.craftbukkit.v1_21_R7.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

public class CraftBlockState implements BlockState {
    private final CraftBlock block;
    private final Material type;

    public CraftBlockState(CraftBlock block) {
        this.block = block;
        this.type = block.getType();
    }

    /** A state that belongs to no placed block (an item's block state). */
    CraftBlockState(Material type) {
        this.block = null;
        this.type = type;
    }

    public boolean isPlaced() {
        return block != null;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public World getWorld() {
        return block == null ? null : block.getWorld();
    }

    @Override
    public Location getLocation() {
        return block == null ? null : block.getLocation();
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        boolean updated = update(force);
        // As on the server, the players in the block's world are sent the block.
        if (updated && block != null) {
            for (Player player : block.getWorld().getPlayers()) {
                player.sendBlockChange(block.getLocation(), type, (byte) 0);
            }
        }
        return updated;
    }

    @Override
    public boolean update(boolean force) {
        // Sends players nothing, unlike CraftBukkit, where this is update(force, true).
        if (block == null) {
            return true;
        }
        if (block.getType() != type && !force) {
            return false;
        }
        block.setType(type);
        return true;
    }
}

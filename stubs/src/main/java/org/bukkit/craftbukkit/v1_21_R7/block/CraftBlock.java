// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.block.CraftBlock: a position in a world whose type the world keeps.
package org.bukkit.craftbukkit.v1_21_R7.block;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;

public class CraftBlock implements Block {
    private final CraftWorld world;
    private final int x;
    private final int y;
    private final int z;

    public CraftBlock(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public byte getData() {
        // Always 0, while CraftBukkit returns the block's legacy data value.
        return 0;
    }

    @Override
    public BlockData getBlockData() {
        return new CraftBlockData(getType());
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public CraftWorld getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    @Override
    public BlockState getState() {
        Material type = getType();
        // Only containers and player heads get their own state type; CraftBukkit gives typed
        // states to many more blocks, such as signs and furnaces.
        if (CraftContainer.isContainer(type)) {
            return new CraftContainer(this);
        }
        if (type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD) {
            return new CraftSkull(this);
        }
        return new CraftBlockState(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftBlock && ((CraftBlock) o).world == world && ((CraftBlock) o).x == x && ((CraftBlock) o).y == y && ((CraftBlock) o).z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "CraftBlock{pos=" + x + "," + y + "," + z + ",type=" + getType() + "}";
    }
}

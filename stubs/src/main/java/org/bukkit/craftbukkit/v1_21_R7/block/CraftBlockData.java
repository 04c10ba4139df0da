// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.block.data.CraftBlockData (only the material is kept).
package org.bukkit.craftbukkit.v1_21_R7.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class CraftBlockData implements BlockData {
    private final Material material;

    public CraftBlockData(Material material) {
        this.material = material;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the material alone; CraftBukkit also compares properties such as facing.
        return o instanceof CraftBlockData && ((CraftBlockData) o).material == material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }
}

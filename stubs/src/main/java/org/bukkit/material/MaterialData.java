// Stand-in for the Bukkit API class org.bukkit.material.MaterialData (written for this project's calls).
package org.bukkit.material;

import org.bukkit.Material;

public class MaterialData implements Cloneable {
    private final Material type;
    private byte data;

    public MaterialData(Material type, byte data) {
        this.type = type;
        this.data = data;
    }

    public byte getData() {
        return data;
    }

    public Material getItemType() {
        return type;
    }

    @Override
    public String toString() {
        return type + "(" + data + ")";
    }
}

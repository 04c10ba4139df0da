// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.inventory.CraftMetaBlockState: the meta of container items, keeping their contents.
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.craftbukkit.v1_21_R7.block.CraftContainer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

public class CraftMetaBlockState extends CraftMetaItem implements BlockStateMeta {
    private final Material material;
    private ItemStack[] contents;

    CraftMetaBlockState(CraftMetaItem meta, Material material) {
        super(meta);
        this.material = material;
        if (meta instanceof CraftMetaBlockState) {
            contents = copy(((CraftMetaBlockState) meta).contents);
        }
    }

    @Override
    public BlockState getBlockState() {
        return new CraftContainer(material, copy(contents));
    }

    @Override
    public void setBlockState(BlockState blockState) {
        // Only the inventory contents survive here, and a state that is not a Container fails on
        // the cast; CraftBukkit keeps the whole block entity data, such as a custom name, and
        // rejects with an IllegalArgumentException a state that does not fit the material.
        contents = copy(((Container) blockState).getInventory().getContents());
        if (Arrays.stream(contents).allMatch(item -> item == null)) {
            contents = null;
        }
    }

    private static ItemStack[] copy(ItemStack[] items) {
        if (items == null) {
            return null;
        }
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = items[i] == null ? null : items[i].clone();
        }
        return copy;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && contents == null;
    }

    @Override
    public CraftMetaBlockState clone() {
        CraftMetaBlockState clone = (CraftMetaBlockState) super.clone();
        clone.contents = copy(contents);
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Arrays.equals(contents, ((CraftMetaBlockState) obj).contents);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Arrays.hashCode(contents);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (contents != null) {
            Map<String, Object> items = new LinkedHashMap<>();
            for (int i = 0; i < contents.length; i++) {
                if (contents[i] != null) {
                    items.put(String.valueOf(i), contents[i].serialize());
                }
            }
            map.put("size", contents.length);
            map.put("items", items);
        }
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    void deserialize(Map<String, Object> map) {
        super.deserialize(map);
        if (map.get("items") != null) {
            contents = new ItemStack[((Number) map.get("size")).intValue()];
            ((Map<String, Object>) map.get("items")).forEach((slot, item) -> contents[Integer.parseInt(slot)] = ItemStack.deserialize((Map<String, Object>) item));
        }
    }
}

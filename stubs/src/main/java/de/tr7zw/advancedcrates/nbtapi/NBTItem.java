// Stand-in for the NBT-API class de.tr7zw.nbtapi.NBTItem (written for this project's calls).
package de.tr7zw.advancedcrates.nbtapi;

import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftMetaItem;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import java.util.LinkedHashMap;

/** The custom tags of a copy of an item; getItem() gives the copy with the changes. */
public class NBTItem extends NBTCompound {

    private final ItemStack item;
    private final ItemMeta meta;

    public NBTItem(ItemStack item) {
        this(item.clone(), item.getItemMeta());
    }

    private NBTItem(ItemStack item, ItemMeta meta) {
        super(meta == null ? new LinkedHashMap<>() : ((CraftMetaItem) meta).getCustomTags());
        this.item = item;
        this.meta = meta;
    }

    public boolean hasNBTData() {
        return !map.isEmpty();
    }

    /** The whole tag compound, or null when the item has none. */
    public NBTCompound getCompound() {
        return map.isEmpty() ? null : this;
    }

    /** Copies this item's custom tags into the given item. */
    public void mergeCustomNBT(ItemStack target) {
        ItemMeta targetMeta = target.getItemMeta();
        new NBTCompound(((CraftMetaItem) targetMeta).getCustomTags()).mergeCompound(this);
        target.setItemMeta(targetMeta);
    }

    public ItemStack getItem() {
        if (meta != null) item.setItemMeta(meta);
        return item;
    }
}

// Stand-in for the NBT-API class de.tr7zw.nbtapi.NBT (written for this project's calls).
package de.tr7zw.advancedcrates.nbtapi;

import de.tr7zw.advancedcrates.nbtapi.iface.ReadWriteNBT;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftMetaItem;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Item data in the 1.20.5+ shape: an item is {id:"minecraft:stone",count:1,components:{...}},
 * its components are the meta's serialized fields as "minecraft:<key>" (custom tags being
 * "minecraft:custom_data"), and the custom tags are what get/modify read and write.
 */
public class NBT {

    /** Meta field -> component name, where they differ. */
    private static final String[][] COMPONENT_NAMES = {
            {"custom-tags", "custom_data"}, {"display-name", "custom_name"}, {"attribute-modifiers", "attribute_modifiers"}};

    private NBT() {
    }

    private static Map<String, Object> tags(ItemMeta meta) {
        return meta == null ? new LinkedHashMap<>() : ((CraftMetaItem) meta).getCustomTags();
    }

    /** Reads the item's custom tags (a copy; changes are not kept). */
    public static <T> T get(ItemStack item, Function<ReadWriteNBT, T> getter) {
        return getter.apply(new NBTCompound(tags(item.getItemMeta())));
    }

    /** Changes the item's custom tags in place. */
    public static void modify(ItemStack item, Consumer<ReadWriteNBT> modifier) {
        ItemMeta meta = item.getItemMeta();
        modifier.accept(new NBTCompound(tags(meta)));
        item.setItemMeta(meta);
    }

    /** Changes the item's components in place. */
    public static void modifyComponents(ItemStack item, Consumer<ReadWriteNBT> modifier) {
        ItemMeta meta = item.getItemMeta();
        NBTCompound components = toComponents(meta == null ? new LinkedHashMap<>() : ((CraftMetaItem) meta).serialize());
        modifier.accept(components);
        if (meta != null) item.setItemMeta(CraftMetaItem.deserialize(item.getType(), fromComponents(components)));
    }

    /** True when the custom tag is set to a true, non-zero or non-empty value. */
    public static boolean hasTrueTag(ItemStack item, String key) {
        Object value = tags(item.getItemMeta()).get(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value instanceof String) return !((String) value).isEmpty();
        return value != null;
    }

    public static boolean valueMatches(ItemStack item, String key, Object value) {
        return Objects.equals(tags(item.getItemMeta()).get(key), value);
    }

    /** The whole item: id, count and components. */
    @SuppressWarnings("unchecked")
    public static ReadWriteNBT itemStackToNBT(ItemStack item) {
        Map<String, Object> serialized = item.serialize();
        Map<String, Object> nbt = new LinkedHashMap<>();
        nbt.put("id", "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT));
        nbt.put("count", item.getAmount());
        if (serialized.get("meta") != null) nbt.put("components", toComponents((Map<String, Object>) serialized.get("meta")).map);
        return new NBTCompound(nbt);
    }

    public static ItemStack itemStackFromNBT(ReadWriteNBT nbt) {
        NBTCompound compound = (NBTCompound) nbt;
        Map<String, Object> serialized = new LinkedHashMap<>();
        serialized.put("type", Material.matchMaterial(compound.getString("id")).name());
        if (compound.map.get("count") != null) serialized.put("amount", compound.map.get("count"));
        NBTCompound components = compound.getCompound("components");
        if (components != null) serialized.put("meta", fromComponents(components));
        return ItemStack.deserialize(serialized);
    }

    /**
     * Malformed text throws IllegalArgumentException here, where NBT-API throws its own
     * NbtApiException.
     */
    public static ReadWriteNBT parseNBT(String snbt) {
        return NBTCompound.parse(snbt);
    }

    private static NBTCompound toComponents(Map<String, Object> meta) {
        Map<String, Object> components = new LinkedHashMap<>();
        meta.forEach((key, value) -> {
            String name = key;
            for (String[] pair : COMPONENT_NAMES) if (pair[0].equals(key)) name = pair[1];
            components.put("minecraft:" + name, NBTCompound.copy(value));
        });
        return new NBTCompound(components);
    }

    private static Map<String, Object> fromComponents(NBTCompound components) {
        Map<String, Object> meta = new LinkedHashMap<>();
        components.map.forEach((component, value) -> {
            String key = component.startsWith("minecraft:") ? component.substring(10) : component;
            for (String[] pair : COMPONENT_NAMES) if (pair[1].equals(key)) key = pair[0];
            meta.put(key, NBTCompound.copy(value));
        });
        return meta;
    }
}

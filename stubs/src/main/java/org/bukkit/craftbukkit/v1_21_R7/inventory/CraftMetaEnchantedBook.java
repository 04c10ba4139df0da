// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.inventory.CraftMetaEnchantedBook (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

public class CraftMetaEnchantedBook extends CraftMetaItem implements EnchantmentStorageMeta {
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    CraftMetaEnchantedBook(CraftMetaItem meta) {
        super(meta);
        if (meta instanceof CraftMetaEnchantedBook) {
            enchantments = new LinkedHashMap<>(((CraftMetaEnchantedBook) meta).enchantments);
        }
    }

    @Override
    public Map<Enchantment, Integer> getStoredEnchants() {
        return new LinkedHashMap<>(enchantments);
    }

    @Override
    public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreRestrictions) {
        if (ignoreRestrictions || level >= 1 && level <= ench.getMaxLevel()) {
            Integer old = enchantments.put(ench, level);
            return old == null || old != level;
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && enchantments.isEmpty();
    }

    @Override
    public CraftMetaEnchantedBook clone() {
        CraftMetaEnchantedBook clone = (CraftMetaEnchantedBook) super.clone();
        clone.enchantments = new LinkedHashMap<>(enchantments);
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && enchantments.equals(((CraftMetaEnchantedBook) obj).enchantments);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + enchantments.hashCode();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (!enchantments.isEmpty()) {
            map.put("stored-enchants", enchantsToMap(enchantments));
        }
        return map;
    }

    @Override
    void deserialize(Map<String, Object> map) {
        super.deserialize(map);
        enchantments = enchantsFromMap(map.get("stored-enchants"));
    }
}

// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.inventory.CraftMetaItem: the plain item meta, base of all metas.
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class CraftMetaItem implements ItemMeta, Damageable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private int damage;
    private Multimap<Attribute, AttributeModifier> attributeModifiers = LinkedHashMultimap.create();
    private Map<String, Object> customTags = new LinkedHashMap<>();
    private Map<NamespacedKey, Object> persistentData = new LinkedHashMap<>();

    CraftMetaItem(CraftMetaItem meta) {
        if (meta == null) {
            return;
        }
        displayName = meta.displayName;
        lore = meta.lore == null ? null : new ArrayList<>(meta.lore);
        customModelData = meta.customModelData;
        enchantments = new LinkedHashMap<>(meta.enchantments);
        flags = EnumSet.copyOf(meta.flags);
        unbreakable = meta.unbreakable;
        damage = meta.damage;
        attributeModifiers = LinkedHashMultimap.create(meta.attributeModifiers);
        customTags = copyMap(meta.customTags);
        persistentData = new LinkedHashMap<>(meta.persistentData);
    }

    /** The NBT tags of this item beyond the Bukkit fields (kept by the NBT-API replacement). */
    public Map<String, Object> getCustomTags() {
        return customTags;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public boolean hasEnchants() {
        return !enchantments.isEmpty();
    }

    @Override
    public boolean hasEnchant(Enchantment ench) {
        return enchantments.containsKey(ench);
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        Integer level = enchantments.get(ench);
        return level == null ? 0 : level;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchantments);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreRestrictions) {
        if (ignoreRestrictions || level >= 1 && level <= ench.getMaxLevel()) {
            Integer old = enchantments.put(ench, level);
            return old == null || old != level;
        }
        return false;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchantments.remove(ench) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... hideFlags) {
        flags.addAll(List.of(hideFlags));
    }

    @Override
    public void removeItemFlags(ItemFlag... hideFlags) {
        flags.removeAll(List.of(hideFlags));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return new LinkedHashSet<>(flags);
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public boolean hasAttributeModifiers() {
        return !attributeModifiers.isEmpty();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        // The copy is mutable here and changing it does not touch this meta; CraftBukkit returns
        // an immutable copy, so callers that change the result would throw there.
        return hasAttributeModifiers() ? LinkedHashMultimap.create(attributeModifiers) : null;
    }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        for (AttributeModifier existing : attributeModifiers.values()) {
            if (existing.getUniqueId().equals(modifier.getUniqueId())) {
                throw new IllegalArgumentException("Cannot register AttributeModifier. Modifier is already applied! " + modifier);
            }
        }
        return attributeModifiers.put(attribute, modifier);
    }

    @Override
    public boolean removeAttributeModifier(Attribute attribute) {
        return !attributeModifiers.removeAll(attribute).isEmpty();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        // This view only lists and removes keys of persistentData; CraftBukkit returns the meta's
        // own container, which also stores and reads typed values.
        return new PersistentDataContainer() {
            @Override
            public Set<NamespacedKey> getKeys() {
                return new LinkedHashSet<>(persistentData.keySet());
            }

            @Override
            public void remove(NamespacedKey key) {
                persistentData.remove(key);
            }
        };
    }

    /** True when no field is set, so the stack counts as having no meta. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && enchantments.isEmpty() && flags.isEmpty() && !unbreakable
                && damage == 0 && attributeModifiers.isEmpty() && customTags.isEmpty() && persistentData.isEmpty();
    }

    @Override
    public CraftMetaItem clone() {
        try {
            CraftMetaItem clone = (CraftMetaItem) super.clone();
            clone.lore = lore == null ? null : new ArrayList<>(lore);
            clone.enchantments = new LinkedHashMap<>(enchantments);
            clone.flags = EnumSet.copyOf(flags);
            clone.attributeModifiers = LinkedHashMultimap.create(attributeModifiers);
            clone.customTags = copyMap(customTags);
            clone.persistentData = new LinkedHashMap<>(persistentData);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CraftMetaItem o = (CraftMetaItem) obj;
        return Objects.equals(displayName, o.displayName) && Objects.equals(lore, o.lore) && Objects.equals(customModelData, o.customModelData)
                && enchantments.equals(o.enchantments) && flags.equals(o.flags) && unbreakable == o.unbreakable && damage == o.damage
                && attributeModifiers.equals(o.attributeModifiers) && customTags.equals(o.customTags) && persistentData.equals(o.persistentData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, enchantments, flags, unbreakable, damage, attributeModifiers, customTags, persistentData);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + serialize();
    }

    /** The set fields as plain values (String, Number, Boolean, List, Map). */
    public Map<String, Object> serialize() {
        // Unlike CraftBukkit, no meta-type entry is written, so the static deserialize takes the
        // meta kind from the material, and persistent data is left out, so a round trip drops it.
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (lore != null) {
            map.put("lore", new ArrayList<>(lore));
        }
        if (customModelData != null) {
            map.put("custom-model-data", customModelData);
        }
        if (!enchantments.isEmpty()) {
            map.put("enchants", enchantsToMap(enchantments));
        }
        if (!flags.isEmpty()) {
            List<String> names = new ArrayList<>();
            flags.forEach(flag -> names.add(flag.name()));
            map.put("ItemFlags", names);
        }
        if (unbreakable) {
            map.put("Unbreakable", true);
        }
        if (damage != 0) {
            map.put("Damage", damage);
        }
        if (!attributeModifiers.isEmpty()) {
            List<Object> list = new ArrayList<>();
            attributeModifiers.forEach((attribute, modifier) -> {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("attribute", attribute.name());
                entry.put("uuid", modifier.getUniqueId().toString());
                entry.put("name", modifier.getName());
                entry.put("amount", modifier.getAmount());
                entry.put("operation", modifier.getOperation().name());
                if (modifier.getSlot() != null) {
                    entry.put("slot", modifier.getSlot().name());
                }
                list.add(entry);
            });
            map.put("attribute-modifiers", list);
        }
        if (!customTags.isEmpty()) {
            map.put("custom-tags", copyMap(customTags));
        }
        return map;
    }

    /** Sets the fields that serialize() wrote. */
    @SuppressWarnings("unchecked")
    void deserialize(Map<String, Object> map) {
        displayName = (String) map.get("display-name");
        if (map.get("lore") != null) {
            lore = new ArrayList<>((List<String>) map.get("lore"));
        }
        if (map.get("custom-model-data") != null) {
            customModelData = ((Number) map.get("custom-model-data")).intValue();
        }
        enchantments = enchantsFromMap(map.get("enchants"));
        if (map.get("ItemFlags") != null) {
            for (Object name : (List<Object>) map.get("ItemFlags")) {
                flags.add(ItemFlag.valueOf((String) name));
            }
        }
        unbreakable = Boolean.TRUE.equals(map.get("Unbreakable"));
        if (map.get("Damage") != null) {
            damage = ((Number) map.get("Damage")).intValue();
        }
        if (map.get("attribute-modifiers") != null) {
            for (Object o : (List<Object>) map.get("attribute-modifiers")) {
                Map<String, Object> entry = (Map<String, Object>) o;
                attributeModifiers.put(Attribute.valueOf((String) entry.get("attribute")), new AttributeModifier(UUID.fromString((String) entry.get("uuid")),
                        (String) entry.get("name"), ((Number) entry.get("amount")).doubleValue(),
                        AttributeModifier.Operation.valueOf((String) entry.get("operation")),
                        entry.get("slot") == null ? null : EquipmentSlot.valueOf((String) entry.get("slot"))));
            }
        }
        if (map.get("custom-tags") != null) {
            customTags = copyMap((Map<String, Object>) map.get("custom-tags"));
        }
    }

    /** Builds the meta for the given material from the values serialize() wrote. */
    public static ItemMeta deserialize(Material type, Map<String, Object> map) {
        CraftMetaItem meta = (CraftMetaItem) CraftItemFactory.instance().getItemMeta(type);
        if (meta != null) {
            meta.deserialize(map);
        }
        return meta;
    }

    static Map<String, Object> enchantsToMap(Map<Enchantment, Integer> enchants) {
        Map<String, Object> map = new LinkedHashMap<>();
        enchants.forEach((enchantment, level) -> map.put(enchantment.getName(), level));
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<Enchantment, Integer> enchantsFromMap(Object value) {
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        // When Enchantment.getByName gives null for an unknown name, null becomes a key here;
        // CraftBukkit skips such entries.
        if (value != null) {
            ((Map<String, Object>) value).forEach((name, level) -> enchants.put(Enchantment.getByName(name), ((Number) level).intValue()));
        }
        return enchants;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> map) {
        return (Map<String, Object>) deepCopy(map);
    }

    @SuppressWarnings("unchecked")
    private static Object deepCopy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> copy.put(k, deepCopy(v)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<Object>) value).forEach(v -> copy.add(deepCopy(v)));
            return copy;
        }
        return value;
    }
}

// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.inventory.CraftMetaPotion (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Color;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public class CraftMetaPotion extends CraftMetaItem implements PotionMeta {
    private PotionData type;
    private List<PotionEffect> customEffects = new ArrayList<>();
    private Color color;

    CraftMetaPotion(CraftMetaItem meta) {
        super(meta);
        if (meta instanceof CraftMetaPotion) {
            CraftMetaPotion potion = (CraftMetaPotion) meta;
            type = potion.type;
            customEffects = new ArrayList<>(potion.customEffects);
            color = potion.color;
        }
    }

    @Override
    public void setBasePotionData(PotionData data) {
        type = data;
    }

    @Override
    public PotionData getBasePotionData() {
        return type;
    }

    @Override
    public List<PotionEffect> getCustomEffects() {
        return new ArrayList<>(customEffects);
    }

    @Override
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < customEffects.size(); i++) {
            if (customEffects.get(i).getType().equals(effect.getType())) {
                if (!overwrite) {
                    return false;
                }
                // This reports a change even when the new effect equals the old one; CraftBukkit
                // returns false when amplifier, duration and ambient flag all match.
                customEffects.set(i, effect);
                return true;
            }
        }
        customEffects.add(effect);
        return true;
    }

    @Override
    public boolean clearCustomEffects() {
        boolean changed = !customEffects.isEmpty();
        customEffects.clear();
        return changed;
    }

    @Override
    public boolean hasColor() {
        return color != null;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && type == null && customEffects.isEmpty() && color == null;
    }

    @Override
    public CraftMetaPotion clone() {
        CraftMetaPotion clone = (CraftMetaPotion) super.clone();
        clone.customEffects = new ArrayList<>(customEffects);
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        CraftMetaPotion o = (CraftMetaPotion) obj;
        return Objects.equals(type, o.type) && customEffects.equals(o.customEffects) && Objects.equals(color, o.color);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hash(type, customEffects, color);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (type != null) {
            map.put("potion-type", type.getType().name());
            map.put("extended", type.isExtended());
            map.put("upgraded", type.isUpgraded());
        }
        if (!customEffects.isEmpty()) {
            List<Object> list = new ArrayList<>();
            for (PotionEffect effect : customEffects) {
                // Only type, duration and amplifier are written, so after deserialize the ambient
                // and particle flags take the defaults of the three-argument PotionEffect
                // constructor; CraftBukkit keeps them through serialization.
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("effect", effect.getType().getName());
                entry.put("duration", effect.getDuration());
                entry.put("amplifier", effect.getAmplifier());
                list.add(entry);
            }
            map.put("custom-effects", list);
        }
        if (color != null) {
            map.put("custom-color", color.asRGB());
        }
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    void deserialize(Map<String, Object> map) {
        super.deserialize(map);
        if (map.get("potion-type") != null) {
            type = new PotionData(PotionType.valueOf((String) map.get("potion-type")), Boolean.TRUE.equals(map.get("extended")),
                    Boolean.TRUE.equals(map.get("upgraded")));
        }
        if (map.get("custom-effects") != null) {
            for (Object o : (List<Object>) map.get("custom-effects")) {
                Map<String, Object> entry = (Map<String, Object>) o;
                customEffects.add(new PotionEffect(PotionEffectType.getByName((String) entry.get("effect")),
                        ((Number) entry.get("duration")).intValue(), ((Number) entry.get("amplifier")).intValue()));
            }
        }
        if (map.get("custom-color") != null) {
            color = Color.fromRGB(((Number) map.get("custom-color")).intValue());
        }
    }
}

// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.inventory.CraftMetaFirework (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.inventory.meta.FireworkMeta;

public class CraftMetaFirework extends CraftMetaItem implements FireworkMeta {
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;

    CraftMetaFirework(CraftMetaItem meta) {
        super(meta);
        if (meta instanceof CraftMetaFirework) {
            effects = new ArrayList<>(((CraftMetaFirework) meta).effects);
            power = ((CraftMetaFirework) meta).power;
        }
    }

    @Override
    public void addEffect(FireworkEffect effect) {
        // A null effect is appended here, while CraftBukkit rejects it with an
        // IllegalArgumentException.
        effects.add(effect);
    }

    @Override
    public void addEffects(FireworkEffect... effects) {
        this.effects.addAll(List.of(effects));
    }

    @Override
    public void addEffects(Iterable<FireworkEffect> effects) {
        effects.forEach(this.effects::add);
    }

    @Override
    public List<FireworkEffect> getEffects() {
        return new ArrayList<>(effects);
    }

    @Override
    public void clearEffects() {
        effects.clear();
    }

    @Override
    public int getPower() {
        return power;
    }

    @Override
    public void setPower(int power) {
        if (power < 0 || power > 255) {
            throw new IllegalArgumentException("Power cannot be less than zero or greater than 255: " + power);
        }
        this.power = power;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && effects.isEmpty() && power == 0;
    }

    @Override
    public CraftMetaFirework clone() {
        CraftMetaFirework clone = (CraftMetaFirework) super.clone();
        clone.effects = new ArrayList<>(effects);
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && effects.equals(((CraftMetaFirework) obj).effects) && power == ((CraftMetaFirework) obj).power;
    }

    @Override
    public int hashCode() {
        return (super.hashCode() * 31 + effects.hashCode()) * 31 + power;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (!effects.isEmpty()) {
            List<Object> list = new ArrayList<>();
            for (FireworkEffect effect : effects) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("type", effect.getType().name());
                entry.put("flicker", effect.hasFlicker());
                entry.put("trail", effect.hasTrail());
                entry.put("colors", rgb(effect.getColors()));
                entry.put("fade-colors", rgb(effect.getFadeColors()));
                list.add(entry);
            }
            map.put("firework-effects", list);
        }
        if (power != 0) {
            map.put("power", power);
        }
        return map;
    }

    private static List<Object> rgb(List<Color> colors) {
        List<Object> list = new ArrayList<>();
        colors.forEach(color -> list.add(color.asRGB()));
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    void deserialize(Map<String, Object> map) {
        super.deserialize(map);
        if (map.get("firework-effects") != null) {
            for (Object o : (List<Object>) map.get("firework-effects")) {
                Map<String, Object> entry = (Map<String, Object>) o;
                List<Color> colors = new ArrayList<>();
                List<Color> fade = new ArrayList<>();
                ((List<Object>) entry.get("colors")).forEach(c -> colors.add(Color.fromRGB(((Number) c).intValue())));
                ((List<Object>) entry.get("fade-colors")).forEach(c -> fade.add(Color.fromRGB(((Number) c).intValue())));
                effects.add(FireworkEffect.builder().with(FireworkEffect.Type.valueOf((String) entry.get("type")))
                        .flicker(Boolean.TRUE.equals(entry.get("flicker"))).trail(Boolean.TRUE.equals(entry.get("trail")))
                        .withColor(colors).withFade(fade).build());
            }
        }
        if (map.get("power") != null) {
            power = ((Number) map.get("power")).intValue();
        }
    }
}

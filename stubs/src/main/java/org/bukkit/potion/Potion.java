// Stand-in for the Bukkit API class org.bukkit.potion.Potion (written for this project's calls).
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.Collection;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;

public class Potion {
    private final PotionType type;
    private final int level;
    private final boolean splash;
    private final boolean extended;
    private final Collection<PotionEffect> effects = new ArrayList<>();

    public Potion(PotionType type, int level, boolean splash) {
        this(type, level, splash, false);
    }

    public Potion(PotionType type, int level, boolean splash, boolean extended) {
        this.type = type;
        this.level = level;
        this.splash = splash;
        this.extended = extended;
        if (type != null && type.getEffectType() != null) {
            // Every type gets a fixed 3600 or 9600 ticks here, whereas Bukkit asks its potion
            // brewer for the effects, so there the durations depend on the type.
            effects.add(new PotionEffect(type.getEffectType(), extended ? 9600 : 3600, level - 1));
        }
    }

    public static Potion fromItemStack(ItemStack item) {
        if (!(item.getItemMeta() instanceof PotionMeta)) {
            throw new IllegalArgumentException("Not a potion: " + item.getType());
        }
        PotionData data = ((PotionMeta) item.getItemMeta()).getBasePotionData();
        if (data == null) {
            return new Potion(PotionType.WATER, 1, item.getType() == Material.SPLASH_POTION);
        }
        return new Potion(data.getType(), data.isUpgraded() ? 2 : 1, item.getType() == Material.SPLASH_POTION, data.isExtended());
    }

    public void apply(ItemStack to) {
        to.setType(splash ? Material.SPLASH_POTION : Material.POTION);
        PotionMeta meta = (PotionMeta) to.getItemMeta();
        meta.setBasePotionData(new PotionData(type, extended, level > 1));
        to.setItemMeta(meta);
    }

    public ItemStack toItemStack(int amount) {
        ItemStack item = new ItemStack(splash ? Material.SPLASH_POTION : Material.POTION, amount);
        apply(item);
        return item;
    }

    public Collection<PotionEffect> getEffects() {
        return effects;
    }

    public int getLevel() {
        return level;
    }

    public PotionType getType() {
        return type;
    }

    public boolean hasExtendedDuration() {
        return extended;
    }

    public boolean isSplash() {
        return splash;
    }
}

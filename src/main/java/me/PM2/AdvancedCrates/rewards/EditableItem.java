package me.PM2.AdvancedCrates.rewards;

import java.util.List;

/**
 * An item whose name, glow and enchantments can be edited, as ItemBuilder does.
 */
public interface EditableItem {

    /**
     * Setters return an EditableItem so calls can be chained.
     */
    EditableItem setName(String name);

    EditableItem setGlow(boolean glow);

    boolean isGlowing();

    List<CompressedEnchantment> getEnchantments();
}

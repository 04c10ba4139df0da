// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.inventory.CraftItemFactory: creates the meta kind each material has.
package org.bukkit.craftbukkit.v1_21_R7.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public final class CraftItemFactory implements ItemFactory {
    private static final CraftItemFactory instance = new CraftItemFactory();

    private CraftItemFactory() {
    }

    public static CraftItemFactory instance() {
        return instance;
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        return asMetaFor(null, material);
    }

    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        if (material == Material.AIR) {
            return null;
        }
        CraftMetaItem from = (CraftMetaItem) meta;
        String name = material.name();
        // Only these materials get a specific meta here, and all others get plain CraftMetaItem;
        // CraftBukkit gives many more their own kind, such as books, banners, maps or furnaces.
        if (name.endsWith("_HEAD") || name.endsWith("_SKULL")) {
            return new CraftMetaSkull(from);
        }
        if (name.startsWith("LEATHER_")) {
            return new CraftMetaLeatherArmor(from);
        }
        if (name.endsWith("POTION") || material == Material.TIPPED_ARROW) {
            return new CraftMetaPotion(from);
        }
        if (material == Material.FIREWORK_ROCKET) {
            return new CraftMetaFirework(from);
        }
        if (material == Material.ENCHANTED_BOOK) {
            return new CraftMetaEnchantedBook(from);
        }
        if (name.endsWith("SHULKER_BOX") || material == Material.CHEST || material == Material.TRAPPED_CHEST || material == Material.BARREL) {
            return new CraftMetaBlockState(from, material);
        }
        return new CraftMetaItem(from);
    }
}

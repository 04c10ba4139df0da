// Stand-in for the Bukkit API interface org.bukkit.inventory.EntityEquipment (written for this project's calls).
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);
}

// Stand-in for the Bukkit API interface org.bukkit.entity.LivingEntity (written for this project's calls).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;

public interface LivingEntity extends Entity {
    double getEyeHeight();

    Location getEyeLocation();

    boolean addPotionEffect(PotionEffect effect);

    EntityEquipment getEquipment();

    void setAI(boolean ai);
}

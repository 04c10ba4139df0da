// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.entity.CraftLivingEntity (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    private boolean ai = true;
    private final List<PotionEffect> effects = new ArrayList<>();
    private final EntityEquipment equipment = new EntityEquipment() {
        private ItemStack mainHand;
        private ItemStack helmet;

        @Override
        public ItemStack getItemInMainHand() {
            return mainHand;
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            mainHand = item == null ? null : item.clone();
        }

        @Override
        public ItemStack getHelmet() {
            return helmet;
        }

        @Override
        public void setHelmet(ItemStack item) {
            helmet = item == null ? null : item.clone();
        }
    };

    public CraftLivingEntity(CraftWorld world, Location location, EntityType type) {
        super(world, location, type);
    }

    CraftLivingEntity(CraftWorld world, Location location, EntityType type, UUID uuid) {
        super(world, location, type, uuid);
    }

    @Override
    public double getEyeHeight() {
        return 1.62;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // An earlier effect of the type is always replaced and the call always succeeds; in
        // CraftBukkit the server may keep the existing effect and an event can refuse it.
        effects.removeIf(e -> e.getType().equals(effect.getType()));
        return effects.add(effect);
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public void setAI(boolean ai) {
        this.ai = ai;
    }
}

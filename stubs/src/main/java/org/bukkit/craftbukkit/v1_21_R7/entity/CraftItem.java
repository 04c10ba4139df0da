// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.entity.CraftItem: a dropped item stack.
package org.bukkit.craftbukkit.v1_21_R7.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class CraftItem extends CraftEntity implements Item {
    private ItemStack item;
    private int pickupDelay = 10;

    public CraftItem(CraftWorld world, Location location, ItemStack item) {
        super(world, location, EntityType.ITEM);
        this.item = item;
    }

    /**
     * Returns the held stack itself; CraftBukkit returns a copy.
     */
    @Override
    public ItemStack getItemStack() {
        return item;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        item = stack.clone();
    }

    @Override
    public int getPickupDelay() {
        return pickupDelay;
    }

    @Override
    public void setPickupDelay(int delay) {
        pickupDelay = Math.min(delay, Short.MAX_VALUE);
    }
}

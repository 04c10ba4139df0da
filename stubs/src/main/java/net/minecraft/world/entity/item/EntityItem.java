// Stand-in for the Minecraft server class net.minecraft.world.entity.item.EntityItem (written for this project's calls).
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftItem;
import org.bukkit.craftbukkit.v1_21_R7.inventory.CraftItemStack;

public class EntityItem extends Entity {
    public static final DataWatcherObject<ItemStack> ITEM = new DataWatcherObject<>("item");

    public EntityItem(WorldServer world, double x, double y, double z, ItemStack item) {
        // Unlike the server's item entity, which gets a small random starting motion from this
        // constructor, this stub sets no velocity.
        super(EntityTypes.av, world, x, y, z);
        a(item);
    }

    @Override
    protected CraftEntity createBukkitEntity(Location location) {
        return new CraftItem(world.getWorld(), location, null);
    }

    public void a(ItemStack item) {
        aD().a(ITEM, item);
    }

    /** Sets the ticks before the item can be picked up. */
    public void a(double pickupDelay) {
        ((CraftItem) getBukkitEntity()).setPickupDelay((int) pickupDelay);
    }

    @Override
    public void a(DataWatcherObject<?> key) {
        super.a(key);
        if (key == ITEM) ((CraftItem) getBukkitEntity()).setItemStack(CraftItemStack.asBukkitCopy(aD().a(ITEM)));
    }
}

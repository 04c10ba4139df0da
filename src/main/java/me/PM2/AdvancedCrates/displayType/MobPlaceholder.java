package me.PM2.AdvancedCrates.displayType;

import me.PM2.AdvancedCrates.MonthlyCrate;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/** A crate shown as a mob: Display.Name is the entity type (e.g. ZOMBIE). The mob stands still. */
public class MobPlaceholder extends DynamicCratePlaceholder<Entity> {

    public MobPlaceholder(MonthlyCrate plugin) {
        super(plugin);
    }

    @Override
    protected Entity spawn(Location center) {
        Entity entity = center.getWorld().spawnEntity(center, EntityType.valueOf(getType().toUpperCase()));
        entity.setInvulnerable(true);
        if (entity instanceof LivingEntity) {
            ((LivingEntity) entity).setAI(false);
        }
        return entity;
    }

    @Override
    protected void remove(Entity placeholder) {
        placeholder.remove();
    }
}

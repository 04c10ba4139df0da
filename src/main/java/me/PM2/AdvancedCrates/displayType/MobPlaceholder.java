package me.PM2.AdvancedCrates.displayType;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.PM2.AdvancedCrates.MonthlyCrate;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * A crate shown as a mob: Display.Name is the entity type (e.g. ZOMBIE). The mob stands still, and
 * a click or hit on it is passed on as the same click on the crate block it stands on.
 */
public class MobPlaceholder extends DynamicCratePlaceholder<Entity> implements Listener {

    /** The crate block each spawned mob stands on, by entity id. */
    private final Map<UUID, Location> crateLocations = new ConcurrentHashMap<>();

    public MobPlaceholder(MonthlyCrate plugin) {
        super(plugin);
        // Each instance listens for clicks and hits on its own mobs only.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    protected Entity spawn(Location center) {
        // Upper-cased so Display.Name may be any case; valueOf throws IllegalArgumentException
        // when it names no entity type.
        Entity entity = center.getWorld().spawnEntity(center, EntityType.valueOf(getType().toUpperCase()));
        // Invulnerable and without AI, so the mob neither dies nor walks off its crate block.
        entity.setInvulnerable(true);
        if (entity instanceof LivingEntity) {
            ((LivingEntity) entity).setAI(false);
        }
        crateLocations.put(entity.getUniqueId(), center.getBlock().getLocation());
        return entity;
    }

    @Override
    protected void remove(Entity placeholder) {
        crateLocations.remove(placeholder.getUniqueId());
        placeholder.remove();
    }

    @EventHandler
    public void onClick(PlayerInteractEntityEvent event) {
        // Only the main-hand event is passed on; the off-hand event would make a second crate
        // click.
        if (event.getHand() == EquipmentSlot.HAND) clickCrate(event.getRightClicked(), event.getPlayer(), Action.RIGHT_CLICK_BLOCK, event);
    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        // Hits by non-players are not passed on.
        if (event.getDamager() instanceof Player) clickCrate(event.getEntity(), (Player) event.getDamager(), Action.LEFT_CLICK_BLOCK, event);
    }

    // Mobs that this display did not spawn are left alone.
    private void clickCrate(Entity entity, Player player, Action action, Cancellable event) {
        Location location = crateLocations.get(entity.getUniqueId());
        if (location == null) return;
        // Stops the hit or the entity interaction itself.
        event.setCancelled(true);
        // A synthetic click with the main-hand item on the top face of the crate block.
        getPlugin().getServer().getPluginManager().callEvent(new PlayerInteractEvent(player, action, player.getInventory().getItemInMainHand(), location.getBlock(), BlockFace.UP, EquipmentSlot.HAND));
    }
}

package me.PM2.AdvancedCrates.displayType;

import java.util.HashMap;
import java.util.Map;

import me.PM2.AdvancedCrates.MonthlyCrate;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * What a placed crate looks like when its display type is not a block (Display.Type NPC or MOB).
 * The crate reads Display.Name into {@link #setType(String)}; {@link #place(Location)} puts the
 * placeholder at a crate block, replacing the one already standing there.
 *
 * @param <T> what a subclass spawns (an entity, an NPC)
 */
public abstract class DynamicCratePlaceholder<T> {

    private final MonthlyCrate plugin;
    private String type;
    /** The placeholder standing at each crate block, keyed by the block's location. */
    private final Map<Location, T> placed = new HashMap<>();

    public DynamicCratePlaceholder(MonthlyCrate plugin) {
        this.plugin = plugin;
    }

    public MonthlyCrate getPlugin() {
        return plugin;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Removes the placeholder standing at this crate block (if any) and spawns a new one. Runs on
     * the main thread's next tick, since animations call this from their async tasks.
     */
    public void place(Location location) {
        // Normalised to the block corner, so any point inside the same block hits the same key.
        Location block = location.getBlock().getLocation();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // placed is only touched inside this main-thread task, so a plain HashMap serves.
            T old = placed.remove(block);
            if (old != null) {
                remove(old);
            }
            // The block corner plus 0.5 on x and z, the middle of the crate block.
            T spawned = spawn(block.clone().add(0.5, 0, 0.5));
            // A null spawn leaves the block with nothing recorded.
            if (spawned != null) {
                placed.put(block, spawned);
            }
        });
    }

    /** Spawns the placeholder standing at the given point (the centre of the crate block). */
    protected abstract T spawn(Location center);

    /** Removes a placeholder spawned by {@link #spawn(Location)}. */
    protected abstract void remove(T placeholder);
}

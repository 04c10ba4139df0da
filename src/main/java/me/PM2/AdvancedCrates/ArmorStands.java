package me.PM2.AdvancedCrates;

import org.bukkit.entity.ArmorStand;

/**
 * A real (entity) hologram line or item stand of an animation. The stand is listed in
 * MonthlyCrate's stands, so hits on it are cancelled and it is removed on disable, until
 * {@link #clear()} lets it go after the holder removed the entity.
 */
public class ArmorStands {

    private ArmorStand stand;

    public ArmorStands(ArmorStand stand) {
        this.stand = stand;
        // Registering here is what gets hits on the stand cancelled and the stand removed on
        // disable.
        MonthlyCrate.addStand(stand);
    }

    public ArmorStand getStand() {
        return stand;
    }

    /** Drops the stand from MonthlyCrate's stands and from this holder. */
    public void clear() {
        MonthlyCrate.returnStands().remove(stand);
        // After clear, getStand returns null.
        stand = null;
    }
}

package me.PM2.AdvancedCrates.particles;

import java.util.ArrayList;
import java.util.List;

import me.PM2.AdvancedCrates.config.SimpleConfig;
import me.PM2.AdvancedCrates.cratesHandler.Crate;

/**
 * The particle effects shown around a crate's placed blocks, read from the crate file:
 * <pre>
 * Particles:
 *   &lt;any id&gt;:
 *     Particle: FLAME      # a Bukkit particle name
 *     Animation: CIRCLE    # CIRCLE or HELIX (anything else shows nothing)
 *     Radius: 1.0          # optional, default 1
 * </pre>
 */
public class CParticle {

    private final List<ParticleData> particles = new ArrayList<>();

    /** The effects of the given crate; {@link #loadFor(Crate)} reads them. */
    public CParticle(Crate crate) {
    }

    /** Replaces the effects with those in the crate's Particles section; invalid entries are skipped. */
    public void loadFor(Crate crate) {
        // Cleared first so a reload does not keep effects the file no longer lists.
        particles.clear();
        SimpleConfig config = crate.getConfig();
        if (!config.contains("Particles")) {
            return;
        }
        // Only the direct children are read: each one is one effect.
        for (String id : config.getConfigurationSection("Particles").getKeys(false)) {
            String path = "Particles." + id + ".";
            try {
                // A missing or unknown particle name throws in ParticleData and drops only that
                // entry. Radius is read only when set, so 0 stays 0.
                particles.add(new ParticleData(config.getString(path + "Particle"), config.getString(path + "Animation"),
                        config.isSet(path + "Radius") ? config.getDouble(path + "Radius") : 1));
            } catch (Exception ignored) {
            }
        }
    }

    public List<ParticleData> getParticles() {
        // The live list: loadFor clears it in place, so holders see the new effects.
        return particles;
    }
}

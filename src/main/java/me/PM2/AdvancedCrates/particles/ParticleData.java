package me.PM2.AdvancedCrates.particles;

import org.bukkit.Location;
import org.bukkit.Particle;

/**
 * One configured crate particle: which particle, and the animation that moves it around a crate
 * block (none when the animation name is missing or unknown).
 */
public class ParticleData {

    private final Particle particle;
    private final ParticleAnimationEffect particleAnimationEffect;

    public ParticleData(String particle, String animation, double radius) {
        // A null name throws NullPointerException and an unknown one IllegalArgumentException.
        // CParticle skips both. Case is ignored.
        this.particle = Particle.valueOf(particle.toUpperCase());
        // A null animation matches neither name, so it gives no effect.
        boolean helix = "HELIX".equalsIgnoreCase(animation);
        this.particleAnimationEffect = helix || "CIRCLE".equalsIgnoreCase(animation)
                ? new ParticleAnimationEffect(helix, radius) : null;
    }

    public boolean isHasAnimation() {
        return particleAnimationEffect != null;
    }

    public ParticleAnimationEffect getParticleAnimationEffect() {
        return particleAnimationEffect;
    }

    /**
     * A point circling the block once every 20 frames, at mid height (CIRCLE) or climbing two
     * blocks over 40 frames and starting again at the bottom (HELIX).
     */
    public class ParticleAnimationEffect {
        private final boolean helix;
        private final double radius;
        private int frame;

        ParticleAnimationEffect(boolean helix, double radius) {
            this.helix = helix;
            this.radius = radius;
        }

        /** Advances to the next frame. */
        public void update() {
            // Wraps at 40: a helix climbs through two turns before restarting, and a circle
            // repeats every 20.
            frame = (frame + 1) % 40;
        }

        /** Shows the current frame around the crate block at the given location. */
        public void display(Location block) {
            // 20 frames make one turn. Frame 5 is pi/2, so x stays at 0.5 and z is 0.5 + radius.
            double angle = frame * Math.PI / 10;
            // HELIX rises frame/20 blocks: 0 at frame 0 and 1.95 at frame 39, then back to 0.
            double y = helix ? frame / 20.0 : 0.5;
            Location point = block.clone().add(0.5 + radius * Math.cos(angle), y, 0.5 + radius * Math.sin(angle));
            // One particle with no spread and speed 0, so it stays at the point.
            block.getWorld().spawnParticle(particle, point, 1, 0, 0, 0, 0);
        }
    }
}

/*
 * Draws a particle-only crate animation around a target block. A ring of six vertical particle
 * pillars rotates around the block, a portal swirl appears inside it from tick 61, and glass
 * shards fall from tick 100. At tick 120 a glass and portal burst plays and the supplied rewards
 * are given. run is keyed to the counter inherited from AnimationHandler and advances it by one at
 * the end of each call. giveRewards records each reward as won and gives it to the player with an
 * optional random amount.
 */
package me.PM2.AdvancedCrates.animations.mirrordimension;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import me.PM2.AdvancedCrates.animations.utils.AnimationHandler;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.rewards.Reward;
import me.PM2.AdvancedCrates.utils.RepeatingTaskHelper;
import me.PM2.HologramPackets.INMSHandler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

public class MirrorDimensionAnimation extends AnimationHandler {
    /**
     * Rewards chosen by the caller; if this is null or empty, nothing is given.
     */
    private List<Reward> rewards;
    /**
     * Angle offset in radians, added to each tick; 0.05 × 120 ticks = 6 rad, just under one full
     * turn of 2π ≈ 6.28.
     */
    private double mirrorRotation = 0;
    /**
     * Set to true at tick 100 and never reset, so shard particles continue every tick through tick
     * 119.
     */
    private boolean shattered = false;

    public MirrorDimensionAnimation(RepeatingTaskHelper helper, Player player, Location location, Crate crate, INMSHandler handler, List<Reward> rewards) {
        super(crate, handler, player, helper);
        setTargetLocation(location);
        this.rewards = rewards;
    }

    public void run() {
        if (getCounter() < 120) {
            mirrorRotation += 0.05;

            // Draw mirror frame
            for (int i = 0; i < 6; i++) {
                // Six pillars sit 60° (π/3) apart, and all are shifted by the current rotation so
                // the ring turns.
                double angle = (Math.PI / 3) * i + mirrorRotation;
                for (double y = 0; y < 2; y += 0.1) {
                    // Each pillar sits at radius 1.5 around the block centre (+0.5 on x and z) and
                    // rises from the block's base in 0.1 steps up to just below 2 blocks.
                    Location edgeLoc = getTargetLocation().clone().add(
                            Math.cos(angle) * 1.5 + 0.5,
                            y,
                            Math.sin(angle) * 1.5 + 0.5
                    );

                    edgeLoc.getWorld().spawnParticle(Particle.END_ROD, edgeLoc, 1, 0, 0, 0, 0);
                    // Sparks are added only on ticks that are multiples of 4 (0, 4, 8 and so on).
                    if (getCounter() % 4 == 0) {
                        edgeLoc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, edgeLoc, 1);
                    }
                }
            }

            // Portal effect between mirrors
            if (getCounter() > 60) {
                // From tick 61, five portal particles per tick land at random in a 2 × 1.5 × 2 box
                // around a point one block above the centre.
                Location portalCenter = getTargetLocation().clone().add(0.5, 1, 0.5);
                for (int i = 0; i < 5; i++) {
                    Location portalParticle = portalCenter.clone().add(
                            ThreadLocalRandom.current().nextDouble(-1.0, 1.0),
                            ThreadLocalRandom.current().nextDouble(-0.5, 1.0),
                            ThreadLocalRandom.current().nextDouble(-1.0, 1.0)
                    );

                    portalParticle.getWorld().spawnParticle(Particle.REVERSE_PORTAL, portalParticle, 1);
                    portalParticle.getWorld().spawnParticle(Particle.PORTAL, portalParticle, 1);
                }
            }

            // Mirror shatter effect
            if (getCounter() == 100) {
                shattered = true;
            }

            if (shattered) {
                for (int i = 0; i < 10; i++) {
                    Location shardLoc = getTargetLocation().clone().add(
                            ThreadLocalRandom.current().nextDouble(-2.0, 2.0) + 0.5,
                            ThreadLocalRandom.current().nextDouble(0, 2.0),
                            ThreadLocalRandom.current().nextDouble(-2.0, 2.0) + 0.5
                    );

                    // BLOCK_CRUMBLE takes block data as its extra argument; glass block data makes
                    // these particles look like shards.
                    shardLoc.getWorld().spawnParticle(Particle.BLOCK_CRUMBLE, shardLoc, 1, Material.GLASS.createBlockData());
                }
            }
        }

        // Runs once, just after the last pass of the loop above, which stops at counter 119.
        if (getCounter() == 120) {
            // Reward materialization
            Location rewardLoc = getTargetLocation().clone().add(0.5, 1, 0.5);

            // Burst of particles
            rewardLoc.getWorld().spawnParticle(Particle.BLOCK_CRUMBLE, rewardLoc, 200, 1, 1, 1, Material.GLASS.createBlockData());

            // Portal closing effect
            for (int i = 0; i < 50; i++) {
                Location portalEnd = rewardLoc.clone().add(
                        ThreadLocalRandom.current().nextDouble(-1.0, 1.0),
                        ThreadLocalRandom.current().nextDouble(-0.5, 1.0),
                        ThreadLocalRandom.current().nextDouble(-1.0, 1.0)
                );

                portalEnd.getWorld().spawnParticle(Particle.REVERSE_PORTAL, portalEnd, 1);
                portalEnd.getWorld().spawnParticle(Particle.END_ROD, portalEnd, 1);
            }

            // Rewards are given in the same tick as the closing burst.
            giveRewards();
        }
        // The counter keeps rising past 120, so later calls match no branch and draw nothing.
        setCounter(getCounter() + 1);
    }

    private void giveRewards() {
        if (rewards != null && !rewards.isEmpty()) {
            for (Reward reward : rewards) {
                // Each reward is recorded as won before it is given.
                getWonPrizes().add(reward);
                // Stays 0 when the reward's random max is not positive, so giveReward then
                // receives 0.
                double randomNumber = 0;

                if (reward.getRandomNumberMax() > 0) {
                    // Double draws reach up to max + 0.01, so min 1 and max 2 give [1, 2.01). Long
                    // draws include max through the +1 bound, so min 5 and max 10 give 5 to 10.
                    // ThreadLocalRandom throws IllegalArgumentException unless min is below the
                    // bound, so min must not exceed max.
                    if (reward.isRandomNumberDoubleValue())
                        randomNumber = ThreadLocalRandom.current().nextDouble(reward.getRandomNumberMin(), reward.getRandomNumberMax() + 0.01);
                    else
                        randomNumber = ThreadLocalRandom.current().nextLong((long) reward.getRandomNumberMin(), (long) reward.getRandomNumberMax() + 1);
                }
                reward.giveReward(getPlayer(), getCrate(), randomNumber);
            }
        }
    }
}

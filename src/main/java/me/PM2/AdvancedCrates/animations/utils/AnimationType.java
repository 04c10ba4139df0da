/*
 * Lists the crate animation styles and resolves a configured name to one of them, accepting any
 * case, hyphens, spaces and a few run-together spellings.
 */
package me.PM2.AdvancedCrates.animations.utils;

public enum AnimationType {
    AIR_STRIKE,
    BREAKOUT,
    CONTRABAND,
    COSMIC,
    DISPLAY,
    KNIGHT,
    METEOR_SHOWER,
    MINION,
    NO_ANIMATION,
    PORTAL,
    DRAGON,
    CRYSTAL,
    STORM,
    PHOENIX,
    GALAXY,
    HEIST,
    TORNADO,
    AURORA,
    BUTTERFLY,
    CHESS,
    CONSTELLATION,
    DNA,
    GARDEN,
    ICE,
    GEARS,
    MIRROR,
    SANDSTORM,
    SLOT,
    SPIDER,
    SYMPHONY,
    TSUNAMI,
    VOLCANO,
    VORTEX,
    DNAHELIX,
    BLACKHOLE,
    QUANTUM,
    ELEMENTAL,
    MATRIX,
    CRYSTALFORMATION,
    TIMEWARP,
    NEURAL,
    GALAXYFORMATION,
    SPIRAL,
    OCEAN,
    MUSICAL,
    VOLCANIC,
    THUNDERSTORM,
    CASINO,
    CLOCK,
    EXPLOSIVE,
    FIREWORK,
    LEVITATION,
    LIGHTNING,
    PHANTOM,
    PORTAL2,
    SLOT2,
    SUMMONING,
    TORNADO2,
    AURORAGARDEN,
    FORGE,
    CONSTELLATIONOMEN,
    REACTOR,
    ELEMENTALSANCTUM,
    POUCHES,
    PYRAMID,
    QUICK,
    REVEAL,
    ROUND,
    ROUND2,
    SPLIT,
    YIN_YANG;

    /**
     * Returns null for a null or empty name, and also for any name that matches no constant after
     * normalising.
     */
    public static AnimationType getAnimationType(String animation) {
        if (animation == null || animation.isEmpty()) return null;

        // Upper-cases the name and turns each hyphen or whitespace character into an underscore,
        // so "yin-yang" and "Meteor Shower" reach YIN_YANG and METEOR_SHOWER directly.
        String override = animation.toUpperCase().replaceAll("[-\\s]", "_");
        AnimationType animationType = null;

        try {
            animationType = valueOf(override);
        } catch (IllegalArgumentException ex) {
            // Spellings written without the separator, such as "AirStrike" becoming AIRSTRIKE, are
            // mapped by hand for these four constants only.
            if ("AIRSTRIKE".equals(override)) {
                animationType = AIR_STRIKE;
            } else if ("NOANIMATION".equals(override)) {
                animationType = NO_ANIMATION;
            } else if ("METEORSHOWER".equals(override)) {
                animationType = METEOR_SHOWER;
            } else if ("YINYANG".equals(override)) {
                animationType = YIN_YANG;
            } else {
                // Any other unknown name prints the stack trace and leaves the result null.
                ex.printStackTrace();
            }
        }

        return animationType;
    }
}

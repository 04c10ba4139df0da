// Stand-in for the Bukkit API enum org.bukkit.Particle (written for this project's calls).
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle {
    ANGRY_VILLAGER,
    BLOCK(BlockData.class),
    BLOCK_CRUMBLE(BlockData.class),
    BUBBLE,
    CLOUD,
    CRIT,
    DRAGON_BREATH,
    DRIPPING_LAVA,
    DRIPPING_WATER,
    DUST(DustOptions.class),
    DUST_COLOR_TRANSITION(DustTransition.class),
    EFFECT,
    ELECTRIC_SPARK,
    ENCHANT,
    ENCHANTED_HIT,
    END_ROD,
    ENTITY_EFFECT(Color.class),
    EXPLOSION,
    EXPLOSION_EMITTER,
    /** Names from before 1.20.5, which the server still maps for plug-ins without an api-version. */
    EXPLOSION_HUGE,
    EXPLOSION_LARGE,
    FALLING_DUST(BlockData.class),
    FIREWORK,
    FLAME,
    HAPPY_VILLAGER,
    HEART,
    INSTANT_EFFECT,
    ITEM(ItemStack.class),
    LARGE_SMOKE,
    LAVA,
    NOTE,
    PORTAL,
    REDSTONE(DustOptions.class),
    REVERSE_PORTAL,
    SMOKE,
    SMOKE_LARGE,
    SMOKE_NORMAL,
    SNOWFLAKE,
    SOUL_FIRE_FLAME,
    SPLASH,
    TOTEM_OF_UNDYING,
    WITCH;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            // A null colour is stored without complaint. Bukkit's DustOptions throws
            // IllegalArgumentException for it.
            this.color = color;
            this.size = size;
        }
    }

    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }
    }
}

// Stand-in for the Bukkit API class org.bukkit.FireworkEffect (written for this project's calls).
package org.bukkit;

import com.google.common.collect.ImmutableList;
import java.util.List;

public final class FireworkEffect {
    public enum Type {
        BALL,
        BALL_LARGE,
        STAR,
        BURST,
        CREEPER
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean flicker;
        private boolean trail;
        private final ImmutableList.Builder<Color> colors = ImmutableList.builder();
        private ImmutableList.Builder<Color> fadeColors;
        private Type type = Type.BALL;

        Builder() {
        }

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Iterable<?> colors) {
            for (Object color : colors) {
                // The cast throws ClassCastException for an element that is not a Color. Bukkit's
                // builder throws IllegalArgumentException naming that element.
                this.colors.add((Color) color);
            }
            return this;
        }

        public Builder withFade(Iterable<?> colors) {
            if (fadeColors == null) {
                fadeColors = ImmutableList.builder();
            }
            for (Object color : colors) {
                fadeColors.add((Color) color);
            }
            return this;
        }

        public FireworkEffect build() {
            return new FireworkEffect(flicker, trail, colors.build(), fadeColors == null ? ImmutableList.of() : fadeColors.build(), type);
        }
    }

    private final boolean flicker;
    private final boolean trail;
    private final ImmutableList<Color> colors;
    private final ImmutableList<Color> fadeColors;
    private final Type type;

    FireworkEffect(boolean flicker, boolean trail, ImmutableList<Color> colors, ImmutableList<Color> fadeColors, Type type) {
        if (colors.isEmpty()) {
            throw new IllegalStateException("Cannot make FireworkEffect without any color");
        }
        this.flicker = flicker;
        this.trail = trail;
        this.colors = colors;
        this.fadeColors = fadeColors;
        this.type = type;
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FireworkEffect)) {
            return false;
        }
        FireworkEffect o = (FireworkEffect) obj;
        return flicker == o.flicker && trail == o.trail && type == o.type && colors.equals(o.colors) && fadeColors.equals(o.fadeColors);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(flicker, trail, colors, fadeColors, type);
    }
}

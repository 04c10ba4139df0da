// Stand-in for the Bukkit API class org.bukkit.potion.PotionData (written for this project's calls).
package org.bukkit.potion;

import java.util.Objects;

public final class PotionData {
    private final PotionType type;
    private final boolean extended;
    private final boolean upgraded;

    public PotionData(PotionType type, boolean extended, boolean upgraded) {
        // Bukkit also rejects a null type or one that can't be extended or upgraded; this stub
        // doesn't.
        if (extended && upgraded) {
            throw new IllegalArgumentException("Potion cannot be both extended and upgraded");
        }
        this.type = type;
        this.extended = extended;
        this.upgraded = upgraded;
    }

    public PotionType getType() {
        return type;
    }

    public boolean isUpgraded() {
        return upgraded;
    }

    public boolean isExtended() {
        return extended;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PotionData && ((PotionData) obj).type == type && ((PotionData) obj).extended == extended
                && ((PotionData) obj).upgraded == upgraded;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, extended, upgraded);
    }
}

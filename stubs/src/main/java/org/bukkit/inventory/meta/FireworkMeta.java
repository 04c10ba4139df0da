// Stand-in for the Bukkit API interface org.bukkit.inventory.meta.FireworkMeta (written for this project's calls).
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);

    void addEffects(FireworkEffect... effects);

    void addEffects(Iterable<FireworkEffect> effects);

    List<FireworkEffect> getEffects();

    void clearEffects();

    int getPower();

    void setPower(int power);
}

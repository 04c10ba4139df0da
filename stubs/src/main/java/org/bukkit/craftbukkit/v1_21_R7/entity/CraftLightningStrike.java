// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.entity.CraftLightningStrike (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

public class CraftLightningStrike extends CraftEntity implements LightningStrike {
    private final boolean effect;

    public CraftLightningStrike(CraftWorld world, Location location, boolean effect) {
        super(world, location, EntityType.LIGHTNING_BOLT);
        this.effect = effect;
    }

    @Override
    public boolean isEffect() {
        return effect;
    }
}

// Stand-in for CraftBukkit's class org.bukkit.craftbukkit.v1_21_R7.block.CraftSkull (XSeries' SkullUtils sets its profile field by reflection).
package org.bukkit.craftbukkit.v1_21_R7.block;

import com.mojang.authlib.GameProfile;
import org.bukkit.block.Skull;

public class CraftSkull extends CraftBlockState implements Skull {
    private GameProfile profile;

    public CraftSkull(CraftBlock block) {
        super(block);
    }
}

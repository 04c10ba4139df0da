// Stand-in for the NBT-API class de.tr7zw.nbtapi.NBTEntity (written for this project's calls).
package de.tr7zw.advancedcrates.nbtapi;

import org.bukkit.craftbukkit.v1_21_R7.entity.CraftEntity;
import org.bukkit.entity.Entity;

/** The custom tags of a live entity; changes apply at once. */
public class NBTEntity extends NBTCompound {

    public NBTEntity(Entity entity) {
        super(((CraftEntity) entity).getCustomTags());
    }
}

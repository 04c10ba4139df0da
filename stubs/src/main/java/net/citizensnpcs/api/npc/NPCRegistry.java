// Stand-in for the Citizens API interface net.citizensnpcs.api.npc.NPCRegistry (written for this project's calls).
package net.citizensnpcs.api.npc;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface NPCRegistry {

    NPC createNPC(EntityType type, String name);

    /** The NPC whose spawned entity this is, or null. */
    NPC getNPC(Entity entity);
}

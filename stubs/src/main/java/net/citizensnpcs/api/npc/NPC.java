// Stand-in for the Citizens API interface net.citizensnpcs.api.npc.NPC (written for this project's calls).
package net.citizensnpcs.api.npc;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface NPC {

    int getId();

    /** The spawned entity, or null while despawned. */
    Entity getEntity();

    boolean spawn(Location location);

    /** Despawns and removes the NPC from its registry. */
    void destroy();
}

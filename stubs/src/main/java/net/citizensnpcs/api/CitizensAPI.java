// Stand-in for the Citizens API class net.citizensnpcs.api.CitizensAPI (written for this project's calls).
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.MemoryNPCRegistry;
import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {

    private static final NPCRegistry REGISTRY = new MemoryNPCRegistry();

    private CitizensAPI() {
    }

    public static NPCRegistry getNPCRegistry() {
        return REGISTRY;
    }
}

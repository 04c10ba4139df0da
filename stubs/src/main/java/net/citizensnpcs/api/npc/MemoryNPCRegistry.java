// Stand-in for the Citizens NPC registry (written for this project's calls): NPCs kept in memory, spawned as world entities.
package net.citizensnpcs.api.npc;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftLivingEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryNPCRegistry implements NPCRegistry {

    private final Map<Integer, NPC> npcs = new ConcurrentHashMap<>();
    private int nextId;

    @Override
    public synchronized NPC createNPC(EntityType type, String name) {
        NPC npc = new MemoryNPC(nextId++, type, name);
        npcs.put(npc.getId(), npc);
        return npc;
    }

    @Override
    public NPC getNPC(Entity entity) {
        if (entity == null) return null;
        for (NPC npc : npcs.values()) {
            if (entity.equals(npc.getEntity())) return npc;
        }
        return null;
    }

    private class MemoryNPC implements NPC {
        private final int id;
        private final EntityType type;
        private final String name;
        private Entity entity;

        MemoryNPC(int id, EntityType type, String name) {
            this.id = id;
            this.type = type;
            this.name = name;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Entity getEntity() {
            return entity;
        }

        @Override
        public boolean spawn(Location location) {
            if (entity != null) return false;
            // Unlike Citizens, whose player NPCs are Player entities, this stub gives a plain
            // living entity of type PLAYER, so an instanceof Player check on the NPC's entity
            // fails here.
            if (type == EntityType.PLAYER) {
                // The world spawns no players, and an NPC must not count as an online player: a
                // player NPC is a living entity of type PLAYER.
                CraftLivingEntity npcEntity = new CraftLivingEntity((CraftWorld) location.getWorld(), location, type);
                ((CraftWorld) location.getWorld()).addEntity(npcEntity);
                entity = npcEntity;
            } else {
                entity = location.getWorld().spawnEntity(location, type);
            }
            entity.setCustomName(name);
            return true;
        }

        @Override
        public void destroy() {
            if (entity != null) entity.remove();
            entity = null;
            npcs.remove(id);
        }
    }
}

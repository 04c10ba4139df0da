package me.PM2.AdvancedCrates.displayType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.PM2.AdvancedCrates.MonthlyCrate;
import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

/**
 * A crate shown as a Citizens NPC: a player NPC whose name is Display.Name. NPCEventListener
 * turns clicks on it into clicks on the crate block it stands on.
 */
public class Citizens2NPCPlaceHolder extends DynamicCratePlaceholder<NPC> {

    /** The crate block each placed NPC stands on, by NPC id. */
    private static final Map<Integer, Location> crateLocations = new ConcurrentHashMap<>();

    public Citizens2NPCPlaceHolder(MonthlyCrate plugin) {
        super(plugin);
    }

    /** The crate block location of an NPC placed by a crate, or null for any other NPC. */
    public static Location getCrateLocation(NPC npc) {
        return crateLocations.get(npc.getId());
    }

    @Override
    protected NPC spawn(Location center) {
        // getType holds Display.Name, used here as the NPC's name.
        NPC npc = CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, getType());
        npc.spawn(center);
        // Keyed by the block under the centre, the crate block, so clicks on the NPC map back to
        // the crate.
        crateLocations.put(npc.getId(), center.getBlock().getLocation());
        return npc;
    }

    @Override
    protected void remove(NPC placeholder) {
        // The mapping goes first, so the id no longer resolves to the crate.
        crateLocations.remove(placeholder.getId());
        placeholder.destroy();
    }
}

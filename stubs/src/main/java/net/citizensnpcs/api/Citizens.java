// Stand-in for the Citizens plug-in (written for this project's calls): turns clicks and hits on NPC entities into NPC click events.
package net.citizensnpcs.api;

import net.citizensnpcs.api.event.NPCLeftClickEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

public class Citizens extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onRightClick(PlayerInteractEntityEvent event) {
        NPC npc = CitizensAPI.getNPCRegistry().getNPC(event.getRightClicked());
        if (npc == null || event.getHand() == EquipmentSlot.OFF_HAND) return;
        NPCRightClickEvent click = new NPCRightClickEvent(npc, event.getPlayer());
        Bukkit.getPluginManager().callEvent(click);
        if (click.isCancelled()) event.setCancelled(true);
    }

    /** NPCs take no damage; a player's hit is a left click. */
    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        NPC npc = CitizensAPI.getNPCRegistry().getNPC(event.getEntity());
        if (npc == null) return;
        // Every hit on an NPC is cancelled here; Citizens cancels it only for protected NPCs, the
        // default.
        event.setCancelled(true);
        if (event.getDamager() instanceof Player) Bukkit.getPluginManager().callEvent(new NPCLeftClickEvent(npc, (Player) event.getDamager()));
    }
}

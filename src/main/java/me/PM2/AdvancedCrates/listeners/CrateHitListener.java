package me.PM2.AdvancedCrates.listeners;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.cratesHandler.Crate;
import me.PM2.AdvancedCrates.locationHandler.LocationConfigInfo;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Hitting (left-clicking) a placed crate opens its reward preview, unless the crate turns the
 * preview off or the player already has a plugin menu open.
 */
public class CrateHitListener implements Listener {
    MonthlyCrate instance;

    public CrateHitListener(MonthlyCrate instance) {
        this.instance = instance;
    }

    @EventHandler
    public void onCrateHit(PlayerInteractEvent event) {
        if (event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        // A LEFT_CLICK_BLOCK always has a block. Its coordinates are whole numbers written as
        // doubles, e.g. x=10.0.
        Location l = event.getClickedBlock().getLocation();
        // Same key form as the location handler stores, as in CrateOpenListener.
        LocationConfigInfo loc = MonthlyCrate.getLocationHandler().getLocationInfo("world=" + l.getWorld().getName() + ",x=" + l.getX() + ",y=" + l.getY() + ",z=" + l.getZ());
        if (loc == null) return;
        Crate crate = MonthlyCrate.getCratesHandler().getCrate(loc.getCrateName());
        if (crate == null) return;
        if (!crate.isRewardPreviewEnabled()) return;
        // A player who already has a plugin menu open keeps it, and the hit is not cancelled.
        if (instance.getPlayerDataManager().getPlayerData(event.getPlayer().getUniqueId().toString()).isInOpenMenu()) return;
        // Cancelled only when the preview opens; in every other case the block keeps its normal
        // behaviour. NPC left-clicks reach here too.
        event.setCancelled(true);
        crate.getDisplayer().openFor(event.getPlayer());
    }
}

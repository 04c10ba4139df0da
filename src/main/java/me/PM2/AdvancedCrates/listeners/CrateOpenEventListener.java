package me.PM2.AdvancedCrates.listeners;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.localevents.CrateOpenEvent;
import me.PM2.AdvancedCrates.utils.Common;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * A player runs one crate opening at a time: an opening asked for while another one is running,
 * by a click or by the key open command, is cancelled with the Already_Opening_A_Crate message.
 */
public class CrateOpenEventListener implements Listener {

    /**
     * LOWEST runs before the other handlers, so they see the opening already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCrateOpen(CrateOpenEvent event) {
        if (MonthlyCrate.getInstance().getPlayerDataManager().getPlayerData(event.getPlayer().getUniqueId().toString()).isOpeningCrate()) {
            String msg = MonthlyCrate.getInstance().getMessages().get("Already_Opening_A_Crate");
            // An empty or missing message only silences the notice; the opening is still
            // cancelled.
            if (msg != null && !msg.isEmpty())
                Common.tell(event.getPlayer(), msg);
            event.setCancelled(true);
        }
    }
}

package me.PM2.AdvancedCrates.listeners;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.displayType.Citizens2NPCPlaceHolder;
import net.citizensnpcs.api.event.NPCClickEvent;
import net.citizensnpcs.api.event.NPCLeftClickEvent;
import net.citizensnpcs.api.event.NPCRightClickEvent;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Registered only when Citizens is installed. A crate shown as an NPC stands on its crate's block,
 * so a click on the NPC is passed on as the same click on that block, and the block listeners
 * (CrateOpenListener and the others) handle it exactly as a click on a block crate.
 */
public class NPCEventListener implements Listener {

    private final MonthlyCrate instance;

    public NPCEventListener(MonthlyCrate instance) {
        this.instance = instance;
    }

    @EventHandler
    public void onNPCRightClick(NPCRightClickEvent event) {
        clickCrate(event, Action.RIGHT_CLICK_BLOCK);
    }

    @EventHandler
    public void onNPCLeftClick(NPCLeftClickEvent event) {
        clickCrate(event, Action.LEFT_CLICK_BLOCK);
    }

    // NPCs that no crate placed are left alone.
    private void clickCrate(NPCClickEvent event, Action action) {
        Location location = Citizens2NPCPlaceHolder.getCrateLocation(event.getNPC());
        if (location == null) return;

        Player player = event.getClicker();
        // The face is always UP and the hand MAIN_HAND. The held item is passed so listeners see
        // what the player holds, as in a real click.
        PlayerInteractEvent click = new PlayerInteractEvent(player, action, player.getInventory().getItemInMainHand(), location.getBlock(), BlockFace.UP, EquipmentSlot.HAND);
        // The event is only fired. Its cancel state is not read, and the NPC event is left as it
        // is.
        instance.getServer().getPluginManager().callEvent(click);
    }
}

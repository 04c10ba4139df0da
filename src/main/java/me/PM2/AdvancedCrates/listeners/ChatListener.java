package me.PM2.AdvancedCrates.listeners;

import me.PM2.AdvancedCrates.MonthlyCrate;
import me.PM2.AdvancedCrates.gui.InputMenu;
import me.PM2.AdvancedCrates.gui.Menu;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Chat from a player whose menu waits for input is that input: it is not broadcast, and is
 * handed to the InputMenu on the main thread.
 */
public class ChatListener implements Listener {
    MonthlyCrate instance;

    public ChatListener(MonthlyCrate instance) {
        this.instance = instance;
    }

    /**
     * LOWEST runs first, so the message is cancelled before other plugins' handlers see it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Menu menu = instance.getPlayerDataManager().getPlayerData(event.getPlayer().getUniqueId().toString()).getOpenMenu();
        if (menu == null || !menu.isInInputMenu())
            return;
        event.setCancelled(true);
        InputMenu input = menu.getInputMenu();
        // The chat event is async. The input goes to the main thread, where Bukkit calls are
        // allowed. The InputMenu is taken now, so the text still reaches the menu that asked for
        // it.
        Bukkit.getScheduler().runTask(instance, () -> input.accept(event.getMessage()));
    }
}

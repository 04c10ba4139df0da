package me.PM2.AdvancedCrates.localevents;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired before an item that did not fit in a player's inventory is dropped at the player's feet;
 * crateDrop tells whether it is a crate or key. Cancelling it keeps the item from being dropped.
 */
public class PreCrateDropEvent extends Event implements Cancellable {
    /**
     * Bukkit finds handlers through the static getHandlerList, and getHandlers must return that
     * same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final ItemStack item;
    /**
     * False for drops that are neither a crate nor a key.
     */
    private final boolean crateDrop;
    private boolean cancelled;

    /**
     * Uses the default synchronous Event constructor, so it must be fired on the main thread.
     */
    public PreCrateDropEvent(Player player, ItemStack item, boolean crateDrop) {
        this.player = player;
        this.item = item;
        this.crateDrop = crateDrop;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItem() {
        return item;
    }

    public boolean isCrateDrop() {
        return crateDrop;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

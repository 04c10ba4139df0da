/*
 * A Bukkit event carrying the opening player and the crate, along with a cancel flag that
 * listeners such as CrateOpenEventListener set. Bukkit finds the handlers through the static
 * getHandlerList, so it and getHandlers must return the same list.
 */
package me.PM2.AdvancedCrates.localevents;

import me.PM2.AdvancedCrates.cratesHandler.Crate;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a player opens a crate; cancelling it stops the opening before anything is
 * charged.
 */
public class CrateOpenEvent extends Event implements Cancellable {
    /**
     * A single list is shared by every instance of this event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Crate crate;
    /**
     * Starts false, so an event nobody cancels lets the opening go ahead.
     */
    private boolean cancelled;

    public CrateOpenEvent(Player player, Crate crate) {
        this.player = player;
        this.crate = crate;
    }

    public Player getPlayer() {
        return player;
    }

    public Crate getCrate() {
        return crate;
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

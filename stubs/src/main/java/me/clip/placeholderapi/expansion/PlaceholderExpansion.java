// Stand-in for the PlaceholderAPI class me.clip.placeholderapi.expansion.PlaceholderExpansion (written for this project's calls).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import java.util.Locale;

/** An expansion answers the placeholders %identifier_...% once registered. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** Registers this expansion under its identifier, replacing one of the same identifier. */
    public boolean register() {
        if (!canRegister()) return false;
        PlaceholderAPIPlugin.EXPANSIONS.put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }

    /** Answers through onPlaceholderRequest, with null for a player who is not online. */
    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player instanceof Player ? (Player) player : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}

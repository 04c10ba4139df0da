// Stand-in for the PlaceholderAPI plug-in class me.clip.placeholderapi.PlaceholderAPIPlugin (written for this project's calls).
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlaceholderAPIPlugin extends JavaPlugin {

    /** Registered expansions by lower-case identifier. */
    public static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // papi parse <player> <text...>: prints the text with its placeholders resolved for that player
        getCommand("papi").setExecutor((sender, command, label, args) -> {
            if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
                sender.sendMessage("Usage: /papi parse <player> <text>");
                return true;
            }
            Player online = Bukkit.getPlayer(args[1]);
            OfflinePlayer player = online != null ? online : Bukkit.getOfflinePlayer(args[1]);
            sender.sendMessage(PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
            return true;
        });
    }
}

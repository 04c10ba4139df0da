/*
 * Picks completions by the position of the word being typed: the first word offers sub-commands,
 * and later words offer players, crate names, pouch names or fixed action words chosen from the
 * first and second words. Each branch only fills one list, which is then filtered by the last word
 * and sorted. Past the fourth word the list stays empty.
 */
package me.PM2.AdvancedCrates.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.PM2.AdvancedCrates.MonthlyCrate;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Tab completion for the main command: the sub-commands MCrateCommand handles, then players,
 * crates or pouches in the places those sub-commands read them. Matches are by prefix, ignoring
 * case, and sorted.
 */
public class ConstructTabComplete implements TabCompleter {

    private static final List<String> SUB_COMMANDS = Arrays.asList("addreward", "config", "errors", "give", "giveall", "help",
            "key", "list", "open", "pouch", "reload", "remove", "rewards", "set", "sgive", "togglemessages", "virtualkey", "virtualkeys");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = new ArrayList<>();
        // Read before any length check, so args must hold at least one entry; the word being typed
        // is always the last one.
        String sub = args[0].toLowerCase();
        // Empty when there is only one word, so the comparisons on it below simply fail.
        String second = args.length > 1 ? args[1].toLowerCase() : "";
        if (args.length == 1) {
            options.addAll(SUB_COMMANDS);
        } else if (args.length == 2) {
            switch (sub) {
                case "give": case "sgive": case "open": case "virtualkeys":
                    players(options);
                    break;
                case "rewards":
                    players(options);
                    options.addAll(MonthlyCrate.CrateNames);
                    break;
                case "giveall": case "set": case "addreward":
                    options.addAll(MonthlyCrate.CrateNames);
                    break;
                case "key":
                    options.addAll(Arrays.asList("give", "open", "giveall"));
                    break;
                case "virtualkey":
                    options.addAll(Arrays.asList("withdraw", "gift", "give", "giveall", "set"));
                    break;
                case "pouch":
                    options.addAll(Arrays.asList("list", "give", "sgive", "giveall"));
                    break;
            }
        } else if (args.length == 3) {
            // && binds tighter than ||, so key and virtualkey get crate names here only when the
            // second word is giveall or withdraw, while give, sgive, open and rewards always do.
            if (sub.equals("give") || sub.equals("sgive") || sub.equals("open") || sub.equals("rewards")
                    || (sub.equals("key") || sub.equals("virtualkey")) && (second.equals("giveall") || second.equals("withdraw")))
                options.addAll(MonthlyCrate.CrateNames);
            else if (sub.equals("key") || sub.equals("virtualkey") || sub.equals("pouch") && (second.equals("give") || second.equals("sgive")))
                players(options);
            else if (sub.equals("pouch") && second.equals("giveall"))
                options.addAll(MonthlyCrate.returnPouch());
        } else if (args.length == 4) {
            // The crate follows the player for key and virtualkey actions other than giveall and
            // withdraw, so "key give" followed by a player name offers crate names.
            if ((sub.equals("key") || sub.equals("virtualkey")) && !second.equals("giveall") && !second.equals("withdraw"))
                options.addAll(MonthlyCrate.CrateNames);
            else if (sub.equals("pouch") && (second.equals("give") || second.equals("sgive")))
                options.addAll(MonthlyCrate.returnPouch());
        }
        // Lower-casing both sides makes the match ignore case. An empty last word keeps every
        // option, and typing "gi" as the first word leaves give and giveall.
        String typed = args[args.length - 1].toLowerCase();
        options.removeIf(option -> !option.toLowerCase().startsWith(typed));
        Collections.sort(options);
        return options;
    }

    private static void players(List<String> options) {
        for (Player player : Bukkit.getOnlinePlayers())
            options.add(player.getName());
    }
}

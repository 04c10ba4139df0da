// Stand-in for the Bukkit API interface org.bukkit.command.TabCompleter (written for this project's calls).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}

// Stand-in for the Bukkit API interface org.bukkit.command.TabExecutor (written for this project's calls).
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}

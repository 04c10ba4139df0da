// Stand-in for the Bukkit API interface org.bukkit.command.CommandMap (written for this project's calls).
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    void registerAll(String fallbackPrefix, List<Command> commands);

    /** Registers under "fallbackPrefix:name" and, where free, under its name and aliases. */
    boolean register(String fallbackPrefix, Command command);

    /** Runs the line's command; false if there is no such command. */
    boolean dispatch(CommandSender sender, String cmdLine);

    Command getCommand(String name);

    /** Completions of the line's last word, from its command; null if there is no such command. */
    java.util.List<String> tabComplete(CommandSender sender, String cmdLine);
}

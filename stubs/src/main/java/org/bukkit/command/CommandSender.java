// Stand-in for the Bukkit API interface org.bukkit.command.CommandSender (written for this project's calls).
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    Server getServer();

    String getName();
}

// Stand-in for CraftBukkit's console sender org.bukkit.craftbukkit.v1_21_R7.command.CraftConsoleCommandSender (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.command;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.v1_21_R7.CraftServer;

/** The console: an op with every permission; its messages print as "[console] text". */
public class CraftConsoleCommandSender implements ConsoleCommandSender {
    private final CraftServer server;

    public CraftConsoleCommandSender(CraftServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print("console", message);
    }

    @Override
    public CraftServer getServer() {
        return server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}

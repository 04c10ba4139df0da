// Stand-in for the Bukkit API class org.bukkit.command.SimpleCommandMap (written for this project's calls).
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Server;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();
    private final Server server;

    public SimpleCommandMap(Server server) {
        this.server = server;
    }

    @Override
    public void registerAll(String fallbackPrefix, List<Command> commands) {
        for (Command c : commands) {
            register(fallbackPrefix, c);
        }
    }

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ENGLISH).trim();
        String prefix = fallbackPrefix.toLowerCase(Locale.ENGLISH).trim();
        knownCommands.put(prefix + ":" + label, command);
        boolean registered = knownCommands.putIfAbsent(label, command) == null;
        if (!registered) {
            command.setLabel(prefix + ":" + label);
        }
        for (String alias : command.getAliases()) {
            alias = alias.toLowerCase(Locale.ENGLISH).trim();
            knownCommands.put(prefix + ":" + alias, command);
            knownCommands.putIfAbsent(alias, command);
        }
        return registered;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        if (args.length == 0) {
            return false;
        }
        String sentCommandLabel = args[0].toLowerCase(Locale.ENGLISH);
        Command target = getCommand(sentCommandLabel);
        if (target == null) {
            return false;
        }
        target.execute(sender, sentCommandLabel, Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        // Unlike Bukkit, a line without a space is not completed to command names but sent to the
        // command with empty args, and permission is not checked.
        String[] args = cmdLine.split(" ", -1);
        Command target = getCommand(args[0]);
        return target == null ? null : target.tabComplete(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }

    @Override
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ENGLISH));
    }
}

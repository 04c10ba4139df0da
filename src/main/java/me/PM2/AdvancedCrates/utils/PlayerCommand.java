package me.PM2.AdvancedCrates.utils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/** A command under the given name; running it hands the sender and arguments to {@link #run}. */
public abstract class PlayerCommand extends Command {

    protected PlayerCommand(String name) {
        super(name);
    }

    protected abstract void run(CommandSender sender, String[] args);

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        run(sender, args);
        // Always true, so Bukkit never shows the command's usage message.
        return true;
    }
}

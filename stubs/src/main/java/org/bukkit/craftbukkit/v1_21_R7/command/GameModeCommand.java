// Stand-in for the vanilla /gamemode command as CraftBukkit wraps it (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.command;

import java.util.Locale;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** "gamemode <mode> [player]": sets the game mode of the sender or the named player, with vanilla's answers. */
public class GameModeCommand extends Command {
    public GameModeCommand() {
        super("gamemode");
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        GameMode mode = null;
        for (GameMode m : GameMode.values()) {
            if (args.length > 0 && m.name().equalsIgnoreCase(args[0])) {
                mode = m;
            }
        }
        Player target = args.length > 1 ? sender.getServer().getPlayerExact(args[1]) : sender instanceof Player p ? p : null;
        if (!sender.hasPermission("minecraft.command.gamemode") || mode == null || target == null) {
            sender.sendMessage("Unknown or incomplete command, see below for error");
            return true;
        }
        target.setGameMode(mode);
        String name = mode.name().charAt(0) + mode.name().substring(1).toLowerCase(Locale.ROOT) + " Mode";
        // Unlike vanilla, a player already in the mode still gets the set message.
        sender.sendMessage(target == sender ? "Set own game mode to " + name : "Set " + target.getName() + "'s game mode to " + name);
        return true;
    }
}

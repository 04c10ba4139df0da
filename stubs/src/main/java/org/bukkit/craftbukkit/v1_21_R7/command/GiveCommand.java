// Stand-in for the vanilla /give command as CraftBukkit wraps it (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.command;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** "give <player> <item> [count]": adds the items to the player's inventory, with vanilla's answers. */
public class GiveCommand extends Command {
    public GiveCommand() {
        super("give");
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        Player player = args.length > 1 && sender.hasPermission("minecraft.command.give") ? Bukkit.getServer().getPlayerExact(args[0]) : null;
        Material material = player == null ? null : Material.matchMaterial(args[1]);
        if (material == null) {
            sender.sendMessage("Unknown or incomplete command, see below for error");
            return true;
        }
        // A non-numeric count throws here; vanilla answers with a parse error.
        int count = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        player.getInventory().addItem(new ItemStack(material, count));
        sender.sendMessage("Gave " + count + " [" + material.name() + "] to " + player.getName());
        return true;
    }
}

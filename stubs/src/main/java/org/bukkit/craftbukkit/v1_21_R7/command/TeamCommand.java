// Stand-in for the vanilla /team command as CraftBukkit wraps it (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.command;

import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** "team add <name>" and "team modify <name> <option> <value>" on the main scoreboard, with vanilla's answers. */
public class TeamCommand extends Command {
    private static final Map<String, Team.Option> OPTIONS = Map.of("collisionRule", Team.Option.COLLISION_RULE,
            "nametagVisibility", Team.Option.NAME_TAG_VISIBILITY, "deathMessageVisibility", Team.Option.DEATH_MESSAGE_VISIBILITY);
    private static final Map<String, String> OPTION_NAMES = Map.of("collisionRule", "Collision rule",
            "nametagVisibility", "Nametag visibility", "deathMessageVisibility", "Death message visibility");
    private static final Map<String, Team.OptionStatus> VALUES = Map.of("always", Team.OptionStatus.ALWAYS, "never", Team.OptionStatus.NEVER,
            "pushOtherTeams", Team.OptionStatus.FOR_OTHER_TEAMS, "pushOwnTeam", Team.OptionStatus.FOR_OWN_TEAM,
            "hideForOtherTeams", Team.OptionStatus.FOR_OTHER_TEAMS, "hideForOwnTeam", Team.OptionStatus.FOR_OWN_TEAM);
    private final Scoreboard scoreboard;

    public TeamCommand(Scoreboard scoreboard) {
        super("team");
        this.scoreboard = scoreboard;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!sender.hasPermission("minecraft.command.team")) {
            sender.sendMessage("Unknown or incomplete command, see below for error");
            return true;
        }
        // Vanilla also accepts a display name after the team name; here any extra argument falls
        // through to the generic error.
        if (args.length == 2 && args[0].equals("add")) {
            if (scoreboard.getTeam(args[1]) != null) {
                sender.sendMessage("A team already exists by that name");
            } else {
                scoreboard.registerNewTeam(args[1]);
                sender.sendMessage("Created team [" + args[1] + "]");
            }
            return true;
        }
        // Only three options are recognised; vanilla options such as color, prefix or friendlyFire
        // get the generic error here.
        if (args.length == 4 && args[0].equals("modify") && OPTIONS.containsKey(args[2]) && VALUES.containsKey(args[3])) {
            Team team = scoreboard.getTeam(args[1]);
            Team.Option option = OPTIONS.get(args[2]);
            Team.OptionStatus status = VALUES.get(args[3]);
            if (team == null) {
                sender.sendMessage("Unknown team '" + args[1] + "'");
            } else if (team.getOption(option) == status) {
                sender.sendMessage("Nothing changed. " + OPTION_NAMES.get(args[2]) + " is already that value");
            } else {
                team.setOption(option, status);
                sender.sendMessage(OPTION_NAMES.get(args[2]) + " for team [" + args[1] + "] is now \"" + args[3] + "\"");
            }
            return true;
        }
        sender.sendMessage("Unknown or incomplete command, see below for error");
        return true;
    }
}

// Stand-in for the Bukkit API interface org.bukkit.scoreboard.Scoreboard (written for this project's calls).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team registerNewTeam(String name);

    Team getTeam(String teamName);

    Set<Team> getTeams();
}

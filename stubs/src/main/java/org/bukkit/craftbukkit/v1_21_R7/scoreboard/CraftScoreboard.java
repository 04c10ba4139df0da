// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_21_R7.scoreboard.CraftScoreboard (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Teams by name; an entry (player name or entity UUID) belongs to at most one team. */
public class CraftScoreboard implements Scoreboard {
    private final Map<String, CraftTeam> teams = new LinkedHashMap<>();

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        CraftTeam team = new CraftTeam(this, name);
        teams.put(name, team);
        return team;
    }

    @Override
    public synchronized Team getTeam(String teamName) {
        // A null name gives null here, unlike CraftBukkit, which throws IllegalArgumentException.
        return teams.get(teamName);
    }

    @Override
    public synchronized Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    synchronized void leaveOtherTeams(String entry, CraftTeam joined) {
        for (CraftTeam team : teams.values()) {
            if (team != joined) {
                team.removeEntry(entry);
            }
        }
    }
}

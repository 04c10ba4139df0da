// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_21_R7.scoreboard.CraftTeam (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.scoreboard.Team;

public class CraftTeam implements Team {
    private final CraftScoreboard scoreboard;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);

    CraftTeam(CraftScoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * A null entry is accepted here, whereas CraftBukkit rejects it with an
     * IllegalArgumentException.
     */
    @Override
    public void addEntry(String entry) {
        scoreboard.leaveOtherTeams(entry, this);
        synchronized (entries) {
            entries.add(entry);
        }
    }

    @Override
    public boolean removeEntry(String entry) {
        synchronized (entries) {
            return entries.remove(entry);
        }
    }

    @Override
    public OptionStatus getOption(Option option) {
        return options.getOrDefault(option, OptionStatus.ALWAYS);
    }

    @Override
    public void setOption(Option option, OptionStatus status) {
        options.put(option, status);
    }
}

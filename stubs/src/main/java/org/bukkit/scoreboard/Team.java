// Stand-in for the Bukkit API interface org.bukkit.scoreboard.Team (written for this project's calls).
package org.bukkit.scoreboard;

public interface Team {
    String getName();

    void addEntry(String entry);

    boolean removeEntry(String entry);

    OptionStatus getOption(Option option);

    void setOption(Option option, OptionStatus status);

    enum Option {
        NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE
    }

    enum OptionStatus {
        ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM
    }
}

// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_21_R7.scoreboard.CraftScoreboardManager (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.scoreboard;

import org.bukkit.scoreboard.ScoreboardManager;

public class CraftScoreboardManager implements ScoreboardManager {
    private final CraftScoreboard mainScoreboard = new CraftScoreboard();

    @Override
    public CraftScoreboard getMainScoreboard() {
        return mainScoreboard;
    }
}

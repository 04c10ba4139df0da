// Stand-in for the Bukkit API interface org.bukkit.scoreboard.ScoreboardManager (written for this project's calls).
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}

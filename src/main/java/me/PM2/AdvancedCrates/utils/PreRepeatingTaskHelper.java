package me.PM2.AdvancedCrates.utils;

import org.bukkit.Bukkit;

/**
 * Holds the scheduler id of a task that runs before an opening's animation; kept in
 * MonthlyCrate.asyncTasks2 so it can be cancelled on disable.
 */
public class PreRepeatingTaskHelper {

    /**
     * Stays 0 until setTaskID is called. Set it before cancel can reach the real task.
     */
    private int taskID;

    public int getTaskID() {
        return taskID;
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }

    public void cancel() {
        Bukkit.getScheduler().cancelTask(taskID);
    }
}

// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_21_R7.scheduler.CraftTask (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A scheduled task: runs at tick nextRun, then every period ticks (period -1: once). */
public class CraftTask implements BukkitTask, Runnable {
    final int id;
    final Plugin plugin;
    final Runnable task;
    final boolean sync;
    final long period;
    volatile long nextRun;
    /** True while an async run is under way. */
    final java.util.concurrent.atomic.AtomicBoolean running = new java.util.concurrent.atomic.AtomicBoolean();
    private volatile boolean cancelled;
    private final CraftScheduler scheduler;

    CraftTask(CraftScheduler scheduler, Plugin plugin, Runnable task, int id, boolean sync, long nextRun, long period) {
        this.scheduler = scheduler;
        this.plugin = plugin;
        this.task = task;
        this.id = id;
        this.sync = sync;
        this.nextRun = nextRun;
        this.period = period;
    }

    /**
     * Exceptions from the task are caught and printed to standard output here, whereas CraftBukkit
     * logs them as warnings through the owning plugin's logger.
     */
    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            System.out.println("[" + plugin.getName() + "] Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception");
            t.printStackTrace(System.out);
        } finally {
            running.set(false);
        }
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        scheduler.cancelTask(id);
    }

    void setCancelled() {
        cancelled = true;
    }
}

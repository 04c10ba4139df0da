// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_21_R7.scheduler.CraftScheduler (written for this project's calls).
package org.bukkit.craftbukkit.v1_21_R7.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread ("Server thread") ticks 20 times a second. Each tick first runs the work handed
 * over by other threads ({@link #runAndWait}), then the sync tasks that are due; due async tasks
 * go to a thread pool.
 */
public class CraftScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, CraftTask> tasks = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> handedOver = new ConcurrentLinkedQueue<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private final Object tickLock = new Object();
    private volatile long currentTick;
    private volatile boolean running = true;
    private final Thread mainThread = new Thread(this::loop, "Server thread");

    public CraftScheduler() {
        mainThread.setDaemon(true);
        mainThread.start();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
            if (running) {
                tick();
            }
        }
    }

    /** One server tick: handed-over work, then the due tasks in order of due tick and creation. */
    private void tick() {
        currentTick++;
        Runnable work;
        while ((work = handedOver.poll()) != null) {
            work.run();
        }
        List<CraftTask> due = new ArrayList<>();
        for (CraftTask task : tasks.values()) {
            if (task.nextRun <= currentTick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((CraftTask t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (CraftTask task : due) {
            if (task.isCancelled() || tasks.get(task.id) != task) {
                continue;
            }
            if (task.period < 0) {
                tasks.remove(task.id);
            } else {
                task.nextRun = currentTick + task.period;
            }
            if (task.sync) {
                task.run();
            } else if (task.running.compareAndSet(false, true)) {
                // A repeating async task whose last run has not ended skips this period.
                pool.execute(task);
            }
        }
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    /** Runs the work on the main thread and returns when it has run (directly if already on it). */
    public void runAndWait(Runnable work) {
        if (isPrimaryThread()) {
            work.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(work, null);
        handedOver.add(future);
        try {
            future.get();
        } catch (Exception e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            cause.printStackTrace(System.out);
        }
    }

    /**
     * Lets n ticks pass. Called on the main thread (e.g. from a console line), it runs the n ticks
     * itself, 50 ms apart; called on another thread, it blocks until the main thread has ticked n times.
     */
    public void waitTicks(int n) {
        if (isPrimaryThread()) {
            for (int i = 0; i < n && running; i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                tick();
            }
            return;
        }
        long target = currentTick + n;
        synchronized (tickLock) {
            while (currentTick < target && running) {
                try {
                    tickLock.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Stops ticking and the pool; waits for the main thread to end unless called on it. */
    public void shutdown() {
        running = false;
        if (!isPrimaryThread()) {
            try {
                mainThread.join();
            } catch (InterruptedException ignored) {
                // stopping anyway
            }
        }
        pool.shutdownNow();
    }

    private CraftTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        // The plugin is not checked here, while CraftBukkit throws for a null plugin or one that
        // is not enabled.
        if (period == 0L) {
            period = 1L;
        } else if (period < -1L) {
            period = -1L;
        }
        CraftTask task = new CraftTask(this, plugin, runnable, ids.incrementAndGet(), sync, currentTick + Math.max(delay, 0L), period);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1L).id;
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return scheduleSyncDelayedTask(plugin, task, 0L);
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period).id;
    }

    @Override
    public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period).id;
    }

    @Override
    public void cancelTask(int taskId) {
        CraftTask task = tasks.remove(taskId);
        if (task != null) {
            task.setCancelled();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (CraftTask task : tasks.values()) {
            if (task.plugin == plugin) {
                cancelTask(task.id);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1L);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }
}

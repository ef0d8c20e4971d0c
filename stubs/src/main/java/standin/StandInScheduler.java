/*
 * Stand-in of the Minecraft server: the BukkitScheduler. Main-thread tasks run in tick(), which
 * the server's main loop calls 20 times a second and tests call on demand; async tasks run on a
 * thread pool.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> asyncRuns = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "Stand-in Async Task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable body, long due, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandInScheduler.this) {
                tasks.remove(this);
            }
        }

        void run() {
            try {
                body.run();
            } catch (Throwable failure) {
                server.report("Task #" + id + " for " + owner.getName() + " generated an exception", failure);
            }
        }
    }

    /**
     * Nothing checks that the plug-in is enabled; Bukkit throws when a disabled plug-in schedules
     * a task.
     */
    private synchronized Task add(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(nextId++, plugin, body, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 repeats every tick here; Bukkit turns a negative period into a task
        // that runs once.
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        Task task;
        synchronized (this) {
            task = new Task(nextId++, plugin, body, currentTick, -1);
            asyncRuns.add(async.submit(() -> {
                if (!task.cancelled) {
                    task.run();
                }
            }));
        }
        return task;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> {
            boolean owned = task.owner == plugin;
            task.cancelled |= owned;
            return owned;
        });
    }

    /** One server tick: every main-thread task that is due runs, in order of due tick and id. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.due <= currentTick) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.run();
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.due = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    /** Waits until every async task handed in so far has finished. */
    public void awaitAsync() {
        while (true) {
            List<Future<?>> running;
            synchronized (this) {
                if (asyncRuns.isEmpty()) {
                    return;
                }
                running = new ArrayList<>(asyncRuns);
                asyncRuns.clear();
            }
            for (Future<?> run : running) {
                try {
                    run.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException e) {
                    server.report("An async task failed", e.getCause());
                }
            }
        }
    }

    void shutdown() {
        awaitAsync();
        async.shutdownNow();
    }
}

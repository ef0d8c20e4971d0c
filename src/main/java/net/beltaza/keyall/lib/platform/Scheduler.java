/*
 * One scheduling surface for classic servers and Folia. On a classic server every call goes to the
 * BukkitScheduler: main-thread tasks, and a pool thread for async. On Folia, which has no main
 * thread, the same calls go to the global region, the entity's own region and the async scheduler.
 * Folia is detected once, by its RegionizedServer class.
 */
package net.beltaza.keyall.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Thread-correct task scheduling on Bukkit, Paper and Folia.
 */
public final class Scheduler {

    /** A scheduled task that can be cancelled, whichever scheduler holds it. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = detectFolia();

    private Scheduler() {}

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** True on a Folia server. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs once after {@code ticks} on the main thread (Folia: the global region). */
    public static Task later(Plugin plugin, Runnable runnable, long ticks) {
        if (FOLIA) {
            // Folia refuses delays below one tick.
            var task = Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> runnable.run(), Math.max(1, ticks));
            return task::cancel;
        }
        return Bukkit.getScheduler().runTaskLater(plugin, runnable, ticks)::cancel;
    }

    /** Runs after {@code delay} and then every {@code period} ticks. */
    public static Task timer(Plugin plugin, Runnable runnable, long delay, long period) {
        if (FOLIA) {
            var task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> runnable.run(),
                    Math.max(1, delay), Math.max(1, period));
            return task::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period)::cancel;
    }

    /** Runs on the thread that owns {@code entity}: its region on Folia, the main thread elsewhere. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable runnable) {
        if (FOLIA) {
            // A player who left before the task ran has a retired scheduler; nothing is left to do.
            entity.getScheduler().run(plugin, t -> runnable.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    /** Runs off the main thread. */
    public static void async(Plugin plugin, Runnable runnable) {
        if (FOLIA) {
            Bukkit.getAsyncScheduler().runNow(plugin, t -> runnable.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
        }
    }

    /** Runs on the global region (Folia) or the main thread. */
    public static void global(Plugin plugin, Runnable runnable) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, runnable);
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }
}

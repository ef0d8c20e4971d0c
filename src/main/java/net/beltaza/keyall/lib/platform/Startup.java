/*
 * The one console line that tells the owner a plugin came up, with its version and the kind of
 * server it runs on.
 */
package net.beltaza.keyall.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * Start-up report.
 */
public final class Startup {

    private Startup() {}

    /** Logs "<name> v<version> is running (Folia|Bukkit/Paper scheduler)." once. */
    public static void report(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " is running ("
                + (Scheduler.folia() ? "Folia region schedulers" : "Bukkit/Paper scheduler") + ").");
    }
}

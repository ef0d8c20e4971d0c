/*
 * Looks a plugin up by name through the plugin manager, so other plugins reach a running module
 * without holding a reference of their own.
 */
package net.beltaza.keyall.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Plugin lookup by name.
 */
public final class SKLookup {

    private SKLookup() {}

    /** The plugin of that name, enabled or not, or null when none is loaded. */
    public static Plugin find(String name) {
        // Without a server (no Bukkit yet) nothing can be loaded.
        return Bukkit.getServer() == null ? null : Bukkit.getPluginManager().getPlugin(name);
    }
}

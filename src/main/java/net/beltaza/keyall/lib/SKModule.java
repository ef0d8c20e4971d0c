/*
 * The plugin base of the library. It adds nothing to JavaPlugin but a way for a plugin to take
 * itself out of service when its start fails.
 */
package net.beltaza.keyall.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plugin that can switch itself off.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin through the plugin manager, which also calls onDisable. */
    public void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}

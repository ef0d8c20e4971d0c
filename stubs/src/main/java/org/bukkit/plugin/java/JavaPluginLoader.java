/*
 * Stand-in of the Bukkit host API: how the stand-in server sets up, enables and disables a
 * JavaPlugin.
 */
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    public void initialize(JavaPlugin plugin, Server server, PluginDescriptionFile description,
                           File dataFolder, ClassLoader loader) {
        plugin.init(server, description, dataFolder, loader);
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}

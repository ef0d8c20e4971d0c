/* Stand-in of the Bukkit host API: a loaded plug-in. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * Bukkit's Plugin also declares getConfig, onLoad and others.
 */
public interface Plugin {

    String getName();

    Logger getLogger();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    Server getServer();

    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    void onEnable();

    void onDisable();
}

/* Stand-in of the Bukkit host API: the plug-ins and the event listeners of the server. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    void disablePlugin(Plugin plugin);
}

/* Stand-in of the Bukkit host API: marks a class whose @EventHandler methods receive events. */
package org.bukkit.event;

public interface Listener {
}

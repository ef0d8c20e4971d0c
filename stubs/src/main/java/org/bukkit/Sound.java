/* Stand-in of the Bukkit host API: a sound, known by its key in the server's sound registry. */
package org.bukkit;

public interface Sound extends Keyed {
}

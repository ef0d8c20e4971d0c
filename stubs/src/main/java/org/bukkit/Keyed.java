/* Stand-in of the Bukkit host API: something with a namespaced key. */
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}

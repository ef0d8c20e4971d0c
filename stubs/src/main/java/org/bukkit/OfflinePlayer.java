/* Stand-in of the Bukkit host API: a player the server knows, online or not. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();

    long getLastPlayed();
}

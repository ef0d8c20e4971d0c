/* Stand-in of the Bukkit/Paper host API: an online player. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {

    @Override
    String getName();

    void playSound(Location location, String sound, float volume, float pitch);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    /** Paper: a legacy-coloured line above the hot bar. */
    void sendActionBar(String message);
}

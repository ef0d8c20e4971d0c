/*
 * After a player joins, waits the configured number of ticks, then hands over any owed rewards.
 * Players who owe nothing, or who have left in the meantime, are skipped.
 */
package net.beltaza.keyall;

import net.beltaza.keyall.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Hands over whatever a player has waiting, a short delay after they join.
 */
public final class JoinListener implements Listener {

    private final KeyAllPlugin plugin;

    public JoinListener(KeyAllPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Checked up front so no delayed task is queued for players with nothing waiting.
        if (!plugin.store().owes(player.getUniqueId())) return;

        // handOver touches the player, so after the delay it runs on the player's own thread.
        Scheduler.later(plugin, () -> {
            // The player may have quit during the delay.
            if (!player.isOnline()) return;
            Scheduler.atEntity(plugin, player, () -> plugin.handOver(player, null, null));
        }, plugin.joinDelayTicks());
    }
}

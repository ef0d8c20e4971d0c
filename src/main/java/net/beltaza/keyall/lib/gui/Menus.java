/*
 * Closes open menus, for example before a reload replaces what they show. Each player is handled
 * on their own thread, which Folia requires for touching a player's inventory.
 */
package net.beltaza.keyall.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import net.beltaza.keyall.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Operations on the open menus of all players.
 */
public final class Menus {

    private Menus() {}

    /** Closes every open menu whose holder matches {@code which}. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(plugin, player, () -> {
                // Checked on the player's thread, when the task runs: the menu may be gone by then.
                InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
                if (holder instanceof Menu && which.test(holder)) {
                    player.closeInventory();
                }
            });
        }
    }
}

/*
 * Routes clicks to menus. A click anywhere in a view whose top inventory belongs to a Menu is
 * cancelled first, so no item can be taken out or put in, and then handed to that menu.
 */
package net.beltaza.keyall.lib.gui;

import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;

/**
 * The click listener for every {@link Menu} of a plugin.
 */
public final class MenuListener implements Listener {

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        event.setCancelled(true);
        try {
            menu.onClick(event);
        } catch (RuntimeException failure) {
            // The click is cancelled already, so a failing action cannot let an item out.
            plugin.getLogger().log(Level.WARNING, "A menu click failed", failure);
        }
    }
}

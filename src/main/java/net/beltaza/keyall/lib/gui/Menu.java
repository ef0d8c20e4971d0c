/*
 * An inventory menu for one viewer. The subclass says what the menu is called, how tall it is,
 * what it shows and what a click does; this class opens the inventory with itself as holder, so
 * the MenuListener can tell a menu from any other inventory and hand it the click.
 */
package net.beltaza.keyall.lib.gui;

import net.beltaza.keyall.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Base of the plugin's inventory menus.
 */
public abstract class Menu implements InventoryHolder {

    /** The player the menu is shown to. */
    protected final Player viewer;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    /** The title, before colour codes are applied. */
    protected abstract String title();

    /** Height in rows of nine slots, 1 to 6. */
    protected abstract int rows();

    /** Fills {@link #getInventory()}. */
    protected abstract void draw();

    /** A click in the open menu; the event is already cancelled, so no item moves. */
    protected abstract void onClick(InventoryClickEvent event);

    /** Builds the inventory, draws it and shows it to the viewer. */
    public void open() {
        inventory = Bukkit.createInventory(this, Math.max(1, Math.min(6, rows())) * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws the open inventory again, so it shows current values. */
    public void refresh() {
        if (inventory == null) {
            return;
        }
        inventory.clear();
        draw();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** True when the click landed in this menu, not in the viewer's own inventory below it. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return inventory != null && inventory.equals(event.getClickedInventory());
    }
}

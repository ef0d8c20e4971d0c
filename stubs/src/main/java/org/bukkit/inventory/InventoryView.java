/* Stand-in of the Bukkit host API (1.21, an interface): what a player has open. */
package org.bukkit.inventory;

public interface InventoryView {

    Inventory getTopInventory();

    String getTitle();
}

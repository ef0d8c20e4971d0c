/* Stand-in of the Bukkit host API: what owns an inventory. */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}

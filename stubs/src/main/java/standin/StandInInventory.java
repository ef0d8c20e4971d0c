/* Stand-in of the Minecraft server: an inventory, and the view a player has of it. */
package standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        // Keeps the very stack passed in, so later changes to it show here; a real server's
        // inventory stores a copy.
        items[index] = item;
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** A player's view with this inventory on top. */
    record View(StandInInventory top) implements InventoryView {
        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public String getTitle() {
            return top.title;
        }
    }
}

/* Stand-in of the Bukkit host API: a stack of one item type with its meta. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private ItemMeta meta = new Meta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** A copy: changes reach the item only through setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? new Meta() : itemMeta.clone();
        return true;
    }

    /** The stand-in's plain item meta. */
    private static final class Meta implements ItemMeta {
        private String name;
        private List<String> lore;

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public void setDisplayName(String name) {
            this.name = name;
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public ItemMeta clone() {
            Meta copy = new Meta();
            copy.name = name;
            copy.setLore(lore);
            return copy;
        }
    }
}

/*
 * A menu layout read from YAML: title, rows, and per slot an item, a name, lore lines and an
 * optional action. It is read and checked once; a bad slot entry is logged and skipped, so one
 * typo leaves the rest of the menu working. render fills an inventory with the placeholders
 * applied; actionAt tells a click handler what a slot does.
 */
package net.beltaza.keyall.lib.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.keyall.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A parsed menu layout.
 */
public final class MenuConfig {

    /** One filled slot. A null action marks a label. */
    private record Slot(Material item, String name, List<String> lore, String action) {}

    private final String title;
    private final int rows;
    private final Map<Integer, Slot> slots;

    private MenuConfig(String title, int rows, Map<Integer, Slot> slots) {
        this.title = title;
        this.rows = rows;
        this.slots = slots;
    }

    /**
     * Reads the layout at {@code path}: {@code title}, {@code rows} (1-6) and {@code slots}, each
     * slot number holding {@code item}, {@code name}, {@code lore} and {@code action}.
     */
    public static MenuConfig load(ConfigurationSection yaml, String path, Logger log) {
        ConfigurationSection layout = yaml == null ? null : yaml.getConfigurationSection(path);
        if (layout == null) {
            log.warning(path + " is missing from the menu file - the menu stays empty.");
            return new MenuConfig("", 3, Map.of());
        }
        int rows = Math.max(1, Math.min(6, layout.getInt("rows", 3)));
        Map<Integer, Slot> slots = new LinkedHashMap<>();
        ConfigurationSection entries = layout.getConfigurationSection("slots");
        for (String key : entries == null ? List.<String>of() : entries.getKeys(false)) {
            String where = path + ".slots." + key;
            int slot;
            try {
                slot = Integer.parseInt(key.trim());
            } catch (NumberFormatException e) {
                slot = -1;
            }
            if (slot < 0 || slot >= rows * 9) {
                log.warning(where + ": the slot has to be a number from 0 to " + (rows * 9 - 1) + " - skipped.");
                continue;
            }
            ConfigurationSection entry = entries.getConfigurationSection(key);
            if (entry == null) {
                log.warning(where + " has to be a block with item, name, lore and action - skipped.");
                continue;
            }
            Material item = Material.matchMaterial(entry.getString("item", ""));
            if (item == null) {
                log.warning(where + ".item '" + entry.getString("item", "") + "' is no item type - skipped.");
                continue;
            }
            String action = entry.getString("action", "").trim();
            slots.put(slot, new Slot(item, entry.getString("name", ""), List.copyOf(entry.getStringList("lore")),
                    action.isEmpty() ? null : action));
        }
        return new MenuConfig(layout.getString("title", ""), rows, Map.copyOf(slots));
    }

    public String title() {
        return title;
    }

    public int rows() {
        return rows;
    }

    /** Puts every slot's item into {@code inventory}, names and lore coloured and filled in. */
    public void render(Inventory inventory, Map<String, String> values) {
        slots.forEach((slot, entry) -> {
            if (slot >= inventory.getSize()) {
                return;
            }
            ItemStack stack = new ItemStack(entry.item());
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(Text.chat(Text.apply(entry.name(), values)));
                List<String> lore = new ArrayList<>(entry.lore().size());
                for (String line : entry.lore()) {
                    lore.add(Text.chat(Text.apply(line, values)));
                }
                meta.setLore(lore);
                stack.setItemMeta(meta);
            }
            inventory.setItem(slot, stack);
        });
    }

    /** The action of a slot, or null for an empty slot or a label. */
    public String actionAt(int slot) {
        Slot entry = slots.get(slot);
        return entry == null ? null : entry.action();
    }
}

/*
 * Inventory menu whose title, layout and slot actions come from the admin menu config. It is
 * filled with live values such as on/off state, mode, schedule, waiting count and milestones. Each
 * title and redraw rebuilds the placeholder map, so the view follows current settings. A click
 * maps its slot to an action name and re-checks the admin permission. It then starts a giveaway,
 * toggles or steps a setting through the plugin and redraws, reloads, or closes the menu.
 */
package net.beltaza.keyall;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.keyall.lib.gui.Menu;
import net.beltaza.keyall.lib.gui.MenuConfig;
import net.beltaza.keyall.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * The {@code /keyall admin} menu: shows the current state and lets an admin change settings or
 * start a giveaway.
 */
public final class KeyAllAdminMenu extends Menu {

    /**
     * Interval choices in minutes, in ascending order; interval() moves to a neighbouring entry. A
     * current value between entries, such as 45, steps to 60 or to 30.
     */
    private static final int[] STEPS = {5, 10, 15, 20, 30, 60, 120, 180, 240, 360, 480, 720, 1440};

    private final KeyAllPlugin plugin;

    public KeyAllAdminMenu(Player viewer, KeyAllPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
    }

    private MenuConfig config() {
        return plugin.adminMenu();
    }

    @Override
    protected String title() {
        return Text.apply(config().title(), values());
    }

    @Override
    protected int rows() {
        return config().rows();
    }

    @Override
    protected void draw() {
        config().render(getInventory(), values());
    }

    private Map<String, String> values() {
        // Starts from the plugin's time placeholders and adds the menu's own values. On/off and
        // mode words go through word() so the menu file can rename them.
        Map<String, String> v = new HashMap<>(plugin.timeValues());
        ConfigurationSection s = plugin.settingsYaml();
        v.put("state", word(plugin.featureEnabled() ? "on" : "off"));
        v.put("mode", word(plugin.randomMode() ? "random" : "fixed"));
        v.put("schedule", s.getString("schedule.mode", "interval"));
        v.put("interval", String.valueOf(s.getInt("schedule.interval-minutes", 60)));
        v.put("giveaways", String.valueOf(plugin.giveaways().size()));
        // A null store shows 0 waiting instead of failing the draw.
        v.put("waiting", String.valueOf(plugin.store() == null ? 0 : plugin.store().owedCount()));
        int online = Bukkit.getOnlinePlayers().size();
        v.put("online", String.valueOf(online));
        var milestones = plugin.milestones();
        v.put("milestones", word(milestones.enabled() ? "on" : "off"));
        v.put("milestone-count", String.valueOf(milestones.entries().size()));
        var next = milestones.nextAbove(online);
        // Shows the player count of whatever nextAbove returns for the current online count, or
        // the 'none' word when it returns null.
        v.put("milestone-next", next == null ? word("none") : String.valueOf(next.players()));
        // Joins the player counts of all entries with commas, so entries at 10, 25 and 50 give
        // '10, 25, 50'.
        StringBuilder list = new StringBuilder();
        for (var m : milestones.entries()) {
            if (list.length() > 0) list.append(", ");
            list.append(m.players());
        }
        v.put("milestone-list", list.length() == 0 ? word("none") : list.toString());
        return v;
    }

    private String word(String key) {
        // Looks up words.<key> in the admin menu file and defaults to the key itself, so 'on'
        // stays 'on' when the file has no entry for it.
        String w = plugin.adminMenuFile().yaml().getString("words." + key, key);
        return w == null ? key : w;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return; // the player's own inventory, not the menu
        String action = config().actionAt(event.getSlot());
        if (action == null) return; // a slot without an action is a label, not a control
        // The permission is checked on every click, not only when the menu opened, so a viewer who
        // has lost it gets the menu closed.
        if (!Perms.permits(viewer, plugin.adminPermission())) {
            viewer.closeInventory();
            plugin.send(viewer, "no-permission", Map.of("permission", plugin.adminPermission()));
            return;
        }

        ClickType click = event.getClick();
        boolean shift = click.isShiftClick();

        switch (action) {
            case "next" -> {
                // Starting a giveaway needs a shift-click so a stray click cannot fire one; a
                // plain click only sends a hint.
                if (!shift) { plugin.send(viewer, "admin-shift"); return; }
                Giveaway target = plugin.nextGiveaway();
                // With nothing scheduled, falls back to the first configured giveaway, the same as
                // /keyall now.
                if (target == null && !plugin.giveaways().isEmpty()) target = plugin.giveaways().get(0);
                if (target == null) { plugin.send(viewer, "next-run-none"); return; }
                viewer.closeInventory();
                plugin.payout(target, "manual-" + System.currentTimeMillis(), false, viewer);
            }
            case "random" -> {
                if (!shift) { plugin.send(viewer, "admin-shift"); return; }
                viewer.closeInventory();
                if (!plugin.payoutRandom(viewer)) plugin.send(viewer, "random-empty");
            }
            case "enabled" -> change("enabled", !plugin.featureEnabled());
            case "mode" -> change("rewards.mode", plugin.randomMode() ? "fixed" : "random");
            case "milestones" -> change("milestones.enabled", !plugin.milestones().enabled());
            // A right-click steps to a longer interval; any other click steps to a shorter one.
            case "interval" -> interval(click.isRightClick());
            case "reload" -> {
                plugin.reload();
                plugin.send(viewer, "reloaded", plugin.timeValues());
                // Redraws so the menu shows the reloaded values.
                refresh();
            }
            case "close" -> viewer.closeInventory();
            default -> { }
        }
    }

    private void change(String path, Object value) {
        // Saves through the plugin, confirms with the path and the new value, then redraws so the
        // change is visible.
        plugin.changeSetting(path, value);
        plugin.send(viewer, "admin-saved", Map.of("setting", path, "value", String.valueOf(value)));
        refresh();
    }

    private void interval(boolean longer) {
        ConfigurationSection s = plugin.settingsYaml();
        String mode = s.getString("schedule.mode", "interval");
        // Stepping only applies to interval schedules. For any other mode the admin is told which
        // mode is set, and nothing changes.
        if (!"interval".equalsIgnoreCase(mode == null ? "" : mode.trim())) {
            plugin.send(viewer, "admin-interval-other", Map.of("schedule", String.valueOf(mode)));
            return;
        }
        int current = s.getInt("schedule.interval-minutes", 60);
        int next = current;
        if (longer) {
            // Example: from 60, going up gives 120; going down scans from the end of the list and
            // gives 30.
            for (int step : STEPS) if (step > current) { next = step; break; }
        } else {
            for (int i = STEPS.length - 1; i >= 0; i--) {
                if (STEPS[i] < current) { next = STEPS[i]; break; }
            }
        }
        if (next == current) return; // already at the end of the list
        change("schedule.interval-minutes", next);
    }
}

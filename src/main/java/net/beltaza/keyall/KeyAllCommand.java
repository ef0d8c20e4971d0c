/*
 * Dispatches /keyall subcommands, several of them under aliases, to private handlers. Every
 * handler except help checks its own permission first: the use permission for showing the next run
 * and listing, the admin permission for the rest. Handlers read giveaways, time values and stored
 * state from the plugin and report every outcome through plugin.send message keys, adding the
 * error sound for players on refusals. Tab completion offers subcommands, then giveaway, milestone
 * or crate names, then counts, filtered by what the sender has typed.
 */
package net.beltaza.keyall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The {@code /keyall} command and its tab completion.
 */
public final class KeyAllCommand implements CommandExecutor, TabCompleter {

    private final KeyAllPlugin plugin;

    public KeyAllCommand(KeyAllPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // Without arguments, show when the next giveaway is.
            showNext(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "time", "next", "when" -> showNext(sender);
            case "list", "all" -> list(sender);
            case "now", "run" -> runNow(sender, args);
            case "random", "draw" -> runRandom(sender, args);
            case "info", "status", "schedule" -> info(sender, args.length > 1 ? args[1] : "");
            case "reload" -> reload(sender);
            case "admin", "menu", "gui" -> admin(sender);
            case "milestone" -> milestone(sender, args);
            case "help", "?" -> help(sender);
            // An unknown subcommand is echoed back, followed by the help the sender is allowed to
            // see.
            default -> {
                plugin.send(sender, "unknown-subcommand", Map.of("input", args[0]));
                help(sender);
            }
        }
        return true;
    }

    private void showNext(CommandSender sender) {
        if (!allowed(sender, plugin.usePermission())) return;

        // A missing next run gets its own message instead of an empty time.
        if (plugin.nextGiveaway() == null) {
            plugin.send(sender, "next-run-none");
            return;
        }
        plugin.send(sender, "next-run", plugin.timeValues());
    }

    private void list(CommandSender sender) {
        if (!allowed(sender, plugin.usePermission())) return;

        plugin.send(sender, "list-header");
        // Sends one message per giveaway. Giveaways whose nextRun is null use the list-entry-off
        // key.
        for (Giveaway g : plugin.giveaways()) {
            Map<String, String> vars = new HashMap<>(8);
            vars.put("giveaway", g.id());
            vars.put("reward", plugin.rewardDescription(g));
            vars.put("days", g.schedule().describeDays());
            long seconds = plugin.secondsUntil(g);
            vars.put("seconds", String.valueOf(seconds));
            vars.put("time", plugin.timeText().format(seconds));
            vars.put("at", plugin.clock(g.nextRun()));
            plugin.send(sender, g.nextRun() == null ? "list-entry-off" : "list-entry", vars);
        }
    }

    /**
     * {@code /keyall now [giveaway|crate] [count]}.
     *
     * <p>A name that is not a giveaway is taken as a crate, and a count is only accepted for a crate.
     */
    private void runNow(CommandSender sender, String[] args) {
        if (!allowed(sender, plugin.adminPermission())) return;

        // At most two words may follow 'now': a name and a count.
        if (args.length > 3) { plugin.send(sender, "usage-now"); return; }

        String first = args.length > 1 ? args[1] : "";

        // A non-empty name that is not a giveaway is treated as a crate, so a giveaway name wins
        // when a crate has the same name.
        boolean crate = !first.isEmpty() && plugin.giveaway(first) == null;

        // '/keyall now' runs the next giveaway and '/keyall now daily' runs giveaway daily. Any
        // count, even after a giveaway name, sends control to the crate path below, where '/keyall
        // now daily 3' fails unless daily is also a crate.
        if (args.length <= 2 && (first.isEmpty() || !crate)) {
            Giveaway target = pick(sender, first);
            if (target == null) return;

            plugin.payout(target, "manual-" + System.currentTimeMillis(), false, sender);
            return;
        }

        // The name is lower-cased before the crate lookup and the payout.
        String crateId = first.toLowerCase(Locale.ROOT);
        if (!plugin.knownCrates().contains(crateId)) {
            // Without a count the name may have meant a giveaway, so report that too.
            if (args.length == 2) plugin.send(sender, "unknown-giveaway", Map.of("input", first));
            refuse(sender, "unknown-crate", Map.of("input", first,
                    "crates", String.join(", ", plugin.knownCrates())));
            return;
        }

        // No count means one key.
        int amount = 1;
        if (args.length == 3) {
            amount = amount(args[2]);
            // amount() signals both non-numbers and out-of-range values with -1.
            if (amount < 1) {
                refuse(sender, "invalid-amount", Map.of("input", args[2],
                        "max", String.valueOf(KeyAllPlugin.MAX_MANUAL_AMOUNT)));
                return;
            }
        }
        plugin.payoutCrate(crateId, amount, sender);
    }

    /** {@code /keyall random} - one reward, drawn by weight. */
    private void runRandom(CommandSender sender, String[] args) {
        if (!allowed(sender, plugin.adminPermission())) return;
        // random takes no further arguments.
        if (args.length > 1) { plugin.send(sender, "usage-random"); return; }

        // A false result from payoutRandom is reported with the random-empty message and the error
        // sound.
        if (!plugin.payoutRandom(sender)) refuse(sender, "random-empty", Map.of());
    }

    /** A whole number from 1 to 64, or -1. */
    private static int amount(String text) {
        try {
            int n = Integer.parseInt(text.trim());
            // Counts outside 1 to 64, such as 0 or 65, are treated like text that is not a number.
            return n >= 1 && n <= KeyAllPlugin.MAX_MANUAL_AMOUNT ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Sends the message and, to a player, the error sound. */
    private void refuse(CommandSender sender, String key, Map<String, String> placeholders) {
        plugin.send(sender, key, placeholders);
        if (sender instanceof Player player) plugin.sound("error").play(player);
    }

    private void info(CommandSender sender, String name) {
        if (!allowed(sender, plugin.adminPermission())) return;
        Giveaway target = pick(sender, name);
        if (target == null) return;

        // One map feeds every info message, so each message also sees the values added for earlier
        // ones.
        Map<String, String> vars = new HashMap<>(plugin.timeValues());
        vars.put("giveaway", target.id());
        vars.put("reward", plugin.rewardDescription(target));
        long seconds = plugin.secondsUntil(target);
        vars.put("seconds", String.valueOf(seconds));
        vars.put("time", plugin.timeText().format(seconds));
        vars.put("at", plugin.clock(target.nextRun()));
        vars.put("zone", target.schedule().zone().getId());

        plugin.send(sender, "info-header", vars);

        // Past 24 times a day, show only the count and both ends.
        var slots = target.schedule().describeSlots();
        // Example: 48 slots show as '48 times per day (' plus the first slot, ' ... ', the last
        // slot and ')'; 24 or fewer are listed in full.
        String shown = slots.size() > 24
                ? slots.size() + " times per day (" + slots.get(0) + " ... " + slots.get(slots.size() - 1) + ")"
                : String.join(", ", slots);
        String days = target.schedule().describeDays();
        // Day limits, when describeDays returns any, are put before the slot text.
        vars.put("slots", days.isEmpty() ? shown : days + " " + shown);
        plugin.send(sender, "info-times", vars);
        plugin.send(sender, "info-reward", vars);
        if (target.nextRun() == null) plugin.send(sender, "next-run-none");
        else plugin.send(sender, "info-next", vars);

        // An empty last slot is shown as 'never'.
        String last = plugin.store().lastSlot(target.id());
        vars.put("slot", last.isEmpty() ? "never" : last);
        plugin.send(sender, "info-last", vars);
        vars.put("waiting", String.valueOf(plugin.store().owedCount()));
        plugin.send(sender, "info-waiting", vars);
    }

    /** Resolves a giveaway name, reporting the failure itself. Blank means the one that fires next. */
    private Giveaway pick(CommandSender sender, String key) {
        // A blank name picks the next scheduled giveaway, or the first configured one when none is
        // scheduled. With no giveaways at all it sends next-run-none and returns null, so callers
        // only need a null check.
        if (key.isEmpty()) {
            Giveaway next = plugin.nextGiveaway();
            if (next == null && !plugin.giveaways().isEmpty()) next = plugin.giveaways().get(0);
            if (next == null) plugin.send(sender, "next-run-none");
            return next;
        }
        Giveaway found = plugin.giveaway(key);
        if (found == null) plugin.send(sender, "unknown-giveaway", Map.of("input", key));
        return found;
    }

    private void admin(CommandSender sender) {
        if (!allowed(sender, plugin.adminPermission())) return;
        // The menu opens in a player's inventory view, so a console sender gets players-only
        // instead.
        if (sender instanceof Player player) new KeyAllAdminMenu(player, plugin).open();
        else plugin.send(sender, "players-only");
    }

    /** {@code /keyall milestone <id>} - fires one milestone now. */
    private void milestone(CommandSender sender, String[] args) {
        if (!allowed(sender, plugin.adminPermission())) return;

        if (args.length != 2) { plugin.send(sender, "usage-milestone"); return; }

        // A false result is reported as unknown-milestone with the id that was typed.
        if (!plugin.fireMilestoneNow(args[1], sender)) {
            refuse(sender, "unknown-milestone", Map.of("input", args[1]));
        }
    }

    private void reload(CommandSender sender) {
        if (!allowed(sender, plugin.adminPermission())) return;
        // Open menus are closed first, so none stays open across the reload.
        plugin.closeMenus();
        plugin.reload();
        plugin.send(sender, "reloaded", plugin.timeValues());
    }

    private void help(CommandSender sender) {
        plugin.send(sender, "usage-time");
        plugin.send(sender, "usage-list");
        // Admin usage lines go only to senders with the admin permission; the time and list lines
        // are always sent.
        if (has(sender, plugin.adminPermission())) {
            plugin.send(sender, "usage-now");
            plugin.send(sender, "usage-random");
            plugin.send(sender, "usage-info");
            plugin.send(sender, "usage-reload");
            plugin.send(sender, "usage-admin");
            plugin.send(sender, "usage-milestone");
        }
    }

    private static boolean has(CommandSender sender, String permission) {
        return Perms.permits(sender, permission);
    }

    /** Checks a permission and says so when it is missing. */
    private boolean allowed(CommandSender sender, String permission) {
        if (has(sender, permission)) return true;
        plugin.send(sender, "no-permission", Map.of("permission", permission));
        // Players also hear the error sound; the console only gets the message.
        if (sender instanceof Player player) plugin.sound("error").play(player);
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> matches = new ArrayList<>();

        // For the first argument, the public subcommands are always offered and the admin ones
        // only with the permission. Aliases are never suggested.
        if (args.length == 1) {
            matches.add("time");
            matches.add("list");
            if (has(sender, plugin.adminPermission())) {
                matches.add("now");
                matches.add("random");
                matches.add("info");
                matches.add("reload");
                matches.add("admin");
                matches.add("milestone");
            }
        } else if (args.length == 2 && has(sender, plugin.adminPermission())) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Giveaway ids are offered after now, run and info, but not after info's other
            // aliases.
            if (sub.equals("now") || sub.equals("run") || sub.equals("info")) {
                for (Giveaway g : plugin.giveaways()) matches.add(g.id());
            }
            if (sub.equals("milestone")) {
                for (Milestones.Entry m : plugin.milestones().entries()) matches.add(m.id());
            }
            // After "now", a crate can be named too.
            if (sub.equals("now") || sub.equals("run")) {
                // Crates are added after the giveaway ids, skipping any already present, so a name
                // shared by both appears once.
                for (String crate : plugin.knownCrates()) if (!matches.contains(crate)) matches.add(crate);
            }
        } else if (args.length == 3 && has(sender, plugin.adminPermission())) {
            // A count only follows a crate.
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Counts are suggested only when the second argument is a known crate, matching
            // runNow, where a count needs a crate.
            if ((sub.equals("now") || sub.equals("run"))
                    && plugin.knownCrates().contains(args[1].toLowerCase(Locale.ROOT))) {
                matches.addAll(List.of("1", "2", "5", "10"));
            }
        }

        if (matches.isEmpty()) return Collections.emptyList();

        // Case-insensitive prefix filter on the last argument; an empty argument keeps every
        // candidate. Example: 'r' as the first argument keeps random and reload, since 'run' is
        // never offered.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<>();
        for (String candidate : matches) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) filtered.add(candidate);
        }
        return filtered;
    }
}

/*
 * Answers PlaceholderAPI requests by lowercasing the parameter and matching it against fixed names
 * and their aliases, each resolved through plugin queries about the next giveaway or the gift
 * store. Any other parameter is split at its last underscore into a placeholder name and a
 * giveaway id, so the same values can be asked for one named giveaway. Anything that does not
 * resolve returns null.
 */
package net.beltaza.keyall;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.keyall.lib.text.Text;

import org.bukkit.OfflinePlayer;

/** PlaceholderAPI expansion exposing the next giveaway and key deliveries. */
public final class KeyAllPlaceholders extends PlaceholderExpansion {

    private final KeyAllPlugin plugin;

    public KeyAllPlaceholders(KeyAllPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "skkeyall";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Survives {@code /papi reload}. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public List<String> getPlaceholders() {
        // Only the primary names are listed. The aliases "time", "seconds", "clock" and
        // "giveaway", and the per-giveaway suffix form, are still answered by onRequest.
        return List.of("next", "next_seconds", "at", "name", "reward", "reward_plain", "waiting");
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Locale.ROOT keeps matching case-insensitive regardless of the server locale. It also
        // lowercases the giveaway id suffix before it is looked up.
        String key = params.toLowerCase(Locale.ROOT);
        return switch (key) {
            // %skkeyall_next% - formatted time until the next giveaway.
            case "next", "time" -> plugin.formattedTimeUntilNextRun();
            // %skkeyall_next_seconds% - remaining seconds, for counters and progress bars.
            case "next_seconds", "seconds" -> String.valueOf(plugin.secondsUntilNextRun());
            // %skkeyall_at% - the start moment as a clock time.
            case "at", "clock" -> plugin.nextRunClock();
            // %skkeyall_name% - the id of the next giveaway.
            case "name", "giveaway" -> {
                Giveaway next = plugin.nextGiveaway();
                // With no giveaway scheduled, the configured "none" text is shown instead of an
                // id.
                yield next == null ? plugin.timeText().none() : next.id();
            }
            // %skkeyall_reward% - what is next, coloured for formatted text.
            case "reward" -> plugin.rewardDescription(plugin.nextGiveaway());
            // %skkeyall_reward_plain% - the same reward without colour codes.
            case "reward_plain" -> Text.strip(plugin.rewardDescription(plugin.nextGiveaway()));
            // %skkeyall_waiting% - how many players still have gifts waiting.
            case "waiting" -> String.valueOf(plugin.store().owedCount());
            default -> {
                // %skkeyall_<placeholder>_<giveaway>% - the same, for one specific giveaway.
                // An unknown id yields null.
                int cut = key.lastIndexOf('_');
                // The cut is -1 when there is no underscore and 0 when the key starts with one, so
                // no placeholder name is left before it.
                if (cut <= 0) {
                    yield null;
                }
                // Example: "next_seconds_daily" splits into "next_seconds" and "daily". Because
                // the split is at the last underscore, the id part never contains an underscore.
                Giveaway g = plugin.giveaway(key.substring(cut + 1));
                if (g == null) {
                    yield null;
                }
                // "name" has no per-giveaway form, and "days" exists only in this per-giveaway
                // form.
                yield switch (key.substring(0, cut)) {
                    case "next", "time" -> plugin.timeText().format(plugin.secondsUntil(g));
                    case "next_seconds", "seconds" -> String.valueOf(plugin.secondsUntil(g));
                    case "at", "clock" -> plugin.clock(g.nextRun());
                    case "reward" -> plugin.rewardDescription(g);
                    case "reward_plain" -> Text.strip(plugin.rewardDescription(g));
                    case "days" -> g.schedule().describeDays();
                    default -> null;
                };
            }
        };
    }
}

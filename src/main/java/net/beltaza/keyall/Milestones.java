/*
 * Parses the milestones section into an immutable record of entries sorted by player mark, and
 * finds the nearest mark above a player count. fromConfig skips bad entries with a warning,
 * applies a section-wide cooldown default, and reads keys and draw mode through Giveaway's
 * helpers.
 */
package net.beltaza.keyall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Player-count milestones: each entry pays out keys at its player mark.
 *
 * <p>{@link #enabled} is the master switch of the module and off by default.
 */
public record Milestones(boolean enabled, List<Milestones.Entry> entries) {

    /** One mark with its keys, draw mode, announcement and cooldown. */
    public record Entry(String id, int players, Map<String, Integer> keys, boolean random,
            String chat, long cooldownMillis) {}

    /** Reads a milestones section; absent means a disabled module without entries. */
    public static Milestones fromConfig(ConfigurationSection section, boolean defaultRandom, Logger logger) {
        if (section == null) {
            return new Milestones(false, List.of());
        }
        boolean enabled = section.getBoolean("enabled", false);
        // Minutes become milliseconds, and negative values are clamped to 0. The default of 1440
        // minutes gives 86,400,000 ms.
        long defaultCooldown = Math.max(0L, section.getLong("cooldown-minutes", 1440L)) * 60_000L;
        ConfigurationSection list = section.getConfigurationSection("list");

        List<Entry> entries = new ArrayList<>();
        if (list != null) {
            // Only direct children of list are entries, so deeper keys never become their own
            // entry.
            for (String key : list.getKeys(false)) {
                ConfigurationSection body = list.getConfigurationSection(key);
                if (body == null) {
                    logger.warning("milestones.list." + key + " is not a section - skipped.");
                    continue;
                }
                int players = body.getInt("players", 0);
                // A missing players value reads as 0, so it is rejected here too.
                if (players < 1) {
                    logger.warning("milestones.list." + key + ".players must be 1 or more - skipped.");
                    continue;
                }
                // The id is lowercased, but the warnings for players and mode name the key as
                // written in the config.
                String id = key.toLowerCase(Locale.ROOT);
                Map<String, Integer> keys = new LinkedHashMap<>(Giveaway.keysOf(body, "milestones.list." + id, logger));
                boolean random = Giveaway.readMode(body.getString("mode", ""), defaultRandom,
                        "milestones.list." + key + ".mode", logger);
                String chat = body.getString("announce", null);
                long cooldown = body.contains("cooldown-minutes")
                        ? Math.max(0L, body.getLong("cooldown-minutes")) * 60_000L : defaultCooldown;
                // An empty announce text is stored as null, so callers only need to test for null.
                entries.add(new Entry(id, players, Collections.unmodifiableMap(keys), random,
                        chat == null || chat.isEmpty() ? null : chat, cooldown));
            }
        }
        // Ascending by player count, so nextAbove finds the nearest mark first.
        entries.sort(Comparator.comparingInt(Entry::players));
        // List.sort is stable, so entries with the same player count keep their config order. The
        // copy is immutable.
        return new Milestones(enabled, List.copyOf(entries));
    }

    /** The first mark above a player count, or null if there is none. */
    public Entry nextAbove(int players) {
        // Example: with marks at 10, 20 and 50 and a count of 20, the result is 50, because the
        // mark must be strictly above. enabled is not checked here.
        for (Entry entry : entries) {
            if (entry.players() > players) {
                return entry;
            }
        }
        return null;
    }
}

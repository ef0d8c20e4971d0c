/*
 * Holds one giveaway's settings (schedule, crate key amounts, extra commands, per-channel
 * announcement overrides, sound and fixed-or-random mode) and the time it next fires. load walks
 * the giveaways section and builds one instance per valid child block. Where a block leaves out
 * its schedule, keys or mode, load uses the global value instead. manual, manualRandom and
 * milestone build instances directly for one-off runs. Every setting is fixed at construction;
 * only nextRun changes later, through its setter, and it is volatile so a time written on one
 * thread is seen by readers on another.
 */
package net.beltaza.keyall;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One giveaway: either read from the {@code giveaways:} section, or built in code for a manual run
 * or a player-count milestone.
 *
 * <p>A configured giveaway that leaves out its schedule or keys uses the global ones.
 */
public final class Giveaway {

    /**
     * The setting names that mark a child as a giveaway block. load rejects a block that holds
     * none of them, which catches a name that a dot has split into nested levels.
     */
    private static final List<String> KNOWN = List.of(
            "enabled", "schedule", "keys", "announce", "sound", "commands", "mode");

    private final String id;
    private final boolean enabled;
    private final Schedule schedule;
    private final Map<String, Integer> keys;
    private final List<String> commands;
    private final Map<String, String> announceOverrides;
    private final SoundCue sound;
    private final boolean random;

    /** When this giveaway next fires, or {@code null} if it will not. */
    private volatile ZonedDateTime nextRun;

    /**
     * Stores every value as given. keys and announceOverrides are the very map instances the
     * caller passed, so every giveaway that fell back in load holds the same defaultKeys map.
     */
    private Giveaway(String id, boolean enabled, Schedule schedule, Map<String, Integer> keys,
                     List<String> commands, Map<String, String> announceOverrides, SoundCue sound,
                     boolean random) {
        this.id = id;
        this.enabled = enabled;
        this.schedule = schedule;
        this.keys = keys;
        this.commands = commands;
        this.announceOverrides = announceOverrides;
        this.sound = sound;
        this.random = random;
    }

    /** Parses a {@code mode} value. Fails safe to {@code fallback}. */
    public static boolean readMode(String raw, boolean fallback, String where, Logger log) {
        // Null and blank both become the empty string, so an unset mode takes fallback. Matching
        // ignores case and surrounding spaces, so ' Random ' gives true.
        switch ((raw == null ? "" : raw.trim()).toLowerCase(Locale.ROOT)) {
            case "random": return true;
            case "fixed":  return false;
            case "": return fallback;
            // Any other value, such as 'fix', logs the path that was wrong and still returns
            // fallback rather than failing the load.
            default:
                log.warning(where + " '" + raw + "' is unknown - use 'fixed' or 'random'. Using '"
                        + (fallback ? "random" : "fixed") + "'.");
                return fallback;
        }
    }

    /**
     * Reads the {@code giveaways:} section. {@code defaultKeys} is the global rewards and backs up any
     * scheduled giveaway that leaves its own {@code keys} out.
     */
    public static List<Giveaway> load(ConfigurationSection section, Schedule defaultSchedule, ZoneId fallbackZone,
                                      Map<String, Integer> defaultKeys, boolean defaultRandom, Logger log) {
        List<Giveaway> out = new ArrayList<>();
        // No section means no configured giveaways; the list returned is empty but can still be
        // changed.
        if (section == null) return out;

        // Only direct children are read, in the order the section reports them. Each failing check
        // below logs a warning and skips just that entry.
        for (String id : section.getKeys(false)) {
            ConfigurationSection branch = section.getConfigurationSection(id);
            if (branch == null) {
                log.warning("giveaways." + id + " is not a block of settings - ignored.");
                continue;
            }
            // An id with a space could not be typed as the single name argument that /keyall now
            // and info read, so 'daily vip' is dropped with 'daily-vip' suggested instead.
            if (id.indexOf(' ') >= 0) {
                log.warning("giveaways." + id + ": a giveaway name may not contain a space - rename it, "
                        + "e.g. to " + id.replace(' ', '-') + ". Ignored.");
                continue;
            }
            // Example: a block written as 'daily.vip:' becomes giveaways.daily with a child named
            // vip. daily holds none of the known settings, so it is skipped with a hint about the
            // dot.
            if (KNOWN.stream().noneMatch(branch::contains)) {
                log.warning("giveaways." + id + " has none of " + String.join("/", KNOWN) + " in it. "
                        + "If you wrote a dot in the name, remove it - a dot starts a new level. Ignored.");
                continue;
            }

            // A giveaway with its own schedule block runs on its own clock.
            Schedule schedule = branch.isConfigurationSection("schedule")
                    ? Schedule.fromConfig(branch.getConfigurationSection("schedule"), fallbackZone, log)
                    : defaultSchedule;

            // readKeys keeps crates whose amount is zero. A block listing only 'vote: 0' is
            // therefore not empty and does not take the global keys; only a missing or empty keys
            // block falls back.
            Map<String, Integer> keys = readKeys(branch, id, log);
            if (keys.isEmpty()) keys = defaultKeys;

            // Copied into an unmodifiable list; a missing commands entry yields an empty list.
            List<String> commands = List.copyOf(branch.getStringList("commands"));

            // Only channels present in the block are recorded. A channel set to an empty string
            // still overrides the global text, while an absent channel leaves announce() returning
            // its fallback.
            Map<String, String> announce = new LinkedHashMap<>();
            for (String channel : new String[]{"chat", "actionbar", "title", "subtitle"}) {
                if (branch.contains("announce." + channel)) {
                    announce.put(channel, branch.getString("announce." + channel, ""));
                }
            }

            // Stays null unless the block names a sound. Volume and pitch default to 1.0 and are
            // read only together with it.
            SoundCue sound = null;
            if (branch.contains("sound")) {
                sound = SoundCue.named(branch.getString("sound", ""),
                        (float) branch.getDouble("sound-volume", 1.0),
                        (float) branch.getDouble("sound-pitch", 1.0),
                        "giveaways." + id + ".sound", log);
            }

            // A block without mode passes an empty string, which readMode turns into
            // defaultRandom.
            boolean random = readMode(branch.getString("mode", ""), defaultRandom,
                    "giveaways." + id + ".mode", log);

            // enabled defaults to true when the block leaves it out.
            out.add(new Giveaway(id, branch.getBoolean("enabled", true), schedule, keys, commands,
                    announce, sound, random));
        }
        return out;
    }

    /** A one-off giveaway of a single crate, under the id {@code manual}. */
    public static Giveaway manual(String crate, int keys, Schedule anyZone) {
        // Fixed mode with exactly one crate. It has no commands, announce overrides or sound, so
        // the global ones apply.
        return new Giveaway("manual", true, anyZone, Map.of(crate, keys), List.of(), Map.of(), null, false);
    }

    /** A one-off giveaway in random mode, under the id {@code manual}. */
    public static Giveaway manualRandom(Schedule anyZone) {
        // Random mode with an empty key map, because the reward is drawn rather than taken from
        // keys.
        return new Giveaway("manual", true, anyZone, Map.of(), List.of(), Map.of(), null, true);
    }

    /**
     * A giveaway for a player-count milestone. {@code chatMessage}, when not {@code null}, overrides
     * the chat announcement.
     */
    public static Giveaway milestone(String id, Map<String, Integer> keys, boolean random,
                                      String chatMessage, Schedule anyZone) {
        // Only the chat channel can be overridden here; a null message leaves every channel on its
        // global text.
        Map<String, String> announce = chatMessage == null ? Map.of() : Map.of("chat", chatMessage);
        // The id is prefixed, so milestone id '50' becomes 'milestone-50'.
        return new Giveaway("milestone-" + id, true, anyZone, keys, List.of(), announce, null, random);
    }

    /** Reads the {@code keys} block of a section; empty when it has none. */
    static Map<String, Integer> keysOf(ConfigurationSection branch, String owner, Logger log) {
        // Lets other code in the package parse any section's keys block by the same rules. owner
        // only feeds the warning text.
        return readKeys(branch, owner, log);
    }

    private static Map<String, Integer> readKeys(ConfigurationSection branch, String owner, Logger log) {
        // The map keeps insertion order, so crates stay in the order Rewards.leafKeys returns
        // them.
        Map<String, Integer> keys = new LinkedHashMap<>();
        ConfigurationSection crates = branch.getConfigurationSection("keys");
        if (crates == null) return keys;
        for (String crate : Rewards.leafKeys(crates)) {
            // Crate ids are lower-cased, so 'Vote' and 'vote' land on the same entry and the later
            // one wins.
            String lower = crate.toLowerCase(Locale.ROOT);
            if (lower.indexOf(' ') >= 0) {
                log.warning("giveaways." + owner + ".keys." + crate + ": a crate id may not contain a "
                        + "space - ignored.");
                continue;
            }
            // Negative amounts count as zero.
            keys.put(lower, Math.max(0, crates.getInt(crate)));
        }
        return keys;
    }

    public String id() { return id; }
    public boolean enabled() { return enabled; }
    public Schedule schedule() { return schedule; }
    public Map<String, Integer> keys() { return keys; }
    /** True when this giveaway draws one reward from the pool instead of giving these keys out. */
    public boolean random() { return random; }
    public List<String> commands() { return commands; }

    /** The announce override for one channel, or {@code fallback} when this giveaway sets none. */
    public String announce(String channel, String fallback) {
        // channel must match the name load stored, one of chat, actionbar, title or subtitle, or
        // the chat key a milestone sets.
        return announceOverrides.getOrDefault(channel, fallback);
    }

    /** This giveaway's own sound, or {@code null} to use the global one. */
    public SoundCue sound() { return sound; }

    public ZonedDateTime nextRun() { return nextRun; }
    /**
     * Replaces the next fire time; null marks the giveaway as not firing.
     */
    public void nextRun(ZonedDateTime next) { this.nextRun = next; }
}

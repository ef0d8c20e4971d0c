/*
 * Computes the wall-clock moments a recurring giveaway fires and the keys that name them.
 * fromConfig reduces the config to a zone, a sorted list of minutes of the day and an optional
 * weekday filter, logging bad input and substituting defaults. next and previous walk day by day
 * from a given instant, pair each allowed date with each minute, and place the result in the zone.
 * slotKey turns such a moment into a minute-precision text key. The describe methods render the
 * grid for display.
 */
package net.beltaza.keyall;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * When recurring giveaways run.
 *
 * <p>Every run belongs to a <em>slot</em>: a point on the fixed grid of times
 * the operator asked for, in the operator's own time zone.
 *
 * <p>Two shapes, one class:
 *
 * <ul>
 *   <li><b>interval</b> - every N minutes with an anchor offset.
 *       {@code interval-minutes: 60} with {@code interval-offset-minutes: 0}
 *       is sharp on the hour.
 *   <li><b>times</b> - "daily at 20:00", "weekly on SUNDAY at 20:00"; several
 *       times for several runs a day.
 * </ul>
 *
 * <p>All arithmetic is done in whole minutes from midnight.
 *
 * <p>Immutable. Built once from config, read and replaced as a whole.
 */
public final class Schedule {

    /** Slot keys are formatted from local date-times down to the minute. */
    private static final DateTimeFormatter SLOT_KEY =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** How many days to walk looking for the next or previous run. */
    private static final int SEARCH_DAYS = 8;

    /**
     * Every slot is placed in this zone by at(). A missing or unknown timezone setting falls back
     * to the caller's default.
     */
    private final ZoneId zone;
    /** Minutes from midnight, strictly ascending, never empty. */
    private final List<Integer> slots;
    /** Empty means every day. */
    private final Set<DayOfWeek> days;

    /**
     * Only fromConfig calls this, and it passes an immutable slot list, which is what makes
     * instances safe to share.
     */
    private Schedule(ZoneId zone, List<Integer> slots, Set<DayOfWeek> days) {
        this.zone = zone;
        this.slots = slots;
        this.days = days;
    }

    /**
     * Build a schedule from the {@code schedule:} section. Pass {@code null} for
     * a schedule that runs at midnight every day. Anything nonsensical is logged
     * and replaced with something runnable rather than dropped.
     *
     * @param defaultZone used when no {@code timezone:} is set
     */
    public static Schedule fromConfig(ConfigurationSection cfg, ZoneId defaultZone, Logger log) {
        // The zone is resolved before the null check so that a null config still gets the default
        // zone.
        ZoneId zone = cfg == null ? defaultZone : readZone(cfg.getString("timezone", ""), defaultZone, log);
        if (cfg == null) {
            // A null config yields a single slot at minute 0 with no day filter, which means
            // midnight daily.
            return new Schedule(zone, List.of(0), EnumSet.noneOf(DayOfWeek.class));
        }

        String mode = cfg.getString("mode", "interval").trim().toLowerCase(Locale.ROOT);
        // Days are read in every mode, so an interval schedule can also be limited to certain
        // weekdays.
        Set<DayOfWeek> days = readDays(cfg, log);
        // Using a TreeSet removes duplicate times and sorts them, which gives the strictly
        // ascending order that next and previous depend on.
        TreeSet<Integer> slots = new TreeSet<>();

        switch (mode) {
            case "interval" -> fillInterval(cfg, slots);
            // daily and weekly are read exactly like times; they differ only in the warning below.
            case "times", "daily", "weekly" -> fillTimes(cfg, slots, mode, log);
            default -> {
                log.warning("schedule.mode '" + mode + "' is none of interval, times, daily or weekly"
                        + " - using 'interval'.");
                fillInterval(cfg, slots);
            }
        }

        // Weekly with no days named runs every day; warn about it.
        if (mode.equals("weekly") && days.isEmpty()) {
            log.warning("schedule.mode is 'weekly' but no day: was named - the giveaway now runs every"
                    + " day. Add day: SUNDAY.");
        }

        // List.copyOf freezes the sorted slots so the instance cannot change after construction.
        return new Schedule(zone, List.copyOf(slots), days);
    }

    private static void fillInterval(ConfigurationSection cfg, TreeSet<Integer> slots) {
        // Clamped to between 1 minute and one day. A configured 0 becomes 1, which gives 1440
        // slots.
        int every = clamp(cfg.getInt("interval-minutes", 60), 1, 24 * 60);
        // floorMod keeps the anchor inside one interval even when it is negative or too large. For
        // example, every 90 with offset -30 starts at 60, then 150, 240 and so on.
        int offset = Math.floorMod(cfg.getInt("interval-offset-minutes", 0), every);
        // For example, every 45 with offset 10 gives 10, 55, 100 and so on up to 1405, the last
        // value below 1440. Slots do not carry across midnight, so each day restarts at the
        // offset.
        for (int t = offset; t < 24 * 60; t += every) {
            slots.add(t);
        }
        // Guard so the schedule is never empty.
        if (slots.isEmpty()) {
            slots.add(0);
        }
    }

    private static void fillTimes(ConfigurationSection cfg, TreeSet<Integer> slots, String mode, Logger log) {
        // The times list and a single time key are merged, so both may be used together.
        List<String> raw = new ArrayList<>(cfg.getStringList("times"));
        String single = cfg.getString("time", "");
        if (single != null && !single.isBlank()) {
            raw.add(single);
        }
        for (String entry : raw) {
            int minute = parseClock(entry);
            if (minute < 0) {
                log.warning("schedule entry '" + entry + "' is not a HH:mm clock time - ignored.");
                continue;
            }
            slots.add(minute);
        }
        if (slots.isEmpty()) {
            log.warning("schedule.mode is '" + mode + "' but no usable time was listed"
                    + " - falling back to every full hour.");
            for (int h = 0; h < 24; h++) {
                slots.add(h * 60);
            }
        }
    }

    /**
     * Reads both the days list and a single day key, matching names case-insensitively after
     * trimming.
     */
    private static Set<DayOfWeek> readDays(ConfigurationSection cfg, Logger log) {
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        List<String> raw = new ArrayList<>(cfg.getStringList("days"));
        String single = cfg.getString("day", "");
        if (single != null && !single.isBlank()) {
            raw.add(single);
        }
        for (String entry : raw) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            try {
                days.add(DayOfWeek.valueOf(entry.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                log.warning("schedule day '" + entry + "' is not a weekday - write MONDAY ... SUNDAY. Ignored.");
            }
        }
        // Listing all seven means every day, which is stored as an empty set.
        return days.size() == 7 ? EnumSet.noneOf(DayOfWeek.class) : days;
    }

    private static ZoneId readZone(String raw, ZoneId fallback, Logger log) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return ZoneId.of(raw.trim());
        } catch (DateTimeException e) {
            log.warning("timezone '" + raw + "' is unknown - using " + fallback + " instead.");
            return fallback;
        }
    }

    /** "20:00" -> minutes from midnight, or -1. Seconds and AM/PM are not accepted. */
    private static int parseClock(String raw) {
        if (raw == null) {
            return -1;
        }
        String s = raw.trim();
        int colon = s.indexOf(':');
        // Rejects input with no colon and input where the colon comes first, such as ":30".
        if (colon <= 0) {
            return -1;
        }
        try {
            int hour = Integer.parseInt(s.substring(0, colon).trim());
            int minute = Integer.parseInt(s.substring(colon + 1).trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return -1;
            }
            // For example, "7:05" gives 425 and "20:00" gives 1200, while "24:00" or "12:60" fail
            // the range check above.
            return hour * 60 + minute;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    public ZoneId zone() {
        return zone;
    }

    public ZonedDateTime now() {
        return ZonedDateTime.now(zone);
    }

    /**
     * The first scheduled slot strictly after {@code after}, or null for a
     * schedule that can never fire.
     */
    public ZonedDateTime next(ZonedDateTime after) {
        if (slots.isEmpty()) {
            return null;
        }
        LocalDate date = after.toLocalDate();
        // Offsets 0 through SEARCH_DAYS cover nine dates, which is enough to reach the next week's
        // run even for a single-weekday schedule.
        for (int offset = 0; offset <= SEARCH_DAYS; offset++) {
            LocalDate day = date.plusDays(offset);
            if (!runsOn(day)) {
                continue;
            }
            for (int slot : slots) {
                ZonedDateTime at = at(day, slot);
                // The check is strictly after, so a call made exactly at 20:00 with a 20:00 slot
                // returns 20:00 on the next allowed day. Because the slots ascend, the first match
                // is the earliest.
                if (at.isAfter(after)) {
                    return at;
                }
            }
        }
        return null;
    }

    /**
     * The last scheduled slot strictly before {@code before}, or null if none
     * is found.
     */
    public ZonedDateTime previous(ZonedDateTime before) {
        if (slots.isEmpty()) {
            return null;
        }
        LocalDate date = before.toLocalDate();
        for (int offset = 0; offset <= SEARCH_DAYS; offset++) {
            LocalDate day = date.minusDays(offset);
            if (!runsOn(day)) {
                continue;
            }
            // Walks the slots from latest to earliest, so the first one before the given instant
            // is the most recent.
            for (int i = slots.size() - 1; i >= 0; i--) {
                ZonedDateTime at = at(day, slots.get(i));
                if (at.isBefore(before)) {
                    return at;
                }
            }
        }
        return null;
    }

    private boolean runsOn(LocalDate day) {
        return days.isEmpty() || days.contains(day.getDayOfWeek());
    }

    private ZonedDateTime at(LocalDate day, int minuteOfDay) {
        // Converts the minute count back into an hour and a minute, for example 1230 into 20:30.
        // It then attaches the schedule's zone.
        return day.atTime(minuteOfDay / 60, minuteOfDay % 60).atZone(zone);
    }

    /** The unique key of a slot: "2026-07-19 20:00". Stable, sortable, no seconds. */
    public String slotKey(ZonedDateTime slot) {
        // Formats in the slot's own zone, so keys built from at() are in the schedule's zone.
        return slot.format(SLOT_KEY);
    }

    /** "20:00" style labels for each slot. */
    public List<String> describeSlots() {
        List<String> out = new ArrayList<>(slots.size());
        for (int m : slots) {
            out.add(String.format("%02d:%02d", m / 60, m % 60));
        }
        return out;
    }

    /** "MON/THU" style label of the run days. Empty when daily. */
    public String describeDays() {
        if (days.isEmpty()) {
            return "";
        }
        List<String> out = new ArrayList<>(days.size());
        // Iterates in the enum's Monday-first order, so output order does not depend on how the
        // days were listed in config.
        for (DayOfWeek d : DayOfWeek.values()) {
            if (days.contains(d)) {
                String name = d.name();
                // Each name is cut to its first three letters, for example THURSDAY to THU.
                out.add(name.substring(0, 3));
            }
        }
        return String.join("/", out);
    }

    public int slotCount() {
        return slots.size();
    }
}

/*
 * Formats a count of seconds as text, using one of four configured patterns chosen by the largest
 * nonzero unit. Negative counts get a separate string.
 */
package net.beltaza.keyall;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.keyall.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Renders remaining time from the operator's own patterns. The pattern for the
 * largest non-empty unit is chosen, so "2d 9h" and "23s" both read naturally.
 *
 * <p>Built once from config.
 */
public final class TimeText {

    private final String days;
    private final String hours;
    private final String minutes;
    private final String seconds;
    private final String none;

    /**
     * A null section uses every built-in default. A present section falls back per key.
     */
    public TimeText(ConfigurationSection section) {
        this.days = read(section, "days", "%d%d %h%h");
        this.hours = read(section, "hours", "%h%h %m%m");
        this.minutes = read(section, "minutes", "%m%m %s%s");
        this.seconds = read(section, "seconds", "%s%s");
        this.none = read(section, "none", "-");
    }

    private static String read(ConfigurationSection section, String key, String fallback) {
        return section == null ? fallback : section.getString(key, fallback);
    }

    /** @param seconds whole seconds remaining; negative means nothing is due */
    public String format(long seconds) {
        if (seconds < 0) {
            return none;
        }
        // For 200000 seconds this gives d=2, h=7, m=33 and s=20, so the days pattern is chosen and
        // hh is "07".
        long d = seconds / 86_400;
        long h = seconds % 86_400 / 3_600;
        long m = seconds % 3_600 / 60;
        long s = seconds % 60;

        // Zero seconds falls through to the seconds pattern, with every token at 0.
        String pattern = d > 0 ? days : h > 0 ? hours : m > 0 ? minutes : this.seconds;
        Map<String, String> tokens = new HashMap<>(12);
        // Both the single- and double-letter (zero-padded) forms are offered.
        tokens.put("d", String.valueOf(d));
        tokens.put("h", String.valueOf(h));
        tokens.put("m", String.valueOf(m));
        tokens.put("s", String.valueOf(s));
        tokens.put("dd", pad(d));
        tokens.put("hh", pad(h));
        tokens.put("mm", pad(m));
        tokens.put("ss", pad(s));
        return Text.apply(pattern, tokens);
    }

    public String none() {
        return none;
    }

    private static String pad(long v) {
        // Pads to two digits only, so a value of 10 or more is printed as is.
        return v < 10 ? "0" + v : String.valueOf(v);
    }
}

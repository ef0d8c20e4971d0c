/*
 * Reads the random-mode crate pool into validated entries and their summed weight. Mistakes do not
 * stop the reading: each one becomes a sentence in problems, and the offending line is skipped or
 * clamped. draw picks a crate with probability weight over the total, then a key amount within the
 * entry's range. chance and inOrder serve display, both in pool order.
 */
package net.beltaza.keyall;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The pool of the "random" mode ({@code rewards.random.crates}): every listed crate gets its
 * chance through the weight and hands out a whole-key amount from min to max. Every mistake in
 * the section is named with its path in {@link #problems()}.
 */
public final class RandomPool {

    private static final String PATH = "rewards.random.crates";
    /**
     * These three names also decide whether a block counts as a crate at all (isEntry).
     */
    private static final Set<String> FIELDS = Set.of("weight", "min", "max");

    /** One pool crate, read and clamped - everything {@link #draw()} ever needs. */
    public record Entry(String crate, double weight, int min, int max) {

        /** "4" or "2-6". */
        public String range() {
            return min == max ? String.valueOf(min) : min + "-" + max;
        }
    }

    private final List<Entry> entries;
    private final double totalWeight;
    private final List<String> problems;

    /**
     * The total is computed once. fromConfig only admits positive, finite weights, so a non-empty
     * pool has a total above 0.
     */
    private RandomPool(List<Entry> entries, List<String> problems) {
        this.entries = List.copyOf(entries);
        this.problems = List.copyOf(problems);
        double total = 0;
        for (Entry entry : entries) {
            total += entry.weight();
        }
        this.totalWeight = total;
    }

    /** Reads the pool section; a missing section means an empty pool with one problem. */
    public static RandomPool fromConfig(ConfigurationSection section, Set<String> known) {
        List<Entry> read = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        if (section == null) {
            problems.add(PATH + " is missing or not a list of crates.");
            return new RandomPool(read, problems);
        }

        Set<String> seen = new HashSet<>();
        // Deep, so that a settings line without a crate above it does not disappear in silence.
        for (String key : section.getKeys(true)) {
            String place = PATH + "." + key;
            if (section.isConfigurationSection(key)) {
                ConfigurationSection crate = section.getConfigurationSection(key);
                // A block without weight, min or max is skipped. Only an empty block is reported;
                // a block's plain children are reported on their own keys.
                if (!isEntry(crate)) {
                    if (crate.getKeys(false).isEmpty()) {
                        problems.add(place + " is empty - ignored.");
                    }
                    continue;
                }
                String name = key.toLowerCase(Locale.ROOT);
                if (name.indexOf(' ') >= 0) {
                    problems.add(place + ": a crate id may not contain a space - ignored.");
                    continue;
                }
                if (!known.contains(name)) {
                    problems.add(place + ": no crate '" + name + "' is known (rewards.keys, a giveaway's keys"
                            + " or rewards.display-names) - ignored. If the name is right, give it a line under"
                            + " rewards.display-names.");
                    continue;
                }
                // Duplicates are found after lowercasing, so "Gold" and "gold" count as the same
                // crate.
                if (!seen.add(name)) {
                    problems.add(place + ": crate '" + name + "' is listed twice - only the first one counts.");
                    continue;
                }

                Object raw = crate.get("weight");
                Double weight = number(raw);
                // The negated comparison also rejects NaN, which fails every comparison.
                if (weight == null || !(weight > 0) || weight.isInfinite()) {
                    // Without a positive weight the crate could never be drawn.
                    problems.add(place + ".weight is " + (raw == null ? "missing" : "'" + raw + "'")
                            + " - it has to be a number above 0, otherwise the crate is never drawn. Ignored.");
                    continue;
                }

                // min defaults to 1 and max defaults to min, so a block with only min: 3 hands out
                // exactly 3.
                int min = whole(crate, "min", 1, place, problems);
                int max = whole(crate, "max", min, place, problems);
                // Example: min 6 and max 2 is reported and read as 2-6.
                if (min > max) {
                    problems.add(place + ": min " + min + " is larger than max " + max
                            + " - read as " + max + "-" + min + ".");
                    int swap = min;
                    min = max;
                    max = swap;
                }
                // Examples: min 0 and max 5 becomes 1-5; min -2 and max 0 becomes 1-1.
                if (min < 1) {
                    // At least one key per draw.
                    problems.add(place + ": min " + min + " is below 1 - using 1.");
                    min = 1;
                    max = Math.max(max, 1);
                }
                read.add(new Entry(name, weight, min, max));
                continue;
            }

            // A plain value: either a field of a crate block, or misplaced.
            int cut = key.lastIndexOf('.');
            // For "gold.weight" the sibling is "gold". A top-level "gold: 5" has no dot and is
            // reported as misplaced.
            ConfigurationSection sibling = cut < 0 ? null : section.getConfigurationSection(key.substring(0, cut));
            if (isEntry(sibling)) {
                // For example, "gold.chance" is reported but does not invalidate the crate.
                if (!FIELDS.contains(key.substring(cut + 1))) {
                    problems.add(place + " is not a setting here (only weight, min and max) - ignored.");
                }
            } else {
                problems.add(place + " has to be a block with weight, min and max - '"
                        + section.get(key) + "' is ignored.");
            }
        }
        return new RandomPool(read, problems);
    }

    /** A block is only a pool crate when it says something about weight, min or max at all. */
    private static boolean isEntry(ConfigurationSection section) {
        if (section == null) {
            return false;
        }
        for (String field : FIELDS) {
            if (section.contains(field)) {
                return true;
            }
        }
        return false;
    }

    private static Double number(Object raw) {
        // YAML numbers arrive as Number, while quoted values arrive as String and are parsed.
        if (raw instanceof Number number) {
            return number.doubleValue();
        }
        if (raw instanceof String text) {
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /** A whole-number field: unset means the fallback, everything odd is named and then means the fallback. */
    private static int whole(ConfigurationSection crate, String field, int fallback, String place, List<String> problems) {
        Object raw = crate.get(field);
        if (raw == null) {
            return fallback;
        }
        Double value = number(raw);
        // The rint comparison rejects fractions such as 2.5 and also NaN. The range check stops
        // intValue from clamping huge values.
        if (value == null || value != Math.rint(value) || Math.abs(value) > Integer.MAX_VALUE) {
            problems.add(place + "." + field + " '" + raw + "' is not a whole number - using " + fallback + ".");
            return fallback;
        }
        return value.intValue();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The readable pool in configuration order. */
    public List<Entry> entries() {
        return entries;
    }

    /** A sentence per mistake found while reading. */
    public List<String> problems() {
        return problems;
    }

    /** One draw: a crate by weight, a whole-key amount by the configured range. */
    public Map<String, Integer> draw() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // nextDouble needs a positive bound, so draw must only be called on a non-empty pool.
        double ticket = random.nextDouble(totalWeight);
        Entry chosen = entries.get(entries.size() - 1);   // fallback for float rounding at the very edge
        // Example: weights 3 and 1, total 4. A ticket of 2.5 ends at -0.5 on the first crate; a
        // ticket of 3.2 falls to 0.2 there and to -0.8 on the second.
        for (Entry entry : entries) {
            ticket -= entry.weight();
            if (ticket < 0) {
                chosen = entry;
                break;
            }
        }
        // The upper bound of nextLong is exclusive, hence max + 1. Using long keeps that sum from
        // overflowing when max is Integer.MAX_VALUE.
        return Map.of(chosen.crate(), (int) random.nextLong(chosen.min(), chosen.max() + 1L));
    }

    /** The share in percent - rounded to 0.1 and never displaying 0%. */
    public String chance(Entry entry) {
        // Example: weight 1 out of 3 gives 33.33…, times 10 rounds to 333, which is 33.3.
        double percent = entry.weight() * 100 / totalWeight;
        if (percent < 0.1) {
            return "<0.1%";
        }
        return Rewards.formatMultiplier(Math.round(percent * 10) / 10.0) + "%";
    }

    /** The amounts in pool order, with crates not in the pool appended after. */
    public Map<String, Integer> inOrder(Map<String, Integer> prepared) {
        Map<String, Integer> ordered = new LinkedHashMap<>();
        for (Entry entry : entries) {
            Integer amount = prepared.get(entry.crate());
            if (amount != null) {
                ordered.put(entry.crate(), amount);
            }
        }
        // putIfAbsent keeps the pool-ordered entries and appends the remaining crates in the
        // iteration order of prepared.
        prepared.forEach(ordered::putIfAbsent);
        return ordered;
    }
}

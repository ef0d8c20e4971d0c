/*
 * Turns one roll's per-crate base amounts into what a single member receives, and renders those
 * amounts as chat text. The constructor reads config once into display names, format strings and
 * bonus tables, and fills the maps only there. For a member, payoutFor picks the best multiplier
 * and the best flat bonus from their permissions. It then runs each crate amount through scale's
 * rounding and clamps, and returns a Payout. describe renders a Payout through displayName.
 * basePayout and stored build Payouts without looking at permissions.
 */
package net.beltaza.keyall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.beltaza.keyall.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.permissions.Permissible;

/**
 * Everything about what a giveaway puts into a member's hands.
 *
 * <p>Two independent ideas live here:
 *
 * <ul>
 *   <li><b>Display names</b> - a label for a crate id, used wherever a prize is
 *       <em>talked about</em>. Payouts still run the real id.
 *   <li><b>Bonuses</b> - a winner carrying a qualifying permission receives a
 *       <em>larger number</em> of what they already won. The crate decides what
 *       they get; the bonus decides how much.
 * </ul>
 *
 * <p>It is immutable and built from config once. Nothing in here touches the
 * server or a file.
 */
public final class Rewards {

    /**
     * How scale turns a fractional scaled amount into a whole one. It is chosen once from the
     * rounding config key, and any unknown spelling falls back to FLOOR.
     */
    private enum Rounding { FLOOR, ROUND, CEIL }

    // ---------------------------------------------------------------------
    // Display names
    // ---------------------------------------------------------------------

    /** crate id (lower case) -> the name to show players. */
    private final Map<String, String> displayNames = new LinkedHashMap<>();
    /**
     * Per-crate template used by describe(Payout). The default fills the amount and crate
     * placeholders, and describe supplies the display name for the crate.
     */
    private final String entryFormat;
    /**
     * Joins the rendered entries in both describe overloads.
     */
    private final String entrySeparator;
    /**
     * Per-entry template for describe(RandomPool), which also supplies a chance token. It is read
     * from random.entry-format under the rewards section.
     */
    private final String randomFormat;

    // ---------------------------------------------------------------------
    // Bonuses
    // ---------------------------------------------------------------------

    /** Must hold this to receive prizes at all; blank disables the check. */
    private final String receivePermission;

    /** Read for keyall.prize.2, .3, ... up to this many multiples. Zero turns it off. */
    private final String numericPrefix;
    /**
     * Capped at 64 in the constructor. A value below 2 leaves multiplierFor's numeric loop with
     * nothing to check, even when a prefix is set.
     */
    private final int numericHighest;

    /** keyall.prize.vip -> 1.5. Highest qualifying multiplier is used. */
    private final Map<String, Double> namedMultipliers = new LinkedHashMap<>();
    /** keyall.prize.famous -> 2. Highest qualifying bonus is used. */
    private final Map<String, Integer> flatBonuses = new LinkedHashMap<>();

    /**
     * Applied only to the multiplied amount, before the flat bonus is added.
     */
    private final Rounding rounding;
    /**
     * Floor for every positive scaled amount. It defaults to 1, so a bonus or rounding can never
     * shrink a won prize to nothing. Negative config values become 0.
     */
    private final int minimum;
    /**
     * Cap applied after the minimum, so it wins when both bind. 0 means no cap, and negative
     * config values become 0.
     */
    private final int maximum;

    /**
     * Passed to every Perms.has check. payoutFor also uses it to withhold all bonuses from
     * wildcard holders.
     */
    private final boolean strict;

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    /**
     * Build from the {@code rewards:} section of config. Pass {@code null} for a
     * plain installation: no names, no bonuses, everything as the crate says.
     */
    public Rewards(ConfigurationSection section, boolean strict, Logger log) {
        this.strict = strict;

        // Keys are lower-cased on the way in, and a key without a usable string value maps to
        // itself.
        ConfigurationSection names = section == null ? null : section.getConfigurationSection("display-names");
        for (String id : leafKeys(names)) {
            displayNames.put(id.toLowerCase(Locale.ROOT), names.getString(id, id));
        }
        this.entryFormat = section == null ? "%amount%x %crate%" : section.getString("entry-format", "%amount%x %crate%");
        this.entrySeparator = section == null ? ", " : section.getString("entry-separator", ", ");
        this.randomFormat = section == null
                ? "%amount%x %crate% (%chance%)"
                : section.getString("random.entry-format", "%amount%x %crate% (%chance%)");

        this.receivePermission = section == null ? "" : section.getString("receive-permission", "").trim();

        ConfigurationSection bonus = section == null ? null : section.getConfigurationSection("bonus");
        this.numericPrefix = bonus == null ? "" : bonus.getString("numeric-permission-prefix", "").trim();
        // Read only under bonus. A missing bonus section leaves both numericPrefix and
        // numericHighest switched off.
        this.numericHighest = bonus == null ? 0 : Math.min(64, bonus.getInt("numeric-highest-checked", 0));

        ConfigurationSection perms = bonus == null ? null : bonus.getConfigurationSection("permissions");
        for (String node : leafKeys(perms)) {
            double multiplier = perms.getDouble(node, 1.0);
            // A multiplier of 1 or less could never beat multiplierFor's starting value of 1.0, so
            // it is dropped here instead of being checked on every payout.
            if (multiplier > 1.0) {
                namedMultipliers.put(node, multiplier);
            } else {
                log.warning("rewards.bonus.permissions." + node + " is " + multiplier
                        + " - a multiplier of 1 or less would never win, so it is ignored.");
            }
        }

        ConfigurationSection flat = bonus == null ? null : bonus.getConfigurationSection("flat-permissions");
        for (String node : leafKeys(flat)) {
            int extra = flat.getInt(node, 0);
            // Zero or negative flat bonuses are dropped without a warning, unlike multipliers.
            if (extra > 0) {
                flatBonuses.put(node, extra);
            }
        }

        String raw = bonus == null ? "floor" : bonus.getString("rounding", "floor").trim().toLowerCase(Locale.ROOT);
        this.rounding = switch (raw) {
            case "round" -> Rounding.ROUND;
            case "ceil", "ceiling", "up" -> Rounding.CEIL;
            case "floor", "down" -> Rounding.FLOOR;
            default -> {
                log.warning("rewards.bonus.rounding '" + raw + "' is unknown - using 'floor'.");
                yield Rounding.FLOOR;
            }
        };
        // With no bonus section, the defaults still give minimum 1 and no cap, the same as the
        // config defaults.
        this.minimum = bonus == null ? 1 : Math.max(0, bonus.getInt("minimum", 1));
        this.maximum = bonus == null ? 0 : Math.max(0, bonus.getInt("maximum", 0));
    }

    /**
     * The leaf keys below a section, as full dotted paths - so a dotted
     * permission node (keyall.prize.tier1) is read back as one key. Keys that
     * are themselves sections are skipped.
     */
    public static List<String> leafKeys(ConfigurationSection section) {
        // A null section yields an empty immutable list, so the constructor's loops need no null
        // checks of their own.
        if (section == null) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // getKeys(true) returns every nested path, so a dotted node such as keyall.prize.tier1
        // shows up as keyall, keyall.prize and keyall.prize.tier1. The section check keeps only
        // the last one.
        for (String key : section.getKeys(true)) {
            if (!section.isConfigurationSection(key)) {
                out.add(key);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Who may receive
    // ---------------------------------------------------------------------

    /** True when the member may receive prizes from this giveaway at all. */
    public boolean mayReceive(Permissible who) {
        // The blank-string case of receivePermission is left to Perms.permits.
        return Perms.permits(who, receivePermission);
    }

    // ---------------------------------------------------------------------
    // Bonuses
    // ---------------------------------------------------------------------

    /** What one member will actually receive, per crate and overall. */
    public record Payout(Map<String, Integer> amounts, int total, double multiplier, int flat) {
        /**
         * Looks only at amounts, not total, so a Payout whose amounts are all zero is empty only
         * if those entries were filtered out.
         */
        public boolean isEmpty() { return amounts.isEmpty(); }

        /** True when a bonus changed anything - worth telling the winner about. */
        public boolean boosted() { return multiplier > 1.0 || flat > 0; }
    }

    /** What this member will actually receive for this roll's amounts. */
    public Payout payoutFor(Permissible who, Map<String, Integer> base) {
        // In strict mode a wildcard holder gets no bonus.
        boolean eligible = who != null && (!strict || !Perms.holdsWildcard(who));
        // A null member or a strict-mode wildcard holder gets neutral values here. Their amounts
        // still pass through scale, so the minimum and maximum clamps apply to them.
        double multiplier = eligible ? multiplierFor(who) : 1.0;
        int flat = eligible ? flatFor(who) : 0;

        Map<String, Integer> out = new LinkedHashMap<>();
        int total = 0;
        for (Map.Entry<String, Integer> e : base.entrySet()) {
            // Entries that scale to 0 are left out, so out holds only crates that actually pay. A
            // base of 0 always scales to 0 and is dropped, whatever the bonus.
            int amount = scale(e.getValue(), multiplier, flat);
            if (amount > 0) {
                out.put(e.getKey(), amount);
                total += amount;
            }
        }
        return new Payout(out, total, multiplier, flat);
    }

    /** The amounts as configured, with no bonus. */
    public Payout basePayout(Map<String, Integer> base) {
        // Unlike payoutFor, amounts are copied unchanged, with no rounding, minimum or maximum,
        // and only non-positive entries are removed.
        Map<String, Integer> out = new LinkedHashMap<>();
        int total = 0;
        for (Map.Entry<String, Integer> e : base.entrySet()) {
            if (e.getValue() > 0) {
                out.put(e.getKey(), e.getValue());
                total += e.getValue();
            }
        }
        return new Payout(out, total, 1.0, 0);
    }

    /** Rebuild a payout from values already stored. */
    public static Payout stored(Map<String, Integer> crateAmounts, double multiplier, int flat) {
        // Sums every value as given, with no filtering of zero or negative entries.
        int total = 0;
        for (int v : crateAmounts.values()) {
            total += v;
        }
        return new Payout(crateAmounts, total, multiplier, flat);
    }

    /**
     * The highest qualifying multiplier. A member with .2 and .vip gets the
     * larger of the two; multipliers do not stack.
     */
    private double multiplierFor(Permissible who) {
        double best = 1.0;

        if (!numericPrefix.isEmpty()) {
            // Walks from the highest number down, so the first held node is the largest numeric
            // multiple. For example, holding prefix+3 and prefix+5 with numericHighest 10 stops at
            // 5.
            for (int i = numericHighest; i >= 2; i--) {
                if (Perms.has(who, numericPrefix + i, strict)) {
                    best = i;
                    break;
                }
            }
        }
        for (Map.Entry<String, Double> e : namedMultipliers.entrySet()) {
            // A named multiplier only replaces the numeric one if it is larger. For example,
            // numeric 3 with vip at 1.5 stays 3, while numeric 0 with vip at 1.5 gives 1.5. Equal
            // values keep the first match in config order.
            if (e.getValue() > best && Perms.has(who, e.getKey(), strict)) {
                best = e.getValue();
            }
        }
        return best;
    }

    private int flatFor(Permissible who) {
        int extra = 0;
        for (Map.Entry<String, Integer> e : flatBonuses.entrySet()) {
            // Keeps only the largest held flat bonus. Flat bonuses do not add together either.
            if (e.getValue() > extra && Perms.has(who, e.getKey(), strict)) {
                extra = e.getValue();
            }
        }
        return extra;
    }

    /**
     * For base 3 with multiplier 1.5, FLOOR gives 4, while ROUND and CEIL give 5. Adding flat 2
     * gives 7 under ROUND, and a maximum of 5 then cuts it to 5.
     */
    private int scale(int base, double multiplier, int flat) {
        // Returned before the minimum is applied, so a crate the roll gave nothing stays at
        // nothing.
        if (base <= 0) {
            return 0;
        }
        double raw = base * multiplier;
        int rounded = switch (rounding) {
            case FLOOR -> (int) Math.floor(raw);
            case ROUND -> (int) Math.round(raw);
            case CEIL -> (int) Math.ceil(raw);
        };
        // Flat bonus is added after rounding, so it is never multiplied.
        int amount = rounded + flat;
        if (amount < minimum) {
            amount = minimum;
        }
        if (maximum > 0 && amount > maximum) {
            amount = maximum;
        }
        // Never negative.
        return Math.max(0, amount);
    }

    // ---------------------------------------------------------------------
    // Display
    // ---------------------------------------------------------------------

    /** A payout as the chat line receivers see: "2x Mythic Crate, 1x Vote Key". */
    public String describe(Payout payout) {
        List<String> parts = new ArrayList<>(payout.amounts().size());
        for (Map.Entry<String, Integer> e : payout.amounts().entrySet()) {
            // The crate id is shown through displayName, while the amount is the paid value.
            // Entries appear in the map's iteration order, which is insertion order for Payouts
            // built here.
            parts.add(Text.apply(entryFormat,
                    Map.of("amount", String.valueOf(e.getValue()), "crate", displayName(e.getKey()))));
        }
        return String.join(entrySeparator, parts);
    }

    /**
     * A random pool's odds as the next-prize line shows them:
     * "1x Mythic Crate (60%), 1x Vote Key (25%), 1x Pet Egg (15%)".
     */
    public String describe(RandomPool pool) {
        List<String> parts = new ArrayList<>(pool.entries().size());
        for (RandomPool.Entry entry : pool.entries()) {
            parts.add(Text.apply(randomFormat,
                    Map.of("amount", entry.range(), "crate", displayName(entry.crate()), "chance", pool.chance(entry))));
        }
        return String.join(entrySeparator, parts);
    }

    /** The name a crate id is shown under; the id itself when unnamed. */
    public String displayName(String crateId) {
        // The names are kept under lower-cased ids, so the lookup lower-cases the id too.
        return displayNames.getOrDefault(crateId.toLowerCase(Locale.ROOT), crateId);
    }

    /** The crate ids that have a display name. */
    public Set<String> namedCrates() {
        return Collections.unmodifiableSet(displayNames.keySet());
    }

    /** Multipliers print without a trailing ".0": "2", "1.5". */
    public static String formatMultiplier(double multiplier) {
        // For 2.0, rint leaves the value unchanged, so it prints as the long "2". For 1.5 it
        // differs, so the double's own text "1.5" is used.
        if (multiplier == Math.rint(multiplier)) {
            return String.valueOf((long) multiplier);
        }
        return String.valueOf(multiplier);
    }
}

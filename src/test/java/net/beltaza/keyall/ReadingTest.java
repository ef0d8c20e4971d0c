/*
 * Checks the static readers Giveaway.load and Milestones.fromConfig and the TimeText patterns
 * against inline YAML. Every warning goes through a recording logger, so both the parsed result
 * and the warning texts can be asserted. JUnit creates a new instance per test method, so each
 * test starts with an empty warnings list.
 */
package net.beltaza.keyall;

import static net.beltaza.keyall.Harness.has;
import static net.beltaza.keyall.Harness.recorder;
import static net.beltaza.keyall.Harness.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** How giveaways, milestones and time patterns are read from the owner's files. */
class ReadingTest {

    private final List<String> warnings = new ArrayList<>();
    /**
     * Warnings logged while reading land in the list above instead of on the console.
     */
    private final Logger log = recorder(warnings);

    @Test
    void giveawayBlocksFallBackToTheGlobalValuesAndBadBlocksAreSkipped() {
        // A null section gives a default schedule, which blocks without a schedule of their own
        // reuse as the same object.
        Schedule shared = Schedule.fromConfig(null, ZoneId.of("UTC"), log);
        Map<String, Integer> defaults = Map.of("vote", 1);
        // plain keeps the shared schedule and keys; own overrides them. daily.vip parses as a
        // nested daily block with none of the known settings. has space has an invalid name and
        // flat is a scalar, so these three are skipped. odd keeps its place even though its mode
        // 'fix' is unknown.
        List<Giveaway> loaded = Giveaway.load(yaml(
                "g:",
                "  plain: {enabled: false}",
                "  own:",
                "    schedule: {mode: daily, time: '20:00'}",
                "    keys: {Vote: 0, Rare: 2, 'big crate': 1}",
                "    mode: Random",
                "    announce: {chat: '', title: Hi}",
                "    sound: BLOCK_BELL",
                "  daily.vip: {keys: {vote: 1}}",
                "  'has space': {keys: {vote: 1}}",
                "  flat: 3",
                "  odd: {mode: fix}").getConfigurationSection("g"), shared, ZoneId.of("UTC"), defaults, false, log);

        assertEquals(List.of("plain", "own", "odd"), loaded.stream().map(Giveaway::id).toList());
        Giveaway plain = loaded.get(0);
        assertFalse(plain.enabled());
        assertSame(shared, plain.schedule());
        assertSame(defaults, plain.keys());
        Giveaway own = loaded.get(1);
        assertEquals(List.of("20:00"), own.schedule().describeSlots());
        assertEquals(Map.of("vote", 0, "rare", 2), own.keys());   // a zero amount does not fall back
        assertTrue(own.random());
        // An empty chat text is kept as an override, while the actionbar, which is not set,
        // returns the given fallback.
        assertEquals("", own.announce("chat", "global"));
        assertEquals("global", own.announce("actionbar", "global"));
        // The unknown mode of odd reads as not random.
        assertFalse(loaded.get(2).random());
        assertTrue(has(warnings, "big crate: a crate id may not contain a space"));
        assertTrue(has(warnings, "giveaways.daily has none of") && has(warnings, "giveaways.has space: a giveaway name"));
        assertTrue(has(warnings, "giveaways.flat is not a block") && has(warnings, "'fix' is unknown"));
        // readMode trims and ignores case, and an empty value returns the given default.
        assertTrue(Giveaway.readMode(" Random ", false, "x", log) && Giveaway.readMode("", true, "x", log));
    }

    @Test
    void milestonesAreSortedAndBadEntriesSkipped() {
        // Ids are lower-cased (Fifty becomes fifty) and entries are sorted by player count, not by
        // file order. An announce of '' reads as a null chat and a negative cooldown as 0, while
        // ten takes the section's 10 minutes.
        Milestones read = Milestones.fromConfig(yaml(
                "m:",
                "  enabled: true",
                "  cooldown-minutes: 10",
                "  list:",
                "    Fifty: {players: 50, keys: {rare: 1}, announce: '', cooldown-minutes: -5}",
                "    ten: {players: 10, mode: random, announce: 'Ten!'}",
                "    zero: {players: 0}",
                "    loose: 7").getConfigurationSection("m"), false, log);
        assertTrue(read.enabled());
        assertEquals(List.of("ten", "fifty"), read.entries().stream().map(Milestones.Entry::id).toList());
        Milestones.Entry ten = read.entries().get(0);
        assertTrue(ten.random());
        assertEquals("Ten!", ten.chat());
        // 10 minutes × 60,000 ms.
        assertEquals(600_000L, ten.cooldownMillis());
        Milestones.Entry fifty = read.entries().get(1);
        assertNull(fifty.chat());
        assertEquals(0L, fifty.cooldownMillis());
        assertEquals(Map.of("rare", 1), fifty.keys());
        // nextAbove returns the first entry needing more players than given, or null past the
        // last.
        assertSame(fifty, read.nextAbove(10));
        assertNull(read.nextAbove(50));
        assertTrue(has(warnings, "zero.players must be 1 or more") && has(warnings, "loose is not a section"));
        // A null section gives disabled milestones.
        assertFalse(Milestones.fromConfig(null, false, log).enabled());
    }

    @Test
    void timeTextPicksThePatternOfTheLargestUnit() {
        // With null the built-in patterns apply and show the two largest units: 200,000 s is 2 d
        // with 27,200 s left, which is 7 h 33 m 20 s, so the text is "2d 7h".
        TimeText defaults = new TimeText(null);
        assertEquals("2d 7h", defaults.format(200_000));
        assertEquals("1h 0m", defaults.format(3_600));
        assertEquals("0s", defaults.format(0));
        assertEquals("-", defaults.format(-1));
        // The section overrides only the minutes pattern and the negative text: 307 s becomes
        // "05:07", while 7,320 s still uses the default hours pattern, "2h 2m".
        TimeText own = new TimeText(yaml("t:", "  minutes: '%mm%:%ss%'", "  none: never").getConfigurationSection("t"));
        assertEquals("05:07", own.format(307));
        assertEquals("2h 2m", own.format(7_320));
        assertEquals("never", own.format(-1));
    }
}

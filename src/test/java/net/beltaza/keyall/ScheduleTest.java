/*
 * Checks Schedule.fromConfig in interval, times and weekly modes, in UTC and in another zone. It
 * covers the listed slots, the next and previous runs around given instants, the slot keys, and
 * the warnings and fallbacks for bad input, all recorded through a logger into a list.
 */
package net.beltaza.keyall;

import static net.beltaza.keyall.Harness.has;
import static net.beltaza.keyall.Harness.recorder;
import static net.beltaza.keyall.Harness.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Slots of interval, times and weekly schedules, and their next and previous runs. */
class ScheduleTest {

    /**
     * Every schedule here is read with UTC as the fallback zone.
     */
    private static final ZoneId UTC = ZoneId.of("UTC");
    private final List<String> warnings = new ArrayList<>();

    private Schedule schedule(String... lines) {
        return Schedule.fromConfig(yaml(lines).getConfigurationSection("s"), UTC, recorder(warnings));
    }

    /**
     * Reads a local date-time as a UTC instant, for example 2026-07-19T00:30 becomes
     * 2026-07-19T00:30Z[UTC].
     */
    private static ZonedDateTime at(String local) {
        return ZonedDateTime.parse(local + "Z[UTC]");
    }

    @Test
    void intervalSlotsStartAtTheOffsetFoldedIntoOneInterval() {
        // An offset of -30 folded into 90 gives 60, so the slots fall at 01:00, 02:30 and so on up
        // to 23:30, which is 16 per day.
        Schedule every90 = schedule("s:", "  interval-minutes: 90", "  interval-offset-minutes: -30");
        assertEquals("01:00", every90.describeSlots().get(0));
        assertEquals(16, every90.slotCount());
        assertEquals(at("2026-07-19T01:00"), every90.next(at("2026-07-19T00:30")));
        // The last slot of a day is 23:30; the next day restarts at the offset.
        assertEquals(at("2026-07-20T01:00"), every90.next(at("2026-07-19T23:30")));
        // An interval of 0 gives one slot per minute, 1440 a day.
        assertEquals(1440, schedule("s:", "  interval-minutes: 0").slotCount());
    }

    @Test
    void timesAreMergedSortedAndCheckedAcrossMidnight() {
        // '24:00' and 'noon' are rejected with a warning each; 7:05 is padded and the single time
        // is merged into the sorted list.
        Schedule times = schedule("s:", "  mode: times", "  times: ['20:00', '7:05', '24:00', 'noon']", "  time: '12:00'");
        assertEquals(List.of("07:05", "12:00", "20:00"), times.describeSlots());
        assertEquals(2, warnings.size());
        // After the day's last slot, next wraps to the first slot of the next day; previous wraps
        // back a day the same way.
        assertEquals(at("2026-07-20T07:05"), times.next(at("2026-07-19T21:00")));
        assertEquals(at("2026-07-18T20:00"), times.previous(at("2026-07-19T07:00")));
        // Strictly after and strictly before: a call at a slot moves on to the neighbours.
        assertEquals(at("2026-07-19T20:00"), times.next(at("2026-07-19T12:00")));
        assertEquals(at("2026-07-19T07:05"), times.previous(at("2026-07-19T12:00")));
        assertEquals("2026-07-19 20:00", times.slotKey(at("2026-07-19T20:00")));
    }

    @Test
    void weeklyRunsOnlyOnItsDaysAndFindsThemAcrossAWeek() {
        Schedule sundays = schedule("s:", "  mode: weekly", "  day: sunday", "  times: ['20:00']");
        assertEquals("SUN", sundays.describeDays());
        // 2026-07-20 is a Monday.
        assertEquals(at("2026-07-26T20:00"), sundays.next(at("2026-07-20T10:00")));
        // From Saturday the 25th, previous goes back to Sunday the 19th.
        assertEquals(at("2026-07-19T20:00"), sundays.previous(at("2026-07-25T23:59")));
        Schedule everyDay = schedule("s:", "  days: [MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY]");
        // All seven days describe as an empty string.
        assertEquals("", everyDay.describeDays());
    }

    @Test
    void mistakesAreWarnedAndReplacedWithARunnableSchedule() {
        // The unknown day leaves no day and the empty list leaves no time; each is warned about,
        // and the schedule falls back to every full hour.
        Schedule noDay = schedule("s:", "  mode: weekly", "  days: [FUNDAY]", "  times: []");
        assertEquals(24, noDay.slotCount());   // no usable time: every full hour
        assertTrue(has(warnings, "FUNDAY") && has(warnings, "no day: was named") && has(warnings, "every full hour"));
        // The unknown mode still yields slots at 00:00 and 12:00 from the 720-minute interval, and
        // the unknown zone falls back to UTC.
        Schedule odd = schedule("s:", "  mode: hourly", "  interval-minutes: 720", "  timezone: Mars/Base");
        assertEquals(List.of("00:00", "12:00"), odd.describeSlots());
        assertEquals(UTC, odd.zone());
        assertTrue(has(warnings, "'hourly' is none of") && has(warnings, "Mars/Base"));
    }

    @Test
    void theZoneDecidesTheWallClockOfEverySlot() {
        Schedule tokyo = schedule("s:", "  mode: daily", "  time: '09:00'", "  timezone: Asia/Tokyo");
        // 01:00 UTC is 10:00 in Tokyo, past 09:00, so the next run is 09:00 the following day, and
        // the slot key uses Tokyo's wall clock.
        ZonedDateTime next = tokyo.next(at("2026-07-19T01:00"));   // 10:00 in Tokyo
        assertEquals(ZonedDateTime.parse("2026-07-20T09:00+09:00[Asia/Tokyo]"), next);
        assertEquals("2026-07-20 09:00", tokyo.slotKey(next));
        // A null section lists a single slot at 00:00.
        assertEquals(List.of("00:00"), Schedule.fromConfig(null, UTC, recorder(warnings)).describeSlots());
    }
}

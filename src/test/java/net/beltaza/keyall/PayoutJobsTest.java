/*
 * Drives the real KeyAll plug-in end to end through the Harness. Each test gets a fresh temporary
 * folder and may edit settings or data files before start. It then feeds console lines, player
 * joins and scheduler ticks, and checks the printed chat, inventory, title and sound lines
 * together with crate key counts. Saved files are read back from disk to confirm that menu clicks
 * and reloads persist. Order matters: edits that the plug-in must read on enable come before
 * start, and joins come before the runs that pay out.
 */
package net.beltaza.keyall;

import static net.beltaza.keyall.Harness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin menu, the ticker, catch-up, milestones, delivery, bonuses, random mode and placeholders. */
class PayoutJobsTest {

    /**
     * JUnit makes a new empty directory for each test method, so plug-in files and run records
     * from one test never reach another.
     */
    @TempDir
    Path folder;
    /**
     * Created per test but started inside each test, so a test can call edit first and have start
     * read the edited files.
     */
    Harness h;

    @BeforeEach
    void setUp() {
        // Constructing the harness starts nothing; each test decides when to start, after any file
        // edits.
        h = new Harness(folder);
    }

    @AfterEach
    void tearDown() {
        // close shuts the server down only if start ran, so a test that fails before starting
        // still tears down.
        h.close();
    }

    private YamlConfiguration settings() {
        // Read from disk on every call, so the checks see what the plug-in actually saved after a
        // click.
        return YamlConfiguration.loadConfiguration(h.file("settings.yml"));
    }

    @Test
    void adminMenuActsOnClicksWhilePermitted() throws Exception {
        h.start();
        // Alice is made op so she passes the skkeyall.admin check; the inv line prints the open
        // inventory's slots as "slot: MATERIAL".
        h.server.join("Alice");
        List<String> out = h.run("op Alice", "as Alice keyall admin", "inv Alice");
        assertTrue(has(out, "[Alice inventory] opened \"KeyAll admin\""));
        for (String action : List.of("10: CLOCK", "11: NETHER_STAR", "12: LEVER", "13: COMPARATOR",
                "14: EXPERIENCE_BOTTLE", "15: REPEATER", "22: WRITABLE_BOOK", "26: BARRIER")) {
            assertTrue(has(out, action), action);
        }
        // A plain click on slot 10 only shows a hint and cancels the event without giving a key;
        // the shift-click on the next line does the hand-out.
        out = h.run("click Alice 10");
        assertTrue(has(out, "Shift-click to hand it out.") && has(out, "cancelled - no item moved"));
        assertEquals(0, h.keys("Alice", "vote"));
        assertTrue(has(h.run("click Alice 10 shift"), "hourly handed out to 1 player(s)"));
        assertEquals(1, h.keys("Alice", "vote"));

        // The menu is reopened, then slots 12 to 15 get one left click each; the saved file
        // afterwards shows enabled off, reward mode random, milestones on and an interval of 30.
        h.run("as Alice keyall admin", "click Alice 12", "click Alice 13", "click Alice 14", "click Alice 15");
        YamlConfiguration saved = settings();
        assertFalse(saved.getBoolean("enabled"));
        assertEquals("random", saved.getString("rewards.mode"));
        assertTrue(saved.getBoolean("milestones.enabled"));
        assertEquals(30, saved.getInt("schedule.interval-minutes"));
        // Two right clicks on slot 15 take the saved interval from 30 to 120.
        h.run("click Alice 15 right", "click Alice 15 right");
        assertEquals(120, settings().getInt("schedule.interval-minutes"));

        // With skkeyall.admin revoked while the menu is still open, the next click closes it with
        // a permission message, and enabled stays as it was saved before.
        out = h.run("perm Alice skkeyall.admin false", "click Alice 12");
        assertTrue(has(out, "[Alice inventory] closed") && has(out, "You lack the permission skkeyall.admin."));
        assertFalse(settings().getBoolean("enabled"));
    }

    @Test
    void aDueGiveawayIsPaidAndAnnouncedButMutedPlayersHearNothing() throws Exception {
        // The title and sound settings are edited before start so the plug-in reads them on
        // enable; the sound's enum name shows up in the output as its namespaced key.
        h.edit("settings.yml", "announcement.title.enabled", true, "sounds.announce.sound", "BLOCK_NOTE_BLOCK_PLING").start();
        h.server.join("Alice");
        h.server.join("Bob");
        // A player holding skkeyall.mute still gets the key but no chat line, title or sound.
        h.run(1, "perm Bob skkeyall.mute");
        Giveaway hourly = h.plugin().giveaway("hourly");
        // Setting the next run one second in the past makes the giveaway due on the next tick,
        // without waiting for the real clock.
        ZonedDateTime due = ZonedDateTime.now(hourly.schedule().zone()).minusSeconds(1);
        hourly.nextRun(due);
        List<String> out = h.run(60);
        assertTrue(has(out, "[Alice chat] [KeyAll] Key-all! Everyone received 1x Vote Key."));
        assertTrue(has(out, "[Alice actionbar] Key-all: 1x Vote Key"));
        assertTrue(has(out, "[Alice title] Key-all! | 1x Vote Key (10/40/10 ticks)"));
        assertTrue(has(out, "[Alice sound] block.note_block.pling"));
        assertFalse(has(out, "[Bob chat] [KeyAll]") || has(out, "[Bob sound]") || has(out, "[Bob title]"));
        assertEquals(1, h.keys("Bob", "vote"));
        // After paying, the giveaway's next run lies in the future and the store records the key
        // of the paid slot.
        assertTrue(hourly.nextRun().isAfter(ZonedDateTime.now()));
        assertEquals(hourly.schedule().slotKey(due), h.plugin().store().lastSlot("hourly"));
    }

    @Test
    void aSlotMissedWhileDownIsCaughtUpOnce() throws Exception {
        // Catch-up is enabled with a 1-second delay; the first start writes the default files, and
        // after shutdown the run record is rewound to an old slot so the restart finds the hourly
        // giveaway missed.
        h.edit("settings.yml", "schedule.catch-up.enabled", true, "schedule.catch-up.delay-seconds", 1).start();
        h.server.shutdown();
        h.edit("data/keyall-runs.yml", "hourly.last-slot", "2020-01-01 00:00");
        h.start();
        h.server.join("Alice");
        List<String> out = h.run(60);
        // The missed slot is paid once: another 100 ticks add no second key.
        assertTrue(has(out, "Giveaway 'hourly' of ") && has(out, "was missed while the server was down"));
        assertEquals(1, h.keys("Alice", "vote"));
        h.run(100);
        assertEquals(1, h.keys("Alice", "vote"));
        // A giveaway added before a reload has missed nothing.
        h.edit("giveaways.yml", "giveaways.weekly.keys.rare", 1);
        // The reload runs with 60 ticks, well past the 1-second catch-up delay, so any payout for
        // the new giveaway would already show.
        h.run(60, "keyall reload");
        assertEquals(0, h.keys("Alice", "rare"));
    }

    @Test
    void aMilestoneFiresOnceWhenTheCountRisesAcrossIt() throws Exception {
        // The milestone named ten is set to 2 players, so the two joins below cross it.
        h.edit("settings.yml", "milestones.enabled", true, "milestones.list.ten.players", 2).start();
        h.run(20);   // the first check only records the baseline of 0
        h.server.join("Alice");
        h.server.join("Bob");
        List<String> out = h.run(60);
        assertTrue(has(out, "[Bob chat] [KeyAll] 2 players online! Everyone received 2x Vote Key."), out::toString);
        // Bob leaving and rejoining crosses 2 players again, but the milestone's cooldown blocks a
        // second payout, so Alice keeps her 2 vote keys.
        h.run(20, "quit Bob");
        out = h.run(40, "join Bob");
        assertTrue(has(out, "Milestone 'ten' (2 players) reached again, but it fired 0 min ago - cooldown."));
        assertEquals(2, h.keys("Alice", "vote"));
    }

    @Test
    void deliveryRunsTheCommandsPerCrateAndHandsOfflineGiftsOverOnJoin() throws Exception {
        // include-offline-players lets offline players be owed keys. Both commands run for each
        // crate given; the second has fixed values, so it adds one bonus key per crate.
        h.edit("settings.yml", "delivery.include-offline-players", true,
                "rewards.commands", List.of("crate key give %player% %crate% %amount%", "crate key give %player% bonus 1")).start();
        h.server.join("Alice");
        h.server.join("Carol");
        // Carol joins once so the server knows her, then quits before the payout.
        h.run(1, "quit Carol");
        // The evening payout is called directly with a slot key; by the checks below it gives 1
        // rare and 2 vote keys per player.
        h.plugin().payout(h.plugin().giveaway("evening"), "2026-12-01 20:00", true, null);
        h.run(60);
        assertEquals(1, h.keys("Alice", "rare"));
        assertEquals(2, h.keys("Alice", "vote"));
        assertEquals(2, h.keys("Alice", "bonus"));   // the second command, once per crate
        assertEquals(0, h.keys("Carol", "rare"));
        // Carol is recorded as owed rather than given; her next join hands the gift over and
        // clears the record.
        assertTrue(h.plugin().store().owes(h.server.player("Carol").getUniqueId()));
        h.run("join Carol");
        assertEquals(1, h.keys("Carol", "rare"));
        assertFalse(h.plugin().store().owes(h.server.player("Carol").getUniqueId()));
    }

    @Test
    void bonusPermissionsChangeWhatAPlayerGets() throws Exception {
        // With a receive permission set, Carol, who lacks it, gets nothing.
        h.edit("settings.yml", "rewards.receive-permission", "skkeyall.receive").start();
        for (String name : List.of("Alice", "Bob", "Carol")) {
            h.server.join(name);
        }
        // Alice holds the vip multiplier: 2 vote × 1.5 = 3, and 1 rare × 1.5 = 1.5, which ends as
        // 1. Bob holds the famous flat bonus.
        h.run(1, "perm Alice skkeyall.receive", "perm Alice skkeyall.bonus.vip",
                "perm Bob skkeyall.receive", "perm Bob skkeyall.bonus.famous");
        List<String> out = h.run("keyall now evening");
        assertEquals(List.of(1, 3), List.of(h.keys("Alice", "rare"), h.keys("Alice", "vote")));
        assertEquals(List.of(2, 3), List.of(h.keys("Bob", "rare"), h.keys("Bob", "vote")));
        assertEquals(0, h.keys("Carol", "vote"));
        // A queued gift keeps no crate order, so the line is checked in parts.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[Alice chat] [KeyAll] You received")
                && line.contains("3x Vote Key") && line.endsWith("(x1.5, +0).")), out::toString);
        assertTrue(has(out, "evening handed out to 2 player(s)"));
    }

    @Test
    void randomModeDrawsFromThePoolInsteadOfTheFixedKeys() throws Exception {
        // A random pool holding only mythic, with min and max 2, makes every draw exactly 2 mythic
        // keys.
        h.edit("settings.yml", "rewards.mode", "random",
                "rewards.random.crates", Map.of("mythic", Map.of("weight", 1, "min", 2, "max", 2))).start();
        h.server.join("Alice");
        List<String> out = h.run("keyall now hourly");
        assertTrue(has(out, "[Alice chat] [KeyAll] You drew 2x Mythic Key!"));
        assertEquals(List.of(2, 0), List.of(h.keys("Alice", "mythic"), h.keys("Alice", "vote")));
        h.run("keyall now evening");   // mode: fixed in its own block
        assertEquals(1, h.keys("Alice", "rare"));
    }

    @Test
    void placeholdersAnswerForTheNextAndForANamedGiveaway() throws Exception {
        h.start();
        h.server.join("Alice");
        // The placeholders are joined with | so one output line checks all five; an unknown
        // placeholder is printed as written.
        List<String> out = h.run("papi parse Alice %skkeyall_name%|%skkeyall_at_evening%|%skkeyall_reward_plain_evening%|%skkeyall_waiting%|%skkeyall_bogus_x%");
        assertTrue(has(out, "[console chat] hourly|20:00|1x Rare Key, 2x Vote Key|0|%skkeyall_bogus_x%"), out::toString);
    }
}

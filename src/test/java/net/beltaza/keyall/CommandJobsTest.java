/*
 * Runs the /keyall subcommands end to end through a Harness built on a fresh temporary folder for
 * each test and closed after it. A test may edit settings, then starts the plugin, joins players,
 * runs command lines and checks the returned output lines with has, along with stored state such
 * as key counts, queued gifts and last paid slots. Settings edited after start only take effect
 * once "keyall reload" runs, as the random-pool test shows.
 */
package net.beltaza.keyall;

import static net.beltaza.keyall.Harness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /keyall jobs, typed at the stand-in server's console and by players. */
class CommandJobsTest {

    /**
     * Each test gets an empty folder, so files written by one test never reach the next.
     */
    @TempDir
    Path folder;
    Harness h;

    @BeforeEach
    void setUp() {
        h = new Harness(folder);
    }

    @AfterEach
    void tearDown() {
        // Runs after every test, a failing one included, so no plugin or file handle outlives its
        // test.
        h.close();
    }

    @Test
    void enableWritesFilesAndARestartKeepsSlotsAndGifts() throws Exception {
        // The reward command names a command the server does not know, so handing out fails and
        // the gift stays queued for Alice, which the restart part checks.
        h.edit("settings.yml", "rewards.commands", List.of("nocrate give %player% %crate% %amount%"));
        Files.createDirectories(h.file("data").toPath());
        // An old single data file written before start; start must move its last slot to the
        // hourly giveaway and leave a keyall.yml.migrated file behind.
        Files.writeString(h.file("data/keyall.yml").toPath(), "last-slot: 2026-01-01 10:00\n");
        h.start();
        assertTrue(h.file("giveaways.yml").isFile() && h.file("menu-admin.yml").isFile());
        assertTrue(h.server.getPluginCommand("keyall").getExecutor() instanceof KeyAllCommand);
        assertEquals("2026-01-01 10:00", h.plugin().store().lastSlot("hourly"));
        assertTrue(h.file("data/keyall.yml.migrated").isFile());

        var alice = h.server.join("Alice");
        h.run("keyall now");   // the crate command is unknown, so the gift stays queued
        assertSame(KeyAllPlugin.instance(), h.plugin());
        // Across a restart both the owed gift and the last slot must survive, the gift read back
        // from keyall-gifts.yml.
        h.restart();
        assertTrue(h.plugin().store().owes(alice.getUniqueId()));
        assertEquals("2026-01-01 10:00", h.plugin().store().lastSlot("hourly"));
        assertTrue(Files.readString(h.file("data/keyall-gifts.yml").toPath()).contains(alice.getUniqueId().toString()));
        h.server.shutdown();
        // After shutdown no plugin instance is left behind.
        assertNull(KeyAllPlugin.instance());
    }

    @Test
    void timeShowsTheNextRunOrNone() throws Exception {
        h.start();
        // A bare "keyall" answers like "keyall time".
        assertTrue(has(h.run("keyall"), "[console chat] [KeyAll] Next key-all hourly in "));
        h.plugin().changeSetting("enabled", false);
        assertTrue(has(h.run("keyall time"), "No key-all is planned."));
    }

    @Test
    void listShowsEveryGiveaway() throws Exception {
        h.start();
        List<String> out = h.run("keyall list");
        assertTrue(has(out, "Giveaways:"));
        assertTrue(has(out, "- hourly in ") && has(out, "1x Vote Key"));
        assertTrue(has(out, "- evening in ") && has(out, "(20:00) 1x Rare Key, 2x Vote Key"));
    }

    @Test
    void nowRunsTheNextAGiveawayOrACrateAndRefusesBadInput() throws Exception {
        h.start();
        h.server.join("Alice");
        // With one player online, hourly pays 1 Vote Key and evening pays 2 more, giving the 3
        // checked below; rare starts at 1 from evening, and "now rare 3" makes 4.
        assertTrue(has(h.run("keyall now"), "hourly handed out to 1 player(s): 1x Vote Key"));
        assertTrue(has(h.run("keyall now evening"), "evening handed out to 1 player(s)"));
        assertEquals(3, h.keys("Alice", "vote"));
        assertTrue(has(h.run("keyall now rare 3"), "1 player(s) received 3x Rare Key"));
        assertEquals(4, h.keys("Alice", "rare"));
        // Counts run from 1 to 64; 65 is refused and no key is given, so rare stays at 4.
        assertTrue(has(h.run("keyall now rare 65"), "65 is no count from 1 to 64."));
        List<String> unknown = h.run("keyall now gold");
        // An unknown name is tried as a giveaway and then as a crate, and both refusals are shown,
        // the second listing the crates.
        assertTrue(has(unknown, "No giveaway is called gold.") && has(unknown, "No crate is called gold. Crates: vote, rare"));
        assertEquals(4, h.keys("Alice", "rare"));
    }

    @Test
    void randomPaysEachPlayerADrawAndIsRefusedWithAnEmptyPool() throws Exception {
        h.start();
        h.server.join("Alice");
        h.server.join("Bob");
        List<String> out = h.run("keyall random");
        assertTrue(has(out, "[Alice chat] [KeyAll] You drew ") && has(out, "[Bob chat] [KeyAll] You drew "));
        assertTrue(has(out, "2 player(s) drew: "));
        h.edit("settings.yml", "rewards.random.crates", Map.of());
        // The emptied pool only takes effect through the reload; the draw is then refused and no
        // player is told they drew.
        out = h.run("keyall reload", "keyall random");
        assertTrue(has(out, "The random pool has no crate to draw"));
        assertFalse(has(out, "You drew"));
    }

    @Test
    void infoDescribesOneGiveaway() throws Exception {
        h.start();
        List<String> out = h.run("keyall info evening");
        assertTrue(has(out, "Giveaway evening:"));
        assertTrue(has(out, "Runs at: 20:00"));
        assertTrue(has(out, "Reward: 1x Rare Key, 2x Vote Key"));
        assertTrue(has(out, "Last paid slot: ") && has(out, "0 player(s) have keys waiting."));
    }

    @Test
    void reloadReadsTheEditedFileAndClosesAdminMenus() throws Exception {
        h.start();
        h.server.join("Alice");
        // As an op, Alice opens the admin menu so the reload has a menu to close.
        h.run("op Alice", "as Alice keyall admin");
        h.edit("settings.yml", "prefix", "&d[Edited] ");
        List<String> out = h.run("keyall reload");
        assertTrue(has(out, "[Alice inventory] closed"));
        // The edited prefix appears in the reload reply itself, showing the file was read again
        // before the reply.
        assertTrue(has(out, "[console chat] [Edited] Reloaded. Next key-all in "));
    }

    @Test
    void milestoneFiresByIdAndRefusesAnUnknownOne() throws Exception {
        h.start();
        h.server.join("Alice");
        // The id is typed in upper case yet matches the ten milestone, and it fires with only one
        // player online.
        List<String> out = h.run("keyall milestone TEN");
        assertTrue(has(out, "[Alice chat] [KeyAll] 10 players online! Everyone received 2x Vote Key."));
        assertEquals(2, h.keys("Alice", "vote"));
        assertTrue(has(h.run("keyall milestone eleven"), "No milestone is called eleven."));
    }

    @Test
    void helpUnknownSubcommandAndNoPermission() throws Exception {
        h.start();
        h.server.join("Bob");
        List<String> out = h.run("as Bob keyall now");
        // A refused command both tells the player the missing permission and plays the villager
        // "no" sound.
        assertTrue(has(out, "[Bob chat] [KeyAll] You lack the permission skkeyall.admin."));
        assertTrue(has(out, "[Bob sound] entity.villager.no"));
        out = h.run("as Bob keyall frobnicate");
        assertTrue(has(out, "There is no /keyall frobnicate."));
        // Help for Bob lists only the subcommands he may use.
        assertTrue(has(out, "/keyall list") && !has(out, "/keyall reload"));
        assertTrue(has(h.run("keyall help"), "/keyall reload"));
    }

    @Test
    void tabCompletionFollowsPermissionAndArguments() throws Exception {
        h.start();
        h.server.join("Bob");
        assertTrue(has(h.run("tab Bob keyall "), "[Bob tab] time, list"));
        assertFalse(has(h.run("tab Bob keyall "), "reload"));
        assertTrue(has(h.run("tab console keyall r"), "[CONSOLE tab] random, reload"));
        // Completion after "now" offers the giveaways first, then the crates.
        assertTrue(has(h.run("tab console keyall now "), "[CONSOLE tab] hourly, evening, vote, rare, mythic"));
        assertTrue(has(h.run("tab console keyall now rare "), "[CONSOLE tab] 1, 2, 5, 10"));
        assertTrue(has(h.run("tab console keyall milestone t"), "[CONSOLE tab] ten, twenty-five"));
    }
}

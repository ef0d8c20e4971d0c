/*
 * Checks three things: the gift store on YAML storage built by StorageFactory, how new default
 * keys are merged into the owner's settings files on start and reload, and the static text
 * helpers. Each test that needs the plugin running starts a Harness in the JUnit temp folder and
 * keeps it in running, so tearDown closes it even when an assertion fails.
 */
package net.beltaza.keyall;

import static net.beltaza.keyall.Harness.has;
import static net.beltaza.keyall.Harness.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.keyall.lib.storage.Storage;
import net.beltaza.keyall.lib.storage.StorageFactory;
import net.beltaza.keyall.lib.text.LuckPermsCommands;
import net.beltaza.keyall.lib.text.Text;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gift store over the YAML storage, settings merging, and the text rules. */
class StoreAndLibraryTest {

    @TempDir
    Path folder;
    private Harness running;

    @AfterEach
    void tearDown() {
        if (running != null) {
            running.close();
        }
    }

    /**
     * Every store here is loaded before use, so the second store in the first test rebuilds its
     * state only from what the first one wrote to storage.
     */
    private KeyAllStore store(Storage storage) {
        KeyAllStore store = new KeyAllStore(running.plugin(), storage);
        store.load("");
        return store;
    }

    @Test
    void giftsMergeAreClaimedOnceAndSurviveAReload() throws Exception {
        running = new Harness(folder).start();
        var section = yaml("s:", "  folder: other").getConfigurationSection("s");
        Storage storage = StorageFactory.build(running.plugin(), section);
        UUID alice = UUID.randomUUID();
        // Two malformed records are written straight into the gifts table: a key that is not a
        // UUID, and a UUID whose key count is not a number. The store loaded over them still owes
        // nothing.
        storage.write("keyall-gifts", "not-a-uuid", Map.of("key.vote", "1"));
        storage.write("keyall-gifts", UUID.randomUUID().toString(), Map.of("name", "Nobody", "key.vote", "x"));
        KeyAllStore store = store(storage);
        assertEquals(0, store.owedCount());

        store.queueGift(alice, "Alice", Map.of("vote", 2));
        // The first queue time is kept to compare with the merged gift after the reload. Claiming
        // removes the gift, so the next claim gives null.
        long first = store.claim(alice).queuedMillis();
        assertNull(store.claim(alice));
        // Two gifts for the same player merge: vote 2 + 3 gives 5, rare 1 is added, and the later
        // name Alice replaces Al.
        store.queueGift(alice, "Al", Map.of("vote", 2));
        store.queueGift(alice, "Alice", Map.of("vote", 3, "rare", 1));
        store.markPaid("hourly", "2026-07-19 20:00", 42L);
        // Paid state matches the exact slot text, so 21:00 on the same schedule is still unpaid.
        assertTrue(store.alreadyPaid("hourly", "2026-07-19 20:00"));
        assertFalse(store.alreadyPaid("hourly", "2026-07-19 21:00"));
        store.shutdown();

        KeyAllStore again = store(StorageFactory.build(running.plugin(), section));
        assertEquals("2026-07-19 20:00", again.lastSlot("hourly"));
        KeyAllStore.Gift gift = again.claim(alice);
        assertEquals(Map.of("vote", 5, "rare", 1), gift.keys());
        assertEquals("Alice", gift.name());
        assertTrue(gift.queuedMillis() >= first);
        assertEquals(0, again.owedCount());
        // The runs file lies under other/, the folder the storage section names.
        assertTrue(running.file("other/keyall-runs.yml").isFile());
        again.shutdown();
    }

    @Test
    void settingsGainNewKeysButNotRemovedOwnerEntries() throws Exception {
        // Before the first start, prefix, one display name, one milestone and the evening giveaway
        // are deleted. Only prefix comes back, as the single added setting; entries removed inside
        // existing sections stay removed.
        running = new Harness(folder)
                .edit("settings.yml", "prefix", null, "rewards.display-names.rare", null, "milestones.list.ten", null)
                .edit("giveaways.yml", "giveaways.evening", null)
                .start();
        List<String> out = running.run(1);
        assertTrue(has(out, "Added 1 new setting(s) to settings.yml."));
        YamlConfiguration merged = YamlConfiguration.loadConfiguration(running.file("settings.yml"));
        assertEquals("&6[KeyAll] &r", merged.getString("prefix"));
        assertFalse(merged.contains("rewards.display-names.rare") || merged.contains("milestones.list.ten"));
        // Deleting the whole delivery section and reloading restores it with defaults such as
        // join-delay-ticks 40, while the owner's other deletions stay, so one giveaway loads.
        running.edit("settings.yml", "delivery", null);
        running.run("keyall reload");
        merged = YamlConfiguration.loadConfiguration(running.file("settings.yml"));
        assertEquals(40, merged.getInt("delivery.join-delay-ticks"));
        assertFalse(merged.contains("milestones.list.ten"));
        assertFalse(YamlConfiguration.loadConfiguration(running.file("giveaways.yml")).contains("giveaways.evening"));
        assertEquals(1, running.plugin().giveaways().size());
    }

    @Test
    void textPlaceholdersColoursAndLuckPermsLines() {
        // In %d%d the first %d% becomes 2 and the trailing d stays, giving 2d. A lone percent sign
        // and unknown keys are left as written.
        assertEquals("2d 7h", Text.apply("%d%d %h%h", Map.of("d", "2", "h", "7")));
        assertEquals("50% off 5m %unknown%", Text.apply("50% off %time% %unknown%", Map.of("time", "5m")));
        // & plus a known code becomes a lowercase section-sign code (&L gives §l); & before a
        // space or before z is kept. strip removes codes in both forms.
        assertEquals("\u00a7aGreen & \u00a7lbold &z", Text.chat("&aGreen & &Lbold &z"));
        assertEquals("Green bold", Text.strip("\u00a7aGreen &lbold"));
        // Only LuckPerms command words such as lp and /LuckPerms get %player% swapped for %uuid%;
        // lpx is another command and is left alone.
        assertEquals("lp user %uuid% parent add vip", LuckPermsCommands.useUuid("lp user %player% parent add vip"));
        assertEquals("/LuckPerms user %uuid% meta", LuckPermsCommands.useUuid("/LuckPerms user %player% meta"));
        assertEquals("lpx %player%", LuckPermsCommands.useUuid("lpx %player%"));
    }
}

/*
 * Mirrors two storage namespaces in concurrent maps: the last settled slot and its time per
 * giveaway, and the keys owed per player. load must run first to fill the maps, after adopting a
 * legacy file. markPaid, queueGift and claim then change memory at once and queue the matching
 * storage write on a single writer thread, so writes reach the storage in call order. shutdown
 * lets queued writes finish for up to five seconds, runs those not yet started itself, then
 * rewrites both maps synchronously and closes the storage, so a background write that failed is
 * written again at that point.
 */
package net.beltaza.keyall;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.keyall.lib.storage.Storage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The giveaway state in the storage: which period was already settled per giveaway (so an
 * overdue giveaway never pays out twice), and the gifts still waiting for players. Both live in
 * their own namespace.
 *
 * <p>Writes are funnelled onto one background thread. A claimed gift leaves the in-memory map
 * first, and only then is its deletion written to the storage.
 */
public final class KeyAllStore {

    /** One deferred delivery: keys still owed to a player. */
    public record Gift(String name, long queuedMillis, Map<String, Integer> keys) {
        public boolean isEmpty() {
            return keys.isEmpty();
        }
    }

    // One namespace per kind of data.
    private static final String NS_RUNS = "keyall-runs";
    private static final String NS_GIFTS = "keyall-gifts";

    // One run entry per giveaway: the period it last paid out for, plus its time as epoch millis.
    private static final String LAST_SLOT = "last-slot";
    private static final String LAST_EPOCH = "last-epoch-millis";
    // Gift fields
    private static final String NAME = "name";
    private static final String QUEUED = "queued-epoch-millis";
    /**
     * A prefix for gift fields: each crate gets its own field, for example "key.vote" with the
     * value "3".
     */
    private static final String KEY = "key.";

    private final Plugin plugin;
    private final Storage storage;

    /** giveaway id -> slot already paid for that giveaway (in-memory mirror of the storage). */
    private final Map<String, String> lastSlot = new ConcurrentHashMap<>();
    /**
     * Run times are kept only so that shutdown can rewrite the complete run rows; no query here
     * reads them.
     */
    private final Map<String, Long> lastEpoch = new ConcurrentHashMap<>();

    /** player -> keys still owed to them (in-memory mirror of the storage). */
    private final Map<UUID, Gift> gifts = new ConcurrentHashMap<>();

    // Background thread for store writes.
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> new Thread(task,
            "SKKeyAll-Save"));

    public KeyAllStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Loads both namespaces. The given giveaway id first adopts a left-over data/keyall.yml, so
     * its last settled payout is carried over into the store.
     */
    public void load(String primaryGiveawayId) {
        // Adoption writes into NS_RUNS before that namespace is read below, so the carried-over
        // slot appears in lastSlot.
        adoptLegacyFile(primaryGiveawayId);

        for (Map.Entry<String, Map<String, String>> row : storage.readAll(NS_RUNS).entrySet()) {
            String slot = row.getValue().get(LAST_SLOT);
            // A row without a slot is skipped entirely, and its time is dropped with it.
            if (slot == null || slot.isEmpty()) {
                continue;
            }
            lastSlot.put(row.getKey(), slot);
            // A missing or malformed time becomes 0.
            lastEpoch.put(row.getKey(), parseLong(row.getValue().get(LAST_EPOCH)));
        }

        int unreadable = 0;
        for (Map.Entry<String, Map<String, String>> row : storage.readAll(NS_GIFTS).entrySet()) {
            UUID who;
            try {
                who = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException e) {
                // The row key must parse as a UUID, because queueGift stores gifts under
                // player.toString().
                unreadable++;   // not a player id - cannot be a gift entry
                continue;
            }
            Map<String, String> fields = row.getValue();
            Map<String, Integer> keys = new LinkedHashMap<>();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (!field.getKey().startsWith(KEY)) {
                    continue;   // name and timestamp are no crate
                }
                // Non-numeric amounts parse to 0, so they are dropped together with zero and
                // negative amounts.
                int amount = parseInt(field.getValue());
                if (amount > 0) {
                    keys.put(field.getKey().substring(KEY.length()), amount);
                }
            }
            if (keys.isEmpty()) {
                // A record without any key is not a gift - it is removed right here.
                storage.delete(NS_GIFTS, row.getKey());
                continue;
            }
            // A missing name becomes "" and a missing queued time becomes 0. Map.copyOf makes the
            // keys immutable, like the maps that queueGift builds.
            gifts.put(who, new Gift(fields.getOrDefault(NAME, ""), parseLong(fields.get(QUEUED)), Map.copyOf(keys)));
        }

        if (!gifts.isEmpty() || unreadable > 0) {
            plugin.getLogger().info(gifts.size() + " player(s) still have keys waiting for them"
                    + (unreadable > 0 ? " (" + unreadable + " unreadable entries skipped)" : "") + ".");
        }
    }

    private static int parseInt(String text) {
        try {
            // Surrounding whitespace is tolerated. Null and malformed text both give 0, so callers
            // cannot tell them apart.
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static long parseLong(String text) {
        try {
            return text == null ? 0L : Long.parseLong(text.trim());
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /** The period that was last settled for this giveaway, or "" if it never paid out. */
    public String lastSlot(String giveawayId) {
        return lastSlot.getOrDefault(giveawayId, "");
    }

    /** Did this period already pay out for this giveaway? */
    public boolean alreadyPaid(String giveawayId, String slot) {
        // slot must be non-null. A giveaway that never paid has no stored value, so this gives
        // false.
        return slot.equals(lastSlot.get(giveawayId));
    }

    /** Marks a period as settled for this giveaway at the given time. */
    public void markPaid(String giveawayId, String slot, long epochMillis) {
        // Memory changes before the write is queued, so alreadyPaid returns true at once, even
        // while the write is still pending.
        lastSlot.put(giveawayId, slot);
        lastEpoch.put(giveawayId, epochMillis);

        // The fields are captured on the calling thread, so the background write stores exactly
        // this call's values.
        Map<String, String> fields = Map.of(LAST_SLOT, slot, LAST_EPOCH, String.valueOf(epochMillis));
        saveAsync(() -> storage.write(NS_RUNS, giveawayId, fields), "the giveaway state");
    }

    /**
     * Defers keys for a player, merged into any gift already queued. The latest name is kept,
     * while the time the gift was first queued survives every merge.
     */
    public void queueGift(UUID player, String displayName, Map<String, Integer> keys) {
        if (keys.isEmpty()) {
            return;
        }
        // compute runs the merge atomically for this player against concurrent queueGift and claim
        // calls. Example: an existing {vote=2} plus {vote=3, rare=1} becomes {vote=5, rare=1},
        // keeping the first queued time.
        gifts.compute(player, (who, existing) -> {
            Map<String, Integer> summed = new LinkedHashMap<>(existing == null ? Map.of() : existing.keys());
            keys.forEach((crate, amount) -> summed.merge(crate, amount, Integer::sum));
            Gift merged = new Gift(displayName == null ? "" : displayName,
                    existing == null ? System.currentTimeMillis() : existing.queuedMillis(), Map.copyOf(summed));
            // The whole merged gift is written, not only the newly added keys. It is queued inside
            // compute, so a claim of this player queues its delete after this write.
            saveAsync(() -> storage.write(NS_GIFTS, player.toString(), fields(merged)), "a pending gift");
            return merged;
        });
    }

    public boolean owes(UUID player) {
        return gifts.containsKey(player);
    }

    /** Number of players with gifts still waiting. */
    public int owedCount() {
        return gifts.size();
    }

    /** Atomically claims a player's gift - only one concurrent caller ever receives it. */
    public Gift claim(UUID player) {
        // remove is atomic on the concurrent map, so among racing callers exactly one gets the
        // gift and the rest get null.
        Gift gift = gifts.remove(player);
        if (gift != null) {
            // The single writer thread runs tasks in order, so any earlier queued write of this
            // gift runs before this delete.
            saveAsync(() -> storage.delete(NS_GIFTS, player.toString()), "a delivered gift");
        }
        return gift;
    }

    private static Map<String, String> fields(Gift gift) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(NAME, gift.name());
        fields.put(QUEUED, String.valueOf(gift.queuedMillis()));
        gift.keys().forEach((crate, amount) -> fields.put(KEY + crate, String.valueOf(amount)));
        return fields;
    }

    private void saveAsync(Runnable write, String description) {
        // Each task writes and then flushes. A failure is only logged; nothing retries it except
        // the full rewrite in shutdown.
        writer.execute(() -> {
            try {
                write.run();
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save " + description
                        + " - it is rewritten on shutdown", e);
            }
        });
    }

    /** Writes and closes everything synchronously. */
    public void shutdown() {
        // Tasks already queued still run, but the executor rejects any saveAsync submitted after
        // this call.
        writer.shutdown();
        try {
            // After a timeout, the writes that have not started run here, in order, so the
            // deletes of claimed gifts among them are not lost.
            if (!writer.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Giveaway state did not finish saving within 5s.");
                writer.shutdownNow().forEach(Runnable::run);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the synchronous save below still runs.
            Thread.currentThread().interrupt();
        }

        try {
            // Memory is treated as complete here: every run row and every owed gift is written
            // again. Claimed gifts are absent, so their removal depends on the queued delete.
            lastSlot.forEach((giveawayId, slot) -> storage.write(NS_RUNS, giveawayId,
                    Map.of(LAST_SLOT, slot, LAST_EPOCH, String.valueOf(lastEpoch.getOrDefault(giveawayId, 0L)))));
            gifts.forEach((player, gift) -> storage.write(NS_GIFTS, player.toString(), fields(gift)));
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save the giveaway state on shutdown", e);
        }
        // The storage is closed even when the rewrite failed, because that failure is caught and
        // logged above.
        storage.close();
    }

    /**
     * One-time adoption of data/keyall.yml: its last-slot is carried over to the given giveaway,
     * and the file is then renamed to keyall.yml.migrated.
     */
    private void adoptLegacyFile(String primaryGiveawayId) {
        // Without a target giveaway, the legacy file is left untouched and is checked again on the
        // next load.
        if (primaryGiveawayId == null || primaryGiveawayId.isEmpty()) {
            return;
        }
        File old = new File(plugin.getDataFolder(), "data/keyall.yml");
        if (!old.isFile()) {
            return;
        }
        // Only last-slot is read from the old file, so the run time is set to the current time.
        String slot = YamlConfiguration.loadConfiguration(old).getString("last-slot", "");
        if (slot != null && !slot.isEmpty()) {
            storage.write(NS_RUNS, primaryGiveawayId,
                    Map.of(LAST_SLOT, slot, LAST_EPOCH, String.valueOf(System.currentTimeMillis())));
            // The write is flushed before load reads NS_RUNS, so the adopted slot is part of that
            // read.
            storage.flush();
            plugin.getLogger().info("Carried the last payout (" + slot + ") over from data/keyall.yml into"
                    + " the giveaway '" + primaryGiveawayId + "'.");
        }
        // The file is renamed even when it held no slot. If the rename fails, the next load adopts
        // it again and overwrites that giveaway's run row with the file's slot.
        if (!old.renameTo(new File(old.getParentFile(), "keyall.yml.migrated"))) {
            plugin.getLogger().warning("data/keyall.yml konnte nicht umbenannt werden - der Umzug liefe beim"
                    + " naechsten Start noch einmal.");
        }
    }
}

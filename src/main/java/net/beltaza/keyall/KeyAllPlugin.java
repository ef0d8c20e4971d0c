/*
 * Runs scheduled key giveaways. applyConfig copies settings.yml and giveaways.yml into fields, and
 * armSchedule gives each giveaway its next run, starts one repeating ticker and optionally one
 * delayed catch-up per owed slot. tick passes due giveaways to payout, which records the slot in
 * KeyAllStore, queues and hands a gift to each online player on that player's task, optionally
 * queues gifts for recent offline players, and announces the result after a delay. Milestones,
 * manual crates and random draws build one-off Giveaway objects and reuse the same payout path.
 * reload cancels every task before rereading, so timers never double up.
 */
package net.beltaza.keyall;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.beltaza.keyall.lib.SKLookup;
import net.beltaza.keyall.lib.config.ConfigFile;
import net.beltaza.keyall.lib.gui.MenuConfig;
import net.beltaza.keyall.lib.gui.MenuListener;
import net.beltaza.keyall.lib.gui.Menus;
import net.beltaza.keyall.lib.platform.Scheduler;
import net.beltaza.keyall.lib.storage.StorageFactory;
import net.beltaza.keyall.lib.text.LuckPermsCommands;
import net.beltaza.keyall.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Live state sits in plain fields that applyConfig replaces on each load. The accessors below
 * serve the command, the listeners, the menus and the placeholder expansion.
 */
public final class KeyAllPlugin extends KeyAllBase {

    /**
     * Holds paid slots and queued gifts. It is built once in start, after the first applyConfig,
     * and is not rebuilt by reload, so records carry over across reloads.
     */
    private KeyAllStore store;
    private Rewards rewards;
    private TimeText timeText;
    /**
     * Keyed by "reward", "announce" and "error". It is cleared and refilled on every applyConfig,
     * and a missing name falls back to SoundCue.silent().
     */
    private final Map<String, SoundCue> sounds = new HashMap<>();

    private List<Giveaway> giveaways = List.of();   // from giveaways.yml.
    private Schedule defaultSchedule;               // the settings.yml schedule, for milestones and manual payouts.
    private Set<String> knownCrates = Set.of();     // every crate a giveaway can reward.

    // Random mode: who sets it, what it draws from, and the one report of its health.
    private boolean randomMode;
    /**
     * Starts as a pool built from no section and no crates, so drawsFrom and payoutRandom have an
     * object to query before loadGiveaways replaces it.
     */
    private RandomPool randomPool = RandomPool.fromConfig(null, Set.of());
    /**
     * Set by reportPool and reset on every loadGiveaways. A reload therefore reports pool problems
     * again, and payoutRandom reports on demand when no random giveaway did.
     */
    private boolean poolReported;

    /**
     * The single repeating ticker, or null while the master switch is off or after cancelTasks.
     */
    private Scheduler.Task timerTask;
    /**
     * At most one pending catch-up per giveaway id. tick removes the entry when the on-time slot
     * pays first.
     */
    private final Map<String, Scheduler.Task> catchUpTasks = new HashMap<>();

    // Live copies of the toggles and lines a running giveaway consults.
    private boolean enabled;
    private String livePrefix = "";
    /**
     * Players holding this permission get neither the broadcast nor the personal reward message.
     * Perms.has is called with false as its third argument in both places.
     */
    private String mutePermission = "";
    private String usePermission = "";
    private String adminPermission = "";

    // Announcement & clock.
    private boolean blankLines;
    private boolean announceWhenEmpty;
    private boolean logToConsole;
    private String announceActionBar = "";
    private boolean titleEnabled;
    private String titleText = "";
    private String titleSubtitle = "";
    private int titleFadeIn;
    /**
     * The three title timings are clamped in applyConfig: fades to at least 0 ticks, stay to at
     * least 1 tick.
     */
    private int titleStay;
    private int titleFadeOut;

    // Time base & clock.
    private ZoneId zone = ZoneId.systemDefault();
    private DateTimeFormatter clockFormat = DateTimeFormatter.ofPattern("HH:mm");

    // Timing, payout, catch-up.
    private int checkIntervalSeconds = 1;
    private int announceDelayTicks = 20;
    private int joinDelayTicks = 40;

    // Rewards & delivery.
    private List<String> keyCommands = List.of();
    private boolean includeOffline;
    /**
     * delivery.offline-max-days converted to milliseconds. 0 turns the last-played cutoff in
     * queueOffline off, so every known offline player qualifies.
     */
    private long offlineMaxMillis;
    private boolean warnedNoCommands;     // complain about an empty command list once, not every payday.
    private boolean warnedUnknownCommand; // complain once when a delivery command is not accepted.

    // Milestones.
    private Milestones milestones = new Milestones(false, List.of());
    /**
     * -1 means no baseline yet, so the first checkMilestones call only records the count.
     */
    private int lastOnline = -1;

    // Crate values the giveaway falls back to: the rewards.keys block, else one normal key.
    private Map<String, Integer> fallbackKeys = Map.of("normal", 1);

    /**
     * Cast back to KeyAllPlaceholders only in unregisterPlaceholders, and null whenever no
     * expansion is registered.
     */
    private Object placeholders;    // the KeyAllPlaceholders expansion, or null when not hooked.

    // The hierarchical admin panel (menu-admin.yml).
    private ConfigFile adminMenuFile;
    private MenuConfig adminMenu;

    /** Upper limit for amounts given by hand. */
    public static final int MAX_MANUAL_AMOUNT = 64;

    /**
     * applyConfig must come first: the storage section, the giveaway list and the first giveaway
     * id passed to store.load all come from it. The seeding loop needs the loaded store before
     * armSchedule asks it about owed slots.
     */
    @Override
    protected void start() {
        adminMenuFile = new ConfigFile(this, "menu-admin.yml").load(true);
        applyConfig();
        store = new KeyAllStore(this, StorageFactory.build(this,
                config().yaml().getConfigurationSection("storage")));
        store.load(giveaways.isEmpty() ? "" : giveaways.get(0).id());

        // A giveaway with no recorded slot gets its last slot marked as paid. Without this seed,
        // turning catch-up on later would count that slot as owed and pay every player out the
        // moment the server comes up.
        for (Giveaway giveaway : giveaways) {
            // An empty last slot means nothing was ever recorded for this id, so only such
            // giveaways are seeded.
            if (!store.lastSlot(giveaway.id()).isEmpty()) continue;

            // previous returns the latest slot at or before now. When it returns null the schedule
            // has no earlier slot and nothing is seeded.
            ZonedDateTime previous = giveaway.schedule().previous(giveaway.schedule().now());
            if (previous != null) store.markPaid(giveaway.id(),
                    giveaway.schedule().slotKey(previous), System.currentTimeMillis());
        }

        // getCommand returns null when the command is not declared, and then the executor
        // registration is skipped.
        if (getCommand("keyall") != null) {
            KeyAllCommand command = new KeyAllCommand(this);
            getCommand("keyall").setExecutor(command);
            getCommand("keyall").setTabCompleter(command);
        }

        getServer().getPluginManager().registerEvents(new JoinListener(this), this);
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);

        armSchedule();
        registerPlaceholders();

        // Summary: the next giveaway, and how many giveaways run in random mode.
        Giveaway next = nextGiveaway();
        // Counted only for the summary log line.
        long random = giveaways.stream().filter(Giveaway::random).count();
        getLogger().info("Key giveaways " + (enabled ? "armed" : "disabled")
                + " - " + giveaways.size() + " configured in " + zone
                + (next == null ? "" : ", next '" + next.id() + "' at " + clock(next.nextRun()))
                + (random == 0 ? "" : ", " + random + " in random mode drawing from "
                   + randomPool.entries().size() + " crate(s)") + ".");
    }

    @Override
    protected void stop() {
        // Tasks are cancelled before the store shuts down, so no tick or catch-up starts against a
        // closed store.
        cancelTasks();
        unregisterPlaceholders();
        if (store != null) store.shutdown();
    }

    /**
     * cancelTasks runs first so the old ticker and catch-ups never run alongside the ones
     * armSchedule creates. The store is kept, so paid slots and queued gifts survive.
     */
    public void reload() {
        cancelTasks();
        config().load(true);
        adminMenuFile.load(true);
        applyConfig();
        // A giveaway new in giveaways.yml gets the same seed as at start, so catch-up does not
        // count its last slot as owed.
        for (Giveaway giveaway : giveaways) {
            if (!store.lastSlot(giveaway.id()).isEmpty()) continue;
            ZonedDateTime previous = giveaway.schedule().previous(giveaway.schedule().now());
            if (previous != null) store.markPaid(giveaway.id(),
                    giveaway.schedule().slotKey(previous), System.currentTimeMillis());
        }
        armSchedule();     // catch-up may have just been turned on - arm it immediately.

        // Re-hook PlaceholderAPI so the placeholderapi switch takes effect.
        unregisterPlaceholders();
        registerPlaceholders();
    }

    /** Copies every live setting out of settings.yml. */
    private void applyConfig() {
        ConfigurationSection config = config().yaml();
        enabled = config.getBoolean("enabled", true);
        livePrefix = config.getString("prefix", "");
        zone = readZone(config.getString("schedule.timezone", ""));

        // Built before loadGiveaways, which asks it for namedCrates when collecting the known
        // crates.
        rewards = new Rewards(config.getConfigurationSection("rewards"),
                config.getBoolean("rewards.strict-permission-check", true), getLogger());

        // Parsed once here and passed on to Giveaway.load and Milestones.fromConfig.
        randomMode = Giveaway.readMode(config.getString("rewards.mode", "fixed"),
                false, "rewards.mode", getLogger());

        keyCommands = List.copyOf(config.getStringList("rewards.commands"));
        // Both warn-once flags reset here, so each reload can report an empty or refused command
        // list again, once.
        warnedNoCommands = false;
        warnedUnknownCommand = false;
        if (keyCommands.isEmpty()) getLogger().warning(
                "rewards.commands is empty - the giveaway would announce keys that nothing hands out."
                + " See settings.yml.");

        timeText = new TimeText(config.getConfigurationSection("time-format"));

        sounds.clear();
        // Only these three names are ever loaded. Other names asked of sound() get the silent cue.
        for (String name : new String[]{"reward", "announce", "error"}) {
            sounds.put(name, SoundCue.from(config.getConfigurationSection("sounds"),
                    name, getLogger()));
        }

        mutePermission = config.getString("announcement.mute-permission", "skkeyall.mute").trim();
        usePermission = config.getString("permissions.use", "skkeyall.use").trim();
        adminPermission = config.getString("permissions.admin", "skkeyall.admin").trim();

        blankLines = config.getBoolean("announcement.blank-lines", true);
        announceWhenEmpty = config.getBoolean("announcement.announce-when-nobody-online", false);
        logToConsole = config.getBoolean("announcement.log-to-console", true);
        announceActionBar = config.getString("announcement.actionbar", "");
        titleEnabled = config.getBoolean("announcement.title.enabled", false);
        titleText = config.getString("announcement.title.text", "");
        titleSubtitle = config.getString("announcement.title.subtitle", "");
        // Example: fade-in -5 becomes 0, stay 0 becomes 1, fade-out 10 stays 10.
        titleFadeIn = Math.max(0, config.getInt("announcement.title.fade-in-ticks", 10));
        titleStay = Math.max(1, config.getInt("announcement.title.stay-ticks", 40));
        titleFadeOut = Math.max(0, config.getInt("announcement.title.fade-out-ticks", 10));

        String pattern = config.getString("clock-format", "HH:mm");
        try {
            // ofPattern throws IllegalArgumentException for a malformed pattern, and the catch
            // swaps in HH:mm.
            clockFormat = DateTimeFormatter.ofPattern(pattern);
        } catch (IllegalArgumentException invalid) {
            getLogger().warning("clock-format '" + pattern
                    + "' is not a valid time pattern - using HH:mm.");
            clockFormat = DateTimeFormatter.ofPattern("HH:mm");
        }

        // Example: check-interval 0 becomes 1 and 120 becomes 60; the announce delay is kept in
        // 1–200 ticks and the join delay in 1–600.
        checkIntervalSeconds = clamp(config.getInt("schedule.check-interval-seconds", 1), 1, 60);
        announceDelayTicks = clamp(config.getInt("delivery.announce-delay-ticks", 20), 1, 200);
        joinDelayTicks = clamp(config.getInt("delivery.join-delay-ticks", 40), 1, 600);

        includeOffline = config.getBoolean("delivery.include-offline-players", false);
        // Example: 7 days gives 7 × 86,400,000 = 604,800,000 ms. A negative value becomes 0, which
        // disables the cutoff.
        offlineMaxMillis = Math.max(0L, config.getLong("delivery.offline-max-days", 7))
                * 86_400_000L;

        // Runs after zone and rewards are set, because both are used while loading.
        loadGiveaways();

        // Read after the giveaways. The global randomMode is handed over for the entries to use.
        milestones = Milestones.fromConfig(
                config.getConfigurationSection("milestones"), randomMode, getLogger());
        if (milestones.enabled() && milestones.entries().isEmpty()) getLogger().warning(
                "milestones.enabled is true, but milestones.list is empty - no bonus round will fire."
                + " See settings.yml.");

        // Parsed once, here, so opening the menu never reads or validates the file.
        adminMenu = MenuConfig.load(adminMenuFile.yaml(), "menu.layout", getLogger());
    }

    /** Loads the giveaways, the crate values they fall back to, and the crate pool. */
    private void loadGiveaways() {
        ConfigFile file = ConfigFile.shared(this, "giveaways.yml").load(false);
        // The settings.yml schedule becomes the base each giveaway is loaded against. It is also
        // kept as defaultSchedule for milestone and manual one-offs.
        Schedule defaults = Schedule.fromConfig(
                config().yaml().getConfigurationSection("schedule"), zone, getLogger());

        // The crate values from rewards.keys; negative amounts count as 0. Without any entry,
        // one normal key.
        Map<String, Integer> fallbacks = new HashMap<>();
        ConfigurationSection keysBlock = config().yaml().getConfigurationSection("rewards.keys");
        // Names are lower-cased with Locale.ROOT, so "Rare" and "rare" land on one key and the
        // later one wins. An amount of -3 is stored as 0.
        for (String name : Rewards.leafKeys(keysBlock)) {
            fallbacks.put(name.toLowerCase(Locale.ROOT), Math.max(0, keysBlock.getInt(name)));
        }
        if (fallbacks.isEmpty()) fallbacks.put("normal", 1);
        fallbackKeys = Map.copyOf(fallbacks);

        // Each giveaway gets its own immutable copy of the fallback values.
        giveaways = Giveaway.load(file.yaml().getConfigurationSection("giveaways"),
                defaults, zone, Map.copyOf(fallbacks), randomMode, getLogger());
        if (giveaways.isEmpty()) getLogger().warning(
                "giveaways.yml lists no giveaway - nothing will be handed out.");
        defaultSchedule = defaults;

        // Every crate any giveaway can reward.
        Set<String> known = new LinkedHashSet<>(fallbacks.keySet());
        for (Giveaway giveaway : giveaways) known.addAll(giveaway.keys().keySet());
        known.addAll(rewards.namedCrates());
        knownCrates = Collections.unmodifiableSet(known);

        // The crate pool: parsed and cross-checked now, reported only when a giveaway runs in
        // random mode.
        randomPool = RandomPool.fromConfig(
                config().yaml().getConfigurationSection("rewards.random.crates"), knownCrates);
        poolReported = false;
        // Pool problems are logged now only when some giveaway draws from it. Otherwise
        // payoutRandom reports them on first use.
        if (giveaways.stream().anyMatch(Giveaway::random)) reportPool();
    }

    /** Logs the crate pool's problems, and marks them as reported. */
    private void reportPool() {
        // Marked before logging, so payoutRandom's check sees the pool as reported.
        poolReported = true;
        for (String problem : randomPool.problems()) getLogger().warning(problem);
        if (randomPool.isEmpty()) getLogger().warning(
                "rewards.random.crates has no crate that can be drawn - giveaways in random mode"
                + " hand out their fixed keys instead, and /keyall random is refused. See settings.yml.");
    }

    /** Resolves the schedule zone; a typo falls back to the system zone instead of muting the plugin. */
    private ZoneId readZone(String value) {
        // A null or blank timezone means the system zone, without a warning.
        if (value == null || value.isBlank()) return ZoneId.systemDefault();

        try {
            return ZoneId.of(value.trim());
        } catch (DateTimeException invalid) {
            getLogger().warning("timezone '" + value + "' is unknown - using the system zone "
                    + ZoneId.systemDefault() + " instead.");
            return ZoneId.systemDefault();
        }
    }

    /**
     * Example: clamp(0, 1, 60) is 1, clamp(90, 1, 60) is 60, clamp(30, 1, 60) is 30.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Plans the next run of every giveaway and arms one ticker for all of them, plus one
     * delayed catch-up per giveaway that has a missed slot to recover.
     */
    private void armSchedule() {
        // Every giveaway's nextRun is reset here. When the master switch or the giveaway is off it
        // becomes null, and tick, nextGiveaway and secondsUntil then treat it as unplanned.
        for (Giveaway giveaway : giveaways) {
            giveaway.nextRun(enabled && giveaway.enabled()
                    ? giveaway.schedule().next(giveaway.schedule().now()) : null);
        }
        // With the master switch off neither a ticker nor a catch-up is armed, although nextRun
        // was just cleared for all giveaways.
        if (!enabled) return;

        ConfigurationSection config = config().yaml();

        // Catch-up: a per-giveaway slot still owed means the server was down when it was due.
        if (config.getBoolean("schedule.catch-up.enabled", false)) {
            // Example: 45 seconds gives 900 ticks. A negative setting becomes 0 ticks.
            long delayTicks = Math.max(0, config.getInt("schedule.catch-up.delay-seconds", 45)) * 20L;
            for (Giveaway giveaway : giveaways) {
                if (!giveaway.enabled()) continue; // a disabled giveaway is never caught up.

                ZonedDateTime previous = giveaway.schedule().previous(giveaway.schedule().now());
                if (previous == null) continue;

                String slot = giveaway.schedule().slotKey(previous);
                // The seed at start and reload marks a never-recorded giveaway's last slot as paid,
                // so only a slot missed after a real record shows up here.
                if (store.alreadyPaid(giveaway.id(), slot)) continue;

                getLogger().info("Giveaway '" + giveaway.id() + "' of " + slot
                        + " was missed while the server was down - handing it out in "
                        + (delayTicks / 20L) + "s.");
                // The task passes markPaid true, so the slot is recorded when the catch-up fires.
                // tick cancels it if the on-time path pays first.
                catchUpTasks.put(giveaway.id(),
                        Scheduler.later(this, () -> payout(giveaway, slot, true, null), delayTicks));
            }
        }

        long interval = checkIntervalSeconds * 20L;
        // The first run comes one interval after arming, and then every interval. Example: 5
        // seconds gives 100 ticks.
        timerTask = Scheduler.timer(this, this::tick, interval, interval);
    }

    private void cancelTasks() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        cancelCatchUp();
    }

    private void cancelCatchUp() {
        catchUpTasks.values().forEach(Scheduler.Task::cancel);
        catchUpTasks.clear();
    }

    /** Cancels one giveaway's pending catch-up - the on-time slot just paid it. */
    private void cancelCatchUp(String id) {
        // remove returns null when no catch-up is pending, so calling this for every paid giveaway
        // is harmless.
        Scheduler.Task task = catchUpTasks.remove(id);
        if (task != null) task.cancel();
    }

    /** The ticker body: pays every giveaway that is due, then checks the milestones. */
    private void tick() {
        for (Giveaway giveaway : giveaways) {
            ZonedDateTime due = giveaway.nextRun();
            if (due == null) continue;          // not planned.

            ZonedDateTime now = giveaway.schedule().now();
            // Not yet due on this giveaway's own clock.
            if (now.isBefore(due)) continue;

            // The next run is computed from now, not from due, and before paying. A ticker that
            // wakes late past several slots pays the due slot once and then jumps to the next
            // future slot.
            giveaway.nextRun(giveaway.schedule().next(now));
            // The key comes from due, not now, so it matches the key a catch-up for the same slot
            // would have used.
            String slot = giveaway.schedule().slotKey(due);
            if (store.alreadyPaid(giveaway.id(), slot)) continue; // catch-up took this slot already.

            // The slot is paid on time now, so any pending catch-up for this giveaway is dropped.
            cancelCatchUp(giveaway.id());
            payout(giveaway, slot, true, null);
        }
        checkMilestones();
    }

    /** Detects a freshly crossed milestone. Only players online now count. */
    private void checkMilestones() {
        checkMilestones(Bukkit.getOnlinePlayers().size());
    }

    /**
     * Fires every milestone the player count just rose across. The first observed count only
     * records the baseline: crossing happens when the server grows, and a freshly started server
     * must not treat its whole (empty) past as crossed counts.
     */
    void checkMilestones(int online) {
        // The baseline is updated before the early return, so a drop in players lowers it and a
        // later rise can cross a threshold again.
        int previous = lastOnline;
        lastOnline = online;

        // Returns on the first observation, on no growth, or when milestones are off.
        if (previous < 0 || online <= previous || !milestones.enabled()) return;

        long now = System.currentTimeMillis();
        for (Milestones.Entry entry : milestones.entries()) {
            // Crossed only when the old count was below the threshold and the new one reaches it.
            // Example with a threshold of 20: 18→21 fires, 20→22 does not, 15→19 does not.
            if (previous >= entry.players() || online < entry.players()) continue; // not crossed

            // A milestone that fired within its cooldown is skipped.
            String role = "milestone-" + entry.id();
            // Milestone records live under the role "milestone-<id>". The slot stored there is the
            // millis string fireMilestone passed to payout.
            long last = parseMillis(store.lastSlot(role));
            // Example: with a 60-minute cooldown, a milestone that fired 30 minutes ago is skipped
            // and logged as "30 min ago".
            if (last > 0L && now - last < entry.cooldownMillis()) {
                if (logToConsole) getLogger().info("Milestone '" + entry.id() + "' ("
                        + entry.players() + " players) reached again, but it fired "
                        + ((now - last) / 60_000L) + " min ago - cooldown.");
                continue;
            }
            // The current time in millis becomes the slot. payout records it, and this method
            // parses it back on the next crossing.
            fireMilestone(entry, String.valueOf(now));
        }
    }

    /** Parses a recorded slot back to its millis; 0 when none is recorded or the text is garbage. */
    private static long parseMillis(String slot) {
        try {
            // Trimmed before parsing, so surrounding spaces in a stored value do not count as
            // garbage.
            return slot == null || slot.isEmpty() ? 0L : Long.parseLong(slot.trim());
        } catch (NumberFormatException garbled) {
            return 0L; // a garbled entry never keeps a milestone locked - treat it as unowed.
        }
    }

    /** Fires one milestone as a Giveaway of its own, so it reuses the whole payout path. */
    private void fireMilestone(Milestones.Entry entry, String slot) {
        // The entry's own chat line wins, else messages.announce-milestone, with %milestone% set
        // to the player threshold.
        String chat = Text.apply(entry.chat() != null ? entry.chat() : raw("announce-milestone"),
                Map.of("milestone", String.valueOf(entry.players())));
        // An entry with no keys of its own pays the rewards.keys fallback values.
        Giveaway shot = Giveaway.milestone(entry.id(),
                entry.keys().isEmpty() ? fallbackKeys : entry.keys(),
                entry.random(), chat, defaultSchedule);
        // markPaid true records the cooldown timestamp. Offline players are never queued for a
        // milestone.
        payout(shot, slot, true, null, "manual-run", false);
    }

    /** Fires the milestone with this id right now, ignoring growth; false for an unknown id. */
    public boolean fireMilestoneNow(String id, CommandSender sender) {
        for (Milestones.Entry entry : milestones.entries()) {
            // Matched ignoring case; only the first matching entry fires.
            if (!entry.id().equalsIgnoreCase(id)) continue;

            String chat = Text.apply(entry.chat() != null ? entry.chat() : raw("announce-milestone"),
                    Map.of("milestone", String.valueOf(entry.players())));
            Giveaway shot = Giveaway.milestone(entry.id(),
                    entry.keys().isEmpty() ? fallbackKeys : entry.keys(),
                    entry.random(), chat, defaultSchedule);
            // markPaid is false, so a manual fire neither records nor resets the milestone's
            // cooldown. The millis suffix keeps each manual slot distinct.
            payout(shot, "manual-milestone-" + System.currentTimeMillis(), false,
                    sender, "manual-run", false);
            return true;
        }
        return false;
    }

    /**
     * Pays out {@code giveaway} to every online player, and to offline players when
     * delivery.include-offline-players is on.
     */
    public void payout(Giveaway giveaway, String slot, boolean markPaid, CommandSender sender) {
        // Scheduled and catch-up payouts queue offline players according to
        // delivery.include-offline-players.
        payout(giveaway, slot, markPaid, sender, "manual-run", includeOffline);
    }

    /** Issues one named crate to every online player. */
    public void payoutCrate(String crate, int amount, CommandSender sender) {
        // A one-off giveaway of a single crate. It is never recorded as paid, never queued for
        // offline players, and reported with the manual-run-crate message.
        payout(Giveaway.manual(crate, amount, defaultSchedule),
                "manual-" + crate + "-" + System.currentTimeMillis(), false, sender,
                "manual-run-crate", false);
    }

    /** Issues one crate drawn from {@code rewards.random.crates} to every eligible player. */
    public boolean payoutRandom(CommandSender sender) {
        // Reports whenever the pool is empty, so every refused call logs why, and once otherwise
        // when no random giveaway reported it at load.
        if (randomPool.isEmpty() || !poolReported) reportPool();
        // false lets the caller refuse the command; nothing is paid.
        if (randomPool.isEmpty()) return false;

        payout(Giveaway.manualRandom(defaultSchedule),
                "manual-random-" + System.currentTimeMillis(), false, sender,
                "manual-run-random", false);
        return true;
    }

    /** The pool to draw from for {@code giveaway} - null unless it rolls a dice and there is one. */
    private RandomPool drawsFrom(Giveaway giveaway) {
        // Returns null when the giveaway is null, is not in random mode, or the pool has nothing
        // to draw.
        return giveaway != null && giveaway.random() && !randomPool.isEmpty() ? randomPool : null;
    }

    /**
     * Records the slot as paid synchronously - this guards the next scheduled slot - then
     * targets each recipient on their own region thread (safe on Folia), and after a short
     * delay announces the giveaway.
     */
    private void payout(Giveaway giveaway, String slot, boolean markPaid, CommandSender source,
                        String announceKey, boolean queueOffline) {
        // Recorded before any task is scheduled, so a tick or catch-up that checks alreadyPaid
        // afterwards skips this slot.
        if (markPaid) store.markPaid(giveaway.id(), slot, System.currentTimeMillis());

        // The pool this giveaway draws from, or null for its fixed keys.
        RandomPool pool = drawsFrom(giveaway);
        if (pool == null && giveaway.random()) getLogger().warning("Giveaway '" + giveaway.id()
                + "' is in random mode, but rewards.random.crates has no usable crate - handing"
                + " out its fixed keys instead. See the warnings from the last start or /keyall reload.");

        // A snapshot, so players joining while the tasks run are neither paid nor counted.
        List<Player> online = List.copyOf(Bukkit.getOnlinePlayers());
        // Atomic and concurrent because the per-player tasks may run on different threads and all
        // write into these two values.
        AtomicInteger recipients = new AtomicInteger();
        Map<String, Integer> given = new ConcurrentHashMap<>(); // what was actually handed out.
        for (Player player : online) {
            Scheduler.atEntity(this, player, () -> {
                Rewards.Payout delivered = payTo(giveaway, pool, player);
                if (delivered != null) {
                    recipients.incrementAndGet();
                    // Sums per crate across players. Example: two players each given 2 "rare"
                    // leave rare=4, which announce describes in random mode.
                    delivered.amounts().forEach((crate, amount) -> given.merge(crate, amount, Integer::sum));
                }
            });
        }

        // Online players are collected first and excluded, so nobody who is paid live is also
        // queued for their next join.
        if (queueOffline) {
            Set<UUID> onlineIds = new HashSet<>();
            for (Player player : online) onlineIds.add(player.getUniqueId());
            Scheduler.async(this, () -> queueOffline(giveaway, pool, onlineIds));
        }

        // Announce after a short delay, once the per-player payouts have run.
        Scheduler.later(this, () -> announce(giveaway, pool, recipients.get(), given,
                announceKey, source, slot), announceDelayTicks);
    }

    /**
     * Hands one player their payout and tells them about it.
     *
     * <p>Runs on the player's own region thread. With a pool, the player's keys are drawn here;
     * without one, the giveaway's fixed keys apply.
     */
    private Rewards.Payout payTo(Giveaway giveaway, RandomPool pool, Player player) {
        // A player who may not receive returns null and is neither counted nor queued.
        if (!rewards.mayReceive(player)) return null;

        // With a pool each player draws independently; otherwise everyone starts from the same
        // fixed keys.
        Map<String, Integer> draw = pool != null ? pool.draw() : giveaway.keys();
        // The draw becomes this player's payout, whose multiplier and flat bonus later reach
        // tellReceiver.
        Rewards.Payout payout = rewards.payoutFor(player, draw);
        if (payout.isEmpty()) return null; // nothing to pay out
        // The gift is queued before the hand-over, so if delivery cannot happen now it stays in
        // the store for a later hand-over.
        store.queueGift(player.getUniqueId(), player.getName(), payout.amounts());
        // pool != null sets the redrawn flag, which switches the personal message to the
        // personal-random line.
        handOver(player, giveaway, payout, pool != null);
        return payout;
    }

    /**
     * Pays a gift queued for {@code player}.
     *
     * <p>{@link KeyAllStore#claim} takes the crates, so concurrent calls hand out everything
     * exactly once between them.
     */
    public void handOver(Player player, Giveaway giveaway, Rewards.Payout payout) {
        // Callers outside a payout pass no draw, so the personal-random line is never used from
        // here.
        handOver(player, giveaway, payout, false);
    }

    /**
     * @param redrawn the payout was drawn from the random pool
     */
    private void handOver(Player player, Giveaway giveaway, Rewards.Payout payout, boolean redrawn) {
        // Without a command nothing hands the keys out; they stay queued.
        if (keyCommands.isEmpty()) {
            // Warned once per load; the flag is reset in applyConfig.
            if (!warnedNoCommands) {
                warnedNoCommands = true;
                getLogger().severe("rewards.commands in settings.yml is empty - the keys are being"
                        + " remembered but nothing hands them out. Fill it in and run"
                        + " /keyall reload; nothing is lost in the meantime.");
            }
            return;
        }

        // After claim the gift is no longer in the store, so any crate not delivered below must be
        // queued again.
        KeyAllStore.Gift gift = store.claim(player.getUniqueId());
        if (gift == null || gift.isEmpty()) return;

        // Crate by crate, straight into rewards.commands. One command per crate keeps it
        // retryable: a crate the command does not accept is kept for a later hand-over.
        String name = player.getName();
        UUID uuid = player.getUniqueId();
        // Captures the current list, so a reload during the thread switch cannot swap the commands
        // mid-delivery.
        List<String> commands = keyCommands;
        onConsoleThread(() ->
                deliver(player, name, uuid, gift, commands, giveaway, payout, redrawn));
    }

    /**
     * Feeds a gift into the crate commands, one crate per dispatch, as the console.
     */
    private void deliver(Player player, String name, UUID uuid, KeyAllStore.Gift gift,
                         List<String> commands, Giveaway giveaway, Rewards.Payout payout,
                         boolean redrawn) {
        // The player may have left during the thread switch - keep the gift for their next join.
        if (!player.isOnline()) {
            // The whole claimed gift goes back into the store under the player's id.
            store.queueGift(uuid, name, gift.keys());
            return;
        }

        // Only %player% and %uuid% are shared by every line, including the giveaway's extra
        // commands.
        Map<String, String> values = Map.of("player", name, "uuid", uuid.toString());

        // One dispatch per crate per command. Anything the server did not accept is kept,
        // not thrown away.
        Map<String, Integer> kept = new LinkedHashMap<>();
        Map<String, Integer> delivered = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> key : gift.keys().entrySet()) {
            // Each crate gets its own copy. Example: crate "rare", amount 3 sets %crate%=rare and
            // %amount%=3.
            Map<String, String> line = new HashMap<>(values);
            line.put("crate", key.getKey());
            line.put("amount", String.valueOf(key.getValue()));

            // &= does not short-circuit, so every command runs for the crate, and a single refused
            // command marks the whole crate as kept.
            boolean accepted = true;
            for (String command : commands) {
                accepted &= dispatch(Text.apply(LuckPermsCommands.useUuid(command), line));
            }
            (accepted ? delivered : kept).put(key.getKey(), key.getValue());
        }

        if (!kept.isEmpty()) {
            // Only refused crates are queued again; delivered ones are not.
            store.queueGift(uuid, name, kept);
            if (!warnedUnknownCommand) {
                warnedUnknownCommand = true;
                getLogger().severe("The server does not know the command in rewards.commands -"
                        + " is your crate plugin installed? The keys are kept and handed out"
                        + " once the line is right; check settings.yml and run /keyall reload.");
            }
        }
        // When nothing was delivered, neither the giveaway's extra commands nor the personal
        // message run.
        if (delivered.isEmpty()) return;

        // This giveaway's own extra commands.
        if (giveaway != null) {
            // The extra commands run once per hand-over, not once per crate, with only %player%
            // and %uuid% available.
            for (String command : giveaway.commands()) {
                dispatch(Text.apply(LuckPermsCommands.useUuid(command), values));
            }
        }

        // The message describes only what was delivered, but keeps the original multiplier and
        // flat bonus (1.0 and 0 without one).
        Rewards.Payout what = Rewards.stored(delivered,
                payout == null ? 1.0 : payout.multiplier(), payout == null ? 0 : payout.flat());
        // With redrawn the original payout is passed as the draw, so the message can name the
        // drawn crate.
        onPlayerThread(player, () -> tellReceiver(player, giveaway, what, redrawn ? payout : null));
    }

    /**
     * Runs {@code runnable} on the global region thread on Folia, otherwise right here.
     */
    private void onConsoleThread(Runnable runnable) {
        if (Scheduler.folia()) Scheduler.global(this, runnable);
        else runnable.run();    // classic servers deliver on the main thread - that IS the console's thread.
    }

    /** Runs {@code runnable} on {@code player}'s own region thread (safe on Folia). */
    private void onPlayerThread(Player player, Runnable runnable) {
        if (Scheduler.folia()) Scheduler.atEntity(this, player, runnable);
        else runnable.run();    // classic servers are single-threaded - that IS the player's thread.
    }

    /**
     * Dispatches one delivery command from settings.yml as the console. A leading slash is
     * dropped. Returns whether the server accepted the command.
     */
    private boolean dispatch(String command) {
        if (command == null || command.isBlank()) return true; // 'nothing to run' is not a failure
        try {
            // dispatchCommand returns false for a command it does not handle, which keeps the
            // crate. A leading slash is dropped: "/crate give" becomes "crate give".
            return Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    command.startsWith("/") ? command.substring(1) : command);
        } catch (RuntimeException failure) {
            // Half-loaded plugins and bad quoting throw instead of returning false. The giveaway
            // itself must still finish, so an exception does NOT keep the keys.
            getLogger().warning("Command '" + command + "' from settings.yml failed: " + failure);
            return true;
        }
    }

    /**
     * Tells the receiver what they got: sound, chat line and optional title.
     */
    private void tellReceiver(Player player, Giveaway giveaway, Rewards.Payout paid, Rewards.Payout drawn) {
        // Muted players still received their keys; they only miss the sound, message and title.
        if (Perms.has(player, mutePermission, false)) return;
        (giveaway != null && giveaway.sound() != null ? giveaway.sound() : sounds.getOrDefault("reward", SoundCue.silent())).play(player);

        // Personal reward placeholders: %reward% spells out what this player ended up with after
        // the multipliers; %multiplier% and %bonus% expose the factors that shaped it.
        Map<String, String> view = new HashMap<>(6);
        // %reward% and %amount% describe the delivered payout; %amount% is its total across
        // crates.
        view.put("reward", rewards.describe(paid));
        view.put("amount", String.valueOf(paid.total()));
        view.put("multiplier", Rewards.formatMultiplier(paid.multiplier()));
        view.put("bonus", String.valueOf(paid.flat()));

        // A boosted payout uses the personal-bonus message instead of personal.
        String line = paid.boosted() ? "personal-bonus" : "personal";
        if (drawn != null && !drawn.isEmpty() && !paid.isEmpty()) {
            // Random mode: name the drawn crate, or the first delivered one if it was not delivered.
            String crate = drawn.amounts().keySet().iterator().next();
            if (!paid.amounts().containsKey(crate)) crate = paid.amounts().keySet().iterator().next();
            view.put("crate", rewards.displayName(crate));
            // In random mode %amount% is overwritten with just that crate's delivered count.
            view.put("amount", String.valueOf(paid.amounts().get(crate)));
            line = "personal-random";
        }
        send(player, line, view);

        if (!titleEnabled) return;
        // A giveaway may override the title and subtitle; direct hand-overs with no giveaway use
        // the shared lines.
        String title = giveaway == null ? titleText : giveaway.announce("title", titleText);
        String subtitle = giveaway == null ? titleSubtitle : giveaway.announce("subtitle", titleSubtitle);
        // Both lines empty means no title is sent at all.
        if (title.isEmpty() && subtitle.isEmpty()) return;
        player.sendTitle(Text.chat(Text.apply(title, view)), Text.chat(Text.apply(subtitle, view)),
                titleFadeIn, titleStay, titleFadeOut);
    }

    /**
     * Reports the give to its source and the console, then sends the announcement to every
     * online player - on their own region thread.
     */
    private void announce(Giveaway giveaway, RandomPool pool, int recipients,
                          Map<String, Integer> given, String commandKey, CommandSender source, String slot) {
        // Fixed mode describes the configured keys. Random mode describes the summed amounts
        // actually given, in the order pool.inOrder returns.
        String reward = pool == null
                ? rewards.describe(rewards.basePayout(giveaway.keys()))
                : rewards.describe(rewards.basePayout(pool.inOrder(given)));
        Map<String, String> view = Map.of("reward", reward,
                "giveaway", giveaway.id(), "players", String.valueOf(recipients));

        // A player source is answered on that player's thread; the console or another sender gets
        // the message directly.
        if (source instanceof Player player) onPlayerThread(player, () -> send(player, commandKey, view));
        else if (source != null) send(source, commandKey, view);

        // Random mode logs "random keys" with the summed total. Fixed mode logs the stripped
        // reward text.
        if (logToConsole) getLogger().info("Giveaway '" + giveaway.id() + "' " + slot + ": "
                + recipients + " player(s) received "
                + (pool == null ? Text.strip(reward) : "random keys"
                   + (reward.isEmpty() ? "" : " - " + Text.strip(reward) + " in total")) + ".");

        // Nobody received anything and announce-when-nobody-online is off, so the source and the
        // console are the only ones told.
        if (recipients == 0 && !announceWhenEmpty) return;

        // The broadcast reads its lines from the giveaway and falls back to the shared ones.
        String chatTemplate = giveaway.announce("chat",
                raw(pool == null ? "announce" : "announce-random"));
        String bar = giveaway.announce("actionbar", announceActionBar);
        if (chatTemplate.isEmpty() && bar.isEmpty()) return;

        // The prefix is added to the chat line only, never to the action bar.
        String chat = chatTemplate.isEmpty() ? "" : Text.chat(Text.apply(livePrefix + chatTemplate, view));
        String actionBar = bar.isEmpty() ? "" : Text.apply(bar, view);
        SoundCue cue = sounds.getOrDefault("announce", SoundCue.silent());

        // Taken again at announce time, so players who joined after the payout also see the
        // broadcast.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(this, player, () -> {
                if (Perms.has(player, mutePermission, false)) return;
                if (!chat.isEmpty()) {
                    if (blankLines) player.sendMessage("");
                    player.sendMessage(chat);
                    if (blankLines) player.sendMessage("");
                }
                if (!actionBar.isEmpty()) Text.actionBar(player, actionBar);
                cue.play(player);
            });
        }
    }

    /** Queues a gift of the base payout for every known offline player seen recently enough. */
    private void queueOffline(Giveaway giveaway, RandomPool pool, Set<UUID> excluded) {
        long cutoffMillis = System.currentTimeMillis() - offlineMaxMillis;
        // Without a pool the base payout is known now - no point walking every offline player
        // when not one of them would get a single key.
        Map<String, Integer> base = rewards.basePayout(giveaway.keys()).amounts();
        // With fixed keys whose base payout is empty, nobody would get a key, so the walk is
        // skipped.
        if (pool == null && base.isEmpty()) return;

        int queued = 0;
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            // Players online at payout time are skipped; payTo already handled them.
            if (player == null || excluded.contains(player.getUniqueId())) continue;
            // Example: with 7 days allowed, a player last seen 10 days ago is skipped. With 0 days
            // allowed the check is off.
            if (offlineMaxMillis > 0 && player.getLastPlayed() < cutoffMillis) continue;

            // One independent draw per player.
            String name = player.getName();
            // A null offline name is stored as an empty string.
            store.queueGift(player.getUniqueId(), name == null ? "" : name,
                    pool == null ? base : rewards.basePayout(pool.draw()).amounts());
            queued++;
        }
        if (queued > 0 && logToConsole) getLogger().info("Giveaway '" + giveaway.id()
                + "': " + queued + " offline player(s) will get theirs on their next join.");
    }

    /** The giveaway that runs soonest, or null when nothing is planned. */
    public Giveaway nextGiveaway() {
        Giveaway next = null;
        for (Giveaway giveaway : giveaways) {
            ZonedDateTime at = giveaway.nextRun();
            if (at == null) continue;
            // Strictly before, so on equal times the giveaway listed earlier wins.
            if (next == null || at.isBefore(next.nextRun())) next = giveaway;
        }
        return next;
    }

    /** Looks a giveaway up by id, ignoring case; null for an unknown id. */
    public Giveaway giveaway(String id) {
        for (Giveaway giveaway : giveaways) {
            // Ignores case; the first match in list order wins.
            if (giveaway.id().equalsIgnoreCase(id)) return giveaway;
        }
        return null;
    }

    /** Every configured giveaway. */
    public List<Giveaway> giveaways() {
        // Returns the list the last load produced, without a copy.
        return giveaways;
    }

    /** Every crate a giveaway can reward - read-only; built once per reload, not per tick. */
    public Set<String> knownCrates() {
        return knownCrates;
    }

    /** Describes {@code n} of {@code crate} as a base payout. */
    public String describeCrate(String crate, int n) {
        return rewards.describe(rewards.basePayout(Map.of(crate, n)));
    }

    /** Whole seconds until the next giveaway fires (min 0), or -1 when none is planned. */
    public long secondsUntilNextRun() {
        return secondsUntil(nextGiveaway());
    }

    /** Whole seconds until {@code giveaway} fires (min 0), or -1 for a null/unplanned giveaway. */
    public long secondsUntil(Giveaway giveaway) {
        if (giveaway == null || giveaway.nextRun() == null) return -1L;
        // Whole seconds, truncated. Example: 90.7 s left gives 90, and a time already passed gives
        // 0.
        return Math.max(0L, Duration.between(giveaway.schedule().now(),
                giveaway.nextRun()).getSeconds());
    }

    /** Formatted time until the next give via {@link TimeText}. */
    public String formattedTimeUntilNextRun() {
        // -1 from secondsUntilNextRun is what TimeText receives when nothing is planned.
        return timeText.format(secondsUntilNextRun());
    }

    public TimeText timeText() {
        return timeText;
    }

    /** The next run's time in the configured {@code clock-format}, or the "no run planned" text. */
    public String nextRunClock() {
        Giveaway next = nextGiveaway();
        // Falls back to the same "none" text clock uses for null.
        return next == null ? timeText.none() : clock(next.nextRun());
    }

    /**
     * Description of {@code giveaway}'s reward: its fixed keys, or the crate pool when it draws
     * from one. Empty for null.
     */
    public String rewardDescription(Giveaway giveaway) {
        if (giveaway == null) return "";
        RandomPool pool = drawsFrom(giveaway);
        // Random giveaways with a usable pool describe the whole pool; otherwise the fixed keys as
        // a base payout.
        return pool == null
                ? rewards.describe(rewards.basePayout(giveaway.keys()))
                : rewards.describe(pool);
    }

    /** The running instance, or null when SKKeyAll is not enabled. */
    public static KeyAllPlugin instance() {
        // The pattern test is false for a null or foreign result, and a disabled plugin also
        // yields null.
        return SKLookup.find("SKKeyAll") instanceof KeyAllPlugin plugin && plugin.isEnabled()
                ? plugin : null;
    }

    public KeyAllStore store() {
        return store;
    }
    public SoundCue sound(String name) {
        // An unknown name gets the silent cue rather than null.
        return sounds.getOrDefault(name, SoundCue.silent());
    }

    /** The milestone set - enabled flag and list - for GUI tabs that render it. */
    public Milestones milestones() {
        return milestones;
    }

    /** Live settings.yml for GUI tabs. */
    public ConfigurationSection settingsYaml() {
        return config().yaml();
    }

    /** Parsed admin-panel layout (menu-admin.yml); null before the plugin started. */
    public MenuConfig adminMenu() {
        return adminMenu;
    }

    /** The menu-admin.yml file handle, for admin menus that edit and save the raw file. */
    public ConfigFile adminMenuFile() {
        return adminMenuFile;
    }

    /** Master switch - when off, no payout is scheduled. */
    public boolean featureEnabled() {
        return enabled;
    }

    /** Whether random mode is on. */
    public boolean randomMode() {
        return randomMode;
    }

    /** Force-closes every open admin panel. */
    public void closeMenus() {
        // Only open menus whose holder is a KeyAllAdminMenu are closed.
        Menus.closeAll(this, holder -> holder instanceof KeyAllAdminMenu);
    }

    /** Sets one settings.yml path to an already-parsed value, saves and reloads. */
    public void changeSetting(String path, Object value) {
        // The value is saved before reload rereads the file, so the change survives the reload,
        // which also cancels and re-arms all tasks.
        config().yaml().set(path, value);
        config().save();
        reload();
    }

    public String usePermission() {
        return usePermission;
    }

    public String adminPermission() {
        return adminPermission;
    }

    public int joinDelayTicks() {
        return joinDelayTicks;
    }

    /** Formats {@code when} with the configured {@code clock-format} ("not planned" for null). */
    public String clock(ZonedDateTime when) {
        // Uses the pattern from clock-format, or HH:mm when that pattern was invalid.
        return when == null ? timeText.none() : when.format(clockFormat);
    }

    /**
     * The common time placeholders for the upcoming reward run, of the next giveaway in line.
     */
    public Map<String, String> timeValues() {
        Giveaway next = nextGiveaway();
        ZonedDateTime at = next == null ? null : next.nextRun();
        Map<String, String> values = new HashMap<>(8);
        values.put("time", formattedTimeUntilNextRun());
        values.put("seconds", String.valueOf(secondsUntilNextRun()));
        values.put("at", at == null ? timeText.none() : clock(at));
        // LocalDate.toString gives the ISO form yyyy-MM-dd in the configured zone.
        values.put("date", at == null ? timeText.none() : at.toLocalDate().toString());
        values.put("reward", rewardDescription(next));
        // Without a planned giveaway, %at%, %date% and %giveaway% all show the "none" text.
        values.put("giveaway", next == null ? timeText.none() : next.id());
        values.put("zone", zone.getId());
        return values;
    }

    // =============================== MESSAGING =============================

    /** Sends {@code key} to {@code sender} with placeholders applied, prefix prepended. */
    public void send(CommandSender sender, String key, Map<String, String> values) {
        // raw never returns null, so only the empty check below decides whether anything is sent.
        String template = raw(key);
        if (template.isEmpty()) return; // left blank in settings.yml = deliberately silent
        sender.sendMessage(Text.chat(Text.apply(livePrefix + template, values)));
    }

    /** {@link #send(CommandSender, String, Map)} with no placeholders. */
    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    private String raw(String key) {
        // A missing key reads as an empty string, which send treats as silent.
        String template = config().yaml().getString("messages." + key, "");
        return template == null ? "" : template;
    }

    /**
     * Registers the PlaceholderAPI expansion, but only when PlaceholderAPI is installed
     * and switched on - everything else works without it.
     */
    private void registerPlaceholders() {
        // On by default; setting placeholderapi to false skips the hook.
        if (!config().yaml().getBoolean("placeholderapi", true)) return;
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) return;
        // Throwable is caught so a failure to load or register the expansion classes is logged
        // without aborting start or reload.
        try {
            KeyAllPlaceholders expansion = new KeyAllPlaceholders(this);
            if (expansion.register()) {
                // Kept only after a successful register, so unregisterPlaceholders has something
                // to remove.
                placeholders = expansion;
                getLogger().info("PlaceholderAPI hooked: %skkeyall_...% is available.");
            } else getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
        } catch (Throwable failure) {
            getLogger().warning("PlaceholderAPI is installed but the expansion could not"
                    + " be registered: " + failure.getMessage());
        }
    }

    /** Removes the expansion - a no-op while none is registered. */
    private void unregisterPlaceholders() {
        // Nothing was registered, or it was already removed.
        if (placeholders == null) return;
        try {
            ((KeyAllPlaceholders) placeholders).unregister();
        } catch (Throwable ignored) {
            // nothing is left to unregister.
        }
        // Cleared even when unregister threw, so the next register starts fresh.
        placeholders = null;
    }
}

/*
 * Stand-in of the Minecraft server. It loads plug-in jars the way a server does (plugin.yml: main,
 * name, version, commands, permissions with their defaults, softdepend), runs a main thread of 20
 * ticks a second, and reads console lines between ticks. Besides the plug-ins' own commands the
 * console knows verbs that stand in for players: join, quit, op, perm, as, tab, click and inv.
 * Everything a player or the console receives is printed as "[who kind] text"; plug-in log lines
 * as "[name LEVEL] text". Tests drive the same server in-process and run ticks on demand.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInServer implements Server {

    private final File folder;
    private final PrintStream out;
    private final List<String> printed = new ArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final JavaPluginLoader loader = new JavaPluginLoader();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /** permission node -> its plugin.yml default: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<Plugin, List<String>> softDepends = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new Console();
    private volatile boolean running;

    /** A server in {@code folder} whose output goes to {@code out}; it becomes Bukkit's server. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        installLog("Minecraft");
        builtIn(new PlaceholderAPIPlugin(), "PlaceholderAPI", "papi", "/papi parse <player> <text>");
        builtIn(new CratePlugin(), "CrateStandIn", "crate", "/crate key give <player> <crate> <amount>");
    }

    // ================================ OUTPUT ================================

    /** Prints one line that {@code who} received, of the given kind. */
    public void print(String who, String kind, String text) {
        String line = "[" + who + " " + kind + "] " + text;
        synchronized (printed) {
            printed.add(line);
        }
        out.println(line);
    }

    void report(String message, Throwable failure) {
        print("server", "SEVERE", message + ": " + failure);
        failure.printStackTrace(out);
    }

    /** Every line printed since the last call. */
    public List<String> takeOutput() {
        synchronized (printed) {
            List<String> lines = new ArrayList<>(printed);
            printed.clear();
            return lines;
        }
    }

    private void installLog(String name) {
        Logger logger = Logger.getLogger(name);
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print(name, record.getLevel().getName(), record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {}
        });
    }

    // ================================ PLUG-INS ================================

    /** The stand-ins of other plug-ins, each with its one command. */
    private void builtIn(JavaPlugin plugin, String name, String command, String usage) {
        loader.initialize(plugin, this, new PluginDescriptionFile(name, "stand-in", plugin.getClass().getName()),
                new File(folder, "plugins/" + name), plugin.getClass().getClassLoader());
        installLog(name);
        register(plugin, name, Map.of(command, Map.of("usage", usage)));
    }

    private void register(JavaPlugin plugin, String name, Map<String, ?> declaredCommands) {
        declaredCommands.forEach((label, settings) -> {
            PluginCommand command = new PluginCommand(label, plugin);
            if (settings instanceof Map<?, ?> map) {
                command.setUsage(map.get("usage") == null ? "" : String.valueOf(map.get("usage")));
                Object aliases = map.get("aliases");
                command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                        : aliases == null ? List.of() : List.of(String.valueOf(aliases)));
            }
            for (String alias : withAliases(command)) {
                // A later plug-in's label replaces the plain entry here; Bukkit keeps the first
                // owner and leaves the newcomer only its name-prefixed label.
                commands.put(alias, command);
                commands.put(name.toLowerCase(Locale.ROOT) + ":" + alias, command);
            }
        });
        synchronized (pluginManager) {
            pluginManager.plugins.put(name, plugin);
        }
    }

    private static List<String> withAliases(Command command) {
        List<String> names = new ArrayList<>(List.of(command.getName().toLowerCase(Locale.ROOT)));
        command.getAliases().forEach(alias -> names.add(alias.toLowerCase(Locale.ROOT)));
        return names;
    }

    /** Loads the plug-in that {@code pluginYml} describes, through {@code classes}; enable comes later. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(URL pluginYml, ClassLoader classes) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = pluginYml.openStream()) {
            yml = (Map<String, Object>) new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        // A missing name, main or version becomes the text "null" here; Bukkit rejects such a
        // plugin.yml as an invalid description.
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin = Class.forName(String.valueOf(yml.get("main")), true, classes)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main")));
        loader.initialize(plugin, this, description, new File(folder, "plugins/" + name), classes);
        installLog(name);
        register(plugin, name, (Map<String, ?>) yml.getOrDefault("commands", Map.of()));
        Map<String, Object> permissions = (Map<String, Object>) yml.getOrDefault("permissions", Map.of());
        // Only each node's default is kept; Bukkit also reads children and grants them along with
        // their parent node.
        permissions.forEach((node, settings) -> {
            Object value = settings instanceof Map<?, ?> map ? map.get("default") : null;
            if (value != null) {
                permissionDefaults.put(node.toLowerCase(Locale.ROOT), String.valueOf(value).toLowerCase(Locale.ROOT));
            }
        });
        // Only softdepend is read; Bukkit also orders by depend and loadbefore and skips a plug-in
        // whose depend is absent.
        Object soft = yml.get("softdepend");
        softDepends.put(plugin, soft instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of());
        return plugin;
    }

    /** Loads every jar in plugins/. */
    public void loadJars() throws Exception {
        File[] jars = new File(folder, "plugins").listFiles((dir, file) -> file.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader classes = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            URL pluginYml = classes.findResource("plugin.yml");
            if (pluginYml == null) {
                print("server", "SEVERE", jar.getName() + " has no plugin.yml - skipped.");
            } else {
                loadPlugin(pluginYml, classes);
            }
        }
    }

    /** Enables the stand-in plug-ins and every loaded one, a soft dependency before its dependants. */
    public void enablePlugins() {
        List<Plugin> waiting = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        waiting.removeIf(Plugin::isEnabled);
        while (!waiting.isEmpty()) {
            Plugin next = waiting.stream()
                    .filter(p -> softDepends.getOrDefault(p, List.of()).stream()
                            .noneMatch(dep -> waiting.stream().anyMatch(w -> w.getName().equals(dep))))
                    .findFirst().orElse(waiting.get(0));
            waiting.remove(next);
            print("server", "INFO", "Enabling " + next.getName() + " v" + next.getDescription().getVersion());
            try {
                loader.enablePlugin(next);
            } catch (Throwable failure) {
                report("Error while enabling " + next.getName(), failure);
                disable(next);
            }
        }
    }

    void disable(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        print("server", "INFO", "Disabling " + plugin.getName());
        try {
            loader.disablePlugin(plugin);
        } catch (Throwable failure) {
            report("Error while disabling " + plugin.getName(), failure);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.forget(plugin);
    }

    /** Disables every plug-in, last enabled first, and waits for async work. */
    public void shutdown() {
        List<Plugin> all = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        for (int i = all.size() - 1; i >= 0; i--) {
            disable(all.get(i));
        }
        scheduler.shutdown();
        print("server", "INFO", "Stopped.");
    }

    // ================================ PERMISSIONS ================================

    /** Set nodes first, then a wildcard grant, then the plugin.yml default, then op. */
    boolean permitted(Map<String, Boolean> set, boolean op, String node) {
        String name = node.toLowerCase(Locale.ROOT);
        Boolean value = set.get(name);
        // Wildcard grants are searched from the longest prefix: for crate.key.give the loop tries
        // crate.key.* and then crate.*, and * follows; plain Bukkit does not expand wildcard nodes
        // at all.
        for (int dot = name.lastIndexOf('.'); value == null && dot > 0; dot = name.lastIndexOf('.', dot - 1)) {
            value = set.get(name.substring(0, dot) + ".*");
        }
        if (value == null) {
            value = set.get("*");
        }
        if (value != null) {
            return value;
        }
        String fallback = permissionDefaults.get(name);
        if (fallback == null) {
            return op;
        }
        return switch (fallback) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings mean not op; others such as !admin or notadmin fall to the
            // default branch as op, while Bukkit reads those as not op and rejects unknown values.
            case "not op", "notop", "!op", "non-op" -> !op;
            default -> op;
        };
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print("console", "chat", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isPermissionSet(String name) {
            return false;
        }

        @Override
        public boolean hasPermission(String name) {
            return permitted(Map.of(), true, name);
        }
    }

    // ================================ PLAYERS ================================

    /** The player of that name, known from an earlier join, or null. */
    public synchronized StandInPlayer player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** A player comes online; PlayerJoinEvent reaches the listeners. */
    public StandInPlayer join(String name) {
        StandInPlayer player;
        synchronized (this) {
            player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name));
        }
        if (player.online) {
            print("server", "INFO", name + " is already online.");
            return player;
        }
        player.online = true;
        player.lastPlayed = System.currentTimeMillis();
        print("server", "INFO", player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = player(name);
        if (player == null || !player.online) {
            print("server", "INFO", name + " is not online.");
            return;
        }
        player.closeInventory();
        player.online = false;
        player.lastPlayed = System.currentTimeMillis();
        // No PlayerQuitEvent is called here, unlike a real server, so listeners never learn that
        // the player left.
        print("server", "INFO", player.getName() + " left the game");
    }

    /** A click on a raw slot of the player's open view: the top inventory first, then their own. */
    public InventoryClickEvent click(StandInPlayer player, int rawSlot, ClickType type) {
        Inventory top = player.getOpenInventory().getTopInventory();
        boolean inTop = rawSlot < top.getSize();
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(),
                inTop ? top : player.ownInventory, inTop ? rawSlot : rawSlot - top.getSize(), type);
        print(player.getName(), "click", "slot " + rawSlot + " " + type);
        pluginManager.callEvent(event);
        // An uncancelled click moves nothing either; this server never moves items, where a real
        // one would.
        if (event.isCancelled()) {
            print(player.getName(), "click", "cancelled - no item moved");
        }
        return event;
    }

    // ================================ CONSOLE ================================

    /** Runs the main loop on this thread: 20 ticks a second, console lines between ticks, until stop. */
    public void run(InputStream in) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server like "stop" does.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        running = true;
        long next = System.nanoTime();
        while (running) {
            scheduler.tick();
            for (String line; running && (line = lines.poll()) != null; ) {
                handle(line);
            }
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
        shutdown();
    }

    /** One console line: a host verb, or a command that the console runs. */
    public void handle(String line) {
        String[] words = line.strip().split("\\s+");
        if (words[0].isEmpty()) {
            return;
        }
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> running = false;
                case "join" -> join(words[1]);
                case "quit" -> quit(words[1]);
                case "op" -> {
                    known(words[1]).op = true;
                    print("server", "INFO", "Made " + words[1] + " a server operator");
                }
                case "perm" -> {
                    boolean value = words.length < 4 || Boolean.parseBoolean(words[3]);
                    known(words[1]).permissions.put(words[2].toLowerCase(Locale.ROOT), value);
                    print("server", "INFO", "Set " + words[2] + " to " + value + " for " + words[1]);
                }
                case "as" -> {
                    StandInPlayer player = known(words[1]);
                    if (!player.online) {
                        throw new IllegalArgumentException(words[1] + " is not online");
                    }
                    String command = line.strip().split("\\s+", 3)[2];
                    if (!dispatchCommand(player, command)) {
                        player.sendMessage("Unknown command. Type \"/help\" for help.");
                    }
                }
                case "tab" -> tab(line.stripLeading().split("\\s+", 3));
                case "click" -> click(known(words[1]), Integer.parseInt(words[2]), words.length < 4 ? ClickType.LEFT
                        : switch (words[3].toLowerCase(Locale.ROOT)) {
                            case "right" -> ClickType.RIGHT;
                            case "shift" -> ClickType.SHIFT_LEFT;
                            case "shift-right" -> ClickType.SHIFT_RIGHT;
                            default -> ClickType.LEFT;
                        });
                case "inv" -> showInventory(known(words[1]));
                default -> {
                    if (!dispatchCommand(console, line.strip())) {
                        console.sendMessage("Unknown command. Type \"help\" for help.");
                    }
                }
            }
        } catch (CommandFailure failure) {
            report(failure.getMessage(), failure.getCause());
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException missing) {
            print("server", "INFO", (missing.getMessage() == null ? "" : missing.getMessage() + ". ") + "Usage: join|quit|op <name>, perm <name> <node> [true|false], as <name> <command>,"
                    + " tab <name|console> <partial command>, click <name> <slot> [left|right|shift|shift-right],"
                    + " inv <name>, stop, or a command");
        }
    }

    private StandInPlayer known(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private void tab(String[] words) {
        CommandSender sender = words[1].equalsIgnoreCase("console") ? console : known(words[1]);
        String partial = words.length > 2 ? words[2] : "";
        int space = partial.indexOf(' ');
        List<String> offered;
        if (space < 0) {
            offered = commands.keySet().stream().filter(name -> !name.contains(":") && name.startsWith(partial)).sorted().toList();
        } else {
            PluginCommand command = commands.get(partial.substring(0, space).toLowerCase(Locale.ROOT));
            offered = command == null ? List.of() : command.tabComplete(sender, partial.substring(0, space),
                    partial.substring(space + 1).split(" ", -1));
        }
        print(sender.getName(), "tab", String.join(", ", offered));
    }

    private void showInventory(StandInPlayer player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        print(player.getName(), "inventory", "\"" + player.getOpenInventory().getTitle() + "\"");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                List<String> lore = meta.getLore();
                print(player.getName(), "inventory", slot + ": " + item.getType() + " \"" + meta.getDisplayName() + "\""
                        + (lore == null || lore.isEmpty() ? "" : " " + String.join(" / ", lore)));
            }
        }
    }

    // ================================ SERVER API ================================

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public synchronized OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    /** True when some plug-in has the command, whatever it answered; false for an unknown one. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // A leading slash is dropped; Bukkit's dispatchCommand does not strip it, so a
        // slash-prefixed line finds no command there.
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException failure) {
            throw new CommandFailure("Unhandled exception executing '" + commandLine + "' in "
                    + command.getPlugin().getName(), failure);
        }
        return true;
    }

    /** A command's own failure, as the server reports it to whoever dispatched the command. */
    static final class CommandFailure extends RuntimeException {
        CommandFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest size must be a multiple of 9 from 9 to 54, not " + size);
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        throw new UnsupportedOperationException("The stand-in server is not Folia.");
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        throw new UnsupportedOperationException("The stand-in server is not Folia.");
    }
}

package net.beltaza.keyall;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/** The real plug-in on the stand-in server, in a temporary folder, ticks run on demand. */
final class Harness implements AutoCloseable {

    final Path folder;
    StandInServer server;

    Harness(Path folder) {
        this.folder = folder;
    }

    File file(String name) {
        return folder.resolve("plugins/SKKeyAll/" + name).toFile();
    }

    /** Sets path/value pairs in a plug-in file (the jar default when it does not exist yet). */
    Harness edit(String name, Object... pathsAndValues) throws Exception {
        File target = file(name);
        YamlConfiguration yaml = target.isFile() ? YamlConfiguration.loadConfiguration(target)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                        Harness.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8));
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        yaml.save(target);
        return this;
    }

    Harness start() throws Exception {
        server = new StandInServer(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        ClassLoader classes = KeyAllPlugin.class.getClassLoader();
        server.loadPlugin(classes.getResource("plugin.yml"), classes);
        server.enablePlugins();
        return this;
    }

    Harness restart() throws Exception {
        server.shutdown();
        return start();
    }

    KeyAllPlugin plugin() {
        return (KeyAllPlugin) server.getPluginManager().getPlugin("SKKeyAll");
    }

    /** Runs console lines, then ticks, and returns what was printed, colour codes removed. */
    List<String> run(int ticks, String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        for (int i = 0; i < ticks; i++) {
            server.getScheduler().tick();
            server.getScheduler().awaitAsync();
        }
        return server.takeOutput().stream().map(line -> line.replaceAll("\u00a7.", "")).toList();
    }

    /** Console lines followed by enough ticks for payouts, announcements and join hand-overs. */
    List<String> run(String... lines) {
        return run(60, lines);
    }

    int keys(String player, String crate) {
        return ((standin.CratePlugin) server.getPluginManager().getPlugin("CrateStandIn")).keys(player, crate);
    }

    /** A configuration from YAML lines. */
    static YamlConfiguration yaml(String... lines) {
        return YamlConfiguration.loadConfiguration(new java.io.StringReader(String.join("\n", lines)));
    }

    /** A logger whose warnings land in {@code into}. */
    static Logger recorder(List<String> into) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                into.add(record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() {
        if (server != null) {
            server.shutdown();
        }
    }
}

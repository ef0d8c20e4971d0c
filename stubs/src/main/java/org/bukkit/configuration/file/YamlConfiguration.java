/*
 * Stand-in of the Bukkit host API: YAML files through SnakeYAML. Nested maps become sections, and
 * a dot inside a key opens a further level, as on the server.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        // This stub reads no comments, so saving drops any the file had, while Bukkit's
        // YamlConfiguration can carry comments through a load and save.
        String dump = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options)
                .dump(toMap());
        return dump.equals("{}\n") ? "" : dump;
    }

    private void loadFromString(String contents) {
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        if (root == null) {
            return;
        }
        if (!(root instanceof Map<?, ?> top)) {
            throw new IllegalArgumentException("Top level is not a Map.");
        }
        for (Map.Entry<?, ?> entry : top.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                createSection(key, child);
            } else {
                set(key, entry.getValue());
            }
        }
    }

    /** Reads a file; a missing or broken file gives an empty configuration and a logged error. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}

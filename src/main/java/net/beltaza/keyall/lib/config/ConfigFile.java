/*
 * One YAML file in the plugin folder, backed by the default of the same name in the jar. load
 * copies the default when the file is missing. With merging on, it also adds every setting the
 * default has and the file lacks, so an update brings its new settings into an old file. Sections
 * whose keys the owner names (crate lists, permission tables, milestone lists) are never merged:
 * an example entry the owner removed must not come back. Those paths are remembered, so a reload
 * that calls load(true) without them merges the same way.
 */
package net.beltaza.keyall.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A plugin's YAML file with its in-jar default.
 */
public final class ConfigFile {

    /** One instance per plugin and file name; weak, so a disabled plugin's files can go. */
    private static final Map<Plugin, Map<String, ConfigFile>> SHARED = new WeakHashMap<>();

    private final Plugin plugin;
    private final String name;
    private final File file;
    private FileConfiguration yaml = new YamlConfiguration();
    /** Paths whose keys belong to the owner; kept from the first load that named any. */
    private List<String> ownerPaths = List.of();

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
        this.file = new File(plugin.getDataFolder(), name);
    }

    /** The shared handle of {@code name} for this plugin, created on first use. */
    public static ConfigFile shared(Plugin plugin, String name) {
        synchronized (SHARED) {
            return SHARED.computeIfAbsent(plugin, p -> new HashMap<>())
                    .computeIfAbsent(name, n -> new ConfigFile(plugin, n));
        }
    }

    /**
     * (Re)reads the file, writing the jar default first when it is missing.
     *
     * @param merge      add the settings the jar default has and the file lacks
     * @param ownerPaths sections that are never merged; none given keeps the earlier ones
     */
    public ConfigFile load(boolean merge, String... ownerPaths) {
        if (ownerPaths.length > 0) {
            this.ownerPaths = List.of(ownerPaths);
        }
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
        yaml = YamlConfiguration.loadConfiguration(file);
        if (merge) {
            mergeDefaults();
        }
        return this;
    }

    private void mergeDefaults() {
        InputStream stream = plugin.getResource(name);
        if (stream == null) {
            return;   // no default in the jar - nothing to merge.
        }
        YamlConfiguration defaults;
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            defaults = YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read the default " + name, e);
            return;
        }
        int added = 0;
        for (String path : defaults.getKeys(true)) {
            // Only plain values are copied; their sections come with them.
            if (defaults.isConfigurationSection(path) || ownedByOwner(path) || yaml.contains(path)) {
                continue;
            }
            yaml.set(path, defaults.get(path));
            added++;
        }
        if (added > 0) {
            plugin.getLogger().info("Added " + added + " new setting(s) to " + name + ".");
            save();
        }
    }

    private boolean ownedByOwner(String path) {
        for (String owned : ownerPaths) {
            if (path.equals(owned) || path.startsWith(owned + ".")) {
                return true;
            }
        }
        return false;
    }

    /** The loaded settings. Changes stay in memory until {@link #save()}. */
    public FileConfiguration yaml() {
        return yaml;
    }

    /** Writes the settings back to the file. */
    public void save() {
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + realPath(), e);
        }
    }

    /** The file's path inside the plugin folder, for messages: "settings.yml". */
    public String realPath() {
        return plugin.getDataFolder().toPath().relativize(file.toPath()).toString();
    }
}

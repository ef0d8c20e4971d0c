/*
 * Storage in YAML files, one per namespace (data/<namespace>.yml). The namespaces are held in
 * memory; writes mark their file, and flush writes the marked files. A field name may contain
 * dots ("key.vote"): the dot opens a YAML level, and reading collects the leaf paths again, so a
 * field reads back under the name it was written with.
 */
package net.beltaza.keyall.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML files as storage; every method is synchronized.
 */
final class YamlStorage implements Storage {

    private final File folder;
    private final Logger log;
    private final Map<String, YamlConfiguration> namespaces = new HashMap<>();
    private final Set<String> dirty = new HashSet<>();

    YamlStorage(File folder, Logger log) {
        this.folder = folder;
        this.log = log;
    }

    private File file(String namespace) {
        return new File(folder, namespace + ".yml");
    }

    private YamlConfiguration namespace(String namespace) {
        return namespaces.computeIfAbsent(namespace, ns -> file(ns).isFile()
                ? YamlConfiguration.loadConfiguration(file(ns)) : new YamlConfiguration());
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        YamlConfiguration yaml = namespace(namespace);
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection row = yaml.getConfigurationSection(key);
            if (row == null) {
                log.warning(file(namespace).getName() + ": '" + key + "' is not a record - skipped.");
                continue;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            for (String field : row.getKeys(true)) {
                if (!row.isConfigurationSection(field)) {
                    fields.put(field, row.getString(field));
                }
            }
            rows.put(key, fields);
        }
        return rows;
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        YamlConfiguration yaml = namespace(namespace);
        yaml.set(key, null);
        fields.forEach((field, value) -> yaml.set(key + "." + field, value));
        dirty.add(namespace);
    }

    @Override
    public synchronized void delete(String namespace, String key) {
        namespace(namespace).set(key, null);
        dirty.add(namespace);
    }

    @Override
    public synchronized void flush() {
        for (String namespace : dirty) {
            try {
                namespaces.get(namespace).save(file(namespace));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not write " + file(namespace), e);
            }
        }
        dirty.clear();
    }

    @Override
    public synchronized void close() {
        flush();
        namespaces.clear();
    }
}

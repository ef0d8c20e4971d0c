/*
 * Builds the storage from the storage block of the settings. The records live in YAML files in a
 * folder of the plugin's own, data/ unless the block names another.
 */
package net.beltaza.keyall.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Storage construction.
 */
public final class StorageFactory {

    private StorageFactory() {}

    /** The storage that {@code section} describes; a missing section means the default data/ folder. */
    public static Storage build(Plugin plugin, ConfigurationSection section) {
        String folder = section == null ? "data" : section.getString("folder", "data");
        return new YamlStorage(new File(plugin.getDataFolder(), folder), plugin.getLogger());
    }
}

/*
 * Stand-in of the Bukkit host API: a section kept in memory. Keys keep their insertion order, a
 * dot in a path steps into a child section, and typed getters fall back to the default when the
 * value is missing or of another type, as on the server.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();

    protected MemorySection() {}

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect("", deep, keys);
        return keys;
    }

    private void collect(String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collect(prefix + entry.getKey() + ".", true, keys);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        // This stub has no default section, so contains and every typed getter see only values
        // that were set. Bukkit's MemorySection also falls back to the configuration's defaults,
        // for example getInt(path) before 0.
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // For an empty path, Bukkit's get returns the section itself. This loop instead looks the
        // path up as a plain key and normally ends at def.
        MemorySection section = this;
        String rest = path;
        int dot;
        while ((dot = rest.indexOf('.')) >= 0) {
            if (!(section.map.get(rest.substring(0, dot)) instanceof MemorySection child)) {
                return def;
            }
            section = child;
            rest = rest.substring(dot + 1);
        }
        Object value = section.map.get(rest);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String rest = path;
        int dot;
        while ((dot = rest.indexOf('.')) >= 0) {
            String key = rest.substring(0, dot);
            Object child = section.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                child = new MemorySection();
                section.map.put(key, child);
            }
            section = (MemorySection) child;
            rest = rest.substring(dot + 1);
        }
        if (value == null) {
            section.map.remove(rest);
        } else {
            section.map.put(rest, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        MemorySection section = new MemorySection();
        set(path, section);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                section.createSection(key, child);
            } else {
                section.set(key, entry.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    /** Strings and plain values of a list, as text; empty when the path holds no list. */
    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** The section as nested plain maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection child ? child.toMap() : value));
        return out;
    }
}

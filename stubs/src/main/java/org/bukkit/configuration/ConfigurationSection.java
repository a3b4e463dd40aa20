// Stand-in of the host (Paper) API: a section of a configuration, with dotted paths. As in
// Bukkit, a getter without a default, contains and getConfigurationSection answer a path missing
// here from the root's defaults; a getter given a default answers that default.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = values.get(path);
            return value == null ? def : value;
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1), def)
                : def;
    }

    public Object get(String path) {
        Object value = get(path, null);
        if (value == null && root.defaults != null) {
            value = root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path, null);
        }
        return value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else if (value instanceof Map<?, ?> map) {
                // A map becomes a nested section here; Bukkit's set stores the map as given.
                createSection(path).setAll(map);
            } else {
                values.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        // Setting null under a missing section still creates that section here; Bukkit leaves the
        // configuration untouched.
        ConfigurationSection child = values.get(head) instanceof ConfigurationSection section
                ? section
                : createSection(head);
        child.set(path.substring(dot + 1), value);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // A section found only in the defaults comes back as the defaults' own section here;
        // Bukkit instead creates a section at that path in this configuration.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number value ? value.doubleValue() : 0D;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number value ? value.doubleValue() : def;
    }

    protected void setAll(Map<?, ?> map) {
        map.forEach((key, value) -> set(String.valueOf(key), value));
    }

    private ConfigurationSection createSection(String key) {
        ConfigurationSection section = new ConfigurationSection(root, path.isEmpty() ? key : path + "." + key);
        values.put(key, section);
        return section;
    }
}

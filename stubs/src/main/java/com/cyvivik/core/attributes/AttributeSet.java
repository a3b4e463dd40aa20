// Replaces the core plug-in's API (com.cyvivik.core): attribute values read from one
// configuration section; a value it lacks comes from its fallback set, else the type's default.
package com.cyvivik.core.attributes;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public final class AttributeSet {
    private final Map<AttributeType, Double> values = new EnumMap<>(AttributeType.class);
    private final AttributeSet fallback;

    private AttributeSet(AttributeSet fallback) {
        this.fallback = fallback;
    }

    /** Keys that name no attribute are left out. */
    static AttributeSet fromSection(ConfigurationSection section, AttributeSet fallback) {
        AttributeSet set = new AttributeSet(fallback);
        if (section != null) {
            for (String key : section.getKeys(false)) {
                AttributeType type = AttributeType.fromKey(key);
                if (type != null) {
                    set.values.put(type, section.getDouble(key, type.getDefaultValue()));
                }
            }
        }
        return set;
    }

    public double get(AttributeType type) {
        Double value = values.get(type);
        if (value != null) {
            return value;
        }
        return fallback != null ? fallback.get(type) : type.getDefaultValue();
    }

    int size() {
        return values.size();
    }
}

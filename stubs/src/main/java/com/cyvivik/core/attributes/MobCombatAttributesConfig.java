// Replaces the core plug-in's API (com.cyvivik.core): each mob's attribute template from
// combat.attributes.entities, filled in from the default attributes.
package com.cyvivik.core.attributes;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

public final class MobCombatAttributesConfig {
    private static final Map<EntityType, AttributeSet> TEMPLATES = new EnumMap<>(EntityType.class);

    private MobCombatAttributesConfig() {
    }

    /** Call after AttributesConfig.load, whose defaults fill the templates in. */
    public static void load(FileConfiguration config) {
        TEMPLATES.clear();
        ConfigurationSection entities = config.getConfigurationSection("combat.attributes.entities");
        if (entities == null) {
            return;
        }
        for (String key : entities.getKeys(false)) {
            try {
                TEMPLATES.put(EntityType.valueOf(key.toUpperCase(Locale.ROOT)),
                        AttributeSet.fromSection(entities.getConfigurationSection(key), AttributesConfig.getDefaultAttributes()));
            } catch (IllegalArgumentException ignored) {
                // not an entity type
            }
        }
    }

    public static AttributeSet getAttributesOrDefault(EntityType type) {
        return TEMPLATES.getOrDefault(type, AttributesConfig.getDefaultAttributes());
    }

    static int getTemplateCount() {
        return TEMPLATES.size();
    }
}

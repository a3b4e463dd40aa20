// Replaces the core plug-in's API (com.cyvivik.core): the default and player attributes of
// combat.attributes; the per-entity ones are MobCombatAttributesConfig's.
package com.cyvivik.core.attributes;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

public final class AttributesConfig {
    private static AttributeSet defaults = AttributeSet.fromSection(null, null);
    private static AttributeSet player = defaults;

    private AttributesConfig() {
    }

    public static void load(FileConfiguration config) {
        defaults = AttributeSet.fromSection(config.getConfigurationSection("combat.attributes.default"), null);
        player = AttributeSet.fromSection(config.getConfigurationSection("combat.attributes.player"), defaults);
    }

    static AttributeSet getDefaultAttributes() {
        return defaults;
    }

    public static AttributeSet getPlayerAttributes() {
        return player;
    }

    public static double getDefaultAttribute(AttributeType type) {
        return defaults.get(type);
    }

    public static double getPlayerAttribute(AttributeType type) {
        return player.get(type);
    }

    public static double getEntityAttribute(EntityType entityType, AttributeType type) {
        return MobCombatAttributesConfig.getAttributesOrDefault(entityType).get(type);
    }

    public static int getDefaultAttributeCount() {
        return defaults.size();
    }

    public static int getPlayerAttributeCount() {
        return player.size();
    }

    public static int getEntityAttributeCount() {
        return MobCombatAttributesConfig.getTemplateCount();
    }
}

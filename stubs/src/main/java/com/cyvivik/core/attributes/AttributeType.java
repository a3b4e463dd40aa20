// Replaces the core plug-in's API (com.cyvivik.core): the combat attributes, each with its
// default and its range. Movement speed is a fraction over the entity's own speed.
package com.cyvivik.core.attributes;

import java.util.Locale;

public enum AttributeType {
    HEALTH(20D, 1D, 1024D),
    ATTACK_DAMAGE(1D, 0D, 2048D),
    DEFENSE(0D, 0D, 1024D),
    ARMOR_TOUGHNESS(0D, 0D, 1024D),
    ATTACK_SPEED(4D, 0D, 1024D),
    MOVEMENT_SPEED(0D, -1D, 1D),
    KNOCKBACK_RESISTANCE(0D, 0D, 1D),
    LUCK(0D, -1024D, 1024D),
    CRITICAL_CHANCE(0.05D, 0D, 1D),
    CRITICAL_DAMAGE(1.5D, 1D, 10D),
    DODGE_CHANCE(0D, 0D, 1D),
    PARRY_CHANCE(0D, 0D, 1D);

    private final double defaultValue;
    private final double min;
    private final double max;

    AttributeType(double defaultValue, double min, double max) {
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double clampValue(double value) {
        return Math.max(min, Math.min(max, value));
    }

    /** The type whose lower-case name is the key, dashes read as underscores; null for none. */
    public static AttributeType fromKey(String key) {
        if (key == null) {
            return null;
        }
        String normalized = key.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (AttributeType type : values()) {
            if (type.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return type;
            }
        }
        return null;
    }
}

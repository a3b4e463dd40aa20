/*
 * Holds an immutable per-damage-type resistance table copied into an EnumMap. Null keys are
 * dropped, values are clamped to 0..1, and null, NaN or infinite values are stored as 0. Null or
 * empty input shares one empty instance, and get answers 0 for absent or null types.
 */
package com.cyvivik.combat.damage;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class DamageResistanceSet {

    private static final DamageResistanceSet EMPTY = new DamageResistanceSet(Collections.emptyMap());

    private final Map<DamageType, Double> values;

    private DamageResistanceSet(Map<DamageType, Double> values) {
        EnumMap<DamageType, Double> copy = new EnumMap<>(DamageType.class);
        if (values != null) {
            for (Map.Entry<DamageType, Double> entry : values.entrySet()) {
                DamageType type = entry.getKey();
                if (type == null) {
                    continue;
                }
                // For example, 1.4 is stored as 1.0 and -0.2 as 0.0, so readers never see values
                // outside 0..1.
                copy.put(type, sanitize(entry.getValue()));
            }
        }
        this.values = Collections.unmodifiableMap(copy);
    }

    public static DamageResistanceSet empty() {
        return EMPTY;
    }

    public static DamageResistanceSet fromMap(Map<DamageType, Double> values) {
        if (values == null || values.isEmpty()) {
            return empty();
        }
        return new DamageResistanceSet(values);
    }

    public double get(DamageType damageType) {
        if (damageType == null) {
            return 0.0;
        }
        return values.getOrDefault(damageType, 0.0);
    }

    /**
     * Returns an unmodifiable view, so callers cannot change the table through it.
     */
    public Map<DamageType, Double> asMap() {
        return values;
    }

    private static double sanitize(Double value) {
        if (value == null || !Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }
}

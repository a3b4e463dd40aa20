/*
 * Records how much each source type contributed to each attribute. A Builder collects the values,
 * where put replaces a source's value, add sums onto it, non-finite values are ignored and null
 * keys are rejected. build takes a deep copy into nested unmodifiable EnumMaps, so later Builder
 * calls never change a built instance. Lookups return 0.0 or an empty map for null or missing keys
 * rather than null.
 */
package com.cyvivik.combat.profile;

import com.cyvivik.core.attributes.AttributeType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public final class CombatProfileSourceBreakdown {
    private final Map<AttributeType, Map<CombatSourceType, Double>> values;

    /**
     * Each inner map is copied as well as the outer one, because the Builder keeps its own inner
     * maps and would otherwise share them with every instance it built.
     */
    private CombatProfileSourceBreakdown(Map<AttributeType, Map<CombatSourceType, Double>> values) {
        Map<AttributeType, Map<CombatSourceType, Double>> copy = new EnumMap<>(AttributeType.class);
        for (Map.Entry<AttributeType, Map<CombatSourceType, Double>> entry : values.entrySet()) {
            EnumMap<CombatSourceType, Double> sourceValues = new EnumMap<>(CombatSourceType.class);
            sourceValues.putAll(entry.getValue());
            copy.put(entry.getKey(), Collections.unmodifiableMap(sourceValues));
        }
        this.values = Collections.unmodifiableMap(copy);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns 0.0 for a null argument, an attribute with no sources, or a source with no entry.
     */
    public double getValue(AttributeType attributeType, CombatSourceType sourceType) {
        if (attributeType == null || sourceType == null) {
            return 0.0D;
        }
        Map<CombatSourceType, Double> sourceValues = values.get(attributeType);
        if (sourceValues == null) {
            return 0.0D;
        }
        return sourceValues.getOrDefault(sourceType, 0.0D);
    }

    public Map<CombatSourceType, Double> getSources(AttributeType attributeType) {
        if (attributeType == null) {
            return Collections.emptyMap();
        }
        return values.getOrDefault(attributeType, Collections.emptyMap());
    }

    /**
     * Both the outer map and every inner map are unmodifiable.
     */
    public Map<AttributeType, Map<CombatSourceType, Double>> asMap() {
        return values;
    }

    public static final class Builder {
        private final Map<AttributeType, Map<CombatSourceType, Double>> values = new EnumMap<>(AttributeType.class);

        /**
         * Overwrites: put(HEALTH, BASE, 20) followed by put(HEALTH, BASE, 5) leaves 5.
         */
        public Builder put(AttributeType attributeType, CombatSourceType sourceType, double value) {
            Objects.requireNonNull(attributeType, "attributeType");
            Objects.requireNonNull(sourceType, "sourceType");
            // NaN or infinite values are silently dropped, so an earlier value for that source
            // stays as it was.
            if (!Double.isFinite(value)) {
                return this;
            }
            Map<CombatSourceType, Double> sourceValues =
                    values.computeIfAbsent(attributeType, key -> new EnumMap<>(CombatSourceType.class));
            sourceValues.put(sourceType, value);
            return this;
        }

        /**
         * Accumulates: add(HEALTH, GEAR, 20) followed by add(HEALTH, GEAR, 5) gives 25; the first
         * add creates the entry through merge.
         */
        public Builder add(AttributeType attributeType, CombatSourceType sourceType, double value) {
            Objects.requireNonNull(attributeType, "attributeType");
            Objects.requireNonNull(sourceType, "sourceType");
            if (!Double.isFinite(value)) {
                return this;
            }
            Map<CombatSourceType, Double> sourceValues =
                    values.computeIfAbsent(attributeType, key -> new EnumMap<>(CombatSourceType.class));
            sourceValues.merge(sourceType, value, Double::sum);
            return this;
        }

        /**
         * Can be called more than once; each result is an independent snapshot of the values at
         * that moment.
         */
        public CombatProfileSourceBreakdown build() {
            return new CombatProfileSourceBreakdown(values);
        }
    }
}

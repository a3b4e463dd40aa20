/*
 * Holds one entity's resolved combat stats, their per-source breakdown, typed resistances and
 * string metadata, plus a cache version and build time. It never changes after construction. The
 * constructor copies and cleans its inputs: null stat keys and null metadata keys or values are
 * dropped, null or non-finite stat values fall back to the attribute default, and every stored
 * stat is clamped. The getters hand out unmodifiable views of the private copies.
 */
package com.cyvivik.combat.profile;

import com.cyvivik.combat.damage.DamageResistanceSet;
import com.cyvivik.combat.damage.DamageType;
import com.cyvivik.core.attributes.AttributeType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class CombatProfile {
    private final UUID ownerUuid;
    private final CombatEntityKind entityKind;
    private final Map<AttributeType, Double> resolvedStats;
    private final CombatProfileSourceBreakdown sourceBreakdown;
    private final long cacheVersion;
    private final long builtAtEpochMillis;
    private final Map<String, String> metadata;
    private final DamageResistanceSet typedResistances;

    /**
     * Delegates with an empty resistance set for callers that have no typed resistances.
     */
    public CombatProfile(
            UUID ownerUuid,
            CombatEntityKind entityKind,
            Map<AttributeType, Double> resolvedStats,
            CombatProfileSourceBreakdown sourceBreakdown,
            long cacheVersion,
            long builtAtEpochMillis,
            Map<String, String> metadata) {
        this(ownerUuid, entityKind, resolvedStats, sourceBreakdown, cacheVersion, builtAtEpochMillis, metadata,
                DamageResistanceSet.empty());
    }

    /**
     * A null UUID, kind or breakdown throws NullPointerException naming the field; a null
     * resistance set becomes the empty set instead.
     */
    public CombatProfile(
            UUID ownerUuid,
            CombatEntityKind entityKind,
            Map<AttributeType, Double> resolvedStats,
            CombatProfileSourceBreakdown sourceBreakdown,
            long cacheVersion,
            long builtAtEpochMillis,
            Map<String, String> metadata,
            DamageResistanceSet typedResistances) {
        this.ownerUuid = Objects.requireNonNull(ownerUuid, "ownerUuid");
        this.entityKind = Objects.requireNonNull(entityKind, "entityKind");
        this.sourceBreakdown = Objects.requireNonNull(sourceBreakdown, "sourceBreakdown");
        this.cacheVersion = cacheVersion;
        this.builtAtEpochMillis = builtAtEpochMillis;
        this.typedResistances = typedResistances == null ? DamageResistanceSet.empty() : typedResistances;

        // For example, an entry mapping HEALTH to NaN is stored as HEALTH's default value, passed
        // through clampValue.
        EnumMap<AttributeType, Double> statCopy = new EnumMap<>(AttributeType.class);
        if (resolvedStats != null) {
            for (Map.Entry<AttributeType, Double> entry : resolvedStats.entrySet()) {
                AttributeType type = entry.getKey();
                if (type == null) {
                    continue;
                }
                // A null boxed value would fail when unboxed, so it is replaced by the default
                // first.
                double value = entry.getValue() == null ? type.getDefaultValue() : entry.getValue();
                if (!Double.isFinite(value)) {
                    value = type.getDefaultValue();
                }
                statCopy.put(type, type.clampValue(value));
            }
        }
        // The map is built from a private copy, so later changes to the caller's map do not reach
        // the profile.
        this.resolvedStats = Collections.unmodifiableMap(statCopy);

        // LinkedHashMap keeps the caller's iteration order for the metadata entries.
        Map<String, String> metadataCopy = new LinkedHashMap<>();
        if (metadata != null) {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                metadataCopy.put(entry.getKey(), entry.getValue());
            }
        }
        this.metadata = Collections.unmodifiableMap(metadataCopy);
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public CombatEntityKind getEntityKind() {
        return entityKind;
    }

    public Map<AttributeType, Double> getResolvedStats() {
        return resolvedStats;
    }

    /**
     * A null type gives 0.0; a type absent from the map gives its default value, which is not
     * clamped here.
     */
    public double getResolvedStat(AttributeType attributeType) {
        if (attributeType == null) {
            return 0.0D;
        }
        return resolvedStats.getOrDefault(attributeType, attributeType.getDefaultValue());
    }

    public CombatProfileSourceBreakdown getSourceBreakdown() {
        return sourceBreakdown;
    }

    public long getCacheVersion() {
        return cacheVersion;
    }

    public long getBuiltAtEpochMillis() {
        return builtAtEpochMillis;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public DamageResistanceSet getTypedResistances() {
        return typedResistances;
    }

    public double getResolvedResistance(DamageType damageType) {
        return typedResistances.get(damageType);
    }
}

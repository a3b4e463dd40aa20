/*
 * Answers core stat queries from combat profiles. A single-stat read uses the service's profile
 * lookup and falls back to the attribute's default. A full read rebuilds the player's profile on
 * every call and fills in every AttributeType. The scaled attributes are those CombatScalingConfig
 * reports as having scaling.
 */
package com.cyvivik.combat.profile;

import com.cyvivik.combat.config.CombatScalingConfig;
import com.cyvivik.core.api.combat.CombatStatsProvider;
import com.cyvivik.core.attributes.AttributeType;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

/**
 * Implementation of {@link CombatStatsProvider} backed by the combat profile system.
 */
public final class CombatStatsProviderImpl implements CombatStatsProvider {

    private final CombatProfileService profileService;

    public CombatStatsProviderImpl(CombatProfileService profileService) {
        this.profileService = Objects.requireNonNull(profileService, "profileService");
    }

    @Override
    public double getResolvedStat(Player player, AttributeType type) {
        // A null player gives the type's default, while a null type gives 0.0.
        if (player == null || type == null) {
            return type != null ? type.getDefaultValue() : 0.0D;
        }
        return profileService.getProfile(player)
                .map(profile -> profile.getResolvedStat(type))
                .orElse(type.getDefaultValue());
    }

    @Override
    public Map<AttributeType, Double> getResolvedStats(Player player) {
        if (player == null) {
            return Collections.emptyMap();
        }
        // Calls rebuildPlayerProfile rather than getProfile, so each call builds a new profile
        // instead of reading a cached one.
        CombatProfile profile = profileService.rebuildPlayerProfile(player);
        Map<AttributeType, Double> resolved = new EnumMap<>(AttributeType.class);
        // Every AttributeType gets an entry, and types the profile lacks get their default; the
        // caller receives a new, mutable EnumMap.
        for (AttributeType type : AttributeType.values()) {
            resolved.put(type, profile.getResolvedStat(type));
        }
        return resolved;
    }

    @Override
    public boolean hasScalingRules() {
        // Returns true whatever the scaling config holds.
        return true;
    }

    @Override
    public Set<AttributeType> getScaledAttributes() {
        // Recomputed on each call, so it follows the scaling config as it is at the time of the
        // call.
        return Arrays.stream(AttributeType.values())
                .filter(CombatScalingConfig::hasScaling)
                .collect(Collectors.toUnmodifiableSet());
    }
}

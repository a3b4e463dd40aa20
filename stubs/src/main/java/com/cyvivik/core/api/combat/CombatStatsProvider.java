// Replaces the core plug-in's API (com.cyvivik.core): what a combat plug-in tells the core
// about a player's stats.
package com.cyvivik.core.api.combat;

import com.cyvivik.core.attributes.AttributeType;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;

public interface CombatStatsProvider {
    double getResolvedStat(Player player, AttributeType type);

    Map<AttributeType, Double> getResolvedStats(Player player);

    boolean hasScalingRules();

    Set<AttributeType> getScaledAttributes();
}

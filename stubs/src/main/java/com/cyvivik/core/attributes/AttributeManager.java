// Replaces the core plug-in's API (com.cyvivik.core): the attribute values the core keeps for
// each entity.
package com.cyvivik.core.attributes;

import com.cyvivik.core.api.combat.CombatStatsProvider;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class AttributeManager {
    private static final String SYSTEM_SOURCE = "system";
    private static final Map<UUID, Map<AttributeType, Attribute>> ATTRIBUTES = new ConcurrentHashMap<>();

    private AttributeManager() {
    }

    /** The stored attribute, or null when none is stored. */
    public static Attribute getAttributeInstance(UUID entityId, AttributeType type) {
        Map<AttributeType, Attribute> attributes = ATTRIBUTES.get(entityId);
        return attributes == null ? null : attributes.get(type);
    }

    /** The stored value, else the type's default. */
    public static double getAttribute(UUID entityId, AttributeType type) {
        Attribute attribute = getAttributeInstance(entityId, type);
        return attribute != null ? attribute.getValue() : type.getDefaultValue();
    }

    public static double getAttribute(LivingEntity entity, AttributeType type) {
        return getAttribute(entity.getUniqueId(), type);
    }

    public static void setAttribute(UUID entityId, AttributeType type, double value) {
        ATTRIBUTES.computeIfAbsent(entityId, id -> new ConcurrentHashMap<>())
                .put(type, new Attribute(value, SYSTEM_SOURCE, false, false, false));
    }

    /** Stores the player's scaled attributes as the registered CombatStatsProvider resolves them. */
    public static void applyScaledPlayerAttributes(Player player) {
        CombatStatsProvider provider = Bukkit.getServer().getServicesManager().load(CombatStatsProvider.class);
        if (provider == null || player == null) {
            return;
        }
        Map<AttributeType, Double> resolved = provider.getResolvedStats(player);
        for (AttributeType type : provider.getScaledAttributes()) {
            setAttribute(player.getUniqueId(), type, resolved.get(type));
        }
    }

    public static void resyncOnlinePlayersFull() {
        Bukkit.getServer().getOnlinePlayers().forEach(AttributeManager::applyScaledPlayerAttributes);
    }
}

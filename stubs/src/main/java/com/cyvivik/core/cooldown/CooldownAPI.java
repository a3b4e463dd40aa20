// Replaces the core plug-in's API (com.cyvivik.core): per-player cooldowns, kept as expiry
// times in wall-clock millis while the core is enabled.
package com.cyvivik.core.cooldown;

import com.cyvivik.core.api.RunestoneCoreAPI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CooldownAPI {
    private static final Map<UUID, Map<String, Long>> EXPIRIES = new ConcurrentHashMap<>();

    private CooldownAPI() {
    }

    public static boolean isAvailable() {
        return RunestoneCoreAPI.isAvailable();
    }

    public static long getRemaining(UUID playerId, String fullKey) {
        Long expiresAt = EXPIRIES.getOrDefault(playerId, Map.of()).get(fullKey);
        return expiresAt == null ? 0L : Math.max(0L, expiresAt - System.currentTimeMillis());
    }

    public static void setCooldown(UUID playerId, String fullKey, long durationMillis) {
        EXPIRIES.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>())
                .put(fullKey, System.currentTimeMillis() + durationMillis);
    }

    public static void clearNamespace(UUID playerId, String namespace) {
        Map<String, Long> cooldowns = EXPIRIES.get(playerId);
        if (cooldowns != null) {
            cooldowns.keySet().removeIf(key -> key.startsWith(namespace + ":"));
        }
    }
}

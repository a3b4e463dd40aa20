// Replaces the core plug-in's API (com.cyvivik.core): each player's combat state for the
// scoreboard.
package com.cyvivik.core.api.scoreboard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class ScoreboardService {

    public static final class CombatState {
        public boolean inCombat;
        public long timeoutMillis;
        public String target;
        public double targetHealth;
        public double targetMaxHealth;
    }

    private final Map<UUID, CombatState> states = new ConcurrentHashMap<>();

    public void setInCombat(Player player, boolean inCombat) {
        state(player).inCombat = inCombat;
    }

    public void setCombatTimeout(Player player, long timeoutMillis) {
        state(player).timeoutMillis = timeoutMillis;
    }

    public void setCombatTarget(Player player, String target) {
        state(player).target = target;
    }

    public void setCombatTargetHealth(Player player, double health, double maxHealth) {
        CombatState state = state(player);
        state.targetHealth = health;
        state.targetMaxHealth = maxHealth;
    }

    /** The player's state, or null before the player's first fight. */
    public CombatState getState(Player player) {
        return states.get(player.getUniqueId());
    }

    private CombatState state(Player player) {
        return states.computeIfAbsent(player.getUniqueId(), id -> new CombatState());
    }
}

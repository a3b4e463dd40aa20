// Replaces the core plug-in's API (com.cyvivik.core): a player's skill level rose.
package com.cyvivik.core.api.events;

import java.util.UUID;

public record RunestonePlayerLevelUpEvent(UUID playerId, String skill, int oldLevel, int newLevel, long totalXp) {
}

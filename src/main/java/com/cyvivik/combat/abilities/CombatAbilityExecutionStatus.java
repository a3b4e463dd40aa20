/*
 * Outcomes the manager reports; READY comes only from usability checks, never from execution.
 */
package com.cyvivik.combat.abilities;

public enum CombatAbilityExecutionStatus {
    READY,
    EXECUTED,
    SYSTEM_DISABLED,
    PLAYER_INELIGIBLE,
    UNKNOWN_ABILITY,
    ABILITY_DISABLED,
    COOLDOWN_ACTIVE
}

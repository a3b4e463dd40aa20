/*
 * Immutable outcome of a usability check or an execution attempt. It pairs a status with the
 * ability id and, only for cooldown results, the ticks left. Instances come from the two factories
 * because the constructor is private.
 */
package com.cyvivik.combat.abilities;

public final class CombatAbilityExecutionResult {
    private final CombatAbilityExecutionStatus status;
    private final CombatAbilityId abilityId;
    private final long remainingCooldownTicks;

    private CombatAbilityExecutionResult(CombatAbilityExecutionStatus status, CombatAbilityId abilityId, long remainingCooldownTicks) {
        this.status = status;
        this.abilityId = abilityId;
        // Negative remaining values are clamped to zero.
        this.remainingCooldownTicks = Math.max(0L, remainingCooldownTicks);
    }

    public static CombatAbilityExecutionResult of(CombatAbilityExecutionStatus status, CombatAbilityId abilityId) {
        // Every result that is not a cooldown reports zero remaining ticks.
        return new CombatAbilityExecutionResult(status, abilityId, 0L);
    }

    public static CombatAbilityExecutionResult cooldown(CombatAbilityId abilityId, long remainingCooldownTicks) {
        return new CombatAbilityExecutionResult(CombatAbilityExecutionStatus.COOLDOWN_ACTIVE, abilityId, remainingCooldownTicks);
    }

    public CombatAbilityExecutionStatus getStatus() {
        return status;
    }

    public CombatAbilityId getAbilityId() {
        return abilityId;
    }

    public long getRemainingCooldownTicks() {
        return remainingCooldownTicks;
    }

    /**
     * Only EXECUTED counts as success, so a READY result from a usability check returns false
     * here.
     */
    public boolean isSuccessful() {
        return status == CombatAbilityExecutionStatus.EXECUTED;
    }
}

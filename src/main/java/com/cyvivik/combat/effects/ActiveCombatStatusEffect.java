/*
 * Tracks one status effect on one entity: its remaining ticks, stack count and magnitude, plus a
 * bleed counter that turns elapsed ticks into damage pulses. CombatStatusEffectManager creates it
 * with create, merges repeat applications with reapply, calls tickAndCountBleedPulses once per
 * tick and drops it once isExpired is true. Bleed deals magnitude times stacks per pulse. Weaken
 * scales outgoing damage by magnitude raised to the number of stacks.
 */
package com.cyvivik.combat.effects;

final class ActiveCombatStatusEffect {

    private final CombatStatusEffectType type;
    private int remainingTicks;
    private double magnitude;
    private int maxStacks;
    private int stacks;
    private int bleedTickAccumulator;

    private ActiveCombatStatusEffect(CombatStatusEffectType type, int durationTicks, double magnitude, int maxStacks) {
        // A null type falls back to BLEED, and every new effect starts at one stack with at least
        // one tick remaining.
        this.type = type == null ? CombatStatusEffectType.BLEED : type;
        this.remainingTicks = sanitizeDuration(durationTicks);
        this.magnitude = sanitizeNonNegative(magnitude);
        this.maxStacks = sanitizeMaxStacks(maxStacks);
        this.stacks = 1;
        this.bleedTickAccumulator = 0;
    }

    static ActiveCombatStatusEffect create(CombatStatusEffectType type, int durationTicks, double magnitude, int maxStacks) {
        return new ActiveCombatStatusEffect(type, durationTicks, magnitude, maxStacks);
    }

    void reapply(int durationTicks, double magnitude, int maxStacks, boolean refreshDuration) {
        this.maxStacks = sanitizeMaxStacks(maxStacks);
        // maxStacks is replaced before the increment, so lowering it trims stacks: 3 stacks with a
        // new cap of 2 becomes min(2, 4) = 2. Magnitude keeps the stronger value, and the duration
        // can only grow.
        this.stacks = Math.min(this.maxStacks, this.stacks + 1);
        this.magnitude = Math.max(this.magnitude, sanitizeNonNegative(magnitude));
        if (refreshDuration) {
            this.remainingTicks = Math.max(this.remainingTicks, sanitizeDuration(durationTicks));
        }
    }

    int tickAndCountBleedPulses(int bleedIntervalTicks) {
        if (remainingTicks <= 0) {
            return 0;
        }

        remainingTicks--;
        if (type != CombatStatusEffectType.BLEED) {
            return 0;
        }

        int safeInterval = sanitizeDuration(bleedIntervalTicks);
        if (safeInterval <= 0) {
            return 0;
        }

        bleedTickAccumulator++;
        // With an interval of 20, the 20th counted tick gives 20 / 20 = 1 pulse and resets the
        // counter to 0, and leftover ticks carry over toward the next pulse.
        int pulses = bleedTickAccumulator / safeInterval;
        if (pulses > 0) {
            bleedTickAccumulator -= pulses * safeInterval;
        }
        return Math.max(0, pulses);
    }

    boolean isExpired() {
        return remainingTicks <= 0;
    }

    CombatStatusEffectType getType() {
        return type;
    }

    int getRemainingTicks() {
        return remainingTicks;
    }

    int getStacks() {
        return stacks;
    }

    double resolveBleedDamagePerPulse() {
        if (type != CombatStatusEffectType.BLEED) {
            return 0.0;
        }
        return sanitizeNonNegative(magnitude) * Math.max(1, stacks);
    }

    double resolveWeakenMultiplier() {
        if (type != CombatStatusEffectType.WEAKEN) {
            return 1.0;
        }
        double perStack = clamp01(magnitude);
        int safeStacks = Math.max(1, stacks);
        // For example, magnitude 0.8 with 2 stacks gives 0.8 squared = 0.64, so each added stack
        // multiplies outgoing damage again.
        return clamp01(Math.pow(perStack, safeStacks));
    }

    private static int sanitizeDuration(int durationTicks) {
        return Math.max(1, durationTicks);
    }

    private static int sanitizeMaxStacks(int maxStacks) {
        return Math.max(1, maxStacks);
    }

    private static double sanitizeNonNegative(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, value);
    }

    private static double clamp01(double value) {
        if (!Double.isFinite(value)) {
            return value > 0.0 ? 1.0 : 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }
}

/*
 * Keeps the active status effects of every entity in one static map keyed by entity UUID, with at
 * most one ActiveCombatStatusEffect per type per entity. Combat code calls applyEffect to add or
 * stack an effect, and resolveOutgoingDamageMultiplier to scale an attacker's damage by its weaken
 * effect. tickAll advances all effects, deals bleed damage and prunes finished entries.
 * CombatConfig flags are read on every call, so turning status effects off makes applyEffect
 * refuse, makes the multiplier return 1.0 and makes the next tick clear the map.
 */
package com.cyvivik.combat.effects;

import com.cyvivik.combat.config.CombatConfig;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public final class CombatStatusEffectManager {

    /**
     * An entity's inner map is created on its first application and removed by tickAll once it is
     * empty or the entity is gone.
     */
    private static final Map<UUID, EnumMap<CombatStatusEffectType, ActiveCombatStatusEffect>> ACTIVE_EFFECTS =
            new ConcurrentHashMap<>();

    private CombatStatusEffectManager() {
    }

    public static boolean applyEffect(LivingEntity target, CombatStatusEffectType type, int durationTicks,
                                      double magnitude, int maxStacks, boolean refreshDuration) {
        if (!CombatConfig.isStatusEffectsEnabled()) {
            return false;
        }
        if (!isEffectTypeEnabled(type)) {
            return false;
        }
        // Null targets and armor stands are refused before any map entry is created, so they never
        // reach tickAll.
        if (target == null || !isEligibleEntityType(target.getType())) {
            return false;
        }

        UUID entityId = target.getUniqueId();
        EnumMap<CombatStatusEffectType, ActiveCombatStatusEffect> effectMap = ACTIVE_EFFECTS
                .computeIfAbsent(entityId, ignored -> new EnumMap<>(CombatStatusEffectType.class));

        // Applying the same type again stacks onto the existing effect instead of replacing it,
        // and true is returned in both cases.
        ActiveCombatStatusEffect existing = effectMap.get(type);
        if (existing == null) {
            effectMap.put(type, ActiveCombatStatusEffect.create(type, durationTicks, magnitude, maxStacks));
        } else {
            existing.reapply(durationTicks, magnitude, maxStacks, refreshDuration);
        }
        return true;
    }

    public static double resolveOutgoingDamageMultiplier(LivingEntity attacker) {
        if (!CombatConfig.isStatusEffectsEnabled() || !CombatConfig.isStatusWeakenEnabled()) {
            return 1.0;
        }
        if (attacker == null || !isEligibleEntityType(attacker.getType())) {
            return 1.0;
        }

        EnumMap<CombatStatusEffectType, ActiveCombatStatusEffect> effectMap = ACTIVE_EFFECTS.get(attacker.getUniqueId());
        if (effectMap == null) {
            return 1.0;
        }

        ActiveCombatStatusEffect weaken = effectMap.get(CombatStatusEffectType.WEAKEN);
        // An effect that has run out but has not yet been pruned by tickAll no longer weakens.
        if (weaken == null || weaken.isExpired()) {
            return 1.0;
        }

        return sanitizeOutgoingMultiplier(weaken.resolveWeakenMultiplier());
    }

    public static boolean isEligibleEntityType(EntityType entityType) {
        return entityType != null && entityType != EntityType.ARMOR_STAND;
    }

    /**
     * One countdown step for every tracked effect; expired effects and entities that are gone,
     * dead or ineligible are removed. The plugin runs it every server tick.
     */
    public static void tickAll() {
        if (ACTIVE_EFFECTS.isEmpty()) {
            return;
        }

        if (!CombatConfig.isStatusEffectsEnabled()) {
            ACTIVE_EFFECTS.clear();
            return;
        }

        // The interval is read once per pass, so every effect in this tick uses the same value.
        int bleedTickInterval = CombatConfig.getStatusBleedTickIntervalTicks();
        Iterator<Map.Entry<UUID, EnumMap<CombatStatusEffectType, ActiveCombatStatusEffect>>> entityIterator =
                ACTIVE_EFFECTS.entrySet().iterator();

        while (entityIterator.hasNext()) {
            Map.Entry<UUID, EnumMap<CombatStatusEffectType, ActiveCombatStatusEffect>> entityEntry = entityIterator.next();
            UUID entityId = entityEntry.getKey();
            LivingEntity entity = resolveLivingEntity(entityId);
            // An entity that Bukkit cannot find, is dead or is an armor stand loses all its
            // effects at once.
            if (entity == null || !isEligibleEntityType(entity.getType()) || entity.isDead()) {
                entityIterator.remove();
                continue;
            }

            EnumMap<CombatStatusEffectType, ActiveCombatStatusEffect> effectMap = entityEntry.getValue();
            Iterator<Map.Entry<CombatStatusEffectType, ActiveCombatStatusEffect>> effectIterator = effectMap.entrySet().iterator();
            while (effectIterator.hasNext()) {
                Map.Entry<CombatStatusEffectType, ActiveCombatStatusEffect> effectEntry = effectIterator.next();
                ActiveCombatStatusEffect effect = effectEntry.getValue();

                // The countdown always runs, even with bleed turned off; only the damage below
                // depends on the bleed flag, so a disabled bleed still expires on schedule.
                int bleedPulses = effect.tickAndCountBleedPulses(bleedTickInterval);
                if (bleedPulses > 0 && effect.getType() == CombatStatusEffectType.BLEED && CombatConfig.isStatusBleedEnabled()) {
                    // For example, magnitude 0.5 with 3 stacks gives 1.5 per pulse, so two pulses
                    // in one tick would deal 3.0.
                    double bleedDamage = effect.resolveBleedDamagePerPulse() * bleedPulses;
                    applyBleedDamage(entity, bleedDamage);
                }

                // This check runs after the tick, so an effect deals its final pulse on the tick
                // it runs out and is then removed.
                if (effect.isExpired()) {
                    effectIterator.remove();
                }
            }

            if (effectMap.isEmpty()) {
                entityIterator.remove();
            }
        }
    }

    static int getActiveEffectCountForEntity(UUID entityId) {
        if (entityId == null) {
            return 0;
        }
        EnumMap<CombatStatusEffectType, ActiveCombatStatusEffect> effectMap = ACTIVE_EFFECTS.get(entityId);
        return effectMap == null ? 0 : effectMap.size();
    }

    static void clearAllForTest() {
        ACTIVE_EFFECTS.clear();
    }

    static double sanitizeOutgoingMultiplier(double multiplier) {
        if (!Double.isFinite(multiplier)) {
            return 1.0;
        }
        return Math.max(0.0, Math.min(1.0, multiplier));
    }

    private static boolean isEffectTypeEnabled(CombatStatusEffectType type) {
        if (type == null) {
            return false;
        }
        // SLOW is never enabled here, so applyEffect never stores it.
        return switch (type) {
            case BLEED -> CombatConfig.isStatusBleedEnabled();
            case WEAKEN -> CombatConfig.isStatusWeakenEnabled();
            case SLOW -> false;
        };
    }

    private static LivingEntity resolveLivingEntity(UUID entityId) {
        if (entityId == null) {
            return null;
        }
        Entity entity = Bukkit.getEntity(entityId);
        if (entity instanceof LivingEntity livingEntity) {
            return livingEntity;
        }
        return null;
    }

    private static void applyBleedDamage(LivingEntity target, double damage) {
        if (target == null || target.isDead() || !isEligibleEntityType(target.getType())) {
            return;
        }
        double safeDamage = Math.max(0.0, damage);
        if (safeDamage <= 0.0) {
            return;
        }
        // Damage is dealt with no source entity, and totals of zero or less are skipped above.
        target.damage(safeDamage);
    }
}

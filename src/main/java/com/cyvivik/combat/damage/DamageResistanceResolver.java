/*
 * Turns a defender's combat profile into the fraction of typed damage it resists, from 0 to 1. The
 * result is 0 for armor stands, when resistance is disabled, and for null or PHYSICAL damage.
 * Otherwise it is the profile value clamped to 0..1 and then capped.
 */
package com.cyvivik.combat.damage;

import com.cyvivik.combat.profile.CombatProfile;

import org.bukkit.entity.EntityType;

public final class DamageResistanceResolver {

    private DamageResistanceResolver() {
    }

    /**
     * Returns the raw profile value with no clamping and none of the entity or PHYSICAL rules; it
     * is 0 when either argument is null.
     */
    public static double peekProfileResistance(DamageType damageType, CombatProfile defenderProfile) {
        if (defenderProfile == null || damageType == null) {
            return 0.0;
        }
        return defenderProfile.getResolvedResistance(damageType);
    }

    public static double resolveResistance(DamageType damageType, CombatProfile defenderProfile, EntityType defenderType) {
        return resolveResistance(damageType, defenderProfile, defenderType, true, 1.0);
    }

    public static double resolveResistance(DamageType damageType, CombatProfile defenderProfile, EntityType defenderType,
                                           boolean enabled, double maxEffectiveResistance) {
        if (isExcludedEntityType(defenderType)) {
            return 0.0;
        }
        if (!enabled) {
            return 0.0;
        }
        if (damageType == null || damageType == DamageType.PHYSICAL) {
            return 0.0;
        }
        // A NaN or infinite cap becomes 0, which makes the result 0. For example, a profile value
        // of 0.9 with a cap of 0.75 gives 0.75.
        double cappedMax = sanitize(maxEffectiveResistance);
        return Math.min(sanitize(peekProfileResistance(damageType, defenderProfile)), cappedMax);
    }

    public static boolean isExcludedEntityType(EntityType entityType) {
        return entityType == EntityType.ARMOR_STAND;
    }

    private static double sanitize(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }
}

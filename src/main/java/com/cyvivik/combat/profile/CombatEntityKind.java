/*
 * Sorts combat entities into two kinds, where every living entity that is not a Player counts as a
 * mob.
 */
package com.cyvivik.combat.profile;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public enum CombatEntityKind {
    PLAYER,
    MOB;

    public static CombatEntityKind fromEntity(LivingEntity entity) {
        return entity instanceof Player ? PLAYER : MOB;
    }
}

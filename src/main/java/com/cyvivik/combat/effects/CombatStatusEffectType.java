/*
 * Status effect kinds; the manager never enables SLOW, so it is never applied.
 */
package com.cyvivik.combat.effects;

public enum CombatStatusEffectType {
    BLEED,
    WEAKEN,
    SLOW
}

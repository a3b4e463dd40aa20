/*
 * Damage categories; resistance lookups never resist PHYSICAL damage.
 */
package com.cyvivik.combat.damage;

public enum DamageType {
    PHYSICAL,
    SHARP,
    BLUNT,
    PIERCE,
    ARCANE
}

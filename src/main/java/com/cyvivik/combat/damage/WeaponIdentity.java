package com.cyvivik.combat.damage;

/**
 * Weapon identity of an attack.
 */
public enum WeaponIdentity {
    /**
     * Fallback when no known weapon applies.
     */
    NEUTRAL,
    SWORD,
    AXE,
    MACE,
    TRIDENT
}

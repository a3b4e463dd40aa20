/*
 * Labels for where a stat contribution came from, used as the inner keys of a source breakdown.
 */
package com.cyvivik.combat.profile;

public enum CombatSourceType {
    BASE,
    LEVEL,
    GEAR,
    BUFF,
    PERK,
    TEMPORARY,
    MOB_TEMPLATE,
    BIOME,
    VARIANT
}

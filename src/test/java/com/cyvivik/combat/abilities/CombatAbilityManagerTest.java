/*
 * Checks CombatAbilityManager's static cooldown helpers against fixed inputs and the exact ticker
 * line they format.
 */
package com.cyvivik.combat.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CombatAbilityManagerTest {

    @Test
    void cooldownsRoundToSecondsAndScaleByTheGlobalMultiplier() {
        assertEquals(0L, CombatAbilityManager.resolveCooldownSeconds(0));
        assertEquals(1L, CombatAbilityManager.resolveCooldownSeconds(5));
        assertEquals(2L, CombatAbilityManager.resolveCooldownSeconds(30));
        // A base of 40 gives 2000 ms at a multiplier of 1, so 1.5 gives 3000. The -1 case expects
        // 2000 too, so a negative multiplier acts as 1.
        assertEquals(3_000L, CombatAbilityManager.resolveCooldownMillis(40, 1.5));
        assertEquals(2_000L, CombatAbilityManager.resolveCooldownMillis(40, -1));

        // Guard is inserted first, yet the expected line lists Heavy Strike first, with 20 as 1s
        // and 100 as 5s. So the line does not follow the map's insertion order.
        Map<CombatAbilityId, Long> running = new LinkedHashMap<>();
        running.put(CombatAbilityManager.GUARD_ABILITY_ID, 100L);
        running.put(CombatAbilityManager.HEAVY_STRIKE_ABILITY_ID, 20L);
        assertEquals("<gray>Cooldowns:</gray> <red>Heavy Strike</red><gray> 1s</gray> <dark_gray>|</dark_gray> "
                + "<gold>Guard</gold><gray> 5s</gray>", CombatAbilityManager.formatBuiltInCooldownTickerLine(running));
    }
}

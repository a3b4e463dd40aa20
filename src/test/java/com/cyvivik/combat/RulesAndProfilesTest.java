/*
 * Checks that a world rule switching off custom combat leaves vanilla behaviour. It also checks
 * that out-of-range settings are clamped when read, and that combat profiles record which source
 * produced each part of a stat. The profile test builds DefaultCombatProfileService directly and
 * reads resolved stats, the per-source breakdown and the metadata.
 */
package com.cyvivik.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.combat.config.CombatConfig;
import com.cyvivik.combat.profile.CombatProfile;
import com.cyvivik.combat.profile.CombatSourceType;
import com.cyvivik.combat.profile.DefaultCombatProfileService;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.attributes.AttributeType;
import com.cyvivik.core.worldrules.WorldRuleManager;
import com.cyvivik.core.worldrules.WorldRuleType;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesAndProfilesTest {
    @TempDir
    Path folder;
    TestServer t;

    @AfterEach
    void stop() {
        t.close();
    }

    @Test
    void disabledCustomCombatKeepsVanillaBehaviour() throws Exception {
        t = TestServer.start(folder);
        // The rule is set before anything spawns or attacks in the world, so every later step sees
        // custom combat switched off.
        WorldRuleManager.getInstance().setRule(t.world, WorldRuleType.DISABLE_CUSTOM_COMBAT, true);
        Player steve = t.player(Material.IRON_SWORD);
        LivingEntity zombie = t.zombie();
        // With custom combat off, spawns keep vanilla health instead of the template's 24.
        assertEquals(20.0, zombie.getHealth(), "no template on spawn");

        t.call(new PlayerInteractEntityEvent(steve, zombie, EquipmentSlot.HAND));
        assertEquals(1.0, TestServer.hit(steve, zombie), 1e-9, "vanilla attack damage");
        TestServer.kill(steve, zombie);

        // The right-click, the hit and the kill produce no ability messages, no XP notice and no
        // XP.
        assertTrue(steve.getOutput().isEmpty(), steve.getOutput()::toString);
        assertEquals(0L, RunestoneCoreAPI.get().getCombatXp(steve.getUniqueId()));
    }

    @Test
    void settingsOutOfRangeAreHeldToTheirBounds() throws Exception {
        t = TestServer.start(folder,
                "combat.abilities.heavy_strike.damage_multiplier", 5.0,
                "combat.abilities.heavy_strike.max_damage_multiplier", 2.5,
                "combat.abilities.heavy_strike.range", 20.0,
                "combat.abilities.guard.damage_reduction", 1.5,
                "combat.abilities.dash.cooldown_ticks", 2,
                "combat.abilities.dash.horizontal_strength", -1.0,
                "combat.typed_damage.sharp.low_armor_max_bonus", 1.5,
                "combat.typed_damage.sharp.low_armor_reference", 0.0,
                "combat.status_effects.weaken.damage_multiplier", 1.2,
                "combat.weapon_identity.mace.guard_bonus", -0.3);
        // The 5.0 multiplier is capped by the configured maximum of 2.5.
        assertEquals(2.5, CombatConfig.getHeavyStrikeDamageMultiplier());
        // A range of 20 blocks is held to 6.
        assertEquals(6.0, CombatConfig.getHeavyStrikeRangeBlocks());
        assertEquals(0.9, CombatConfig.getGuardDamageReduction());
        // A 2-tick dash cooldown is raised to the 5-tick minimum.
        assertEquals(5, CombatConfig.getDashCooldownTicks());
        assertEquals(0.0, CombatConfig.getDashHorizontalStrength());
        assertEquals(1.0, CombatConfig.getTypedSharpLowArmorMaxBonus());
        // A reference of 0 is replaced by 50.
        assertEquals(50.0, CombatConfig.getTypedSharpLowArmorReference());
        assertEquals(1.0, CombatConfig.getStatusWeakenDamageMultiplier());
        // The negative mace guard bonus reads back as 0.10.
        assertEquals(0.10, CombatConfig.getWeaponIdentityMaceGuardBonus());
    }

    @Test
    void profilesRecordTheirSources() throws Exception {
        t = TestServer.start(folder, "combat.xp.variants.baby.stats-multiplier", 0.5);
        Mob zombie = (Mob) t.zombie();
        zombie.setBaby();
        Player steve = t.player(Material.IRON_SWORD);
        CombatXpManager.setCombatXp(steve, 200);
        DefaultCombatProfileService profiles = new DefaultCombatProfileService();

        CombatProfile mob = profiles.rebuildMobSpawnProfile(zombie);
        // The baby stats multiplier of 0.5 halves the template health of 24 to 12. The missing 12
        // is booked under the VARIANT source.
        assertEquals(12.0, mob.getResolvedStat(AttributeType.HEALTH), 1e-9);
        assertEquals(-12.0, mob.getSourceBreakdown().getValue(AttributeType.HEALTH, CombatSourceType.VARIANT), 1e-9);
        assertEquals("baby", mob.getMetadata().get("variantTag"));

        CombatProfile player = profiles.rebuildPlayerProfile(steve);
        // At 200 XP, level 3 is stored as the text "3". The LEVEL source adds 1 health, giving 21.
        assertEquals("3", player.getMetadata().get("combatLevel"));
        assertEquals(1.0, player.getSourceBreakdown().getValue(AttributeType.HEALTH, CombatSourceType.LEVEL), 1e-9);
        assertEquals(21.0, player.getResolvedStat(AttributeType.HEALTH), 1e-9);
    }
}

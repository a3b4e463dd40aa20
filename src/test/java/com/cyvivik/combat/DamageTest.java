/*
 * Checks the melee, projectile and typed-damage formulas against a bundled zombie by comparing
 * hits with closed-form expectations. The damage is the attack times a weapon-type factor, times
 * 100 / (100 + armor load), then scaled by biome and floored by minimum-damage settings. Some
 * tests rewrite the config in the middle and call reloadCombatConfig, because a written setting
 * takes effect only after that reload.
 */
package com.cyvivik.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.scoreboard.ScoreboardService.CombatState;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Players hit zombies; the bundled player has attack 4 and the bundled zombie defense 4. */
class DamageTest {
    /** The bundled zombie's defense of 4 at the default defense scaling of 0.5. */
    private static final double ZOMBIE_ARMOR = 2.0;

    @TempDir
    Path folder;
    TestServer t;

    @AfterEach
    void stop() {
        t.close();
    }

    /**
     * Expected damage from a sharp weapon. Its bonus grows as armor falls below 50: for attack 4
     * and armor 2 it is 4 × (1 + 0.03 × 0.96) × 100 / 102 ≈ 4.035.
     */
    private static double sharp(double attack, double armor) {
        return attack * (1 + 0.03 * (1 - armor / 50.0)) * 100 / (100 + armor);
    }

    @Test
    void meleeHitWeighsAttackAgainstDefenseAndToughness() throws Exception {
        t = TestServer.start(folder,
                "combat.attributes.player.attack_damage", 10.0,
                "combat.attributes.entities.zombie.health", 40.0,
                "combat.attributes.entities.zombie.defense", 20.0,
                "combat.attributes.entities.zombie.armor_toughness", 8.0);
        Player steve = t.player(Material.IRON_SWORD);
        LivingEntity zombie = t.zombie();

        steve.attack(zombie);

        // defense 20 x 0.5 plus toughness 8 x 0.25 is an armor load of 12
        assertEquals(40 - sharp(10, 12), zombie.getHealth(), 1e-9);
        // The hit also enters the attacker into combat on the core scoreboard, naming the target,
        // its 40 max health and a 10-second timeout.
        CombatState state = RunestoneCoreAPI.get().getScoreboardService().getState(steve);
        assertTrue(state.inCombat);
        assertEquals("ZOMBIE", state.target);
        assertEquals(40.0, state.targetMaxHealth);
        assertEquals(10_000L, state.timeoutMillis);
    }

    @Test
    void unarmedPlayerDealsFlatDamage() throws Exception {
        t = TestServer.start(folder, "combat.unarmed_flat_damage", 6.5);
        // A stick counts as unarmed, so the flat 6.5 replaces the formula and the zombie's armor
        // plays no part.
        assertEquals(6.5, TestServer.hit(t.player(Material.STICK), t.zombie()), 1e-9);
    }

    @Test
    void projectileHitsPierceForTheShooterAndThrownTridentsPierceMore() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.BOW);
        LivingEntity zombie = t.zombie();

        double before = zombie.getHealth();
        steve.launchProjectile(Projectile.class).hit(zombie);
        // An arrow pierces 3 percent of the armor load and gets no typed bonus: 2 × 0.97 = 1.94,
        // giving 4 × 100 / 101.94.
        assertEquals(4 * 100 / (100 + ZOMBIE_ARMOR * (1 - 0.03)), before - zombie.getHealth(), 1e-9);

        before = zombie.getHealth();
        steve.launchProjectile(Trident.class).hit(zombie);
        // A thrown trident pierces 4 percent, leaving an armor load of 1.92.
        assertEquals(4 * 100 / (100 + ZOMBIE_ARMOR * (1 - 0.04)), before - zombie.getHealth(), 1e-9);
    }

    @Test
    void damageTypeFollowsTheWeaponUnlessTypedDamageIsOff() throws Exception {
        t = TestServer.start(folder);
        LivingEntity zombie = t.zombie();
        // An axe is blunt, and its bonus grows with armor as 1 + 0.03 × armor / 100, a small
        // factor of 1.0006 at armor 2.
        assertEquals(4 * (1 + 0.03 * ZOMBIE_ARMOR / 100) * 100 / (100 + ZOMBIE_ARMOR),
                TestServer.hit(t.player(Material.IRON_AXE), zombie), 1e-9);
        assertEquals(sharp(4, ZOMBIE_ARMOR), TestServer.hit(t.player(Material.IRON_SWORD), zombie), 1e-9);

        // The write alone changes nothing. The reload that follows is what turns typed damage off,
        // leaving plain 4 × 100 / 102 ≈ 3.92.
        t.writeConfig("combat.typed_damage.enabled", false);
        RunestoneCombat.reloadCombatConfig();
        assertEquals(4 * 100 / (100 + ZOMBIE_ARMOR), TestServer.hit(t.player(Material.IRON_SWORD), zombie), 1e-9);
    }

    @Test
    void certainCritIsAnnouncedAndFloored() throws Exception {
        t = TestServer.start(folder,
                "combat.attributes.player.critical_chance", 1.0,
                "combat.critical.min-damage", 10.0);
        Player steve = t.player(Material.IRON_SWORD);
        // A critical chance of 1.0 makes every hit critical. The floor of 10 exceeds the critical
        // value of about 6.05, so exactly 10.0 lands and is announced.
        assertEquals(10.0, TestServer.hit(steve, t.zombie()), 1e-9);
        assertTrue(steve.getOutput().contains("chat: Critical hit! Dealt 10.0 damage."), steve.getOutput()::toString);
    }

    @Test
    void biomeScalingMultipliesAndMinimumDamageFloors() throws Exception {
        t = TestServer.start(folder, "combat.scaling.biome.forest.multiplier", 2.0);
        World forest = t.server.createWorld("forest", World.Environment.NORMAL, Biome.FOREST);
        Player steve = t.player(Material.IRON_SWORD);
        // The zombie stands in the forest world, so the 2.0 biome multiplier doubles the sharp
        // damage.
        LivingEntity zombie = forest.spawnEntity(new Location(forest, 0, 64, 2), EntityType.ZOMBIE);
        assertEquals(2 * sharp(4, ZOMBIE_ARMOR), TestServer.hit(steve, zombie), 1e-9);

        t.writeConfig("combat.min-damage", 5.0);
        RunestoneCombat.reloadCombatConfig();
        // The default-world hit of about 4.03 is raised to the 5.0 floor once the reload applies
        // it.
        assertEquals(5.0, TestServer.hit(steve, t.zombie()), 1e-9);
    }

    @Test
    void armorStandsAndOtherCausesKeepVanillaDamage() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.IRON_SWORD);
        LivingEntity stand = t.world.spawnEntity(new Location(t.world, 0, 64, 2), EntityType.ARMOR_STAND);
        // Armor stands bypass the custom formula and take the player's vanilla attack damage.
        assertEquals(1.0, TestServer.hit(steve, stand), 1e-9, "the player's vanilla attack damage");

        LivingEntity zombie = t.zombie();
        // Thorns is not a cause the plugin rewrites, so the zombie's template health of 24 drops
        // by exactly 2.5.
        zombie.hurt(new EntityDamageByEntityEvent(steve, zombie, DamageCause.THORNS, 2.5));
        assertEquals(24 - 2.5, zombie.getHealth(), 1e-9);
    }

    @Test
    void damageLogLineWhenEnabled() throws Exception {
        t = TestServer.start(folder, "combat.log-damage", true);
        TestServer.hit(t.player(Material.IRON_SWORD), t.zombie());
        // Values are printed to two decimals. Reduced and Final match because neither a crit nor a
        // floor applied.
        assertTrue(t.log.contains(String.format("Steve -> ZOMBIE | Base: 4.00 | Reduced: %.2f | Final: %.2f | Crit: false",
                sharp(4, ZOMBIE_ARMOR), sharp(4, ZOMBIE_ARMOR))), t.log::toString);
    }
}

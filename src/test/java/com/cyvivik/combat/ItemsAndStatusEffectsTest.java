/*
 * Checks combat modifiers stored on items and the bleed and weaken status effects by advancing the
 * test server's tick clock and comparing health and damage before and after. Each test enables
 * status effects and sets each chance to 1.0 or 0.0, so only the chosen effect applies.
 */
package com.cyvivik.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.items.api.RunestoneItemsAPI;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemsAndStatusEffectsTest {
    /**
     * Config overrides as alternating key/value pairs. They make bleed certain and weaken
     * impossible, so health changes come from bleed alone.
     */
    private static final Object[] BLEED = {
        "combat.status_effects.enabled", true,
        "combat.status_effects.bleed.chance", 1.0,
        "combat.status_effects.weaken.chance", 0.0};

    @TempDir
    Path folder;
    TestServer t;

    @AfterEach
    void stop() {
        t.close();
    }

    @Test
    void itemModifiersMultiplyPenetrateAndHeal() throws Exception {
        t = TestServer.start(folder);
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        RunestoneItemsAPI.setCombatModifier(sword, "damage_multiplier", 2.0);
        RunestoneItemsAPI.setCombatModifier(sword, "armor_penetration", 0.5);
        RunestoneItemsAPI.setCombatModifier(sword, "lifesteal", 0.5);
        Player steve = t.player(Material.AIR);
        steve.getInventory().setItemInMainHand(sword);
        // Starting at 10 of 20 health leaves room for the lifesteal heal to show in full.
        steve.setHealth(10.0);

        double dealt = TestServer.hit(steve, t.zombie());

        // half of the zombie's armor load of 2 is left
        double expected = 2 * 4 * (1 + 0.03 * (1 - 1 / 50.0)) * 100 / 101;
        assertEquals(expected, dealt, 1e-9);
        // Lifesteal 0.5 heals half of what was dealt.
        assertEquals(10.0 + expected * 0.5, steve.getHealth(), 1e-9);
    }

    @Test
    void bleedPulsesEveryIntervalUntilItExpires() throws Exception {
        t = TestServer.start(folder, BLEED);
        LivingEntity zombie = t.zombie();
        TestServer.hit(t.player(Material.IRON_SWORD), zombie);
        double afterHit = zombie.getHealth();

        // Nineteen ticks bring no pulse, so the first bleed pulse lands exactly on tick 20.
        t.server.tick(19);
        assertEquals(afterHit, zombie.getHealth(), 1e-9);
        t.server.tick(1);
        assertEquals(afterHit - 0.4, zombie.getHealth(), 1e-9);
        // The 80 further ticks add only two pulses, 1.2 in all at 0.4 each, so bleed ends after
        // its pulse at tick 60.
        t.server.tick(80);
        assertEquals(afterHit - 1.2, zombie.getHealth(), 1e-9, "three pulses in the 60 ticks");
    }

    @Test
    void weakenedAttackerHitsSofterUntilWeakenExpires() throws Exception {
        t = TestServer.start(folder,
                "combat.status_effects.enabled", true,
                "combat.status_effects.bleed.chance", 0.0,
                "combat.status_effects.weaken.chance", 1.0);
        Player steve = t.player(Material.IRON_SWORD);
        LivingEntity zombie = t.zombie();
        steve.attack(zombie);

        // Steve's hit weakened the zombie, so its 3-damage attacks drop to 0.96 times, that is
        // 2.88.
        assertEquals(3 * 0.96, TestServer.hit(zombie, steve), 1e-9);
        t.server.tick(60);
        assertEquals(3.0, TestServer.hit(zombie, steve), 1e-9);
    }

    @Test
    void killByBleedIsNoPlayerKill() throws Exception {
        t = TestServer.start(folder, BLEED);
        Player steve = t.player(Material.IRON_SWORD);
        LivingEntity zombie = t.zombie();
        steve.attack(zombie);
        // A health of 0.3 is below one 0.4 pulse, so the bleed tick at 20 kills the zombie.
        zombie.setHealth(0.3);

        t.server.tick(20);

        assertTrue(zombie.isDead());
        // A death from bleed credits neither XP nor a mob kill to the player who applied it.
        assertEquals(0L, RunestoneCoreAPI.get().getCombatXp(steve.getUniqueId()));
        assertEquals(0L, RunestoneCoreAPI.get().getMobKills(steve.getUniqueId()));
    }
}

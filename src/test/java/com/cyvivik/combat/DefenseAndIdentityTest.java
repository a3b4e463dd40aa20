/*
 * Drives dodge, parry and the weapon-identity bonuses with chances forced to 1.0 or capped to 0,
 * so every outcome is certain and the expected damage is exact.
 */
package com.cyvivik.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundled zombie hits for 3 against a player without armor. */
class DefenseAndIdentityTest {
    @TempDir
    Path folder;
    TestServer t;

    @AfterEach
    void stop() {
        t.close();
    }

    @Test
    void dodgeZeroesAHitAndParryMitigatesItMoreBehindAShield() throws Exception {
        t = TestServer.start(folder, "combat.dodge.player_default", 1.0, "combat.dodge.max_chance", 1.0);
        Player steve = t.player(Material.IRON_SWORD);
        LivingEntity zombie = t.zombie();
        // Certain dodge zeroes the hit completely.
        assertEquals(0.0, TestServer.hit(zombie, steve));

        // The expected 2.25 below shows the earlier dodge override no longer applies after this
        // write and reload.
        t.writeConfig("combat.parry.player_default", 1.0, "combat.parry.max_chance", 1.0);
        RunestoneCombat.reloadCombatConfig();
        // A parry mitigates 25 percent of the zombie's 3, leaving 2.25.
        assertEquals(3 * (1 - 0.25), TestServer.hit(zombie, steve), 1e-9);

        steve.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
        steve.setBlocking(true);
        // Blocking with a shield in the off hand raises the parry mitigation to 35 percent,
        // leaving 1.95.
        assertEquals(3 * (1 - 0.35), TestServer.hit(zombie, steve), 1e-9);
    }

    @Test
    void axeBreaksPartOfAParry() throws Exception {
        t = TestServer.start(folder, "combat.parry.mob_default", 1.0, "combat.parry.max_chance", 1.0);
        double blunt = 4 * (1 + 0.03 * 2 / 100) * 100 / 102;
        // The zombie parries here. The axe breaks 10 percent of that parry, so mitigation falls to
        // 0.25 × 0.9 = 0.225 of the blunt damage.
        assertEquals(blunt * (1 - 0.25 * (1 - 0.10)), TestServer.hit(t.player(Material.IRON_AXE), t.zombie()), 1e-9);
    }

    @Test
    void chanceCapsStopDodgeAndParry() throws Exception {
        t = TestServer.start(folder,
                "combat.dodge.player_default", 1.0, "combat.dodge.max_chance", 0.0,
                "combat.parry.player_default", 1.0, "combat.parry.max_chance", 0.0);
        // Max chances of 0 cap both defaults of 1.0, so the full 3 lands on an unarmed player.
        assertEquals(3.0, TestServer.hit(t.zombie(), t.player(Material.AIR)), 1e-9);
    }

    @Test
    void swordIdentityAddsCritChance() throws Exception {
        t = TestServer.start(folder,
                "combat.weapon_identity.sword.crit_bonus", 1.0,
                "combat.weapon_identity.max_identity_bonus", 1.0);
        LivingEntity zombie = t.zombie();
        double sharp = 4 * (1 + 0.03 * (1 - 2 / 50.0)) * 100 / 102;
        Player steve = t.player(Material.IRON_SWORD);
        // The sword's identity bonus of 1.0, allowed in full by the 1.0 cap, forces a crit at 1.5
        // times the sharp damage.
        assertEquals(sharp * 1.5, TestServer.hit(steve, zombie), 1e-9);
        assertTrue(steve.getOutput().get(0).startsWith("chat: Critical hit!"));
        // The axe gets no sword identity bonus and deals plain blunt damage.
        assertEquals(4 * 100 / 102.0 * (1 + 0.03 * 2 / 100), TestServer.hit(t.player(Material.IRON_AXE), zombie), 1e-9);
    }
}

/*
 * Checks plugin enable and disable and the /combat command against a TestServer. Enabling
 * registers the difficulty service, the combat skill, three abilities, a CombatStatsProvider
 * service, player attributes and a spawn listener, and disabling withdraws what the test checks
 * again. Command tests cover permission checks, the usage fallback and tab completion.
 */
package com.cyvivik.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.combat.abilities.CombatAbilityManager;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.combat.CombatStatsProvider;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.attributes.AttributeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleAndCommandTest {
    @TempDir
    Path folder;
    TestServer t;

    @AfterEach
    void stop() {
        t.close();
    }

    @Test
    void enableWiresEverythingAndDisableUndoesIt() throws Exception {
        t = TestServer.start(folder);
        // Enabling writes a default combat.yml into the plugin's data folder.
        assertTrue(Files.exists(folder.resolve("RunestoneCombat/combat.yml")));
        // The plugin is disabled before the player joins, so the reload below must set up
        // attributes for a player who is already online.
        t.server.disablePlugin(t.combat);
        Player steve = t.player(Material.IRON_SWORD);

        t.combat = t.server.loadPlugin("RunestoneCombat");
        RunestoneCoreAPI core = RunestoneCoreAPI.get();
        assertNotNull(core.getDifficultyService());
        assertTrue(core.getSkillsRegistry().get("combat").isPresent());
        // Exactly three abilities are expected in the registry: heavy strike, dash and guard.
        assertEquals(3, CombatAbilityManager.getRegisteredAbilitiesSnapshot().size());
        assertNotNull(t.server.getServicesManager().load(CombatStatsProvider.class));
        assertEquals(20.0, AttributeManager.getAttributeInstance(steve.getUniqueId(), AttributeType.HEALTH).getValue());
        assertEquals(24.0, t.zombie().getHealth(), "the spawn listener applies the zombie template");

        t.server.disablePlugin(t.combat);
        t.combat = null;
        assertNull(core.getDifficultyService());
        assertFalse(core.getSkillsRegistry().get("combat").isPresent());
        assertNull(t.server.getServicesManager().load(CombatStatsProvider.class));
        assertEquals(20.0, t.zombie().getHealth(), "no listener after disable");
        // Once the plugin is disabled, /combat is no longer handled and dispatch returns false.
        assertFalse(t.server.dispatchCommand(steve, "combat debug"));
    }

    @Test
    void reloadReadsCombatYmlAgainForAdminsOnly() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.AIR);
        LivingEntity zombie = t.zombie();
        // Writing the file changes nothing until a successful reload.
        t.writeConfig("combat.unarmed_flat_damage", 7.0, "combat.attributes.player.attack_damage", 9.0);

        t.server.dispatchCommand(steve, "combat reload");
        assertTrue(steve.getOutput().contains("chat: You do not have permission to reload the combat module."));
        // The refused reload leaves the default unarmed damage of 4.0 in force.
        assertEquals(4.0, TestServer.hit(steve, zombie), 1e-9);

        steve.addPermission("runestone.combat.admin");
        t.server.dispatchCommand(steve, "combat reload");
        assertTrue(steve.getOutput().contains("chat: RunestoneCombat configuration reloaded."));
        assertEquals(7.0, TestServer.hit(steve, zombie), 1e-9);
        CombatStatsProvider provider = t.server.getServicesManager().load(CombatStatsProvider.class);
        // The reloaded attack_damage of 9.0 also reaches the stats provider service.
        assertEquals(9.0, provider.getResolvedStat(steve, AttributeType.ATTACK_DAMAGE), 1e-9);
    }

    @Test
    void debugCommandTurnsOnDebugLines() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.IRON_SWORD);
        // As an operator, Steve passes the admin permission check without it being granted
        // explicitly.
        steve.setOp(true);

        t.server.dispatchCommand(steve, "combat debug");
        assertEquals("chat: Combat debug mode enabled.", steve.getOutput().get(steve.getOutput().size() - 1));
        TestServer.kill(steve, t.zombie());
        // With debug on, a kill logs the XP award; a zombie's base XP is 10.
        assertTrue(t.log.contains("[DEBUG] Awarded 10 XP to Steve for ZOMBIE (base=10)"), t.log::toString);

        t.server.dispatchCommand(steve, "combat debug");
        assertEquals("chat: Combat debug mode disabled.", steve.getOutput().get(steve.getOutput().size() - 1));
    }

    @Test
    void commandShowsUsageRefusesAndCompletesByPermission() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.AIR);

        // A missing or unknown subcommand returns false after printing usage, which yields the two
        // usage lines below.
        assertFalse(t.server.dispatchCommand(steve, "combat"));
        assertFalse(t.server.dispatchCommand(steve, "combat explode"));
        assertEquals(List.of("chat: /combat <reload|debug>", "chat: /combat <reload|debug>"), steve.getOutput());
        t.server.dispatchCommand(steve, "combat debug");
        assertTrue(steve.getOutput().contains("chat: You do not have permission to toggle combat debug."));
        // Without the admin permission, completion offers nothing.
        assertEquals(List.of(), t.server.tabComplete(steve, "combat "));

        steve.addPermission("runestone.combat.admin");
        assertEquals(List.of("reload", "debug"), t.server.tabComplete(steve, "combat "));
        // The partial argument matches regardless of case, so "DE" completes to debug.
        assertEquals(List.of("debug"), t.server.tabComplete(steve, "combat DE"));
    }
}

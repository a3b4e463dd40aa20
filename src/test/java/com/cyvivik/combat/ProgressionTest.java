/*
 * Checks combat XP, levels and their effects on stats through kills and direct XP calls. A kill
 * awards XP scaled by the world, biome and baby multipliers and may raise the level, which fires a
 * Bukkit event and a core event bus post and reapplies health. Spawned mobs get their template
 * scaled by biome difficulty once. The services the core reads (stats provider, combat skill,
 * difficulty) are checked against the same numbers.
 */
package com.cyvivik.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.combat.event.CombatLevelUpEvent;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.SkillDef;
import com.cyvivik.core.api.combat.CombatStatsProvider;
import com.cyvivik.core.api.events.RunestonePlayerLevelUpEvent;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.attributes.AttributeType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgressionTest {
    @TempDir
    Path folder;
    TestServer t;

    @AfterEach
    void stop() {
        t.close();
    }

    private long xpOf(Player player) {
        return RunestoneCoreAPI.get().getCombatXp(player.getUniqueId());
    }

    @Test
    void killAwardsXpAndALevelUpReappliesAttributesAndAnnouncesIt() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.IRON_SWORD);
        // The player starts at 45 XP on level 1, so the kill's 10 XP pushes them over the level 2
        // threshold.
        RunestoneCoreAPI.get().setCombatXp(steve.getUniqueId(), 45);
        List<CombatLevelUpEvent> levelUps = new ArrayList<>();
        List<RunestonePlayerLevelUpEvent> posted = new ArrayList<>();
        t.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onLevelUp(CombatLevelUpEvent event) {
                levelUps.add(event);
            }
        }, () -> "test");
        // The level-up is posted to the core's event bus as well as fired as a Bukkit event.
        RunestoneCoreAPI.get().getEventBus().subscribe(RunestonePlayerLevelUpEvent.class, posted::add);

        TestServer.kill(steve, t.zombie());

        assertTrue(steve.getOutput().contains("action bar: +10 Combat XP"));
        assertEquals(55L, xpOf(steve));
        assertEquals(1L, RunestoneCoreAPI.get().getMobKills(steve.getUniqueId()));
        assertEquals(1, levelUps.size());
        assertEquals(2, levelUps.get(0).getNewLevel());
        assertEquals(new RunestonePlayerLevelUpEvent(steve.getUniqueId(), "combat", 1, 2, 55L), posted.get(0));
        // Health grows by 0.5 per level above 1: 20.5 at level 2 and 21 at level 3.
        assertEquals(20.5, AttributeManager.getAttribute(steve, AttributeType.HEALTH), 1e-9, "health scaling at level 2");
    }

    @Test
    void xpMultipliesByWorldBiomeAndBabyThenRounds() throws Exception {
        t = TestServer.start(folder);
        World nether = t.server.createWorld("nether", World.Environment.NETHER, Biome.DESERT);
        Player steve = t.server.addPlayer("Steve", new Location(nether, 0, 64, 0));
        Mob baby = (Mob) nether.spawnEntity(new Location(nether, 0, 64, 2), EntityType.ZOMBIE);
        baby.setBaby();

        TestServer.kill(steve, baby);

        // Base 10 × 1.5 × 1.1 × 0.75 = 12.375, and the award is rounded to 12.
        assertEquals(Math.round(10 * 1.5 * 1.1 * 0.75), xpOf(steve));
    }

    @Test
    void xpIsClampedAndCanRequireAPermission() throws Exception {
        t = TestServer.start(folder, "combat.xp.clamp.max", 4, "combat.xp.require-permission", true);
        Player steve = t.player(Material.IRON_SWORD);
        TestServer.kill(steve, t.zombie());
        // Without runestone.combat.xp, no XP is given but the kill is still counted.
        assertEquals(0L, xpOf(steve));
        assertEquals(1L, RunestoneCoreAPI.get().getMobKills(steve.getUniqueId()));

        steve.addPermission("runestone.combat.xp");
        TestServer.kill(steve, t.zombie());
        // Once permitted, the kill's 10 XP is clamped to the maximum of 4.
        assertEquals(4L, xpOf(steve));
    }

    @Test
    void spawnAppliesTemplateTimesBiomeDifficultyOnce() throws Exception {
        t = TestServer.start(folder);
        World desert = t.server.createWorld("desert", World.Environment.NORMAL, Biome.DESERT);
        LivingEntity zombie = desert.spawnEntity(new Location(desert, 0, 64, 0), EntityType.ZOMBIE);

        // The desert's 1.15 difficulty scales the zombie template's health of 24, armor of 4 and
        // attack of 3. Current and max health are both set.
        assertEquals(24 * 1.15, zombie.getHealth(), 1e-9);
        assertEquals(24 * 1.15, zombie.getAttribute(Attribute.MAX_HEALTH).getBaseValue(), 1e-9);
        assertEquals(4 * 1.15, zombie.getAttribute(Attribute.ARMOR).getBaseValue(), 1e-9);
        assertEquals(3 * 1.15, AttributeManager.getAttribute(zombie, AttributeType.ATTACK_DAMAGE), 1e-9);

        zombie.setHealth(10);
        // Firing the spawn event again for the same zombie changes nothing: health stays at 10 and
        // armor is not scaled twice.
        t.call(new CreatureSpawnEvent(zombie));
        assertEquals(10, zombie.getHealth(), 1e-9);
        assertEquals(4 * 1.15, zombie.getAttribute(Attribute.ARMOR).getBaseValue(), 1e-9);
    }

    @Test
    void combatLevelScalesStatsAndCoreSkillsAddStrength() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.IRON_SWORD);
        LivingEntity zombie = t.zombie();
        // 200 XP is combat level 3.
        CombatXpManager.setCombatXp(steve, 200);
        assertEquals(3, CombatXpManager.getCombatLevel(steve));
        assertEquals(21.0, AttributeManager.getAttribute(steve, AttributeType.HEALTH), 1e-9);

        double untrained = TestServer.hit(steve, zombie);
        // 4,050 XP is level 10 on the core's curve, a bonus of 9 levels at 0.001 each
        RunestoneCoreAPI.get().getSkillsRegistry().register(
                new SkillDef("strength", "Strength", 99, id -> 4_050L, (id, xp, why) -> false, (id, xp, why) -> false));
        // The newly registered skill takes effect on the next hit with no reload.
        assertEquals(untrained * 1.009, TestServer.hit(steve, zombie), 1e-9);
    }

    @Test
    void servicesAnswerTheCore() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.IRON_SWORD);
        CombatStatsProvider provider = t.server.getServicesManager().load(CombatStatsProvider.class);
        assertEquals(4.0, provider.getResolvedStats(steve).get(AttributeType.ATTACK_DAMAGE), 1e-9);
        // HEALTH is the only attribute the provider reports as scaled by level.
        assertEquals(Set.of(AttributeType.HEALTH), provider.getScaledAttributes());

        SkillDef combat = RunestoneCoreAPI.get().getSkillsRegistry().get("combat").orElseThrow();
        // The skill's adder also gives an online player the action bar notice.
        assertTrue(combat.adder().apply(steve.getUniqueId(), 20, "quest"));
        assertTrue(steve.getOutput().contains("action bar: +20 Combat XP"));
        UUID offline = UUID.randomUUID();
        // XP for an offline UUID is stored too: 100 set plus 5 added reads back as 105.
        assertTrue(combat.setter().apply(offline, 100, "import"));
        assertTrue(combat.adder().apply(offline, 5, "quest"));
        // Adding zero XP is refused and returns false.
        assertFalse(combat.adder().apply(offline, 0, "nothing"));
        assertEquals(105L, combat.reader().applyAsLong(offline));
        assertEquals(20L, combat.reader().applyAsLong(steve.getUniqueId()));

        World desert = t.server.createWorld("desert", World.Environment.NORMAL, Biome.DESERT);
        // The difficulty service gives the same 1.15 desert multiplier that scales spawns.
        assertEquals(1.15, RunestoneCoreAPI.get().getDifficultyService().applyAsDouble(new Location(desert, 0, 64, 0)));
    }
}

/*
 * Drives the three combat abilities through a TestServer. Heavy strike is primed by right-clicking
 * an entity or the air, dash fires on two sneak toggles, and guard is a right-click while
 * sneaking. Each test starts its own server in a temporary folder, sometimes with key/value config
 * overrides, and the @AfterEach hook closes it through the shared field t. Boosted hits are
 * compared with a plain hit measured in the same test, so the expected values hold whatever the
 * base damage formula yields.
 */
package com.cyvivik.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbilitiesTest {
    @TempDir
    Path folder;
    TestServer t;

    @AfterEach
    void stop() {
        t.close();
    }

    private void rightClick(Player player, LivingEntity target) {
        t.call(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND));
    }

    private void rightClickAir(Player player) {
        t.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND));
    }

    /**
     * Both toggles report sneaking as true and are sent with no server tick between them, which is
     * what the dash tests expect to register as a double tap.
     */
    private void doubleTapSneak(Player player) {
        t.call(new PlayerToggleSneakEvent(player, true));
        t.call(new PlayerToggleSneakEvent(player, true));
    }

    @Test
    void heavyStrikePrimesTheNextHitAndGoesOnCooldown() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.IRON_SWORD);
        LivingEntity zombie = t.zombie();

        // The right-click primes the strike with a default 3 s cooldown. The heavy hit is measured
        // first so that the second hit shows the priming is used up after one swing.
        rightClick(steve, zombie);
        assertTrue(steve.getOutput().contains("action bar: Heavy Strike Ready in 3s"), steve.getOutput()::toString);
        double heavy = TestServer.hit(steve, zombie);
        double normal = TestServer.hit(steve, zombie);
        assertEquals(normal * 1.5, heavy, 1e-9);

        // A right-click during the cooldown only reports the time left. The hit that follows
        // matches the plain one, proving nothing was primed.
        rightClick(steve, zombie);
        assertTrue(steve.getOutput().contains("action bar: Heavy Strike: 3s"), steve.getOutput()::toString);
        assertEquals(normal, TestServer.hit(steve, zombie), 1e-9);
    }

    @Test
    void heavyStrikeAimsInRangeWaitsForItsTargetAndExpires() throws Exception {
        // A 5-tick cooldown, 250 ms at 50 ms per tick, ends before the 300 ms sleep below
        // finishes, so the later right-click can prime again.
        t = TestServer.start(folder, "combat.abilities.heavy_strike.cooldown_ticks", 5);
        Player steve = t.player(Material.IRON_SWORD);
        // Placed 9 blocks out. The "no target" message shows it lies beyond the aim range while it
        // is the only mob present.
        LivingEntity far = t.world.spawnEntity(new Location(t.world, 0, 64, 9), EntityType.ZOMBIE);
        rightClickAir(steve);
        assertTrue(steve.getOutput().contains("action bar: Heavy Strike: no target"));

        LivingEntity zombie = t.zombie();
        rightClickAir(steve);
        // The far zombie was not the aimed target, so its hit stays plain and the priming survives
        // for the near zombie.
        double normal = TestServer.hit(steve, far);
        assertEquals(normal * 1.5, TestServer.hit(steve, zombie), 1e-9);

        // The sleeps are wall-clock time rather than server ticks. After 1.6 s the freshly primed
        // strike is expected to have lapsed, so the hit is plain again.
        Thread.sleep(300);
        rightClickAir(steve);
        Thread.sleep(1_600);
        assertEquals(normal, TestServer.hit(steve, zombie), 1e-9);
    }

    @Test
    void dashPushesForwardAndBoostsAHeavyStrikeInsideTheWindow() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.IRON_SWORD);
        LivingEntity zombie = t.zombie();

        doubleTapSneak(steve);
        // The dash pushes the player 1.25 along Z with no lift.
        assertEquals(1.25, steve.getVelocity().getZ(), 1e-9);
        assertEquals(0.0, steve.getVelocity().getY(), 1e-9);
        double normal = TestServer.hit(steve, zombie);
        rightClick(steve, zombie);
        // Inside the dash window the multipliers stack: 1.5 for heavy strike times 1.25 for the
        // combo, about 1.875 times the plain hit.
        assertEquals(normal * 1.5 * 1.25, TestServer.hit(steve, zombie), 1e-9);
        assertTrue(steve.getOutput().contains("action bar: Combo!"));
    }

    @Test
    void dashComboWindowCloses() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.IRON_SWORD);
        LivingEntity zombie = t.zombie();
        doubleTapSneak(steve);
        // Twenty ticks let the combo window close, so only the heavy strike's 1.5 applies.
        t.server.tick(20);
        double normal = TestServer.hit(steve, zombie);
        rightClick(steve, zombie);
        assertEquals(normal * 1.5, TestServer.hit(steve, zombie), 1e-9);
        assertFalse(steve.getOutput().contains("action bar: Combo!"));
    }

    @Test
    void guardHalvesIncomingHitsAndCountersOnce() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.IRON_SWORD);
        LivingEntity zombie = t.zombie();
        // Sneaking while right-clicking air raises guard instead of aiming a heavy strike.
        steve.setSneaking(true);
        rightClickAir(steve);

        // The bundled zombie hits for 3, and guard halves that to 1.5. The second hit is halved as
        // well, so guard holds for more than one blow.
        assertEquals(1.5, TestServer.hit(zombie, steve), 1e-9);
        assertEquals(1.5, TestServer.hit(zombie, steve), 1e-9);
        // The first swing after guarding is the counter at 1.25 times. The next swing is plain, so
        // the counter fires once.
        double counter = TestServer.hit(steve, zombie);
        assertTrue(steve.getOutput().contains("action bar: Combo!"));
        assertEquals(counter, TestServer.hit(steve, zombie) * 1.25, 1e-9);
    }

    @Test
    void maceGuardsHarder() throws Exception {
        t = TestServer.start(folder);
        Player steve = t.player(Material.MACE);
        LivingEntity zombie = t.zombie();
        assertEquals(3.0, TestServer.hit(zombie, steve), 1e-9);
        steve.setSneaking(true);
        rightClick(steve, zombie);
        // A mace guard cuts 60 percent, 0.1 more than the plain guard's half, so the 3-damage hit
        // lands as 1.2.
        assertEquals(3 * (1 - 0.6), TestServer.hit(zombie, steve), 1e-9);
    }

    @Test
    void resourceBarListsRunningCooldowns() throws Exception {
        // An 80-tick dash cooldown is shown as 4 s.
        t = TestServer.start(folder, "combat.abilities.dash.cooldown_ticks", 80);
        Player steve = t.player(Material.IRON_SWORD);
        rightClick(steve, t.zombie());
        doubleTapSneak(steve);
        t.server.tick(20);
        // After 20 ticks the resource bar lists both cooldowns, separated by " | ", in the order
        // the abilities were used.
        assertTrue(steve.getOutput().contains("action bar: Cooldowns: Heavy Strike 3s | Dash 4s"), steve.getOutput()::toString);
    }
}

/*
 * Sets up a server in the given folder with a world and the core plug-in, then writes combat.yml
 * and loads the combat plug-in, so the plug-in reads the test's settings when it loads. While the
 * object is open, messages from the "RunestoneCombat" logger collect in log. The helpers give a
 * player holding an item, a zombie in front of that player, event dispatch and damage measurement.
 * close undoes setup in reverse order and must run after each test.
 */
package com.cyvivik.combat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Starts the core replacement and the plug-in on the stand-in server, as the example does, with
 * a combat.yml of the test's own in the data folder. Every chance is 0 unless a test sets it.
 */
final class TestServer implements AutoCloseable {
    /**
     * Base settings that every writeConfig call starts from. A test pair with the same dotted path
     * replaces the base value. Map.of is immutable, so writeConfig copies it before adding pairs.
     */
    private static final Map<String, Object> DETERMINISTIC = Map.of(
            "combat.dodge.player_default", 0.0,
            "combat.dodge.progression.enabled", false,
            "combat.parry.player_default", 0.0,
            "combat.status_effects.enabled", false,
            "combat.weapon_identity.sword.crit_bonus", 0.0,
            "combat.attributes.default.critical_chance", 0.0);

    final Path folder;
    final Server server;
    final World world;
    final List<String> log = new ArrayList<>();
    /**
     * Not final: a test may replace or clear it, and close skips disabling it when it is null.
     */
    JavaPlugin combat;
    private final JavaPlugin core;
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only the raw message is kept, so parameters are not substituted into it and the
            // level is not recorded.
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * Order matters: the core must be loaded before the combat plug-in, the config must be written
     * before the combat plug-in loads, and the handler must be attached first so messages logged
     * during enable are captured.
     */
    private TestServer(Path folder, Object... settings) throws Exception {
        this.folder = folder;
        server = new Server(folder.toFile());
        world = server.createWorld("world", World.Environment.NORMAL, Biome.PLAINS);
        core = server.loadPlugin("RunestoneCore");
        writeConfig(settings);
        Logger.getLogger("RunestoneCombat").addHandler(logHandler);
        combat = server.loadPlugin("RunestoneCombat");
    }

    /** Settings are pairs of a dotted path and its value. */
    static TestServer start(Path folder, Object... settings) throws Exception {
        return new TestServer(folder, settings);
    }

    @SuppressWarnings("unchecked")
    void writeConfig(Object... settings) throws IOException {
        Map<String, Object> flat = new LinkedHashMap<>(DETERMINISTIC);
        // Settings must alternate String path and value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String path throws ClassCastException.
        for (int i = 0; i < settings.length; i += 2) {
            flat.put((String) settings[i], settings[i + 1]);
        }
        Map<String, Object> tree = new LinkedHashMap<>();
        // Each dotted path becomes nested maps, so "combat.parry.player_default" → combat → parry
        // → {player_default: 0.0} in the dumped YAML.
        flat.forEach((path, value) -> {
            Map<String, Object> node = tree;
            String[] parts = path.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                // The cast assumes every prefix is a map. If a leaf is set at a path and a longer
                // path through it comes later, this cast fails.
                node = (Map<String, Object>) node.computeIfAbsent(parts[i], key -> new LinkedHashMap<>());
            }
            node.put(parts[parts.length - 1], value);
        });
        Path file = folder.resolve("RunestoneCombat/combat.yml");
        Files.createDirectories(file.getParent());
        // Overwrites any earlier file, so a test may call writeConfig again to replace the whole
        // config, base settings included.
        Files.writeString(file, new Yaml().dump(tree));
    }

    /** A player at the origin, looking along +z, with the item in the main hand. */
    Player player(Material held) {
        // Every call uses the same name at the same spot, (0, 64, 0).
        Player player = server.addPlayer("Steve", new Location(world, 0, 64, 0));
        player.getInventory().setItemInMainHand(new ItemStack(held));
        return player;
    }

    /** A zombie two blocks in front of the player. */
    LivingEntity zombie() {
        return world.spawnEntity(new Location(world, 0, 64, 2), EntityType.ZOMBIE);
    }

    void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    /** The health the victim loses to one melee attack. */
    static double hit(LivingEntity attacker, LivingEntity victim) {
        double before = victim.getHealth();
        attacker.attack(victim);
        return before - victim.getHealth();
    }

    static void kill(LivingEntity attacker, LivingEntity victim) {
        // Gives up silently after 100 attacks, so a victim that never dies is left alive and the
        // caller must check.
        for (int i = 0; i < 100 && !victim.isDead(); i++) {
            attacker.attack(victim);
        }
    }

    @Override
    public void close() {
        // The handler is removed first, so messages logged while disabling are not captured.
        // Combat is disabled before core, the reverse of load order.
        Logger.getLogger("RunestoneCombat").removeHandler(logHandler);
        if (combat != null) {
            server.disablePlugin(combat);
        }
        server.disablePlugin(core);
    }
}

// Stand-in of the host (Paper) API: the server, which loads plug-ins from their plugin.yml,
// keeps worlds and players, runs ticks and dispatches commands.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("Server");
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<World> worlds = new ArrayList<>();

    /** Host side: starts a server whose plug-ins keep their data folders in pluginsFolder. */
    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        List<Player> players = new ArrayList<>();
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Player player && player.isOnline()) {
                    players.add(player);
                }
            }
        }
        return players;
    }

    public Entity getEntity(UUID uniqueId) {
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(uniqueId)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public Player getPlayer(UUID uniqueId) {
        return getEntity(uniqueId) instanceof Player player && player.isOnline() ? player : null;
    }

    /** Host side: creates a world of one biome. */
    public World createWorld(String name, World.Environment environment, Biome biome) {
        World world = new World(name, environment, biome);
        worlds.add(world);
        return world;
    }

    /** Host side: a player joins at the given location. */
    public Player addPlayer(String name, Location location) {
        Player player = new Player(name, location);
        location.getWorld().getEntities().add(player);
        return player;
    }

    /**
     * Host side: finds the plugin.yml on the class path whose name matches, creates its main
     * class, hands it its name, data folder and commands, and enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(String name) throws IOException, ReflectiveOperationException {
        Enumeration<URL> descriptions = Thread.currentThread().getContextClassLoader().getResources("plugin.yml");
        while (descriptions.hasMoreElements()) {
            Map<String, Object> description;
            try (InputStream in = descriptions.nextElement().openStream()) {
                description = new Yaml().load(in);
            }
            if (!name.equals(description.get("name"))) {
                continue;
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                    .getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> pluginCommands = new LinkedHashMap<>();
            Map<String, Map<String, Object>> declared =
                    (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
            declared.forEach((commandName, settings) -> {
                Object usage = settings == null ? null : settings.get("usage");
                pluginCommands.put(commandName, new PluginCommand(commandName, usage == null ? "" : usage.toString()));
            });
            // A command name another plug-in already holds is overwritten; Bukkit keeps the first
            // and reaches the second only as plugin:name.
            commands.putAll(pluginCommands);
            plugin.init(this, name, new File(pluginsFolder, name), pluginCommands);
            logger.info("Enabling " + name);
            // Unlike Bukkit, onLoad is never called first, and depend entries do not order the
            // loading.
            plugin.onEnable();
            return plugin;
        }
        throw new IllegalArgumentException("No plugin.yml named " + name + " on the class path");
    }

    /** Host side: disables a plug-in, then cancels its tasks and drops its listeners and commands. */
    public void disablePlugin(JavaPlugin plugin) {
        logger.info("Disabling " + plugin.getName());
        plugin.onDisable();
        // Unlike Bukkit, the plug-in's registered services stay in the services manager.
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        // Bukkit keeps a disabled plug-in's commands and refuses them when run; here they are
        // dropped, so dispatchCommand returns false.
        commands.values().removeIf(command -> plugin.getCommand(command.getName()) == command);
    }

    /** Host side: runs the given number of ticks; each runs the due tasks and ages every entity. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            for (World world : worlds) {
                new ArrayList<>(world.getEntities()).forEach(Entity::tick);
            }
        }
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0]);
        return command != null && command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Host side: what the client is offered while typing the command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0]);
        return command == null ? null : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}

/*
 * Handles the combat command: register attaches this object as both executor and tab completer,
 * then onCommand runs the reload and debug subcommands and onTabComplete suggests them. Both
 * subcommands and their suggestions need the runestone.combat.admin permission; without it the
 * command replies with an error and tab completion offers nothing.
 */
package com.cyvivik.combat.commands;

import com.cyvivik.combat.RunestoneCombat;
import com.cyvivik.combat.config.CombatConfig;
import com.cyvivik.core.messaging.Messages;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CombatCommandRegistrar implements CommandExecutor, TabCompleter {

    private final RunestoneCombat plugin;

    public CombatCommandRegistrar(RunestoneCombat plugin) {
        this.plugin = plugin;
    }

    public void register() {
        // getCommand returns null when the command is not declared for this plugin, and then
        // nothing is wired and the command never reaches this class.
        PluginCommand combatCmd = plugin.getCommand("combat");
        if (combatCmd != null) {
            combatCmd.setExecutor(this);
            combatCmd.setTabCompleter(this);
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("combat")) {
            // Returning false lets Bukkit show the command's usage text; the same happens for any
            // first argument other than reload or debug.
            if (args.length == 0) return false;

            if (args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("runestone.combat.admin")) {
                    Messages.sendError(sender, "<red>You do not have permission to reload the combat module.</red>");
                    return true;
                }

                plugin.getLogger().info("Triggering RunestoneCombat reload via command...");
                // Reload goes through a static method on the plugin class rather than through the
                // plugin instance held here.
                RunestoneCombat.reloadCombatConfig();
                Messages.sendSuccess(sender, "<green>RunestoneCombat configuration reloaded.</green>");
                return true;
            }

            if (args[0].equalsIgnoreCase("debug")) {
                if (!sender.hasPermission("runestone.combat.admin")) {
                    Messages.sendError(sender, "<red>You do not have permission to toggle combat debug.</red>");
                    return true;
                }

                boolean current = CombatConfig.isDebugEnabled();
                // Flips the boolean at combat.debug in the configuration object returned by
                // getConfig, starting from the value isDebugEnabled reported just before; for
                // example, true becomes false and the message says disabled.
                CombatConfig.getConfig().set("combat.debug", !current);
                Messages.sendSuccess(sender, "<green>Combat debug mode " + (!current ? "<yellow>enabled</yellow>" : "<red>disabled</red>") + ".</green>");
                return true;
            }
        }

        return false;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("combat")) {
            if (!sender.hasPermission("runestone.combat.admin")) {
                return List.of();
            }

            if (args.length == 1) {
                List<String> subs = new ArrayList<>();
                // Prefix match on the lower-cased argument: an empty argument offers both names,
                // re offers only reload, and text that starts neither name yields an empty list.
                if ("reload".startsWith(args[0].toLowerCase())) subs.add("reload");
                if ("debug".startsWith(args[0].toLowerCase())) subs.add("debug");
                return subs;
            }
        }

        return List.of();
    }
}

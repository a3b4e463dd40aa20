/*
 * Runs the combat module's plugin lifecycle. On enable it keeps a static instance, loads config,
 * hooks a biome difficulty multiplier into RunestoneCore when available, and registers the combat
 * XP bridge. It then starts abilities and a per-tick status effect timer, publishes a stats
 * provider backed by a profile service, resyncs online players' attributes, and registers
 * listeners and commands. Disable undoes these steps and clears the instance. The static reload
 * reaches the live plugin through that instance, so it does nothing before enable or after
 * disable.
 */
package com.cyvivik.combat;

import com.cyvivik.combat.abilities.CombatAbilityManager;
import com.cyvivik.combat.commands.CombatCommandRegistrar;
import com.cyvivik.combat.config.CombatConfig;
import com.cyvivik.combat.effects.CombatStatusEffectManager;
import com.cyvivik.combat.listener.CombatDamageListener;
import com.cyvivik.combat.listener.CombatXpListener;
import com.cyvivik.combat.listener.MobAttributeApplier;
import com.cyvivik.combat.logging.CombatLogger;
import com.cyvivik.combat.profile.CombatStatsProviderImpl;
import com.cyvivik.combat.profile.DefaultCombatProfileService;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.combat.CombatStatsProvider;
import com.cyvivik.core.attributes.AttributeManager;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main entry point and lifecycle manager for RunestoneCombat.
 */
public final class RunestoneCombat extends JavaPlugin {

    /**
     * Set first in onEnable and cleared last in onDisable; reloadCombatConfig returns early while
     * it is null.
     */
    private static RunestoneCombat instance;
    /**
     * Shared by the registered stats provider and by reloadCombatConfig, which invalidates it
     * after reloading config.
     */
    private DefaultCombatProfileService profileService;

    @Override
    public void onEnable() {
        instance = this;
        // Loaded before any service, listener or command is registered, so these start with
        // current config values.
        loadCombatConfig();

        // Wire biome difficulty scaling into RunestoneCore (if Core is present)
        if (RunestoneCoreAPI.isAvailable()) {
            RunestoneCoreAPI.get().setDifficultyService(com.cyvivik.combat.scaling.BiomeDifficultyScaler::getMultiplier);
        }

        // Register combat XP integration with Core
        com.cyvivik.combat.progression.CombatSkillProgressionBridge.register();

        CombatAbilityManager.init();
        // Bleed and weaken count down once per tick; the server cancels the task on disable.
        getServer().getScheduler().runTaskTimer(this, CombatStatusEffectManager::tickAll, 1L, 1L);

        profileService = new DefaultCombatProfileService();
        // Removed again by unregisterAll in onDisable, which drops every service this plugin
        // registered.
        getServer().getServicesManager().register(CombatStatsProvider.class,
                new CombatStatsProviderImpl(profileService),
                this, ServicePriority.Normal);

        // Apply custom player attributes for any already-online players
        AttributeManager.resyncOnlinePlayersFull();

        registerListeners();
        new CombatCommandRegistrar(this).register();

        CombatLogger.info("RunestoneCombat initialized successfully.");
    }

    @Override
    public void onDisable() {
        getServer().getServicesManager().unregisterAll(this);

        // Unhook difficulty service
        if (RunestoneCoreAPI.isAvailable()) {
            // Passing null removes the multiplier hook set in onEnable, so Core stops calling into
            // this plugin once it is disabled.
            RunestoneCoreAPI.get().setDifficultyService(null);
        }

        // Unregister combat XP integration
        com.cyvivik.combat.progression.CombatSkillProgressionBridge.unregister();

        CombatAbilityManager.shutdown();
        CombatXpManager.shutdown();

        // Once this is null, later reloadCombatConfig calls return without doing anything.
        instance = null;
        CombatLogger.info("RunestoneCombat disabled.");
    }

    private void loadCombatConfig() {
        // Load/initialize configs in the combat module
        CombatConfig.reloadConfiguration();
        CombatLogger.info("Combat configuration loaded.");
    }

    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new CombatDamageListener(), this);
        pm.registerEvents(new CombatXpListener(), this);
        pm.registerEvents(new MobAttributeApplier(), this);
        CombatLogger.info("Combat listeners registered.");
    }

    public static RunestoneCombat getInstance() {
        return instance;
    }

    /** Reloads combat configuration at runtime. */
    public static void reloadCombatConfig() {
        RunestoneCombat plugin = RunestoneCombat.getInstance();
        if (plugin == null) return;
        CombatConfig.reloadConfiguration();
        if (plugin.profileService != null) {
            // Invalidated after the reload so no cached profile keeps values from the old config.
            plugin.profileService.invalidateAll();
        }
        AttributeManager.resyncOnlinePlayersFull();
        CombatLogger.info("RunestoneCombat reload complete.");
    }
}

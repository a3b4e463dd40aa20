/*
 * Sends combat messages to the plugin's logger at INFO, WARNING or SEVERE level, or to a named
 * fallback java.util.logging logger when no plugin instance exists. Debug messages go out at INFO
 * level with a "[DEBUG]" tag, but only while the plugin is loaded and combat debug is enabled.
 */
package com.cyvivik.combat.logging;

import com.cyvivik.combat.RunestoneCombat;
import com.cyvivik.combat.config.CombatConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Centralized logging for RunestoneCombat.
 */
public final class CombatLogger {

    private static final String MODULE_PREFIX = "";

    /**
     * Looked up on every call, so messages logged before the plugin instance exists go to the
     * fallback logger.
     */
    private static Logger getLogger() {
        RunestoneCombat plugin = RunestoneCombat.getInstance();
        return plugin != null ? plugin.getLogger() : Logger.getLogger("RunestoneCombat-Fallback");
    }

    public static void info(String message) {
        getLogger().info(MODULE_PREFIX + message);
    }

    public static void warn(String message) {
        getLogger().warning(MODULE_PREFIX + message);
    }

    public static void error(String message) {
        getLogger().severe(MODULE_PREFIX + message);
    }

    public static void error(String message, Throwable throwable) {
        getLogger().log(Level.SEVERE, MODULE_PREFIX + message, throwable);
    }

    public static void debug(String message) {
        // The plugin null check runs first, so the config is never read while no plugin instance
        // exists.
        RunestoneCombat plugin = RunestoneCombat.getInstance();
        // The combat.yml flag is read on every call, so toggling combat.debug takes effect without a
        // restart.
        boolean debugEnabled = plugin != null && CombatConfig.isDebugEnabled();
        if (debugEnabled) {
            getLogger().info(MODULE_PREFIX + "[DEBUG] " + message);
        }
    }
}

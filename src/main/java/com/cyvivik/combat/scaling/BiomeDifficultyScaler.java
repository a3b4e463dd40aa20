package com.cyvivik.combat.scaling;

import com.cyvivik.combat.logging.CombatLogger;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Biome difficulty scaling utility.
 * 
 * This utility provides access to per-biome multipliers.
 * 
 * Default behavior: All biomes return a multiplier of 1.0 (no scaling).
 * 
 * To add biome-specific scaling:
 * 1. Add entries to combat.yml under combat.biome-difficulty
 * 2. Use getMultiplier() to retrieve the multiplier for a given biome
 * 
 * Example configuration:
 *   biome-difficulty:
 *     forest: 1.0
 *     desert: 1.15
 *     frozen: 1.25
 */
public final class BiomeDifficultyScaler {

    private static final String CONFIG_PATH = "combat.biome-difficulty";
    private static final Map<String, Double> BIOME_MULTIPLIERS = new HashMap<>();
    private static final double DEFAULT_MULTIPLIER = 1.0;

    private BiomeDifficultyScaler() {
        // Utility class - prevent instantiation
    }

    /**
     * Load biome multipliers from configuration.
     * Safe to call with null config (will use defaults).
     */
    public static void load(FileConfiguration config) {
        // Clearing first makes a reload drop biomes removed from the config; with a null config
        // every biome falls back to 1.0.
        BIOME_MULTIPLIERS.clear();

        if (config == null) {
            return;
        }

        ConfigurationSection section = config.getConfigurationSection(CONFIG_PATH);
        if (section == null) {
            CombatLogger.warn("No biome-difficulty section found in combat.yml");
            return;
        }

        // Only direct children are read. A value that is not a number falls back to 1.0, and keys
        // are lower-cased with Locale.ROOT, as the lookups below are.
        for (String key : section.getKeys(false)) {
            double multiplier = section.getDouble(key, DEFAULT_MULTIPLIER);
            // Keys are stored as written apart from case, so they must match the registry key's
            // path, for example "desert", without a namespace.
            BIOME_MULTIPLIERS.put(key.toLowerCase(Locale.ROOT), multiplier);
        }

        if (isDebugEnabled(config)) {
            CombatLogger.info(String.format("Loaded %d biome difficulty multipliers", BIOME_MULTIPLIERS.size()));
        }
    }

    /**
     * Get the difficulty multiplier for a given location.
     * 
     * @param location The location to check (uses block location to get biome)
     * @return The multiplier for this location's biome, or 1.0 if not configured
     */
    public static double getMultiplier(Location location) {
        if (location == null) {
            return DEFAULT_MULTIPLIER;
        }

        World world = location.getWorld();
        if (world == null) {
            return DEFAULT_MULTIPLIER;
        }

        Biome biome;
        try {
            // Any exception from the biome lookup gives the neutral multiplier instead of failing
            // the caller.
            biome = world.getBiome(location);
        } catch (Exception e) {
            return DEFAULT_MULTIPLIER;
        }
        if (biome == null) {
            return DEFAULT_MULTIPLIER;
        }

        return getMultiplier(biome);
    }

    /**
     * Get the difficulty multiplier for a given biome.
     * 
     * @param biome The biome to check
     * @return The multiplier for this biome, or 1.0 if not configured
     */
    public static double getMultiplier(Biome biome) {
        if (biome == null) {
            return DEFAULT_MULTIPLIER;
        }

        try {
            // Biome is a registry-backed value; use the Biome registry to obtain a stable key.
            NamespacedKey biomeNsKey = RegistryAccess.registryAccess()
                    .getRegistry(RegistryKey.BIOME)
                    .getKeyOrThrow(biome);
            // Only the key path is used, so biomes from different namespaces that share a path
            // share one multiplier.
            String biomeKey = biomeNsKey.getKey().toLowerCase(Locale.ROOT);
            return BIOME_MULTIPLIERS.getOrDefault(biomeKey, DEFAULT_MULTIPLIER);
        } catch (Exception ex) {
            return DEFAULT_MULTIPLIER;
        }
    }

    /**
     * Get the difficulty multiplier for a biome by name.
     * 
     * @param biomeName The biome name (case-insensitive)
     * @return The multiplier for this biome, or 1.0 if not configured
     */
    public static double getMultiplier(String biomeName) {
        if (biomeName == null || biomeName.isEmpty()) {
            return DEFAULT_MULTIPLIER;
        }
        // The name is matched directly against stored keys with no namespace stripping, so
        // "minecraft:desert" will not match "desert".
        return BIOME_MULTIPLIERS.getOrDefault(biomeName.toLowerCase(Locale.ROOT), DEFAULT_MULTIPLIER);
    }

    /**
     * Apply biome multiplier to a base value.
     * Convenience method for common usage pattern.
     * 
     * @param baseValue The base value (e.g., mob health, damage)
     * @param location The location to check for biome multiplier
     * @return The scaled value
     */
    public static double scaleValue(double baseValue, Location location) {
        double multiplier = getMultiplier(location);
        // The result is not clamped: a multiplier of 1.15 turns 20.0 into 23.0, and a configured 0
        // or negative value is applied as is.
        return baseValue * multiplier;
    }

    /**
     * Apply biome multiplier to a base value.
     * Convenience method for common usage pattern.
     * 
     * @param baseValue The base value (e.g., mob health, damage)
     * @param biome The biome to check for biome multiplier
     * @return The scaled value
     */
    public static double scaleValue(double baseValue, Biome biome) {
        double multiplier = getMultiplier(biome);
        return baseValue * multiplier;
    }

    /**
     * Check if a biome has a custom multiplier configured.
     * 
     * @param biome The biome to check
     * @return true if the biome has a custom multiplier, false otherwise
     */
    public static boolean hasCustomMultiplier(Biome biome) {
        if (biome == null) {
            return false;
        }

        try {
            // Biome is a registry-backed value; use the Biome registry to obtain a stable key.
            NamespacedKey biomeNsKey = RegistryAccess.registryAccess()
                    .getRegistry(RegistryKey.BIOME)
                    .getKeyOrThrow(biome);
            String biomeKey = biomeNsKey.getKey().toLowerCase(Locale.ROOT);
            // True only for biomes present in the config, even if their value equals 1.0.
            return BIOME_MULTIPLIERS.containsKey(biomeKey);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Get all configured biome multipliers.
     * 
     * @return A map of biome names to multipliers (lowercase keys)
     */
    public static Map<String, Double> getAllMultipliers() {
        // A copy is returned so callers cannot change the live table.
        return new HashMap<>(BIOME_MULTIPLIERS);
    }

    /**
     * Check if biome multipliers are enabled (any custom values configured).
     * 
     * @return true if any biome has a custom multiplier, false otherwise
     */
    public static boolean hasBiomeMultipliers() {
        return !BIOME_MULTIPLIERS.isEmpty();
    }

    private static boolean isDebugEnabled(FileConfiguration config) {
        return config != null && config.getBoolean("combat.debug", false);
    }
}

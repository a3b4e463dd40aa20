/*
 * Holds per-attribute level scaling rules and per-biome multipliers read from the combat.scaling
 * section, kept in static maps that load rebuilds from scratch. The getters give only defaults
 * until load has run: with no load, a null config or a missing section, there are no rules, every
 * biome multiplier is 1.0 and the curve name is linear. getAttributeValue turns a rule and a level
 * into a value and uses the caller's fallback where a rule or its base is absent.
 */
package com.cyvivik.combat.config;

import com.cyvivik.combat.logging.CombatLogger;
import com.cyvivik.core.attributes.AttributeType;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class CombatScalingConfig {

    private static final String SCALING_PATH = "combat.scaling";
    private static final Map<AttributeType, ScalingRule> SCALING_RULES = new EnumMap<>(AttributeType.class);
    private static final Map<Biome, Double> BIOME_MULTIPLIERS = new HashMap<>();
    /**
     * Stored lower-cased and only returned by getLevelCurve; no calculation in this class reads
     * it.
     */
    private static String levelCurve = "linear";

    private CombatScalingConfig() {
    }

    public static void load(FileConfiguration config) {
        // Clearing first means a reload drops attributes and biomes removed from the file instead
        // of keeping old entries.
        SCALING_RULES.clear();
        BIOME_MULTIPLIERS.clear();
        levelCurve = "linear";

        if (config == null) {
            return;
        }

        ConfigurationSection scaling = config.getConfigurationSection(SCALING_PATH);
        if (scaling == null) {
            return;
        }

        levelCurve = scaling.getString("level-curve", "linear").toLowerCase(Locale.ROOT);

        for (String key : scaling.getKeys(false)) {
            // These two keys sit in the same section as the attribute entries but are not
            // attributes, and plain values are skipped just below, so only nested blocks become
            // rules.
            if ("level-curve".equalsIgnoreCase(key) || "biome".equalsIgnoreCase(key)) {
                continue;
            }
            ConfigurationSection section = scaling.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            AttributeType type = resolveAttributeType(key);
            if (type == null) {
                if (isDebugEnabled(config)) {
                    CombatLogger.warn("Unknown scaling attribute in combat.yml: " + key);
                }
                continue;
            }
            // getDouble returns 0 for absent keys, so contains records whether base and max were
            // really given; a missing base later means the fallback is used, and a missing max
            // means no cap.
            boolean hasBase = section.contains("base");
            double base = section.getDouble("base");
            double perLevel = section.getDouble("per-level", 0.0);
            boolean hasMax = section.contains("max");
            double max = section.getDouble("max");
            SCALING_RULES.put(type, new ScalingRule(base, perLevel, max, hasBase, hasMax));
        }

        ConfigurationSection biomeScaling = scaling.getConfigurationSection("biome");
        if (biomeScaling != null) {
            for (String key : biomeScaling.getKeys(false)) {
                // Resolve biome via Paper Registry API
                Biome biome = resolveBiome(key);
                if (biome != null) {
                    // Each biome entry is itself a section, so the multiplier is read from a
                    // nested key such as biome.plains.multiplier, defaulting to 1.0.
                    double multiplier = biomeScaling.getDouble(key + ".multiplier", 1.0);
                    BIOME_MULTIPLIERS.put(biome, multiplier);
                } else if (isDebugEnabled(config)) {
                    CombatLogger.warn("Unknown biome in combat.yml scaling: " + key);
                }
            }
        }
    }

    private static Biome resolveBiome(String key) {
        if (key == null) return null;
        try {
            // Paper: use RegistryAccess to resolve biome keys
            Registry<Biome> biomeRegistry = RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME);
            // Keys are looked up in the minecraft namespace, so plains resolves to
            // minecraft:plains; an unknown key gets null from the registry, and a malformed one
            // throws, which is turned into null.
            return biomeRegistry.get(NamespacedKey.minecraft(key.toLowerCase(Locale.ROOT)));
        } catch (Exception ex) {
            return null;
        }
    }

    public static double getBiomeMultiplier(Biome biome) {
        if (biome == null) return 1.0;
        return BIOME_MULTIPLIERS.getOrDefault(biome, 1.0);
    }

    public static boolean hasScaling(AttributeType type) {
        if (type == null) {
            return false;
        }
        return SCALING_RULES.containsKey(type);
    }

    public static boolean hasScalingRules() {
        return !SCALING_RULES.isEmpty();
    }

    public static Set<AttributeType> getScaledAttributes() {
        if (SCALING_RULES.isEmpty()) {
            return Collections.emptySet();
        }
        return EnumSet.copyOf(SCALING_RULES.keySet());
    }

    public static String getLevelCurve() {
        return levelCurve;
    }

    public static double getAttributeValue(AttributeType type, int level, double fallback) {
        if (type == null) {
            return fallback;
        }
        ScalingRule rule = SCALING_RULES.get(type);
        if (rule == null) {
            return fallback;
        }

        // Levels below 1 count as level 1. Example: base 10, per-level 2 and max 20 at level 7
        // give 10 + 2 * 6 = 22, capped to 20, then passed to the attribute's own clamp; at level 0
        // the result is 10.
        int resolvedLevel = Math.max(1, level);
        double baseValue = rule.hasBase ? rule.base : fallback;
        double value = baseValue + rule.perLevel * Math.max(0, resolvedLevel - 1);
        if (rule.hasMax) {
            value = Math.min(value, rule.max);
        }
        return type.clampValue(value);
    }

    private static AttributeType resolveAttributeType(String key) {
        if (key == null) {
            return null;
        }
        String normalized = key.toLowerCase(Locale.ROOT);
        // Short crit spellings are checked first; other keys try the attribute's own key lookup
        // and then the enum constant name, so crit-chance and a constant name in any case both
        // resolve, and anything else gives null.
        if ("crit_chance".equals(normalized) || "crit-chance".equals(normalized)) {
            return AttributeType.CRITICAL_CHANCE;
        }
        if ("crit_damage".equals(normalized) || "crit-damage".equals(normalized)) {
            return AttributeType.CRITICAL_DAMAGE;
        }
        AttributeType type = AttributeType.fromKey(normalized);
        if (type != null) {
            return type;
        }
        try {
            return AttributeType.valueOf(normalized.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static boolean isDebugEnabled(FileConfiguration config) {
        return config != null && config.getBoolean("combat.debug", false);
    }

    private record ScalingRule(double base, double perLevel, double max, boolean hasBase, boolean hasMax) {
    }
}

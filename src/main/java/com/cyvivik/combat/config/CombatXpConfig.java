/*
 * Holds the combat XP settings: per-entity rewards, world, biome and baby/adult multipliers, clamp
 * bounds and a rounding mode, all in static fields that load fills from the combat.xp section.
 * load reads the single values and the multiplier maps, then calls loadRewards, which can also run
 * on its own to rebuild only the reward table. Callers read the values through static getters; the
 * class stores them and combines none of them, apart from Rounding.apply doing the rounding step.
 */
package com.cyvivik.combat.config;

import com.cyvivik.combat.logging.CombatLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

public final class CombatXpConfig {

    /**
     * After loadRewards every combat-eligible entity type has an entry, either from the file or
     * the default; EXPLICIT_REWARDS records which ones came from the file.
     */
    private static final Map<EntityType, Long> XP_REWARDS = new EnumMap<>(EntityType.class);
    private static final Set<EntityType> EXPLICIT_REWARDS = EnumSet.noneOf(EntityType.class);
    private static boolean enabled = true;
    private static boolean requirePermission = false;
    private static String permissionNode = "runestone.combat.xp";
    private static long defaultXp = 10;

    // Multipliers
    private static double babyMultiplier = 0.75;
    private static double adultMultiplier = 1.0;
    private static double babyStatsMultiplier = 1.0;
    private static double adultStatsMultiplier = 1.0;
    private static final Map<String, Double> WORLD_MULTIPLIERS = new HashMap<>();
    private static final Map<String, Double> BIOME_MULTIPLIERS = new HashMap<>();

    // Clamps
    private static long clampMin = 1;
    private static long clampMax = 1000;

    // Rounding
    private static Rounding rounding = Rounding.NEAREST;

    private CombatXpConfig() {}

    public static void load(FileConfiguration config) {
        // With a null config nothing is reset, so the previous values, or the field defaults
        // before any load, stay in effect.
        if (config == null) {
            return;
        }

        enabled = config.getBoolean("combat.xp.enabled", true);
        defaultXp = config.getLong("combat.xp.default", 10);
        requirePermission = config.getBoolean("combat.xp.require-permission", false);
        permissionNode = config.getString("combat.xp.permission", "runestone.combat.xp");

        babyMultiplier = config.getDouble("combat.xp.variants.baby.xp-multiplier", 0.75);
        adultMultiplier = config.getDouble("combat.xp.variants.adult.xp-multiplier", 1.0);

        babyStatsMultiplier = config.getDouble("combat.xp.variants.baby.stats-multiplier", 1.0);
        adultStatsMultiplier = config.getDouble("combat.xp.variants.adult.stats-multiplier", 1.0);

        // Both bounds are forced into order: a negative min becomes 0, and a max below min is
        // raised to it, so min 50 with max 20 gives a range of 50 to 50.
        clampMin = Math.max(0, config.getLong("combat.xp.clamp.min", 1));
        clampMax = Math.max(clampMin, config.getLong("combat.xp.clamp.max", 1000));

        rounding = Rounding.from(config.getString("combat.xp.rounding", "NEAREST"));

        WORLD_MULTIPLIERS.clear();
        ConfigurationSection worldSec = config.getConfigurationSection("combat.xp.multipliers.world");
        if (worldSec != null) {
            for (String key : worldSec.getKeys(false)) {
                double mult = worldSec.getDouble(key, 1.0);
                WORLD_MULTIPLIERS.put(normalize(key), mult);
            }
        }
        // ensure defaults for vanilla environments
        WORLD_MULTIPLIERS.putIfAbsent("overworld", 1.0);
        WORLD_MULTIPLIERS.putIfAbsent("nether", 1.0);
        WORLD_MULTIPLIERS.putIfAbsent("the_end", 1.0);

        BIOME_MULTIPLIERS.clear();
        ConfigurationSection biomeSec = config.getConfigurationSection("combat.xp.multipliers.biome");
        if (biomeSec != null) {
            for (String key : biomeSec.getKeys(false)) {
                double mult = biomeSec.getDouble(key, 1.0);
                BIOME_MULTIPLIERS.put(normalize(key), mult);
            }
        }

        loadRewards(config);
    }

    public static void loadRewards(FileConfiguration config) {
        if (config == null) {
            return;
        }

        XP_REWARDS.clear();
        EXPLICIT_REWARDS.clear();
        // Re-read with the current value as fallback, so calling loadRewards alone still honours
        // the file's default.
        defaultXp = config.getLong("combat.xp.default", defaultXp);

        ConfigurationSection section = config.getConfigurationSection("combat.xp.rewards");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                try {
                    // Names are matched against the EntityType constants in upper case, so zombie
                    // and ZOMBIE are the same key; an unknown name throws and is logged below,
                    // while a valid but ineligible type is skipped silently. PLAYER is accepted
                    // here even though it never gets a default.
                    EntityType type = EntityType.valueOf(key.toUpperCase(Locale.ROOT));
                    if (!isRewardKeyEligible(type)) {
                        continue;
                    }
                    // The value is read as a decimal, rounded, then floored at 0: 12.5 becomes 13
                    // and -3 becomes 0.
                    long xp = Math.round(section.getDouble(key));
                    XP_REWARDS.put(type, Math.max(0, xp));
                    EXPLICIT_REWARDS.add(type);
                } catch (IllegalArgumentException ex) {
                    CombatLogger.warn("Invalid EntityType in combat.yml rewards: " + key);
                }
            }
        }

        List<EntityType> missing = new ArrayList<>();
        // Fills every eligible type the file did not list with the default and reports them all in
        // one warning, so a partial rewards section still gives a complete table.
        for (EntityType type : EntityType.values()) {
            if (isEntityEligibleForCombatXp(type)) {
                if (!XP_REWARDS.containsKey(type)) {
                    XP_REWARDS.put(type, defaultXp);
                    missing.add(type);
                }
            }
        }

        if (!missing.isEmpty()) {
            CombatLogger.warn("Missing " + missing.size() + " entity types in combat.xp.rewards: " + missing);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isPermissionRequired() {
        return requirePermission;
    }

    public static String getPermissionNode() {
        return permissionNode;
    }

    public static long getDefaultXp() {
        return defaultXp;
    }

    public static long getXpFor(EntityType type) {
        if (type == null) {
            return 0L;
        }
        // Armor stands always give 0 here. Other types without an entry, such as types that are
        // not alive and so were never filled in, fall back to the default.
        if (type == EntityType.ARMOR_STAND) {
            return 0L;
        }
        Long v = XP_REWARDS.get(type);
        if (v != null) {
            return v;
        }
        return defaultXp;
    }

    /**
     * Returns the configured XP reward for the entity type, without falling back
     * to {@code combat.xp.default}. Missing rewards always return 0 XP.
     */
    public static long getXpReward(EntityType type) {
        if (type == null) {
            return 0L;
        }
        if (!EXPLICIT_REWARDS.contains(type)) {
            return 0L;
        }
        // Only reached for types listed in the file, and each of those was put into XP_REWARDS at
        // the same time, so the 0 default is not hit.
        return XP_REWARDS.getOrDefault(type, 0L);
    }

    public static double getWorldMultiplier(World.Environment env) {
        if (env == null) {
            return 1.0;
        }
        String key;
        // Vanilla environments map to the names seeded in load; any other environment uses its
        // lower-cased enum name, and keys not in the map give 1.0.
        switch (env) {
            case NORMAL:
                key = "overworld";
                break;
            case NETHER:
                key = "nether";
                break;
            case THE_END:
                key = "the_end";
                break;
            default:
                key = env.name().toLowerCase(Locale.ROOT);
                break;
        }
        return WORLD_MULTIPLIERS.getOrDefault(key, 1.0);
    }

    public static double getBiomeMultiplier(String biomeKeyLowercase) {
        if (biomeKeyLowercase == null) {
            return 1.0;
        }
        // Stored and looked-up keys are both trimmed and lower-cased, so Plains with surrounding
        // spaces matches plains.
        return BIOME_MULTIPLIERS.getOrDefault(normalize(biomeKeyLowercase), 1.0);
    }

    public static double getVariantMultiplier(boolean baby) {
        return baby ? babyMultiplier : adultMultiplier;
    }

    public static double getVariantStatsMultiplier(boolean baby) {
        return baby ? babyStatsMultiplier : adultStatsMultiplier;
    }

    public static long getClampMin() {
        return clampMin;
    }

    public static long getClampMax() {
        return clampMax;
    }

    public static Rounding getRounding() {
        return rounding;
    }

    public static Map<EntityType, Long> getAllRewardsView() {
        // A read-only view over the live map, so later reloads show through it; it is not a
        // snapshot.
        return Collections.unmodifiableMap(XP_REWARDS);
    }

    public static boolean isEntityEligibleForCombatXp(EntityType type) {
        if (type == null) return false;
        // Excludes UNKNOWN, anything not alive, players and armor stands; these types get no
        // default reward in loadRewards.
        if (type == EntityType.UNKNOWN) return false;
        if (!type.isAlive()) return false;
        return type != EntityType.PLAYER && type != EntityType.ARMOR_STAND;
    }

    private static boolean isRewardKeyEligible(EntityType type) {
        // Lets players carry a configured reward while still being left out of the default fill.
        return type == EntityType.PLAYER || isEntityEligibleForCombatXp(type);
    }

    private static String normalize(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    public enum Rounding {
        NEAREST, FLOOR, CEIL;

        public static Rounding from(String s) {
            // Null or any unrecognised name falls back to NEAREST; matching ignores case and
            // surrounding spaces.
            if (s == null) {
                return NEAREST;
            }
            try {
                return Rounding.valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return NEAREST;
            }
        }

        public long apply(double value) {
            switch (this) {
                case FLOOR:
                    return (long) Math.floor(value);
                case CEIL:
                    return (long) Math.ceil(value);
                case NEAREST:
                default:
                    // Math.round rounds halves up: 2.5 gives 3 under NEAREST, 2 under FLOOR and 3
                    // under CEIL, while -2.5 gives -2 under NEAREST.
                    return Math.round(value);
            }
        }
    }
}

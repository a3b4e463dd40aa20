/*
 * Reads the plugin's combat.yml and exposes each combat setting as a static getter that applies
 * its own fallback and range rules. A single shared YAML configuration is loaded lazily on the
 * first getConfig call and replaced by reload or reloadConfiguration. Loading copies the bundled
 * file into the plugin data folder if it is absent, attaches the bundled copy as defaults, then
 * passes the same configuration to the attribute, mob attribute, XP, scaling and biome loaders.
 * Each numeric getter reads one key with a built-in default. It then swaps non-finite or
 * out-of-range values for that default, or clamps them, so callers get usable numbers whatever the
 * file holds.
 */
package com.cyvivik.combat.config;

import com.cyvivik.combat.RunestoneCombat;
import com.cyvivik.combat.logging.CombatLogger;
import com.cyvivik.combat.scaling.BiomeDifficultyScaler;
import com.cyvivik.core.attributes.AttributeType;
import com.cyvivik.core.attributes.AttributesConfig;
import com.cyvivik.core.attributes.MobCombatAttributesConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Static-only holder with no instances; every getter reads the current shared configuration at
 * call time, so values change after a reload without any caller refreshing a cache.
 */
public final class CombatConfig {

    /**
     * Used both as the file name inside the plugin data folder and as the name of the bundled
     * resource. Those two must match for the defaults to line up with the user's file.
     */
    private static final String CONFIG_FILE_NAME = "combat.yml";
    // Typed and advanced combat defaults.
    private static final double DEFAULT_TYPED_SHARP_LOW_ARMOR_MAX_BONUS = 0.03D;
    /**
     * The reference values are armor or defense amounts, not fractions, so they only have to be
     * positive. The bonuses beside them are fractions kept inside 0..1 by their getters.
     */
    private static final double DEFAULT_TYPED_SHARP_LOW_ARMOR_REFERENCE = 50.0D;
    private static final double DEFAULT_TYPED_BLUNT_HIGH_ARMOR_MAX_BONUS = 0.03D;
    private static final double DEFAULT_TYPED_BLUNT_HIGH_ARMOR_REFERENCE = 100.0D;
    private static final double DEFAULT_TYPED_PIERCE_DEFENSE_REDUCTION = 0.03D;
    private static final double DEFAULT_TYPED_RESISTANCE_MAX_EFFECTIVE = 1.0D;
    private static final double DEFAULT_DODGE_BASE_CHANCE = 0.0D;
    private static final double DEFAULT_DODGE_MAX_CHANCE = 0.35D;
    private static final double DEFAULT_DODGE_PLAYER_DEFAULT = 0.02D;
    private static final double DEFAULT_DODGE_MOB_DEFAULT = 0.0D;
    private static final String DEFAULT_DODGE_PROGRESSION_SOURCE = "exploration";
    private static final double DEFAULT_DODGE_PROGRESSION_PER_LEVEL = 0.0002D;
    private static final double DEFAULT_DODGE_PROGRESSION_MAX_BONUS = 0.02D;
    private static final boolean DEFAULT_STRENGTH_PROGRESSION_ENABLED = true;
    private static final String DEFAULT_STRENGTH_PROGRESSION_SOURCE = "strength";
    private static final double DEFAULT_STRENGTH_PROGRESSION_PER_LEVEL = 0.001D;
    private static final double DEFAULT_STRENGTH_PROGRESSION_MAX_BONUS = 0.06D;
    private static final boolean DEFAULT_DEFENSE_PROGRESSION_ENABLED = true;
    private static final String DEFAULT_DEFENSE_PROGRESSION_SOURCE = "defense";
    private static final double DEFAULT_DEFENSE_PROGRESSION_PER_LEVEL = 0.001D;
    private static final double DEFAULT_DEFENSE_PROGRESSION_MAX_BONUS = 0.06D;
    private static final double DEFAULT_PARRY_BASE_CHANCE = 0.0D;
    private static final double DEFAULT_PARRY_MAX_CHANCE = 0.35D;
    private static final double DEFAULT_PARRY_PLAYER_DEFAULT = 0.03D;
    private static final double DEFAULT_PARRY_MOB_DEFAULT = 0.0D;
    private static final double DEFAULT_PARRY_MITIGATION = 0.25D;
    private static final double DEFAULT_PARRY_MAX_MITIGATION = 0.60D;
    private static final double DEFAULT_PARRY_SHIELD_BONUS_CHANCE = 0.08D;
    private static final double DEFAULT_PARRY_SHIELD_BONUS_MITIGATION = 0.10D;
    private static final double DEFAULT_WEAPON_IDENTITY_MAX_BONUS = 0.10D;
    private static final double DEFAULT_WEAPON_IDENTITY_SWORD_CRIT_BONUS = 0.01D;
    private static final double DEFAULT_WEAPON_IDENTITY_AXE_PARRY_BREAK_SCALE = 0.10D;
    private static final double DEFAULT_WEAPON_IDENTITY_MACE_GUARD_BONUS = 0.10D;
    private static final double DEFAULT_WEAPON_IDENTITY_MACE_PARRY_MITIGATION_BONUS = 0.10D;
    private static final double DEFAULT_WEAPON_IDENTITY_MACE_WEAKEN_BONUS_CHANCE = 0.02D;
    private static final double DEFAULT_WEAPON_IDENTITY_TRIDENT_PIERCE_BONUS = 0.01D;
    private static final double DEFAULT_STATUS_BLEED_CHANCE = 0.04D;
    private static final int DEFAULT_STATUS_BLEED_DURATION_TICKS = 60;
    private static final double DEFAULT_STATUS_BLEED_TICK_DAMAGE = 0.4D;
    private static final int DEFAULT_STATUS_BLEED_TICK_INTERVAL_TICKS = 20;
    private static final int DEFAULT_STATUS_BLEED_MAX_STACKS = 2;
    private static final double DEFAULT_STATUS_BLEED_SWORD_CRIT_BONUS_CHANCE = 0.04D;
    private static final double DEFAULT_STATUS_WEAKEN_CHANCE = 0.03D;
    private static final int DEFAULT_STATUS_WEAKEN_DURATION_TICKS = 60;
    private static final double DEFAULT_STATUS_WEAKEN_DAMAGE_MULTIPLIER = 0.96D;
    private static final int DEFAULT_STATUS_WEAKEN_MAX_STACKS = 1;
    private static final double DEFAULT_STATUS_WEAKEN_AXE_BONUS_CHANCE = 0.03D;
    private static final double DEFAULT_ABILITIES_GLOBAL_COOLDOWN_MULTIPLIER = 1.0D;
    private static final boolean DEFAULT_ABILITIES_FEEDBACK_ENABLED = true;
    private static final boolean DEFAULT_ABILITIES_FEEDBACK_ACTION_BAR = true;
    private static final boolean DEFAULT_ABILITIES_FEEDBACK_SOUNDS = true;
    private static final boolean DEFAULT_ABILITIES_FEEDBACK_PARTICLES = true;
    private static final boolean DEFAULT_ABILITIES_HEAVY_STRIKE_ENABLED = true;
    private static final double DEFAULT_ABILITIES_HEAVY_STRIKE_DAMAGE_MULTIPLIER = 1.50D;
    private static final double DEFAULT_ABILITIES_HEAVY_STRIKE_MAX_DAMAGE_MULTIPLIER = 3.00D;
    private static final int DEFAULT_ABILITIES_HEAVY_STRIKE_COOLDOWN_TICKS = 60;
    private static final double DEFAULT_ABILITIES_HEAVY_STRIKE_RANGE_BLOCKS = 3.5D;
    private static final boolean DEFAULT_ABILITIES_HEAVY_STRIKE_REQUIRE_PERMISSION = false;
    /**
     * HARD_ constants are ceilings that no configured value can exceed. For example, a
     * heavy-strike max multiplier of 10 in the file still comes out as 3.0.
     */
    private static final double HARD_ABILITIES_HEAVY_STRIKE_MAX_DAMAGE_MULTIPLIER = 3.00D;
    private static final double HARD_ABILITIES_HEAVY_STRIKE_MAX_RANGE_BLOCKS = 6.00D;
    private static final boolean DEFAULT_ABILITIES_DASH_ENABLED = true;
    private static final int DEFAULT_ABILITIES_DASH_COOLDOWN_TICKS = 50;
    private static final double DEFAULT_ABILITIES_DASH_HORIZONTAL_STRENGTH = 1.25D;
    private static final double DEFAULT_ABILITIES_DASH_VERTICAL_STRENGTH = 0.0D;
    private static final boolean DEFAULT_ABILITIES_DASH_REQUIRE_PERMISSION = false;
    private static final double HARD_ABILITIES_DASH_MAX_HORIZONTAL_STRENGTH = 2.00D;
    private static final double HARD_ABILITIES_DASH_MAX_VERTICAL_STRENGTH = 0.20D;
    private static final boolean DEFAULT_ABILITIES_GUARD_ENABLED = true;
    private static final int DEFAULT_ABILITIES_GUARD_COOLDOWN_TICKS = 140;
    private static final int DEFAULT_ABILITIES_GUARD_DURATION_TICKS = 40;
    private static final double DEFAULT_ABILITIES_GUARD_DAMAGE_REDUCTION = 0.50D;
    private static final double HARD_ABILITIES_GUARD_MAX_DAMAGE_REDUCTION = 0.90D;
    private static final double DEFAULT_UNARMED_FLAT_DAMAGE = 4.0D;
    private static final boolean DEFAULT_COMBOS_ENABLED = true;
    private static final double DEFAULT_COMBO_DASH_TO_HEAVY_BONUS = 0.25D;
    private static final double DEFAULT_COMBO_GUARD_COUNTER_BONUS = 0.25D;
    private static final int DEFAULT_COMBO_WINDOW_TICKS = 20;
    /**
     * Floor for every ability cooldown, applied after the positive check, so a configured 2 ticks
     * becomes 5 rather than the default.
     */
    private static final int MIN_ABILITIES_COOLDOWN_TICKS = 5;

    /**
     * Null until the first getConfig or load call, then replaced wholesale on each reload;
     * getConfig never returns it as null.
     */
    private static FileConfiguration config;

    /**
     * Private constructor blocks instantiation because all state and behavior are static.
     */
    private CombatConfig() {
    }

    /**
     * Same effect as reload(): rereads the file from disk and reloads the dependent configs that
     * load() feeds.
     */
    public static void reloadConfiguration() {
        load();
    }

    public static double getCritMultiplier() {
        return getConfig().getDouble("combat.critical.multiplier", 1.5D);
    }

    public static double getCriticalMinDamage() {
        return getConfig().getDouble("combat.critical.min-damage", 1.0D);
    }

    /**
     * The minimum damage falls back to the critical minimum key when combat.min-damage is not
     * present. A file that only sets combat.critical.min-damage: 0.5 therefore yields 0.5 here. It
     * yields 0.1 only when neither key is readable as a number.
     */
    public static double getMinDamage() {
        FileConfiguration config = getConfig();
        if (config.contains("combat.min-damage")) {
            return config.getDouble("combat.min-damage", 0.1D);
        }
        return config.getDouble("combat.critical.min-damage", 0.1D);
    }

    public static double getAttackScaling() {
        return getConfig().getDouble("combat.attack-scaling", 1.0D);
    }

    public static double getDefenseScaling() {
        return getConfig().getDouble("combat.defense-scaling", 0.5D);
    }

    public static double getToughnessScaling() {
        return getConfig().getDouble("combat.toughness-scaling", 0.25D);
    }

    public static boolean isTypedDamageEnabled() {
        return getConfig().getBoolean("combat.typed_damage.enabled", true);
    }

    /**
     * Non-finite values fall back to the default, and then the result is clamped to 0..1. So NaN
     * gives 0.03, 1.5 gives 1.0 and -0.2 gives 0.0 rather than the default.
     */
    public static double getTypedSharpLowArmorMaxBonus() {
        double configured = getConfig().getDouble("combat.typed_damage.sharp.low_armor_max_bonus", DEFAULT_TYPED_SHARP_LOW_ARMOR_MAX_BONUS);
        return clamp01(finiteOrDefault(configured, DEFAULT_TYPED_SHARP_LOW_ARMOR_MAX_BONUS));
    }

    /**
     * Zero, negative or non-finite references revert to 50. That keeps this value usable as a
     * divisor-style reference even when the file sets 0.
     */
    public static double getTypedSharpLowArmorReference() {
        double configured = getConfig().getDouble("combat.typed_damage.sharp.low_armor_reference", DEFAULT_TYPED_SHARP_LOW_ARMOR_REFERENCE);
        return positiveOrDefault(configured, DEFAULT_TYPED_SHARP_LOW_ARMOR_REFERENCE);
    }

    public static double getTypedBluntHighArmorMaxBonus() {
        double configured = getConfig().getDouble("combat.typed_damage.blunt.high_armor_max_bonus", DEFAULT_TYPED_BLUNT_HIGH_ARMOR_MAX_BONUS);
        return clamp01(finiteOrDefault(configured, DEFAULT_TYPED_BLUNT_HIGH_ARMOR_MAX_BONUS));
    }

    public static double getTypedBluntHighArmorReference() {
        double configured = getConfig().getDouble("combat.typed_damage.blunt.high_armor_reference", DEFAULT_TYPED_BLUNT_HIGH_ARMOR_REFERENCE);
        return positiveOrDefault(configured, DEFAULT_TYPED_BLUNT_HIGH_ARMOR_REFERENCE);
    }

    public static double getTypedPierceDefenseReduction() {
        double configured = getConfig().getDouble("combat.typed_damage.pierce.defense_reduction", DEFAULT_TYPED_PIERCE_DEFENSE_REDUCTION);
        return clamp01(finiteOrDefault(configured, DEFAULT_TYPED_PIERCE_DEFENSE_REDUCTION));
    }

    public static boolean isTypedResistanceEnabled() {
        return getConfig().getBoolean("combat.typed_resistance.enabled", true);
    }

    /**
     * A value of 1.0 allows resistance to cancel a typed hit fully; anything above 1 is clamped
     * back to 1.
     */
    public static double getTypedResistanceMaxEffective() {
        double configured = getConfig().getDouble("combat.typed_resistance.max_effective_resistance", DEFAULT_TYPED_RESISTANCE_MAX_EFFECTIVE);
        return clamp01(finiteOrDefault(configured, DEFAULT_TYPED_RESISTANCE_MAX_EFFECTIVE));
    }

    public static boolean isDodgeEnabled() {
        return getConfig().getBoolean("combat.dodge.enabled", true);
    }

    /**
     * The dodge chances follow the same finite-then-clamp01 rule. A negative value becomes 0 (no
     * dodge) rather than reverting to the default, which differs from the mace getters further
     * down.
     */
    public static double getDodgeBaseChance() {
        double configured = getConfig().getDouble("combat.dodge.base_chance", DEFAULT_DODGE_BASE_CHANCE);
        return clamp01(finiteOrDefault(configured, DEFAULT_DODGE_BASE_CHANCE));
    }

    public static double getDodgeMaxChance() {
        double configured = getConfig().getDouble("combat.dodge.max_chance", DEFAULT_DODGE_MAX_CHANCE);
        return clamp01(finiteOrDefault(configured, DEFAULT_DODGE_MAX_CHANCE));
    }

    public static double getDodgePlayerDefaultChance() {
        double configured = getConfig().getDouble("combat.dodge.player_default", DEFAULT_DODGE_PLAYER_DEFAULT);
        return clamp01(finiteOrDefault(configured, DEFAULT_DODGE_PLAYER_DEFAULT));
    }

    public static double getDodgeMobDefaultChance() {
        double configured = getConfig().getDouble("combat.dodge.mob_default", DEFAULT_DODGE_MOB_DEFAULT);
        return clamp01(finiteOrDefault(configured, DEFAULT_DODGE_MOB_DEFAULT));
    }

    public static boolean isDodgeProgressionEnabled() {
        return getConfig().getBoolean("combat.dodge.progression.enabled", true);
    }

    /**
     * Blank or missing sources fall back to the default. Others are trimmed and lower-cased with
     * the root locale, so " Exploration " becomes "exploration" and matches regardless of the
     * server's language settings.
     */
    public static String getDodgeProgressionSource() {
        String configured = getConfig().getString("combat.dodge.progression.source", DEFAULT_DODGE_PROGRESSION_SOURCE);
        if (configured == null || configured.isBlank()) {
            return DEFAULT_DODGE_PROGRESSION_SOURCE;
        }
        return configured.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The per-level gain is only kept inside 0..1 here. Capping the accumulated bonus at
     * getDodgeProgressionMaxBonus is left to whoever combines the two values.
     */
    public static double getDodgeProgressionPerLevel() {
        double configured = getConfig().getDouble("combat.dodge.progression.per_level", DEFAULT_DODGE_PROGRESSION_PER_LEVEL);
        return clamp01(finiteOrDefault(configured, DEFAULT_DODGE_PROGRESSION_PER_LEVEL));
    }

    public static double getDodgeProgressionMaxBonus() {
        double configured = getConfig().getDouble("combat.dodge.progression.max_bonus", DEFAULT_DODGE_PROGRESSION_MAX_BONUS);
        return clamp01(finiteOrDefault(configured, DEFAULT_DODGE_PROGRESSION_MAX_BONUS));
    }

    public static boolean isStrengthProgressionEnabled() {
        return getConfig().getBoolean("combat.progression.strength.enabled", DEFAULT_STRENGTH_PROGRESSION_ENABLED);
    }

    /**
     * Same normalisation as the dodge source: null or blank gives the default, otherwise the value
     * is trimmed and lower-cased with Locale.ROOT.
     */
    public static String getStrengthProgressionSource() {
        String configured = getConfig().getString("combat.progression.strength.source", DEFAULT_STRENGTH_PROGRESSION_SOURCE);
        if (configured == null || configured.isBlank()) {
            return DEFAULT_STRENGTH_PROGRESSION_SOURCE;
        }
        return configured.trim().toLowerCase(Locale.ROOT);
    }

    public static double getStrengthProgressionPerLevel() {
        double configured = getConfig().getDouble("combat.progression.strength.per_level", DEFAULT_STRENGTH_PROGRESSION_PER_LEVEL);
        return clamp01(finiteOrDefault(configured, DEFAULT_STRENGTH_PROGRESSION_PER_LEVEL));
    }

    public static double getStrengthProgressionMaxBonus() {
        double configured = getConfig().getDouble("combat.progression.strength.max_bonus", DEFAULT_STRENGTH_PROGRESSION_MAX_BONUS);
        return clamp01(finiteOrDefault(configured, DEFAULT_STRENGTH_PROGRESSION_MAX_BONUS));
    }

    public static boolean isDefenseProgressionEnabled() {
        return getConfig().getBoolean("combat.progression.defense.enabled", DEFAULT_DEFENSE_PROGRESSION_ENABLED);
    }

    /**
     * Trimmed and lower-cased like the other progression sources, so a configured "Defense" and
     * "defense" read the same.
     */
    public static String getDefenseProgressionSource() {
        String configured = getConfig().getString("combat.progression.defense.source", DEFAULT_DEFENSE_PROGRESSION_SOURCE);
        if (configured == null || configured.isBlank()) {
            return DEFAULT_DEFENSE_PROGRESSION_SOURCE;
        }
        return configured.trim().toLowerCase(Locale.ROOT);
    }

    public static double getDefenseProgressionPerLevel() {
        double configured = getConfig().getDouble("combat.progression.defense.per_level", DEFAULT_DEFENSE_PROGRESSION_PER_LEVEL);
        return clamp01(finiteOrDefault(configured, DEFAULT_DEFENSE_PROGRESSION_PER_LEVEL));
    }

    public static double getDefenseProgressionMaxBonus() {
        double configured = getConfig().getDouble("combat.progression.defense.max_bonus", DEFAULT_DEFENSE_PROGRESSION_MAX_BONUS);
        return clamp01(finiteOrDefault(configured, DEFAULT_DEFENSE_PROGRESSION_MAX_BONUS));
    }

    public static boolean isParryEnabled() {
        return getConfig().getBoolean("combat.parry.enabled", true);
    }

    public static double getParryBaseChance() {
        double configured = getConfig().getDouble("combat.parry.base_chance", DEFAULT_PARRY_BASE_CHANCE);
        return clamp01(finiteOrDefault(configured, DEFAULT_PARRY_BASE_CHANCE));
    }

    public static double getParryMaxChance() {
        double configured = getConfig().getDouble("combat.parry.max_chance", DEFAULT_PARRY_MAX_CHANCE);
        return clamp01(finiteOrDefault(configured, DEFAULT_PARRY_MAX_CHANCE));
    }

    public static double getParryPlayerDefaultChance() {
        double configured = getConfig().getDouble("combat.parry.player_default", DEFAULT_PARRY_PLAYER_DEFAULT);
        return clamp01(finiteOrDefault(configured, DEFAULT_PARRY_PLAYER_DEFAULT));
    }

    public static double getParryMobDefaultChance() {
        double configured = getConfig().getDouble("combat.parry.mob_default", DEFAULT_PARRY_MOB_DEFAULT);
        return clamp01(finiteOrDefault(configured, DEFAULT_PARRY_MOB_DEFAULT));
    }

    public static double getParryMitigation() {
        double configured = getConfig().getDouble("combat.parry.mitigation", DEFAULT_PARRY_MITIGATION);
        return clamp01(finiteOrDefault(configured, DEFAULT_PARRY_MITIGATION));
    }

    /**
     * The parry mitigation cap is an independent 0..1 value. This getter does not check it against
     * getParryMitigation, so a file may set the cap below the base.
     */
    public static double getParryMaxMitigation() {
        double configured = getConfig().getDouble("combat.parry.max_mitigation", DEFAULT_PARRY_MAX_MITIGATION);
        return clamp01(finiteOrDefault(configured, DEFAULT_PARRY_MAX_MITIGATION));
    }

    public static double getParryShieldBonusChance() {
        double configured = getConfig().getDouble("combat.parry.shield_bonus_chance", DEFAULT_PARRY_SHIELD_BONUS_CHANCE);
        return clamp01(finiteOrDefault(configured, DEFAULT_PARRY_SHIELD_BONUS_CHANCE));
    }

    public static double getParryShieldBonusMitigation() {
        double configured = getConfig().getDouble("combat.parry.shield_bonus_mitigation", DEFAULT_PARRY_SHIELD_BONUS_MITIGATION);
        return clamp01(finiteOrDefault(configured, DEFAULT_PARRY_SHIELD_BONUS_MITIGATION));
    }

    public static boolean isWeaponIdentityEnabled() {
        return getConfig().getBoolean("combat.weapon_identity.enabled", true);
    }

    public static double getWeaponIdentityMaxBonus() {
        double configured = getConfig().getDouble("combat.weapon_identity.max_identity_bonus", DEFAULT_WEAPON_IDENTITY_MAX_BONUS);
        return clamp01(finiteOrDefault(configured, DEFAULT_WEAPON_IDENTITY_MAX_BONUS));
    }

    public static double getWeaponIdentitySwordCritBonus() {
        double configured = getConfig().getDouble("combat.weapon_identity.sword.crit_bonus", DEFAULT_WEAPON_IDENTITY_SWORD_CRIT_BONUS);
        return clamp01(finiteOrDefault(configured, DEFAULT_WEAPON_IDENTITY_SWORD_CRIT_BONUS));
    }

    public static double getWeaponIdentityAxeParryBreakScale() {
        double configured = getConfig().getDouble("combat.weapon_identity.axe.parry_break_scale", DEFAULT_WEAPON_IDENTITY_AXE_PARRY_BREAK_SCALE);
        return clamp01(finiteOrDefault(configured, DEFAULT_WEAPON_IDENTITY_AXE_PARRY_BREAK_SCALE));
    }

    /**
     * Unlike most getters, a negative value here reverts to the default instead of clamping to 0.
     * The result is then capped by the shared max identity bonus. Configured 0.5 with max 0.10
     * gives 0.10, and -1 gives the default 0.10.
     */
    public static double getWeaponIdentityMaceGuardBonus() {
        double configured = getConfig().getDouble("combat.weapon_identity.mace.guard_bonus", DEFAULT_WEAPON_IDENTITY_MACE_GUARD_BONUS);
        double safeValue = finiteOrDefault(configured, DEFAULT_WEAPON_IDENTITY_MACE_GUARD_BONUS);
        if (safeValue < 0.0D) {
            safeValue = DEFAULT_WEAPON_IDENTITY_MACE_GUARD_BONUS;
        }
        // The shared cap is itself clamped to 0..1, so setting max_identity_bonus to 0 turns all
        // three mace bonuses into 0.
        return Math.min(clamp01(safeValue), getWeaponIdentityMaxBonus());
    }

    public static double getWeaponIdentityMaceParryMitigationBonus() {
        double configured = getConfig().getDouble("combat.weapon_identity.mace.parry_mitigation_bonus", DEFAULT_WEAPON_IDENTITY_MACE_PARRY_MITIGATION_BONUS);
        double safeValue = finiteOrDefault(configured, DEFAULT_WEAPON_IDENTITY_MACE_PARRY_MITIGATION_BONUS);
        if (safeValue < 0.0D) {
            safeValue = DEFAULT_WEAPON_IDENTITY_MACE_PARRY_MITIGATION_BONUS;
        }
        return Math.min(clamp01(safeValue), getWeaponIdentityMaxBonus());
    }

    /**
     * Same negative-reverts-to-default and max-identity cap rules as the other mace bonuses.
     * Configured 0.05 with a max of 0.10 stays 0.05.
     */
    public static double getWeaponIdentityMaceWeakenBonusChance() {
        double configured = getConfig().getDouble("combat.weapon_identity.mace.weaken_bonus_chance", DEFAULT_WEAPON_IDENTITY_MACE_WEAKEN_BONUS_CHANCE);
        double safeValue = finiteOrDefault(configured, DEFAULT_WEAPON_IDENTITY_MACE_WEAKEN_BONUS_CHANCE);
        if (safeValue < 0.0D) {
            safeValue = DEFAULT_WEAPON_IDENTITY_MACE_WEAKEN_BONUS_CHANCE;
        }
        return Math.min(clamp01(safeValue), getWeaponIdentityMaxBonus());
    }

    public static double getWeaponIdentityTridentPierceBonus() {
        double configured = getConfig().getDouble("combat.weapon_identity.trident.pierce_bonus", DEFAULT_WEAPON_IDENTITY_TRIDENT_PIERCE_BONUS);
        return clamp01(finiteOrDefault(configured, DEFAULT_WEAPON_IDENTITY_TRIDENT_PIERCE_BONUS));
    }

    public static boolean isStatusEffectsEnabled() {
        return getConfig().getBoolean("combat.status_effects.enabled", true);
    }

    public static boolean isStatusBleedEnabled() {
        return getConfig().getBoolean("combat.status_effects.bleed.enabled", true);
    }

    public static double getStatusBleedChance() {
        double configured = getConfig().getDouble("combat.status_effects.bleed.chance", DEFAULT_STATUS_BLEED_CHANCE);
        return clamp01(finiteOrDefault(configured, DEFAULT_STATUS_BLEED_CHANCE));
    }

    /**
     * The tick counts use an integer check only: zero or negative gives the default. For example,
     * duration_ticks: 0 becomes 60, while 1 is kept as is.
     */
    public static int getStatusBleedDurationTicks() {
        int configured = getConfig().getInt("combat.status_effects.bleed.duration_ticks", DEFAULT_STATUS_BLEED_DURATION_TICKS);
        return positiveIntOrDefault(configured, DEFAULT_STATUS_BLEED_DURATION_TICKS);
    }

    /**
     * A non-finite value first reverts to 0.4, and then a negative value is raised to 0. So -3
     * yields no bleed damage rather than the default.
     */
    public static double getStatusBleedTickDamage() {
        double configured = getConfig().getDouble("combat.status_effects.bleed.tick_damage", DEFAULT_STATUS_BLEED_TICK_DAMAGE);
        return sanitizeNonNegative(finiteOrDefault(configured, DEFAULT_STATUS_BLEED_TICK_DAMAGE));
    }

    public static int getStatusBleedTickIntervalTicks() {
        int configured = getConfig().getInt("combat.status_effects.bleed.tick_interval_ticks", DEFAULT_STATUS_BLEED_TICK_INTERVAL_TICKS);
        return positiveIntOrDefault(configured, DEFAULT_STATUS_BLEED_TICK_INTERVAL_TICKS);
    }

    /**
     * The stack limit must be at least 1; a configured 0 becomes 2, not "no stacking".
     */
    public static int getStatusBleedMaxStacks() {
        int configured = getConfig().getInt("combat.status_effects.bleed.max_stacks", DEFAULT_STATUS_BLEED_MAX_STACKS);
        return positiveIntOrDefault(configured, DEFAULT_STATUS_BLEED_MAX_STACKS);
    }

    public static boolean isStatusBleedRefreshDurationOnReapply() {
        return getConfig().getBoolean("combat.status_effects.bleed.refresh_duration_on_reapply", true);
    }

    public static double getStatusBleedSwordCritBonusChance() {
        double configured = getConfig().getDouble("combat.status_effects.bleed.sword_crit_bonus_chance", DEFAULT_STATUS_BLEED_SWORD_CRIT_BONUS_CHANCE);
        return clamp01(finiteOrDefault(configured, DEFAULT_STATUS_BLEED_SWORD_CRIT_BONUS_CHANCE));
    }

    public static boolean isStatusWeakenEnabled() {
        return getConfig().getBoolean("combat.status_effects.weaken.enabled", true);
    }

    public static double getStatusWeakenChance() {
        double configured = getConfig().getDouble("combat.status_effects.weaken.chance", DEFAULT_STATUS_WEAKEN_CHANCE);
        return clamp01(finiteOrDefault(configured, DEFAULT_STATUS_WEAKEN_CHANCE));
    }

    public static int getStatusWeakenDurationTicks() {
        int configured = getConfig().getInt("combat.status_effects.weaken.duration_ticks", DEFAULT_STATUS_WEAKEN_DURATION_TICKS);
        return positiveIntOrDefault(configured, DEFAULT_STATUS_WEAKEN_DURATION_TICKS);
    }

    /**
     * The multiplier is clamped to 0..1, so weaken can only lower damage: 1.2 in the file becomes
     * 1.0, meaning no effect.
     */
    public static double getStatusWeakenDamageMultiplier() {
        double configured = getConfig().getDouble("combat.status_effects.weaken.damage_multiplier", DEFAULT_STATUS_WEAKEN_DAMAGE_MULTIPLIER);
        return clamp01(finiteOrDefault(configured, DEFAULT_STATUS_WEAKEN_DAMAGE_MULTIPLIER));
    }

    public static int getStatusWeakenMaxStacks() {
        int configured = getConfig().getInt("combat.status_effects.weaken.max_stacks", DEFAULT_STATUS_WEAKEN_MAX_STACKS);
        return positiveIntOrDefault(configured, DEFAULT_STATUS_WEAKEN_MAX_STACKS);
    }

    public static boolean isStatusWeakenRefreshDurationOnReapply() {
        return getConfig().getBoolean("combat.status_effects.weaken.refresh_duration_on_reapply", true);
    }

    public static double getStatusWeakenAxeBonusChance() {
        double configured = getConfig().getDouble("combat.status_effects.weaken.axe_bonus_chance", DEFAULT_STATUS_WEAKEN_AXE_BONUS_CHANCE);
        return clamp01(finiteOrDefault(configured, DEFAULT_STATUS_WEAKEN_AXE_BONUS_CHANCE));
    }

    public static boolean isCombatAbilitiesEnabled() {
        return getConfig().getBoolean("combat.abilities.enabled", true);
    }

    /**
     * Only non-finite or non-positive values revert to 1.0; there is no upper clamp. A 3.0 in the
     * file triples cooldowns, and 0 falls back to 1.0 rather than removing them.
     */
    public static double getCombatAbilitiesGlobalCooldownMultiplier() {
        double configured = getConfig().getDouble("combat.abilities.global_cooldown_multiplier", DEFAULT_ABILITIES_GLOBAL_COOLDOWN_MULTIPLIER);
        if (!Double.isFinite(configured) || configured <= 0.0D) {
            return DEFAULT_ABILITIES_GLOBAL_COOLDOWN_MULTIPLIER;
        }
        return configured;
    }

    public static boolean isCombatAbilitiesFeedbackEnabled() {
        return getConfig().getBoolean("combat.abilities.feedback.enabled", DEFAULT_ABILITIES_FEEDBACK_ENABLED);
    }

    public static boolean isCombatAbilitiesFeedbackActionBarEnabled() {
        return getConfig().getBoolean("combat.abilities.feedback.action_bar", DEFAULT_ABILITIES_FEEDBACK_ACTION_BAR);
    }

    public static boolean isCombatAbilitiesFeedbackSoundsEnabled() {
        return getConfig().getBoolean("combat.abilities.feedback.sounds", DEFAULT_ABILITIES_FEEDBACK_SOUNDS);
    }

    public static boolean isCombatAbilitiesFeedbackParticlesEnabled() {
        return getConfig().getBoolean("combat.abilities.feedback.particles", DEFAULT_ABILITIES_FEEDBACK_PARTICLES);
    }

    public static boolean isHeavyStrikeAbilityEnabled() {
        return getConfig().getBoolean("combat.abilities.heavy_strike.enabled", DEFAULT_ABILITIES_HEAVY_STRIKE_ENABLED);
    }

    /**
     * Non-positive input reverts to 1.5 before clamping between 1.0 and the current max
     * multiplier. Configured 5.0 gives 3.0, 0.5 gives 1.0 and -2 gives 1.5.
     */
    public static double getHeavyStrikeDamageMultiplier() {
        double configured = getConfig().getDouble("combat.abilities.heavy_strike.damage_multiplier", DEFAULT_ABILITIES_HEAVY_STRIKE_DAMAGE_MULTIPLIER);
        double safeValue = positiveOrDefault(configured, DEFAULT_ABILITIES_HEAVY_STRIKE_DAMAGE_MULTIPLIER);
        // The max multiplier is read fresh on every call, so lowering it in the file also lowers
        // this result after a reload, with no other change needed.
        return clamp(safeValue, 1.0D, getHeavyStrikeMaxDamageMultiplier());
    }

    /**
     * The max multiplier is clamped between 1.0 and the hard ceiling of 3.0. With the shipped
     * defaults a file can lower the cap but never raise it.
     */
    public static double getHeavyStrikeMaxDamageMultiplier() {
        double configured = getConfig().getDouble(
                "combat.abilities.heavy_strike.max_damage_multiplier",
                DEFAULT_ABILITIES_HEAVY_STRIKE_MAX_DAMAGE_MULTIPLIER);
        double safeValue = positiveOrDefault(configured, DEFAULT_ABILITIES_HEAVY_STRIKE_MAX_DAMAGE_MULTIPLIER);
        return clamp(safeValue, 1.0D, HARD_ABILITIES_HEAVY_STRIKE_MAX_DAMAGE_MULTIPLIER);
    }

    /**
     * Zero or negative input gives the 60-tick default, and then the 5-tick floor applies. For
     * example, 3 gives 5, while 0 gives 60.
     */
    public static int getHeavyStrikeCooldownTicks() {
        int configured = getConfig().getInt("combat.abilities.heavy_strike.cooldown_ticks", DEFAULT_ABILITIES_HEAVY_STRIKE_COOLDOWN_TICKS);
        return Math.max(MIN_ABILITIES_COOLDOWN_TICKS, positiveIntOrDefault(configured, DEFAULT_ABILITIES_HEAVY_STRIKE_COOLDOWN_TICKS));
    }

    /**
     * Non-positive or non-finite ranges revert to 3.5, and the rest are held between 0.1 and 6
     * blocks. So 10 gives 6.0.
     */
    public static double getHeavyStrikeRangeBlocks() {
        double configured = getConfig().getDouble("combat.abilities.heavy_strike.range", DEFAULT_ABILITIES_HEAVY_STRIKE_RANGE_BLOCKS);
        double safeValue = positiveOrDefault(configured, DEFAULT_ABILITIES_HEAVY_STRIKE_RANGE_BLOCKS);
        return clamp(safeValue, 0.1D, HARD_ABILITIES_HEAVY_STRIKE_MAX_RANGE_BLOCKS);
    }

    public static boolean isHeavyStrikePermissionRequired() {
        return getConfig().getBoolean("combat.abilities.heavy_strike.require_permission", DEFAULT_ABILITIES_HEAVY_STRIKE_REQUIRE_PERMISSION);
    }

    public static boolean isDashAbilityEnabled() {
        return getConfig().getBoolean("combat.abilities.dash.enabled", DEFAULT_ABILITIES_DASH_ENABLED);
    }

    public static int getDashCooldownTicks() {
        int configured = getConfig().getInt("combat.abilities.dash.cooldown_ticks", DEFAULT_ABILITIES_DASH_COOLDOWN_TICKS);
        return Math.max(MIN_ABILITIES_COOLDOWN_TICKS, positiveIntOrDefault(configured, DEFAULT_ABILITIES_DASH_COOLDOWN_TICKS));
    }

    /**
     * Dash strengths only get a finiteness check before clamping. A negative value therefore
     * becomes 0 (no push) instead of the default. For example, -1 gives 0.0, 3 gives 2.0 and NaN
     * gives 1.25.
     */
    public static double getDashHorizontalStrength() {
        double configured = getConfig().getDouble("combat.abilities.dash.horizontal_strength", DEFAULT_ABILITIES_DASH_HORIZONTAL_STRENGTH);
        double safeValue = finiteOrDefault(configured, DEFAULT_ABILITIES_DASH_HORIZONTAL_STRENGTH);
        return clamp(safeValue, 0.0D, HARD_ABILITIES_DASH_MAX_HORIZONTAL_STRENGTH);
    }

    /**
     * Vertical lift is kept between 0 and 0.20, so even a large configured value adds only a small
     * upward component.
     */
    public static double getDashVerticalStrength() {
        double configured = getConfig().getDouble("combat.abilities.dash.vertical_strength", DEFAULT_ABILITIES_DASH_VERTICAL_STRENGTH);
        double safeValue = finiteOrDefault(configured, DEFAULT_ABILITIES_DASH_VERTICAL_STRENGTH);
        return clamp(safeValue, 0.0D, HARD_ABILITIES_DASH_MAX_VERTICAL_STRENGTH);
    }

    public static boolean isDashPermissionRequired() {
        return getConfig().getBoolean("combat.abilities.dash.require_permission", DEFAULT_ABILITIES_DASH_REQUIRE_PERMISSION);
    }

    public static boolean isGuardAbilityEnabled() {
        return getConfig().getBoolean("combat.abilities.guard.enabled", DEFAULT_ABILITIES_GUARD_ENABLED);
    }

    /**
     * Like the other ability cooldowns, a non-positive value gives the default of 140, and the
     * 5-tick minimum is applied after that.
     */
    public static int getGuardCooldownTicks() {
        int configured = getConfig().getInt("combat.abilities.guard.cooldown_ticks", DEFAULT_ABILITIES_GUARD_COOLDOWN_TICKS);
        return Math.max(MIN_ABILITIES_COOLDOWN_TICKS, positiveIntOrDefault(configured, DEFAULT_ABILITIES_GUARD_COOLDOWN_TICKS));
    }

    /**
     * Guard duration has no minimum beyond being positive, so 1 tick is accepted.
     */
    public static int getGuardDurationTicks() {
        int configured = getConfig().getInt("combat.abilities.guard.duration_ticks", DEFAULT_ABILITIES_GUARD_DURATION_TICKS);
        return positiveIntOrDefault(configured, DEFAULT_ABILITIES_GUARD_DURATION_TICKS);
    }

    /**
     * The reduction is clamped twice: first to 0..1, then to the 0.90 hard ceiling, so a guard
     * never fully cancels damage. A configured 0.95 yields 0.90.
     */
    public static double getGuardDamageReduction() {
        double configured = getConfig().getDouble("combat.abilities.guard.damage_reduction", DEFAULT_ABILITIES_GUARD_DAMAGE_REDUCTION);
        double safeValue = clamp01(finiteOrDefault(configured, DEFAULT_ABILITIES_GUARD_DAMAGE_REDUCTION));
        return clamp(safeValue, 0.0D, HARD_ABILITIES_GUARD_MAX_DAMAGE_REDUCTION);
    }

    public static boolean isCombosEnabled() {
        return getConfig().getBoolean("combat.combos.enabled", DEFAULT_COMBOS_ENABLED);
    }

    public static double getDashToHeavyComboBonus() {
        double configured = getConfig().getDouble("combat.combos.dash_to_heavy_bonus", DEFAULT_COMBO_DASH_TO_HEAVY_BONUS);
        return clamp01(finiteOrDefault(configured, DEFAULT_COMBO_DASH_TO_HEAVY_BONUS));
    }

    public static double getGuardCounterComboBonus() {
        double configured = getConfig().getDouble("combat.combos.guard_counter_bonus", DEFAULT_COMBO_GUARD_COUNTER_BONUS);
        return clamp01(finiteOrDefault(configured, DEFAULT_COMBO_GUARD_COUNTER_BONUS));
    }

    /**
     * The combo window must be a positive tick count; 0 or negative reverts to 20.
     */
    public static int getComboWindowTicks() {
        int configured = getConfig().getInt("combat.combos.window_ticks", DEFAULT_COMBO_WINDOW_TICKS);
        return positiveIntOrDefault(configured, DEFAULT_COMBO_WINDOW_TICKS);
    }

    /**
     * Zero is accepted here and means unarmed hits add no flat damage; only negative or non-finite
     * values revert to 4.0.
     */
    public static double getUnarmedFlatDamage() {
        double configured = getConfig().getDouble("combat.unarmed_flat_damage", DEFAULT_UNARMED_FLAT_DAMAGE);
        if (!Double.isFinite(configured) || configured < 0.0D) {
            return DEFAULT_UNARMED_FLAT_DAMAGE;
        }
        return configured;
    }

    public static boolean isLogDamageEnabled() {
        return getConfig().getBoolean("combat.log-damage", false);
    }

    public static boolean isDebugEnabled() {
        return getConfig().getBoolean("combat.debug", false);
    }

    /**
     * Returned as read, in milliseconds, with 10,000 (ten seconds) only when the key is missing or
     * not numeric.
     */
    public static long getCombatDurationMillis() {
        return getConfig().getLong("combat.duration_millis", 10_000L);
    }

    /**
     * Delegates to AttributesConfig, whose tables are filled by load(). Reading the combat config
     * at least once first ensures those tables reflect combat.yml.
     */
    public static double getDefaultAttribute(AttributeType type) {
        return AttributesConfig.getDefaultAttribute(type);
    }

    public static double getPlayerAttribute(AttributeType type) {
        return AttributesConfig.getPlayerAttribute(type);
    }

    public static double getEntityAttribute(EntityType entityType, AttributeType type) {
        return AttributesConfig.getEntityAttribute(entityType, type);
    }

    /**
     * Identical to reloadConfiguration(); both rebuild the shared configuration and re-run the
     * dependent loaders.
     */
    public static void reload() {
        load();
    }

    /**
     * Lazy entry point used by every getter. The first call triggers load(), and the fallback
     * empty configuration guarantees a non-null result. In that case each getter returns its
     * built-in default.
     */
    public static FileConfiguration getConfig() {
        if (config == null) {
            load();
            if (config == null) {
                config = new YamlConfiguration();
            }
        }
        return config;
    }

    /**
     * Runs in a fixed order: copy the bundled file if absent, parse the disk file, attach the
     * bundled defaults, and then hand the finished configuration to the dependent loaders.
     * Reordering would let those loaders see a configuration without defaults.
     */
    private static void load() {
        RunestoneCombat plugin = RunestoneCombat.getInstance();
        // Without a plugin instance there is no data folder to read. An existing configuration is
        // kept as is, and only a missing one is replaced with an empty YAML configuration.
        if (plugin == null) {
            if (config == null) {
                config = new YamlConfiguration();
            }
            return;
        }
        File file = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);
        // The bundled combat.yml is written out only when no file exists. The false flag means an
        // existing user file is never overwritten.
        if (!file.exists()) {
            plugin.saveResource(CONFIG_FILE_NAME, false);
        }
        // The field is assigned before defaults are attached and before the debug check below.
        // Because of that, isDebugEnabled's call to getConfig sees a non-null value and does not
        // start another load.
        config = YamlConfiguration.loadConfiguration(file);
        // The bundled resource is read as UTF-8 and set as the defaults of the disk configuration.
        // The try-with-resources block closes the stream even when parsing fails.
        try (InputStream defConfigStream = plugin.getResource(CONFIG_FILE_NAME)) {
            if (defConfigStream != null) {
                YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)
                );
                config.setDefaults(defConfig);
            }
        } catch (IOException ex) {
            CombatLogger.warn("Failed to load " + CONFIG_FILE_NAME + " defaults: " + ex.getMessage());
        }
        // All dependent loaders receive the same configuration object, so settings for attributes,
        // mob attributes, XP, scaling and biome difficulty all come from this one combat.yml.
        AttributesConfig.load(config);
        MobCombatAttributesConfig.load(config);
        CombatXpConfig.load(config);
        CombatScalingConfig.load(config);
        BiomeDifficultyScaler.load(config);
        // The counts are read after AttributesConfig.load has run, so the log reflects the freshly
        // loaded tables.
        if (isDebugEnabled()) {
            CombatLogger.info(String.format(
                    "Loaded %s (default=%d, player=%d, entities=%d)",
                    CONFIG_FILE_NAME,
                    AttributesConfig.getDefaultAttributeCount(),
                    AttributesConfig.getPlayerAttributeCount(),
                    AttributesConfig.getEntityAttributeCount()
            ));
        }
    }

    /**
     * Replaces NaN and both infinities with the fallback and keeps every finite value, including
     * negatives, which callers clamp afterwards.
     */
    private static double finiteOrDefault(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Bounds a value to 0..1 inclusive. For example, 1.7 becomes 1.0 and -0.1 becomes 0.0.
     */
    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Rejects zero as well as negatives and non-finite values. This suits multipliers, ranges and
     * reference values, where 0 would make the setting useless.
     */
    private static double positiveOrDefault(double value, double fallback) {
        if (!Double.isFinite(value) || value <= 0.0D) {
            return fallback;
        }
        return value;
    }

    /**
     * Applies the upper bound first and then the lower one. If min ever exceeded max, the result
     * would be min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Integer counterpart of positiveOrDefault. An int read from YAML cannot be non-finite, so
     * only values of zero or below fall back.
     */
    private static int positiveIntOrDefault(int value, int fallback) {
        if (value <= 0) {
            return fallback;
        }
        return value;
    }

    /**
     * Maps NaN or infinity to 0 and raises negatives to 0, so the result is always a finite,
     * non-negative number.
     */
    private static double sanitizeNonNegative(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, value);
    }
}

package com.cyvivik.combat;

import com.cyvivik.combat.config.CombatConfig;
import com.cyvivik.combat.config.CombatXpConfig;
import com.cyvivik.combat.event.CombatLevelUpEvent;
import com.cyvivik.combat.logging.CombatLogger;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.events.RunestonePlayerLevelUpEvent;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.messaging.ColorUtil;
import com.cyvivik.core.xp.ProfessionXpCurve;

import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Handles awarding and managing Combat XP for players.
 */
public final class CombatXpManager {

    private CombatXpManager() {
        // Utility class
    }

    /**
     * Awards combat XP to a player based on the type of enemy killed.
     *
     * @param player The player who killed the enemy
     * @param entityType The type of entity that was killed
     */
    public static void awardCombatXp(Player player, EntityType entityType) {
        awardCombatXp(player, null, entityType);
    }

    /**
     * Awards combat XP to a player for killing a specific living entity instance.
     * This variant allows consideration of per-instance properties (like baby/adult)
     * and applies the configured world, biome and variant multipliers.
     *
     * @param player The killer
     * @param slain The living entity instance that was killed (may be null)
     * @param entityType The entity type used for the base XP lookup
     */
    public static void awardCombatXp(Player player, LivingEntity slain, EntityType entityType) {
        if (player == null || entityType == null) {
            return;
        }

        // Skip armor stands — decorative/cosmetic entities should not grant Combat XP
        if (entityType == EntityType.ARMOR_STAND) {
            return;
        }

        // If Combat XP is disabled in config, do nothing
        if (!CombatXpConfig.isEnabled()) {
            return;
        }

        // If permission-gated, ensure the player has the required permission
        if (CombatXpConfig.isPermissionRequired()) {
            String node = CombatXpConfig.getPermissionNode();
            if (node != null && !node.isEmpty() && !player.hasPermission(node)) {
                return;
            }
        }

        // Base XP lookup by creature type
        long baseXp = CombatXpConfig.getXpFor(entityType);
        if (baseXp <= 0) {
            return;
        }

        // Apply world, biome and variant (baby) multipliers, then round and clamp
        long finalXp = applyXpModifiers(player, slain, entityType, baseXp);

        // Rounding or a clamp minimum of zero can reduce a positive base to nothing; in that case
        // no XP is added and no action bar is shown.
        if (finalXp <= 0) {
            return;
        }

        // Add the XP to the player
        addCombatXp(player, finalXp);

        if (CombatConfig.isDebugEnabled()) {
            CombatLogger.debug(String.format("Awarded %d XP to %s for %s (base=%d)",
                    finalXp, player.getName(), entityType.name(), baseXp));
        }
    }

    /**
     * Gets the player's Combat profession XP.
     *
     * @param player The player
     * @return The player's Combat XP
     */
    public static long getCombatXp(Player player) {
        if (player == null) return 0L;
        if (!RunestoneCoreAPI.isAvailable()) return 0L;
        return RunestoneCoreAPI.get().getCombatXp(player.getUniqueId());
    }

    /**
     * Sets the player's Combat profession XP.
     *
     * @param player The player
     * @param totalXp The new total XP value
     */
    public static void setCombatXp(Player player, long totalXp) {
        if (player == null) return;
        if (!RunestoneCoreAPI.isAvailable()) return;

        // Negative totals are stored as zero. The level is derived from the clamped value, so
        // setting -50 behaves exactly like setting 0.
        long clamped = Math.max(0L, totalXp);

        // Level before mutation
        long previous = getCombatXp(player);
        int oldLevel = ProfessionXpCurve.levelFromTotalXp(previous, 99);

        int newLevel = ProfessionXpCurve.levelFromTotalXp(clamped, 99);

        // Persist via RunestoneCoreAPI
        RunestoneCoreAPI.get().setCombatXp(player.getUniqueId(), clamped);

        // Reapply attributes when the level changes
        reapplyAttributesForLevelChange(player, oldLevel, newLevel);

        // Only increases fire CombatLevelUpEvent. A decrease still reapplies attributes but
        // announces nothing, and no unified event is posted here, unlike in addCombatXp.
        if (newLevel > oldLevel && Bukkit.getServer() != null) {
            CombatLevelUpEvent event = new CombatLevelUpEvent(player, oldLevel, newLevel);
            Bukkit.getPluginManager().callEvent(event);
        }
    }

    /**
     * Adds XP to the player's Combat profession.
     *
     * @param player The player
     * @param amount The amount of XP to add
     */
    public static void addCombatXp(Player player, long amount) {
        if (player == null || amount <= 0) return;
        if (!RunestoneCoreAPI.isAvailable()) return;

        // Before adding
        long currentXp = getCombatXp(player);
        // Assumes the stored total plus amount fits in a long; an overflowing sum would wrap
        // negative and report a lower level.
        long newTotalXp = currentXp + amount;

        // Both levels are computed from the XP read before the add is persisted, so the level-up
        // check compares against the stored total and not the result of the API call.
        int oldLevel = ProfessionXpCurve.levelFromTotalXp(currentXp, 99);
        int newLevel = ProfessionXpCurve.levelFromTotalXp(newTotalXp, 99);

        // Persist via RunestoneCoreAPI
        RunestoneCoreAPI.get().addCombatXp(player.getUniqueId(), amount);

        player.sendActionBar(ColorUtil.format("<green>+" + amount + " Combat XP</green>"));

        // Reapply attributes on level change
        reapplyAttributesForLevelChange(player, oldLevel, newLevel);

        if (newLevel > oldLevel) {
            if (Bukkit.getServer() != null) {
                CombatLevelUpEvent legacyEvent = new CombatLevelUpEvent(player, oldLevel, newLevel);
                Bukkit.getPluginManager().callEvent(legacyEvent);
            }
            // Unified event
            try {
                // The level-up event is sent only when the level rises. A failure to post it is
                // caught and logged so that the XP already persisted and the Bukkit event already
                // fired are not undone.
                RunestoneCoreAPI.get().getEventBus().post(
                        new RunestonePlayerLevelUpEvent(player.getUniqueId(), "combat", oldLevel, newLevel, newTotalXp)
                );
            } catch (Throwable t) {
                CombatLogger.warn("Failed to dispatch RunestonePlayerLevelUpEvent: " + t.getMessage());
            }
        }
    }

    /**
     * Gives Combat XP to a player, rounding the amount to the nearest whole number.
     *
     * @param player The player
     * @param amount The amount of XP to give
     */
    public static void giveCombatXp(Player player, double amount) {
        // A null player is not checked here; addCombatXp returns early for it.
        if (amount <= 0) return;
        // Rounds half up, so 0.4 becomes 0, which addCombatXp then ignores, and 2.5 becomes 3.
        long xpToGive = Math.round(amount);
        addCombatXp(player, xpToGive);
    }

    /**
     * Gets the player's calculated Combat level derived from XP.
     *
     * @param player The player
     * @return The player's Combat level (1-99)
     */
    public static int getCombatLevel(Player player) {
        if (player == null) return 1;
        return ProfessionXpCurve.levelFromTotalXp(getCombatXp(player), 99);
    }

    // Internal helpers

    private static long applyXpModifiers(Player player, LivingEntity slain, EntityType entityType, long baseXp) {
        if (player == null) return baseXp;

        double worldMult = CombatXpConfig.getWorldMultiplier(player.getWorld().getEnvironment());
        // Resolve biome, fallback to toString()
        double biomeMult = 1.0;
        // Any failure in biome resolution or lookup leaves biomeMult at 1.0, so biome problems
        // never block the award.
        try {
            String biomeKey = resolveBiomeKeyLowercase(player);
            biomeMult = CombatXpConfig.getBiomeMultiplier(biomeKey);
        } catch (Throwable ignored) {
            // fallbacks to 1.0
        }

        // Variant (baby) multiplier
        boolean isBaby = isBabyVariant(slain);
        double variantMult = CombatXpConfig.getVariantMultiplier(isBaby);

        // Multipliers combine by product. For example, base 10 × world 1.5 × biome 2.0 × baby 0.5
        // gives 15.0 before rounding.
        double result = baseXp * worldMult * biomeMult * variantMult;
        long rounded = CombatXpConfig.getRounding().apply(result);

        // Clamp
        long min = CombatXpConfig.getClampMin();
        long max = CombatXpConfig.getClampMax();
        // The clamp runs after rounding and assumes min ≤ max; if min were greater, max would win.
        if (rounded < min) rounded = min;
        if (rounded > max) rounded = max;

        return rounded;
    }

    private static boolean isBabyVariant(LivingEntity entity) {
        if (entity == null) return false;
        try {
            // Ageable is checked first. The reflective isBaby() lookup is reached only for
            // entities that are not Ageable, and a non-Boolean result counts as adult.
            if (entity instanceof org.bukkit.entity.Ageable ageable) {
                return !ageable.isAdult();
            }
            // Fallback: some entities may expose isBaby()
            try {
                java.lang.reflect.Method m = entity.getClass().getMethod("isBaby");
                Object val = m.invoke(entity);
                return val instanceof Boolean baby && baby;
            } catch (NoSuchMethodException ignored) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Biome resolution helpers that work across Bukkit APIs and NamespacedKey forms
    private static String resolveBiomeKeyLowercase(Player player) {
        // Biome is taken at the killer's position, not the slain entity's.
        org.bukkit.block.Biome biome = player.getLocation().getBlock().getBiome();
        // Try getKey()
        try {
            // Each accessor is tried reflectively, so the code runs whether the server API exposes
            // getKey(), key(), or neither. Any failure falls through to the next form.
            java.lang.reflect.Method getKey = biome.getClass().getMethod("getKey");
            Object keyObj = getKey.invoke(biome);
            String path = extractPathFromKeyObject(keyObj);
            if (path != null) return path.toLowerCase(Locale.ROOT);
        } catch (NoSuchMethodException ignored) {
            // fall through
        } catch (Throwable ignored) {}
        // Try key()
        try {
            java.lang.reflect.Method keyMethod = biome.getClass().getMethod("key");
            Object keyObj = keyMethod.invoke(biome);
            String path = extractPathFromKeyObject(keyObj);
            if (path != null) return path.toLowerCase(Locale.ROOT);
        } catch (NoSuchMethodException ignored) {
            // fall through
        } catch (Throwable ignored) {}
        // Fallback
        return biome.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * If the player's Combat level changed, reapply scaled attributes.
     */
    private static void reapplyAttributesForLevelChange(Player player, int oldLevel, int newLevel) {
        if (player == null) return;
        // The hook runs only when the level actually changes, in either direction.
        if (newLevel == oldLevel) return;
        // The volatile field is read once into a local, so a concurrent test reset cannot leave a
        // null between the check and the call.
        Consumer<Player> hook = attributeReapplyHook;
        if (hook == null) {
            hook = DEFAULT_ATTRIBUTE_REAPPLY_HOOK;
        }
        hook.accept(player);
    }

    private static String extractPathFromKeyObject(Object keyObj) {
        if (keyObj == null) return null;
        // NamespacedKey path
        try {
            // For a NamespacedKey only the path is returned, without the namespace, so config keys
            // look like "plains".
            if (keyObj instanceof NamespacedKey nk) {
                return nk.getKey();
            }
        } catch (Throwable ignored) {}
        // value() may return String
        try {
            java.lang.reflect.Method value = keyObj.getClass().getMethod("value");
            Object v = value.invoke(keyObj);
            if (v instanceof String s) return stripNamespace(s);
        } catch (Throwable ignored) {}
        // getKey() may return String
        try {
            java.lang.reflect.Method getKey = keyObj.getClass().getMethod("getKey");
            Object v = getKey.invoke(keyObj);
            if (v instanceof String s) return stripNamespace(s);
        } catch (Throwable ignored) {}
        // asString() may return String
        try {
            java.lang.reflect.Method asString = keyObj.getClass().getMethod("asString");
            Object v = asString.invoke(keyObj);
            if (v instanceof String s) return stripNamespace(s);
        } catch (Throwable ignored) {}
        return null;
    }

    private static String stripNamespace(String namespaced) {
        if (namespaced == null) return null;
        int idx = namespaced.indexOf(':');
        // Only the first colon splits. A trailing colon such as "minecraft:" returns the input
        // unchanged rather than an empty string.
        return (idx >= 0 && idx + 1 < namespaced.length()) ? namespaced.substring(idx + 1) : namespaced;
    }

    /**
     * Shutdown cleanup, if necessary.
     */
    public static void shutdown() {
        // No in-memory caches to clear currently.
        CombatLogger.info("Combat XP Manager shutdown.");
    }

    // Test hooks for unit tests

    private static final Consumer<Player> DEFAULT_ATTRIBUTE_REAPPLY_HOOK = AttributeManager::applyScaledPlayerAttributes;
    private static volatile Consumer<Player> attributeReapplyHook = DEFAULT_ATTRIBUTE_REAPPLY_HOOK;

    static void setAttributeReapplyHookForTesting(Consumer<Player> hook) {
        // Passing null restores the default hook, so the field never stays null through this path.
        attributeReapplyHook = (hook != null) ? hook : DEFAULT_ATTRIBUTE_REAPPLY_HOOK;
    }

    static void resetAttributeReapplyHookForTesting() {
        attributeReapplyHook = DEFAULT_ATTRIBUTE_REAPPLY_HOOK;
    }
}

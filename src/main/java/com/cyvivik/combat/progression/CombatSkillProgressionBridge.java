/*
 * Connects this plugin's combat skills to RunestoneCore. Skill ids are normalized, with "agility"
 * mapped to "exploration", and registration is checked through a predicate. Levels are read
 * through a supplied XP service, and every failure becomes false or 0. The static register and
 * unregister methods add or remove a "combat" skill definition in the core registry, whose add and
 * set callbacks route to CombatXpManager for online players and to the core API otherwise. The
 * public constructor wires both lookups to RunestoneCoreAPI, while the package-private one accepts
 * other suppliers.
 */
package com.cyvivik.combat.progression;

import com.cyvivik.combat.CombatXpManager;
import com.cyvivik.combat.logging.CombatLogger;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.RunestoneXPService;
import com.cyvivik.core.api.SkillDef;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Centralizes optional combat-skill integration with RunestoneCore.
 */
public final class CombatSkillProgressionBridge {

    public static final String SKILL_COMBAT = "combat";
    public static final String SKILL_STRENGTH = "strength";
    public static final String SKILL_DEFENSE = "defense";
    public static final String SKILL_EXPLORATION = "exploration";

    /**
     * normalizeSkillSource rewrites this source id to SKILL_EXPLORATION, so agility lookups read
     * the exploration skill.
     */
    public static final String SOURCE_AGILITY = "agility";

    private final Supplier<RunestoneXPService> xpServiceSupplier;
    private final Predicate<String> skillRegisteredPredicate;

    public CombatSkillProgressionBridge() {
        this(CombatSkillProgressionBridge::resolveXpServiceFromCoreApi,
                CombatSkillProgressionBridge::isRegisteredInCoreRegistry);
    }

    /**
     * Both arguments are checked for null here, so a missing lookup fails at construction rather
     * than on first use.
     */
    CombatSkillProgressionBridge(Supplier<RunestoneXPService> xpServiceSupplier,
                                 Predicate<String> skillRegisteredPredicate) {
        this.xpServiceSupplier = Objects.requireNonNull(xpServiceSupplier, "xpServiceSupplier");
        this.skillRegisteredPredicate = Objects.requireNonNull(skillRegisteredPredicate, "skillRegisteredPredicate");
    }

    /**
     * Returns "" for null or blank input, otherwise trims and lower-cases with Locale.ROOT; for
     * example " Agility " becomes "exploration" and "Strength " becomes "strength".
     */
    public static String normalizeSkillSource(String sourceSkillId) {
        if (sourceSkillId == null || sourceSkillId.isBlank()) {
            return "";
        }

        String normalized = sourceSkillId.trim().toLowerCase(Locale.ROOT);
        if (SOURCE_AGILITY.equals(normalized)) {
            return SKILL_EXPLORATION;
        }
        return normalized;
    }

    public boolean isSkillRegistered(String sourceSkillId) {
        String normalized = normalizeSkillSource(sourceSkillId);
        if (normalized.isBlank()) {
            return false;
        }

        // Any throwable from the predicate counts as not registered instead of reaching the
        // caller.
        try {
            return skillRegisteredPredicate.test(normalized);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns a bonus-level view of RunestoneCore's 1..99 skill level,
     * computed as {@code max(0, level - 1)}.
     *
     * @return bonus-level view (0 for level 1, 98 for level 99), or 0 when the skill is not registered.
     */
    public int resolveEffectiveSkillLevel(Player player, String sourceSkillId) {
        if (player == null) {
            return 0;
        }

        String normalized = normalizeSkillSource(sourceSkillId);
        // isSkillRegistered normalizes again, which is harmless because normalizing an already
        // normalized id returns it unchanged.
        if (normalized.isBlank() || !isSkillRegistered(normalized)) {
            return 0;
        }

        RunestoneXPService xpService;
        try {
            // The supplier is asked on every call, so the service is looked up afresh each time,
            // and a throwing supplier yields 0.
            xpService = xpServiceSupplier.get();
        } catch (Throwable ignored) {
            return 0;
        }

        if (xpService == null) {
            return 0;
        }

        try {
            int level = xpService.getLevel(player.getUniqueId(), normalized);
            // A level of 0 or below from the service clamps to 0 rather than going negative.
            return Math.max(0, level - 1);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Register the combat skill with RunestoneCore.
     * This is guarded so it is safe to call even if RunestoneCore is not present.
     */
    public static void register() {
        try {
            RunestoneCoreAPI api = RunestoneCoreAPI.get();
            // The core registry holds these method references and calls them later, and none of
            // them depends on an instance of this class.
            api.getSkillsRegistry().register(new SkillDef(
                    SKILL_COMBAT,
                    "Combat",
                    99,
                    CombatSkillProgressionBridge::readCombatXp,
                    CombatSkillProgressionBridge::mutateCombatXpAdd,
                    CombatSkillProgressionBridge::mutateCombatXpSet
            ));
            CombatLogger.info("Registered combat skill in RunestoneCore skills registry.");
        } catch (Throwable t) {
            // Any throwable, including linkage errors, is logged with only its message and is not
            // rethrown to the caller.
            CombatLogger.warn("Failed to register combat skill: " + t.getMessage());
        }
    }

    /** Unregister the combat skill from RunestoneCore. */
    public static void unregister() {
        try {
            // When the core is not available nothing is unregistered and nothing is logged.
            if (RunestoneCoreAPI.isAvailable()) {
                RunestoneCoreAPI.get().getSkillsRegistry().unregister(SKILL_COMBAT);
                CombatLogger.info("Unregistered combat skill from RunestoneCore skills registry.");
            }
        } catch (Throwable t) {
            CombatLogger.warn("Failed to unregister combat skill: " + t.getMessage());
        }
    }

    private static long readCombatXp(UUID playerId) {
        return RunestoneCoreAPI.readCombatTotalXp(playerId);
    }

    private static boolean mutateCombatXpAdd(UUID playerId, long amount, String reason) {
        // Zero or negative amounts are rejected with false, so only positive gains are applied.
        if (playerId == null || amount <= 0L) {
            return false;
        }

        // Online players are updated through CombatXpManager; offline or unknown players fall back
        // to the core API.
        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            CombatXpManager.addCombatXp(player, amount);
            return true;
        }

        try {
            RunestoneCoreAPI.get().addCombatXp(playerId, amount);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean mutateCombatXpSet(UUID playerId, long totalXp, String reason) {
        // A total of 0 is accepted as a reset, while negative totals return false.
        if (playerId == null || totalXp < 0L) {
            return false;
        }

        Player player = Bukkit.getPlayer(playerId);
        if (player != null && player.isOnline()) {
            CombatXpManager.setCombatXp(player, totalXp);
            return true;
        }

        try {
            RunestoneCoreAPI.get().setCombatXp(playerId, Math.max(0L, totalXp));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null when the core is unavailable or throws, which resolveEffectiveSkillLevel turns
     * into 0.
     */
    private static RunestoneXPService resolveXpServiceFromCoreApi() {
        if (!RunestoneCoreAPI.isAvailable()) {
            return null;
        }

        try {
            return RunestoneCoreAPI.get().getXpService();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isRegisteredInCoreRegistry(String skillId) {
        if (skillId == null || skillId.isBlank() || !RunestoneCoreAPI.isAvailable()) {
            return false;
        }

        try {
            // A skill counts as registered only when the registry returns a present value for the
            // id.
            return RunestoneCoreAPI.get().getSkillsRegistry().get(skillId).isPresent();
        } catch (Throwable ignored) {
            return false;
        }
    }
}

/*
 * Static registry and cooldown tracker for combat abilities. init clears all state, registers the
 * three built-in abilities from CombatConfig and hooks a resource bar segment; shutdown clears the
 * state and unhooks the segment. executeAbility runs resolveUsability's checks in order, then
 * starts a cooldown scaled by the global multiplier. Cooldowns go to CooldownAPI when it reports
 * itself available and to an in-memory map of expiry times otherwise, and reads make the same
 * choice, so entries written to one store are not seen through the other. The resource bar shows
 * the built-in cooldowns that are still running, in seconds.
 */
package com.cyvivik.combat.abilities;

import com.cyvivik.combat.config.CombatConfig;
import com.cyvivik.core.cooldown.CooldownAPI;
import com.cyvivik.core.cooldown.CooldownKey;
import com.cyvivik.core.ui.ResourceBarAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class CombatAbilityManager {
    /**
     * Namespace for CooldownAPI keys; clearPlayerCooldowns clears only this namespace, so the
     * player's other cooldowns stay intact.
     */
    private static final String ABILITY_COOLDOWN_NAMESPACE = "combat_ability";
    private static final int LIVE_COOLDOWN_TICKER_PERIOD_TICKS = 20;
    private static final int LIVE_COOLDOWN_TICKER_DURATION_TICKS = 25;
    private static final String HEAVY_STRIKE_ACTION_BAR_LABEL = "<red>Heavy Strike</red>";
    private static final String DASH_ACTION_BAR_LABEL = "<aqua>Dash</aqua>";
    private static final String GUARD_ACTION_BAR_LABEL = "<gold>Guard</gold>";

    public static final CombatAbilityId HEAVY_STRIKE_ABILITY_ID = CombatAbilityId.from("heavy_strike");
    public static final CombatAbilityId DASH_ABILITY_ID = CombatAbilityId.from("dash");
    public static final CombatAbilityId GUARD_ABILITY_ID = CombatAbilityId.from("guard");
    /**
     * Fixed order used by both the cooldown snapshot and the action bar line, so entries always
     * appear as Heavy Strike, Dash, Guard whatever the registration order.
     */
    private static final List<CombatAbilityId> BUILT_IN_ABILITY_ORDER = List.of(
        HEAVY_STRIKE_ABILITY_ID,
        DASH_ABILITY_ID,
        GUARD_ABILITY_ID
    );

    /**
     * Keyed by the normalized id, so registering an id again replaces the earlier definition.
     */
    private static final Map<CombatAbilityId, CombatAbilityDefinition> REGISTERED_ABILITIES = new ConcurrentHashMap<>();
    /**
     * Fallback store mapping player UUID to ability id to absolute expiry time in epoch
     * milliseconds; it is used only when CooldownAPI is unavailable.
     */
    private static final Map<UUID, Map<CombatAbilityId, Long>> FALLBACK_COOLDOWNS = new ConcurrentHashMap<>();

    private static int liveCooldownTickerTaskId = -1;

    private CombatAbilityManager() {}

    public static void init() {
        // Clearing first makes init repeatable: definitions are rebuilt from the current
        // CombatConfig values and fallback cooldowns are dropped, while cooldowns held by
        // CooldownAPI are left as they are.
        REGISTERED_ABILITIES.clear();
        FALLBACK_COOLDOWNS.clear();
        registerBuiltInAbilities();
        // registerOrReplace keeps a repeated init from adding a second segment under the same key.
        ResourceBarAPI.registerOrReplace(
            "combat_cooldowns",
            CombatAbilityManager::getResourceBarSegment
        );
    }

    public static void shutdown() {
        REGISTERED_ABILITIES.clear();
        FALLBACK_COOLDOWNS.clear();
        ResourceBarAPI.unregister("combat_cooldowns");
    }

    public static void registerAbility(CombatAbilityDefinition definition) {
        if (definition == null) {
            return;
        }
        REGISTERED_ABILITIES.put(definition.getId(), definition);
    }

    public static void unregisterAbility(CombatAbilityId abilityId) {
        if (abilityId == null) {
            return;
        }
        REGISTERED_ABILITIES.remove(abilityId);
    }

    /**
     * Returns a read-only view rather than a copy, so it reflects later registrations and
     * removals.
     */
    public static Map<CombatAbilityId, CombatAbilityDefinition> getRegisteredAbilitiesSnapshot() {
        return Collections.unmodifiableMap(REGISTERED_ABILITIES);
    }

    public static CombatAbilityExecutionResult executeAbility(Player player, String rawAbilityId) {
        // A raw id that cannot be parsed yields UNKNOWN_ABILITY with a null id before any system
        // or player check. In the typed overload, SYSTEM_DISABLED and PLAYER_INELIGIBLE are
        // checked first.
        CombatAbilityId abilityId = parseAbilityId(rawAbilityId);
        if (abilityId == null) {
            return CombatAbilityExecutionResult.of(CombatAbilityExecutionStatus.UNKNOWN_ABILITY, null);
        }
        return executeAbility(player, abilityId);
    }

    public static CombatAbilityExecutionResult executeAbility(Player player, CombatAbilityId abilityId) {
        CombatAbilityExecutionResult usability = resolveUsability(player, abilityId);
        if (usability.getStatus() != CombatAbilityExecutionStatus.READY) {
            return usability;
        }

        // The lookup is repeated; if the ability was unregistered after the check, this returns
        // UNKNOWN_ABILITY instead of starting a cooldown.
        CombatAbilityDefinition definition = REGISTERED_ABILITIES.get(abilityId);
        if (definition == null) {
            return CombatAbilityExecutionResult.of(CombatAbilityExecutionStatus.UNKNOWN_ABILITY, abilityId);
        }

        // Example: 40 ticks with a multiplier of 1.5 gives 60 ticks, which is 3000 ms.
        long cooldownMillis = resolveCooldownMillis(
            definition.getCooldownTicks(),
            CombatConfig.getCombatAbilitiesGlobalCooldownMultiplier()
        );
        // An ability with zero ticks never records a cooldown and can run again at once.
        if (cooldownMillis > 0L) {
            startCooldown(player.getUniqueId(), abilityId, cooldownMillis);
        }

        return CombatAbilityExecutionResult.of(CombatAbilityExecutionStatus.EXECUTED, abilityId);
    }

    /**
     * Checks run in a fixed order and the first failure wins: system switch, player eligibility,
     * null id, registration, enabled flag, then cooldown. For example, a dead player asking for an
     * unregistered id gets PLAYER_INELIGIBLE.
     */
    public static CombatAbilityExecutionResult resolveUsability(Player player, CombatAbilityId abilityId) {
        if (!CombatConfig.isCombatAbilitiesEnabled()) {
            return CombatAbilityExecutionResult.of(CombatAbilityExecutionStatus.SYSTEM_DISABLED, abilityId);
        }
        if (!isEligiblePlayer(player)) {
            return CombatAbilityExecutionResult.of(CombatAbilityExecutionStatus.PLAYER_INELIGIBLE, abilityId);
        }
        if (abilityId == null) {
            return CombatAbilityExecutionResult.of(CombatAbilityExecutionStatus.UNKNOWN_ABILITY, null);
        }

        CombatAbilityDefinition definition = REGISTERED_ABILITIES.get(abilityId);
        if (definition == null) {
            return CombatAbilityExecutionResult.of(CombatAbilityExecutionStatus.UNKNOWN_ABILITY, abilityId);
        }
        if (!definition.isEnabled()) {
            return CombatAbilityExecutionResult.of(CombatAbilityExecutionStatus.ABILITY_DISABLED, abilityId);
        }

        // On the fallback path, this read may also remove an expired entry.
        long remainingTicks = getRemainingCooldownTicks(player.getUniqueId(), abilityId);
        if (remainingTicks > 0L) {
            return CombatAbilityExecutionResult.cooldown(abilityId, remainingTicks);
        }

        return CombatAbilityExecutionResult.of(CombatAbilityExecutionStatus.READY, abilityId);
    }

    public static boolean isAbilityUsable(Player player, CombatAbilityId abilityId) {
        return resolveUsability(player, abilityId).getStatus() == CombatAbilityExecutionStatus.READY;
    }

    public static void clearPlayerCooldowns(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // The core namespace is cleared only while the service is up, but the fallback map is
        // always dropped, because either store may hold entries written earlier.
        if (isCoreCooldownServiceAvailable()) {
            CooldownAPI.clearNamespace(playerId, ABILITY_COOLDOWN_NAMESPACE);
        }
        FALLBACK_COOLDOWNS.remove(playerId);
    }

    public static void clearAllFallbackCooldowns() {
        FALLBACK_COOLDOWNS.clear();
    }

    /**
     * Returns only abilities with time left, in BUILT_IN_ABILITY_ORDER; a null or ineligible
     * player gets an empty immutable map.
     */
    static Map<CombatAbilityId, Long> getActiveBuiltInCooldownSnapshot(Player player) {
        if (!isEligiblePlayer(player)) {
            return Collections.emptyMap();
        }

        UUID playerId = player.getUniqueId();
        Map<CombatAbilityId, Long> snapshot = new LinkedHashMap<>();
        for (CombatAbilityId abilityId : BUILT_IN_ABILITY_ORDER) {
            long remainingTicks = getRemainingCooldownTicks(playerId, abilityId);
            if (remainingTicks > 0L) {
                snapshot.put(abilityId, remainingTicks);
            }
        }
        return snapshot;
    }

    /**
     * Rounds to the nearest second but never shows 0 while time remains: 5 ticks is 0.25 s, which
     * rounds to 0 and is raised to 1; 30 ticks is 1.5 s, which rounds to 2.
     */
    static long resolveCooldownSeconds(long remainingCooldownTicks) {
        if (remainingCooldownTicks <= 0L) {
            return 0L;
        }
        return Math.max(1L, Math.round(remainingCooldownTicks / 20.0));
    }

    static String formatCooldownSeconds(long remainingCooldownTicks) {
        return resolveCooldownSeconds(remainingCooldownTicks) + "s";
    }

    /**
     * Iterates the built-in order rather than the map, so ids other than the three built-ins are
     * ignored. Example: Dash at 30 ticks and Guard at 100 ticks give "<gray>Cooldowns:</gray>
     * <aqua>Dash</aqua><gray> 2s</gray> <dark_gray>|</dark_gray> <gold>Guard</gold><gray>
     * 5s</gray>".
     */
    static String formatBuiltInCooldownTickerLine(Map<CombatAbilityId, Long> activeCooldowns) {
        if (activeCooldowns == null || activeCooldowns.isEmpty()) {
            return "";
        }

        List<String> entries = new ArrayList<>();
        for (CombatAbilityId abilityId : BUILT_IN_ABILITY_ORDER) {
            Long remainingTicks = activeCooldowns.get(abilityId);
            if (remainingTicks != null && remainingTicks > 0L) {
                entries.add(formatAbilityActionBarLabel(abilityId)
                    + "<gray> " + formatCooldownSeconds(remainingTicks) + "</gray>");
            }
        }

        // Gives an empty string, not null, when no entry qualifies.
        if (entries.isEmpty()) {
            return "";
        }
        return "<gray>Cooldowns:</gray> " + String.join(" <dark_gray>|</dark_gray> ", entries);
    }

    /**
     * Accepts either an id or a display name: "Heavy Strike" and "heavy-strike" both normalize to
     * heavy_strike. Other input that forms a valid id is labelled by the id overload; anything
     * else is shown as the trimmed raw text in white, or as "Ability" when blank.
     */
    public static String formatAbilityActionBarLabel(String rawAbilityNameOrId) {
        String normalized = rawAbilityNameOrId == null
            ? ""
            : rawAbilityNameOrId.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if ("heavy_strike".equals(normalized)) {
            return HEAVY_STRIKE_ACTION_BAR_LABEL;
        }
        if ("dash".equals(normalized)) {
            return DASH_ACTION_BAR_LABEL;
        }
        if ("guard".equals(normalized)) {
            return GUARD_ACTION_BAR_LABEL;
        }

        // Spaces were already replaced, so "Power Slam" parses as power_slam and is labelled with
        // its registered name, or as "Power Slam" through title casing when it is unregistered.
        CombatAbilityId parsed = parseAbilityId(normalized);
        if (parsed != null) {
            return formatAbilityActionBarLabel(parsed);
        }

        // Reached for null, blank, or text with characters the id pattern rejects, such as
        // "Slam!".
        String readable = rawAbilityNameOrId == null || rawAbilityNameOrId.isBlank()
            ? "Ability"
            : rawAbilityNameOrId.trim();
        return "<white>" + readable + "</white>";
    }

    static String formatAbilityActionBarLabel(CombatAbilityId abilityId) {
        if (HEAVY_STRIKE_ABILITY_ID.equals(abilityId)) {
            return HEAVY_STRIKE_ACTION_BAR_LABEL;
        }
        if (DASH_ABILITY_ID.equals(abilityId)) {
            return DASH_ACTION_BAR_LABEL;
        }
        if (GUARD_ABILITY_ID.equals(abilityId)) {
            return GUARD_ACTION_BAR_LABEL;
        }
        // Any id other than the built-ins is labelled with its resolved display name.
        return "<white>" + resolveAbilityDisplayName(abilityId) + "</white>";
    }

    /**
     * Turns the validation exception into null, which callers treat as an unknown ability.
     */
    static CombatAbilityId parseAbilityId(String rawAbilityId) {
        try {
            return CombatAbilityId.from(rawAbilityId);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * A multiplier that is non-finite, zero or negative falls back to 1.0, and ticks convert at 50
     * ms each. Example: 7 ticks with 0.5 gives 3.5, which rounds to 4 ticks, so 200 ms.
     */
    static long resolveCooldownMillis(int cooldownTicks, double multiplier) {
        int safeTicks = Math.max(0, cooldownTicks);
        double safeMultiplier = Double.isFinite(multiplier) && multiplier > 0D ? multiplier : 1.0D;
        long effectiveTicks = Math.max(0L, Math.round(safeTicks * safeMultiplier));
        return effectiveTicks * 50L;
    }

    private static boolean isEligiblePlayer(Player player) {
        // Null, offline or dead players cannot use abilities and are shown no cooldowns.
        return player != null && player.isOnline() && !player.isDead();
    }

    private static long getRemainingCooldownTicks(UUID playerId, CombatAbilityId abilityId) {
        long now = System.currentTimeMillis();
        long remainingMillis;
        if (isCoreCooldownServiceAvailable()) {
            // Uses the full key built from the same namespace and id value that startCooldown
            // writes with.
            remainingMillis = CooldownAPI.getRemaining(playerId, toCooldownKey(abilityId).getFullKey());
        } else {
            remainingMillis = getRemainingFallbackCooldownMillis(playerId, abilityId, now);
        }
        return toTicks(remainingMillis);
    }

    private static void startCooldown(UUID playerId, CombatAbilityId abilityId, long cooldownMillis) {
        // Also rejects non-positive durations here, independent of the caller's check.
        if (cooldownMillis <= 0L) {
            return;
        }

        if (isCoreCooldownServiceAvailable()) {
            CooldownAPI.setCooldown(playerId, toCooldownKey(abilityId).getFullKey(), cooldownMillis);
            return;
        }

        // Stores an absolute expiry so the remaining time is measured later against the clock;
        // starting again overwrites any running cooldown for the same ability.
        long expiresAt = System.currentTimeMillis() + cooldownMillis;
        FALLBACK_COOLDOWNS
            .computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>())
            .put(abilityId, expiresAt);
    }

    /**
     * Cleans up lazily: an expired entry is removed when it is read, and a player's map is removed
     * once empty, so this store shrinks only through reads or clears.
     */
    private static long getRemainingFallbackCooldownMillis(UUID playerId, CombatAbilityId abilityId, long now) {
        Map<CombatAbilityId, Long> playerCooldowns = FALLBACK_COOLDOWNS.get(playerId);
        if (playerCooldowns == null) {
            return 0L;
        }

        Long expiresAt = playerCooldowns.get(abilityId);
        if (expiresAt == null) {
            return 0L;
        }

        long remaining = expiresAt - now;
        if (remaining <= 0L) {
            playerCooldowns.remove(abilityId);
            if (playerCooldowns.isEmpty()) {
                FALLBACK_COOLDOWNS.remove(playerId);
            }
            return 0L;
        }
        return remaining;
    }

    private static CooldownKey toCooldownKey(CombatAbilityId abilityId) {
        return new CooldownKey(ABILITY_COOLDOWN_NAMESPACE, abilityId.value());
    }

    /**
     * Rounds up and keeps at least 1 tick, so any positive remainder still counts as cooling down:
     * 1 ms gives 1 tick and 120 ms gives 3.
     */
    private static long toTicks(long millis) {
        if (millis <= 0L) {
            return 0L;
        }
        return Math.max(1L, (long) Math.ceil(millis / 50.0));
    }

    private static boolean isCoreCooldownServiceAvailable() {
        return CooldownAPI.isAvailable();
    }

    /**
     * Returns null when abilities or their action bar feedback are switched off; otherwise it
     * returns the ticker line, which is empty when nothing is cooling down.
     */
    private static String getResourceBarSegment(Player player) {
        if (!CombatConfig.isCombatAbilitiesEnabled()) {
            return null;
        }
        if (!CombatConfig.isCombatAbilitiesFeedbackEnabled()
                || !CombatConfig.isCombatAbilitiesFeedbackActionBarEnabled()) {
            return null;
        }
        Map<CombatAbilityId, Long> snapshot = getActiveBuiltInCooldownSnapshot(player);
        return formatBuiltInCooldownTickerLine(snapshot);
    }

    /**
     * Order of preference: the registered display name, then the built-in English name, then the
     * title-cased id value. A registered definition always has a non-blank name, so a custom id
     * registered without a name shows its raw value, such as "power_slam"; title casing applies
     * only to unregistered ids.
     */
    private static String resolveAbilityDisplayName(CombatAbilityId abilityId) {
        if (abilityId == null) {
            return "Ability";
        }

        CombatAbilityDefinition definition = REGISTERED_ABILITIES.get(abilityId);
        if (definition != null) {
            String displayName = definition.getDisplayName();
            if (displayName != null && !displayName.isBlank()) {
                return displayName.trim();
            }
        }

        if (HEAVY_STRIKE_ABILITY_ID.equals(abilityId)) {
            return "Heavy Strike";
        }
        if (DASH_ABILITY_ID.equals(abilityId)) {
            return "Dash";
        }
        if (GUARD_ABILITY_ID.equals(abilityId)) {
            return "Guard";
        }

        String raw = abilityId.value();
        if (raw == null || raw.isBlank()) {
            return "Ability";
        }
        // Underscores and hyphens become spaces but dots stay, so "fire.ball" gives "Fire.ball".
        return toTitleCase(raw.replace('_', ' ').replace('-', ' '));
    }

    private static String toTitleCase(String raw) {
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return "Ability";
        }

        // Splitting on runs of whitespace collapses repeated separators: "a__b" becomes "A B".
        String[] words = normalized.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                if (!out.isEmpty()) {
                    out.append(' ');
                }
                out.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    out.append(word.substring(1));
                }
            }
        }
        return out.isEmpty() ? "Ability" : out.toString();
    }

    /**
     * Cooldown lengths and enabled flags are read from CombatConfig only here, so config changes
     * take effect only when init runs again.
     */
    private static void registerBuiltInAbilities() {
        registerAbility(new CombatAbilityDefinition(
            HEAVY_STRIKE_ABILITY_ID,
            CombatConfig.getHeavyStrikeCooldownTicks(),
            CombatConfig.isHeavyStrikeAbilityEnabled(),
            "Heavy Strike"
        ));
        registerAbility(new CombatAbilityDefinition(
            DASH_ABILITY_ID,
            CombatConfig.getDashCooldownTicks(),
            CombatConfig.isDashAbilityEnabled(),
            "Dash"
        ));
        registerAbility(new CombatAbilityDefinition(
            GUARD_ABILITY_ID,
            CombatConfig.getGuardCooldownTicks(),
            CombatConfig.isGuardAbilityEnabled(),
            "Guard"
        ));
    }

}

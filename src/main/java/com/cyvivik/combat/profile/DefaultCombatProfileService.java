/*
 * Builds, caches and looks up per-entity combat profiles: for each attribute type, a resolved stat
 * plus a breakdown of the sources that make it up, a version and string metadata. Players start
 * from config base values, add combat-level scaling and equipment bonuses, then may take the
 * stored live attribute value. Mobs start from a per-entity-type template, optionally multiplied
 * by biome and baby/adult factors, add equipment, and in the automatic mode take the stored live
 * value. The rebuild methods write every built profile into the cache. Lookups by entity fall back
 * to a rebuild on a miss; lookups by UUID only read the cache.
 */
package com.cyvivik.combat.profile;

import com.cyvivik.combat.CombatXpManager;
import com.cyvivik.combat.config.CombatConfig;
import com.cyvivik.combat.config.CombatScalingConfig;
import com.cyvivik.combat.config.CombatXpConfig;
import com.cyvivik.combat.scaling.BiomeDifficultyScaler;
import com.cyvivik.core.attributes.Attribute;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.attributes.AttributeSet;
import com.cyvivik.core.attributes.AttributeType;
import com.cyvivik.core.attributes.AttributesConfig;
import com.cyvivik.core.attributes.MobCombatAttributesConfig;
import com.cyvivik.core.items.RunestoneItemConfig;
import com.cyvivik.core.items.RunestoneItemManager;
import com.cyvivik.core.items.api.RunestoneItemsAPI;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Default combat profile builder.
 *
 * This implementation separates player and mob rules:
 * - players mirror their current attribute-driven state
 * - mobs mirror their spawn-time baseline semantics, while live-entity updates
 *   rebuild against the baseline plus the stored live attribute values
 */
public final class DefaultCombatProfileService implements CombatProfileService {

    /**
     * Shared tolerance: values within 1e-9 of each other count as equal, and magnitudes at or
     * below it count as zero when deciding whether to record a contribution or delta.
     */
    private static final double EPSILON = 1.0e-9;

    /**
     * Holds at most one profile per entity UUID; every rebuild overwrites the previous entry for
     * that UUID.
     */
    private final CombatProfileCache cache;
    /**
     * Source of profile versions; shared by all profiles this instance builds, players and mobs
     * alike, so versions rise across the whole service rather than per entity.
     */
    private final AtomicLong versionCounter = new AtomicLong(0L);

    /**
     * Uses the nested ConcurrentHashMap-backed cache, so a service built this way keeps profiles
     * only in memory.
     */
    public DefaultCombatProfileService() {
        this(new InMemoryCombatProfileCache());
    }

    public DefaultCombatProfileService(CombatProfileCache cache) {
        this.cache = Objects.requireNonNull(cache, "cache");
    }

    /**
     * Returns a cached profile only when its kind matches the entity's current kind; a miss or a
     * kind mismatch triggers a rebuild, which also replaces the cache entry. Null entities and
     * armor stands yield empty instead of throwing, unlike the rebuild methods.
     */
    @Override
    public Optional<CombatProfile> getProfile(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        if (isExcludedUtilityEntity(entity)) {
            return Optional.empty();
        }

        UUID entityId = entity.getUniqueId();
        CombatEntityKind expectedKind = CombatEntityKind.fromEntity(entity);
        // The filter guards against reusing a profile stored under the same UUID but built for the
        // other kind.
        Optional<CombatProfile> cached = cache.get(entityId)
            .filter(profile -> profile.getEntityKind() == expectedKind);
        if (cached.isPresent()) {
            return cached;
        }

        // Non-player entities go through rebuildMobProfile, so an on-demand lookup always uses the
        // automatic mob mode with the live overlay, never the spawn-only mode.
        CombatProfile rebuilt = entity instanceof Player player
            ? rebuildPlayerProfile(player)
            : rebuildMobProfile(entity);
        return Optional.of(rebuilt);
    }

    /**
     * Cache-only lookup: unlike the entity overload it never builds, so it returns empty for any
     * entity not yet rebuilt or since invalidated.
     */
    @Override
    public Optional<CombatProfile> getProfile(UUID entityId, CombatEntityKind entityKind) {
        if (entityId == null || entityKind == null) {
            return Optional.empty();
        }
        return cache.get(entityId)
            .filter(profile -> profile.getEntityKind() == entityKind);
    }

    /**
     * Drops one entry; the next entity-based lookup rebuilds it. Null is ignored.
     */
    @Override
    public void invalidate(UUID entityId) {
        if (entityId == null) {
            return;
        }
        cache.invalidate(entityId);
    }

    /**
     * Clears every cached profile for both kinds.
     */
    @Override
    public void invalidateAll() {
        cache.clear();
    }

    /**
     * Builds fresh and stores it, replacing any cached profile for this player.
     */
    @Override
    public CombatProfile rebuildPlayerProfile(Player player) {
        Objects.requireNonNull(player, "player");
        CombatProfile profile = buildPlayerProfile(player);
        cache.put(profile);
        return profile;
    }

    /**
     * Players passed here still get a player profile, so the stored kind always matches what
     * getProfile expects for the entity. Armor stands are rejected with an exception rather than
     * an empty result.
     */
    @Override
    public CombatProfile rebuildMobProfile(LivingEntity entity) {
        Objects.requireNonNull(entity, "entity");
        if (isExcludedUtilityEntity(entity)) {
            throw new IllegalArgumentException("Armor stands do not participate in combat profiles.");
        }
        CombatProfile profile = entity instanceof Player player
            ? buildPlayerProfile(player)
            : buildMobProfile(entity, MobBuildMode.AUTO_PARITY);
        cache.put(profile);
        return profile;
    }

    /**
     * Same as rebuildMobProfile but forces the spawn-time path: every type uses template times
     * biome and variant multipliers, and stored live attribute values are not read at all.
     */
    @Override
    public CombatProfile rebuildMobSpawnProfile(LivingEntity entity) {
        Objects.requireNonNull(entity, "entity");
        if (isExcludedUtilityEntity(entity)) {
            throw new IllegalArgumentException("Armor stands do not participate in combat profiles.");
        }
        CombatProfile profile = entity instanceof Player player
            ? buildPlayerProfile(player)
            : buildMobProfile(entity, MobBuildMode.SPAWN_PARITY);
        cache.put(profile);
        return profile;
    }

    /**
     * Per attribute type the value is built in layers: config base, then level scaling for scaled
     * types, then gear, then, for unscaled types only, the stored live value. Each layer's
     * difference is recorded in the breakdown, and live differences with no recognisable source
     * are listed in metadata instead.
     */
    private CombatProfile buildPlayerProfile(Player player) {
        UUID playerId = player.getUniqueId();
        int combatLevel = CombatXpManager.getCombatLevel(player);

        Map<AttributeType, Double> resolvedStats = new EnumMap<>(AttributeType.class);
        CombatProfileSourceBreakdown.Builder breakdown = CombatProfileSourceBreakdown.builder();

        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("profileBuildMode", "shadow");
        metadata.put("mirroredPlayerPath", "applyAll_plus_applyScaled_with_live_overlay");
        metadata.put("combatLevel", Integer.toString(combatLevel));

        // Raw item-plugin modifier keys are kept as-is for the metadata snapshot; only the mapped
        // form feeds the stat math.
        Map<String, Double> gearModifiers = collectCombatModifiers(player);
        Map<AttributeType, Double> mappedGearContributions = mapGearContributions(gearModifiers);
        int liveAttributeCount = 0;
        int ignoredScaledLiveAttributeCount = 0;
        Map<AttributeType, Double> unclassifiedLiveDeltas = new EnumMap<>(AttributeType.class);
        if (!gearModifiers.isEmpty()) {
            metadata.put("gearModifierCount", Integer.toString(gearModifiers.size()));
            // The TreeSet sorts the keys so the metadata string is stable across builds regardless
            // of map iteration order.
            metadata.put("gearModifierKeys", String.join(",", new TreeSet<>(gearModifiers.keySet())));
            metadata.put("gearModifierSnapshot", encodeModifierSnapshot(gearModifiers));
        }

        AttributeSet playerBase = AttributesConfig.getPlayerAttributes();
        for (AttributeType type : AttributeType.values()) {
            boolean scaledType = CombatScalingConfig.hasScaling(type);
            // A non-finite configured value falls back to the player attribute set's value, and
            // either result is clamped to the type's range.
            double configPlayerValue = sanitizeForType(
                type,
                CombatConfig.getPlayerAttribute(type),
                playerBase.get(type)
            );
            // The base row is recorded even when it is zero, so every type has at least one
            // breakdown entry.
            addContribution(breakdown, type, CombatSourceType.BASE, configPlayerValue, true);

            double scaledValue = configPlayerValue;
            if (scaledType) {
                // The LEVEL entry stores only the increase over base: with base 20 and a scaled
                // value of 26 at the player's level, LEVEL records 6.
                scaledValue = sanitizeForType(
                    type,
                    CombatScalingConfig.getAttributeValue(type, combatLevel, configPlayerValue),
                    configPlayerValue
                );
                addContribution(breakdown, type, CombatSourceType.LEVEL, scaledValue - configPlayerValue, false);
            }

            // Only the five equipment-sensitive types can be non-zero here, since
            // mapGearContributions maps nothing else.
            double gearContribution = mappedGearContributions.getOrDefault(type, 0.0D);
            if (isEquipmentSensitiveCombatAttribute(type) && Bukkit.getServer() != null) {
                double bukkitGear = getBukkitEquipmentContribution(player, type);
                // Taking the max rather than the sum keeps the same gear from being counted twice.
                // Item-plugin modifiers and the vanilla attribute modifiers may both describe it,
                // and the larger of the two is used. A zero vanilla part describes no gear, so it
                // leaves the item modifiers, negative ones included, as they are.
                if (bukkitGear > EPSILON) {
                    // Example: item modifiers give ATTACK_DAMAGE 3 while the vanilla attribute
                    // shows 5 above its base, so 5 is used; with vanilla at 0, an item value of -2
                    // stays -2.
                    gearContribution = Math.max(gearContribution, bukkitGear);
                }
            }
            if (Math.abs(gearContribution) > EPSILON) {
                addContribution(breakdown, type, CombatSourceType.GEAR, gearContribution, false);
            }

            // Adding gear is clamped too; a non-finite sum falls back to the level-scaled value
            // without gear.
            double baselineWithGear = sanitizeForType(type, scaledValue + gearContribution, scaledValue);
            Attribute liveAttribute = AttributeManager.getAttributeInstance(playerId, type);
            double resolvedValue = baselineWithGear;

            if (liveAttribute != null) {
                liveAttributeCount++;
                // Scaled types ignore the stored live value entirely and keep the level-scaled
                // result, so their live state never overrides the formula; they are only counted
                // in metadata.
                if (scaledType) {
                    ignoredScaledLiveAttributeCount++;
                } else {
                    CombatSourceType liveSource = classifyPlayerLiveDeltaSource(type, liveAttribute);
                    // For equipment-sensitive types a BASE-classified live value is not applied,
                    // so its delta below is zero and nothing is recorded.
                    if (shouldOverlayLiveAttribute(type, liveSource)) {
                        resolvedValue = sanitizeForType(type, liveAttribute.getValue(), baselineWithGear);
                    }

                    // Example: baseline 15, live value 18 with a "buff" source name gives a BUFF
                    // entry of 3; with an unrecognised source the 3 goes into the unclassified
                    // metadata map instead.
                    double liveDelta = resolvedValue - baselineWithGear;
                    if (Math.abs(liveDelta) > EPSILON) {
                        if (liveSource != null) {
                            addContribution(breakdown, type, liveSource, liveDelta, false);
                        } else {
                            unclassifiedLiveDeltas.put(type, liveDelta);
                        }
                    }
                }
            }

            resolvedStats.put(type, resolvedValue);
        }

        metadata.put("liveAttributeCount", Integer.toString(liveAttributeCount));
        if (ignoredScaledLiveAttributeCount > 0) {
            metadata.put("ignoredScaledLiveAttributeCount", Integer.toString(ignoredScaledLiveAttributeCount));
        }
        if (!unclassifiedLiveDeltas.isEmpty()) {
            metadata.put("unclassifiedLiveDeltaCount", Integer.toString(unclassifiedLiveDeltas.size()));
            metadata.put("unclassifiedLiveDeltas", encodeAttributeDeltaSnapshot(unclassifiedLiveDeltas));
        }

        // Each build takes a new version and timestamp, so two builds of the same player are
        // distinguishable even when every stat is identical.
        return new CombatProfile(
            playerId,
            CombatEntityKind.PLAYER,
            resolvedStats,
            breakdown.build(),
            nextVersion(),
            System.currentTimeMillis(),
            metadata
        );
    }

    /**
     * Computes two candidate baselines per type: spawn-like (template times biome and variant
     * multipliers) and resync-like (template alone). In automatic mode the stored live attribute
     * picks the closer one and then replaces the resolved value; in spawn mode the spawn-like
     * baseline plus gear is the result.
     */
    private CombatProfile buildMobProfile(LivingEntity entity, MobBuildMode mode) {
        UUID entityId = entity.getUniqueId();
        double biomeMultiplier = BiomeDifficultyScaler.getMultiplier(entity.getLocation());
        boolean babyVariant = isBabyVariant(entity);
        // Babies and adults get separate multipliers from CombatXpConfig; detection uses
        // isBabyVariant below.
        double variantStatsMultiplier = CombatXpConfig.getVariantStatsMultiplier(babyVariant);
        Map<AttributeType, Double> resolvedStats = new EnumMap<>(AttributeType.class);
        CombatProfileSourceBreakdown.Builder breakdown = CombatProfileSourceBreakdown.builder();

        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("profileBuildMode", "shadow");
        metadata.put("splitPathReality", "spawn_vs_resync_preserved");
        metadata.put("entityType", entity.getType().name());
        metadata.put("biomeTag", resolveBiomeTag(entity));
        metadata.put("variantTag", babyVariant ? "baby" : "adult");
        metadata.put("biomeMultiplier", Double.toString(biomeMultiplier));
        metadata.put("variantStatsMultiplier", Double.toString(variantStatsMultiplier));
        Map<String, Double> gearModifiers = collectCombatModifiers(entity);
        Map<AttributeType, Double> mappedGearContributions = mapGearContributions(gearModifiers);
        if (!gearModifiers.isEmpty()) {
            metadata.put("gearModifierCount", Integer.toString(gearModifiers.size()));
            metadata.put("gearModifierSnapshot", encodeModifierSnapshot(gearModifiers));
        }

        int liveAttributeCount = 0;
        int spawnLikeCount = 0;
        int resyncLikeCount = 0;
        Map<AttributeType, Double> unclassifiedLiveDeltas = new EnumMap<>(AttributeType.class);
        AttributeSet templateSet = MobCombatAttributesConfig.getAttributesOrDefault(entity.getType());
        for (AttributeType type : AttributeType.values()) {
            // Template values that are not finite fall back to the type's default before clamping.
            double templateValue = sanitizeForType(type, templateSet.get(type), type.getDefaultValue());
            // Only the four multiplier types change; for all others spawn-like and resync-like are
            // the same value.
            double spawnLikeValue = usesMobMultipliers(type)
                ? sanitizeForType(type, templateValue * biomeMultiplier * variantStatsMultiplier, templateValue)
                : templateValue;
            double resyncLikeValue = templateValue;
            // Spawn mode never reads stored attributes, so its liveAttribute is null and the
            // overlay below is skipped.
            Attribute liveAttribute = mode == MobBuildMode.AUTO_PARITY
                ? AttributeManager.getAttributeInstance(entityId, type)
                : null;
            // The chosen path sets which baseline live deltas are measured against and whether
            // biome and variant entries appear in the breakdown; in automatic mode with a live
            // value the final stat is the live value either way.
            MobMirrorPath selectedPath = mode == MobBuildMode.SPAWN_PARITY
                ? MobMirrorPath.SPAWN_LIKE
                : chooseMobMirrorPath(type, spawnLikeValue, resyncLikeValue, liveAttribute);

            if (selectedPath == MobMirrorPath.SPAWN_LIKE) {
                spawnLikeCount++;
            } else if (selectedPath == MobMirrorPath.RESYNC_LIKE) {
                resyncLikeCount++;
            }

            double baselineValue = selectedPath == MobMirrorPath.RESYNC_LIKE
                ? resyncLikeValue
                : spawnLikeValue;

            // Template is recorded even when zero, matching the player BASE row.
            addContribution(breakdown, type, CombatSourceType.MOB_TEMPLATE, templateValue, true);
            if (selectedPath == MobMirrorPath.SPAWN_LIKE && usesMobMultipliers(type)) {
                // The two entries telescope back to the product: template 20, biome 1.5, variant
                // 0.5 gives BIOME 20×0.5 = 10 and VARIANT 20×1.5×(−0.5) = −15, so 20 + 10 − 15 =
                // 15 = 20×1.5×0.5.
                double biomeContribution = templateValue * (biomeMultiplier - 1.0D);
                double variantContribution = templateValue * biomeMultiplier * (variantStatsMultiplier - 1.0D);
                addContribution(breakdown, type, CombatSourceType.BIOME, biomeContribution, false);
                addContribution(breakdown, type, CombatSourceType.VARIANT, variantContribution, false);
            }

            double gearContribution = mappedGearContributions.getOrDefault(type, 0.0D);
            if (isEquipmentSensitiveCombatAttribute(type) && Bukkit.getServer() != null) {
                double bukkitGear = getBukkitEquipmentContribution(entity, type);
                if (bukkitGear > EPSILON) {
                    gearContribution = Math.max(gearContribution, bukkitGear);
                }
            }
            if (Math.abs(gearContribution) > EPSILON) {
                addContribution(breakdown, type, CombatSourceType.GEAR, gearContribution, false);
            }

            // Without a live value this sum is the final stat for the type.
            double resolvedValue = baselineValue + gearContribution;

            if (mode == MobBuildMode.AUTO_PARITY && liveAttribute != null) {
                liveAttributeCount++;
                // The live value replaces the baseline-plus-gear result; a non-finite live value
                // falls back to that sum and either one is clamped.
                resolvedValue = sanitizeForType(type, liveAttribute.getValue(), baselineValue + gearContribution);

                double liveDelta = resolvedValue - (baselineValue + gearContribution);
                if (Math.abs(liveDelta) > EPSILON) {
                    CombatSourceType liveSource = classifyStoredSource(liveAttribute);
                    if (liveSource != null) {
                        addContribution(breakdown, type, liveSource, liveDelta, false);
                    } else {
                        unclassifiedLiveDeltas.put(type, liveDelta);
                    }
                }
            }

            resolvedStats.put(type, resolvedValue);
        }

        // Spawn mode records a fixed path label; counts and unclassified deltas are written only
        // for the automatic mode, since only it reads live values.
        if (mode == MobBuildMode.SPAWN_PARITY) {
            metadata.put("mirroredMobPath", "spawn_like_explicit");
            metadata.put("liveOverlayApplied", "false");
        } else {
            metadata.put("liveAttributeCount", Integer.toString(liveAttributeCount));
            metadata.put("spawnLikeMatchCount", Integer.toString(spawnLikeCount));
            metadata.put("resyncLikeMatchCount", Integer.toString(resyncLikeCount));
            metadata.put("mirroredMobPath", resolveMobMirrorMode(spawnLikeCount, resyncLikeCount, liveAttributeCount));
            if (!unclassifiedLiveDeltas.isEmpty()) {
                metadata.put("unclassifiedLiveDeltaCount", Integer.toString(unclassifiedLiveDeltas.size()));
                metadata.put("unclassifiedLiveDeltas", encodeAttributeDeltaSnapshot(unclassifiedLiveDeltas));
            }
        }

        return new CombatProfile(
            entityId,
            CombatEntityKind.MOB,
            resolvedStats,
            breakdown.build(),
            nextVersion(),
            System.currentTimeMillis(),
            metadata
        );
    }

    /**
     * Types that biome and baby/adult multipliers apply to; all other types use the template as-is
     * on both paths.
     */
    private static boolean usesMobMultipliers(AttributeType type) {
        return switch (type) {
            case HEALTH, ATTACK_DAMAGE, DEFENSE, ARMOR_TOUGHNESS -> true;
            default -> false;
        };
    }

    /**
     * Decides which baseline a stored live value matches. An exact match to one candidate but not
     * the other wins; otherwise the nearer candidate wins, with resync chosen only when it is
     * nearer by more than EPSILON, so ties and equal candidates go to spawn-like.
     */
    private static MobMirrorPath chooseMobMirrorPath(
        AttributeType type,
        double spawnLikeValue,
        double resyncLikeValue,
        Attribute liveAttribute
    ) {
        if (!usesMobMultipliers(type)) {
            return MobMirrorPath.SPAWN_LIKE;
        }
        if (liveAttribute == null) {
            return MobMirrorPath.SPAWN_LIKE;
        }

        double liveValue = sanitizeForType(type, liveAttribute.getValue(), spawnLikeValue);
        // When both candidates are equal (multipliers of 1) and the live value equals them,
        // neither branch applies and the distance check ends in spawn-like.
        if (approximatelyEqual(liveValue, spawnLikeValue) && !approximatelyEqual(liveValue, resyncLikeValue)) {
            return MobMirrorPath.SPAWN_LIKE;
        }
        if (approximatelyEqual(liveValue, resyncLikeValue) && !approximatelyEqual(liveValue, spawnLikeValue)) {
            return MobMirrorPath.RESYNC_LIKE;
        }

        // Example: template 20, spawn-like 30, live 22: spawn distance 8, resync distance 2, so
        // resync-like is chosen.
        double spawnDistance = Math.abs(liveValue - spawnLikeValue);
        double resyncDistance = Math.abs(liveValue - resyncLikeValue);
        if (resyncDistance + EPSILON < spawnDistance) {
            return MobMirrorPath.RESYNC_LIKE;
        }
        return MobMirrorPath.SPAWN_LIKE;
    }

    /**
     * Summarises the per-type path counts into one label; with no live attributes read, the label
     * says so regardless of the counts.
     */
    private static String resolveMobMirrorMode(int spawnLikeCount, int resyncLikeCount, int liveAttributeCount) {
        if (liveAttributeCount == 0) {
            return "spawn_config_shadow_no_live_state";
        }
        if (spawnLikeCount > 0 && resyncLikeCount == 0) {
            return "spawn_like";
        }
        if (resyncLikeCount > 0 && spawnLikeCount == 0) {
            return "resync_like";
        }
        if (spawnLikeCount == 0 && resyncLikeCount == 0) {
            return "template_only";
        }
        return "mixed_spawn_resync";
    }

    /**
     * Structured flags are checked first in a fixed order (temporary, equipment, skill), then
     * keywords in the lower-cased source name. Keyword order decides overlaps: "temp_buff" is BUFF
     * because "buff" is tested before "temp", and "item_level" is GEAR before LEVEL. Returns null
     * when nothing matches.
     */
    private static CombatSourceType classifyStoredSource(Attribute attribute) {
        if (attribute == null) {
            return null;
        }
        if (attribute.isTemporary()) {
            return CombatSourceType.TEMPORARY;
        }
        if (attribute.isFromEquipment()) {
            return CombatSourceType.GEAR;
        }
        if (attribute.isFromSkill()) {
            return CombatSourceType.PERK;
        }

        String sourceName = attribute.getSourceName();
        if (sourceName == null || sourceName.isEmpty()) {
            return null;
        }

        // "scal" matches names such as "scaling" or "scaled".
        String normalized = sourceName.toLowerCase(Locale.ROOT);
        if (normalized.contains("buff")) {
            return CombatSourceType.BUFF;
        }
        if (normalized.contains("perk") || normalized.contains("talent")) {
            return CombatSourceType.PERK;
        }
        if (normalized.contains("gear") || normalized.contains("item") || normalized.contains("weapon")
            || normalized.contains("armor")) {
            return CombatSourceType.GEAR;
        }
        if (normalized.contains("temp") || normalized.contains("effect")) {
            return CombatSourceType.TEMPORARY;
        }
        if (normalized.contains("level") || normalized.contains("scal")) {
            return CombatSourceType.LEVEL;
        }
        return null;
    }

    /**
     * Adds one player-only rule on top of the shared classifier: a "system" source name, in any
     * case, counts as BASE for unscaled types. That BASE result is what stops the overlay on
     * equipment-sensitive types.
     */
    private static CombatSourceType classifyPlayerLiveDeltaSource(AttributeType type, Attribute attribute) {
        CombatSourceType classified = classifyStoredSource(attribute);
        if (classified != null) {
            return classified;
        }

        String sourceName = attribute.getSourceName();
        if (sourceName != null && sourceName.equalsIgnoreCase("system") && !CombatScalingConfig.hasScaling(type)) {
            return CombatSourceType.BASE;
        }
        return null;
    }

    /*
     * Maps a small fixed vocabulary of gear-modifier keys onto attribute types.
     */
    static Map<AttributeType, Double> mapGearContributions(Map<String, Double> gearModifiers) {
        Map<AttributeType, Double> mapped = new EnumMap<>(AttributeType.class);
        if (gearModifiers == null || gearModifiers.isEmpty()) {
            return mapped;
        }

        for (Map.Entry<String, Double> entry : gearModifiers.entrySet()) {
            String rawKey = entry.getKey();
            if (rawKey == null || rawKey.isBlank()) {
                continue;
            }
            // Keys are normalised first, so "Crit Chance" and "crit-chance" both become
            // "crit_chance".
            String key = normalizeGearKey(rawKey);
            double value = finiteOrZero(entry.getValue());
            if (Math.abs(value) <= EPSILON) {
                continue;
            }

            // Aliases for the same type are summed: "armor"=2 and "defense"=3 give DEFENSE 5.
            // Zero, blank-keyed and non-finite entries were skipped above.
            switch (key) {
                case "attack_damage", "attack", "damage", "strength" ->
                    mapped.merge(AttributeType.ATTACK_DAMAGE, value, Double::sum);
                case "defense", "defence", "armor", "armour" ->
                    mapped.merge(AttributeType.DEFENSE, value, Double::sum);
                case "armor_toughness", "armour_toughness", "toughness" ->
                    mapped.merge(AttributeType.ARMOR_TOUGHNESS, value, Double::sum);
                case "crit_chance", "critical_chance" ->
                    mapped.merge(AttributeType.CRITICAL_CHANCE, value, Double::sum);
                case "crit_damage", "critical_damage" ->
                    mapped.merge(AttributeType.CRITICAL_DAMAGE, value, Double::sum);
                default -> {
                    // Unmapped modifiers are ignored here.
                }
            }
        }
        return mapped;
    }

    /**
     * Sums item-plugin modifiers across the equipped slots enabled in the plugin config. Any
     * missing piece (no equipment, no item manager, no config, combat modifiers disabled) yields
     * an empty map, which callers treat as no gear.
     */
    private static Map<String, Double> collectCombatModifiers(LivingEntity entity) {
        Map<String, Double> sum = new HashMap<>();
        if (entity == null || entity.getEquipment() == null) {
            return sum;
        }

        RunestoneItemManager itemManager = RunestoneItemManager.get();
        if (itemManager == null) {
            return sum;
        }

        RunestoneItemConfig config = itemManager.getConfigObj();
        if (config == null || !config.combatModsEnabled) {
            return sum;
        }

        // Same raw key from different slots or sources is added together; null and non-finite
        // values are dropped so one bad entry cannot make the sum NaN.
        java.util.function.Consumer<Map<String, Double>> add = modifiers -> {
            if (modifiers == null || modifiers.isEmpty()) {
                return;
            }
            for (Map.Entry<String, Double> entry : modifiers.entrySet()) {
                Double value = entry.getValue();
                if (value == null || !Double.isFinite(value.doubleValue())) {
                    continue;
                }
                sum.merge(entry.getKey(), value, Double::sum);
            }
        };

        // Each item contributes both its combat modifiers and its stats, so a key present in both
        // is counted from both.
        if (config.srcMainhand) {
            ItemStack stack = entity.getEquipment().getItemInMainHand();
            add.accept(RunestoneItemsAPI.getCombatModifiers(stack));
            add.accept(RunestoneItemsAPI.getStats(stack));
        }
        if (config.srcOffhand) {
            ItemStack stack = entity.getEquipment().getItemInOffHand();
            add.accept(RunestoneItemsAPI.getCombatModifiers(stack));
            add.accept(RunestoneItemsAPI.getStats(stack));
        }
        if (config.srcArmor) {
            ItemStack helmet = entity.getEquipment().getHelmet();
            ItemStack chestplate = entity.getEquipment().getChestplate();
            ItemStack leggings = entity.getEquipment().getLeggings();
            ItemStack boots = entity.getEquipment().getBoots();
            add.accept(RunestoneItemsAPI.getCombatModifiers(helmet));
            add.accept(RunestoneItemsAPI.getCombatModifiers(chestplate));
            add.accept(RunestoneItemsAPI.getCombatModifiers(leggings));
            add.accept(RunestoneItemsAPI.getCombatModifiers(boots));
            add.accept(RunestoneItemsAPI.getStats(helmet));
            add.accept(RunestoneItemsAPI.getStats(chestplate));
            add.accept(RunestoneItemsAPI.getStats(leggings));
            add.accept(RunestoneItemsAPI.getStats(boots));
        }

        return sum;
    }

    /**
     * Non-equipment-sensitive types always take the live value.
     */
    private static boolean shouldOverlayLiveAttribute(AttributeType type, CombatSourceType sourceType) {
        if (!isEquipmentSensitiveCombatAttribute(type)) {
            return true;
        }

        // Equipment-sensitive attributes keep the item/config baseline when the live value is BASE-sourced.
        return sourceType != CombatSourceType.BASE;
    }

    /**
     * The types whose values come from worn or held items; exactly the set mapGearContributions
     * can produce.
     */
    private static boolean isEquipmentSensitiveCombatAttribute(AttributeType type) {
        if (type == null) {
            return false;
        }
        return switch (type) {
            case ATTACK_DAMAGE,
                 DEFENSE,
                 ARMOR_TOUGHNESS,
                 CRITICAL_CHANCE,
                 CRITICAL_DAMAGE -> true;
            default -> false;
        };
    }

    /**
     * Example: "Attack-Damage Bonus" becomes "attack_damage_bonus".
     */
    private static String normalizeGearKey(String key) {
        return key.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    /**
     * Keys are sorted, so {b=2.0, a=1.5} encodes as "a=1.5;b=2.0"; non-finite values are written
     * as 0.0.
     */
    private static String encodeModifierSnapshot(Map<String, Double> modifiers) {
        if (modifiers == null || modifiers.isEmpty()) {
            return "";
        }
        StringJoiner joiner = new StringJoiner(";");
        new TreeSet<>(modifiers.keySet()).forEach(key -> {
            double value = finiteOrZero(modifiers.get(key));
            joiner.add(key + "=" + value);
        });
        return joiner.toString();
    }

    /**
     * Order follows the EnumMap, which iterates in the enum's declaration order.
     */
    private static String encodeAttributeDeltaSnapshot(Map<AttributeType, Double> deltas) {
        if (deltas == null || deltas.isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<AttributeType, Double> entry : deltas.entrySet()) {
            parts.add(entry.getKey().name() + "=" + entry.getValue());
        }
        return String.join(";", parts);
    }

    /**
     * Reads the vanilla attribute's modifier total as a gear amount. Only three types have a
     * vanilla counterpart; the critical types return 0.
     */
    private double getBukkitEquipmentContribution(LivingEntity entity, AttributeType type) {
        if (entity == null || type == null) {
            return 0.0D;
        }

        org.bukkit.attribute.Attribute bukkitAttr = switch (type) {
            case ATTACK_DAMAGE -> org.bukkit.attribute.Attribute.ATTACK_DAMAGE;
            case DEFENSE -> org.bukkit.attribute.Attribute.ARMOR;
            case ARMOR_TOUGHNESS -> org.bukkit.attribute.Attribute.ARMOR_TOUGHNESS;
            default -> null;
        };
        if (bukkitAttr == null) {
            return 0.0D;
        }

        org.bukkit.attribute.AttributeInstance instance = entity.getAttribute(bukkitAttr);
        if (instance == null) {
            return 0.0D;
        }

        // Value minus base counts every modifier on the instance, floored at zero: armor base 0
        // with value 8 gives 8, and a net negative gives 0.
        return Math.max(0.0D, instance.getValue() - instance.getBaseValue());
    }

    /**
     * Ageable entities answer directly; others are probed for a public isBaby method. A missing
     * method, a non-Boolean result or any thrown error all mean adult.
     */
    private static boolean isBabyVariant(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        try {
            if (entity instanceof org.bukkit.entity.Ageable ageable) {
                return !ageable.isAdult();
            }
            try {
                // getMethod finds only public methods, including inherited ones.
                java.lang.reflect.Method isBaby = entity.getClass().getMethod("isBaby");
                Object result = isBaby.invoke(entity);
                if (!(result instanceof Boolean baby)) {
                    return false;
                }
                return baby;
            } catch (NoSuchMethodException ignored) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Used only for metadata; any failure, or a null world, gives "unknown".
     */
    private static String resolveBiomeTag(LivingEntity entity) {
        if (entity == null || entity.getWorld() == null) {
            return "unknown";
        }
        try {
            return entity.getWorld().getBiome(entity.getLocation()).toString().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Only armor stands are excluded; every other living entity, players included, gets a profile.
     */
    private static boolean isExcludedUtilityEntity(LivingEntity entity) {
        return entity != null && entity.getType() == org.bukkit.entity.EntityType.ARMOR_STAND;
    }

    /**
     * Atomic increment, so concurrent builds still get distinct, increasing versions; the first is
     * 1.
     */
    private long nextVersion() {
        return versionCounter.incrementAndGet();
    }

    /**
     * Non-finite values are always dropped. Zero-valued entries are kept only when includeZero is
     * set, which callers use for the base and template rows.
     */
    private static void addContribution(
        CombatProfileSourceBreakdown.Builder breakdown,
        AttributeType type,
        CombatSourceType source,
        double value,
        boolean includeZero
    ) {
        if (!Double.isFinite(value)) {
            return;
        }
        if (!includeZero && Math.abs(value) <= EPSILON) {
            return;
        }
        breakdown.add(type, source, value);
    }

    /**
     * Absolute tolerance of 1e-9, so it does not scale with the magnitude of the values.
     */
    private static boolean approximatelyEqual(double left, double right) {
        return Math.abs(left - right) <= EPSILON;
    }

    /**
     * Non-finite input is replaced by the fallback before clamping; the fallback itself goes
     * through the same clamp.
     */
    private static double sanitizeForType(AttributeType type, double value, double fallback) {
        double candidate = finiteOrDefault(value, fallback);
        if (type == null) {
            return candidate;
        }
        return type.clampValue(candidate);
    }

    /**
     * Null, NaN and infinities all map to 0.
     */
    private static double finiteOrZero(Double value) {
        if (value == null) {
            return 0.0D;
        }
        return Double.isFinite(value.doubleValue()) ? value.doubleValue() : 0.0D;
    }

    /**
     * Primitive counterpart used before clamping; callers choose the fallback per case.
     */
    private static double finiteOrDefault(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Which baseline a mob type's live value was matched to: template with multipliers, or
     * template alone.
     */
    private enum MobMirrorPath {
        SPAWN_LIKE,
        RESYNC_LIKE
    }

    /**
     * Automatic mode reads live attributes and chooses paths; spawn mode forces the multiplied
     * template and skips live values.
     */
    private enum MobBuildMode {
        AUTO_PARITY,
        SPAWN_PARITY
    }

    /**
     * Thread-safe map keyed by owner UUID; it stores no kind, so the service's kind filter is what
     * separates players from mobs sharing a UUID.
     */
    private static final class InMemoryCombatProfileCache implements CombatProfileCache {
        private final Map<UUID, CombatProfile> profiles = new ConcurrentHashMap<>();

        @Override
        public Optional<CombatProfile> get(UUID entityId) {
            if (entityId == null) {
                return Optional.empty();
            }
            return Optional.ofNullable(profiles.get(entityId));
        }

        @Override
        public void put(CombatProfile profile) {
            if (profile == null) {
                return;
            }
            // Put replaces any profile already stored for the UUID, of either kind.
            profiles.put(profile.getOwnerUuid(), profile);
        }

        @Override
        public void invalidate(UUID entityId) {
            if (entityId == null) {
                return;
            }
            profiles.remove(entityId);
        }

        @Override
        public void clear() {
            profiles.clear();
        }
    }
}

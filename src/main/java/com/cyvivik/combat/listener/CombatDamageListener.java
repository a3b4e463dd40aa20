/*
 * Replaces the damage of melee and projectile hits between living entities with a custom formula,
 * and runs three player abilities (Heavy Strike, Dash and Guard) from clicks and sneak taps. The
 * interaction handlers check the config and permissions, ask CombatAbilityManager whether an
 * ability is usable, run it, and then store per-player state in concurrent maps keyed by player
 * UUID: pending heavy strikes with a target and a wall-clock expiry, guard expiries in
 * milliseconds, combo windows in player ticks, and sneak-tap times. onEntityDamage reads that
 * state on the next hit and spends parts of it. Its order is dodge, parry roll, attack stat,
 * progression and status scaling, heavy strike, combo, defense, typed damage, crit, biome, item
 * mods, parry, guard, then event damage, lifesteal and status effects. The static helpers hold the
 * arithmetic and turn non-finite or negative inputs into safe values, so each can be called and
 * tested on its own.
 */
package com.cyvivik.combat.listener;

import com.cyvivik.combat.CombatXpManager;
import com.cyvivik.combat.abilities.CombatAbilityDefinition;
import com.cyvivik.combat.abilities.CombatAbilityExecutionResult;
import com.cyvivik.combat.abilities.CombatAbilityExecutionStatus;
import com.cyvivik.combat.abilities.CombatAbilityId;
import com.cyvivik.combat.abilities.CombatAbilityManager;
import com.cyvivik.combat.config.CombatConfig;
import com.cyvivik.combat.config.CombatScalingConfig;
import com.cyvivik.combat.damage.DamageResistanceResolver;
import com.cyvivik.combat.damage.DamageType;
import com.cyvivik.combat.damage.DamageTypeResolver;
import com.cyvivik.combat.damage.WeaponIdentity;
import com.cyvivik.combat.damage.WeaponIdentityResolver;
import com.cyvivik.combat.effects.CombatStatusEffectManager;
import com.cyvivik.combat.effects.CombatStatusEffectType;
import com.cyvivik.combat.logging.CombatLogger;
import com.cyvivik.combat.profile.CombatProfile;
import com.cyvivik.combat.profile.CombatProfileService;
import com.cyvivik.combat.profile.DefaultCombatProfileService;
import com.cyvivik.combat.progression.CombatSkillProgressionBridge;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.scoreboard.ScoreboardService;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.attributes.AttributeType;
import com.cyvivik.core.items.RunestoneItemConfig;
import com.cyvivik.core.items.RunestoneItemManager;
import com.cyvivik.core.items.api.RunestoneItemsAPI;
import com.cyvivik.core.messaging.ColorUtil;
import com.cyvivik.core.worldrules.WorldRuleManager;
import com.cyvivik.core.worldrules.WorldRuleType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * One instance holds all ability state in four ConcurrentHashMaps keyed by player UUID, so the
 * state lasts only as long as this listener object and is lost when it is replaced.
 */
public class CombatDamageListener implements Listener {
    /**
     * Skill source names compared case-insensitively after
     * CombatSkillProgressionBridge.normalizeSkillSource; the combat_level value is also checked
     * for the strength and defense sources, not only for dodge.
     */
    private static final String DODGE_PROGRESSION_SOURCE_COMBAT_LEVEL = "combat_level";
    private static final String DODGE_PROGRESSION_SOURCE_EXPLORATION = "exploration";
    private static final String HEAVY_STRIKE_PERMISSION = "runestone.ability.heavystrike";
    private static final String DASH_PERMISSION = "runestone.ability.dash";
    /**
     * Used when the configured Heavy Strike range is non-finite or not positive; any configured
     * range above the maximum on the next line is cut down to 6 blocks.
     */
    private static final double DEFAULT_HEAVY_STRIKE_TARGET_RANGE_BLOCKS = 3.5D;
    private static final double MAX_HEAVY_STRIKE_TARGET_RANGE_BLOCKS = 6.0D;
    /**
     * Also a hard ceiling: resolveHeavyStrikeDamageMultiplier takes the smaller of the configured
     * cap and this value, so no config can push a heavy strike above triple damage.
     */
    private static final double DEFAULT_HEAVY_STRIKE_MAX_DAMAGE_MULTIPLIER = 3.0D;
    /**
     * Dash strengths are clamped to [0, max]; a non-finite config value falls back to these
     * defaults instead.
     */
    private static final double DEFAULT_DASH_HORIZONTAL_STRENGTH = 1.25D;
    private static final double MAX_DASH_HORIZONTAL_STRENGTH = 2.0D;
    private static final double DEFAULT_DASH_VERTICAL_STRENGTH = 0.0D;
    private static final double MAX_DASH_VERTICAL_STRENGTH = 0.20D;
    /**
     * Upper bound for the configured guard reduction only; the mace guard bonus is added after
     * this cap and is limited only to 1.0.
     */
    private static final double MAX_GUARD_DAMAGE_REDUCTION = 0.90D;
    /**
     * Radius added around the look ray, so a target slightly off the crosshair can still be hit by
     * the ray trace.
     */
    private static final double HEAVY_STRIKE_RAY_SIZE = 0.5D;
    /**
     * Wall-clock time a primed heavy strike waits for the matching hit; compared against
     * System.currentTimeMillis, not server ticks.
     */
    private static final long HEAVY_STRIKE_PRIME_WINDOW_MILLIS = 1_500L;
    /**
     * Matched against Material.name() rather than an enum constant.
     */
    private static final String HEAVY_STRIKE_MACE_MATERIAL = "MACE";

    /**
     * Markup text passed through ColorUtil.format before it is sent to the action bar.
     */
    private static final String COMBO_ACTION_BAR_TEXT = "<gold>Combo!</gold>";

    private final CombatProfileService combatProfileService;
    private final CombatSkillProgressionBridge skillProgressionBridge;
    /**
     * One pending strike per attacker; priming again overwrites the earlier target and expiry.
     */
    private final Map<UUID, PendingHeavyStrike> pendingHeavyStrikes = new ConcurrentHashMap<>();
    /**
     * Value is the absolute expiry time in epoch milliseconds; entries are removed lazily by
     * cleanupExpiredGuard.
     */
    private final Map<UUID, Long> activeGuards = new ConcurrentHashMap<>();
    /**
     * Expiry is measured in the player's own getTicksLived count, not in wall-clock time.
     */
    private final Map<UUID, ComboState> comboStates = new ConcurrentHashMap<>();

    /**
     * Production constructor; the package-private overloads below let a different profile service
     * or progression bridge be passed in.
     */
    public CombatDamageListener() {
        this(new DefaultCombatProfileService(), new CombatSkillProgressionBridge());
    }

    CombatDamageListener(CombatProfileService combatProfileService) {
        this(combatProfileService, new CombatSkillProgressionBridge());
    }

    /**
     * A null bridge is replaced with a fresh one; the profile service is stored as given.
     */
    CombatDamageListener(CombatProfileService combatProfileService,
                         CombatSkillProgressionBridge skillProgressionBridge) {
        this.combatProfileService = combatProfileService;
        this.skillProgressionBridge = skillProgressionBridge != null
                ? skillProgressionBridge
                : new CombatSkillProgressionBridge();
    }

    /**
     * Only main-hand events pass, because Bukkit fires entity interactions once per hand and the
     * abilities would otherwise run twice per click.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (event == null || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        if (player == null) return;
        WorldRuleManager wrm = WorldRuleManager.getInstance();
        // The custom-combat-disabled world rule is checked at the player's position, the same way
        // as in every other handler here.
        if (wrm != null && wrm.isRuleEnabled(player.getLocation(), WorldRuleType.DISABLE_CUSTOM_COMBAT)) {
            return;
        }
        // Sneak + right-click activates Guard; otherwise right-click primes Heavy Strike on the clicked entity.
        Entity clicked = event.getRightClicked();
        // A non-living clicked entity becomes a null target, so tryPrimeHeavyStrike falls back to
        // its own ray trace.
        LivingEntity target = clicked instanceof LivingEntity living ? living : null;
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // Sneaking with Guard enabled always takes the Guard branch, even when Guard then fails on
        // weapon or cooldown; Heavy Strike is not tried as a fallback.
        if (player.isSneaking()
                && isGuardTriggerEnabled(CombatConfig.isCombatAbilitiesEnabled(), CombatConfig.isGuardAbilityEnabled())) {
            tryActivateGuard(player, mainHand);
        } else {
            tryPrimeHeavyStrike(player, mainHand, target);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        // A click on any entity but an armor stand also fires the plain entity event, which
        // already runs the abilities once.
        if (event.getRightClicked().getType() == EntityType.ARMOR_STAND) {
            // PlayerInteractAtEntityEvent is a subtype of PlayerInteractEntityEvent, so it can be
            // handed straight to the plain handler.
            onPlayerInteractEntity(event);
        }
    }

    /**
     * Handles clicks on air or blocks; a click with no entity target primes Heavy Strike through a
     * ray trace instead of a clicked entity.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event == null || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        if (player == null) return;
        WorldRuleManager wrm = WorldRuleManager.getInstance();
        if (wrm != null && wrm.isRuleEnabled(player.getLocation(), WorldRuleType.DISABLE_CUSTOM_COMBAT)) {
            return;
        }
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        Action action = event.getAction();
        // Sneak plus right-click activates Guard, and the return keeps the same click from also
        // priming Heavy Strike.
        if (isGuardActivationAction(action)
                && player.isSneaking()
                && isGuardTriggerEnabled(CombatConfig.isCombatAbilitiesEnabled(), CombatConfig.isGuardAbilityEnabled())) {
            tryActivateGuard(player, mainHand);
            return;
        }
        // Left clicks do nothing here; only the two right-click actions can prime.
        if (isHeavyStrikeActivationAction(action)) {
            tryPrimeHeavyStrike(player, mainHand);
        }
    }

    /**
     * Dash fires on a double-tap of sneak: only presses count (releases are ignored), and two
     * presses within 500 ms trigger it. Example: presses at 1000 and 1400 ms give 400 ≤ 500, so it
     * dashes; presses at 1000 and 1600 ms give 600, so the second press becomes the new reference
     * time.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        if (event == null) return;
        Player player = event.getPlayer();
        if (player == null) return;
        WorldRuleManager wrm = WorldRuleManager.getInstance();
        if (wrm != null && wrm.isRuleEnabled(player.getLocation(), WorldRuleType.DISABLE_CUSTOM_COMBAT)) return;
        if (!event.isSneaking()) return;
        UUID pid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long prev = lastSneakTapMs.get(pid);
        // The gap is compared inclusively, so a second press exactly 500 ms later still counts.
        if (prev != null && (now - prev) <= DASH_DOUBLE_TAP_WINDOW_MS) {
            tryTriggerDash(player, player.getInventory().getItemInMainHand());
            // The stored tap is cleared after a dash, so a third quick press starts a new pair
            // instead of dashing again.
            lastSneakTapMs.remove(pid);
        } else {
            lastSneakTapMs.put(pid, now);
        }
    }

    /**
     * Declared below its first use; Java field order does not matter for instance methods, and
     * initialisation still runs before any handler call.
     */
    private final Map<UUID, Long> lastSneakTapMs = new ConcurrentHashMap<>();
    private static final long DASH_DOUBLE_TAP_WINDOW_MS = 500L;

    /**
     * HIGHEST priority makes this run after the lower-priority handlers, and the setDamage calls
     * below overwrite whatever damage they left on the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (event.getEntityType() == EntityType.ARMOR_STAND) {
            return;
        }

        // Non-living victims such as item frames or vehicles keep their vanilla damage.
        if (!(event.getEntity() instanceof LivingEntity victim)) {
            return;
        }

        // A projectile hit is credited to its living shooter, so bow and trident hits use the
        // shooter's stats and ability state.
        LivingEntity damager = resolveDamager(event.getDamager());
        if (damager == null || damager.getType() == EntityType.ARMOR_STAND) {
            return;
        }

        WorldRuleManager wrm = WorldRuleManager.getInstance();
        if (wrm != null && wrm.isRuleEnabled(victim.getLocation(), WorldRuleType.DISABLE_CUSTOM_COMBAT)) {
            return;
        }
        EntityDamageEvent.DamageCause cause = event.getCause();
        // Other causes, such as sweep attacks or thorns, leave the event untouched and keep
        // vanilla damage.
        if (cause != EntityDamageEvent.DamageCause.ENTITY_ATTACK && cause != EntityDamageEvent.DamageCause.PROJECTILE) {
            return;
        }

        // Either profile can be null when rebuilding throws; resolveCombatStat then reads stats
        // from AttributeManager instead.
        CombatProfile attackerProfile = rebuildCombatProfile(damager);
        CombatProfile defenderProfile = rebuildCombatProfile(victim);
        // The raw identity is kept for the unarmed check below, while weaponIdentity becomes
        // NEUTRAL when the weapon-identity feature is turned off.
        WeaponIdentity resolvedWeaponIdentity = WeaponIdentityResolver.resolve(event, damager);
        WeaponIdentity weaponIdentity = resolveEffectiveWeaponIdentity(
                CombatConfig.isWeaponIdentityEnabled(),
                resolvedWeaponIdentity
        );

        // A dodge sets damage to 0 rather than cancelling, and returns before any heavy strike,
        // combo window or status effect is looked at, so those stay pending.
        if (shouldDodgeHit(victim, defenderProfile)) {
            event.setDamage(0.0);
            return;
        }

        // Parry is rolled once here so that the unarmed branch and the full pipeline share the
        // same result.
        double successfulParryMitigation = resolveSuccessfulParryMitigation(victim, defenderProfile, weaponIdentity);

        // A player's direct melee with no recognised weapon skips stats, crit, defense, heavy
        // strike and combo; the hit deals the configured flat amount. Example: flat 2.0 with parry
        // mitigation 0.4 gives 1.2, and a 0.5 guard then gives 0.6.
        if (isDirectPlayerNonWeaponMelee(cause, damager.getType(), resolvedWeaponIdentity)) {
            double configuredUnarmedFlatDamage = CombatConfig.getUnarmedFlatDamage();
            double finalDamage = configuredUnarmedFlatDamage;
            if (successfulParryMitigation > 0D) {
                finalDamage = applyParryMitigation(finalDamage, successfulParryMitigation);
            }
            double guardDamageReduction = consumeActiveGuardReduction(victim);
            if (guardDamageReduction > 0D) {
                finalDamage = applyGuardDamageReduction(finalDamage, guardDamageReduction);
            }
            // This branch applies no CombatConfig.getMinDamage floor, unlike the full pipeline
            // below.
            event.setDamage(Math.max(0D, finalDamage));
            if (finalDamage > 0D) {
                tryApplyPostHitStatusEffects(victim, weaponIdentity, false);
            }
            return;
        }

        // AttributeType is the sole source of truth for gameplay combat stats.
        double attackerDamage = resolveCombatStat(attackerProfile, damager, AttributeType.ATTACK_DAMAGE);

        // Additive strength progression: source-driven player stat bonus, then multiplicative melee damage scaling.
        double strengthProgressionBonus = resolveSkillProgressionBonus(
                CombatConfig.isStrengthProgressionEnabled(),
                resolvePlayerStrengthProgressionLevel(
                        damager,
                        attackerProfile,
                        CombatConfig.getStrengthProgressionSource()
                ),
                CombatConfig.getStrengthProgressionPerLevel(),
                CombatConfig.getStrengthProgressionMaxBonus()
        );
        // Example: 0.01 per level at level 30 with a 0.25 max bonus gives min(0.30, 0.25) = 0.25,
        // so 8 attack becomes 10.
        attackerDamage = applySkillProgressionBonusMultiplier(attackerDamage, strengthProgressionBonus);

        // Outgoing status-effect damage multiplier (clamped 0.0–1.0).
        double outgoingStatusMultiplier = CombatStatusEffectManager.resolveOutgoingDamageMultiplier(damager);
        // The multiplier is clamped to 0..1, so status effects can only lower outgoing damage
        // here.
        attackerDamage = applyOutgoingStatusEffectMultiplier(attackerDamage, outgoingStatusMultiplier);

        // Heavy Strike is spent before the combo check because a dash combo pays out only when
        // this same hit used a heavy strike.
        double heavyStrikeMultiplier = consumeHeavyStrikeMultiplier(damager, victim, cause);
        boolean heavyStrikeConsumed = isHeavyStrikeConsumed(heavyStrikeMultiplier);
        attackerDamage = applyHeavyStrikeAttackMultiplier(attackerDamage, heavyStrikeMultiplier);

        // Spending the combo also removes its window, so each combo bonus applies to a single hit.
        double comboBonus = consumeComboBonus(damager, heavyStrikeConsumed);
        boolean comboTriggered = comboBonus > 0D;
        attackerDamage = applyComboAttackMultiplier(attackerDamage, comboBonus);

        double defenderDefense = resolveCombatStat(defenderProfile, victim, AttributeType.DEFENSE);
        double defenderToughness = resolveCombatStat(defenderProfile, victim, AttributeType.ARMOR_TOUGHNESS);

        // Additive defense progression: source-driven player stat bonus, then multiplicative defensive scaling.
        double defenseProgressionBonus = resolveSkillProgressionBonus(
                CombatConfig.isDefenseProgressionEnabled(),
                resolvePlayerDefenseProgressionLevel(
                        victim,
                        defenderProfile,
                        CombatConfig.getDefenseProgressionSource()
                ),
                CombatConfig.getDefenseProgressionPerLevel(),
                CombatConfig.getDefenseProgressionMaxBonus()
        );
        // One defense bonus scales both defense and toughness. Example: bonus 0.1 turns 40 defense
        // and 10 toughness into 44 and 11.
        defenderDefense = applySkillProgressionBonusMultiplier(defenderDefense, defenseProgressionBonus);
        defenderToughness = applySkillProgressionBonusMultiplier(defenderToughness, defenseProgressionBonus);

        DamageType damageType = DamageTypeResolver.resolve(event, damager, victim);
        // With typed damage off every hit counts as PHYSICAL, which turns off the sharp, blunt and
        // pierce adjustments in computeBaseDamage.
        DamageType effectiveDamageType =
                CombatConfig.isTypedDamageEnabled()
                        ? damageType
                        : DamageType.PHYSICAL;
        double typedResistance = DamageResistanceResolver.resolveResistance(
                effectiveDamageType,
                defenderProfile,
                victim.getType(),
                CombatConfig.isTypedResistanceEnabled(),
                CombatConfig.getTypedResistanceMaxEffective()
        );

        // Non-zero only for the SWORD identity; it is added to the crit chance further down.
        double effectiveSwordCritBonus = resolveWeaponIdentitySwordCritBonus(
                weaponIdentity,
                CombatConfig.getWeaponIdentitySwordCritBonus(),
                CombatConfig.getWeaponIdentityMaxBonus()
        );
        // The trident bonus is added only when the hit is PIERCE typed and the weapon identity is
        // TRIDENT.
        double effectivePierceDefenseReduction = resolveEffectivePierceDefenseReduction(
                effectiveDamageType,
                weaponIdentity,
                CombatConfig.getTypedPierceDefenseReduction(),
                CombatConfig.getWeaponIdentityTridentPierceBonus(),
                CombatConfig.getWeaponIdentityMaxBonus()
        );

        // Custom item combat mods: apply on attacking player/mob
        RunestoneItemConfig icfg = RunestoneItemManager.get() != null
                ? RunestoneItemManager.get().getConfigObj() : null;
        double modDamageMultiplier = 1.0;
        double modArmorPen = 0.0;
        double modLifesteal = 0.0;
        // With item mods off, or no item data, the neutral values above are kept: multiplier 1, no
        // armor penetration, no lifesteal.
        if (icfg != null && icfg.combatModsEnabled) {
            Map<String, Double> mods = collectCombatModifiers(damager, icfg);
            if (mods != null) {
                // Values from several items are added before clamping, so two items each giving a
                // damage_multiplier of 1.2 give 2.4, and an item set with no multiplier entry
                // keeps 1.0.
                modDamageMultiplier = clamp(mods.getOrDefault("damage_multiplier", 1.0D), 0.0D, 10.0D);
                modArmorPen = clamp(mods.getOrDefault("armor_penetration", 0.0D), 0.0D, icfg.clampMaxArmorPen);
                modLifesteal = clamp(mods.getOrDefault("lifesteal", 0.0D), 0.0D, icfg.clampMaxLifesteal);
            }
        }
        // Update scoreboard in-combat state (use distinct variable to avoid name clash)
        if (RunestoneCoreAPI.isAvailable()) {
            ScoreboardService sc = RunestoneCoreAPI.get().getScoreboardService();
            if (damager instanceof Player p) {
                sc.setInCombat(p, true); sc.setCombatTimeout(p, CombatConfig.getCombatDurationMillis());
                sc.setCombatTarget(p, getEntityLabel(victim));
                sc.setCombatTargetHealth(p, victim.getHealth(), victim.getAttribute(Attribute.MAX_HEALTH).getValue());
            }
            if (victim instanceof Player p2) {
                sc.setInCombat(p2, true); sc.setCombatTimeout(p2, CombatConfig.getCombatDurationMillis());
                sc.setCombatTarget(p2, getEntityLabel(damager));
                sc.setCombatTargetHealth(p2, damager.getHealth(), damager.getAttribute(Attribute.MAX_HEALTH).getValue());
            }
        }
        // Example: 0.25 penetration turns 40 defense into 30 and 8 toughness into 6; the result
        // cannot fall below zero.
        if (modArmorPen > 0D) {
            defenderDefense = Math.max(0D, defenderDefense * (1.0D - modArmorPen));
            defenderToughness = Math.max(0D, defenderToughness * (1.0D - modArmorPen));
        }

        // The 13-argument overload is used so the resistance and pierce values worked out above
        // are applied, instead of the config defaults the shorter overloads fill in.
        double reducedDamage = computeBaseDamage(
                attackerDamage,
                defenderDefense,
                defenderToughness,
                CombatConfig.getAttackScaling(),
                CombatConfig.getDefenseScaling(),
                CombatConfig.getToughnessScaling(),
                effectiveDamageType,
                typedResistance,
                CombatConfig.getTypedSharpLowArmorMaxBonus(),
                CombatConfig.getTypedSharpLowArmorReference(),
                CombatConfig.getTypedBluntHighArmorMaxBonus(),
                CombatConfig.getTypedBluntHighArmorReference(),
                effectivePierceDefenseReduction
        );

        double critChance = resolveCombatStat(attackerProfile, damager, AttributeType.CRITICAL_CHANCE)
                + effectiveSwordCritBonus;
        // The value comes back null only when there is no profile and no attribute instance; a
        // profile always yields a number, even 0, and it then replaces the configured multiplier.
        Double critDamageFromAttributes = resolveCritDamage(attackerProfile, damager);
        double critMultiplier = resolveCritMultiplier(
                critDamageFromAttributes,
                CombatConfig.getCritMultiplier(),
                0D
        );
        double critMinDamage = CombatConfig.getCriticalMinDamage();

        // Math.random returns values in [0, 1), so a chance of 0 never crits and a chance of 1 or
        // more always does.
        boolean isCrit = isCriticalHit(critChance, Math.random());
        // The crit minimum applies only on crits. Example: reduced 3, multiplier 1.5, minimum 5
        // gives max(4.5, 5) = 5.
        double currentDamage = isCrit
                ? applyCriticalDamage(reducedDamage, critMultiplier, critMinDamage)
                : reducedDamage;

        double biomeMultiplier = CombatScalingConfig.getBiomeMultiplier(
                victim.getWorld().getBiome(victim.getLocation())
        );
        // The biome and item multipliers are applied after the crit and before parry, so parry
        // scales the already multiplied damage.
        currentDamage *= biomeMultiplier;
        currentDamage *= modDamageMultiplier;

        if (successfulParryMitigation > 0D) {
            currentDamage = applyParryMitigation(currentDamage, successfulParryMitigation);
        }
        // The floor is applied before guard and again after it, so a guard reduction can never
        // push damage below the configured minimum.
        double finalDamage = Math.max(CombatConfig.getMinDamage(), currentDamage);

        // Guard is not removed by the hit; every hit during the guard window gets the same
        // reduction.
        double guardDamageReduction = consumeActiveGuardReduction(victim);
        if (guardDamageReduction > 0D) {
            finalDamage = applyGuardDamageReduction(finalDamage, guardDamageReduction);
            finalDamage = Math.max(CombatConfig.getMinDamage(), finalDamage);
        }

        if (isCrit) {
            victim.getWorld().spawnParticle(
                    Particle.CRIT,
                    victim.getLocation().add(0D, 1D, 0D),
                    10
            );

            victim.getWorld().playSound(
                    victim.getLocation(),
                    Sound.ENTITY_PLAYER_ATTACK_CRIT,
                    1F,
                    1F
            );

            if (damager instanceof Player p) {
                // Uses legacy section-sign colour codes instead of the ColorUtil markup used
                // elsewhere in this class.
                p.sendMessage("§eCritical hit! §fDealt §c" + String.format("%.1f", finalDamage) + "§f damage.");
            }
        }

        if (heavyStrikeConsumed) {
            sendHeavyStrikeImpactFeedback(victim);
        }

        if (comboTriggered) {
            sendComboSuccessFeedback(damager);
        }

        spawnDamageFeedback(victim);

        // attackerDamage in the log is the attack after progression, status, heavy strike and
        // combo, before defense; Reduced is after defense and typed damage.
        if (shouldEmitDamageLog(
                CombatConfig.isLogDamageEnabled(),
                damager.getType(),
                victim.getType()
        )) {
            CombatLogger.info(String.format(
                    "%s -> %s | Base: %.2f | Reduced: %.2f | Final: %.2f | Crit: %s",
                    getEntityLabel(damager),
                    getEntityLabel(victim),
                    attackerDamage,
                    reducedDamage,
                    finalDamage,
                    isCrit
            ));
        }

        if (CombatConfig.isDebugEnabled() && damager instanceof Player p
                && p.hasPermission("runestone.combat.debug")) {
            p.sendMessage(ColorUtil.format("<gray>[Combat]</gray> <yellow>Raw: " + String.format("%.2f", attackerDamage) + " -> Final: " + String.format("%.2f", finalDamage) + "</yellow>"));
        }

        // The final value replaces the event damage.
        event.setDamage(Math.max(0D, finalDamage));

        // Apply lifesteal heal after damage
        if (modLifesteal > 0D) {
            double heal = finalDamage * modLifesteal;
            AttributeInstance attr = damager.getAttribute(Attribute.MAX_HEALTH);
            double max = attr != null ? attr.getValue() : 20.0D;
            damager.setHealth(Math.min(max, damager.getHealth() + heal));
        }

        // A hit that ends at zero damage, for example after full mitigation, applies no bleed or
        // weaken.
        if (finalDamage > 0D) {
            tryApplyPostHitStatusEffects(victim, weaponIdentity, isCrit);
        }
    }

    /**
     * Example: chance 0.25 with roll 0.30 is no crit, roll 0.10 is a crit; chances outside 0..1
     * are clamped first.
     */
    static boolean isCriticalHit(double critChance, double roll) {
        double clampedChance = Math.max(0D, Math.min(1D, critChance));
        return roll < clampedChance;
    }

    static double applyCriticalDamage(double baseDamage, double multiplier, double minDamage) {
        double adjusted = baseDamage * multiplier;
        return Math.max(adjusted, minDamage);
    }

    /**
     * The handler always passes 0 as modifierBonus, so the result there is the attribute value or
     * the config fallback.
     */
    static double resolveCritMultiplier(Double attributeMultiplier, double configMultiplier, double modifierBonus) {
        double baseMultiplier = attributeMultiplier != null ? attributeMultiplier : configMultiplier;
        return baseMultiplier + modifierBonus;
    }

    /**
     * The shorter overloads fill in neutral scaling (1.0), PHYSICAL type, zero typed resistance,
     * and then the current CombatConfig typed-damage settings.
     */
    static double computeBaseDamage(double attackerDamage, double defenderDefense, double defenderToughness) {
        return computeBaseDamage(attackerDamage, defenderDefense, defenderToughness, 1D, 1D, 1D);
    }

    static double computeBaseDamage(double attackerDamage,
                                    double defenderDefense,
                                    double defenderToughness,
                                    double attackScaling,
                                    double defenseScaling,
                                    double toughnessScaling) {
        return computeBaseDamage(
                attackerDamage,
                defenderDefense,
                defenderToughness,
                attackScaling,
                defenseScaling,
                toughnessScaling,
                DamageType.PHYSICAL
        );
    }

    static double computeBaseDamage(double attackerDamage,
                                    double defenderDefense,
                                    double defenderToughness,
                                    double attackScaling,
                                    double defenseScaling,
                                    double toughnessScaling,
                                    DamageType damageType) {
        return computeBaseDamage(
                attackerDamage,
                defenderDefense,
                defenderToughness,
                attackScaling,
                defenseScaling,
                toughnessScaling,
                damageType,
                0D,
                CombatConfig.getTypedSharpLowArmorMaxBonus(),
                CombatConfig.getTypedSharpLowArmorReference(),
                CombatConfig.getTypedBluntHighArmorMaxBonus(),
                CombatConfig.getTypedBluntHighArmorReference(),
                CombatConfig.getTypedPierceDefenseReduction()
        );
    }

    static double computeBaseDamage(double attackerDamage,
                                    double defenderDefense,
                                    double defenderToughness,
                                    double attackScaling,
                                    double defenseScaling,
                                    double toughnessScaling,
                                    DamageType damageType,
                                    double typedResistance) {
        return computeBaseDamage(
                attackerDamage,
                defenderDefense,
                defenderToughness,
                attackScaling,
                defenseScaling,
                toughnessScaling,
                damageType,
                typedResistance,
                CombatConfig.getTypedSharpLowArmorMaxBonus(),
                CombatConfig.getTypedSharpLowArmorReference(),
                CombatConfig.getTypedBluntHighArmorMaxBonus(),
                CombatConfig.getTypedBluntHighArmorReference(),
                CombatConfig.getTypedPierceDefenseReduction()
        );
    }

    /**
     * Scales each input, lets the damage type change defense and then attack, and divides by
     * armor. Example: physical attack 10, defense 50, toughness 10, all scalings 1, gives 10 × 100
     * / 160 = 6.25.
     */
    static double computeBaseDamage(double attackerDamage,
                                    double defenderDefense,
                                    double defenderToughness,
                                    double attackScaling,
                                    double defenseScaling,
                                    double toughnessScaling,
                                    DamageType damageType,
                                    double typedResistance,
                                    double sharpLowArmorMaxBonus,
                                    double sharpLowArmorReference,
                                    double bluntHighArmorMaxBonus,
                                    double bluntHighArmorReference,
                                    double pierceDefenseReduction) {
        double scaledAttack = attackerDamage * sanitizeScaling(attackScaling);
        double scaledDefense = defenderDefense * sanitizeScaling(defenseScaling);
        double scaledToughness = defenderToughness * sanitizeScaling(toughnessScaling);
        // Defense is adjusted first because the sharp and blunt bonuses depend on the already
        // pierce-reduced armor load.
        double adjustedDefense = applyDamageTypeDefenseAdjustment(
                scaledDefense,
                damageType,
                typedResistance,
                pierceDefenseReduction
        );
        double adjustedAttack = applyDamageTypeAttackAdjustment(
                scaledAttack,
                adjustedDefense,
                scaledToughness,
                damageType,
                typedResistance,
                sharpLowArmorMaxBonus,
                sharpLowArmorReference,
                bluntHighArmorMaxBonus,
                bluntHighArmorReference
        );

        // Both stats share one curve: 100 combined armor halves damage and 300 leaves a quarter;
        // damage never reaches zero for finite armor.
        double defenseFactor = 100.0 / (100.0 + adjustedDefense + scaledToughness);
        return adjustedAttack * defenseFactor;
    }

    /**
     * Only PIERCE lowers defense, and typed resistance weakens that. Example: defense 40,
     * reduction 0.3, resistance 0.5 gives 40 × (1 − 0.15) = 34.
     */
    private static double applyDamageTypeDefenseAdjustment(double scaledDefense,
                                                           DamageType damageType,
                                                           double typedResistance,
                                                           double pierceDefenseReduction) {
        double nonNegativeDefense = sanitizeNonNegative(scaledDefense);
        if (damageType == DamageType.PIERCE) {
            double typedEffectScale = 1D - clamp01(typedResistance);
            double reduction = clamp01(sanitizeNonNegative(pierceDefenseReduction));
            return nonNegativeDefense * (1D - (reduction * typedEffectScale));
        }
        return nonNegativeDefense;
    }

    /**
     * SHARP gains more against low armor and BLUNT more against high armor; resistance shrinks
     * either bonus. Example SHARP: load 10, reference 40, bonus 0.2 gives weight 0.75 and ×1.15.
     * Example BLUNT: load 60, reference 40 gives weight 1 and ×1.3 for a 0.3 bonus.
     */
    private static double applyDamageTypeAttackAdjustment(double scaledAttackDamage,
                                                          double adjustedDefense,
                                                          double scaledToughness,
                                                          DamageType damageType,
                                                          double typedResistance,
                                                          double sharpLowArmorMaxBonus,
                                                          double sharpLowArmorReference,
                                                          double bluntHighArmorMaxBonus,
                                                          double bluntHighArmorReference) {
        double nonNegativeAttack = sanitizeNonNegative(scaledAttackDamage);
        // A null type is treated like PHYSICAL and gets no bonus.
        if (damageType == null || damageType == DamageType.PHYSICAL) {
            return nonNegativeAttack;
        }

        double armorLoad = sanitizeNonNegative(adjustedDefense) + sanitizeNonNegative(scaledToughness);
        double typedEffectScale = 1D - clamp01(typedResistance);
        return switch (damageType) {
            case SHARP -> {
                // positiveOrOne stops a zero or invalid reference from dividing by zero; a
                // reference of 1 then makes any armor count as full.
                double lowArmorWeight = 1D - clamp01(armorLoad / positiveOrOne(sharpLowArmorReference));
                double sharpBonus = clamp01(sanitizeNonNegative(sharpLowArmorMaxBonus));
                yield nonNegativeAttack * (1D + (sharpBonus * lowArmorWeight * typedEffectScale));
            }
            case BLUNT -> {
                double highArmorWeight = clamp01(armorLoad / positiveOrOne(bluntHighArmorReference));
                double bluntBonus = clamp01(sanitizeNonNegative(bluntHighArmorMaxBonus));
                yield nonNegativeAttack * (1D + (bluntBonus * highArmorWeight * typedEffectScale));
            }
            // These types get no attack change here; PIERCE does its work through the defense
            // reduction instead.
            case ARCANE, PIERCE, PHYSICAL -> nonNegativeAttack;
        };
    }

    /**
     * NaN and negative infinity become 0 and positive infinity becomes 1, because NaN > 0 is
     * false.
     */
    private static double clamp01(double value) {
        if (!Double.isFinite(value)) {
            return value > 0D ? 1D : 0D;
        }
        return Math.max(0D, Math.min(1D, value));
    }

    private static double positiveOrOne(double value) {
        if (!Double.isFinite(value) || value <= 0D) {
            return 1D;
        }
        return value;
    }

    /**
     * Example: custom 6 plus weapon 4 gives 10; a negative or NaN part counts as 0.
     */
    static double composeAttackerDamage(double customAttackDamage, double weaponContribution) {
        // Custom stat owns base kit/archetype damage; equipment contributes independently via Bukkit delta.
        return sanitizeNonNegative(customAttackDamage) + sanitizeNonNegative(weaponContribution);
    }

    static double resolveWeaponContribution(double effectiveAttackDamage,
                                            double customAttackDamage,
                                            double bukkitBaseAttackDamage) {
        // customAttackDamage is ignored; only the Bukkit equipment delta counts.
        return resolveBukkitEquipmentContribution(effectiveAttackDamage, bukkitBaseAttackDamage);
    }

    /**
     * Example: effective 9 over base 1 gives 8; effective 0.5 over base 1 gives 0, so gear cannot
     * lower the value through this path.
     */
    static double resolveBukkitEquipmentContribution(double effectiveValue, double bukkitBaseValue) {
        // Additive equipment policy: positive delta over the Bukkit base only.
        double effective = sanitizeNonNegative(effectiveValue);
        double base = sanitizeNonNegative(bukkitBaseValue);
        return Math.max(0D, effective - base);
    }

    /**
     * Example: custom 20, Bukkit effective 12, base 2 gives 20 + 10 = 30.
     */
    static double resolveEffectiveDefenseValue(double customValue, double bukkitEffectiveValue, double bukkitBaseValue) {
        // Additive mapping custom + positive Bukkit delta (with negative delta ignored).
        double resolvedCustomValue = sanitizeNonNegative(customValue);
        double equipmentContribution = resolveBukkitEquipmentContribution(bukkitEffectiveValue, bukkitBaseValue);
        return resolvedCustomValue + equipmentContribution;
    }

    static double resolveHeavyStrikeDamageMultiplier(boolean heavyStrikeEnabled, double configuredMultiplier) {
        return resolveHeavyStrikeDamageMultiplier(
                heavyStrikeEnabled,
                configuredMultiplier,
                DEFAULT_HEAVY_STRIKE_MAX_DAMAGE_MULTIPLIER
        );
    }

    /**
     * Example: configured 4 with cap 5 gives min(4, min(5, 3)) = 3; configured 0.5 or NaN gives 1;
     * disabled always gives 1.
     */
    static double resolveHeavyStrikeDamageMultiplier(boolean heavyStrikeEnabled,
                                                     double configuredMultiplier,
                                                     double maxMultiplierCap) {
        if (!heavyStrikeEnabled) {
            return 1D;
        }
        double safeMultiplier = Double.isFinite(configuredMultiplier) && configuredMultiplier > 0D
                ? configuredMultiplier
                : 1D;
        double safeCap = Double.isFinite(maxMultiplierCap)
                && maxMultiplierCap >= 1D
                ? Math.min(maxMultiplierCap, DEFAULT_HEAVY_STRIKE_MAX_DAMAGE_MULTIPLIER)
                : DEFAULT_HEAVY_STRIKE_MAX_DAMAGE_MULTIPLIER;
        return Math.max(1D, Math.min(safeMultiplier, safeCap));
    }

    /**
     * Re-applies the same clamping to an already resolved multiplier, so the stored value is kept
     * within 1..3 at hit time.
     */
    static double applyHeavyStrikeAttackMultiplier(double attackerDamage, double heavyStrikeMultiplier) {
        double safeDamage = sanitizeNonNegative(attackerDamage);
        double safeMultiplier = resolveHeavyStrikeDamageMultiplier(
                true,
                heavyStrikeMultiplier,
                DEFAULT_HEAVY_STRIKE_MAX_DAMAGE_MULTIPLIER
        );
        return safeDamage * safeMultiplier;
    }

    /**
     * A multiplier of exactly 1 counts as not consumed, so a config of 1 or less also blocks the
     * dash combo, which needs a consumed strike.
     */
    static boolean isHeavyStrikeConsumed(double resolvedMultiplier) {
        return Double.isFinite(resolvedMultiplier) && resolvedMultiplier > 1D;
    }

    /**
     * Example: 10 damage with a 0.2 bonus gives 12; bonuses above 1 are clamped to at most double
     * damage.
     */
    static double applyComboAttackMultiplier(double attackerDamage, double comboBonus) {
        double safeDamage = sanitizeNonNegative(attackerDamage);
        double safeBonus = resolveComboBonus(comboBonus);
        return safeDamage * (1D + safeBonus);
    }

    static double resolveComboBonus(double comboBonus) {
        return clamp01(sanitizeNonNegative(comboBonus));
    }

    /**
     * A window of zero or negative ticks is raised to 1 tick, so a window always expires after at
     * least one tick.
     */
    static int resolveComboWindowTicks(int windowTicks) {
        return Math.max(1, windowTicks);
    }

    static long resolveComboExpiryTick(long currentTick, int windowTicks) {
        return currentTick + resolveComboWindowTicks(windowTicks);
    }

    /**
     * put replaces any existing window, so a Guard used after a Dash drops the dash combo.
     */
    static void setComboWindow(Map<UUID, ComboState> comboStates,
                               UUID playerId,
                               ComboWindowType comboType,
                               long currentTick,
                               int windowTicks) {
        if (comboStates == null || playerId == null || comboType == null) {
            return;
        }
        comboStates.put(playerId, new ComboState(comboType, resolveComboExpiryTick(currentTick, windowTicks)));
    }

    static boolean isComboWindowActive(Long expiresAtTick, long currentTick) {
        return expiresAtTick != null && expiresAtTick > currentTick;
    }

    /**
     * Expired windows are removed here. A live window is left in place when combos are off. A DASH
     * window stays through hits without a heavy strike until one lands or it expires. A GUARD
     * window is spent by the next hit that reaches this check.
     */
    static double consumeComboBonus(Map<UUID, ComboState> comboStates,
                                    UUID playerId,
                                    long currentTick,
                                    boolean combosEnabled,
                                    boolean heavyStrikeConsumed,
                                    double dashToHeavyBonus,
                                    double guardCounterBonus) {
        if (comboStates == null || playerId == null) {
            return 0D;
        }

        ComboState comboState = comboStates.get(playerId);
        if (comboState == null) {
            return 0D;
        }
        if (!isComboWindowActive(comboState.expiresAtTick(), currentTick)) {
            comboStates.remove(playerId);
            return 0D;
        }
        if (!combosEnabled) {
            return 0D;
        }

        if (comboState.comboType() == ComboWindowType.DASH_WINDOW) {
            if (!heavyStrikeConsumed) {
                return 0D;
            }
            comboStates.remove(playerId);
            return resolveComboBonus(dashToHeavyBonus);
        }

        // GUARD_WINDOW: one-hit follow-up after Guard activation.
        comboStates.remove(playerId);
        return resolveComboBonus(guardCounterBonus);
    }

    /**
     * Example: 10 becomes 6, 0 or NaN becomes 3.5, and 4 stays 4.
     */
    static double resolveHeavyStrikeTargetRange(double configuredRange) {
        if (!Double.isFinite(configuredRange) || configuredRange <= 0D) {
            return DEFAULT_HEAVY_STRIKE_TARGET_RANGE_BLOCKS;
        }
        return Math.min(configuredRange, MAX_HEAVY_STRIKE_TARGET_RANGE_BLOCKS);
    }

    static boolean isHeavyStrikeTriggerEnabled(boolean combatAbilitiesEnabled, boolean heavyStrikeEnabled) {
        return combatAbilitiesEnabled && heavyStrikeEnabled;
    }

    static boolean isHeavyStrikePermissionAllowed(boolean permissionRequired, boolean hasPermission) {
        return !permissionRequired || hasPermission;
    }

    static boolean isHeavyStrikeTargetTypeEligible(EntityType targetType) {
        return targetType != null && targetType != EntityType.ARMOR_STAND;
    }

    /**
     * Negative values become 0, values above the max are cut to it, and NaN or infinity take the
     * default.
     */
    static double resolveDashHorizontalStrength(double configuredStrength) {
        if (!Double.isFinite(configuredStrength)) {
            return DEFAULT_DASH_HORIZONTAL_STRENGTH;
        }
        return Math.max(0D, Math.min(configuredStrength, MAX_DASH_HORIZONTAL_STRENGTH));
    }

    static double resolveDashVerticalStrength(double configuredStrength) {
        if (!Double.isFinite(configuredStrength)) {
            return DEFAULT_DASH_VERTICAL_STRENGTH;
        }
        return Math.max(0D, Math.min(configuredStrength, MAX_DASH_VERTICAL_STRENGTH));
    }

    static Vector resolveDashVelocity(Vector lookDirection, double horizontalStrength, double verticalStrength) {
        return resolveDashVelocity(lookDirection, null, horizontalStrength, verticalStrength);
    }

    /**
     * The fallback is used when the look vector has no horizontal part, for example when looking
     * straight up. Example: look (0, −0.6, 0.8) gives horizontal (0, 0, 0.8), normalised to (0, 0,
     * 1), then 1.25 strength gives (0, 0, 1.25) with Y set to the vertical strength.
     */
    static Vector resolveDashVelocity(Vector lookDirection,
                                      Vector fallbackLookDirection,
                                      double horizontalStrength,
                                      double verticalStrength) {
        Vector horizontalDirection = resolveDashHorizontalDirection(lookDirection);
        // If both directions are flat zero the vector stays zero, so the dash only sets the
        // vertical component.
        if (horizontalDirection.lengthSquared() <= 0D) {
            horizontalDirection = resolveDashHorizontalDirection(fallbackLookDirection);
        }
        if (horizontalDirection.lengthSquared() > 0D) {
            horizontalDirection.normalize();
        }
        horizontalDirection.multiply(resolveDashHorizontalStrength(horizontalStrength));
        // Y is set, not added, so any look pitch has no effect on the upward push.
        horizontalDirection.setY(resolveDashVerticalStrength(verticalStrength));
        return horizontalDirection;
    }

    /**
     * Clones the input so the caller's vector is not changed when Y is zeroed.
     */
    private static Vector resolveDashHorizontalDirection(Vector lookDirection) {
        if (lookDirection == null) {
            return new Vector();
        }
        Vector horizontal = lookDirection.clone();
        horizontal.setY(0D);
        if (!Double.isFinite(horizontal.getX()) || !Double.isFinite(horizontal.getZ())) {
            return new Vector();
        }
        return horizontal;
    }

    static boolean isDashActivationAction(Action action) {
        // Dash is triggered by double-tap sneak only (PlayerToggleSneakEvent). No click action activates it.
        return false;
    }

    static boolean isDashTriggerEnabled(boolean combatAbilitiesEnabled, boolean dashEnabled) {
        return combatAbilitiesEnabled && dashEnabled;
    }

    static boolean isDashPermissionAllowed(boolean permissionRequired, boolean hasPermission) {
        return !permissionRequired || hasPermission;
    }

    static boolean isGuardActivationAction(Action action) {
        return action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
    }

    static boolean isGuardTriggerEnabled(boolean combatAbilitiesEnabled, boolean guardEnabled) {
        return combatAbilitiesEnabled && guardEnabled;
    }

    /**
     * Converts at 50 ms per tick (20 ticks per second). Example: 40 ticks give 2000 ms; negative
     * ticks give 0.
     */
    static long resolveGuardDurationMillis(int durationTicks) {
        int safeTicks = Math.max(0, durationTicks);
        return safeTicks * 50L;
    }

    /**
     * Example: configured 0.95 gives 0.90 and 0.4 stays 0.4; disabled gives 0.
     */
    static double resolveGuardDamageReduction(boolean guardEnabled, double configuredReduction) {
        if (!guardEnabled) {
            return 0D;
        }
        double safeReduction = sanitizeNonNegative(configuredReduction);
        return Math.max(0D, Math.min(safeReduction, MAX_GUARD_DAMAGE_REDUCTION));
    }

    static boolean isGuardWindowActive(Long expiresAtMillis, long nowMillis) {
        return expiresAtMillis != null && expiresAtMillis > nowMillis;
    }

    /**
     * The window test is strict, so a guard whose expiry equals now no longer counts.
     */
    static double resolveActiveGuardReduction(boolean guardEnabled,
                                              Long expiresAtMillis,
                                              long nowMillis,
                                              double configuredReduction) {
        if (!guardEnabled || !isGuardWindowActive(expiresAtMillis, nowMillis)) {
            return 0D;
        }
        return resolveGuardDamageReduction(true, configuredReduction);
    }

    /**
     * Example: 10 incoming with reduction 0.5 gives 5.
     */
    static double applyGuardDamageReduction(double incomingDamage, double guardDamageReduction) {
        double safeIncoming = sanitizeNonNegative(incomingDamage);
        double safeReduction = clamp01(sanitizeNonNegative(guardDamageReduction));
        return safeIncoming * (1D - safeReduction);
    }

    static boolean isAbilityFeedbackChannelEnabled(boolean feedbackEnabled, boolean channelEnabled) {
        return feedbackEnabled && channelEnabled;
    }

    /**
     * Any positive remainder shows at least 1 second. Example: 10 ticks is 0.5 and rounds to 1; 30
     * ticks is 1.5 and rounds to 2; 1 tick rounds to 0 and is raised to 1.
     */
    static long resolveAbilityCooldownSeconds(long remainingCooldownTicks) {
        if (remainingCooldownTicks <= 0L) {
            return 0L;
        }
        return Math.max(1L, Math.round(remainingCooldownTicks / 20D));
    }

    static String formatAbilityCooldownSeconds(long remainingCooldownTicks) {
        return resolveAbilityCooldownSeconds(remainingCooldownTicks) + "s";
    }

    /**
     * Example: 100 ticks with a 0.75 multiplier gives 75; a zero, negative or NaN multiplier
     * counts as 1.
     */
    static long resolveEffectiveAbilityCooldownTicks(int configuredCooldownTicks, double cooldownMultiplier) {
        int safeTicks = Math.max(0, configuredCooldownTicks);
        double safeMultiplier = Double.isFinite(cooldownMultiplier) && cooldownMultiplier > 0D
                ? cooldownMultiplier
                : 1D;
        return Math.max(0L, Math.round(safeTicks * safeMultiplier));
    }

    /**
     * The shown cooldown comes from the ability definition and the global multiplier, not from any
     * remaining time reported by the manager; failed or unknown abilities show 0.
     */
    static long resolveAbilityReadyCooldownTicks(CombatAbilityExecutionResult executionResult,
                                                 Map<CombatAbilityId, CombatAbilityDefinition> definitions,
                                                 double cooldownMultiplier) {
        if (executionResult == null || !executionResult.isSuccessful()) {
            return 0L;
        }
        if (executionResult.getAbilityId() == null || definitions == null) {
            return 0L;
        }
        CombatAbilityDefinition definition = definitions.get(executionResult.getAbilityId());
        if (definition == null) {
            return 0L;
        }
        return resolveEffectiveAbilityCooldownTicks(definition.getCooldownTicks(), cooldownMultiplier);
    }

    /**
     * Shown after a successful use; the blocked variant below is shown when the cooldown is still
     * running.
     */
    static String formatAbilityReadyActionBarText(String abilityName, long cooldownTicks) {
        return CombatAbilityManager.formatAbilityActionBarLabel(sanitizeAbilityName(abilityName))
                + "<gray> Ready in "
                + formatAbilityCooldownSeconds(cooldownTicks)
                + "</gray>";
    }

    static String formatAbilityCooldownBlockedActionBarText(String abilityName, long remainingCooldownTicks) {
        return CombatAbilityManager.formatAbilityActionBarLabel(sanitizeAbilityName(abilityName))
                + "<gray>: "
                + formatAbilityCooldownSeconds(remainingCooldownTicks)
                + "</gray>";
    }

    /**
     * A blank name falls back to a generic label so the action bar text is never empty.
     */
    private static String sanitizeAbilityName(String abilityName) {
        if (abilityName == null || abilityName.isBlank()) {
            return "Ability";
        }
        return abilityName.trim();
    }

    static double resolveEffectiveDodgeChance(double profileDodgeChance,
                                              double baseChance,
                                              double defaultChance,
                                              double maxChance) {
        return resolveEffectiveDodgeChance(profileDodgeChance, baseChance, defaultChance, 0D, maxChance);
    }

    /**
     * All four sources are added, then capped. Example: 0.05 + 0.02 + 0.03 + 0.04 = 0.14 with a
     * max of 0.10 gives 0.10.
     */
    static double resolveEffectiveDodgeChance(double profileDodgeChance,
                                              double baseChance,
                                              double defaultChance,
                                              double progressionBonus,
                                              double maxChance) {
        double combined = sanitizeNonNegative(profileDodgeChance)
                + sanitizeNonNegative(baseChance)
                + sanitizeNonNegative(defaultChance)
                + sanitizeNonNegative(progressionBonus);
        return sanitizeDodgeChance(combined, maxChance);
    }

    /**
     * The cap is clamped to 0..1, and a cap of 0 turns the chance off entirely; parry chance
     * reuses this method.
     */
    static double sanitizeDodgeChance(double chance, double maxChance) {
        double safeChance = Double.isFinite(chance) ? chance : 0D;
        double safeMax = clamp01(maxChance);
        if (safeMax <= 0D) {
            return 0D;
        }
        return Math.max(0D, Math.min(safeChance, safeMax));
    }

    static boolean isDodgeEligible(EntityType defenderType) {
        return defenderType != null && defenderType != EntityType.ARMOR_STAND;
    }

    /**
     * A non-finite roll becomes 1, which can never be below a chance of at most 1, so such a roll
     * never dodges.
     */
    static boolean isDodgeSuccessful(boolean dodgeEnabled,
                                     EntityType defenderType,
                                     double effectiveDodgeChance,
                                     double roll) {
        if (!dodgeEnabled || !isDodgeEligible(defenderType)) {
            return false;
        }

        // Dodge check happens before critical and damage-application systems.
        double clampedRoll = Double.isFinite(roll) ? clamp01(roll) : 1D;
        return clampedRoll < clamp01(effectiveDodgeChance);
    }

    /**
     * Only the combat_level and exploration sources give a dodge bonus; any other configured
     * source yields 0.
     */
    static double resolveDodgeProgressionBonus(boolean progressionEnabled,
                                               String progressionSource,
                                               int progressionLevel,
                                               double perLevelBonus,
                                               double maxBonus) {
        if (!progressionEnabled) {
            return 0D;
        }

        String normalizedSource = CombatSkillProgressionBridge.normalizeSkillSource(progressionSource);
        if (!DODGE_PROGRESSION_SOURCE_COMBAT_LEVEL.equalsIgnoreCase(normalizedSource)
                && !DODGE_PROGRESSION_SOURCE_EXPLORATION.equalsIgnoreCase(normalizedSource)) {
            return 0D;
        }

        return resolveSkillProgressionBonus(true, progressionLevel, perLevelBonus, maxBonus);
    }

    /**
     * Example: level 12 at 0.02 per level with max 0.5 gives min(0.24, 0.5) = 0.24; the max is
     * clamped to 1, so the bonus is never above +100%.
     */
    static double resolveSkillProgressionBonus(boolean progressionEnabled,
                                               int progressionLevel,
                                               double perLevelBonus,
                                               double maxBonus) {
        if (!progressionEnabled) {
            return 0D;
        }

        int safeLevel = Math.max(0, progressionLevel);
        double safePerLevel = sanitizeNonNegative(perLevelBonus);
        double safeMaxBonus = clamp01(maxBonus);
        if (safeLevel <= 0 || safePerLevel <= 0D || safeMaxBonus <= 0D) {
            return 0D;
        }

        return Math.min(safeLevel * safePerLevel, safeMaxBonus);
    }

    static double applySkillProgressionBonusMultiplier(double baseValue, double progressionBonus) {
        double safeValue = sanitizeNonNegative(baseValue);
        double safeBonus = clamp01(sanitizeNonNegative(progressionBonus));
        return safeValue * (1D + safeBonus);
    }

    /**
     * Turning the feature off makes every identity NEUTRAL, which disables all sword, axe, mace
     * and trident riders at once.
     */
    static WeaponIdentity resolveEffectiveWeaponIdentity(
            boolean weaponIdentityEnabled,
            WeaponIdentity resolvedIdentity) {
        if (!weaponIdentityEnabled || resolvedIdentity == null) {
            return WeaponIdentity.NEUTRAL;
        }
        return resolvedIdentity;
    }

    /**
     * The handler passes the raw identity, so turning weapon identity off does not turn every
     * armed player hit into the flat unarmed branch.
     */
    static boolean isDirectPlayerNonWeaponMelee(EntityDamageEvent.DamageCause cause,
                                                EntityType damagerType,
                                                WeaponIdentity resolvedWeaponIdentity) {
        return cause == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && damagerType == EntityType.PLAYER
                && resolvedWeaponIdentity == WeaponIdentity.NEUTRAL;
    }

    static boolean shouldEmitDamageLog(boolean logDamageEnabled, EntityType damagerType, EntityType victimType) {
        return logDamageEnabled && isDamageLogScopeEligible(damagerType, victimType);
    }

    /**
     * Mob-versus-mob hits are never logged.
     */
    static boolean isDamageLogScopeEligible(EntityType damagerType, EntityType victimType) {
        if (damagerType == null || victimType == null) {
            return false;
        }
        // Only hits where either side is a player are logged.
        return damagerType == EntityType.PLAYER || victimType == EntityType.PLAYER;
    }

    static double resolveWeaponIdentitySwordCritBonus(WeaponIdentity weaponIdentity,
                                                       double swordCritBonus,
                                                       double maxIdentityBonus) {
        if (weaponIdentity != WeaponIdentity.SWORD) {
            return 0D;
        }
        return clampIdentityBonus(swordCritBonus, maxIdentityBonus);
    }

    /**
     * Example: base 0.3 with a trident bonus of 0.2 capped by a max identity bonus of 0.15 gives
     * 0.45.
     */
    static double resolveEffectivePierceDefenseReduction(
            DamageType effectiveDamageType,
            WeaponIdentity weaponIdentity,
            double basePierceDefenseReduction,
            double tridentPierceBonus,
            double maxIdentityBonus) {
        double effective = clamp01(sanitizeNonNegative(basePierceDefenseReduction));
        if (effectiveDamageType == DamageType.PIERCE
                && weaponIdentity == WeaponIdentity.TRIDENT) {
            effective = clamp01(effective + clampIdentityBonus(tridentPierceBonus, maxIdentityBonus));
        }
        return effective;
    }

    /**
     * The identity here is the attacker's: an axe shrinks the defender's parry. Example:
     * mitigation 0.5 with break scale 0.4 gives 0.3.
     */
    static double applyWeaponIdentityParryInteraction(double parryMitigation,
                                                      WeaponIdentity weaponIdentity,
                                                      double axeParryBreakScale,
                                                      double maxIdentityBonus) {
        double safeMitigation = clamp01(sanitizeNonNegative(parryMitigation));
        if (weaponIdentity != WeaponIdentity.AXE) {
            return safeMitigation;
        }

        double breakScale = clampIdentityBonus(axeParryBreakScale, maxIdentityBonus);
        return safeMitigation * (1D - breakScale);
    }

    /**
     * Example: guard 0.5 with mace bonus 0.1 gives 0.6; because only clamp01 applies here, the
     * result can rise above the 0.9 guard cap.
     */
    static double applyWeaponIdentityMaceGuardBonus(double guardDamageReduction,
                                                    WeaponIdentity defenderWeaponIdentity,
                                                    double maceGuardBonus,
                                                    double maxIdentityBonus) {
        double safeReduction = clamp01(sanitizeNonNegative(guardDamageReduction));
        // The mace bonus only strengthens an active guard; without one there is nothing to add to.
        if (safeReduction <= 0D || defenderWeaponIdentity != WeaponIdentity.MACE) {
            return safeReduction;
        }

        double bonus = clampIdentityBonus(maceGuardBonus, maxIdentityBonus);
        return clamp01(safeReduction + bonus);
    }

    /**
     * The identity here is the defender's; the sum is re-capped by the parry maximum. Example: 0.4
     * plus a 0.2 mace bonus under a 0.5 max gives 0.5.
     */
    static double applyWeaponIdentityMaceParryMitigationBonus(
            double parryMitigation,
            WeaponIdentity defenderWeaponIdentity,
            double maceParryMitigationBonus,
            double maxIdentityBonus,
            double maxParryMitigation) {
        double cappedMaxMitigation = clamp01(sanitizeNonNegative(maxParryMitigation));
        if (cappedMaxMitigation <= 0D) {
            return 0D;
        }
        double effectiveMitigation = clamp01(sanitizeNonNegative(parryMitigation));
        if (defenderWeaponIdentity == WeaponIdentity.MACE) {
            effectiveMitigation += clampIdentityBonus(maceParryMitigationBonus, maxIdentityBonus);
        }
        return Math.max(0D, Math.min(effectiveMitigation, cappedMaxMitigation));
    }

    /**
     * The sword bonus applies only on crits. Example: base 0.1 plus bonus 0.15 on a sword crit
     * gives 0.25.
     */
    static double resolveBleedProcChance(WeaponIdentity weaponIdentity,
                                         boolean isCriticalHit,
                                         double baseChance,
                                         double swordCritBonusChance) {
        double effective = sanitizeNonNegative(baseChance);
        if (weaponIdentity == WeaponIdentity.SWORD && isCriticalHit) {
            effective += sanitizeNonNegative(swordCritBonusChance);
        }
        return clamp01(effective);
    }

    /**
     * Example: base 0.05 with an axe bonus of 0.1 gives 0.15; a mace adds its own bonus instead,
     * and other identities get the base only.
     */
    static double resolveWeakenProcChance(WeaponIdentity weaponIdentity,
                                          double baseChance,
                                          double axeBonusChance,
                                          double maceBonusChance) {
        double effective = sanitizeNonNegative(baseChance);
        if (weaponIdentity == WeaponIdentity.AXE) {
            effective += sanitizeNonNegative(axeBonusChance);
        } else if (weaponIdentity == WeaponIdentity.MACE) {
            effective += sanitizeNonNegative(maceBonusChance);
        }
        // Trident has no weaken identity rider.
        return clamp01(effective);
    }

    /**
     * The type check is repeated here so the method can be used on its own; a non-finite roll
     * becomes 1 and never succeeds.
     */
    static boolean isStatusEffectSuccessful(boolean statusEffectsEnabled,
                                             boolean effectEnabled,
                                             EntityType targetType,
                                             double procChance,
                                             double roll) {
        if (!statusEffectsEnabled || !effectEnabled || !CombatStatusEffectManager.isEligibleEntityType(targetType)) {
            return false;
        }
        double clampedRoll = Double.isFinite(roll) ? clamp01(roll) : 1D;
        return clampedRoll < clamp01(sanitizeNonNegative(procChance));
    }

    /**
     * Status-effect outgoing modifier hook: applies the attacker-side damage
     * multiplier (clamped to 0..1) after strength progression and before ability multipliers.
     */
    static double applyOutgoingStatusEffectMultiplier(double attackerDamage, double outgoingMultiplier) {
        double safeDamage = sanitizeNonNegative(attackerDamage);
        // A NaN or infinite multiplier counts as 1, leaving damage unchanged, while 0.8 turns 10
        // into 8.
        double safeMultiplier = Double.isFinite(outgoingMultiplier) ? clamp01(Math.max(0D, outgoingMultiplier)) : 1D;
        return safeDamage * safeMultiplier;
    }

    /**
     * Both values are limited to 0..1 and the smaller wins, so maxIdentityBonus caps every
     * identity rider.
     */
    private static double clampIdentityBonus(double configuredBonus, double maxIdentityBonus) {
        double safeConfigured = clamp01(sanitizeNonNegative(configuredBonus));
        double safeMax = clamp01(sanitizeNonNegative(maxIdentityBonus));
        return Math.min(safeConfigured, safeMax);
    }

    /**
     * Sums all parry chance sources and caps the result at maxChance.
     */
    static double resolveEffectiveParryChance(double profileParryChance,
                                              double baseChance,
                                              double defaultChance,
                                              double shieldBonusChance,
                                              double maxChance) {
        double combined = sanitizeNonNegative(profileParryChance)
                + sanitizeNonNegative(baseChance)
                + sanitizeNonNegative(defaultChance)
                + sanitizeNonNegative(shieldBonusChance);
        // Shares the dodge capping rule: a max of 0 turns parry off and the cap is limited to 1.
        return sanitizeDodgeChance(combined, maxChance);
    }

    /**
     * Example: base 0.3 plus a shield bonus of 0.2 under a 0.4 max gives 0.4; a max of 0 gives no
     * mitigation.
     */
    static double resolveEffectiveParryMitigation(double baseMitigation,
                                                  double shieldBonusMitigation,
                                                  double maxMitigation) {
        double combined = sanitizeNonNegative(baseMitigation)
                + sanitizeNonNegative(shieldBonusMitigation);
        double cappedMax = clamp01(maxMitigation);
        if (cappedMax <= 0D) {
            return 0D;
        }
        return Math.max(0D, Math.min(combined, cappedMax));
    }

    static boolean isParryEligible(EntityType defenderType) {
        return defenderType != null && defenderType != EntityType.ARMOR_STAND;
    }

    static boolean isParrySuccessful(boolean parryEnabled,
                                     EntityType defenderType,
                                     double effectiveParryChance,
                                     double roll) {
        if (!parryEnabled || !isParryEligible(defenderType)) {
            return false;
        }
        double clampedRoll = Double.isFinite(roll) ? clamp01(roll) : 1D;
        return clampedRoll < clamp01(effectiveParryChance);
    }

    /**
     * Example: 10 with mitigation 0.3 gives 7; mitigation above 1 is clamped, so the result never
     * goes below zero.
     */
    static double applyParryMitigation(double incomingDamage, double mitigation) {
        double safeIncoming = sanitizeNonNegative(incomingDamage);
        double safeMitigation = clamp01(mitigation);
        return safeIncoming * (1D - safeMitigation);
    }

    /**
     * Unlike sanitizeNonNegative, a non-finite scaling counts as 1 (no change) instead of 0, while
     * negatives still become 0.
     */
    private static double sanitizeScaling(double scaling) {
        if (!Double.isFinite(scaling)) {
            return 1D;
        }
        return Math.max(0D, scaling);
    }

    private static double sanitizeNonNegative(double value) {
        if (!Double.isFinite(value)) {
            return 0D;
        }
        return Math.max(0D, value);
    }

    /**
     * Projectiles fired by non-living sources, and other non-living damagers, give null, and the
     * handler then leaves the hit alone.
     */
    private LivingEntity resolveDamager(Entity damager) {
        if (damager instanceof LivingEntity livingEntity) {
            return livingEntity;
        }

        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof LivingEntity shooter) {
            return shooter;
        }

        return null;
    }

    /**
     * Runs on every hit that reaches the end of the full pipeline, whatever the damage or crit
     * result.
     */
    private void spawnDamageFeedback(LivingEntity victim) {
        victim.getWorld().spawnParticle(
                Particle.DAMAGE_INDICATOR,
                victim.getLocation().add(0D, 1D, 0D),
                8
        );

        Sound sound = victim instanceof Player
                ? Sound.ENTITY_PLAYER_HURT
                : Sound.ENTITY_GENERIC_HURT;

        victim.getWorld().playSound(
                victim.getLocation(),
                sound,
                0.8F,
                1F
        );
    }

    /**
     * Sound and particles are gated separately, both under the master feedback switch.
     */
    private void sendHeavyStrikeImpactFeedback(LivingEntity victim) {
        if (victim == null) {
            return;
        }

        boolean feedbackEnabled = CombatConfig.isCombatAbilitiesFeedbackEnabled();
        if (isAbilityFeedbackChannelEnabled(feedbackEnabled, CombatConfig.isCombatAbilitiesFeedbackSoundsEnabled())) {
            victim.getWorld().playSound(
                    victim.getLocation(),
                    Sound.ENTITY_PLAYER_ATTACK_STRONG,
                    0.85F,
                    0.8F
            );
        }
        if (isAbilityFeedbackChannelEnabled(feedbackEnabled, CombatConfig.isCombatAbilitiesFeedbackParticlesEnabled())) {
            victim.getWorld().spawnParticle(
                    Particle.SWEEP_ATTACK,
                    victim.getLocation().add(0D, 1D, 0D),
                    1
            );
            victim.getWorld().spawnParticle(
                    Particle.CRIT,
                    victim.getLocation().add(0D, 1D, 0D),
                    6,
                    0.25D,
                    0.20D,
                    0.25D,
                    0.01D
            );
        }
    }

    /**
     * Stores nothing while combos are off, and removes an expired window before storing the new
     * one.
     */
    private void setComboWindow(Player player, ComboWindowType comboType) {
        if (player == null || comboType == null || !CombatConfig.isCombosEnabled()) {
            return;
        }
        UUID playerId = player.getUniqueId();
        long currentTick = resolvePlayerTick(player);
        cleanupExpiredCombo(playerId, currentTick);
        CombatDamageListener.setComboWindow(
                comboStates,
                playerId,
                comboType,
                currentTick,
                CombatConfig.getComboWindowTicks()
        );
    }

    /**
     * Only players can hold combo windows, so mob attackers always get 0.
     */
    private double consumeComboBonus(LivingEntity attacker, boolean heavyStrikeConsumed) {
        if (!(attacker instanceof Player player)) {
            return 0D;
        }
        UUID attackerId = player.getUniqueId();
        long currentTick = resolvePlayerTick(player);
        cleanupExpiredCombo(attackerId, currentTick);
        return consumeComboBonus(
                comboStates,
                attackerId,
                currentTick,
                CombatConfig.isCombosEnabled(),
                heavyStrikeConsumed,
                CombatConfig.getDashToHeavyComboBonus(),
                CombatConfig.getGuardCounterComboBonus()
        );
    }

    private void sendComboSuccessFeedback(LivingEntity attacker) {
        if (!(attacker instanceof Player player)) {
            return;
        }

        boolean feedbackEnabled = CombatConfig.isCombatAbilitiesFeedbackEnabled();
        if (isAbilityFeedbackChannelEnabled(feedbackEnabled, CombatConfig.isCombatAbilitiesFeedbackActionBarEnabled())) {
            player.sendActionBar(ColorUtil.format(COMBO_ACTION_BAR_TEXT));
        }
        if (isAbilityFeedbackChannelEnabled(feedbackEnabled, CombatConfig.isCombatAbilitiesFeedbackParticlesEnabled())) {
            player.getWorld().spawnParticle(
                    Particle.CRIT,
                    player.getLocation().add(0D, 1D, 0D),
                    4,
                    0.2D,
                    0.2D,
                    0.2D,
                    0.01D
            );
        }
    }

    /**
     * The player's lived-tick count is the clock for combo windows; a negative value is treated as
     * 0.
     */
    private static long resolvePlayerTick(Player player) {
        if (player == null) {
            return 0L;
        }
        return Math.max(0L, player.getTicksLived());
    }

    /**
     * Counts only melee hits and returns only the positive main-hand delta above the Bukkit base
     * attack damage.
     */
    private double resolveMainHandWeaponContribution(LivingEntity attacker,
                                                     double customAttackDamage,
                                                     EntityDamageEvent.DamageCause cause) {
        if (attacker == null || cause != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return 0D;
        }

        AttributeInstance attackInstance = attacker.getAttribute(Attribute.ATTACK_DAMAGE);
        if (attackInstance == null) {
            return 0D;
        }

        return resolveWeaponContribution(
                attackInstance.getValue(),
                customAttackDamage,
                attackInstance.getBaseValue()
        );
    }

    /**
     * Pays out only when the attacker is a player hitting in melee the exact entity that was
     * primed; projectile hits and hits on other entities leave the pending strike in place until
     * it expires.
     */
    private double consumeHeavyStrikeMultiplier(LivingEntity attacker,
                                                LivingEntity defender,
                                                EntityDamageEvent.DamageCause cause) {
        if (!(attacker instanceof Player player)
                || cause != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                || defender == null) {
            return 1D;
        }

        UUID attackerId = player.getUniqueId();
        long now = System.currentTimeMillis();
        cleanupExpiredHeavyStrike(attackerId, now);

        PendingHeavyStrike pending = pendingHeavyStrikes.get(attackerId);
        if (pending == null) {
            return 1D;
        }
        if (!isHeavyStrikeTargetTypeEligible(defender.getType())) {
            return 1D;
        }
        if (!pending.targetId().equals(defender.getUniqueId())) {
            return 1D;
        }

        // The strike is removed before the enabled check, so if abilities were turned off after
        // priming the strike is spent and gives ×1.
        pendingHeavyStrikes.remove(attackerId);
        // Feature flags are read again at hit time, and the stored multiplier is re-clamped
        // against the current cap.
        return resolveHeavyStrikeDamageMultiplier(
                isHeavyStrikeTriggerEnabled(CombatConfig.isCombatAbilitiesEnabled(), CombatConfig.isHeavyStrikeAbilityEnabled()),
                pending.damageMultiplier(),
                CombatConfig.getHeavyStrikeMaxDamageMultiplier()
        );
    }

    /**
     * The ray starts at the eye, follows the look direction out to maxRange, and skips the player
     * and entities that are invalid, dead or armor stands.
     */
    private LivingEntity resolveHeavyStrikeTarget(Player player, double maxRange) {
        if (player == null || !Double.isFinite(maxRange) || maxRange <= 0D) {
            return null;
        }

        Location eyeLocation = player.getEyeLocation();
        RayTraceResult rayTraceResult = player.getWorld().rayTraceEntities(
                eyeLocation,
                eyeLocation.getDirection(),
                maxRange,
                HEAVY_STRIKE_RAY_SIZE,
                entity -> entity != player
                        && entity instanceof LivingEntity living
                        && isHeavyStrikeTargetEligible(living)
        );

        if (rayTraceResult == null || !(rayTraceResult.getHitEntity() instanceof LivingEntity livingTarget)) {
            return null;
        }

        return livingTarget;
    }

    private static boolean isHeavyStrikeTargetEligible(LivingEntity entity) {
        if (entity == null || !entity.isValid() || entity.isDead()) {
            return false;
        }
        return isHeavyStrikeTargetTypeEligible(entity.getType());
    }

    private static boolean isHeavyStrikeActivationAction(Action action) {
        return action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
    }

    /**
     * Matches by name suffix: DIAMOND_AXE matches but DIAMOND_PICKAXE does not, because its last
     * four characters are KAXE rather than _AXE.
     */
    private static boolean isHeavyStrikeWeapon(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        Material type = stack.getType();
        if (type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR) {
            return false;
        }
        String materialName = type.name();
        return materialName.endsWith("_SWORD")
                || materialName.endsWith("_AXE")
                || HEAVY_STRIKE_MACE_MATERIAL.equals(materialName)
                || type == Material.TRIDENT;
    }

    /**
     * Dash and Guard accept exactly the same items as Heavy Strike.
     */
    private static boolean isDashWeapon(ItemStack stack) {
        return isHeavyStrikeWeapon(stack);
    }

    private static boolean isGuardWeapon(ItemStack stack) {
        return isHeavyStrikeWeapon(stack);
    }

    private void tryPrimeHeavyStrike(Player player, ItemStack mainHand) {
        tryPrimeHeavyStrike(player, mainHand, null);
    }

    /**
     * Checks are ordered from cheapest to costliest, and target resolution comes before the
     * usability and execute calls, so a click with no target never starts a cooldown.
     */
    private void tryPrimeHeavyStrike(Player player, ItemStack mainHand, LivingEntity target) {
        if (player == null || !isHeavyStrikeWeapon(mainHand)) {
            return;
        }
        if (!isHeavyStrikeTriggerEnabled(CombatConfig.isCombatAbilitiesEnabled(), CombatConfig.isHeavyStrikeAbilityEnabled())) {
            return;
        }
        if (!isHeavyStrikePermissionAllowed(
                CombatConfig.isHeavyStrikePermissionRequired(),
                player.hasPermission(HEAVY_STRIKE_PERMISSION)
        )) {
            return;
        }

        cleanupExpiredHeavyStrike(player.getUniqueId(), System.currentTimeMillis());
        double range = resolveHeavyStrikeTargetRange(CombatConfig.getHeavyStrikeRangeBlocks());
        LivingEntity resolvedTarget = target;
        if (resolvedTarget == null) {
            resolvedTarget = resolveHeavyStrikeTarget(player, range);
        } else {
            // A clicked entity must still be eligible and within range (plus a small slack).
            if (!isHeavyStrikeTargetEligible(resolvedTarget)
                    || player.getEyeLocation().distanceSquared(resolvedTarget.getLocation()) > (range * range) + 4.0D) {
                resolvedTarget = null;
            }
        }
        if (resolvedTarget == null) {
            sendAbilityInvalidUseFeedback(player, "<gray>Heavy Strike: no target</gray>");
            return;
        }

        // resolveUsability is a check before executeAbility; each call shows cooldown feedback
        // only when its status is COOLDOWN_ACTIVE.
        CombatAbilityExecutionResult usabilityResult = CombatAbilityManager.resolveUsability(
                player,
                CombatAbilityManager.HEAVY_STRIKE_ABILITY_ID
        );
        sendAbilityCooldownFeedback(player, "Heavy Strike", usabilityResult);
        if (usabilityResult.getStatus() != CombatAbilityExecutionStatus.READY) {
            return;
        }

        CombatAbilityExecutionResult executionResult = CombatAbilityManager.executeAbility(
                player,
                CombatAbilityManager.HEAVY_STRIKE_ABILITY_ID
        );
        sendAbilityCooldownFeedback(player, "Heavy Strike", executionResult);
        if (!executionResult.isSuccessful()) {
            return;
        }

        // The multiplier is fixed at prime time and stored with the target; the hit later clamps
        // it again against the config of that moment.
        double heavyStrikeMultiplier = resolveHeavyStrikeDamageMultiplier(
                isHeavyStrikeTriggerEnabled(CombatConfig.isCombatAbilitiesEnabled(), CombatConfig.isHeavyStrikeAbilityEnabled()),
                CombatConfig.getHeavyStrikeDamageMultiplier(),
                CombatConfig.getHeavyStrikeMaxDamageMultiplier()
        );
        // The 1.5 s window starts after the ability has executed.
        pendingHeavyStrikes.put(
                player.getUniqueId(),
                new PendingHeavyStrike(
                        resolvedTarget.getUniqueId(),
                        heavyStrikeMultiplier,
                        System.currentTimeMillis() + HEAVY_STRIKE_PRIME_WINDOW_MILLIS
                )
        );
        sendAbilitySuccessFeedback(
                player,
                "Heavy Strike",
                executionResult,
                Sound.ENTITY_PLAYER_ATTACK_SWEEP,
                Particle.SWEEP_ATTACK
        );
    }

    private void tryTriggerDash(Player player, ItemStack mainHand) {
        if (player == null || !isDashWeapon(mainHand)) {
            return;
        }
        if (!isDashTriggerEnabled(CombatConfig.isCombatAbilitiesEnabled(), CombatConfig.isDashAbilityEnabled())) {
            return;
        }
        if (!isDashPermissionAllowed(
                CombatConfig.isDashPermissionRequired(),
                player.hasPermission(DASH_PERMISSION)
        )) {
            return;
        }

        CombatAbilityExecutionResult usabilityResult = CombatAbilityManager.resolveUsability(
                player,
                CombatAbilityManager.DASH_ABILITY_ID
        );
        sendAbilityCooldownFeedback(player, "Dash", usabilityResult);
        if (usabilityResult.getStatus() != CombatAbilityExecutionStatus.READY) {
            return;
        }

        CombatAbilityExecutionResult executionResult = CombatAbilityManager.executeAbility(
                player,
                CombatAbilityManager.DASH_ABILITY_ID
        );
        sendAbilityCooldownFeedback(player, "Dash", executionResult);
        if (!executionResult.isSuccessful()) {
            return;
        }

        Location playerLocation = player.getLocation();
        // A pitch-zero copy of the facing gives a horizontal direction even when the player looks
        // straight up or down.
        Location horizontalFacing = playerLocation.clone();
        horizontalFacing.setPitch(0F);
        Vector dashVelocity = resolveDashVelocity(
                playerLocation.getDirection(),
                horizontalFacing.getDirection(),
                CombatConfig.getDashHorizontalStrength(),
                CombatConfig.getDashVerticalStrength()
        );
        // setVelocity replaces the player's current motion rather than adding to it.
        player.setVelocity(dashVelocity);

        sendAbilitySuccessFeedback(
                player,
                "Dash",
                executionResult,
                Sound.ITEM_TRIDENT_RIPTIDE_1,
                Particle.CLOUD
        );

        // Register combo window: a Heavy Strike hit within this window gets the dash combo bonus.
        setComboWindow(player, ComboWindowType.DASH_WINDOW);
    }

    private void tryActivateGuard(Player player, ItemStack mainHand) {
        if (player == null || !isGuardWeapon(mainHand)) {
            return;
        }
        if (!isGuardTriggerEnabled(CombatConfig.isCombatAbilitiesEnabled(), CombatConfig.isGuardAbilityEnabled())) {
            return;
        }

        CombatAbilityExecutionResult usabilityResult = CombatAbilityManager.resolveUsability(
                player,
                CombatAbilityManager.GUARD_ABILITY_ID
        );
        sendAbilityCooldownFeedback(player, "Guard", usabilityResult);
        if (usabilityResult.getStatus() != CombatAbilityExecutionStatus.READY) {
            return;
        }

        CombatAbilityExecutionResult executionResult = CombatAbilityManager.executeAbility(
                player,
                CombatAbilityManager.GUARD_ABILITY_ID
        );
        sendAbilityCooldownFeedback(player, "Guard", executionResult);
        if (!executionResult.isSuccessful()) {
            return;
        }

        // Runs after the ability has executed, so with a zero duration the cooldown is already
        // spent but no guard entry, success feedback or combo window is recorded.
        long now = System.currentTimeMillis();
        long guardDurationMillis = resolveGuardDurationMillis(CombatConfig.getGuardDurationTicks());
        cleanupExpiredGuard(player.getUniqueId(), now);
        if (guardDurationMillis <= 0L) {
            return;
        }
        // A second Guard during an active one replaces the expiry with a fresh full duration.
        activeGuards.put(player.getUniqueId(), now + guardDurationMillis);
        sendAbilitySuccessFeedback(
                player,
                "Guard",
                executionResult,
                Sound.ITEM_SHIELD_BLOCK,
                Particle.ENCHANT
        );

        // Register combo window: one-hit follow-up after Guard activation.
        setComboWindow(player, ComboWindowType.GUARD_WINDOW);
    }

    /**
     * Removes only an expired guard; a live one stays and applies to every hit until its expiry.
     * The mace bonus uses the weapon the defender holds at the moment of the hit.
     */
    private double consumeActiveGuardReduction(LivingEntity defender) {
        if (!(defender instanceof Player player)) {
            return 0D;
        }

        UUID defenderId = player.getUniqueId();
        long now = System.currentTimeMillis();
        cleanupExpiredGuard(defenderId, now);
        Long expiresAtMillis = activeGuards.get(defenderId);
        double activeGuardReduction = resolveActiveGuardReduction(
                CombatConfig.isGuardAbilityEnabled(),
                expiresAtMillis,
                now,
                CombatConfig.getGuardDamageReduction()
        );

        WeaponIdentity defenderWeaponIdentity =
                resolveEffectiveWeaponIdentity(CombatConfig.isWeaponIdentityEnabled(), resolveHeldWeaponIdentity(player));
        return applyWeaponIdentityMaceGuardBonus(
                activeGuardReduction,
                defenderWeaponIdentity,
                CombatConfig.getWeaponIdentityMaceGuardBonus(),
                CombatConfig.getWeaponIdentityMaxBonus()
        );
    }

    /**
     * Shows nothing unless the status is COOLDOWN_ACTIVE, so both the usability result and the
     * execute result can be passed through here.
     */
    private void sendAbilityCooldownFeedback(Player player,
                                             String abilityName,
                                             CombatAbilityExecutionResult executionResult) {
        if (player == null || executionResult == null || abilityName == null || abilityName.isBlank()) {
            return;
        }
        if (executionResult.getStatus() != CombatAbilityExecutionStatus.COOLDOWN_ACTIVE) {
            return;
        }

        boolean feedbackEnabled = CombatConfig.isCombatAbilitiesFeedbackEnabled();
        if (isAbilityFeedbackChannelEnabled(feedbackEnabled, CombatConfig.isCombatAbilitiesFeedbackActionBarEnabled())) {
            player.sendActionBar(ColorUtil.format(formatAbilityCooldownBlockedActionBarText(
                    abilityName,
                    executionResult.getRemainingCooldownTicks()
            )));
        }
        if (isAbilityFeedbackChannelEnabled(feedbackEnabled, CombatConfig.isCombatAbilitiesFeedbackSoundsEnabled())) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.45F, 0.65F);
        }
    }

    /**
     * Uses only the action bar channel; no sound or particle is played for invalid use.
     */
    private void sendAbilityInvalidUseFeedback(Player player, String actionBarText) {
        if (player == null || actionBarText == null || actionBarText.isBlank()) {
            return;
        }
        if (!isAbilityFeedbackChannelEnabled(
                CombatConfig.isCombatAbilitiesFeedbackEnabled(),
                CombatConfig.isCombatAbilitiesFeedbackActionBarEnabled()
        )) {
            return;
        }
        player.sendActionBar(ColorUtil.format(actionBarText));
    }

    /**
     * Each ability's particle gets its own layout: one sweep at chest height, a low cloud burst
     * for Dash, a torso-height enchant burst for Guard, and a small default burst otherwise.
     */
    private void sendAbilitySuccessFeedback(Player player,
                                            String abilityName,
                                            CombatAbilityExecutionResult executionResult,
                                            Sound sound,
                                            Particle particle) {
        if (player == null || abilityName == null || abilityName.isBlank()) {
            return;
        }

        boolean feedbackEnabled = CombatConfig.isCombatAbilitiesFeedbackEnabled();
        if (isAbilityFeedbackChannelEnabled(feedbackEnabled, CombatConfig.isCombatAbilitiesFeedbackActionBarEnabled())) {
            long cooldownTicks = resolveAbilityReadyCooldownTicks(
                    executionResult,
                    CombatAbilityManager.getRegisteredAbilitiesSnapshot(),
                    CombatConfig.getCombatAbilitiesGlobalCooldownMultiplier()
            );
            player.sendActionBar(ColorUtil.format(formatAbilityReadyActionBarText(abilityName, cooldownTicks)));
        }
        if (isAbilityFeedbackChannelEnabled(feedbackEnabled, CombatConfig.isCombatAbilitiesFeedbackSoundsEnabled()) && sound != null) {
            player.playSound(player.getLocation(), sound, 0.6F, 1.1F);
        }
        if (isAbilityFeedbackChannelEnabled(feedbackEnabled, CombatConfig.isCombatAbilitiesFeedbackParticlesEnabled()) && particle != null) {
            if (particle == Particle.SWEEP_ATTACK) {
                player.getWorld().spawnParticle(particle, player.getLocation().add(0D, 1D, 0D), 1);
            } else if (particle == Particle.CLOUD) {
                // Burst just above the feet
                player.getWorld().spawnParticle(particle, player.getLocation().add(0D, 0.05D, 0D), 10, 0.22D, 0.04D, 0.22D, 0.02D);
            } else if (particle == Particle.ENCHANT) {
                // Burst centered at torso height
                player.getWorld().spawnParticle(particle, player.getLocation().add(0D, 1.0D, 0D), 10, 0.35D, 0.45D, 0.35D, 0.02D);
            } else {
                player.getWorld().spawnParticle(particle, player.getLocation().add(0D, 0.1D, 0D), 6, 0.15D, 0.05D, 0.15D, 0.01D);
            }
        }
    }

    /**
     * Entries are removed lazily whenever the player's state is read or written, not on a timer;
     * the strict <= check matches the active-window test.
     */
    private void cleanupExpiredHeavyStrike(UUID playerId, long now) {
        if (playerId == null) {
            return;
        }
        PendingHeavyStrike pending = pendingHeavyStrikes.get(playerId);
        if (pending == null) {
            return;
        }
        if (pending.expiresAtMillis() <= now) {
            pendingHeavyStrikes.remove(playerId);
        }
    }

    /**
     * Lazy guard expiry, done before every read of activeGuards.
     */
    private void cleanupExpiredGuard(UUID playerId, long now) {
        if (playerId == null) {
            return;
        }
        Long expiresAtMillis = activeGuards.get(playerId);
        if (expiresAtMillis == null) {
            return;
        }
        if (expiresAtMillis <= now) {
            activeGuards.remove(playerId);
        }
    }

    /**
     * Lazy combo expiry, using the player's tick clock.
     */
    private void cleanupExpiredCombo(UUID playerId, long currentTick) {
        if (playerId == null) {
            return;
        }
        ComboState comboState = comboStates.get(playerId);
        if (comboState == null) {
            return;
        }
        if (!isComboWindowActive(comboState.expiresAtTick(), currentTick)) {
            comboStates.remove(playerId);
        }
    }

    /**
     * Adds profile dodge, base, the player or mob default, and the progression bonus, caps the
     * sum, then rolls once. Mobs get no progression level, so their bonus is 0.
     */
    private boolean shouldDodgeHit(LivingEntity defender, CombatProfile defenderProfile) {
        if (defender == null) {
            return false;
        }

        double profileDodgeChance = resolveCombatStat(defenderProfile, defender, AttributeType.DODGE_CHANCE);
        String progressionSource = CombatConfig.getDodgeProgressionSource();
        int progressionLevel = defender instanceof Player player
                ? resolvePlayerDodgeProgressionLevel(player, defenderProfile, progressionSource)
                : 0;
        double progressionBonus = resolveDodgeProgressionBonus(
                CombatConfig.isDodgeProgressionEnabled(),
                progressionSource,
                progressionLevel,
                CombatConfig.getDodgeProgressionPerLevel(),
                CombatConfig.getDodgeProgressionMaxBonus()
        );
        double defaultDodgeChance = defender instanceof Player
                ? CombatConfig.getDodgePlayerDefaultChance()
                : CombatConfig.getDodgeMobDefaultChance();
        double effectiveDodgeChance = resolveEffectiveDodgeChance(
                profileDodgeChance,
                CombatConfig.getDodgeBaseChance(),
                defaultDodgeChance,
                progressionBonus,
                CombatConfig.getDodgeMaxChance()
        );
        return isDodgeSuccessful(
                CombatConfig.isDodgeEnabled(),
                defender.getType(),
                effectiveDodgeChance,
                Math.random()
        );
    }

    /**
     * Rolls parry once and returns 0 on failure. On success it builds mitigation from base and
     * shield values, adds the defender's mace bonus under the parry cap, then lets the attacker's
     * axe shrink the result.
     */
    private double resolveSuccessfulParryMitigation(LivingEntity defender,
                                                    CombatProfile defenderProfile,
                                                    WeaponIdentity weaponIdentity) {
        if (defender == null) {
            return 0D;
        }
        WeaponIdentity defenderWeaponIdentity =
                resolveEffectiveWeaponIdentity(CombatConfig.isWeaponIdentityEnabled(), resolveHeldWeaponIdentity(defender));
        double profileParryChance = resolveCombatStat(defenderProfile, defender, AttributeType.PARRY_CHANCE);
        double defaultParryChance = defender instanceof Player
                ? CombatConfig.getParryPlayerDefaultChance()
                : CombatConfig.getParryMobDefaultChance();
        boolean shieldBlockContext = isShieldBlockContext(defender);
        double shieldBonusChance = shieldBlockContext ? CombatConfig.getParryShieldBonusChance() : 0D;
        double effectiveParryChance = resolveEffectiveParryChance(
                profileParryChance,
                CombatConfig.getParryBaseChance(),
                defaultParryChance,
                shieldBonusChance,
                CombatConfig.getParryMaxChance()
        );
        if (!isParrySuccessful(
                CombatConfig.isParryEnabled(),
                defender.getType(),
                effectiveParryChance,
                Math.random()
        )) {
            return 0D;
        }
        double shieldBonusMitigation = shieldBlockContext ? CombatConfig.getParryShieldBonusMitigation() : 0D;
        double effectiveMitigation = resolveEffectiveParryMitigation(
                CombatConfig.getParryMitigation(),
                shieldBonusMitigation,
                CombatConfig.getParryMaxMitigation()
        );
        effectiveMitigation = applyWeaponIdentityMaceParryMitigationBonus(
                effectiveMitigation,
                defenderWeaponIdentity,
                CombatConfig.getWeaponIdentityMaceParryMitigationBonus(),
                CombatConfig.getWeaponIdentityMaxBonus(),
                CombatConfig.getParryMaxMitigation()
        );
        return applyWeaponIdentityParryInteraction(
                effectiveMitigation,
                weaponIdentity,
                CombatConfig.getWeaponIdentityAxeParryBreakScale(),
                CombatConfig.getWeaponIdentityMaxBonus()
        );
    }

    /**
     * A shield counts only while the player is actively blocking, with the shield in either hand.
     */
    private boolean isShieldBlockContext(LivingEntity defender) {
        if (!(defender instanceof Player player) || !player.isBlocking()) {
            return false;
        }
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();
        return isShield(mainHand) || isShield(offHand);
    }

    private static boolean isShield(ItemStack stack) {
        return stack != null && stack.getType() == Material.SHIELD;
    }

    /**
     * Bleed and weaken are rolled independently with separate random draws, so one hit can apply
     * both.
     */
    private void tryApplyPostHitStatusEffects(LivingEntity defender,
                                              WeaponIdentity weaponIdentity,
                                              boolean isCriticalHit) {
        if (defender == null) {
            return;
        }
        if (!CombatConfig.isStatusEffectsEnabled()) {
            return;
        }
        if (!CombatStatusEffectManager.isEligibleEntityType(defender.getType())) {
            return;
        }

        double bleedChance = resolveBleedProcChance(
                weaponIdentity,
                isCriticalHit,
                CombatConfig.getStatusBleedChance(),
                CombatConfig.getStatusBleedSwordCritBonusChance()
        );
        if (isStatusEffectSuccessful(
                CombatConfig.isStatusEffectsEnabled(),
                CombatConfig.isStatusBleedEnabled(),
                defender.getType(),
                bleedChance,
                Math.random()
        )) {
            CombatStatusEffectManager.applyEffect(
                    defender,
                    CombatStatusEffectType.BLEED,
                    CombatConfig.getStatusBleedDurationTicks(),
                    CombatConfig.getStatusBleedTickDamage(),
                    CombatConfig.getStatusBleedMaxStacks(),
                    CombatConfig.isStatusBleedRefreshDurationOnReapply()
            );
        }

        double weakenChance = resolveWeakenProcChance(
                weaponIdentity,
                CombatConfig.getStatusWeakenChance(),
                CombatConfig.getStatusWeakenAxeBonusChance(),
                CombatConfig.getWeaponIdentityMaceWeakenBonusChance()
        );
        if (isStatusEffectSuccessful(
                CombatConfig.isStatusEffectsEnabled(),
                CombatConfig.isStatusWeakenEnabled(),
                defender.getType(),
                weakenChance,
                Math.random()
        )) {
            CombatStatusEffectManager.applyEffect(
                    defender,
                    CombatStatusEffectType.WEAKEN,
                    CombatConfig.getStatusWeakenDurationTicks(),
                    CombatConfig.getStatusWeakenDamageMultiplier(),
                    CombatConfig.getStatusWeakenMaxStacks(),
                    CombatConfig.isStatusWeakenRefreshDurationOnReapply()
            );
        }
    }

    /**
     * Exploration reads the registered skill level; if that skill is not registered, the player's
     * combat level is used instead.
     */
    private int resolvePlayerDodgeProgressionLevel(Player player,
                                                   CombatProfile defenderProfile,
                                                   String progressionSource) {
        if (player == null) {
            return 0;
        }

        String normalizedSource = CombatSkillProgressionBridge.normalizeSkillSource(progressionSource);
        if (DODGE_PROGRESSION_SOURCE_COMBAT_LEVEL.equalsIgnoreCase(normalizedSource)) {
            return resolveCombatProgressionLevel(player, defenderProfile);
        }

        if (!DODGE_PROGRESSION_SOURCE_EXPLORATION.equalsIgnoreCase(normalizedSource)) {
            return 0;
        }

        if (skillProgressionBridge.isSkillRegistered(normalizedSource)) {
            return skillProgressionBridge.resolveEffectiveSkillLevel(player, normalizedSource);
        }

        // Fall back to the combat level when the requested skill source is not registered.
        return resolveCombatProgressionLevel(player, defenderProfile);
    }

    /**
     * Identity comes from the held item alone, since there is no event; it is used for the
     * defender's mace riders.
     */
    private static WeaponIdentity resolveHeldWeaponIdentity(LivingEntity livingEntity) {
        if (livingEntity == null) {
            return WeaponIdentity.NEUTRAL;
        }
        return WeaponIdentityResolver.resolve(
                EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                null,
                livingEntity
        );
    }

    /**
     * Any source other than combat_level is passed to the bridge as a skill name, with no
     * registration check or fallback as in the dodge version.
     */
    private int resolvePlayerStrengthProgressionLevel(LivingEntity attacker,
                                                      CombatProfile attackerProfile,
                                                      String progressionSource) {
        if (!(attacker instanceof Player player)) {
            return 0;
        }

        String normalizedSource = CombatSkillProgressionBridge.normalizeSkillSource(progressionSource);
        if (DODGE_PROGRESSION_SOURCE_COMBAT_LEVEL.equalsIgnoreCase(normalizedSource)) {
            return resolveCombatProgressionLevel(player, attackerProfile);
        }

        return skillProgressionBridge.resolveEffectiveSkillLevel(player, normalizedSource);
    }

    private int resolvePlayerDefenseProgressionLevel(LivingEntity defender,
                                                     CombatProfile defenderProfile,
                                                     String progressionSource) {
        if (!(defender instanceof Player player)) {
            return 0;
        }

        String normalizedSource = CombatSkillProgressionBridge.normalizeSkillSource(progressionSource);
        if (DODGE_PROGRESSION_SOURCE_COMBAT_LEVEL.equalsIgnoreCase(normalizedSource)) {
            return resolveCombatProgressionLevel(player, defenderProfile);
        }

        return skillProgressionBridge.resolveEffectiveSkillLevel(player, normalizedSource);
    }

    /**
     * Profile metadata wins when it holds a valid level; otherwise CombatXpManager is asked, and
     * anything it throws becomes level 0.
     */
    private int resolveCombatProgressionLevel(Player player,
                                              CombatProfile profile) {
        int profileCombatLevel = readProfileCombatLevel(profile);
        if (profileCombatLevel >= 0) {
            return profileCombatLevel;
        }

        try {
            return Math.max(0, CombatXpManager.getCombatLevel(player));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * −1 marks missing or unparsable metadata so the caller can fall back; a negative parsed
     * number is raised to 0 and counts as a real level.
     */
    private int readProfileCombatLevel(CombatProfile profile) {
        if (profile == null) {
            return -1;
        }
        String rawLevel = profile.getMetadata().get("combatLevel");
        if (rawLevel == null || rawLevel.isBlank()) {
            return -1;
        }
        try {
            return Math.max(0, Integer.parseInt(rawLevel.trim()));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Any failure yields null, which makes stat lookups fall back to AttributeManager; the failure
     * is logged only in debug mode.
     */
    private CombatProfile rebuildCombatProfile(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        try {
            return entity instanceof Player player
                    ? combatProfileService.rebuildPlayerProfile(player)
                    : combatProfileService.rebuildMobProfile(entity);
        } catch (Throwable ex) {
            if (CombatConfig.isDebugEnabled()) {
                CombatLogger.debug("Failed to rebuild combat profile for " + getEntityLabel(entity) + ": " + ex.getMessage());
            }
            return null;
        }
    }

    /**
     * Profile stats are sanitised to non-negative finite values; without a profile the
     * AttributeManager value is floored at 0.
     */
    private double resolveCombatStat(CombatProfile profile,
                                     LivingEntity entity,
                                     AttributeType attributeType) {
        if (attributeType == null) {
            return 0D;
        }
        if (profile != null) {
            return sanitizeNonNegative(profile.getResolvedStat(attributeType));
        }
        return Math.max(0D, AttributeManager.getAttribute(entity, attributeType));
    }

    /**
     * Returns null only when there is no profile and no attribute instance, which makes the caller
     * use the configured crit multiplier.
     */
    private Double resolveCritDamage(CombatProfile profile,
                                     LivingEntity entity) {
        if (profile != null) {
            return sanitizeNonNegative(profile.getResolvedStat(AttributeType.CRITICAL_DAMAGE));
        }
        com.cyvivik.core.attributes.Attribute critDamageAttribute =
                AttributeManager.getAttributeInstance(entity.getUniqueId(), AttributeType.CRITICAL_DAMAGE);
        return critDamageAttribute != null
                ? sanitizeNonNegative(critDamageAttribute.getValue())
                : null;
    }

    /**
     * Adds the positive Bukkit attribute delta (effective over base) to a custom defense value.
     */
    private double resolveEffectiveDefense(LivingEntity defender,
                                           double customValue,
                                           Attribute bukkitAttribute) {
        // Example: custom 20 with a Bukkit armor attribute of effective 12 over base 2 gives 30.
        double resolvedCustomValue = sanitizeNonNegative(customValue);
        if (defender == null || bukkitAttribute == null) {
            return resolvedCustomValue;
        }

        AttributeInstance bukkitInstance = defender.getAttribute(bukkitAttribute);
        if (bukkitInstance == null) {
            return resolvedCustomValue;
        }
        return resolveEffectiveDefenseValue(resolvedCustomValue, bukkitInstance.getValue(), bukkitInstance.getBaseValue());
    }

    /**
     * Players show by name and mobs by entity type, in scoreboards and log lines.
     */
    private String getEntityLabel(LivingEntity entity) {
        return entity instanceof Player player
                ? player.getName()
                : entity.getType().name();
    }

    /**
     * Target UUID, multiplier fixed at prime time, and wall-clock expiry for one primed heavy
     * strike.
     */
    private record PendingHeavyStrike(UUID targetId, double damageMultiplier, long expiresAtMillis) {
    }

    enum ComboWindowType {
        /**
         * Dash windows wait for a heavy-strike hit; guard windows pay on the next hit.
         */
        DASH_WINDOW,
        GUARD_WINDOW
    }

    /**
     * Expiry is in player ticks (getTicksLived), compared strictly against the current tick.
     */
    record ComboState(ComboWindowType comboType, long expiresAtTick) {
    }

    // ====================================================================
    // Custom item combat modifier helpers
    // ====================================================================
    private Map<String, Double> collectCombatModifiers(LivingEntity living, RunestoneItemConfig icfg) {
        // Merge adds the values for the same key across hands and armor slots; keys missing from
        // every item stay absent, so the caller's defaults apply.
        Map<String, Double> sum = new HashMap<>();
        Consumer<Map<String, Double>> add = m -> {
            if (m == null) return;
            for (Map.Entry<String, Double> e : m.entrySet()) {
                sum.merge(e.getKey(), e.getValue(), Double::sum);
            }
        };
        // Each slot is included only when its source flag is on; a missing equipment holder yields
        // a null stack passed to getCombatModifiers.
        if (icfg.srcMainhand) {
            ItemStack s = living.getEquipment() != null ? living.getEquipment().getItemInMainHand() : null;
            add.accept(RunestoneItemsAPI.getCombatModifiers(s));
        }
        if (icfg.srcOffhand) {
            ItemStack s = living.getEquipment() != null ? living.getEquipment().getItemInOffHand() : null;
            add.accept(RunestoneItemsAPI.getCombatModifiers(s));
        }
        if (icfg.srcArmor && living.getEquipment() != null) {
            add.accept(RunestoneItemsAPI.getCombatModifiers(living.getEquipment().getHelmet()));
            add.accept(RunestoneItemsAPI.getCombatModifiers(living.getEquipment().getChestplate()));
            add.accept(RunestoneItemsAPI.getCombatModifiers(living.getEquipment().getLeggings()));
            add.accept(RunestoneItemsAPI.getCombatModifiers(living.getEquipment().getBoots()));
        }
        return sum;
    }

    /**
     * Applies the upper bound first, then the lower, so when min exceeds max the result is min.
     */
    private double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}

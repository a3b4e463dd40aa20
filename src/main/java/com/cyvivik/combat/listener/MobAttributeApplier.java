/*
 * Gives each newly spawned non-player mob its combat stats once. At MONITOR priority it skips
 * players, armor stands, worlds with DISABLE_CUSTOM_COMBAT and entities that already carry the
 * applied marker. It then asks the profile service for a spawn profile, clamps and stores every
 * AttributeType value in AttributeManager, mirrors the mapped ones onto the entity's Bukkit
 * attributes, and sets max and current health from the stored HEALTH value. The marker is a BYTE
 * in the entity's persistent data container and is written only after everything has been applied.
 */
package com.cyvivik.combat.listener;

import com.cyvivik.combat.RunestoneCombat;
import com.cyvivik.combat.config.CombatConfig;
import com.cyvivik.combat.logging.CombatLogger;
import com.cyvivik.combat.profile.CombatProfile;
import com.cyvivik.combat.profile.CombatProfileService;
import com.cyvivik.combat.profile.DefaultCombatProfileService;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.attributes.AttributeType;
import com.cyvivik.core.worldrules.WorldRuleManager;
import com.cyvivik.core.worldrules.WorldRuleType;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Applies RuneStone attributes, variant modifiers, and biome modifiers to
 * spawning mobs. Listens on CreatureSpawnEvent and marks each entity so the
 * attributes are applied only once.
 */
public class MobAttributeApplier implements Listener {

    /**
     * Key name under the plugin's namespace; its presence as a BYTE entry marks an entity as
     * already handled.
     */
    private static final String APPLIED_KEY = "mob_attributes_applied";
    private final CombatProfileService combatProfileService;

    /**
     * The public constructor uses the default profile service; the package-private one lets
     * same-package code pass in another service.
     */
    public MobAttributeApplier() {
        this(new DefaultCombatProfileService());
    }

    MobAttributeApplier(CombatProfileService combatProfileService) {
        this.combatProfileService = combatProfileService;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player) return;

        // Worlds with DISABLE_CUSTOM_COMBAT keep the mobs' vanilla stats.
        WorldRuleManager wrm = WorldRuleManager.getInstance();
        if (wrm != null && wrm.isRuleEnabled(entity.getLocation(), WorldRuleType.DISABLE_CUSTOM_COMBAT)) return;

        if (entity.getType() == EntityType.ARMOR_STAND) return;
        // Checked before applying so a second spawn event for the same entity does not stack the
        // movement speed multiplier or reset health.
        if (isAlreadyApplied(entity)) return;

        applyMobAttributes(entity);
        // Marking comes after applying, so if applying throws, no marker is written and a later
        // spawn event can try again.
        markApplied(entity);
    }

    private void applyMobAttributes(LivingEntity entity) {
        EntityType type = entity.getType();
        String typeName = type.name();

        CombatProfile profile = combatProfileService.rebuildMobSpawnProfile(entity);
        // The variant tag and both multipliers are read only for the debug line below; the stats
        // themselves come from the profile's resolved values.
        String variantTag = profile.getMetadata().getOrDefault("variantTag", "adult");
        double biomeMultiplier = parseMetadataDouble(profile, "biomeMultiplier", 1.0D);
        double variantStatsMultiplier = parseMetadataDouble(profile, "variantStatsMultiplier", 1.0D);

        // Apply all AttributeType values to internal manager and sync to Bukkit entity attributes
        for (AttributeType attrType : AttributeType.values()) {
            // Clamped again because getResolvedStat returns the attribute's default for types the
            // profile does not hold.
            double value = attrType.clampValue(profile.getResolvedStat(attrType));
            AttributeManager.setAttribute(entity.getUniqueId(), attrType, value);
            syncBukkitAttribute(entity, attrType, value);
        }

        // Sync health from profile to Bukkit
        double health = AttributeManager.getAttribute(entity.getUniqueId(), AttributeType.HEALTH);
        // Health is read back from AttributeManager, so it is the clamped HEALTH value the loop
        // just stored.
        syncHealth(entity, health);

        if (CombatConfig.isDebugEnabled()) {
            CombatLogger.debug("Applied attributes to " + typeName
                    + " (health=" + health
                    + ", biomeMultiplier=" + biomeMultiplier
                    + ", variant=" + variantTag
                    + ", variantStatsMultiplier=" + variantStatsMultiplier + ")");
        }
    }

    /**
     * Returns the fallback when the profile or key is null, the entry is missing or blank, or the
     * text is not a number; for example "1.25" gives 1.25 and "abc" gives 1.0.
     */
    private double parseMetadataDouble(CombatProfile profile, String key, double fallback) {
        if (profile == null || key == null) {
            return fallback;
        }
        String raw = profile.getMetadata().get(key);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Maps CyviVik's AttributeType values to standard Bukkit Attribute values.
     * Movement speed is applied as a multiplier on the entity's base speed; the other
     * mapped attributes replace the base value. Unmapped types are left untouched.
     */
    private void syncBukkitAttribute(LivingEntity entity, AttributeType type, double value) {
        // Stays null for types with no Bukkit counterpart, which skips the Bukkit sync entirely.
        Attribute bukkitAttr = null;

        switch (type) {
            case ATTACK_DAMAGE:
                bukkitAttr = Attribute.ATTACK_DAMAGE;
                break;
            case DEFENSE:
                bukkitAttr = Attribute.ARMOR;
                break;
            case ARMOR_TOUGHNESS:
                bukkitAttr = Attribute.ARMOR_TOUGHNESS;
                break;
            case ATTACK_SPEED:
                bukkitAttr = Attribute.ATTACK_SPEED;
                break;
            case MOVEMENT_SPEED:
                bukkitAttr = Attribute.MOVEMENT_SPEED;
                break;
            case KNOCKBACK_RESISTANCE:
                bukkitAttr = Attribute.KNOCKBACK_RESISTANCE;
                break;
            case LUCK:
                bukkitAttr = Attribute.LUCK;
                break;
            // Other types are tracked only in the AttributeManager.
            default:
                break;
        }

        if (bukkitAttr != null) {
            AttributeInstance instance = entity.getAttribute(bukkitAttr);
            // Null when this entity type has no such attribute; the value then exists only in
            // AttributeManager.
            if (instance != null) {
                if (type == AttributeType.MOVEMENT_SPEED) {
                    double base = instance.getBaseValue();
                    // The value is a fractional bonus on the existing base: base 0.25 with value
                    // 0.2 becomes 0.25 × 1.2 = 0.3, and a value of 0 leaves the speed unchanged.
                    instance.setBaseValue(base * (1.0 + value));
                } else {
                    // Every other mapped attribute has its base replaced outright, so the mob's
                    // vanilla base value is discarded.
                    instance.setBaseValue(value);
                }
            }
        }
    }

    /**
     * Max health is raised first because Bukkit rejects a current health above the maximum;
     * entities without MAX_HEALTH keep both values unchanged.
     */
    private void syncHealth(LivingEntity entity, double health) {
        AttributeInstance maxHealthAttr = entity.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealthAttr != null) {
            maxHealthAttr.setBaseValue(health);
            entity.setHealth(health);
        }
    }

    private boolean isAlreadyApplied(LivingEntity entity) {
        NamespacedKey key = getAppliedKey();
        // With no plugin instance there is no key, so every entity counts as unmarked and
        // markApplied writes nothing.
        if (key == null) return false;
        return entity.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    private void markApplied(LivingEntity entity) {
        NamespacedKey key = getAppliedKey();
        if (key == null) return;
        entity.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * A new key is built on each call from the current plugin instance.
     */
    private NamespacedKey getAppliedKey() {
        RunestoneCombat plugin = RunestoneCombat.getInstance();
        if (plugin == null) return null;
        return new NamespacedKey(plugin, APPLIED_KEY);
    }
}

/*
 * Names the weapon behind an attack as a WeaponIdentity, a finer split than DamageTypeResolver
 * that keeps axe and mace apart. The event overload pulls out the cause and the damaging entity.
 * The middle overload reads the attacker's main-hand material and checks whether the damager is a
 * Trident entity, then the package-level resolve decides. NEUTRAL covers empty hands, unrecognised
 * items and projectiles other than tridents.
 */
package com.cyvivik.combat.damage;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Trident;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Resolves the attacker's weapon identity.
 */
public final class WeaponIdentityResolver {

    private static final String MACE_MATERIAL = "MACE";

    private WeaponIdentityResolver() {
    }

    public static WeaponIdentity resolve(EntityDamageByEntityEvent event, LivingEntity attacker) {
        EntityDamageEvent.DamageCause cause = event != null ? event.getCause() : null;
        Entity damager = event != null ? event.getDamager() : null;
        return resolve(cause, damager, attacker);
    }

    public static WeaponIdentity resolve(EntityDamageEvent.DamageCause cause, Entity damager, LivingEntity attacker) {
        Material attackerMainHandType = null;
        if (attacker != null && attacker.getEquipment() != null) {
            ItemStack mainHand = attacker.getEquipment().getItemInMainHand();
            if (mainHand != null) {
                attackerMainHandType = mainHand.getType();
            }
        }
        boolean tridentProjectile = damager instanceof Trident;
        return resolve(cause, attackerMainHandType, tridentProjectile);
    }

    static WeaponIdentity resolve(EntityDamageEvent.DamageCause cause,
                                  Material attackerMainHandType,
                                  boolean tridentProjectile) {
        if (cause == EntityDamageEvent.DamageCause.PROJECTILE) {
            // For projectiles the held item is ignored. A thrown trident is TRIDENT even if the
            // thrower now holds a sword, and an arrow is NEUTRAL even if the shooter holds a
            // trident.
            return tridentProjectile ? WeaponIdentity.TRIDENT : WeaponIdentity.NEUTRAL;
        }
        WeaponIdentity weaponIdentity = resolveFromMaterial(attackerMainHandType);
        return weaponIdentity == null ? WeaponIdentity.NEUTRAL : weaponIdentity;
    }

    static WeaponIdentity resolveFromMaterial(Material material) {
        if (material == null || material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR) {
            return null;
        }

        String materialName = material.name();
        if (materialName.endsWith("_SWORD")) {
            return WeaponIdentity.SWORD;
        }
        if (materialName.endsWith("_AXE")) {
            return WeaponIdentity.AXE;
        }
        if (MACE_MATERIAL.equals(materialName)) {
            return WeaponIdentity.MACE;
        }
        // Unlike MACE, this check uses the enum constant; a melee hit with a held trident gives
        // TRIDENT, the same as the thrown case.
        if (material == Material.TRIDENT) {
            return WeaponIdentity.TRIDENT;
        }
        return null;
    }
}

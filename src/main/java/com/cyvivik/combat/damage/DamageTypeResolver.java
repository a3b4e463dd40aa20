/*
 * Classifies an attack as a DamageType from the damage cause and the attacker's main-hand item.
 * The public overloads unwrap the event and read the held item, then hand off to the package-level
 * resolve. Projectile damage is always PIERCE, whatever is held. Melee damage follows the weapon's
 * material name and falls back to PHYSICAL for empty hands, unknown items or a null attacker.
 */
package com.cyvivik.combat.damage;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

public final class DamageTypeResolver {

    private static final String MACE_MATERIAL = "MACE";
    private static final String TRIDENT_MATERIAL = "TRIDENT";

    private DamageTypeResolver() {
    }

    public static DamageType resolve(EntityDamageByEntityEvent event, LivingEntity attacker, LivingEntity defender) {
        EntityDamageEvent.DamageCause cause = event != null ? event.getCause() : null;
        return resolve(cause, attacker, defender);
    }

    public static DamageType resolve(EntityDamageEvent.DamageCause cause, LivingEntity attacker, LivingEntity defender) {
        Material attackerMainHandType = null;
        if (attacker != null && attacker.getEquipment() != null) {
            ItemStack mainHand = attacker.getEquipment().getItemInMainHand();
            if (mainHand != null) {
                attackerMainHandType = mainHand.getType();
            }
        }
        return resolve(cause, attackerMainHandType);
    }

    static DamageType resolve(EntityDamageEvent.DamageCause cause, Material attackerMainHandType) {
        if (cause == EntityDamageEvent.DamageCause.PROJECTILE) {
            return DamageType.PIERCE;
        }

        DamageType weaponType = resolveFromMaterial(attackerMainHandType);
        if (weaponType != null) {
            return weaponType;
        }
        return DamageType.PHYSICAL;
    }

    static DamageType resolveFromMaterial(Material material) {
        // The three air materials count as an empty hand; returning null here means no weapon
        // class, which resolve turns into PHYSICAL.
        if (material == null || material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR) {
            return null;
        }

        String materialName = material.name();
        if (materialName.endsWith("_SWORD")) {
            return DamageType.SHARP;
        }
        // The underscore keeps pickaxes out: WOODEN_PICKAXE does not end with _AXE, so it gives
        // null and the hit counts as PHYSICAL.
        if (materialName.endsWith("_AXE") || MACE_MATERIAL.equals(materialName)) {
            return DamageType.BLUNT;
        }
        if (TRIDENT_MATERIAL.equals(materialName)) {
            return DamageType.PIERCE;
        }
        return null;
    }
}

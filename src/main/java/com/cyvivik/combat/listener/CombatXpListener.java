package com.cyvivik.combat.listener;

import com.cyvivik.combat.CombatXpManager;
import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.worldrules.WorldRuleManager;
import com.cyvivik.core.worldrules.WorldRuleType;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Awards combat XP on mob kills.
 */
public class CombatXpListener implements Listener {

    /**
     * Runs at MONITOR with ignoreCancelled, so it sees only final, uncancelled deaths and should
     * only observe, never change the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityKill(EntityDeathEvent event) {
        // Worlds with DISABLE_CUSTOM_COMBAT get no custom kill handling.
        WorldRuleManager wrm = WorldRuleManager.getInstance();
        if (wrm != null && wrm.isRuleEnabled(event.getEntity().getLocation(),
                WorldRuleType.DISABLE_CUSTOM_COMBAT)) return;
        // Skip armor stands — they are plugin markers, not real mobs.
        if (event.getEntityType() == EntityType.ARMOR_STAND) return;

        // No player killer, no XP.
        if (!(event.getEntity().getKiller() instanceof Player killer)) return;

        // Verify the death was from melee / projectile (player dealt damage)
        if (!wasPlayerKill(event, killer)) return;

        // XP is awarded before the stat bump, so a failure in the core API cannot cost the player
        // XP.
        CombatXpManager.awardCombatXp(killer, event.getEntity(), event.getEntityType());
        // Bump the persisted mob kill stat when the core API is present.
        try {
            // Any Throwable from the core API is swallowed, so a missing or broken core plugin
            // never breaks kill handling.
            if (RunestoneCoreAPI.isAvailable()) {
                RunestoneCoreAPI.get().incrementMobKills(killer.getUniqueId());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Verify the killer is a player and not environmental (lava, fall, etc.).
     */
    private boolean wasPlayerKill(EntityDeathEvent event, Player killer) {
        // Only the last damage counts: a mob hit by a player but finally killed by lava or a fall
        // yields no XP.
        EntityDamageEvent lastDamage = event.getEntity().getLastDamageCause();
        if (lastDamage instanceof EntityDamageByEntityEvent eventByEntity) {
            Entity damager = eventByEntity.getDamager();
            return isPlayerDamager(killer, damager);
        }
        return false;
    }

    private boolean isPlayerDamager(Player killer, Entity damager) {
        // Both checks compare UUIDs, so the direct or shooting player must be the same player
        // Bukkit reports as killer.
        if (damager instanceof Player p) return p.getUniqueId().equals(killer.getUniqueId());
        if (damager instanceof Projectile proj) {
            Object shooter = proj.getShooter();
            return shooter instanceof Player p && p.getUniqueId().equals(killer.getUniqueId());
        }
        return false;
    }
}

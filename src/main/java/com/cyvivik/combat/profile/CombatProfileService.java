/*
 * Finds combat profiles by entity or by UUID and kind, invalidates them for one owner or for all,
 * and rebuilds them for players, for mobs and for freshly spawned mobs.
 */
package com.cyvivik.combat.profile;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public interface CombatProfileService {

    Optional<CombatProfile> getProfile(LivingEntity entity);

    Optional<CombatProfile> getProfile(UUID ownerUuid, CombatEntityKind entityKind);

    void invalidate(UUID ownerUuid);

    void invalidateAll();

    CombatProfile rebuildPlayerProfile(Player player);

    CombatProfile rebuildMobProfile(LivingEntity entity);

    CombatProfile rebuildMobSpawnProfile(LivingEntity entity);
}

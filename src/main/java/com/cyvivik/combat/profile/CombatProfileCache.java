/*
 * Stores combat profiles keyed by owner UUID, with lookup, insert, removal of one owner and a full
 * clear.
 */
package com.cyvivik.combat.profile;

import java.util.Optional;
import java.util.UUID;

public interface CombatProfileCache {

    Optional<CombatProfile> get(UUID ownerUuid);

    void put(CombatProfile profile);

    void invalidate(UUID ownerUuid);

    void clear();
}

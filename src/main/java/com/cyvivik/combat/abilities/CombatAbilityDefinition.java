/*
 * Immutable description of one combat ability: its id, a cooldown in ticks, an enabled flag and a
 * display name. The manager stores these by id and reads the cooldown and flag when it checks and
 * executes abilities.
 */
package com.cyvivik.combat.abilities;

import java.util.Objects;

public final class CombatAbilityDefinition {
    private final CombatAbilityId id;
    private final int cooldownTicks;
    private final boolean enabled;
    private final String displayName;

    public CombatAbilityDefinition(CombatAbilityId id, int cooldownTicks, boolean enabled) {
        this(id, cooldownTicks, enabled, null);
    }

    public CombatAbilityDefinition(CombatAbilityId id, int cooldownTicks, boolean enabled, String displayName) {
        this.id = Objects.requireNonNull(id, "Ability id cannot be null");
        // A negative cooldown becomes 0, which the manager treats as no cooldown at all.
        this.cooldownTicks = Math.max(0, cooldownTicks);
        this.enabled = enabled;
        // A null or blank name falls back to the id's value, so every definition has a non-blank
        // display name; otherwise the name is trimmed.
        this.displayName = (displayName == null || displayName.isBlank()) ? id.value() : displayName.trim();
    }

    public CombatAbilityId getId() {
        return id;
    }

    public int getCooldownTicks() {
        return cooldownTicks;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDisplayName() {
        return displayName;
    }
}

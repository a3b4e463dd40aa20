/*
 * Validated, normalized ability identifier, used as a map key and inside cooldown keys. Input is
 * trimmed and lowercased before it is matched, so equality and hashing compare the normalized
 * text.
 */
package com.cyvivik.combat.abilities;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class CombatAbilityId {
    /**
     * Allows only lowercase letters, digits, underscore, dot and hyphen. Since input is lowercased
     * first, "Heavy_Strike" is accepted as "heavy_strike", while "heavy strike" is rejected
     * because of its space.
     */
    private static final Pattern VALID_ID = Pattern.compile("^[a-z0-9_.-]+$");
    private final String value;

    private CombatAbilityId(String value) {
        this.value = value;
    }

    public static CombatAbilityId from(String rawId) {
        if (rawId == null) {
            throw new IllegalArgumentException("Ability id cannot be null");
        }
        String normalized = rawId.trim().toLowerCase(Locale.ROOT);
        // Blank input trims to empty and is rejected; the message quotes the raw text as it was
        // given.
        if (normalized.isEmpty() || !VALID_ID.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Invalid combat ability id: " + rawId);
        }
        return new CombatAbilityId(normalized);
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof CombatAbilityId other) {
            return this.value.equals(other.value);
        }
        return false;
    }
}

// Stand-in of the host (Paper) API: the vanilla attributes every living entity has.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20D), ATTACK_DAMAGE(1D), ARMOR(0D), ARMOR_TOUGHNESS(0D), ATTACK_SPEED(4D),
    MOVEMENT_SPEED(0.1D), KNOCKBACK_RESISTANCE(0D), LUCK(0D);

    private final double defaultBaseValue;

    Attribute(double defaultBaseValue) {
        this.defaultBaseValue = defaultBaseValue;
    }

    public double getDefaultBaseValue() {
        return defaultBaseValue;
    }
}

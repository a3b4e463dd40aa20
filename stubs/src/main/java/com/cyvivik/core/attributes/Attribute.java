// Replaces the core plug-in's API (com.cyvivik.core): one stored attribute value and its source.
package com.cyvivik.core.attributes;

public final class Attribute {
    private final double value;
    private final String sourceName;
    private final boolean temporary;
    private final boolean fromEquipment;
    private final boolean fromSkill;

    public Attribute(double value, String sourceName, boolean temporary, boolean fromEquipment, boolean fromSkill) {
        this.value = value;
        this.sourceName = sourceName;
        this.temporary = temporary;
        this.fromEquipment = fromEquipment;
        this.fromSkill = fromSkill;
    }

    public double getValue() {
        return value;
    }

    public String getSourceName() {
        return sourceName;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public boolean isFromEquipment() {
        return fromEquipment;
    }

    public boolean isFromSkill() {
        return fromSkill;
    }
}

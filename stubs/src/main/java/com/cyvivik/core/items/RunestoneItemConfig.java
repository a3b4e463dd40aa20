// Replaces the core plug-in's API (com.cyvivik.core): settings of the core's items part.
package com.cyvivik.core.items;

public final class RunestoneItemConfig {
    public boolean combatModsEnabled = true;
    public boolean srcMainhand = true;
    public boolean srcOffhand = true;
    public boolean srcArmor = true;
    public double clampMaxArmorPen = 0.75D;
    public double clampMaxLifesteal = 0.5D;
}

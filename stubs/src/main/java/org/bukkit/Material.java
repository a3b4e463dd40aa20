// Stand-in of the host (Paper) API: the item kinds the plug-in and its tests name.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STICK, BOW, SHIELD, TRIDENT, MACE,
    IRON_SWORD, DIAMOND_SWORD, IRON_AXE, DIAMOND_AXE
}

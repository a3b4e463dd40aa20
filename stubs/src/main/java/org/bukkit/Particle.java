// Stand-in of the host (Paper) API: the particles the plug-in shows.
package org.bukkit;

public enum Particle {
    CRIT, DAMAGE_INDICATOR, SWEEP_ATTACK, CLOUD, ENCHANT
}

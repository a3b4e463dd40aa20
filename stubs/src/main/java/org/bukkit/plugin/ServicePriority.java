// Stand-in of the host (Paper) API: which of several providers of one service wins.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}

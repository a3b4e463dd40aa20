// Stand-in of the host (Paper) API: a creature that can be a baby.
package org.bukkit.entity;

public interface Ageable {
    boolean isAdult();

    void setBaby();
}

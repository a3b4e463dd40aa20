// Stand-in of the host (Paper) API: the entity kinds the plug-in and its tests meet.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(true), ZOMBIE(true), SKELETON(true), COW(true), ARMOR_STAND(true),
    ARROW(false), TRIDENT(false), UNKNOWN(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}

// Stand-in of the host (Paper) API: anything in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit, where Entity is an interface the server implements, this stub is a class built
 * directly from a kind and a place, and its ticks lived only grow through tick().
 */
public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final EntityType type;
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private final Location location;
    private Vector velocity = new Vector();
    private int ticksLived;
    private boolean dead;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public int getTicksLived() {
        return ticksLived;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isValid() {
        return !dead;
    }

    public void remove() {
        dead = true;
        getWorld().getEntities().remove(this);
    }

    /** Host side: one server tick passes for this entity. */
    public void tick() {
        ticksLived++;
    }

    void markDead() {
        dead = true;
    }
}

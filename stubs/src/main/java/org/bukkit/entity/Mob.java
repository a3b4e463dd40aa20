// Stand-in of the host (Paper) API: a spawned creature, adult unless made a baby.
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity implements Ageable {
    private boolean adult = true;

    public Mob(EntityType type, Location location) {
        super(type, location);
    }

    @Override
    public boolean isAdult() {
        return adult;
    }

    @Override
    public void setBaby() {
        adult = false;
    }
}

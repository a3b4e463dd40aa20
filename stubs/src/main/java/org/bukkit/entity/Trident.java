// Stand-in of the host (Paper) API: a thrown trident.
package org.bukkit.entity;

public class Trident extends Projectile {
    public Trident(LivingEntity shooter) {
        super(EntityType.TRIDENT, shooter);
    }
}

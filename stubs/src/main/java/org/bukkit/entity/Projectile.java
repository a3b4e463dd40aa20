// Stand-in of the host (Paper) API: a launched projectile that remembers its shooter.
package org.bukkit.entity;

import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private static final double HIT_DAMAGE = 6D;

    private final ProjectileSource shooter;

    public Projectile(EntityType type, LivingEntity shooter) {
        super(type, shooter.getEyeLocation());
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }

    /** Host side: the projectile strikes the target and is gone. */
    public void hit(Entity target) {
        if (target instanceof LivingEntity living) {
            // Fixed 6 damage here; in the game it varies.
            living.hurt(new EntityDamageByEntityEvent(this, target, EntityDamageEvent.DamageCause.PROJECTILE, HIT_DAMAGE));
        }
        remove();
    }
}

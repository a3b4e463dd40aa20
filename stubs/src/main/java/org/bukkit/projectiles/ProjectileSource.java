// Stand-in of the host (Paper) API: what can shoot a projectile.
package org.bukkit.projectiles;

import org.bukkit.entity.Projectile;

/**
 * Lacks Bukkit's overload that takes a starting velocity.
 */
public interface ProjectileSource {
    <T extends Projectile> T launchProjectile(Class<? extends T> projectileClass);
}

// Stand-in of the host (Paper) API: an entity with health, attributes and equipment that can
// attack, be hurt and die.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Unlike Bukkit, where LivingEntity is an interface, this is a class; each hurt takes exactly the
 * event's damage here, with no armour, resistance or invulnerability time.
 */
public class LivingEntity extends Entity implements ProjectileSource {
    private static final double EYE_HEIGHT = 1.62D;

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final EntityEquipment equipment;
    private double health;
    private EntityDamageEvent lastDamageCause;
    private Player killer;

    public LivingEntity(EntityType type, Location location) {
        this(type, location, new EntityEquipment());
    }

    protected LivingEntity(EntityType type, Location location, EntityEquipment equipment) {
        super(type, location);
        this.equipment = equipment;
        for (Attribute attribute : Attribute.values()) {
            // Every attribute gets an instance here, whereas Bukkit gives null for an attribute
            // the entity does not have.
            attributes.put(attribute, new AttributeInstance(attribute.getDefaultBaseValue()));
        }
        this.health = getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (health < 0D || health > max) {
            throw new IllegalArgumentException("Health must be between 0 and " + max + ", but was " + health);
        }
        this.health = health;
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public Location getEyeLocation() {
        return getLocation().add(0D, EYE_HEIGHT, 0D);
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public Player getKiller() {
        return killer;
    }

    /** A melee attack with this entity's attack damage. */
    public void attack(Entity target) {
        if (target instanceof LivingEntity living) {
            living.hurt(new EntityDamageByEntityEvent(this, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                    getAttribute(Attribute.ATTACK_DAMAGE).getValue()));
        }
    }

    /** Damage without a source. */
    public void damage(double amount) {
        hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount));
    }

    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectileClass) {
        // Any class but Trident gets an arrow, so asking for another kind fails at the cast,
        // unlike Bukkit.
        Projectile projectile = projectileClass == Trident.class
                ? new Trident(this)
                : new Projectile(EntityType.ARROW, this);
        getWorld().getEntities().add(projectile);
        return projectileClass.cast(projectile);
    }

    /**
     * Host side: fires the damage event; unless it is cancelled this entity loses its damage,
     * remembers it as the last damage cause and a hitting or shooting player as its killer, and
     * dies at zero health.
     */
    public void hurt(EntityDamageEvent event) {
        if (isDead()) {
            return;
        }
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        lastDamageCause = event;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Object source = byEntity.getDamager() instanceof Projectile projectile
                    ? projectile.getShooter()
                    : byEntity.getDamager();
            if (source instanceof Player player) {
                killer = player;
            }
        }
        health = Math.max(0D, health - event.getDamage());
        if (health <= 0D) {
            markDead();
            Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this));
            if (!(this instanceof Player)) {
                remove();
            }
        }
    }
}

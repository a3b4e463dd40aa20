// Stand-in of the host (Paper) API: a world of one biome that holds entities; no blocks or physics.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    /** Half the width of every entity's box, and its height. */
    private static final double HALF_WIDTH = 0.3D;
    private static final double HEIGHT = 1.8D;

    public enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }

    private final String name;
    private final Environment environment;
    private final Biome biome;
    private final List<Entity> entities = new ArrayList<>();

    public World(String name, Environment environment, Biome biome) {
        this.name = name;
        this.environment = environment;
        this.biome = biome;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Ignores the location and answers the world's one biome; Paper answers the biome at that
     * spot.
     */
    public Biome getBiome(Location location) {
        return biome;
    }

    /** The live list of the entities in this world. */
    public List<Entity> getEntities() {
        // Hands out the live list, so changes to it change the world; Paper's getEntities returns
        // a new list.
        return entities;
    }

    /** Spawns a living entity and fires CreatureSpawnEvent; a cancelled spawn is removed again. */
    public LivingEntity spawnEntity(Location location, EntityType type) {
        LivingEntity entity = type == EntityType.ARMOR_STAND ? new LivingEntity(type, location) : new Mob(type, location);
        entities.add(entity);
        CreatureSpawnEvent event = new CreatureSpawnEvent(entity);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            entity.remove();
        }
        return entity;
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        System.out.println("[" + name + "] particle " + particle + " x" + count + " at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // The offsets and extra are ignored, and particles are only printed, not sent to players
        // as in Paper.
        spawnParticle(particle, location, count);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        System.out.println("[" + name + "] sound " + sound + " at " + location);
    }

    /** The nearest entity that passes the filter and whose box, grown by raySize, the ray meets. */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
                                           Predicate<Entity> filter) {
        Vector dir = direction.clone().normalize();
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] step = {dir.getX(), dir.getY(), dir.getZ()};
        Entity nearest = null;
        double nearestDistance = maxDistance;
        for (Entity entity : new ArrayList<>(entities)) {
            if (!filter.test(entity)) {
                continue;
            }
            Location at = entity.getLocation();
            // Every entity gets the same 0.6 by 1.8 box, whatever its type; Paper uses each
            // entity's own bounding box.
            double[] min = {at.getX() - HALF_WIDTH - raySize, at.getY() - raySize, at.getZ() - HALF_WIDTH - raySize};
            double[] max = {at.getX() + HALF_WIDTH + raySize, at.getY() + HEIGHT + raySize, at.getZ() + HALF_WIDTH + raySize};
            double near = 0D;
            double far = nearestDistance;
            for (int axis = 0; axis < 3 && near <= far; axis++) {
                if (Math.abs(step[axis]) < 1e-12) {
                    if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                        far = -1D;
                    }
                    continue;
                }
                double t1 = (min[axis] - origin[axis]) / step[axis];
                double t2 = (max[axis] - origin[axis]) / step[axis];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
            }
            if (near <= far) {
                nearest = entity;
                nearestDistance = near;
            }
        }
        return nearest == null ? null : new RayTraceResult(nearest);
    }
}

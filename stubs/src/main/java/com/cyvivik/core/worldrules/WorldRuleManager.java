// Replaces the core plug-in's API (com.cyvivik.core): the rules set for each world, there while
// the core is enabled.
package com.cyvivik.core.worldrules;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;

public final class WorldRuleManager {
    private static volatile WorldRuleManager instance;

    private final Map<String, Set<WorldRuleType>> rules = new ConcurrentHashMap<>();

    /** Core side: the rules start empty when the core plug-in enables. */
    public static void enable() {
        instance = new WorldRuleManager();
    }

    public static void disable() {
        instance = null;
    }

    public static WorldRuleManager getInstance() {
        return instance;
    }

    public boolean isRuleEnabled(Location location, WorldRuleType type) {
        return location != null && location.getWorld() != null
                && rules.getOrDefault(location.getWorld().getName(), Set.of()).contains(type);
    }

    /** Core side: an admin turns a rule on or off for a world. */
    public void setRule(World world, WorldRuleType type, boolean enabled) {
        Set<WorldRuleType> worldRules = rules.computeIfAbsent(world.getName(), name -> EnumSet.noneOf(WorldRuleType.class));
        if (enabled) {
            worldRules.add(type);
        } else {
            worldRules.remove(type);
        }
    }
}

// Replaces the core plug-in's API (com.cyvivik.core): a skill, whose owner reads and changes
// its players' XP through the given callbacks.
package com.cyvivik.core.api;

import java.util.UUID;
import java.util.function.ToLongFunction;

public record SkillDef(String id, String name, int maxLevel, ToLongFunction<UUID> reader, XpMutator adder,
                       XpMutator setter) {

    @FunctionalInterface
    public interface XpMutator {
        boolean apply(UUID playerId, long amount, String reason);
    }
}

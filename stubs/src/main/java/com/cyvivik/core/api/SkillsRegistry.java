// Replaces the core plug-in's API (com.cyvivik.core): the registered skills by id.
package com.cyvivik.core.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class SkillsRegistry {
    private final Map<String, SkillDef> skills = new ConcurrentHashMap<>();

    public void register(SkillDef skill) {
        skills.put(skill.id(), skill);
    }

    public void unregister(String id) {
        skills.remove(id);
    }

    public Optional<SkillDef> get(String id) {
        return Optional.ofNullable(skills.get(id));
    }
}

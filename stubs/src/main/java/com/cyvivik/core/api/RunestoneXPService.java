// Replaces the core plug-in's API (com.cyvivik.core): skill levels from each skill's own XP.
package com.cyvivik.core.api;

import com.cyvivik.core.xp.ProfessionXpCurve;

import java.util.UUID;

public final class RunestoneXPService {
    private final SkillsRegistry skills;

    RunestoneXPService(SkillsRegistry skills) {
        this.skills = skills;
    }

    /** Level 1 for a skill that is not registered. */
    public int getLevel(UUID playerId, String skillId) {
        return skills.get(skillId)
                .map(skill -> ProfessionXpCurve.levelFromTotalXp(skill.reader().applyAsLong(playerId), skill.maxLevel()))
                .orElse(1);
    }
}

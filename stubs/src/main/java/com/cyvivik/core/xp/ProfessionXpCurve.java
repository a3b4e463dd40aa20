// Replaces the core plug-in's API (com.cyvivik.core): the level a total of XP reaches.
package com.cyvivik.core.xp;

public final class ProfessionXpCurve {
    /** Reaching level L takes XP_FACTOR × (L − 1)² XP: 50 for level 2, 200 for level 3. */
    private static final double XP_FACTOR = 50D;

    private ProfessionXpCurve() {
    }

    public static int levelFromTotalXp(long totalXp, int maxLevel) {
        if (totalXp <= 0L) {
            return 1;
        }
        int level = 1 + (int) Math.floor(Math.sqrt(totalXp / XP_FACTOR));
        return Math.max(1, Math.min(maxLevel, level));
    }
}

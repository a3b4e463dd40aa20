// Replaces the core plug-in's API (com.cyvivik.core): the entry point, holding combat XP, mob
// kills, skills, the event bus, the scoreboard state and the difficulty service in memory.
package com.cyvivik.core.api;

import com.cyvivik.core.api.events.RunestoneEventBus;
import com.cyvivik.core.api.scoreboard.ScoreboardService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToDoubleFunction;

import org.bukkit.Location;

public final class RunestoneCoreAPI {
    private static volatile RunestoneCoreAPI instance;

    private final Map<UUID, Long> combatXp = new ConcurrentHashMap<>();
    private final Map<UUID, Long> mobKills = new ConcurrentHashMap<>();
    private final SkillsRegistry skillsRegistry = new SkillsRegistry();
    private final RunestoneXPService xpService = new RunestoneXPService(skillsRegistry);
    private final RunestoneEventBus eventBus = new RunestoneEventBus();
    private final ScoreboardService scoreboardService = new ScoreboardService();
    private volatile ToDoubleFunction<Location> difficultyService;

    private RunestoneCoreAPI() {
    }

    /** Core side: the API becomes available, empty, when the core plug-in enables. */
    public static void enable() {
        instance = new RunestoneCoreAPI();
    }

    public static void disable() {
        instance = null;
    }

    public static boolean isAvailable() {
        return instance != null;
    }

    public static RunestoneCoreAPI get() {
        RunestoneCoreAPI api = instance;
        if (api == null) {
            throw new IllegalStateException("RunestoneCore is not enabled");
        }
        return api;
    }

    public static long readCombatTotalXp(UUID playerId) {
        RunestoneCoreAPI api = instance;
        return api == null ? 0L : api.getCombatXp(playerId);
    }

    public long getCombatXp(UUID playerId) {
        return combatXp.getOrDefault(playerId, 0L);
    }

    public void setCombatXp(UUID playerId, long totalXp) {
        combatXp.put(playerId, Math.max(0L, totalXp));
    }

    public void addCombatXp(UUID playerId, long amount) {
        combatXp.merge(playerId, amount, Long::sum);
    }

    public void incrementMobKills(UUID playerId) {
        mobKills.merge(playerId, 1L, Long::sum);
    }

    public long getMobKills(UUID playerId) {
        return mobKills.getOrDefault(playerId, 0L);
    }

    /** The multiplier of a location's difficulty, which the core asks for; null unhooks it. */
    public void setDifficultyService(ToDoubleFunction<Location> difficultyService) {
        this.difficultyService = difficultyService;
    }

    public ToDoubleFunction<Location> getDifficultyService() {
        return difficultyService;
    }

    public SkillsRegistry getSkillsRegistry() {
        return skillsRegistry;
    }

    public RunestoneXPService getXpService() {
        return xpService;
    }

    public RunestoneEventBus getEventBus() {
        return eventBus;
    }

    public ScoreboardService getScoreboardService() {
        return scoreboardService;
    }
}

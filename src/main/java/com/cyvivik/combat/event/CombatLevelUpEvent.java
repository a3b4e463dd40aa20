/*
 * Carries one player with the combat level before and after a rise as an immutable Bukkit event,
 * and nothing in it checks that the new level exceeds the old. Both handler accessors return the
 * same static HandlerList.
 */
package com.cyvivik.combat.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player's combat level rises.
 */
public final class CombatLevelUpEvent extends Event {

    /**
     * Shared by every instance. Bukkit looks up the list through the static getHandlerList when
     * listeners register, so it must stay static and be the one getHandlers returns.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final int oldLevel;
    private final int newLevel;

    public CombatLevelUpEvent(Player player, int oldLevel, int newLevel) {
        this.player = player;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    public Player getPlayer() {
        return player;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

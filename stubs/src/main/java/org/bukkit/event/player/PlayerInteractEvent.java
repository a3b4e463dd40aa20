// Stand-in of the host (Paper) API: a player clicked the air or a block.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Unlike Bukkit's, this event cannot be cancelled and carries no item or clicked block.
 */
public class PlayerInteractEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Action action;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player player, Action action, EquipmentSlot hand) {
        this.player = player;
        this.action = action;
        this.hand = hand;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

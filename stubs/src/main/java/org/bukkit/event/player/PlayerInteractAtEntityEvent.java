// Stand-in of the host (Paper) API: a player right-clicked a point on an entity; it has handlers
// of its own, as in Bukkit.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerInteractAtEntityEvent(Player player, Entity clicked, EquipmentSlot hand) {
        super(player, clicked, hand);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

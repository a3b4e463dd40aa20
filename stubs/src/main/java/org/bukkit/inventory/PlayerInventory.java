// Stand-in of the host (Paper) API: a player's inventory, which here is its equipment.
package org.bukkit.inventory;

public class PlayerInventory extends EntityEquipment {
}

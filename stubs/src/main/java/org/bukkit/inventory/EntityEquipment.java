// Stand-in of the host (Paper) API: what an entity holds and wears; empty slots hold air.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Armour getters always give air and have no setters here, unlike Bukkit.
 */
public class EntityEquipment {
    private static final ItemStack EMPTY = new ItemStack(Material.AIR);

    private ItemStack mainHand = EMPTY;
    private ItemStack offHand = EMPTY;

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        this.mainHand = item;
    }

    public ItemStack getItemInOffHand() {
        return offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        this.offHand = item;
    }

    public ItemStack getHelmet() {
        return EMPTY;
    }

    public ItemStack getChestplate() {
        return EMPTY;
    }

    public ItemStack getLeggings() {
        return EMPTY;
    }

    public ItemStack getBoots() {
        return EMPTY;
    }
}

// Stand-in of the host (Paper) API: an item with its persistent data.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemStack {
    private final Material type;
    private final PersistentDataContainer persistentData = new PersistentDataContainer();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }
}

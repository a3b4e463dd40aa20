// Replaces the core plug-in's API (com.cyvivik.core): an item's combat modifiers and stats,
// kept in its persistent data under their own namespaces.
package com.cyvivik.core.items.api;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class RunestoneItemsAPI {
    private static final String MODIFIER_NAMESPACE = "runestone_mod";
    private static final String STAT_NAMESPACE = "runestone_stat";

    private RunestoneItemsAPI() {
    }

    public static Map<String, Double> getCombatModifiers(ItemStack stack) {
        return read(stack, MODIFIER_NAMESPACE);
    }

    public static Map<String, Double> getStats(ItemStack stack) {
        return read(stack, STAT_NAMESPACE);
    }

    /** Core side: gives an item a combat modifier, such as "lifesteal". */
    public static void setCombatModifier(ItemStack stack, String key, double value) {
        stack.getPersistentDataContainer().set(new NamespacedKey(MODIFIER_NAMESPACE, key), PersistentDataType.DOUBLE, value);
    }

    private static Map<String, Double> read(ItemStack stack, String namespace) {
        Map<String, Double> values = new HashMap<>();
        if (stack == null) {
            return values;
        }
        PersistentDataContainer data = stack.getPersistentDataContainer();
        for (NamespacedKey key : data.getKeys()) {
            Double value = data.get(key, PersistentDataType.DOUBLE);
            if (key.getNamespace().equals(namespace) && value != null) {
                values.put(key.getKey(), value);
            }
        }
        return values;
    }
}

// Stand-in of the host (Paper) API: values stored on an entity or item by key.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return has(key, type) ? type.getComplexType().cast(values.get(key)) : null;
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type is not checked here; a value of another type later just reads as absent.
        values.put(key, value);
    }

    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }
}

// Stand-in of the host (Paper) API: the values of one kind, by key.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.bukkit.block.Biome;

public final class Registry<T extends Keyed> {
    /**
     * Holds only three biomes; Paper's biome registry holds every biome the server has.
     */
    public static final Registry<Biome> BIOME = new Registry<>(List.of(Biome.PLAINS, Biome.DESERT, Biome.FOREST));

    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

    private Registry(List<T> values) {
        values.forEach(value -> entries.put(value.getKey(), value));
    }

    public T get(NamespacedKey key) {
        return entries.get(key);
    }

    public NamespacedKey getKeyOrThrow(T value) {
        if (!entries.containsValue(value)) {
            throw new NoSuchElementException(value + " is not registered");
        }
        return value.getKey();
    }
}

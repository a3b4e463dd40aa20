// Stand-in of the host (Paper) API: a registry-backed biome.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Biome implements Keyed {
    /**
     * Only these three biomes exist in this stub.
     */
    public static final Biome PLAINS = new Biome("plains");
    public static final Biome DESERT = new Biome("desert");
    public static final Biome FOREST = new Biome("forest");

    private final NamespacedKey key;

    private Biome(String path) {
        this.key = NamespacedKey.minecraft(path);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }
}

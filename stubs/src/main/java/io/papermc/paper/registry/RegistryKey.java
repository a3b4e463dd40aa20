// Stand-in of the host (Paper) API: names one registry.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Registry;
import org.bukkit.block.Biome;

public final class RegistryKey<T extends Keyed> {
    public static final RegistryKey<Biome> BIOME = new RegistryKey<>(Registry.BIOME);

    final Registry<T> registry;

    private RegistryKey(Registry<T> registry) {
        this.registry = registry;
    }
}

// Stand-in of the host (Paper) API: the block at a location, of which only the biome is known.
package org.bukkit.block;

import org.bukkit.Location;

public final class Block {
    private final Location location;

    public Block(Location location) {
        this.location = location;
    }

    public Biome getBiome() {
        return location.getWorld().getBiome(location);
    }
}

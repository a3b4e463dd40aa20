// Stand-in of the host (Paper) API: static access to the running server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Host side: the server that is starting makes itself the running one. */
    public static void setServer(Server server) {
        // Bukkit throws if a server is already set; this stub replaces it.
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static Entity getEntity(UUID uniqueId) {
        return server.getEntity(uniqueId);
    }

    public static Player getPlayer(UUID uniqueId) {
        return server.getPlayer(uniqueId);
    }
}

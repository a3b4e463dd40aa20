// Stand-in of the host (Paper) API: marks a class that holds event handlers.
package org.bukkit.event;

public interface Listener {
}

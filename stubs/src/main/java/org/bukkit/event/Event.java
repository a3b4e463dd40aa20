// Stand-in of the host (Paper) API: the base of every event.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}

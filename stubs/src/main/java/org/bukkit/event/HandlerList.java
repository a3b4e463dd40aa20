// Stand-in of the host (Paper) API: the handlers registered for one event class, in priority order.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    /** One handler method of one listener; it is only given events of its parameter's class. */
    public record RegisteredListener(Plugin plugin, Listener listener, Method method, Class<?> eventClass,
                                     EventPriority priority, boolean ignoreCancelled) {
    }

    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() {
        ALL_LISTS.add(this);
    }

    public void register(RegisteredListener handler) {
        handlers.add(handler);
        handlers.sort(Comparator.comparing(RegisteredListener::priority));
    }

    public List<RegisteredListener> getRegisteredListeners() {
        return List.copyOf(handlers);
    }

    public static void unregisterAll(Plugin plugin) {
        ALL_LISTS.forEach(list -> list.handlers.removeIf(handler -> handler.plugin() == plugin));
    }
}

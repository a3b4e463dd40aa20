// Stand-in of the host (Paper) API: registers event handlers and delivers events to them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.HandlerList.RegisteredListener;
import org.bukkit.event.Listener;

public class PluginManager {

    /** Each @EventHandler method joins the handler list of the nearest class that declares one. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, while Bukkit also finds the listener's own
        // non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1) {
                continue;
            }
            // The parameter is not checked to be an event here; a non-event type makes
            // handlerListOf throw, where Bukkit logs the bad signature and skips the method.
            Class<?> eventClass = method.getParameterTypes()[0];
            method.setAccessible(true);
            handlerListOf(eventClass).register(new RegisteredListener(plugin, listener, method, eventClass,
                    annotation.priority(), annotation.ignoreCancelled()));
        }
    }

    /** Handlers run in priority order; once cancelled, an event skips those that ignore cancelled ones. */
    public void callEvent(Event event) {
        for (RegisteredListener handler : event.getHandlers().getRegisteredListeners()) {
            if (!handler.eventClass().isInstance(event)
                    || handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                Throwable cause = ex instanceof InvocationTargetException ite ? ite.getCause() : ex;
                Bukkit.getServer().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
            }
        }
    }

    private static HandlerList handlerListOf(Class<?> eventClass) {
        for (Class<?> type = eventClass; type != null; type = type.getSuperclass()) {
            try {
                Method getter = type.getDeclaredMethod("getHandlerList");
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look further up
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("Cannot read the handler list of " + type.getName(), ex);
            }
        }
        throw new IllegalArgumentException(eventClass.getName() + " has no static getHandlerList method");
    }
}

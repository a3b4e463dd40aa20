// Stand-in of the host (Paper) API: services that plug-ins provide to each other.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ServicesManager {
    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final List<Registration> registrations = new ArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    /** The provider of the highest priority, or null when there is none. */
    public <T> T load(Class<T> service) {
        return registrations.stream()
                .filter(registration -> registration.service() == service)
                .max(Comparator.comparing(Registration::priority))
                .map(registration -> service.cast(registration.provider()))
                .orElse(null);
    }
}

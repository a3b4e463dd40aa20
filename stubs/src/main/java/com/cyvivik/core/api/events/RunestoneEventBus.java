// Replaces the core plug-in's API (com.cyvivik.core): hands posted events to the subscribers
// of their type.
package com.cyvivik.core.api.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class RunestoneEventBus {
    private final List<Consumer<Object>> subscribers = new CopyOnWriteArrayList<>();

    public void post(Object event) {
        subscribers.forEach(subscriber -> subscriber.accept(event));
    }

    public <T> void subscribe(Class<T> type, Consumer<? super T> handler) {
        subscribers.add(event -> {
            if (type.isInstance(event)) {
                handler.accept(type.cast(event));
            }
        });
    }
}

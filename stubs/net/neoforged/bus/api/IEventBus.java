// Stand-in for NeoForge's IEventBus: register listeners (annotated classes/objects or consumers) and post events.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);

    /**
     * The event type is read from the listener: the parameter type of a method reference or an
     * explicitly typed lambda (see net.neoforged.bus.EventBus).
     */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener);

    <T extends Event> T post(T event);
}

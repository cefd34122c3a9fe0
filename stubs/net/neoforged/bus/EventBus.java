// Stand-in for NeoForge's event bus implementation: priority-ordered listeners, cancelling, post returns the event.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * A plain in-process bus. Listeners run in priority order (HIGHEST first), in registration order
 * within a priority; a listener sees every event that is an instance of its event type. Once a
 * cancellable event is cancelled, listeners that do not receive cancelled events are skipped.
 *
 * addListener(Consumer) learns the event type without help from the caller: for an ordinary class
 * it reads the parameter type of its accept method; for a lambda or method reference it calls
 * accept once with a private probe object, which the lambda's own cast rejects before its body
 * runs, and reads the target class from that ClassCastException. A lambda whose parameter erases
 * to Object (a generic Consumer built elsewhere) cannot be typed that way: its body would see the
 * probe, so such listeners should use addListener(Class, Consumer).
 */
public class EventBus implements IEventBus {
    private static final Pattern CAST = Pattern.compile(
            Pattern.quote(Probe.class.getName()) + " cannot be cast to class (\\S+)");

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method needs one Event parameter: " + method);
                }
                method.setAccessible(true);
                Object receiver = statics ? null : target;
                add(new Listener(subscribe.priority(), subscribe.receiveCanceled(), params[0],
                        event -> invoke(method, receiver, event)));
            }
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, eventTypeOf(listener), listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, eventType, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> listener) {
        add(new Listener(priority, receiveCanceled, eventType, event -> listener.accept((T) event)));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : sorted()) {
            if (!listener.type.isInstance(event)) {
                continue;
            }
            if (!listener.receiveCanceled && event instanceof ICancellableEvent cancellable && cancellable.isCanceled()) {
                continue;
            }
            listener.handler.accept(event);
        }
        return event;
    }

    private void add(Listener listener) {
        listeners.add(listener);
    }

    private List<Listener> sorted() {
        List<Listener> copy = new ArrayList<>(listeners);
        // List.sort is stable, so registration order is kept within one priority.
        copy.sort((a, b) -> a.priority.compareTo(b.priority));
        return copy;
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Event> Class<T> eventTypeOf(Consumer<T> listener) {
        Class<?> type = listener.getClass();
        if (!type.isSynthetic() && !type.isHidden()) {
            for (Method method : type.getMethods()) {
                if (method.getName().equals("accept") && method.getParameterCount() == 1 && !method.isBridge()
                        && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    return (Class<T>) method.getParameterTypes()[0];
                }
            }
        }
        try {
            ((Consumer<Object>) (Consumer<?>) listener).accept(new Probe());
        } catch (ClassCastException e) {
            Matcher matcher = CAST.matcher(String.valueOf(e.getMessage()));
            if (matcher.find()) {
                return (Class<T>) load(matcher.group(1), type.getClassLoader());
            }
            throw e;
        }
        // The listener took the probe: its parameter erases to Object, so it hears every event.
        return (Class<T>) Event.class;
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader != null ? loader : EventBus.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot load listener event type " + name, e);
        }
    }

    private static final class Probe {
    }

    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> handler) {
    }
}

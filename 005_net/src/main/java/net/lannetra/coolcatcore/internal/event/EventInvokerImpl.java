/*
 * Keeps one instance per event interface in a static registry: create builds and records it, and
 * lookup returns it. Each register or unregister, under the instance's lock, rebuilds the combined
 * invokers from immutable snapshots: one per band and one over all listeners. The order is by
 * band, then by phase within the band, then by registration order. Callers of invoker() get a
 * fixed object, so a listener added later reaches only invokers fetched after the change.
 */
package net.lannetra.coolcatcore.internal.event;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.lannetra.coolcatcore.api.event.v2.core.EventPhase;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.lannetra.coolcatcore.api.event.v2.core.EventResultHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the listeners of one event type by phase and combines them into the invokers.
 *
 * <p>An event without a combiner calls its listeners one after another; a listener returning an
 * interrupting {@link EventResult} or {@link EventResultHolder} stops the rest and its result is
 * returned.
 */
public final class EventInvokerImpl<T> implements EventInvoker<T> {
    /**
     * One entry per event interface; putIfAbsent in create makes a second create for the same type
     * fail even when two threads race.
     */
    private static final Map<Class<?>, EventInvokerImpl<?>> INVOKERS = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Function<List<T>, T> combiner;
    /**
     * The constructor fills every phase with a list, so listeners.get(phase) never returns null;
     * the EnumMap iterates in enum order.
     */
    private final Map<EventPhase, List<T>> listeners = new EnumMap<>(EventPhase.class);
    /**
     * Volatile so invoker() can read it without the lock and still see the latest rebuild; the
     * band invokers are read under the lock instead.
     */
    private volatile T invoker;
    private final Map<EventPhase.Band, T> bandInvokers = new EnumMap<>(EventPhase.Band.class);

    private EventInvokerImpl(Class<T> type, Function<List<T>, T> combiner) {
        this.type = type;
        this.combiner = combiner;
        for (EventPhase phase : EventPhase.values()) {
            listeners.put(phase, new ArrayList<>());
        }
        // Runs before any listener exists, so both invoker() and invoker(band) already return a
        // combination of an empty list.
        rebuild();
    }

    @SuppressWarnings("unchecked")
    public static <T> EventInvoker<T> lookup(Class<T> type) {
        var invoker = INVOKERS.get(type);
        if (invoker == null) {
            throw new IllegalArgumentException("No event invoker for " + type.getName());
        }
        // The cast holds because create only stores an instance under its own type.
        return (EventInvoker<T>) invoker;
    }

    public static <T> EventInvoker<T> create(Class<T> type, @Nullable Function<List<T>, T> combiner) {
        if (!type.isInterface()) {
            throw new IllegalArgumentException("Event type " + type.getName() + " is not an interface");
        }
        // The default combiner captures type so that the proxy built in sequence can implement
        // that interface.
        var invoker = new EventInvokerImpl<>(type, combiner != null ? combiner : listeners -> sequence(type, listeners));
        // The new instance is built before this check; on a duplicate it is dropped and an
        // exception is thrown.
        if (INVOKERS.putIfAbsent(type, invoker) != null) {
            throw new IllegalStateException("Event type " + type.getName() + " already has an invoker");
        }
        return invoker;
    }

    @Override
    public Class<T> type() {
        return type;
    }

    @Override
    public synchronized void register(EventPhase phase, T listener) {
        listeners.get(phase).add(listener);
        rebuild();
    }

    @Override
    public synchronized boolean unregister(T listener) {
        for (List<T> phase : listeners.values()) {
            // Stops at the first phase that holds the listener and removes one occurrence, so a
            // listener registered twice stays registered once.
            if (phase.remove(listener)) {
                rebuild();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean hasListeners() {
        for (List<T> phase : listeners.values()) {
            if (!phase.isEmpty()) return true;
        }
        return false;
    }

    @Override
    public synchronized boolean hasListeners(EventPhase.Band band) {
        for (EventPhase phase : EventPhase.values()) {
            if (phase.band() == band && !listeners.get(phase).isEmpty()) return true;
        }
        return false;
    }

    @Override
    public T invoker() {
        return invoker;
    }

    @Override
    public synchronized T invoker(EventPhase.Band band) {
        return bandInvokers.get(band);
    }

    /**
     * For example, listener A in a phase of the first band and B in the second give band invokers
     * over [A] and [B] and a full invoker over [A, B]; the combiner runs once per band plus once
     * more.
     */
    private void rebuild() {
        List<T> all = new ArrayList<>();
        for (EventPhase.Band band : EventPhase.Band.values()) {
            List<T> inBand = new ArrayList<>();
            for (EventPhase phase : EventPhase.values()) {
                if (phase.band() == band) inBand.addAll(listeners.get(phase));
            }
            all.addAll(inBand);
            bandInvokers.put(band, combiner.apply(List.copyOf(inBand)));
        }
        invoker = combiner.apply(List.copyOf(all));
    }

    /** The invoker of an event without a combiner: each listener in turn, up to an interrupt. */
    private static <T> T sequence(Class<T> type, List<T> listeners) {
        InvocationHandler handler = (proxy, method, args) -> {
            // These are answered here rather than sent to listeners: equals and hashCode go by
            // identity, and toString gives the type name.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> type.getName() + " invoker";
                };
            }
            Object last = null;
            for (T listener : listeners) {
                last = call(method, listener, args);
                // An interrupt is returned at once, and the remaining listeners are not called.
                if (last instanceof EventResult result && result.isInterrupt()) return result;
                if (last instanceof EventResultHolder<?> holder && holder.isInterrupt()) return holder;
            }
            Class<?> returns = method.getReturnType();
            // A non-interrupting result from the last listener is replaced by PASS.
            if (returns == EventResult.class) return EventResult.PASS;
            if (returns == EventResultHolder.class) return EventResultHolder.pass();
            // A proxy returning null for a primitive throws, so with no listeners this gives the
            // type's default, such as 0 for int or false for boolean.
            if (last == null && returns.isPrimitive() && returns != void.class) {
                return Array.get(Array.newInstance(returns, 1), 0);
            }
            return last;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static Object call(Method method, Object listener, Object[] args) throws Throwable {
        try {
            return method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so that the listener's own exception reaches the
            // proxy's caller.
            throw e.getCause();
        }
    }
}

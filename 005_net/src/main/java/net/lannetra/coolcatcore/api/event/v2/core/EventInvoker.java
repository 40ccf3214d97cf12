package net.lannetra.coolcatcore.api.event.v2.core;

import java.util.List;
import java.util.function.Function;

import net.lannetra.coolcatcore.internal.event.EventInvokerImpl;

import org.jetbrains.annotations.ApiStatus;

/**
 * Handle to a registered event type: register listeners, query listeners, and read the invoker.
 *
 * @param <T> the listener callback type
 */
@ApiStatus.NonExtendable
public interface EventInvoker<T> {

    /** Looks up the {@link EventInvoker} for {@code type}. */
    static <T> EventInvoker<T> lookup(Class<T> type) {
        return EventInvokerImpl.lookup(type);
    }

    /** Creates a custom event invoker without a combiner. */
    static <T> EventInvoker<T> create(Class<T> type) {
        // Passes no combiner, so this invoker is given no function for merging its listeners into
        // one callback.
        return EventInvokerImpl.create(type, null);
    }

    /**
     * Creates a custom event invoker with a combiner used to merge the listeners into one
     * callback.
     */
    static <T> EventInvoker<T> create(Class<T> type, Function<List<T>, T> combiner) {
        // The combiner receives the listener list and must return one T that stands for all of
        // them. The events in the common package loop over that list inside the returned callback.
        return EventInvokerImpl.create(type, combiner);
    }

    /** The listener callback type managed by this invoker. */
    Class<T> type();

    /** Registers a listener in the default {@link EventPhase#DEFAULT} phase. */
    default void register(T listener) {
        // Listeners registered without a phase go into EventPhase.DEFAULT.
        register(EventPhase.DEFAULT, listener);
    }

    /** Registers a listener in the given {@code phase}. */
    void register(EventPhase phase, T listener);

    /**
     * Removes a previously registered listener.
     *
     * @return {@code true} if the listener was present and removed.
     */
    boolean unregister(T listener);

    /** Whether any listeners are registered. */
    boolean hasListeners();

    /** Whether any listeners are registered in the given {@code band}. */
    boolean hasListeners(EventPhase.Band band);

    /** The aggregated invoker. */
    T invoker();

    /**
     * The aggregated invoker for the listeners registered in {@code band}.
     */
    T invoker(EventPhase.Band band);
}

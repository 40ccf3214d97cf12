// Stand-in for Forge's EventBus (net.minecraftforge.eventbus): calls the listeners of an event's type (and its
// supertypes) by priority, in registration order. A listener given without its type receives the events its
// parameter accepts.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> consumer) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        add(new Listener(EventPriority.NORMAL, false, null, (Consumer<Event>) listener));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener) {
        add(new Listener(priority, receiveCanceled, eventType, (Consumer<Event>) listener));
    }

    private synchronized void add(Listener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(listeners);
        }
        for (Listener listener : snapshot) {
            if (event.isCanceled() && !listener.receiveCanceled()) continue;
            if (listener.type() != null) {
                if (listener.type().isInstance(event)) listener.consumer().accept(event);
            } else {
                acceptIfTyped(listener.consumer(), event);
            }
        }
        return event.isCanceled();
    }

    /**
     * A listener without a type: its own parameter cast refuses other events before its body runs. Once that cast
     * has failed often, the JIT throws a shared exception without a stack trace (OmitStackTraceInFastThrow): that
     * too is the parameter's refusal.
     */
    private static void acceptIfTyped(Consumer<Event> consumer, Event event) {
        try {
            consumer.accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            boolean refusedByParameter = trace.length == 0 || trace[0].getClassName().equals(EventBus.class.getName())
                || trace[0].getClassName().contains("$$Lambda");
            if (!refusedByParameter) throw e;
        }
    }
}

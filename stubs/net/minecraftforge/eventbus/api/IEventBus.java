// Stand-in for Forge's IEventBus (net.minecraftforge.eventbus.api): only what CoolCatLib and the host call.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Listens to the event type the listener's parameter names. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener);

    /** {@return whether the event was canceled} */
    boolean post(Event event);
}

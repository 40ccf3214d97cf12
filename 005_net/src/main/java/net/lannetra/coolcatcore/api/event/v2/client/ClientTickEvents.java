package net.lannetra.coolcatcore.api.event.v2.client;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.minecraft.client.Minecraft;

/**
 * Client tick events.
 */
public final class ClientTickEvents {

    /** Fired at the start of each client tick. */
    public static final EventInvoker<Start> START =
            EventInvoker.create(Start.class, listeners -> minecraft -> {
                for (Start listener : listeners) listener.onStartTick(minecraft);
            });

    /** Fired at the end of each client tick. */
    public static final EventInvoker<End> END =
            EventInvoker.create(End.class, listeners -> minecraft -> {
                for (End listener : listeners) listener.onEndTick(minecraft);
            });

    private ClientTickEvents() {}

    /** @see #START */
    @FunctionalInterface
    public interface Start { void onStartTick(Minecraft minecraft); }

    /** @see #END */
    @FunctionalInterface
    public interface End { void onEndTick(Minecraft minecraft); }
}

package net.lannetra.coolcatcore.api.event.v2.common;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.minecraft.server.MinecraftServer;

/**
 * Events of the server starting and stopping.
 */
public final class ServerLifecycleEvents {

    /** Fired once the server has stopped. */
    public static final EventInvoker<Stopped> STOPPED =
            EventInvoker.create(Stopped.class, listeners -> server -> {
                for (Stopped listener : listeners) listener.onStopped(server);
            });

    private ServerLifecycleEvents() {}

    /** @see #STOPPED */
    @FunctionalInterface
    public interface Stopped { void onStopped(MinecraftServer server); }
}

package net.lannetra.coolcatcore.api.event.v2.common;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.minecraft.server.MinecraftServer;

/**
 * Server tick events.
 */
public final class ServerTickEvents {

    /** Fired at the end of each server tick. */
    public static final EventInvoker<End> END =
            EventInvoker.create(End.class, listeners -> server -> {
                for (End listener : listeners) listener.onEndTick(server);
            });

    private ServerTickEvents() {}

    /** @see #END */
    @FunctionalInterface
    public interface End { void onEndTick(MinecraftServer server); }
}

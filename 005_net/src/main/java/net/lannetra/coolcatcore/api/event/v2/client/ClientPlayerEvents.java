package net.lannetra.coolcatcore.api.event.v2.client;

import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.minecraft.client.player.LocalPlayer;

/**
 * Events of the local player joining and leaving a world.
 */
public final class ClientPlayerEvents {

    /** Fired when the local player has logged in to a server or world. */
    public static final EventInvoker<Join> JOIN =
            EventInvoker.create(Join.class, listeners -> player -> {
                for (Join listener : listeners) listener.onJoin(player);
            });

    /** Fired when the local player logs out of a server or world. */
    public static final EventInvoker<Leave> LEAVE =
            EventInvoker.create(Leave.class, listeners -> player -> {
                for (Leave listener : listeners) listener.onLeave(player);
            });

    private ClientPlayerEvents() {}

    /** @see #JOIN */
    @FunctionalInterface
    public interface Join { void onJoin(LocalPlayer player); }

    /** @see #LEAVE */
    @FunctionalInterface
    public interface Leave { void onLeave(LocalPlayer player); }
}

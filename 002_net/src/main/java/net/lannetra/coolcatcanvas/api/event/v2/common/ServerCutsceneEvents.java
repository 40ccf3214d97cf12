/*
 * Declares the server-side cutscene hooks, each an EventInvoker whose combiner calls every
 * registered listener with the same arguments and returns nothing. None of them can cancel or
 * alter anything through their return value. Every callback receives the ServerPlayer and the
 * cutscene's ResourceLocation, so listeners identify a cutscene by id rather than by a loaded
 * Cutscene object. The class holds only these constants.
 */
package net.lannetra.coolcatcanvas.api.event.v2.common;

import net.lannetra.coolcatcanvas.api.cutscene.CutsceneEndReason;
import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ServerCutsceneEvents {
    /**
     * The private constructor leaves static access to the invokers as the only use of this class.
     */
    private ServerCutsceneEvents() {
    }

    public static final EventInvoker<Started> STARTED = EventInvoker.create(
            Started.class,
            listeners -> (player, cutscene) -> {
                // The listener loop passes the same player and id to each listener in the
                // iteration order of the listener collection.
                for (Started listener : listeners) listener.onStarted(player, cutscene);
            }
    );
    public static final EventInvoker<Tick> TICK = EventInvoker.create(
            Tick.class,
            listeners -> (player, cutscene, ticks) -> {
                for (Tick listener : listeners) listener.onTick(player, cutscene, ticks);
            }
    );
    public static final EventInvoker<Keyframe> KEYFRAME = EventInvoker.create(
            Keyframe.class,
            listeners -> (player, cutscene, index) -> {
                for (Keyframe listener : listeners) listener.onKeyframe(player, cutscene, index);
            }
    );
    public static final EventInvoker<Marker> MARKER = EventInvoker.create(
            Marker.class,
            listeners -> (player, cutscene, marker) -> {
                for (Marker listener : listeners) listener.onMarker(player, cutscene, marker);
            }
    );
    public static final EventInvoker<Ended> ENDED = EventInvoker.create(
            Ended.class,
            listeners -> (player, cutscene, reason) -> {
                for (Ended listener : listeners) listener.onEnded(player, cutscene, reason);
            }
    );

    @FunctionalInterface
    public interface Started {
        void onStarted(ServerPlayer player, ResourceLocation cutscene);
    }

    @FunctionalInterface
    public interface Tick {
        /**
         * The tick count is an int passed unchanged to every listener, so all of them see the same
         * value for one call.
         */
        void onTick(ServerPlayer player, ResourceLocation cutscene, int ticks);
    }

    @FunctionalInterface
    public interface Keyframe {
        /**
         * Only the keyframe index is given here, unlike the client event, which also passes the
         * CameraKeyframe itself.
         */
        void onKeyframe(ServerPlayer player, ResourceLocation cutscene, int index);
    }

    @FunctionalInterface
    public interface Marker {
        void onMarker(ServerPlayer player, ResourceLocation cutscene, ResourceLocation marker);
    }

    @FunctionalInterface
    public interface Ended {
        /**
         * The end reason is handed to every listener; none of them can veto or change the ending
         * through this callback.
         */
        void onEnded(ServerPlayer player, ResourceLocation cutscene, CutsceneEndReason reason);
    }
}

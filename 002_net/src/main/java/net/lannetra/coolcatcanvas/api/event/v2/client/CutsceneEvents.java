/*
 * Declares the client-side cutscene hooks, each an EventInvoker built from a functional interface
 * plus a combiner lambda that folds all registered listeners into one invoker of that same
 * interface. BEFORE_START and BEFORE_SKIP are gates: they stop at the first listener whose result
 * interrupts and otherwise answer PASS. CAMERA is a chain: the pose is passed through every
 * listener in turn, each seeing the previous one's output. Every other event only notifies each
 * listener with the same arguments and returns nothing. The class holds no state beyond these
 * constants.
 */
package net.lannetra.coolcatcanvas.api.event.v2.client;

import net.lannetra.coolcatcanvas.api.client.cutscene.CutscenePlayback;
import net.lannetra.coolcatcanvas.api.cutscene.CameraKeyframe;
import net.lannetra.coolcatcanvas.api.cutscene.CameraPose;
import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.api.cutscene.CutsceneEndReason;
import net.lannetra.coolcatcore.api.event.v2.core.EventInvoker;
import net.lannetra.coolcatcore.api.event.v2.core.EventResult;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

public final class CutsceneEvents {
    /**
     * The private constructor keeps this a holder of static constants that cannot be instantiated.
     */
    private CutsceneEvents() {
    }

    /**
     * Fired before a cutscene starts client-side.
     *
     * <p>Return an interrupting {@link EventResult} to stop the play attempt.
     */
    public static final EventInvoker<BeforeStart> BEFORE_START = EventInvoker.create(
            BeforeStart.class,
            listeners -> (id, cutscene, fromServer) -> {
                for (BeforeStart listener : listeners) {
                    EventResult result = listener.onBeforeStart(id, cutscene, fromServer);
                    // Returning here means listeners after the interrupting one are never called,
                    // and the caller receives that listener's own result rather than a generic
                    // one.
                    if (result.isInterrupt()) return result;
                }
                // With no listeners, or with none interrupting, the combined answer is PASS, so an
                // empty listener list never blocks a start.
                return EventResult.PASS;
            }
    );
    public static final EventInvoker<Started> STARTED = EventInvoker.create(
            Started.class,
            listeners -> playback -> {
                // Listeners here have no return value, so nothing one listener does through this
                // call can stop the rest from running.
                for (Started listener : listeners) listener.onStarted(playback);
            }
    );
    public static final EventInvoker<Tick> TICK = EventInvoker.create(
            Tick.class,
            listeners -> playback -> {
                for (Tick listener : listeners) listener.onTick(playback);
            }
    );
    public static final EventInvoker<Keyframe> KEYFRAME = EventInvoker.create(
            Keyframe.class,
            listeners -> (playback, index, keyframe) -> {
                for (Keyframe listener : listeners) listener.onKeyframe(playback, index, keyframe);
            }
    );
    public static final EventInvoker<Marker> MARKER = EventInvoker.create(
            Marker.class,
            listeners -> (playback, marker) -> {
                for (Marker listener : listeners) listener.onMarker(playback, marker);
            }
    );
    public static final EventInvoker<Subtitle> SUBTITLE = EventInvoker.create(
            Subtitle.class,
            listeners -> (playback, subtitle) -> {
                for (Subtitle listener : listeners) listener.onSubtitle(playback, subtitle);
            }
    );
    public static final EventInvoker<Paused> PAUSED = EventInvoker.create(
            Paused.class,
            listeners -> (playback, paused) -> {
                for (Paused listener : listeners) listener.onPaused(playback, paused);
            }
    );
    public static final EventInvoker<Camera> CAMERA = EventInvoker.create(
            Camera.class,
            listeners -> (playback, pose, partialTick) -> {
                // Each listener receives the pose returned by the one before it, so with listeners
                // A then B, B sees A's edits. With no listeners, the incoming pose is returned as
                // given.
                for (Camera listener : listeners) pose = listener.onCamera(playback, pose, partialTick);
                return pose;
            }
    );
    /**
     * Fired before a cutscene is skipped.
     *
     * <p>Return an interrupting {@link EventResult} to deny the skip request.
     */
    public static final EventInvoker<BeforeSkip> BEFORE_SKIP = EventInvoker.create(
            BeforeSkip.class,
            listeners -> playback -> {
                for (BeforeSkip listener : listeners) {
                    EventResult result = listener.onBeforeSkip(playback);
                    // Same early exit as BEFORE_START: the first interrupting result decides the
                    // outcome and later listeners are skipped.
                    if (result.isInterrupt()) return result;
                }
                // The skip goes ahead unless some listener interrupts.
                return EventResult.PASS;
            }
    );
    public static final EventInvoker<Ended> ENDED = EventInvoker.create(
            Ended.class,
            listeners -> (playback, reason) -> {
                for (Ended listener : listeners) listener.onEnded(playback, reason);
            }
    );

    @FunctionalInterface
    public interface BeforeStart {
        EventResult onBeforeStart(@Nullable ResourceLocation id, Cutscene cutscene, boolean fromServer);
    }

    @FunctionalInterface
    public interface Started {
        void onStarted(CutscenePlayback playback);
    }

    @FunctionalInterface
    public interface Tick {
        void onTick(CutscenePlayback playback);
    }

    @FunctionalInterface
    public interface Keyframe {
        /**
         * The index is passed alongside the keyframe itself, so a listener can tell which keyframe
         * position was reached without searching for it.
         */
        void onKeyframe(CutscenePlayback playback, int index, CameraKeyframe keyframe);
    }

    @FunctionalInterface
    public interface Marker {
        void onMarker(CutscenePlayback playback, ResourceLocation marker);
    }

    @FunctionalInterface
    public interface Subtitle {
        void onSubtitle(CutscenePlayback playback, Cutscene.Subtitle subtitle);
    }

    @FunctionalInterface
    public interface Paused {
        void onPaused(CutscenePlayback playback, boolean paused);
    }

    @FunctionalInterface
    public interface Camera {
        /**
         * The returned pose becomes the input of the next listener and, after the last one, the
         * invoker's result; returning the argument unchanged leaves the camera as the earlier
         * listeners set it.
         */
        CameraPose onCamera(CutscenePlayback playback, CameraPose pose, float partialTick);
    }

    @FunctionalInterface
    public interface BeforeSkip {
        /**
         * Any interrupting result denies the skip; PASS lets the other listeners decide.
         */
        EventResult onBeforeSkip(CutscenePlayback playback);
    }

    @FunctionalInterface
    public interface Ended {
        void onEnded(CutscenePlayback playback, CutsceneEndReason reason);
    }
}

package net.lannetra.coolcatcanvas.internal.client.cutscene;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.api.client.cutscene.CutscenePlayback;
import net.lannetra.coolcatcanvas.api.cutscene.CameraFocus;
import net.lannetra.coolcatcanvas.api.cutscene.CameraKeyframe;
import net.lannetra.coolcatcanvas.api.cutscene.CameraPose;
import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.api.cutscene.CutsceneEndReason;
import net.lannetra.coolcatcanvas.api.event.v2.client.CutsceneEvents;
import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcanvas.internal.cutscene.CutsceneProgressPayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One running cutscene: its clock, the entries it fires as the clock crosses them, and its end.
 * Rendering reads between the last two ticks.
 */
public final class PlaybackImpl implements CutscenePlayback {

    private Cutscene cutscene;
    private final @Nullable ResourceLocation id;
    /// The point the keyframes are placed relative to, and its yaw.
    private Vec3 origin;
    private float originYaw;
    final boolean fromServer;
    final boolean preview;

    private final List<Consumer<CutsceneEndReason>> endListeners = new ArrayList<>();

    /// The ticking clock, and the one the previous tick left it at; rendering
    /// interpolates between them.
    private float time;
    private float oldTime;

    /// The clock value after the previous tick, for firing entries when the
    /// clock crosses them.
    private float markersFired = -1;
    private float speed = 1;
    private boolean paused;
    private boolean cameraEnabled = true;
    private @Nullable CutsceneEndReason ended;

    /// Ticks since the movie started, for the skip prompt.
    int age;
    /// Ticks the skip key has been held, for the skip prompt.
    int skipHeld;

    PlaybackImpl(Cutscene cutscene, @Nullable ResourceLocation id, Vec3 origin, float originYaw,
                 boolean fromServer, boolean preview) {
        this.cutscene = cutscene;
        this.id = id;
        this.origin = origin;
        this.originYaw = originYaw;
        this.fromServer = fromServer;
        this.preview = preview;
    }

    /// Advances the movie by one tick.
    void tick() {
        age++;
        oldTime = time;
        // oldTime has already caught up, so a paused frame stops interpolating; age still counts,
        // so the skip prompt keeps fading.
        if (paused) return;

        float duration = cutscene.duration();
        // Stopping at the end keeps the final frame on screen.
        time = Math.min(duration, time + speed);
        float from = markersFired;
        markersFired = time;

        // A preview fires no keyframe or subtitle events.
        if (!preview) {
            List<CameraKeyframe> keyframes = cutscene.keyframes();
            for (int i = 0; i < keyframes.size(); i++) {
                CameraKeyframe keyframe = keyframes.get(i);
                // The break assumes keyframes are ordered by time; the markers below assume the
                // same. Subtitles are all checked instead.
                if (keyframe.time() > time) break;
                int index = i;
                // Each entry fires once, in the window (from, time]. A speed of 0 makes the window
                // empty, so nothing fires.
                if (keyframe.time() > from) {
                    fire("keyframe", () -> CutsceneEvents.KEYFRAME.invoker().onKeyframe(this, index, keyframe));
                    report(CutsceneProgressPayload.keyframe(this.id, index));
                }
            }
            for (Cutscene.Subtitle subtitle : cutscene.subtitles()) {
                if (subtitle.start() > from && subtitle.start() <= time) {
                    fire("subtitle", () -> CutsceneEvents.SUBTITLE.invoker().onSubtitle(this, subtitle));
                }
            }
        }
        // Markers fire even in a preview, unlike keyframes and subtitles.
        for (Cutscene.Marker marker : cutscene.markers()) {
            if (marker.time() > time) break;
            if (marker.time() > from) {
                fire("marker", () -> CutsceneEvents.MARKER.invoker().onMarker(this, marker.id()));
                report(CutsceneProgressPayload.marker(this.id, marker.id()));
            }
        }

        // Any listener above may have ended the playback, so this is checked again after the tick
        // event.
        if (ended != null) return;
        if (!preview) fire("tick", () -> CutsceneEvents.TICK.invoker().onTick(this));
        if (ended != null) return;
        if (time >= duration) {
            if (preview) {
                // A finished preview rests on its last frame.
                paused = true;
            } else {
                CutsceneManager.end(this, CutsceneEndReason.FINISHED);
            }
        }
    }

    private void report(CutsceneProgressPayload payload) {
        // Only a server-started movie with an id reports progress, only while it runs and only
        // with a live connection.
        if (fromServer && id != null && ended == null
            && Minecraft.getInstance().getConnection() != null) {
            Network.sendToServer(payload);
        }
    }

    /// Fires an event listener, keeping a broken one from giving up the rest of
    /// them and, through the tick, the timeline itself.
    private void fire(String event, Runnable invoke) {
        try {
            invoke.run();
        } catch (RuntimeException e) {
            CoolCatCanvas.LOGGER.error("A listener of a cutscene's {} event failed", event, e);
        }
    }

    /// The clock as of this frame, between ticks included.
    float renderTime(float partialTick) {
        return Mth.lerp(partialTick, oldTime, time);
    }

    boolean drivesCamera() {
        return cameraEnabled;
    }

    public void setCameraEnabled(boolean enabled) {
        this.cameraEnabled = enabled;
    }

    public void setCutscene(Cutscene cutscene, Vec3 origin, float originYaw) {
        this.cutscene = cutscene;
        this.origin = origin;
        this.originYaw = originYaw;
        // A shorter movie shouldn't find itself past its own end.
        this.time = Math.min(this.time, cutscene.duration());
        this.oldTime = Math.min(this.oldTime, cutscene.duration());
    }

    /// The pose for the given clock value, in the world: turned around the
    /// origin, with the focuses laid on top at their own weight. `playerFov` is
    /// the field of view the viewport would have without the movie.
    CameraPose worldPose(float time, float playerFov, float partialTick) {
        CameraPose pose = cutscene.poseAt(time, playerFov).transformed(origin, originYaw);
        for (CameraFocus focus : cutscene.focuses()) {
            float weight = focus.weight(time);
            if (weight <= 0) continue;
            Vec3 target = target(focus, partialTick);
            if (target != null) pose = pose.lookingAt(target, weight);
        }
        return pose;
    }

    /// Where a focus points, or `null` when its entity can't be found this tick.
    private @Nullable Vec3 target(CameraFocus focus, float partialTick) {
        if (focus.point().isPresent()) {
            // A fixed point is placed relative to the origin, turned by its yaw, like the
            // keyframes.
            return CameraPose.rotate(focus.point().get(), originYaw).add(origin);
        }
        var minecraft = Minecraft.getInstance();
        // With no entity given the focus falls on the player; a named entity that isn't loaded
        // yields null, and the focus is skipped.
        Entity entity = focus.entity().isPresent() && minecraft.level != null
            ? minecraft.level.getEntity(focus.entity().get()) : minecraft.player;
        if (focus.entity().isPresent() && entity == null) return null;
        return entity != null ? entity.getEyePosition(partialTick) : null;
    }

    /// How much of the movie applies at the given clock: eased in over the blend time at the
    /// start, and out at the end, capped by the time left. A paused preview always applies all
    /// of it.
    float blendWeight(float time) {
        if (preview && paused) return 1;
        float weight = 1;
        float duration = cutscene.duration();
        // With blendIn 20, time 5 gives 0.25 before easing. With duration 100 and blendOut 20,
        // time 90 gives 0.5. When the two ranges overlap, the smaller weight wins.
        if (cutscene.blendIn() > 0 && time < cutscene.blendIn()) {
            weight = time / cutscene.blendIn();
        }
        if (cutscene.blendOut() > 0 && time > duration - cutscene.blendOut()) {
            weight = Math.min(weight, (duration - time) / cutscene.blendOut());
        }
        return Easing.SINE_IN_OUT.apply(Mth.clamp(weight, 0, 1));
    }

    /// Whether this movie keeps the player's input away while it plays; always off for a preview.
    boolean locksInput() {
        return !preview && cutscene.lockInput();
    }

    // The control surface ----------------------------------------

    @Override
    public Cutscene cutscene() {
        return cutscene;
    }

    @Override
    public @Nullable ResourceLocation id() {
        return id;
    }

    @Override
    public float time() {
        return time;
    }

    @Override
    public boolean isActive() {
        return ended == null;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause() {
        setPaused(true);
    }

    @Override
    public void resume() {
        setPaused(false);
    }

    private void setPaused(boolean paused) {
        if (this.paused == paused) return;
        this.paused = paused;
        if (!preview && ended == null) {
            fire("pause", () -> CutsceneEvents.PAUSED.invoker().onPaused(this, paused));
        }
    }

    @Override
    public void seek(float time) {
        // oldTime moves too, so the next frame doesn't sweep across the jump.
        this.time = this.oldTime = Mth.clamp(time, 0, cutscene.duration());
        // Everything the jump skipped over stays unfired.
        this.markersFired = Math.nextDown(this.time);
    }

    @Override
    public float speed() {
        return speed;
    }

    @Override
    public void setSpeed(float speed) {
        // The negated test also rejects NaN.
        if (!(speed >= 0)) throw new IllegalArgumentException("Speed can't be negative: " + speed);
        this.speed = speed;
    }

    @Override
    public void stop() {
        CutsceneManager.end(this, CutsceneEndReason.STOPPED);
    }

    @Override
    public void skip() {
        CutsceneManager.end(this, CutsceneEndReason.SKIPPED);
    }

    @Override
    public CutscenePlayback onEnd(Consumer<CutsceneEndReason> listener) {
        // A listener added after the end runs right away with the recorded reason.
        if (ended != null) listener.accept(ended);
        else endListeners.add(listener);
        return this;
    }

    @Override
    public CameraPose pose() {
        var minecraft = Minecraft.getInstance();
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        return worldPose(renderTime(partialTick), minecraft.options.fov().get(), partialTick);
    }

    /// Ends the playback for `reason`, once: false when it already wasn't going.
    boolean finish(CutsceneEndReason reason) {
        // Later calls change nothing, so end listeners run only once.
        if (ended != null) return false;
        ended = reason;
        // One failing listener doesn't keep the rest from running.
        for (Consumer<CutsceneEndReason> listener : endListeners) {
            try {
                listener.accept(reason);
            } catch (RuntimeException e) {
                CoolCatCanvas.LOGGER.error("A cutscene's end listener failed", e);
            }
        }
        // Later onEnd calls take the immediate branch, so the list is no longer needed.
        endListeners.clear();
        return true;
    }
}

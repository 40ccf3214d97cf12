/*
 * Holds one named animation clip as mutable data: per-joint rotation, position, scale and bend
 * tracks, timeline events, loop mode, delays, and optional Molang expressions for time update and
 * blend weight. Callers fill the public fields directly. joint() creates channel entries on
 * demand, and resolvedLength() falls back to the latest key or event time when no length was set.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.anim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lannetra.coolcatcanvas.api.armature.LoopMode;
import net.lannetra.coolcatcanvas.api.client.armature.molang.MolangExpr;

import org.jetbrains.annotations.Nullable;

/** Animation clip data: per-bone channels plus timeline events. */
public final class ClipSource {

    public final String name;
    /**
     * A negative value means unset; resolvedLength then derives the length from keys and events.
     */
    public float length = -1F;
    public LoopMode loop = LoopMode.ONCE;
    public @Nullable MolangExpr animTimeUpdate;
    public @Nullable MolangExpr blendWeight;
    public float startDelay, loopDelay;
    /** Joint name -> channels. */
    public final Map<String, Channels> joints = new LinkedHashMap<>();
    /**
     * Kept in insertion order, not sorted by time.
     */
    public final List<Event> events = new ArrayList<>();

    public ClipSource(String name) { this.name = name; }

    /**
     * Returns the existing entry or adds an empty one, so repeated calls for one name share a
     * single Channels object.
     */
    public Channels joint(String name) {
        return joints.computeIfAbsent(name, n -> new Channels());
    }

    /** The effective clip length: the authored value, or the last keyframed/scheduled time. */
    public float resolvedLength() {
        // Any non-negative authored length wins, including zero.
        if (length >= 0F) return length;
        // Starting at zero means a clip with no joints or events resolves to 0. Example: rotation
        // ending at 1.5 and an event at 2.0 give 2.0.
        float end = 0F;
        for (Channels channels : joints.values()) {
            if (channels.rotation != null) end = Math.max(end, channels.rotation.lastTime());
            if (channels.position != null) end = Math.max(end, channels.position.lastTime());
            if (channels.scale != null) end = Math.max(end, channels.scale.lastTime());
            if (channels.bend != null) end = Math.max(end, channels.bend.lastTime());
        }
        for (Event event : events) end = Math.max(end, event.time);
        return end;
    }

    /**
     * Any channel may be null, so a joint can animate any subset of the four.
     */
    public static final class Channels {
        @Nullable public Track rotation;
        @Nullable public Track position;
        @Nullable public Track scale;
        @Nullable public Track bend;
    }

    public enum EventKind { SOUND, PARTICLE, INSTRUCTION }

    /** One timeline event; locator/script are optional payloads. */
    public record Event(float time, EventKind kind, String effect, @Nullable String locator, @Nullable MolangExpr script) {

        /**
         * Overrides the generated accessor only to mark the optional payload as nullable.
         */
        @Nullable
        public String locator() {
            return locator;
        }

        @Nullable
        public MolangExpr script() {
            return script;
        }
    }
}

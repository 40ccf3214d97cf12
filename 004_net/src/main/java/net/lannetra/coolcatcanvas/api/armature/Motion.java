package net.lannetra.coolcatcanvas.api.armature;

import java.util.Objects;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.minecraft.class_2540;
import net.minecraft.class_9139;

import org.jetbrains.annotations.Nullable;

/**
 * A fluent description of what an armature should do: which clip, with which
 * loop mode and speed, and how it blends in from whatever it was doing.
 *
 * <p>{@link #then(Motion)} chains motions — when the current one ends, the
 * next begins, so a two-step sequence is one command:</p>
 *
 * <pre>{@code
 * Motion.once("windup").then(Motion.once("swing").speed(1.25f))
 * }</pre>
 *
 * <p>Immutable: every setter returns a new motion.</p>
 */
public final class Motion {

    /** The default fade when none is given. */
    public static final float DEFAULT_FADE = Transition.DEFAULT.duration();

    /**
     * Encodes the whole chain: each chained motion is written and read after its parent, one
     * recursion level per link.
     */
    public static final class_9139<class_2540, Motion> STREAM_CODEC =
            class_9139.method_56437(Motion::write, Motion::read);

    private final String clip;
    @Nullable
    private final LoopMode loop;
    /**
     * Kept at 0 or above by repeat(int), and of() starts it at 0.
     */
    private final int repeat;
    private final float speed;
    @Nullable
    private final Transition transition;
    /**
     * Negative means unset. of() starts it at -1, and fadeOut(float) can only store 0 or more, so
     * it cannot be unset again.
     */
    private final float fadeOut;
    private final float startAt;
    private final boolean restart;
    @Nullable
    private final Motion next;

    private Motion(String clip, @Nullable LoopMode loop, int repeat, float speed,
                   @Nullable Transition transition, float fadeOut, float startAt,
                   boolean restart, @Nullable Motion next) {
        this.clip = clip;
        this.loop = loop;
        this.repeat = repeat;
        this.speed = speed;
        this.transition = transition;
        this.fadeOut = fadeOut;
        this.startAt = startAt;
        this.restart = restart;
        this.next = next;
    }

    /** A motion on {@code clip} with no loop mode, transition or fade-out set. */
    public static Motion of(String clip) {
        // Speed 1, start at 0 seconds, no restart and no follow-up.
        return new Motion(clip, null, 0, 1.0f, null, -1.0f, 0.0f, false, null);
    }

    /** A clip on {@link LoopMode#LOOP}. */
    public static Motion loop(String clip) {
        return of(clip).loopMode(LoopMode.LOOP);
    }

    /** A clip on {@link LoopMode#ONCE}. */
    public static Motion once(String clip) {
        return of(clip).loopMode(LoopMode.ONCE);
    }

    /** A clip held on its last frame. */
    public static Motion hold(String clip) {
        return of(clip).loopMode(LoopMode.HOLD);
    }

    /** A clip playing forward and then backward. */
    public static Motion pingPong(String clip) {
        return of(clip).loopMode(LoopMode.PING_PONG);
    }

    /** Sets the loop mode. */
    public Motion loopMode(@Nullable LoopMode loop) {
        return new Motion(clip, loop, repeat, speed, transition, fadeOut, startAt, restart, next);
    }

    /** Repeats playback this many times (switches the mode to loop unless it is ping-pong). */
    public Motion repeat(int times) {
        // A ONCE or HOLD motion becomes LOOP. For example, once("a").repeat(3) gives LOOP with
        // repeat 3, and repeat(-2) stores 0.
        return new Motion(clip, loop == LoopMode.PING_PONG ? LoopMode.PING_PONG : LoopMode.LOOP,
                Math.max(0, times), speed, transition, fadeOut, startAt, restart, next);
    }

    /** Sets the playback speed multiplier. */
    public Motion speed(float speed) {
        return new Motion(clip, loop, repeat, speed, transition, fadeOut, startAt, restart, next);
    }

    /** Sets the blend-in transition from whatever the armature was doing. */
    public Motion transition(@Nullable Transition transition) {
        return new Motion(clip, loop, repeat, speed, transition, fadeOut, startAt, restart, next);
    }

    /** Sets the blend-in duration in seconds (0 or less = cut). */
    public Motion fade(float seconds) {
        // Zero or a negative value replaces the transition with CUT. A later positive fade turns
        // the cut back into a crossfade that keeps CUT's linear easing, so
        // once("a").fade(0).fade(0.3f) yields 0.3 s, LINEAR, CROSSFADE.
        Transition base = transition != null ? transition : Transition.DEFAULT;
        return transition(seconds <= 0 ? Transition.CUT : base.withDuration(seconds));
    }

    /** Sets the blend-in easing. */
    public Motion ease(Easing easing) {
        // Easing a CUT keeps it a cut with duration 0, so blends() stays false.
        Transition base = transition != null ? transition : Transition.DEFAULT;
        return transition(base.withEasing(easing));
    }

    /**
     * Sets the motion's own fade-out duration in seconds, clamped at 0.
     * When unset, the fade-out matches the fade-in.
     */
    public Motion fadeOut(float seconds) {
        return new Motion(clip, loop, repeat, speed, transition,
                Math.max(0.0f, seconds), startAt, restart, next);
    }

    /** Starts playback at this many seconds into the clip instead of at 0. */
    public Motion startAt(float seconds) {
        // Not clamped; a negative or past-the-end time is stored as given.
        return new Motion(clip, loop, repeat, speed, transition, fadeOut, seconds, restart, next);
    }

    /** Allows this motion to restart the same clip (rewind) instead of continuing. */
    public Motion restart() {
        return new Motion(clip, loop, repeat, speed, transition, fadeOut, startAt, true, next);
    }

    /**
     * Chains a motion to begin when this one ends.
     * Chaining {@code c} onto a chain ending in {@code b} tails {@code b}, so
     * longer sequences read in order.
     */
    public Motion then(Motion next) {
        // Recurses to the end of the chain, so a.then(b).then(c) plays a, b, c. This motion and
        // its existing links are left unchanged.
        Motion chained = this.next == null ? next : this.next.then(next);
        return new Motion(clip, loop, repeat, speed, transition, fadeOut, startAt, restart, chained);
    }

    public String clip() {
        return clip;
    }

    @Nullable
    public LoopMode loop() {
        return loop;
    }

    public int repeat() {
        return repeat;
    }

    public float speed() {
        return speed;
    }

    @Nullable
    public Transition transition() {
        return transition;
    }

    public float fadeIn() {
        // Without a transition, the fade-in is the default 0.2 s.
        return transition != null ? transition.duration() : DEFAULT_FADE;
    }

    /** The motion's requested fade-out, negative when unset. */
    public float fadeOutAsked() {
        return fadeOut;
    }

    /** The fade-out duration — the fade-in when none was set. */
    public float fadeOut() {
        // For example, fade(0.5f) with no fadeOut gives 0.5, while fadeOut(0) gives 0 rather than
        // the fade-in.
        return fadeOut >= 0 ? fadeOut : fadeIn();
    }

    public Easing easing() {
        return transition != null ? transition.easing() : Transition.DEFAULT.easing();
    }

    public float startAt() {
        return startAt;
    }

    public boolean restarts() {
        return restart;
    }

    /** The chained follow-up motion, or {@code null}. */
    @Nullable
    public Motion next() {
        return next;
    }

    /**
     * Whether {@code other} plays the same clip with the same loop mode,
     * speed and repeat count.
     */
    public boolean sameAs(Motion other) {
        // Ignores transition, fade-out, start time, restart and the chain; equals adds those.
        return clip.equals(other.clip) && loop == other.loop
                && speed == other.speed && repeat == other.repeat;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Motion m && sameAs(m)
                && Objects.equals(transition, m.transition) && fadeOut == m.fadeOut
                && startAt == m.startAt && restart == m.restart
                && Objects.equals(next, m.next));
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also checks, so equal motions always hash alike.
        return Objects.hash(clip, loop, speed, repeat);
    }

    @Override
    public String toString() {
        return "Motion[" + clip + (loop != null ? ", " + loop : "")
                + (next != null ? " -> " + next : "") + "]";
    }

    // ---- Wire format ------------------------------------------------------

    private static void write(class_2540 buf, Motion motion) {
        buf.method_10814(motion.clip);
        // Loop mode goes out as 0 for unset, otherwise as ordinal plus one, so HOLD travels as 3.
        // Reordering the LoopMode constants changes what received values mean.
        buf.method_52997(motion.loop == null ? 0 : motion.loop.ordinal() + 1);
        buf.method_10804(motion.repeat);
        buf.method_52941(motion.speed);
        buf.method_52964(motion.transition != null);
        if (motion.transition != null) {
            Transition.STREAM_CODEC.encode(buf, motion.transition);
        }
        buf.method_52941(motion.fadeOut);
        buf.method_52941(motion.startAt);
        buf.method_52964(motion.restart);
        buf.method_52964(motion.next != null);
        if (motion.next != null) {
            write(buf, motion.next);
        }
    }

    private static Motion read(class_2540 buf) {
        String clip = buf.method_19772();
        // Fields must be read in exactly the order write emits them.
        int loop = buf.readByte();
        int repeat = buf.method_10816();
        float speed = buf.readFloat();
        Transition transition = buf.readBoolean() ? Transition.STREAM_CODEC.decode(buf) : null;
        float fadeOut = buf.readFloat();
        float startAt = buf.readFloat();
        boolean restart = buf.readBoolean();
        Motion next = buf.readBoolean() ? read(buf) : null;
        // Codes outside 1..values().length, including negative bytes, decode as no loop mode; 3
        // maps to values()[2], HOLD.
        return new Motion(clip, loop > 0 && loop <= LoopMode.values().length
                ? LoopMode.values()[loop - 1] : null,
                repeat, speed, transition, fadeOut, startAt, restart, next);
    }
}

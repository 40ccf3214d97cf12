package net.lannetra.coolcatcanvas.api.armature;

import java.util.Objects;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * A value describing a clip to play, how to play it, and how to leave it.
 *
 * <p>Built fluently from {@link #of(String)}; {@link #then(Motion)} chains the
 * motions that follow a finished clip.
 *
 * <pre>{@code
 * Motion.loop("idle").fade(0.15F)
 *       .then(Motion.once("bow").speed(1.5F));
 * }</pre>
 *
 * <p>The blend in is a {@link Transition}; its {@link Easing} shapes the weight
 * curve:
 *
 * <pre>{@code
 * Motion.loop("idle").fade(0.15F).ease(Easing.SINE_IN_OUT);
 * }</pre>
 */
public final class Motion {
    /** The fade duration used when no transition is set: {@link Transition#DEFAULT}'s. */
    public static final float DEFAULT_FADE = Transition.DEFAULT.duration();

    /**
     * Encodes the whole then-chain: write and read recurse once per chained motion. The field
     * order in both must stay identical.
     */
    public static final StreamCodec<FriendlyByteBuf, Motion> STREAM_CODEC =
            StreamCodec.of(Motion::write, Motion::read);

    private final String clip;
    /** {@code null} keeps whatever the clip authored. */
    @Nullable
    private final LoopMode loop;
    /** How many times the clip plays. */
    private final int repeat;
    private final float speed;
    /** {@code null} when no transition was set. */
    @Nullable
    private final Transition transition;
    /** {@code >=0} is an explicit override; {@code <0} defers to {@link #fadeIn()}. */
    private final float fadeOut;
    private final float startAt;
    private final boolean restart;
    /** The motion that follows this one, or {@code null}. */
    @Nullable
    private final Motion next;

    private Motion(final String clip, @Nullable final LoopMode loop, final int repeat, final float speed,
                   @Nullable final Transition transition, final float fadeOut, final float startAt, final boolean restart,
                   @Nullable final Motion next) {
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

    /** A clip at full speed, with no loop override. */
    public static Motion of(final String clip) {
        // fadeOut starts at -1, the "not set" marker that fadeOut() resolves to fadeIn().
        return new Motion(clip, null, 0, 1.0f, null, -1.0f, 0.0f, false, null);
    }

    public static Motion loop(final String clip) {
        return of(clip).loopMode(LoopMode.LOOP);
    }

    public static Motion once(final String clip) {
        return of(clip).loopMode(LoopMode.ONCE);
    }

    public static Motion hold(final String clip) {
        return of(clip).loopMode(LoopMode.HOLD);
    }

    public static Motion pingPong(final String clip) {
        return of(clip).loopMode(LoopMode.PING_PONG);
    }

    /** Overrides the looping the clip authored. */
    public Motion loopMode(@Nullable final LoopMode loop) {
        return new Motion(this.clip, loop, this.repeat, this.speed, this.transition, this.fadeOut,
                this.startAt, this.restart, this.next);
    }

    /**
     * Plays the clip this many times; negative counts become {@code 0}. The loop
     * mode becomes {@link LoopMode#LOOP} unless it is {@link LoopMode#PING_PONG}.
     */
    public Motion repeat(final int times) {
        // PING_PONG survives a repeat, while every other mode, and null, becomes LOOP. Example:
        // once("x").repeat(3) holds LOOP with repeat 3, and repeat(-2) stores 0.
        final LoopMode forced = this.loop == LoopMode.PING_PONG ? LoopMode.PING_PONG : LoopMode.LOOP;
        return new Motion(this.clip, forced, Math.max(0, times), this.speed, this.transition,
                this.fadeOut, this.startAt, this.restart, this.next);
    }

    /** Playback speed; {@code 2} runs the clip at double rate. */
    public Motion speed(final float speed) {
        return new Motion(this.clip, this.loop, this.repeat, speed, this.transition, this.fadeOut,
                this.startAt, this.restart, this.next);
    }

    /** How the motion blends — the full transition, duration and shape alike. */
    public Motion transition(@Nullable final Transition transition) {
        return new Motion(this.clip, this.loop, this.repeat, this.speed, transition, this.fadeOut,
                this.startAt, this.restart, this.next);
    }

    /**
     * Sets the blend duration, keeping the blend's shape. Zero or less is a
     * {@link Transition#CUT}.
     */
    public Motion fade(final float seconds) {
        // With no transition yet, the blend starts from DEFAULT. So fade(0.5) on a fresh motion
        // gives a 0.5 s SINE_IN_OUT crossfade.
        final Transition base = this.transition != null ? this.transition : Transition.DEFAULT;
        // withDuration turns a CUT into a CROSSFADE. So fade(0) followed by fade(0.3) yields a 0.3
        // s crossfade along CUT's LINEAR curve.
        return transition(seconds <= 0.0F ? Transition.CUT : base.withDuration(seconds));
    }

    /** Sets the weight curve the blend follows, keeping its duration and mode. */
    public Motion ease(final Easing easing) {
        final Transition base = this.transition != null ? this.transition : Transition.DEFAULT;
        // Easing a motion that has no transition adopts DEFAULT's 0.2 s crossfade with the new
        // curve.
        return transition(base.withEasing(easing));
    }

    /**
     * How long this clip's weight takes to drain out when it is replaced or
     * stopped, set independently of its fade in. Negative values become {@code 0}.
     */
    public Motion fadeOut(final float seconds) {
        // Clamping to 0 keeps an explicit value apart from the negative "not set" marker.
        return new Motion(this.clip, this.loop, this.repeat, this.speed, this.transition,
                Math.max(0.0F, seconds), this.startAt, this.restart, this.next);
    }

    /** Starts playback this many seconds into the clip. */
    public Motion startAt(final float seconds) {
        return new Motion(this.clip, this.loop, this.repeat, this.speed, this.transition, this.fadeOut,
                seconds, this.restart, this.next);
    }

    /** Plays from the clip's own start even when it is already playing. */
    public Motion restart() {
        return new Motion(this.clip, this.loop, this.repeat, this.speed, this.transition, this.fadeOut,
                this.startAt, true, this.next);
    }

    /** Queues {@code next} to play when this clip — and anything already chained — ends. */
    public Motion then(final Motion next) {
        // Appends at the tail rather than replacing: a.then(b).then(c) holds a, then b, then c.
        final Motion chained = this.next == null ? next : this.next.then(next);
        return new Motion(this.clip, this.loop, this.repeat, this.speed, this.transition, this.fadeOut,
                this.startAt, this.restart, chained);
    }

    public String clip() {
        return this.clip;
    }

    /** {@code null} when the clip's own authored looping applies. */
    @Nullable
    public LoopMode loop() {
        return this.loop;
    }

    public int repeat() {
        return this.repeat;
    }

    public float speed() {
        return this.speed;
    }

    /** {@code null} when no transition was set. */
    @Nullable
    public Transition transition() {
        return this.transition;
    }

    /** The fade-in duration; {@link #DEFAULT_FADE} when no transition was set. */
    public float fadeIn() {
        return this.transition != null ? this.transition.duration() : DEFAULT_FADE;
    }

    /** The fade-out as set, or a negative value when none was set. */
    public float fadeOutAsked() {
        return this.fadeOut;
    }

    /** The shape this clip's weight rises along; {@link Transition#DEFAULT}'s when no transition was set. */
    public Easing easing() {
        return this.transition != null ? this.transition.easing() : Transition.DEFAULT.easing();
    }

    /** The fade-out, falling back to {@link #fadeIn()} when none was declared. */
    public float fadeOut() {
        // Example: fade(0.3) with no fadeOut gives 0.3 here, while fadeOut(0) gives 0, an instant
        // drain.
        return this.fadeOut >= 0.0F ? this.fadeOut : this.fadeIn();
    }

    public float startAt() {
        return this.startAt;
    }

    public boolean restarts() {
        return this.restart;
    }

    /** Null when nothing follows. */
    @Nullable
    public Motion next() {
        return this.next;
    }

    /** True when two motions share clip, loop, speed and repeat. */
    public boolean sameAs(final Motion other) {
        // Ignores the transition, fade-out, startAt, restart and the chain. equals adds those
        // checks on top.
        return this.clip.equals(other.clip)
                && this.loop == other.loop
                && this.speed == other.speed
                && this.repeat == other.repeat;
    }

    @Override
    public boolean equals(final Object o) {
        return this == o ||
                o instanceof Motion m && (this.sameAs(m)
                        && Objects.equals(this.transition, m.transition)
                        && this.fadeOut == m.fadeOut && this.startAt == m.startAt
                        && this.restart == m.restart
                        && Objects.equals(this.next, m.next));
    }

    @Override
    public int hashCode() {
        // Hashes only the sameAs fields. Equal motions are always sameAs, so this stays consistent
        // with equals.
        return Objects.hash(this.clip, this.loop, this.speed, this.repeat);
    }

    @Override
    public String toString() {
        return "Motion[" + this.clip
                + (this.loop != null ? ", " + this.loop : "")
                + (this.next != null ? " -> " + this.next : "") + "]";
    }

    private static void write(final FriendlyByteBuf buf, final Motion motion) {
        buf.writeUtf(motion.clip);
        // 0 encodes no override, and a mode is written as its ordinal plus one.
        buf.writeByte(motion.loop == null ? 0 : motion.loop.ordinal() + 1);
        buf.writeVarInt(motion.repeat);
        buf.writeFloat(motion.speed);
        buf.writeBoolean(motion.transition != null);
        if (motion.transition != null) Transition.STREAM_CODEC.encode(buf, motion.transition);
        buf.writeFloat(motion.fadeOut);
        buf.writeFloat(motion.startAt);
        buf.writeBoolean(motion.restart);
        buf.writeBoolean(motion.next != null);
        if (motion.next != null) write(buf, motion.next);
    }

    private static Motion read(final FriendlyByteBuf buf) {
        final String clip = buf.readUtf();
        final int loop = buf.readByte();
        final int repeat = buf.readVarInt();
        final float speed = buf.readFloat();
        final Transition transition = buf.readBoolean() ? Transition.STREAM_CODEC.decode(buf) : null;
        final float fadeOut = buf.readFloat();
        final float startAt = buf.readFloat();
        final boolean restart = buf.readBoolean();
        final Motion next = buf.readBoolean() ? read(buf) : null;
        // Byte 0, a negative byte, or an ordinal past the enum's end all decode as no override
        // rather than failing.
        return new Motion(clip, loop <= 0 || loop > LoopMode.values().length
                ? null
                : LoopMode.values()[loop - 1],
                repeat, speed, transition, fadeOut, startAt, restart, next);
    }
}

package net.lannetra.coolcatcanvas.api.armature;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.api.utils.Easings;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.FriendlyByteBuf;

/**
 * How a new motion arrives on a layer: how long it takes, what shape it follows,
 * and whether it blends at all. A {@code 0} duration snaps like a {@link #CUT}.
 *
 * <ul>
 *   <li>{@link Mode#CROSSFADE} — the old and the new motion are blended.</li>
 *   <li>{@link Mode#FREEZE} — the outgoing pose holds while the new motion fades in over it.</li>
 *   <li>{@link Mode#CUT} — the layer snaps; the duration is always {@code 0}.</li>
 * </ul>
 */
public record Transition(float duration, Easing easing, Mode mode) {
    /** The default blend: a 0.2 second crossfade along {@link Easing#SINE_IN_OUT}. */
    public static final Transition DEFAULT = new Transition(0.2f, Easing.SINE_IN_OUT, Mode.CROSSFADE);
    /** An instant switch with no blend. */
    public static final Transition CUT = new Transition(0f, Easing.LINEAR, Mode.CUT);

    public static final StreamCodec<FriendlyByteBuf, Transition> STREAM_CODEC =
            StreamCodec.of(
                    (buf, transition) -> {
                        buf.writeFloat(transition.duration);
                        // The shape crosses the wire by name; an unnamed or
                        // unknown curve falls back to sine_in_out.
                        final String name = Easings.nameOf(transition.easing);
                        buf.m_130070_(name == null ? "sine_in_out" : name);
                        // The reader takes duration, easing name, then mode, so this order must
                        // match the decoder below.
                        buf.m_130068_(transition.mode);
                    },
                    buf -> {
                        final float duration = buf.readFloat();
                        final Easing easing = Easings.byName(buf.m_130277_());
                        return new Transition(duration,
                                easing == null ? Easing.SINE_IN_OUT : easing,
                                buf.m_130066_(Mode.class));
                    });

    /**
     * Every instance, decoded ones included, is normalised: negative durations become 0 and a CUT
     * always has 0. Example: crossfade(-1) holds duration 0, and blends() is false.
     */
    public Transition {
        duration = Math.max(0f, duration);
        if (mode == Mode.CUT) duration = 0f;
    }

    /** Blends the two motions together over {@code seconds} in the default shape. */
    public static Transition crossfade(final float seconds) {
        return new Transition(seconds, Easing.SINE_IN_OUT, Mode.CROSSFADE);
    }

    /** Blends the two motions together over {@code seconds}, weighting by {@code easing}. */
    public static Transition crossfade(final float seconds, final Easing easing) {
        return new Transition(seconds, easing, Mode.CROSSFADE);
    }

    /** Holds the outgoing pose while the incoming motion fades in over it. */
    public static Transition freeze(final float seconds) {
        return new Transition(seconds, Easing.SINE_IN_OUT, Mode.FREEZE);
    }

    /** Holds the outgoing pose while the incoming motion fades in, weighting by {@code easing}. */
    public static Transition freeze(final float seconds, final Easing easing) {
        return new Transition(seconds, easing, Mode.FREEZE);
    }

    /** The same blend over a different number of seconds; a cut becomes a crossfade. */
    public Transition withDuration(final float seconds) {
        // A CUT would have its seconds reset to 0 by the constructor, so it becomes a CROSSFADE to
        // keep them.
        return new Transition(seconds, this.easing, this.mode == Mode.CUT ? Mode.CROSSFADE : this.mode);
    }

    /** The same blend along a different curve. */
    public Transition withEasing(final Easing easing) {
        return new Transition(this.duration, easing, this.mode);
    }

    /** True when the transition actually blends — a zero-length or {@link Mode#CUT} one snaps. */
    public boolean blends() {
        // Both checks are needed: crossfade(0) has a non-CUT mode yet still snaps.
        return this.mode != Mode.CUT && this.duration > 0f;
    }

    public enum Mode {
        CROSSFADE,
        FREEZE,
        CUT
    }
}

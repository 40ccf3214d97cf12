package net.lannetra.coolcatcanvas.api.armature;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.api.utils.Easings;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * How one playback state blends into the next ({@link Motion} carries one).
 *
 * <p>{@code Transition.DEFAULT} is a sine-eased crossfade over a fifth of a
 * second. Use {@link #crossfade} for a clean blend, {@link #freeze(float)} to
 * hold the outgoing pose while the new state fades in, or {@link #CUT} to pop
 * instantly.</p>
 *
 * @param duration blend time in seconds, clamped at 0 (always 0 for a cut)
 * @param easing the blend curve
 * @param mode how the outgoing state is treated
 */
public record Transition(float duration, Easing easing, Mode mode) {

    /** The default blend — crossfade, sine in/out, 0.2 s. */
    public static final Transition DEFAULT = new Transition(0.2f, Easing.SINE_IN_OUT, Mode.CROSSFADE);

    /** An instant switch — no blend. */
    public static final Transition CUT = new Transition(0.0f, Easing.LINEAR, Mode.CUT);

    // Unknown easing names decode as sine in/out.
    public static final StreamCodec<FriendlyByteBuf, Transition> STREAM_CODEC = StreamCodec.of(
            (buf, transition) -> {
                buf.writeFloat(transition.duration);
                // An easing with no registered name is sent as "sine_in_out", so it arrives as
                // sine in/out.
                String easing = Easings.nameOf(transition.easing);
                buf.writeUtf(easing == null ? "sine_in_out" : easing);
                // The mode travels by enum position, so reordering the Mode constants changes
                // which modes are decoded.
                buf.writeEnum(transition.mode);
            },
            buf -> new Transition(
                    buf.readFloat(),
                    java.util.Optional.ofNullable(Easings
                            .byName(buf.readUtf())).orElse(Easing.SINE_IN_OUT),
                    buf.readEnum(Mode.class))
    );

    public Transition {
        // Applies to every construction, decoded ones included: -1 s becomes 0, and any CUT gets 0
        // whatever was passed.
        duration = Math.max(0.0f, duration);
        if (mode == Mode.CUT) {
            duration = 0.0f;
        }
    }

    /** A crossfade with the default easing. */
    public static Transition crossfade(float seconds) {
        return new Transition(seconds, Easing.SINE_IN_OUT, Mode.CROSSFADE);
    }

    /** A crossfade with a custom easing. */
    public static Transition crossfade(float seconds, Easing easing) {
        return new Transition(seconds, easing, Mode.CROSSFADE);
    }

    /**
     * Holds the outgoing pose while the new state blends in over
     * {@code seconds}, with the default easing.
     */
    public static Transition freeze(float seconds) {
        return new Transition(seconds, Easing.SINE_IN_OUT, Mode.FREEZE);
    }

    /** {@link #freeze(float)} with a custom easing. */
    public static Transition freeze(float seconds, Easing easing) {
        return new Transition(seconds, easing, Mode.FREEZE);
    }

    /** This transition with a new duration; a cut becomes a crossfade. */
    public Transition withDuration(float seconds) {
        // Switching a cut to a crossfade matters, because the constructor would otherwise zero the
        // new duration again. For example, CUT.withDuration(0.4f) gives a 0.4 s linear crossfade.
        return new Transition(seconds, easing, mode == Mode.CUT ? Mode.CROSSFADE : mode);
    }

    /** This transition with a new easing. */
    public Transition withEasing(Easing easing) {
        return new Transition(duration, easing, mode);
    }

    /** Whether this transition blends: not a cut, and a duration above 0. */
    public boolean blends() {
        // Duration 0 with CROSSFADE or FREEZE, as from crossfade(0), does not blend either.
        return mode != Mode.CUT && duration > 0.0f;
    }

    /** How the blend treats the outgoing state. */
    public enum Mode {
        /** Blend both states for the duration — the default. */
        CROSSFADE,
        /** Hold the outgoing pose while the new state blends in. */
        FREEZE,
        /** Switch instantly — no blend. */
        CUT
    }
}

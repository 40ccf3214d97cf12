package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.minecraft.util.Mth;

/**
 * A value over the life of whatever is being drawn: three key numbers (where it starts, peaks,
 * and ends) and two easings, one shaping each half of the journey between them.
 * <p>
 * Sampled at a normalized progress, turning any progress parameter into a whole animation,
 * such as appear → hold → vanish (a {@linkplain #FADE fade}).
 *
 * @see ParticleSpec
 */
public record Curve(float start, float middle, float end, Easing in, Easing out) {

    /** Always zero. */
    public static final Curve ZERO = constant(0F);
    /** Always one. */
    public static final Curve ONE = constant(1F);
    /** Rises from zero to one in the first half, falls back to zero in the second. */
    public static final Curve FADE = new Curve(0F, 1F, 0F, Easing.EXPO_OUT, Easing.SINE_IN_OUT);

    /** A curve that holds one value for its whole life. */
    public static Curve constant(float value) {
        return new Curve(value, value, value, Easing.LINEAR, Easing.LINEAR);
    }

    /**
     * A simple two-point curve: from {@code start} to {@code end}, its midpoint halfway between.
     */
    public static Curve of(float start, float end) {
        // Example: of(0, 2) puts the middle at 1, so with linear easing both halves form one
        // straight run from 0 to 2.
        return new Curve(start, (start + end) * 0.5F, end, Easing.LINEAR, Easing.LINEAR);
    }

    /** A linear curve through three key values, e.g. {@code of(0, 0.11, 0)} for a peak. */
    public static Curve of(float start, float middle, float end) {
        return new Curve(start, middle, end, Easing.LINEAR, Easing.LINEAR);
    }

    /** The same easing on both halves. */
    public Curve easing(Easing easing) {
        return new Curve(start, middle, end, easing, easing);
    }

    /** One easing into {@link #middle}, and another out of it and onward to {@link #end}. */
    public Curve easing(Easing in, Easing out) {
        return new Curve(start, middle, end, in, out);
    }

    /** This curve with every key value multiplied by {@code factor}. */
    public Curve scaled(float factor) {
        // The easings are kept as they are; only the three key values change.
        return new Curve(start * factor, middle * factor, end * factor, in, out);
    }

    /**
     * Samples the curve. {@code progress} is clamped to {@code [0, 1]}; the first half runs
     * {@code start → middle} through {@link #in}, the second {@code middle → end} through
     * {@link #out}.
     */
    public float at(float progress) {
        float t = Mth.m_14036_(progress, 0F, 1F);
        // Each half is rescaled to its own 0..1 before easing: progress 0.25 feeds in.apply(0.5),
        // and 0.75 feeds out.apply(0.5). Progress of exactly 0.5 takes the second branch, where
        // out sees 0.
        return t < 0.5F
                ? Mth.m_14179_(in.apply(t * 2F), start, middle)
                : Mth.m_14179_(out.apply((t - 0.5F) * 2F), middle, end);
    }
}

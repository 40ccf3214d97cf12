package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.minecraft.util.Mth;

/**
 * A little curve over a particle's normalized life: start, a peak at the middle, and an end, eased on the way up and on the way down.
 *
 * @param start  value at age 0
 * @param middle value at age 0.5
 * @param end    value at age 1
 * @param in     easing from start to the middle
 * @param out    easing from the middle to the end
 */
public record Curve(float start, float middle, float end, Easing in, Easing out) {
    /** Always zero. */
    public static final Curve ZERO = constant(0);
    /** Always one. */
    public static final Curve ONE = constant(1);
    /** Zero at birth, full at the middle, zero again at death. */
    public static final Curve FADE = new Curve(0, 1, 0, Easing.EXPO_OUT, Easing.SINE_IN_OUT);

    /**
     * A value that never changes.
     *
     * @param value the value, from birth to death
     * @return the constant curve
     */
    public static Curve constant(float value) {
        // With all three values equal, the easings have nothing to shape, so linear is as good as
        // any other.
        return new Curve(value, value, value, Easing.LINEAR, Easing.LINEAR);
    }

    /**
     * Eases from one value to another.
     *
     * @param from the value at age 0
     * @param to   the value at age 1
     * @return the curve
     */
    public static Curve of(float from, float to) {
        // The middle is the mean of the two ends, so with linear easing both halves join into one
        // straight line. For example, of(0, 10) gives a middle of 5, and at(0.25) is 2.5.
        return new Curve(from, (from + to) * 0.5f, to, Easing.LINEAR, Easing.LINEAR);
    }

    /**
     * Eases from one value to a peak then back down to another.
     *
     * @param start  the value at age 0
     * @param middle the value at the halfway point
     * @param end    the value at age 1
     * @return the curve
     */
    public static Curve of(float start, float middle, float end) {
        // Both halves are linear until easing() replaces them.
        return new Curve(start, middle, end, Easing.LINEAR, Easing.LINEAR);
    }

    /**
     * The same easing in and out.
     *
     * @param easing the easing
     * @return this curve, eased
     */
    public Curve easing(Easing easing) {
        // Returns a copy, since a record can't be changed. The values are kept, and both halves
        // take the same easing.
        return new Curve(start, middle, end, easing, easing);
    }

    /**
     * Different easings in and out.
     *
     * @param in  the easing up to the peak
     * @param out the easing back down from it
     * @return this curve, eased
     */
    public Curve easing(Easing in, Easing out) {
        return new Curve(start, middle, end, in, out);
    }

    /**
     * This curve with every value multiplied.
     *
     * @param factor the multiplier
     * @return the scaled curve
     */
    public Curve scaled(float factor) {
        // Only the values are multiplied and the easings are kept. A negative factor flips the
        // curve's sign, and 0 gives a curve that is zero throughout.
        return new Curve(start * factor, middle * factor, end * factor, in, out);
    }

    /**
     * The value at an age.
     *
     * @param t the normalized age, {@code [0, 1]}
     * @return the value
     */
    public float at(float t) {
        // Clamped so each easing is only ever asked for a point in [0, 1]. Ages before birth or
        // after death hold the start or end value.
        t = Mth.clamp(t, 0f, 1f);
        // Each half of the life is stretched over a full [0, 1] for its own easing. At t = 0.25
        // the in-easing gets 0.5, and at t = 0.75 the out-easing gets 0.5. At exactly 0.5 the out
        // half is taken, which starts at the middle value.
        return t < 0.5f
                ? Mth.lerp(in.apply(t * 2f), start, middle)
                : Mth.lerp(out.apply((t - 0.5f) * 2f), middle, end);
    }
}

package net.lannetra.coolcatcanvas.api.utils;

/**
 * An easing curve: maps a normalized progress {@code t} in {@code [0, 1]} to an eased progress,
 * {@code 0} at the start and {@code 1} at the end. Some curves ({@link #BACK_OUT},
 * {@link #ELASTIC_OUT}) overshoot past {@code 1} on the way.
 *
 * <p>The built-in curves are named in {@link Easings}; a curve of your own is a lambda, named with
 * {@link Easings#register} when it has to be written to data.
 */
@FunctionalInterface
public interface Easing {
    /** No easing. */
    Easing LINEAR = t -> t;
    /** Holds the start until the very end, then jumps. */
    Easing STEP = t -> t < 1F ? 0F : 1F;
    /** Smoothstep: slow at both ends. */
    Easing SMOOTH = t -> t * t * (3F - 2F * t);
    Easing SINE_IN = t -> 1F - (float) Math.cos(t * Math.PI / 2);
    Easing SINE_OUT = t -> (float) Math.sin(t * Math.PI / 2);
    Easing SINE_IN_OUT = t -> -((float) Math.cos(Math.PI * t) - 1F) / 2F;
    Easing QUAD_IN = t -> t * t;
    Easing QUAD_OUT = t -> 1F - (1F - t) * (1F - t);
    Easing QUAD_IN_OUT = t -> t < 0.5F ? 2F * t * t : 1F - (float) Math.pow(-2F * t + 2F, 2) / 2F;
    Easing CUBIC_IN = t -> t * t * t;
    Easing CUBIC_OUT = t -> 1F - (float) Math.pow(1F - t, 3);
    Easing CUBIC_IN_OUT = t -> t < 0.5F ? 4F * t * t * t : 1F - (float) Math.pow(-2F * t + 2F, 3) / 2F;
    Easing QUART_IN = t -> t * t * t * t;
    Easing QUART_OUT = t -> 1F - (float) Math.pow(1F - t, 4);
    Easing QUART_IN_OUT = t -> t < 0.5F ? 8F * t * t * t * t : 1F - (float) Math.pow(-2F * t + 2F, 4) / 2F;
    Easing EXPO_IN = t -> t <= 0F ? 0F : (float) Math.pow(2, 10F * t - 10F);
    Easing EXPO_OUT = t -> t >= 1F ? 1F : 1F - (float) Math.pow(2, -10F * t);
    Easing EXPO_IN_OUT = t -> t <= 0F ? 0F : t >= 1F ? 1F
            : t < 0.5F ? (float) Math.pow(2, 20F * t - 10F) / 2F : (2F - (float) Math.pow(2, -20F * t + 10F)) / 2F;
    Easing BACK_IN = t -> 2.70158F * t * t * t - 1.70158F * t * t;
    Easing BACK_OUT = t -> 1F + 2.70158F * (float) Math.pow(t - 1F, 3) + 1.70158F * (float) Math.pow(t - 1F, 2);
    Easing BACK_IN_OUT = t -> t < 0.5F
            ? (float) (Math.pow(2F * t, 2) * ((2.5949095F + 1F) * 2F * t - 2.5949095F)) / 2F
            : (float) (Math.pow(2F * t - 2F, 2) * ((2.5949095F + 1F) * (t * 2F - 2F) + 2.5949095F) + 2F) / 2F;
    Easing ELASTIC_OUT = t -> t <= 0F ? 0F : t >= 1F ? 1F
            : (float) (Math.pow(2, -10F * t) * Math.sin((t * 10F - 0.75F) * (2 * Math.PI / 3)) + 1F);
    Easing BOUNCE_OUT = t -> {
        if (t < 1F / 2.75F) {
            return 7.5625F * t * t;
        } else if (t < 2F / 2.75F) {
            t -= 1.5F / 2.75F;
            return 7.5625F * t * t + 0.75F;
        } else if (t < 2.5F / 2.75F) {
            t -= 2.25F / 2.75F;
            return 7.5625F * t * t + 0.9375F;
        }
        t -= 2.625F / 2.75F;
        return 7.5625F * t * t + 0.984375F;
    };

    /**
     * The eased progress at {@code t}.
     *
     * @param t the progress, {@code 0} at the start and {@code 1} at the end
     */
    float apply(float t);

    /** {@link #apply} with {@code t} first clamped to {@code [0, 1]}. */
    default float applyClamped(float t) {
        return apply(Math.max(0F, Math.min(1F, t)));
    }
}

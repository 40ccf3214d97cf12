package net.lannetra.coolcatcanvas.api.client.effect;

import net.lannetra.coolcatcanvas.api.utils.Easing;

import org.joml.Matrix4fc;
import org.joml.Vector2fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** Handle to one shader uniform. Animation, binding, and reset live here. */
public interface EffectUniform {
    String name();

    /** Sets a float or vector value. */
    EffectUniform set(float... values);

    /** Sets an integer or sampler value. */
    EffectUniform setInt(int... values);

    default EffectUniform set(Vector2fc value) {
        return this.set(value.x(), value.y());
    }

    default EffectUniform set(Vector3fc value) {
        return this.set(value.x(), value.y(), value.z());
    }

    default EffectUniform set(Vector4fc value) {
        return this.set(value.x(), value.y(), value.z(), value.w());
    }

    default EffectUniform set(Matrix4fc value) {
        // JOML fills the 16 floats in column-major order.
        return this.set(value.get(new float[16]));
    }

    /** Packs {@code 0xAARRGGBB} into normalized RGBA. */
    default EffectUniform setColor(int argb) {
        // The arguments are reordered into RGBA. Alpha uses an unsigned shift so a high alpha bit
        // does not turn negative. For example, 0x80FF0000 gives 1, 0, 0, about 0.502.
        return this.set(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
    }

    /** Animates every component toward {@code target}. */
    EffectUniform animateTo(Easing easing, int durationTicks, float... target);

    /**
     * The default easing is SINE_IN_OUT.
     */
    default EffectUniform animateTo(int durationTicks, float... target) {
        return this.animateTo(Easing.SINE_IN_OUT, durationTicks, target);
    }

    /** A live uniform value. */
    EffectUniform bind(FloatBinding binding);

    @FunctionalInterface
    interface FloatBinding {
        float get(EffectContext context);
    }

    /** A live vector/color binding. */
    EffectUniform bind(VectorBinding binding);

    @FunctionalInterface
    interface VectorBinding {
        /** Writes the value's components into {@code out}. */
        void get(EffectContext context, float[] out);
    }

    /** Removes a live binding so animation or {@link #set} controls it. */
    EffectUniform unbind();

    /** Resets the value. */
    EffectUniform reset();

    float get();

    float[] getAll();
}

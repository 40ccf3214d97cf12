package net.lannetra.coolcatcanvas.internal.client.effect;

import java.util.Arrays;

import net.lannetra.coolcatcanvas.api.client.effect.EffectContext;
import net.lannetra.coolcatcanvas.api.client.effect.EffectUniform;
import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/** One uniform of a {@link ScreenEffectImpl}: a set value, an animation toward a target, or a live binding. */
final class EffectUniformImpl implements EffectUniform {
    private final String name;
    /** Empty until set: an unset uniform keeps the shader's own default. */
    private float[] value = new float[0];
    /** Set for integer and sampler values, which are sent as ints. */
    private int @Nullable [] ints;

    private float[] from = new float[0];
    private float[] to = new float[0];
    private float elapsed;   // seconds
    private float duration;  // seconds; <= 0 means settled
    private Easing easing = Easing.LINEAR;

    private @Nullable FloatBinding floatBinding;
    private @Nullable VectorBinding vectorBinding;

    EffectUniformImpl(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public EffectUniform set(float... values) {
        value = values.clone();
        ints = null;
        duration = 0;
        return this;
    }

    @Override
    public EffectUniform setInt(int... values) {
        ints = values.clone();
        value = new float[values.length];
        for (int i = 0; i < values.length; i++) value[i] = values[i];
        duration = 0;
        return this;
    }

    @Override
    public EffectUniform animateTo(Easing easing, int durationTicks, float... target) {
        if (durationTicks <= 0) return set(target);
        // Components the uniform didn't have yet start from 0.
        from = Arrays.copyOf(value, target.length);
        to = target.clone();
        value = from.clone();
        ints = null;
        elapsed = 0;
        duration = durationTicks / 20f;
        this.easing = easing;
        return this;
    }

    @Override
    public EffectUniform bind(FloatBinding binding) {
        floatBinding = binding;
        vectorBinding = null;
        return this;
    }

    @Override
    public EffectUniform bind(VectorBinding binding) {
        vectorBinding = binding;
        floatBinding = null;
        return this;
    }

    @Override
    public EffectUniform unbind() {
        floatBinding = null;
        vectorBinding = null;
        return this;
    }

    @Override
    public EffectUniform reset() {
        value = new float[0];
        ints = null;
        duration = 0;
        return this;
    }

    @Override
    public float get() {
        return value.length > 0 ? value[0] : 0f;
    }

    @Override
    public float[] getAll() {
        return value.clone();
    }

    /** Brings the value up to this frame: a binding wins over an animation. */
    void update(EffectContext context) {
        if (floatBinding != null) {
            value = new float[] {floatBinding.get(context)};
            ints = null;
        } else if (vectorBinding != null) {
            float[] out = new float[value.length > 0 ? value.length : 4];
            vectorBinding.get(context, out);
            value = out;
            ints = null;
        } else if (duration > 0) {
            elapsed += context.deltaTime();
            float t = Math.min(1f, elapsed / duration);
            float e = easing.apply(t);
            for (int i = 0; i < value.length; i++) value[i] = Mth.lerp(e, from[i], to[i]);
            if (t >= 1f) duration = 0;
        }
    }

    /** Hands the value to the effect's pass; an unset uniform is left alone. */
    void apply(PostChain chain) {
        if (ints != null) {
            chain.setUniform(name, ints);
        } else if (value.length > 0) {
            chain.setUniform(name, value);
        }
    }
}

/*
 * Holds the state ScreenEffectManager keeps for one running effect: the shader and scope fixed at
 * creation, its named uniforms, its strength, its tick age and the time of its last frame. The
 * manager adds to age each tick and drops the effect once stop has cleared active. Each frame it
 * sets lastTime, stores strengthAt's result in strength, then updates and applies every uniform.
 */
package net.lannetra.coolcatcanvas.internal.client.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lannetra.coolcatcanvas.api.client.effect.EffectContext;
import net.lannetra.coolcatcanvas.api.client.effect.EffectUniform;
import net.lannetra.coolcatcanvas.api.client.effect.ScreenEffect;
import net.lannetra.coolcatcanvas.api.client.effect.ScreenEffectScope;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

/** A started {@link ScreenEffect}, run by {@link ScreenEffectManager}. */
final class ScreenEffectImpl implements ScreenEffect {
    private final ResourceLocation shader;
    private final ScreenEffectScope scope;
    /**
     * The LinkedHashMap keeps uniforms in first-use order, which is the order the manager updates
     * and applies them each frame.
     */
    final Map<String, EffectUniformImpl> uniforms = new LinkedHashMap<>();

    private float fixedStrength = 1f;
    private EffectContext.@Nullable StrengthFunction strengthFunction;
    /**
     * The value strength() reports; the manager overwrites it with strengthAt every frame, so a
     * function's result only shows here after a frame has run.
     */
    float strength = 1f;

    int age;
    /** {@link net.lannetra.coolcatcanvas.internal.client.GameClock} seconds of the last frame, or -1 before the first. */
    float lastTime = -1f;
    private boolean active = true;

    ScreenEffectImpl(ResourceLocation shader, ScreenEffectScope scope) {
        this.shader = shader;
        this.scope = scope;
    }

    @Override
    public ResourceLocation shader() {
        return shader;
    }

    @Override
    public ScreenEffectScope scope() {
        return scope;
    }

    @Override
    public EffectUniform uniform(String name) {
        // computeIfAbsent hands back the same uniform for a repeated name, so settings made
        // through separate calls build on one object.
        return uniforms.computeIfAbsent(name, EffectUniformImpl::new);
    }

    @Override
    public ScreenEffect strength(float strength) {
        this.fixedStrength = strength;
        this.strengthFunction = null;
        this.strength = strength;
        return this;
    }

    @Override
    public ScreenEffect strength(EffectContext.StrengthFunction strength) {
        this.strengthFunction = strength;
        return this;
    }

    @Override
    public float strength() {
        return strength;
    }

    /** The strength for this frame, from the function if there is one. */
    float strengthAt(EffectContext context) {
        return strengthFunction != null ? strengthFunction.strength(context) : fixedStrength;
    }

    @Override
    public int age() {
        return age;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void stop() {
        active = false;
    }
}

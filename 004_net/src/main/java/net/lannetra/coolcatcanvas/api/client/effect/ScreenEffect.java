package net.lannetra.coolcatcanvas.api.client.effect;

import net.lannetra.coolcatcanvas.internal.client.effect.ScreenEffectManager;
import net.minecraft.resources.ResourceLocation;

/**
 * A post-processing shader running over the world or the finished frame, from {@link #start} until it is
 * {@link #stop stopped}. Its uniforms are set, animated or bound through {@link #uniform}.
 */
public interface ScreenEffect {

    /**
     * Starts the post effect {@code shader} in a scope. A running effect with the same shader and scope is replaced.
     *
     * @param shader the post effect, {@code <namespace>:post_effect/<path>.json}
     */
    static ScreenEffect start(ResourceLocation shader, ScreenEffectScope scope) {
        return ScreenEffectManager.start(shader, scope);
    }

    ResourceLocation shader();

    ScreenEffectScope scope();

    /** The uniform {@code name}, made on first use. */
    EffectUniform uniform(String name);

    /** A fixed strength; {@code 0} skips the effect's pass. */
    ScreenEffect strength(float strength);

    /** A strength worked out each frame. */
    ScreenEffect strength(EffectContext.StrengthFunction strength);

    /** The strength of the last frame. */
    float strength();

    /** Ticks since the effect started. */
    int age();

    boolean isActive();

    /** Ends the effect; its pass is not run again. */
    void stop();
}

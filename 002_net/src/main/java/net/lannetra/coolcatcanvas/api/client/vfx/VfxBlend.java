package net.lannetra.coolcatcanvas.api.client.vfx;

import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;

/**
 * How an effect lands on the world.
 */
public enum VfxBlend {
    /** Light piles up where effects overlap. */
    ADDITIVE(new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE, BlendFactor.ZERO, BlendFactor.ONE), false),

    /** Ordinary alpha blending: the alpha the texture carries is what's seen. */
    ALPHA(new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ZERO, BlendFactor.ONE), false),

    /** Multiplies the surface underneath. */
    MULTIPLY(new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ZERO, BlendFactor.ZERO, BlendFactor.ONE), false),

    /** Like {@link #ALPHA}, with alpha taken from luminance. */
    LUMINOUS(new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ZERO, BlendFactor.ONE), true);

    private final BlendFunction function;
    /**
     * True only for LUMINOUS, whose blend function matches ALPHA's exactly; this flag alone tells
     * the two apart.
     */
    private final boolean luminanceAlpha;

    VfxBlend(BlendFunction function, boolean luminanceAlpha) {
        this.function = function;
        this.luminanceAlpha = luminanceAlpha;
    }

    /**
     * Every constant shares its last two factors, ZERO and ONE; only the first two differ.
     */
    public BlendFunction function() {
        return function;
    }

    public boolean luminanceAlpha() {
        return luminanceAlpha;
    }
}

package net.lannetra.coolcatcanvas.api.client.vfx;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;

/**
 * How a VFX quad blends with the world behind it.
 * <p>
 * {@code LUMINOUS} shares {@code ALPHA}'s blend function but is flagged by {@link #luminanceAlpha()}.
 */
public enum VfxBlend {
    ADDITIVE(new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE, SourceFactor.ZERO, DestFactor.ONE), false),
    /**
     * Unlike SkyBlend.ALPHA, the alpha factors ZERO and ONE leave destination alpha unchanged.
     */
    ALPHA(new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA, SourceFactor.ZERO, DestFactor.ONE), false),
    MULTIPLY(new BlendFunction(SourceFactor.DST_COLOR, DestFactor.ZERO, SourceFactor.ZERO, DestFactor.ONE), false),
    /**
     * The blend function is identical to ALPHA's, so only luminanceAlpha() tells the two apart.
     * Code comparing function() alone treats them the same.
     */
    LUMINOUS(new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA, SourceFactor.ZERO, DestFactor.ONE), true);

    private final BlendFunction function;
    private final boolean luminanceAlpha;

    VfxBlend(BlendFunction function, boolean luminanceAlpha) {
        this.function = function;
        this.luminanceAlpha = luminanceAlpha;
    }

    public BlendFunction function() {
        return function;
    }

    /**
     * Whether this mode uses luminance alpha rather than plain blending with its color blend function.
     */
    public boolean luminanceAlpha() {
        return luminanceAlpha;
    }
}

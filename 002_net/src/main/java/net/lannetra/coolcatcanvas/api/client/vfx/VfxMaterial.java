package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

/**
 * What an effect is drawn from: a texture, a blend, a softness, and optionally a fragment
 * shader and smoothing.
 */
public record VfxMaterial(
        ResourceLocation texture,
        VfxBlend blend,
        float softness,
        @Nullable ResourceLocation shader,
        boolean smooth
) {
    /** The rifts' shader. */
    public static final ResourceLocation RIFT_SHADER =
            CoolCatCanvas.rl("vfx/rift");

    public VfxMaterial(ResourceLocation texture, VfxBlend blend, float softness) {
        this(texture, blend, softness, null);
    }

    /** An effect drawn with a fragment shader the addon brings. */
    public VfxMaterial(ResourceLocation texture, VfxBlend blend, float softness, @Nullable ResourceLocation shader) {
        this(texture, blend, softness, shader, true);
    }

    public static final ResourceLocation GLOW    = CoolCatCanvas.rl("textures/vfx/glow.png");
    public static final ResourceLocation SPARKLE = CoolCatCanvas.rl("textures/vfx/sparkle.png");
    public static final ResourceLocation STAR    = CoolCatCanvas.rl("textures/vfx/star.png");
    public static final ResourceLocation RING    = CoolCatCanvas.rl("textures/vfx/ring.png");
    public static final ResourceLocation SMOKE   = CoolCatCanvas.rl("textures/vfx/smoke.png");
    public static final ResourceLocation STREAK  = CoolCatCanvas.rl("textures/vfx/streak.png");

    public static final float DEFAULT_SOFTNESS = 0.6F;

    public VfxMaterial {
        if (softness < 0) {
            throw new IllegalArgumentException("Softness can't be negative: " + softness);
        }
    }

    /** An additive material with the default softness. */
    public static VfxMaterial additive(ResourceLocation texture) {
        return new VfxMaterial(texture, VfxBlend.ADDITIVE, DEFAULT_SOFTNESS);
    }

    /** An alpha-blended material with the default softness. */
    public static VfxMaterial alpha(ResourceLocation texture) {
        return new VfxMaterial(texture, VfxBlend.ALPHA, DEFAULT_SOFTNESS);
    }

    /** A luminous material with the default softness. */
    public static VfxMaterial luminous(ResourceLocation texture) {
        return new VfxMaterial(texture, VfxBlend.LUMINOUS, DEFAULT_SOFTNESS);
    }

    /** A copy with another softness; it can't be negative. */
    public VfxMaterial withSoftness(float softness) {
        return new VfxMaterial(this.texture, this.blend, softness, this.shader, this.smooth);
    }

    /** A copy with smoothing turned on or off. */
    public VfxMaterial withSmoothing(boolean smooth) {
        return new VfxMaterial(this.texture, this.blend, this.softness, this.shader, smooth);
    }

    /** Draws the material with a fragment shader the addon brings. */
    public VfxMaterial withShader(ResourceLocation fragmentShader) {
        return new VfxMaterial(this.texture, this.blend, this.softness, fragmentShader, this.smooth);
    }
}

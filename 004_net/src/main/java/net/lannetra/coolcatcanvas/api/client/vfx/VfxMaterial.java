package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * The texture, blend mode, edge softness, optional fragment shader and smoothing flag used for a draw.
 * The built-in texture constants live under {@code coolcatcanvas:textures/vfx/}.
 */
public record VfxMaterial(class_2960 texture, VfxBlend blend, float softness,
                          @Nullable class_2960 shader, boolean smooth) {

    /** Fragment shader behind {@link WorldRifts}. */
    public static final class_2960 RIFT_SHADER = CoolCatCanvas.rl("vfx/rift");

    /** Softness used by {@link #additive}, {@link #alpha} and {@link #luminous}. */
    public static final float DEFAULT_SOFTNESS = 0.60f;

    /** A soft glow texture. */
    public static final class_2960 GLOW = CoolCatCanvas.rl("textures/vfx/glow.png");

    /** A sparkle texture. */
    public static final class_2960 SPARKLE = CoolCatCanvas.rl("textures/vfx/sparkle.png");

    /** A star texture. */
    public static final class_2960 STAR = CoolCatCanvas.rl("textures/vfx/star.png");

    /** A ring texture. */
    public static final class_2960 RING = CoolCatCanvas.rl("textures/vfx/ring.png");

    /** A smoke texture. */
    public static final class_2960 SMOKE = CoolCatCanvas.rl("textures/vfx/smoke.png");

    /** A streak texture. */
    public static final class_2960 STREAK = CoolCatCanvas.rl("textures/vfx/streak.png");

    /** A material without a shader, smoothing enabled. */
    public VfxMaterial(class_2960 texture, VfxBlend blend, float softness) {
        // Chains through the four-argument constructor, so shader ends up null and smooth ends up
        // true.
        this(texture, blend, softness, null);
    }

    /** A material with smoothing enabled. */
    public VfxMaterial(class_2960 texture, VfxBlend blend, float softness, @Nullable class_2960 shader) {
        this(texture, blend, softness, shader, true);
    }

    /**
     * Every constructor and every with- copy runs through here, so a negative softness always
     * throws. NaN is not rejected because NaN < 0 is false.
     */
    public VfxMaterial {
        if (softness < 0.0F) {
            throw new IllegalArgumentException("Softness can't be negative: " + softness);
        }
    }

    /** An {@linkplain VfxBlend#ADDITIVE additive} material with the {@linkplain #DEFAULT_SOFTNESS default softness}. */
    public static VfxMaterial additive(class_2960 texture) {
        // The additive, alpha and luminous factories share one shape: no shader, smoothing on,
        // DEFAULT_SOFTNESS. Only the blend differs.
        return new VfxMaterial(texture, VfxBlend.ADDITIVE, DEFAULT_SOFTNESS);
    }

    /** An {@linkplain VfxBlend#ALPHA alpha-blended} material with the {@linkplain #DEFAULT_SOFTNESS default softness}. */
    public static VfxMaterial alpha(class_2960 texture) {
        return new VfxMaterial(texture, VfxBlend.ALPHA, DEFAULT_SOFTNESS);
    }

    /** A {@linkplain VfxBlend#LUMINOUS luminous} material with the {@linkplain #DEFAULT_SOFTNESS default softness}. */
    public static VfxMaterial luminous(class_2960 texture) {
        return new VfxMaterial(texture, VfxBlend.LUMINOUS, DEFAULT_SOFTNESS);
    }

    /** A copy with a different edge softness (must not be negative). */
    public VfxMaterial withSoftness(float softness) {
        // Goes through the compact constructor, so a negative softness throws here instead of
        // returning a copy.
        return new VfxMaterial(this.texture, this.blend, softness, this.shader, this.smooth);
    }

    /** A copy with smoothing enabled or disabled. */
    public VfxMaterial withSmoothing(boolean smooth) {
        return new VfxMaterial(this.texture, this.blend, this.softness, this.shader, smooth);
    }

    /** A copy that uses {@code fragmentShader}. */
    public VfxMaterial withShader(class_2960 fragmentShader) {
        // fragmentShader is not null-checked, so passing null gives a copy without a shader.
        return new VfxMaterial(this.texture, this.blend, this.softness, fragmentShader, this.smooth);
    }

    public @Nullable class_2960 shader() {
        return this.shader;
    }
}

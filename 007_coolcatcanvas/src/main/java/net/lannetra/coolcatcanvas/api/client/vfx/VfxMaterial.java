package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A texture, and the way light adds to whatever is behind it.
 *
 * <p>Additive and alpha blending are not both blending at all: one adds light, the other covers up. Mixing them is the usual source of a flash that
 * turns black where rays cross, or a smoke column that glows where it should pass over things sitting behind it.</p>
 *
 * @param texture  the texture
 * @param blend    how the texture is blended over what is behind it
 * @param softness how much only the brighter parts of the texture show; never negative
 * @param shader   a custom fragment shader, or {@code null} for the builtin shader
 * @param smooth   whether the texture is bilinearly filtered
 */
public record VfxMaterial(ResourceLocation texture, VfxBlend blend, float softness, @Nullable ResourceLocation shader, boolean smooth) {

    /**
     * The rift's dissolving portal, as a fragment shader for {@link #withShader(ResourceLocation)}.
     */
    public static final ResourceLocation RIFT_SHADER = CoolCatCanvas.rl("vfx/rift");

    /**
     * Built-in textures under the mod's namespace, to pass to additive(), alpha(), luminous() or
     * the constructors.
     */
    public static final ResourceLocation GLOW = CoolCatCanvas.rl("textures/vfx/glow.png");
    public static final ResourceLocation SPARKLE = CoolCatCanvas.rl("textures/vfx/sparkle.png");
    public static final ResourceLocation STAR = CoolCatCanvas.rl("textures/vfx/star.png");
    public static final ResourceLocation RING = CoolCatCanvas.rl("textures/vfx/ring.png");
    public static final ResourceLocation SMOKE = CoolCatCanvas.rl("textures/vfx/smoke.png");
    public static final ResourceLocation STREAK = CoolCatCanvas.rl("textures/vfx/streak.png");

    /**
     * The softness the {@link #additive}, {@link #alpha} and {@link #luminous} factories use.
     */
    public static final float DEFAULT_SOFTNESS = 0.6f;

    /**
     * A smoothed material with no custom shader.
     *
     * @param texture  the texture
     * @param blend    how it blends over what is behind it
     * @param softness how much only its bright parts show
     */
    public VfxMaterial(ResourceLocation texture, VfxBlend blend, float softness) {
        // No shader and smoothing on. The call goes through the four-argument form and then the
        // canonical constructor, so softness is checked.
        this(texture, blend, softness, null);
    }

    /**
     * A smoothed material with a custom fragment shader.
     *
     * @param texture  the texture
     * @param blend    how it blends over what is behind it
     * @param softness how much only its bright parts show
     * @param shader   a fragment shader to draw the material with, or {@code null} for the builtin shader
     */
    public VfxMaterial(ResourceLocation texture, VfxBlend blend, float softness, @Nullable ResourceLocation shader) {
        // Smoothing on by default. Use withSmoothing(false) for unfiltered pixels.
        this(texture, blend, softness, shader, true);
    }

    /**
     * @throws IllegalArgumentException if softness is negative
     */
    public VfxMaterial {
        // Every path ends in this compact constructor, including the with* copies, so
        // withSoftness(-1) throws. A softness of 0 is allowed.
        if (softness < 0) throw new IllegalArgumentException("Softness can't be negative: " + softness);
    }

    /**
     * A smoothed additive material with the default softness.
     */
    public static VfxMaterial additive(ResourceLocation texture) {
        // Uses a softness of 0.6, with no shader and smoothing on.
        return new VfxMaterial(texture, VfxBlend.ADDITIVE, DEFAULT_SOFTNESS);
    }

    /**
     * A smoothed alpha-blended material with the default softness.
     */
    public static VfxMaterial alpha(ResourceLocation texture) {
        return new VfxMaterial(texture, VfxBlend.ALPHA, DEFAULT_SOFTNESS);
    }

    /**
     * A smoothed luminous material with the default softness.
     */
    public static VfxMaterial luminous(ResourceLocation texture) {
        return new VfxMaterial(texture, VfxBlend.LUMINOUS, DEFAULT_SOFTNESS);
    }

    /**
     * A copy with only the softness changed. A negative value throws.
     */
    public VfxMaterial withSoftness(float softness) {
        return new VfxMaterial(texture, blend, softness, shader, smooth);
    }

    /**
     * @param smooth whether to bilinearly filter the texture
     */
    public VfxMaterial withSmoothing(boolean smooth) {
        // A copy with only the filtering changed.
        return new VfxMaterial(texture, blend, softness, shader, smooth);
    }

    /**
     * @param fragmentShader a fragment shader to draw the material with
     */
    public VfxMaterial withShader(ResourceLocation fragmentShader) {
        // A copy with only the shader changed. Texture, blend and softness carry over.
        return new VfxMaterial(texture, blend, softness, fragmentShader, smooth);
    }

    /**
     * @return the custom fragment shader, or {@code null} for the builtin shader
     */
    @Override
    public @Nullable ResourceLocation shader() {
        // Overridden so the accessor carries @Nullable.
        return shader;
    }
}

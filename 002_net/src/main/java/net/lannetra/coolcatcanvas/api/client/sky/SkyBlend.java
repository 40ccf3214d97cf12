package net.lannetra.coolcatcanvas.api.client.sky;

import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The blend mode a skybox is drawn with. A named choice rather than a raw blend function, so a usage
 * reads as <i>what</i> it does.
 */
public enum SkyBlend implements StringRepresentable {

    /** Standard transparency blend. */
    ALPHA(new BlendFunction(
            BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA,
            BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA)),

    /** The drawn image, weighted by its alpha, is added onto what is already there. */
    ADDITIVE(new BlendFunction(
            BlendFactor.SRC_ALPHA, BlendFactor.ONE,
            BlendFactor.ZERO, BlendFactor.ONE)),

    /** What is already there is multiplied by the drawn image, which can only darken it. */
    MULTIPLY(new BlendFunction(
            BlendFactor.DST_COLOR, BlendFactor.ZERO,
            BlendFactor.ZERO, BlendFactor.ONE)),

    /** Screen blend: the drawn image brightens what is already there without exceeding full brightness. */
    SCREEN(new BlendFunction(
            BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_COLOR,
            BlendFactor.ZERO, BlendFactor.ONE));

    /**
     * Reads and writes the lowercase names from getSerializedName, such as "additive". Renaming a
     * constant changes the name that data files must use.
     */
    public static final Codec<SkyBlend> CODEC = StringRepresentable.fromEnum(SkyBlend::values);

    private final BlendFunction function;

    SkyBlend(BlendFunction function) {
        this.function = function;
    }

    /** The blend function the skybox is drawn with. */
    public BlendFunction function() {
        return this.function;
    }

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps the names fixed. Under a Turkish locale, "ADDITIVE" would otherwise
        // lowercase with dotless i's and stop matching.
        return this.name().toLowerCase(Locale.ROOT);
    }
}

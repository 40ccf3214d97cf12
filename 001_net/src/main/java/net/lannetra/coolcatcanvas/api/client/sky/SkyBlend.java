/*
 * Sky layer blend modes, each tied to a blend function, which are serialized by lowercase name
 * through a codec. With these factors, ALPHA composites over the sky. ADDITIVE, MULTIPLY and
 * SCREEN keep the destination alpha unchanged.
 */
package net.lannetra.coolcatcanvas.api.client.sky;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * How a layer combines with the sky beneath it, mapped onto a GL {@link BlendFunction}.
 */
public enum SkyBlend implements StringRepresentable {
    ALPHA(new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA, SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA)),
    ADDITIVE(new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE, SourceFactor.ZERO, DestFactor.ONE)),
    /**
     * The color result is source times destination.
     */
    MULTIPLY(new BlendFunction(SourceFactor.DST_COLOR, DestFactor.ZERO, SourceFactor.ZERO, DestFactor.ONE)),
    /**
     * The color result is source plus destination times one minus source.
     */
    SCREEN(new BlendFunction(SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_COLOR, SourceFactor.ZERO, DestFactor.ONE));

    public static final Codec<SkyBlend> CODEC = StringRepresentable.fromEnum(SkyBlend::values);

    private final BlendFunction function;

    SkyBlend(BlendFunction function) {
        this.function = function;
    }

    public BlendFunction function() {
        return this.function;
    }

    @Override
    public String getSerializedName() {
        // For example, ADDITIVE serializes as "additive".
        return this.name().toLowerCase(Locale.ROOT);
    }
}

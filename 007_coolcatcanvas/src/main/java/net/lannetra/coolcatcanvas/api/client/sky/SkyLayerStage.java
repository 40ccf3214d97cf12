package net.lannetra.coolcatcanvas.api.client.sky;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Where a sky layer is rendered relative to the celestial bodies.
 */
public enum SkyLayerStage implements StringRepresentable {
    /**
     * The layer is drawn behind the celestial bodies.
     */
    BEHIND_CELESTIALS,

    /**
     * The layer is drawn on top of the celestial bodies.
     */
    ABOVE_CELESTIALS;

    public static final Codec<SkyLayerStage> CODEC = StringRepresentable.fromEnum(SkyLayerStage::values);

    @Override
    public String getSerializedName() {
        // Codec names are the lowercase constant names, so ABOVE_CELESTIALS serializes as
        // above_celestials. Renaming a constant changes its data name, and Locale.ROOT keeps the
        // casing independent of the default locale.
        return this.name().toLowerCase(Locale.ROOT);
    }
}

package net.lannetra.coolcatcanvas.api.client.sky;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Where a sky layer is drawn relative to the sun, moon and stars; serialized by lowercase name.
 */
public enum SkyLayerStage implements StringRepresentable {
    /** Rendered behind the sun, moon and stars. */
    BEHIND_CELESTIALS,
    /** Rendered above the sun, moon and stars. */
    ABOVE_CELESTIALS;

    /**
     * Decodes by lowercase name, so renaming a constant changes the stored form.
     */
    public static final Codec<SkyLayerStage> CODEC = StringRepresentable.m_216439_(SkyLayerStage::values);

    @Override
    public String m_7912_() {
        // Locale.ROOT keeps the name independent of the default locale's case rules.
        return name().toLowerCase(Locale.ROOT);
    }
}

/*
 * Maps each material to the render type factory used for its textures, with lookup by
 * case-insensitive name.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public enum ArmatureMaterial {
    CUTOUT(RenderType::entityCutoutNoCull),
    CUTOUT_CULL(RenderType::entityCutout),
    SOLID(RenderType::entitySolid),
    TRANSLUCENT(RenderType::entityTranslucent),
    EMISSIVE(RenderType::entityTranslucentEmissive),
    GLOW(RenderType::eyes);

    private final Function<ResourceLocation, RenderType> renderType;

    ArmatureMaterial(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    public RenderType renderType(ResourceLocation texture) {
        return renderType.apply(texture);
    }

    public boolean lit() {
        // EMISSIVE and GLOW count as unlit, so ArmatureDraw gives them full-bright light and does
        // not swap in a translucent type for them.
        return this != EMISSIVE && this != GLOW;
    }

    @Nullable
    public static ArmatureMaterial byName(String name) {
        try {
            // Uppercased with Locale.ROOT so the result does not depend on the default locale; an
            // unknown name returns null instead of throwing.
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

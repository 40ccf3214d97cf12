/*
 * Hands out a buffer source that, while the shader colour's alpha is below one, sends each
 * requested render type through a cached lookup to a translucent equivalent.
 */
package net.lannetra.coolcatcanvas.internal.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Swaps item render types for translucent ones while the shader alpha is below
 * one, so faded items blend. Glint types are left untouched.
 */
public final class TranslucentItemBuffers {
    private static final Map<RenderType, RenderType> TRANSLUCENT = new HashMap<>();

    private TranslucentItemBuffers() {}

    public static MultiBufferSource wrap(MultiBufferSource buffers) {
        // Alpha is read once here, not on each getBuffer call, and at 1.0 the original source is
        // returned as is.
        if (RenderSystem.getShaderColor()[3] >= 1.0F) {
            return buffers;
        }
        return type -> buffers.getBuffer(translucent(type));
    }

    private static RenderType translucent(RenderType type) {
        // Unchanged results are cached too, so each type is inspected only once.
        return TRANSLUCENT.computeIfAbsent(type, TranslucentItemBuffers::find);
    }

    private static RenderType find(RenderType type) {
        if (type instanceof RenderType.CompositeRenderType composite && !type.toString().contains("glint")) {
            // A composite, non-glint type with a cutout texture becomes entityTranslucentCull on
            // that texture; a type without one stays as it is.
            return composite.state().textureState.cutoutTexture()
                    .map(RenderType::entityTranslucentCull)
                    .orElse(type);
        }
        return type;
    }
}

package net.lannetra.coolcatcanvas.internal.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_4597;

/** Wraps the item render type buffers so the shader color's alpha reaches the item quads:
 * composite render types with a texture are swapped for a translucent equivalent built from
 * that texture. Glint types are left as they are. */
public final class TranslucentItemBuffers {

    /** Conversions per render type, computed once each. */
    private static final Map<class_1921, class_1921> TRANSLUCENT = new HashMap<>();

    private TranslucentItemBuffers() {
    }

    /** Returns {@code buffers} untouched when the shader color is opaque. Otherwise each call
     * of the returned source looks the converted type up in a cache. */
    public static class_4597 wrap(class_4597 buffers) {
        // Alpha is read only here. The returned source keeps converting even if the shader color
        // later becomes opaque.
        if (RenderSystem.getShaderColor()[3] >= 1.0F) {
            return buffers;
        }
        return type -> buffers.getBuffer(translucent(type));
    }

    private static class_1921 translucent(class_1921 type) {
        // Types that are not converted are cached as mapping to themselves, so each type is
        // inspected only once.
        return TRANSLUCENT.computeIfAbsent(type, TranslucentItemBuffers::find);
    }

    private static class_1921 find(class_1921 type) {
        if (!(type instanceof class_1921.class_4687 composite)
                || type.toString().contains("glint")) {
            return type;
        }
        // Falls back to the type itself when the composite has no texture.
        return composite.method_35784().field_21406
                .method_23564()
                .map(class_1921::method_23689)
                .orElse(type);
    }
}

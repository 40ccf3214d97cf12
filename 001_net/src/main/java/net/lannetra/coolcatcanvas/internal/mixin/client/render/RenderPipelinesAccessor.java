/*
 * Reads two static snippet fields of RenderPipelines so new pipelines can reuse the same shared
 * settings.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {

    @Accessor("MATRICES_FOG_SNIPPET")
    static RenderPipeline.Snippet coolcatcanvas$matricesFogSnippet() {
        // Mixin replaces this body, so the throw runs only if the accessor was never applied.
        throw new AssertionError();
    }

    @Accessor("GUI_TEXTURED_SNIPPET")
    static RenderPipeline.Snippet coolcatcanvas$guiTexturedSnippet() {
        throw new AssertionError();
    }
    
}

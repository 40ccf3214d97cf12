/*
 * Lets mod code call GuiGraphicsExtractor's innerBlit through a Mixin invoker, drawing a textured
 * quad with a chosen pipeline, texture view, sampler and colour.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorInvoker {

    /**
     * Arguments keep innerBlit's order: x0, x1, then y0, y1, not x, y, width, height.
     */
    @Invoker("innerBlit")
    void coolcatcanvas$innerBlit(RenderPipeline pipeline, GpuTextureView textureView, GpuSampler sampler, int x0, int x1, int y0, int y1, float u0, float u1, float v0, float v1, int color);
    
}

// Stand-in for the game's BlitRenderState (net.minecraft.client.renderer.state.gui): one textured rectangle.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.resources.ResourceLocation;

public record BlitRenderState(RenderPipeline pipeline, ResourceLocation texture, int x0, int y0, int x1, int y1, float u0,
                              float u1, float v0, float v1, int color) implements GuiElementRenderState {
    /**
     * Unlike the game's bounds, these apply no pose transform and no scissor clip.
     */
    @Override
    public ScreenRectangle bounds() {
        return new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
    }
}

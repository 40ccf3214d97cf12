// Stand-in for the game's GuiRenderer (net.minecraft.client.gui.render): draws what a frame's GUI queued. The stand-in
// draws the queued items only, each through the item renderer into its buffer source, and records each batch drawn with
// the shader colour's alpha it was drawn at.
package net.minecraft.client.gui.render;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.internal.client.gui.GuiOpacity;
import net.lannetra.coolcatcanvas.internal.client.gui.TranslucentItemBuffers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;

public class GuiRenderer {
    /** One batch of an item drawn: its render type and the shader colour's alpha. */
    public record ItemDraw(RenderType renderType, float alpha) {}

    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final List<ItemDraw> itemDraws = new ArrayList<>();

    /** Draws the items the frame queued, in order; their count and durability bar, and stacks without an item (the
     * stand-in's counted stacks), are not drawn. */
    public void render(GuiGraphicsExtractor graphics) {
        itemDraws.clear();
        for (GuiItemRenderState item : graphics.items()) {
            if (!item.decorations() && item.stack().getItem() != null) {
                renderItem(item);
            }
        }
    }

    private void renderItem(GuiItemRenderState item) {
        // CoolCatLib's GuiRendererMixin, at the head of renderItem: the shader alpha takes the item's opacity.
        RenderSystem.setShaderColor(1f, 1f, 1f, ((GuiOpacity.FadedItem) item).coolcatlib$opacity());
        PoseStack pose = new PoseStack();
        pose.translate(item.x(), item.y(), 0);
        pose.scale(16, 16, 16);
        // CoolCatLib's GuiRendererMixin wraps the buffers handed to the item renderer.
        ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
        itemRenderer.render(item.stack(), ItemDisplayContext.GUI, false, pose, TranslucentItemBuffers.wrap(bufferSource),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, itemRenderer.getModel(item.stack(), null, null, 0));
        bufferSource.endBatch();
        for (BufferBuilder batch : bufferSource.drawn()) {
            itemDraws.add(new ItemDraw(batch.renderType(), RenderSystem.getShaderColor()[3]));
        }
        bufferSource.clear();
        // CoolCatLib's GuiRendererMixin, at the tail of renderItem: the shader colour back to opaque.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** The item batches the last frame drew, in order. */
    public List<ItemDraw> itemDraws() {
        return itemDraws;
    }
}

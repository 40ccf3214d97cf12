// Stand-in for the game's GuiGraphicsExtractor (net.minecraft.client.gui): records what a screen or the HUD draws.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.lannetra.coolcatcanvas.internal.client.gui.GuiOpacity;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ItemDecoratorHandler;

/**
 * One frame's GUI drawing. Nothing reaches a screen: each call is queued in the frame's {@link GuiRenderState}, in
 * order, as a filled rectangle, a line of text or an item (dropped when it falls wholly outside the active scissor),
 * so a run can be read back.
 */
public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final GuiRenderState guiRenderState = new GuiRenderState();
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private List<String> tooltip = List.of();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The transform GUI draws are placed with. */
    public PoseStack pose() {
        return pose;
    }

    /** Draws what is batched so far, before a direct draw; the stand-in queues in order, so there is nothing to do. */
    public void flush() {
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        // CoolCatLib's GuiGraphicsExtractorMixin, at the head of fill: the colour faded by the open opacity layers.
        color = GuiOpacity.fade(color, false);
        int left = Math.min(x0, x1);
        int top = Math.min(y0, y1);
        int right = Math.max(x0, x1);
        int bottom = Math.max(y0, y1);
        if (right > left && bottom > top && shown(left, top, right, bottom)) {
            guiRenderState.addGuiElement(new ColoredRectangleRenderState(left, top, right, bottom, color));
        }
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // CoolCatLib's GuiGraphicsExtractorMixin, at the head of text: the colour faded by the open opacity layers.
        color = GuiOpacity.fade(color, true);
        int textWidth = font.width(text);
        if (shown(x, y, x + textWidth, y + font.lineHeight)) {
            guiRenderState.addText(new GuiTextRenderState(text, x, y, textWidth, color, shadow));
        }
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    /** Draws the {@code width} by {@code height} region at {@code (u, v)} of a {@code textureWidth} by {@code textureHeight} texture. */
    public void blit(RenderPipeline pipeline, ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int color) {
        if (width > 0 && height > 0 && shown(x, y, x + width, y + height)) {
            guiRenderState.addGuiElement(new BlitRenderState(pipeline, texture, x, y, x + width, y + height,
                u / textureWidth, (u + width) / textureWidth, v / textureHeight, (v + height) / textureHeight, color));
        }
    }

    public void fakeItem(ItemStack stack, int x, int y) {
        if (shown(x, y, x + 16, y + 16)) {
            guiRenderState.addItem(new GuiItemRenderState(stack, x, y, false));
        }
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (shown(x, y, x + 16, y + 16)) {
            guiRenderState.addItem(new GuiItemRenderState(stack, x, y, true));
        }
        ItemDecoratorHandler.of(stack).render(this, font, stack, x, y);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] area = {x0, y0, x1, y1};
        int[] outer = scissors.peek();
        if (outer != null) {
            area = new int[] {Math.max(x0, outer[0]), Math.max(y0, outer[1]), Math.min(x1, outer[2]), Math.min(y1, outer[3])};
        }
        scissors.push(area);
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void setTooltipForNextFrame(Component text, int mouseX, int mouseY) {
        tooltip = List.of(text.getString().split("\n"));
    }

    public void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY) {
        setTooltipForNextFrame(text, mouseX, mouseY);
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        tooltip = lines.stream().map(FormattedCharSequence::text).toList();
    }

    private boolean shown(int x0, int y0, int x1, int y1) {
        int[] area = scissors.peek();
        return area == null || (x1 > area[0] && x0 < area[2] && y1 > area[1] && y0 < area[3]);
    }

    /** Everything drawn this frame, in order. */
    public List<Object> drawn() {
        return guiRenderState.queued();
    }

    /** The strings drawn this frame, in order. */
    public List<String> texts() {
        return drawn().stream().filter(GuiTextRenderState.class::isInstance).map(entry -> ((GuiTextRenderState) entry).text()).toList();
    }

    /** The items drawn this frame, in order. */
    public List<GuiItemRenderState> items() {
        return drawn().stream().filter(GuiItemRenderState.class::isInstance).map(GuiItemRenderState.class::cast).toList();
    }

    /** The tooltip asked for this frame, line by line (empty when none). */
    public List<String> tooltip() {
        return tooltip;
    }
}

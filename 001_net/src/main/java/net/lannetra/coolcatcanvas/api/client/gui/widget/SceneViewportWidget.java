/*
 * A GUI widget that shows a scene viewport's rendered color texture and maps mouse input onto that
 * viewport's camera. Each frame it calls the viewport's use(), optionally fills a background, and
 * then blits the texture view from SceneViewportManager over the widget's bounds. Dragging changes
 * yaw and pitch and scrolling scales zoom, each gated by its own flag set through controls().
 */
package net.lannetra.coolcatcanvas.api.client.gui.widget;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcanvas.internal.mixin.client.gui.GuiGraphicsExtractorInvoker;
import net.lannetra.coolcatcanvas.internal.mixin.client.render.RenderPipelinesAccessor;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.ApiStatus;

/**
 * Displays a {@link SceneViewport} inside a GUI and turns mouse drag / scroll into camera
 * orbit and zoom.
 */
@ApiStatus.Experimental
public class SceneViewportWidget extends AbstractWidget {
    /**
     * One pipeline for every instance: the GUI textured snippet with a custom fragment shader and
     * premultiplied-alpha blending.
     */
    private static final RenderPipeline BLIT = RenderPipeline.builder(RenderPipelinesAccessor.coolcatcanvas$guiTexturedSnippet())
            .withLocation(CoolCatCanvas.rl("pipeline/viewport_blit"))
            .withFragmentShader(CoolCatCanvas.rl("core/viewport_blit"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)).build();

    private final SceneViewport viewport;
    /**
     * Both input flags start enabled, so a new widget responds to drag and scroll until controls()
     * turns them off.
     */
    private boolean turnable = true;
    private boolean zoomable = true;
    /**
     * Defaults to 0, so no fill is drawn until background() sets a nonzero color.
     */
    private int background;

    public SceneViewportWidget(int x, int y, int width, int height, SceneViewport viewport) {
        super(x, y, width, height, Component.empty());
        this.viewport = viewport;
    }

    public SceneViewport viewport() {
        return viewport;
    }

    /**
     * Whether dragging orbits and scrolling zooms.
     */
    public SceneViewportWidget controls(boolean turnable, boolean zoomable) {
        this.turnable = turnable;
        this.zoomable = zoomable;
        return this;
    }

    /**
     * ARGB fill drawn behind the view (0 = none).
     */
    public SceneViewportWidget background(int argb) {
        this.background = argb;
        return this;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Called each frame before the texture view is fetched.
        this.viewport.use();

        if (this.background != 0) {
            graphics.fill(this.getX(), this.getY(), this.getRight(), this.getBottom(), this.background);
        }
        GpuTextureView color = SceneViewportManager.view(this.viewport);
        // With no texture view, only the optional background is drawn.
        if (color != null) {
            // Drawn with premultiplied-alpha blending and a vertically flipped V range
            ((GuiGraphicsExtractorInvoker) graphics).coolcatcanvas$innerBlit(BLIT, color,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST),
                    this.getX(), this.getY(), this.getRight(), this.getBottom(), 0f, 1f, 1f, 0f, -1);
        }
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        if (!this.turnable) return;
        // The drag delta is scaled by 1.2 per axis: dragX 10 adds 12 to yaw. Horizontal drag
        // drives yaw and vertical drag drives pitch.
        this.viewport.camera(
                this.viewport.yaw() + (float) dragX * 1.2f,
                this.viewport.pitch() + (float) dragY * 1.2f);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Returning false leaves the scroll for other listeners when zoom is off or the cursor is
        // outside the widget.
        if (!this.zoomable || !this.isMouseOver(mouseX, mouseY)) return false;
        // Each notch multiplies zoom by 1.15 or divides by it. Zoom 2 becomes 2.3 when scrolling
        // up and about 1.739 otherwise. A scrollY of exactly 0 also zooms out.
        this.viewport.zoom(this.viewport.zoom() * (scrollY > 0 ? 1.15f : 1f / 1.15f));
        return true;
    }

    @Override
    public void playDownSound(SoundManager handler) {
        // No click sound.
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}

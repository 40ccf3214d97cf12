/*
 * Shows a SceneViewport's rendered texture in a GUI widget and turns mouse input into camera
 * changes. On each extraction the widget marks the viewport used and fills an optional background.
 * It then blits the texture view from SceneViewportManager when one exists. Dragging changes yaw
 * and pitch and scrolling multiplies zoom, each gated by the flags set through controls.
 */
package net.lannetra.coolcatcanvas.api.client.gui.components;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.ApiStatus;

/**
 * A GUI widget showing a {@link SceneViewport} - drag to orbit, scroll to zoom.
 */
@ApiStatus.Experimental
public class SceneViewportWidget extends AbstractWidget {

    private final SceneViewport viewport;
    private boolean turnable = true;
    private boolean zoomable = true;
    /**
     * Defaults to 0, which skips the fill; any nonzero ARGB value is filled behind the viewport
     * image.
     */
    private int background;

    public SceneViewportWidget(int x, int y, int width, int height, SceneViewport viewport) {
        super(x, y, width, height, Component.empty());
        this.viewport = viewport;
    }

    /** The backing viewport, for further configuration. */
    public SceneViewport viewport() {
        return viewport;
    }

    /** Enables/disables drag-to-orbit and scroll-to-zoom interaction. */
    public SceneViewportWidget controls(boolean turnable, boolean zoomable) {
        this.turnable = turnable;
        this.zoomable = zoomable;
        return this;
    }

    /** 0 = transparent (default). */
    public SceneViewportWidget background(int argb) {
        this.background = argb;
        return this;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Runs on every extraction, ahead of the texture lookup below.
        viewport.use();
        if (background != 0) {
            graphics.fill(getX(), getY(), getRight(), getBottom(), background);
        }
        GpuTextureView view = SceneViewportManager.view(viewport);
        // With no view available only the background, if any, is drawn.
        if (view != null) {
            // V runs from 1 to 0, flipping the image vertically; NEAREST sampling with
            // clamp-to-edge scales it without interpolation.
            graphics.blit(view, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST), getX(), getY(), getRight(), getBottom(), 0f, 1f, 1f, 0f);
        }
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        if (turnable) {
            // Each drag unit adds 1.2 to yaw or pitch; a 10-unit horizontal drag adds 12 to yaw.
            viewport.camera(viewport.yaw() + (float) dragX * 1.2f, viewport.pitch() + (float) dragY * 1.2f);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (zoomable && isMouseOver(mouseX, mouseY)) {
            // Scrolling up multiplies zoom by 1.15 and anything else divides by it: 2.0 becomes
            // 2.3 or about 1.739. A scrollY of exactly 0 also divides.
            viewport.zoom(viewport.zoom() * (scrollY > 0 ? 1.15f : 1 / 1.15f));
            // True consumes the scroll; false leaves it for other listeners, including when the
            // pointer is outside the widget.
            return true;
        }
        return false;
    }

    @Override
    public void playDownSound(net.minecraft.client.sounds.SoundManager soundManager) {
        // the preview is passive
    }

    @Override
    protected void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput output) {
        // decorative preview
    }
}

/*
 * Paints a SceneViewport inside a GUI widget by drawing the texture that SceneViewportManager
 * reports for it as one textured quad, and lets drags turn its camera and scrolling zoom it.
 * Drawing calls use on the viewport, optionally fills the background, then picks a shader: a
 * shared, lazily compiled blit program with premultiplied blending, or the vanilla position_tex
 * shader when that compile failed. The blit program and its failure flag are static, so every
 * widget shares them until closeShaders frees them. The controls and background setters return the
 * widget so they can be chained after construction.
 */
package net.lannetra.coolcatcanvas.api.client.gui.widget;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.coolcatcanvas.internal.client.render.CanvasProgram;
import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL13;

/**
 * A screen widget that paints a {@link SceneViewport}.
 */
@ApiStatus.Experimental
public class SceneViewportWidget extends AbstractWidget {
    private static final ResourceLocation BLIT_VERTEX = new ResourceLocation("minecraft", "shaders/core/position_tex.vsh");
    private static final ResourceLocation BLIT_FRAGMENT = CoolCatCanvas.rl("shaders/core/viewport_blit.fsh");
    /** Compiled lazily; reset in {@link #closeShaders}. */
    @Nullable private static CanvasProgram blit;
    /**
     * Set after a failed compile so later frames stop retrying; only closeShaders clears it.
     */
    private static boolean blitFailed;

    private final SceneViewport viewport;
    private boolean turnable = true;
    private boolean zoomable = true;
    /**
     * Starts at 0, so nothing is filled unless background sets a colour.
     */
    private int background;

    public SceneViewportWidget(int x, int y, int width, int height, SceneViewport viewport) {
        super(x, y, width, height, Component.m_237119_());
        this.viewport = viewport;
    }

    public SceneViewport viewport() {
        return viewport;
    }

    public SceneViewportWidget controls(boolean turnable, boolean zoomable) {
        this.turnable = turnable;
        this.zoomable = zoomable;
        return this;
    }

    /** Fill color drawn behind the viewport; 0 draws no fill. */
    public SceneViewportWidget background(int argb) {
        this.background = argb;
        return this;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs every frame before the texture lookup and its early return, so it happens even when
        // no texture exists yet.
        this.viewport.use();
        if (this.background != 0) graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + this.f_93618_, m_252907_() + this.f_93619_, this.background);
        int texture = SceneViewportManager.textureId(this.viewport);
        // A negative id means the manager has no texture for this viewport; the background fill,
        // if any, has already been drawn.
        if (texture < 0) return;
        graphics.m_280262_();
        CanvasProgram program = blit();
        RenderSystem.enableBlend();
        // The blit shader draws the viewport with premultiplied blending; without it the
        // vanilla position_tex shader is used instead.
        if (program != null) {
            // Source colour is added unscaled and the destination is scaled by one minus source
            // alpha, for both colour and alpha, which suits colours already multiplied by their
            // alpha.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            program.use();
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(texture);
            // Points the sampler at unit 0, where the viewport texture was just bound.
            program.setInt("Sampler0", 0);
            program.setMat4("ModelViewMat", RenderSystem.getModelViewMatrix());
            program.setMat4("ProjMat", RenderSystem.getProjectionMatrix());
            float[] color = RenderSystem.getShaderColor();
            program.setVec4("ColorModulator", color[0], color[1], color[2], color[3]);
        } else {
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShader(GameRenderer::m_172817_);
        }
        // Using the current pose matrix makes the quad follow any transform applied to the GUI
        // graphics.
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        int right = m_252754_() + this.f_93618_;
        int bottom = m_252907_() + this.f_93619_;
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The framebuffer texture is Y-up, so V is flipped against GUI space.
        builder.m_252986_(pose, m_252754_(), m_252907_(), 0).m_7421_(0, 1).m_5752_();
        builder.m_252986_(pose, m_252754_(), bottom, 0).m_7421_(0, 0).m_5752_();
        builder.m_252986_(pose, right, bottom, 0).m_7421_(1, 0).m_5752_();
        builder.m_252986_(pose, right, m_252907_(), 0).m_7421_(1, 1).m_5752_();
        // Each path hands the finished buffer to a different upload call; the custom program path
        // must then undo its texture, program and blend changes by hand.
        if (program != null) {
            BufferUploader.m_231209_(builder.m_231175_());
            // Restore the state the vanilla pipeline expects.
            RenderSystem.bindTexture(0);
            CanvasProgram.unuse();
            RenderSystem.defaultBlendFunc();
        } else {
            BufferUploader.m_231202_(builder.m_231175_());
        }
        RenderSystem.disableBlend();
    }

    @Nullable
    private static CanvasProgram blit() {
        // Compiles at most once between closeShaders calls; an IOException sets blitFailed and
        // leaves blit null, so callers get null and take the vanilla shader path.
        if (blit == null && !blitFailed) {
            try {
                blit = CanvasProgram.compile(Minecraft.m_91087_().m_91098_(), "scene viewport blit", BLIT_VERTEX, BLIT_FRAGMENT,
                    List.of(), List.of("Position", "UV0"));
            } catch (IOException e) {
                CoolCatCanvas.LOGGER.error("Couldn't compile the scene viewport shader; viewports' sprites won't add "
                    + "light outside their scene", e);
                blitFailed = true;
            }
        }
        return blit;
    }

    /** Frees the blit program. */
    @ApiStatus.Internal
    public static void closeShaders() {
        if (blit != null) blit.close();
        blit = null;
        // Clearing the flag lets the next draw try compiling again.
        blitFailed = false;
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        // Drag deltas are scaled by 1.2, so a drag of 10 on X adds 12 to yaw; when turnable is
        // false drags change nothing.
        if (this.turnable) this.viewport.camera(this.viewport.yaw() + (float) dragX * 1.2F, this.viewport.pitch() + (float) dragY * 1.2F);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        // Returning false when zooming is off or the pointer is outside the widget leaves the
        // scroll to other handlers.
        if (!this.zoomable || !m_5953_(mouseX, mouseY)) return false;
        // Each scroll multiplies zoom: 2 becomes 2.3 for a positive scrollY and about 1.74
        // otherwise, so a scrollY of 0 also zooms out.
        this.viewport.zoom(this.viewport.zoom() * (scrollY > 0 ? 1.15F : 1 / 1.15F));
        return true;
    }

    @Override
    public void m_7435_(SoundManager soundManager) {
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}

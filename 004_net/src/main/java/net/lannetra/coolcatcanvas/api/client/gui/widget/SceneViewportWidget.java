package net.lannetra.coolcatcanvas.api.client.gui.widget;

import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.coolcatcanvas.internal.client.effect.ShaderProgram;
import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL13;

/**
 * A live-view {@link AbstractWidget widget} showing a rendered {@link SceneViewport}. It acts as its own camera
 * controller: dragging with the mouse orbits the scene (when {@linkplain #controls enabled}) and the
 * scroll wheel zooms, both writing straight through to the viewport. The image is drawn scaled to
 * the widget rectangle.
 */
@ApiStatus.Experimental
public class SceneViewportWidget extends AbstractWidget {
	/**
	 * Shared by every widget and compiled at most once; the GL program outlives any single widget.
	 */
	@Nullable private static ShaderProgram blit;
	/**
	 * Set after one failed compile so later frames use the fallback draw instead of retrying and
	 * logging every frame.
	 */
	private static boolean blitFailed;
	private final SceneViewport viewport;
	private boolean turnable = true;
	private boolean zoomable = true;
	private int background;

	public SceneViewportWidget(int x, int y, int width, int height, SceneViewport viewport) {
		super(x, y, width, height, Component.empty());
		this.viewport = viewport;
	}

	public SceneViewport viewport() {
		return this.viewport;
	}

	/**
	 * Lets the mouse drag orbit the scene and/or the scroll wheel zoom it.
	 */
	public SceneViewportWidget controls(boolean turnable, boolean zoomable) {
		this.turnable = turnable;
		this.zoomable = zoomable;
		return this;
	}

	/**
	 * The colour behind the scene, as {@code 0xAARRGGBB}; {@code 0} (the default) lets the scene
	 * draw over the screen behind it. A non-zero colour is drawn first, so it shows through wherever
	 * the scene itself is transparent.
	 */
	public SceneViewportWidget background(int argb) {
		this.background = argb;
		return this;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		this.viewport.use(); // keep the live viewport rendering while it is on screen
		// Filled before the flush below, so the colour lands under the scene quad.
		if (this.background != 0) graphics.fill(this.getX(), this.getY(), this.getRight(), this.getBottom(), this.background);

		int texture = SceneViewportManager.textureId(this.viewport);
		if (texture < 0) return; // has not rendered yet
		// One textured quad over the widget rectangle, drawn through the viewport blit shader when available.
		graphics.flush();
		// Corners go through the current pose, so the quad follows any GUI transform on the stack.
		Matrix4f pose = graphics.pose().last().pose();
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
		// The v coordinate runs from 1 at the top edge to 0 at the bottom, drawing the texture
		// flipped vertically.
		builder.addVertex(pose, this.getX(), this.getY(), 0.0f).setUv(0.0f, 1.0f);
		builder.addVertex(pose, this.getX(), this.getBottom(), 0.0f).setUv(0.0f, 0.0f);
		builder.addVertex(pose, this.getRight(), this.getBottom(), 0.0f).setUv(1.0f, 0.0f);
		builder.addVertex(pose, this.getRight(), this.getY(), 0.0f).setUv(1.0f, 1.0f);

		RenderSystem.enableBlend();
		ShaderProgram program = blit();
		if (program == null) { // shader unavailable - plain position/texture draw
			RenderSystem.setShaderTexture(0, texture);
			RenderSystem.setShader(GameRenderer::getPositionTexShader);
			BufferUploader.drawWithShader(builder.buildOrThrow());
		} else {
			// A source factor of ONE treats the shader output as colour already multiplied by
			// alpha.
			RenderSystem.blendFuncSeparate(SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA, SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA);
			program.use();
			RenderSystem.activeTexture(GL13.GL_TEXTURE0);
			RenderSystem.bindTexture(texture);
			program.setSampler("Sampler0", 0);
			program.setMatrix("ProjMat", RenderSystem.getProjectionMatrix());
			program.setMatrix("ModelViewMat", RenderSystem.getModelViewMatrix());
			float[] color = RenderSystem.getShaderColor();
			program.setVec4("ColorModulator", color[0], color[1], color[2], color[3]);
			BufferUploader.draw(builder.buildOrThrow());
			// Unbind and restore the program and blend function so later GUI draws start from the
			// default state.
			RenderSystem.bindTexture(0);
			ShaderProgram.release();
			RenderSystem.defaultBlendFunc();
		}
		// Runs on both paths, pairing the enableBlend above.
		RenderSystem.disableBlend();
	}

	/** null when the shader failed to compile - the caller falls back to the plain blit. */
	@Nullable
	private static ShaderProgram blit() {
		if (blit == null && !blitFailed) {
			try { // compiled lazily on first draw
				// The same id names both stages; the attributes match the POSITION_TEX quad built
				// above.
				blit = ShaderProgram.compile(Minecraft.getInstance().getResourceManager(), CoolCatCanvas.rl("gui/viewport_blit"), CoolCatCanvas.rl("gui/viewport_blit"), List.of(), List.of("Position", "UV0"));
			} catch (IOException e) {
				CoolCatCanvas.LOGGER.error("Couldn't compile the scene viewport shader; viewports are shown without their sprites' light", e);
				blitFailed = true;
			}
		}
		return blit;
	}

	@Override
	protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
		// Horizontal drag changes yaw and vertical drag changes pitch, 1.2 per unit of drag; no
		// clamp is applied here.
		if (this.turnable)
			this.viewport.camera(this.viewport.yaw() + (float) dragX * 1.2f, this.viewport.pitch() + (float) dragY * 1.2f);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Returning false leaves the scroll for other listeners.
		if (!this.zoomable || !this.isMouseOver(mouseX, mouseY)) return false;
		// Only the sign of scrollY counts: any upward step multiplies zoom by 1.15, anything else
		// divides by it.
		this.viewport.zoom(this.viewport.zoom() * (scrollY > 0 ? 1.15f : 1.0f / 1.15f)); // zooming in and out are inverses
		return true;
	}

	/**
	 * Left empty so clicking the viewport makes no button sound.
	 */
	@Override
	public void playDownSound(SoundManager soundManager) {
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
	}
}

package net.lannetra.coolcatcanvas.api.client.gui.widget;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.viewport.SceneViewport;
import net.lannetra.coolcatcanvas.internal.client.effect.ShaderProgram;
import net.lannetra.coolcatcanvas.internal.client.viewport.SceneViewportManager;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;
import net.minecraft.class_757;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL13;

/**
 * A live-view {@link class_339 widget} showing a rendered {@link SceneViewport}. It acts as its own camera
 * controller: dragging with the mouse orbits the scene (when {@linkplain #controls enabled}) and the
 * scroll wheel zooms, both writing straight through to the viewport. The image is drawn scaled to
 * the widget rectangle.
 */
@ApiStatus.Experimental
public class SceneViewportWidget extends class_339 {
	@Nullable private static ShaderProgram blit;
	private static boolean blitFailed;
	private final SceneViewport viewport;
	private boolean turnable = true;
	private boolean zoomable = true;
	private int background;

	public SceneViewportWidget(int x, int y, int width, int height, SceneViewport viewport) {
		super(x, y, width, height, class_2561.method_43473());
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
	protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		this.viewport.use(); // keep the live viewport rendering while it is on screen
		if (this.background != 0) graphics.method_25294(this.method_46426(), this.method_46427(), this.method_55442(), this.method_55443(), this.background);

		int texture = SceneViewportManager.textureId(this.viewport);
		if (texture < 0) return; // has not rendered yet
		// One textured quad over the widget rectangle, drawn through the viewport blit shader when available.
		graphics.method_51452();
		Matrix4f pose = graphics.method_51448().method_23760().method_23761();
		class_287 builder = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585);
		builder.method_22918(pose, this.method_46426(), this.method_46427(), 0.0f).method_22913(0.0f, 1.0f);
		builder.method_22918(pose, this.method_46426(), this.method_55443(), 0.0f).method_22913(0.0f, 0.0f);
		builder.method_22918(pose, this.method_55442(), this.method_55443(), 0.0f).method_22913(1.0f, 0.0f);
		builder.method_22918(pose, this.method_55442(), this.method_46427(), 0.0f).method_22913(1.0f, 1.0f);

		RenderSystem.enableBlend();
		ShaderProgram program = blit();
		if (program == null) { // shader unavailable - plain position/texture draw
			RenderSystem.setShaderTexture(0, texture);
			RenderSystem.setShader(class_757::method_34542);
			class_286.method_43433(builder.method_60800());
		} else {
			RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA, GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
			program.use();
			RenderSystem.activeTexture(GL13.GL_TEXTURE0);
			RenderSystem.bindTexture(texture);
			program.setSampler("Sampler0", 0);
			program.setMatrix("ProjMat", RenderSystem.getProjectionMatrix());
			program.setMatrix("ModelViewMat", RenderSystem.getModelViewMatrix());
			float[] color = RenderSystem.getShaderColor();
			program.setVec4("ColorModulator", color[0], color[1], color[2], color[3]);
			class_286.method_43437(builder.method_60800());
			RenderSystem.bindTexture(0);
			ShaderProgram.release();
			RenderSystem.defaultBlendFunc();
		}
		RenderSystem.disableBlend();
	}

	/** null when the shader failed to compile - the caller falls back to the plain blit. */
	@Nullable
	private static ShaderProgram blit() {
		if (blit == null && !blitFailed) {
			try { // compiled lazily on first draw
				blit = ShaderProgram.compile(class_310.method_1551().method_1478(), CoolCatCanvas.rl("gui/viewport_blit"), CoolCatCanvas.rl("gui/viewport_blit"), List.of(), List.of("Position", "UV0"));
			} catch (IOException e) {
				CoolCatCanvas.LOGGER.error("Couldn't compile the scene viewport shader; viewports are shown without their sprites' light", e);
				blitFailed = true;
			}
		}
		return blit;
	}

	@Override
	protected void method_25349(double mouseX, double mouseY, double dragX, double dragY) {
		if (this.turnable)
			this.viewport.camera(this.viewport.yaw() + (float) dragX * 1.2f, this.viewport.pitch() + (float) dragY * 1.2f);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (!this.zoomable || !this.method_25405(mouseX, mouseY)) return false;
		this.viewport.zoom(this.viewport.zoom() * (scrollY > 0 ? 1.15f : 1.0f / 1.15f)); // zooming in and out are inverses
		return true;
	}

	@Override
	public void method_25354(class_1144 soundManager) {
	}

	@Override
	protected void method_47399(class_6382 output) {
	}
}

/*
 * Splices skyboxes into the vanilla sky pass. Layers are drawn at the head and the tail of
 * renderSunMoonAndStars, using the current pose matrix as the camera rotation. Each
 * @ModifyVariable scales the alpha argument of one vanilla draw method by
 * SkyboxManager.vanillaAlpha for its element. Vanilla still draws the element, only fainter, and
 * at alpha 0 when a fully blended skybox hides it.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.api.client.sky.SkyLayerStage;
import net.lannetra.coolcatcanvas.api.client.sky.VanillaSky;
import net.lannetra.coolcatcanvas.internal.client.sky.SkyboxManager;
import net.minecraft.client.renderer.SkyRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the skybox layers behind and above the sun, moon and stars, and fades each vanilla sky element
 * by what the skyboxes hide of it.
 */
@Mixin(SkyRenderer.class)
public abstract class SkyRendererMixin {
	@Inject(method = "renderSunMoonAndStars", at = @At("HEAD"))
	private void coolcatcanvas$behindCelestials(PoseStack poseStack, CallbackInfo ci) {
		// The last pose matrix is handed over as the rotation that SkyboxManager applies to every
		// box vertex.
		SkyboxManager.render(SkyLayerStage.BEHIND_CELESTIALS, poseStack.last().pose());
	}

	@Inject(method = "renderSunMoonAndStars", at = @At("TAIL"))
	private void coolcatcanvas$aboveCelestials(PoseStack poseStack, CallbackInfo ci) {
		// At the tail, so these layers are drawn over the sun, moon and stars just drawn.
		SkyboxManager.render(SkyLayerStage.ABOVE_CELESTIALS, poseStack.last().pose());
	}

	@ModifyVariable(method = "renderSkyDisc", at = @At("HEAD"), argsOnly = true)
	private float coolcatcanvas$skyAlpha(float alpha) {
		// Example: two skyboxes hiding SKY at blends 0.5 and 0.5 give 1 × 0.5 × 0.5 = 0.25, so an
		// incoming alpha of 1.0 becomes 0.25.
		return alpha * SkyboxManager.vanillaAlpha(VanillaSky.SKY);
	}

	@ModifyVariable(method = "renderSunriseAndSunset", at = @At("HEAD"), argsOnly = true)
	private float coolcatcanvas$sunriseAlpha(float alpha) {
		return alpha * SkyboxManager.vanillaAlpha(VanillaSky.SUNRISE);
	}

	@ModifyVariable(method = "renderSun", at = @At("HEAD"), argsOnly = true)
	private float coolcatcanvas$sunAlpha(float alpha) {
		return alpha * SkyboxManager.vanillaAlpha(VanillaSky.SUN);
	}

	@ModifyVariable(method = "renderMoon", at = @At("HEAD"), argsOnly = true)
	private float coolcatcanvas$moonAlpha(float alpha) {
		return alpha * SkyboxManager.vanillaAlpha(VanillaSky.MOON);
	}

	@ModifyVariable(method = "renderStars", at = @At("HEAD"), argsOnly = true)
	private float coolcatcanvas$starsAlpha(float starBrightness) {
		// Star brightness is scaled the same way as the other alphas, so hidden stars dim rather
		// than vanish abruptly.
		return starBrightness * SkyboxManager.vanillaAlpha(VanillaSky.STARS);
	}

	@ModifyVariable(method = "renderDarkDisc", at = @At("HEAD"), argsOnly = true)
	private float coolcatcanvas$voidAlpha(float alpha) {
		// The dark void disc fades by whatever the skyboxes hide of VOID.
		return alpha * SkyboxManager.vanillaAlpha(VanillaSky.VOID);
	}
}

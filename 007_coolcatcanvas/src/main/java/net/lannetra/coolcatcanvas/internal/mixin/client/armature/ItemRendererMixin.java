/*
 * At the head of ItemRenderer.render, hands the stack to ArmatureItemRenderer and cancels the rest
 * of vanilla rendering when that renderer reports it drew the item. When it reports false, vanilla
 * goes on and draws the baked model.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.armature;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.internal.client.armature.render.ArmatureItemRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws an item whose model asks for an armature through {@link ArmatureItemRenderer}, instead of its baked model. */
@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {
	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void coolcatlib$armatureItem(ItemStack stack, ItemDisplayContext display, boolean leftHand, PoseStack poseStack,
										 MultiBufferSource buffers, int light, int overlay, BakedModel model, CallbackInfo ci) {
		// Only the stack, pose, buffers, light and overlay are passed on, so the display context,
		// hand flag and baked model play no part in the armature path.
		if (ArmatureItemRenderer.render(stack, poseStack, buffers, light, overlay)) ci.cancel();
	}
}

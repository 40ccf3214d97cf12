/*
 * Hooks the living-entity renderer at four points: its constructor adds an armature-drawing layer,
 * and render calls VanillaArmatures at three points in vanilla's own order. That order is: the
 * root transform after scale, beforePose just before prepareMobModel, then afterPose right after
 * setupAnim. All three pass the renderer's model, shadowed here, so they act on the same model
 * that vanilla poses.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.armature;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatureLayer;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.VanillaArmatures;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses vanilla models from their entity's animator: the root joint moves the whole model, the joints
 * are applied after vanilla posing and undone before the next; every living renderer gets the layer
 * that draws the attached armatures.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
	/**
	 * The renderer's own model field, so the pose hooks work on the instance that vanilla prepares
	 * and animates.
	 */
	@Shadow
	protected EntityModel<?> model;

	/**
	 * The raw casts are needed because the mixin class is not statically a LivingEntityRenderer.
	 * Running at the constructor's tail puts this layer ahead of any layers a subclass constructor
	 * adds after calling super.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Inject(method = "<init>", at = @At("TAIL"))
	private void coolcatlib$addArmatureLayer(EntityRendererProvider.Context context, EntityModel<?> model, float shadowRadius,
											 CallbackInfo ci) {
		((LivingEntityRenderer) (Object) this).addLayer((RenderLayer) new VanillaArmatureLayer((RenderLayerParent) this));
	}

	/**
	 * Shifted after scale returns, so the root joint's transform is stacked onto the already
	 * scaled pose and moves the whole model.
	 */
	@Inject(method = "render", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
			target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;scale(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;F)V"))
	private void coolcatlib$transformRoot(LivingEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
										  MultiBufferSource buffers, int packedLight, CallbackInfo ci) {
		VanillaArmatures.transformRoot(entity, poseStack);
	}

	/**
	 * Not shifted, so it runs before prepareMobModel. This is where the joint changes from the
	 * last frame are undone, and vanilla posing then starts from the model's own state.
	 */
	@Inject(method = "render", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/model/EntityModel;prepareMobModel(Lnet/minecraft/world/entity/Entity;FFF)V"))
	private void coolcatlib$beforePose(LivingEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
									   MultiBufferSource buffers, int packedLight, CallbackInfo ci) {
		VanillaArmatures.beforePose(model);
	}

	/**
	 * Shifted after setupAnim, so the joint transforms are laid over vanilla's finished pose
	 * rather than overwritten by it.
	 */
	@Inject(method = "render", at = @At(value = "INVOKE", shift = At.Shift.AFTER,
			target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V"))
	private void coolcatlib$afterPose(LivingEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
									  MultiBufferSource buffers, int packedLight, CallbackInfo ci) {
		VanillaArmatures.afterPose(model, entity);
	}
}

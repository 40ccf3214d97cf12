package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws armature frames attached to the parts of a living entity's model.
 *
 * <p>
 * Each frame is placed by applying the transforms of every part along its attachment path,
 * then the attachment's own transform; frames whose path is missing or has a hidden part
 * are skipped.
 */
public final class VanillaArmatureLayer extends RenderLayer<LivingEntity, EntityModel<LivingEntity>> {

	public VanillaArmatureLayer(RenderLayerParent<LivingEntity, EntityModel<LivingEntity>> parent) {
		super(parent);
	}

	@Override
	public void render(PoseStack poseStack, MultiBufferSource buffers, int lightCoords,
						 LivingEntity entity, float limbSwing, float limbSwingAmount, float partialTick,
						 float ageInTicks, float netHeadYaw, float headPitch) {
		VanillaState vanilla = ((VanillaStateHolder) entity).coolcatlib$vanilla();
		// Nothing is drawn without state, or for an invisible or skipped entity.
		if (vanilla == null || entity.isInvisible() || VanillaState.skipped(entity)) return;

		EntityModel<LivingEntity> model = getParentModel();
		for (int i = 0; i < vanilla.frames().length; i++) {
			ArmatureFrame frame = vanilla.frame(i);
			if (frame == null) continue;
			List<ModelPart> path = VanillaArmatures.path(model, vanilla.attachment(i).part());
			// A single hidden part anywhere on the path hides the frame.
			if (path == null || !path.stream().allMatch(part -> part.visible)) continue;

			// Each push is matched by the pop below. Every continue comes before the push, so the
			// stack stays balanced.
			poseStack.pushPose();
			// Parts are applied from the top of the tree down, so each transform nests inside its
			// parent's.
			for (ModelPart part : path) part.translateAndRotate(poseStack);
			// Undo the model's flipped x and y axes.
			poseStack.scale(-1.0F, -1.0F, 1.0F);
			vanilla.attachment(i).transform(poseStack);
			ResourceLocation texture = vanilla.textures()[i];
			// Only texture slot 0 is overridden. A frame with no texture passes no override at
			// all.
			ArmatureDraw.submit(frame, poseStack, buffers,
					ArmatureDraw.Style.lit(lightCoords)
							.overlay(LivingEntityRenderer.getOverlayCoords(entity, 0.0F))
							.texture(texture == null ? null : slot -> slot == 0 ? texture : null));
			poseStack.popPose();
		}
	}
}

package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the attachment armatures a vanilla model registered for its parts,
 * using the frames extracted into the render state.
 *
 * <p>Each attachment follows its part's live pose: the submit transform walks
 * the part path from the model root through {@link ModelPart#translateAndRotate},
 * and the attachment is skipped while any part on that path is hidden.
 */
public final class VanillaArmatureLayer extends RenderLayer<LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {

    public VanillaArmatureLayer(RenderLayerParent<LivingEntityRenderState, EntityModel<LivingEntityRenderState>> parent) {
        super(parent);
    }

    @Override
    public void submit(
            PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
            LivingEntityRenderState state, float yRot, float xRot
    ) {
        VanillaState vanilla = ((VanillaStateHolder) state).coolcatlib$vanilla();
        if (vanilla == null || state.isInvisible || VanillaState.skipped(state)) return;

        EntityModel<LivingEntityRenderState> model = getParentModel();
        for (int i = 0; i < vanilla.frames().length; i++) {
            ArmatureFrame frame = vanilla.frame(i);
            if (frame == null) continue;
            // The attachment may sit on a nested part: compose the whole path's transforms in order.
            List<ModelPart> path = VanillaArmatures.path(model, vanilla.attachment(i).part());
            if (path == null || path.stream().anyMatch(part -> !part.visible)) continue;

            poseStack.pushPose();
            for (var part : path) part.translateAndRotate(poseStack);
            // Model space to the armature's local space, +Y up.
            poseStack.scale(-1f, -1f, 1f);
            vanilla.attachment(i).transform(poseStack);

            ResourceLocation texture = vanilla.textures()[i];
            ArmatureDraw.submit(frame, poseStack, collector,
                    ArmatureDraw.Style.lit(lightCoords)
                            .overlay(LivingEntityRenderer.getOverlayCoords(state, 0f))
                            .outline(state.outlineColor)
                            .texture(texture == null ? null : slot -> slot == 0 ? texture : null));
            poseStack.popPose();
        }
    }
}

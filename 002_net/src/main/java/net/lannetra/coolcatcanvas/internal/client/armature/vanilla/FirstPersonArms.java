/*
 * Draws the local player's first-person arms and held items using the vanilla player model, posed
 * by the armature animator attached to the player. It returns false, and draws nothing, when no
 * armature model applies or the player is invisible or a spectator. It also returns false when the
 * animator is missing or doesn't show arms, or when the player's renderer is not an avatar
 * renderer. Otherwise it builds a fresh render state, poses the model around the armature hooks,
 * and submits each arm and its held item under a shared body transform.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModels;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.HumanoidArm;

public final class FirstPersonArms {
    private FirstPersonArms() {
    }

    public static boolean draw(float tickAlpha, PoseStack poseStack, SubmitNodeCollector collector, LocalPlayer player, int light) {
        var model = VanillaModels.find(EntityTypes.PLAYER);
        if (model == null || player.isInvisible() || player.isSpectator() || !model.test(player)) return false;
        var animator = VanillaArmatures.animator(player);
        if (animator == null || !model.showsFirstPersonArms(animator)) return false;

        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        if (dispatcher.getRenderer(player) instanceof AvatarRenderer<?> renderer) {
            @SuppressWarnings("unchecked")
            AvatarRenderer<LocalPlayer> avatarRenderer = (AvatarRenderer<LocalPlayer>) renderer;
            AvatarRenderState state = avatarRenderer.createRenderState(player, tickAlpha);
            // Head rotation is zeroed and the body yaw is set to the interpolated view yaw, so the
            // pose is taken relative to the camera direction.
            state.yRot = 0.0F;
            state.xRot = 0.0F;
            state.bodyRot = player.getYRot(tickAlpha);

            PlayerModel playerModel = (PlayerModel) avatarRenderer.getModel();
            // beforePose and afterPose wrap setupAnim, letting the armature adjust the model
            // before and after vanilla animation. The order of these three calls matters.
            VanillaArmatures.beforePose(playerModel);
            playerModel.setupAnim(state);
            VanillaArmatures.afterPose(playerModel, state);

            ResourceLocation texture = avatarRenderer.getTextureLocation(state);
            RenderType renderType = playerModel.renderType(texture);

            poseStack.pushPose();
            // Moves from the eye down to the feet and back by BODY_BEHIND, placing the body behind
            // the camera.
            poseStack.translate(0, -player.getEyeHeight(), BODY_BEHIND);
            poseStack.rotate(Axis.YP.rotationDegrees(180.0F));
            // The 180° turn and the x/y flip, followed by the -1.501 vertical shift, bring the
            // model into the same orientation and origin that the entity renderer uses for the
            // player model.
            poseStack.scale(-1.0F, -1.0F, 1.0F);
            poseStack.translate(0, -1.501F, 0);
            // Arms and items go through the same transform for both sides, so both stay attached
            // to the posed body.
            for (HumanoidArm side : HumanoidArm.values()) {
                poseStack.pushPose();
                // The root part's transform is applied first, because arm positions are relative
                // to the root.
                playerModel.root().translateAndRotate(poseStack);
                collector.submitModelPart(playerModel.getArm(side), poseStack, renderType, light, OverlayTexture.NO_OVERLAY, null);
                poseStack.popPose();

                ItemStackRenderState hand = side == HumanoidArm.RIGHT ? state.rightHandItemState : state.leftHandItemState;
                if (!hand.isEmpty()) {
                    poseStack.pushPose();
                    playerModel.translateToHand(state, side, poseStack);
                    poseStack.rotate(Axis.XP.rotationDegrees(-90.0F));
                    poseStack.rotate(Axis.YP.rotationDegrees(180.0F));
                    // The held item is nudged 1/16 along x, negative for the left hand and
                    // positive for the right, which mirrors the offset between the two hands.
                    poseStack.translate((side == HumanoidArm.LEFT ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
                    hand.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
                    poseStack.popPose();
                }
            }
            poseStack.popPose();
            return true;
        }
        return false;
    }

    /**
     * Distance, in blocks along z, that the body is pushed behind the eye position.
     */
    private static final float BODY_BEHIND = 0.4F;
}

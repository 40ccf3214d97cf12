package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModel;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModels;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Draws both of the local player's arms and their held items in first person, posed by the
 * {@link VanillaArmatures#animator animator}, when the active vanilla model shows first-person arms.
 * The pose comes from the player's {@link AvatarRenderer}.
 */
public final class FirstPersonArms {

    /**
     * How far the body is pushed back behind the eye.
     */
    private static final float BODY_BEHIND = 0.4f;

    private FirstPersonArms() {
    }

    /**
     * Draws the animator's arms from the local player's view, if the active model shows them.
     * Leaves nothing on the matrix stack either way.
     *
     * @return whether the arms were drawn
     */
    public static boolean draw(float partialTick, PoseStack poseStack, SubmitNodeCollector collector,
                               LocalPlayer player, int packedLight) {
        var model = VanillaModels.find(EntityType.PLAYER);
        // These checks run before any pose push, so an early return leaves the stack untouched.
        if (model == null || player.isInvisible() || player.isSpectator() || !model.test(player)) {
            return false;
        }
        var animator = VanillaArmatures.animator(player);
        if (animator == null || !model.showsFirstPersonArms(animator)) return false;

        // Only an avatar renderer can pose the arms
        var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        var renderer = dispatcher.getRenderer(player);
        if (!(renderer instanceof AvatarRenderer<?> avatarRenderer)) return false;

        var avatarPlayer = (AvatarRenderer<LocalPlayer>) avatarRenderer;
        var state = avatarPlayer.createRenderState(player, partialTick);
        // Head rotation is zeroed; the body follows the player's yaw
        state.xRot = 0f;
        state.yRot = 0f;
        state.bodyRot = player.getYRot(partialTick);

        PlayerModel playerModel = (PlayerModel) avatarPlayer.getModel();
        // setupAnim runs between beforePose and afterPose, and afterPose also gets the state. Keep
        // this order so the animator's pose is applied around vanilla's.
        VanillaArmatures.beforePose(playerModel);
        playerModel.setupAnim(state);
        VanillaArmatures.afterPose(playerModel, state);

        var renderType = playerModel.renderType(avatarPlayer.getTextureLocation(state));

        poseStack.pushPose();
        // Moves from the eye down to the feet and BODY_BEHIND (0.4) back, so the body sits behind
        // the camera and the arms land in view.
        poseStack.translate(0f, -player.getEyeHeight(), BODY_BEHIND);
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        // Flips into model space, which is upside down and mirrored. 1.501 matches the offset
        // vanilla uses when drawing living entities.
        poseStack.scale(-1f, -1f, 1f);
        poseStack.translate(0f, -1.501f, 0f);

        for (HumanoidArm arm : HumanoidArm.values()) {
            // Pushed per arm so the root transform does not build up into the second arm or into
            // the held item.
            poseStack.pushPose();
            // Root translation and rotation only, no scale
            playerModel.root().translateAndRotate(poseStack);
            collector.submitModelPart(playerModel.getArm(arm), poseStack, renderType,
                    packedLight, OverlayTexture.NO_OVERLAY, null);
            poseStack.popPose();

            // Held item, positioned at the hand
            ItemStackRenderState item = arm == HumanoidArm.RIGHT
                    ? state.rightHandItemState : state.leftHandItemState;
            if (!item.isEmpty()) {
                poseStack.pushPose();
                // Applied on the outer stack, not the root-transformed one popped above.
                playerModel.translateToHand(state, arm, poseStack);
                poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
                poseStack.mulPose(Axis.YP.rotationDegrees(180f));
                // The side offset mirrors per hand: +1/16 = 0.0625 for the right hand and -0.0625
                // for the left.
                poseStack.translate((arm == HumanoidArm.LEFT ? -1f : 1f) / 16f, 0.125f, -0.625f);
                item.submit(poseStack, collector, packedLight, OverlayTexture.NO_OVERLAY, 0);
                poseStack.popPose();
            }
        }

        // Balances the push before the loop. Every push inside the loop is popped within it.
        poseStack.popPose();
        return true;
    }
}

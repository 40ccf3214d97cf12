/*
 * Draws the local player's arms, sleeves and held items in first person, posed through the
 * player's armature animator. The draw method returns false, drawing nothing, when there is no
 * vanilla player model, the player is invisible or spectating, the model's test rejects the
 * player, there is no animator or it hides the arms, or the renderer is not a PlayerRenderer.
 * Otherwise it sets the renderer's player model up the way the renderer would, then runs
 * beforePose, the vanilla pose calls and afterPose in that order. Finally it draws both arms
 * inside one pushed pose.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModel;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModels;
import net.lannetra.coolcatcanvas.internal.mixin.client.armature.PlayerRendererInvoker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the local player's arms and held items in first person, when the player's
 * vanilla model asks for it.
 */
@SuppressWarnings("unchecked")
public final class FirstPersonArms {

    /** How far behind the eye the arms are placed. */
    private static final float BODY_BEHIND = 0.4f;


    private FirstPersonArms() {
    }

    /**
     * Draws the arms, when the model asks for them.
     *
     * <p>Returns whether it did.
     */
    public static boolean draw(
            float partialTick, PoseStack poseStack, MultiBufferSource buffers, LocalPlayer player, int light
    ) {
        VanillaModel model = VanillaModels.find(EntityType.PLAYER);
        // All these checks run before anything touches the pose stack, so an early false return
        // leaves it unchanged.
        if (model == null || player.isInvisible() || player.isSpectator() || !model.test(player)) return false;

        Animator animator = VanillaArmatures.animator(player);
        if (animator == null || !model.showsFirstPersonArms(animator)) return false;

        EntityRenderer<? super LocalPlayer> found = Minecraft.getInstance()
                .getEntityRenderDispatcher()
                .getRenderer(player);
        if (!(found instanceof PlayerRenderer renderer)) return false;

        VanillaArmatures.extract((LivingEntityRenderer) renderer, player, partialTick);

        PlayerModel<AbstractClientPlayer> playerModel = (PlayerModel<AbstractClientPlayer>) renderer.getModel();

        // What the renderer would set on the model before drawing it.
        ((PlayerRendererInvoker) renderer).coolcatcanvas$setModelProperties(player);
        playerModel.attackTime = player.getAttackAnim(partialTick);
        playerModel.riding = player.isPassenger();
        playerModel.young = player.isBaby();

        // Walk speed is capped at 1 before it reaches prepareMobModel and setupAnim.
        float speed = Math.min(1f, player.walkAnimation.speed(partialTick));
        float position = player.walkAnimation.position(partialTick);
        // The bob age is fractional, for example tick 120 at partial tick 0.25 gives 120.25.
        float bob = player.tickCount + partialTick;

        VanillaArmatures.beforePose(playerModel);

        playerModel.prepareMobModel(player, position, speed, partialTick);
        // Head yaw and pitch are passed as 0, so the arm pose does not depend on where the player
        // looks.
        playerModel.setupAnim(player, position, speed, bob, 0f, 0f);

        // afterPose runs after setupAnim, so whatever it sets on the model is what gets drawn.
        VanillaArmatures.afterPose(playerModel, player);
        ResourceLocation skin = renderer.getTextureLocation(player);

        poseStack.pushPose();
        // From the eye down, a little behind the camera.
        poseStack.translate(0f, -player.getEyeHeight(), BODY_BEHIND);
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        // Flipped the way entity renderers flip their models.
        poseStack.scale(-1f, -1f, 1f);
        // After the flip this shift puts the model's feet back at the origin, the same shift
        // living-entity renderers use.
        poseStack.translate(0f, -1.501f, 0f);

        // Both arms are drawn every time. Each arm uses a solid render type and its sleeve a
        // translucent one, over the same skin.
        for (HumanoidArm arm : HumanoidArm.values()) {
            ModelPart armPart = arm == HumanoidArm.RIGHT ? playerModel.rightArm : playerModel.leftArm;
            ModelPart sleeve = arm == HumanoidArm.RIGHT ? playerModel.rightSleeve : playerModel.leftSleeve;

            armPart.render(poseStack, buffers.getBuffer(RenderType.entitySolid(skin)), light, OverlayTexture.NO_OVERLAY);
            sleeve.render(poseStack, buffers.getBuffer(RenderType.entityTranslucent(skin)), light, OverlayTexture.NO_OVERLAY);

            // For a left-handed player the main-hand item goes on the left arm.
            ItemStack item = arm == player.getMainArm() ? player.getMainHandItem() : player.getOffhandItem();
            if (!item.isEmpty()) {
                poseStack.pushPose();

                playerModel.translateToHand(arm, poseStack);
                poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
                poseStack.mulPose(Axis.YP.rotationDegrees(180f));
                // The sideways offset is mirrored per arm, -1/16 on the left and +1/16 on the
                // right, so each item sits in its own hand.
                poseStack.translate((arm == HumanoidArm.LEFT ? -1f : 1f) / 16f, 0.125f, -0.625f);

                // Third-person hand contexts fit here because the item is placed by the posed
                // arm's transform, not by a first-person camera offset.
                ItemDisplayContext display = arm == HumanoidArm.LEFT
                        ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;

                Minecraft.getInstance()
                        .getEntityRenderDispatcher()
                        .getItemInHandRenderer()
                        .renderItem(player, item, display, arm == HumanoidArm.LEFT, poseStack, buffers, light);

                poseStack.popPose();
            }
        }

        // Each push is matched by a pop, so a true return leaves the stack as it was found.
        poseStack.popPose();
        return true;
    }
}

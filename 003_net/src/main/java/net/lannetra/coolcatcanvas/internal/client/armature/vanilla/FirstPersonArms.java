/*
 * Draws first-person arms for the local player from the player's own model parts. It does so only
 * when a vanilla model template exists for the player entity type, accepts this player, and
 * reports that it shows first-person arms through the player's animator. draw extracts animation
 * state, sets the model's fields, and runs vanilla's two posing calls between
 * VanillaArmatures.beforePose and afterPose. It then moves the pose from the camera into model
 * space, draws each arm and sleeve, and draws any held item attached to that arm.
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
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the local player's arms and held items in first person from the
 * player's vanilla model, posed through the player's armature animator,
 * when the player's model template shows first-person arms.
 */
public final class FirstPersonArms {
    /**
     * How far back the body is moved behind the camera.
     */
    private static final float BODY_BEHIND = 0.4F;

    private FirstPersonArms() {
    }

    /**
     * Draws the arms and held items of {@code player}; returns whether it
     * did.
     */
    public static boolean draw(float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                               LocalPlayer player, int light) {
        VanillaModel model = VanillaModels.find(EntityType.f_20532_);
        // Each rejection returns false before any push, so the pose stack needs no unwinding.
        if (model == null || player.m_20145_() || player.m_5833_() || !model.test(player)) {
            return false;
        }
        Animator animator = VanillaArmatures.animator(player);
        if (animator == null || !model.showsFirstPersonArms(animator)) {
            return false;
        }
        EntityRenderer<? super LocalPlayer> found = Minecraft.m_91087_().m_91290_().m_114382_(player);
        if (!(found instanceof PlayerRenderer renderer)) {
            return false;
        }
        // The steps run in order: extract, the model properties, the three field writes, then
        // posing. afterPose sees the model after both vanilla posing calls.
        VanillaArmatures.extract(renderer, player, partialTick);
        PlayerModel<AbstractClientPlayer> playerModel = renderer.m_7200_();
        ((PlayerRendererInvoker) renderer).coolcatcanvas$setModelProperties(player);
        playerModel.f_102608_ = player.m_21324_(partialTick);
        playerModel.f_102609_ = player.m_20159_();
        playerModel.f_102610_ = player.m_6162_();
        // Speed is capped at 1.
        float speed = Math.min(1.0F, player.f_267362_.m_267711_(partialTick));
        float position = player.f_267362_.m_267590_(partialTick);
        // Adding partialTick to the player's f_19797_ counter gives a value that moves smoothly
        // between ticks.
        float bob = player.f_19797_ + partialTick;
        // Pose the model as vanilla does, with the armature hooks around it
        VanillaArmatures.beforePose(playerModel);
        playerModel.m_6839_(player, position, speed, partialTick);
        playerModel.m_6973_(player, position, speed, bob, 0.0F, 0.0F);
        VanillaArmatures.afterPose(playerModel, player);

        ResourceLocation skin = renderer.m_5478_(player);
        poseStack.m_85836_();
        // Drop from the eye to the body, turned and flipped into model space
        float eye = player.m_20192_();
        // Subtracting the eye height moves the origin from the eye down to the feet, and
        // BODY_BEHIND pushes the body 0.4 along z. The 180° turn and the (-1, -1, 1) scale then
        // flip the axes into model space.
        poseStack.m_252880_(0.0F, -eye, BODY_BEHIND);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        // Vanilla's living-entity model offset
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        for (HumanoidArm arm : HumanoidArm.values()) {
            ModelPart armPart = arm == HumanoidArm.RIGHT ? playerModel.f_102811_ : playerModel.f_102812_;
            ModelPart sleeve = arm == HumanoidArm.RIGHT ? playerModel.f_103375_ : playerModel.f_103374_;
            // The arm and the sleeve are drawn from the same skin with different render types.
            armPart.m_104301_(poseStack, buffers.m_6299_(RenderType.m_110446_(skin)), light, OverlayTexture.f_118083_);
            sleeve.m_104301_(poseStack, buffers.m_6299_(RenderType.m_110473_(skin)), light, OverlayTexture.f_118083_);
            // The arm matching m_5737_ takes m_21205_, and the other arm takes m_21206_; an empty
            // stack skips the item step.
            ItemStack item = arm == player.m_5737_() ? player.m_21205_() : player.m_21206_();
            if (item.m_41619_()) {
                continue;
            }
            // A nested push per item applies the model's arm transform, two rotations, and a nudge
            // of 1/16 sideways (negative for the left arm), 0.125 up and -0.625 along z. It is
            // popped before the next arm.
            poseStack.m_85836_();
            playerModel.m_6002_(arm, poseStack);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            poseStack.m_252880_((arm == HumanoidArm.LEFT ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
            // Third-person hand contexts are used, with the left-hand flag passed to match.
            ItemDisplayContext display = arm == HumanoidArm.LEFT
                    ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            Minecraft.m_91087_().m_91290_().m_234586_()
                    .m_269530_(player, item, display, arm == HumanoidArm.LEFT, poseStack, buffers, light);
            poseStack.m_85849_();
        }
        // Matches the push made before the arms were drawn.
        poseStack.m_85849_();
        return true;
    }
}

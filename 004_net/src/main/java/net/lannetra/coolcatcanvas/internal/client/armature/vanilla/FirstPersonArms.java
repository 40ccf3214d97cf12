/*
 * Draws the local player's arms, sleeves and held items in first person from the pose of the full
 * player model. Every gate returns false and draws nothing, leaving the caller to draw normally.
 * These gates are: a vanilla model, the player's state, the animator and the renderer type. Once
 * they pass, the player's armature state is extracted and the model is prepared and posed as the
 * renderer would, with the armature hooks around the vanilla pose calls. The pose stack then moves
 * from the eyes to the model origin, and each side's arm, sleeve and item are drawn.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModel;
import net.lannetra.coolcatcanvas.api.client.armature.vanilla.VanillaModels;
import net.lannetra.coolcatcanvas.internal.mixin.client.armature.PlayerRendererInvoker;
import net.minecraft.class_1007;
import net.minecraft.class_1299;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_922;

/**
 * Draws the local player's own arms, sleeves and held items in first person,
 * posed through the player's armature, when its vanilla model asks for it.
 */
public final class FirstPersonArms {
    /** How far the body sits behind the eyes. */
    private static final float BODY_BEHIND = 0.4F;

    /**
     * Not instantiable; only the static draw is used.
     */
    private FirstPersonArms() {
    }

    /** @return whether the arms were drawn */
    public static boolean draw(float partialTick, class_4587 poseStack, class_4597 buffers,
                               class_746 player, int light) {
        VanillaModel model = VanillaModels.find(class_1299.field_6097);
        if (model == null || player.method_5767() || player.method_7325()
                || !model.test(player)) return false;
        Animator animator = VanillaArmatures.animator(player);
        // A null animator means the player has no armature instance, so vanilla arms are drawn
        // instead.
        if (animator == null || !model.showsFirstPersonArms(animator)) return false;

        class_897<? super class_746> found =
                class_310.method_1551().method_1561().method_3953(player);
        // Only a renderer of class class_1007 goes on; the pattern binds it for the calls below.
        if (!(found instanceof class_1007 renderer)) return false;

        // Runs before the model properties are set and the model is posed.
        VanillaArmatures.extract((class_922) renderer, player, partialTick);
        class_591<class_742> playerModel = renderer.method_4038();
        PlayerRendererInvoker fitted = (PlayerRendererInvoker) renderer;

        // The same state the renderer prepares for drawing itself.
        fitted.coolcatcanvas$setModelProperties(player);
        playerModel.field_3447 = player.method_6055(partialTick);
        playerModel.field_3449 = player.method_5765();
        playerModel.field_3448 = player.method_6109();
        // Clamped so the progress value never exceeds 1.
        float progress = Math.min(1F, player.field_42108.method_48570(partialTick));
        float position = player.field_42108.method_48572(partialTick);
        // Whole ticks plus the partial tick, e.g. 120 + 0.25 gives 120.25.
        float age = player.field_6012 + partialTick;
        // beforePose and afterPose bracket both vanilla posing calls, so the armature hooks wrap
        // the whole vanilla pose.
        VanillaArmatures.beforePose(playerModel);
        playerModel.method_17086(player, position, progress, partialTick);
        playerModel.method_17087(player, position, progress, age, 0F, 0F);
        VanillaArmatures.afterPose(playerModel, player);

        // One skin feeds both layers, each drawn with a different render type.
        class_2960 skin = renderer.method_4216(player);
        poseStack.method_22903();
        // From the eyes down to the feet, then behind them.
        poseStack.method_46416(0F, -player.method_5751(), BODY_BEHIND);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180F));
        poseStack.method_22905(-1F, -1F, 1F); // model space is Y-down
        // Down to the model's origin.
        poseStack.method_46416(0F, -1.501F, 0F);
        // Runs once per value of class_1306, choosing the matching arm and sleeve parts.
        for (class_1306 side : class_1306.values()) {
            class_630 arm = side == class_1306.field_6183 ? playerModel.field_3401 : playerModel.field_27433;
            class_630 sleeve = side == class_1306.field_6183 ? playerModel.field_3486 : playerModel.field_3484;
            // Both the arm and the sleeve use the overlay constant class_4608.field_21444 rather
            // than a per-entity overlay.
            arm.method_22698(poseStack, buffers.getBuffer(class_1921.method_23572(skin)), light, class_4608.field_21444);
            sleeve.method_22698(poseStack, buffers.getBuffer(class_1921.method_23580(skin)), light, class_4608.field_21444);

            // The side equal to method_6068 gets the method_6047 stack, and the other side gets
            // the method_6079 stack.
            class_1799 stack = side == player.method_6068() ? player.method_6047() : player.method_6079();
            if (!stack.method_7960()) {
                // The held item, placed at the posed hand.
                poseStack.method_22903();
                playerModel.method_2803(side, poseStack);
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90F));
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(180F));
                // The sideways offset is -1/16 for field_6182 and +1/16 for the other side.
                poseStack.method_46416((side == class_1306.field_6182 ? -1F : 1F) / 16F, 0.125F, -0.625F);
                class_811 display = side == class_1306.field_6182
                        ? class_811.field_4323 : class_811.field_4320;
                // The boolean passed here is true only for the field_6182 side.
                class_310.method_1551().method_1561().method_43336().method_3233(player, stack, display,
                        side == class_1306.field_6182, poseStack, buffers, light);
                poseStack.method_22909();
            }
        }
        // Restores the caller's stack before reporting that the arms were drawn.
        poseStack.method_22909();
        return true;
    }

}

package net.lannetra.coolcatcanvas.internal.mixin.client.armature;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.BendablePart;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.LimbBend;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves the hand space of a bendable arm to the arm's bent end pose,
 * so things placed in the hand follow the bend instead of the whole limb.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {

        @Shadow protected abstract ModelPart m_102851_(HumanoidArm arm);

        /**
         * At the tail, after vanilla has moved poseStack into the arm, so the bent end pose is
         * added on top of it.
         */
        @Inject(method = "translateToHand", at = @At("TAIL"))
        private void coolcatlib$followBentArm(final HumanoidArm arm, final PoseStack poseStack, final CallbackInfo ci) {
                // The part m_102851_ returns for this arm is the one whose bend the hand follows.
                LimbBend.followEnd(BendablePart.of(m_102851_(arm)), poseStack);
        }

}

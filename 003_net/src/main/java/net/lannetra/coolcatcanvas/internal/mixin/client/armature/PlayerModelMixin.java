/*
 * After the player model places the hand, moves the pose stack to the bent end of that arm's part,
 * picked by side; the part goes through BendablePart.of to LimbBend.followEnd.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.armature;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.BendablePart;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.LimbBend;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** What {@link HumanoidModelMixin} does, for the player model's arm parts. */
@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin {

        @Inject(method = "translateToHand", at = @At("TAIL"))
        private void coolcatlib$followBentArm(final HumanoidArm arm, final PoseStack poseStack, final CallbackInfo ci) {
                // The cast through Object is the usual way for a mixin to reach its target's
                // fields.
                final PlayerModel<?> model = (PlayerModel<?>) (Object) this;
                // RIGHT picks f_102811_; any other arm value picks f_102812_.
                final ModelPart bendable = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;

                LimbBend.followEnd(BendablePart.of(bendable), poseStack);
        }

}

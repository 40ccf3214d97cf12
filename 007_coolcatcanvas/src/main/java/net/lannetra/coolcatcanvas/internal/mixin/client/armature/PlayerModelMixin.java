/*
 * Applies the same hand-follow adjustment to player models once translateToHand finishes. It picks
 * the right or left arm part directly and passes its bend state to LimbBend.followEnd.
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

@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin {
	@Inject(method = "translateToHand", at = @At("TAIL"))
	private void coolcatlib$followBentArm(HumanoidArm arm, PoseStack poseStack, CallbackInfo ci) {
		// The double cast is needed because the mixin type itself is not a PlayerModel; casting
		// through Object lets it reach the target's arm fields.
		PlayerModel<?> self = (PlayerModel<?>) (Object) this;
		ModelPart part = arm == HumanoidArm.RIGHT ? self.rightArm : self.leftArm;
		LimbBend.followEnd(BendablePart.of(part), poseStack);
	}
}

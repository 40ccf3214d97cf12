// Stand-in for the game's PlayerModel (net.minecraft.client.model): the humanoid model with its outer layer parts.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.BendablePart;
import net.lannetra.coolcatcanvas.internal.client.armature.vanilla.LimbBend;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;

    public PlayerModel(ModelPart root) {
        super(root);
        this.leftSleeve = root.getChild("left_sleeve");
        this.rightSleeve = root.getChild("right_sleeve");
        this.leftPants = root.getChild("left_pants");
        this.rightPants = root.getChild("right_pants");
        this.jacket = root.getChild("jacket");
    }

    @Override
    protected Iterable<ModelPart> parts() {
        return List.of(head, hat, body, jacket, rightArm, rightSleeve, leftArm, leftSleeve, rightLeg, rightPants, leftLeg, leftPants);
    }

    @Override
    public void translateToHand(HumanoidArm arm, PoseStack poseStack) {
        getArm(arm).translateAndRotate(poseStack);
        // CoolCatLib's PlayerModelMixin.
        LimbBend.followEnd(BendablePart.of(arm == HumanoidArm.RIGHT ? rightArm : leftArm), poseStack);
    }
}

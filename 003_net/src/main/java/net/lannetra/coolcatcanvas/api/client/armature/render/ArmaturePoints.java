package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.internal.client.render.Poses;

import org.joml.Matrix4f;

/**
 * Moves a pose stack onto a named armature point, so anything can be drawn there.
 */
public final class ArmaturePoints {

    private ArmaturePoints() {}

    /**
     * Move <code>poseStack</code> onto the named point of <code>frame</code>, through
     * the armature's model transform and the point's matrix, scaled by 16.
     *
     * @return {@code false} if <code>frame</code> has no matrix for <code>point</code>;
     *         the pose stack is then left as it was
     */
    public static boolean moveTo(ArmatureFrame frame, String point, PoseStack poseStack) {
        Matrix4f matrix = frame.pointMatrix(point);
        // Nothing has been pushed or multiplied yet, so the stack is unchanged.
        if (matrix == null) return false;
        BakedArmature armature = frame.armature();
        // The model transform comes before the point matrix; swapping them misplaces the point.
        Poses.mulPose(poseStack, ArmatureDraw.modelTransform(armature));
        Poses.mulPose(poseStack, matrix);
        // Applied last, so the scale happens in the point's own space.
        poseStack.m_85841_(16.0F, 16.0F, 16.0F);
        return true;
    }

}

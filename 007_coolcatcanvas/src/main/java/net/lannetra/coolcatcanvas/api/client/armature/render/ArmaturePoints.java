package net.lannetra.coolcatcanvas.api.client.armature.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;

import org.joml.Matrix4f;

/**
 * Moves a pose stack to a named point's transform, for drawing anything an
 * armature doesn't carry — a block prop, a particle emitter, a text tag.
 */
public final class ArmaturePoints {

    private ArmaturePoints() {

    }

    /**
     * Moves {@code poseStack} to {@code point}'s transform of the armature
     * behind {@code frame}. Returns {@code false} and leaves the stack
     * untouched when the point isn't part of the model.
     */
    public static boolean moveTo(ArmatureFrame frame, String point, PoseStack poseStack) {
        // A null means the point isn't in the model; the method returns before touching the stack.
        Matrix4f matrix = frame.pointMatrix(point);
        if (matrix == null) {
            return false;
        }
        BakedArmature armature = frame.armature();
        // The model transform goes first, then the point's matrix, the same order modelToWorld
        // chains them in the renderers.
        poseStack.mulPose(ArmatureDraw.modelTransform(armature));
        poseStack.mulPose(matrix);
        poseStack.scale(16, 16, 16); // block units to pixels
        return true;
    }
}

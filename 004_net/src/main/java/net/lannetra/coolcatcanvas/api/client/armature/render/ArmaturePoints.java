package net.lannetra.coolcatcanvas.api.client.armature.render;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureDraw;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureFrame;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

/**
 * Guarded access to {@link ArmatureFrame#pointMatrix rig points}' pose transforms for
 * renderers and attachments.
 */
public final class ArmaturePoints {
    private ArmaturePoints() {}

    /**
     * Move a stack to a point of {@code frame}'s pose: multiplies in the armature's
     * {@link ArmatureDraw#modelTransform model transform}, then the point's matrix, then scales by 16.
     * No-op (returning {@code false}) if the point is absent, so callers can gate any
     * point-dependent work:
     * <pre>{@code
     * if (ArmaturePoints.moveTo(frame, "held_point", stack)) { ...held pose... }
     * }</pre>
     */
    public static boolean moveTo(ArmatureFrame frame, String point, class_4587 poseStack) {
        // Null means the frame has no such point.
        var matrix = frame.pointMatrix(point);
        if (matrix == null) return false;
        BakedArmature armature = frame.armature();
        // Order matters: model transform, then the point matrix, then ×16 last. This mutates the
        // stack, so callers push before and pop after, whatever the result.
        poseStack.method_34425(ArmatureDraw.modelTransform(armature));
        poseStack.method_34425(matrix);
        poseStack.method_22905(16, 16, 16);
        return true;
    }
}

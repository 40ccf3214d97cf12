package net.lannetra.coolcatcanvas.internal.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.ARGB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class Poses {
    /**
     * Shared scratch matrix, overwritten by every mulPose call.
     */
    private static final Matrix3f NORMAL = new Matrix3f();

    private Poses() {}

    /**
     * Multiplies the current pose by the given matrix. The normal matrix is
     * multiplied by the matrix's inverse-transpose.
     */
    public static void mulPose(PoseStack poseStack, Matrix4f matrix) {
        PoseStack.Pose last = poseStack.last();
        last.pose().mul(matrix);

        matrix.normal(NORMAL);
        // Example: scale 2 gives a normal matrix of 0.5 times identity, determinant 0.125, cube
        // root 0.5, so it is scaled by 2 back to identity.
        float determinant = NORMAL.determinant();
        // Near-singular matrices are left unscaled, since a zero cube root would make the factor
        // infinite.
        if (Math.abs(determinant) > 1e-12F) {
            // Strip uniform scale so normals stay unit length for lighting.
            NORMAL.scale(1.0F / (float) Math.cbrt(Math.abs(determinant)));
        }
        last.normal().mul(NORMAL);
    }

    /**
     * Transforms a normal by the pose's normal matrix and normalizes the result.
     */
    public static Vector3f transformNormal(PoseStack.Pose pose, float x, float y, float z, Vector3f out) {
        return pose.normal().transform(x, y, z, out).normalize();
    }

    public static void vertex(VertexConsumer consumer, float x, float y, float z, int argb,
            float u, float v, int overlay, int light, float nx, float ny, float nz) {
        // Channels become 0..1 floats, so 255 maps to 1.0.
        consumer.vertex(x, y, z,
                ARGB.red(argb) / 255.0F,
                ARGB.green(argb) / 255.0F,
                ARGB.blue(argb) / 255.0F,
                ARGB.alpha(argb) / 255.0F,
                u, v, overlay, light, nx, ny, nz);
    }

    public static int argb(float red, float green, float blue, float alpha) {
        // Casts truncate: 0.5 gives 127 and only 1.0 gives 255. ARGB.color takes alpha first.
        return ARGB.color((int) (alpha * 255F), (int) (red * 255F), (int) (green * 255F), (int) (blue * 255F));
    }
}

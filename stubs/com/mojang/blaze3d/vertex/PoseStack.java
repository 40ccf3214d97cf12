// Stand-in for the game's PoseStack (com.mojang.blaze3d.vertex): only what CoolCatLib calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose last = poses.getLast();
        last.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) last.normal.scale(-1.0F);
            return;
        }
        float ix = 1.0F / x, iy = 1.0F / y, iz = 1.0F / z;
        float cube = (float) Math.cbrt(ix * iy * iz);
        last.normal.scale(cube * ix, cube * iy, cube * iz);
    }

    public void mulPose(Quaternionf rotation) {
        Pose last = poses.getLast();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    public void mulPose(Matrix4f matrix) {
        Pose last = poses.getLast();
        last.pose.mul(matrix);
        last.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    public void rotateAround(Quaternionf rotation, float x, float y, float z) {
        Pose last = poses.getLast();
        last.pose.rotateAround(rotation, x, y, z);
        last.normal.rotate(rotation);
    }

    public void pushPose() {
        Pose last = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        /**
         * This stub always normalizes the transformed normal, while the game skips the normalizing
         * when the pose's normals are trusted, as they are after only rotations and uniform
         * scales.
         */
        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }

        public Vector3f transformNormal(Vector3f normal, Vector3f out) {
            return transformNormal(normal.x(), normal.y(), normal.z(), out);
        }
    }
}

/*
 * Holds one evaluated pose of a BakedArmature: per-joint transform and normal matrices,
 * visibility, tint and glow flags, a model-to-world matrix and attached props, all sized by
 * jointCount and filled by package code. The getters return these objects directly. pointMatrix
 * turns a named point, or failing that a joint pivot, into a new matrix built from the joint
 * transform.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

public final class ArmatureFrame {
    final BakedArmature armature;
    /**
     * The getters return these matrices themselves, not copies, so a caller holding one sees later
     * writes.
     */
    final Matrix4f[] joints;
    final Matrix3f[] normals;
    final boolean[] visible;
    final boolean[] glow;
    final int[] tint;
    final Matrix4f modelToWorld = new Matrix4f();
    final List<ObjProp> props = new ArrayList<>();

    ArmatureFrame(BakedArmature armature) {
        int n = armature.jointCount();
        this.armature = armature;
        this.joints = new Matrix4f[n];
        this.normals = new Matrix3f[n];
        for (int i = 0; i < n; i++) {
            this.joints[i] = new Matrix4f();
            this.normals[i] = new Matrix3f();
        }
        // visible and glow start false and tint starts 0 until package code fills them.
        this.visible = new boolean[n];
        this.tint = new int[n];
        this.glow = new boolean[n];
    }

    public BakedArmature armature() {
        return armature;
    }

    public Matrix4fc joint(int index) {
        return joints[index];
    }

    @Nullable
    public Matrix4fc joint(String traversalName) {
        int index = armature.jointIndex(traversalName);
        // An unknown name gives null; the int overload has no such check and throws for an
        // out-of-range index.
        return index < 0 ? null : joints[index];
    }

    public Matrix3f normal(int index) {
        return normals[index];
    }

    public boolean visible(int index) {
        return visible[index];
    }

    public int tint(int index) {
        return tint[index];
    }

    public boolean glows(int index) {
        return glow[index];
    }

    public List<ObjProp> props() {
        return props;
    }

    public int pointJoint(String name) {
        ArmaturePoint point = armature.point(name);
        // A named point maps to its joint; otherwise the name is tried as a joint name, and a
        // negative result means neither matched.
        return point != null ? point.joint() : armature.jointIndex(name);
    }

    public Matrix4fc modelToWorld() {
        return modelToWorld;
    }

    @Nullable
    public Matrix4f pointMatrix(String locator) {
        ArmaturePoint point = armature.point(locator);
        if (point != null) {
            // Copies the joint matrix so the frame is left unchanged, then translates to the point
            // and rotates in Z, Y, X order.
            Matrix4f matrix = new Matrix4f(joints[point.joint()])
                    .translate(point.position().x(), point.position().y(), point.position().z());
            return matrix.rotateZYX(point.rotation().z(), point.rotation().y(), point.rotation().x());
        }
        // Fall back to the joint's pivot when no named point exists
        Joint joint = armature.joint(locator);
        if (joint == null) return null;
        return new Matrix4f(joints[joint.index()])
                .translate(joint.pivot().x(), joint.pivot().y(), joint.pivot().z());
    }

    @Nullable
    public Vector3f worldPosition(String locator) {
        Matrix4f matrix = pointMatrix(locator);
        if (matrix == null) return null;
        // Uses only the translation of the point matrix and maps it through modelToWorld.
        return modelToWorld.transformPosition(matrix.getTranslation(new Vector3f()));
    }
}

package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.Arrays;

import net.minecraft.util.Mth;

/**
 * A mutable per-joint pose over a {@link BakedArmature}: rotation, position,
 * scale, bend, cover and a hidden flag for every joint.
 */
public final class ArmaturePose {
    final BakedArmature armature;
    final float[] rotation;  // joint → rx ry rz (radians)
    final float[] position;   // joint → tx ty tz
    final float[] scale;      // joint → sx sy sz (1 = unscaled)
    final boolean[] hidden;   // joint → hidden flag
    final float[] bend;        // joint → bend amount (radians), bend direction (radians), unused
    final float[] cover;   // joint → four cover values
    /** Number of floats {@link #read} writes per joint. */
    public static final int VALUES = 17;

    /**
     * Every per-joint array uses a stride of 3 floats, except cover at 4 and hidden at 1. Joint j
     * starts at j * stride.
     */
    ArmaturePose(BakedArmature armature) {
        int n = armature.jointCount();
        this.armature = armature;
        this.rotation = new float[n * 3];
        this.position = new float[n * 3];
        this.scale = new float[n * 3];
        this.hidden = new boolean[n];
        this.bend = new float[n * 3];
        this.cover = new float[n * 4];
        reset();
    }

    /** Back to the bind state (zero rotation, zero position, full scale, nothing hidden). */
    void reset() {
        Arrays.fill(rotation, 0f);
        Arrays.fill(position, 0f);
        // Scale starts at 1 because scale() multiplies. A start of 0 would keep every joint at
        // zero size.
        Arrays.fill(scale, 1f);
        Arrays.fill(hidden, false);
        Arrays.fill(bend, 0f);
        Arrays.fill(cover, 0f);
    }

    /** Copies a joint's values into {@code out}: rotation, position, scale, bend,
     *  cover, then 1 or 0 for the hidden flag ({@link #VALUES} floats). */
    public void read(int joint, float[] out) {
        // Out must hold at least VALUES floats. For joint 2 the rotation is copied from
        // rotation[6..8] into out[0..2].
        System.arraycopy(rotation, joint * 3, out, 0, 3);
        System.arraycopy(position, joint * 3, out, 3, 3);
        System.arraycopy(scale, joint * 3, out, 6, 3);
        System.arraycopy(bend, joint * 3, out, 9, 3);
        System.arraycopy(cover, joint * 4, out, 12, 4);
        out[16] = hidden[joint] ? 1f : 0f;
    }

    /** Bends a joint: adds {@code degrees} to its bend amount and sets its bend
     *  direction to {@code direction} degrees. */
    public ArmaturePose bend(String joint, float degrees, float direction) {
        int j = armature.jointIndex(joint);
        // An unknown joint name is ignored, so the chain of calls still continues.
        if (j < 0) return this;
        // The bend amount accumulates across calls, but the direction is replaced. For example,
        // two bend(j, 45, 0) calls store about 1.5708 radians.
        bend[j * 3] += degrees * Mth.DEG_TO_RAD;
        bend[j * 3 + 1] = direction * Mth.DEG_TO_RAD;
        return this;
    }

    public BakedArmature armature() {
        return armature;
    }

    public ArmaturePose rotate(String joint, float x, float y, float z) {
        return rotate(armature.jointIndex(joint), x, y, z);
    }

    /** Adds a rotation in degrees; x and y are stored negated. */
    public ArmaturePose rotate(int joint, float x, float y, float z) {
        if (joint < 0) return this;
        // Reading back through rotation(String) negates x and y again. So rotate(j, 30, 0, 0)
        // stores about -0.5236 and reads back as 30.
        rotation[joint * 3] -= x * Mth.DEG_TO_RAD;
        rotation[joint * 3 + 1] -= y * Mth.DEG_TO_RAD;
        rotation[joint * 3 + 2] += z * Mth.DEG_TO_RAD;
        return this;
    }

    /** Replaces a joint's rotation instead of adding to it. */
    public ArmaturePose setRotation(String joint, float x, float y, float z) {
        int j = armature.jointIndex(joint);
        if (j < 0) return this;
        // The rotation is zeroed first so that rotate's addition acts as a set while keeping its
        // sign convention.
        rotation[j * 3] = 0f;
        rotation[j * 3 + 1] = 0f;
        rotation[j * 3 + 2] = 0f;
        return rotate(j, x, y, z);
    }

    /** A joint's accumulated rotation in degrees, in the {@code rotate} convention;
     *  zeros for an unknown joint. */
    public float[] rotation(String joint) {
        int j = armature.jointIndex(joint);
        // The factor 57.295776 is 180/π, which converts radians to degrees.
        if (j < 0) return new float[3];
        return new float[]{
                -rotation[j * 3] * 57.295776F,
                -rotation[j * 3 + 1] * 57.295776F,
                rotation[j * 3 + 2] * 57.295776F};
    }

    /** Adds to a joint's position; x is stored negated. */
    public ArmaturePose translate(String joint, float x, float y, float z) {
        return translate(armature.jointIndex(joint), x, y, z);
    }

    public ArmaturePose translate(int joint, float x, float y, float z) {
        if (joint < 0) return this;
        // X is negated here, the same way rotate negates x.
        position[joint * 3] -= x;
        position[joint * 3 + 1] += y;
        position[joint * 3 + 2] += z;
        return this;
    }

    /** Scale a joint (by name) — multiplies, so several calls stack. */
    public ArmaturePose scale(String joint, float x, float y, float z) {
        return scale(armature.jointIndex(joint), x, y, z);
    }

    public ArmaturePose scale(int joint, float x, float y, float z) {
        if (joint < 0) return this;
        // A factor of 0 sticks until reset(), because every later call multiplies into it.
        scale[joint * 3] *= x;
        scale[joint * 3 + 1] *= y;
        scale[joint * 3 + 2] *= z;
        return this;
    }

    /** Scale a joint uniformly. */
    public ArmaturePose scale(String joint, float s) {
        return scale(joint, s, s, s);
    }

    /** Marks a joint as hidden. */
    public ArmaturePose hide(String joint) {
        int j = armature.jointIndex(joint);
        if (j >= 0) hidden[j] = true;
        return this;
    }

}

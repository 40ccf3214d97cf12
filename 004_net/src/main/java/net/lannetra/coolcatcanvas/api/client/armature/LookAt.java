package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.function.Function;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Rotates a joint to face a world-space target at render time.
 *
 * <p>With no target set, a living entity mirrors its own head angles;
 * otherwise the nearest player within {@link #range(double)} blocks is
 * tracked. Output is additive into the joint's euler rotation channels; with
 * no target found it rests at zero.
 */
public final class LookAt {
    private final String joint;
    private float weight = 1f;
    private float maxYaw = 75f;
    private float maxPitch = 45f;
    private float smoothing;
    private double range = 8.0;
    private @Nullable Function<ArmatureContext, @Nullable class_243> target;

    /**
     * Smoothed angles persist across apply calls; until the first call sets them, the next result
     * snaps instead of easing.
     */
    private float yaw;   // smoothed state, radians
    private float pitch;
    private boolean started;

    LookAt(String joint) {
        this.joint = joint;
    }

    public String joint() {
        return joint;
    }

    /** Blend amount with the clip's own pose, 0 (off) to 1. */
    public LookAt weight(float weight) {
        this.weight = class_3532.method_15363(weight, 0f, 1f);
        return this;
    }

    public LookAt maxYaw(float degrees) {
        // Negative limits become zero, which holds that axis at zero after clamping.
        this.maxYaw = Math.max(0f, degrees);
        return this;
    }

    public LookAt maxPitch(float degrees) {
        this.maxPitch = Math.max(0f, degrees);
        return this;
    }

    /** Ease time in seconds (0 = snap). */
    public LookAt smoothing(float seconds) {
        this.smoothing = Math.max(0f, seconds);
        return this;
    }

    /** Nearest-player auto-target range in blocks. */
    public LookAt range(double blocks) {
        this.range = blocks;
        return this;
    }

    /** Overrides auto-targeting with a function computed per frame. */
    public LookAt target(Function<ArmatureContext, @Nullable class_243> target) {
        this.target = target;
        return this;
    }

    /**
     * Does nothing when the joint is absent; otherwise adds weighted pitch and yaw onto the pose,
     * so several LookAts on one joint sum.
     */
    void apply(ArmaturePose pose, ArmatureContext ctx, Matrix4fc modelToWorld, float dt) {
        int idx = pose.armature.jointIndex(joint);
        if (idx < 0) {
            return;
        }
        float wantYaw = 0f;
        float wantPitch = 0f;
        class_243 aim = target != null ? target.apply(ctx) : null;
        // Pinned only with no target function and a living entity; a target function that returns
        // null skips the head mirror and the player search, so the joint eases toward zero.
        boolean pinned = aim == null && target == null && ctx.living() != null;
        if (pinned) {
            // Default: mirror the rendered entity's own head angles.
            wantYaw = -ctx.headYaw() * 0.017453292F;
            wantPitch = -ctx.headPitch() * 0.017453292F;
        } else {
            if (aim == null && target == null) {
                aim = nearestPlayer(ctx, range);
            }
            if (aim != null) {
                // World target into the model's own frame.
                Vector3f local = new Matrix4f(modelToWorld).invert()
                        .transformPosition(new Vector3f((float) aim.field_1352, (float) aim.field_1351,
                                (float) aim.field_1350));
                // Measured from the joint pivot, so the aim is relative to the joint rather than
                // the model origin.
                local.sub(pose.armature.joint(idx).pivot());
                float horizontal = class_3532.method_15355(local.x * local.x + local.z * local.z);
                wantYaw = (float) class_3532.method_15349(-local.x, -local.z);
                wantPitch = (float) class_3532.method_15349(local.y, horizontal);
            }
        }
        // Clamp to the configured limits, in radians.
        float limitYaw = maxYaw * 0.017453292F;
        float limitPitch = maxPitch * 0.017453292F;
        // Clamping before easing keeps the smoothed state inside the limits too.
        wantYaw = class_3532.method_15363(wantYaw, -limitYaw, limitYaw);
        wantPitch = class_3532.method_15363(wantPitch, -limitPitch, limitPitch);
        // The first call or zero smoothing snaps straight to the clamped angles.
        if (!started || smoothing <= 0f) {
            yaw = wantYaw;
            pitch = wantPitch;
            started = true;
        } else {
            // Exponential ease; after one smoothing period about 95% of the gap is closed. With dt
            // 0.05 and smoothing 0.5, t = 1 - e^-0.3, about 0.26.
            float t = 1f - (float) Math.exp(-dt * 3f / smoothing);
            yaw += (wantYaw - yaw) * t;
            pitch += (wantPitch - pitch) * t;
        }
        // Three channels per joint: pitch goes to the first, yaw to the second.
        pose.rotation[idx * 3] += pitch * weight;
        pose.rotation[idx * 3 + 1] += yaw * weight;
    }

    /**
     * Returns null when there is no level or no eligible player strictly inside range.
     */
    private static @Nullable class_243 nearestPlayer(ArmatureContext ctx, double range) {
        class_1937 level = ctx.level();
        if (level == null) {
            return null;
        }
        class_243 from = ctx.position();
        class_1657 best = null;
        // Squaring makes a negative range behave like its absolute value; a player exactly at
        // range is excluded.
        double bestSq = range * range;
        for (class_1657 player : level.method_18456()) {
            // Skip spectators and the rendered entity itself.
            if (!player.method_7325() && player != ctx.entity()) {
                double distSq = player.method_5707(from);
                if (distSq < bestSq) {
                    bestSq = distSq;
                    best = player;
                }
            }
        }
        if (best == null) {
            return null;
        }
        // Partial-tick position so the aim stays smooth between ticks.
        return best.method_5836(class_310.method_1551().method_60646().method_60637(false));
    }
}

package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * A per-owner head look-at applied on top of the pose: it reads the owner's live yaw/pitch, an
 * aim point or the nearest player, smooths toward it, and adds it to the joint's rotation,
 * clamped to a range of motion.
 */
public final class LookAt {
    private final String joint;
    private float weight = 1f;
    private float maxYaw = 75f;
    private float maxPitch = 45f;
    private float smoothing;
    private double range = 8.0;
    @Nullable
    private Function<ArmatureContext, @Nullable Vec3> target;
    /**
     * The smoothed angles, in radians, carried between frames. The first apply after creation
     * snaps straight to the target.
     */
    private float yaw;
    private float pitch;
    private boolean started;

    LookAt(String joint) {
        this.joint = joint;
    }

    public String joint() {
        return joint;
    }

    /**
     * Blend with the pose, 0 (off) to 1 (full).
     */
    public LookAt weight(float weight) {
        this.weight = Mth.clamp(weight, 0f, 1f);
        return this;
    }

    /**
     * The yaw range of motion, in degrees either side of straight ahead.
     */
    public LookAt maxYaw(float degrees) {
        this.maxYaw = Math.max(0f, degrees);
        return this;
    }

    /**
     * The pitch range of motion, in degrees up and down.
     */
    public LookAt maxPitch(float degrees) {
        this.maxPitch = Math.max(0f, degrees);
        return this;
    }

    /**
     * Time in seconds for tracking the target; 0 snaps immediately.
     */
    public LookAt smoothing(float seconds) {
        this.smoothing = Math.max(0f, seconds);
        return this;
    }

    /**
     * The nearest-player search distance in blocks; 0 never targets players.
     */
    public LookAt range(double blocks) {
        this.range = blocks;
        return this;
    }

    /**
     * Aim at the supplied point instead of the owner's head or the nearest player. Returning
     * <code>null</code> means no target.
     */
    public LookAt target(Function<ArmatureContext, @Nullable Vec3> point) {
        this.target = point;
        return this;
    }

    void apply(ArmaturePose pose, ArmatureContext context, Matrix4fc modelToWorld, float deltaTime) {
        int index = pose.armature.jointIndex(joint);
        if (index < 0) return;

        float wantYaw = 0f;
        float wantPitch = 0f;
        Vec3 world = target != null ? target.apply(context) : null;
        // With a target function set, a null result means no target, and the head relaxes toward
        // 0. Without a target function, living owners mirror their own head, and others look at
        // the nearest player.
        if (world == null && target == null && context.living() != null) {
            // No explicit point: mirror the owner's live head orientation.
            wantYaw = -context.headYaw() * Mth.DEG_TO_RAD;
            wantPitch = -context.headPitch() * Mth.DEG_TO_RAD;
        } else {
            if (world == null && target == null) world = nearestPlayer(context, range);
            if (world != null) {
                // The inverse brings the world point into model space. It is then measured from
                // the joint's rest pivot, not its posed position.
                Vector3f local = new Matrix4f(modelToWorld).invert()
                        .transformPosition(new Vector3f((float) world.x, (float) world.y, (float) world.z));
                local.sub(pose.armature.joint(index).pivot());
                float flat = Mth.sqrt(local.x * local.x + local.z * local.z);
                // A target along -Z gives yaw 0, and a target above the pivot gives positive
                // pitch.
                wantYaw = (float) Mth.atan2(-local.x, -local.z);
                wantPitch = (float) Mth.atan2(local.y, flat);
            }
        }
        wantYaw = Mth.clamp(wantYaw, -maxYaw * Mth.DEG_TO_RAD, maxYaw * Mth.DEG_TO_RAD);
        wantPitch = Mth.clamp(wantPitch, -maxPitch * Mth.DEG_TO_RAD, maxPitch * Mth.DEG_TO_RAD);

        if (!started || smoothing <= 0f) {
            yaw = wantYaw;
            pitch = wantPitch;
            started = true;
        } else {
            // An exponential approach that covers about 95% of the gap (1 - e^-3) in `smoothing`
            // seconds. For example, dt 0.05 with smoothing 0.5 follows 1 - e^-0.3 ≈ 26% this
            // frame.
            float follow = 1f - (float) Math.exp(-deltaTime * 3f / smoothing);
            yaw += (wantYaw - yaw) * follow;
            pitch += (wantPitch - pitch) * follow;
        }

        // Three rotation values per joint, with X (pitch) first and Y (yaw) second. These are
        // added to the posed rotation, scaled by weight.
        pose.rotation[index * 3] += pitch * weight;
        pose.rotation[index * 3 + 1] += yaw * weight;
    }

    @Nullable
    private static Vec3 nearestPlayer(ArmatureContext context, double range) {
        Level level = context.level();
        if (level == null) return null;
        Vec3 from = context.position();
        Player nearest = null;
        // Only players strictly closer than range qualify, so range 0 finds none.
        double best = range * range;
        for (Player player : level.players()) {
            // Spectators and the owner itself are never targets.
            if (player.isSpectator() || player == context.entity()) continue;
            double distance = player.distanceToSqr(from);
            if (distance < best) {
                best = distance;
                nearest = player;
            }
        }
        if (nearest == null) return null;
        return nearest.getEyePosition(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }
}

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
 * Rotates a joint toward a target every frame - the engine behind heads that
 * track the player, turrets that aim, eyes that follow.
 *
 * <p>The target is whatever the {@code target} function returns: return a
 * world position to face it, or {@code null} to hold the default rotation.
 * With no custom target the look follows the entity yaw/pitch, or the nearest
 * player when there is no living entity.
 *
 * <p>Limits clamp how far the joint may turn, and {@link #smoothing} eases the
 * turn over time so the joint swings toward the target instead of snapping.
 */
public final class LookAt {
    private final String joint;
    private float weight = 1.0f;
    private float maxYaw = 75.0f;
    private float maxPitch = 45.0f;
    private float smoothing;
    private double range = 8.0;
    private @Nullable Function<ArmatureContext, @Nullable Vec3> target;
    // Smoothed state carried across frames
    private float yaw;
    private float pitch;
    /**
     * Set by the first apply, which snaps straight to the target so easing never starts from a
     * zero angle.
     */
    private boolean started;

    LookAt(String joint) {
        this.joint = joint;
    }

    public String joint() {
        return this.joint;
    }

    /** How much of the look is applied on top of the pose (0-1). */
    public LookAt weight(float weight) {
        this.weight = Mth.m_14036_(weight, 0.0f, 1.0f);
        return this;
    }

    /** Maximum horizontal turn in degrees. */
    public LookAt maxYaw(float degrees) {
        this.maxYaw = Math.max(0.0f, degrees);
        return this;
    }

    /** Maximum vertical turn in degrees. */
    public LookAt maxPitch(float degrees) {
        this.maxPitch = Math.max(0.0f, degrees);
        return this;
    }

    /** Seconds to ease toward the target; 0 snaps instantly. */
    public LookAt smoothing(float seconds) {
        this.smoothing = Math.max(0.0f, seconds);
        return this;
    }

    /** Auto look-at radius in blocks, when no target is supplied. */
    public LookAt range(double blocks) {
        this.range = blocks;
        return this;
    }

    /** Custom target; return {@code null} to idle. */
    public LookAt target(Function<ArmatureContext, @Nullable Vec3> target) {
        this.target = target;
        return this;
    }

    /**
     * Adds this frame's look to the joint's pitch (x) and yaw (y) slots, since pose.rotation holds
     * three angles per joint. Does nothing when the armature has no joint by this name.
     */
    void apply(ArmaturePose pose, ArmatureContext context, Matrix4fc modelToWorld, float deltaTime) {
        int joint = pose.armature.jointIndex(this.joint);
        if (joint < 0) return;

        float wantYaw = 0;
        float wantPitch = 0;
        Vec3 point = this.target != null ? this.target.apply(context) : null;
        // Entity mode runs only when no custom target is set. A custom target that returns null
        // falls to the else branch with no point, so the wanted angles stay 0 and the joint idles.
        if (point == null && this.target == null && context.living() != null) {
            // Entity mode: follow the entity's own head rotation
            wantYaw = -context.headYaw() * 0.017453292f;
            wantPitch = -context.headPitch() * 0.017453292f;
        } else {
            if (point == null && this.target == null) {
                point = nearestPlayer(context, this.range);
            }
            if (point != null) {
                // World target into model space, relative to the joint
                Vector3f local = new Matrix4f(modelToWorld).invert().transformPosition(
                        new Vector3f((float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_));
                local.sub(pose.armature.joint(joint).pivot());
                float horizontal = Mth.m_14116_(local.x * local.x + local.z * local.z);
                wantYaw = (float) Mth.m_14136_(-local.x, -local.z);
                wantPitch = (float) Mth.m_14136_(local.y, horizontal);
            }
        }

        // Clamp to the allowed cone
        wantYaw = Mth.m_14036_(wantYaw, -this.maxYaw * 0.017453292f, this.maxYaw * 0.017453292f);
        wantPitch = Mth.m_14036_(wantPitch, -this.maxPitch * 0.017453292f, this.maxPitch * 0.017453292f);

        // Ease toward the target
        if (!this.started || this.smoothing <= 0.0f) {
            this.yaw = wantYaw;
            this.pitch = wantPitch;
            this.started = true;
        } else {
            // Exponential easing that does not depend on frame rate. After smoothing seconds about
            // 95% of the gap is closed (1 - e^-3). With smoothing 0.5 and deltaTime 0.05, blend is
            // 1 - e^-0.3, about 0.26.
            float blend = 1.0f - (float) Math.exp(-deltaTime * 3.0f / this.smoothing);
            this.yaw += (wantYaw - this.yaw) * blend;
            this.pitch += (wantPitch - this.pitch) * blend;
        }

        // The smoothed angles are stored unweighted. Weight scales only what is added on top of
        // the animated pose, so a weight change shows at once.
        pose.rotation[joint * 3] += this.pitch * this.weight;
        pose.rotation[joint * 3 + 1] += this.yaw * this.weight;
    }

    private static @Nullable Vec3 nearestPlayer(ArmatureContext context, double range) {
        Level level = context.level();
        if (level == null) return null;
        Vec3 origin = context.position();

        Player nearest = null;
        // Squared distances are compared against range squared, so range 8 accepts up to 64.
        // Strict less-than keeps the first of equally close players.
        double best = range * range;
        for (Player player : level.m_6907_()) {
            // The entity being animated never picks itself as a target.
            if (player.m_5833_() || player == context.entity()) continue;
            double distance = player.m_20238_(origin);
            if (distance < best) {
                best = distance;
                nearest = player;
            }
        }
        if (nearest == null) return null;
        // Eye height, so the block looks at the face rather than the feet
        return nearest.m_20299_(Minecraft.m_91087_().m_91296_());
    }
}

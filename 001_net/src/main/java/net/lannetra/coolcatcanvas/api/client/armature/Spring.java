package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureMesh;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Cheap secondary motion for one joint - hair, tails, ears, capes.
 *
 * <p>The joint's tip is pulled toward where it would rest, over-shoots,
 * ripples, and follows with delay. It is not cloth: there is no mesh, no
 * per-vertex work, and the simulation is one tip per joint.
 *
 * <p>Springs are stepped per frame, not per tick, with sub-steps for stability.
 *
 * <p>Call {@link #reset} whenever the body teleports, or the spring will swing
 * the bone across to catch up.
 */
public final class Spring {

    private final String joint;

    private float stiffness = 140f;
    private float damping = 12f;
    private float gravity = 0f;
    /** A bound in degrees, so a spring cannot fold through the armature. */
    private float maxAngle = 70f;
    private float weight = 1f;
    /** Non-positive keeps the bone's own length. */
    private float length = -1f;
    private boolean enabled = true;

    // Behaviour. Cheap by rule: every one of these is a few float operations a
    // step and a spring opts into none of them.

    /** Inextensible. */
    private boolean rope;
    /** Steady sideways pull in blocks per second squared. */
    private float wind;
    private final Vector3f windDirection = new Vector3f();
    /** How strongly sideways motion spins the tip about its own axis. */
    private float twist;
    private float mass = 1f;
    /** Quadratic drag. Surfaces, not tips. */
    private float airDrag;
    /** Fast and small. The shake a tail gets at a run. */
    private float flutter;
    /** Fraction of its length the segment may stretch or compress by. */
    private float stretch;
    /** Elasticity in 1/seconds squared. Gives the tip a pose to settle at. */
    private float bend;
    /** How much of the anchor's movement the tip moves with, 0 to 1. */
    private float follow;
    /** The anchor's speed in blocks per second, for flutter. */
    private float anchorSpeed;
    private final Vector3f targetVelocity = new Vector3f();

    /**
     * Spring tips seek each other apart, so hair does not merge into one
     * solid block. The radius and gap come from the collision settings.
     */
    private boolean bump;
    /** The armature's other springs, for separation. */
    Spring[] peers = new Spring[0];

    /** Other springs joined by distance constraints. */
    private final List<String> links = new ArrayList<>();
    /** The links resolved to springs. */
    Spring[] linked = new Spring[0];
    /** Whether this spring hauls its parent down when it overextends. */
    private boolean pulls;
    /** The spring above, in the tree, for {@link #pulls}. */
    @Nullable
    Spring above;
    /** 0 for elastic, 1 for rigid, between for tendons. */
    private float linkStiffness = 0.6f;
    /**
     * Tip collision. Balls are named points on the armature; boxes are read
     * from the level around the spring's own anchor, so a spring that cannot
     * reach the ground stops looking for it.
     */
    private final List<Collider> colliders = new ArrayList<>();
    private boolean blocks;
    private boolean entities;
    private float collisionRadius = 1f;
    private float bounce = 0.3f;
    private float friction = 0.4f;
    /** The simulation clock, for the wind's phase and the flutter. */
    private float clock;
    /** Beyond this the spring stops without hiding the rendering. 0 disables. */
    private float simulationDistance = 64f;
    /** The twist's own angle and speed. */
    private float twistAngle;
    private float twistSpeed;
    /** Decorrelates the wind of neighbouring springs. */
    private final float phase;
    /** Scratch space, reused every frame. */
    private final Vector3f pivotModel = new Vector3f();
    private final Vector3f targetModel = new Vector3f();
    private final Vector3f anchorWorld = new Vector3f();
    private final Vector3f targetWorld = new Vector3f();
    private final Vector3f lastTarget = new Vector3f();
    private final Vector3f accel = new Vector3f();
    private final Vector3f radial = new Vector3f();
    private final Vector3f across = new Vector3f();
    private final Vector3f normal = new Vector3f();
    private final Vector3f along = new Vector3f();
    private final Vector3f from = new Vector3f();
    private final Vector3f to = new Vector3f();
    private final Vector3f axis = new Vector3f();
    private final Vector3f scratch = new Vector3f();
    private final Vector3f worldAt = new Vector3f();
    private final Quaternionf swing = new Quaternionf();
    private final Quaternionf spin = new Quaternionf();
    private final Quaternionf placement = new Quaternionf();
    private final Quaternionf local = new Quaternionf();
    private final Matrix4f around = new Matrix4f();
    /**
     * The boxes within reach of the tip, world space, flattened six to a box.
     * Reused across frames.
     */
    private final List<AABB> found = new ArrayList<>();
    private float[] balls = new float[0];
    private float[] blockBox = new float[0];
    private float[] entityBox = new float[0];
    private int blockBoxes;
    private int entityBoxes;
    private int still;
    /**
     * Seconds since the cached world boxes were read; they are refreshed every
     * quarter second or when the anchor has moved.
     */
    private float worldAge = Float.MAX_VALUE;
    /** Seconds since the cached entity boxes were read: entities move, so theirs expire sooner. */
    private float entityAge = Float.MAX_VALUE;

    /** The tip's world position and its velocity, persistent between frames. */
    private final Vector3f tip = new Vector3f();
    private final Vector3f velocity = new Vector3f();
    private final Vector3f lastAnchor = new Vector3f();
    private boolean settled;

    private BakedArmature armature;
    /** Where the tip rests: the shape of the rig and nothing else. */
    private final Vector3f restTip = new Vector3f();

    Spring(String joint) {
        this.joint = joint;
        // The low 16 bits of the name's hash map onto 0 to 2π: 0 gives 0, 32768 gives about π. The
        // same joint name always gets the same phase.
        float hash = joint.hashCode() & 0xffff;
        phase = hash / 65535f * Mth.TWO_PI;
    }

    public String joint() {
        return joint;
    }

    /** Pull toward rest. Higher is stiffer. */
    public Spring stiffness(float stiffness) {
        this.stiffness = Math.max(0f, stiffness);
        return this;
    }

    /** Friction against the tip's motion. */
    public Spring damping(float damping) {
        this.damping = Math.max(0f, damping);
        return this;
    }

    /** Downward pull in blocks per second squared. Apply for hair, leave 0 for capes. */
    public Spring gravity(float gravity) {
        this.gravity = gravity;
        return this;
    }

    /** Push the tip up instead - a balloon string, a lighter-than-air ribbon. */
    public Spring buoyancy(float buoyancy) {
        this.gravity = -buoyancy;
        return this;
    }

    /** How much of the swing reaches the bone, 0 to 1. */
    public Spring weight(float weight) {
        this.weight = Mth.clamp(weight, 0f, 1f);
        return this;
    }

    /** Treat the bone as this many pixels long rather than its baked length. */
    public Spring length(float pixels) {
        this.length = pixels;
        // Clearing the cached armature makes the next apply re-run findRestTip, so the new length
        // takes effect.
        armature = null;
        return this;
    }

    /**
     * Make the segment inextensible: the tip is held within its length.
     * Slack is allowed - a string never pushes.
     */
    public Spring rope(boolean rope) {
        this.rope = rope;
        return this;
    }

    /**
     * Let a rope haul the spring above it down when it overextends, so the
     * lead moves the carried mob instead of the knot.
     */
    public Spring pulls(boolean pulls) {
        this.pulls = pulls;
        return this;
    }

    /** Steady sideways acceleration, in blocks per second squared. */
    public Spring wind(float wind) {
        this.wind = Math.max(0f, wind);
        return this;
    }

    /** Which way the wind blows. Normalized when not zero. */
    public Spring windDirection(float x, float y, float z) {
        this.windDirection.set(x, y, z);
        // A zero or near-zero direction is left as it is rather than normalized, so the steady
        // wind term adds nothing and never produces NaN.
        if (windDirection.lengthSquared() > 1.0e-8f) {
            windDirection.normalize();
        }
        return this;
    }

    /** Heavier slows every force's effect on this segment. */
    public Spring mass(float mass) {
        // The floor of 0.05 keeps the inverse mass in step at 20 or less.
        this.mass = Math.max(0.05f, mass);
        return this;
    }

    /**
     * Quadratic drag. Wide segments want more: it cannot be read from the
     * segment's length, so it is yours to set.
     */
    public Spring airDrag(float drag) {
        this.airDrag = Math.max(0f, drag);
        return this;
    }

    /** Fast small shake at speed: a tail flicking, fur blurring. */
    public Spring flutter(float flutter) {
        this.flutter = Math.max(0f, flutter);
        return this;
    }

    /** How far the tip may drift from its length, as a fraction. 0.3 is springy. */
    public Spring stretch(float stretch) {
        this.stretch = Mth.clamp(stretch, 0f, 0.5f);
        return this;
    }

    /** Elasticity: a bend force toward the rest direction. Gives the tip a pose. */
    public Spring bend(float bend) {
        this.bend = Math.max(0f, bend);
        return this;
    }

    /** How much of the anchor's own movement the tip moves with, from 0 to 1. */
    public Spring follow(float follow) {
        this.follow = Mth.clamp(follow, 0f, 1f);
        return this;
    }

    /**
     * Copy a fabric's physics, so a scalp and a cloth need one line rather
     * than nine.
     */
    public Spring fabric(Fabric fabric) {
        // These values are copied as given, without the clamps the individual setters apply.
        this.mass = fabric.mass;
        this.damping = fabric.damping;
        this.gravity = fabric.gravity;
        this.airDrag = fabric.airDrag;
        this.flutter = fabric.flutter;
        this.stretch = fabric.stretch;
        this.bend = fabric.bend;
        this.linkStiffness = fabric.linkStiffness;
        this.follow = fabric.follow;
        return this;
    }

    /** Spin about the segment's own axis, from sideways motion. */
    public Spring twist(float twist) {
        this.twist = Math.max(0f, twist);
        return this;
    }

    /**
     * Join the armature's bump field: this spring's tip pushes apart from the
     * others' that are near.
     */
    public Spring bump(boolean bump) {
        this.bump = bump;
        return this;
    }

    /** Extra gap this strand keeps from its neighbours, in pixels. */
    public Spring spacing(float pixels) {
        this.spacing = Math.max(0f, pixels);
        return this;
    }

    /** Whether this spring should feed the bump field. */
    boolean bumps() {
        return bump && enabled();
    }

    /** This strand's extra gap, in pixels. */
    private float spacing;

    /**
     * Join these springs with distance constraints, so the gap between the
     * two tips is held: the same player's two sleeves do not drift apart.
     */
    public Spring link(String... joints) {
        for (String joint : joints) {
            if (!links.contains(joint)) {
                links.add(joint);
            }
        }
        return this;
    }

    /** How firmly a link resists being squeezed together, 0 to 1. */
    public Spring linkStiffness(float stiffness) {
        this.linkStiffness = Mth.clamp(stiffness, 0f, 1f);
        return this;
    }

    /** The spring names this joins. */
    List<String> links() {
        return links;
    }

    /** Push the tip out of the world's blocks. */
    public Spring collideBlocks(boolean blocks) {
        this.blocks = blocks;
        return this;
    }

    /** Also collide with nearby living entities. */
    public Spring collideEntities(boolean entities) {
        this.entities = entities;
        return this;
    }

    /** The tip's radius, in pixels: how far from a surface it comes to rest. */
    public Spring collisionRadius(float pixels) {
        this.collisionRadius = Math.max(0f, pixels);
        return this;
    }

    /** Restitution, 0 to 1. 0 dies on contact, 1 bounces off whole. */
    public Spring bounce(float bounce) {
        this.bounce = Mth.clamp(bounce, 0f, 1f);
        return this;
    }

    /** Surface friction, 0 to 1. How hard fabric drags over what it touches. */
    public Spring friction(float friction) {
        this.friction = Mth.clamp(friction, 0f, 1f);
        return this;
    }

    /** A collider sphere at a named point on the armature, e.g. a leg joint. */
    private record Collider(String point, float radius) {
    }

    /**
     * Stop simulating this spring when the camera is farther than this many
     * blocks away. The rendering never stops, so nothing visibly vanishes.
     * Zero or less simulates at any distance.
     */
    public Spring simulationDistance(float blocks) {
        this.simulationDistance = blocks;
        return this;
    }

    /** How far the tip may swing from the rest direction, in degrees. */
    public Spring maxAngle(float degrees) {
        this.maxAngle = Math.max(0f, degrees);
        return this;
    }

    /** Push the tip off again when the body drives it inside a collider. */
    public Spring collider(String point, float radius) {
        colliders.add(new Collider(point, Math.max(0f, radius)));
        return this;
    }

    /** Switch the spring off. The bone snaps to rest and costs nothing. */
    public Spring enabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // Clearing settled means that switching back on re-seats the tip at rest instead of
            // resuming from stale state.
            settled = false;
        }
        return this;
    }

    /** Snap the tip to rest on the next evaluation. Use on teleport or respawn. */
    public void reset() {
        settled = false;
        twistAngle = 0f;
        twistSpeed = 0f;
    }

    boolean enabled() {
        return enabled && weight > 0f;
    }

    /**
     * Advance one frame and rotate the bone toward where the tip is. Unlike the
     * tip's position, the angle is not stored: it is read off the tip each time,
     * so at rest nothing carries and nothing drifts.
     */
    void apply(
            BakedArmature armature, int index, Matrix4f matrix, Matrix4fc modelToWorld, float deltaTime,
            Matrix4f[] posed
    ) {
        apply(armature, index, matrix, modelToWorld, deltaTime, posed, null);
    }

    void apply(
            BakedArmature armature, int index, Matrix4f matrix, Matrix4fc modelToWorld, float deltaTime,
            Matrix4f[] posed, @Nullable ArmatureContext context
    ) {
        // The rest tip is cached per baked armature and compared by identity. A rebake or a
        // different armature re-derives it and re-seats the tip.
        if (this.armature != armature) {
            this.armature = armature;
            findRestTip(armature, index);
            settled = false;
        }

        Joint joint = armature.joint(index);
        Vector3f pivot = matrix.transformPosition(pivotModel.set(joint.pivot()));
        Vector3f target = matrix.transformPosition(targetModel.set(restTip));
        Vector3f anchor = modelToWorld.transformPosition(anchorWorld.set(pivot));
        Vector3f rest = modelToWorld.transformPosition(targetWorld.set(target));

        float length = rest.distance(anchor);
        // A degenerate bone returns before any state is touched, so the matrix keeps the animated
        // pose.
        if (length < 1.0e-5f) {
            return;
        }
        // A block is 16 pixels, so a pixel is one sixteenth of a unit.
        // Collider radii are authored in pixels, so they are scaled out
        // through the tree once here.
        float modelLength = target.distance(pivot);
        // World units per model unit. For example, a bone 8 model units long that spans 0.5 blocks
        // gives 0.0625. The fallback of 1/16 only applies when the model length is zero.
        float pixels = modelLength > 1.0e-5f ? length / modelLength : 0.0625f;

        // Woken, re-seated or settled on another frame's state? Either way the
        // velocity no longer belongs to this one.
        if (!settled || anchor.distanceSquared(lastAnchor) > 64f) {
            tip.set(rest);
            velocity.zero();
            twistSpeed = 0f;
            lastAnchor.set(anchor);
            lastTarget.set(rest);
            settled = true;
            still = 0;
            // The world may have changed wherever the arm put the spring.
            worldAge = Float.MAX_VALUE;
        }

        // This is computed before lastAnchor and lastTarget are updated. Right after a re-seat it
        // is exactly 0.
        float moved = anchor.distanceSquared(lastAnchor) + rest.distanceSquared(lastTarget);
        // The anchor's speed, for flutter, and the target's velocity, for follow.
        anchorSpeed = deltaTime > 1.0e-4f
                ? (float) Math.sqrt(anchor.distanceSquared(lastAnchor)) / Math.min(deltaTime, 0.1f)
                : 0f;
        if (follow > 0f && deltaTime > 1.0e-4f) {
            targetVelocity.set(rest).sub(lastTarget).div(Math.min(deltaTime, 0.1f));
        } else {
            targetVelocity.zero();
        }
        // These must be updated after moved and the velocities are taken, and before step, which
        // reads them only through those values.
        lastAnchor.set(anchor);
        lastTarget.set(rest);

        // Cap the step so one long frame cannot throw the tip.
        float dt = Math.min(deltaTime, 0.1f);

        boolean far = tooFar(anchor);
        // Wind keeps a spring awake because its force changes with the clock even when nothing
        // moves. Otherwise a spring sleeps after more than 12 calm frames in a row.
        boolean asleep = wind <= 0f && still > 12 && moved < 1.0e-8f;
        if (!far && !asleep && dt > 0f) {
            step(armature, index, anchor, rest, length, pixels, dt, posed, modelToWorld, context, moved);
        }

        // A blown-up state leaves the bone as animated this frame. Clearing settled makes the next
        // frame re-seat at rest.
        if (!tip.isFinite() || !velocity.isFinite()) {
            settled = false;
            return;
        }

        // Turn the bone by exactly the rotation that swings "rest" onto "tip",
        // instead of re-aiming it. The two coincide while the chain is straight,
        // but the model can be authored with a joint that is not: a parent that
        // carries this bone out sideways, a bend baked into a tail, or a neutral
        // long axis that disagrees with the bone's own. Re-aiming then throws the
        // bone toward the tip from a different direction entirely.
        //
        // Locally it is a quaternion sandwiched between the joint's world frame,
        // so the parent's rotation cancels out and only this bone moves.
        Vector3f from = this.from.set(rest).sub(anchor).normalize();
        Vector3f to = this.to.set(tip).sub(anchor).normalize();
        // Rounding can push the dot product of two unit vectors just past ±1, where acos returns
        // NaN.
        float angle = (float) Math.acos(Mth.clamp(from.dot(to), -1f, 1f));

        // Clamp with weight: a spring with none leaves the bone exactly as
        // the animation posed it.
        angle = Math.min(angle, maxAngle * Mth.DEG_TO_RAD) * weight;

        Vector3f axis = this.axis.set(from).cross(to);
        // The axis vanishes when from and to are parallel or opposite, and in that case no swing
        // is applied.
        boolean swings = angle >= 1.0e-5f && axis.lengthSquared() >= 1.0e-12f && Float.isFinite(angle);
        boolean spins = twist > 0f && Math.abs(twistAngle) > 1.0e-4f && Float.isFinite(twistAngle);
        if (!swings && !spins) {
            return;
        }

        // The twist turns about the bone's own long axis, as the swing left it.
        Quaternionf swing = swings ? this.swing.rotationAxis(angle, axis.normalize()) : this.swing.identity();
        if (spins) {
            Quaternionf spin = this.spin.rotationAxis(
                    twistAngle * weight, swings ? along.set(from).rotate(swing) : from);
            // Premultiplying applies the spin after the swing, about the swung axis.
            swing.premul(spin);
        }
        Quaternionf placement = modelToWorld.getUnnormalizedRotation(this.placement).normalize();
        // This is placement⁻¹ · swing · placement: the world-space rotation re-expressed in the
        // model space the matrix works in.
        Quaternionf local = this.local.set(placement).conjugate().mul(swing).mul(placement);

        // Rotate about the joint, not the mesh origin.
        matrix.mulLocal(around.translation(pivot).rotate(local).translate(-pivot.x, -pivot.y, -pivot.z));
    }

    /**
     * One frame of physics in sub-steps: forces, then constraints in a fixed
     * order.
     */
    private void step(
            BakedArmature armature, int index, Vector3f anchor, Vector3f rest, float length,
            float pixels, float dt, Matrix4f[] posed, Matrix4fc modelToWorld,
            @Nullable ArmatureContext context, float moved
    ) {
        // The colliders live on joints processed earlier this frame, so their
        // world pose is current.
        int balls = 0;
        if (!colliders.isEmpty()) {
            // The array only grows. Entries past the live count are ignored.
            if (this.balls.length < colliders.size() * 4) {
                this.balls = new float[colliders.size() * 4];
            }
            for (Collider collider : colliders) {
                ArmaturePoint point = armature.point(collider.point());
                // Only points on joints with a lower index are used, since their posed matrices
                // are already final this frame. The rest are skipped silently.
                if (point != null && point.joint() >= 0 && point.joint() < index) {
                    Vector3f at = modelToWorld.transformPosition(
                            posed[point.joint()].transformPosition(scratch.set(point.position())));
                    this.balls[balls * 4] = at.x;
                    this.balls[balls * 4 + 1] = at.y;
                    this.balls[balls * 4 + 2] = at.z;
                    this.balls[balls * 4 + 3] = collider.radius() * pixels;
                    balls++;
                }
            }
        }
        float radius = collisionRadius * pixels;
        // Published for the neighbours' bump checks.
        bumpRadius = radius;
        bumpSpacing = spacing * pixels;

        // Gather the boxes the tip could reach this frame.
        if (blocks || entities) {
            // Anything farther than the segment length plus the tip radius cannot be touched this
            // frame.
            lookAround(context, anchor, length + radius, dt);
        }
        int boxes = blockBoxes + entityBoxes;

        // Sub-steps for stability, capped at eight.
        int steps = Mth.clamp(Mth.ceil(dt * 120f), 1, 8);
        float h = dt / steps;
        float inverseMass = 1f / mass;

        // For example, length 1 with stretch 0.3 allows 0.7 to 1.3. With stretch 0 both equal the
        // length.
        float shortest = length * (1f - stretch);
        float longest = length * (1f + stretch);
        // Exponential decay, so the spin fades at the same rate whatever the
        // sub-step count.
        float spinFade = twist > 0f ? (float) Math.exp(-1.5f * h) : 1f;

        // This is kept for the calm count at the end.
        float speedBefore = velocity.lengthSquared();
        Vector3f accel = this.accel;
        Vector3f radial = this.radial;
        for (int step = 0; step < steps; step++) {
            clock += h;

            // --- Spring toward rest, damped against the velocity relative to
            // the followed target, so the tip is carried along by a moving arm. ---
            float rx = velocity.x - targetVelocity.x * follow;
            float ry = velocity.y - targetVelocity.y * follow;
            float rz = velocity.z - targetVelocity.z * follow;
            accel.set(rest).sub(tip).mul(stiffness)
                    .sub(rx * damping, ry * damping, rz * damping);

            // --- Wind with gusts. Several sines per axis, and the phase offset
            // keeps neighbours from moving as a sheet. ---
            if (wind > 0f) {
                float t = clock + phase;
                // The gust doubles the wind while this slow sine is above 0.55.
                float gust = Mth.sin(t * 0.31f) > 0.55f ? 2f : 1f;
                accel.add(
                        wind * gust * (Mth.sin(t * 0.83f) * 0.6f + Mth.sin(t * 2.1f + 1.3f) * 0.4f),
                        wind * 0.25f * Mth.sin(t * 1.37f + 0.7f),
                        wind * gust * (Mth.cos(t * 0.71f + 2f) * 0.6f + Mth.sin(t * 1.7f) * 0.4f));
                // Plus the steady current the caller chose.
                accel.fma(wind * (0.7f + 0.3f * gust), windDirection);
            }

            // Quadratic drag: force grows with speed squared, the honest
            // model for a surface rather than a point.
            if (airDrag > 0f) {
                float speed = velocity.length();
                // Subtracting airDrag·|v|·v gives a magnitude of airDrag·|v|².
                accel.fma(-airDrag * speed, velocity);
            }

            // Flutter follows the anchor's speed, so it stops with the arm.
            if (flutter > 0f && anchorSpeed > 0.05f) {
                float f = (clock + phase) * 9f;
                // Flutter scales with the anchor's speed, so a still body gets none.
                float push = flutter * 4f * anchorSpeed;
                accel.add(
                        push * Mth.sin(f * 1.3f),
                        push * 0.5f * Mth.sin(f * 1.7f + 1f),
                        push * Mth.cos(f * 1.1f + 2f));
            }

            // Stretch: a spring along the segment, back toward its length.
            if (stretch > 0f) {
                radial.set(tip).sub(anchor);
                float d = radial.length();
                if (d > 1.0e-6f) {
                    // Radial is not normalized, so dividing by d gives 300·(length − d) along the
                    // unit direction. For example, a tip 0.1 too far gets 30 inward.
                    accel.fma((length - d) * 300f / d, radial);
                }
            }

            // Mass scales the forces gathered so far; bend and gravity below
            // do not depend on it.
            accel.mul(inverseMass);

            // Bend: pull toward the rest pose, with its own critical damping.
            if (bend > 0f) {
                // 2√bend is critical damping for a unit-mass oscillator. For example, bend 100
                // gives 20.
                float settle = 2f * (float) Math.sqrt(bend);
                accel.add(
                        (rest.x - tip.x) * bend - rx * settle,
                        (rest.y - tip.y) * bend - ry * settle,
                        (rest.z - tip.z) * bend - rz * settle);
            }
            accel.y -= gravity;

            // Velocity is updated first and then position with the new velocity (semi-implicit
            // Euler). This order is what keeps stiff springs stable.
            velocity.fma(h, accel);
            tip.fma(h, velocity);

            // --- Length: project onto the sphere around the joint, keeping
            // whatever motion was tangent to it. ---
            radial.set(tip).sub(anchor);
            float distance = radial.length();
            // A tip sitting on the anchor has no direction, so the rest of this sub-step,
            // collisions included, is skipped.
            if (distance < 1.0e-6f) {
                continue;
            }
            radial.div(distance);

            // Tension carries mass, not just bends: a hauled knot takes the
            // rest of the lead with it. The pair give in proportion to what
            // each weighs.
            if (pulls && distance > longest && above != null
                    && above.settled && above.tip.isFinite()) {
                // With equal masses the parent's tip takes half the overshoot. This tip is then
                // clamped back to longest below.
                float share = mass / (mass + above.mass);
                above.tip.fma((distance - longest) * share, radial);
                // Only the outward closing speed is handed up. Inward motion never drags the
                // parent.
                float outward = velocity.dot(radial) - above.velocity.dot(radial);
                if (outward > 0f) {
                    above.velocity.fma(outward * share, radial);
                }
                // The parent is woken so its sleep test does not skip the pull.
                above.still = 0;
            }

            // A rope is held only on tension; slack hangs free.
            if (!rope || distance > longest) {
                float hold = rope ? longest : Mth.clamp(distance, shortest, longest);
                if (hold != distance) {
                    tip.set(anchor).fma(hold, radial);
                    float along = velocity.dot(radial);
                    // Drop the velocity that would carry the tip further out of range.
                    if (stretch <= 0f ? !rope || along > 0f : (distance > hold) == (along > 0f)) {
                        velocity.fma(-along, radial);
                    }
                // A rigid segment keeps no speed along its length either.
                } else if (stretch <= 0f && !rope) {
                    float along = velocity.dot(radial);
                    velocity.fma(-along, radial);
                }
            }

            // Twist measures the sideways speed before the collisions clip
            // it, so contact does not bleed it away.
            if (twist > 0f) {
                // Sideways motion relative to the segment, measured as the
                // component along any horizontal axis not parallel to it.
                Vector3f across = this.across.set(0f, 1f, 0f).cross(radial);
                float sideways = across.lengthSquared() > 1.0e-6f
                        ? velocity.dot(across.normalize()) : 0f;
                // The spin is accumulated first and then decayed, so a steady sideways speed
                // reaches a bounded spin rate.
                twistSpeed = (twistSpeed + sideways * twist * 6f * h) * spinFade;
                twistAngle += twistSpeed * h;
            }

            // --- Collision. Each constraint projects the tip and bleeds the
            // inward velocity. ---
            boolean pushed = false;
            for (int c = 0; c < balls; c++) {
                float dx = tip.x - this.balls[c * 4];
                float dy = tip.y - this.balls[c * 4 + 1];
                float dz = tip.z - this.balls[c * 4 + 2];
                float r = this.balls[c * 4 + 3];
                float d2 = dx * dx + dy * dy + dz * dz;
                // A tip outside the ball, or exactly at its centre where no direction exists, is
                // left alone.
                if (d2 >= r * r || d2 < 1.0e-12f) {
                    continue;
                }
                float d = (float) Math.sqrt(d2);
                Vector3f normal = this.normal.set(dx / d, dy / d, dz / d);
                tip.fma(r - d, normal);
                float into = velocity.dot(normal);
                if (into < 0f) {
                    velocity.fma(-into, normal);
                }
                pushed = true;
            }
            for (int b = 0; b < boxes; b++) {
                // The box index runs over both arrays: first blockBoxes from blockBox, then the
                // entity boxes.
                float[] box = b < blockBoxes ? blockBox : entityBox;
                int o = (b < blockBoxes ? b : b - blockBoxes) * 6;
                // The closest point on the box to the tip, and the way out.
                float qx = Mth.clamp(tip.x, box[o], box[o + 3]);
                float qy = Mth.clamp(tip.y, box[o + 1], box[o + 4]);
                float qz = Mth.clamp(tip.z, box[o + 2], box[o + 5]);
                float dx = tip.x - qx;
                float dy = tip.y - qy;
                float dz = tip.z - qz;
                float d2 = dx * dx + dy * dy + dz * dz;
                if (d2 >= radius * radius) {
                    continue;
                }
                Vector3f normal = this.normal;
                float depth;
                if (d2 > 1.0e-10f) {
                    float d = (float) Math.sqrt(d2);
                    normal.set(dx / d, dy / d, dz / d);
                    depth = radius - d;
                } else {
                    // Inside the box. Eject through the nearest face rather
                    // than where the arm arrived from.
                    float best = tip.x - box[o];
                    normal.set(-1f, 0f, 0f);
                    if (box[o + 3] - tip.x < best) {
                        best = box[o + 3] - tip.x;
                        normal.set(1f, 0f, 0f);
                    }
                    if (tip.y - box[o + 1] < best) {
                        best = tip.y - box[o + 1];
                        normal.set(0f, -1f, 0f);
                    }
                    if (box[o + 4] - tip.y < best) {
                        best = box[o + 4] - tip.y;
                        normal.set(0f, 1f, 0f);
                    }
                    if (tip.z - box[o + 2] < best) {
                        best = tip.z - box[o + 2];
                        normal.set(0f, 0f, -1f);
                    }
                    if (box[o + 5] - tip.z < best) {
                        best = box[o + 5] - tip.z;
                        normal.set(0f, 0f, 1f);
                    }
                    // The nearest face's distance plus the radius leaves the tip exactly radius
                    // outside that face.
                    depth = best + radius;
                }
                tip.fma(depth, normal);
                float into = velocity.dot(normal);
                if (into < 0f) {
                    // This reflects the inward speed scaled by bounce. For example, into of −2
                    // with bounce 0.3 leaves +0.6 outward.
                    velocity.fma(-(1f + bounce) * into, normal);
                    // Friction drags what survives along the surface.
                    float stay = velocity.dot(normal);
                    this.along.set(velocity).fma(-stay, normal);
                    // A fraction min(1, friction/2) of the tangential speed is removed each
                    // sub-step. For example, friction 0.4 removes 20%.
                    velocity.fma(-Math.min(1f, friction * 0.5f), this.along);
                }
                pushed = true;
            }

            // Neighbours: the same contact law against another strand's tip,
            // so hair separates instead of merging into one solid block. One
            // step's push is small; the pass spreads a clump as it settles.
            if (bump) {
                for (Spring other : peers) {
                    // Unsettled or non-finite neighbours hold stale or invalid positions.
                    if (other == this || !other.settled || !other.tip.isFinite()) {
                        continue;
                    }
                    float dx = tip.x - other.tip.x;
                    float dy = tip.y - other.tip.y;
                    float dz = tip.z - other.tip.z;
                    float min = radius + other.bumpRadius;
                    // The contact distance is the two radii. The preferred gap adds both strands'
                    // spacing on top.
                    float room = min + bumpSpacing + other.bumpSpacing;
                    float d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 >= room * room || d2 < 1.0e-12f) {
                        continue;
                    }
                    float d = (float) Math.sqrt(d2);
                    Vector3f normal = this.normal.set(dx / d, dy / d, dz / d);
                    // Gently within the preferred gap, firmly once touching.
                    if (room > min) {
                        // The soft push ramps from 0 at the edge of the gap to full at contact, an
                        // acceleration of up to 4 per second squared.
                        velocity.fma(Math.min(1f, (room - d) / (room - min)) * 4f * h, normal);
                        other.still = 0;
                    }
                    if (d >= min) {
                        continue;
                    }
                    // This tip takes half the overlap. The neighbour's own pass, if it bumps, can
                    // take the rest.
                    tip.fma((min - d) * 0.5f, normal);
                    float into = (velocity.x - other.velocity.x) * normal.x
                            + (velocity.y - other.velocity.y) * normal.y
                            + (velocity.z - other.velocity.z) * normal.z;
                    if (into < 0f) {
                        // This uses the relative closing speed, with half of it applied to this
                        // tip.
                        velocity.fma(-into * 0.5f * (1f + bounce), normal);
                    }
                    other.still = 0;
                    pushed = true;
                }
            }
            // Joined links: the same distance constraint between another
            // pair's tips. Against settled positions, so a joined clump
            // whips rather than collapsing in one frame.
            for (Spring other : linked) {
                if (!other.settled || !other.tip.isFinite()) {
                    continue;
                }
                float dx = tip.x - other.tip.x;
                float dy = tip.y - other.tip.y;
                float dz = tip.z - other.tip.z;
                float d2 = dx * dx + dy * dy + dz * dz;
                if (d2 < 1.0e-12f) {
                    continue;
                }
                float d = (float) Math.sqrt(d2);
                // Against the distance this pair keeps at rest, so a turned
                // player does not pull their own sleeves into their chest.
                float restGap = rest.distance(other.lastTarget);
                float off = d - restGap;
                // Stretched links pull back at half; squeezed ones by the link stiffness.
                float give = off > 0f ? 0.5f : 0.5f * linkStiffness;
                if (Math.abs(off) * give < 1.0e-6f) {
                    continue;
                }
                Vector3f normal = this.normal.set(dx / d, dy / d, dz / d);
                tip.fma(-off * give, normal);
                float parting = (velocity.x - other.velocity.x) * normal.x
                        + (velocity.y - other.velocity.y) * normal.y
                        + (velocity.z - other.velocity.z) * normal.z;
                // This removes part of the relative radial speed: min(1, 30h)/2. For example, h =
                // 1/120 removes 12.5% per sub-step.
                velocity.fma(-parting * 0.5f * Math.min(1f, h * 30f), normal);
                if (Math.abs(off) > 1e-3f) {
                    other.still = 0;
                }
                pushed = true;
            }
            if (pushed) {
                radial.set(tip).sub(anchor);
                float again = radial.length();
                if (again > 1.0e-6f) {
                    // Contacts can move the tip off its allowed range, so it is projected back. A
                    // rope is only capped at longest.
                    tip.set(anchor).fma((rope ? Math.min(again, longest) : Mth.clamp(again, shortest, longest)) / again, radial);
                }
            }
        }

        // Dead calm from dead calm has nothing to disturb it: count the frames.
        float speed = velocity.lengthSquared();
        // A frame counts as calm only if it starts and ends nearly at rest and nothing moved. Any
        // other frame resets the count, which feeds the sleep test at more than 12.
        still = speed < 1.0e-6f && speedBefore < 1.0e-6f && moved < 1.0e-8f ? still + 1 : 0;
    }

    /**
     * Rebuild the box set around the anchor when the cache has expired or the
     * anchor has moved. Blocks expire slowly, entities quickly.
     */
    private void lookAround(@Nullable ArmatureContext context, Vector3f anchor, float reach, float dt) {
        // Without a level, both counts drop to zero, so no box is tested.
        if (context == null || context.level() == null) {
            blockBoxes = 0;
            entityBoxes = 0;
            return;
        }
        Level level = context.level();
        // A quarter-block margin around the reach.
        double grow = reach + 0.25;
        worldAge += dt;
        entityAge += dt;
        // Block boxes go stale after 0.25 seconds or once the anchor is half a block (√0.25) from
        // where they were read. Entity boxes go stale after 0.05 seconds.
        boolean blocksStale = worldAge > 0.25f || anchor.distanceSquared(worldAt) > 0.25f;
        boolean entitiesStale = entityAge > 0.05f;
        if (!blocksStale && !entitiesStale) {
            return;
        }
        AABB around = new AABB(
                anchor.x - grow, anchor.y - grow, anchor.z - grow,
                anchor.x + grow, anchor.y + grow, anchor.z + grow);
        // Only the stale kind is rebuilt. The other keeps its arrays and count.
        if (blocks && blocksStale) {
            found.clear();
            for (VoxelShape shape : level.getBlockCollisions(null, around)) {
                found.addAll(shape.toAabbs());
            }
            this.blockBox = pack(found, blockBox);
            blockBoxes = found.size();
            worldAge = 0f;
            worldAt.set(anchor);
        }
        if (entities && entitiesStale) {
            found.clear();
            // Never the strand's own body: a spring walled in by the body it
            // came out of would never move again.
            Entity self = context.entity();
            for (Entity other
                    : level.getEntities(self, around,
                            e -> !e.isSpectator() && e.isAlive() && (self == null || !e.isPassengerOfSameVehicle(self)))) {
                found.add(other.getBoundingBox());
            }
            this.entityBox = pack(found, entityBox);
            entityBoxes = found.size();
            entityAge = 0f;
        }
    }

    private static float[] pack(List<AABB> boxes, float[] into) {
        if (into.length < boxes.size() * 6) {
            // The array at least doubles when it grows and never shrinks. Entries past the
            // returned count are stale but never read.
            into = new float[Math.max(boxes.size() * 6, into.length * 2)];
        }
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            into[i * 6] = (float) box.minX;
            into[i * 6 + 1] = (float) box.minY;
            into[i * 6 + 2] = (float) box.minZ;
            into[i * 6 + 3] = (float) box.maxX;
            into[i * 6 + 4] = (float) box.maxY;
            into[i * 6 + 5] = (float) box.maxZ;
        }
        return into;
    }

    /** Whether the anchor is beyond the simulation distance of the camera. */
    private boolean tooFar(Vector3f anchor) {
        if (simulationDistance <= 0f) {
            return false;
        }
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (camera == null) {
            return false;
        }
        Vec3 eye = camera.getPosition();
        double dx = eye.x - anchor.x;
        double dy = eye.y - anchor.y;
        double dz = eye.z - anchor.z;
        // The squared distances are compared in double, so no square root is needed.
        return dx * dx + dy * dy + dz * dz > (double) simulationDistance * simulationDistance;
    }

    /** This strand's bump radius and extra gap, in world units, for its neighbours. */
    private float bumpRadius;
    private float bumpSpacing;

    /**
     * Where the tip rests, in model space. Prefer the shape the rig was
     * modelled with over assuming one: a tail chain reads its own length and
     * bend out of the hierarchy, so an L-shaped tail still hangs where it is
     * drawn. Fall back to the centre of the joint's faces, then a plausible drop.
     */
    private void findRestTip(BakedArmature armature, int index) {
        var joint = armature.joint(index);
        Vector3f pivot = new Vector3f(joint.pivot());
        Vector3f tip = null;

        // The first child whose pivot differs from this one gives the direction and length.
        for (int child : joint.children()) {
            Vector3f at = new Vector3f(armature.joint(child).pivot());
            if (at.distanceSquared(pivot) > 1.0e-4f) {
                tip = at;
                break;
            }
        }
        if (tip == null) {
            tip = centreOfFaces(armature, index);
        }
        if (tip == null || tip.distanceSquared(pivot) < 1.0e-4f) {
            // The fallback is 4 model units straight down.
            tip = new Vector3f(pivot).add(0f, -4f, 0f);
        }

        // A set length keeps the found direction and replaces only the distance.
        if (length > 0f) {
            Vector3f direction = new Vector3f(tip).sub(pivot).normalize();
            tip = new Vector3f(pivot).fma(length, direction);
        }
        restTip.set(tip);
    }

    /**
     * The centre of the joint's own faces, for a model that never named a
     * child. Null when the joint has no faces.
     */
    private static Vector3f centreOfFaces(BakedArmature armature, int index) {
        Vector3f sum = new Vector3f();
        int count = 0;
        for (ArmatureMesh.Group group : armature.mesh().groups()) {
            float[] faces = group.byJoint()[index];
            // Groups with no faces for this joint hold null here.
            if (faces == null) {
                continue;
            }
            // 23 floats per face, the first 5 of each corner starting with its position.
            for (int at = 0; at < faces.length; at += ArmatureMesh.STRIDE) {
                // Every face contributes four corners, so a corner shared by several faces is
                // counted once per face.
                for (int corner = 0; corner < 4; corner++) {
                    int v = at + corner * 5;
                    sum.add(faces[v], faces[v + 1], faces[v + 2]);
                    count++;
                }
            }
        }
        return count == 0 ? null : sum.div(count);
    }
}

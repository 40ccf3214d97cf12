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
 * Swinging bone physics.
 *
 * <p>A spring hangs from the part's pivot on top of whatever the animation posed, so it adds to
 * the pose rather than replacing it.</p>
 */
public final class Spring {
    private final String joint;

    private float stiffness = 140.0f;
    private float damping = 12.0f;
    private float gravity = 0.0f;
    private float maxAngle = 70.0f;
    private float weight = 1.0f;
    /**
     * Negative means the length comes from the detected tip.
     */
    private float length = -1.0f;
    private boolean enabled = true;

    private boolean rope;
    private float wind;
    private final Vector3f windDirection = new Vector3f();
    private float twist;
    private float mass = 1.0f;
    private float airDrag;
    private float flutter;
    private float stretch;
    private float bend;
    private float anchorSpeed;
    private final Vector3f targetVelocity = new Vector3f();
    private float follow;
    private boolean blocks;
    private boolean entities;
    private boolean bump;
    Spring[] peers = new Spring[0];
    private final List<String> links = new ArrayList<>();
    Spring[] linked = new Spring[0];
    private boolean pulls;
    /**
     * Null for a spring with nothing above it; pulls does nothing then.
     */
    @Nullable Spring above;
    private float linkStiffness = 0.6f;
    private float bumpRadius;
    private float spacing;
    private float bumpSpacing;
    private static final float SPREAD = 4.0f;
    private float collisionRadius = 1.0f;
    private float bounce = 0.3f;
    private float friction = 0.4f;
    private final List<Collider> colliders = new ArrayList<>();

    private float clock;
    private float twistAngle;
    private float twistSpeed;
    private final float phase;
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

    private final List<AABB> found = new ArrayList<>();

    private float[] balls = new float[0];

    private float[] blockBox = new float[0];

    private float[] entityBox = new float[0];

    private int blockBoxes;

    private int entityBoxes;

    /**
     * Counts consecutive quiet steps; more than 12 puts the spring to sleep when there is no wind.
     */
    private int still;
    /**
     * Starting at the maximum makes the first lookAround rebuild at once. A snap to rest sets
     * worldAge back to it.
     */
    private float worldAge = Float.MAX_VALUE;
    private float entityAge = Float.MAX_VALUE;

    private float simulationDistance = 64.0f;

    private final Vector3f tip = new Vector3f();
    private final Vector3f velocity = new Vector3f();
    private final Vector3f lastAnchor = new Vector3f();
    private boolean settled;
    private BakedArmature armature;
    private final Vector3f restTip = new Vector3f();

    Spring(String joint) {
        this.joint = joint;
        // The low 16 bits of the name's hash map onto 0 to 2π; a hash ending 16384 gives about
        // 1.571. The same name always gets the same phase.
        this.phase = (joint.hashCode() & 0xFFFF) / 65535.0f * (float) (Math.PI * 2);
    }

    public String joint() {
        return this.joint;
    }

    /** How hard it springs back to rest. */
    public Spring stiffness(float stiffness) {
        this.stiffness = Math.max(0.0f, stiffness);
        return this;
    }

    /** How fast it settles; 0 means it never does. */
    public Spring damping(float damping) {
        this.damping = Math.max(0.0f, damping);
        return this;
    }

    /** Pulls the tip down. */
    public Spring gravity(float gravity) {
        this.gravity = gravity;
        return this;
    }

    /** The opposite of gravity. */
    public Spring buoyancy(float buoyancy) {
        this.gravity = -buoyancy;
        return this;
    }

    /** A length of rope: it holds the tip at most at its length but can go slack. */
    public Spring rope(boolean rope) {
        this.rope = rope;
        return this;
    }

    /** Lets it tug on the spring it hangs from, so forces carry through a chain. */
    public Spring pulls(boolean pulls) {
        this.pulls = pulls;
        return this;
    }

    /** Strength of the wind pushing on the tip. */
    public Spring wind(float strength) {
        this.wind = Math.max(0.0f, strength);
        return this;
    }

    /** Direction the wind blows, in world space; normalized when not zero. */
    public Spring windDirection(float x, float y, float z) {
        this.windDirection.set(x, y, z);
        if (this.windDirection.lengthSquared() > 1.0e-8f) {
            this.windDirection.normalize();
        }
        return this;
    }

    /** How hard the fabric is to accelerate. */
    public Spring mass(float mass) {
        this.mass = Math.max(0.05f, mass);
        return this;
    }

    /** Drag against moving air. */
    public Spring airDrag(float airDrag) {
        this.airDrag = Math.max(0.0f, airDrag);
        return this;
    }

    /** Fast little shivers, driven by how fast the anchor is moving. */
    public Spring flutter(float flutter) {
        this.flutter = Math.max(0.0f, flutter);
        return this;
    }

    public Spring stretch(float stretch) {
        this.stretch = Mth.m_14036_(stretch, 0.0f, 0.5f);
        return this;
    }

    public Spring bend(float bend) {
        this.bend = Math.max(0.0f, bend);
        return this;
    }

    public Spring follow(float follow) {
        this.follow = Mth.m_14036_(follow, 0.0f, 1.0f);
        return this;
    }

    public Spring fabric(Fabric fabric) {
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

    /** Spin when swung sideways, as a rope twists, on top of the swing itself. */
    public Spring twist(float twist) {
        this.twist = Math.max(0.0f, twist);
        return this;
    }

    /** Pushes this tip away from the tips of its peers so they do not clip into each other. */
    public Spring bump(boolean bump) {
        this.bump = bump;
        return this;
    }

    /** Extra gap kept between this tip and its peers' tips, in model pixels. */
    public Spring spacing(float pixels) {
        this.spacing = Math.max(0.0f, pixels);
        return this;
    }

    boolean bumps() {
        return this.bump && enabled();
    }

    /** Keeps this spring's tip at its rest distance from the named springs' tips, so it follows
     *  when they move without being parented to them. See {@link #linkStiffness}. */
    public Spring link(String... joints) {
        for (String joint : joints) {
            if (!this.links.contains(joint)) this.links.add(joint);
        }
        return this;
    }

    /** How firmly a link resists being squeezed closer than its rest distance. */
    public Spring linkStiffness(float stiffness) {
        this.linkStiffness = Mth.m_14036_(stiffness, 0.0f, 1.0f);
        return this;
    }

    List<String> links() {
        return this.links;
    }

    /** Stops the tip from sinking into blocks. */
    public Spring collideBlocks(boolean collide) {
        this.blocks = collide;
        return this;
    }

    /** Stops the tip from sinking into other entities' bounding boxes. */
    public Spring collideEntities(boolean collide) {
        this.entities = collide;
        return this;
    }

    public Spring collisionRadius(float radius) {
        this.collisionRadius = Math.max(0.0f, radius);
        return this;
    }

    /** 0 thuds to a stop, 1 bounces fully. */
    public Spring bounce(float bounce) {
        this.bounce = Mth.m_14036_(bounce, 0.0f, 1.0f);
        return this;
    }

    public Spring friction(float friction) {
        this.friction = Mth.m_14036_(friction, 0.0f, 1.0f);
        return this;
    }

    /** Distance from the camera, in blocks, beyond which the simulation is skipped; 0 or less
     *  always simulates. */
    public Spring simulationDistance(float blocks) {
        this.simulationDistance = blocks;
        return this;
    }

    public Spring maxAngle(float degrees) {
        this.maxAngle = Math.max(0.0f, degrees);
        return this;
    }

    /** How much of the swing is applied; 0 turns the spring off. */
    public Spring weight(float weight) {
        this.weight = Mth.m_14036_(weight, 0.0f, 1.0f);
        return this;
    }

    /** Overrides the rest length, in model pixels; 0 or less uses the detected tip. */
    public Spring length(float length) {
        this.length = length;
        // Clearing the armature makes the next apply find the rest tip again with this length.
        this.armature = null;
        return this;
    }

    /** Moves the tip out if it would land in the named point's sphere. */
    public Spring collider(String point, float radius) {
        this.colliders.add(new Collider(point, Math.max(0.0f, radius)));
        return this;
    }

    public Spring enabled(boolean enabled) {
        this.enabled = enabled;
        // Clearing settled makes re-enabling start from rest rather than from a stale tip.
        if (!enabled) this.settled = false;
        return this;
    }

    /** Snaps the tip back to rest on the next update and clears the twist. */
    public void reset() {
        this.settled = false;
        this.twistAngle = 0.0f;
        this.twistSpeed = 0.0f;
    }

    boolean enabled() {
        return this.enabled && this.weight > 0.0f;
    }

    void apply(BakedArmature armature, int index, Matrix4f matrix, Matrix4fc modelToWorld, float deltaTime, Matrix4f[] posed) {
        apply(armature, index, matrix, modelToWorld, deltaTime, posed, null);
    }

    void apply(BakedArmature armature, int index, Matrix4f matrix, Matrix4fc modelToWorld, float deltaTime, Matrix4f[] posed,
               ArmatureContext context) {
        // A new armature means the rest tip must be found again and the tip snapped to it.
        if (this.armature != armature) {
            this.armature = armature;
            findRestTip(armature, index);
            this.settled = false;
        }

        Joint joint = armature.joint(index);
        Vector3f pivot = matrix.transformPosition(this.pivotModel.set(joint.pivot()));
        Vector3f target = matrix.transformPosition(this.targetModel.set(this.restTip));

        Vector3f anchorWorld = modelToWorld.transformPosition(this.anchorWorld.set(pivot));
        Vector3f targetWorld = modelToWorld.transformPosition(this.targetWorld.set(target));
        float reach = targetWorld.distance(anchorWorld);
        // A part with no length has no direction to swing, so the matrix is left as posed.
        if (reach < 1.0e-5f) {
            return;
        }
        // It springs in world space but sizes are given in model pixels; this scales one into
        // the other.
        float modelReach = target.distance(pivot);
        // A part 16 pixels long that spans 1 block gives 1/16. 1/16 is also the fallback when the
        // model distance is near zero.
        float toWorld = modelReach > 1.0e-5f ? reach / modelReach : 1.0f / 16.0f;

        // Snaps the tip to rest when the spring has not been placed yet or the anchor jumped more
        // than 8 blocks (64 is the squared distance) since the last frame, so a teleport does not
        // fling it. lastAnchor is reset here, so moved below is 0 on such a frame.
        if (!this.settled || anchorWorld.distanceSquared(this.lastAnchor) > 64.0f) {
            this.tip.set(targetWorld);
            this.velocity.zero();
            this.twistSpeed = 0.0f;
            this.settled = true;
            this.still = 0;
            this.worldAge = Float.MAX_VALUE;
            this.lastAnchor.set(anchorWorld);
            this.lastTarget.set(targetWorld);
        }

        float moved = anchorWorld.distanceSquared(this.lastAnchor) + targetWorld.distanceSquared(this.lastTarget);
        // This must run before lastAnchor is overwritten below. The divisor is at most 0.1 s, so
        // 0.3 blocks over a 0.5 s frame reads as 3 blocks/s.
        this.anchorSpeed = deltaTime > 0.0001f
                ? (float) Math.sqrt(anchorWorld.distanceSquared(this.lastAnchor)) / Math.min(deltaTime, 0.1f) : 0.0f;
        if (this.follow > 0.0f && deltaTime > 0.0001f) {
            this.targetVelocity.set(targetWorld).sub(this.lastTarget).div(Math.min(deltaTime, 0.1f));
        } else {
            this.targetVelocity.zero();
        }
        this.lastAnchor.set(anchorWorld);
        this.lastTarget.set(targetWorld);
        // A hitch is integrated as at most 0.1 s.
        float dt = Math.min(deltaTime, 0.1f);

        boolean far = tooFar(anchorWorld);
        // Wind is time-driven, so a windy spring never sleeps. Otherwise it sleeps after more than
        // 12 quiet steps, as long as neither the anchor nor the target moved.
        boolean asleep = this.wind <= 0.0f && this.still > 12 && moved < 1.0e-8f;
        // When skipped, the tip stays where it was and the swing below is still applied from it.
        if (!far && !asleep && dt > 0.0f) {
            step(armature, index, anchorWorld, targetWorld, reach, toWorld, dt, posed, modelToWorld, context, moved);
        }
        // A non-finite state clears settled so the next apply snaps back to rest. This frame's
        // matrix is left untouched.
        if (!this.tip.isFinite() || !this.velocity.isFinite()) {
            this.settled = false;
            return;
        }

        // Turn the rest direction onto the simulated tip, limited to maxAngle and scaled by weight.
        Vector3f from = this.from.set(targetWorld).sub(anchorWorld).normalize();
        Vector3f to = this.to.set(this.tip).sub(anchorWorld).normalize();
        float angle = (float) Math.acos(Mth.m_14036_(from.dot(to), -1.0f, 1.0f));
        // Degrees to radians, then the limit, then weight. 90° off with maxAngle 70 and weight 0.5
        // gives 35°.
        float wanted = Math.min(angle, this.maxAngle * (float) (Math.PI / 180.0)) * this.weight;
        Vector3f axis = this.axis.set(from).cross(to);
        // When the tip lies along or straight against the rest direction the cross product is near
        // zero, so there is no axis to swing about.
        boolean swings = wanted >= 1.0e-5f && axis.lengthSquared() >= 1.0e-12f && Float.isFinite(wanted);
        boolean spins = this.twist > 0.0f && Math.abs(this.twistAngle) > 1.0e-4f && Float.isFinite(this.twistAngle);
        if (!swings && !spins) {
            return;
        }

        Quaternionf swing = swings ? this.swing.rotationAxis(wanted, axis.normalize()) : this.swing.identity();
        if (spins) {
            // A twist around the swung direction, applied after the swing.
            swing.premul(this.spin.rotationAxis(this.twistAngle * this.weight, swings ? this.along.set(from).rotate(swing) : from));
        }

        // The swing is measured in world space and has to be said in the part's own axes, so
        // take out the part's rotation, apply it there, and put it back.
        Quaternionf placement = modelToWorld.getUnnormalizedRotation(this.placement).normalize();
        // Conjugate is the inverse only for a unit quaternion, hence the normalize above.
        Quaternionf local = this.local.set(placement).conjugate().mul(swing).mul(placement);
        // Rotate about the pivot.
        matrix.mulLocal(this.around.translation(pivot).rotate(local).translate(-pivot.x, -pivot.y, -pivot.z));
    }

    private void step(BakedArmature armature, int index, Vector3f anchorWorld, Vector3f targetWorld, float reach, float toWorld, float dt,
                      Matrix4f[] posed, Matrix4fc modelToWorld, @Nullable ArmatureContext context, float moved) {
        int balls = 0;
        if (!this.colliders.isEmpty()) {
            if (this.balls.length < this.colliders.size() * 4) {
                this.balls = new float[this.colliders.size() * 4];
            }
            for (Collider collider : this.colliders) {
                ArmaturePoint point = armature.point(collider.point());
                // Points with no joint, a negative joint, or a joint at or after this index are
                // skipped, so posed is read only below index.
                if (point == null || point.joint() < 0 || point.joint() >= index) {
                    continue;
                }
                Vector3f at = posed[point.joint()].transformPosition(this.scratch.set(point.position()));
                modelToWorld.transformPosition(at);
                this.balls[balls * 4] = at.x;
                this.balls[balls * 4 + 1] = at.y;
                this.balls[balls * 4 + 2] = at.z;
                // Collider radii are given in model pixels and scaled to world units here.
                this.balls[balls * 4 + 3] = collider.radius() * toWorld;
                balls++;
            }
        }
        float worldRadius = this.collisionRadius * toWorld;
        this.bumpRadius = worldRadius;
        this.bumpSpacing = this.spacing * toWorld;
        if (this.blocks || this.entities) {
            // Queries out to reach plus radius, so anything the tip can touch anywhere in its
            // swing is found.
            lookAround(context, anchorWorld, reach + worldRadius, dt);
        }
        int boxes = this.blockBoxes + this.entityBoxes;

        // More steps at lower frame rates, capped so a hitch does not explode it.
        int steps = Mth.m_14045_(Mth.m_14167_(dt * 120.0f), 1, 8);
        float h = dt / steps;
        float inverseMass = 1.0f / this.mass;
        // Stretch sets the allowed band around reach. With reach 1 and stretch 0.2 it is 0.8 to
        // 1.2; stretch 0 fixes it at exactly reach.
        float shortest = reach * (1.0f - this.stretch);
        float longest = reach * (1.0f + this.stretch);
        // The per-substep factor makes twist speed decay by about e^-1.5 per second whatever the
        // substep count. At h = 1/120 it is about 0.9876.
        float spinFade = this.twist > 0.0f ? (float) Math.exp(-1.5f * h) : 1.0f;
        float speedBefore = this.velocity.lengthSquared();

        Vector3f accel = this.accel;
        Vector3f radial = this.radial;
        for (int i = 0; i < steps; i++) {
            this.clock += h;

            // Damp the velocity relative to the target's own motion, by the follow fraction.
            float rx = this.velocity.x - this.targetVelocity.x * this.follow;
            float ry = this.velocity.y - this.targetVelocity.y * this.follow;
            float rz = this.velocity.z - this.targetVelocity.z * this.follow;
            accel.set(targetWorld).sub(this.tip).mul(this.stiffness).sub(rx * this.damping, ry * this.damping, rz * this.damping);
            if (this.wind > 0.0f) {
                float t = this.clock + this.phase;
                // Gusts double the strength part of the time.
                float gust = Mth.m_14031_(t * 0.31f) > 0.55f ? 2.0f : 1.0f;
                // Each spring has its own phase, so neighbours sway out of step.
                accel.add(this.wind * gust * (0.6f * Mth.m_14031_(t * 0.83f) + 0.4f * Mth.m_14031_(t * 2.1f + 1.3f)),
                        this.wind * 0.25f * Mth.m_14031_(t * 1.37f + 0.7f),
                        this.wind * gust * (0.6f * Mth.m_14089_(t * 0.71f + 2.0f) + 0.4f * Mth.m_14031_(t * 1.7f)));
                // Steady push along the wind direction.
                accel.fma(this.wind * (0.7f + 0.3f * gust), this.windDirection);
            }

            // Drag against moving air, growing with the square of the speed.
            if (this.airDrag > 0.0f) {
                float speed = this.velocity.length();
                accel.fma(-this.airDrag * speed, this.velocity);
            }

            // Little fast shivers driven by how fast the anchor is moving, so nothing shivers
            // while it stands still.
            if (this.flutter > 0.0f && this.anchorSpeed > 0.05f) {
                float f = (this.clock + this.phase) * 9.0f;
                float push = this.flutter * 4.0f * this.anchorSpeed;
                accel.add(push * Mth.m_14031_(f * 1.3f), push * 0.5f * Mth.m_14031_(f * 1.7f + 1.0f), push * Mth.m_14089_(f * 1.1f + 2.0f));
            }

            // Stretch: pull the tip back toward its rest distance from the anchor.
            if (this.stretch > 0.0f) {
                radial.set(this.tip).sub(anchorWorld);
                float d = radial.length();
                if (d > 1.0e-6f) {
                    // Spring constant 300 toward reach. This pushes outward when the tip is closer
                    // than reach and inward when farther.
                    accel.fma((reach - d) * 300.0f / d, radial);
                }
            }

            // Everything added above, including wind, drag, flutter and stretch, is divided by
            // mass. Bend and gravity below are not, so they act the same for any mass.
            accel.mul(inverseMass);
            // Bend: an extra damped pull toward the target that does not depend on mass.
            if (this.bend > 0.0f) {
                // A damping of 2√k is critical damping for unit mass with spring constant k, so
                // bend pulls in without overshooting. Bend 4 gives settle 4.
                float settle = 2.0f * (float) Math.sqrt(this.bend);
                accel.add((targetWorld.x - this.tip.x) * this.bend - rx * settle,
                        (targetWorld.y - this.tip.y) * this.bend - ry * settle,
                        (targetWorld.z - this.tip.z) * this.bend - rz * settle);
            }
            accel.y -= this.gravity;
            // Velocity is updated first and the new velocity then moves the tip; this order keeps
            // the spring stable.
            this.velocity.fma(h, accel);
            this.tip.fma(h, this.velocity);

            // Hold the tip at its length; a rope only limits how far out it goes.
            radial.set(this.tip).sub(anchorWorld);
            float distance = radial.length();
            if (distance < 1.0e-6f) {
                continue;
            }
            radial.div(distance);
            // Drag the spring above along by how far this one overshoots, shared out by mass.
            if (this.pulls && distance > longest && this.above != null && this.above.settled && this.above.tip.isFinite()) {
                float share = this.mass / (this.mass + this.above.mass);
                this.above.tip.fma((distance - longest) * share, radial);
                float outward = this.velocity.dot(radial) - this.above.velocity.dot(radial);
                if (outward > 0.0f) {
                    this.above.velocity.fma(outward * share, radial);
                }
                // Wakes the parent so it is not left asleep after being tugged.
                this.above.still = 0;
            }
            if (this.rope && distance <= longest) {
                // Slack: nothing tugs it back.
            } else {
                float hold = this.rope ? longest : Mth.m_14036_(distance, shortest, longest);
                if (hold != distance) {
                    this.tip.set(anchorWorld).fma(hold, radial);
                    float along = this.velocity.dot(radial);
                    // With stretch, only cancel motion that carries it further out of range.
                    if (this.stretch <= 0.0f ? !this.rope || along > 0.0f : (distance > hold) == (along > 0.0f)) {
                        this.velocity.fma(-along, radial);
                    }
                } else if (this.stretch <= 0.0f && !this.rope) {
                    float along = this.velocity.dot(radial);
                    this.velocity.fma(-along, radial);
                }
            }

            // Twist: how much of the tip's motion is sideways, as a rope twists when swung.
            if (this.twist > 0.0f) {
                // Up crossed with the hang direction gives the horizontal sideways axis.
                Vector3f across = this.across.set(0.0f, 1.0f, 0.0f).cross(radial);
                // Swung straight up or down there is no sideways to speak of.
                float sideways = across.lengthSquared() > 1.0e-6f ? this.velocity.dot(across.normalize()) : 0.0f;
                this.twistSpeed = (this.twistSpeed + sideways * this.twist * 6.0f * h) * spinFade;
                this.twistAngle += this.twistSpeed * h;
            }

            boolean pushed = false;
            for (int c = 0; c < balls; c++) {
                float dx = this.tip.x - this.balls[c * 4];
                float dy = this.tip.y - this.balls[c * 4 + 1];
                float dz = this.tip.z - this.balls[c * 4 + 2];
                float r = this.balls[c * 4 + 3];
                float d2 = dx * dx + dy * dy + dz * dz;
                // Outside the ball, or exactly at its centre where no direction exists.
                if (d2 >= r * r || d2 < 1.0e-12f) {
                    continue;
                }

                float d = (float) Math.sqrt(d2);
                Vector3f normal = this.normal.set(dx / d, dy / d, dz / d);
                // Moves the tip onto the ball's surface and drops only inward velocity, with no
                // bounce.
                this.tip.fma(r - d, normal);
                float into = this.velocity.dot(normal);
                if (into < 0.0f) {
                    this.velocity.fma(-into, normal);
                }
                pushed = true;
            }

            for (int b = 0; b < boxes; b++) {
                // Box indices run through both arrays: the first blockBoxes come from blockBox,
                // the rest from entityBox. Each box is 6 floats; 0–2 are used as the low corner
                // and 3–5 as the high one.
                float[] box = b < this.blockBoxes ? this.blockBox : this.entityBox;
                int o = (b < this.blockBoxes ? b : b - this.blockBoxes) * 6;
                float qx = Mth.m_14036_(this.tip.x, box[o], box[o + 3]);
                float qy = Mth.m_14036_(this.tip.y, box[o + 1], box[o + 4]);
                float qz = Mth.m_14036_(this.tip.z, box[o + 2], box[o + 5]);
                float dx = this.tip.x - qx;
                float dy = this.tip.y - qy;
                float dz = this.tip.z - qz;
                float d2 = dx * dx + dy * dy + dz * dz;
                // The tip is treated as a sphere of worldRadius. A collision radius of 0 makes
                // this test always true, so boxes never collide.
                if (d2 >= worldRadius * worldRadius) {
                    continue;
                }

                Vector3f normal = this.normal;
                float depth;
                if (d2 > 1.0e-10f) {
                    float d = (float) Math.sqrt(d2);
                    normal.set(dx / d, dy / d, dz / d);
                    depth = worldRadius - d;
                } else {
                    // Inside the box already; throw it out the nearest face.
                    float best = this.tip.x - box[o];
                    normal.set(-1.0f, 0.0f, 0.0f);
                    if (box[o + 3] - this.tip.x < best) { best = box[o + 3] - this.tip.x; normal.set(1.0f, 0.0f, 0.0f); }
                    if (this.tip.y - box[o + 1] < best) { best = this.tip.y - box[o + 1]; normal.set(0.0f, -1.0f, 0.0f); }
                    if (box[o + 4] - this.tip.y < best) { best = box[o + 4] - this.tip.y; normal.set(0.0f, 1.0f, 0.0f); }
                    if (this.tip.z - box[o + 2] < best) { best = this.tip.z - box[o + 2]; normal.set(0.0f, 0.0f, -1.0f); }
                    if (box[o + 5] - this.tip.z < best) { best = box[o + 5] - this.tip.z; normal.set(0.0f, 0.0f, 1.0f); }
                    // Nearest-face distance plus the radius leaves the sphere just touching that
                    // face from outside.
                    depth = best + worldRadius;
                }
                this.tip.fma(depth, normal);

                // Kill the into-surface part, then let the tangential remainder slide.
                float into = this.velocity.dot(normal);
                if (into < 0.0f) {
                    // Reflects the inward part scaled by (1 + bounce). With into -2 and bounce 0.3
                    // it leaves an outward 0.6.
                    this.velocity.fma(-(1.0f + this.bounce) * into, normal);
                    float stay = this.velocity.dot(normal);
                    this.along.set(this.velocity).fma(-stay, normal);
                    // Each contact removes friction/2 of the sliding velocity per substep, so
                    // friction 1 removes half.
                    this.velocity.fma(-Math.min(1.0f, this.friction * 0.5f), this.along);
                }
                pushed = true;
            }

            // Spring to spring, so tips pack together instead of passing through each other.
            if (this.bump) {
                for (Spring other : this.peers) {
                    // Skips itself, and peers not yet placed or in a broken state.
                    if (other == this || !other.settled || !other.tip.isFinite()) {
                        continue;
                    }
                    float dx = this.tip.x - other.tip.x;
                    float dy = this.tip.y - other.tip.y;
                    float dz = this.tip.z - other.tip.z;
                    float min = worldRadius + other.bumpRadius;
                    // A little room past touching, from both springs' spacing.
                    float room = min + this.bumpSpacing + other.bumpSpacing;
                    float d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 >= room * room || d2 < 1.0e-12f) {
                        continue;
                    }
                    float d = (float) Math.sqrt(d2);
                    Vector3f normal = this.normal.set(dx / d, dy / d, dz / d);
                    // Soft push apart inside the spacing zone, before they touch.
                    if (room > min) {
                        // More urgent the deeper, never mind how fast they happen to be
                        // drifting toward each other.
                        float urgency = Math.min(1.0f, (room - d) / (room - min));
                        this.velocity.fma(4.0f * urgency * h, normal);
                        other.still = 0;
                    }
                    if (d >= min) {
                        continue;
                    }
                    // Each spring moves only itself, by half the overlap. The other closes the
                    // rest in its own step, which is why it is kept awake.
                    this.tip.fma((min - d) * 0.5f, normal);
                    // Kill only part of the closing velocity: full reflection sends pairs
                    // rocketing apart on every contact and they jitter forever.
                    float closing = (this.velocity.x - other.velocity.x) * normal.x
                            + (this.velocity.y - other.velocity.y) * normal.y
                            + (this.velocity.z - other.velocity.z) * normal.z;
                    if (closing < 0.0f) {
                        this.velocity.fma(-closing * 0.5f * (1.0f + this.bounce), normal);
                    }
                    other.still = 0;
                    pushed = true;
                }
            }

            // Linked springs: hold this tip at the distance the two rest targets have.
            for (Spring other : this.linked) {
                if (!other.settled || !other.tip.isFinite()) {
                    continue;
                }
                float dx = this.tip.x - other.tip.x;
                float dy = this.tip.y - other.tip.y;
                float dz = this.tip.z - other.tip.z;
                float d2 = dx * dx + dy * dy + dz * dz;
                if (d2 < 1.0e-12f) {
                    continue;
                }
                float d = (float) Math.sqrt(d2);
                // The rest length follows the targets, so it stays right as the animation moves them.
                float rest = targetWorld.distance(other.lastTarget);
                float off = d - rest;
                // Pulled together at full strength, pushed apart by the link stiffness.
                float give = off > 0.0f ? 0.5f : 0.5f * this.linkStiffness;
                if (Math.abs(off) * give < 1.0e-6f) {
                    continue;
                }
                Vector3f normal = this.normal.set(dx / d, dy / d, dz / d);
                this.tip.fma(-off * give, normal);
                // Damp the relative motion along the link so the pair does not oscillate.
                float parting = (this.velocity.x - other.velocity.x) * normal.x
                        + (this.velocity.y - other.velocity.y) * normal.y
                        + (this.velocity.z - other.velocity.z) * normal.z;
                // At h = 1/120 this removes 0.5 × 0.25 = 0.125 of the relative velocity along the
                // link each substep.
                this.velocity.fma(-parting * 0.5f * Math.min(1.0f, h * 30.0f), normal);
                if (Math.abs(off) > 0.001f) {
                    other.still = 0;
                }
                pushed = true;
            }
            // Collisions may have moved the tip out of the length band, so its distance is put
            // back between shortest and longest.
            if (pushed) {
                radial.set(this.tip).sub(anchorWorld);
                float again = radial.length();
                if (again > 1.0e-6f) {
                    this.tip.set(anchorWorld).fma(Mth.m_14036_(again, shortest, longest) / again, radial);
                }
            }
        }

        float speed = this.velocity.lengthSquared();
        // Counts up only when speed was tiny both before and after and the anchor stayed still;
        // any motion resets it.
        this.still = speed < 1.0e-6f && speedBefore < 1.0e-6f && moved < 1.0e-8f ? this.still + 1 : 0;
    }

    private void lookAround(@Nullable ArmatureContext context, Vector3f anchorWorld, float reach, float dt) {
        // Clears both counts, so no block or entity collisions run without a level.
        if (context == null || context.level() == null) {
            this.blockBoxes = this.entityBoxes = 0;
            return;
        }
        Level level = context.level();
        double grow = reach + 0.25;

        this.worldAge += dt;
        this.entityAge += dt;
        // Rebuild the block boxes every 0.25 s, or sooner once the anchor has moved half a block.
        boolean blocksStale = this.worldAge > 0.25f || anchorWorld.distanceSquared(this.worldAt) > 0.25f;
        // Entity boxes are rebuilt every 0.05 s.
        boolean entitiesStale = this.entityAge > 0.05f;
        if (!blocksStale && !entitiesStale) {
            return;
        }

        AABB around = new AABB(anchorWorld.x - grow, anchorWorld.y - grow, anchorWorld.z - grow,
                anchorWorld.x + grow, anchorWorld.y + grow, anchorWorld.z + grow);

        if (this.blocks && blocksStale) {
            this.found.clear();
            for (VoxelShape shape : level.m_186434_(null, around)) {
                // A shape may give several boxes, so the count is of boxes, not shapes.
                this.found.addAll(shape.m_83299_());
            }
            this.blockBox = pack(this.found, this.blockBox);
            this.blockBoxes = this.found.size();
            this.worldAge = 0.0f;
            this.worldAt.set(anchorWorld);
        }
        if (this.entities && entitiesStale) {
            this.found.clear();
            Entity self = context.entity();
            for (Entity entity : level.m_6249_(self, around,
                    e -> !e.m_5833_() && e.m_6084_() && (self == null || !e.m_20365_(self)))) {
                this.found.add(entity.m_20191_());
            }
            this.entityBox = pack(this.found, this.entityBox);
            this.entityBoxes = this.found.size();
            this.entityAge = 0.0f;
        }
    }

    private static float[] pack(List<AABB> boxes, float[] into) {
        if (into.length < boxes.size() * 6) {
            // Grows to at least double, so it does not reallocate on every refresh. Entries past
            // the stored count are ignored.
            into = new float[Math.max(boxes.size() * 6, into.length * 2)];
        }
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            into[i * 6] = (float) box.f_82288_;
            into[i * 6 + 1] = (float) box.f_82289_;
            into[i * 6 + 2] = (float) box.f_82290_;
            into[i * 6 + 3] = (float) box.f_82291_;
            into[i * 6 + 4] = (float) box.f_82292_;
            into[i * 6 + 5] = (float) box.f_82293_;
        }
        return into;
    }

    /** Whether the anchor is farther from the camera than the simulation distance. */
    private boolean tooFar(Vector3f anchorWorld) {
        if (this.simulationDistance <= 0.0f) {
            return false;
        }
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        if (camera == null) {
            return false;
        }
        Vec3 eye = camera.m_90583_();
        double dx = eye.f_82479_ - anchorWorld.x, dy = eye.f_82480_ - anchorWorld.y, dz = eye.f_82481_ - anchorWorld.z;
        // Squared comparison in double; a distance of 64 compares against 4096.
        return dx * dx + dy * dy + dz * dz > (double) this.simulationDistance * this.simulationDistance;
    }

    private record Collider(String point, float radius) {}

    /** The rest tip is the first child pivot away from this joint's pivot, else the centre of
     *  the part's faces, else four pixels below the pivot; a set length then rescales it. */
    private void findRestTip(BakedArmature armature, int index) {
        net.lannetra.coolcatcanvas.api.client.armature.Joint joint = armature.joint(index);
        Vector3f pivot = new Vector3f(joint.pivot());

        Vector3f tip = null;
        for (int child : joint.children()) {
            Vector3f at = new Vector3f(armature.joint(child).pivot());
            // Children sitting on the pivot, within 0.01 pixel, give no direction and are skipped.
            if (at.distanceSquared(pivot) > 1.0e-4f) {
                tip = at;
                break;
            }
        }
        // No child away from the pivot: fall back to the middle of what the part draws.
        if (tip == null) {
            tip = centreOfFaces(armature, index);
        }
        if (tip == null || tip.distanceSquared(pivot) < 1.0e-4f) {
            tip = new Vector3f(pivot).add(0.0f, -4.0f, 0.0f);
        }
        if (this.length > 0.0f) {
            // The direction is never zero here, since the tip is at least 0.01 pixel from the
            // pivot.
            Vector3f direction = new Vector3f(tip).sub(pivot).normalize();
            tip = new Vector3f(pivot).fma(this.length, direction);
        }
        this.restTip.set(tip);
    }

    /** Average of the face corners a part draws, or null when it draws none. */
    private static Vector3f centreOfFaces(BakedArmature armature, int index) {
        Vector3f sum = new Vector3f();
        int count = 0;
        for (ArmatureMesh.Group group : armature.mesh().groups()) {
            float[] faces = group.byJoint()[index];
            if (faces == null) continue;
            // 23 floats per face, 5 per corner with the position first.
            for (int at = 0; at < faces.length; at += 23) {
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

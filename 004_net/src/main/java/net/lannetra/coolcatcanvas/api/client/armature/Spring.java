package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureMesh;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Secondary motion for a single joint: while the character moves, the
 * tip of the joint lags behind it, so hair drapes backwards and a
 * ponytail swings when the body turns.
 * <p>
 * The simulation runs in <em>world</em> space. Each spring measures its
 * own scale from the armature - {@code reach} world units between the
 * pivot and the rest tip against the same distance in model units - and
 * scales its pixel-based settings (lengths, radii, spacing) by it.
 * <p>
 * The tip is a particle chasing a target in the rest direction:
 * <pre>a = stiffness·(target - tip) - damping·velocity   (+ gravity)</pre>
 * and the resulting swing is capped by {@link #maxAngle}. Further
 * opt-in settings:
 * <ul>
 *   <li><b>{@code rope}</b> - the tip may come closer to the anchor but
 *       is never let past the rest distance.</li>
 *   <li><b>{@code stretch}</b> - the chain may stretch or shrink by up to
 *       a fraction of its length.</li>
 *   <li><b>{@code bend}</b> - an extra critically-damped pull toward the
 *       rest position.</li>
 *   <li><b>colliders</b> - named points with a radius the tip is kept
 *       outside of. {@link #collideBlocks}/{@link #collideEntities} read
 *       the world from an {@link ArmatureContext}'s level;
 *       {@link #bounce}/{@link #friction} set how hits respond.</li>
 *   <li><b>{@code buoyancy}</b> - a negative gravity.</li>
 * </ul>
 */
public final class Spring {

	private final String joint;

	private float stiffness = 140.0F;
	private float damping = 12.0F;
	private float gravity;
	private float maxAngle = 70.0F;
	private float weight = 1.0F;
	private float length = -1.0F;
	private boolean enabled = true;
	// See the class docs: the tip is never let past the rest distance.
	private boolean rope;
	// Incoming air, as a world acceleration.
	private float wind;
	/**
	 * Zero until set, and then the steady wind push adds nothing.
	 */
	private final Vector3f windDirection = new Vector3f();
	// How much the tip's sideways speed spins the joint around the bone axis.
	private float twist;
	// How heavy the chain is.
	private float mass = 1.0F;
	// Drag proportional to the squared speed.
	private float airDrag;
	// How much the anchor's speed shakes the tip.
	private float flutter;
	// How much the length may stretch, as a fraction of it.
	private float stretch;
	// How strongly the tip settles back to the rest position.
	private float bend;
	// The anchor's own speed, for flutter.
	private float anchorSpeed;
	// The target's velocity, part of which the damping ignores when following.
	private final Vector3f targetVelocity = new Vector3f();
	// The fraction of the target's velocity the tip carries along instead of lagging.
	private float follow;
	private boolean blocks;
	private boolean entities;
	private boolean bump;
	// The springs whose tips this one bumps against.
	Spring[] peers = new Spring[0];
	// The names of the joints whose tips this one is held to.
	private final List<String> links = new ArrayList<>();
	// The by-name links, resolved.
	Spring[] linked = new Spring[0];
	// How much of a shortened link is taken up in one pass.
	private float linkStiffness = 0.6F;
	// Whether an overstretch pulls the spring above this one along.
	private boolean pulls;
	// The spring above this one in the same hierarchy, resolved.
	@Nullable
	Spring above;

	/**
	 * The collision radius in world units from this spring's latest step; peers read it.
	 */
	private float bumpRadius;
	// The extra rest spacing kept from bumped peers, in pixels.
	private float spacing;
	private float bumpSpacing;
	/**
	 * How hard a peer inside the rest spacing pushes the tip away, per second.
	 */
	private static final float SPREAD = 4.0F;
	private float collisionRadius = 1.0F;
	private float bounce = 0.3F;
	private float friction = 0.4F;
	private final List<Collider> colliders = new ArrayList<>();
	// For {@link #wind}'s gusting and flutter.
	private float clock;
	// The spin around the bone axis, in radians, and its speed.
	private float twistAngle;
	private float twistSpeed;

	private final float phase;
	private float simulationDistance = 64.0F;

	// Scratch for the pivot and the rest tip in posed model space.
	private final Vector3f pivotModel = new Vector3f();
	private final Vector3f targetModel = new Vector3f();

	// Dynamic state.
	private final Vector3f tip = new Vector3f();
	private final Vector3f velocity = new Vector3f();
	private final Vector3f lastAnchor = new Vector3f();

	// The target's world position last frame.
	private final Vector3f lastTarget = new Vector3f();

	private boolean settled;
	/**
	 * Compared by identity in apply; a different armature makes the rest tip be found again.
	 */
	private BakedArmature armature;
	// The rest tip in model space, found once per armature.
	private final Vector3f restTip = new Vector3f();

	// Scratch recycled every frame so the hot path allocates nothing.
	private final Vector3f anchorWorld = new Vector3f();
	private final Vector3f targetWorld = new Vector3f();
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

	// World colliders, gathered from the level.
	private final List<class_238> found = new ArrayList<>();
	// {x, y, z, radius} per ball, in world space for this pose.
	private float[] balls = new float[0];
	// {minX, minY, minZ, maxX, maxY, maxZ} per block box.
	private float[] blockBox = new float[0];
	// The same for nearby entities.
	private float[] entityBox = new float[0];
	private int blockBoxes;
	private int entityBoxes;
	// Consecutive quiet frames, used to put a quiet chain to sleep.
	private int still;
	// Seconds since the blocks and the entities were last read, and where the blocks were read.
	private float worldAge = Float.MAX_VALUE;
	/**
	 * Starting at the maximum forces a read on the first step.
	 */
	private float entityAge = Float.MAX_VALUE;

	/**
	 * The phase depends only on the joint name, so equally named joints sway in step.
	 */
	Spring(String joint) {
		this.joint = joint;
		// A stable per-joint offset, so parallel strands desynchronise.
		this.phase = (joint.hashCode() & 0xFFFF) / 65535.0F * (float) (Math.PI * 2.0);
	}

	public String joint() { return joint; }

	/**
	 * How strongly the tip is pulled back toward the rest direction.
	 */
	public Spring stiffness(float stiffness) { this.stiffness = Math.max(0, stiffness); return this; }

	/** Velocity damping. Defaults to 12. */
	public Spring damping(float damping) { this.damping = Math.max(0, damping); return this; }

	/** Acceleration along the world down axis. Zero (the default)
	 *  disables it. */
	public Spring gravity(float gravity) { this.gravity = gravity; return this; }

	/** A counterforce to gravity, set as a negative gravity: positive
	 *  values make the tip rise. Replaces any value set by {@link #gravity}. */
	public Spring buoyancy(float force) { this.gravity = -force; return this; }

	/** Treat the reach as a rope rather than a rubber band: the tip may
	 *  come closer to the anchor, but is never let further than the
	 *  rest distance. */
	public Spring rope(boolean rope) { this.rope = rope; return this; }

	/**
	 * Lets this chain pull on the spring above it in the same hierarchy when it stretches past its
	 * longest allowed length, sharing the overstretch by mass.
	 */
	public Spring pulls(boolean pulls) { this.pulls = pulls; return this; }

	/**
	 * Incoming air, as an acceleration. It rides a few sines of different rates, with occasional
	 * gusts, plus a steady push along {@link #windDirection(float, float, float)}.
	 */
	public Spring wind(float amount) { this.wind = Math.max(0, amount); return this; }

	/**
	 * Which way the incoming air blows, in world space. The vector is normalised.
	 */
	public Spring windDirection(float x, float y, float z) {
		windDirection.set(x, y, z);
		// A zero vector is left as it is.
		if (windDirection.lengthSquared() > 1.0E-8F) windDirection.normalize();
		return this;
	}

	/**
	 * How heavy the chain is, 1 by default and at least 0.05: the forces before gravity and bend are
	 * divided by it.
	 */
	public Spring mass(float mass) { this.mass = Math.max(0.05F, mass); return this; }

	/**
	 * Drag proportional to the squared speed.
	 */
	public Spring airDrag(float drag) { this.airDrag = Math.max(0, drag); return this; }

	/**
	 * How much the speed of the <em>anchor</em> shakes the tip back and forth.
	 */
	public Spring flutter(float gain) { this.flutter = Math.max(0, gain); return this; }

	/**
	 * How much the chain may stretch past (or pull in under) its rest length, as a
	 * fraction of it, up to 0.5. Zero (the default) holds it exactly.
	 */
	public Spring stretch(float fraction) { this.stretch = class_3532.method_15363(fraction, 0, 0.5F); return this; }

	/**
	 * How strongly the tip settles back toward the rest position, as a
	 * critically-damped spring.
	 */
	public Spring bend(float strength) { this.bend = Math.max(0, strength); return this; }

	/**
	 * The fraction, from 0 to 1, of the target's own velocity the tip moves along with
	 * instead of being damped against.
	 */
	public Spring follow(float amount) { this.follow = class_3532.method_15363(amount, 0, 1); return this; }

	/**
	 * Set the mass, damping, gravity, air drag, flutter, stretch, bend, link stiffness and
	 * follow from a {@link Fabric} at once.
	 */
	public Spring fabric(Fabric fabric) {
		// Overwrites all nine values directly; stiffness, wind, twist and the collision settings
		// are kept.
		mass = fabric.mass;
		damping = fabric.damping;
		gravity = fabric.gravity;
		airDrag = fabric.airDrag;
		flutter = fabric.flutter;
		stretch = fabric.stretch;
		bend = fabric.bend;
		linkStiffness = fabric.linkStiffness;
		follow = fabric.follow;
		return this;
	}

	/** How much the tip's sideways speed spins the joint around the bone. 0 leaves the spin off. */
	public Spring twist(float strength) {
		this.twist = Math.max(0, strength);
		return this;
	}

	/**
	 * Keep this tip off the tips of its peers. Each settled neighbour is read as a ball at its tip
	 * with its own {@link #collisionRadius collision radius}.
	 */
	public Spring bump(boolean on) { this.bump = on; return this; }

	/**
	 * Extra rest spacing kept from bumped peers, in pixels.
	 */
	public Spring spacing(float amount) { this.spacing = Math.max(0, amount); return this; }

	/**
	 * Peers treat a disabled or zero-weight spring as not bumping.
	 */
	boolean bumps() { return bump && enabled(); }

	/**
	 * Hold this tip near the named joints' tips, at the distance their targets keep.
	 */
	public Spring link(String... otherJoints) {
		for (String other : otherJoints)
			if (!links.contains(other)) links.add(other);
		return this;
	}

	/** How much of a shortened link is taken up in a single pass, out of 1. */
	public Spring linkStiffness(float stiffness) {
		this.linkStiffness = class_3532.method_15363(stiffness, 0, 1);
		return this;
	}

	List<String> links() { return links; }

	/** Clamp the tip against block collision. Requires an
	 *  {@link ArmatureContext} carrying the world; without one it is a
	 *  no-op. */
	public Spring collideBlocks(boolean on) { this.blocks = on; return this; }

	/** Clamp the tip against other entities. Requires an {@link
	 *  ArmatureContext}. */
	public Spring collideEntities(boolean on) { this.entities = on; return this; }

	/** Radius, in pixels, of the sphere the tip is kept outside of.
	 *  Zero treats the tip as a point. */
	public Spring collisionRadius(float radius) {
		this.collisionRadius = Math.max(0, radius);
		return this;
	}

	/** How much of the inward velocity is reflected off a hit, from 0 to 1. */
	public Spring bounce(float amount) { this.bounce = class_3532.method_15363(amount, 0, 1); return this; }

	/** How much of the along-the-hit velocity is lost, so a tip
	 *  sliding along a wall comes to rest. */
	public Spring friction(float amount) { this.friction = class_3532.method_15363(amount, 0, 1); return this; }

	/**
	 * Beyond this many blocks from the camera the spring is no longer simulated.
	 * <p>
	 * Zero or less simulates everything, always.
	 */
	public Spring simulationDistance(float blocks) {
		this.simulationDistance = blocks;
		return this;
	}

	/** The swing cap in degrees: how far from the rest direction the joint may turn. Defaults to 70. */
	public Spring maxAngle(float degrees) { this.maxAngle = Math.max(0, degrees); return this; }

	/** How much of the simulated motion is applied, from {@code 0} (the part keeps its authored pose) to {@code 1} (all of it). Defaults to 1. */
	public Spring weight(float weight) { this.weight = class_3532.method_15363(weight, 0, 1); return this; }

	/** The chain length in pixels, overriding the distance found from the joints; the direction is kept. */
	public Spring length(float pixels) {
		// With armature cleared, the next apply finds the rest tip again and snaps.
		this.length = pixels;
		// Forces the rest tip to be found again.
		this.armature = null;
		return this;
	}

	/** A named armature point the tip is kept outside of, with a radius in pixels. */
	public Spring collider(String point, float radius) {
		colliders.add(new Collider(point, Math.max(0, radius)));
		return this;
	}

	/** Switches this spring on or off. It starts enabled. */
	public Spring enabled(boolean enabled) {
		this.enabled = enabled;

		// Snap to the target when switched back on.
		if (!enabled) this.settled = false;
		return this;
	}

	/** Drop the spring's dynamic state so the next frame snaps to the target rather than easing from wherever it last hung. */
	public void reset() {
		// The velocity is left as it is; the snap in the next apply zeros it.
		this.settled = false;
		this.twistAngle = 0.0F;
		this.twistSpeed = 0.0F;
	}


	/**
	 * A zero weight also counts as disabled.
	 */
	boolean enabled() { return this.enabled && this.weight > 0.0F; }

	/** Advance the simulation one frame and bake the swing into {@code poseMatrix}.
	 *
	 * @param deltaTime the frame time in seconds
	 */
	void apply(BakedArmature armature, int index, Matrix4f poseMatrix, Matrix4fc render, float deltaTime, Matrix4f[] poses) {
		// No context: no world collisions.
		this.apply(armature, index, poseMatrix, render, deltaTime, poses, null);
	}


	void apply(BakedArmature armature, int index, Matrix4f poseMatrix, Matrix4fc render, float deltaTime, Matrix4f[] poses, @Nullable ArmatureContext context) {
		// A new armature: find the rest tip once.
		if (this.armature != armature) {
			this.armature = armature;
			this.findRestTip(armature, index);
			this.settled = false;
		}

		Joint joint = armature.joint(index);
		// The pivot and the rest tip in posed model space, then in world space.
		Vector3f pivotBase = poseMatrix.transformPosition(this.pivotModel.set(joint.pivot()));
		Vector3f targetBase = poseMatrix.transformPosition(this.targetModel.set(this.restTip));
		Vector3f pivot = render.transformPosition(this.anchorWorld.set(pivotBase));
		Vector3f restTarget = render.transformPosition(this.targetWorld.set(targetBase));
		float length = restTarget.distance(pivot);
		// Returns before any state is touched, so a bone with no length leaves both the pose and
		// the simulation as they were.
		if (length < 1.0E-5F) return;

		// World units per model unit, used to scale the pixel-based settings.
		float modelLength = targetBase.distance(pivotBase);
		// Example: a pivot 8 model units from the rest tip that renders 0.5 world units away gives
		// 0.0625, so a 2-pixel collision radius becomes 0.125 world units. A collapsed model
		// length falls back to 1/16.
		float unitsPerPixel = modelLength > 1.0E-5F ? length / modelLength : 1.0F / 16.0F;

		// A spring that has never run, or whose anchor jumped, snaps to the target.
		if (!this.settled || pivot.distanceSquared(this.lastAnchor) > 64.0F) {
			this.tip.set(restTarget);
			this.velocity.zero();
			this.twistSpeed = 0.0F;
			this.settled = true;
			this.still = 0;
			// Read the world again on the next step.
			this.worldAge = Float.MAX_VALUE;
			// Measure the next motion from here.
			this.lastAnchor.set(pivot);
			this.lastTarget.set(restTarget);
		}

		// How far the anchor and the target moved since last frame.
		float speedSquared = pivot.distanceSquared(this.lastAnchor) + restTarget.distanceSquared(this.lastTarget);
		// The anchor's speed for {@link #flutter}, with the same hitch cap as the step.
		this.anchorSpeed = deltaTime > 1.0E-4F ? (float) Math.sqrt(pivot.distanceSquared(this.lastAnchor)) / Math.min(deltaTime, 1.0F / 10.0F) : 0.0F;
		// The target's velocity for {@link #follow}.
		if (this.follow > 0.0F && deltaTime > 1.0E-4F) {
			// Divided by the same capped time as the step: after a 0.25 s frame the displacement
			// is divided by 0.1, not 0.25.
			this.targetVelocity.set(restTarget).sub(this.lastTarget).div(Math.min(deltaTime, 1.0F / 10.0F));
		} else this.targetVelocity.zero();
		// Stored only after speedSquared and the speeds above have been measured from the old
		// values.
		this.lastAnchor.set(pivot);
		this.lastTarget.set(restTarget);

		// Cap the step so a hitch does not fling the tip.
		float step = Math.min(deltaTime, 1.0F / 10.0F);

		// Only simulate near the camera.
		boolean far = this.tooFar(pivot);
		// A quiet chain with no wind sleeps.
		boolean asleep = this.wind <= 0.0F && this.still > 12 && speedSquared < 1.0E-8F;
		// A far or sleeping spring skips the step but still applies the swing from its last tip
		// below.
		if (!far && !asleep && step > 0.0F) this.step(armature, index, pivot, restTarget, length, unitsPerPixel, step, poses, render, context, speedSquared);

		if (!this.tip.isFinite() || !this.velocity.isFinite()) {
			// A broken state snaps back to the target next frame.
			this.settled = false;
			return;
		}

		// The swing: the least rotation taking the rest direction to the simulated one, capped at maxAngle and scaled by weight.
		Vector3f restDirection = this.from.set(restTarget).sub(pivot).normalize();
		Vector3f swungDirection = this.to.set(this.tip).sub(pivot).normalize();
		// Rounding can leave the dot of two unit vectors slightly beyond ±1, and acos would then
		// return NaN.
		float angle = (float) Math.acos(class_3532.method_15363(restDirection.dot(swungDirection), -1.0F, 1.0F));
		float limit = this.maxAngle * 0.017453292F;
		float applied = Math.min(angle, limit) * this.weight;
		Vector3f swingAxis = this.axis.set(restDirection).cross(swungDirection);
		// When the directions are parallel or exactly opposite, the cross product vanishes and
		// there is no axis, so no swing is applied.
		boolean swung = applied >= 1.0E-5F && swingAxis.lengthSquared() >= 1.0E-12F && Float.isFinite(applied);
		boolean twisted = this.twist > 0.0F && Math.abs(this.twistAngle) > 1.0E-4F && Float.isFinite(this.twistAngle);
		// Nothing to rotate: the pose is left as it is.
		if (!swung && !twisted) return;

		// The twist around the (swung) rest direction, composed after the swing.
		Quaternionf swing = swung ? this.swing.rotationAxis(applied, swingAxis.normalize()) : this.swing.identity();
		if (twisted) swing.premul(this.spin.rotationAxis(this.twistAngle * this.weight, swung ? this.along.set(restDirection).rotate(swing) : restDirection));

		// The rotation is in world space; express it in model space by conjugating by the model-to-world rotation.
		Quaternionf rotation = render.getUnnormalizedRotation(this.placement).normalize();
		// rotation⁻¹·swing·rotation carries the world-space swing into model space.
		Quaternionf local = this.local.set(rotation).conjugate().mul(swing).mul(rotation);

		// Multiplied on the left, so the swing acts after the existing pose. Translating to the
		// posed pivot and back keeps the pivot itself in place.
		poseMatrix.mulLocal(this.around.translation(pivotBase).rotate(local).translate(-pivotBase.x, -pivotBase.y, -pivotBase.z));
	}

	private void step(BakedArmature armature, int index, Vector3f pivot, Vector3f restTarget, float length, float unitsPerPixel, float step, Matrix4f[] poses, Matrix4fc render, @Nullable ArmatureContext context, float speedSquared) {
		// The collider balls in this frame's world space.
		int balls = 0;

		if (!this.colliders.isEmpty()) {
			// 4 floats per collider; the array only grows.
			if (this.balls.length < this.colliders.size() * 4) this.balls = new float[this.colliders.size() * 4];

			for (Collider collider : this.colliders) {
				ArmaturePoint point = armature.point(collider.point());
				// Only joints already posed this frame (before this one) can be read.
				if (point == null || point.joint() < 0 || point.joint() >= index) continue;
				Vector3f at = render.transformPosition(poses[point.joint()].transformPosition(this.scratch.set(point.position())));
				this.balls[balls * 4] = at.x;
				this.balls[balls * 4 + 1] = at.y;
				this.balls[balls * 4 + 2] = at.z;
				this.balls[balls * 4 + 3] = collider.radius() * unitsPerPixel;
				balls++;
			}
		}

		float grow = this.collisionRadius * unitsPerPixel;
		// Published so peers can read this value from this spring's latest step.
		this.bumpRadius = grow;
		this.bumpSpacing = this.spacing * unitsPerPixel;
		// The world is only read when something collides with it.
		if (this.blocks || this.entities) {
			// The search reaches past the pivot by the bone length plus the tip radius.
			this.lookAround(context, pivot, length + grow, step);
		}
		int boxes = this.blockBoxes + this.entityBoxes;

		// Substeps at roughly 120 Hz, at most 8.
		int step2 = class_3532.method_15340(class_3532.method_15386(step * 120.0F), 1, 8);
		float h = step / step2;
		float invMass = 1.0F / this.mass;
		// How far the chain may shrink and stretch.
		float minimumLength = length * (1.0F - this.stretch);
		float maximumLength = length * (1.0F + this.stretch);
		// Spin decay per substep: about 22% of the spin left after a second.
		float spinDecay = this.twist > 0.0F ? (float) Math.exp(-1.5F * h) : 1.0F;
		// The speed going into the steps, so the chain only sleeps when it was quiet before and after.
		float livedIn = this.velocity.lengthSquared();

		Vector3f force = this.accel;
		Vector3f offset = this.radial;
		for (int s = 0; s < step2; s++) {
			this.clock += h;

			// The velocity relative to the followed part of the target's motion, for the damping.
			float relativeX = this.velocity.x - this.targetVelocity.x * this.follow;
			float relativeY = this.velocity.y - this.targetVelocity.y * this.follow;
			float relativeZ = this.velocity.z - this.targetVelocity.z * this.follow;
			force.set(restTarget).sub(this.tip).mul(this.stiffness).sub(relativeX * this.damping, relativeY * this.damping, relativeZ * this.damping);

			// Sines at unrelated rates, so the gusts do not repeat in step.
			if (this.wind > 0) {
				float t = this.clock + this.phase;
				// Now and then a gust doubles the horizontal sway.
				float gust = class_3532.method_15374(t * 0.31F) > 0.55F ? 2.0F : 1.0F;
				force.add(
					this.wind * gust * (class_3532.method_15374(t * 0.83F) * 0.6F + class_3532.method_15374(t * 2.1F + 1.3F) * 0.4F),
					// A smaller vertical sway.
					this.wind * 0.25F * class_3532.method_15374(t * 1.37F + 0.7F),
					this.wind * gust * (class_3532.method_15362(t * 0.71F + 2.0F) * 0.6F + class_3532.method_15374(t * 1.7F) * 0.4F)
				);
				// The steady push along the wind direction.
				force.fma(this.wind * (0.7F + 0.3F * gust), this.windDirection);
			}
			// Drag against the velocity, growing with the squared speed.
			if (this.airDrag > 0) force.fma(-this.airDrag * velocity.length(), this.velocity);

			// The shake grows with the anchor's speed, so a still anchor does not flutter.
			if (this.flutter > 0 && this.anchorSpeed > 0.05F) {
				float round = (this.clock + this.phase) * 9.0F;
				float shake = this.flutter * 4.0F * this.anchorSpeed;
				force.add(
					shake * class_3532.method_15374(round * 1.3F),
					shake * 0.5F * class_3532.method_15374(round * 1.7F + 1.0F),
					shake * class_3532.method_15362(round * 1.1F + 2.0F)
				);
			}

			// With stretch, a soft pull back toward the rest length.
			if (this.stretch > 0.0F) {
				offset.set(this.tip).sub(pivot);
				float distance = offset.length();
				// The pull is 300 per world unit of deviation from the rest length, so a tip 0.1
				// too far out is pulled in with 30.
				if (distance > 1.0E-6F) force.fma((length - distance) * 300.0F / distance, offset);
			}

			// Dividing here, before bend and gravity are added, keeps those two independent of
			// mass. Moving this line changes how every heavy or light chain hangs.
			force.mul(invMass);
			// A critically-damped pull toward the rest position.
			if (this.bend > 0.0F) {
				// 2·√bend is critical damping at unit mass, and this term is added after the mass
				// division. Example: bend 16 damps with 8.
				float alive = 2.0F * (float) Math.sqrt(this.bend);
				force.add((restTarget.x - this.tip.x) * this.bend - relativeX * alive, (restTarget.y - this.tip.y) * this.bend - relativeY * alive, (restTarget.z - this.tip.z) * this.bend - relativeZ * alive);
			}
			force.y -= this.gravity;

			// The velocity is updated before the position, and the position then uses the new
			// velocity. Swapping the two lines gives explicit Euler, which tends to gain energy
			// with stiff springs.
			this.velocity.fma(h, force);
			this.tip.fma(h, this.velocity);

			// The length constraint and the collisions need a direction from the anchor.
			offset.set(this.tip).sub(pivot);
			float distance = offset.length();
			// A tip sitting on the pivot has no direction, so the length clamp, collisions, links
			// and re-clamp are all skipped for this substep.
			if (distance < 1.0E-6F) continue;
			offset.div(distance);

			// Overstretch is shared with the spring above by mass, and so is the outward speed.
			if (this.pulls && distance > maximumLength && this.above != null && this.above.settled && this.above.tip.isFinite()) {
				float take = this.mass / (this.mass + this.above.mass);
				this.above.tip.fma((distance - maximumLength) * take, offset);
				float growing = this.velocity.dot(offset) - this.above.velocity.dot(offset);
				if (growing > 0.0F) this.above.velocity.fma(growing * take, offset);
				this.above.still = 0;
			}
			// A rope is only held when stretched past its length; otherwise the length is clamped to its range.
			if (!this.rope || distance > maximumLength) {
				float held = this.rope ? maximumLength : class_3532.method_15363(distance, minimumLength, maximumLength);
				if (held != distance) {
					this.tip.set(pivot).fma(held, offset);
					float along = this.velocity.dot(offset);
					// Cancel the radial velocity: always for a rigid rod, only the outward part for a rope, and only the part moving further out of range with stretch.
					if (this.stretch <= 0.0F && !this.rope) this.velocity.fma(-along, offset);
					else if ((this.stretch <= 0.0F && this.rope ? true : distance > held) == along > 0.0F) this.velocity.fma(-along, offset);
				} else if (this.stretch <= 0.0F && !this.rope) {
					// Within range, a rigid rod still loses its radial speed, so it cannot drift
					// off its length on the next substep.
					float along = this.velocity.dot(offset);
					this.velocity.fma(-along, offset);
				}
			}

			if (this.twist > 0.0F) {
				// up × offset is the horizontal sideways direction. For a vertical bone it
				// vanishes and the sideways speed counts as zero.
				Vector3f side = this.across.set(0.0F, 1.0F, 0.0F).cross(offset);
				float sideways = side.lengthSquared() > 1.0E-6F ? this.velocity.dot(side.normalize()) : 0.0F;
				this.twistSpeed = (this.twistSpeed + sideways * this.twist * 6.0F * h) * spinDecay;
				this.twistAngle += this.twistSpeed * h;
			}

			boolean pushed = false;
			for (int b = 0; b < balls; b++) {
				float dx = this.tip.x - this.balls[b * 4], dy = this.tip.y - this.balls[b * 4 + 1], dz = this.tip.z - this.balls[b * 4 + 2];
				float radius = this.balls[b * 4 + 3];
				float distanceBalls = dx * dx + dy * dy + dz * dz;
				// Also skips a tip exactly on the ball's centre, where there is no direction to
				// push along.
				if (distanceBalls >= radius * radius || distanceBalls < 1.0E-12F) continue;
				distance = (float) Math.sqrt(distanceBalls);
				offset.set(dx / distance, dy / distance, dz / distance);
				// Push the tip out to the ball's surface and cancel the inward velocity.
				this.tip.fma(radius - distance, offset);
				float into = this.velocity.dot(offset);
				if (into < 0.0F) this.velocity.fma(-into, offset);
				pushed = true;
			}

			// Block and entity boxes: keep the tip's sphere outside the closest point of each box.
			for (int b = 0; b < boxes; b++) {
				// Indices below blockBoxes read the block array and the rest read the entity
				// array; each box takes 6 floats.
				float[] box = b < this.blockBoxes ? this.blockBox : this.entityBox;
				int o = (b < this.blockBoxes ? b : b - this.blockBoxes) * 6;
				float qx = class_3532.method_15363(this.tip.x, box[o], box[o + 3]), qy = class_3532.method_15363(this.tip.y, box[o + 1], box[o + 4]), qz = class_3532.method_15363(this.tip.z, box[o + 2], box[o + 5]);
				float dx = this.tip.x - qx, dy = this.tip.y - qy, dz = this.tip.z - qz;
				float distanceBoxes = dx * dx + dy * dy + dz * dz;
				if (distanceBoxes >= grow * grow) continue;
				if (distanceBoxes > 1.0E-10F) {
					distance = (float) Math.sqrt(distanceBoxes);
					offset.set(dx / distance, dy / distance, dz / distance);
					this.tip.fma(grow - distance, offset);
				}
				else {
					// Inside the box already: leave through the nearest face.
					float best = this.tip.x - box[o];
					offset.set(-1, 0, 0);
					if (box[o + 3] - this.tip.x < best) {
						best = box[o + 3] - this.tip.x;
						offset.set(1, 0, 0);
					}
					if (this.tip.y - box[o + 1] < best) {
						best = this.tip.y - box[o + 1];
						offset.set(0, -1, 0);
					}
					if (box[o + 4] - this.tip.y < best) {
						best = box[o + 4] - this.tip.y;
						offset.set(0, 1, 0);
					}
					if (this.tip.z - box[o + 2] < best) {
						best = this.tip.z - box[o + 2];
						offset.set(0, 0, -1);
					}
					if (box[o + 5] - this.tip.z < best) {
						best = box[o + 5] - this.tip.z;
						offset.set(0, 0, 1);
					}
					this.tip.fma(best + grow, offset);
				}
				// Reflect the inward velocity by the bounce and slow the sliding part by the friction.
				float into = this.velocity.dot(offset);
				if (into < 0.0F) {
					// Removes (1 + bounce) times the inward speed: bounce 0 just stops it and 1
					// mirrors it. With into at −2 and bounce 0.3, the tip leaves at 0.6.
					this.velocity.fma(-(1.0F + this.bounce) * into, offset);
					float stay = this.velocity.dot(offset);
					this.along.set(this.velocity).fma(-stay, offset);
					// Half the friction is taken off the sliding part per hit, so friction 0.4
					// removes 20% of it.
					this.velocity.fma(-Math.min(1.0F, this.friction * 0.5F), this.along);
				}
				pushed = true;
			}

			// The peers: tips may not pass through each other. Only settled peers count.
			if (this.bump) for (Spring peer : this.peers) {
				if (peer == this || !peer.settled || !peer.tip.isFinite()) continue;
				float dx = this.tip.x - peer.tip.x, dy = this.tip.y - peer.tip.y, dz = this.tip.z - peer.tip.z;
				float minimum = grow + peer.bumpRadius;
				// Inside the rest spacing the tip is gently pushed away; inside the radii it is moved out.
				float comfort = minimum + this.bumpSpacing + peer.bumpSpacing;
				float distancePeer = dx * dx + dy * dy + dz * dz;
				if (distancePeer >= comfort * comfort || distancePeer < 1.0E-12F) continue;
				distance = (float) Math.sqrt(distancePeer);
				offset.set(dx / distance, dy / distance, dz / distance);
				if (comfort > minimum) {
					// The push ramps from 0 at the comfort distance to the full SPREAD·h at the
					// contact distance. At h = 1/120 that adds at most about 0.033 of velocity per
					// substep.
					this.velocity.fma(Math.min(1.0F, (comfort - distance) / (comfort - minimum)) * SPREAD * h, offset);
					peer.still = 0;
				}
				if (distance >= minimum) continue;
				// Each takes half the penetration.
				this.tip.fma((minimum - distance) * 0.5F, offset);
				// Cancel half the closing speed along the contact normal, scaled by the bounce.
				float closing = (this.velocity.x - peer.velocity.x) * offset.x + (this.velocity.y - peer.velocity.y) * offset.y + (this.velocity.z - peer.velocity.z) * offset.z;
				if (closing < 0.0F) this.velocity.fma(-closing * 0.5F * (1.0F + this.bounce), offset);
				peer.still = 0;
				pushed = true;
			}

			// The links: keep each linked tip at the distance between the two targets.
			for (Spring peer : this.linked) {
				if (!peer.settled || !peer.tip.isFinite()) continue;
				float dx = this.tip.x - peer.tip.x, dy = this.tip.y - peer.tip.y, dz = this.tip.z - peer.tip.z;
				float distancePeers = dx * dx + dy * dy + dz * dz;
				if (distancePeers < 1.0E-12F) continue;
				distance = (float) Math.sqrt(distancePeers);
				// The rest distance uses the peer's lastTarget, whatever the peer stored in its
				// latest apply.
				float rest = restTarget.distance(peer.lastTarget);
				float off = distance - rest;
				// A stretched link takes half the gap; a shortened one is eased by linkStiffness.
				float give = off > 0.0F ? 0.5F : 0.5F * this.linkStiffness;
				if (Math.abs(off) * give < 1.0E-6F) continue;
				offset.set(dx / distance, dy / distance, dz / distance);
				this.tip.fma(-off * give, offset);
				// Damp the relative speed along the link.
				float parting = (this.velocity.x - peer.velocity.x) * offset.x + (this.velocity.y - peer.velocity.y) * offset.y + (this.velocity.z - peer.velocity.z) * offset.z;
				// The factor 30·h caps at 1. At h = 1/120 it is 0.25, so an eighth of the relative
				// speed along the link is removed per substep.
				this.velocity.fma(-parting * 0.5F * Math.min(1.0F, h * 30.0F), offset);
				// Only a real correction wakes the peer.
				if (Math.abs(off) > 1.0E-3F) peer.still = 0;
				pushed = true;
			}

			if (pushed) {
				// The contacts moved the tip, so clamp the length again.
				offset.set(this.tip).sub(pivot);
				float holding = offset.length();
				// A rope is only capped at the longest length; otherwise the full range applies.
				if (holding > 1.0E-6F) this.tip.set(pivot).fma((this.rope ? Math.min(holding, maximumLength) : class_3532.method_15363(holding, minimumLength, maximumLength)) / holding, offset);
			}
		}

		// Count quiet frames: the tip stayed slow and the anchor and target did not move.
		float speed = this.velocity.lengthSquared();
		// still grows only when the velocity was quiet going in and coming out and the anchor and
		// target stayed put. apply sleeps the chain after more than 12 such frames.
		this.still = speed < 1.0E-6F && livedIn < 1.0E-6F && speedSquared < 1.0E-8F ? this.still + 1 : 0;
	}

	/**
	 * Read the colliders from the world, if there is one.
	 * <p>
	 * Blocks are read again when the anchor has moved more than half a block from where they were last read,
	 * or a quarter of a second has passed; entities are read again every twentieth of a second.
	 */
	private void lookAround(@Nullable ArmatureContext context, Vector3f pivot, float around, float step) {
		// Clears the counts so boxes from an earlier read are not used.
		if (context == null || context.level() == null) {
			this.blockBoxes = 0;
			this.entityBoxes = 0;
			return;
		}

		class_1937 level = context.level();
		// Every box overlapping the reach, with a quarter of a block of margin on each side.
		double grow = around + 0.25;

		// The ages start at Float.MAX_VALUE and adding a step leaves them there, so the first call
		// always reads.
		this.worldAge += step;
		this.entityAge += step;
		// 0.25 is a squared distance, so half a block of anchor movement forces a block read.
		boolean replaceBlocks = this.worldAge > 0.25F || pivot.distanceSquared(this.worldAt) > 0.25F;
		boolean replaceEntities = this.entityAge > 0.05F;
		if (!replaceBlocks && !replaceEntities) return;

		class_238 places = new class_238(pivot.x - grow, pivot.y - grow, pivot.z - grow, pivot.x + grow, pivot.y + grow, pivot.z + grow);

		if (this.blocks && replaceBlocks) {
			this.found.clear();
			for (class_265 shape : level.method_20812(null, places)) this.found.addAll(shape.method_1090());
			this.blockBox = pack(this.found, this.blockBox);
			this.blockBoxes = this.found.size();
			this.worldAge = 0.0F;
			this.worldAt.set(pivot);
		}
		if (this.entities && replaceEntities) {
			this.found.clear();
			class_1297 wearer = context.entity();
			for (class_1297 other : level.method_8333(wearer, places, candidate -> !candidate.method_7325() && candidate.method_5805() && (wearer == null || !candidate.method_5794(wearer
			)))) this.found.add(other.method_5829());
			this.entityBox = pack(this.found, this.entityBox);
			this.entityBoxes = this.found.size();
			this.entityAge = 0.0F;
		}
	}

	private static float[] pack(List<class_238> boxes, float[] into) {
		// The array only grows, to the larger of the need and double its length. Entries past the
		// stored count are stale and must not be read.
		if (into.length < boxes.size() * 6) into = new float[Math.max(boxes.size() * 6, into.length * 2)];
		for (int i = 0; i < boxes.size(); i++) {
			class_238 box = boxes.get(i);

			into[i * 6] = (float) box.field_1323;
			into[i * 6 + 1] = (float) box.field_1322;
			into[i * 6 + 2] = (float) box.field_1321;

			into[i * 6 + 3] = (float) box.field_1320;
			into[i * 6 + 4] = (float) box.field_1325;
			into[i * 6 + 5] = (float) box.field_1324;
		}
		return into;
	}

	/** Whether the anchor is past {@link #simulationDistance} from the camera. With no camera nothing is far. */
	private boolean tooFar(Vector3f pivot) {
		// Zero or less disables the check and skips the camera lookup.
		if (this.simulationDistance <= 0.0F) return false;
		class_4184 camera = class_310.method_1551().field_1773.method_19418();
		if (camera == null) return false;
		class_243 eye = camera.method_19326();
		double x = eye.field_1352 - pivot.x, y = eye.field_1351 - pivot.y, z = eye.field_1350 - pivot.z;
		// Compared squared in double, so the default 64 blocks becomes 4096.
		return x * x + y * y + z * z > (double) this.simulationDistance * this.simulationDistance;
	}

	/**
	 * A named armature point the tip is kept outside of, with a radius in pixels.
	 */
	private record Collider(String point, float radius) {}

	private void findRestTip(BakedArmature armature, int index) {
		Joint joint = armature.joint(index);
		Vector3f pivot = new Vector3f(joint.pivot());

		// The first child whose pivot does not coincide with ours; one that does would give no direction.
		Vector3f tip = null;

		for (int child : joint.children()) {
			Vector3f at = new Vector3f(armature.joint(child).pivot());
			// 1.0E-4 is squared, so children within 0.01 model units of the pivot are passed over.
			if (at.distanceSquared(pivot) > 1.0E-4F) {
				tip = at;
				break;
			}
		}

		// Otherwise aim at the centre of the faces on the joint.
		if (tip == null) tip = centreOfFaces(armature, index);
		// And failing that hang straight down.
		if (tip == null || tip.distanceSquared(pivot) < 1.0E-4F) tip = new Vector3f(pivot).add(0.0F, -4.0F, 0.0F);

		// A set length keeps the direction but replaces the distance.
		if (length > 0.0F) {
			// By now the tip is at least 0.01 from the pivot, so the normalisation has a
			// direction.
			Vector3f direction = new Vector3f(tip).sub(pivot).normalize();
			tip = new Vector3f(pivot).fma(length, direction);
		}
		this.restTip.set(tip);
	}

	/** The centroid of every face corner bound to the joint, or null when there are none. */
	private static Vector3f centreOfFaces(BakedArmature armature, int joint) {
		Vector3f sum = new Vector3f();
		int samples = 0;

		for (ArmatureMesh.Group group : armature.mesh().groups()) {
			float[] faces = group.byJoint()[joint];
			// A group with no faces for this joint holds null here.
			if (faces == null) continue;

			// 23 floats per face, 5 per corner, the position first.
			for (int i = 0; i < faces.length; i += 23) {
				for (int corner = 0; corner < 4; corner++) {
					int v = i + corner * 5;
					sum.add(faces[v], faces[v + 1], faces[v + 2]);
					samples++;
				}
			}
		}
		return samples == 0 ? null : sum.div(samples);
	}
}

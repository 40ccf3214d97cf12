package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.api.armature.Transition;
import net.lannetra.coolcatcanvas.api.client.vfx.ParticleSpec;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureEffects;
import net.lannetra.coolcatcanvas.internal.client.armature.anim.ClipSource;
import net.minecraft.util.ARGB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Drives one {@link Armature} through named {@link AnimLayer}s, applied in
 * creation order, followed by look-ats, joint modifiers and springs. Call
 * {@link #update} once per frame to get the posed {@link ArmatureFrame}.
 */
public final class Animator{

	/** The conventional layer name for a rig's base pose. */
	public static final String BASE = "base";

	private final Armature armature;
	private final ArmatureContext context;
	/**
	 * Iteration order is creation order. Layers update and apply in this order.
	 */
	private final Map<String, AnimLayer> layers = new LinkedHashMap<>();
	private final List<JointModifier> modifiers = new ArrayList<>();
	private final List<ArmatureEvent.Listener> listeners = new ArrayList<>();
	private final Map<String, LookAt> lookAts = new LinkedHashMap<>();
	private final Map<String, Spring> springs = new LinkedHashMap<>();
	/**
	 * Tints, glows and hidden parts are keyed by joint name and resolved to indices every frame.
	 * This is why they survive a rebind to a reloaded rig.
	 */
	private final Map<String, Integer> tints = new HashMap<>();
	private final Map<String, Boolean> glows = new HashMap<>();
	private final Map<String, Boolean> hidden = new HashMap<>();
	private boolean builtInEffects = true;
	private Transition transition = Transition.DEFAULT;
	private boolean transitions = true;
	private final List<ObjProp> props = new ArrayList<>();
	private final Map<String, ArmatureTrail> trails = new LinkedHashMap<>();
	private final List<ArmatureEmitter> emitters = new ArrayList<>();
	private BakedArmature baked;
	@Nullable
	private ArmaturePose pose;
	@Nullable
	private ArmatureFrame frame;
	/**
	 * This is rebuilt in pose() whenever its length differs from the joint count. Setting it to
	 * length 0 forces a rebuild.
	 */
	private Spring[] springByJoint = new Spring[0];
	/**
	 * These scratch buffers are sized in rebind: 12 floats per joint for value and 4 for cover. A
	 * 20-joint rig gets 240 and 80.
	 */
	private float[] value = new float[0];
	private float[] cover = new float[0];
	private final float[] sample = new float[3];
	private double time;
	/**
	 * NaN means there has been no update yet, so the first step is 0.
	 */
	private double lastClock = Double.NaN;

	/**
	 * @param armature the rig to animate
	 * @param owner    the object being posed (an entity, block entity, ...)
	 */
	public Animator(Armature armature, Object owner){
		this.armature = armature;
		this.context = new ArmatureContext(owner);
		this.baked = armature.get();
		// The rig's defaults run here, before the caller can add layers. Any layers they create
		// come first and are applied first.
		for(Consumer<Animator> defaults : baked.defaults()) defaults.accept(this);
	}

	public Armature armature(){
		return armature;
	}

	/** The context shared by every layer. */
	public ArmatureContext context(){
		return context;
	}

	/**
	 * The baked rig this animator currently poses — {@link #update} keeps it
	 * synced to {@link #armature}.
	 */
	BakedArmature armatureData(){
		return baked;
	}

	/** Returns the named layer, creating it if absent. */
	public AnimLayer layer(String name){
		return layers.computeIfAbsent(name, n -> new AnimLayer(n, this));
	}

	/** Returns the named layer, configuring a newly created one with {@code setup}. */
	public AnimLayer layer(String name, Consumer<AnimLayer> setup){
		AnimLayer layer = layers.get(name);
		if(layer == null){
			// setup runs only for a layer created here, never for one that already exists.
			layer = layer(name);
			setup.accept(layer);
		}
		return layer;
	}

	@Nullable
	public AnimLayer findLayer(String name){
		return layers.get(name);
	}

	/** All layers, in creation order. */
	public List<AnimLayer> layers(){
		// This is a snapshot; layers created later do not appear in it.
		return Collections.unmodifiableList(new ArrayList<>(layers.values()));
	}

	// --------------------------------------------------------------- control

	/** Sugar for {@code layer("base").play(motion)}. */
	public Animator play(Motion motion){
		layer(BASE).play(motion);
		return this;
	}

	/** Sugar for {@code layer(name).play(motion)}. */
	public Animator play(String layer, Motion motion){
		layer(layer).play(motion);
		return this;
	}

	/** The default transition; starts as {@link Transition#DEFAULT}. Fluent. */
	public Animator transition(Transition transition){
		this.transition = transition;
		return this;
	}

	/** Enables or disables transitions. */
	public Animator transitions(boolean enabled){
		this.transitions = enabled;
		return this;
	}

	public boolean transitionsEnabled(){
		return transitions;
	}

	Transition defaultTransition(){
		return transition;
	}

	/** Stops the named layer, if it exists. */
	public Animator stop(String layer){
		AnimLayer found = layers.get(layer);
		if(found != null) found.stop();
		return this;
	}

	/** True if any layer is currently playing {@code clip}. */
	public boolean isPlaying(String clip){
		for(AnimLayer layer : layers.values()) if(layer.isPlaying(clip)) return true;
		return false;
	}

	// ----------------------------------------------------- effects & events

	/** A look-at bound to a joint, created on first access and configured by chaining. */
	public LookAt lookAt(String joint){
		return lookAts.computeIfAbsent(joint, LookAt::new);
	}

	/** A spring effect bound to a joint, created on first access and configured by chaining. */
	public Spring spring(String joint){
		return springs.computeIfAbsent(joint, j -> {
			// A new spring clears the joint index so pose() rebuilds the links.
			springByJoint = new Spring[0];
			return new Spring(j);
		});
	}

	/** Appends an {@link ObjProp}, extra geometry added to every frame. Kept across re-binds. */
	public Animator prop(ObjProp prop){
		props.add(prop);
		return this;
	}

	public Animator removeProp(ObjProp prop){
		props.remove(prop);
		return this;
	}

	/** A trail anchored at a point, created on first access and configured by chaining. */
	public ArmatureTrail trail(String point){
		return trails.computeIfAbsent(point, ArmatureTrail::new);
	}

	/** Adds an emitter anchored at a point. */
	public ArmatureEmitter emitter(String point, ParticleSpec spec){
		ArmatureEmitter emitter = new ArmatureEmitter(point, spec);
		emitters.add(emitter);
		return emitter;
	}

	/** Appends a {@link JointModifier} run after the layers and look-ats. */
	public Animator modify(JointModifier modifier){
		modifiers.add(modifier);
		return this;
	}

	/** Appends a {@link ArmatureEvent.Listener} fired from layer clip events. */
	public Animator onEvent(ArmatureEvent.Listener listener){
		listeners.add(listener);
		return this;
	}

	/** Whether built-in effects play for sound and particle events. Default {@code true}. */
	public Animator builtInEffects(boolean play){
		this.builtInEffects = play;
		return this;
	}

	// ------------------------------------------------------------- parts

	/** Hides a joint and its entire subtree. */
	public Animator hide(String joint){
		hidden.put(joint, true);
		return this;
	}

	/** Re-shows a joint hidden with {@link #hide} (parent-hidden subtrees stay hidden). */
	public Animator show(String joint){
		hidden.remove(joint);
		return this;
	}

	public Animator setVisible(String joint, boolean visible){
		return visible ? show(joint) : hide(joint);
	}

	/** Multiplies a joint subtree's colour by an ARGB tint; {@code -1} clears. Composes with tints inherited from parents. */
	public Animator tint(String joint, int argb){
		// -1 is 0xFFFFFFFF, every channel full, and multiplying by it leaves the colour unchanged.
		// That is why it means clear.
		if(argb == -1) tints.remove(joint);
		else tints.put(joint, argb);
		return this;
	}

	/** Marks a joint subtree as glowing. */
	public Animator glow(String joint, boolean glow){
		if(glow) glows.put(joint, true);
		else glows.remove(joint);
		return this;
	}

	// ------------------------------------------------------------ variables

	/** Reads a context variable. */
	public double variable(String name){
		return context.variable(name);
	}

	/** Writes a context variable. */
	public Animator setVariable(String name, double value){
		context.setVariable(name, value);
		return this;
	}

	/** The current pose; {@code null} until the first {@link #update}. */
	@Nullable
	public ArmaturePose pose(){
		return pose;
	}

	/** The frame most recently emitted by {@link #update}; {@code null} until first update. */
	@Nullable
	public ArmatureFrame frame(){
		return frame;
	}

	// --------------------------------------------------------------- tick

	/**
	 * Advances every layer, composes the pose and returns this animator's
	 * reused {@link ArmatureFrame}.
	 *
	 * @param clock        time in seconds; the step since the previous call is clamped to 0..0.25
	 * @param partialTick  partial tick passed to the context
	 * @param modelToWorld the model-to-world transform
	 */
	public ArmatureFrame update(double clock, float partialTick, Matrix4fc modelToWorld){
		BakedArmature current = armature.get();
		// Rebind on the first update, or when the library returns a different baked instance, for
		// example after a reload. The check is by identity.
		if(current != baked || pose == null) rebind(current);

		// The step is clamped. The first call gives 0, a clock that goes backwards gives 0, and a
		// 2-second stall gives 0.25.
		double delta = Double.isNaN(lastClock) ? 0.0 : Math.max(0.0, Math.min(0.25, clock - lastClock));
		lastClock = clock;
		// time adds up clamped steps, so after stalls it runs behind clock.
		time += delta;
		context.advance(time, delta, partialTick);
		ArmaturePose pose = this.pose;
		ArmatureFrame frame = this.frame;
		// The same frame object is returned every call, so a caller holding the last frame sees it
		// overwritten.
		frame.modelToWorld.set(modelToWorld);

		// Every layer advances before the pose is reset and composed.
		for(AnimLayer layer : layers.values()) layer.update(delta, context);
		pose.reset();
		for(AnimLayer layer : layers.values()) layer.apply(pose, context, value, cover, sample);

		// Look-ats and modifiers run after the layers so they override them.
		for(LookAt look : lookAts.values()) look.apply(pose, context, modelToWorld, (float) delta);
		for(JointModifier modifier : modifiers) modifier.modify(pose, context);

		pose(current, pose, frame, modelToWorld, (float) delta);

		// Rig-baked props first, then props added to this animator.
		frame.props.clear();
		frame.props.addAll(current.props());
		frame.props.addAll(props);

		// Trails and emitters are fed only when the context stack is empty.
		if(context.stack().isEmpty() && (!trails.isEmpty() || !emitters.isEmpty())){
			for(ArmatureTrail trail : trails.values()) trail.feed(frame, context);
			for(ArmatureEmitter emitter : emitters) emitter.emit(frame, context, delta);
		}
		return frame;
	}

	/** Re-binds each layer against a (re)loaded armature. */
	private void rebind(BakedArmature armature){
		this.baked = armature;
		this.pose = new ArmaturePose(armature);
		this.frame = new ArmatureFrame(armature);
		this.value = new float[armature.jointCount() * 12];
		this.cover = new float[armature.jointCount() * 4];
		this.springByJoint = new Spring[0];
		for(AnimLayer layer : layers.values()) layer.rebind(armature);
		for(Spring spring : springs.values()) spring.reset();
	}

	// ------------------------------------------------------------- pose/apply

	/**
	 * Forward kinematics: each joint's matrix is its parent's matrix composed
	 * with {@code translate(pivot + position) * rotZYX(rest + rotation) *
	 * scale * translate(-pivot)}, then springs are applied. Visibility, glow and
	 * tint are folded down the tree into the frame.
	 */
	private void pose(BakedArmature bake, ArmaturePose pose, ArmatureFrame frame, Matrix4fc modelToWorld, float delta){
		int n = bake.jointCount();
		// The length only differs after a rebind or after a new spring is added, since both set
		// this array to length 0.
		if(springByJoint.length != n){
			springByJoint = new Spring[n];
			for(Spring spring : springs.values()){
				int joint = bake.jointIndex(spring.joint());
				if(joint >= 0) springByJoint[joint] = spring;
			}
			// All bumping springs share one peers array.
			Spring[] bumpers = springs.values().stream().filter(Spring::bumps).toArray(Spring[]::new);
			for(Spring spring : bumpers) spring.peers = bumpers;
			// Links are resolved by joint name. Unknown names and links to the spring itself are
			// dropped.
			for(Spring spring : springs.values())
				spring.linked = spring.links().stream().map(springs::get).filter(s -> s != null && s != spring).toArray(Spring[]::new);
			// Each spring links to the spring on its parent joint, if any.
			for(int j = 0; j < n; j++){
				Spring spring = springByJoint[j];
				int parent = bake.joint(j).parent();
				// Only a spring on the direct parent joint is linked, not one further up the tree.
				if(spring != null) spring.above = parent >= 0 ? springByJoint[parent] : null;
			}
		}
		// Name-keyed hide/glow maps resolved into per-joint bits.
		boolean[] hidden = resolve(bake, this.hidden);
		boolean[] glows = resolve(bake, this.glows);

		for(int j = 0; j < n; j++){
			Joint joint = bake.joint(j);
			int parent = joint.parent();
			float px = joint.pivot().x(), py = joint.pivot().y(), pz = joint.pivot().z();

			Matrix4f m = frame.joints[j];
			// Each parent must come before its children in joint order. Otherwise this copies the
			// parent's matrix from the previous frame.
			if(parent >= 0) m.set(frame.joints[parent]);
			else m.identity();
			// Position, rotation and scale are packed as xyz per joint, so joint 4 uses indices 12
			// to 14.
			int r = j * 3;
			m.translate(px + pose.position[r], py + pose.position[r + 1], pz + pose.position[r + 2])
					.rotateZYX(joint.restRotation().z() + pose.rotation[r + 2],
							joint.restRotation().y() + pose.rotation[r + 1],
							joint.restRotation().x() + pose.rotation[r])
					.scale(pose.scale[r], pose.scale[r + 1], pose.scale[r + 2])
					.translate(-px, -py, -pz);

			// Springs act on the joint's composed matrix.
			Spring spring = springByJoint[j];
			if(spring != null && spring.enabled() && delta >= 0f)
				spring.apply(bake, j, m, modelToWorld, delta, frame.joints, context);

			// The normal matrix is taken after the spring so it follows the spring's motion.
			m.normal(frame.normals[j]);

			// Visibility, glow and tint inherit down the tree.
			boolean parentShown = parent < 0 || frame.visible[parent];
			frame.visible[j] = parentShown && !hidden[j] && !pose.hidden[j];
			frame.glow[j] = glows[j] || (parent >= 0 && frame.glow[parent]);
			// An empty tint map skips the name lookup.
			Integer tint = tints.isEmpty() ? null : tints.get(joint.name());
			// A root inherits -1, so its own tint passes through unchanged.
			int inherited = parent >= 0 ? frame.tint[parent] : -1;
			frame.tint[j] = tint == null ? inherited : ARGB.multiply(inherited, tint);
		}
	}

	/** Expands a name-keyed effect map into per-joint bits; unknown names are ignored. */
	private boolean[] resolve(BakedArmature bake, Map<String, Boolean> byName){
		boolean[] out = new boolean[bake.jointCount()];
		for(String name : byName.keySet()){
			int index = bake.jointIndex(name);
			// Only the key matters here; every stored value is true.
			if(index >= 0) out[index] = true;
		}
		return out;
	}

	// --------------------------------------------------------------- events

	/**
	 * Runs a clip event's script at the event's time, plays built-in effects
	 * for it and forwards it to the listeners.
	 */
	void fire(AnimLayer layer, Playback playback, ClipSource.Event event){
		// The event time and clip length are set before the script runs so the script reads them.
		context.setAnim(event.time(), playback.clip.length());
		if(event.script() != null) event.script().eval(context);
		ArmatureEvent.Kind kind = switch(event.kind()){
			case SOUND -> ArmatureEvent.Kind.SOUND;
			case PARTICLE -> ArmatureEvent.Kind.PARTICLE;
			case INSTRUCTION -> ArmatureEvent.Kind.INSTRUCTION;
		};
		ArmatureEvent fired = new ArmatureEvent(kind, layer.name(), playback.clip.name(), event.effect(), event.locator(), event.time(), context);
		// INSTRUCTION events never trigger built-in effects, but listeners still get every kind.
		if(builtInEffects && kind != ArmatureEvent.Kind.INSTRUCTION)
			ArmatureEffects.play(fired, frame);
		for(ArmatureEvent.Listener listener : listeners) listener.onEvent(fired);
	}

}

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
 * Drives one armature's pose.
 *
 * <p>Create an animator per rendered thing. It owns its variables, timeline,
 * layers and secondary motion. One {@link Armature} feeds many animators.</p>
 *
 * <p>Drive it once per frame with {@link #update}.</p>
 *
 * <h3>Layers</h3>
 * <ul>
 *   <li>{@link #layer(String)} opens a {@link AnimLayer}. Layers blend in
 *       creation order, not by name.</li>
 *   <li>{@link AnimLayer#play} returns the layer, so layer calls chain.</li>
 *   <li>{@link #play(Motion)} is the base-layer shorthand.</li>
 * </ul>
 *
 * <h3>Control</h3>
 * <ul>
 *   <li>{@link #variable}: driver state; posed clips read it.</li>
 *   <li>{@link #modify}: posed content, before the hierarchy multiply.</li>
 *   <li>{@link #onEvent}: fired marks, for effects and state changes.</li>
 * </ul>
 *
 * <h3>Secondary motion</h3>
 * <ul>
 *   <li>{@link #lookAt}: cosmetic twist into a rotation channel.</li>
 *   <li>{@link #trail}: anchored point -> {@link ArmatureTrail}.</li>
 *   <li>{@link #emitter}: anchored point -> {@link ArmatureEmitter}.</li>
 *   <li>{@link #setVisible} / {@link #tint} / {@link #glow}: per-joint overrides.</li>
 *   <li>{@link #builtInEffects(boolean)}: off lets the listener own
 *       every sound and particle the clips fire.</li>
 * </ul>
 */
public final class Animator {

    /// Layer {@link #play} drives.
    public static final String BASE = "base";

    private final Armature armature;
    private final ArmatureContext context;

    /**
     * Insertion order is blend order, so later layers apply over earlier ones.
     */
    private final Map<String, AnimLayer> layers = new LinkedHashMap<>();
    private final List<JointModifier> modifiers = new ArrayList<>();
    private final List<ArmatureEvent.Listener> listeners = new ArrayList<>();

    private final Map<String, LookAt> lookAts = new LinkedHashMap<>();
    private final Map<String, Spring> springs = new LinkedHashMap<>();

    /// Overrides, by joint name. A tint of -1 clears it, so the joint inherits.
    private final Map<String, Integer> tints = new HashMap<>();
    private final Map<String, Boolean> glows = new HashMap<>();
    private final Map<String, Boolean> hidden = new HashMap<>();
    private boolean builtInEffects = true;

    /// Default crossfade for every layer. Layers may override.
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
    private Spring[] springByJoint = new Spring[0];

    private float[] value = new float[0];
    private float[] cover = new float[0];
    private final float[] sample = new float[3];

    private double time;
    /**
     * NaN marks that no update has run yet, so the first frame advances by zero.
     */
    private double lastClock = Double.NaN;

    /// Applies the baked armature's default setups to the new animator.
    public Animator(Armature armature, Object owner) {
        this.armature = armature;
        this.context = new ArmatureContext(owner);
        this.baked = armature.get();
        // Setups run against the armature as baked at construction and may open layers or add
        // drivers.
        for (Consumer<Animator> setup : this.baked.defaults()) setup.accept(this);
    }

    public Armature armature() { return this.armature; }

    /** The state scripts see in their variables. */
    public ArmatureContext context() { return this.context; }

    /// Layers
    BakedArmature armatureData() { return this.baked; }

    /// Open the layer by this {@code name}, creating it if needed.
    public AnimLayer layer(String name) {
        return this.layers.computeIfAbsent(name, n -> new AnimLayer(n, this));
    }

    /**
     * Setup runs only when the layer is created. An existing layer is returned untouched.
     */
    public AnimLayer layer(String name, Consumer<AnimLayer> setup) {
        AnimLayer layer = this.layers.get(name);
        if (layer == null) {
            layer = layer(name);
            setup.accept(layer);
        }
        return layer;
    }

    @Nullable
    public AnimLayer findLayer(String name) { return this.layers.get(name); }

    public List<AnimLayer> layers() {
        // This is a snapshot, so layers opened later don't appear in it.
        return Collections.unmodifiableList(new ArrayList<>(this.layers.values()));
    }

    /// Playback shortcuts

    /// Plays a {@link Motion} on the base layer.
    public Animator play(Motion motion) {
        layer(BASE).play(motion);
        return this;
    }

    public Animator play(String layer, Motion motion) {
        layer(layer).play(motion);
        return this;
    }

    /// Sets the default {@link Transition} for this animator.
    public Animator transition(Transition transition) {
        this.transition = transition;
        return this;
    }

    /// Switches transitions off for every layer; clips then cut.
    public Animator transitions(boolean enabled) { this.transitions = enabled; return this; }

    public boolean transitionsEnabled() { return this.transitions; }

    Transition defaultTransition() { return this.transition; }

    public Animator stop(String layer) {
        AnimLayer found = this.layers.get(layer);
        if (found != null) found.stop();
        return this;
    }

    /** Whether any layer is playing this clip. */
    public boolean isPlaying(String clip) {
        for (AnimLayer layer : this.layers.values()) {
            if (layer.isPlaying(clip)) return true;
        }
        return false;
    }

    /// Joint drivers

    /** A gaze that twists {@code joint}'s head turn and nod. */
    public LookAt lookAt(String joint) {
        return this.lookAts.computeIfAbsent(joint, LookAt::new);
    }

    /** Velocity-tracking secondary motion on a {@code joint}. */
    public Spring spring(String joint) {
        return this.springs.computeIfAbsent(joint, j -> {
            // An empty table never matches a non-zero joint count, which forces pose() to relink
            // every spring.
            this.springByJoint = new Spring[0]; // link springs on the next pose
            return new Spring(j);
        });
    }

    /// Items riding a joint, like a held weapon.
    public Animator prop(ObjProp prop) {
        this.props.add(prop);
        return this;
    }

    public Animator removeProp(ObjProp prop) {
        this.props.remove(prop);
        return this;
    }

    /** A ribbon trail on the named anchored point. */
    public ArmatureTrail trail(String point) {
        return this.trails.computeIfAbsent(point, ArmatureTrail::new);
    }

    /** A particle emitter on the named anchored point. */
    public ArmatureEmitter emitter(String point, ParticleSpec spec) {
        ArmatureEmitter emitter = new ArmatureEmitter(point, spec);
        this.emitters.add(emitter);
        return emitter;
    }

    /// Posing control

    /**
     * A {@link JointModifier} over the blended pose, before the hierarchy
     * multiply: inverse kinematics, foot planting, a driven offset. Order is
     * call order.
     */
    public Animator modify(JointModifier modifier) {
        this.modifiers.add(modifier);
        return this;
    }

    /// Hear every {@link ArmatureEvent}, also when the built-ins play.
    public Animator onEvent(ArmatureEvent.Listener listener) {
        this.listeners.add(listener);
        return this;
    }

    /** Turns the built-in sound and particle effects off or back on. */
    public Animator builtInEffects(boolean play) {
        this.builtInEffects = play;
        return this;
    }

    /// Hides a specific part by joint name.
    public Animator hide(String joint) { this.hidden.put(joint, true); return this; }

    public Animator show(String joint) { this.hidden.remove(joint); return this; }

    public Animator setVisible(String joint, boolean visible) {
        return visible ? show(joint) : hide(joint);
    }

    /// Recolors a {@code joint} and its children; -1 clears the tint.
    public Animator tint(String joint, int argb) {
        // Removing the entry makes the joint inherit its parent's tint, which is how -1 is
        // honoured.
        if (argb == -1) this.tints.remove(joint);
        else this.tints.put(joint, argb);
        return this;
    }

    /// Marks a {@code joint} and its children to glow when the renderer supports it.
    public Animator glow(String joint, boolean glow) {
        // Only true is stored, because resolve() reads keys alone.
        if (glow) this.glows.put(joint, true);
        else this.glows.remove(joint);
        return this;
    }

    /// State bag
    public double variable(String name) { return this.context.variable(name); }

    public Animator setVariable(String name, double value) {
        this.context.setVariable(name, value);
        return this;
    }

    /// Reading the result

    @Nullable
    public ArmaturePose pose() { return this.pose; }

    @Nullable
    public ArmatureFrame frame() { return this.frame; }

    /// Drive

    /**
     * Advances one frame and returns the frame to render.
     *
     * @param clock        a monotonic clock in seconds
     * @param partialTick  fraction of the tick elapsed, for smooth playback
     * @param modelToWorld the renderable's model-to-world transform
     */
    public ArmatureFrame update(double clock, float partialTick, Matrix4fc modelToWorld) {
        BakedArmature current = this.armature.get();
        // The first update has no pose yet, so it always rebinds. That guarantees the pose and
        // frame used below exist.
        if (current != this.baked || this.pose == null) rebind(current);

        // Steps are clamped to [0, 0.25] seconds.
        double delta = Double.isNaN(this.lastClock) ? 0 : Math.max(0, Math.min(0.25, clock - this.lastClock));
        this.lastClock = clock;
        this.time += delta;
        this.context.advance(this.time, delta, partialTick);

        ArmaturePose pose = this.pose;
        ArmatureFrame frame = this.frame;
        frame.modelToWorld.set(modelToWorld);

        // Every layer updates before any layer blends. Events fired during updates therefore see
        // the joint matrices from the previous frame.
        for (AnimLayer layer : this.layers.values()) layer.update(delta, this.context);
        // The pose is rebuilt from scratch each frame. Layers blend first, then look-ats, then
        // modifiers, all before the hierarchy multiply.
        pose.reset();
        for (AnimLayer layer : this.layers.values()) layer.apply(pose, this.context, this.value, this.cover, this.sample);
        for (LookAt look : this.lookAts.values()) look.apply(pose, this.context, modelToWorld, (float) delta);
        for (JointModifier modifier : this.modifiers) modifier.modify(pose, this.context);

        pose(current, pose, frame, modelToWorld, (float) delta);

        frame.props.clear();
        // Props from the baked armature come first, then the ones added to this animator.
        frame.props.addAll(current.props());
        frame.props.addAll(this.props);

        // Trails and emitters are fed only when the context's item stack is empty.
        if (this.context.stack().isEmpty() && (!this.trails.isEmpty() || !this.emitters.isEmpty())) {
            for (ArmatureTrail trail : this.trails.values()) trail.feed(frame, this.context);
            for (ArmatureEmitter emitter : this.emitters) emitter.emit(frame, this.context, delta);
        }
        return frame;
    }

    /// Keeps driver state on a re-baked armature.
    private void rebind(BakedArmature armature) {
        this.baked = armature;
        this.pose = new ArmaturePose(armature);
        this.frame = new ArmatureFrame(armature);
        // Buffers are sized to the joint count, which AnimLayer.apply fills up to n * 12 and n *
        // 4.
        this.value = new float[armature.jointCount() * 12];
        this.cover = new float[armature.jointCount() * 4];
        this.springByJoint = new Spring[0];
        for (AnimLayer layer : this.layers.values()) layer.rebind(armature);
        // Springs restart because their joint indices may have changed. Their links are rebuilt on
        // the next pose() since the table was emptied.
        for (Spring spring : this.springs.values()) spring.reset();
    }

    private void pose(BakedArmature armature, ArmaturePose pose, ArmatureFrame frame,
                      Matrix4fc modelToWorld, float delta) {

        int n = armature.jointCount();

        /*
         * Rebuild the joint-to-spring table and the spring links whenever the
         * table no longer matches the joint count.
         */
        if (this.springByJoint.length != n) {
            this.springByJoint = new Spring[n];
            for (Spring spring : this.springs.values()) {
                int index = armature.jointIndex(spring.joint());
                if (index >= 0) this.springByJoint[index] = spring;
            }
            // Springs that bump share one array of peers.
            Spring[] bumpers = this.springs.values().stream()
                    .filter(Spring::bumps).toArray(Spring[]::new);
            // Every bumping spring shares one array, which includes the spring itself.
            for (Spring spring : bumpers) spring.peers = bumpers;
            // Linked springs are resolved by name, skipping missing ones and the spring itself.
            for (Spring spring : this.springs.values()) {
                spring.linked = spring.links().stream().map(this.springs::get)
                        .filter(other -> other != null && other != spring).toArray(Spring[]::new);
            }

            for (int j = 0; j < n; j++) {
                Spring spring = this.springByJoint[j];
                int parent = armature.joint(j).parent();
                // Only a spring on the direct parent joint is linked. Springs further up are not.
                if (spring != null) spring.above = parent >= 0 ? this.springByJoint[parent] : null;
            }
        }

        // Recomputed each frame. Names the armature lacks are ignored.
        boolean[] hidden = resolve(armature, this.hidden);
        boolean[] glows = resolve(armature, this.glows);

        for (int j = 0; j < n; j++) {
            Joint joint = armature.joint(j);
            int parent = joint.parent();
            float px = joint.pivot().x(), py = joint.pivot().y(), pz = joint.pivot().z();
            Matrix4f m = frame.joints[j];

            // The parent's matrix must already be built this frame, so parents must come before
            // their children in joint order.
            if (parent >= 0) m.set(frame.joints[parent]);
            else m.identity();

            int r = j * 3;
            // Rotate and scale around the joint's pivot, on top of the parent transform.
            m.translate(px + pose.position[r], py + pose.position[r + 1], pz + pose.position[r + 2])
                    .rotateZYX(joint.restRotation().z() + pose.rotation[r + 2],
                            joint.restRotation().y() + pose.rotation[r + 1],
                            joint.restRotation().x() + pose.rotation[r])
                    .scale(pose.scale[r], pose.scale[r + 1], pose.scale[r + 2])
                    .translate(-px, -py, -pz);

            Spring spring = this.springByJoint[j];
            if (spring != null && spring.enabled() && delta >= 0F) {
                spring.apply(armature, j, m, modelToWorld, delta, frame.joints, context);
            }

            // The normal matrix is taken after the spring, so it follows the spring's motion.
            m.normal(frame.normals[j]);
            boolean parentShown = parent < 0 || frame.visible[parent];
            // A hidden parent hides all of its descendants.
            frame.visible[j] = parentShown && !hidden[j] && !pose.hidden[j];
            frame.glow[j] = glows[j] || (parent >= 0 && frame.glow[parent]);

            // Tints multiply down the hierarchy.
            Integer tint = this.tints.isEmpty() ? null : this.tints.get(joint.name());
            // -1 is opaque white, so multiplying by it keeps the child's tint. A tint of
            // 0xFF808080 over the same colour gives about 0xFF404040.
            int inherited = parent >= 0 ? frame.tint[parent] : -1;
            frame.tint[j] = tint == null ? inherited : ARGB.multiply(inherited, tint);
        }
    }

    private boolean[] resolve(BakedArmature armature, Map<String, Boolean> byName) {
        // Only keys are read, so any stored value marks the joint.
        boolean[] out = new boolean[armature.jointCount()];
        for (String name : byName.keySet()) {
            int index = armature.jointIndex(name);
            if (index >= 0) out[index] = true;
        }
        return out;
    }

    /// Event hub

    void fire(AnimLayer layer, Playback playback, ClipSource.Event event) {
        // The event's script and listeners see the event's own time rather than the clip's current
        // time.
        this.context.setAnim(event.time(), playback.clip.length());
        if (event.script() != null) event.script().eval(this.context);

        ArmatureEvent.Kind kind = switch (event.kind()) {
            case SOUND -> ArmatureEvent.Kind.SOUND;
            case PARTICLE -> ArmatureEvent.Kind.PARTICLE;
            case INSTRUCTION -> ArmatureEvent.Kind.INSTRUCTION;
        };
        ArmatureEvent fired = new ArmatureEvent(kind, layer.name(), playback.clip.name(),
                event.effect(), event.locator(), event.time(), this.context);

        // Instructions never trigger built-in effects. Listeners still hear every event, even with
        // built-ins off.
        if (this.builtInEffects && kind != ArmatureEvent.Kind.INSTRUCTION) {
            ArmatureEffects.play(fired, this.frame);
        }
        for (ArmatureEvent.Listener listener : this.listeners) listener.onEvent(fired);
    }
}

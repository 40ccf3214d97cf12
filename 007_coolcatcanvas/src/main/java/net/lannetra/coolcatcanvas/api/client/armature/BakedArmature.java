/*
 * Holds a compiled armature and, in the constructor, derives its lookup data: a joint
 * name-to-index map, each joint's children array built from parent indices, a geometry flag on
 * every joint a mesh group draws, and a point name map. Accessors then answer by index or by name.
 * Clip lookup falls back from an exact key to a suffix match. Texture lookup clamps the slot,
 * while glow lookup returns null past the end or when no glow list exists, which makes the draw
 * code skip the glow pass.
 */
package net.lannetra.coolcatcanvas.api.client.armature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureMesh;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The immutable compiled model: a joint table, point table, named animation pool, baked mesh,
 * and dual texture lists. All rendering and animation code consumes this type.
 */
public final class BakedArmature {
    /** An empty model with no joints, points, clips or textures. */
    public static final BakedArmature EMPTY = new BakedArmature(
            ResourceLocation.fromNamespaceAndPath("coolcatcanvas", "empty"),
            List.of(), ArmatureMesh.EMPTY, List.of(), Map.of(),
            new ResourceLocation[0], new ResourceLocation[0],
            new AABB(0, 0, 0, 0, 0, 0), new Vector3f(), 1.0F, List.of(), List.of(), true);

    private final ResourceLocation id;
    private final Joint[] joints;
    /**
     * Filled with putIfAbsent, so when two joints share a name the earlier joint keeps the name.
     */
    private final Map<String, Integer> jointIndex = new HashMap<>();
    private final ArmatureMesh mesh;
    private final ArmaturePoint[] points;
    private final Map<String, ArmaturePoint> pointByName = new HashMap<>();
    private final Map<String, Clip> clips;
    private final ResourceLocation[] textures;
    /**
     * May be null, and glowTexture then returns null for every slot.
     */
    @Nullable private final ResourceLocation[] glowTextures;
    private final AABB bounds;
    private final Vector3f offset;
    private final float scale;
    private final List<Consumer<Animator>> defaults;
    private final List<ObjProp> props;
    private final boolean empty;

    public BakedArmature(ResourceLocation id, List<Joint> joints, ArmatureMesh mesh,
                         List<ArmaturePoint> points, Map<String, Clip> clips,
                         ResourceLocation[] textures, @Nullable ResourceLocation[] glowTextures,
                         AABB bounds, Vector3fc offset, float scale,
                         List<Consumer<Animator>> defaults, List<ObjProp> props, boolean empty) {
        this.id = id;
        // The array holds the same Joint objects as the caller's list, so the setChildren and
        // setGeometry calls below change those shared joints.
        this.joints = joints.toArray(Joint[]::new);
        this.mesh = mesh;
        this.points = points.toArray(ArmaturePoint[]::new);
        // The LinkedHashMap copy keeps the caller's order, and that order decides which clip a
        // suffix lookup in clip(String) finds first.
        this.clips = Collections.unmodifiableMap(new LinkedHashMap<>(clips));
        this.textures = textures;
        this.glowTextures = glowTextures;
        this.bounds = bounds;
        // Copied, so later changes to the caller's vector leave this model's offset unchanged.
        this.offset = new Vector3f(offset);
        this.scale = scale;
        this.defaults = List.copyOf(defaults);
        this.props = List.copyOf(props);
        this.empty = empty;

        // Build each joint's children array from the parent indices.
        List<List<Integer>> children = new ArrayList<>();
        for (Joint joint : this.joints) {
            // Children lists are indexed by position, so each joint's index() and parent() are
            // expected to be positions in the joint list.
            this.jointIndex.putIfAbsent(joint.name(), joint.index());
            children.add(new ArrayList<>());
        }
        for (Joint joint : this.joints) {
            if (joint.parent() >= 0) {
                // Children are listed in joint order; for example, joints 1 and 2 both with parent
                // 0 give joint 0 the children [1, 2].
                children.get(joint.parent()).add(joint.index());
            }
        }
        for (Joint joint : this.joints) {
            joint.setChildren(children.get(joint.index()).stream().mapToInt(Integer::intValue).toArray());
        }
        // Mark the joints that own mesh geometry.
        for (ArmatureMesh.Group group : mesh.groups()) {
            // A non-null byJoint entry at j means the group has geometry for joint j, so j must be
            // a valid joint index.
            for (int j = 0; j < group.byJoint().length; j++) {
                if (group.byJoint()[j] != null) {
                    this.joints[j].setGeometry(true);
                }
            }
        }
        for (ArmaturePoint point : this.points) {
            // The first point with a given name wins, as with joint names.
            this.pointByName.putIfAbsent(point.name(), point);
        }
    }

    public ResourceLocation id() {
        return this.id;
    }

    /** True when this model was built as empty. */
    public boolean isEmpty() {
        return this.empty;
    }

    // ---- skeleton ----

    public List<Joint> joints() {
        // Builds a new unmodifiable list on each call; the Joint objects inside are the model's
        // own.
        return List.of(this.joints);
    }

    public int jointCount() {
        return this.joints.length;
    }

    public Joint joint(int index) {
        // Does no bounds check, so an index outside 0..jointCount-1 throws.
        return this.joints[index];
    }

    @Nullable
    public Joint joint(String name) {
        Integer index = this.jointIndex.get(name);
        return index == null ? null : this.joints[index];
    }

    /** The joint's index, or -1 for unknown names. */
    public int jointIndex(String name) {
        Integer index = this.jointIndex.get(name);
        return index == null ? -1 : index;
    }

    /** True when {@code joint} equals {@code ancestor} or descends from it. */
    public boolean isWithin(int joint, int ancestor) {
        // Walks up the parent chain until it reaches a negative parent. For example, joint 2 with
        // parent 1, whose parent is 0, visits 2, 1 and 0, so isWithin(2, 0) is true. A negative
        // joint returns false at once.
        for (int at = joint; at >= 0; at = this.joints[at].parent()) {
            if (at == ancestor) {
                return true;
            }
        }
        return false;
    }

    // ---- points and animations ----

    public List<ArmaturePoint> points() {
        return List.of(this.points);
    }

    @Nullable
    public ArmaturePoint point(String name) {
        return this.pointByName.get(name);
    }

    public Collection<Clip> clips() {
        return this.clips.values();
    }

    /**
     * Looks up a clip by its exact key or, unless {@code name} starts with
     * {@code "animation."}, by the first key ending in {@code "." + name}.
     */
    @Nullable
    public Clip clip(String name) {
        Clip clip = this.clips.get(name);
        // With a name like "walk" and no exact key, the loop returns the first key in insertion
        // order that ends in ".walk", such as "animation.fox.walk". Names already starting with
        // "animation." skip the loop.
        if (clip != null || name.startsWith("animation.")) {
            return clip;
        }
        for (Map.Entry<String, Clip> entry : this.clips.entrySet()) {
            String key = entry.getKey();
            if (key.endsWith("." + name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public boolean hasClip(String name) {
        return clip(name) != null;
    }

    // ---- rendering data ----

    public ResourceLocation texture(int slot) {
        // Slots past the end clamp to the last texture; with 2 textures, slot 5 gives textures[1].
        // With no textures, the vanilla missingno location is returned.
        return this.textures.length == 0 ? ResourceLocation.withDefaultNamespace("missingno")
                : this.textures[Math.min(slot, this.textures.length - 1)];
    }

    public int textureCount() {
        return this.textures.length;
    }

    @Nullable
    public ResourceLocation glowTexture(int slot) {
        return this.glowTextures != null && slot < this.glowTextures.length ? this.glowTextures[slot] : null;
    }

    public AABB bounds() {
        return this.bounds;
    }

    public Vector3fc offset() {
        // Returns the internal vector behind the read-only Vector3fc view.
        return this.offset;
    }

    public float scale() {
        return this.scale;
    }

    public List<ObjProp> props() {
        return this.props;
    }

    public ArmatureMesh mesh() {
        return this.mesh;
    }

    /**
     * Package-private; the list was copied into an immutable one at construction.
     */
    List<Consumer<Animator>> defaults() {
        return this.defaults;
    }

    @Override
    public String toString() {
        return "BakedArmature[" + this.id + ", " + this.joints.length + " joints, "
                + this.clips.size() + " clips]";
    }
}

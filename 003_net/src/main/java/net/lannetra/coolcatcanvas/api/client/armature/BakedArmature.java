/*
 * Holds one baked skeleton: its joints, mesh, named points, animation clips, texture slots,
 * bounds, model offset and scale, props and default animator setup. The constructor turns the
 * incoming lists into arrays and insertion-ordered maps and builds name lookups. It then derives
 * each joint's child indices from the parent indices and flags the joints that the mesh gives
 * geometry. Name lookups return null or -1 when nothing matches. When names repeat, the first
 * joint or point with that name wins.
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

public final class BakedArmature {

    /**
     * A placeholder with no joints, points, clips or textures, unit scale and the empty flag set,
     * so texture() on it resolves to missingno.
     */
    public static final BakedArmature EMPTY = new BakedArmature(
            new ResourceLocation("coolcatcanvas", "empty"),
            List.of(), ArmatureMesh.EMPTY, List.of(), Map.of(),
            new ResourceLocation[0], new ResourceLocation[0], new AABB(0, 0, 0, 0, 0, 0),
            new Vector3f(), 1F, List.of(), List.of(), true);

    private final ResourceLocation id;
    private final Joint[] joints;
    /**
     * Filled in the constructor. Because of putIfAbsent, a repeated joint name keeps the first
     * joint's index.
     */
    private final Map<String, Integer> jointIndex = new HashMap<>();
    private final ArmatureMesh mesh;
    private final ArmaturePoint[] points;
    private final Map<String, ArmaturePoint> pointByName = new HashMap<>();
    private final Map<String, Clip> clips;
    private final ResourceLocation[] textures;
    /**
     * May be null or shorter than textures; glowTexture reads both cases as no glow.
     */
    @Nullable private final ResourceLocation[] glowTextures;
    private final AABB bounds;
    private final Vector3f offset;
    private final float scale;
    /** Default setup steps applied to the {@link Animator}. */
    private final java.util.List<java.util.function.Consumer<Animator>> defaults;
    private final List<ObjProp> props;
    private final boolean empty;

    public BakedArmature(
            ResourceLocation id,
            List<Joint> joints,
            ArmatureMesh mesh,
            List<ArmaturePoint> points,
            Map<String, Clip> clips,
            ResourceLocation[] textures,
            @Nullable ResourceLocation[] glowTextures,
            AABB bounds,
            Vector3fc offset,
            float scale,
            java.util.List<java.util.function.Consumer<Animator>> defaults,
            List<ObjProp> props,
            boolean empty) {
        this.id = id;
        // The linking passes below use index() as the position in this array, so each joint's
        // index must match its place in the list and each non-negative parent must be a valid
        // index.
        this.joints = joints.toArray(Joint[]::new);
        this.mesh = mesh;
        this.points = points.toArray(ArmaturePoint[]::new);
        this.clips = Collections.unmodifiableMap(new LinkedHashMap<>(clips));
        this.textures = textures;
        this.glowTextures = glowTextures;
        this.bounds = bounds;
        this.offset = new Vector3f(offset);
        this.scale = scale;
        this.defaults = java.util.List.copyOf(defaults);
        this.props = java.util.List.copyOf(props);
        this.empty = empty;

        // Three passes: make an empty child list per joint, append each joint to its parent's
        // list, then give each joint its list as an int array in joint order. Joints with a
        // negative parent are roots and are nobody's child.
        List<List<Integer>> children = new ArrayList<>();
        for (Joint joint : this.joints) {
            jointIndex.putIfAbsent(joint.name(), joint.index());
            children.add(new ArrayList<>());
        }
        for (Joint joint : this.joints) {
            if (joint.parent() >= 0) children.get(joint.parent()).add(joint.index());
        }
        for (Joint joint : this.joints) {
            joint.setChildren(children.get(joint.index()).stream().mapToInt(Integer::intValue).toArray());
        }
        // Geometry is derived from the mesh's grouping: a joint has geometry when any group maps vertices to it.
        for (ArmatureMesh.Group group : mesh.groups()) {
            // byJoint is indexed by joint, so any non-null entry marks that joint as having
            // geometry, whichever group supplies it.
            for (int j = 0; j < group.byJoint().length; j++) {
                if (group.byJoint()[j] != null) this.joints[j].setGeometry(true);
            }
        }
        // A repeated point name keeps the first point.
        for (ArmaturePoint point : this.points) pointByName.putIfAbsent(point.name(), point);
    }

    public ResourceLocation id() { return id; }
    public boolean isEmpty() { return empty; }

    public List<Joint> joints() { return List.of(joints); }
    public int jointCount() { return joints.length; }
    public Joint joint(int index) { return joints[index]; }
    @Nullable public Joint joint(String name) { Integer i = jointIndex.get(name); return i == null ? null : joints[i]; }
    public int jointIndex(String name) { Integer i = jointIndex.get(name); return i == null ? -1 : i; }

    /** True when {@code joint} hangs under {@code ancestor} — or is it. */
    public boolean isWithin(int joint, int ancestor) {
        // Walks up the parent links until a negative parent. For example, if joint 3 has parent 1,
        // 1 has parent 0, and 0 has parent -1, then isWithin(3, 0) visits 3, 1 and 0 and returns
        // true.
        for (int at = joint; at >= 0; at = joints[at].parent()) if (at == ancestor) return true;
        return false;
    }

    public List<ArmaturePoint> points() { return List.of(points); }
    @Nullable public ArmaturePoint point(String name) { return pointByName.get(name); }

    public Collection<Clip> clips() { return clips.values(); }
    @Nullable public Clip clip(String name) {
        Clip exact = clips.get(name);
        // An exact key always wins. A name that already starts with "animation." gets no fallback.
        // Otherwise the first clip in insertion order whose key ends in "." plus the name matches,
        // so "walk" finds "animation.wolf.walk".
        if (exact != null || name.startsWith("animation.")) return exact;
        for (Map.Entry<String, Clip> entry : clips.entrySet()) {
            String id = entry.getKey();
            if (id.endsWith("." + name)) return entry.getValue();
        }
        return null;
    }
    public boolean hasClip(String name) { return clip(name) != null; }

    public ResourceLocation texture(int slot) {
        // Slots past the end clamp to the last texture: with 3 textures, slot 5 gives textures[2].
        return textures.length == 0 ? new ResourceLocation("missingno") : textures[Math.min(slot, textures.length - 1)];
    }
    public int textureCount() { return textures.length; }

    /** Glow texture for a slot, null when it has none. */
    @Nullable public ResourceLocation glowTexture(int slot) {
        return glowTextures != null && slot < glowTextures.length ? glowTextures[slot] : null;
    }

    public AABB bounds() { return bounds; }
    public Vector3fc offset() { return offset; }
    public float scale() { return scale; }

    /** Attached props. */
    public List<ObjProp> props() { return props; }

    public ArmatureMesh mesh() { return mesh; }

    /**
     * Package-private, so only code in this package reads the animator setup steps.
     */
    java.util.List<java.util.function.Consumer<Animator>> defaults() { return defaults; }

    @Override
    public String toString() {
        return "BakedArmature[" + id + ", " + joints.length + " joints, " + clips.size() + " clips]";
    }
}

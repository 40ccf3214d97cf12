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
 * A loaded armature definition: the joint hierarchy, the mesh, the animation clips, named
 * points, textures, props and any default pose.
 */
public final class BakedArmature {
    /**
     * Has no joints, mesh, textures or clips. texture() therefore yields missingno and
     * glowTexture() yields null.
     */
    public static final BakedArmature EMPTY = new BakedArmature(
            ResourceLocation.fromNamespaceAndPath("coolcatcanvas", "empty"),
            List.of(), ArmatureMesh.EMPTY, List.of(), Map.of(), new ResourceLocation[0], new ResourceLocation[0],
            new AABB(0, 0, 0, 0, 0, 0), new Vector3f(), 1f, List.of(), List.of(), true);

    private final ResourceLocation id;
    private final Joint[] joints;
    private final Map<String, Integer> jointIndex = new HashMap<>();
    private final ArmatureMesh mesh;
    private final ArmaturePoint[] points;
    private final Map<String, ArmaturePoint> pointByName = new HashMap<>();
    private final Map<String, Clip> clips;
    private final ResourceLocation[] textures;
    @Nullable
    private final ResourceLocation[] glowTextures;
    private final AABB bounds;
    private final Vector3f offset;
    private final float scale;
    private final List<Consumer<Animator>> defaults;
    private final List<ObjProp> props;
    private final boolean empty;

    /**
     * Creates the baked armature.
     *
     * @param id            the model identifier
     * @param joints        the joints
     * @param mesh          the baked mesh
     * @param points        the named points
     * @param clips         the animation clips, insertion-ordered
     * @param textures      the texture slots; empty falls back to missing-no
     * @param glowTextures  per-slot optional glow (emissive) companions
     * @param bounds        the render-culling bounds
     * @param offset        the model offset, applied after the scale in {@link ArmatureDraw#modelTransform}
     * @param scale         the uniform model scale
     * @param defaults      the at-rest default pose, in application order
     * @param props         the prop attachments, each drawn at a point's joint
     * @param empty         whether the armature is empty
     */
    public BakedArmature(ResourceLocation id, List<Joint> joints, ArmatureMesh mesh, List<ArmaturePoint> points, Map<String, Clip> clips,
                         ResourceLocation[] textures, @Nullable ResourceLocation[] glowTextures, AABB bounds, Vector3fc offset, float scale,
                         List<Consumer<Animator>> defaults, List<ObjProp> props, boolean empty) {
        this.id = id;
        // Each joint's index() must equal its position in the list. Child lists, lookups and
        // isWithin all index by it.
        this.joints = joints.toArray(Joint[]::new);
        this.mesh = mesh;
        this.points = points.toArray(ArmaturePoint[]::new);
        this.clips = Collections.unmodifiableMap(new LinkedHashMap<>(clips));
        this.textures = textures;
        this.glowTextures = glowTextures;
        this.bounds = bounds;
        this.offset = new Vector3f(offset);
        this.scale = scale;
        this.defaults = List.copyOf(defaults);
        this.props = List.copyOf(props);
        this.empty = empty;

        List<List<Integer>> children = new ArrayList<>();
        for (Joint joint : this.joints) {
            // With duplicate names, the first joint keeps the name.
            jointIndex.putIfAbsent(joint.name(), joint.index());
            children.add(new ArrayList<>());
        }
        for (Joint joint : this.joints) {
            // A negative parent marks a root joint.
            if (joint.parent() >= 0) children.get(joint.parent()).add(joint.index());
        }
        for (Joint joint : this.joints) {
            // toArray copies only references, so this sets children on the caller's own Joint
            // objects.
            joint.setChildren(children.get(joint.index()).stream().mapToInt(Integer::intValue).toArray());
        }
        // Mark the joints that carry geometry in any mesh group.
        for (ArmatureMesh.Group group : mesh.groups()) {
            // byJoint is indexed by joint index, with null meaning no geometry for that joint. Its
            // length must not exceed the joint count.
            for (int j = 0; j < group.byJoint().length; j++) {
                if (group.byJoint()[j] != null) this.joints[j].setGeometry(true);
            }
        }
        for (ArmaturePoint point : this.points) {
            // With duplicate names, the first point keeps the name.
            pointByName.putIfAbsent(point.name(), point);
        }
    }

    /**
     * The identifier this armature was loaded under.
     */
    public ResourceLocation id() {
        return id;
    }

    /**
     * Whether this armature is empty; {@link #EMPTY} always reports it.
     */
    public boolean isEmpty() {
        return empty;
    }

    /**
     * The joints by index.
     */
    public List<Joint> joints() {
        // List.of builds a new unmodifiable list on each call.
        return List.of(joints);
    }

    /**
     * The joint count.
     */
    public int jointCount() {
        return joints.length;
    }

    public Joint joint(int index) {
        return joints[index];
    }

    /**
     * The named joint, or <code>null</code>.
     */
    @Nullable
    public Joint joint(String name) {
        Integer index = jointIndex.get(name);
        return index == null ? null : joints[index];
    }

    /**
     * The named joint's index, or <code>-1</code>.
     */
    public int jointIndex(String name) {
        Integer index = jointIndex.get(name);
        return index == null ? -1 : index;
    }

    /**
     * Whether <code>joint</code> is <code>ancestor</code> or within its hierarchy.
     */
    public boolean isWithin(int joint, int ancestor) {
        // Walks up the parents until a negative one is reached. The parent chain must therefore
        // end at a root.
        for (int at = joint; at >= 0; at = joints[at].parent()) {
            if (at == ancestor) return true;
        }
        return false;
    }

    /**
     * The points in definition order.
     */
    public List<ArmaturePoint> points() {
        return List.of(points);
    }

    /**
     * The named point, or <code>null</code>.
     */
    @Nullable
    public ArmaturePoint point(String name) {
        return pointByName.get(name);
    }

    /**
     * The animation clips in definition order.
     */
    public Collection<Clip> clips() {
        return clips.values();
    }

    /**
     * The clip named exactly, else by the shorthand suffix (<code>animation.armor.idle</code> is
     * reachable as "idle"), or <code>null</code>.
     */
    @Nullable
    public Clip clip(String name) {
        Clip clip = clips.get(name);
        // The suffix search is skipped for full "animation." names, and the first match in
        // insertion order wins. For example, "idle" matches "animation.armor.idle" but not
        // "animation.armor_idle".
        if (clip == null && !name.startsWith("animation.")) {
            for (Map.Entry<String, Clip> entry : clips.entrySet()) {
                String key = entry.getKey();
                if (key.endsWith("." + name)) return entry.getValue();
            }
        }
        return clip;
    }

    /**
     * Whether the definition has a clip under the name (same resolution as {@link #clip(String)}).
     */
    public boolean hasClip(String name) {
        return clip(name) != null;
    }

    /**
     * The texture of a material slot, clamped to the last slot.
     */
    public ResourceLocation texture(int slot) {
        // Out-of-range slots reuse the last texture, so slot 5 of 3 textures gives slot 2. Slots
        // must be non-negative.
        return textures.length == 0 ? ResourceLocation.withDefaultNamespace("missingno") : textures[Math.min(slot, textures.length - 1)];
    }

    /**
     * The texture slot count.
     */
    public int textureCount() {
        return textures.length;
    }

    /**
     * The emissive (glow) companion of a slot, <code>null</code> when it has none.
     */
    @Nullable
    public ResourceLocation glowTexture(int slot) {
        // Unlike texture(), a missing or out-of-range glow slot gives null and is not clamped.
        return glowTextures != null && slot < glowTextures.length ? glowTextures[slot] : null;
    }

    /**
     * The render-culling bounds.
     */
    public AABB bounds() {
        return bounds;
    }

    /**
     * The model offset, applied after the scale. See {@link ArmatureDraw#modelTransform}.
     */
    public Vector3fc offset() {
        return offset;
    }

    /**
     * The uniform model scale, applied divided by 16.
     */
    public float scale() {
        return scale;
    }

    /**
     * The prop attachments.
     */
    public List<ObjProp> props() {
        return props;
    }

    /**
     * The baked mesh.
     */
    public ArmatureMesh mesh() {
        return mesh;
    }

    List<Consumer<Animator>> defaults() {
        return defaults;
    }

    @Override
    public String toString() {
        return "BakedArmature[" + id + ", " + joints.length + " joints, " + clips.size() + " clips]";
    }
}

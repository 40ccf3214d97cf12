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
import net.minecraft.class_238;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A baked armature: joints with their child links, mesh, points, clips,
 * textures, bounds and defaults. An instance without content is flagged
 * {@link #isEmpty}.
 */
public final class BakedArmature {
    /** The shared empty instance. */
    public static final BakedArmature EMPTY = new BakedArmature(
            class_2960.method_60655("coolcatcanvas", "empty"),
            List.of(), ArmatureMesh.EMPTY, List.of(), Map.of(), new class_2960[0],
            new class_2960[0], new class_238(0, 0, 0, 0, 0, 0),
            new Vector3f(), 1f, List.of(), List.of(), true);

    private final class_2960 id;
    private final Joint[] joints;
    private final Map<String, Integer> jointIndex = new HashMap<>();
    private final ArmatureMesh mesh;
    private final ArmaturePoint[] points;
    private final Map<String, ArmaturePoint> pointByName = new HashMap<>();
    private final Map<String, Clip> clips;
    private final class_2960[] textures;
    @Nullable
    private final class_2960[] glowTextures;
    private final class_238 bounds;
    private final Vector3f offset;
    private final float scale;
    private final List<Consumer<Animator>> defaults;
    private final List<ObjProp> props;
    private final boolean empty;

    public BakedArmature(class_2960 id, List<Joint> joints, ArmatureMesh mesh,
                         List<ArmaturePoint> points, Map<String, Clip> clips, class_2960[] textures,
                         @Nullable class_2960[] glowTextures, class_238 bounds, Vector3fc offset, float scale,
                         List<Consumer<Animator>> defaults, List<ObjProp> props, boolean empty) {
        this.id = id;
        // Each joint's index() must equal its position in the list, and every non-negative parent
        // must be a valid index. The child lists and geometry flags below index by position.
        this.joints = joints.toArray(Joint[]::new);
        this.mesh = mesh;
        this.points = points.toArray(ArmaturePoint[]::new);
        // The LinkedHashMap keeps the caller's clip order, which clips() and the suffix lookup in
        // clip() rely on.
        this.clips = Collections.unmodifiableMap(new LinkedHashMap<>(clips));
        this.textures = textures;
        this.glowTextures = glowTextures;
        this.bounds = bounds;
        this.offset = new Vector3f(offset);
        this.scale = scale;
        this.defaults = List.copyOf(defaults);
        this.props = List.copyOf(props);
        this.empty = empty;
        // Children are collected in a separate pass, so a child listed before its parent still
        // gets attached.
        List<List<Integer>> kids = new ArrayList<>();
        for (Joint j : this.joints) {
            // When joint names are duplicated, the first joint keeps the name.
            this.jointIndex.putIfAbsent(j.name(), j.index());
            kids.add(new ArrayList<>());
        }
        for (Joint j : this.joints) {
            if (j.parent() >= 0) kids.get(j.parent()).add(j.index());
        }
        for (Joint j : this.joints) {
            j.setChildren(kids.get(j.index()).stream().mapToInt(Integer::intValue).toArray());
        }
        // a joint has geometry when any mesh group binds something to it
        for (ArmatureMesh.Group group : mesh.groups()) {
            // The byJoint slot i refers to joint i, so the array must not be longer than the joint
            // count.
            for (int i = 0; i < group.byJoint().length; i++) {
                if (group.byJoint()[i] != null) this.joints[i].setGeometry(true);
            }
        }
        for (ArmaturePoint p : this.points) {
            // When point names are duplicated, the first point keeps the name.
            this.pointByName.putIfAbsent(p.name(), p);
        }
    }

    public class_2960 id() {
        return id;
    }

    public boolean isEmpty() {
        return empty;
    }

    public List<Joint> joints() {
        return List.of(joints);
    }

    public int jointCount() {
        return joints.length;
    }

    public Joint joint(int index) {
        return joints[index];
    }

    @Nullable
    public Joint joint(String name) {
        Integer i = jointIndex.get(name);
        return i == null ? null : joints[i];
    }

    /** A named joint's index, or -1 if absent. */
    public int jointIndex(String name) {
        Integer i = jointIndex.get(name);
        return i == null ? -1 : i;
    }

    /** Whether {@code joint} is {@code ancestor} or hangs below it in the tree. */
    public boolean isWithin(int joint, int ancestor) {
        // The walk follows parents up to a negative root. Parent links must not form a cycle, or
        // this never returns.
        for (int at = joint; at >= 0; at = joints[at].parent()) {
            if (at == ancestor) return true;
        }
        return false;
    }

    public List<ArmaturePoint> points() {
        return List.of(points);
    }

    /** A named point, or null if absent. */
    @Nullable
    public ArmaturePoint point(String name) {
        return pointByName.get(name);
    }

    /** All clips, in insertion order. */
    public Collection<Clip> clips() {
        return clips.values();
    }

    /** A clip by its full name, or by the last dot-separated part of it
     *  ({@code "walking"} for {@code "animation.model.walking"}); null if absent. */
    @Nullable
    public Clip clip(String name) {
        Clip clip = clips.get(name);
        // Names starting with "animation." match only exactly. An exact match always wins over a
        // suffix match. "walk" matches "animation.m.walk" but not "animation.m.run_walk". The
        // first match in insertion order is used.
        if (clip == null && !name.startsWith("animation.")) {
            for (Map.Entry<String, Clip> each : clips.entrySet()) {
                if (each.getKey().endsWith("." + name)) return each.getValue();
            }
        }
        return clip;
    }

    public boolean hasClip(String name) {
        return clip(name) != null;
    }

    /** The texture for a slot, clamped to the last one; {@code missingno} when there are none. */
    public class_2960 texture(int slot) {
        // With 2 textures, slot 5 returns textures[1].
        return textures.length == 0
                ? class_2960.method_60656("missingno")
                : textures[Math.min(slot, textures.length - 1)];
    }

    public int textureCount() {
        return textures.length;
    }

    /** The glow texture for a slot, or null when there is none. */
    @Nullable
    public class_2960 glowTexture(int slot) {
        // This returns null when no glow textures were given or when the slot is past the end.
        return glowTextures != null && slot < glowTextures.length ? glowTextures[slot] : null;
    }

    public class_238 bounds() {
        return bounds;
    }

    public Vector3fc offset() {
        return offset;
    }

    public float scale() {
        return scale;
    }

    List<Consumer<Animator>> defaults() {
        return defaults;
    }

    public List<ObjProp> props() {
        return props;
    }

    public ArmatureMesh mesh() {
        return mesh;
    }

    @Override
    public String toString() {
        return "BakedArmature[" + id + ", " + joints.length + " joints, " + clips.size() + " clips]";
    }
}

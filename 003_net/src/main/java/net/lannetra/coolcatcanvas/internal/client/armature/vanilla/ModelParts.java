package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.internal.mixin.client.armature.ModelPartAccessor;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A model's {@link ModelPart} hierarchy, resolved once per model.
 *
 * <p>
 * Two ways the parts are found: {@link HierarchicalModel}s name their root and the rest is
 * the parent/child tree; non-hierarchical models declare their parts as fields, reached by
 * reflection.
 *
 * <p>
 * Names are matched in their {@link #normalize}d form.
 */
final class ModelParts {

    /**
     * With weak keys, a model's entry goes away once the model itself is unreachable.
     */
    private static final Map<Model, ModelParts> CACHE = new WeakHashMap<>();

    private final Map<String, ModelPart> byName = new HashMap<>();
    /** Normalized name -> the parts from the top of the tree down to the named part. */
    private final Map<String, List<ModelPart>> paths = new HashMap<>();
    /** Raw name -> part, caching lookups by un-normalized name. */
    private final Map<String, ModelPart> byRawName = new HashMap<>();
    /** (baked armature, torso naming) -> the per-joint binding. */
    private final Map<BakedArmature, Map<Boolean, Binding>> bindings = new WeakHashMap<>();
    private final List<ModelPart> all = new ArrayList<>();

    private ModelParts(Model model) {
        // The root has no name. It is reachable only through all and as the first element of every
        // path.
        if (model instanceof HierarchicalModel<?> hierarchical) {
            ModelPart root = hierarchical.root();
            all.add(root);
            walk(root, new ArrayList<>(List.of(root)));
            return;
        }
        // Subclass fields are visited before inherited ones, and putIfAbsent keeps the first part
        // seen under a name.
        for (Class<?> type = model.getClass(); type != null && type != Model.class; type = type.getSuperclass())
            for (Field field : type.getDeclaredFields()) {
                // Only instance fields declared exactly as ModelPart are taken.
                if (field.getType() != ModelPart.class || Modifier.isStatic(field.getModifiers())) continue;
                // A field that cannot be made accessible or read is skipped, and the rest of the
                // model is still resolved.
                try {
                    field.setAccessible(true);
                    ModelPart part = (ModelPart) field.get(model);
                    if (part == null) continue;
                    String key = normalize(field.getName());
                    // A field part counts as the top of its own path.
                    List<ModelPart> path = List.of(part);
                    if (byName.putIfAbsent(key, part) == null) all.add(part);
                    paths.putIfAbsent(key, path);
                    walk(part, new ArrayList<>(path));
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
    }

    static ModelParts of(Model model) {
        return CACHE.computeIfAbsent(model, ModelParts::new);
    }

    /** Resets every known part to its initial pose. */
    void resetPose() {
        for (ModelPart part : all) part.resetPose();
    }

    /** Lowercase, separators dropped: "rightArm" / "right_arm" / "Right.Arm" all match "rightarm". */
    static String normalize(String name) {
        StringBuilder out = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '_' && c != '-' && c != ' ' && c != '.') out.append(Character.toLowerCase(c));
        }
        return out.toString();
    }

    private void walk(ModelPart part, List<ModelPart> path) {
        for (Map.Entry<String, ModelPart> child : ((ModelPartAccessor) part).coolcatlib$children().entrySet()) {
            String key = normalize(child.getKey());
            List<ModelPart> childPath = new ArrayList<>(path);
            childPath.add(child.getValue());
            // Only the first part found under a name is recorded in byName and all.
            if (byName.putIfAbsent(key, child.getValue()) == null) all.add(child.getValue());
            // Each child gets its own copy of the path, so siblings never share or extend each
            // other's list.
            paths.putIfAbsent(key, Collections.unmodifiableList(childPath));
            walk(child.getValue(), childPath);
        }
    }

    /** The part whose normalized name matches {@code name}, or null; results are cached per raw name. */
    @Nullable ModelPart part(String name) {
        ModelPart part = byRawName.get(name);
        // Misses are cached as null, and containsKey tells a cached miss from a name not yet
        // looked up.
        if (part == null && !byRawName.containsKey(name)) {
            part = byName.get(normalize(name));
            byRawName.put(name, part);
        }
        return part;
    }

    /** The parts from the top of the tree down to the part named {@code name}, or null. */
    @Nullable List<ModelPart> path(String name) {
        return paths.get(normalize(name));
    }

    /**
     * A part's pivot in model space: the sum of the initial pose offsets along its path,
     * or null if there is no such part.
     */
    @Nullable Vector3f restPivot(String name) {
        List<ModelPart> path = path(name);
        if (path == null) return null;
        // Example: offsets (0, 12, 0) then (-5, -2, 0) along the path give (-5, 10, 0).
        Vector3f at = new Vector3f();
        for (ModelPart part : path) {
            at.add(part.getInitialPose().x, part.getInitialPose().y, part.getInitialPose().z);
        }
        return at;
    }

    /** The armature's joints resolved against this model's parts, cached per (armature, torso naming). */
    Binding binding(BakedArmature armature, boolean torsoJointNames) {
        // The inner map holds at most two entries, one for each value of torsoJointNames.
        return bindings.computeIfAbsent(armature, key -> new HashMap<>(2))
                .computeIfAbsent(torsoJointNames, torso -> new Binding(this, armature, torso));
    }

    /**
     * Per-joint model-part matches for one baked armature.
     */
    static final class Binding {
        /** Per armature joint; null where the model has no such part. */
        final ModelPart[] parts;
        /** Per joint, the mirrored part ("leftarm" -> rightarm, and back). */
        final ModelPart[] mirrored;
        /** Per joint, the resolved part names. */
        final String[] names;
        final String[] mirroredNames;
        /** The root/container joint, or -1. */
        final int root;

        Binding(ModelParts model, BakedArmature armature, boolean torsoJointNames) {
            int n = armature.jointCount();
            parts = new ModelPart[n];
            mirrored = new ModelPart[n];
            names = new String[n];
            mirroredNames = new String[n];
            int root = -1;
            for (int j = 0; j < n; j++) {
                String name = normalize(armature.joint(j).name());

                // The first "root" joint (or "body" under torso naming) becomes root. These joints
                // keep null parts and names.
                if (name.equals("root") || (torsoJointNames && name.equals("body"))) {
                    if (root < 0) root = j;
                    continue;
                }
                // Under torso naming, the model's body part stands for the armature's torso joint.
                if (torsoJointNames && name.equals("torso")) name = "body";
                String mirror = mirror(name);
                names[j] = name;
                mirroredNames[j] = mirror;
                parts[j] = model.byName.get(name);
                mirrored[j] = model.byName.get(mirror);
            }
            this.root = root;
        }

        /** "leftarm" <-> "rightarm" (both directions). */
        private static String mirror(String name) {
            // 4 and 5 are the lengths of "left" and "right". A name with neither prefix mirrors to
            // itself, so mirrored then equals parts.
            if (name.startsWith("left")) return "right" + name.substring(4);
            if (name.startsWith("right")) return "left" + name.substring(5);
            return name;
        }
    }
}

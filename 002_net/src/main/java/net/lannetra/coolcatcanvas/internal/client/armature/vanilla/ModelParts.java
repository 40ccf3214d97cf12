package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.internal.mixin.client.armature.ModelPartAccessor;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A single traversal of a built model part tree, shared by every consumer of
 * vanilla armatures and keyed by the model instance.
 *
 * <p><b>Identity.</b> Parts key by their own name, normalized to lowercase
 * without separators, so {@code All} and {@code all}, {@code Left_Leg} and
 * {@code LeftLeg}, match the same part. A failed match yields null.
 */
final class ModelParts {

    /** One index per live model instance. */
    private static final Map<Model<?>, ModelParts> CACHE = new WeakHashMap<>();

    private final Map<String, ModelPart> byName = new HashMap<>();
    private final Map<String, List<ModelPart>> paths = new HashMap<>();
    private final Map<String, ModelPart> byRawName = new HashMap<>();
    /** Per armature, per torso-naming flag. */
    private final Map<BakedArmature, Map<Boolean, Binding>> bindings = new WeakHashMap<>();

    /**
     * The path starts at the root itself, so every stored chain begins with the root and rest
     * pivots include the root's own rest offset. The root's name is never a key; only descendants
     * are indexed.
     */
    private ModelParts(ModelPart root) {
        walk(root, new ArrayList<>(List.of(root)));
    }

    /** The index for {@code model}, built from its current tree on first use. */
    static ModelParts of(Model<?> model) {
        // Built once from the tree as it is on first use; later changes to the model's children
        // are not seen. The entry drops once the model is no longer reachable.
        return CACHE.computeIfAbsent(model, m -> new ModelParts(m.root()));
    }

    /** The canonical key: style-insensitive, so every consumer matches the same part. */
    static String normalize(String name) {
        // Drops '_', '-', ' ' and '.', then lowercases: "Left_Leg" and "left-leg" both become
        // "leftleg", "Arm.2" becomes "arm2".
        StringBuilder out = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '_' && c != '-' && c != ' ' && c != '.') out.append(Character.toLowerCase(c));
        }
        return out.toString();
    }

    /** Depth-first, first-wins: duplicate names resolve by traversal order. */
    private void walk(ModelPart part, List<ModelPart> path) {
        // A part under an earlier sibling wins over a later part with the same name, even when the
        // later one is shallower. Ties follow the children map's iteration order.
        for (var child : ((ModelPartAccessor) part).coolcatlib$children().entrySet()) {
            String key = normalize(child.getKey());
            // Each child gets its own copy so sibling branches never share or extend one list.
            List<ModelPart> childPath = new ArrayList<>(path);
            childPath.add(child.getValue());
            byName.putIfAbsent(key, child.getValue());
            paths.putIfAbsent(key, Collections.unmodifiableList(childPath));
            walk(child.getValue(), childPath);
        }
    }

    /** Memoized per exact name. Null when unresolved. */
    @Nullable
    ModelPart part(String name) {
        // Misses are cached as null values. containsKey tells a cached miss from a name never
        // asked, so each raw name is normalized at most once.
        ModelPart part = byRawName.get(name);
        if (part == null && !byRawName.containsKey(name)) {
            part = byName.get(normalize(name));
            byRawName.put(name, part);
        }
        return part;
    }

    /** The ancestor chain root → part, or null when the part is not in this model. */
    @Nullable
    List<ModelPart> path(String name) {
        return paths.get(normalize(name));
    }

    /**
     * The part's rest-pose pivot in model space: the rest offsets of the part and
     * all its ancestors summed, translation only. Null when the part is not in
     * this model.
     */
    @Nullable
    Vector3f restPivot(String name) {
        List<ModelPart> path = path(name);
        if (path == null) return null;
        // Ancestor rotations are ignored. Root rest (0, 24, 0) plus child rest (5, 2, 0) gives (5,
        // 26, 0). A new vector is returned on every call.
        Vector3f at = new Vector3f();
        for (ModelPart part : path) {
            var rest = part.getInitialPose();
            at.add(rest.x(), rest.y(), rest.z());
        }
        return at;
    }

    /**
     * The precomputed joint ↔ part bindings for one baked armature and naming
     * convention. An armature whose joints appear on no part resolves to all-null
     * parts.
     */
    Binding binding(BakedArmature armature, boolean torsoJointNames) {
        // The inner map holds at most two entries, one per flag value.
        return bindings.computeIfAbsent(armature, a -> new HashMap<>(2))
                .computeIfAbsent(torsoJointNames, p -> new Binding(this, armature, p));
    }

    /** One armature's joints ↔ this model's parts, in standard and mirrored orientation. */
    static final class Binding {
        /** Standard orientation: joint i drives this part. */
        final ModelPart[] parts, mirrored;
        /**
         * Entries stay null for the root joint and for every joint skipped as a root name.
         */
        final String[] names, mirroredNames;
        /** The root joint index, or -1: it drives the model transform, never a part. */
        final int root;

        Binding(ModelParts model, BakedArmature armature, boolean torsoJointNames) {
            int n = armature.jointCount();
            this.parts = new ModelPart[n];
            this.mirrored = new ModelPart[n];
            this.names = new String[n];
            this.mirroredNames = new String[n];
            int root = -1;
            for (int j = 0; j < n; j++) {
                String name = normalize(armature.joint(j).name());
                // The first joint named "root" (or "body" under torso naming) becomes the root.
                // Any later joint with such a name is also skipped and binds no part. The choice
                // matches rootJoint in VanillaArmatures, which must pick the same index.
                if (name.equals("root") || (torsoJointNames && name.equals("body"))) {
                    if (root < 0) root = j;
                    continue;
                }
                // Under torso naming a "torso" joint drives the model's "body" part, since "body"
                // itself is taken as the root.
                if (torsoJointNames && name.equals("torso")) name = "body";
                String mirror = mirror(name);
                names[j] = name;
                mirroredNames[j] = mirror;
                parts[j] = model.byName.get(name);
                mirrored[j] = model.byName.get(mirror);
            }
            this.root = root;
        }

        /** The mirror bone of {@code leftarm} is {@code rightarm}: mirroring swaps them. */
        private static String mirror(String name) {
            // The prefix lengths are 4 for "left" and 5 for "right". Names without either prefix
            // mirror to themselves, so both arrays hold the same part.
            if (name.startsWith("left")) return "right" + name.substring(4);
            if (name.startsWith("right")) return "left" + name.substring(5);
            return name;
        }
    }
}

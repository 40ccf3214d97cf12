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
import net.minecraft.class_3879;
import net.minecraft.class_5597;
import net.minecraft.class_630;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Resolves and caches the model part nodes a model exposes — by field name or by every normalized name in its hierarchy.
 */
final class ModelParts {
    /**
     * Weak keys let a model's entry go once the model is unreachable.
     */
    private static final Map<class_3879, ModelParts> CACHE = new WeakHashMap<>();

    private final Map<String, class_630> byName = new HashMap<>();
    private final Map<String, List<class_630>> paths = new HashMap<>();
    private final Map<String, class_630> byRawName = new HashMap<>();
    /**
     * The inner map is keyed by naming mode and holds at most two bindings.
     */
    private final Map<BakedArmature, Map<Boolean, Binding>> bindings = new WeakHashMap<>();
    private final List<class_630> all = new ArrayList<>();

    private ModelParts(class_3879 model) {
        // Hierarchical models are walked from their root. The root is in all but has no name
        // entry.
        if (model instanceof class_5597<?> hierarchical) {
            class_630 root = hierarchical.method_32008();
            all.add(root);
            walk(root, new ArrayList<>(List.of(root)));
            return;
        }
        // Otherwise, part-typed instance fields are read subclass first, so a subclass field wins
        // any normalized name it shares with a superclass field.
        for (Class<?> type = model.getClass(); type != null && type != class_3879.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != class_630.class || Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    class_630 part = (class_630) field.get(model);
                    if (part == null) continue;
                    String key = normalize(field.getName());
                    List<class_630> path = List.of(part);
                    // Only the first part under each normalized name is recorded, in byName, paths
                    // and all alike.
                    if (byName.putIfAbsent(key, part) == null) all.add(part);
                    paths.putIfAbsent(key, path);
                    walk(part, new ArrayList<>(path));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Inaccessible or exceptional — skip this field, the rest are unaffected.
                }
            }
        }
    }

    static ModelParts of(class_3879 model) {
        return CACHE.computeIfAbsent(model, ModelParts::new);
    }

    void resetPose() {
        for (class_630 part : all) part.method_41923();
    }

    /** Collapses a part/joint name to a comparable token: lower-case, separators dropped, vanilla field style. */
    static String normalize(String name) {
        // For example, "left_Arm" and "Left-arm" both become "leftarm".
        StringBuilder out = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '_' || c == '-' || c == ' ' || c == '.') continue;
            out.append(Character.toLowerCase(c));
        }
        return out.toString();
    }

    private void walk(class_630 part, List<class_630> path) {
        for (Map.Entry<String, class_630> child : ((ModelPartAccessor) part).coolcatlib$children().entrySet()) {
            String key = normalize(child.getKey());
            // Each child copies the path, so siblings never share a list. The stored unmodifiable
            // view relies on that copy not changing later.
            List<class_630> childPath = new ArrayList<>(path);
            childPath.add(child.getValue());
            if (byName.putIfAbsent(key, child.getValue()) == null) all.add(child.getValue());
            paths.putIfAbsent(key, Collections.unmodifiableList(childPath));
            walk(child.getValue(), childPath);
        }
    }

    /** The part for {@code name}, or {@code null} if the model has no matching part (memoized either way). */
    @Nullable class_630 part(String name) {
        class_630 part = byRawName.get(name);
        // containsKey tells a cached miss, stored as null, apart from a name not yet asked for.
        if (part == null && !byRawName.containsKey(name)) {
            part = byName.get(normalize(name));
            byRawName.put(name, part);
        }
        return part;
    }

    /** The path of parts from the model root down to {@code name}, or {@code null} if there is none. */
    @Nullable List<class_630> path(String name) {
        return paths.get(normalize(name));
    }

    /** The summed rest pivot of {@code name} from the model root, in model-local pixels. */
    @Nullable Vector3f restPivot(String name) {
        List<class_630> path = path(name);
        if (path == null) return null;
        Vector3f at = new Vector3f();
        // Offsets are added without applying any parent rotation.
        for (class_630 part : path) at.add(part.method_41921().field_27702, part.method_41921().field_27703, part.method_41921().field_27704);
        return at;
    }

    /**
     * Resolution of one armature's joints against this model's parts, with normalized and mirrored names.
     */
    static final class Binding {
        final class_630[] parts;
        final class_630[] mirrored;
        final String[] names;
        final String[] mirroredNames;
        /** Index of the first joint named root (or body, when torso joint names are used), or {@code -1}. */
        final int root;

        Binding(ModelParts model, BakedArmature armature, boolean torsoJointNames) {
            int n = armature.jointCount();
            parts = new class_630[n];
            mirrored = new class_630[n];
            names = new String[n];
            mirroredNames = new String[n];
            int root = -1;
            for (int j = 0; j < n; j++) {
                String name = normalize(armature.joint(j).name());
                // Root joints, and body joints in torso mode, bind no part. Only the first such
                // joint's index is kept.
                if (name.equals("root") || torsoJointNames && name.equals("body")) {
                    if (root < 0) root = j;
                    continue;
                }
                // In torso mode, a torso joint resolves to the body part.
                if (torsoJointNames && name.equals("torso")) name = "body";
                // A part that is not found stays null in its array.
                String mirror = mirror(name);
                names[j] = name;
                mirroredNames[j] = mirror;
                parts[j] = model.byName.get(name);
                mirrored[j] = model.byName.get(mirror);
            }
            this.root = root;
        }

        private static String mirror(String name) {
            // "leftarm" mirrors to "rightarm". A name without a left or right prefix mirrors to
            // itself.
            if (name.startsWith("left")) return "right" + name.substring(4);
            if (name.startsWith("right")) return "left" + name.substring(5);
            return name;
        }
    }

    /** The binding of this model to {@code armature}, built once per armature and naming mode and cached. */
    Binding binding(BakedArmature armature, boolean torsoJointNames) {
        return bindings.computeIfAbsent(armature, key -> new HashMap<>(2)).computeIfAbsent(torsoJointNames, torso -> new Binding(this, armature, torso));
    }
}

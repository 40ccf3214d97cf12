/*
 * Loads armature files from resources, caches each one under the id it was requested by, and bakes
 * it into a renderable BakedArmature. get checks the cache and, on a miss, calls load. load finds
 * the model, the settings sheet and the animation files, reads geometry and clips through the
 * reader classes, and hands all of it to bake. bake sorts faces into buckets by texture and
 * material, measures bounds, binds clips to joint indices, resolves textures and glow maps, and
 * turns the sheet into props and default animator actions. The cache and the list of uploaded
 * texture ids are static state shared by get, reload and texture; reload empties both and frees
 * the textures on the render thread.
 */
package net.lannetra.coolcatcanvas.internal.client.armature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.lannetra.coolcatcanvas.api.armature.Motion;
import net.lannetra.coolcatcanvas.api.armature.Transition;
import net.lannetra.coolcatcanvas.api.client.armature.Animator;
import net.lannetra.coolcatcanvas.api.client.armature.Armature;
import net.lannetra.coolcatcanvas.api.client.armature.ArmatureMaterial;
import net.lannetra.coolcatcanvas.api.client.armature.ArmaturePoint;
import net.lannetra.coolcatcanvas.api.client.armature.BakedArmature;
import net.lannetra.coolcatcanvas.api.client.armature.Clip;
import net.lannetra.coolcatcanvas.api.client.armature.Fabric;
import net.lannetra.coolcatcanvas.api.client.armature.Joint;
import net.lannetra.coolcatcanvas.api.client.armature.LookAt;
import net.lannetra.coolcatcanvas.api.client.armature.ObjProp;
import net.lannetra.coolcatcanvas.api.client.armature.Spring;
import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.api.utils.Easings;
import net.lannetra.coolcatcanvas.internal.client.armature.anim.ClipSource;
import net.lannetra.coolcatcanvas.internal.client.armature.io.BbModelReader;
import net.lannetra.coolcatcanvas.internal.client.armature.io.BedrockReader;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Reads, caches and rebuilds armatures. Reads a Blockbench {@code .bbmodel}, a bare Bedrock
 * {@code .geo.json}, or a {@code .armature.json} sheet of settings, and turns whatever it finds into a
 * {@link BakedArmature}. Loaded armatures are cached until the next reload.
 */
public final class ArmatureLibrary {
    /**
     * Prefix added to a bare armature path unless it is already there, and stripped again when a
     * fallback texture name is derived from the model file.
     */
    private static final String FOLDER = "armatures/";

    /**
     * Keyed by the id passed to get. A failed load is cached as BakedArmature.EMPTY too, so a
     * broken armature is not read again until reload clears the map.
     */
    private static final Map<class_2960, BakedArmature> ARMATURES = new HashMap<>();

    /** GPU textures uploaded for each armature, so a reload can drop them. */
    private static final List<class_2960> UPLOADED = new ArrayList<>();

    /**
     * No instances; all state is static and guarded by the class lock in the synchronized methods.
     */
    private ArmatureLibrary() {
    }

    /** Load (and cache) an armature, or the shared empty one if it can't be read. */
    public static synchronized BakedArmature get(class_2960 id) {
        // The NONE id never reaches load and is never put in the cache.
        if (id.equals(Armature.NONE.id())) return BakedArmature.EMPTY;
        BakedArmature cached = ARMATURES.get(id);
        if (cached == null) {
            // load runs while the class lock is held, so a second caller asking for the same id
            // waits and then finds it cached instead of loading it twice. load catches Exception
            // and returns EMPTY, so a failed read still ends in a cache entry.
            cached = load(id);
            ARMATURES.put(id, cached);
        }
        return cached;
    }

    /** An armature only if it has already finished loading. */
    @Nullable
    public static synchronized BakedArmature getIfLoaded(class_2960 id) {
        // Never starts a load. It gives null for an id that was never requested, including NONE,
        // and EMPTY for one whose load failed.
        return ARMATURES.get(id);
    }

    /**
     * Drop all cached armatures (on resource reload) and free their GPU textures.
     *
     * <p>The textures are freed on the render thread, since a reload may not run on it.
     */
    public static synchronized void reload() {
        ARMATURES.clear();
        // The copy is taken before clearing because the task may run later on the render thread,
        // and by then texture() may already be adding new ids to UPLOADED.
        List<class_2960> uploaded = new ArrayList<>(UPLOADED);
        UPLOADED.clear();
        onRenderThread(() -> {
            for (class_2960 texture : uploaded) {
                // Every id that texture() recorded before this reload is handed back here, one
                // call per id.
                class_310.method_1551().method_1531().method_4615(texture);
            }
        });
    }

    /** Run now if we are on the render thread, otherwise record it as a render call. */
    private static void onRenderThread(Runnable task) {
        // On the render thread the task runs at once, before this method returns. Elsewhere it is
        // deferred, so anything it reads must already be captured, as reload and texture do.
        if (RenderSystem.isOnRenderThread()) {
            task.run();
        } else {
            RenderSystem.recordRenderCall(task::run);
        }
    }

    // ========================================================================================================
    // Loading
    // ========================================================================================================

    private static BakedArmature load(class_2960 id) {
        // Resource lookups below all go through this one manager; readJson and the existence
        // checks both use it.
        class_3300 resources = class_310.method_1551().method_1478();
        try {
            String path = id.method_12832();
            // Example: a path of "fox" becomes "armatures/fox"; "armatures/fox" is kept as it is.
            String base = path.startsWith(FOLDER) ? path : FOLDER + path;

            // Find the model file, the settings sheet, and the animation source.
            JsonObject sheet = null;
            class_2960 modelFile;
            // A path that already ends in .bbmodel or .json is loaded directly and no sheet is
            // read, so bake receives an empty sheet and applies no materials, props or defaults.
            if (path.endsWith(".bbmodel") || path.endsWith(".json")) {
                modelFile = id.method_45136(base);
            } else {
                // Bare name: the sheet's "model" if it names one, then .bbmodel, then .geo.json.
                class_2960 spec = id.method_45136(base + ".armature.json");
                // The sheet is optional: readJson gives null when the file is absent, and the
                // model is then looked for by its conventional names.
                sheet = readJson(resources, spec);
                modelFile = null;
                if (sheet != null && sheet.has("model")) {
                    // resolve may give null; in that case the conventional names below are tried
                    // instead.
                    modelFile = resolve(id, spec, sheet.get("model").getAsString());
                }
                if (modelFile == null) {
                    class_2960 bb = id.method_45136(base + ".bbmodel");
                    // Only the .bbmodel is checked for existence. The .geo.json is picked without
                    // a check, so if it is missing too, model stays null and the error branch
                    // below decides.
                    modelFile = resources.method_14486(bb).isPresent() ? bb : id.method_45136(base + ".geo.json");
                }
            }

            // A model file that is bare animations, or a separate animation file in its own right.
            class_2960 animFile = null;
            // A model file named .animation.json is treated as animations only; no geometry is
            // read from it.
            if (modelFile.method_12832().endsWith(".animation.json")) animFile = modelFile;
            JsonObject model = animFile != null ? null : readJson(resources, modelFile);
            // When the model couldn't be read as a JSON object, a sibling named base +
            // ".animation.json" is tried as an animation-only armature.
            if (model == null && animFile == null
                    && resources.method_14486(id.method_45136(base + ".animation.json")).isPresent()) {
                animFile = id.method_45136(base + ".animation.json");
            }
            // With neither geometry nor animations there is nothing to bake, so the shared empty
            // armature is returned and cached.
            if (model == null && animFile == null) {
                CoolCatCanvas.LOGGER.error("No armature model for {} (looked for {})", id, modelFile);
                return BakedArmature.EMPTY;
            }

            // Read geometry + clips.
            ArmatureData data;
            List<ClipSource> clips = new ArrayList<>();
            if (animFile != null) {
                // An animation-only armature starts with no joints or faces; the joints its clips
                // animate are made up further down.
                data = new ArmatureData();
                clips.addAll(BedrockReader.readAnimations(readJson(resources, animFile), animFile));
            } else if (modelFile.method_12832().endsWith(".bbmodel")) {
                data = BbModelReader.read(model, modelFile);
            } else {
                data = BedrockReader.readGeometry(model, modelFile);
                // The sibling drops a trailing .geo.json or .json and adds .animation.json.
                // Example: armatures/fox.geo.json gives armatures/fox.animation.json in the same
                // namespace.
                class_2960 animSibling = modelFile.method_45136(modelFile.method_12832().replaceAll("\\.geo\\.json$|\\.json$", "") + ".animation.json");
                JsonObject animJson = readJson(resources, animSibling);
                if (animJson != null) clips.addAll(BedrockReader.readAnimations(animJson, animSibling));
                // A Bedrock geometry file may name no texture, which would leave the model with no
                // texture slot for its faces to use.
                if (data.textures.isEmpty()) {
                    // No texture named anywhere: fall back to the model's own name.
                    String file = modelFile.method_12832().startsWith(FOLDER) ? modelFile.method_12832().substring(FOLDER.length()) : modelFile.method_12832();
                    String stem = file.replaceAll("\\.geo\\.json$|\\.json$", "");
                    // Example: armatures/fox.geo.json gives the stem "fox" and the location
                    // textures/armatures/fox.png in the model's namespace. No PNG bytes are given,
                    // so texture() will use this location as it stands.
                    data.textures.add(new ArmatureData.TextureData(stem, null,
                            modelFile.method_45136("textures/armatures/" + stem + ".png"), 1, 1));
                }
            }
            // The model's clips go first. In bake a later clip with the same name replaces the
            // earlier one's value in the LinkedHashMap but keeps the earlier position, so an
            // animation file can override an embedded clip without changing its order.
            clips.addAll(0, data.clips); // the model's own clips first

            // Extra Bedrock animation files named by the sheet.
            if (sheet != null && sheet.has("animations")) {
                // Each entry is resolved against the sheet's own location, so a bare file name is
                // looked up in the sheet's folder.
                for (JsonElement el : sheet.getAsJsonArray("animations")) {
                    class_2960 extra = resolve(id, id.method_45136(base + ".armature.json"), el.getAsString());
                    JsonObject animJson = extra == null ? null : readJson(resources, extra);
                    // A reference that won't resolve and a file that is missing or isn't a JSON
                    // object both give a warning and are skipped; the rest of the list still
                    // loads.
                    if (animJson == null) {
                        CoolCatCanvas.LOGGER.warn("Armature {} names animation file {}, which isn't there", id, el.getAsString());
                        continue;
                    }
                    clips.addAll(BedrockReader.readAnimations(animJson, extra));
                }
            }

            // A model with no joints at all gets the joints its clips animate, made up.
            if (data.joints.isEmpty()) {
                for (ClipSource clip : clips) {
                    for (String name : clip.joints.keySet()) {
                        if (!data.jointIndex().containsKey(name)) {
                            // Made-up joints are roots (parent -1) with a zero pivot and rotation,
                            // added in the order their names first appear across the clips.
                            data.addJoint(name, -1, new Vector3f(), new Vector3f());
                        }
                    }
                }
            }

            // An empty object stands in for a missing sheet so bake and its helpers can call has()
            // without null checks.
            return bake(id, data, clips, sheet == null ? new JsonObject() : sheet);
        } catch (Exception e) {
            // Any exception, including malformed JSON or a field of the wrong type, ends in EMPTY,
            // which get then caches until the next reload.
            CoolCatCanvas.LOGGER.error("Couldn't load armature {}", id, e);
            return BakedArmature.EMPTY;
        }
    }

    /**
     * Resolve a possibly-relative reference - one written with no namespace is taken relative to the
     * sheet's folder, in the armature's own namespace.
     */
    @Nullable
    private static class_2960 resolve(class_2960 armature, class_2960 sheet, String reference) {
        // A reference with a colon is parsed as a full id and may come back null if it doesn't
        // parse.
        if (reference.contains(":")) return class_2960.method_12829(reference);
        // Example: a sheet at armatures/cat/cat.armature.json and the reference
        // "tail.animation.json" give "armatures/cat/tail.animation.json" in the armature's
        // namespace. A sheet path without a slash gives an empty folder, since lastIndexOf returns
        // -1 and adding 1 gives 0.
        String folder = sheet.method_12832().substring(0, sheet.method_12832().lastIndexOf('/') + 1);
        return class_2960.method_43902(armature.method_12836(), folder + reference);
    }

    /**
     * Gives null for a missing resource or for JSON whose top level isn't an object; a syntax
     * error is thrown and caught by load. The reader is closed by try-with-resources either way.
     */
    @Nullable
    private static JsonObject readJson(class_3300 resources, class_2960 id) throws Exception {
        Optional<class_3298> resource = resources.method_14486(id);
        if (resource.isEmpty()) return null;
        try (Reader reader = resource.get().method_43039()) {
            JsonElement read = JsonParser.parseReader(reader);
            return read.isJsonObject() ? read.getAsJsonObject() : null;
        }
    }

    // ========================================================================================================
    // Baking
    // ========================================================================================================

    private static BakedArmature bake(class_2960 id, ArmatureData data, List<ClipSource> clipSources, JsonObject sheet) {
        // Joint indices in the baked armature are positions in data.joints, and each joint's
        // parent index points into that same list.
        int jointCount = data.joints.size();

        List<Joint> joints = new ArrayList<>(jointCount);
        for (int j = 0; j < jointCount; j++) {
            ArmatureData.JointData jd = data.joints.get(j);
            joints.add(new Joint(jd.name, j, jd.parent, jd.pivot, jd.rotation));
        }

        // Materials: the sheet can assign one per joint name; a joint without one inherits its
        // parent's, and a root without one is cutout.
        Map<String, ArmatureMaterial> sheetMaterials = new HashMap<>();
        if (sheet.has("materials")) {
            for (Map.Entry<String, JsonElement> entry : sheet.getAsJsonObject("materials").entrySet()) {
                // An unknown material name is warned about and dropped, so that joint inherits as
                // if the sheet had named nothing for it.
                ArmatureMaterial material = ArmatureMaterial.byName(entry.getValue().getAsString());
                if (material == null) {
                    CoolCatCanvas.LOGGER.warn("Armature {}: no material called {}", id, entry.getValue().getAsString());
                } else {
                    sheetMaterials.put(entry.getKey(), material);
                }
            }
        }
        // A single forward pass works only while every parent index is lower than its child's, so
        // the parent's entry is already filled. Example: the sheet gives "body" translucent and
        // its child "tail" nothing, so tail is translucent too; a root named in neither place gets
        // CUTOUT.
        ArmatureMaterial[] jointMaterial = new ArmatureMaterial[jointCount];
        for (int j = 0; j < jointCount; j++) {
            ArmatureMaterial mine = sheetMaterials.get(data.joints.get(j).name);
            int parent = data.joints.get(j).parent;
            jointMaterial[j] = mine != null ? mine : parent >= 0 ? jointMaterial[parent] : ArmatureMaterial.CUTOUT;
        }

        // Batch the quads by (texture, material). Buckets keyed as texture << 8 | material.
        Map<Long, List<ArmatureData.Face>[]> buckets = new LinkedHashMap<>();
        // Starting at the extremes lets the first corner set every bound. -Float.MAX_VALUE is used
        // because Float.MIN_VALUE is the smallest positive float, not the most negative one.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (ArmatureData.Face face : data.faces) {
            long key = ((long) face.texture << 8) | jointMaterial[face.joint].ordinal();
            // One slot per joint, each left null until a face of that joint falls into this
            // bucket.
            List<ArmatureData.Face>[] perJoint = buckets.computeIfAbsent(key, k -> new List[jointCount]);
            if (perJoint[face.joint] == null) perJoint[face.joint] = new ArrayList<>();
            perJoint[face.joint].add(face);
            // Every face is a quad: four corners with three position floats and two uv floats
            // each.
            for (int c = 0; c < 4; c++) {
                float x = face.positions[c * 3], y = face.positions[c * 3 + 1], z = face.positions[c * 3 + 2];
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }
        }

        List<ArmatureMesh.Group> groups = new ArrayList<>();

        // Cloth sheets named by the sheet; a model with none skips skinning entirely.
        List<ArmatureCloth.Sheet> cloth = ArmatureCloth.read(id, sheet, data.jointIndex());
        // The bind matrices depend only on the joints, so they are computed once and shared by
        // every bucket; with no cloth, skinning is skipped entirely.
        Matrix4f[] clothBind = cloth.isEmpty() ? null : ArmatureCloth.bind(joints);

        buckets.forEach((key, perJoint) -> {
            float[][] jointVerts = new float[jointCount][];
            for (int j = 0; j < jointCount; j++) {
                if (perJoint[j] == null) continue;
                // 23 floats per face: 4 corners × 5 (xyz and uv) plus 3 for the face normal.
                // Example: 10 faces on one joint fill 230 floats.
                float[] verts = new float[perJoint[j].size() * 23]; // xyz + uv per corner, then the normal
                int k = 0;
                for (ArmatureData.Face face : perJoint[j]) {
                    for (int c = 0; c < 4; c++) {
                        verts[k++] = face.positions[c * 3];
                        verts[k++] = face.positions[c * 3 + 1];
                        verts[k++] = face.positions[c * 3 + 2];
                        verts[k++] = face.uvs[c * 2];
                        verts[k++] = face.uvs[c * 2 + 1];
                    }
                    verts[k++] = face.normal.x;
                    verts[k++] = face.normal.y;
                    verts[k++] = face.normal.z;
                }
                // Joints with no faces in this bucket keep a null entry rather than an empty
                // array.
                jointVerts[j] = verts;
            }

            // Cloth skinning, if this model has any.
            float[][] clothed = clothBind == null ? null : ArmatureCloth.skin(joints, clothBind, cloth, jointVerts);

            // The key is split back into its texture index and its material ordinal, as in the
            // worked example where the keys are made.
            groups.add(new ArmatureMesh.Group((int) (key >> 8), ArmatureMaterial.values()[(int) (key & 0xffL)], jointVerts, clothed));
        });

        // With no faces the bounds would still be ±MAX_VALUE, so an empty box at the origin is
        // used instead.
        class_238 bounds = data.faces.isEmpty() ? new class_238(0, 0, 0, 0, 0, 0) : new class_238(minX, minY, minZ, maxX, maxY, maxZ);

        List<ArmaturePoint> points = new ArrayList<>();
        for (ArmatureData.PointData pd : data.points) {
            points.add(new ArmaturePoint(pd.name, pd.joint, pd.position, pd.rotation));
        }

        Map<String, Integer> jointIndex = data.jointIndex();
        Map<String, Clip> clips = new LinkedHashMap<>();
        for (ClipSource source : clipSources) {
            // Each clip's joint names are bound to indices of this armature; a name repeated
            // across sources keeps the last one bound.
            clips.put(source.name, Clip.bind(source, jointIndex, jointCount));
        }

        // Textures: from the model, overridden by the sheet. Glow maps are picked out by their
        // suffixes, tying each to its base texture by name.
        class_2960[] textures = new class_2960[data.textures.size()];
        // A slot stays null when its texture has no glow map.
        class_2960[] glowing = new class_2960[data.textures.size()];
        for (int t = 0; t < textures.length; t++) {
            // A texture holding PNG bytes is uploaded and recorded here; one without bytes uses
            // its location.
            textures[t] = texture(id, t, data.textures.get(t));
        }
        for (int t = 0; t < textures.length; t++) {
            String name = stem(data.textures.get(t).name());
            // Example: textures named "fur.png" and "Fur_Glow.png" stem to "fur" and "fur_glow";
            // the suffix "_glow" leaves the base "fur", so fur's glowing slot gets the second
            // texture. The glow texture also keeps its own slot in textures.
            for (String suffix : new String[]{"_glow", "_emissive", "_e"}) {
                if (name.endsWith(suffix)) {
                    String base = name.substring(0, name.length() - suffix.length());
                    for (int other = 0; other < textures.length; other++) {
                        if (other != t && stem(data.textures.get(other).name()).equals(base)) {
                            glowing[other] = textures[t];
                        }
                    }
                }
            }
        }
        // The sheet is read after the model-derived values, so any entry it gives replaces them
        // slot by slot.
        readTextureList(sheet, "textures", textures);
        readTextureList(sheet, "glow_textures", glowing);
        // With zero model textures the array has no slots, so the read above filled nothing; one
        // slot is made and the sheet is read again. glowing keeps length zero.
        if (textures.length == 0 && sheet.has("textures")) {
            // The model names no textures: take the sheet's first one.
            textures = new class_2960[1];
            readTextureList(sheet, "textures", textures);
        }

        // The origin: the model's own, unless the sheet says "corner" or "center".
        Vector3f origin = data.blockOrigin ? new Vector3f(-8, 0, -8) : new Vector3f();
        String originName = sheet.has("origin") ? sheet.get("origin").getAsString() : "";
        if (originName.equals("corner")) origin.set(-8, 0, -8);
        else if (originName.equals("center") || originName.equals("centre")) origin.zero();

        // Defaults to 1 when the sheet gives no scale.
        float scale = sheet.has("scale") ? sheet.get("scale").getAsFloat() : 1f;

        // Props and defaults are read from the sheet last, after geometry, clips and textures are
        // in place.
        return new BakedArmature(id, joints, new ArmatureMesh(groups.toArray(ArmatureMesh.Group[]::new)),
                points, clips, textures, glowing, bounds, origin, scale, defaults(id, sheet),
                props(id, sheet), false);
    }

    /** A texture's name with case and extension dropped, so the two can be matched. */
    private static String stem(String name) {
        // Example: "Fur_Glow.PNG" is lower-cased to "fur_glow.png" and then loses ".png", leaving
        // "fur_glow".
        return name.toLowerCase(Locale.ROOT).replaceAll("\\.png$", "");
    }

    /**
     * Accepts three forms: an array filling slots by position, one string for slot 0, or an object
     * whose keys are slot numbers. Entries beyond the array's length, ids that don't parse and
     * non-numeric keys are skipped, and slots not named keep their current value.
     */
    private static void readTextureList(JsonObject sheet, String key, class_2960[] into) {
        if (!sheet.has(key)) return;
        JsonElement value = sheet.get(key);
        if (value.isJsonArray()) {
            for (int i = 0; i < value.getAsJsonArray().size() && i < into.length; i++) {
                class_2960 id = class_2960.method_12829(value.getAsJsonArray().get(i).getAsString());
                if (id != null) into[i] = id;
            }
        } else if (value.isJsonPrimitive() && into.length > 0) {
            class_2960 id = class_2960.method_12829(value.getAsString());
            if (id != null) into[0] = id;
        } else if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                try {
                    // A non-numeric key throws and is skipped by the empty catch; an out-of-range
                    // index is dropped by the bounds check.
                    int index = Integer.parseInt(entry.getKey());
                    class_2960 id = class_2960.method_12829(entry.getValue().getAsString());
                    if (index >= 0 && index < into.length && id != null) into[index] = id;
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    /**
     * Without PNG bytes the texture's own location is used, or missingno when there is none. With
     * bytes, the id is built from the armature's namespace, path and slot index. Example: armature
     * mymod:armatures/fox, slot 0 gives "armatures/mymod/armatures/fox/0" passed to
     * CoolCatCanvas.rl.
     */
    private static class_2960 texture(class_2960 armature, int index, ArmatureData.TextureData data) {
        if (data.png() == null) {
            return data.location() != null ? data.location() : class_2960.method_60656("missingno");
        }
        class_2960 id = CoolCatCanvas.rl("armatures/" + armature.method_12836() + "/" + armature.method_12832() + "/" + index);
        try {
            class_1011 image = class_1011.method_49277(data.png());
            // Only the first image for an id is handed to the upload task. If the id is already
            // recorded, the freshly decoded image isn't used and is closed here.
            if (!UPLOADED.contains(id)) {
                UPLOADED.add(id);
                // The upload may run later on the render thread, but the id is recorded at once so
                // reload can free it.
                onRenderThread(() -> class_310.method_1551().method_1531().method_4616(id, new class_1043(image)));
            } else {
                image.close();
            }
            return id;
        } catch (Exception e) {
            // A decode failure logs and falls back to missingno; nothing is recorded in UPLOADED.
            CoolCatCanvas.LOGGER.error("Armature {}: couldn't read its texture {}", armature, data.name(), e);
            return class_2960.method_60656("missingno");
        }
    }

    /**
     * Each entry needs "point", "model" and "texture"; one missing any of them, or whose ids don't
     * parse, is warned about and skipped. offset and rotation read the first three array elements,
     * and an unknown material is ignored without a warning. The prop is reassigned after each call
     * because those calls return the prop to carry forward.
     */
    private static List<ObjProp> props(class_2960 id, JsonObject sheet) {
        List<ObjProp> props = new ArrayList<>();
        if (!sheet.has("props")) return props;
        for (JsonElement element : sheet.getAsJsonArray("props")) {
            JsonObject p = element.getAsJsonObject();
            class_2960 model = p.has("model") ? class_2960.method_12829(p.get("model").getAsString()) : null;
            class_2960 texture = p.has("texture") ? class_2960.method_12829(p.get("texture").getAsString()) : null;
            if (!p.has("point") || model == null || texture == null) {
                CoolCatCanvas.LOGGER.warn("Armature {}: a prop needs \"point\", \"model\" and \"texture\"", id);
                continue;
            }

            ObjProp prop = ObjProp.of(p.get("point").getAsString(), model, texture);
            if (p.has("offset")) {
                JsonArray offset = p.getAsJsonArray("offset");
                prop = prop.offset(offset.get(0).getAsFloat(), offset.get(1).getAsFloat(), offset.get(2).getAsFloat());
            }
            if (p.has("rotation")) {
                JsonArray rotation = p.getAsJsonArray("rotation");
                prop = prop.rotate(rotation.get(0).getAsFloat(), rotation.get(1).getAsFloat(), rotation.get(2).getAsFloat());
            }
            if (p.has("scale")) prop = prop.scale(p.get("scale").getAsFloat());
            if (p.has("part")) prop = prop.part(p.get("part").getAsString());
            if (p.has("material")) {
                ArmatureMaterial material = ArmatureMaterial.byName(p.get("material").getAsString());
                if (material != null) prop = prop.material(material);
            }
            props.add(prop);
        }
        return props;
    }

    /**
     * Read one transition off the sheet. Every field is optional, so a rule can say no more than
     * {@code "mode": "hold"}.
     */
    private static Transition transition(class_2960 id, JsonObject json) {
        // Fields not named in the JSON keep DEFAULT's values.
        Transition transition = Transition.DEFAULT;
        if (json.has("mode")) {
            // Upper-cased so lower-case names in the sheet match the enum constant names; an
            // unknown name warns and leaves the mode unchanged.
            String name = json.get("mode").getAsString().toUpperCase(Locale.ROOT);
            try {
                transition = new Transition(transition.duration(), transition.easing(), Transition.Mode.valueOf(name));
            } catch (IllegalArgumentException e) {
                CoolCatCanvas.LOGGER.warn("Armature {}: no transition mode called {}", id, name);
            }
        }
        if (json.has("duration")) {
            // A duration of zero or less replaces the whole transition with CUT, dropping any mode
            // read above. Example: {"mode": "hold", "duration": 0} ends as CUT; an easing named
            // after it is still applied.
            transition = json.get("duration").getAsFloat() <= 0 ? Transition.CUT : transition.withDuration(json.get("duration").getAsFloat());
        }
        if (json.has("easing")) {
            Easing easing = Easings.byName(json.get("easing").getAsString());
            if (easing == null) {
                CoolCatCanvas.LOGGER.warn("Armature {}: no easing called {}", id, json.get("easing").getAsString());
            } else {
                transition = transition.withEasing(easing);
            }
        }
        return transition;
    }

    /**
     * Read a {@code .armature.json} sheet's settings for how the model runs — what it loops when
     * nothing else is asked of it, which joints dangle and how, which joints turn to look, its
     * transitions, and which joints start hidden or glowing.
     *
     * <pre>{@code
     * { "idle": "idle" }
     * { "springs": { "ears": { "fabric": "silk", "rope": true, "max_angle": 50 } } }
     * { "look_at": { "head": { "max_yaw": 100, "smoothing": 0.4 } } }
     * }</pre>
     *
     * Each entry is run against the {@link Animator} of an instance. A fabric that isn't one logs a
     * warning and leaves the spring's fabric alone.
     */
    private static List<Consumer<Animator>> defaults(class_2960 id, JsonObject sheet) {
        // The consumers are built once per bake and run against each instance's Animator. The
        // spring and look-at objects are read again every time a consumer runs, so a bad value
        // there throws at that point rather than during loading.
        List<Consumer<Animator>> defaults = new ArrayList<>();

        if (sheet.has("idle")) {
            // The Motion is built once and the drive function returns that same motion every time
            // it is called.
            Motion idle = Motion.loop(sheet.get("idle").getAsString());
            defaults.add(animator -> animator.layer("base")
                    .drive(ctx -> idle));
        }

        // Springs: each names a joint, and describes it. Only the fields it names are changed.
        if (sheet.has("springs")) {
            for (Map.Entry<String, JsonElement> entry : sheet.getAsJsonObject("springs").entrySet()) {
                // A value that isn't an object counts as empty, so animator.spring is still called
                // for the joint with nothing changed.
                JsonObject spring = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : new JsonObject();
                String joint = entry.getKey();
                defaults.add(animator -> {
                    Spring s = animator.spring(joint);
                    if (spring.has("fabric")) {
                        Fabric fabric = Fabric.byName(spring.get("fabric").getAsString());
                        if (fabric == null) {
                            CoolCatCanvas.LOGGER.warn("Armature {}: no fabric called {}", id, spring.get("fabric").getAsString());
                        } else {
                            s.fabric(fabric);
                        }
                    }
                    if (spring.has("stiffness")) s.stiffness(spring.get("stiffness").getAsFloat());
                    if (spring.has("damping")) s.damping(spring.get("damping").getAsFloat());
                    if (spring.has("gravity")) s.gravity(spring.get("gravity").getAsFloat());
                    if (spring.has("max_angle")) s.maxAngle(spring.get("max_angle").getAsFloat());
                    if (spring.has("length")) s.length(spring.get("length").getAsFloat());
                    if (spring.has("weight")) s.weight(spring.get("weight").getAsFloat());
                    if (spring.has("buoyancy")) s.buoyancy(spring.get("buoyancy").getAsFloat());
                    if (spring.has("rope")) s.rope(spring.get("rope").getAsBoolean());
                    if (spring.has("pulls")) s.pulls(spring.get("pulls").getAsBoolean());
                    if (spring.has("wind")) s.wind(spring.get("wind").getAsFloat());
                    if (spring.has("twist")) s.twist(spring.get("twist").getAsFloat());
                    if (spring.has("simulation_distance")) s.simulationDistance(spring.get("simulation_distance").getAsFloat());
                    if (spring.has("bump")) s.bump(spring.get("bump").getAsBoolean());
                    if (spring.has("spacing")) s.spacing(spring.get("spacing").getAsFloat());
                    if (spring.has("links")) {
                        for (JsonElement link : spring.getAsJsonArray("links")) s.link(link.getAsString());
                    }
                    if (spring.has("link_stiffness")) s.linkStiffness(spring.get("link_stiffness").getAsFloat());
                    if (spring.has("mass")) s.mass(spring.get("mass").getAsFloat());
                    if (spring.has("air_drag")) s.airDrag(spring.get("air_drag").getAsFloat());
                    if (spring.has("flutter")) s.flutter(spring.get("flutter").getAsFloat());
                    if (spring.has("stretch")) s.stretch(spring.get("stretch").getAsFloat());
                    if (spring.has("bend")) s.bend(spring.get("bend").getAsFloat());
                    if (spring.has("follow")) s.follow(spring.get("follow").getAsFloat());
                    if (spring.has("wind_direction")) {
                        JsonArray direction = spring.getAsJsonArray("wind_direction");
                        s.windDirection(direction.get(0).getAsFloat(), direction.get(1).getAsFloat(), direction.get(2).getAsFloat());
                    }
                    if (spring.has("radius")) s.collisionRadius(spring.get("radius").getAsFloat());
                    // Collision: a bool that turns it on against blocks and entities, or an object
                    // choosing which, with radius, bounce and friction.
                    if (spring.has("collide")) {
                        JsonElement collide = spring.get("collide");
                        if (collide.isJsonPrimitive()) {
                            // A boolean sets block and entity collision together.
                            s.collideBlocks(collide.getAsBoolean()).collideEntities(collide.getAsBoolean());
                        } else if (collide.isJsonObject()) {
                            JsonObject c = collide.getAsJsonObject();
                            // In the object form an absent key counts as true. Example:
                            // {"entities": false} keeps block collision and turns entity collision
                            // off.
                            s.collideBlocks(!c.has("blocks") || c.get("blocks").getAsBoolean());
                            s.collideEntities(!c.has("entities") || c.get("entities").getAsBoolean());
                            // This radius is applied after the top-level "radius", so it wins when
                            // both are given.
                            if (c.has("radius")) s.collisionRadius(c.get("radius").getAsFloat());
                            if (c.has("bounce")) s.bounce(c.get("bounce").getAsFloat());
                            if (c.has("friction")) s.friction(c.get("friction").getAsFloat());
                        }
                    }
                    // Colliders: points with a radius each, 2 if none is given.
                    if (spring.has("colliders")) {
                        for (JsonElement collider : spring.getAsJsonArray("colliders")) {
                            JsonObject c = collider.getAsJsonObject();
                            // A collider without "point" is skipped without a warning.
                            if (c.has("point")) {
                                s.collider(c.get("point").getAsString(), c.has("radius") ? c.get("radius").getAsFloat() : 2.0f);
                            }
                        }
                    }
                });
            }
        }

        // Look Ats: each names a joint, and how far it will turn to look.
        if (sheet.has("look_at")) {
            for (Map.Entry<String, JsonElement> entry : sheet.getAsJsonObject("look_at").entrySet()) {
                // Same rule as springs: a non-object value still calls animator.lookAt with
                // nothing changed.
                JsonObject look = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : new JsonObject();
                String joint = entry.getKey();
                defaults.add(animator -> {
                    LookAt l = animator.lookAt(joint);
                    if (look.has("weight")) l.weight(look.get("weight").getAsFloat());
                    if (look.has("max_yaw")) l.maxYaw(look.get("max_yaw").getAsFloat());
                    if (look.has("max_pitch")) l.maxPitch(look.get("max_pitch").getAsFloat());
                    if (look.has("smoothing")) l.smoothing(look.get("smoothing").getAsFloat());
                    if (look.has("range")) l.range(look.get("range").getAsDouble());
                });
            }
        }

        // The sheet's default transition, and the rules it runs between motions. A rule may name only
        // some of its fields; the rest are the default's.
        if (sheet.has("transition")) {
            // Parsed once at bake time; every animator gets the same Transition value.
            Transition transition = transition(id, sheet.getAsJsonObject("transition"));
            defaults.add(animator -> animator.transition(transition));
        }
        if (sheet.has("transitions")) {
            for (JsonElement element : sheet.getAsJsonArray("transitions")) {
                JsonObject rule = element.getAsJsonObject();
                Transition transition = transition(id, rule);
                // An absent "from" or "to" is "*" and an absent layer is "base", so a rule naming
                // neither applies between any motions on the base layer.
                String from = rule.has("from") ? rule.get("from").getAsString() : "*";
                String to = rule.has("to") ? rule.get("to").getAsString() : "*";
                String layer = rule.has("layer") ? rule.get("layer").getAsString() : "base";
                defaults.add(animator -> animator.layer(layer).transition(from, to, transition));
            }
        }

        // Joints the sheet lists as hidden start hidden.
        if (sheet.has("hidden")) {
            // Each name becomes its own consumer, run in the order the sheet lists them.
            for (JsonElement joint : sheet.getAsJsonArray("hidden")) {
                String name = joint.getAsString();
                defaults.add(animator -> animator.hide(name));
            }
        }

        // Joints the sheet lists as glowing start glowing.
        if (sheet.has("glowing")) {
            for (JsonElement joint : sheet.getAsJsonArray("glowing")) {
                String name = joint.getAsString();
                defaults.add(animator -> animator.glow(name, true));
            }
        }

        // Consumers are listed by section in this order: idle, springs, look_at, transition,
        // transitions, hidden, glowing.
        return defaults;
    }
}

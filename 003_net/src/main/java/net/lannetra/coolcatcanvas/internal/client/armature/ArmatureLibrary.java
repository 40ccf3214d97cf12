/*
 * Turns an armature id into a BakedArmature by finding its model, definition and animation files
 * through the resource manager, reading them with the .bbmodel or Bedrock readers, and baking the
 * result. get caches one result per requested id, including EMPTY for ids whose load failed, until
 * reload clears the cache. load picks the model file, gathers clips and, for joint-less data,
 * joints named by those clips; bake then groups faces by texture and material into per-joint
 * vertex buffers, resolves textures and glow textures, and turns the optional definition JSON into
 * props and deferred animator settings. Embedded PNGs are uploaded as dynamic textures whose ids
 * are recorded so that reload can release them on the render thread. Every public entry point
 * synchronizes on the class, so the cache and the upload list are touched by one caller at a time.
 */
package net.lannetra.coolcatcanvas.internal.client.armature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Loads and bakes armatures, and owns their uploaded textures.
 *
 * An armature id names a path under {@code armatures/}; {@code coolcatcanvas:dumpling} looks for
 * {@code armatures/dumpling...} in the {@code coolcatcanvas} namespace. The model file is either
 * named by the id itself, or found by convention:
 * <ul>
 *   <li>{@code <name>.armature.json}, an optional definition: model, extra animation files,
 *       materials, springs, look-ats, transitions, props, textures and other defaults.</li>
 *   <li>{@code <name>.bbmodel}, else the Bedrock geometry {@code <name>.geo.json}, whose
 *       animations are read from {@code <name>.animation.json}.</li>
 * </ul>
 * Faces are grouped by texture and material, and the bounds are gathered from all of them.
 */
public final class ArmatureLibrary {
    /**
     * Prefix added to ids that lack it, so coolcatcanvas:dumpling and
     * coolcatcanvas:armatures/dumpling read the same files; it is also the segment stripped when
     * deriving a Bedrock model's default texture path.
     */
    private static final String FOLDER = "armatures/";

    /**
     * Bake results keyed by the id exactly as requested, so two spellings of the same armature are
     * loaded and cached separately. A failed load stores BakedArmature.EMPTY here, which stops
     * further attempts until reload clears the map.
     */
    private static final Map<ResourceLocation, BakedArmature> ARMATURES = new HashMap<>();
    /**
     * Ids of dynamic textures registered by texture(); its contains check stops a second upload
     * under the same id, and reload hands a copy of this list to the render thread for release.
     */
    private static final List<ResourceLocation> UPLOADED = new ArrayList<>();

    private ArmatureLibrary() {}

    /**
     * Returns the cached armature or loads and caches it; the NONE id returns EMPTY without
     * touching the cache. The whole load, including resource reads and the scheduling of texture
     * uploads, runs while holding the class lock, so concurrent callers for any id wait for it.
     */
    public static synchronized BakedArmature get(ResourceLocation id) {
        if (id.equals(Armature.NONE.id())) return BakedArmature.EMPTY;
        BakedArmature armature = ARMATURES.get(id);
        if (armature == null) {
            armature = load(id);
            ARMATURES.put(id, armature);
        }
        return armature;
    }

    /** Whatever is already loaded, loading nothing. */
    @Nullable
    public static synchronized BakedArmature getIfLoaded(ResourceLocation id) {
        // Returns null for ids never requested and for the NONE id, which get never caches; an id
        // whose load failed returns EMPTY.
        return ARMATURES.get(id);
    }

    /** Forgets every baked armature and releases the textures uploaded for them. */
    public static synchronized void reload() {
        ARMATURES.clear();
        // The snapshot is taken before clearing, so the release task works on a fixed list while
        // uploads made after this reload start a fresh one.
        List<ResourceLocation> uploaded = new ArrayList<>(UPLOADED);
        UPLOADED.clear();
        // Textures are released on the render thread.
        onRenderThread(() -> {
            for (ResourceLocation texture : uploaded)
                Minecraft.getInstance().getTextureManager().release(texture);
        });
    }

    private static void onRenderThread(Runnable task) {
        // Runs the task inline when already on the render thread, otherwise queues it with
        // recordRenderCall; both texture registration and release go through here so that the
        // texture manager is touched on the render thread.
        if (RenderSystem.isOnRenderThread()) task.run();
        else RenderSystem.recordRenderCall(task::run);
    }

    // Loading

    private static BakedArmature load(ResourceLocation id) {
        // Everything below runs inside one try, so any thrown exception, such as a JSON syntax
        // error or a getAsString on the wrong element type, is logged and becomes EMPTY rather
        // than escaping get.
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        try {
            String path = id.getPath();
            // Example: coolcatcanvas:dumpling gives the path armatures/dumpling, while an id whose
            // path already starts with armatures/ keeps it unchanged.
            if (!path.startsWith(FOLDER)) path = FOLDER + path;

            // 1. Which model file is this?
            //    Either the id names it, or the definition's `model` does, else the `.bbmodel`,
            //    else the bedrock `.geo.json`.
            ResourceLocation definitionPath = null;
            ResourceLocation modelPath;
            JsonObject definition = null;
            // An id that already names a .bbmodel or .json file is used as the model directly and
            // no definition file is read, so such an armature gets no materials, springs or other
            // definition extras. An id ending in .animation.json also lands here and is treated as
            // animations-only below.
            if (path.endsWith(".bbmodel") || path.endsWith(".json")) {
                modelPath = id.withPath(path);
            } else {
                definitionPath = id.withPath(path + ".armature.json");
                // Example: armatures/dumpling gives armatures/dumpling.armature.json; a missing
                // file or a non-object top level leaves definition null.
                definition = readJson(resources, definitionPath);
                modelPath = definition != null && definition.has("model") ?
                        resolve(id, definitionPath, definition.get("model").getAsString()) : null;
                // Reached when there is no definition, no model key, or the key failed to resolve.
                // The .bbmodel is chosen only if it exists; the .geo.json is chosen without
                // checking and may itself be missing, which the null checks below handle.
                if (modelPath == null) {
                    ResourceLocation bbmodel = id.withPath(path + ".bbmodel");
                    modelPath = resources.getResource(bbmodel).isPresent() ?
                            bbmodel : id.withPath(path + ".geo.json");
                }
            }

            // 2. Read it. Bedrock splits its animations into their own file, found next to the
            //    geometry; an animations-only file has no geometry of its own.
            //    A model-less id with only an animation file is allowed too.
            ArmatureData data;
            List<ClipSource> clips = new ArrayList<>();
            // A model path that names an .animation.json, whether it came from the id or from the
            // definition's model key, is taken as animations-only and never read as geometry.
            ResourceLocation animationsOnly = modelPath.getPath().endsWith(".animation.json") ?
                    modelPath : null;
            // readJson yields null both for a missing file and for JSON whose top level is not an
            // object.
            JsonObject model = animationsOnly != null ? null : readJson(resources, modelPath);
            // With no model found, a sibling armatures/<name>.animation.json still makes a valid
            // armature: empty data, clips only, and joints later taken from those clips.
            if (model == null && animationsOnly == null
                    && resources.getResource(id.withPath(path + ".animation.json")).isPresent()) {
                animationsOnly = id.withPath(path + ".animation.json");
            }
            if (model == null && animationsOnly == null) {
                CoolCatCanvas.LOGGER.error("No armature model for {} (looked for {})", id, modelPath);
                return BakedArmature.EMPTY;
            }
            if (animationsOnly != null) {
                data = new ArmatureData();
                clips.addAll(BedrockReader.readAnimations(
                        readJson(resources, animationsOnly), animationsOnly));
            } else if (modelPath.getPath().endsWith(".bbmodel")) {
                data = BbModelReader.read(model, modelPath);
            } else {
                data = BedrockReader.readGeometry(model, modelPath);
                // Derives the animation file from the model file: armatures/dumpling.geo.json and
                // armatures/dumpling.json both map to armatures/dumpling.animation.json.
                ResourceLocation animationsPath = modelPath.withPath(modelPath.getPath()
                        .replaceAll("\\.geo\\.json$|\\.json$", "") + ".animation.json");
                JsonObject animations = readJson(resources, animationsPath);
                if (animations != null)
                    clips.addAll(BedrockReader.readAnimations(animations, animationsPath));
                // A bedrock model names no texture: default the texture to a same-named PNG.
                if (data.textures.isEmpty()) {
                    // Example: armatures/dumpling.geo.json gives the stem dumpling and the texture
                    // textures/armatures/dumpling.png in the model's namespace; a model path
                    // outside armatures/ keeps its full path in the stem.
                    String file = modelPath.getPath().startsWith(FOLDER) ?
                            modelPath.getPath().substring(FOLDER.length()) : modelPath.getPath();
                    String stem = file.replaceAll("\\.geo\\.json$|\\.json$", "");
                    data.textures.add(new ArmatureData.TextureData(stem, null,
                            modelPath.withPath("textures/" + FOLDER + stem + ".png"), 1, 1));
                }
            }
            // The model's own clips come first.
            clips.addAll(0, data.clips);

            // 3. Whatever the definition file adds on top: extra animation files, named.
            if (definition != null && definition.has("animations")) {
                for (JsonElement entry : definition.getAsJsonArray("animations")) {
                    // Resolved relative to the definition's folder, the same file as
                    // definitionPath. An entry that fails to resolve or whose file is missing is
                    // warned about and skipped instead of failing the whole armature.
                    ResourceLocation file = resolve(id, id.withPath(path + ".armature.json"),
                            entry.getAsString());
                    JsonObject extra = file != null ? readJson(resources, file) : null;
                    if (extra == null) {
                        CoolCatCanvas.LOGGER.warn("Armature {} names animation file {}, " +
                                "which isn't there", id, entry.getAsString());
                        continue;
                    }
                    clips.addAll(BedrockReader.readAnimations(extra, file));
                }
            }

            // 4. A model without joints gets the joints its animations name.
            if (data.joints.isEmpty()) {
                // Only for joint-less data, such as the animations-only case: each bone named by
                // any clip becomes a root joint (parent -1) with zero pivot and rotation, added
                // once in the order the clips name them, so binding the clips later finds every
                // bone.
                for (ClipSource clip : clips)
                    for (String bone : clip.joints.keySet())
                        if (!data.jointIndex().containsKey(bone))
                            data.addJoint(bone, -1, new Vector3f(), new Vector3f());
            }

            // A missing definition is passed as an empty JsonObject so that every has() check in
            // bake and its helpers is simply false.
            return bake(id, data, clips, definition != null ? definition : new JsonObject());
        } catch (Exception e) {
            CoolCatCanvas.LOGGER.error("Couldn't load armature {}", id, e);
            return BakedArmature.EMPTY;
        }
    }

    /** A file name as written in a definition: absolute (with a namespace) or next to the definition. */
    @Nullable
    private static ResourceLocation resolve(ResourceLocation armature,
                                            ResourceLocation definition, String name) {
        // A name with a colon is parsed as a full location, giving null if invalid. Otherwise it
        // joins the definition's folder in the armature's namespace:
        // armatures/cats/dumpling.armature.json plus walk.animation.json gives
        // armatures/cats/walk.animation.json, and tryBuild gives null for an invalid path.
        if (name.contains(":")) return ResourceLocation.tryParse(name);
        String folder = definition.getPath().substring(0,
                definition.getPath().lastIndexOf('/') + 1);
        return ResourceLocation.tryBuild(armature.getNamespace(), folder + name);
    }

    /**
     * Returns null only for a missing resource or a non-object top level; read and syntax errors
     * propagate to load's catch. The reader is closed by try-with-resources either way.
     */
    @Nullable
    private static JsonObject readJson(ResourceManager resources, ResourceLocation file)
            throws Exception {
        Optional<Resource> resource = resources.getResource(file);
        if (resource.isEmpty()) return null;
        try (Reader reader = resource.get().openAsReader()) {
            JsonElement json = JsonParser.parseReader(reader);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        }
    }

    // Baking

    private static BakedArmature bake(ResourceLocation id, ArmatureData data,
                                      List<ClipSource> clipSources, JsonObject definition) {
        // Joints keep the order of the data, so each joint's index equals its position and the
        // parent indices stored in the data stay valid for the arrays built below.
        int n = data.joints.size();

        List<Joint> joints = new ArrayList<>(n);
        for (int j = 0; j < n; j++) {
            ArmatureData.JointData joint = data.joints.get(j);
            joints.add(new Joint(joint.name, j, joint.parent, joint.pivot, joint.rotation));
        }

        // Materials: joints named in `materials` set their own, and their children inherit it.
        Map<String, ArmatureMaterial> named = new HashMap<>();
        if (definition.has("materials")) {
            // Keys are joint names and values material names; an unknown material is warned about
            // and skipped, so that joint falls back to inheriting. A key that names no joint is
            // never looked up.
            for (var entry : definition.getAsJsonObject("materials").entrySet()) {
                ArmatureMaterial material = ArmatureMaterial.byName(entry.getValue().getAsString());
                if (material == null) {
                    CoolCatCanvas.LOGGER.warn("Armature {}: no material called {}", id,
                            entry.getValue().getAsString());
                    continue;
                }
                named.put(entry.getKey(), material);
            }
        }
        ArmatureMaterial[] materials = new ArmatureMaterial[n];
        for (int j = 0; j < n; j++) {
            ArmatureMaterial own = named.get(data.joints.get(j).name);
            int parent = data.joints.get(j).parent;   // expects parents to come before children
            // Example: if parent body maps to material M and its child tail has no entry, tail
            // gets M; a root joint with no entry gets CUTOUT.
            materials[j] = own != null ? own :
                    parent >= 0 ? materials[parent] : ArmatureMaterial.CUTOUT;
        }

        // Faces grouped by texture and material, then by joint; the bounds are gathered on the way.
        Map<Long, List<ArmatureData.Face>[]> grouped = new LinkedHashMap<>();
        // The bounds start inverted at plus and minus Float.MAX_VALUE so the first corner sets
        // both ends; with no faces they stay inverted, which is why a zero box is used in that
        // case.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (ArmatureData.Face face : data.faces) {
            // Packs the texture slot above the material ordinal's low 8 bits, which needs the
            // ordinal below 256, and face.joint must be a valid joint index into materials.
            // Example: texture 2 with ordinal 1 gives (2 << 8) | 1 = 513, and unpacking gives 513
            // >> 8 = 2 and 513 & 0xFF = 1.
            long key = ((long) face.texture << 8) | materials[face.joint].ordinal();
            // One slot per joint, left null until that joint has a face in this
            // texture-and-material group; the LinkedHashMap keeps the groups in the order their
            // first face appears.
            List<ArmatureData.Face>[] byJoint = grouped.computeIfAbsent(key, k -> new List[n]);
            if (byJoint[face.joint] == null) byJoint[face.joint] = new ArrayList<>();
            byJoint[face.joint].add(face);
            // Each face is a quad: positions hold four corners of three floats and uvs four
            // corners of two, and every corner widens the running bounds.
            for (int c = 0; c < 4; c++) {
                float x = face.positions[c * 3], y = face.positions[c * 3 + 1],
                        z = face.positions[c * 3 + 2];
                minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            }
        }
        List<ArmatureMesh.Group> groups = new ArrayList<>();
        // Cloth sheets, if any, are skinned against the joints' bind pose.
        List<ArmatureCloth.Sheet> sheets = ArmatureCloth.read(id, definition, data.jointIndex());
        // The bind pose is computed once per armature and shared by every group's skinning; with
        // no sheets both it and each group's cloth stay null.
        Matrix4f[] bind = sheets.isEmpty() ? null : ArmatureCloth.bind(joints);

        grouped.forEach((key, byJoint) -> {
            int texture = (int) (key >> 8);
            ArmatureMaterial material = ArmatureMaterial.values()[(int) (key & 0xFFL)];
            float[][] joinedJoints = new float[n][];
            for (int j = 0; j < n; j++) {
                if (byJoint[j] == null) continue;
                // Each face writes 23 floats, four corners of x, y, z, u, v followed by one face
                // normal, so STRIDE must leave at least that much room per face while v walks the
                // buffer linearly. Joints without faces in this group keep a null buffer.
                float[] buffer = new float[byJoint[j].size() * ArmatureMesh.STRIDE];
                int v = 0;
                for (ArmatureData.Face face : byJoint[j]) {
                    for (int c = 0; c < 4; c++) {
                        buffer[v++] = face.positions[c * 3];
                        buffer[v++] = face.positions[c * 3 + 1];
                        buffer[v++] = face.positions[c * 3 + 2];
                        buffer[v++] = face.uvs[c * 2];
                        buffer[v++] = face.uvs[c * 2 + 1];
                    }
                    buffer[v++] = face.normal.x;
                    buffer[v++] = face.normal.y;
                    buffer[v++] = face.normal.z;
                }
                joinedJoints[j] = buffer;
            }
            float[][] cloth = bind == null ? null :
                    ArmatureCloth.skin(joints, bind, sheets, joinedJoints);
            groups.add(new ArmatureMesh.Group(texture, material, joinedJoints, cloth));
        });

        // The bounds of all faces, or an empty box for a model without faces.
        AABB bounds = data.faces.isEmpty() ? new AABB(0, 0, 0, 0, 0, 0) :
                new AABB(minX, minY, minZ, maxX, maxY, maxZ);

        List<ArmaturePoint> points = new ArrayList<>();
        for (ArmatureData.PointData point : data.points)
            points.add(new ArmaturePoint(point.name, point.joint, point.position, point.rotation));

        Map<String, Integer> jointIndex = data.jointIndex();
        Map<String, Clip> clips = new LinkedHashMap<>();
        // Clips are bound to joint indices by name. The model's own clips were inserted ahead of
        // the Bedrock and definition animations, so when names repeat the later clip replaces the
        // earlier value in this map while keeping the earlier key's position.
        for (ClipSource source : clipSources)
            clips.put(source.name, Clip.bind(source, jointIndex, n));

        ResourceLocation[] textures = new ResourceLocation[data.textures.size()];
        ResourceLocation[] glow = new ResourceLocation[data.textures.size()];
        // Each slot resolves to an uploaded dynamic texture, the slot's own location, or
        // missingno.
        for (int slot = 0; slot < textures.length; slot++)
            textures[slot] = texture(id, slot, data.textures.get(slot));
        // A texture named like another plus `_glow`, `_emissive` or `_e` is that one's glow texture.
        for (int slot = 0; slot < textures.length; slot++) {
            // Names compare case-insensitively without .png. Example: Fur.png and fur_glow.png
            // give stems fur and fur_glow; _glow matches, the base fur is found at the other slot,
            // and that slot's glow becomes the fur_glow texture, which also keeps its own entry in
            // textures.
            String name = stem(data.textures.get(slot).name());
            for (String suffix : new String[] {"_glow", "_emissive", "_e"}) {
                if (name.endsWith(suffix)) {
                    String baseName = name.substring(0, name.length() - suffix.length());
                    for (int other = 0; other < textures.length; other++)
                        if (other != slot && stem(data.textures.get(other).name()).equals(baseName))
                            glow[other] = textures[slot];
                }
            }
        }
        // The definition may replace textures and glow textures by slot.
        readTextureList(definition, "textures", textures);
        readTextureList(definition, "glow_textures", glow);
        // With zero model textures the two calls above wrote nothing, so a one-slot array is made
        // and filled from the same key.
        if (textures.length == 0 && definition.has("textures")) {
            // A model without textures takes its first one from the definition.
            textures = new ResourceLocation[1];
            readTextureList(definition, "textures", textures);
        }

        // Block-origin models default to a shift of (-8, 0, -8); origin corner forces that shift,
        // center or centre clears it, and any other value keeps the model's default. scale
        // defaults to 1.
        Vector3f offset = data.blockOrigin ? new Vector3f(-8, 0, -8) : new Vector3f();
        String origin = definition.has("origin") ? definition.get("origin").getAsString() : "";
        if (origin.equals("corner")) offset.set(-8, 0, -8);
        else if (origin.equals("center") || origin.equals("centre")) offset.zero();
        float scale = definition.has("scale") ? definition.get("scale").getAsFloat() : 1f;

        return new BakedArmature(id, joints, new ArmatureMesh(groups.toArray(ArmatureMesh.Group[]::new)),
                points, clips, textures, glow, bounds, offset, scale,
                defaults(id, definition), props(id, definition), false);
    }

    private static String stem(String name) {
        // Example: Fur.PNG lowercases to fur.png and becomes fur; only a trailing .png is removed.
        return name.toLowerCase(Locale.ROOT).replaceAll("\\.png$", "");
    }

    /** A slot-indexed texture list, by array or by index; a bare string fills the first slot. */
    private static void readTextureList(JsonObject definition, String key, ResourceLocation[] into) {
        // Three shapes are accepted: an array fills slots from 0 and ignores entries beyond the
        // target's length; a bare string fills slot 0 when there is one; an object such as {"1":
        // "ns:tex"} sets slot 1, skipping non-numeric or out-of-range keys. In every shape an
        // unparsable location leaves that slot unchanged.
        if (!definition.has(key)) return;
        JsonElement value = definition.get(key);
        if (value.isJsonArray()) {
            for (int slot = 0; slot < value.getAsJsonArray().size() && slot < into.length; slot++) {
                ResourceLocation texture = ResourceLocation.tryParse(
                        value.getAsJsonArray().get(slot).getAsString());
                if (texture != null) into[slot] = texture;
            }
        } else if (value.isJsonPrimitive() && into.length > 0) {
            ResourceLocation texture = ResourceLocation.tryParse(value.getAsString());
            if (texture != null) into[0] = texture;
        } else if (value.isJsonObject()) {
            for (var entry : value.getAsJsonObject().entrySet()) {
                try {
                    int slot = Integer.parseInt(entry.getKey());
                    ResourceLocation texture = ResourceLocation.tryParse(entry.getValue().getAsString());
                    if (slot >= 0 && slot < into.length && texture != null) into[slot] = texture;
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    /** An embedded PNG is uploaded as a dynamic texture; otherwise the texture's location is used. */
    private static ResourceLocation texture(ResourceLocation armature, int slot,
                                            ArmatureData.TextureData texture) {
        // Without embedded PNG data the slot's own location is used, or missingno if it has none.
        if (texture.png() == null)
            return texture.location() != null ? texture.location() : new ResourceLocation("missingno");
        // Upload ids derive from the armature id and the slot: coolcatcanvas:dumpling slot 0 gives
        // armatures/coolcatcanvas/dumpling/0 through CoolCatCanvas.rl.
        ResourceLocation id = CoolCatCanvas.rl("armatures/" + armature.getNamespace() + "/"
                + armature.getPath() + "/" + slot);
        try {
            NativeImage image = NativeImage.read(texture.png());
            // The image is decoded before this check, so a repeat closes it and returns the
            // already registered id; the DynamicTexture takes the image only on the first upload.
            if (UPLOADED.contains(id)) { image.close(); return id; }
            // Recorded at once, even when registration is queued for the render thread, so a later
            // reload includes it in its release list.
            UPLOADED.add(id);
            onRenderThread(() -> Minecraft.getInstance().getTextureManager()
                    .register(id, new DynamicTexture(image)));
            return id;
        } catch (Exception e) {
            // A decode failure is logged and maps the slot to missingno; nothing is added to
            // UPLOADED because the add follows the read.
            CoolCatCanvas.LOGGER.error("Armature {}: couldn't read its texture {}", armature,
                    texture.name(), e);
            return new ResourceLocation("missingno");
        }
    }

    /**
     * Each prop needs point, model and texture, with model and texture parsed as locations; an
     * entry lacking any of them is warned about and skipped. Offset and rotation read the first
     * three array elements, then scale, part and material are applied in turn to the returned
     * ObjProp, and an unknown material name is ignored without a warning.
     */
    private static List<ObjProp> props(ResourceLocation id, JsonObject definition) {
        List<ObjProp> props = new ArrayList<>();
        if (!definition.has("props")) return props;
        for (JsonElement json : definition.getAsJsonArray("props")) {
            JsonObject prop = json.getAsJsonObject();
            ResourceLocation model = prop.has("model") ?
                    ResourceLocation.tryParse(prop.get("model").getAsString()) : null;
            ResourceLocation texture = prop.has("texture") ?
                    ResourceLocation.tryParse(prop.get("texture").getAsString()) : null;
            if (!prop.has("point") || model == null || texture == null) {
                CoolCatCanvas.LOGGER.warn("Armature {}: a prop needs \"point\", \"model\" " +
                        "and \"texture\"", id);
                continue;
            }
            ObjProp built = ObjProp.of(prop.get("point").getAsString(), model, texture);
            if (prop.has("offset")) {
                JsonArray offset = prop.getAsJsonArray("offset");
                built = built.offset(offset.get(0).getAsFloat(), offset.get(1).getAsFloat(),
                        offset.get(2).getAsFloat());
            }
            if (prop.has("rotation")) {
                JsonArray rotation = prop.getAsJsonArray("rotation");
                built = built.rotate(rotation.get(0).getAsFloat(), rotation.get(1).getAsFloat(),
                        rotation.get(2).getAsFloat());
            }
            if (prop.has("scale")) built = built.scale(prop.get("scale").getAsFloat());
            if (prop.has("part")) built = built.part(prop.get("part").getAsString());
            if (prop.has("material")) {
                ArmatureMaterial material = ArmatureMaterial.byName(prop.get("material").getAsString());
                if (material != null) built = built.material(material);
            }
            props.add(built);
        }
        return props;
    }

    /**
     * Starts from Transition.DEFAULT and applies mode, duration and easing in that order. The mode
     * is upper-cased before Mode.valueOf, so its case in the JSON does not matter; an unknown mode
     * is warned about and the default mode kept.
     */
    private static Transition transition(ResourceLocation id, JsonObject json) {
        Transition transition = Transition.DEFAULT;
        if (json.has("mode")) {
            String mode = json.get("mode").getAsString().toUpperCase(Locale.ROOT);
            try {
                transition = new Transition(transition.duration(), transition.easing(),
                        Transition.Mode.valueOf(mode));
            } catch (IllegalArgumentException e) {
                CoolCatCanvas.LOGGER.warn("Armature {}: no transition mode called {}", id, mode);
            }
        }
        // A duration of 0 or less replaces the whole transition with CUT, discarding any mode set
        // just above, and easing is still applied on top. Example: {"duration": 0, "easing": e}
        // yields CUT with easing e.
        if (json.has("duration"))
            transition = json.get("duration").getAsFloat() <= 0 ? Transition.CUT
                    : transition.withDuration(json.get("duration").getAsFloat());
        if (json.has("easing")) {
            Easing easing = Easings.byName(json.get("easing").getAsString());
            if (easing == null)
                CoolCatCanvas.LOGGER.warn("Armature {}: no easing called {}", id,
                        json.get("easing").getAsString());
            else
                transition = transition.withEasing(easing);
        }
        return transition;
    }

    /**
     * What the definition asks of an animator, as instructions to run on it: idle motion,
     * springs, look-ats, transitions, hidden and glowing joints.
     */
    private static List<Consumer<Animator>> defaults(ResourceLocation id, JsonObject definition) {
        // No animator is touched here: each entry is a closure over values read now, run later on
        // an animator by whoever holds the list, in list order, so a later entry acts after an
        // earlier one.
        List<Consumer<Animator>> defaults = new ArrayList<>();
        if (definition.has("idle")) {
            // The Motion is built once per armature, and the drive function returns that same
            // instance every time it is asked.
            Motion idle = Motion.loop(definition.get("idle").getAsString());
            defaults.add(animator -> animator.layer("base").drive(ctx -> idle));
        }
        if (definition.has("springs")) {
            for (var entry : definition.getAsJsonObject("springs").entrySet()) {
                // A value that isn't an object gives a spring with default settings.
                JsonObject spring = entry.getValue().isJsonObject() ?
                        entry.getValue().getAsJsonObject() : new JsonObject();
                String joint = entry.getKey();
                // The spring for this joint name is fetched from the animator, then each present
                // key is applied in the order written. The fabric lookup happens inside the
                // closure, so an unknown fabric is warned about each time the closure runs.
                defaults.add(animator -> {
                    Spring s = animator.spring(joint);
                    if (spring.has("fabric")) {
                        Fabric fabric = Fabric.byName(spring.get("fabric").getAsString());
                        if (fabric == null)
                            CoolCatCanvas.LOGGER.warn("Armature {}: no fabric called {}", id,
                                    spring.get("fabric").getAsString());
                        else s.fabric(fabric);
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
                        s.windDirection(direction.get(0).getAsFloat(), direction.get(1).getAsFloat(),
                                direction.get(2).getAsFloat());
                    }
                    // A top-level radius is applied first, so a radius inside a collide object
                    // overrides it.
                    if (spring.has("radius")) s.collisionRadius(spring.get("radius").getAsFloat());
                    if (spring.has("collide")) {
                        JsonElement collide = spring.get("collide");
                        // A boolean collide sets both block and entity collision; in the object
                        // form, blocks and entities each default to true when absent, so
                        // {"blocks": false} still collides with entities.
                        if (collide.isJsonPrimitive()) s.collideBlocks(collide.getAsBoolean())
                                    .collideEntities(collide.getAsBoolean());
                        else if (collide.isJsonObject()) {
                            JsonObject c = collide.getAsJsonObject();
                            s.collideBlocks(!c.has("blocks") || c.get("blocks").getAsBoolean());
                            s.collideEntities(!c.has("entities") || c.get("entities").getAsBoolean());
                            if (c.has("radius")) s.collisionRadius(c.get("radius").getAsFloat());
                            if (c.has("bounce")) s.bounce(c.get("bounce").getAsFloat());
                            if (c.has("friction")) s.friction(c.get("friction").getAsFloat());
                        }
                    }
                    if (spring.has("colliders")) {
                        for (JsonElement collider : spring.getAsJsonArray("colliders")) {
                            // Colliders without a point are skipped; radius defaults to 2.
                            JsonObject c = collider.getAsJsonObject();
                            if (c.has("point"))
                                s.collider(c.get("point").getAsString(),
                                        c.has("radius") ? c.get("radius").getAsFloat() : 2f);
                        }
                    }
                });
            }
        }
        if (definition.has("look_at")) {
            for (var entry : definition.getAsJsonObject("look_at").entrySet()) {
                // As with springs, a non-object value gives a look-at with default settings; range
                // is read as a double, the rest as floats.
                JsonObject look = entry.getValue().isJsonObject() ?
                        entry.getValue().getAsJsonObject() : new JsonObject();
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
        if (definition.has("transition")) {
            // The transition is parsed once here, so its warnings are logged at load time rather
            // than per animator.
            Transition transition = transition(id, definition.getAsJsonObject("transition"));
            defaults.add(animator -> animator.transition(transition));
        }
        if (definition.has("transitions")) {
            for (JsonElement element : definition.getAsJsonArray("transitions")) {
                JsonObject rule = element.getAsJsonObject();
                Transition transition = transition(id, rule);
                // Missing from and to default to "*" and the layer to base; the same parsed
                // transition is passed to every animator the closure runs on.
                String from = rule.has("from") ? rule.get("from").getAsString() : "*";
                String to = rule.has("to") ? rule.get("to").getAsString() : "*";
                String layer = rule.has("layer") ? rule.get("layer").getAsString() : "base";
                defaults.add(animator -> animator.layer(layer).transition(from, to, transition));
            }
        }
        // Each hidden or glowing entry becomes its own closure capturing the joint name.
        if (definition.has("hidden"))
            for (JsonElement joint : definition.getAsJsonArray("hidden")) { String name = joint.getAsString(); defaults.add(animator -> animator.hide(name)); }
        if (definition.has("glowing"))
            for (JsonElement joint : definition.getAsJsonArray("glowing")) { String name = joint.getAsString(); defaults.add(animator -> animator.glow(name, true)); }
        return defaults;
    }
}

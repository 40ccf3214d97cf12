/*
 * Resolves an armature id to model and animation files under the armatures folder, parses them
 * with the Blockbench or Bedrock readers, and bakes the result into a BakedArmature kept in a
 * static cache keyed by id. Control runs get, then load, then bake: load picks the files and
 * gathers clip sources, and bake builds joints, inherited materials, packed face groups, bounds,
 * points, bound clips, textures, origin, scale, props and the animator defaults. The cache map and
 * the list of uploaded texture ids are shared static state that only reload empties. Any exception
 * while loading gives BakedArmature.EMPTY, which is cached like a real result.
 */
package net.lannetra.coolcatcanvas.internal.client.armature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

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
 * Loads, caches and hands out baked armatures.
 *
 * <p>Everything lives under {@code armatures/}. An id ending in {@code .bbmodel} or {@code .json}
 * loads that file directly. Otherwise, for an armature named {@code cat}, an armature file
 * {@code armatures/cat.armature.json} may name its model ({@code "model"}) and extra animation files
 * ({@code "animations"}); without a named model the armature looks for {@code armatures/cat.bbmodel},
 * then {@code armatures/cat.geo.json} (with its {@code .animation.json}), then a bare
 * {@code armatures/cat.animation.json}.</p>
 *
 * <p>The armature file may also set materials, cloth, textures and glow textures, the origin, the
 * scale, props, an idle clip, springs, look-at, transitions, and hidden and glowing joints.</p>
 */
public final class ArmatureLibrary {
    /**
     * Root of every armature path; load adds it to ids that lack it, and the default-texture step
     * strips it back off.
     */
    private static final String FOLDER = "armatures/";

    /**
     * Holds every result get has produced, BakedArmature.EMPTY for failed loads included, so a
     * broken armature is not read again until reload clears this.
     */
    private static final Map<ResourceLocation, BakedArmature> ARMATURES = new HashMap<>();
    /**
     * Ids registered with the texture manager from embedded PNGs; reload releases each one, while
     * textures borrowed by location never land here.
     */
    private static final List<ResourceLocation> UPLOADED = new ArrayList<>();

    private ArmatureLibrary() {}

    /** The armature at this id, loading it on first touch and caching it after. */
    public static BakedArmature get(ResourceLocation id) {
        // The NONE id returns the shared empty armature without touching resources or the cache,
        // so getIfLoaded(NONE) stays null.
        if (id.equals(Armature.NONE.id())) return BakedArmature.EMPTY;
        BakedArmature cached = ARMATURES.get(id);
        if (cached == null) {
            // load never returns null; on failure it returns EMPTY, and that is what gets stored.
            cached = load(id);
            ARMATURES.put(id, cached);
        }
        return cached;
    }

    /** The armature at this id if some code has already asked for it, without loading anything. */
    @Nullable
    public static BakedArmature getIfLoaded(ResourceLocation id) {
        // Null both for ids never requested and for the NONE id, since get never caches that one.
        return ARMATURES.get(id);
    }

    /** Forgets everything and releases uploaded textures; the next look-up loads again. */
    public static void reload() {
        // The cache is emptied before the textures are released, so nothing looked up afterwards
        // can hand out an armature that still points at a released texture.
        ARMATURES.clear();
        var textureManager = Minecraft.getInstance().getTextureManager();
        for (ResourceLocation texture : UPLOADED) textureManager.release(texture);
        UPLOADED.clear();
    }

    private static BakedArmature load(ResourceLocation id) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        try {
            String path = id.getPath();
            // For example "mymod:cat" becomes "armatures/cat", while "mymod:armatures/cat" is left
            // as it is.
            String base = path.startsWith(FOLDER) ? path : FOLDER + path;

            // What drives the mesh. An armature file points at one; otherwise we look for the
            // model sitting next to it.
            JsonObject definition = null;
            ResourceLocation modelFile;
            // A direct file has no armature file, so definition stays null and bake later gets an
            // empty object in which every optional field is absent.
            if (path.endsWith(".bbmodel") || path.endsWith(".json")) {
                modelFile = id.withPath(base);
            } else {
                // For "cat" this is "armatures/cat.armature.json"; when it is missing, readJson
                // gives null and the model is looked up by name.
                ResourceLocation meta = id.withPath(base + ".armature.json");
                definition = readJson(resources, meta);
                modelFile = null;
                if (definition != null && definition.has("model")) {
                    // resolve returns null for a reference it cannot parse, which drops through to
                    // the lookup by name below.
                    modelFile = resolve(id, meta, definition.get("model").getAsString());
                }
                if (modelFile == null) {
                    ResourceLocation bbmodel = id.withPath(base + ".bbmodel");
                    // Only the .bbmodel is checked for existence; the .geo.json is chosen blindly
                    // and its absence shows up as a null read below.
                    modelFile = resources.getResource(bbmodel).isPresent()
                            ? bbmodel
                            : id.withPath(base + ".geo.json");
                }
            }

            // The animations that come with the model.
            ResourceLocation animationsFile = modelFile.getPath().endsWith(".animation.json") ? modelFile : null;
            // When the chosen file is itself an animation file it is not read as a model;
            // otherwise a missing or non-object model leaves modelJson null.
            JsonObject modelJson = animationsFile != null ? null : readJson(resources, modelFile);
            if (modelJson == null && animationsFile == null) {
                // Built from base, so a missing direct "cat.json" looks for
                // "armatures/cat.json.animation.json", and a missing "cat" looks for
                // "armatures/cat.animation.json".
                ResourceLocation sibling = id.withPath(base + ".animation.json");
                if (resources.getResource(sibling).isPresent()) animationsFile = sibling;
            }
            if (modelJson == null && animationsFile == null) {
                // Neither a model nor any animation file: logged, and the empty result is returned
                // and then cached by get.
                CoolCatCanvas.LOGGER.error("No armature model for {} (looked for {})", id, modelFile);
                return BakedArmature.EMPTY;
            }

            List<ClipSource> clips = new ArrayList<>();
            ArmatureData data;
            if (animationsFile != null) {
                // A bare animation file: no model of our own, other than whatever joints the
                // animations name.
                data = new ArmatureData();
                // Joints for this case are made further down from the names the clips use, since
                // the data starts with none.
                clips.addAll(BedrockReader.readAnimations(readJson(resources, animationsFile), animationsFile));
            } else if (modelFile.getPath().endsWith(".bbmodel")) {
                // A .bbmodel carries its own clips in data.clips, so no companion animation file
                // is looked for.
                data = BbModelReader.read(modelJson, modelFile);
            } else {
                data = BedrockReader.readGeometry(modelJson, modelFile);
                // Strips ".geo.json", or failing that ".json": "armatures/cat.geo.json" gives
                // "armatures/cat.animation.json". A missing companion is silently skipped.
                ResourceLocation animation = modelFile.withPath(
                        modelFile.getPath().replaceAll("\\.geo\\.json$|\\.json$", "") + ".animation.json");
                JsonObject animationJson = readJson(resources, animation);
                if (animationJson != null) clips.addAll(BedrockReader.readAnimations(animationJson, animation));
                // A geometry with no textures gets one named after the file:
                // "armatures/cat.geo.json" becomes name "cat" at "textures/armatures/cat.png", in
                // the model's namespace.
                if (data.textures.isEmpty()) {
                    String tex = modelFile.getPath().startsWith(FOLDER)
                            ? modelFile.getPath().substring(FOLDER.length()) : modelFile.getPath();
                    tex = tex.replaceAll("\\.geo\\.json$|\\.json$", "");
                    data.textures.add(new ArmatureData.TextureData(tex, null,
                            modelFile.withPath("textures/" + FOLDER + tex + ".png"), 1, 1));
                }
            }
            // Model clips go first, so in bake's ordered clip map a later clip of the same name
            // replaces the model's value while keeping its earlier position.
            clips.addAll(0, data.clips);

            // Extra animation files named by the armature file.
            if (definition != null && definition.has("animations")) {
                // Only reachable when an armature file was read; each entry must be a string, or
                // the resulting exception fails the whole load.
                for (JsonElement extra : definition.getAsJsonArray("animations")) {
                    // Relative names resolve against the armature file's folder:
                    // "more/walk.animation.json" becomes "armatures/more/walk.animation.json".
                    ResourceLocation file = resolve(id, id.withPath(base + ".armature.json"), extra.getAsString());
                    JsonObject animationJson = file == null ? null : readJson(resources, file);
                    // A missing, unparseable or non-object file is skipped with a warning instead
                    // of failing the armature.
                    if (animationJson == null) {
                        CoolCatCanvas.LOGGER.warn("Armature {} names animation file {}, which isn't there",
                                id, extra.getAsString());
                        continue;
                    }
                    clips.addAll(BedrockReader.readAnimations(animationJson, file));
                }
            }

            // With no joints from a model, every joint the clips name becomes a joint of its own,
            // so the clips have somewhere to write.
            if (data.joints.isEmpty()) {
                // Names are added in first-seen order across all clips; the containsKey check
                // keeps a name shared by several clips from becoming two joints.
                for (ClipSource clip : clips) {
                    for (String joint : clip.joints.keySet()) {
                        if (!data.jointIndex().containsKey(joint)) {
                            // Each made-up joint is a root (parent -1) with zero pivot and
                            // rotation.
                            data.addJoint(joint, -1, new Vector3f(), new Vector3f());
                        }
                    }
                }
            }

            return bake(id, data, clips, definition != null ? definition : new JsonObject());
        } catch (Exception e) {
            // Malformed JSON, a value of the wrong type or a reader error all end here; the empty
            // result is then cached until reload.
            CoolCatCanvas.LOGGER.error("Couldn't load armature {}", id, e);
            return BakedArmature.EMPTY;
        }
    }

    /** A reference with a namespace as it stands; a relative one resolved against the file that names it. */
    @Nullable
    private static ResourceLocation resolve(ResourceLocation armature, ResourceLocation metaFile, String reference) {
        // A reference with a namespace is taken whole, for example "othermod:models/x.bbmodel";
        // tryParse gives null for one it cannot parse.
        if (reference.contains(":")) return ResourceLocation.tryParse(reference);
        // The folder part, trailing slash included: "armatures/cat.armature.json" gives
        // "armatures/".
        String dir = metaFile.getPath().substring(0, metaFile.getPath().lastIndexOf('/') + 1);
        // The armature's namespace is used, and tryBuild gives null when the joined path is not a
        // valid location.
        return ResourceLocation.tryBuild(armature.getNamespace(), dir + reference);
    }

    @Nullable
    private static JsonObject readJson(ResourceManager resources, ResourceLocation file) throws Exception {
        // An absent resource gives null, not an exception, so callers can probe optional files.
        Optional<Resource> resource = resources.getResource(file);
        if (resource.isEmpty()) return null;
        try (Reader reader = resource.get().openAsReader()) {
            // Syntax errors propagate to load's catch; valid JSON whose top level is not an
            // object, such as an array, gives null. The reader is closed either way.
            JsonElement json = JsonParser.parseReader(reader);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        }
    }

    /**
     * Turns parsed data into the runtime armature; every definition field is optional, and a
     * wrong-typed value throws into load's catch.
     */
    private static BakedArmature bake(ResourceLocation id, ArmatureData data, List<ClipSource> clipSources,
                                       JsonObject definition) {
        // Joints, in the order the model lists them.
        int jointCount = data.joints.size();
        List<Joint> joints = new ArrayList<>(jointCount);
        for (int i = 0; i < jointCount; i++) {
            ArmatureData.JointData joint = data.joints.get(i);
            // A joint's index is its position in data.joints, and parent indices refer to that
            // same order.
            joints.add(new Joint(joint.name, i, joint.parent, joint.pivot, joint.rotation));
        }

        // Materials, children inheriting their parent's style unless told otherwise.
        Map<String, ArmatureMaterial> named = new HashMap<>();
        if (definition.has("materials")) {
            // Maps joint names to material names; an unknown material name is warned about and
            // left out, so that joint inherits instead.
            for (var entry : definition.getAsJsonObject("materials").entrySet()) {
                ArmatureMaterial material = ArmatureMaterial.byName(entry.getValue().getAsString());
                if (material == null) {
                    CoolCatCanvas.LOGGER.warn("Armature {}: no material called {}", id,
                            entry.getValue().getAsString());
                } else {
                    named.put(entry.getKey(), material);
                }
            }
        }
        ArmatureMaterial[] materials = new ArmatureMaterial[jointCount];
        for (int i = 0; i < jointCount; i++) {
            ArmatureMaterial own = named.get(data.joints.get(i).name);
            int parent = data.joints.get(i).parent;
            // Relies on each parent coming before its children, since materials[parent] must
            // already be filled. A "tail" under "body" set to some material gets that material; a
            // root with no entry gets CUTOUT.
            materials[i] = own != null ? own : parent >= 0 ? materials[parent] : ArmatureMaterial.CUTOUT;
        }

        // Faces grouped by texture and material, then by joint; the bounds cover every corner.
        Map<Long, List<ArmatureData.Face>[]> grouped = new LinkedHashMap<>();
        // Start at the extremes so the first corner sets both ends; with no faces they are never
        // used and bounds fall back to a zero box.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (ArmatureData.Face face : data.faces) {
            // Texture index in the upper bits and material ordinal in the low 8 bits: texture 2
            // with ordinal 1 gives 2 << 8 | 1 = 513. Decoding below uses the same split, so
            // ordinals must stay under 256.
            long key = ((long) face.texture << 8) | materials[face.joint].ordinal();
            List<ArmatureData.Face>[] byJoint =
                    grouped.computeIfAbsent(key, ignored -> new List[jointCount]);
            if (byJoint[face.joint] == null) byJoint[face.joint] = new ArrayList<>();
            byJoint[face.joint].add(face);
            // Every face is a quad of four corners with three position floats each, laid out x, y,
            // z per corner.
            for (int c = 0; c < 4; c++) {
                float px = face.positions[c * 3], py = face.positions[c * 3 + 1], pz = face.positions[c * 3 + 2];
                minX = Math.min(minX, px); minY = Math.min(minY, py); minZ = Math.min(minZ, pz);
                maxX = Math.max(maxX, px); maxY = Math.max(maxY, py); maxZ = Math.max(maxZ, pz);
            }
        }
        List<ArmatureMesh.Group> groups = new ArrayList<>();
        // Cloth sheets named by the definition, matched to joints by name.
        List<ArmatureCloth.Sheet> sheets = ArmatureCloth.read(id, definition, data.jointIndex());
        // Bind matrices come from the joints alone and are built once for all groups, and only
        // when there is cloth.
        Matrix4f[] bind = sheets.isEmpty() ? null : ArmatureCloth.bind(joints);
        grouped.forEach((key, byJoint) -> {
            float[][] packed = new float[jointCount][];
            for (int j = 0; j < jointCount; j++) {
                // A joint with no faces in this group keeps a null entry in packed.
                if (byJoint[j] == null) continue;
                // Per face: four corners of position and uv, then the normal.
                float[] verts = new float[byJoint[j].size() * 23];
                int at = 0;
                for (ArmatureData.Face face : byJoint[j]) {
                    for (int c = 0; c < 4; c++) {
                        verts[at++] = face.positions[c * 3];
                        verts[at++] = face.positions[c * 3 + 1];
                        verts[at++] = face.positions[c * 3 + 2];
                        verts[at++] = face.uvs[c * 2];
                        verts[at++] = face.uvs[c * 2 + 1];
                    }
                    verts[at++] = face.normal.x;
                    verts[at++] = face.normal.y;
                    verts[at++] = face.normal.z;
                }
                packed[j] = verts;
            }
            // Skin data only when the definition has cloth sheets.
            float[][] skin = bind == null ? null : ArmatureCloth.skin(joints, bind, sheets, packed);
            // Undoes the key: 513 >> 8 gives texture 2 and 513 & 0xFF gives material ordinal 1.
            groups.add(new ArmatureMesh.Group((int) (key >> 8),
                    ArmatureMaterial.values()[(int) (key & 0xFF)], packed, skin));
        });
        // Bounds span every corner of every face, across all joints and groups.
        AABB bounds = data.faces.isEmpty()
                ? new AABB(0, 0, 0, 0, 0, 0)
                : new AABB(minX, minY, minZ, maxX, maxY, maxZ);

        // Points, and the clips bound to the joints.
        List<ArmaturePoint> points = new ArrayList<>();
        for (ArmatureData.PointData point : data.points) {
            points.add(new ArmaturePoint(point.name, point.joint, point.position, point.rotation));
        }
        Map<String, Integer> jointIndex = data.jointIndex();
        Map<String, Clip> clips = new LinkedHashMap<>();
        // Clip.bind maps the clip's joint names onto indices in this joint list; a duplicate name
        // replaces the earlier clip.
        for (ClipSource source : clipSources) clips.put(source.name, Clip.bind(source, jointIndex, jointCount));

        // Textures.
        ResourceLocation[] textures = new ResourceLocation[data.textures.size()];
        ResourceLocation[] glow = new ResourceLocation[data.textures.size()];
        // Embedded PNGs are uploaded here as dynamic textures; the rest use their given location
        // or the missing texture.
        for (int i = 0; i < textures.length; i++) textures[i] = texture(id, i, data.textures.get(i));
        // Glow maps picked out by name: a texture called "skin_glow" lights up "skin". Explicit
        // "glow_textures" entries, further down, override this.
        for (int i = 0; i < textures.length; i++) {
            String name = stem(data.textures.get(i).name());
            for (String suffix : new String[] { "_glow", "_emissive", "_e" }) {
                if (name.endsWith(suffix)) {
                    String base = name.substring(0, name.length() - suffix.length());
                    for (int j = 0; j < textures.length; j++) {
                        if (j != i && stem(data.textures.get(j).name()).equals(base)) glow[j] = textures[i];
                    }
                }
            }
        }
        // Applied after the name matching, so explicit entries win, slot by slot.
        readTextureList(definition, "textures", textures);
        readTextureList(definition, "glow_textures", glow);
        // With no model textures the array has length zero and readTextureList wrote nothing; one
        // slot is made so a single definition texture, the first array entry or key "0" fills it.
        // The glow array stays empty.
        if (textures.length == 0 && definition.has("textures")) {
            textures = new ResourceLocation[1];
            readTextureList(definition, "textures", textures);
        }

        // Origin offset: the model's own block origin, unless the definition asks for
        // "corner" or "center".
        Vector3f offset = data.blockOrigin ? new Vector3f(-8, 0, -8) : new Vector3f();
        String origin = definition.has("origin") ? definition.get("origin").getAsString() : "";
        if (origin.equals("corner")) offset.set(-8, 0, -8);
        else if (origin.equals("center") || origin.equals("centre")) offset.zero();
        // Defaults to 1 when the definition has no scale.
        float scale = definition.has("scale") ? definition.get("scale").getAsFloat() : 1;

        return new BakedArmature(id,
                joints,
                new ArmatureMesh(groups.toArray(ArmatureMesh.Group[]::new)),
                points,
                clips,
                textures,
                glow,
                bounds,
                offset,
                scale,
                defaults(id, definition),
                props(id, definition),
                false);
    }

    private static String stem(String name) {
        // Lowercases before stripping, so "Skin_Glow.PNG" becomes "skin_glow".
        return name.toLowerCase(Locale.ROOT).replaceAll("\\.png$", "");
    }

    /** Reads a texture list from a definition: an array, a single location, or index to location. */
    private static void readTextureList(JsonObject definition, String field, ResourceLocation[] into) {
        // Fills slots of an array sized by the model's textures; slots it does not touch keep
        // their current values.
        if (!definition.has(field)) return;
        JsonElement value = definition.get(field);
        if (value.isJsonArray()) {
            // Entries beyond the array's length are ignored, and one that does not parse leaves
            // its slot alone; a non-string entry throws into load's catch.
            for (int i = 0; i < value.getAsJsonArray().size() && i < into.length; i++) {
                ResourceLocation location = ResourceLocation.tryParse(value.getAsJsonArray().get(i).getAsString());
                if (location != null) into[i] = location;
            }
        } else if (value.isJsonPrimitive() && into.length > 0) {
            ResourceLocation location = ResourceLocation.tryParse(value.getAsString());
            if (location != null) into[0] = location;
        } else if (value.isJsonObject()) {
            for (var entry : value.getAsJsonObject().entrySet()) {
                try {
                    // Keys are slot numbers: {"1": "mymod:textures/x.png"} sets slot 1.
                    // Non-numeric keys, out-of-range indices and unparseable locations are
                    // skipped.
                    int index = Integer.parseInt(entry.getKey());
                    ResourceLocation location = ResourceLocation.tryParse(entry.getValue().getAsString());
                    if (index >= 0 && index < into.length && location != null) into[index] = location;
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    /** Uploads an embedded PNG; anything else is borrowed by location. */
    private static ResourceLocation texture(ResourceLocation armature, int index, ArmatureData.TextureData texture) {
        // Without PNG data the texture's own location is used, or "minecraft:missingno" when it
        // has none.
        if (texture.png() == null) {
            return texture.location() != null ? texture.location() : ResourceLocation.withDefaultNamespace("missingno");
        }
        // The id is made from the armature id and texture index: armature "mymod:cat", index 0
        // gives the path "armatures/mymod/cat/0".
        ResourceLocation id = CoolCatCanvas.rl("armatures/" + armature.getNamespace() + "/"
                + armature.getPath() + "/" + index);
        try {
            NativeImage image = NativeImage.read(texture.png());
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image));
            // Recorded only after registration succeeds, so reload releases just what was
            // registered.
            UPLOADED.add(id);
            return id;
        } catch (Exception e) {
            CoolCatCanvas.LOGGER.error("Armature {}: couldn't read its texture {}", armature, texture.name(), e);
            // An unreadable image falls back to the missing texture and is not recorded for
            // release.
            return ResourceLocation.withDefaultNamespace("missingno");
        }
    }

    private static List<ObjProp> props(ResourceLocation id, JsonObject definition) {
        List<ObjProp> props = new ArrayList<>();
        if (!definition.has("props")) return props;
        // Each prop must be an object; a non-object entry throws into load's catch.
        for (JsonElement element : definition.getAsJsonArray("props")) {
            JsonObject json = element.getAsJsonObject();
            ResourceLocation model = json.has("model") ? ResourceLocation.tryParse(json.get("model").getAsString()) : null;
            ResourceLocation texture = json.has("texture") ? ResourceLocation.tryParse(json.get("texture").getAsString()) : null;
            // A prop missing "point", or whose model or texture location is absent or unparseable,
            // is skipped with a warning.
            if (!json.has("point") || model == null || texture == null) {
                CoolCatCanvas.LOGGER.warn("Armature {}: a prop needs \"point\", \"model\" and \"texture\"", id);
                continue;
            }
            ObjProp prop = ObjProp.of(json.get("point").getAsString(), model, texture);
            if (json.has("offset")) {
                JsonArray offset = json.getAsJsonArray("offset");
                // "offset" and "rotation" need at least three numbers; each builder call's result
                // is kept in prop.
                prop = prop.offset(offset.get(0).getAsFloat(), offset.get(1).getAsFloat(), offset.get(2).getAsFloat());
            }
            if (json.has("rotation")) {
                JsonArray rotation = json.getAsJsonArray("rotation");
                prop = prop.rotate(rotation.get(0).getAsFloat(), rotation.get(1).getAsFloat(), rotation.get(2).getAsFloat());
            }
            if (json.has("scale")) prop = prop.scale(json.get("scale").getAsFloat());
            if (json.has("part")) prop = prop.part(json.get("part").getAsString());
            if (json.has("material")) {
                ArmatureMaterial material = ArmatureMaterial.byName(json.get("material").getAsString());
                // An unknown material name here is ignored without a warning, leaving the prop's
                // default.
                if (material != null) prop = prop.material(material);
            }
            props.add(prop);
        }
        return props;
    }

    /** A transition from its optional mode, duration and easing, over the default. */
    private static Transition transition(ResourceLocation id, JsonObject json) {
        // Fields are applied in order mode, duration, easing, each over the result so far.
        Transition result = Transition.DEFAULT;
        if (json.has("mode")) {
            // Upper-cased to match the enum constant, so the JSON value is case-insensitive.
            String name = json.get("mode").getAsString().toUpperCase(Locale.ROOT);
            try {
                Transition.Mode mode = Transition.Mode.valueOf(name);
                result = new Transition(result.duration(), result.easing(), mode);
            } catch (IllegalArgumentException ignored) {
                // An unknown mode keeps the current one.
                CoolCatCanvas.LOGGER.warn("Armature {}: no transition mode called {}", id, name);
            }
        }
        // A positive duration keeps the chosen mode; zero or less replaces the whole value with
        // CUT, so {"mode": ..., "duration": 0} keeps only CUT's mode. Easing is still applied
        // afterwards.
        if (json.has("duration")) {
            // A duration of zero or less means no blend at all.
            result = json.get("duration").getAsFloat() <= 0f
                    ? Transition.CUT
                    : result.withDuration(json.get("duration").getAsFloat());
        }
        if (json.has("easing")) {
            var easing = Easings.byName(json.get("easing").getAsString());
            if (easing == null) {
                CoolCatCanvas.LOGGER.warn("Armature {}: no easing called {}", id, json.get("easing").getAsString());
            } else {
                result = result.withEasing(easing);
            }
        }
        return result;
    }

    /**
     * Builds setup steps to run against each Animator, in the order idle, springs, look-at,
     * transition, transition rules, hidden, glowing. Idle and transitions are read now, inside
     * load's catch; spring and look-at fields are read inside the lambdas each time they run, so
     * their type errors surface then and not while loading.
     */
    private static List<Consumer<Animator>> defaults(ResourceLocation id, JsonObject definition) {
        List<Consumer<Animator>> defaults = new ArrayList<>();
        if (definition.has("idle")) {
            Motion idle = Motion.loop(definition.get("idle").getAsString());
            // The driver on the "base" layer always returns this same looping motion.
            defaults.add((Consumer<Animator>) animator -> animator.layer("base").drive(ctx -> idle));
        }
        if (definition.has("springs")) {
            for (var entry : definition.getAsJsonObject("springs").entrySet()) {
                // A non-object value such as true gives an empty object: the spring is created
                // with no settings changed.
                JsonObject spring = entry.getValue().isJsonObject()
                        ? entry.getValue().getAsJsonObject() : new JsonObject();
                String joint = entry.getKey();
                defaults.add((Consumer<Animator>) animator -> {
                    Spring s = animator.spring(joint);
                    if (spring.has("fabric")) {
                        // An unknown fabric is warned about every time this step runs.
                        Fabric fabric = Fabric.byName(spring.get("fabric").getAsString());
                        if (fabric == null) {
                            CoolCatCanvas.LOGGER.warn("Armature {}: no fabric called {}", id,
                                    spring.get("fabric").getAsString());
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
                        // Each entry names something to link to and must be a string.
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
                    if (spring.has("collide")) {
                        JsonElement collide = spring.get("collide");
                        if (collide.isJsonPrimitive()) {
                            // A plain boolean turns both block and entity collision on or off.
                            s.collideBlocks(collide.getAsBoolean()).collideEntities(collide.getAsBoolean());
                        } else if (collide.isJsonObject()) {
                            JsonObject c = collide.getAsJsonObject();
                            // In object form, blocks and entities each default to true when
                            // absent.
                            s.collideBlocks(!c.has("blocks") || c.get("blocks").getAsBoolean());
                            s.collideEntities(!c.has("entities") || c.get("entities").getAsBoolean());
                            // Runs after the top-level "radius", so a radius inside "collide"
                            // wins.
                            if (c.has("radius")) s.collisionRadius(c.get("radius").getAsFloat());
                            if (c.has("bounce")) s.bounce(c.get("bounce").getAsFloat());
                            if (c.has("friction")) s.friction(c.get("friction").getAsFloat());
                        }
                    }
                    if (spring.has("colliders")) {
                        for (JsonElement collider : spring.getAsJsonArray("colliders")) {
                            JsonObject c = collider.getAsJsonObject();
                            // Colliders without a point are skipped; the radius defaults to 2.
                            if (!c.has("point")) continue;
                            s.collider(c.get("point").getAsString(),
                                    c.has("radius") ? c.get("radius").getAsFloat() : 2.0f);
                        }
                    }
                });
            }
        }
        if (definition.has("look_at")) {
            for (var entry : definition.getAsJsonObject("look_at").entrySet()) {
                JsonObject look = entry.getValue().isJsonObject()
                        ? entry.getValue().getAsJsonObject() : new JsonObject();
                String joint = entry.getKey();
                defaults.add((Consumer<Animator>) animator -> {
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
            // Parsed once here, and the same Transition is handed to every animator.
            Transition transition = transition(id, definition.getAsJsonObject("transition"));
            defaults.add((Consumer<Animator>) animator -> animator.transition(transition));
        }
        if (definition.has("transitions")) {
            for (JsonElement element : definition.getAsJsonArray("transitions")) {
                JsonObject rule = element.getAsJsonObject();
                Transition transition = transition(id, rule);
                // From and to default to "*", and the layer to "base".
                String from = rule.has("from") ? rule.get("from").getAsString() : "*";
                String to = rule.has("to") ? rule.get("to").getAsString() : "*";
                String layer = rule.has("layer") ? rule.get("layer").getAsString() : "base";
                // Rules are added in JSON order, one step per rule.
                defaults.add((Consumer<Animator>) animator ->
                        animator.layer(layer).transition(from, to, transition));
            }
        }
        if (definition.has("hidden")) {
            // Each entry must be a joint name string; the step hides that joint by name.
            for (JsonElement joint : definition.getAsJsonArray("hidden")) {
                String name = joint.getAsString();
                defaults.add((Consumer<Animator>) animator -> animator.hide(name));
            }
        }
        if (definition.has("glowing")) {
            for (JsonElement joint : definition.getAsJsonArray("glowing")) {
                String name = joint.getAsString();
                // Turns glowing on for the named joint.
                defaults.add((Consumer<Animator>) animator -> animator.glow(name, true));
            }
        }

        // Empty when the definition sets none of these fields.
        return defaults;
    }
}

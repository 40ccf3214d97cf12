/*
 * Converts a parsed .bbmodel JSON object into an ArmatureData in one ordered pass: textures first,
 * then elements and groups indexed by uuid, then the outliner walked recursively into joints with
 * cubes, meshes and points attached. After that the joints are sorted and the uuid-to-joint map is
 * remapped, and only then are animations read, because bone animators resolve their keys through
 * that map. The lookup maps, texture sizes and lazily created root joint are instance state shared
 * across these steps. The constructor is private and read builds a fresh reader for each call, so
 * that state never carries over between files.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lannetra.coolcatcanvas.api.armature.LoopMode;
import net.lannetra.coolcatcanvas.api.client.armature.molang.MolangExpr;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureData;
import net.lannetra.coolcatcanvas.internal.client.armature.anim.ClipSource;
import net.lannetra.coolcatcanvas.internal.client.armature.anim.Track;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Converts Blockbench's {@code .bbmodel} JSON to an {@link ArmatureData}. Bones are the outliner tree
 * ({@code __root__} holds any loose elements); cubes keep their own inflate and rotation origin; mesh faces are
 * split into quads; animations are read into {@link Track} curves and {@link MolangExpr} fields.
 */
public final class BbModelReader {

    /**
     * Name of the joint that root() creates for elements with no enclosing group.
     */
    private static final String ROOT = "__root__";

    private final JsonObject json;
    private final ResourceLocation file;

    /**
     * Filled in by readAll and handed back by read.
     */
    private final ArmatureData data = new ArmatureData();
    /**
     * Keyed by uuid so outliner entries that are bare uuid strings can be resolved; an element
     * with no uuid is stored under "" and a later one without uuid replaces it.
     */
    private final Map<String, JsonObject> elements = new HashMap<>();
    /**
     * Lets walk take a group's properties from this array when the outliner node itself carries
     * only uuid and children.
     */
    private final Map<String, JsonObject> groups = new HashMap<>();
    /**
     * Group uuid to joint index, recorded during walk and remapped after sortJoints so
     * readAnimation can turn animator keys into joint names.
     */
    private final Map<String, Integer> jointByUuid = new HashMap<>();
    /**
     * Texture index by uuid (or "#i" when the uuid is absent) and also by id, so face references
     * in either form resolve.
     */
    private final Map<String, Integer> textureByUuid = new HashMap<>();
    /**
     * Per texture {uvWidth, uvHeight}, each clamped to at least 1; used to turn texel UVs into
     * 0..1 fractions.
     */
    private final List<int[]> textureSizes = new ArrayList<>();
    /**
     * Stays -1 until the first loose element needs the root joint.
     */
    private int rootJoint = -1;

    private BbModelReader(JsonObject json, ResourceLocation file) {
        this.json = json;
        this.file = file;
    }

    public static ArmatureData read(JsonObject model, ResourceLocation file) {
        var reader = new BbModelReader(model, file);
        reader.readAll();
        return reader.data;
    }

    private void readAll() {
        // A missing meta block yields model_format "", so blockOrigin is false.
        var meta = json.has("meta") ? json.getAsJsonObject("meta") : new JsonObject();
        data.blockOrigin = "java_block".equals(JsonValues.string(meta, "model_format", ""));
        readTextures();
        // Elements must be indexed before the outliner walk, which looks up bare uuids here.
        if (json.has("elements")) {
            for (var el : json.getAsJsonArray("elements")) {
                var object = el.getAsJsonObject();
                elements.put(JsonValues.string(object, "uuid", ""), object);
            }
        }
        if (json.has("groups")) {
            for (var el : json.getAsJsonArray("groups")) {
                var object = el.getAsJsonObject();
                groups.put(JsonValues.string(object, "uuid", ""), object);
            }
        }
        // Top-level groups get parent -1 and become parentless joints; top-level bare uuids are
        // sent to root() by walk.
        if (json.has("outliner")) {
            for (var node : json.getAsJsonArray("outliner")) {
                walk(node, -1);
            }
        } else { // no outliner: everything under __root__
            for (var element : elements.values()) {
                addElement(element, root());
            }
        }
        // joint indices may change order; retarget the UUID lookups captured during the walk
        int[] newIndex = data.sortJoints();
        // newIndex is indexed by the pre-sort joint index, so each stored index is replaced by the
        // joint's position after sorting.
        jointByUuid.replaceAll((uuid, index) -> newIndex[index]);
        // Runs after the remap because readAnimation reads data.joints through jointByUuid.
        if (json.has("animations")) {
            for (var anim : json.getAsJsonArray("animations")) {
                readAnimation(anim.getAsJsonObject());
            }
        }
    }

    private void readTextures() {
        // Project resolution, default 16x16, is the fallback UV size for textures without their
        // own uv_width and uv_height; in a 64x32 project such a texture gets 64x32.
        int gw = 16, gh = 16;
        if (json.has("resolution")) {
            var res = json.getAsJsonObject("resolution");
            gw = (int) JsonValues.number(res, "width", 16);
            gh = (int) JsonValues.number(res, "height", 16);
        }
        if (!json.has("textures")) return;
        var textures = json.getAsJsonArray("textures");
        for (int i = 0; i < textures.size(); i++) {
            var texture = textures.get(i).getAsJsonObject();
            String name = JsonValues.string(texture, "name", "texture_" + i);
            int uvWidth = (int) JsonValues.number(texture, "uv_width", gw);
            int uvHeight = (int) JsonValues.number(texture, "uv_height", gh);
            byte[] png = null;
            String source = JsonValues.string(texture, "source", "");
            // Only a data URI with a comma after at least one character is decoded; the Base64
            // payload is everything after the first comma.
            int comma = source.indexOf(',');
            if (source.startsWith("data:") && comma > 0) {
                try {
                    png = Base64.getDecoder().decode(source.substring(comma + 1));
                } catch (IllegalArgumentException ignored) { /* undecodable embed: fall back to the file path */ }
            }
            ResourceLocation path = null;
            // A file path is built only when no embedded bytes were decoded, so a decoded texture
            // keeps a null path.
            if (png == null) {
                // The name is lowercased, a trailing .png removed and other disallowed characters
                // replaced: "My Skin.PNG" becomes "my_skin", giving textures/armatures/my_skin.png
                // in the model file's namespace.
                String stem = name.toLowerCase(Locale.ROOT).replaceAll("\\.png$", "")
                        .replaceAll("[^a-z0-9/._-]", "_");
                path = ResourceLocation.tryBuild(file.getNamespace(), "textures/armatures/" + stem + ".png");
            }
            data.textures.add(new ArmatureData.TextureData(name, png, path, Math.max(1, uvWidth), Math.max(1, uvHeight)));
            textureSizes.add(new int[]{Math.max(1, uvWidth), Math.max(1, uvHeight)});
            textureByUuid.put(JsonValues.string(texture, "uuid", "#" + i), i);
            // putIfAbsent keeps an existing uuid mapping if an id happens to equal another
            // texture's uuid.
            if (texture.has("id")) textureByUuid.putIfAbsent(JsonValues.string(texture, "id", ""), i);
        }
    }

    /** Face {@code texture} references are UUIDs, ids or indices; a JSON null means untextured. */
    private int textureIndex(@Nullable JsonElement ref) {
        // An absent key means texture 0, while a JSON null gives -1, which callers treat as "skip
        // this face".
        if (ref == null) return 0;
        if (ref.isJsonNull()) return -1;
        if (ref.isJsonPrimitive()) {
            // true maps to texture 0 and false to -1.
            if (ref.getAsJsonPrimitive().isBoolean()) return ref.getAsBoolean() ? 0 : -1;
            // Numbers are returned without a range check; textureSize falls back for indices
            // outside the list.
            if (ref.getAsJsonPrimitive().isNumber()) return ref.getAsInt();
            Integer index = textureByUuid.get(ref.getAsString());
            if (index != null) return index;
            // A string that is neither a known uuid or id nor an integer resolves to texture 0.
            try {
                return Integer.parseInt(ref.getAsString());
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }

    private int[] textureSize(int texture) {
        // Negative or out-of-range indices fall back to the project resolution, then to 16x16.
        if (texture >= 0 && texture < textureSizes.size()) return textureSizes.get(texture);
        if (json.has("resolution")) {
            var res = json.getAsJsonObject("resolution");
            return new int[]{
                    (int) JsonValues.number(res, "width", 16),
                    (int) JsonValues.number(res, "height", 16)
            };
        }
        return new int[]{16, 16};
    }

    private int root() {
        // Created on first use, so a model whose elements all sit in groups gets no __root__
        // joint.
        if (rootJoint < 0) {
            rootJoint = data.addJoint(ROOT, -1, new Vector3f(), new Vector3f());
        }
        return rootJoint;
    }

    private void walk(JsonElement node, int parentJoint) {
        // Unknown uuids are ignored; an element at the top level goes under root().
        if (node.isJsonPrimitive()) { // a bare element uuid
            JsonObject element = elements.get(node.getAsString());
            if (element != null) {
                addElement(element, parentJoint >= 0 ? parentJoint : root());
            }
            return;
        }
        JsonObject nested = node.getAsJsonObject();
        String uuid = JsonValues.string(nested, "uuid", "");
        // A node with a name is a full group; otherwise the group entry with the same uuid
        // supplies name, origin and rotation, falling back to the node itself if none exists.
        JsonObject group = nested.has("name") ? nested : groups.getOrDefault(uuid, nested);
        // A non-exported group drops its whole subtree, including nested groups and elements.
        if (!JsonValues.bool(group, "export", true)) return;
        String name = JsonValues.string(group, "name", "group");
        Vector3f origin = JsonValues.vec(group.get("origin"), 0f);
        // Degrees are converted to radians, so 90 becomes about 1.5708.
        Vector3f rotation = JsonValues.vec(group.get("rotation"), 0f)
                .mul((float) (Math.PI / 180.0));
        int joint = data.addJoint(name, parentJoint, origin, rotation);
        // Groups without a uuid share the key "", so only the last one is reachable from
        // animations.
        jointByUuid.put(uuid, joint);
        // The node's own children take precedence over the children of the group entry.
        JsonElement children = nested.has("children") ? nested.get("children") : group.get("children");
        if (children != null && children.isJsonArray()) {
            for (var child : children.getAsJsonArray()) {
                walk(child, joint);
            }
        }
    }

    private void addElement(JsonObject element, int joint) {
        if (!JsonValues.bool(element, "export", true)) return;
        String type = JsonValues.string(element, "type", "cube");
        switch (type) {
            case "cube" -> addCube(element, joint);
            case "mesh" -> addMesh(element, joint);
            case "locator", "null_object" -> {
                // Locators and null objects become points on the joint; position falls back to
                // from when absent.
                Vector3f position = JsonValues.vec(element.has("position") ? element.get("position") : element.get("from"), 0f);
                Vector3f rotation = JsonValues.vec(element.get("rotation"), 0f).mul((float) (Math.PI / 180.0));
                data.points.add(new ArmatureData.PointData(JsonValues.string(element, "name", type), joint, position, rotation));
            }
            default -> { /* unknown element types are skipped */ }
        }
    }

    private void addCube(JsonObject element, int joint) {
        Vector3f from = JsonValues.vec(element.get("from"), 0f);
        Vector3f to = JsonValues.vec(element.get("to"), 0f);
        Vector3f origin = JsonValues.vec(element.get("origin"), 0f);
        Vector3f rotation = JsonValues.vec(element.get("rotation"), 0f).mul((float) (Math.PI / 180.0));
        float inflate = JsonValues.number(element, "inflate", 0f);
        var faces = new EnumMap<Direction, ArmatureData.CubeFace>(Direction.class);
        JsonObject faceObject = element.has("faces") ? element.getAsJsonObject("faces") : new JsonObject();
        boolean boxUv = JsonValues.bool(element, "box_uv", false);
        for (var direction : Direction.values()) {
            String key = direction.getSerializedName();
            JsonObject face = faceObject.has(key) ? faceObject.getAsJsonObject(key) : null;
            // A face missing from the faces object is skipped unless box_uv is set; then it is
            // generated with texture 0 and box UVs.
            if (face == null && !boxUv) continue;
            int texture = face == null ? 0 : textureIndex(face.get("texture"));
            // A face whose texture is JSON null or false is left out of the cube.
            if (texture < 0) continue;
            int[] size = textureSize(texture);
            float u1, v1, u2, v2;
            // Explicit UVs are texels [u1, v1, u2, v2]; if the third or fourth entry is missing,
            // that coordinate repeats the first point.
            if (face != null && face.has("uv")) {
                var first = JsonValues.vec(face.get("uv"), 0f);
                var array = face.getAsJsonArray("uv");
                u1 = first.x;
                v1 = first.y;
                u2 = array.size() > 2 ? JsonValues.number(array.get(2), 0f) : first.x;
                v2 = array.size() > 3 ? JsonValues.number(array.get(3), 0f) : first.y;
            } else {
                // Box UVs come from uv_offset, the cube size (absolute, so from/to order does not
                // matter) and mirror_uv.
                float[] uv = BoxUv.face(direction, JsonValues.vec(element.get("uv_offset"), 0f),
                        new Vector3f(to).sub(from).absolute(), JsonValues.bool(element, "mirror_uv", false));
                u1 = uv[0];
                v1 = uv[1];
                u2 = uv[2];
                v2 = uv[3];
            }
            // Face rotation in degrees becomes quarter turns: 90 gives 1, 270 gives 3, and 45
            // rounds up to 1.
            int rotationSteps = face == null ? 0 : Math.round(JsonValues.number(face, "rotation", 0f) / 90f);
            // Texels are divided by the texture size: u1 = 8 on a 64-wide texture becomes 0.125.
            faces.put(direction, new ArmatureData.CubeFace(
                    texture, u1 / size[0], v1 / size[1], u2 / size[0], v2 / size[1], rotationSteps));
        }
        data.addCube(joint, from, to, inflate, origin, rotation, faces);
    }

    private void addMesh(JsonObject element, int joint) {
        Vector3f origin = JsonValues.vec(element.get("origin"), 0f);
        Vector3f rotation = JsonValues.vec(element.get("rotation"), 0f).mul((float) (Math.PI / 180.0));
        // Bakes the element's transform into each vertex: rotation about X first, then Y, then Z,
        // then translation by origin. The faces below are therefore already positioned relative to
        // the joint.
        var transform = new Matrix4f().translate(origin).rotateZYX(rotation.z, rotation.y, rotation.x);
        Map<String, Vector3f> vertices = new HashMap<>();
        if (element.has("vertices")) {
            for (var entry : element.getAsJsonObject("vertices").entrySet()) {
                vertices.put(entry.getKey(), transform.transformPosition(JsonValues.vec(entry.getValue(), 0f)));
            }
        }
        if (!element.has("faces")) return;
        for (var entry : element.getAsJsonObject("faces").entrySet()) {
            JsonObject face = entry.getValue().getAsJsonObject();
            int texture = textureIndex(face.get("texture"));
            // Faces with a null texture or no vertex list are dropped.
            if (texture < 0 || !face.has("vertices")) continue;
            List<String> keys = new ArrayList<>();
            for (var key : face.getAsJsonArray("vertices")) {
                // Vertex keys not defined in the vertices object are dropped, so a face left with
                // fewer than three known vertices is skipped.
                if (vertices.containsKey(key.getAsString())) keys.add(key.getAsString());
            }
            if (keys.size() < 3) continue;
            // Sorting puts the four corners in order around the quad, so the single fan step
            // splits it along a diagonal instead of producing crossed edges.
            if (keys.size() == 4) keys = sortQuad(keys, vertices); // order the corners around the quad
            JsonObject uvs = face.has("uv") ? face.getAsJsonObject("uv") : new JsonObject();
            int[] size = textureSize(texture);
            // Every face is emitted as quads: 3 keys give [k0,k1,k2,k2]; 4 give [k0,k1,k2,k3]; 5
            // give [k0,k1,k2,k3] and [k0,k3,k4,k4]. Polygons with more than four corners are
            // fanned in their stored order.
            for (int f = 1; f + 1 < keys.size(); f += 2) { // fan; a triangle repeats its last vertex
                var tri = new ArrayList<>(List.of(keys.get(0), keys.get(f), keys.get(f + 1)));
                tri.add(f + 2 < keys.size() ? keys.get(f + 2) : keys.get(f + 1));
                float[] pos = new float[12];
                float[] uv = new float[8];
                for (int v = 0; v < 4; v++) {
                    Vector3f p = vertices.get(tri.get(v));
                    pos[v * 3] = p.x;
                    pos[v * 3 + 1] = p.y;
                    pos[v * 3 + 2] = p.z;
                    Vector3f texel = JsonValues.vec(uvs.get(tri.get(v)), 0f);
                    uv[v * 2] = texel.x / size[0];
                    uv[v * 2 + 1] = texel.y / size[1];
                }
                Vector3f a = vertices.get(tri.get(0));
                Vector3f b = vertices.get(tri.get(1));
                Vector3f c = vertices.get(tri.get(2));
                // The normal comes from the first three corners; coincident or collinear corners
                // get an up vector so normalize does not produce NaN.
                var normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
                if (normal.lengthSquared() < 1.0e-12f) normal.set(0, 1, 0);
                normal.normalize();
                data.faces.add(new ArmatureData.Face(joint, texture, pos, uv, normal));
            }
        }
    }

    /** Sorts the quad's corners by angle around its normal so fanning yields a valid split. */
    private static List<String> sortQuad(List<String> keys, Map<String, Vector3f> vertices) {
        Vector3f a = vertices.get(keys.get(0));
        var normal = new Vector3f(vertices.get(keys.get(1))).sub(a)
                .cross(new Vector3f(vertices.get(keys.get(2))).sub(a));
        // If the first three corners are degenerate, there is no plane to sort in, so the order is
        // kept.
        if (normal.lengthSquared() < 1.0e-12f) return keys;
        normal.normalize();
        Vector3f centre = new Vector3f();
        for (String key : keys) centre.add(vertices.get(key));
        centre.div(keys.size());
        // The u axis points from the centre to the first corner, so that corner gets angle 0 and
        // stays first.
        Vector3f u = new Vector3f(a).sub(centre).normalize();
        // v = normal × u makes angles increase counterclockwise around the normal, keeping the
        // winding consistent with the normal from the first three corners.
        Vector3f v = new Vector3f(normal).cross(u);
        var sorted = new ArrayList<>(keys);
        sorted.sort((k1, k2) -> {
            Vector3f d1 = new Vector3f(vertices.get(k1)).sub(centre);
            Vector3f d2 = new Vector3f(vertices.get(k2)).sub(centre);
            double angle1 = Math.atan2(d1.dot(v), d1.dot(u));
            double angle2 = Math.atan2(d2.dot(v), d2.dot(u));
            // Angles are wrapped into 0..2π; the small tolerance keeps the first corner's
            // near-zero angle from jumping to almost 2π through rounding error.
            if (angle1 < -1.0e-6) angle1 += Math.PI * 2.0;
            if (angle2 < -1.0e-6) angle2 += Math.PI * 2.0;
            return Double.compare(angle1, angle2);
        });
        return sorted;
    }

    private void readAnimation(JsonObject animation) {
        String name = JsonValues.string(animation, "name", "animation");
        // Label attached to expression parsing so errors name the file, animation and channel.
        String where = file + " animation " + name;
        var clip = new ClipSource(name);
        // Length is -1 when the animation gives none.
        clip.length = JsonValues.number(animation, "length", -1);
        LoopMode mode = LoopMode.byName(JsonValues.string(animation, "loop", "once"));
        // An unrecognised loop name falls back to ONCE.
        clip.loop = mode == null ? LoopMode.ONCE : mode;
        clip.animTimeUpdate = JsonValues.optionalExpr(animation, "anim_time_update", where);
        clip.blendWeight = JsonValues.optionalExpr(animation, "blend_weight", where);
        clip.startDelay = JsonValues.number(animation, "start_delay", 0f);
        clip.loopDelay = JsonValues.number(animation, "loop_delay", 0f);
        if (animation.has("animators")) {
            for (var animatorEntry : animation.getAsJsonObject("animators").entrySet()) {
                var animator = animatorEntry.getValue().getAsJsonObject();
                if (!animator.has("keyframes")) continue; // animators without keyframes are skipped
                String type = JsonValues.string(animator, "type", "bone");
                // An animator is treated as effects if its key is "effects" or its type is effect;
                // types other than bone and effect are ignored.
                if (animatorEntry.getKey().equals("effects") || type.equals("effect")) {
                    readEffects(animator.getAsJsonArray("keyframes"), clip, where);
                } else if (type.equals("bone")) {
                    // Bone animator keys are group uuids, resolved to the joint name after
                    // sorting; an unknown key falls back to the animator's name, then to the key
                    // itself.
                    Integer joint = jointByUuid.get(animatorEntry.getKey());
                    String channel = joint != null ? data.joints.get(joint).name
                            : JsonValues.string(animator, "name", animatorEntry.getKey());
                    readBone(animator.getAsJsonArray("keyframes"), clip.joint(channel), where + " " + channel);
                }
            }
        }
        // The clip is added even if it has no usable animators.
        data.clips.add(clip);
    }

    private void readBone(JsonArray keyframes, ClipSource.Channels channels, String where) {
        // Keys are grouped per channel in first-appearance order and appended in file order.
        var byChannel = new LinkedHashMap<String, List<Track.Key>>();
        for (var element : keyframes) {
            var keyframe = element.getAsJsonObject();
            String kind = JsonValues.string(keyframe, "channel", "rotation");
            // A missing axis defaults to 1 for scale and to 0 for every other channel.
            float rest = kind.equals("scale") ? 1f : 0f;
            var points = keyframe.has("data_points") ? keyframe.getAsJsonArray("data_points") : new JsonArray();
            // Keyframes without data points are dropped.
            if (points.isEmpty()) continue;
            var before = point(points.get(0).getAsJsonObject(), rest, where);
            // A second data point gives a separate outgoing value; with one point, the same value
            // is used on both sides of the key.
            var after = points.size() > 1 ? point(points.get(1).getAsJsonObject(), rest, where) : before;
            Track.Interp interp = Track.Interp.byName(JsonValues.string(keyframe, "interpolation", "linear"));
            byChannel.computeIfAbsent(kind, $ -> new ArrayList<>()).add(new Track.Key(
                    JsonValues.number(keyframe, "time", 0f), before, after, interp,
                    JsonValues.floats3(keyframe.get("bezier_left_time")), JsonValues.floats3(keyframe.get("bezier_left_value")),
                    JsonValues.floats3(keyframe.get("bezier_right_time")), JsonValues.floats3(keyframe.get("bezier_right_value"))));
        }
        byChannel.forEach((kind, keys) -> {
            var track = new Track(keys);
            switch (kind) {
                case "rotation" -> channels.rotation = track;
                case "position" -> channels.position = track;
                case "scale" -> channels.scale = track;
                // Bend keys go through bendShaped before being stored.
                case "bend" -> channels.bend = track.bendShaped();
                default -> { /* unknown channels are ignored */ }
            }
        });
    }

    /**
     * Each axis becomes its own expression, with the channel's rest value for a missing axis.
     */
    private static MolangExpr[] point(JsonObject point, float missing, String where) {
        return new MolangExpr[]{
                JsonValues.expr(point.get("x"), missing, where),
                JsonValues.expr(point.get("y"), missing, where),
                JsonValues.expr(point.get("z"), missing, where)
        };
    }

    private void readEffects(JsonArray keyframes, ClipSource clip, String where) {
        for (var element : keyframes) {
            var keyframe = element.getAsJsonObject();
            float time = JsonValues.number(keyframe, "time", 0f);
            // Keyframes with no channel are treated as timeline instructions.
            String kind = JsonValues.string(keyframe, "channel", "timeline");
            var points = keyframe.has("data_points") ? keyframe.getAsJsonArray("data_points") : new JsonArray();
            for (var point : points) {
                var dataPoint = point.getAsJsonObject();
                String script = JsonValues.string(dataPoint, "script", "");
                // Blank scripts give no expression; sound events never carry one.
                MolangExpr expr = script.isBlank() ? null : JsonValues.expr(dataPoint.get("script"), 0f, where);
                // Each data point yields one event at its keyframe's time.
                switch (kind) {
                    case "sound" -> clip.events.add(new ClipSource.Event(time, ClipSource.EventKind.SOUND,
                            JsonValues.string(dataPoint, "effect", ""), null, null));
                    case "particle" -> {
                        String locator = JsonValues.string(dataPoint, "locator", "");
                        // An empty locator is stored as null.
                        clip.events.add(new ClipSource.Event(time, ClipSource.EventKind.PARTICLE,
                                JsonValues.string(dataPoint, "effect", ""), locator.isEmpty() ? null : locator, expr));
                    }
                    // Timeline keyframes and any unrecognised channel become instructions holding
                    // the trimmed script text and its parsed expression.
                    default -> clip.events.add(new ClipSource.Event(time, ClipSource.EventKind.INSTRUCTION,
                            script.trim(), null, expr));
                }
            }
        }
    }
}

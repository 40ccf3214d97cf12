/*
 * Turns Bedrock-style geometry and animation JSON into the armature's in-memory forms.
 * readGeometry picks one geometry object and registers each bone as a joint. It then resolves
 * parents by name in a second pass and adds cubes and locator points. Positions and rotations go
 * through flipPosition and flipRotation, and texture coordinates are divided by the texture size.
 * readAnimations builds one ClipSource per animation, filling per-bone tracks through track and
 * timed events through readTimed. Unreadable numbers and Molang fall back to defaults through
 * JsonValues instead of stopping the load.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.lannetra.coolcatcanvas.api.armature.LoopMode;
import net.lannetra.coolcatcanvas.api.client.armature.molang.MolangExpr;
import net.lannetra.coolcatcanvas.internal.client.armature.ArmatureData;
import net.lannetra.coolcatcanvas.internal.client.armature.anim.ClipSource;
import net.lannetra.coolcatcanvas.internal.client.armature.anim.Track;
import net.minecraft.class_2350;
import net.minecraft.class_2960;

import org.joml.Vector3f;

public final class BedrockReader {
    private BedrockReader() {
    }

    public static ArmatureData readGeometry(JsonObject json, class_2960 file) {
        ArmatureData data = new ArmatureData();
        JsonObject geometry = null;
        // Both dimensions default to 64 when the file gives none; every UV is divided by them so
        // faces get texture-relative coordinates.
        float textureWidth = 64, textureHeight = 64;

        // The newer format keeps geometries in an array; only its first entry is read.
        if (json.has("minecraft:geometry")) {
            JsonArray all = json.getAsJsonArray("minecraft:geometry");
            if (!all.isEmpty()) {
                geometry = all.get(0).getAsJsonObject();
                JsonObject description = geometry.has("description") ? geometry.getAsJsonObject("description") : new JsonObject();
                textureWidth = JsonValues.number(description, "texture_width", 64);
                textureHeight = JsonValues.number(description, "texture_height", 64);
            }
        } else {
            // Legacy format: first "geometry.*" object
            for (var entry : json.entrySet()) {
                if (entry.getKey().startsWith("geometry.") && entry.getValue().isJsonObject()) {
                    geometry = entry.getValue().getAsJsonObject();
                    textureWidth = JsonValues.number(geometry, "texturewidth", 64);
                    textureHeight = JsonValues.number(geometry, "textureheight", 64);
                    break;
                }
            }
        }
        // Without a geometry object or a bones array, the freshly created data is returned with
        // nothing added.
        if (geometry == null || !geometry.has("bones")) return data;

        Map<String, Integer> byName = new HashMap<>();
        List<String> parents = new ArrayList<>();
        List<JsonObject> bones = new ArrayList<>();

        // First pass: each bone becomes a joint with parent -1, because a bone may name a parent
        // that appears later in the array.
        for (JsonElement element : geometry.getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            // Unnamed bones are named by position, e.g. the fourth bone becomes bone3.
            String name = JsonValues.string(bone, "name", "bone" + bones.size());
            Vector3f pivot = flipPosition(JsonValues.vec(bone.get("pivot"), 0));
            // rotation wins over bind_pose_rotation when both are present; if neither is present
            // the rotation is zero.
            Vector3f rotation = flipRotation(JsonValues.vec(bone.has("rotation") ? bone.get("rotation") : bone.get("bind_pose_rotation"), 0));
            // If two bones share a name, the later one replaces the map entry, so children naming
            // it attach to the later bone.
            byName.put(name, data.addJoint(name, -1, pivot, rotation));
            parents.add(JsonValues.string(bone, "parent", ""));
            bones.add(bone);
        }
        // Second pass: the loop index j is used as the joint index, matching the order of the
        // addJoint calls. An unknown parent name or a bone naming itself leaves the joint a root
        // (-1).
        for (int j = 0; j < bones.size(); j++) {
            Integer parent = byName.get(parents.get(j));
            data.joints.get(j).parent = parent == null || parent == j ? -1 : parent;
        }

        // Cubes and locators are added only after parents are resolved; a cube takes the bone's
        // mirror and inflate unless it sets its own.
        for (int j = 0; j < bones.size(); j++) {
            JsonObject bone = bones.get(j);
            boolean boneMirror = JsonValues.bool(bone, "mirror", false);
            float boneInflate = JsonValues.number(bone, "inflate", 0);

            if (bone.has("cubes")) {
                for (JsonElement cube : bone.getAsJsonArray("cubes"))
                    addCube(data, j, cube.getAsJsonObject(), boneMirror, boneInflate, textureWidth, textureHeight);
            }
            if (bone.has("locators")) {
                for (var locator : bone.getAsJsonObject("locators").entrySet()) {
                    JsonElement value = locator.getValue();
                    Vector3f position;
                    Vector3f rotation = new Vector3f();
                    // A locator is either an object with offset and optional rotation, or a bare
                    // position value whose rotation stays zero.
                    if (value.isJsonObject()) {
                        position = JsonValues.vec(value.getAsJsonObject().get("offset"), 0);
                        rotation = flipRotation(JsonValues.vec(value.getAsJsonObject().get("rotation"), 0));
                    } else {
                        position = JsonValues.vec(value, 0);
                    }
                    // Only the position is flipped here; the object form's rotation was already
                    // converted above.
                    data.points.add(new ArmatureData.PointData(locator.getKey(), j, flipPosition(position), rotation));
                }
            }
        }
        data.sortJoints();
        return data;
    }

    private static void addCube(ArmatureData data, int joint, JsonObject cube, boolean boneMirror, float boneInflate, float textureWidth, float textureHeight) {
        Vector3f origin = JsonValues.vec(cube.get("origin"), 0);
        Vector3f size = JsonValues.vec(cube.get("size"), 0);
        // The origin is the low corner, and negating X swaps which end is low, so from.x is the
        // negated far edge. Example: origin.x 2 and size.x 3 give from.x -5 and to.x -2.
        Vector3f from = new Vector3f(-(origin.x + size.x), origin.y, origin.z);
        Vector3f to = new Vector3f(from).add(size);
        // Without an explicit pivot the cube turns about its own center, e.g. from (-5,0,0) to
        // (-2,4,2) gives (-3.5,2,1).
        Vector3f pivot = cube.has("pivot") ? flipPosition(JsonValues.vec(cube.get("pivot"), 0)) : new Vector3f(from).add(to).mul(0.5f);
        Vector3f rotation = flipRotation(JsonValues.vec(cube.get("rotation"), 0));
        boolean mirror = cube.has("mirror") ? JsonValues.bool(cube, "mirror", false) : boneMirror;
        float inflate = cube.has("inflate") ? JsonValues.number(cube, "inflate", 0) : boneInflate;

        Map<class_2350, ArmatureData.CubeFace> faces = new EnumMap<>(class_2350.class);
        JsonElement uv = cube.get("uv");
        // An object under uv means per-face UVs; anything else, including no uv at all, is a box
        // UV offset passed to BoxUv.
        if (uv != null && uv.isJsonObject()) {
            JsonObject perFace = uv.getAsJsonObject();
            for (class_2350 side : class_2350.values()) {
                // Sides not listed in the per-face object get no entry in the map.
                if (!perFace.has(side.method_15434())) continue;
                JsonObject face = perFace.getAsJsonObject(side.method_15434());
                Vector3f at = JsonValues.vec(face.get("uv"), 0);
                // Without uv_size the face has zero extent in the texture.
                Vector3f extent = face.has("uv_size") ? JsonValues.vec(face.get("uv_size"), 0) : new Vector3f();
                float u0 = at.x, v0 = at.y, u1 = at.x + extent.x, v1 = at.y + extent.y;
                // On sides whose method_10166 axis is field_11052, both corners are swapped, so
                // the face is sampled reversed in u and in v.
                if (side.method_10166() == class_2350.class_2351.field_11052) {
                    float swapU = u0, swapV = v0;
                    u0 = u1;
                    v0 = v1;
                    u1 = swapU;
                    v1 = swapV;
                }
                // uv_rotation is rounded to quarter turns: 90 gives 1, 270 gives 3, and 45 rounds
                // up to 1.
                int turns = Math.round(JsonValues.number(face, "uv_rotation", 0) / 90f);
                // Pixels become fractions of the texture, e.g. u0 16 on a 64-wide texture is 0.25.
                faces.put(side, new ArmatureData.CubeFace(0, u0 / textureWidth, v0 / textureHeight, u1 / textureWidth, v1 / textureHeight, turns));
            }
        } else {
            // A missing uv gives a zero offset; a single number is used for both u and v.
            Vector3f offset = JsonValues.vec(uv, 0);
            for (class_2350 side : class_2350.values()) {
                float[] rect = BoxUv.face(side, offset, size, mirror);
                faces.put(side, new ArmatureData.CubeFace(0, rect[0] / textureWidth, rect[1] / textureHeight, rect[2] / textureWidth, rect[3] / textureHeight, 0));
            }
        }
        data.addCube(joint, from, to, inflate, pivot, rotation, faces);
    }

    /**
     * Negates X in place and returns the same vector; callers pass vectors that JsonValues.vec has
     * just created.
     */
    private static Vector3f flipPosition(Vector3f bedrock) {
        return bedrock.set(-bedrock.x, bedrock.y, bedrock.z);
    }

    // Mirrors X/Y and converts degrees to radians
    private static Vector3f flipRotation(Vector3f bedrockDegrees) {
        return bedrockDegrees.set(-bedrockDegrees.x, -bedrockDegrees.y, bedrockDegrees.z).mul(0.017453292F);
    }

    /**
     * Each object under animations becomes one clip, and non-object entries are skipped. The where
     * label names the file and the animation in Molang warnings.
     */
    public static List<ClipSource> readAnimations(JsonObject json, class_2960 file) {
        List<ClipSource> clips = new ArrayList<>();
        if (!json.has("animations")) return clips;
        for (var entry : json.getAsJsonObject("animations").entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            clips.add(readAnimation(entry.getKey(), entry.getValue().getAsJsonObject(), file + " animation " + entry.getKey()));
        }
        return clips;
    }

    private static ClipSource readAnimation(String name, JsonObject animation, String where) {
        ClipSource clip = new ClipSource(name);
        JsonElement loop = animation.get("loop");
        if (loop != null && loop.isJsonPrimitive()) {
            // An unrecognised loop name falls back to ONCE; a missing or non-primitive loop leaves
            // the clip's own default.
            LoopMode mode = LoopMode.byName(loop.getAsString());
            clip.loop = mode == null ? LoopMode.ONCE : mode;
        }
        // -1 is stored when animation_length is absent or unreadable.
        clip.length = JsonValues.number(animation, "animation_length", -1);
        // These stay null when absent or blank, so later code can tell a missing expression from
        // one that evaluates to zero.
        clip.animTimeUpdate = JsonValues.optionalExpr(animation, "anim_time_update", where);
        clip.blendWeight = JsonValues.optionalExpr(animation, "blend_weight", where);
        clip.startDelay = JsonValues.number(animation, "start_delay", 0);
        clip.loopDelay = JsonValues.number(animation, "loop_delay", 0);

        if (animation.has("bones")) {
            for (var bone : animation.getAsJsonObject("bones").entrySet()) {
                if (!bone.getValue().isJsonObject()) continue;
                JsonObject channels = bone.getValue().getAsJsonObject();
                ClipSource.Channels target = clip.joint(bone.getKey());
                String at = where + " " + bone.getKey();
                // Rotation and position fill missing components with 0 and scale with 1, so a
                // partial scale leaves the other axes at identity.
                if (channels.has("rotation")) target.rotation = track(channels.get("rotation"), 0, at);
                if (channels.has("position")) target.position = track(channels.get("position"), 0, at);
                if (channels.has("scale")) target.scale = track(channels.get("scale"), 1, at);
                if (channels.has("bend")) target.bend = bendTrack(channels.get("bend"), at);
            }
        }
        // Sound events carry only the effect name; each value is read as an object.
        readTimed(animation, "sound_effects", (time, value) ->
                clip.events.add(new ClipSource.Event(time, ClipSource.EventKind.SOUND, JsonValues.string(value.getAsJsonObject(), "effect", ""), null, null)));
        readTimed(animation, "particle_effects", (time, value) -> {
            JsonObject effect = value.getAsJsonObject();
            // An empty locator is stored as null.
            String locator = JsonValues.string(effect, "locator", "");
            MolangExpr script = JsonValues.optionalExpr(effect, "pre_effect_script", where);
            clip.events.add(new ClipSource.Event(time, ClipSource.EventKind.PARTICLE, JsonValues.string(effect, "effect", ""),
                    locator.isEmpty() ? null : locator, script));
        });
        readTimed(animation, "timeline", (time, value) -> {
            String script = value.getAsString();
            // The trimmed script text is kept next to its parsed expression; a script that fails
            // to parse becomes the constant 0.
            clip.events.add(new ClipSource.Event(time, ClipSource.EventKind.INSTRUCTION, script.trim(), null, JsonValues.expr(value, 0, where)));
        });
        return clip;
    }

    /**
     * Accepts a map of time strings to keyframes, an object holding vector, or a bare value.
     * Example: {"0.0":[0,0,0],"1.0":[0,90,0]} yields two keys, while [0,90,0] yields one key at
     * time 0.
     */
    private static Track track(JsonElement channel, float fallback, String where) {
        List<Track.Key> keys = new ArrayList<>();
        if (channel.isJsonObject() && !isVectorObject(channel.getAsJsonObject())) {
            for (var entry : channel.getAsJsonObject().entrySet()) {
                float time;
                try {
                    // Keys that are not numbers are skipped and do not stop the rest of the track.
                    time = Float.parseFloat(entry.getKey());
                } catch (NumberFormatException e) {
                    continue;
                }
                JsonElement value = entry.getValue();
                if (value.isJsonObject()) {
                    JsonObject keyframe = value.getAsJsonObject();
                    MolangExpr[] pre = keyframe.has("pre") ? JsonValues.exprs(keyframe.get("pre"), fallback, where) : null;
                    MolangExpr[] post = keyframe.has("post") ? JsonValues.exprs(keyframe.get("post"), fallback, where) : null;
                    // A keyframe with only pre or only post uses that value for both sides; one
                    // with neither is dropped.
                    if (pre == null) pre = post;
                    if (post == null) post = pre;
                    if (pre == null) continue;
                    // A missing lerp_mode means linear.
                    Track.Interp interp = Track.Interp.byName(JsonValues.string(keyframe, "lerp_mode", "linear"));
                    keys.add(new Track.Key(time, pre, post, interp, null, null, null, null));
                } else {
                    keys.add(Track.Key.of(time, JsonValues.exprs(value, fallback, where), Track.Interp.LINEAR));
                }
            }
        } else {
            JsonElement value = channel.isJsonObject() ? channel.getAsJsonObject().get("vector") : channel;
            keys.add(Track.Key.of(0, JsonValues.exprs(value, fallback, where), Track.Interp.LINEAR));
        }
        return new Track(keys);
    }

    private static Track bendTrack(JsonElement channel, String where) {
        Track track = track(channel, 0, where);
        return track.bendShaped();
    }

    private static boolean isVectorObject(JsonObject object) {
        return object.has("vector");
    }

    /**
     * Calls reader once for each value under a numeric time key; an array under one time gives one
     * call per element, all with that time. Non-numeric keys and a section that is not an object
     * are ignored.
     */
    private static void readTimed(JsonObject animation, String key, BiConsumer<Float, JsonElement> reader) {
        if (!animation.has(key) || !animation.get(key).isJsonObject()) return;
        for (var entry : animation.getAsJsonObject(key).entrySet()) {
            float time;
            try {
                time = Float.parseFloat(entry.getKey());
            } catch (NumberFormatException e) {
                continue;
            }
            JsonElement value = entry.getValue();
            if (value.isJsonArray()) for (JsonElement each : value.getAsJsonArray()) reader.accept(time, each);
            else reader.accept(time, value);
        }
    }
}

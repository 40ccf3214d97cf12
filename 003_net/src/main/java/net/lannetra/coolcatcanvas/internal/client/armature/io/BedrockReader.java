/*
 * Converts Bedrock JSON into this mod's armature and animation data. Geometry is read in three
 * passes over the bones: create joints, link parents by name, then attach cubes and locators, with
 * joints sorted only after that. Animations become one ClipSource each, holding loop settings,
 * per-joint transform tracks built by track(), and timed sound, particle and instruction events
 * gathered through readTimed(). flipPosition and flipRotation change the vector they are given and
 * return that same vector.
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
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Reads Bedrock entity models and animation files ({@code .animation.json}) into canonical data.
 *
 * <p>Positions are mirrored on X and rotations have their X and Y signs negated; the Z rotation sign is
 * kept. Box-UV cube textures are laid out by {@link BoxUv}; explicit per-face UV boxes copy the pixel
 * rectangle of each face directly, with up/down faces reversed in both U and V.
 */
public final class BedrockReader {
	private BedrockReader() {
	}

	/**
	 * Only the first entry of a "minecraft:geometry" array is read. In the legacy layout, only the
	 * first "geometry.*" key in iteration order is read. With no geometry or no "bones", an empty
	 * ArmatureData is returned.
	 */
	public static ArmatureData readGeometry(JsonObject json, ResourceLocation file) {
		ArmatureData data = new ArmatureData();
		JsonObject geo = null;
		// A 64x64 texture is assumed when the description leaves out its size.
		float texW = 64;
		float texH = 64;

		if (json.has("minecraft:geometry")) {
			JsonArray arr = json.getAsJsonArray("minecraft:geometry");
			if (!arr.isEmpty()) {
				geo = arr.get(0).getAsJsonObject();
				// A missing description becomes an empty object, so the 64x64 defaults below
				// apply.
				JsonObject desc = geo.has("description") ? geo.getAsJsonObject("description") : new JsonObject();
				texW = JsonValues.number(desc, "texture_width", 64);
				texH = JsonValues.number(desc, "texture_height", 64);
			}
		} else {
			for (Map.Entry<String, JsonElement> e : json.entrySet()) {
				if (e.getKey().startsWith("geometry.") && e.getValue().isJsonObject()) {
					geo = e.getValue().getAsJsonObject();
					texW = JsonValues.number(geo, "texturewidth", 64);
					texH = JsonValues.number(geo, "textureheight", 64);
					break;
				}
			}
		}
		if (geo == null || !geo.has("bones"))
			return data;

		// Pass 1: joints
		Map<String, Integer> byName = new HashMap<>();
		// Both lists are indexed by read order i, which passes 2 and 3 also use as the joint index
		// into data.
		List<String> parents = new ArrayList<>();
		List<JsonObject> bones = new ArrayList<>();
		for (JsonElement el : geo.getAsJsonArray("bones")) {
			JsonObject bone = el.getAsJsonObject();
			// An unnamed bone is named by its position, e.g. the third bone becomes "bone2". With
			// duplicate names, byName keeps the last one.
			String name = JsonValues.string(bone, "name", "bone" + bones.size());
			Vector3f pivot = flipPosition(JsonValues.vec(bone.get("pivot"), 0));
			// "rotation" wins over "bind_pose_rotation" when both are present.
			JsonElement bedrockRotation = bone.has("rotation") ? bone.get("rotation") : bone.get("bind_pose_rotation");
			Vector3f rotation = flipRotation(JsonValues.vec(bedrockRotation, 0));
			// Parent starts as -1 because a parent bone may appear later in the array; pass 2
			// fills it in.
			int id = data.addJoint(name, -1, pivot, rotation);
			byName.put(name, id);
			parents.add(JsonValues.string(bone, "parent", ""));
			bones.add(bone);
		}
		// Pass 2: parents
		for (int i = 0; i < bones.size(); i++) {
			Integer parent = byName.get(parents.get(i));
			// A parent name that matches no bone, or that names the bone itself, leaves the joint
			// as a root (-1).
			data.joints.get(i).parent = (parent == null || parent == i) ? -1 : parent;
		}
		// Pass 3: cubes and locators
		for (int i = 0; i < bones.size(); i++) {
			JsonObject bone = bones.get(i);
			// Bone-level mirror and inflate act only as defaults for cubes that lack their own.
			boolean mirrorBone = JsonValues.bool(bone, "mirror", false);
			float inflateBone = JsonValues.number(bone, "inflate", 0);
			if (bone.has("cubes")) {
				for (JsonElement ce : bone.getAsJsonArray("cubes"))
					addCube(data, i, ce.getAsJsonObject(), mirrorBone, inflateBone, texW, texH);
			}
			if (bone.has("locators")) {
				// A locator is either an object with offset and rotation, or a bare offset vector
				// that gets zero rotation.
				for (Map.Entry<String, JsonElement> le : bone.getAsJsonObject("locators").entrySet()) {
					JsonElement v = le.getValue();
					Vector3f off;
					Vector3f rot = new Vector3f();
					if (v.isJsonObject()) {
						off = JsonValues.vec(v.getAsJsonObject().get("offset"), 0);
						rot = flipRotation(JsonValues.vec(v.getAsJsonObject().get("rotation"), 0));
					} else
						off = JsonValues.vec(v, 0);
					// The offset is flipped here; the rotation was already converted above.
					data.points.add(new ArmatureData.PointData(le.getKey(), i, flipPosition(off), rot));
				}
			}
		}

		// Sorting comes last because parents, cubes and points all refer to joints by read index.
		data.sortJoints();
		return data;
	}

	/**
	 * Converts one cube and adds it to the given joint.
	 */
	private static void addCube(ArmatureData data, int joint, JsonObject c, boolean mirrorBone, float inflateBone, float texW, float texH) {
		Vector3f origin = JsonValues.vec(c.get("origin"), 0);
		Vector3f size = JsonValues.vec(c.get("size"), 0);
		// Mirroring X turns the Bedrock max-X edge into the new min corner, e.g. origin.x=2 with
		// size.x=4 gives from.x=-6 and to.x=-2.
		Vector3f from = new Vector3f(-(origin.x + size.x), origin.y, origin.z);
		Vector3f to = new Vector3f(from).add(size);
		// Without an explicit pivot, the cube rotates about its own centre in the converted space.
		Vector3f pivot = c.has("pivot") ? flipPosition(JsonValues.vec(c.get("pivot"), 0)) : new Vector3f(from).add(to).mul(0.5f);
		Vector3f rotation = flipRotation(JsonValues.vec(c.get("rotation"), 0));
		// A cube's own keys override the bone defaults only when present.
		boolean mirror = c.has("mirror") ? JsonValues.bool(c, "mirror", false) : mirrorBone;
		float inflate = c.has("inflate") ? JsonValues.number(c, "inflate", 0) : inflateBone;

		Map<Direction, ArmatureData.CubeFace> faces = new EnumMap<>(Direction.class);
		JsonElement uv = c.get("uv");
		// Per-face form: only the faces listed get an entry in faces.
		if (uv != null && uv.isJsonObject()) {
			JsonObject perFace = uv.getAsJsonObject();
			for (Direction dir : Direction.values()) {
				if (perFace.has(dir.getSerializedName())) {
					JsonObject f = perFace.getAsJsonObject(dir.getSerializedName());
					Vector3f pos = JsonValues.vec(f.get("uv"), 0);
					// A face without "uv_size" gets a zero-area rectangle at its "uv" position.
					Vector3f uvSize = f.has("uv_size") ? JsonValues.vec(f.get("uv_size"), 0) : new Vector3f();
					float u0 = pos.x, v0 = pos.y;
					float u1 = pos.x + uvSize.x, v1 = pos.y + uvSize.y;
					// Up and down faces have both U and V reversed.
					if (dir.getAxis() == Direction.Axis.Y) {
						float swap = u0; u0 = u1; u1 = swap;
						swap = v0; v0 = v1; v1 = swap;
					}
					// Degrees become quarter turns, e.g. 270 gives 3 and 45 rounds to 1.
					int rot = Math.round(JsonValues.number(f, "uv_rotation", 0) / 90f);
					// Texel coordinates are normalised by texture size, e.g. u=16 on a 64-wide
					// texture gives 0.25.
					faces.put(dir, new ArmatureData.CubeFace(0, u0 / texW, v0 / texH, u1 / texW, v1 / texH, rot));
				}
			}
		} else {
			// Box-UV form: "uv" is the offset of the whole net, and all six faces get a rectangle.
			Vector3f o = JsonValues.vec(uv, 0);
			for (Direction dir : Direction.values()) {
				float[] r = BoxUv.face(dir, o, size, mirror);
				faces.put(dir, new ArmatureData.CubeFace(0, r[0] / texW, r[1] / texH, r[2] / texW, r[3] / texH, 0));
			}
		}
		data.addCube(joint, from, to, inflate, pivot, rotation, faces);
	}

	private static Vector3f flipPosition(Vector3f bedrock) {
		// Changes the argument in place rather than copying it.
		return bedrock.set(-bedrock.x, bedrock.y, bedrock.z);
	}

	/**
	 * Worked example: Bedrock (90, 30, 45) degrees becomes (-π/2, -π/6, π/4) radians.
	 */
	private static Vector3f flipRotation(Vector3f bedrockDegrees) {
		// Negate X/Y to mirror Bedrock's frame into ours; the Z sign is taken verbatim. Degrees to radians.
		return bedrockDegrees.set(-bedrockDegrees.x, -bedrockDegrees.y, bedrockDegrees.z).mul(Mth.DEG_TO_RAD);
	}

	// ================================================================ animations

	public static List<ClipSource> readAnimations(JsonObject json, ResourceLocation file) {
		// The list is empty when there is no "animations" object; entries that are not objects are
		// skipped.
		List<ClipSource> out = new ArrayList<>();
		if (!json.has("animations"))
			return out;
		JsonObject anims = json.getAsJsonObject("animations");
		for (Map.Entry<String, JsonElement> e : anims.entrySet()) {
			if (!e.getValue().isJsonObject())
				continue;
			// The where text labels expressions read for this clip as the file plus the animation
			// name.
			out.add(readAnimation(e.getKey(), e.getValue().getAsJsonObject(), file + " animation " + e.getKey()));
		}
		return out;
	}

	private static ClipSource readAnimation(String name, JsonObject a, String where) {
		ClipSource clip = new ClipSource(name);
		JsonElement loop = a.get("loop");
		// A boolean loop reaches byName as its string form, e.g. "true". Any name it does not
		// recognise becomes ONCE; with no loop key, the clip keeps its default.
		if (loop != null && loop.isJsonPrimitive()) {
			LoopMode mode = LoopMode.byName(loop.getAsString());
			clip.loop = mode == null ? LoopMode.ONCE : mode;
		}
		// -1 marks a clip with no declared length.
		clip.length = JsonValues.number(a, "animation_length", -1);
		clip.animTimeUpdate = JsonValues.optionalExpr(a, "anim_time_update", where);
		clip.blendWeight = JsonValues.optionalExpr(a, "blend_weight", where);
		clip.startDelay = JsonValues.number(a, "start_delay", 0);
		clip.loopDelay = JsonValues.number(a, "loop_delay", 0);

		if (a.has("bones")) {
			for (Map.Entry<String, JsonElement> be : a.getAsJsonObject("bones").entrySet()) {
				if (!be.getValue().isJsonObject())
					continue;
				JsonObject ch = be.getValue().getAsJsonObject();
				ClipSource.Channels jc = clip.joint(be.getKey());
				String w = where + " " + be.getKey();
				if (ch.has("rotation"))
					jc.rotation = track(ch.get("rotation"), 0, w);
				if (ch.has("position"))
					jc.position = track(ch.get("position"), 0, w);
				if (ch.has("scale"))
					jc.scale = track(ch.get("scale"), 1, w);
				// Bend is parsed like a transform track with default 0, then reshaped by
				// bendShaped.
				if (ch.has("bend"))
					jc.bend = bendTrack(ch.get("bend"), w);
			}
		}
		readTimed(a, "sound_effects", (t, v) -> clip.events.add(new ClipSource.Event(t, ClipSource.EventKind.SOUND,
				JsonValues.string(v.getAsJsonObject(), "effect", ""), null, null)));
		readTimed(a, "particle_effects", (t, v) -> {
			JsonObject o = v.getAsJsonObject();
			String locator = JsonValues.string(o, "locator", "");
			MolangExpr pre = JsonValues.optionalExpr(o, "pre_effect_script", where);
			clip.events.add(new ClipSource.Event(t, ClipSource.EventKind.PARTICLE,
					JsonValues.string(o, "effect", ""), locator.isEmpty() ? null : locator, pre));
		});
		readTimed(a, "timeline", (t, v) -> {
			String expr = v.getAsString();
			// The trimmed source text is kept alongside the parsed expression.
			clip.events.add(new ClipSource.Event(t, ClipSource.EventKind.INSTRUCTION, expr.trim(), null,
					JsonValues.expr(v, 0, where)));
		});
		return clip;
	}

	private static Track track(JsonElement ch, float def, String where) {
		List<Track.Key> keys = new ArrayList<>();
		// An object without "vector" is taken as time-keyed; anything else is a single static
		// value.
		if (ch.isJsonObject() && !isVectorObject(ch.getAsJsonObject())) {
			// time-keyed object form: { "0.0": [...], "0.5": { "post": [...], "lerp_mode": "catmullrom" } }
			for (Map.Entry<String, JsonElement> ke : ch.getAsJsonObject().entrySet()) {
				float time;
				try {
					// Keys that do not parse as numbers are ignored.
					time = Float.parseFloat(ke.getKey());
				} catch (NumberFormatException notAKey) {
					continue;
				}
				JsonElement v = ke.getValue();
				if (v.isJsonObject()) {
					JsonObject o = v.getAsJsonObject();
					MolangExpr[] pre = o.has("pre") ? JsonValues.exprs(o.get("pre"), def, where) : null;
					MolangExpr[] post = o.has("post") ? JsonValues.exprs(o.get("post"), def, where) : null;
					// If only one of pre or post is given, it fills both; with neither, the key is
					// dropped.
					if (pre == null)
						pre = post;
					if (post == null)
						post = pre;
					if (pre == null)
						continue;
					// A keyframe without "lerp_mode" interpolates linearly.
					Track.Interp interp = Track.Interp.byName(JsonValues.string(o, "lerp_mode", "linear"));
					keys.add(new Track.Key(time, pre, post, interp, null, null, null, null));
				} else {
					// A plain value becomes a linear key whose pre and post are the same.
					keys.add(Track.Key.of(time, JsonValues.exprs(v, def, where), Track.Interp.LINEAR));
				}
			}
		} else {
			// sugar: bare vector, or {"vector":[...]} -> a single static key at time 0
			JsonElement vec = ch.isJsonObject() ? ch.getAsJsonObject().get("vector") : ch;
			// The sugar form becomes one key at time 0.
			keys.add(Track.Key.of(0, JsonValues.exprs(vec, def, where), Track.Interp.LINEAR));
		}
		// Keys are passed in JSON iteration order; no sorting by time happens here.
		return new Track(keys);
	}

	private static Track bendTrack(JsonElement ch, String where) {
		return track(ch, 0, where).bendShaped();
	}

	private static boolean isVectorObject(JsonObject o) {
		return o.has("vector");
	}

	/**
	 * Each numeric key yields one call, or one call per element for an array, e.g. "1.5": [a, b]
	 * gives two calls at time 1.5. A missing member or a non-object member is skipped.
	 */
	private static void readTimed(JsonObject a, String member, BiConsumer<Float, JsonElement> each) {
		if (!a.has(member) || !a.get(member).isJsonObject())
			return;
		for (Map.Entry<String, JsonElement> ke : a.getAsJsonObject(member).entrySet()) {
			float time;
			try {
				time = Float.parseFloat(ke.getKey());
			} catch (NumberFormatException notAKey) {
				continue;
			}
			JsonElement v = ke.getValue();
			if (v.isJsonArray()) {
				for (JsonElement one : v.getAsJsonArray())
					each.accept(time, one);
			} else {
				each.accept(time, v);
			}
		}
	}
}

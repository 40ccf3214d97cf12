package net.lannetra.coolcatcanvas.api.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

/**
 * An in-memory Wavefront {@code .obj} model - the reader and renderer behind
 * {@link ObjModels}. Positions, texture coordinates and normals are parsed into three
 * pools and assembled into one triangulated corner stream per group
 * ({@code o}, {@code g} or {@code usemtl}), with the geometry's bounding box
 * computed along the way. Parsing is lenient (unknown lines and directives are
 * skipped) and {@link #parse} takes a plain {@link Reader}.
 */
public final class ObjModel {
	/** The model with no parts. */
	public static final ObjModel EMPTY = new ObjModel(List.of());
	/** full vertex stride: position (3) + uv (2) + normal (3). */
	private static final int STRIDE = 8;

	private final List<Part> parts;
	private final Map<String, Part> byName = new LinkedHashMap<>();
	private final Vector3f min = new Vector3f();
	private final Vector3f max = new Vector3f();
	private final int triangles;

	/**
	 * Box and triangle count are computed once here; with no corners min and max stay at zero.
	 */
	private ObjModel(List<Part> parts) {
		this.parts = List.copyOf(parts);
		int triangles = 0;
		boolean first = true;
		for (Part part : this.parts) {
			// With duplicate names the first part in file order is the one part(name) returns.
			this.byName.putIfAbsent(part.name(), part);
			triangles += part.triangles();
			// Steps one corner at a time and reads only its xyz.
			for (int at = 0; at < part.corners.length; at += STRIDE) {
				float x = part.corners[at], y = part.corners[at + 1], z = part.corners[at + 2];
				if (first) {
					this.min.set(x, y, z);
					this.max.set(x, y, z);
					first = false;
				} else {
					this.min.min(new Vector3f(x, y, z));
					this.max.max(new Vector3f(x, y, z));
				}
			}
		}
		this.triangles = triangles;
	}

	/** The model's groups in file order. */
	public List<Part> parts() {
		return this.parts;
	}

	/** A group by its name, or {@code null} when the file has none named that. */
	public Part part(String name) {
		return this.byName.get(name);
	}

	/** Whether the model has no triangles. */
	public boolean isEmpty() {
		return this.triangles == 0;
	}

	public int triangles() {
		return this.triangles;
	}

	/** The model-space bounding box, corner by corner. */
	public Vector3f min() {
		// Returns copies so callers cannot move the stored box.
		return new Vector3f(this.min);
	}

	public Vector3f max() {
		return new Vector3f(this.max);
	}

	/**
	 * Emits the whole model with white vertex colour and no overlay; transforms must already be
	 * applied to {@code pose}.
	 */
	public void submit(PoseStack pose, MultiBufferSource buffers, RenderType type, int light) {
		this.submit(pose, buffers, type, light, OverlayTexture.NO_OVERLAY, -1);
	}

	/** {@link #submit(PoseStack, MultiBufferSource, RenderType, int)} with an explicit overlay and
	 *  {@code 0xAARRGGBB} vertex colour. */
	public void submit(PoseStack pose, MultiBufferSource buffers, RenderType type, int light, int overlay, int argb) {
		// An empty model returns before asking the source for a buffer.
		if (this.isEmpty()) return;
		this.render(pose.last(), buffers.getBuffer(type), light, overlay, argb);
	}

	/**
	 * The low-level emitter: writes every group straight into a vertex {@link VertexConsumer consumer}
	 * using a pose.
	 */
	public void render(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int argb) {
		for (Part part : this.parts)
			part.render(pose, consumer, light, overlay, argb);
	}

	/**
	 * Parses a model from text.
	 */
	public static ObjModel parse(String text) {
		try {
			return parse(new StringReader(text));
		} catch (IOException impossible) {
			throw new IllegalStateException(impossible); // a StringReader does not throw
		}
	}

	/**
	 * Parses an obj from any {@link Reader}. Faces are fan-triangulated (the usual scheme for
	 * convex n-gons), negative indices and slash combinations (`v`, `v/vt`, `v//vn`,
	 * `v/vt/vn`) are resolved, vertices missing a normal get their face's geometric normal, and
	 * every face's winding is kept as the file states it. A malformed line throws
	 * {@link IllegalArgumentException} naming its line number.
	 */
	public static ObjModel parse(Reader reader) throws IOException {
		List<float[]> positions = new ArrayList<>();
		List<float[]> coordinates = new ArrayList<>();
		List<float[]> normals = new ArrayList<>();
		List<Part> parts = new ArrayList<>();
		// Faces before any o or g fall into a part named "default" with an empty material.
		String name = "default", material = "";
		FloatList corners = new FloatList();

		BufferedReader lines = reader instanceof BufferedReader buffered ? buffered : new BufferedReader(reader);
		int number = 0;
		for (String line, trimmed; (line = lines.readLine()) != null; ) {
			number++;
			// A '#' anywhere cuts the rest of the line, including inside a group or material name.
			int comment = line.indexOf('#');
			trimmed = (comment >= 0 ? line.substring(0, comment) : line).trim();
			if (trimmed.isEmpty()) continue;
			String[] words = trimmed.split("\\s+");
			try {
				switch (words[0]) {
					// Extra values are ignored; missing ones throw and are reported with the line
					// number below.
					case "v" -> positions.add(new float[]{
							Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])});
					case "vt" -> coordinates.add(new float[]{
							Float.parseFloat(words[1]), words.length > 2 ? Float.parseFloat(words[2]) : 0.0f});
					case "vn" -> normals.add(new float[]{
							Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])});
					case "o", "g", "usemtl" -> { // group boundary: seal the open part
						// A directive with no faces since the last one creates no part, so parts
						// are never empty.
						if (corners.size > 0) { parts.add(new Part(name, material, corners.toArray())); corners = new FloatList(); }
						// Taken from the trimmed line rather than the words, so a name keeps its
						// inner spaces: "o left arm" gives "left arm".
						String given = words.length > 1 ? trimmed.substring(words[0].length()).trim() : "";
						// usemtl keeps the current name and o or g keep the current material.
						if (words[0].equals("usemtl")) material = given;
						else name = given.isEmpty() ? "default" : given;
					}
					case "f" -> face(words, positions, coordinates, normals, corners);
					default -> {} // other directives, mtllib included, are skipped
				}
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("line " + number + " (\"" + trimmed + "\"): " + e, e);
			}
		}
		if (corners.size > 0) parts.add(new Part(name, material, corners.toArray()));
		// A file with vertices but no faces still yields the shared EMPTY model.
		return parts.isEmpty() ? EMPTY : new ObjModel(parts);
	}

	/** Triangulates one face into the open part's corner stream. */
	private static void face(String[] words, List<float[]> positions, List<float[]> coordinates, List<float[]> normals, FloatList out) {
		int count = words.length - 1;
		// Points and lines as faces are skipped.
		if (count < 3) return;
		float[][] corner = new float[count][]; // position xyz + uv + normal xyz, ready to fan
		boolean flat = false;
		for (int i = 0; i < count; i++) {
			// The -1 limit keeps trailing empty fields, so "3//" splits into "3", "", "".
			String[] indices = words[i + 1].split("/", -1); // v, v/vt, v//vn, v/vt/vn
			float[] position = at(positions, indices[0]);
			float[] coordinate = indices.length > 1 && !indices[1].isEmpty() ? at(coordinates, indices[1]) : null;
			float[] normal = indices.length > 2 && !indices[2].isEmpty() ? at(normals, indices[2]) : null;
			// One corner without a normal makes the whole face flat, replacing normals the other
			// corners did give.
			flat |= normal == null;
			// A missing vt becomes uv (0, 0); the (0, 1, 0) normal is overwritten by the flat
			// branch below.
			corner[i] = new float[]{position[0], position[1], position[2],
					coordinate == null ? 0.0f : coordinate[0], coordinate == null ? 0.0f : 1.0f - coordinate[1], // obj's v axis points up - flip it
					normal == null ? 0.0f : normal[0], normal == null ? 1.0f : normal[1], normal == null ? 0.0f : normal[2]};
		}
		if (flat) { // a corner lacks vn - use the face's geometric normal (up when degenerate)
			Vector3f a = new Vector3f(corner[0][0], corner[0][1], corner[0][2]);
			// (b - a) x (c - a) follows winding: a=(0,0,0), b=(1,0,0), c=(0,1,0) gives (0,0,1).
			Vector3f geometric = new Vector3f(corner[1][0], corner[1][1], corner[1][2]).sub(a)
					.cross(new Vector3f(corner[2][0], corner[2][1], corner[2][2]).sub(a));
			if (geometric.lengthSquared() > 0) geometric.normalize(); else geometric.set(0, 1, 0);
			for (float[] each : corner) { each[5] = geometric.x; each[6] = geometric.y; each[7] = geometric.z; }
		}
		// Fan from corner 0: a quad gives (0,1,2) and (0,2,3), count - 2 triangles.
		for (int i = 1; i + 1 < count; i++) { out.add(corner[0]); out.add(corner[i]); out.add(corner[i + 1]); }
	}

	/** Resolves a (possibly negative, 1-based) obj index into the pool. */
	private static float[] at(List<float[]> pool, String index) {
		// 1-based from the start, or negative from the end of what has been read so far: with 5
		// entries, 3 is index 2 and -1 is index 4; 0 throws.
		int resolved = Integer.parseInt(index);
		return pool.get(resolved > 0 ? resolved - 1 : pool.size() + resolved);
	}

	/** One group of the model, its corners already fanned into draw order. */
	public static final class Part {
		private final String name;
		private final String material;
		private final float[] corners; // STRIDE floats per corner, three corners per triangle

		private Part(String name, String material, float[] corners) {
			this.name = name;
			this.material = material;
			this.corners = corners;
		}

		public String name() {
			return this.name;
		}

		/** The part's {@code usemtl} name, or empty when none was set. */
		public String material() {
			return this.material;
		}

		public int triangles() {
			// Each triangle is 24 floats.
			return this.corners.length / (STRIDE * 3);
		}

		/** Emits this part alone, with the {@link ObjModel#submit} conventions. */
		public void submit(PoseStack pose, MultiBufferSource buffers, RenderType type, int light, int overlay, int argb) {
			this.render(pose.last(), buffers.getBuffer(type), light, overlay, argb);
		}

		/** Writes this part straight into a vertex {@link VertexConsumer consumer} using a pose. */
		public void render(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int argb) {
			float[] corners = this.corners;
			for (int triangle = 0; triangle < corners.length; triangle += STRIDE * 3) {
				vertex(pose, consumer, corners, triangle, light, overlay, argb);
				vertex(pose, consumer, corners, triangle + STRIDE, light, overlay, argb);
				vertex(pose, consumer, corners, triangle + STRIDE * 2, light, overlay, argb);
				vertex(pose, consumer, corners, triangle + STRIDE * 2, light, overlay, argb); // repeated corner makes each triangle a degenerate quad
			}
		}

		private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float[] corners, int at, int light, int overlay, int argb) {
			// Normals go through the pose's normal matrix.
			consumer.addVertex(pose, corners[at], corners[at + 1], corners[at + 2]) // position
					.setColor(argb)
					.setUv(corners[at + 3], corners[at + 4]) // uv
					.setOverlay(overlay)
					.setLight(light)
					.setNormal(pose, corners[at + 5], corners[at + 6], corners[at + 7]); // normal
		}
	}

	/** Growable float accumulator - one per part while parsing. */
	private static final class FloatList {
		/**
		 * Starts with room for 32 triangles (768 floats).
		 */
		private float[] values = new float[STRIDE * 3 * 32];
		private int size;

		void add(float[] corner) {
			// One doubling is enough because a corner is never longer than the array.
			if (this.size + corner.length > this.values.length)
				this.values = Arrays.copyOf(this.values, this.values.length * 2);
			System.arraycopy(corner, 0, this.values, this.size, corner.length);
			this.size += corner.length;
		}

		/** Trimmed to the filled prefix. */
		float[] toArray() {
			return Arrays.copyOf(this.values, this.size);
		}
	}
}

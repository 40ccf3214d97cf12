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
 * A Wavefront {@code .obj} model parsed once into submittable triangles.
 *
 * <p>Parsing flattens the model into {@link Part}s, split at every {@code o}, {@code g}
 * and {@code usemtl} statement, named from {@code o}/{@code g} and each carrying
 * its {@code usemtl} material; per-face normals are generated from winding when the
 * file declares none. Smoothing groups are ignored.
 *
 * <p>Triangles are submitted through a {@link RenderType} under the given pose;
 * {@code mtllib} files are not read — bring your own texture and tint.
 */
public final class ObjModel {
    private static final int STRIDE = 8; // x,y,z, u,v, nx,ny,nz per corner
    /**
     * Shared result for any source with no faces, so its bounds stay at the origin and it has no
     * parts.
     */
    public static final ObjModel EMPTY = new ObjModel(List.of());

    private final List<Part> parts;
    private final Map<String, Part> byName = new LinkedHashMap<>();
    private final Vector3f min = new Vector3f();
    private final Vector3f max = new Vector3f();
    private final int triangles;

    private ObjModel(List<Part> parts) {
        // An immutable copy, so parts() can hand out the list itself.
        this.parts = List.copyOf(parts);
        int count = 0;
        boolean first = true;
        for (Part part : this.parts) {
            // When names repeat, part(name) keeps the earliest part.
            byName.putIfAbsent(part.name, part);
            count += part.triangles();
            for (int at = 0; at < part.corners.length; at += STRIDE) {
                float x = part.corners[at], y = part.corners[at + 1], z = part.corners[at + 2];
                // The first corner seeds both bounds, so a model that lies away from the origin
                // does not stretch its box to (0,0,0).
                if (first) { min.set(x, y, z); max.set(x, y, z); first = false; }
                else { min.min(new Vector3f(x, y, z)); max.max(new Vector3f(x, y, z)); }
            }
        }
        this.triangles = count;
    }

    /** The flattened parts in file order. */
    public List<Part> parts() {
        return parts;
    }

    /** The first part with this name (its {@code o}/{@code g} statement). */
    public Part part(String name) {
        return byName.get(name);
    }

    public boolean isEmpty() {
        return triangles == 0;
    }

    public int triangles() {
        return triangles;
    }

    /** Inclusive bounding-box corner. */
    public Vector3f min() {
        // A copy, so callers cannot move the stored bounds.
        return new Vector3f(min);
    }

    /** Inclusive bounding-box corner. */
    public Vector3f max() {
        return new Vector3f(max);
    }

    /** Draws the whole model with white tint and no overlay. */
    public void submit(PoseStack poseStack, MultiBufferSource buffers, RenderType renderType, int packedLight) {
        submit(poseStack, buffers, renderType, packedLight, OverlayTexture.f_118083_, 0xFFFFFFFF);
    }

    /** Draws every part under the current pose. */
    public void submit(PoseStack poseStack, MultiBufferSource buffers, RenderType renderType, int packedLight,
                       int packedOverlay, int argb) {
        // Skips fetching a buffer when there is nothing to write.
        if (isEmpty()) return;
        render(poseStack.m_85850_(), buffers.m_6299_(renderType), packedLight, packedOverlay, argb);
    }

    /** Writes every part to an existing stream. */
    public void render(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int packedOverlay, int argb) {
        for (Part part : parts) part.render(pose, consumer, packedLight, packedOverlay, argb);
    }

    // ---- loading ----

    /** Parses an already-decoded {@code .obj} document. */
    public static ObjModel parse(String source) {
        try {
            return parse(new StringReader(source));
        } catch (IOException e) {
            // A StringReader raises IOException only after it is closed, and this one never is.
            throw new IllegalStateException(e);
        }
    }

    /** Parses a {@code .obj} stream; the reader is not closed. */
    public static ObjModel parse(Reader input) throws IOException {
        List<float[]> positions = new ArrayList<>();
        List<float[]> coordinates = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        List<Part> parts = new ArrayList<>();
        String name = "default";
        String material = "";
        FloatList corners = new FloatList();
        // An existing BufferedReader is reused rather than wrapped a second time.
        BufferedReader reader = input instanceof BufferedReader buffered ? buffered : new BufferedReader(input);
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            int comment = line.indexOf('#');
            // A '#' anywhere ends the line, even inside a name.
            line = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (line.isEmpty()) continue;
            // The trimmed line is not empty here, so words[0] is a real keyword.
            String[] words = line.split("\\s+");
            try {
                switch (words[0]) {
                    case "v" -> positions.add(new float[]{
                            Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])});
                    case "vt" -> coordinates.add(new float[]{
                            Float.parseFloat(words[1]),
                            words.length > 2 ? Float.parseFloat(words[2]) : 0f});
                    case "vn" -> normals.add(new float[]{
                            Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])});
                    // Triangles read so far are flushed under the name and material in force when
                    // they were read. Back-to-back statements with no faces between them add no
                    // empty part.
                    case "o", "g", "usemtl" -> {
                        if (corners.size > 0) {
                            parts.add(new Part(name, material, corners.toArray()));
                            corners = new FloatList();
                        }
                        // Taken from the raw line so inner spaces survive: "g left arm" is named
                        // "left arm". A bare "usemtl" clears the material.
                        String given = words.length > 1 ? line.substring(words[0].length()).trim() : "";
                        if (words[0].equals("usemtl")) material = given;
                        else name = given.isEmpty() ? "default" : given;
                    }
                    case "f" -> face(words, positions, coordinates, normals, corners);
                    default -> { /* mtllib, smoothing groups and other unsupported statements */ }
                }
            } catch (RuntimeException e) {
                // Missing words, bad numbers and out-of-range indices are all reported with the
                // 1-based line number.
                throw new IllegalArgumentException("line " + number + " (\"" + line + "\"): " + e, e);
            }
        }
        // Flushes the last group, which no statement closes.
        if (corners.size > 0) parts.add(new Part(name, material, corners.toArray()));
        return parts.isEmpty() ? EMPTY : new ObjModel(parts);
    }

    private static void face(String[] words, List<float[]> positions, List<float[]> coordinates,
                             List<float[]> normals, FloatList out) {
        int count = words.length - 1;
        if (count < 3) return; // points and lines carry no surface
        float[][] corner = new float[count][];
        boolean flat = false;
        for (int i = 0; i < count; i++) {
            // The -1 limit keeps empty fields: "1//3" gives ["1", "", "3"] and "1/2/" keeps its
            // trailing "".
            String[] indices = words[i + 1].split("/", -1);
            float[] position = at(positions, indices[0]);
            float[] coordinate = indices.length > 1 && !indices[1].isEmpty() ? at(coordinates, indices[1]) : null;
            float[] normal = indices.length > 2 && !indices[2].isEmpty() ? at(normals, indices[2]) : null;
            // One corner without a normal is enough to make the whole face flat.
            flat |= normal == null;
            // .obj v-axis is bottom-up; textures are sampled top-down, hence 1 - v
            corner[i] = new float[]{position[0], position[1], position[2],
                    coordinate == null ? 0f : coordinate[0], coordinate == null ? 0f : 1f - coordinate[1],
                    normal == null ? 0f : normal[0], normal == null ? 1f : normal[1], normal == null ? 0f : normal[2]};
        }
        if (flat) { // any corner without a normal gives the whole face the normal from its winding
            Vector3f a = new Vector3f(corner[0][0], corner[0][1], corner[0][2]);
            // (b - a) x (c - a): a=(0,0,0), b=(1,0,0), c=(0,1,0) gives (0,0,1), so
            // counter-clockwise corners face the viewer. Only the first three corners are used.
            Vector3f normal = new Vector3f(corner[1][0], corner[1][1], corner[1][2]).sub(a)
                    .cross(new Vector3f(corner[2][0], corner[2][1], corner[2][2]).sub(a));
            // Collinear or repeated corners give a zero vector, which falls back to straight up.
            if (normal.lengthSquared() > 0f) normal.normalize(); else normal.set(0f, 1f, 0f);
            for (float[] each : corner) { each[5] = normal.x; each[6] = normal.y; each[7] = normal.z; }
        }
        // n corners give n - 2 triangles: a quad 1 2 3 4 becomes (1,2,3) and (1,3,4), which is
        // correct for convex faces only.
        for (int i = 1; i + 1 < count; i++) { // fan triangulation
            out.add(corner[0]);
            out.add(corner[i]);
            out.add(corner[i + 1]);
        }
    }

    private static float[] at(List<float[]> list, String index) {
        int i = Integer.parseInt(index);
        // Indices are 1-based. -1 is the last element read so far, and 0 fails as out of range.
        return list.get(i > 0 ? i - 1 : list.size() + i); // negative indices count from the end
    }

    /** One flattened group: a submittable triangle list. */
    public static final class Part {
        private final String name;
        private final String material;
        private final float[] corners; // STRIDE floats per corner, three per triangle

        private Part(String name, String material, float[] corners) {
            this.name = name;
            this.material = material;
            this.corners = corners;
        }

        public String name() {
            return name;
        }

        /** The {@code usemtl} statement in force (empty when none). */
        public String material() {
            return material;
        }

        public int triangles() {
            // 24 floats per triangle.
            return corners.length / (STRIDE * 3);
        }

        public void submit(PoseStack poseStack, MultiBufferSource buffers, RenderType renderType,
                           int packedLight, int packedOverlay, int argb) {
            render(poseStack.m_85850_(), buffers.m_6299_(renderType), packedLight, packedOverlay, argb);
        }

        public void render(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int packedOverlay, int argb) {
            float[] corners = this.corners;
            // Each step moves one triangle, 3 × STRIDE floats.
            for (int triangle = 0; triangle < corners.length; triangle += STRIDE * 3) {
                vertex(pose, consumer, corners, triangle, packedLight, packedOverlay, argb);
                vertex(pose, consumer, corners, triangle + STRIDE, packedLight, packedOverlay, argb);
                vertex(pose, consumer, corners, triangle + STRIDE * 2, packedLight, packedOverlay, argb);
                // last corner repeated: each triangle is emitted as a degenerate quad
                vertex(pose, consumer, corners, triangle + STRIDE * 2, packedLight, packedOverlay, argb);
            }
        }

        private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float[] c, int at,
                                   int packedLight, int packedOverlay, int argb) {
            // Corner layout: floats 0–2 position, 3–4 texture coordinate, 5–7 normal.
            consumer.m_252986_(pose.m_252922_(), c[at], c[at + 1], c[at + 2])
                    .m_193479_(argb).m_7421_(c[at + 3], c[at + 4])
                    .m_86008_(packedOverlay).m_85969_(packedLight)
                    .m_252939_(pose.m_252943_(), c[at + 5], c[at + 6], c[at + 7]).m_5752_();
        }
    }

    /** Plain growable float buffer. */
    private static final class FloatList {
        /**
         * Starts with room for 32 triangles (768 floats).
         */
        private float[] values = new float[STRIDE * 3 * 32];
        private int size;

        void add(float[] corner) {
            // One doubling is enough, since a corner (8 floats) is always smaller than the
            // capacity.
            if (size + corner.length > values.length) values = Arrays.copyOf(values, values.length * 2);
            System.arraycopy(corner, 0, values, size, corner.length);
            size += corner.length;
        }

        float[] toArray() {
            // Trimmed to size; the returned array belongs to the new Part.
            return Arrays.copyOf(values, size);
        }
    }
}

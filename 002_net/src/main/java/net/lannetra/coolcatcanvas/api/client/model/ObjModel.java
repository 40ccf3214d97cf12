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

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

/**
 * An OBJ model parsed into flat per-corner vertex data, split into named parts, ready to be submitted or written
 * into a vertex consumer.
 *
 * <p>Parsing happens once; drawing only walks the stored arrays (see {@link ObjModels} for loading a model by
 * resource).
 *
 * @implNote Supported OBJ input: {@code v}, {@code vt}, {@code vn}, {@code usemtl}, polygon {@code f} (fanned into triangles), with {@code o}
 * and {@code g} grouping parts. Materials are named but not loaded — bind the texture yourself; the model records which one each part wants.
 */
public final class ObjModel {

    /** The model with nothing in it. Submitting it draws nothing. */
    public static final ObjModel EMPTY = new ObjModel(List.of());

    /** x, y, z, u, v, nx, ny, nz — per corner. */
    private static final int STRIDE = 8;

    private final List<Part> parts;
    private final Map<String, Part> byName = new LinkedHashMap<>();
    private final Vector3f min = new Vector3f();
    private final Vector3f max = new Vector3f();
    private final int triangles;

    private ObjModel(List<Part> parts) {
        this.parts = List.copyOf(parts);
        int count = 0;
        boolean first = true;
        for (Part part : this.parts) {
            // Several parts can share a name, for example when usemtl splits one group. The first
            // keeps the name, so part(name) returns it and the later ones are reachable only
            // through parts().
            this.byName.putIfAbsent(part.name, part);
            count += part.triangles();
            for (int at = 0; at < part.corners.length; at += STRIDE) {
                float x = part.corners[at + 0], y = part.corners[at + 1], z = part.corners[at + 2];
                // The first corner seeds both bounds, because starting from zero would stretch the
                // box to the origin. A model with no corners keeps both at (0, 0, 0).
                if (first) { this.min.set(x, y, z); this.max.set(x, y, z); first = false; }
                else { this.min.min(new Vector3f(x, y, z)); this.max.max(new Vector3f(x, y, z)); }
            }
        }
        this.triangles = count;
    }

    public List<Part> parts() { return this.parts; }

    /**
     * Returns null when no part has that name.
     */
    public Part part(String name) { return this.byName.get(name); }

    public boolean isEmpty() { return this.triangles == 0; }

    public int triangles() { return this.triangles; }

    /** The model's bounds in its own space. */
    public Vector3f min() { return new Vector3f(this.min); }

    /**
     * Both bounds are handed out as copies, so callers cannot move the stored box.
     */
    public Vector3f max() { return new Vector3f(this.max); }

    // ===== Drawing =====

    /** Draws every part with the given render type, lit by {@code light}. */
    public void submit(PoseStack pose, SubmitNodeCollector nodes, RenderType type, int light) {
        // No overlay and opaque white leave the texture's own colours as they are.
        this.submit(pose, nodes, type, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
    }

    /** Draws every part with the given render type, lit and tinted. */
    public void submit(PoseStack pose, SubmitNodeCollector nodes, RenderType type, int light, int overlay, int color) {
        // An empty model queues no geometry node at all.
        if (!this.isEmpty()) {
            nodes.submitCustomGeometry(pose, type, (last, consumer) -> this.render(last, consumer, light, overlay, color));
        }
    }

    /** Writes every part into an already-opened consumer — for callers batching their own streams. */
    public void render(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
        for (Part part : this.parts) {
            part.render(pose, consumer, light, overlay, color);
        }
    }

    // ===== Parsing =====

    /** Parses OBJ text. */
    public static ObjModel parse(String text) {
        // A StringReader never throws IOException, so this catch only satisfies the compiler.
        try {
            return parse(new StringReader(text));
        } catch (IOException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
    }

    /**
     * Parses OBJ from a reader. The reader is read but never closed — the caller opened it, the caller closes it.
     *
     * @throws IllegalArgumentException on a malformed line, naming the line.
     */
    public static ObjModel parse(Reader reader) throws IOException {
        List<float[]> positions = new ArrayList<>();
        List<float[]> coords = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        List<Part> parts = new ArrayList<>();

        // Faces before any o or g line land in a part called "default", with an empty material
        // until a usemtl.
        String name = "default";
        String material = "";
        FloatList corners = new FloatList();

        // A reader that is already buffered is used as is rather than wrapped twice.
        BufferedReader in = reader instanceof BufferedReader buffered ? buffered : new BufferedReader(reader);
        int lineNumber = 0;
        for (String line; (line = in.readLine()) != null; ) {
            lineNumber++;
            // Comments and blank lines are skipped. Everything else that fails to parse is reported with its
            // line number.
            int comment = line.indexOf('#');
            // A '#' anywhere cuts the rest of the line, even inside a name.
            if (comment >= 0) line = line.substring(0, comment);
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] tokens = line.split("\\s+");
            try {
                switch (tokens[0]) {
                    // Fewer than three numbers throws here and is reported with its line below.
                    // Extra numbers, such as w, are ignored.
                    case "v" -> positions.add(new float[] { Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3]) });

                    // A vt with only u gets v = 0, which the face parser then flips to 1.
                    case "vt" -> coords.add(new float[] { Float.parseFloat(tokens[1]), tokens.length > 2 ? Float.parseFloat(tokens[2]) : 0f });

                    case "vn" -> normals.add(new float[] { Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3]) });

                    case "o", "g", "usemtl" -> {
                        // A new group closes the part being filled, so every part keeps one name and one material.
                        if (corners.size > 0) {
                            parts.add(new Part(name, material, corners.toArray()));
                            corners = new FloatList();
                        }
                        // Taken from the line, not the tokens, so a name keeps its inner spaces.
                        String rest = tokens.length > 1 ? line.substring(tokens[0].length()).trim() : "";
                        // usemtl keeps the current name and o or g keep the current material, so
                        // each carries over into the next part.
                        if (tokens[0].equals("usemtl")) material = rest;
                        else name = rest.isEmpty() ? "default" : rest;
                    }

                    case "f" -> parseFace(tokens, positions, coords, normals, corners);
                    // vp, s, mtllib, l, curves… — not geometry this model carries, and not errors either.
                    default -> {
                    }
                }
            } catch (RuntimeException e) {
                // Covers bad numbers and out-of-range indices alike, such as a face that refers to
                // a vertex not yet read.
                throw new IllegalArgumentException("line " + lineNumber + " (\"" + line + "\"): " + e, e);
            }
        }
        // The last part has no closing group line, so it is flushed here.
        if (corners.size > 0) parts.add(new Part(name, material, corners.toArray()));
        // A file with vertices but no faces still yields the shared EMPTY.
        return parts.isEmpty() ? EMPTY : new ObjModel(parts);
    }

    private static void parseFace(String[] tokens, List<float[]> positions, List<float[]> coords, List<float[]> normals, FloatList out) {
        int count = tokens.length - 1;
        if (count < 3) return; // A face with fewer than three corners is not a face.
        float[][] poly = new float[count][];
        boolean faceted = false;
        for (int i = 0; i < count; ++i) {
            // The -1 limit keeps empty fields, so "1//3" gives ["1", "", "3"] and the empty
            // coordinate is skipped, not parsed.
            String[] ref = tokens[i + 1].split("/", -1);
            float[] position = at(positions, ref[0]);
            float[] coord = ref.length > 1 && !ref[1].isEmpty() ? at(coords, ref[1]) : null;
            float[] normal = ref.length > 2 && !ref[2].isEmpty() ? at(normals, ref[2]) : null;
            // One corner without a normal is enough for the whole face to get the flat normal,
            // overwriting normals given on its other corners.
            faceted |= normal == null;
            // OBJ's v runs up from the bottom; the texture's v runs down from the top, so the axis is flipped here.
            poly[i] = new float[] {
                    position[0], position[1], position[2],
                    coord == null ? 0f : coord[0],
                    coord == null ? 0f : 1f - coord[1],
                    normal == null ? 0f : normal[0], normal == null ? 1f : normal[1], normal == null ? 0f : normal[2]
            };
        }
        if (faceted) {
            // A face missing normals gets the flat normal of its first three corners, or straight up if they
            // are degenerate.
            Vector3f a = new Vector3f(poly[0][0], poly[0][1], poly[0][2]);
            Vector3f b = new Vector3f(poly[1][0], poly[1][1], poly[1][2]);
            Vector3f c = new Vector3f(poly[2][0], poly[2][1], poly[2][2]);
            // Counter-clockwise corners give a normal facing the viewer: a=(0,0,0), b=(1,0,0),
            // c=(0,1,0) gives (0,0,1). sub changes b and c in place, which is fine because they
            // are not used again.
            Vector3f normal = b.sub(a).cross(c.sub(a));
            if (normal.lengthSquared() > 0f) normal.normalize();
            else normal.set(0f, 1f, 0f);
            for (float[] corner : poly) { corner[5] = normal.x; corner[6] = normal.y; corner[7] = normal.z; }
        }
        // Fan the polygon: (0, i, i+1) keeps the polygon's winding for every triangle.
        for (int i = 1; i + 1 < count; ++i) {
            // A face of n corners gives n - 2 triangles; a pentagon gives (0,1,2), (0,2,3),
            // (0,3,4).
            out.add(poly[0]);
            out.add(poly[i]);
            out.add(poly[i + 1]);
        }
    }

    /** OBJ indices are 1-based, optionally relative to the end, and {@code index/} is a valid "no normal". */
    private static float[] at(List<float[]> list, String index) {
        // With 10 positions read, "3" is the third and "-1" the tenth. "0" lands one past the end
        // and throws.
        int i = Integer.parseInt(index);
        return list.get(i > 0 ? i - 1 : list.size() + i);
    }

    // ===== Part =====

    /** One named group of a model — a drawable stream. */
    public static final class Part {

        private final String name;
        private final String material;
        /** STRIDE floats per corner, three corners per triangle. */
        private final float[] corners;

        private Part(String name, String material, float[] corners) {
            this.name = name; this.material = material; this.corners = corners;
        }

        public String name() { return this.name; }

        /** The material the OBJ asked for, by name and untouched — binding it is the caller's job. */
        public String material() { return this.material; }

        /**
         * 24 floats per triangle, so 48 floats are 2 triangles.
         */
        public int triangles() { return this.corners.length / STRIDE / 3; }

        /** Draws just this part, lit by {@code light}, tinted by {@code color}. */
        public void submit(PoseStack pose, SubmitNodeCollector nodes, RenderType type, int light, int overlay, int color) {
            // Parts are only built with at least one whole triangle, so unlike ObjModel.submit
            // this needs no empty check.
            nodes.submitCustomGeometry(pose, type, (last, consumer) -> this.render(last, consumer, light, overlay, color));
        }

        public void render(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            float[] c = this.corners;
            // Each step covers one triangle: three corners of STRIDE floats.
            for (int at = 0; at < c.length; at += STRIDE * 3) {
                vertex(pose, consumer, c, at, light, overlay, color);
                vertex(pose, consumer, c, at + STRIDE, light, overlay, color);
                vertex(pose, consumer, c, at + STRIDE * 2, light, overlay, color);
                // The fourth vertex repeats the third, so each triangle is written as a quad with two
                // coinciding corners.
                vertex(pose, consumer, c, at + STRIDE * 2, light, overlay, color);
            }
        }

        /**
         * c[at] to c[at + 7] is one corner: position, uv, then normal. Only the position and the
         * normal go through the pose.
         */
        private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float[] c, int at, int light, int overlay, int color) {
            consumer.addVertex(pose, c[at], c[at + 1], c[at + 2])
                    .setColor(color)
                    .setUv(c[at + 3], c[at + 4])
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, c[at + 5], c[at + 6], c[at + 7]);
        }
    }

    /** An amortized-O(1) float accumulator, so parsing does not leave a trail of boxed lists behind. */
    private static final class FloatList {
        /**
         * Starts with room for 32 triangles, which is 768 floats.
         */
        private float[] values = new float[STRIDE * 3 * 32];
        private int size;

        void add(float[] corner) {
            // Doubling once is always enough, since every corner is STRIDE floats, far below the
            // capacity.
            if (this.size + corner.length > this.values.length) this.values = Arrays.copyOf(this.values, this.values.length * 2);
            System.arraycopy(corner, 0, this.values, this.size, corner.length);
            this.size += corner.length;
        }

        /**
         * Trimmed to the exact size, so a Part's array is a whole number of triangles.
         */
        float[] toArray() { return Arrays.copyOf(this.values, this.size); }
    }
}

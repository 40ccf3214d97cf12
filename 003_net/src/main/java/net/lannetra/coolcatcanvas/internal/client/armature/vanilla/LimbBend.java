package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.lannetra.coolcatcanvas.internal.client.render.Poses;
import net.lannetra.coolcatcanvas.internal.mixin.client.armature.ModelPartAccessor;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Analytic cuboid bending.
 *
 * <p>
 * Quads without an edge running purely along y (the caps) are emitted as single bent quads.
 * Side quads are cut at every level of the bend band and each resulting strip is bent, so the
 * side follows the curve instead of shearing.
 *
 * <p>
 * Points are bent around a circle in the plane spanned by y and the horizontal direction
 * {@code (dx, dz)}:
 *
 * <pre>
 * y at or below start : unchanged
 * inside band         : angle = amount * (y - start) / (end - start)
 * y at or above end   : rotated rigidly by amount and continued along the bent tangent
 * </pre>
 */
public final class LimbBend {

    /** Number of slices the bend band is cut into. */
    private static final int SLICES = 6;
    /**
     * Holds y0, at most SLICES + 1 cuts inside the band, and y1, so SLICES + 3 entries is the most
     * levels() can write.
     */
    private static final float[] LEVELS = new float[SLICES + 3];

    /**
     * Scratch state shared by every call, so draw must not run concurrently or re-enter itself.
     * NORMAL is written by turnNormal and read by each emit that follows.
     */
    private static final Vector3f POSITION = new Vector3f();
    private static final Vector3f NORMAL = new Vector3f();
    private static final Vector3f OUT = new Vector3f();
    private static final float[] CORNER = new float[5];

    private LimbBend() {}

    /**
     * The bend band for a part: centred on the middle of its cubes' y range, a third of that
     * range tall (at least one unit). Returns zeros for a part with no cubes.
     */
    public static float[] zone(ModelPart part) {
        // Example: cubes spanning y 0 to 12 give middle 6 and half 2, so the band is 4 to 8. The
        // 0.5 floor on half keeps the band at least one unit tall.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ModelPart.Cube cube : BendablePart.of(part).coolcatlib$cubes()) {
            min = Math.min(min, cube.minY);
            max = Math.max(max, cube.maxY);
        }
        // The sentinels survive only when the part has no cubes.
        if (min > max) return new float[]{0.0F, 0.0F};
        float middle = (min + max) * 0.5F;
        float half = Math.max(0.5F, (max - min) / SLICES);
        return new float[]{middle - half, middle + half};
    }

    /**
     * Emit the bent cubes of {@code bend}.
     */
    public static void draw(BendablePart bend, PoseStack.Pose pose, VertexConsumer buffer,
            int light, int overlay, int color) {
        float amount = bend.coolcatlib$bendAmount();
        float direction = bend.coolcatlib$bendDirection();
        float start = bend.coolcatlib$bendStart();
        float end = bend.coolcatlib$bendEnd();
        // Horizontal bend direction.
        float dx = (float) Math.sin(direction);
        // Direction 0 gives (0, -1), so the bend points toward -z.
        float dz = (float) -Math.cos(direction);
        Matrix4f matrix = pose.pose();
        for (ModelPart.Cube cube : bend.coolcatlib$cubes()) {
            for (ModelPart.Polygon polygon : cube.polygons) {
                ModelPart.Vertex[] corners = polygon.vertices;
                int along = alongEdge(corners);
                if (along < 0) {
                    // A cap: every corner shares one height, so it stays a single quad.
                    float y = corners[0].pos.y();
                    // A cap has one height, so one angle and one normal serve all its corners.
                    // turnNormal must run before emit, which reads NORMAL.
                    float angle = angleAt(y, amount, start, end);
                    turnNormal(polygon.normal, angle, dx, dz, pose);
                    for (ModelPart.Vertex corner : corners)
                        emit(corner.pos.x(), corner.pos.y(), corner.pos.z(),
                                corner.u, corner.v,
                                amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
                    continue;
                }

                // A side: cut it at every level and bend each strip. Edge aFrom->aTo runs
                // along y; bFrom->bTo is the opposite edge.
                ModelPart.Vertex aFrom = corners[along];
                // Masking with 3 wraps the index, so along 3 gives aTo at corner 0. bFrom lies
                // next to aFrom and bTo next to aTo, so a shared t cuts both edges at the same
                // height.
                ModelPart.Vertex aTo = corners[(along + 1) & 3];
                ModelPart.Vertex bFrom = corners[(along + 3) & 3];
                ModelPart.Vertex bTo = corners[(along + 2) & 3];
                // The levels are sorted from the lower end of the edge to the upper end.
                int levels = levels(
                        Math.min(aFrom.pos.y(), aTo.pos.y()),
                        Math.max(aFrom.pos.y(), aTo.pos.y()), start, end);
                // Walk the levels in the edge's own direction to keep the original winding.
                boolean down = aTo.pos.y() > aFrom.pos.y();
                // With n levels there are n - 1 strips. A side entirely outside the band yields
                // two levels and one strip.
                for (int i = 0; i + 1 < levels; i++) {
                    float from = down ? LEVELS[i] : LEVELS[levels - 1 - i];
                    float to = down ? LEVELS[i + 1] : LEVELS[levels - 2 - i];
                    // The denominator is never near zero because alongEdge only accepts edges
                    // whose y span exceeds CORNER_EPSILON.
                    float t0 = (from - aFrom.pos.y()) / (aTo.pos.y() - aFrom.pos.y());
                    float t1 = (to - aFrom.pos.y()) / (aTo.pos.y() - aFrom.pos.y());
                    // Each strip gets one normal, taken at its mid height.
                    turnNormal(polygon.normal, angleAt((from + to) * 0.5F, amount, start, end),
                            dx, dz, pose);
                    // Emitted in the order t0, t1 on edge a, then t1, t0 on edge b. This follows
                    // the corner order along to along + 3 and keeps the face's winding.
                    emitBetween(aFrom, aTo, t0, amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
                    emitBetween(aFrom, aTo, t1, amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
                    emitBetween(bFrom, bTo, t1, amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
                    emitBetween(bFrom, bTo, t0, amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
                }
            }
        }
    }

    /** The index of the first corner whose edge to the next corner runs purely along y, or -1. */
    private static int alongEdge(ModelPart.Vertex[] corners) {
        // Non-quads are treated like caps and emitted in one piece.
        if (corners.length != 4) return -1;
        for (int i = 0; i < 4; i++) {
            ModelPart.Vertex from = corners[i];
            ModelPart.Vertex to = corners[(i + 1) & 3];
            // The edge must change by more than CORNER_EPSILON in y and by less than it in x and
            // z.
            if (Math.abs(to.pos.y() - from.pos.y()) > CORNER_EPSILON
                    && Math.abs(to.pos.x() - from.pos.x()) < CORNER_EPSILON
                    && Math.abs(to.pos.z() - from.pos.z()) < CORNER_EPSILON) return i;
        }
        return -1;
    }

    /** Fills {@link #LEVELS} with the cut heights in {@code [y0, y1]} and returns their count. */
    private static int levels(float y0, float y1, float start, float end) {
        int count = 0;
        // Example: y0 0, y1 12 and a band of 4 to 8 give 0, 4, 4.67, 5.33, 6, 6.67, 7.33, 8, 12,
        // which fills all nine entries.
        LEVELS[count++] = y0;
        float from = Math.max(y0, start);
        float to = Math.min(y1, end);
        if (from < to) {
            for (int i = 0; i <= SLICES; i++) {
                float y = from + (to - from) * i / SLICES;
                // Cuts within CORNER_EPSILON of the previous level or of y1 are dropped, so no
                // strip has zero height.
                if (y > LEVELS[count - 1] + CORNER_EPSILON && y < y1 - CORNER_EPSILON)
                    LEVELS[count++] = y;
            }
        }
        LEVELS[count++] = y1;
        return count;
    }

    private static void emitBetween(ModelPart.Vertex from, ModelPart.Vertex to, float t,
            float amount, float start, float end, float dx, float dz,
            Matrix4f matrix, VertexConsumer buffer, int light, int overlay, int color) {
        float[] corner = CORNER;
        corner[0] = from.pos.x() + (to.pos.x() - from.pos.x()) * t;
        corner[1] = from.pos.y() + (to.pos.y() - from.pos.y()) * t;
        corner[2] = from.pos.z() + (to.pos.z() - from.pos.z()) * t;
        corner[3] = from.u + (to.u - from.u) * t;
        corner[4] = from.v + (to.v - from.v) * t;
        emit(corner[0], corner[1], corner[2], corner[3], corner[4],
                amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
    }

    private static void emit(float x, float y, float z, float u, float v, float amount, float start, float end,
            float dx, float dz, Matrix4f matrix, VertexConsumer buffer, int light, int overlay, int color) {
        bendPoint(x, y, z, amount, start, end, dx, dz, POSITION);
        // Model coordinates are in sixteenths of a block, and dividing by 16 brings them into pose
        // units.
        Vector3f at = matrix.transformPosition(POSITION.x / 16.0F, POSITION.y / 16.0F, POSITION.z / 16.0F, OUT);
        // The normal is whatever the last turnNormal call left in NORMAL.
        Poses.vertex(buffer, at.x, at.y, at.z, color, u, v, overlay, light, NORMAL.x, NORMAL.y, NORMAL.z);
    }

    /** The bend angle at height {@code y}: 0 up to start, growing linearly to amount at end. */
    static float angleAt(float y, float amount, float start, float end) {
        if (y <= start) return 0.0F;
        // An empty or inverted band bends rigidly by the full amount.
        if (y >= end || end <= start) return amount;
        return amount * (y - start) / (end - start);
    }

    static void bendPoint(float x, float y, float z, float amount, float start, float end,
            float dx, float dz, Vector3f out) {
        // Near-zero amounts leave the point unchanged, which also avoids the huge radius length /
        // amount.
        if (y <= start || Math.abs(amount) < 1.0e-5F) {
            out.set(x, y, z);
            return;
        }
        // s is the offset along (dx, dz). The remainder (qx, qz) is left untouched by the bend.
        float s = x * dx + z * dz;
        float qx = x - s * dx;
        float qz = z - s * dz;
        float length = end - start;
        // The band becomes an arc centred at s = radius and height start, and a negative amount
        // bends the other way. Example: amount pi/2 over a band of 0 to 4 gives a radius of about
        // 2.55, so the axis point at y 4 lands at y 2.55, s 2.55.
        float radius = length / amount;
        float newY;
        float newS;
        if (y < end) {
            float angle = amount * (y - start) / length;
            newY = start + (radius - s) * (float) Math.sin(angle);
            newS = radius - (radius - s) * (float) Math.cos(angle);
        } else {
            float sin = (float) Math.sin(amount);
            float cos = (float) Math.cos(amount);
            // Beyond the band a point keeps its distance past end, measured along the end tangent
            // (cos, sin).
            float beyond = y - end;
            newY = start + (radius - s) * sin + beyond * cos;
            newS = radius - (radius - s) * cos + beyond * sin;
        }
        out.set(qx + newS * dx, newY, qz + newS * dz);
    }

    /** Rotate a face normal by {@code angle} in the (y, bend direction) plane and store it in {@link #NORMAL}. */
    private static void turnNormal(Vector3fc normal, float angle, float dx, float dz,
            PoseStack.Pose pose) {
        float ny = normal.y();
        float ns = normal.x() * dx + normal.z() * dz;
        float qx = normal.x() - ns * dx;
        float qz = normal.z() - ns * dz;
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        // This is the rotation the bend applies to the y axis: (1, 0) in (y, s) becomes (cos,
        // sin), matching the tangent in bendPoint.
        float y = ny * cos - ns * sin;
        float s = ny * sin + ns * cos;
        Poses.transformNormal(pose, qx + s * dx, y, qz + s * dz, NORMAL);
    }

    /**
     * Moves the pose stack so that content placed at the bend's end follows the bent part:
     * translate to the bent end point, rotate by the bend amount, then offset back by the
     * end height. No-op when nothing is bent.
     */
    public static void followEnd(BendablePart bend, PoseStack poseStack) {
        float amount = bend.coolcatlib$bendAmount();
        if (Math.abs(amount) < 1.0e-5F) return;
        float start = bend.coolcatlib$bendStart();
        float end = bend.coolcatlib$bendEnd();
        float direction = bend.coolcatlib$bendDirection();
        float dx = (float) Math.sin(direction);
        float dz = (float) -Math.cos(direction);
        Vector3f origin = new Vector3f();
        // Where the axis point at the end height lands after bending.
        bendPoint(0.0F, end, 0.0F, amount, start, end, dx, dz, origin);
        poseStack.translate(origin.x / 16.0F, origin.y / 16.0F, origin.z / 16.0F);
        // Rotate about the horizontal axis perpendicular to (dx, dz).
        Vector3f axis = new Vector3f(0.0F, 1.0F, 0.0F).cross(dx, 0.0F, dz).normalize();
        poseStack.mulPose(new Quaternionf().rotationAxis(amount, axis));
        // Applied to content first, this moves height end to the origin, so a point at (0, end, 0)
        // lands on the bent end point.
        poseStack.translate(0.0F, -end / 16.0F, 0.0F);
    }

    /** Apply the bend to {@code part} and every part under it, collecting them in {@code touched}. */
    public static void bendTree(ModelPart part, float amount, float direction,
            float start, float end, List<ModelPart> touched) {
        // Every part in the subtree receives the same values, and each one is added to touched.
        BendablePart.of(part).coolcatlib$setBend(amount, direction, start, end);
        touched.add(part);
        for (ModelPart child : ((ModelPartAccessor) part).coolcatlib$children().values())
            bendTree(child, amount, direction, start, end, touched);
    }

    private static final float CORNER_EPSILON = 1.0e-4F;
}

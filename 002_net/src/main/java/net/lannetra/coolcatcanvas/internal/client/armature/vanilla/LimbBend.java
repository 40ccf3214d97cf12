/*
 * Bends a model part's cubes along a circular arc while drawing them. The bend settings stored on
 * a BendablePart are an amount in radians, a direction as a yaw and a start and end height in
 * model pixels. draw cuts each side face into horizontal strips, moves every vertex with bendPoint
 * and turns each strip's normal with turnNormal before emitting. zone picks a default bend band
 * around a part's middle, followEnd moves a pose stack to the bent end so attached content follows
 * it, and bendTree writes one bend to a part and all its descendants. LEVELS, POSITION, NORMAL,
 * OUT and CORNER are shared static scratch, so draw calls must not run concurrently.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.lannetra.coolcatcanvas.internal.mixin.client.armature.ModelPartAccessor;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class LimbBend {
    /**
     * Number of equal cuts across the bend band.
     */
    private static final int SLICES = 6;
    /**
     * levels() writes minY, up to SLICES + 1 band cuts and maxY, which is at most 3 + SLICES
     * entries.
     */
    private static final float[] LEVELS = new float[3 + SLICES];
    private static final Vector3f POSITION = new Vector3f();
    private static final Vector3f NORMAL = new Vector3f();
    private static final Vector3f OUT = new Vector3f();
    /**
     * Interpolated x, y, z, u, v of one strip corner.
     */
    private static final float[] CORNER = new float[5];

    private LimbBend() {
        // Utility class
    }

    /**
     * Centers a band on the cubes' vertical extent, with a half-width of one sixth of the height
     * and at least 0.5. Cubes from y 0 to 12 give [4, 8], while a height of 2 gives [0.5, 1.5].
     */
    public static float[] zone(ModelPart part) {
        float top = Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (ModelPart.Cube cube : BendablePart.of(part).coolcatlib$cubes()) {
            top = Math.min(top, cube.minY);
            bottom = Math.max(bottom, cube.maxY);
        }
        // Reached only when the part has no cubes.
        if (top > bottom) return new float[]{0.0F, 0.0F};
        float mid = (top + bottom) * 0.5F;
        float half = Math.max(0.5F, (bottom - top) / (float) SLICES);
        return new float[]{mid - half, mid + half};
    }

    public static void draw(BendablePart carrier, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
        float amount = carrier.coolcatlib$bendAmount();
        float direction = carrier.coolcatlib$bendDirection();
        float start = carrier.coolcatlib$bendStart();
        float end = carrier.coolcatlib$bendEnd();
        // Unit horizontal bend direction; a direction of 0 gives (0, -1), toward -z.
        float dx = (float) Math.sin(direction);
        float dz = (float) -Math.cos(direction);
        Matrix4f matrix = pose.pose();
        for (ModelPart.Cube cube : carrier.coolcatlib$cubes()) {
            for (ModelPart.Polygon polygon : cube.polygons) {
                ModelPart.Vertex[] v = polygon.vertices();
                int edge = alongEdge(v);
                // Faces with no vertical edge, such as tops, bottoms and non-quads, are emitted
                // whole at one angle, taken from their first vertex's height.
                if (edge < 0) {
                    float y = v[0].y();
                    float angle = angleAt(y, amount, start, end);
                    turnNormal(polygon.normal(), angle, dx, dz, pose);
                    for (ModelPart.Vertex vertex : v) {
                        emit(vertex.x(), vertex.y(), vertex.z(), vertex.u(), vertex.v(), amount, start, end, dx, dz, matrix, consumer, light, overlay, color);
                    }
                    continue;
                }
                // With vertices in cyclic order, a runs along the vertical edge and b along the
                // opposite edge. For edge 1 that gives aLow v1, aHigh v2, bLow v0, bHigh v3.
                ModelPart.Vertex aLow = v[edge];
                ModelPart.Vertex aHigh = v[edge + 1 & 3];
                ModelPart.Vertex bLow = v[edge + 3 & 3];
                ModelPart.Vertex bHigh = v[edge + 2 & 3];
                int levels = levels(Math.min(aLow.y(), aHigh.y()), Math.max(aLow.y(), aHigh.y()), start, end);
                // For an edge that runs downward, LEVELS is read from the top so each strip still
                // goes from aLow toward aHigh and keeps the face's winding.
                boolean ascending = aHigh.y() > aLow.y();
                for (int i = 0; i + 1 < levels; i++) {
                    float yLow = ascending ? LEVELS[i] : LEVELS[levels - 1 - i];
                    float yHigh = ascending ? LEVELS[i + 1] : LEVELS[levels - 2 - i];
                    // The fraction along edge a is reused for edge b, so both edges are cut at the
                    // same heights.
                    float tLow = (yLow - aLow.y()) / (aHigh.y() - aLow.y());
                    float tHigh = (yHigh - aLow.y()) / (aHigh.y() - aLow.y());
                    // Each strip is lit with the angle at its middle height, so the shading
                    // changes in steps.
                    turnNormal(polygon.normal(), angleAt((yLow + yHigh) * 0.5F, amount, start, end), dx, dz, pose);
                    emitBetween(aLow, aHigh, tLow, amount, start, end, dx, dz, matrix, consumer, light, overlay, color);
                    emitBetween(aLow, aHigh, tHigh, amount, start, end, dx, dz, matrix, consumer, light, overlay, color);
                    emitBetween(bLow, bHigh, tHigh, amount, start, end, dx, dz, matrix, consumer, light, overlay, color);
                    emitBetween(bLow, bHigh, tLow, amount, start, end, dx, dz, matrix, consumer, light, overlay, color);
                }
            }
        }
    }

    /**
     * Returns the first index a where vertex a and vertex a + 1 share x and z (within 1e-4) but
     * differ in y, or -1 when there is none.
     */
    private static int alongEdge(ModelPart.Vertex[] vertices) {
        if (vertices.length != 4) return -1;
        for (int a = 0; a < 4; a++) {
            ModelPart.Vertex first = vertices[a];
            ModelPart.Vertex second = vertices[a + 1 & 3];
            if (Math.abs(second.y() - first.y()) > 1.0E-4F
                    && Math.abs(second.x() - first.x()) < 1.0E-4F
                    && Math.abs(second.z() - first.z()) < 1.0E-4F) return a;
        }
        return -1;
    }

    /**
     * For minY 0, maxY 12, start 4 and end 8, it fills 0, 4, 4.67, 5.33, 6, 6.67, 7.33, 8, 12 and
     * returns 9. Cuts equal to the previous value or to maxY are dropped, so no strip has zero
     * height.
     */
    private static int levels(float minY, float maxY, float start, float end) {
        int count = 0;
        LEVELS[count++] = minY;
        float lo = Math.max(minY, start);
        float hi = Math.min(maxY, end);
        if (lo < hi) {
            for (int i = 0; i <= SLICES; i++) {
                float y = lo + (hi - lo) * i / (float) SLICES;
                if (y > LEVELS[count - 1] + 1.0E-4F && y < maxY - 1.0E-4F) LEVELS[count++] = y;
            }
        }
        LEVELS[count++] = maxY;
        return count;
    }

    private static void emitBetween(ModelPart.Vertex low, ModelPart.Vertex high, float t, float amount, float start, float end, float dx, float dz, Matrix4f matrix, VertexConsumer consumer, int light, int overlay, int color) {
        float[] c = CORNER;
        c[0] = low.x() + (high.x() - low.x()) * t;
        c[1] = low.y() + (high.y() - low.y()) * t;
        c[2] = low.z() + (high.z() - low.z()) * t;
        c[3] = low.u() + (high.u() - low.u()) * t;
        c[4] = low.v() + (high.v() - low.v()) * t;
        emit(c[0], c[1], c[2], c[3], c[4], amount, start, end, dx, dz, matrix, consumer, light, overlay, color);
    }

    private static void emit(float x, float y, float z, float u, float v, float amount, float start, float end, float dx, float dz, Matrix4f matrix, VertexConsumer consumer, int light, int overlay, int color) {
        bendPoint(x, y, z, amount, start, end, dx, dz, POSITION);
        // Positions are in pixels, so they are scaled by 1/16 before the pose matrix is applied.
        Vector3f out = matrix.transformPosition(POSITION.x / 16.0F, POSITION.y / 16.0F, POSITION.z / 16.0F, OUT);
        // NORMAL must already have been set by turnNormal for this face or strip.
        consumer.addVertex(out.x, out.y, out.z, color, u, v, overlay, light, NORMAL.x, NORMAL.y, NORMAL.z);
    }

    /**
     * Linear ramp from 0 at start to the full amount at end; with end <= start, anything above
     * start gets the full amount.
     */
    static float angleAt(float y, float amount, float start, float end) {
        if (y <= start) return 0.0F;
        if (y >= end || end <= start) return amount;
        return amount * (y - start) / (end - start);
    }

    static void bendPoint(float x, float y, float z, float amount, float start, float end, float dx, float dz, Vector3f out) {
        // Points below the band, or any point when the bend is near zero, stay in place; this also
        // avoids dividing by a tiny amount.
        if (y <= start || Math.abs(amount) < 1.0E-5F) {
            out.set(x, y, z);
            return;
        }

        // Splits the point into its offset along the bend direction (side) and the rest, then
        // rolls the band onto a circle of radius range / amount.
        float side = x * dx + z * dz;
        float x0 = x - side * dx;
        float z0 = z - side * dz;
        float range = end - start;
        float radius = range / amount;
        float baseY;
        float arc;
        if (y < end) {
            // With amount pi/2, start 0 and end 4, the radius is about 2.546. An axis point at y 4
            // lands 2.546 along the direction at height 2.546.
            float theta = amount * (y - start) / range;
            baseY = start + (radius - side) * (float) Math.sin(theta);
            arc = radius - (radius - side) * (float) Math.cos(theta);
        } else {
            float sinA = (float) Math.sin(amount);
            float cosA = (float) Math.cos(amount);
            float excess = y - end;
            baseY = start + (radius - side) * sinA + excess * cosA;
            arc = radius - (radius - side) * cosA + excess * sinA;
        }
        out.set(x0 + arc * dx, baseY, z0 + arc * dz);
    }

    /**
     * Rotates the normal by the angle in the vertical plane of the bend direction, keeps its
     * perpendicular part and writes the pose-transformed result into NORMAL.
     */
    private static void turnNormal(Vector3fc normal, float angle, float dx, float dz, PoseStack.Pose pose) {
        float ny = normal.y();
        float side = normal.x() * dx + normal.z() * dz;
        float x0 = normal.x() - side * dx;
        float z0 = normal.z() - side * dz;
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        float finalY = ny * cos - side * sin;
        float finalSide = ny * sin + side * cos;
        pose.transformNormal(x0 + finalSide * dx, finalY, z0 + finalSide * dz, NORMAL);
    }

    /**
     * Moves the stack to the bent position of the axis point at end, tilts it by the full amount
     * about the horizontal axis perpendicular to the direction, then shifts down by end. Content
     * placed at local height end therefore sits on the bent tip. It does nothing when the bend is
     * near zero.
     */
    public static void followEnd(BendablePart cube, PoseStack poseStack) {
        float amount = cube.coolcatlib$bendAmount();
        if (Math.abs(amount) < 1.0E-5F) return;
        float start = cube.coolcatlib$bendStart();
        float end = cube.coolcatlib$bendEnd();
        float direction = cube.coolcatlib$bendDirection();
        float dx = (float) Math.sin(direction);
        float dz = (float) -Math.cos(direction);
        Vector3f drop = new Vector3f();
        bendPoint(0.0F, end, 0.0F, amount, start, end, dx, dz, drop);
        poseStack.translate(drop.x / 16.0F, drop.y / 16.0F, drop.z / 16.0F);
        Vector3f forward = new Vector3f(0.0F, 1.0F, 0.0F).cross(dx, 0.0F, dz).normalize();
        poseStack.rotate(new Quaternionf().rotationAxis(amount, forward));
        poseStack.translate(0.0F, -end / 16.0F, 0.0F);
    }

    /**
     * Depth-first, it appends every part it sets, the root included, to touched, so the caller
     * gets the full list of changed parts.
     */
    public static void bendTree(ModelPart root, float amount, float direction, float start, float end, List<ModelPart> touched) {
        BendablePart.of(root).coolcatlib$setBend(amount, direction, start, end);
        touched.add(root);
        for (ModelPart child : ((ModelPartAccessor) root).coolcatlib$children().values()) {
            bendTree(child, amount, direction, start, end, touched);
        }
    }
}

/*
 * Bends a limb's cube geometry along a circular arc inside a vertical band of model space. Points
 * below the band stay where they are, and points above it move rigidly with the band's end. draw
 * slices each face that has a vertical edge at the band's levels and sends every bent corner to
 * the buffer, with a normal turned by the local arc angle. followEnd applies the same end
 * transform to a pose, bendTree stores one bend on a whole part tree, and zone picks the band. The
 * static scratch vectors and LEVELS are shared by every call, so calls must not overlap.
 */
package net.lannetra.coolcatcanvas.internal.client.armature.vanilla;

import java.util.List;

import net.lannetra.coolcatcanvas.internal.mixin.client.armature.ModelPartAccessor;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Geometric core of bent limbs: point and normal transforms for an arc bend plus progressive cube tessellation. */
public final class LimbBend {
    /**
     * LEVELS holds one start level, up to SLICES + 1 band levels and one end level, so its length
     * must stay SLICES + 3.
     */
    private static final int SLICES = 6;
    private static final float[] LEVELS = new float[9];
    private static final Vector3f POSITION = new Vector3f();
    /**
     * turnNormal writes this and every following emit reads it, so each polygon or slice must turn
     * its normal before its corners are emitted.
     */
    private static final Vector3f NORMAL = new Vector3f();
    private static final Vector3f OUT = new Vector3f();
    /**
     * Holds the interpolated x, y, z, u and v of one sliced corner.
     */
    private static final float[] CORNER = new float[5];

    private LimbBend() {}

    /** The model-local joint zone a part's cubes span, fattened into one elbow-or-knee-sized hinge band. */
    public static float[] zone(class_630 part) {
        // The bounds start inverted, so an empty cube list leaves min above max and falls into the
        // zero band below.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (class_630.class_628 cube : BendablePart.of(part).coolcatlib$cubes()) {
            min = Math.min(min, cube.field_3644);
            max = Math.max(max, cube.field_3647);
        }
        if (min > max) return new float[]{0.0f, 0.0f};
        float middle = (min + max) * 0.5f;
        // The band is centred on the span and reaches a sixth of the span to each side, with at
        // least half a pixel: a span of 0 to 12 gives middle 6 and half 2, so the band is 4 to 8.
        float half = Math.max(0.5f, (max - min) / SLICES);
        return new float[]{middle - half, middle + half};
    }

    /**
     * Direction d gives the horizontal bend heading (sin d, -cos d), so d = 0 bends toward
     * negative z.
     */
    public static void draw(BendablePart bend, class_4587.class_4665 pose, class_4588 buffer, int light, int overlay, int color) {
        float amount = bend.coolcatlib$bendAmount();
        float direction = bend.coolcatlib$bendDirection();
        float start = bend.coolcatlib$bendStart();
        float end = bend.coolcatlib$bendEnd();
        float dx = (float) Math.sin(direction);
        float dz = (float) -Math.cos(direction);
        Matrix4f matrix = pose.method_23761();
        for (class_630.class_628 cube : bend.coolcatlib$cubes()) {
            for (class_630.class_593 polygon : cube.field_3649) {
                class_630.class_618[] corners = polygon.field_3502;
                // Polygons with no vertical edge, or with other than four corners, are emitted
                // whole with one normal, taken at the first corner's height.
                int along = alongEdge(corners);
                if (along < 0) {
                    float y = corners[0].field_3605.y();
                    float angle = angleAt(y, amount, start, end);
                    turnNormal(polygon.field_21618, angle, dx, dz, pose);
                    for (class_630.class_618 corner : corners) {
                        emit(corner.field_3605.x(), corner.field_3605.y(), corner.field_3605.z(),
                                corner.field_3604, corner.field_3603, amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
                    }
                    continue;
                }
                // Edge A runs from corner along to the next corner, and B is the opposite edge in
                // the same vertical order, so each slice A(t0), A(t1), B(t1), B(t0) keeps the
                // quad's winding.
                class_630.class_618 firstA = corners[along];
                class_630.class_618 secondA = corners[(along + 1) & 3];
                class_630.class_618 firstB = corners[(along + 3) & 3];
                class_630.class_618 secondB = corners[(along + 2) & 3];
                int levels = levels(
                        Math.min(firstA.field_3605.y(), secondA.field_3605.y()),
                        Math.max(firstA.field_3605.y(), secondA.field_3605.y()),
                        start, end);
                // The levels are walked in the direction edge A runs, so t goes from 0 to 1: with
                // levels 0, 4, 8 and A running from 8 to 0, the slices are 8 to 4 and then 4 to 0.
                boolean down = secondA.field_3605.y() > firstA.field_3605.y();
                for (int i = 0; i + 1 < levels; i++) {
                    float from = down ? LEVELS[i] : LEVELS[levels - 1 - i];
                    float to = down ? LEVELS[i + 1] : LEVELS[levels - 2 - i];
                    float t0 = (from - firstA.field_3605.y()) / (secondA.field_3605.y() - firstA.field_3605.y());
                    float t1 = (to - firstA.field_3605.y()) / (secondA.field_3605.y() - firstA.field_3605.y());
                    // Each slice gets one normal, turned by the arc angle at its middle height.
                    turnNormal(polygon.field_21618, angleAt((from + to) * 0.5f, amount, start, end), dx, dz, pose);
                    emitBetween(firstA, secondA, t0, amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
                    emitBetween(firstA, secondA, t1, amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
                    emitBetween(firstB, secondB, t1, amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
                    emitBetween(firstB, secondB, t0, amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
                }
            }
        }
    }

    /**
     * Returns the first corner whose edge to the next corner changes y while x and z stay within
     * 1e-4, or -1 if there is none; the & 3 wraps the last edge back to corner 0.
     */
    private static int alongEdge(class_630.class_618[] corners) {
        if (corners.length != 4) return -1;
        for (int i = 0; i < 4; i++) {
            class_630.class_618 from = corners[i];
            class_630.class_618 to = corners[(i + 1) & 3];
            if (Math.abs(to.field_3605.y() - from.field_3605.y()) > 1.0e-4f
                    && Math.abs(to.field_3605.x() - from.field_3605.x()) < 1.0e-4f
                    && Math.abs(to.field_3605.z() - from.field_3605.z()) < 1.0e-4f) return i;
        }
        return -1;
    }

    /**
     * For y0 0, y1 12 and band 4 to 8 this gives 0, 4, 4.67 and so on up to 8, then 12, which is
     * nine levels; an edge outside the band gets only y0 and y1, so it becomes one slice.
     */
    private static int levels(float y0, float y1, float start, float end) {
        int count = 0;
        LEVELS[count++] = y0;
        float from = Math.max(y0, start);
        float to = Math.min(y1, end);
        if (from < to) {
            for (int i = 0; i <= SLICES; i++) {
                float y = from + (to - from) * i / SLICES;
                // The 1e-4 margins drop heights that would coincide with y0, a previous level or
                // y1, so no slice is empty.
                if (y > LEVELS[count - 1] + 1.0e-4f && y < y1 - 1.0e-4f) LEVELS[count++] = y;
            }
        }
        LEVELS[count++] = y1;
        return count;
    }

    private static void emitBetween(class_630.class_618 from, class_630.class_618 to, float t,
                                    float amount, float start, float end, float dx, float dz,
                                    Matrix4f matrix, class_4588 buffer, int light, int overlay, int color) {
        // Position and texture coordinates are interpolated linearly at t, so the texture stays
        // continuous across slices.
        float[] c = CORNER;
        c[0] = from.field_3605.x() + (to.field_3605.x() - from.field_3605.x()) * t;
        c[1] = from.field_3605.y() + (to.field_3605.y() - from.field_3605.y()) * t;
        c[2] = from.field_3605.z() + (to.field_3605.z() - from.field_3605.z()) * t;
        c[3] = from.field_3604 + (to.field_3604 - from.field_3604) * t;
        c[4] = from.field_3603 + (to.field_3603 - from.field_3603) * t;
        emit(c[0], c[1], c[2], c[3], c[4], amount, start, end, dx, dz, matrix, buffer, light, overlay, color);
    }

    private static void emit(float x, float y, float z, float u, float v,
                             float amount, float start, float end, float dx, float dz,
                             Matrix4f matrix, class_4588 buffer, int light, int overlay, int color) {
        bendPoint(x, y, z, amount, start, end, dx, dz, POSITION);
        // Bending works in model pixels, and the result is divided by 16 before the pose matrix is
        // applied.
        Vector3f at = matrix.transformPosition(POSITION.x / 16.0f, POSITION.y / 16.0f, POSITION.z / 16.0f, OUT);
        buffer.method_23919(at.x, at.y, at.z, color, u, v, overlay, light, NORMAL.x, NORMAL.y, NORMAL.z);
    }

    /**
     * The angle rises linearly from 0 at start to amount at end: with amount π/2 and band 4 to 8,
     * y 6 gives π/4. An empty band (end <= start) jumps straight to amount.
     */
    static float angleAt(float y, float amount, float start, float end) {
        if (y <= start) return 0.0f;
        if (y >= end || end <= start) return amount;
        return amount * (y - start) / (end - start);
    }

    /** The arc point transform in model space; identity up to the band start and for straight limbs. */
    static void bendPoint(float x, float y, float z, float amount, float start, float end,
                          float dx, float dz, Vector3f out) {
        // A near-zero amount skips the arc, since radius = length / amount would blow up.
        if (y <= start || Math.abs(amount) < 1.0e-5f) {
            out.set(x, y, z);
            return;
        }
        // s is the horizontal offset along the bend heading; the perpendicular remainder q is left
        // unchanged.
        float s = x * dx + z * dz;
        float qx = x - s * dx;
        float qz = z - s * dz;
        float length = end - start;
        // Inside the band each point turns about a centre at height start and heading distance
        // radius, so the axis becomes an arc of length end - start; a negative amount bends the
        // other way. With amount π/2 and band 4 to 8, radius is about 2.55, and the axis point at
        // y 8 lands at height about 6.55, 2.55 out along the heading.
        float radius = length / amount;
        float newY;
        float newS;
        if (y < end) {
            float angle = amount * (y - start) / length;
            newY = start + (radius - s) * (float) Math.sin(angle);
            newS = radius - (radius - s) * (float) Math.cos(angle);
        } else {
            // Above the band a point keeps its distance past end along the fully turned axis, so
            // that part moves rigidly.
            float sin = (float) Math.sin(amount);
            float cos = (float) Math.cos(amount);
            float beyond = y - end;
            newY = start + (radius - s) * sin + beyond * cos;
            newS = radius - (radius - s) * cos + beyond * sin;
        }
        out.set(qx + newS * dx, newY, qz + newS * dz);
    }

    /**
     * Rotates the normal in the plane of up and the heading by the same turn bendPoint gives the
     * axis, then writes it through the pose's normal transform into NORMAL.
     */
    private static void turnNormal(Vector3fc normal, float angle, float dx, float dz,
                                   class_4587.class_4665 pose) {
        float ny = normal.y();
        float ns = normal.x() * dx + normal.z() * dz;
        float qx = normal.x() - ns * dx;
        float qz = normal.z() - ns * dz;
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        float y = ny * cos - ns * sin;
        float s = ny * sin + ns * cos;
        pose.method_56820(qx + s * dx, y, qz + s * dz, NORMAL);
    }

    /** Moves and turns the pose so that everything attached follows a bent part's end. */
    public static void followEnd(BendablePart bend, class_4587 poseStack) {
        float amount = bend.coolcatlib$bendAmount();
        if (Math.abs(amount) < 1.0e-5f) return;
        float start = bend.coolcatlib$bendStart();
        float end = bend.coolcatlib$bendEnd();
        float direction = bend.coolcatlib$bendDirection();
        float dx = (float) Math.sin(direction);
        float dz = (float) -Math.cos(direction);
        Vector3f origin = new Vector3f();
        // The pose moves to the bent axis end, turns by the full angle and shifts back by end, so
        // any attached point at or above end lands exactly where bendPoint would put it. The pose
        // is changed in place, without a push.
        bendPoint(0.0f, end, 0.0f, amount, start, end, dx, dz, origin);
        poseStack.method_46416(origin.x / 16.0f, origin.y / 16.0f, origin.z / 16.0f);
        // The axis is up × heading, i.e. (dz, 0, -dx); turning up about it by amount tips it
        // toward the heading, as the arc does.
        Vector3f axis = new Vector3f(0.0f, 1.0f, 0.0f).cross(dx, 0.0f, dz).normalize();
        poseStack.method_22907(new Quaternionf().rotationAxis(amount, axis));
        poseStack.method_46416(0.0f, -end / 16.0f, 0.0f);
    }

    /** Installs the bend on a part's whole limb chain and records which parts need clearing. */
    public static void bendTree(class_630 part, float amount, float direction, float start, float end, List<class_630> touched) {
        // Sets the same bend on the part and then, depth first, on every descendant, appending
        // each one to touched in that order.
        BendablePart.of(part).coolcatlib$setBend(amount, direction, start, end);
        touched.add(part);
        for (class_630 child : ((ModelPartAccessor) part).coolcatlib$children().values()) {
            bendTree(child, amount, direction, start, end, touched);
        }
    }
}

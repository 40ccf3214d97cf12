package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Arrays;

import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.api.client.vfx.Trail;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxDraw;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxLayer;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxMaterial;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The accumulated quads of <em>one</em> pass — a single {@link VfxMaterial} in the batch's own
 * {@link VfxLayer}.
 *
 * <p><b>Layout.</b> Quads go into one {@code float[]}, {@value #FLOATS_PER_QUAD} floats per quad: five
 * floats (position + UV) for each of the four corners, followed by the four corners' packed ARGB colors.
 * That makes the storage directly indexable by quad, cheap to distance-score for sorting, and cheap to
 * emit.</p>
 *
 * <p><b>Emission.</b> Each quad is emitted as {@value #VERTICES_PER_QUAD} vertices, the two triangles
 * {@code (0,1,2)(0,2,3)}.</p>
 *
 * <p>The ARGB color is stored as its raw int bits in a float slot and handed back to
 * {@link BufferBuilder#setColor} unchanged. The {@code float[]} grows by doubling when full.</p>
 *
 * <p>Every write converts world positions to camera-relative ones through {@link VfxCamera} up front, so
 * the stored data is already camera-relative.</p>
 */
final class VfxBatch implements VfxDraw {

    /** Five floats of position + UV for each of four corners, plus one packed color per corner: {@code 4 * 5 + 4 = 24}. */
    private static final int FLOATS_PER_QUAD = 24;
    /** Vertices emitted per quad — {@code (0,1,2)(0,2,3)} of the four corners. */
    static final int VERTICES_PER_QUAD = 6;

    final VfxMaterial material;
    final VfxLayer layer;
    /** This pass's effect-parameter block — see {@link VfxUniform}. */
    final VfxUniform uniform = new VfxUniform();
    /** The camera used for the world → camera-relative conversion. */
    private final VfxCamera camera;

    // initial room for 64 quads
    private float[] data = new float[FLOATS_PER_QUAD * 64];
    /**
     * Only the first quads * FLOATS_PER_QUAD floats are live. Anything past that is stale.
     */
    private int quads;
    boolean used;

    /** Draw index assigned to this batch; {@code -1} when unassigned. */
    int drawnIndex = -1;

    // scratch vectors, reused per beam and trail point
    private final Vector3f side = new Vector3f();
    private final Vector3f tangent = new Vector3f();

    VfxBatch(VfxMaterial material, VfxLayer layer, VfxCamera camera) {
        this.material = material;
        this.layer = layer;
        this.camera = camera;
    }

    int quads() {
        return quads;
    }

    /**
     * Keeps the grown array, so later frames reuse its capacity and overwrite old data.
     */
    void clear() {
        quads = 0;
        used = false;
        drawnIndex = -1;
    }

    /** Emits every quad, in storage order. */
    void emit(BufferBuilder buf) {
        for (int quad = 0; quad < quads; quad++) {
            emit(buf, quad);
        }
    }

    /** Emits quad {@code quad} as {@value #VERTICES_PER_QUAD} vertices forming two triangles. */
    void emit(BufferBuilder buf, int quad) {
        int b = quad * FLOATS_PER_QUAD;
        vertex(buf, b, 0);
        vertex(buf, b, 1);
        vertex(buf, b, 2);
        // Corner 0 and corner 2 are emitted twice, so both triangles share the 0-2 diagonal.
        vertex(buf, b, 0);
        vertex(buf, b, 2);
        vertex(buf, b, 3);
    }

    /** Squared camera-relative distance to quad {@code q}'s centre — the transparent sort's key. */
    float distanceSquared(int q) {
        int b = q * FLOATS_PER_QUAD;
        // corner x/y/z at 0, 5, 10, 15
        float x = (data[b] + data[b + 5] + data[b + 10] + data[b + 15]) * 0.25f;
        float y = (data[b + 1] + data[b + 6] + data[b + 11] + data[b + 16]) * 0.25f;
        float z = (data[b + 2] + data[b + 7] + data[b + 12] + data[b + 17]) * 0.25f;
        // Since positions are camera-relative the camera sits at the origin. The squared length
        // orders quads by distance without a square root.
        return x * x + y * y + z * z;
    }

    private void vertex(BufferBuilder buf, int b, int corner) {
        // Quad 2, corner 3 reads position and UV from floats 63..67 and its color from float 71.
        int i = b + corner * 5;
        // slots 20..23 carry the per-corner packed ARGB as raw int bits stored in a float slot
        buf.addVertex(data[i], data[i + 1], data[i + 2])
           .setUv(data[i + 3], data[i + 4])
           .setColor(Float.floatToRawIntBits(data[b + 20 + corner]));
    }

    /**
     * Grows if needed and reserves one quad, returning its base float index. Every writer reserves here
     * first, so an overflow doubling can never leave a caller writing through a stale array reference.
     */
    private int reserve() {
        int base = quads * FLOATS_PER_QUAD;
        if (base + FLOATS_PER_QUAD > data.length) {
            // One quad is reserved per call and the array starts with room for 64, so a single
            // doubling always fits it. The 65th quad grows 1536 floats to 3072.
            data = Arrays.copyOf(data, data.length * 2);
        }
        quads++;
        return base;
    }

    /** Writes one corner: five floats of position + UV, then the raw ARGB bits into slot 20+corner. */
    private void corner(int base, int corner, float x, float y, float z, float u, float v, int argb) {
        int i = base + corner * 5;
        data[i] = x;
        data[i + 1] = y;
        data[i + 2] = z;
        data[i + 3] = u;
        data[i + 4] = v;
        data[base + 20 + corner] = Float.intBitsToFloat(argb);
    }

    /**
     * Stores a camera-facing quad of {@code halfSize} blocks at the camera-relative point
     * {@code (x,y,z)}, spun by {@code roll} radians. Fully transparent or zero-size quads are dropped.
     */
    void billboardRelative(float x, float y, float z, float halfSize, float roll, int argb) {
        if (ARGB.alpha(argb) == 0 || halfSize <= 0f) {
            return;
        }

        // right' = right·cos + up·sin and up' = up·cos − right·sin. Roll 0 keeps the camera basis,
        // and roll π/2 turns right into up.
        float cos = Mth.cos(roll) * halfSize;
        float sin = Mth.sin(roll) * halfSize;
        VfxCamera cam = camera;
        // rotate the camera right/up basis by the roll, scaled to halfSize
        float rx = cam.rightX * cos + cam.upX * sin;
        float ry = cam.rightY * cos + cam.upY * sin;
        float rz = cam.rightZ * cos + cam.upZ * sin;
        float ux = cam.upX * cos - cam.rightX * sin;
        float uy = cam.upY * cos - cam.rightY * sin;
        float uz = cam.upZ * cos - cam.rightZ * sin;

        int b = reserve();
        // Corners run top-left, bottom-left, bottom-right, top-right with UVs (0,0), (0,1), (1,1),
        // (1,0).
        corner(b, 0, x - rx + ux, y - ry + uy, z - rz + uz, 0f, 0f, argb);
        corner(b, 1, x - rx - ux, y - ry - uy, z - rz - uz, 0f, 1f, argb);
        corner(b, 2, x + rx - ux, y + ry - uy, z + rz - uz, 1f, 1f, argb);
        corner(b, 3, x + rx + ux, y + ry + uy, z + rz + uz, 1f, 0f, argb);
    }

    /**
     * Stores a ribbon {@code width} blocks across between two camera-relative points, sided perpendicular
     * to the midpoint's view direction, with an independent ARGB color at each end.
     */
    void beamRelative(float ax, float ay, float az, float bx, float by, float bz,
                      float width, int fromArgb, int toArgb) {
        // Dropped only when both ends are transparent, so a beam fading to nothing at one end is
        // kept.
        if (width <= 0f || (ARGB.alpha(fromArgb) == 0 && ARGB.alpha(toArgb) == 0)) {
            return;
        }

        // side = (midpoint × tangent): perpendicular to the view and to the segment
        tangent.set(bx - ax, by - ay, bz - az);
        // In camera-relative space the midpoint is the view vector. The cross product vanishes
        // when the segment has zero length or points straight at the camera, and such a beam is
        // dropped.
        side.set((ax + bx) * 0.5f, (ay + by) * 0.5f, (az + bz) * 0.5f).cross(tangent);
        if (side.lengthSquared() < 1.0e-12f) {
            return;
        }
        // Scaled to half the width so the two edges lie width apart.
        side.normalize(width * 0.5f);
        float sx = side.x, sy = side.y, sz = side.z;

        int b = reserve();
        corner(b, 0, ax + sx, ay + sy, az + sz, 0f, 0f, fromArgb);
        corner(b, 1, ax - sx, ay - sy, az - sz, 0f, 1f, fromArgb);
        corner(b, 2, bx - sx, by - sy, bz - sz, 1f, 1f, toArgb);
        corner(b, 3, bx + sx, by + sy, bz + sz, 1f, 0f, toArgb);
    }

    @Override
    public VfxDraw billboard(double x, double y, double z, float halfSize, float roll, int argb) {
        billboardRelative(camera.relX(x), camera.relY(y), camera.relZ(z), halfSize, roll, argb);
        return this;
    }

    @Override
    public VfxDraw beam(Vec3 from, Vec3 to, float width, int argb) {
        return beam(from, to, width, argb, argb);
    }

    @Override
    public VfxDraw beam(Vec3 from, Vec3 to, float width, int fromArgb, int toArgb) {
        VfxCamera cam = camera;
        beamRelative(cam.relX(from.x), cam.relY(from.y), cam.relZ(from.z),
                cam.relX(to.x), cam.relY(to.y), cam.relZ(to.z), width, fromArgb, toArgb);
        return this;
    }

    @Override
    public VfxDraw quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
        return quad(a, b, c, d, 0f, 0f, 1f, 1f, argb);
    }

    @Override
    public VfxDraw quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float v0, float u1, float v1, int argb) {
        // The corner order matches the UV assignment: (u0,v0), (u0,v1), (u1,v1), (u1,v0).
        if (ARGB.alpha(argb) == 0) {
            return this;
        }
        VfxCamera cam = camera;
        int base = reserve();
        corner(base, 0, cam.relX(a.x), cam.relY(a.y), cam.relZ(a.z), u0, v0, argb);
        corner(base, 1, cam.relX(b.x), cam.relY(b.y), cam.relZ(b.z), u0, v1, argb);
        corner(base, 2, cam.relX(c.x), cam.relY(c.y), cam.relZ(c.z), u1, v1, argb);
        corner(base, 3, cam.relX(d.x), cam.relY(d.y), cam.relZ(d.z), u1, v0, argb);
        return this;
    }

    @Override
    public VfxDraw quad(Vec3 a, float ua, float va, int argbA,
                        Vec3 b, float ub, float vb, int argbB,
                        Vec3 c, float uc, float vc, int argbC,
                        Vec3 d, float ud, float vd, int argbD) {
        // Dropped only when all four corners are transparent.
        if (ARGB.alpha(argbA) == 0 && ARGB.alpha(argbB) == 0 && ARGB.alpha(argbC) == 0 && ARGB.alpha(argbD) == 0) {
            return this;
        }
        VfxCamera cam = camera;
        int base = reserve();
        corner(base, 0, cam.relX(a.x), cam.relY(a.y), cam.relZ(a.z), ua, va, argbA);
        corner(base, 1, cam.relX(b.x), cam.relY(b.y), cam.relZ(b.z), ub, vb, argbB);
        corner(base, 2, cam.relX(c.x), cam.relY(c.y), cam.relZ(c.z), uc, vc, argbC);
        corner(base, 3, cam.relX(d.x), cam.relY(d.y), cam.relZ(d.z), ud, vd, argbD);
        return this;
    }

    @Override
    public VfxDraw flat(double x, double y, double z, float halfSize, float yaw, int argb) {
        if (ARGB.alpha(argb) == 0 || halfSize <= 0f) {
            return this;
        }

        // A horizontal quad at the point's height, spun around the vertical axis by yaw.
        float cx = camera.relX(x);
        float cy = camera.relY(y);
        float cz = camera.relZ(z);
        float cos = Mth.cos(yaw) * halfSize;
        float sin = Mth.sin(yaw) * halfSize;

        int b = reserve();
        // At yaw 0 the corners sit at x/z offsets (−h,−h), (−h,+h), (+h,+h), (+h,−h), where h is
        // halfSize.
        corner(b, 0, cx - cos - sin, cy, cz + sin - cos, 0f, 0f, argb);
        corner(b, 1, cx - cos + sin, cy, cz + sin + cos, 0f, 1f, argb);
        corner(b, 2, cx + cos + sin, cy, cz - sin + cos, 1f, 1f, argb);
        corner(b, 3, cx + cos - sin, cy, cz - sin - cos, 1f, 0f, argb);
        return this;
    }

    @Override
    public VfxDraw trail(Trail trail, Curve width, int headArgb, int tailArgb) {
        int n = trail.size();
        // Fewer than two points cannot form a segment.
        if (n < 2) {
            return this;
        }
        VfxCamera cam = camera;

        float prevX = 0f, prevY = 0f, prevZ = 0f, prevSx = 0f, prevSy = 0f, prevSz = 0f, prevV = 0f;
        int prevColor = 0;
        boolean hasPrev = false;
        for (int i = 0; i < n; i++) {
            // Runs from 0 at the tail to 1 at the head. Five points give 0, 0.25, 0.5, 0.75 and 1.
            float v = (float) i / (n - 1);
            // tail 0 → position index 0
            float x = cam.relX(trail.coordinate(i, 0));
            float y = cam.relY(trail.coordinate(i, 1));
            float z = cam.relZ(trail.coordinate(i, 2));

            // tangent by finite difference (direction only, so relative coords are fine)
            int before = Math.max(i - 1, 0);
            int after = Math.min(i + 1, n - 1);
            tangent.set(
                    (float) (trail.coordinate(after, 0) - trail.coordinate(before, 0)),
                    (float) (trail.coordinate(after, 1) - trail.coordinate(before, 1)),
                    (float) (trail.coordinate(after, 2) - trail.coordinate(before, 2)));
            // side = (position × tangent): perpendicular to the view and the trail
            side.set(x, y, z).cross(tangent);

            float centerWidth = width.at(1f - v) * 0.5f; // head end is the live end
            // A degenerate side or zero width pinches the ribbon to a line at this point. The
            // segment is still stored, so neighbouring segments stay joined.
            if (side.lengthSquared() < 1.0e-12f || centerWidth <= 0f) {
                side.zero();
            } else {
                side.normalize(centerWidth);
            }

            // Tail color at v 0 and head color at v 1.
            int color = ARGB.srgbLerp(v, tailArgb, headArgb);
            // Each quad joins the previous point to this one, so n points give n − 1 quads. Each
            // point's edge is shared by its two neighbours, leaving no gaps.
            if (hasPrev) {
                int base = reserve();
                corner(base, 0, prevX + prevSx, prevY + prevSy, prevZ + prevSz, prevV, 0f, prevColor);
                corner(base, 1, prevX - prevSx, prevY - prevSy, prevZ - prevSz, prevV, 1f, prevColor);
                corner(base, 2, x - side.x, y - side.y, z - side.z, v, 1f, color);
                corner(base, 3, x + side.x, y + side.y, z + side.z, v, 0f, color);
            }
            prevX = x;
            prevY = y;
            prevZ = z;
            prevSx = side.x;
            prevSy = side.y;
            prevSz = side.z;
            prevV = v;
            prevColor = color;
            hasPrev = true;
        }
        return this;
    }
}

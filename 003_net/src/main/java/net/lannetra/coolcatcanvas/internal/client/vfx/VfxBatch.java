/*
 * Records quads for one material and layer into a growable float array, turning world positions
 * into camera-relative ones through the shared VfxCamera as they arrive, and replays them into a
 * BufferBuilder later. Each drawing call reserves one 24-float slot per quad and fills its four
 * corners; calls whose colour fails the m_13655_ check, or whose size or width is not positive,
 * add nothing. distanceSquared lets a caller order quads by distance before replaying them one at
 * a time, and clear resets the count for reuse without shrinking the array.
 */
package net.lannetra.coolcatcanvas.internal.client.vfx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Arrays;

import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.api.client.vfx.Trail;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxDraw;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxLayer;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxMaterial;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A {@link VfxDraw} that queues quads in camera-relative space until they are replayed into a
 * {@link BufferBuilder}.
 *
 * <p>Each quad takes 24 floats: four corners of position and UV (5 floats each), followed by the four corner
 * colours stored as raw int bits.
 */
final class VfxBatch implements VfxDraw {

    /**
     * Five floats per corner times four corners is 20, plus four colour slots at offsets 20 to 23.
     */
    private static final int FLOATS_PER_QUAD = 24;

    final VfxMaterial material;
    final VfxLayer layer;

    private final VfxCamera camera;

    /**
     * Starts with room for 64 quads (1536 / 24) and grows by doubling; quads counts the filled
     * slots.
     */
    private float[] data = new float[1536];
    private int quads;

    boolean used;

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

    void clear() {
        // Only the count and flag reset; old floats stay in the array and are overwritten by later
        // reserves.
        quads = 0;
        used = false;
    }

    /** Replay everything queued so far, in submission order. */
    void emit(BufferBuilder builder) {
        for (int quad = 0; quad < quads; quad++) emit(builder, quad);
    }

    /** Replay one quad. */
    void emit(BufferBuilder builder, int quad) {
        int base = quad * FLOATS_PER_QUAD;
        // Corners replay in stored order 0 to 3, which every primitive here fills as a loop around
        // the quad.
        for (int corner = 0; corner < 4; corner++) vertex(builder, base, corner);
    }

    /**
     * Squared distance of this quad's centroid from the origin, which for camera-relative vertices is the camera.
     */
    float distanceSquared(int quad) {
        int base = quad * FLOATS_PER_QUAD;
        // Averages the four corners, whose x values sit at offsets 0, 5, 10 and 15, with y and z
        // one and two places later.
        float x = 0.25f * (data[base] + data[base + 5] + data[base + 10] + data[base + 15]);
        float y = 0.25f * (data[base + 1] + data[base + 6] + data[base + 11] + data[base + 16]);
        float z = 0.25f * (data[base + 2] + data[base + 7] + data[base + 12] + data[base + 17]);
        return x * x + y * y + z * z;
    }

    private void vertex(BufferBuilder builder, int base, int corner) {
        int at = base + corner * 5;
        // The colour is stored as float bits and read back as an int with floatToRawIntBits, the
        // counterpart of corner's intBitsToFloat.
        builder.m_5483_(data[at], data[at + 1], data[at + 2])
                .m_7421_(data[at + 3], data[at + 4])
                .m_193479_(Float.floatToRawIntBits(data[base + 20 + corner]))
                .m_5752_();
    }

    private int reserve() {
        int base = quads * FLOATS_PER_QUAD;
        // Doubling keeps growth amortised: 64 quads fill the first 1536 floats, so the 65th grows
        // the array to 3072.
        if (base + FLOATS_PER_QUAD > data.length) data = Arrays.copyOf(data, data.length * 2);
        quads++;
        return base;
    }

    private void corner(int base, int corner, float x, float y, float z, float u, float v, int argb) {
        int at = base + corner * 5;
        data[at] = x;
        data[at + 1] = y;
        data[at + 2] = z;
        data[at + 3] = u;
        data[at + 4] = v;
        // Colour slots sit after all four position and UV blocks, so corner 2's colour lands at
        // base + 22.
        data[base + 20 + corner] = Float.intBitsToFloat(argb);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Camera-relative primitives.

    void billboardRelative(float cx, float cy, float cz, float size, float rotation, int argb) {
        if (FastColor.ARGB32.m_13655_(argb) == 0 || size <= 0f) return;

        // The camera's right and up axes, rotated by rotation and scaled by size, give two
        // perpendicular half-extents, so size is half the side length.
        float cos = Mth.m_14089_(rotation) * size;
        float sin = Mth.m_14031_(rotation) * size;
        VfxCamera c = camera;
        float rx = c.rightX * cos + c.upX * sin;
        float ry = c.rightY * cos + c.upY * sin;
        float rz = c.rightZ * cos + c.upZ * sin;
        float ux = c.upX * cos - c.rightX * sin;
        float uy = c.upY * cos - c.rightY * sin;
        float uz = c.upZ * cos - c.rightZ * sin;

        int b = reserve();
        // The corners walk around the rotated square with UVs from (0,0) to (1,1).
        corner(b, 0, cx - rx + ux, cy - ry + uy, cz - rz + uz, 0f, 0f, argb);
        corner(b, 1, cx - rx - ux, cy - ry - uy, cz - rz - uz, 0f, 1f, argb);
        corner(b, 2, cx + rx - ux, cy + ry - uy, cz + rz - uz, 1f, 1f, argb);
        corner(b, 3, cx + rx + ux, cy + ry + uy, cz + rz + uz, 1f, 0f, argb);
    }

    void beamRelative(float ax, float ay, float az, float bx, float by, float bz, float width, int fromArgb, int toArgb) {
        if (width <= 0f || (FastColor.ARGB32.m_13655_(fromArgb) == 0 && FastColor.ARGB32.m_13655_(toArgb) == 0)) return;

        tangent.set(bx - ax, by - ay, bz - az);
        // The camera is the origin, so crossing the segment's midpoint with its direction gives a
        // side vector perpendicular to both the beam and the view ray. It vanishes and the beam is
        // dropped when the segment has zero length or points along the view ray.
        side.set((ax + bx) * 0.5f, (ay + by) * 0.5f, (az + bz) * 0.5f).cross(tangent);
        if (side.lengthSquared() < 1.0e-12f) return;
        // Scales side to half the width, so the two long edges are width apart.
        side.normalize(width * 0.5f);
        float sx = side.x;
        float sy = side.y;
        float sz = side.z;

        int b = reserve();
        corner(b, 0, ax + sx, ay + sy, az + sz, 0f, 0f, fromArgb);
        corner(b, 1, ax - sx, ay - sy, az - sz, 0f, 1f, fromArgb);
        corner(b, 2, bx - sx, by - sy, bz - sz, 1f, 1f, toArgb);
        corner(b, 3, bx + sx, by + sy, bz + sz, 1f, 0f, toArgb);
    }

    // ---------------------------------------------------------------------------------------------------------
    // VfxDraw, in world coordinates.

    @Override
    public VfxDraw billboard(double x, double y, double z, float halfSize, float roll, int argb) {
        // World coordinates are shifted to camera-relative ones before queuing.
        billboardRelative(camera.relX(x), camera.relY(y), camera.relZ(z), halfSize, roll, argb);
        return this;
    }

    @Override
    public VfxDraw beam(Vec3 from, Vec3 to, float width, int argb) {
        return beam(from, to, width, argb, argb);
    }

    @Override
    public VfxDraw beam(Vec3 from, Vec3 to, float width, int fromArgb, int toArgb) {
        VfxCamera c = camera;
        beamRelative(c.relX(from.f_82479_), c.relY(from.f_82480_), c.relZ(from.f_82481_),
                c.relX(to.f_82479_), c.relY(to.f_82480_), c.relZ(to.f_82481_), width, fromArgb, toArgb);
        return this;
    }

    @Override
    public VfxDraw quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
        return quad(a, b, c, d, 0f, 0f, 1f, 1f, argb);
    }

    @Override
    public VfxDraw quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                        float u0, float v0, float u1, float v1, int argb) {
        // Corner a gets (u0,v0), b (u0,v1), c (u1,v1) and d (u1,v0), so points passed in loop
        // order map the UV rectangle without twisting.
        if (FastColor.ARGB32.m_13655_(argb) == 0) return this;

        VfxCamera cam = camera;
        int base = reserve();
        corner(base, 0, cam.relX(a.f_82479_), cam.relY(a.f_82480_), cam.relZ(a.f_82481_), u0, v0, argb);
        corner(base, 1, cam.relX(b.f_82479_), cam.relY(b.f_82480_), cam.relZ(b.f_82481_), u0, v1, argb);
        corner(base, 2, cam.relX(c.f_82479_), cam.relY(c.f_82480_), cam.relZ(c.f_82481_), u1, v1, argb);
        corner(base, 3, cam.relX(d.f_82479_), cam.relY(d.f_82480_), cam.relZ(d.f_82481_), u1, v0, argb);
        return this;
    }

    @Override
    public VfxDraw quad(Vec3 a, float ua, float va, int argbA,
                        Vec3 b, float ub, float vb, int argbB,
                        Vec3 c, float uc, float vc, int argbC,
                        Vec3 d, float ud, float vd, int argbD) {
        // The quad is skipped only when all four colours fail the check, so a quad fading out at
        // some corners still draws.
        if (FastColor.ARGB32.m_13655_(argbA) == 0 && FastColor.ARGB32.m_13655_(argbB) == 0
                && FastColor.ARGB32.m_13655_(argbC) == 0 && FastColor.ARGB32.m_13655_(argbD) == 0) return this;

        VfxCamera cam = camera;
        int base = reserve();
        corner(base, 0, cam.relX(a.f_82479_), cam.relY(a.f_82480_), cam.relZ(a.f_82481_), ua, va, argbA);
        corner(base, 1, cam.relX(b.f_82479_), cam.relY(b.f_82480_), cam.relZ(b.f_82481_), ub, vb, argbB);
        corner(base, 2, cam.relX(c.f_82479_), cam.relY(c.f_82480_), cam.relZ(c.f_82481_), uc, vc, argbC);
        corner(base, 3, cam.relX(d.f_82479_), cam.relY(d.f_82480_), cam.relZ(d.f_82481_), ud, vd, argbD);
        return this;
    }

    @Override
    public VfxDraw flat(double x, double y, double z, float halfSize, float yaw, int argb) {
        if (FastColor.ARGB32.m_13655_(argb) == 0 || halfSize <= 0f) return this;

        float cx = camera.relX(x);
        float cy = camera.relY(y);
        float cz = camera.relZ(z);
        float cos = Mth.m_14089_(yaw) * halfSize;
        float sin = Mth.m_14031_(yaw) * halfSize;

        int b = reserve();
        // Every corner keeps the same y, so the square lies in a horizontal plane; its
        // half-extents in x and z are ±(cos, -sin) and ±(sin, cos), which are perpendicular and of
        // equal length for any yaw.
        corner(b, 0, cx - cos - sin, cy, cz + sin - cos, 0f, 0f, argb);
        corner(b, 1, cx - cos + sin, cy, cz + sin + cos, 0f, 1f, argb);
        corner(b, 2, cx + cos + sin, cy, cz - sin + cos, 1f, 1f, argb);
        corner(b, 3, cx + cos - sin, cy, cz - sin - cos, 1f, 0f, argb);
        return this;
    }

    @Override
    public VfxDraw trail(Trail trail, Curve width, int headArgb, int tailArgb) {
        // Builds a ribbon of points - 1 quads, one between each consecutive pair of trail points;
        // fewer than two points draw nothing.
        int points = trail.size();
        if (points < 2) return this;

        VfxCamera c = camera;
        // The previous cross-section's centre, side offset and colour, carried across the loop so segments join.
        float previousX = 0f, previousY = 0f, previousZ = 0f;
        float previousSx = 0f, previousSy = 0f, previousSz = 0f;
        float previousU = 0f;
        int previousColor = 0;
        boolean hasPrevious = false;

        for (int i = 0; i < points; i++) {
            // u runs from 0 at the first point to 1 at the last: with 5 points it is 0, 0.25, 0.5,
            // 0.75 and 1.
            float u = (float) i / (points - 1);
            float x = c.relX(trail.coordinate(i, 0));
            float y = c.relY(trail.coordinate(i, 1));
            float z = c.relZ(trail.coordinate(i, 2));

            // Central difference along the ribbon, one-sided at the ends so they do not collapse to zero.
            int before = Math.max(i - 1, 0);
            int after = Math.min(i + 1, points - 1);
            tangent.set(
                    (float) (trail.coordinate(after, 0) - trail.coordinate(before, 0)),
                    (float) (trail.coordinate(after, 1) - trail.coordinate(before, 1)),
                    (float) (trail.coordinate(after, 2) - trail.coordinate(before, 2)));

            // Camera-side billboarding: aim the strip's face at the viewer by crossing the tangent with the
            // point's own position (camera-relative, so the camera is the origin).
            side.set(x, y, z).cross(tangent);
            // Width is read at 1 - u, so the curve's start applies to the last point and its end
            // to the first.
            float half = 0.5f * width.at(1f - u);
            // A tangent along the view ray or a non-positive width zeroes the side, collapsing
            // that cross-section to a point instead of normalising a zero vector.
            if (side.lengthSquared() < 1.0e-12f || half <= 0f) side.zero();
            else side.normalize(half);

            // The colour comes from FastColor.ARGB32.m_269105_ with u between tailArgb and
            // headArgb.
            int color = FastColor.ARGB32.m_269105_(u, tailArgb, headArgb);

            // The first point only seeds the previous values; each later point closes a quad with
            // the one before, reusing that point's side offset so neighbouring quads share an
            // edge.
            if (hasPrevious) {
                int b = reserve();
                corner(b, 0, previousX + previousSx, previousY + previousSy,
                        previousZ + previousSz, previousU, 0f, previousColor);
                corner(b, 1, previousX - previousSx, previousY - previousSy,
                        previousZ - previousSz, previousU, 1f, previousColor);
                corner(b, 2, x - side.x, y - side.y, z - side.z, u, 1f, color);
                corner(b, 3, x + side.x, y + side.y, z + side.z, u, 0f, color);
            }

            previousX = x;
            previousY = y;
            previousZ = z;
            previousSx = side.x;
            previousSy = side.y;
            previousSz = side.z;
            previousU = u;
            previousColor = color;
            hasPrevious = true;
        }
        return this;
    }

}

/*
 * Collects one material's quads into a growable float array, converting world coordinates to
 * camera-relative ones through the shared VfxCamera as each primitive is added. The VfxDraw
 * methods convert and forward, and billboards and beams also have relative variants that take
 * coordinates already converted. Each primitive takes one slot from reserve() and fills it with
 * four corner() writes. emit() later replays the stored quads corner by corner into a
 * BufferBuilder, and distanceSquared() reads the same layout. clear() resets the count but keeps
 * the array for the next frame.
 */
package net.lannetra.coolcatcanvas.internal.client.vfx;

import java.util.Arrays;

import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.api.client.vfx.Trail;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxDraw;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxLayer;
import net.lannetra.coolcatcanvas.api.client.vfx.VfxMaterial;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_3532;
import net.minecraft.class_5253;

import org.joml.Vector3f;

/**
 * One material's accumulated quads, stored camera-relative.
 * Each quad holds four corners of position and UV, followed by the four corners' packed colours.
 */
final class VfxBatch implements VfxDraw {
    /**
     * 24 = four corners of x, y, z, u, v (20 floats at offsets 0..19) plus four packed colours at
     * offsets 20..23.
     */
    static private final int FLOATS_PER_QUAD = 24;

    final VfxMaterial material;
    final VfxLayer layer;

    private final VfxCamera camera;

    /**
     * Starts with room for 64 quads; reserve() doubles it as needed and clear() never shrinks it.
     */
    private float[] data = new float[FLOATS_PER_QUAD * 64];
    private int quads;
    boolean used;

    /**
     * Scratch vectors reused by beamRelative and trail, so no vectors are allocated per quad.
     */
    private final Vector3f side = new Vector3f();
    private final Vector3f tangent = new Vector3f();

    VfxBatch(VfxMaterial material, VfxLayer layer, VfxCamera camera) {
        this.material = material;
        this.layer = layer;
        this.camera = camera;
    }

    int quads() {
        return this.quads;
    }

    void clear() {
        // Only the count is reset. Old floats stay in data and are overwritten by later quads.
        this.quads = 0;
        this.used = false;
    }

    /** Feeds the whole batch into one BufferBuilder. */
    void emit(class_287 builder) {
        // Emits quads in the order they were added. Any reordering is up to callers using
        // emit(builder, quad).
        for (int quad = 0; quad < this.quads; quad++) {
            emit(builder, quad);
        }
    }

    /** Feeds one quad into a BufferBuilder. */
    void emit(class_287 builder, int quad) {
        int base = quad * FLOATS_PER_QUAD;
        for (int corner = 0; corner < 4; corner++) {
            vertex(builder, base, corner);
        }
    }

    /** Squared distance of a quad's centre to the camera. */
    float distanceSquared(int quad) {
        // Positions are camera-relative, so the camera is the origin and the centre's squared
        // length is its squared distance. The x values sit at offsets 0, 5, 10 and 15.
        int base = quad * FLOATS_PER_QUAD;
        float x = (this.data[base] + this.data[base + 5] + this.data[base + 10] + this.data[base + 15]) * 0.25F;
        float y = (this.data[base + 1] + this.data[base + 6] + this.data[base + 11] + this.data[base + 16]) * 0.25F;
        float z = (this.data[base + 2] + this.data[base + 7] + this.data[base + 12] + this.data[base + 17]) * 0.25F;
        return x * x + y * y + z * z;
    }

    private void vertex(class_287 builder, int base, int corner) {
        // The colour sits apart from the corner's five floats at base + 20 + corner, stored as raw
        // int bits and read back with floatToRawIntBits.
        int at = base + corner * 5;
        builder.method_22912(this.data[at], this.data[at + 1], this.data[at + 2])
                .method_22913(this.data[at + 3], this.data[at + 4])
                .method_39415(Float.floatToRawIntBits(this.data[base + 20 + corner]));
    }

    /* ===== Building ===== */

    private int reserve() {
        // Grows by doubling before the count rises, which always fits one more quad: 64 becomes
        // 128 when the 65th arrives.
        int base = this.quads * FLOATS_PER_QUAD;
        if (base + FLOATS_PER_QUAD > this.data.length) {
            this.data = Arrays.copyOf(this.data, this.data.length * 2);
        }
        this.quads++;
        return base;
    }

    private void corner(int base, int corner, float x, float y, float z, float u, float v, int argb) {
        int at = base + corner * 5;
        this.data[at] = x;
        this.data[at + 1] = y;
        this.data[at + 2] = z;
        this.data[at + 3] = u;
        this.data[at + 4] = v;
        this.data[base + 20 + corner] = Float.intBitsToFloat(argb);
    }

    /* ===== Camera-relative primitives ===== */

    void billboardRelative(float x, float y, float z, float halfSize, float roll, int argb) {
        // Returns before reserve() when method_27762 gives zero or the size is not positive, so
        // rejected primitives take no slot.
        if (class_5253.class_5254.method_27762(argb) == 0 || halfSize <= 0.0F) {
            return;
        }
        float cos = class_3532.method_15362(roll) * halfSize;
        float sin = class_3532.method_15374(roll) * halfSize;
        // The camera's right and up axes are turned by roll and scaled by halfSize. Corners are
        // centre ± right ± up, with UVs (0,0), (0,1), (1,1), (1,0) in corner order.
        float rx = this.camera.rightX * cos + this.camera.upX * sin;
        float ry = this.camera.rightY * cos + this.camera.upY * sin;
        float rz = this.camera.rightZ * cos + this.camera.upZ * sin;
        float ux = this.camera.upX * cos - this.camera.rightX * sin;
        float uy = this.camera.upY * cos - this.camera.rightY * sin;
        float uz = this.camera.upZ * cos - this.camera.rightZ * sin;

        int base = reserve();
        corner(base, 0, x - rx + ux, y - ry + uy, z - rz + uz, 0.0F, 0.0F, argb);
        corner(base, 1, x - rx - ux, y - ry - uy, z - rz - uz, 0.0F, 1.0F, argb);
        corner(base, 2, x + rx - ux, y + ry - uy, z + rz - uz, 1.0F, 1.0F, argb);
        corner(base, 3, x + rx + ux, y + ry + uy, z + rz + uz, 1.0F, 0.0F, argb);
    }

    void beamRelative(float ax, float ay, float az, float bx, float by, float bz, float width, int fromArgb, int toArgb) {
        if (width <= 0.0F || (class_5253.class_5254.method_27762(fromArgb) == 0
                && class_5253.class_5254.method_27762(toArgb) == 0)) {
            return;
        }
        this.tangent.set(bx - ax, by - ay, bz - az);
        // With camera-relative coordinates the midpoint is the view ray to the beam. Crossing it
        // with the beam direction gives a side vector at right angles to both, so the strip faces
        // the viewer.
        this.side.set((ax + bx) * 0.5F, (ay + by) * 0.5F, (az + bz) * 0.5F).cross(this.tangent);
        // A zero-length beam, or one lying along the view ray, has no side direction and is
        // dropped.
        if (this.side.lengthSquared() < 1.0e-12F) {
            return;
        }
        // Side is scaled to width / 2, making the strip width wide. The start corners take
        // fromArgb and the end corners take toArgb.
        this.side.normalize(width * 0.5F);
        float sx = this.side.x;
        float sy = this.side.y;
        float sz = this.side.z;

        int base = reserve();
        corner(base, 0, ax + sx, ay + sy, az + sz, 0.0F, 0.0F, fromArgb);
        corner(base, 1, ax - sx, ay - sy, az - sz, 0.0F, 1.0F, fromArgb);
        corner(base, 2, bx - sx, by - sy, bz - sz, 1.0F, 1.0F, toArgb);
        corner(base, 3, bx + sx, by + sy, bz + sz, 1.0F, 0.0F, toArgb);
    }

    /* ===== VfxDraw ===== */

    @Override
    public VfxDraw billboard(double x, double y, double z, float halfSize, float roll, int argb) {
        // Converts the world position, then defers to billboardRelative.
        billboardRelative(this.camera.relX(x), this.camera.relY(y), this.camera.relZ(z), halfSize, roll, argb);
        return this;
    }

    @Override
    public VfxDraw beam(class_243 from, class_243 to, float width, int argb) {
        return beam(from, to, width, argb, argb);
    }

    @Override
    public VfxDraw beam(class_243 from, class_243 to, float width, int fromArgb, int toArgb) {
        VfxCamera c = this.camera;
        beamRelative(
                c.relX(from.field_1352), c.relY(from.field_1351), c.relZ(from.field_1350),
                c.relX(to.field_1352), c.relY(to.field_1351), c.relZ(to.field_1350),
                width, fromArgb, toArgb);
        return this;
    }

    @Override
    public VfxDraw quad(class_243 a, class_243 b, class_243 c, class_243 d, int argb) {
        return quad(a, b, c, d, 0.0F, 0.0F, 1.0F, 1.0F, argb);
    }

    @Override
    public VfxDraw quad(class_243 a, class_243 b, class_243 c, class_243 d, float u0, float v0, float u1, float v1, int argb) {
        // UVs go a (u0,v0), b (u0,v1), c (u1,v1), d (u1,v0), so callers pass corners in that
        // order, as RiftManager does with top-left, bottom-left, bottom-right, top-right.
        if (class_5253.class_5254.method_27762(argb) == 0) {
            return this;
        }
        VfxCamera cam = this.camera;
        int base = reserve();
        corner(base, 0, cam.relX(a.field_1352), cam.relY(a.field_1351), cam.relZ(a.field_1350), u0, v0, argb);
        corner(base, 1, cam.relX(b.field_1352), cam.relY(b.field_1351), cam.relZ(b.field_1350), u0, v1, argb);
        corner(base, 2, cam.relX(c.field_1352), cam.relY(c.field_1351), cam.relZ(c.field_1350), u1, v1, argb);
        corner(base, 3, cam.relX(d.field_1352), cam.relY(d.field_1351), cam.relZ(d.field_1350), u1, v0, argb);
        return this;
    }

    @Override
    public VfxDraw quad(class_243 a, float ua, float va, int argbA, class_243 b, float ub, float vb, int argbB, class_243 c, float uc, float vc, int argbC, class_243 d, float ud, float vd, int argbD) {
        // Dropped only when all four colours give zero, so a gradient with some visible corners
        // still draws.
        if (class_5253.class_5254.method_27762(argbA) == 0 && class_5253.class_5254.method_27762(argbB) == 0
                && class_5253.class_5254.method_27762(argbC) == 0 && class_5253.class_5254.method_27762(argbD) == 0) {
            return this;
        }
        VfxCamera cam = this.camera;
        int base = reserve();
        corner(base, 0, cam.relX(a.field_1352), cam.relY(a.field_1351), cam.relZ(a.field_1350), ua, va, argbA);
        corner(base, 1, cam.relX(b.field_1352), cam.relY(b.field_1351), cam.relZ(b.field_1350), ub, vb, argbB);
        corner(base, 2, cam.relX(c.field_1352), cam.relY(c.field_1351), cam.relZ(c.field_1350), uc, vc, argbC);
        corner(base, 3, cam.relX(d.field_1352), cam.relY(d.field_1351), cam.relZ(d.field_1350), ud, vd, argbD);
        return this;
    }

    @Override
    public VfxDraw flat(double x, double y, double z, float halfSize, float yaw, int argb) {
        if (class_5253.class_5254.method_27762(argb) == 0 || halfSize <= 0.0F) {
            return this;
        }
        float cx = this.camera.relX(x);
        float cy = this.camera.relY(y);
        float cz = this.camera.relZ(z);
        // The quad lies level at the point's height, turned by yaw about the vertical axis.
        float cos = class_3532.method_15362(yaw) * halfSize;
        float sin = class_3532.method_15374(yaw) * halfSize;

        int base = reserve();
        corner(base, 0, cx - cos - sin, cy, cz + sin - cos, 0.0F, 0.0F, argb);
        corner(base, 1, cx - cos + sin, cy, cz + sin + cos, 0.0F, 1.0F, argb);
        corner(base, 2, cx + cos + sin, cy, cz - sin + cos, 1.0F, 1.0F, argb);
        corner(base, 3, cx + cos - sin, cy, cz - sin - cos, 1.0F, 0.0F, argb);
        return this;
    }

    @Override
    public VfxDraw trail(Trail trail, Curve width, int headArgb, int tailArgb) {
        int points = trail.size();
        // Fewer than two points cannot form a segment.
        if (points < 2) {
            return this;
        }
        VfxCamera c = this.camera;

        float lastX = 0.0F, lastY = 0.0F, lastZ = 0.0F, lastSx = 0.0F, lastSy = 0.0F, lastSz = 0.0F, lastU = 0.0F;
        int lastColor = 0;
        boolean hasLast = false;

        for (int i = 0; i < points; i++) {
            // along runs from 0 at the first point to 1 at the last. With 5 points it takes 0,
            // 0.25, 0.5, 0.75, 1, making four quads, and the width curve is read at 1 - along.
            float along = (float) i / (points - 1);
            float x = c.relX(trail.coordinate(i, 0));
            float y = c.relY(trail.coordinate(i, 1));
            float z = c.relZ(trail.coordinate(i, 2));

            // View-aligned ribbon: side = (point - camera) x tangent, widened by the width curve.
            int before = Math.max(i - 1, 0);
            // Neighbours clamp at the ends, so inner points use a central difference and the two
            // end points a one-sided one.
            int after = Math.min(i + 1, points - 1);
            this.tangent.set(
                    (float) (trail.coordinate(after, 0) - trail.coordinate(before, 0)),
                    (float) (trail.coordinate(after, 1) - trail.coordinate(before, 1)),
                    (float) (trail.coordinate(after, 2) - trail.coordinate(before, 2)));
            this.side.set(x, y, z).cross(this.tangent);
            float half = width.at(1.0F - along) * 0.5F;
            // A degenerate side or zero width collapses that point to a single spot instead of
            // skipping it, so the ribbon stays joined and pinches there.
            if (this.side.lengthSquared() < 1.0e-12F || half <= 0.0F) {
                this.side.zero();
            } else {
                this.side.normalize(half);
            }
            int color = class_5253.class_5254.method_48780(along, tailArgb, headArgb);

            // Each quad joins the previous point's edge to this one's, so a point's side vector is
            // shared by both quads touching it and no gaps open between segments.
            if (hasLast) {
                int base = reserve();
                corner(base, 0, lastX + lastSx, lastY + lastSy, lastZ + lastSz, lastU, 0.0F, lastColor);
                corner(base, 1, lastX - lastSx, lastY - lastSy, lastZ - lastSz, lastU, 1.0F, lastColor);
                corner(base, 2, x - this.side.x, y - this.side.y, z - this.side.z, along, 1.0F, color);
                corner(base, 3, x + this.side.x, y + this.side.y, z + this.side.z, along, 0.0F, color);
            }
            lastX = x;
            lastY = y;
            lastZ = z;
            lastSx = this.side.x;
            lastSy = this.side.y;
            lastSz = this.side.z;
            lastU = along;
            lastColor = color;
            hasLast = true;
        }
        return this;
    }
}

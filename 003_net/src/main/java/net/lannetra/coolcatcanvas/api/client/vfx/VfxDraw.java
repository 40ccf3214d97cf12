package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.world.phys.Vec3;

/**
 * The draw commands an effect can issue.
 */
public interface VfxDraw {

    /** A square facing the camera. */
    VfxDraw billboard(double x, double y, double z, float halfSize, float angle, int argb);

    /** Convenience: a camera-facing square at {@code position} with no rotation. */
    default VfxDraw billboard(Vec3 position, float halfSize, int argb) {
        // Rotation is fixed at 0; use the six-argument form for a turned square.
        return billboard(position.f_82479_, position.f_82480_, position.f_82481_, halfSize, 0F, argb);
    }

    /** A line between two points with the given thickness. */
    VfxDraw beam(Vec3 from, Vec3 to, float thickness, int argb);

    /** Like {@link #beam(Vec3, Vec3, float, int)}, but blending from one color to another. */
    VfxDraw beam(Vec3 from, Vec3 to, float thickness, int fromArgb, int toArgb);

    /** A quad spanning the four points. */
    VfxDraw quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb);

    /** Like the above, with explicit UVs. */
    VfxDraw quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float v0, float u1, float v1, int argb);

    /**
     * A quad through four points, each corner with its own position, UV, and color.
     */
    VfxDraw quad(Vec3 a, float ua, float va, int aArgb,
            Vec3 b, float ub, float vb, int bArgb,
            Vec3 c, float uc, float vc, int cArgb,
            Vec3 d, float ud, float vd, int dArgb);

    /** A flat square at the given position. */
    VfxDraw flat(double x, double y, double z, float halfSize, float angle, int argb);

    /**
     * A ribbon drawn along a {@linkplain Trail recorded} path, its width shaped by a
     * {@link Curve}.
     */
    VfxDraw trail(Trail trail, Curve width, int segments, int argb);
}

package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.class_243;

/**
 * Chainable draw calls for one {@link VfxMaterial} on one {@link VfxLayer}, obtained from
 * {@link VfxFrame#draw(VfxMaterial, VfxLayer)}. Colours are packed {@code argb}.
 */
public interface VfxDraw {

    /**
     * A camera-facing quad centred on {@code (x, y, z)}, {@code size} across from its centre and rotated
     * {@code roll}.
     */
    VfxDraw billboard(double x, double y, double z, float size, float roll, int argb);

    /** As {@link #billboard(double, double, double, float, float, int)} at {@code position} with no roll. */
    default VfxDraw billboard(class_243 position, float halfSize, int argb) {
        // halfSize goes straight into size, which the main overload already measures from the
        // centre, so it is not halved again. The vector fields fill x, y and z in the order
        // field_1352, field_1351, field_1350, and roll is fixed at 0.
        return billboard(position.field_1352, position.field_1351, position.field_1350, halfSize, 0.0F, argb);
    }

    /** A beam between two points with the given width. */
    VfxDraw beam(class_243 from, class_243 to, float width, int argb);

    /** As {@link #beam(class_243, class_243, float, int)} with a separate colour for the end point. */
    VfxDraw beam(class_243 from, class_243 to, float width, int argb, int argbEnd);

    /** A quad from four world points, in winding order. */
    VfxDraw quad(class_243 a, class_243 b, class_243 c, class_243 d, int argb);

    /** A quad from four world points with the given UV span. */
    VfxDraw quad(class_243 a, class_243 b, class_243 c, class_243 d, float u0, float v0, float u1, float v1, int argb);

    /** A quad with explicit UVs and per-vertex colour, in winding order {@code a, b, c, d}. */
    VfxDraw quad(class_243 a, float ua, float va, int argbA, class_243 b, float ub, float vb, int argbB,
                 class_243 c, float uc, float vc, int argbC, class_243 d, float ud, float vd, int argbD);

    /**
     * A flat, non-camera-facing quad around {@code (x, y, z)}, {@code size} across and rotated
     * {@code roll}.
     */
    VfxDraw flat(double x, double y, double z, float size, float roll, int argb);

    /** A trail along the positions recorded in {@code trail}, its width following {@code width}. */
    VfxDraw trail(Trail trail, Curve width, int color, int sampleTicks);
}

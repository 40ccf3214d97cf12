package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.world.phys.Vec3;

/**
 * The drawing calls for one material and layer, obtained from VfxFrame.draw. Every call returns
 * the same draw so calls can be chained. The two-colour beam shades its tint from one end to the
 * other, and the uv quad draws only part of the texture.
 */
public interface VfxDraw {

    /**
     * Always faces the camera: sparks, runes, anything that should never be seen edge-on.
     *
     * @param cx, cy, cz  the centre
     * @param halfSize    half across the facing
     * @param roll        its turn about the view axis, in radians
     * @param argb        the tint
     * @return this, for chaining
     */
    VfxDraw billboard(double cx, double cy, double cz, float halfSize, float roll, int argb);

    /**
     * @see #billboard(double, double, double, float, float, int)
     */
    default VfxDraw billboard(Vec3 position, float halfSize, int argb) {
        // A roll of 0 means the billboard is unturned about the view axis.
        return billboard(position.x, position.y, position.z, halfSize, 0, argb);
    }

    /**
     * A beam between two points, turning to face the camera: the look of a laser or a tether.
     *
     * @param from, to  its ends
     * @param width     its width
     * @param argb      the tint
     * @return this, for chaining
     */
    VfxDraw beam(Vec3 from, Vec3 to, float width, int argb);

    /**
     * @see #beam(Vec3, Vec3, float, int)
     */
    VfxDraw beam(Vec3 from, Vec3 to, float width, int from_argb, int to_argb);

    /**
     * A plane between four corners, with the full texture across it.
     *
     * @param a, b, c, d  the corners, in order around the rectangle
     * @param argb        the tint
     * @return this, for chaining
     */
    VfxDraw quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb);

    /**
     * @see #quad(Vec3, Vec3, Vec3, Vec3, int)
     */
    VfxDraw quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float v0, float u1, float v1, int argb);

    /**
     * A plane between four corners, each with its own texture coordinate and tint.
     *
     * @param a, au, av, aArgb  the first corner, its texture coordinate, and its tint
     * @param b, bu, bv, bArgb  the next corner along
     * @param c, cu, cv, cArgb  the one opposite a
     * @param d, du, dv, dArgb  the last
     * @return this, for chaining
     */
    VfxDraw quad(Vec3 a, float au, float av, int aArgb,
                 Vec3 b, float bu, float bv, int bArgb,
                 Vec3 c, float cu, float cv, int cArgb,
                 Vec3 d, float du, float dv, int dArgb);

    /**
     * A plane flat on the ground.
     *
     * @param x, y, z    the centre on the ground
     * @param halfSize   half its edge
     * @param yaw        its turn about the vertical axis, in radians
     * @param argb       the tint
     * @return this, for chaining
     */
    VfxDraw flat(double x, double y, double z, float halfSize, float yaw, int argb);

    /**
     * A ribbon along the points of a {@link Trail}, from tail to head.
     *
     * @param trail the trail, head last
     * @param width the curve of its width from tail to head
     * @param headArgb the tint at the head
     * @param tailArgb the tint at the tail
     * @return this, for chaining
     */
    VfxDraw trail(Trail trail, Curve width, int headArgb, int tailArgb);
}

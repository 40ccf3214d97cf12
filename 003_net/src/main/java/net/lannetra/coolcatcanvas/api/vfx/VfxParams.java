package net.lannetra.coolcatcanvas.api.vfx;

import net.minecraft.world.phys.Vec3;

/**
 * Immutable effect parameters; the with-methods return copies. Factories default to white 0xFFFFFF
 * and scale 1.
 */
public record VfxParams(Vec3 position, Vec3 target, int color, float scale) {
    /** Effect at {@code position}. The target collapses to the position. */
    public static VfxParams at(final Vec3 position) {
        return new VfxParams(position, position, 0xFFFFFF, 1);
    }

    /** Effect at {@code position} in {@code color}. */
    public static VfxParams at(final Vec3 position, final int color) {
        return new VfxParams(position, position, color, 1);
    }

    /** Effect from {@code position} to {@code target}. */
    public static VfxParams between(final Vec3 position, final Vec3 target, final int color) {
        return new VfxParams(position, target, color, 1);
    }

    /** Copy with {@code scale} replaced. */
    public VfxParams withScale(final float scale) {
        return new VfxParams(this.position, this.target, this.color, scale);
    }

    /** Copy with {@code color} replaced. */
    public VfxParams withColor(final int color) {
        return new VfxParams(this.position, this.target, color, this.scale);
    }

    /**
     * Unit vector from {@link #position} to {@link #target}, or zero when they
     * coincide.
     */
    public Vec3 direction() {
        final Vec3 delta = this.target.subtract(this.position);
        // A squared length under 1.0E-8 means a length under 1.0E-4; such near-coincident points
        // yield zero instead of a normalized tiny vector.
        return delta.lengthSqr() < 1.0E-8 ? Vec3.ZERO : delta.normalize();
    }
}

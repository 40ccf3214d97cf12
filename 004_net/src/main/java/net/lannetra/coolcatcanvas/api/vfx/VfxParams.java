package net.lannetra.coolcatcanvas.api.vfx;

import net.minecraft.class_243;

/**
 * The per-trigger inputs of an effect.
 */
public record VfxParams(class_243 position, class_243 target, int color, float scale) {

    /** An effect at a single point. */
    public static VfxParams at(class_243 position) {
        // Defaults are white (0xFFFFFF) and scale 1. The target is the position itself.
        return new VfxParams(position, position, 0xFFFFFF, 1f);
    }

    public static VfxParams at(class_243 position, int color) {
        return new VfxParams(position, position, color, 1f);
    }

    /** A point-to-point effect. */
    public static VfxParams between(class_243 from, class_243 to, int color) {
        return new VfxParams(from, to, color, 1f);
    }

    /**
     * Records are immutable, so the with-methods return a new instance.
     */
    public VfxParams withScale(float scale) {
        return new VfxParams(position, target, color, scale);
    }

    public VfxParams withColor(int color) {
        return new VfxParams(position, target, color, scale);
    }

    /** Unit vector target − position, or zero if they coincide. */
    public class_243 direction() {
        class_243 delta = target.method_1020(position);
        // Below a squared length of 1e-8 (length 1e-4) this returns zero instead of normalizing an
        // almost zero vector.
        return delta.method_1027() < 1.0E-8 ? class_243.field_1353 : delta.method_1029();
    }
}

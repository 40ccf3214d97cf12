package net.lannetra.coolcatcanvas.api.client.camera;

import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.internal.client.camera.CameraShakeManager;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Camera shake, stacked.
 *
 * <p>Every in-flight shake keeps its own intensity. A shake with an origin is weakened by the
 * viewer's distance from it, within its radius.
 */
public final class CameraShake {
    /**
     * Holds no state of its own; every call is passed to CameraShakeManager.
     */
    private CameraShake() {}

    /**
     * One shake. {@code intensity} is in degrees and plays out over {@code ticks}.
     *
     * @param ticks     how long the shake lasts, at least one tick
     * @param frequency how fast it oscillates; must be positive
     * @param origin    where the shake happened, or {@code null} to shake everywhere
     * @param radius    how far the shake carries from {@code origin}
     */
    public record Shake(Curve intensity, int ticks, float frequency, @Nullable Vec3 origin, float radius) {
        /**
         * Bad arguments throw here, so an invalid shake never reaches the manager.
         */
        public Shake {
            if (ticks < 1) {
                throw new IllegalArgumentException("A shake lasts at least a tick: " + ticks);
            }
            if (frequency <= 0f) {
                throw new IllegalArgumentException("Frequency must be positive: " + frequency);
            }
        }
    }

    /** A shake felt everywhere, fading from {@code degrees} to nothing. */
    public static void shake(float degrees, int ticks) {
        // Frequency 1 and a curve from the given degrees down to 0. A null origin means it is felt
        // everywhere.
        add(new Shake(Curve.of(degrees, 0f), ticks, 1f, null, 0f));
    }

    /** A shake that falls off with distance from {@code origin}. */
    public static void shake(Vec3 origin, float radius, float degrees, int ticks) {
        add(new Shake(Curve.of(degrees, 0f), ticks, 1f, origin, radius));
    }

    /**
     * Adds to the shakes already in flight rather than replacing them.
     */
    public static void add(Shake shake) {
        CameraShakeManager.add(shake);
    }

    public static void clear() {
        CameraShakeManager.clear();
    }

    public static void setScale(float scale) {
        CameraShakeManager.setScale(scale);
    }

    public static float scale() {
        return CameraShakeManager.scale();
    }
}

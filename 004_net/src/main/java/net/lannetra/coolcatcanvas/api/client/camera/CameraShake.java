package net.lannetra.coolcatcanvas.api.client.camera;

import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.internal.client.camera.CameraShakeManager;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

/** World-space camera shake, handed to the shake manager. */
public final class CameraShake {

    /** {@code intensity} is read as amplitude in degrees, over
     *  {@code ticks} ticks. */
    public record Shake(Curve intensity, int ticks, float frequency,
                        @Nullable class_243 origin, float radius) {
        /**
         * Only ticks and frequency are checked; origin and radius are taken as given.
         */
        public Shake {
            if (ticks < 1) throw new IllegalArgumentException("A shake lasts at least a tick: " + ticks);
            if (frequency <= 0) throw new IllegalArgumentException("Frequency must be positive: " + frequency);
        }

        @Nullable
        public class_243 origin() {
            return origin;
        }
    }

    private CameraShake() {}

    /** Shake everywhere. */
    public static void shake(float degrees, int ticks) {
        // A null origin with zero radius is the unbounded form; the frequency is fixed at 1.
        add(new Shake(Curve.of(degrees, 0f), ticks, 1f, null, 0f));
    }

    /** Shake within {@code radius} blocks of {@code origin}. */
    public static void shake(class_243 origin, float radius, float degrees, int ticks) {
        add(new Shake(Curve.of(degrees, 0f), ticks, 1f, origin, radius));
    }

    /**
     * Invalid ticks or frequency have already thrown when the Shake was built, so nothing bad
     * reaches the manager.
     */
    public static void add(Shake shake) {
        CameraShakeManager.add(shake);
    }

    public static void clear() {
        CameraShakeManager.clear();
    }

    /** Global multiplier for all shakes. */
    public static void setScale(float scale) {
        CameraShakeManager.setScale(scale);
    }

    public static float scale() {
        return CameraShakeManager.scale();
    }
}

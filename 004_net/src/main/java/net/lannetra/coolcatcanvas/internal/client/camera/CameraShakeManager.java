package net.lannetra.coolcatcanvas.internal.client.camera;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.camera.CameraShake;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/**
 * Live camera-shake state: the running shakes, the user scale, and the composed {@link #yaw()} /
 * {@link #pitch()} rotation offsets. No-op with nothing running.
 */
public final class CameraShakeManager {

    private static final float MAX_DEGREES = 12f;

    private static final List<Running> RUNNING = new ArrayList<>();
    private static float scale = 1f;
    private static float yaw, pitch;

    private CameraShakeManager() {
    }

    public static void add(CameraShake.Shake shake) {
        // Shakes are only queued while field_1687 is set. Each new one gets a phase 1.7 times the
        // number already running, so the third gets 3.4 and concurrent shakes don't move in step.
        if (class_310.method_1551().field_1687 != null) RUNNING.add(new Running(shake, RUNNING.size() * 1.7f));
    }

    public static void clear() {
        RUNNING.clear();
    }

    public static void setScale(float scale) {
        CameraShakeManager.scale = Math.max(0f, scale);
    }

    public static float scale() {
        return scale;
    }

    public static void tick(class_310 mc) {
        if (mc.field_1687 == null) {
            RUNNING.clear();
            return;
        }
        // Freeze the shake along with the world while the game is paused.
        if (mc.method_1493()) return;
        // Age is bumped before the test, so a 20-tick shake is dropped on its 20th tick and update
        // only sees ages 0 to 19.
        RUNNING.removeIf(r -> ++r.age >= r.shake.ticks());
    }

    /**
     * Recompute this frame's yaw/pitch from every running shake. {@code cameraPos} is the camera's
     * own position for distance falloff; {@code partialTick} blends between ticks.
     */
    public static void update(class_243 cameraPos, float partialTick) {
        yaw = 0f;
        pitch = 0f;
        if (RUNNING.isEmpty()) return;

        float userScale = scale
                * ((Double) class_310.method_1551().field_1690.method_42453().method_41753()).floatValue();
        if (userScale <= 0f) return;

        for (Running r : RUNNING) {
            CameraShake.Shake s = r.shake;
            float time = r.age + partialTick;
            // Clamping to 1 keeps the partial tick from sampling the intensity curve past its end.
            float mag = s.intensity().at(Math.min(1f, time / s.ticks())) * userScale;

            if (s.origin() != null) {
                float dist = (float) s.origin().method_1022(cameraPos);
                if (s.radius() <= 0f || dist >= s.radius()) continue;
                // Radius 10 at distance 5 gives falloff 0.5, so the magnitude is scaled by 0.25.
                float falloff = 1f - dist / s.radius();
                mag *= falloff * falloff; // quadratic: a soft peak at the origin, smooth to the edge
            }
            if (mag <= 0f) continue;

            // Two out-of-phase sines per axis, phase-shifted per shake. Dividing by 1.5 (the sum of
            // their amplitudes) keeps the peak offset at the shake's magnitude.
            float ph = time * s.frequency() + r.phase;
            yaw += mag * (class_3532.method_15374(ph * 2.9f) + 0.5f * class_3532.method_15374(ph * 6.7f + 1.3f)) / 1.5f;
            pitch += mag * (class_3532.method_15374(ph * 3.7f + 2.1f) + 0.5f * class_3532.method_15374(ph * 7.9f + 0.4f)) / 1.5f;
        }
        // The sum of all shakes is capped, so stacked shakes never exceed MAX_DEGREES either way.
        yaw = class_3532.method_15363(yaw, -MAX_DEGREES, MAX_DEGREES);
        pitch = class_3532.method_15363(pitch, -MAX_DEGREES, MAX_DEGREES);
    }

    public static float yaw() {
        return yaw;
    }

    public static float pitch() {
        return pitch;
    }

    public static boolean active() {
        return !RUNNING.isEmpty();
    }

    private static final class Running {
        final CameraShake.Shake shake;
        final float phase;
        int age;

        Running(CameraShake.Shake shake, float phase) {
            this.shake = shake;
            this.phase = phase;
        }
    }
}

/*
 * Tracks timed camera shakes and turns them into a summed yaw and pitch offset. add queues a shake
 * only while a level is loaded. tick ages each shake once per unpaused tick, drops it at its tick
 * count and clears everything once the level is gone. update, run per frame, recomputes yaw and
 * pitch from the live list, which yaw() and pitch() then expose; all state is static and shared.
 */
package net.lannetra.coolcatcanvas.internal.client.camera;

import java.util.ArrayList;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.camera.CameraShake;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side additive camera shake. Active shakes are summed each frame; the math is two
 * incommensurate sines per axis, so the motion reads noisy without any random state.
 */
public final class CameraShakeManager {
    /**
     * Cap in degrees applied separately to the summed yaw and to the summed pitch, however many
     * shakes overlap.
     */
    private static final float MAX_DEGREES = 12.0f;
    private static final List<Running> RUNNING = new ArrayList<>();
    private static float scale = 1.0f;
    private static float yaw;
    private static float pitch;

    private CameraShakeManager() {
    }

    public static void add(CameraShake.Shake shake) {
        if (Minecraft.getInstance().level != null) {
            // The phase grows with the list size so that concurrent shakes don't move in lockstep,
            // e.g. the third concurrent shake starts at phase 3.4.
            RUNNING.add(new Running(shake, RUNNING.size() * 1.7f));
        }
    }

    public static void clear() {
        RUNNING.clear();
    }

    /**
     * The user-facing master multiplier in {@code [0, ∞)}; 0 silences every shake without
     * stopping the ones already in flight.
     */
    public static void setScale(float value) {
        scale = Math.max(0.0f, value);
    }

    public static float scale() {
        return scale;
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft.level == null) {
            RUNNING.clear();
            return;
        }
        if (minecraft.isPaused()) {
            return; // frozen
        }
        // Age is incremented before the compare, so a 20-tick shake is removed on its 20th tick.
        RUNNING.removeIf(running -> ++running.age >= running.shake.ticks());
    }

    public static void update(Vec3 cameraPosition, float partialTick) {
        // Resetting first means an empty list or zero strength leaves both offsets at zero.
        yaw = 0.0f;
        pitch = 0.0f;
        if (RUNNING.isEmpty()) {
            return;
        }
        // Damp by vanilla's screen-effect scale as well.
        float strength = scale * Minecraft.getInstance().options.screenEffectScale().get().floatValue();
        if (strength <= 0.0f) {
            return;
        }
        for (Running running : RUNNING) {
            CameraShake.Shake shake = running.shake;
            float time = running.age + partialTick;
            // Progress fed to the intensity curve is clamped to 1, e.g. age 15 plus partial 0.5
            // over 20 ticks samples the curve at 0.775.
            float degrees = shake.intensity().at(Math.min(1.0f, time / shake.ticks())) * strength;
            if (shake.origin() != null) {
                float distance = (float) shake.origin().distanceTo(cameraPosition);
                if (shake.radius() <= 0.0f || distance >= shake.radius()) {
                    continue; // positional shake heard from outside its radius contributes nothing
                }

                // Quadratic falloff toward the origin.
                float near = 1.0f - distance / shake.radius();
                // E.g. distance 5 inside radius 10 gives near 0.5 and keeps a quarter of the
                // degrees.
                degrees *= near * near;
            }

            if (degrees <= 0.0f) {
                continue;
            }

            float t = time * shake.frequency() + running.phase;
            // The faster sine has half weight, so the sum lies within ±1.5, and dividing by 1.5
            // keeps each shake within ±degrees.
            yaw += degrees * (Mth.sin(t * 2.9f) + 0.5f * Mth.sin(t * 6.7f + 1.3f)) / 1.5f;
            pitch += degrees * (Mth.sin(t * 3.7f + 2.1f) + 0.5f * Mth.sin(t * 7.9f + 0.4f)) / 1.5f;
        }

        yaw = Mth.clamp(yaw, -MAX_DEGREES, MAX_DEGREES);
        pitch = Mth.clamp(pitch, -MAX_DEGREES, MAX_DEGREES);
    }

    public static float yaw() {
        return yaw;
    }

    public static float pitch() {
        return pitch;
    }

    /**
     * Stays true from add until the last shake expires or is cleared, even while scale is zero.
     */
    public static boolean active() {
        return !RUNNING.isEmpty();
    }

    /**
     * Pairs a shake with its mutable age in ticks and the fixed phase chosen when it was added.
     */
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

/*
 * Keeps a fixed-length float vector that set snaps to new values, or that animateTo eases from its
 * current values toward a target; update then advances that blend by elapsed seconds, and a later
 * set cancels it.
 */
package net.lannetra.coolcatcanvas.internal.client.sky;

import java.util.Arrays;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.minecraft.util.Mth;

final class Tween {
    final float[] value;
    private final float[] from;
    private final float[] to;
    private float elapsed;   // seconds
    private float duration;  // seconds; <= 0 means settled
    private Easing easing = Easing.LINEAR;

    Tween(float... initial) {
        // The array lengths are fixed here, and later inputs are cut or zero-padded to fit them.
        this.value = initial.clone();
        this.from = new float[initial.length];
        this.to = new float[initial.length];
    }

    void set(float... v) {
        duration = 0;
        copy(v, value);
    }

    void animateTo(int ticks, Easing easing, float... v) {
        if (ticks <= 0) {
            set(v);
            return;
        }
        System.arraycopy(value, 0, from, 0, value.length);
        copy(v, to);
        elapsed = 0;
        // Ticks become seconds at 20 per second, so 40 ticks take 2 seconds of update time.
        duration = ticks / 20f;
        this.easing = easing;
    }

    void update(float seconds) {
        if (duration <= 0) return;
        elapsed += seconds;
        float t = Math.min(1f, elapsed / duration);
        float e = easing.apply(t);
        for (int i = 0; i < value.length; i++) value[i] = Mth.lerp(e, from[i], to[i]);
        // Clamping t to 1 lands exactly on the target; zeroing duration then makes later updates
        // return at once.
        if (t >= 1f) duration = 0;
    }

    private static void copy(float[] src, float[] dst) {
        int n = Math.min(src.length, dst.length);
        System.arraycopy(src, 0, dst, 0, n);
        Arrays.fill(dst, n, dst.length, 0f); // shorter input pads the rest with 0
    }
}

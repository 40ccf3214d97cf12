package net.lannetra.coolcatcanvas.internal.client.armature.anim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.lannetra.coolcatcanvas.api.client.armature.ArmatureContext;
import net.lannetra.coolcatcanvas.api.client.armature.molang.MolangExpr;

import org.jetbrains.annotations.Nullable;

/**
 * One keyframed channel of a bone (rotation, position, scale, or {@code bend}). Keys keep Molang expressions; {@link #sample} evaluates the bracketing keys against the instance's Molang context and interpolates componentwise.
 */
public final class Track {

    /** Scratch vectors keep sampling allocation-free on the render path. */
    private static final float[] VA = new float[3], VB = new float[3], VP = new float[3], VN = new float[3];

    /** Sorted by time. */
    private final Key[] keys;

    public Track(List<Key> keys) {
        this.keys = keys.toArray(Key[]::new);
        // Sorts the copy, not the caller's list. The object sort is stable, so keys with equal
        // times keep their input order.
        Arrays.sort(this.keys, Comparator.comparingDouble(Key::time));
    }

    /** A copy of this track with every key's bend triple normalized (see {@link #bend}). */
    public Track bendShaped() {
        List<Key> fixed = new ArrayList<>(keys.length);
        for (Key key : keys) {
            fixed.add(new Key(key.time, bend(key.pre), bend(key.post), key.interp,
                    key.bezierLeftTime, key.bezierLeftValue, key.bezierRightTime, key.bezierRightValue));
        }
        return new Track(fixed);
    }

    /**
     * A triple whose three components are the same expression becomes {@code (value, 0, 0)}; any other triple stays as authored.
     */
    private static MolangExpr[] bend(MolangExpr[] value) {
        // Identity comparison: only one expression object in all three slots collapses. Equal but
        // distinct expressions stay as authored. Example: (e, e, e) becomes (e, 0, 0).
        if (value[1] == value[0] && value[2] == value[0]) {
            return new MolangExpr[]{ value[0], MolangExpr.ZERO, MolangExpr.ZERO };
        }
        return value;
    }

    public boolean isEmpty() {
        return keys.length == 0;
    }

    public float lastTime() {
        return keys.length == 0 ? 0F : keys[keys.length - 1].time;
    }

    /**
     * Samples the channel at {@code time} into {@code out}. No cyclic wrapping happens here — before the first key the first key holds, after the last the last holds.
     */
    public void sample(double time, ArmatureContext context, float[] out) {
        Key[] keys = this.keys;
        int count = keys.length;
        // A single key ignores time and yields its post value. Sampling needs at least one key;
        // check with isEmpty.
        if (count == 1) {
            keys[0].post(context, out);
            return;
        }
        // Before the first key its receiving (pre) value holds; at or after the last key its
        // leaving (post) value holds.
        if (time < keys[0].time) {
            keys[0].pre(context, out);
            return;
        }
        if (time >= keys[count - 1].time) {
            keys[count - 1].post(context, out);
            return;
        }

        // Linear scan that stops at count - 2, so b always exists. Example: keys at 0, 1, 2 and
        // time 1.5 give i = 1, t = 0.5.
        int i = 0;
        while (i < count - 2 && keys[i + 1].time <= time) i++;
        Key a = keys[i];
        Key b = keys[i + 1];
        float span = b.time - a.time;
        // Guards the division when bracketing keys share a time.
        float t = span <= 0F ? 1F : (float) ((time - a.time) / span);

        // step holds the left key's post value.
        if (a.interp == Interp.STEP) {
            a.post(context, out);
            return;
        }

        // Static scratch arrays: sampling is not reentrant or thread-safe, and out must not be one
        // of VA, VB, VP or VN.
        float[] va = VA, vb = VB;
        a.post(context, va);
        b.pre(context, vb);

        // CATMULLROM: four-point spline using the neighbouring keys ("smooth").
        if (a.interp == Interp.CATMULLROM || b.interp == Interp.CATMULLROM) {
            float[] vp = VP, vn = VN;
            if (i > 0) keys[i - 1].post(context, vp); else System.arraycopy(va, 0, vp, 0, 3);
            if (i + 2 < count) keys[i + 2].pre(context, vn); else System.arraycopy(vb, 0, vn, 0, 3);
            for (int j = 0; j < 3; j++) out[j] = catmullRom(t, vp[j], va[j], vb[j], vn[j]);
            return;
        }

        // BEZIER: value componentwise, with the handles given as tangent vectors (time, value deltas) and time re-parameterized by solving the control-point x(u)=t.
        if (a.interp == Interp.BEZIER || b.interp == Interp.BEZIER) {
            for (int j = 0; j < 3; j++) {
                float rightDt = a.interp == Interp.BEZIER && a.bezierRightTime != null ? a.bezierRightTime[j] : 0F;
                float rightDv = a.interp == Interp.BEZIER && a.bezierRightValue != null ? a.bezierRightValue[j] : 0F;
                float leftDt = b.interp == Interp.BEZIER && b.bezierLeftTime != null ? b.bezierLeftTime[j] : 0F;
                float leftDv = b.interp == Interp.BEZIER && b.bezierLeftValue != null ? b.bezierLeftValue[j] : 0F;
                out[j] = bezier((float) time,
                    a.time, va[j], a.time + rightDt, va[j] + rightDv,
                    b.time + leftDt, vb[j] + leftDv, b.time, vb[j]);
            }
            return;
        }

        // LINEAR (also the mixed-endpoint fallback).
        for (int j = 0; j < 3; j++) out[j] = va[j] + (vb[j] - va[j]) * t;
    }

    private static float catmullRom(float t, float p0, float p1, float p2, float p3) {
        // At t = 0 this returns p1 and at t = 1 it returns p2. Example: points (0, 0, 10, 10) at t
        // = 0.5 give 5.
        float t2 = t * t;
        float t3 = t2 * t;
        return 0.5F * ((2F * p1) + (-p0 + p2) * t + (2F * p0 - 5F * p1 + 4F * p2 - p3) * t2 + (-p0 + 3F * p1 - 3F * p2 + p3) * t3);
    }

    private static float bezier(float time,
                                float t0, float v0, float t1, float v1, float t2, float v2, float t3, float v3) {
        // Clamp handles inside the time window.
        t1 = Math.max(t0, Math.min(t3, t1));
        // Keeping both handles within [t0, t3] makes x(u) non-decreasing, which the bisection
        // below relies on.
        t2 = Math.max(t0, Math.min(t3, t2));
        // Solve x(u) = time for the curve parameter by bisection, then evaluate value.
        float lo = 0F, hi = 1F, u = 0.5F;
        // 24 halvings narrow u to about 6e-8, near float precision. The loop exits early once x is
        // within 1e-5 of time.
        for (int i = 0; i < 24; i++) {
            u = (lo + hi) * 0.5F;
            float x = cubic(u, t0, t1, t2, t3);
            if (Math.abs(x - time) < 1e-5F) break;
            if (x < time) lo = u; else hi = u;
        }
        return cubic(u, v0, v1, v2, v3);
    }

    private static float cubic(float u, float p0, float p1, float p2, float p3) {
        float k = 1F - u;
        return k * k * k * p0 + 3F * k * k * u * p1 + 3F * k * u * u * p2 + u * u * u * p3;
    }

    public enum Interp {
        LINEAR, CATMULLROM, BEZIER, STEP;

        public static Interp byName(@Nullable String name) {
            // Null or unknown names, including other letter cases, fall back to LINEAR. "smooth"
            // is an alias for CATMULLROM.
            if (name == null) return LINEAR;
            return switch (name) {
                case "catmullrom", "smooth" -> CATMULLROM;
                case "bezier" -> BEZIER;
                case "step" -> STEP;
                default -> LINEAR;
            };
        }
    }

    /** One keyframe: receiving and leaving values (equal for the scalar form), interpolation mode, and optional bezier tangents (time/value deltas per component). */
    public record Key(
        float time,
        MolangExpr[] pre,
        MolangExpr[] post,
        Interp interp,
        float @Nullable[] bezierLeftTime,
        float @Nullable[] bezierLeftValue,
        float @Nullable[] bezierRightTime,
        float @Nullable[] bezierRightValue
    ) {

        public static Key of(float time, MolangExpr[] value, Interp interp) {
            // The scalar form shares one array for pre and post.
            return new Key(time, value, value, interp, null, null, null, null);
        }

        void pre(ArmatureContext context, float[] out) {
            // Exactly three components are read, so each expression array needs length >= 3.
            for (int j = 0; j < 3; j++) out[j] = pre[j].evalFloat(context);
        }

        void post(ArmatureContext context, float[] out) {
            for (int j = 0; j < 3; j++) out[j] = post[j].evalFloat(context);
        }
    }
}

package net.lannetra.coolcatcanvas.internal.client.gui.style;

import java.util.Map;
import java.util.WeakHashMap;

import net.lannetra.coolcatcore.api.event.v2.client.ClientTickEvents;

/** The styled GUI's transitions: a hover glow fading in and out, a toggle knob sliding across.
 * A widget asks for its value with {@link #ease}; each client tick moves the value a step toward
 * where the widget last asked it to go. */
public final class ThemeEffects {
    /** How far a value moves in one tick — a whole transition takes four. */
    private static final float STEP = 0.25f;
    private static final Map<Object, float[]> VALUES = new WeakHashMap<>();

    private ThemeEffects() {
    }

    public static void init() {
        ClientTickEvents.END.register(minecraft -> tick());
    }

    /** The value {@code owner} shows now, from 0 to 1, heading for {@code target}; a new owner starts at its target. */
    public static float ease(Object owner, float target) {
        float[] value = VALUES.computeIfAbsent(owner, key -> new float[] {target, target});
        value[1] = target;
        return value[0];
    }

    private static void tick() {
        for (float[] value : VALUES.values()) {
            value[0] = value[0] < value[1] ? Math.min(value[1], value[0] + STEP) : Math.max(value[1], value[0] - STEP);
        }
    }
}

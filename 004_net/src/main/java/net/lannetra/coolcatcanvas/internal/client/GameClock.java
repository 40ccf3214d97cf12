package net.lannetra.coolcatcanvas.internal.client;

import net.minecraft.class_156;
import net.minecraft.class_310;

/**
 * A wall-clock paced like the game: tracks real time but only advances while the game isn't paused,
 * with each step capped at a quarter second.
 */
public final class GameClock {
    private static long last = class_156.method_648();
    private static double seconds;

    private GameClock() {}

    public static double seconds() {
        long now = class_156.method_648();
        // Nanoseconds to seconds. While paused nothing is added, but last still moves so there is
        // no jump on resume. A 2 s gap adds only 0.25.
        if (!class_310.method_1551().method_1493()) seconds += Math.min(0.25, (now - last) / 1.0e9);
        last = now;
        return seconds;
    }
}

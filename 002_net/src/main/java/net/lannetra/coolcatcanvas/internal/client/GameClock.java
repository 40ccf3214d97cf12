package net.lannetra.coolcatcanvas.internal.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

/**
 * The seconds of play the client has lived, standing still while the game is paused.
 */
public final class GameClock {
    private static long last = Util.getNanos();
    private static double seconds;

    private GameClock() {
    }

    /**
     * The clock, advanced to this frame. A single step is capped at a quarter second, so a long
     * stall does not jump the clock ahead.
     */
    public static double seconds() {
        long now = Util.getNanos();
        if (!Minecraft.getInstance().isPaused()) {
            // Nanoseconds to seconds, capped per step: a 2-second stall adds only 0.25.
            seconds += Math.min(0.25, (now - last) / 1_000_000_000D);
        }
        // Updated even while paused, so paused time is never counted once play resumes.
        last = now;
        return seconds;
    }
}

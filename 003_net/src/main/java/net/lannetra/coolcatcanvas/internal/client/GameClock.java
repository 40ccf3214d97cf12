package net.lannetra.coolcatcanvas.internal.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

/**
 * Clock in seconds that stops advancing while the game is paused and
 * continues without a jump on resume.
 */
public final class GameClock {
    private static long last = Util.m_137569_();
    private static double seconds;

    private GameClock() {
    }

    /**
     * Accumulated game seconds. Advances only while the game is unpaused; the
     * cap keeps one slow frame from moving effects far forward.
     */
    public static double seconds() {
        final long now = Util.m_137569_();
        if (!Minecraft.m_91087_().m_91104_()) {
            // The step is capped, so a 2-second stall adds only 0.25 seconds.
            seconds += Math.min(0.25, (now - last) / 1.0E9);
        }
        // Updated even while paused, so resuming adds no paused time.
        last = now;
        return seconds;
    }
}

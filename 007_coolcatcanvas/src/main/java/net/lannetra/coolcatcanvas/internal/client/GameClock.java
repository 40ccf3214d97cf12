package net.lannetra.coolcatcanvas.internal.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

/**
 * The animation clock. Advances only while the game is not paused, by at most a quarter second per call.
 */
public final class GameClock {

    private static long last = Util.getNanos();
    private static double seconds;

    private GameClock() {
    }

    public static double seconds() {
        long now = Util.getNanos();
        // Each step is capped at 0.25 s so a long hitch cannot jump animations. last still moves
        // while paused, so unpausing adds no gap.
        if (!Minecraft.getInstance().isPaused()) seconds += Math.min(0.25, (now - last) / 1.0e9);
        last = now;
        return seconds;
    }
}

// Stand-in for the game's Util (net.minecraft.util): only what CoolCatLib calls.
package net.minecraft.util;

public final class Util {
    private Util() {
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }
}

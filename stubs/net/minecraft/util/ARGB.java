// Stand-in for the game's ARGB (net.minecraft.util): packed colour helpers. Only what CoolCatLib calls.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    /** Each channel of {@code a} times the same channel of {@code b}, as fractions of 255. */
    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    /** White with an alpha from 0 to 1. */
    public static int white(float alpha) {
        return color(Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F), 0xFFFFFF);
    }

    /** {@code rgb}'s colour with {@code alpha}. */
    public static int color(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    /** Each channel moved from {@code from} toward {@code to} by {@code delta}. */
    public static int srgbLerp(float delta, int from, int to) {
        return color(lerp(delta, alpha(from), alpha(to)), lerp(delta, red(from), red(to)),
                lerp(delta, green(from), green(to)), lerp(delta, blue(from), blue(to)));
    }

    private static int lerp(float delta, int from, int to) {
        return from + Mth.floor(delta * (to - from));
    }
}

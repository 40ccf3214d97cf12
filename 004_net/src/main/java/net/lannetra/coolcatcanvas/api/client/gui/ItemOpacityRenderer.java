package net.lannetra.coolcatcanvas.api.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Renders a single item stack with a 0..1 opacity by scaling the alpha of the active
 * shader color around the item draw and restoring it afterwards.
 *
 * <h2>Two main modes</h2>
 * {@link #render}: draws just the item at {@code (x, y)} with a fade.
 * <p>
 * {@link #renderWithDecorations}: also draws the item decorations (such as the count label)
 * with the supplied font, at the same faded opacity.
 *
 * <h2>Animation</h2>
 * {@link OpacityTween} is a small one-shot opacity animation that needs no ticking:
 * its value depends only on the current time. Start one and poll
 * {@link OpacityTween#opacity()}:<pre>{@code
 * // When an item is added:
 * slot.tween = ItemOpacityRenderer.OpacityTween.in(20).start();
 *
 * // Each frame:
 * ItemOpacityRenderer.render(gfx, stack, x, y, slot.tween.opacity());
 * }</pre>
 */
public final class ItemOpacityRenderer {

    /**
     * Effective opacity below which an item is skipped entirely.
     */
    private static final float HIDDEN = 0.004F;

    private ItemOpacityRenderer() {
    }

    // ---------------------------------------- stateless "render at X" -----------------------------------------

    /**
     * Render {@code stack} at ({@code x}, {@code y}) with a constant {@code opacity} in [0, 1].
     * The shader color is restored unconditionally, even if the draw throws.
     */
    public static void render(class_332 graphics, class_1799 stack, int x, int y, float opacity) {
        withOpacity(opacity, () -> graphics.method_51445(stack, x, y));
    }

    /**
     * Render {@code stack} at ({@code x}, {@code y}) driven by an {@link OpacityTween}.
     */
    public static void render(class_332 graphics, class_1799 stack, int x, int y, OpacityTween fade) {
        render(graphics, stack, x, y, fade.opacity());
    }

    /**
     * Render {@code stack} together with its item decorations, all at the faded opacity.
     * {@code font} is the font the decorations are drawn with.
     */
    public static void renderWithDecorations(class_332 graphics, class_327 font, class_1799 stack, int x, int y,
            float opacity) {
        withOpacity(opacity, () -> {
            graphics.method_51445(stack, x, y);
            graphics.method_51431(font, stack, x, y);
        });
    }

    /**
     * {@link #renderWithDecorations(class_332, class_327, class_1799, int, int, float)} driven by an
     * {@link OpacityTween}.
     */
    public static void renderWithDecorations(class_332 graphics, class_327 font, class_1799 stack, int x, int y,
            OpacityTween fade) {
        renderWithDecorations(graphics, font, stack, x, y, fade.opacity());
    }

    // --------------------------------------------- core faded scope --------------------------------------------

    /**
     * Runs {@code draw} with the shader color alpha scaled by {@code opacity}, then restores it.
     * <p>
     * Wraps the draw in {@code try/finally} so an exception during rendering cannot leak a non-opaque
     * shader color into the rest of the frame.
     */
    public static void withOpacity(float opacity, Runnable draw) {
        float alpha = class_3532.method_15363(opacity, 0.0f, 1.0f);
        // Below HIDDEN, for example 0.003, draw never runs and no render state is touched, so a
        // fade that ends near zero costs nothing.
        if (alpha < HIDDEN) return; // nothing visible →no draw, no state changes

        // At full opacity, blend and shader color are left exactly as the caller set them.
        if (alpha >= 1.0f) {
            draw.run(); // fully opaque →no state changes
            return;
        }

        // The current color is read first because the fade scales the existing alpha rather than
        // replacing it. An outer alpha of 0.5 with opacity 0.5 draws at 0.25.
        float[] argb = RenderSystem.getShaderColor();
        float r = argb[0];
        float g = argb[1];
        float b = argb[2];
        float base = argb[3];

        // Blend stays enabled after the draw. Only the shader color is put back in the finally
        // block.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(r, g, b, base * alpha);
        try {
            draw.run();
        } finally {
            RenderSystem.setShaderColor(r, g, b, base);
        }
    }

    /**
     * A tiny, tick-free opacity tween. Its value is fully determined by the start timestamp
     * and the current time.
     */
    public static final class OpacityTween {
        private final float from;
        private final float to;
        private final long millis;
        private final Easing easing;

        /**
         * Long.MIN_VALUE is the "never started" marker that started() checks.
         */
        private long startedAt = Long.MIN_VALUE;

        private OpacityTween(float from, float to, int durationTicks, Easing easing) {
            this.from = class_3532.method_15363(from, 0.0f, 1.0f);
            this.to = class_3532.method_15363(to, 0.0f, 1.0f);
            // Ticks are stored as 50 ms steps, so 20 ticks becomes 1000. Durations of zero or
            // below become one tick, which keeps the divisor in opacity() above zero.
            this.millis = Math.max(1, durationTicks) * 50L; // 20 ticks-per-second, matching the vanilla client tick rate
            this.easing = easing;
        }

        /**
         * A fade-in tween: 0 → 1 over {@code durationTicks}, sine-out easing.
         */
        public static OpacityTween in(int durationTicks) {
            return new OpacityTween(0.0f, 1.0f, durationTicks, Easing.SINE_OUT);
        }

        /**
         * A fade-out tween: 1 → 0 over {@code durationTicks}, sine-in easing.
         */
        public static OpacityTween out(int durationTicks) {
            return new OpacityTween(1.0f, 0.0f, durationTicks, Easing.SINE_IN);
        }

        /**
         * A tween between two arbitrary opacities with the given easing.
         */
        public static OpacityTween between(float from, float to, int durationTicks, Easing easing) {
            return new OpacityTween(from, to, durationTicks, easing);
        }

        /**
         * Starts (or restarts) the tween at the current time.
         */
        public OpacityTween start() {
            // Calling start again resets the clock, so a running tween jumps back to its starting
            // opacity rather than continuing from its current value.
            this.startedAt = class_156.method_658();
            return this;
        }

        /**
         * Whether the tween has been started at least once.
         */
        public boolean started() {
            return startedAt != Long.MIN_VALUE;
        }

        /**
         * Whether the tween has been started and its duration has elapsed.
         */
        public boolean finished() {
            // An unstarted tween never counts as finished, even though opacity() already reports
            // its starting value.
            return started() && class_156.method_658() - startedAt >= millis;
        }

        /**
         * Current opacity in [0, 1] at the current time.
         */
        public float opacity() {
            // Until start() is called the tween holds its starting opacity, so a fade-in stays
            // invisible.
            if (!started()) return from;
            // t is the elapsed fraction of the duration and keeps growing past 1 after the end. It
            // is passed to applyClamped as it is.
            float t = (float) (class_156.method_658() - startedAt) / (float) millis;
            float eased = easing.applyClamped(t);
            return class_3532.method_16439(eased, from, to);
        }
    }
}

package net.lannetra.coolcatcanvas.api.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Renders items at a configurable opacity.
 *
 * <p>Compose with {@link #render(GuiGraphics, ItemStack, int, int, OpacityTween)} to animate in or
 * out with {@link Easing} curves, or pass an explicit opacity to any {@code render} for full
 * manual control.</p>
 */
public final class ItemOpacityRenderer {
    /** Below this opacity nothing is drawn, avoiding blend-state churn for invisible items. */
    private static final float HIDDEN = 0.004f;

    private ItemOpacityRenderer() {
    }

    /**
     * Draws {@code stack} at the given {@code opacity}, in {@code [0, 1]}.
     *
     * @param graphics GUI graphics context
     * @param stack    item stack to render
     * @param x        screen x coordinate
     * @param y        screen y coordinate
     * @param opacity  target opacity in {@code [0, 1]}
     */
    public static void render(final GuiGraphics graphics, final ItemStack stack, final int x, final int y, final float opacity) {
        withOpacity(opacity, () -> graphics.m_280203_(stack, x, y));
    }

    /** {@link #render(GuiGraphics, ItemStack, int, int, float)}, driven by an {@link OpacityTween}. */
    public static void render(final GuiGraphics graphics, final ItemStack stack, final int x, final int y, final OpacityTween fade) {
        render(graphics, stack, x, y, fade.opacity());
    }

    /**
     * Draws the stack plus its count and durability decorations at the given {@code opacity}, in
     * {@code [0, 1]}.
     *
     * @param graphics GUI graphics context
     * @param font     font used for the count and durability overlays
     * @param stack    item stack to render
     * @param x        screen x coordinate
     * @param y        screen y coordinate
     * @param opacity  target opacity in {@code [0, 1]}
     */
    public static void renderWithDecorations(final GuiGraphics graphics, final Font font, final ItemStack stack, final int x, final int y, final float opacity) {
        withOpacity(opacity, () -> {
            graphics.m_280203_(stack, x, y);
            graphics.m_280370_(font, stack, x, y);
        });
    }

    /** {@link #renderWithDecorations(GuiGraphics, Font, ItemStack, int, int, float)}, driven by an {@link OpacityTween}. */
    public static void renderWithDecorations(final GuiGraphics graphics, final Font font, final ItemStack stack, final int x, final int y, final OpacityTween fade) {
        renderWithDecorations(graphics, font, stack, x, y, fade.opacity());
    }

    /**
     * Runs {@code draw} with the shader colour's alpha multiplied by {@code opacity}, restoring the
     * previous colour afterwards, so nested fades compose. Skips {@code draw} entirely when the
     * opacity is nearly zero.
     */
    public static void withOpacity(final float opacity, final Runnable draw) {
        final float alpha = Mth.m_14036_(opacity, 0f, 1f);
        // It returns before any colour or blend change, so there is nothing to restore.
        if (alpha < HIDDEN) return;
        // Full opacity draws without touching the shader colour, so any outer fade's tint stays as
        // it is.
        if (alpha >= 1f) {
            draw.run();
            return;
        }

        // The current colour is read into locals before it is changed, so the finally block
        // restores the pre-fade values. Multiplying by the existing alpha makes fades nest: an
        // outer fade of 0.5 around an inner fade of 0.5 gives 0.25.
        final float[] tint = RenderSystem.getShaderColor();
        final float red = tint[0];
        final float green = tint[1];
        final float blue = tint[2];
        final float original = tint[3];

        // Blending has to be on for the reduced alpha to show.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(red, green, blue, original * alpha);
        // The colour is restored in finally, so a throwing draw cannot leave later rendering
        // faded.
        try {
            draw.run();
        } finally {
            RenderSystem.setShaderColor(red, green, blue, original);
        }
    }

    /**
     * An opacity transition through time, not a value.
     *
     * <p>Start it when you want the change, then sample {@link #opacity()} every frame.</p>
     *
     * <p>Durations are given in ticks (50 ms each) and measured in real time in milliseconds.</p>
     */
    public static final class OpacityTween {
        private final float from;
        private final float to;
        private final long millis;
        private final Easing easing;

        /** {@link Long#MIN_VALUE} until the transition is started. */
        private long startedAt = Long.MIN_VALUE;

        private OpacityTween(final float from, final float to, final int ticks, final Easing easing) {
            this.from = Mth.m_14036_(from, 0f, 1f);
            this.to = Mth.m_14036_(to, 0f, 1f);
            // At least one tick is enforced, so a zero or negative duration still becomes 50 ms
            // and never divides by zero in opacity(). For example, 20 ticks gives 1000 ms.
            this.millis = Math.max(1, ticks) * 50L;
            this.easing = easing;
        }

        /** Fade from invisible to opaque, eased with {@link Easing#SINE_OUT}. */
        public static OpacityTween in(final int ticks) {
            return new OpacityTween(0f, 1f, ticks, Easing.SINE_OUT);
        }

        /** Fade from opaque to invisible, eased with {@link Easing#SINE_IN}. */
        public static OpacityTween out(final int ticks) {
            return new OpacityTween(1f, 0f, ticks, Easing.SINE_IN);
        }

        /** Any transition between two opacities. */
        public static OpacityTween between(final float from, final float to, final int ticks, final Easing easing) {
            return new OpacityTween(from, to, ticks, easing);
        }

        /** Begins the transition now; calling it again restarts it. */
        public OpacityTween start() {
            this.startedAt = Util.m_137550_();
            return this;
        }

        public boolean started() {
            return this.startedAt != Long.MIN_VALUE;
        }

        /** Reached the destination opacity. A tween that was never started is <em>not</em> finished. */
        public boolean finished() {
            // The comparison is inclusive, so the tween reports finished at exactly its duration.
            return this.started() && Util.m_137550_() - this.startedAt >= this.millis;
        }

        /** The opacity for this instant, in {@code [0, 1]}. Before {@link #start()}, the source value. */
        public float opacity() {
            if (!this.started()) return this.from;
            // Progress keeps growing after the duration ends. For example, 1500 ms into a 1000 ms
            // tween gives 1.5, which is then passed to applyClamped.
            final float progress = (float) (Util.m_137550_() - this.startedAt) / this.millis;
            return Mth.m_14179_(this.easing.applyClamped(progress), this.from, this.to);
        }
    }
}

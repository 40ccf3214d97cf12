package net.lannetra.coolcatcanvas.api.client.gui;

import net.lannetra.coolcatcanvas.api.utils.Easing;
import net.lannetra.coolcatcanvas.internal.client.gui.GuiOpacity;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.Util;
import net.minecraft.world.item.ItemStack;

/**
 * Renders items with fractional opacity through {@code fakeItem}. Fully opaque draws run
 * directly, nearly invisible ones are skipped, and everything in between goes through the
 * GUI opacity stack.
 */
public final class ItemOpacityRenderer {
	/** Below roughly 1/255 the remaining alpha rounds to nothing — skip the item entirely. */
	private static final float HIDDEN = 0.004F;

	private ItemOpacityRenderer() {}

	/** Draws the item at the given opacity, without its usual decorations. */
	public static void render(GuiGraphicsExtractor gui, ItemStack stack, int x, int y, float opacity) {
		withOpacity(opacity, () -> gui.fakeItem(stack, x, y));
	}

	/** Draws the item along a running {@link OpacityTween}'s current opacity. */
	public static void render(GuiGraphicsExtractor gui, ItemStack stack, int x, int y, OpacityTween fade) {
		render(gui, stack, x, y, fade.opacity());
	}

	/** Draws the item with its decorations (stack count, durability bar), both at the opacity. */
	public static void renderWithDecorations(GuiGraphicsExtractor gui, Font font, ItemStack stack,
			int x, int y, float opacity) {
		withOpacity(opacity, () -> {
			gui.fakeItem(stack, x, y);
			gui.itemDecorations(font, stack, x, y);
		});
	}

	/** Draws the item with its decorations, along a running {@link OpacityTween}. */
	public static void renderWithDecorations(GuiGraphicsExtractor gui, Font font, ItemStack stack,
			int x, int y, OpacityTween fade) {
		renderWithDecorations(gui, font, stack, x, y, fade.opacity());
	}

	/** Runs a custom item draw at the given opacity; nothing is drawn when it is nearly zero. */
	public static void withOpacity(float opacity, Runnable drawer) {
		// Clamped first so out-of-range input lands on the skip or direct path: 1.3 draws fully
		// opaque, -0.2 draws nothing.
		float o = Mth.clamp(opacity, 0, 1);
		if (o < HIDDEN) return;
		// Full opacity bypasses the stack, so opaque draws pay no push or pop.
		if (o >= 1) {
			drawer.run();
			return;
		}
		GuiOpacity.push(o, false);
		// The finally pops even if the drawer throws, keeping the opacity stack balanced.
		try {
			drawer.run();
		} finally {
			GuiOpacity.pop();
		}
	}

	/**
	 * Raw opacity-stack access for callers that interleave their own draws — pair with
	 * {@link #popItemOpacity()} in a try/finally.
	 */
	public static void pushItemOpacity(float opacity) {
		// Unlike withOpacity, this always pushes, even at 0 or 1, so every call needs exactly one
		// popItemOpacity.
		GuiOpacity.push(Mth.clamp(opacity, 0, 1), true);
	}

	public static void popItemOpacity() {
		GuiOpacity.pop();
	}

	/** A fade tween between two opacities, driven by wall-clock time. */
	public static final class OpacityTween {
		private final float from;
		private final float to;
		private final long millis;
		private final Easing easing;
		/**
		 * Long.MIN_VALUE marks "not started"; start() overwrites it with the current time.
		 */
		private long startedAt = Long.MIN_VALUE;

		private OpacityTween(float from, float to, int ticks, Easing easing) {
			this.from = Mth.clamp(from, 0, 1);
			this.to = Mth.clamp(to, 0, 1);
			// 50 ms per tick at 20 ticks a second, so 10 ticks gives 500 ms. Non-positive ticks
			// become one tick, so opacity() never divides by zero.
			this.millis = Math.max(1, ticks) * 50L;
			this.easing = easing;
		}

		/** A fade-in. */
		public static OpacityTween in(int durationTicks) {
			return new OpacityTween(0, 1, durationTicks, Easing.SINE_OUT);
		}

		/** A fade-out. */
		public static OpacityTween out(int durationTicks) {
			return new OpacityTween(1, 0, durationTicks, Easing.SINE_IN);
		}

		public static OpacityTween between(float from, float to, int durationTicks, Easing easing) {
			return new OpacityTween(from, to, durationTicks, easing);
		}

		/** Starts (or restarts) the tween from its {@code from} opacity. */
		public OpacityTween start() {
			this.startedAt = Util.getMillis();
			return this;
		}

		/** False until {@link #start()} is called; an unstarted tween reads as {@code from}. */
		public boolean started() {
			return startedAt != Long.MIN_VALUE;
		}

		public boolean finished() {
			return started() && Util.getMillis() - startedAt >= millis;
		}

		public float opacity() {
			if (!started()) return from;
			// Wall-clock time, independent of game ticks. For example, 250 ms into a 500 ms tween
			// gives t = 0.5. Past the end t exceeds 1, and applyClamped is used for that case.
			float t = (float) (Util.getMillis() - startedAt) / millis;
			return Mth.lerp(easing.applyClamped(t), from, to);
		}
	}
}

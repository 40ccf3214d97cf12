package net.lannetra.coolcatcanvas.api.client.cutscene;

import net.lannetra.coolcatcanvas.internal.client.cutscene.LetterboxManager;

/** The letterbox bars framing a cutscene's scene. */
public final class Letterbox {
	private Letterbox() {}

	/** Shows the letterbox at the cinematic 2.39:1 aspect, easing in over the given ticks. */
	public static void show(int ticks) { show(2.39F, ticks); }

	/** Shows the letterbox at the given aspect ratio, easing in over the given ticks. */
	public static void show(float aspectRatio, int ticks) {
		// Written as !(x > 0) so NaN fails along with zero and negatives; ticks are passed on
		// unchecked.
		if (!(aspectRatio > 0)) throw new IllegalArgumentException("Aspect ratio must be positive: " + aspectRatio);
		LetterboxManager.show(aspectRatio, ticks);
	}

	/** Eases the letterbox out over the given ticks. */
	public static void hide(int ticks) { LetterboxManager.hide(ticks); }

	public static boolean isShown() { return LetterboxManager.isShown(); }
}

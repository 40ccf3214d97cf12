package net.lannetra.coolcatcanvas.api.client.camera;

import java.util.function.BooleanSupplier;

import net.lannetra.coolcatcanvas.internal.client.camera.CameraZoomManager;

import org.jspecify.annotations.Nullable;

/** The camera's field-of-view zoom multiplier. */
public final class CameraZoom {
	private CameraZoom() {}

	/** Sets the zoom factor — 1.0 is normal. */
	public static void set(float factor) { CameraZoomManager.set(factor); }

	/** Sets the per-tick easing rate of the zoom. */
	public static void ease(float perTick) { CameraZoomManager.ease(perTick); }

	/** Sets the zoom back to normal. */
	public static void reset() { CameraZoomManager.set(1); }

	/**
	 * target() and current() are read separately from the manager, so they can differ.
	 */
	public static float target() { return CameraZoomManager.target(); }

	public static float current() { return CameraZoomManager.current(); }

	/** Binds mouse-scroll (while {@code active}) to zooming between {@code min} and {@code max} by {@code step}. */
	public static void scroll(@Nullable BooleanSupplier active, float min, float max, float step) {
		// A null active is passed on unchanged; min, max and step are not checked here.
		CameraZoomManager.scroll(active, min, max, step);
	}
}

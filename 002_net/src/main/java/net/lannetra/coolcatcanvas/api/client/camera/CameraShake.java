package net.lannetra.coolcatcanvas.api.client.camera;

import net.lannetra.coolcatcanvas.api.client.vfx.Curve;
import net.lannetra.coolcatcanvas.internal.client.camera.CameraShakeManager;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Camera shake, optionally with an origin for directed shaking. */
public final class CameraShake {
	private CameraShake() {}

	/**
	 * Ticks below 1 and a non-positive frequency are rejected here, so every Shake that reaches
	 * the manager has both in range.
	 */
	public record Shake(Curve intensity, int ticks, float frequency, @Nullable Vec3 origin, float radius) {
		public Shake {
			if (ticks < 1) throw new IllegalArgumentException("A shake lasts at least a tick: " + ticks);
			if (frequency <= 0) throw new IllegalArgumentException("Frequency must be positive: " + frequency);
		}
	}

	/** A uniform shake of the given degrees for the given ticks. */
	public static void shake(float degrees, int ticks) {
		// A uniform shake has no origin and zero radius, at frequency 1.
		add(new Shake(Curve.of(degrees, 0), ticks, 1, null, 0));
	}

	/** A shake around {@code origin} within {@code radius} blocks. */
	public static void shake(Vec3 origin, float radius, float degrees, int ticks) {
		// Same frequency 1 as the uniform shake; only the origin and radius differ.
		add(new Shake(Curve.of(degrees, 0), ticks, 1, origin, radius));
	}

	public static void add(Shake shake) { CameraShakeManager.add(shake); }

	public static void clear() { CameraShakeManager.clear(); }

	/** A global intensity scale. */
	public static void setScale(float scale) { CameraShakeManager.setScale(scale); }

	public static float scale() { return CameraShakeManager.scale(); }
}

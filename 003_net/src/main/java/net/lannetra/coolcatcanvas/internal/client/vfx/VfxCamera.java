package net.lannetra.coolcatcanvas.internal.client.vfx;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Snapshot of the active camera. */
final class VfxCamera {

	double x, y, z;
	final Matrix4f view = new Matrix4f();
	final Matrix4f projection = new Matrix4f();
	/** {@code view}'s row 0 — the camera's right axis in world space. */
	float rightX, rightY, rightZ;
	/** {@code view}'s row 1 — the camera's up axis in world space. */
	float upX, upY, upZ;
	private final Matrix4f levelView = new Matrix4f();
	private boolean hasLevelView;
	/** Far clip distance. */
	float far;

	void set(Camera camera, float far) {
		Vec3 pos = camera.m_90583_();
		this.x = pos.f_82479_;
		this.y = pos.f_82480_;
		this.z = pos.f_82481_;
		// A supplied level view matrix is used once; otherwise the view is rebuilt from pitch and yaw.
		if (hasLevelView) {
			view.set(levelView);
		} else {
			float pitch = camera.m_90589_(), yaw = camera.m_90590_();
			view.rotationX(pitch * 0.017453292F)
				.rotateY((yaw + 180f) * 0.017453292F);
		}
		// Cleared on every call, so later frames rebuild the view from pitch and yaw unless
		// levelView is supplied again.
		hasLevelView = false;
		rightX = view.m00(); rightY = view.m10(); rightZ = view.m20();
		upX = view.m01();    upY = view.m11();    upZ = view.m21();
		this.far = far;
	}

	void levelView(Matrix4fc view) {
		levelView.set(view);
		hasLevelView = true;
	}

	/**
	 * Subtracts in double before narrowing: at x = 10,000,000, worldX 10,000,000.3 gives 0.3,
	 * while converting worldX to float first would lose the fraction.
	 */
	float relX(double worldX) { return (float) (worldX - x); }
	float relY(double worldY) { return (float) (worldY - y); }
	float relZ(double worldZ) { return (float) (worldZ - z); }
}

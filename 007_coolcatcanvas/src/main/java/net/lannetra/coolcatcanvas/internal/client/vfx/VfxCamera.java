package net.lannetra.coolcatcanvas.internal.client.vfx;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;

/**
 * One frame's worth of viewer state: the camera position, the world-to-view rotation
 * (the level's view matrix when one was supplied, camera-derived otherwise), the
 * camera's right/up basis, a projection matrix and the far distance, plus helpers
 * that keep the world-to-camera subtraction in double precision.
 */
final class VfxCamera {
    /** Camera position in world space. */
    double x, y, z;
    /** Camera basis in world space, taken from the view matrix rows. */
    float rightX, rightY, rightZ;
    float upX, upY, upZ;
    /** World->camera view matrix. */
    final Matrix4f view = new Matrix4f();
    final Matrix4f projection = new Matrix4f();
    private final Matrix4f levelView = new Matrix4f();
    private boolean hasLevelView;
    /** Far distance. */
    float far;

    /** Per-frame camera reset. A level view supplied through {@link #levelView} is used once;
     * without one the view falls back to the camera rotation. */
    void set(Camera camera, float far) {
        var p = camera.getPosition();
        x = p.x;
        y = p.y;
        z = p.z;
        // A level view is copied in as given. Otherwise the camera rotation is conjugated into a
        // fresh quaternion, which inverts it without changing the camera's own rotation, giving
        // the world-to-camera direction.
        if (hasLevelView) view.set(levelView);
        else view.rotation(camera.rotation().conjugate(new Quaternionf()));
        // Cleared on every call, so a level view lasts one frame; the next frame falls back to the
        // camera unless levelView is called again.
        hasLevelView = false;
        rightX = view.m00();
        rightY = view.m10();
        rightZ = view.m20();
        upX = view.m01();
        upY = view.m11();
        upZ = view.m21();
        this.far = far;
    }

    /** Supplies the level's world->camera view matrix for the next {@link #set}. */
    void levelView(Matrix4fc m) {
        levelView.set(m);
        hasLevelView = true;
    }

    /**
     * Subtracting in double before narrowing keeps precision far from the origin. For example,
     * 30000000.25 - 30000000.0 gives exactly 0.25, while a float world coordinate that large
     * cannot hold the fraction.
     */
    float relX(double px) { return (float) (px - x); }
    float relY(double py) { return (float) (py - y); }
    float relZ(double pz) { return (float) (pz - z); }
}

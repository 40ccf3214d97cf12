package net.lannetra.coolcatcanvas.internal.client.vfx;

import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * The render-state camera values the VFX rendering needs. The world right/up axes are the
 * rows of the view rotation (the screen axes mapped back by its inverse), kept as plain
 * components. Positions are made camera-relative with doubles so far-from-origin effects do
 * not lose float precision.
 */
final class VfxCamera {
    double x, y, z;
    float rightX, rightY, rightZ;
    float upX, upY, upZ;
    final Matrix4f view = new Matrix4f();
    private final Matrix4f levelView = new Matrix4f();
    private boolean hasLevelView;
    float far;

    void set(CameraRenderState camera) {
        x = camera.pos.x;
        y = camera.pos.y;
        z = camera.pos.z;
        // A view passed to levelView() replaces the render state's rotation for this one set()
        // call only; clearing the flag makes later frames fall back to the camera's own matrix.
        view.set(hasLevelView ? levelView : camera.viewRotationMatrix);
        hasLevelView = false;
        // The right and up axes are read from the rotation's rows. For example, an identity view
        // gives right (1, 0, 0) and up (0, 1, 0).
        rightX = view.m00();
        rightY = view.m10();
        rightZ = view.m20();
        upX = view.m01();
        upY = view.m11();
        upZ = view.m21();
        far = camera.depthFar;
    }

    void levelView(Matrix4fc view) {
        levelView.set(view);
        hasLevelView = true;
    }

    /**
     * The subtraction is done in double before narrowing. At x = 30000000 floats are spaced 2
     * apart, so a 0.5 offset would otherwise be lost.
     */
    float relX(double worldX) {
        return (float) (worldX - x);
    }

    float relY(double worldY) {
        return (float) (worldY - y);
    }

    float relZ(double worldZ) {
        return (float) (worldZ - z);
    }
}

// Stand-in for the game's Frustum (net.minecraft.client.renderer.culling): the camera's view volume, as a box around
// the camera out to a view distance. It carries CoolCatLib's FrustumInvoker.
package net.minecraft.client.renderer.culling;

import net.lannetra.coolcatcanvas.internal.mixin.client.render.FrustumInvoker;
import net.minecraft.world.phys.AABB;

public class Frustum implements FrustumInvoker {
    private double camX;
    private double camY;
    private double camZ;
    private final double distance;

    public Frustum(double distance) {
        this.distance = distance;
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        return cubeInFrustum(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * The view direction plays no part, so a box behind the camera counts as visible, unlike with
     * the game's planes.
     */
    private boolean cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return minX < camX + distance && maxX > camX - distance
            && minY < camY + distance && maxY > camY - distance
            && minZ < camZ + distance && maxZ > camZ - distance;
    }

    @Override
    public boolean coolcatcanvas$cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return cubeInFrustum(minX, minY, minZ, maxX, maxY, maxZ);
    }
}

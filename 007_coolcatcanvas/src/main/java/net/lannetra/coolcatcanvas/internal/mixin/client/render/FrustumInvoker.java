/*
 * Exposes Frustum's cubeInFrustum, so outside code can test an axis-aligned box, given by its min
 * and max corners, against the frustum.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.render;

import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Frustum.class)
public interface FrustumInvoker {
	@Invoker("cubeInFrustum")
	boolean coolcatcanvas$cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
}

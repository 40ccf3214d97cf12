/*
 * Invoker interface: code casts a class_4604 instance to this type to call its cubeInFrustum
 * method.
 */
package net.lannetra.coolcatcanvas.internal.mixin.client.render;

import net.minecraft.class_4604;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes vanilla's frustum cube culling test.
 */
@Mixin(class_4604.class)
public interface FrustumInvoker {
    /**
     * Takes the box's minimum corner, then its maximum corner, in the same order as cubeInFrustum.
     */
    @Invoker("cubeInFrustum")
    boolean coolcatcanvas$cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
}

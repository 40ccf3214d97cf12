package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Transient world effects: flashes, beams, and renderers registered under ids.
 */
public final class WorldVfx {

    private WorldVfx() {}

    /** Publishes a renderer under an id. */
    public static void register(ResourceLocation id, VfxRenderer renderer) {
        VfxManager.register(id, renderer);
    }

    /** Forgets the renderer registered under an id. */
    public static void unregister(ResourceLocation id) {
        VfxManager.unregister(id);
    }

    /** Beam from one point to another, lasting the given ticks. */
    public static void beam(VfxMaterial material, Vec3 from, Vec3 to, float width, int argb, int ticks) {
        VfxManager.addBeam(material, from, to, width, argb, ticks);
    }

    /** A single flash whose size follows the curve, lasting the given ticks. */
    public static void flash(VfxMaterial material, Vec3 position, Curve size, int argb, int ticks) {
        VfxManager.addFlash(material, position, size, argb, ticks, false);
    }

    /** A flash lying flat on the ground. */
    public static void groundFlash(VfxMaterial material, Vec3 position, Curve size, int argb, int ticks) {
        VfxManager.addFlash(material, position, size, argb, ticks, true);
    }
}

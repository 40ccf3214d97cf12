package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.minecraft.class_243;
import net.minecraft.class_2960;

/**
 * World-space VFX: custom {@link VfxRenderer}s plus timed beams and flashes.
 */
public final class WorldVfx {

    private WorldVfx() {}

    /** Register a renderer under {@code id}. */
    public static void register(class_2960 id, VfxRenderer renderer) {
        // Passed straight to VfxManager. This class does not check for a duplicate id.
        VfxManager.register(id, renderer);
    }

    public static void unregister(class_2960 id) {
        VfxManager.unregister(id);
    }

    /** A beam from {@code from} to {@code to} lasting {@code ticks}. */
    public static void beam(VfxMaterial material, class_243 from, class_243 to, float width, int argb, int ticks) {
        // All arguments, including ticks and width, reach VfxManager unchecked.
        VfxManager.addBeam(material, from, to, width, argb, ticks);
    }

    /** A flash at {@code position} whose size follows {@code size}, lasting {@code ticks}. */
    public static void flash(VfxMaterial material, class_243 position, Curve size, int argb, int ticks) {
        VfxManager.addFlash(material, position, size, argb, ticks, false);
    }

    /** As {@link #flash}, but lying on the ground. */
    public static void groundFlash(VfxMaterial material, class_243 position, Curve size, int argb, int ticks) {
        // Identical to flash except that the final flag is true, which is the only thing marking a
        // ground flash.
        VfxManager.addFlash(material, position, size, argb, ticks, true);
    }
}

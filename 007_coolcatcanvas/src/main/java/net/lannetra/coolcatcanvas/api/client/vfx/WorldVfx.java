package net.lannetra.coolcatcanvas.api.client.vfx;

import net.lannetra.coolcatcanvas.internal.client.vfx.VfxManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * In-world VFX: beams, arcs, flares etc., drawn by your renderer.
 *
 * <pre>{@code
 * // once, client-side:
 * WorldVfx.register(AURA, frame -> {
 *     Vec3 chest = frame.cameraPosition().add(0, frame.partialTick(), 0);
 *     frame.draw(BEAM)
 *          .beam(chest, caster.position(), 0.15f, argb, 10);
 * });
 *
 * // a one-shot beam:
 * WorldVfx.beam(BEAM, chest, caster.position(), 0.15f, argb, 2);
 * }</pre>
 *
 * <p>Drawing happens every frame, and {@linkplain Curve curves} carry animation across the frames between ticks.</p>
 */
public final class WorldVfx {

    /**
     * Static entry point only, never instantiated.
     */
    private WorldVfx() {}

    /**
     * Names a visual. Re-registering replaces the renderer.
     *
     * @param id       a key under your mod's namespace
     * @param renderer draws the visual, every frame it is alive
     */
    public static void register(ResourceLocation id, VfxRenderer renderer) {
        // Re-registering under the same id replaces the earlier renderer, so each id has at most
        // one renderer.
        VfxManager.register(id, renderer);
    }

    /**
     * Stops a visual from being drawn.
     *
     * @param id the visual's id
     */
    public static void unregister(ResourceLocation id) {
        // Stops only the renderer under this id. One-shot beams and flashes are not tied to an id.
        VfxManager.unregister(id);
    }

    /**
     * A one-shot beam between two points that fades over time, with no renderer needed.
     *
     * @param material     what the beam is made of
     * @param from         the near end
     * @param to           the far end
     * @param width        width
     * @param argb         colour, with opacity in the alpha
     * @param lifetimeTicks how long it is seen for, in ticks
     */
    public static void beam(VfxMaterial material, Vec3 from, Vec3 to, float width, int argb, int lifetimeTicks) {
        // Needs no registration. The beam lasts lifetimeTicks ticks and then goes.
        VfxManager.addBeam(material, from, to, width, argb, lifetimeTicks);
    }

    /**
     * One quad that flashes up towards camera and fades.
     *
     * @param material     what the flash is made of
     * @param position     its centre
     * @param size         width over time
     * @param argb         colour, with opacity in the alpha
     * @param lifetimeTicks how long it lasts, in ticks
     */
    public static void flash(VfxMaterial material, Vec3 position, Curve size, int argb, int lifetimeTicks) {
        // The false flag gives a quad that turns to face the camera.
        VfxManager.addFlash(material, position, size, argb, lifetimeTicks, false);
    }

    /**
     * A flash lying flat on the ground.
     *
     * @param material     what the flash is made of
     * @param position     its centre, on the ground
     * @param size         width over time
     * @param argb         colour, with opacity in the alpha
     * @param lifetimeTicks how long it lasts, in ticks
     */
    public static void groundFlash(VfxMaterial material, Vec3 position, Curve size, int argb, int lifetimeTicks) {
        // The same flash with the flag set, so it lies flat on the ground instead of facing the
        // camera.
        VfxManager.addFlash(material, position, size, argb, lifetimeTicks, true);
    }
}

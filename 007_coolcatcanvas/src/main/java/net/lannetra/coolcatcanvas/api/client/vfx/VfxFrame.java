package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The handle a {@link VfxRenderer} draws with, this frame, in the world.
 */
public interface VfxFrame {

    /**
     * @return the level being rendered into
     */
    ClientLevel level();

    /**
     * @return this frame's partial tick: use it to interpolate positions between ticks
     */
    float partialTick();

    /**
     * @return the current time: what animates over time
     */
    float time();

    /**
     * @return where the camera is
     */
    Vec3 cameraPosition();

    /**
     * Starts drawing with a material on the default layer.
     *
     * @param material the material to draw with
     * @return the draw
     */
    default VfxDraw draw(VfxMaterial material) {
        // Most renderers can skip naming a layer, since this goes to VfxLayer.DEFAULT.
        return draw(material, VfxLayer.DEFAULT);
    }

    /**
     * @see #draw(VfxMaterial)
     */
    VfxDraw draw(VfxMaterial material, VfxLayer layer);
}

package net.lannetra.coolcatcanvas.api.client.vfx;

import net.minecraft.class_243;
import net.minecraft.class_638;

/**
 * Per-frame context for custom {@link VfxRenderer}s.
 */
public interface VfxFrame {

    class_638 level();

    float partialTick();

    /** Time for this frame, for curves and animation. */
    float time();

    /** Camera position in world space. */
    class_243 cameraPosition();

    /** Draw onto the {@linkplain VfxLayer#DEFAULT default layer}. */
    default VfxDraw draw(VfxMaterial material) {
        // Shorthand for VfxLayer.DEFAULT, the unsorted order-0 layer, so it draws the same as
        // passing DEFAULT explicitly.
        return draw(material, VfxLayer.DEFAULT);
    }

    /** Draw with {@code material} on the given {@code layer}. */
    VfxDraw draw(VfxMaterial material, VfxLayer layer);
}

package net.lannetra.coolcatcanvas.api.client.vfx;

/**
 * A custom renderer registered through {@link WorldVfx#register}, called with the current {@link VfxFrame}.
 */
@FunctionalInterface
public interface VfxRenderer {

    /**
     * Draws go through frame.draw, and the frame supplies the level, camera position and timing.
     */
    void render(VfxFrame frame);
}

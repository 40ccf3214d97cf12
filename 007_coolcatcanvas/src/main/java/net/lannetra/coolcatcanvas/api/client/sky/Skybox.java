package net.lannetra.coolcatcanvas.api.client.sky;

import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

/**
 * A registered skybox, see {@link Skyboxes}. It starts disabled; enabling blends its layers in over the vanilla
 * sky, fading out the vanilla elements its definition hides.
 */
public interface Skybox {

    ResourceLocation id();

    /** The definition drawn, or {@code null} while a definition file couldn't be read. */
    @Nullable SkyboxDefinition definition();

    /** Blends the skybox in over {@code ticks}; 0 enables it at once. */
    void enable(int ticks);

    /** Blends the skybox out over {@code ticks}; 0 disables it at once. */
    void disable(int ticks);

    default void enable() {
        enable(0);
    }

    default void disable() {
        disable(0);
    }

    /** Disables the skybox at once, cutting a blend short. */
    void disableInstantly();

    /** Whether it was enabled last, even while still blending in. */
    boolean isEnabled();

    /** How far it is blended in now: 0 is not drawn, 1 fully. */
    float blend();
}

package net.lannetra.coolcatcanvas.api.client.sky;

import java.util.Collection;
import java.util.Optional;

import net.lannetra.coolcatcanvas.internal.client.sky.SkyboxManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Convenience registry facade for {@link Skybox}.
 */
public final class Skyboxes {

    private Skyboxes() {}

    public static Skybox register(ResourceLocation id, SkyboxDefinition definition) {
        // Exactly one of the two arguments to the manager is non-null. This overload gives the
        // definition directly.
        return SkyboxManager.register(id, null, definition);
    }

    /**
     * Registers a skybox whose definition is referenced by resource id instead of given directly.
     */
    public static Skybox register(ResourceLocation id, ResourceLocation definition) {
        // Here only the definition's resource id is given, and the definition argument is null.
        return SkyboxManager.register(id, definition, null);
    }

    public static Optional<Skybox> get(ResourceLocation id) {
        // Empty when nothing is registered under id.
        return Optional.ofNullable(SkyboxManager.get(id));
    }

    public static Collection<Skybox> all() {
        return SkyboxManager.all();
    }

    public static boolean unregister(ResourceLocation id) {
        return SkyboxManager.unregister(id);
    }

    /**
     * Disables every registered skybox instantly.
     */
    public static void disableAllInstantly() {
        // This disables the skyboxes but does not unregister them, so they stay in all()
        // afterwards.
        for (Skybox skybox : all()) {
            skybox.disableInstantly();
        }
    }
}

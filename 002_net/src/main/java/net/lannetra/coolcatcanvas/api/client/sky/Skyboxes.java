package net.lannetra.coolcatcanvas.api.client.sky;

import java.util.Collection;
import java.util.Optional;

import net.lannetra.coolcatcanvas.internal.client.sky.SkyboxManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Registering, looking up and removing skyboxes.
 */
public final class Skyboxes {

    private Skyboxes() {}

    /** Creates a skybox from a definition already in memory. */
    public static Skybox register(ResourceLocation id, SkyboxDefinition definition) {
        return SkyboxManager.register(id, null, definition);
    }

    /**
     * Creates a skybox from the definition file at {@code definition}.
     */
    public static Skybox register(ResourceLocation id, ResourceLocation definition) {
        return SkyboxManager.register(id, definition, null);
    }

    public static Optional<Skybox> get(ResourceLocation id) {
        return Optional.ofNullable(SkyboxManager.get(id));
    }

    public static Collection<Skybox> all() {
        return SkyboxManager.all();
    }

    /**
     * Unregisters the skybox with {@code id}.
     */
    public static boolean unregister(ResourceLocation id) {
        return SkyboxManager.unregister(id);
    }

    /**
     * Disables every registered skybox at once.
     */
    public static void disableAllInstantly() {
        for (Skybox skybox : all()) skybox.disableInstantly();
    }
}

package net.lannetra.coolcatcanvas.api.client.sky;

import java.util.Collection;
import java.util.Optional;

import net.lannetra.coolcatcanvas.internal.client.sky.SkyboxManager;
import net.minecraft.resources.Identifier;

/**
 * Registering, looking up and removing skyboxes.
 */
public final class Skyboxes {

    private Skyboxes() {}

    /** Creates a skybox from a definition already in memory. */
    public static Skybox register(Identifier id, SkyboxDefinition definition) {
        // Exactly one source is given to the manager; the file id is null here.
        return SkyboxManager.register(id, null, definition);
    }

    /**
     * Creates a skybox from the definition file at {@code definition}.
     */
    public static Skybox register(Identifier id, Identifier definition) {
        // Here the in-memory definition is null instead.
        return SkyboxManager.register(id, definition, null);
    }

    public static Optional<Skybox> get(Identifier id) {
        // A null from the manager becomes an empty Optional.
        return Optional.ofNullable(SkyboxManager.get(id));
    }

    public static Collection<Skybox> all() {
        return SkyboxManager.all();
    }

    /**
     * Unregisters the skybox with {@code id}.
     */
    public static boolean unregister(Identifier id) {
        return SkyboxManager.unregister(id);
    }

    /**
     * Disables every registered skybox at once.
     */
    public static void disableAllInstantly() {
        // Each skybox is told to disable instantly, one after another.
        for (Skybox skybox : all()) skybox.disableInstantly();
    }
}

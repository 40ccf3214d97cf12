package net.lannetra.coolcatcanvas.api.client.vfx;

import java.util.Optional;
import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.client.vfx.RiftManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Rifts: portals opened in the world on the client, with specs registered under ids.
 */
public final class WorldRifts {

    /** The id of the library's own rift. */
    public static final ResourceLocation DEFAULT = ResourceLocation.fromNamespaceAndPath("coolcatcanvas", "rift");

    private WorldRifts() {}

    /** Publishes a rift's look and sound under an id. */
    public static void register(ResourceLocation id, RiftSpec spec) {
        RiftManager.register(id, spec);
    }

    /** The spec registered under an id, if any. */
    public static Optional<RiftSpec> spec(ResourceLocation id) {
        return Optional.ofNullable(RiftManager.spec(id));
    }

    /** Opens a rift with the given spec and returns its handle. */
    public static Rift open(RiftSpec spec, Vec3 position) {
        return RiftManager.open(UUID.randomUUID(), spec, position, -1);
    }

    /** Opens a rift with the given spec for the given ticks and returns its handle. */
    public static Rift open(RiftSpec spec, Vec3 position, int openTicks) {
        return RiftManager.open(UUID.randomUUID(), spec, position, openTicks);
    }

    /** Handle to a rift by id, or empty if there is none. */
    public static Optional<Rift> get(UUID id) {
        return Optional.ofNullable(RiftManager.get(id));
    }

    /** Takes every rift down. */
    public static void clear() {
        RiftManager.clear();
    }
}

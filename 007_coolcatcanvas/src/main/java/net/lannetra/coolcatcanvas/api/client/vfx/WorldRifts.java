package net.lannetra.coolcatcanvas.api.client.vfx;

import java.util.Optional;
import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.client.vfx.RiftManager;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Rifts: portals that open in the world itself rather than on a screen - a traveller arriving, an objective opening, an exit waiting.
 *
 * <pre>{@code
 * WorldRifts.open(RiftSpec.DEFAULT, origin).facing(player.position());
 * }</pre>
 *
 * <pre>{@code
 * Rift ride = WorldRifts.open(TRAVELLER, beacon.centre());
 * ride.close();   // the arrival is already here
 * }</pre>
 */
public final class WorldRifts {

    /**
     * The id of the default rift.
     */
    public static final ResourceLocation DEFAULT = CoolCatCanvas.rl("rift");

    /**
     * Static entry point only, never instantiated.
     */
    private WorldRifts() {}

    /**
     * Names a spec so it can be looked up by id.
     *
     * @param id   the spec's id
     * @param spec the spec
     */
    public static void register(ResourceLocation id, RiftSpec spec) {
        // Registering only names the spec. It opens nothing.
        RiftManager.register(id, spec);
    }

    /**
     * Looks up a registered spec.
     *
     * @param id the spec's id
     * @return the spec, if registered
     */
    public static Optional<RiftSpec> spec(ResourceLocation id) {
        // An unknown id comes back empty instead of null.
        return Optional.ofNullable(RiftManager.spec(id));
    }

    /**
     * Opens a rift, to live until it is {@linkplain Rift#close() closed}.
     *
     * @param spec   the recipe
     * @param centre the centre of the plane
     * @return its handle
     */
    public static Rift open(RiftSpec spec, Vec3 centre) {
        // The -1 stands for no timed close, so the rift stays until close() or remove(). A fresh
        // random UUID is made each time, so two opens of the same spec give two separate rifts.
        return RiftManager.open(UUID.randomUUID(), spec, centre, -1);
    }

    /**
     * Opens a rift that closes itself after a while.
     *
     * @param spec       the recipe
     * @param centre     the centre of the plane
     * @param timeOpenIn ticks open before closing
     * @return its handle
     */
    public static Rift open(RiftSpec spec, Vec3 centre, int timeOpenIn) {
        // Like the untimed form, but closes on its own after timeOpenIn ticks.
        return RiftManager.open(UUID.randomUUID(), spec, centre, timeOpenIn);
    }

    /**
     * A rift that is still alive.
     *
     * @param id the rift's id
     * @return the rift while it is alive
     */
    public static Optional<Rift> get(UUID id) {
        // Empty for an id that was never opened or is no longer alive.
        return Optional.ofNullable(RiftManager.get(id));
    }

    /**
     * Removes every rift now: world unload, leaving to the menu.
     */
    public static void clear() {
        RiftManager.clear();
    }
}

package net.lannetra.coolcatcanvas.api.client.vfx;

import java.util.Optional;
import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.client.vfx.RiftManager;
import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.minecraft.class_243;
import net.minecraft.class_2960;

/**
 * Client-side rifts: register {@link RiftSpec}s by id and open {@link Rift}s at world positions.
 */
public final class WorldRifts {

    private WorldRifts() {}

    public static void register(class_2960 id, RiftSpec spec) {
        RiftManager.register(id, spec);
    }

    public static Optional<RiftSpec> spec(class_2960 id) {
        // A null from RiftManager becomes Optional.empty().
        return Optional.ofNullable(RiftManager.spec(id));
    }

    /** Open a rift at {@code position} with a fresh id and no open time ({@code -1}). */
    public static Rift open(RiftSpec spec, class_243 position) {
        // Each call draws a new random UUID, so opening the same spec twice gives two separate
        // rifts. -1 is passed through unchanged as the no-open-time value.
        return RiftManager.open(UUID.randomUUID(), spec, position, -1);
    }

    /** Open a rift at {@code position} with a fresh id and the given open time in ticks. */
    public static Rift open(RiftSpec spec, class_243 position, int openTicks) {
        return RiftManager.open(UUID.randomUUID(), spec, position, openTicks);
    }

    public static Optional<Rift> get(UUID id) {
        // A null from RiftManager becomes Optional.empty().
        return Optional.ofNullable(RiftManager.get(id));
    }

    public static void clear() {
        RiftManager.clear();
    }

    /** Id of the built-in rift spec, {@code coolcatcanvas:rift}. */
    public static final class_2960 DEFAULT = CoolCatCanvas.rl("rift");
}

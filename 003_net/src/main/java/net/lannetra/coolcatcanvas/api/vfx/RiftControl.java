package net.lannetra.coolcatcanvas.api.vfx;

import java.util.UUID;

import net.lannetra.coolcatcanvas.internal.core.CoolCatCanvas;
import net.lannetra.coolcatcanvas.internal.vfx.RiftPayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side helpers that send rift open and close payloads; the returned id is the only handle
 * for closing a rift later.
 */
public final class RiftControl {
    /** Default rift spec. */
    public static final ResourceLocation DEFAULT = CoolCatCanvas.rl("rift");

    public static final double DEFAULT_RANGE = 96.0;

    private RiftControl() {
    }

    /**
     * Opens a rift of {@code spec} at {@code position} and returns its id.
     * The rift stays open until {@link #close}.
     */
    public static UUID open(final ServerLevel level, final ResourceLocation spec, final Vec3 position) {
        // -1 is the duration that keeps the rift open.
        return open(level, spec, position, -1);
    }

    /**
     * Opens a rift of {@code spec} at {@code position} for {@code durationTicks}
     * ticks and returns its id; -1 keeps it open.
     */
    public static UUID open(final ServerLevel level, final ResourceLocation spec, final Vec3 position,
                            final int durationTicks) {
        final UUID rift = UUID.randomUUID();
        // Durations below -1 are clamped to -1, so -5 also keeps the rift open.
        final RiftPayload payload = new RiftPayload(true, rift, spec, position, Math.max(-1, durationTicks));
        for (final ServerPlayer player : level.m_6907_()) {
            // Compared with 96 * 96 = 9216, the square of DEFAULT_RANGE.
            if (player.m_20238_(position) <= DEFAULT_RANGE * DEFAULT_RANGE
                && Network.canPlayerReceive(player, RiftPayload.TYPE)) {
                Network.sendToPlayer(player, payload);
            }
        }
        return rift;
    }

    /** Closes the rift with the given id for every player in the level. */
    public static void close(final ServerLevel level, final UUID rift) {
        // Close goes to every receiving player without a range check, so it also reaches players
        // who have moved since the open.
        final RiftPayload payload = new RiftPayload(false, rift, DEFAULT, Vec3.f_82478_, -1);
        for (final ServerPlayer player : level.m_6907_()) {
            if (Network.canPlayerReceive(player, RiftPayload.TYPE)) {
                Network.sendToPlayer(player, payload);
            }
        }
    }
}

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
 * Opening and closing rifts. Each rift gets an id when opened, which is later used to close it.
 */
public final class RiftControl {
    /**
     * The default rift spec.
     */
    public static final ResourceLocation DEFAULT = CoolCatCanvas.rl("rift");
    /**
     * How far from a rift players are told it opened.
     */
    public static final double DEFAULT_RANGE = 96;

    private RiftControl() {
    }

    /**
     * Opens a rift that stands until {@link #close}d.
     */
    public static UUID open(final ServerLevel level, final ResourceLocation spec, final Vec3 position) {
        return open(level, spec, position, -1);
    }

    /**
     * Opens a rift kept open for {@code openTicks} ticks, or indefinitely when that is negative.
     */
    public static UUID open(final ServerLevel level, final ResourceLocation spec, final Vec3 position, final int openTicks) {
        final UUID id = UUID.randomUUID();
        // Any negative tick count is clamped to -1, the marker for a rift that stays open; -5 is
        // sent as -1.
        final RiftPayload payload = new RiftPayload(true, id, spec, position, Math.max(-1, openTicks));
        for (ServerPlayer player : level.players()) {
            // Squared distances are compared, so the range is 96 * 96 = 9216 and no square root is
            // taken.
            if (player.distanceToSqr(position) <= DEFAULT_RANGE * DEFAULT_RANGE
                && Network.canPlayerReceive(player, RiftPayload.TYPE)) {
                Network.sendToPlayer(player, payload);
            }
        }
        return id;
    }

    /**
     * Closes the rift with the id {@code rift} for every player in the level.
     */
    public static void close(final ServerLevel level, final UUID rift) {
        // A close carries only the id; spec, position and ticks are placeholders. It goes to every
        // player in the level with no range check, so a player who has moved away since the rift
        // opened still gets it.
        final RiftPayload payload = new RiftPayload(false, rift, DEFAULT, Vec3.ZERO, -1);
        for (ServerPlayer player : level.players()) {
            if (Network.canPlayerReceive(player, RiftPayload.TYPE)) {
                Network.sendToPlayer(player, payload);
            }
        }
    }
}

/*
 * Sends camera-shake payloads from the server to clients. It either sends to every player in a
 * level whose squared distance to an origin is within a radius, or sends to one player. Each send
 * first checks that the client can receive the shake payload type.
 */
package net.lannetra.coolcatcanvas.api.vfx;

import net.lannetra.coolcatcanvas.internal.vfx.ShakePayload;
import net.lannetra.coolcatcore.api.network.Network;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class ShakeControl {
    private ShakeControl() {
    }

    /**
     * Shakes every player within {@code radius} of {@code origin}.
     */
    public static void shake(final ServerLevel level, final Vec3 origin, final float radius,
                             final float magnitudeDegrees, final int durationTicks) {
        final ShakePayload payload = new ShakePayload(origin, radius, magnitudeDegrees, durationTicks);
        // Squaring the radius lets it be compared with distanceToSqr without a square root; for
        // example, radius 8 gives 64.0.
        final double rangeSqr = (double) radius * radius;
        for (final ServerPlayer player : level.players()) {
            if (player.distanceToSqr(origin) <= rangeSqr && Network.canPlayerReceive(player, ShakePayload.TYPE)) {
                Network.sendToPlayer(player, payload);
            }
        }
    }

    /** Shakes one player's camera. */
    public static void shake(final ServerPlayer player, final float magnitudeDegrees, final int durationTicks) {
        if (Network.canPlayerReceive(player, ShakePayload.TYPE)) {
            // This single-player form sends a zero origin and a zero radius, unlike the area form,
            // which carries the real values.
            Network.sendToPlayer(player, new ShakePayload(Vec3.ZERO, 0, magnitudeDegrees, durationTicks));
        }
    }
}
